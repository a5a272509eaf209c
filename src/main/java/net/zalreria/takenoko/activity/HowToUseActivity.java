/*
 * Shows the how-to-use screen with a single LayoutHowToUse on the main layout. On first boot and
 * after a rotation restart alike, the layout is initialised and its fragment is attached to the
 * content frame.
 */
package net.zalreria.takenoko.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.howto.LayoutHowToUse;
import net.zalreria.takenoko.util.Logcat;

public class HowToUseActivity extends BaseActivity{
	private static final String TAG = "net.zalreria.tokoroten.activity";
	private static final String CLASS_NAME = "HowToUseActivity";
	
	public  interface Layout extends BaseActivity.LayoutComponent {
		void init(HowToUseActivity act);
	}
	
	private static final int CONTENT_FRAME_ID = R.id.content_frame;
	private Layout mLayout = null;
	
	/**
	 * Builds a new LayoutHowToUse on each call and keeps it in mLayout.
	 */
	@Override
	protected LayoutComponent createLayout(Intent intent) {
		mLayout = new LayoutHowToUse();
		return mLayout;
	}

	@Override
	protected int getMainLayoutID() {
		return R.layout.activity_main;
	}
	
	@Override
	public String getFragmentKey() {return "HowToUseActivity";}

	public void onBoot(LayoutComponent layout_componet) {
		Logcat.log(TAG, CLASS_NAME ,   "onBoot");	

		final Layout layout = (Layout) layout_componet;
		layout.init(this);
		attachFragment();
	}
	
	/**
	 * The fragment argument is not used. The layout is initialised again and the above fragment
	 * reattached, the same as in onBoot.
	 */
	protected void onRotateRestart(LayoutComponent layout_componet, Fragment fragment){
		Logcat.log(TAG, CLASS_NAME, "onRotateRestart");
		((Layout) layout_componet).init(this);
		attachFragment();
	}
	
	private void attachFragment(){
		attachAboveFragment(CONTENT_FRAME_ID);				
	}
	
	protected void onDestroyActivity(LayoutComponent layout){
		
	}
}
