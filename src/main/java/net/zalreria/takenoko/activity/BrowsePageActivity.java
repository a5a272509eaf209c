/*
 * The page-level counterpart of the mokuji browse screen. It supplies an ENPageLayout, adds that
 * layout's items to the options menu, and starts or re-signs itself under the PAGE_VIEW_ACTIVITY
 * type.
 */
package net.zalreria.takenoko.activity;

import android.app.Activity;
import android.content.Intent;

import com.actionbarsherlock.view.Menu;

import net.zalreria.takenoko.AppDef;
import net.zalreria.takenoko.activity.browse.ENPageLayout;

public class BrowsePageActivity extends BaseBrowseActivity {

	@Override
	public String getFragmentKey(){
		return "BrowsePageActivity";
	}
	
	@Override
	protected BaseActivity.LayoutComponent createLayout(Intent intent) {
		return new ENPageLayout();
	}
	
	/**
	 * The layout's own items are added first. The cast requires the layout from
	 * createLayout(Intent) to implement BaseBrowseActivity.Layout.
	 */
	@Override
	protected void onCreateOptionsMenu(Menu menu , BaseActivity.LayoutComponent layout_componet) {
		BaseBrowseActivity.Layout layout = (BaseBrowseActivity.Layout)layout_componet;
		layout.onCreateMenu(this, menu);
		super.onCreateOptionsMenu(menu , layout_componet);
	}	
    
	public static void bootActivity(Activity act , String guid , String name) {
		BaseBrowseActivity.bootActivity(act , BrowsePageActivity.class , AppDef.IntentType.PAGE_VIEW_ACTIVITY , guid , name);
	}

	public static void reSignin(Activity act){          
		BaseBrowseActivity.reSignin(act , AppDef.IntentType.PAGE_VIEW_ACTIVITY);	
	}
}
