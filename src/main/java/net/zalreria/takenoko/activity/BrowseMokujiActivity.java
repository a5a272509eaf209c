/*
 * A browse screen for mokuji entries. It supplies an ENMokujiLayout, adds that layout's items to
 * the options menu, and starts or re-signs itself through BaseBrowseActivity's shared helpers
 * under the MOKUJI_VIEW_ACTIVITY type.
 */
package net.zalreria.takenoko.activity;

import android.app.Activity;
import android.content.Intent;

import com.actionbarsherlock.view.Menu;

import net.zalreria.takenoko.AppDef;
import net.zalreria.takenoko.activity.browse.ENMokujiLayout;

public class BrowseMokujiActivity extends BaseBrowseActivity {

	@Override
	public String getFragmentKey(){
		return "BrowseMokujiActivity";
	}
	
	@Override
	protected BaseActivity.LayoutComponent createLayout(Intent intent) {
		return new ENMokujiLayout();
	}	
	
	/**
	 * The two checks run independently. An auth-expired result finishes through that type, and a
	 * result carrying the page view type also finishes this mokuji view. The parent's
	 * onActivityResult is not called.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if ( AppDef.IntentType.EVERNOTE_AUTHEXPIRED.isIntent(intent) ){
			AppDef.IntentType.EVERNOTE_AUTHEXPIRED.finishActivity(this);
		}
		if ( AppDef.IntentType.PAGE_VIEW_ACTIVITY.isIntent(intent) ){
			AppDef.IntentType.MOKUJI_VIEW_ACTIVITY.finishActivity(this);
		}
	}

	@Override
	protected void onCreateOptionsMenu(Menu menu , BaseActivity.LayoutComponent layout_componet) {
		BaseBrowseActivity.Layout layout = (BaseBrowseActivity.Layout)layout_componet;
		layout.onCreateMenu(this, menu);
		super.onCreateOptionsMenu(menu , layout_componet);
	}	
	
	public static void bootActivity(Activity act , String guid , String name) {
        BaseBrowseActivity.bootActivity(act , BrowseMokujiActivity.class , AppDef.IntentType.MOKUJI_VIEW_ACTIVITY , guid , name);
	}
	
	public static void reSignin(Activity act){                                               
		BaseBrowseActivity.reSignin(act , AppDef.IntentType.MOKUJI_VIEW_ACTIVITY);		
	}		
}
