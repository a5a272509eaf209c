/*
 * Stand-in for the SlidingMenu library (not the real library): a view that holds the menu
 * ("behind") beside the content ("above"). showMenu lays the menu out on the left, up to the
 * behind offset, and pushes the content to the right; showContent hides the menu again. There are
 * no drags, shadows or fades; their settings are only kept.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private boolean mSlidingEnabled = true;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mBehindOffset = 0;
	private int mShadowWidth = 0;
	private int mShadowDrawableRes = 0;
	private float mBehindScrollScale = 0f;
	private float mFadeDegree = 0f;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		mBehind.setVisibility(View.GONE);
		addView(mBehind);
		addView(mAbove);
	}

	/** Puts the view in the content slot. */
	public void setContent(View v) {
		mAbove.removeAllViews();
		mAbove.addView(v, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Puts the view in the menu slot. */
	public void setMenu(View v, ViewGroup.LayoutParams params) {
		mBehind.removeAllViews();
		mBehind.addView(v, new FrameLayout.LayoutParams(params.width, params.height));
	}

	/** The menu view, or null before one is set. */
	public View getMenu() {
		return (mBehind.getChildCount() == 0) ? null : mBehind.getChildAt(0);
	}

	public void setSlidingEnabled(boolean b) {
		mSlidingEnabled = b;
		if (!b) showContent();
	}

	public void setTouchModeAbove(int i) {
		mTouchModeAbove = i;
	}

	public void setBehindOffsetRes(int resID) {
		mBehindOffset = getContext().getResources().getDimensionPixelSize(resID);
		requestLayout();
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getContext().getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawableRes = resId;
	}

	public void setBehindScrollScale(float f) {
		mBehindScrollScale = f;
	}

	public void setFadeDegree(float f) {
		mFadeDegree = f;
	}

	/** Does nothing while sliding is disabled or no menu is set. */
	public void showMenu() {
		if (mSlidingEnabled && getMenu() != null) mBehind.setVisibility(View.VISIBLE);
	}

	public void showContent() {
		mBehind.setVisibility(View.GONE);
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	public boolean isMenuShowing() {
		return mBehind.getVisibility() == View.VISIBLE;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		mAbove.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), exactHeight);
		if (isMenuShowing()) {
			mBehind.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - mBehindOffset), MeasureSpec.EXACTLY), exactHeight);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int menuWidth = isMenuShowing() ? Math.max(0, width - mBehindOffset) : 0;
		if (isMenuShowing()) mBehind.layout(0, 0, menuWidth, height);
		mAbove.layout(menuWidth, 0, menuWidth + width, height);
	}
}
