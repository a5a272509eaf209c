/*
 * Stand-in for the SlidingMenu library (not the real library): lets an activity host a
 * SlidingMenu. onPostCreate moves the registered content view into the SlidingMenu, in the place
 * the content view had, so the menu and the content are both in the window.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingActivityHelper {
	private static final String KEY_MENU_OPEN = "SlidingActivityHelper.open";

	private final Activity mActivity;
	private SlidingMenu mSlidingMenu;
	private View mViewAbove;
	private boolean mSlidingActionBarEnabled = true;

	public SlidingActivityHelper(Activity activity) {
		mActivity = activity;
	}

	public void onCreate(Bundle savedInstanceState) {
		mSlidingMenu = new SlidingMenu(mActivity);
	}

	/** Works also when no menu was set. */
	public void onPostCreate(Bundle savedInstanceState) {
		if (mViewAbove != null && mViewAbove.getParent() instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) mViewAbove.getParent();
			int index = parent.indexOfChild(mViewAbove);
			ViewGroup.LayoutParams params = mViewAbove.getLayoutParams();
			parent.removeView(mViewAbove);
			mSlidingMenu.setContent(mViewAbove);
			parent.addView(mSlidingMenu, index, params);
		}
		if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_MENU_OPEN)) {
			mSlidingMenu.showMenu();
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(KEY_MENU_OPEN, mSlidingMenu.isMenuShowing());
	}

	/** Searches the menu view; null before one is set. */
	public View findViewById(int id) {
		View menu = mSlidingMenu.getMenu();
		return (menu == null) ? null : menu.findViewById(id);
	}

	public void registerAboveContentView(View v, ViewGroup.LayoutParams params) {
		mViewAbove = v;
	}

	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams) {
		mSlidingMenu.setMenu(view, layoutParams);
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	public void toggle() {
		mSlidingMenu.toggle();
	}

	public void showContent() {
		mSlidingMenu.showContent();
	}

	public void showMenu() {
		mSlidingMenu.showMenu();
	}

	/** There is no secondary (right) menu in this stand-in. */
	public void showSecondaryMenu() {
	}

	/** Only kept: the action bar never slides in this stand-in. */
	public void setSlidingActionBarEnabled(boolean b) {
		mSlidingActionBarEnabled = b;
	}

	/** Back closes an open menu. */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mSlidingMenu.isMenuShowing()) {
			mSlidingMenu.showContent();
			return true;
		}
		return false;
	}
}
