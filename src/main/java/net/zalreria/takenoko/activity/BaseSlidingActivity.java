/*
 * Adds a sliding side menu to BaseActivity screens by routing content, key, menu and lifecycle
 * calls through a SlidingActivityHelper. initScreen(Bundle) creates the helper, builds the layout
 * with the no-argument createLayout(), inflates the main layout and then hands that layout to the
 * subclass's onBoot. Every later call that touches mHelper or layout depends on that having run
 * first. The layout is passed back into the subclass's menu, destroy and save hooks, and its above
 * and behind fragments are stored under the subclass's two keys. Screen changes restart the
 * activity with its own intent and no transition animation.
 */
package net.zalreria.takenoko.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivityBase;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivityHelper;

import net.zalreria.takenoko.AppDef;
import net.zalreria.takenoko.R;
import net.zalreria.takenoko.util.Logcat;

abstract public class BaseSlidingActivity extends BaseActivity implements SlidingActivityBase {
	/**
	 * Created in initScreen(Bundle). setContentView, the findViewById fallback, onPostCreate and
	 * every sliding call read it, so none of them may run before that.
	 */
	private SlidingActivityHelper mHelper;
	private static final String CLASS_NAME = "BaseSlidingActivity";
	private static final String TAG = "net.zalreria.takenoko.activity";
	/**
	 * Set only in initScreen(Bundle) from the no-argument createLayout(). onSaveInstanceState
	 * dereferences it, so it must be non-null by then.
	 */
	private LayoutComponent layout = null;
	public static final int CONTENT_FRAME_ID = net.zalreria.takenoko.R.id.content_frame;
	public static final int MENU_FRAME_ID = net.zalreria.takenoko.R.id.menu_frame;


	/**
	 * The key reported here is the above-view key, the same one the above fragment is saved under
	 * in onSaveInstanceState.
	 */
	@Override
	public String getFragmentKey() {return getAboveFragmentKey();	}

	/**
	 * Returns null. This class builds its layout through the no-argument createLayout() in
	 * initScreen(Bundle) and serves it from getLayoutComponent().
	 */
	@Override
	protected BaseActivity.LayoutComponent createLayout(Intent intent) {return null;}

	@Override
	protected BaseActivity.LayoutComponent getLayoutComponent() {return layout;	}

	/**
	 * The layout-aware hook runs first and the parent then builds the rest of the menu. The
	 * parent's result is what this method returns.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu){
		onCreateOptionsMenu(menu , layout);
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	onOptionsItemSelected(item , layout);
        return super.onOptionsItemSelected(item);
    }

	protected abstract void onOptionsItemSelected(MenuItem item , LayoutComponent layout_componet);

	protected void onCreateOptionsMenu(Menu menu , LayoutComponent layout_componet) {}

	/**
	 * Restarts the screen by finishing this instance and starting a new one with the same Intent
	 * object. The new instance chooses a fresh layout, and any extras changed on that Intent carry
	 * over. The overridden finish() suppresses the exit animation.
	 */
	@Override
	public void initScreen() {
		Intent intent = getIntent();
		// 再起動後の画面の結果も呼び出し元へ届くよう、結果の宛先を引き継ぐ
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		finish();
		startActivity(intent);
	}

	@Override
	public void finish() {
		super.finish();
		// activityのアニメーションをなくす
		overridePendingTransition(0, 0);
	}

	/**
	 * Order matters here. The helper must exist before setContentView, which registers the view
	 * with it. getMainLayoutID() may consult state that createLayout() set up, and onBoot needs
	 * the finished layout.
	 */
	@Override
	protected void initScreen(final Bundle savedInstanceState) {

		mHelper = new SlidingActivityHelper(this);
		mHelper.onCreate(savedInstanceState);
		layout = createLayout();
		setContentView(getMainLayoutID());
	    Logcat.log(TAG, CLASS_NAME , "initScreen" , "onBoot");
		onBoot(layout);
	}

	/**
	 * Narrows the base type to this class's LayoutComponent. A layout that does not implement it
	 * throws ClassCastException here.
	 */
	@Override
	public void onBoot(net.zalreria.takenoko.activity.BaseActivity.LayoutComponent layout_componet) {
		onBoot((LayoutComponent) layout_componet);
	}

	/**
	 * Saves the base state first, then the above and behind fragments under the subclass keys,
	 * then the sliding menu's own state.
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState, getAboveFragmentKey(), layout.getFragmentAbove());
		super.onSaveInstanceState(outState, getBehindFragmentKey(),  layout.getFragmentBehind());
		mHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onRotateRestart(net.zalreria.takenoko.activity.BaseActivity.LayoutComponent layout_componet , Fragment fragment){

	}
	
	/**
	 * Ignores the argument and passes the field set in initScreen(Bundle) to the subclass hook.
	 */
	@Override
	protected void onDestroyActivity(net.zalreria.takenoko.activity.BaseActivity.LayoutComponent layout_componet){
		onDestroyActivity(layout);
	}
	
	protected abstract LayoutComponent createLayout();
	
	protected abstract void onDestroyActivity(LayoutComponent layout);

	abstract public void onBoot(final LayoutComponent layout);

	abstract public String getAboveFragmentKey();

	abstract public String getBehindFragmentKey();

	public interface LayoutComponent extends BaseActivity.LayoutComponent{

	}

	@Override
	public void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mHelper.onPostCreate(savedInstanceState);
	    Logcat.log(TAG, CLASS_NAME , "onPostCreate");
	}

	/**
	 * Searches the activity's own view tree first, and falls back to the helper's lookup only when
	 * that finds nothing.
	 */
	@Override
	public View findViewById(final int id) {
		final View v = super.findViewById(id);
		if (v != null) {
			return v;
		}
		return mHelper.findViewById(id);
	}

	/**
	 * Inflates with no parent, then goes through the two-argument overload so the view is also
	 * registered with the helper.
	 */
	@Override
	public void setContentView(final int id) {
		setContentView(getLayoutInflater().inflate(id, null));
	}

	@Override
	public void setContentView(final View v) {
		setContentView(v, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
	}

	/**
	 * The view becomes the content and is registered as the helper's above view. A null view is
	 * still passed to super but is not registered.
	 */
	@Override
	public void setContentView(final View v, final ViewGroup.LayoutParams params) {
		super.setContentView(v, params);
		if (v != null) {
			mHelper.registerAboveContentView(v, params);
		}
	}

	@Override
	public void setBehindContentView(final int id) {
		setBehindContentView(getLayoutInflater().inflate(id, null));
	}

	@Override
	public void setBehindContentView(final View v) {
		setBehindContentView(v, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
	}

	@Override
	public void setBehindContentView(final View v, final ViewGroup.LayoutParams params) {
		mHelper.setBehindContentView(v, params);
	}

	@Override
	public SlidingMenu getSlidingMenu() {
		return mHelper.getSlidingMenu();
	}

	@Override
	public void toggle() {
		mHelper.toggle();
	}

	/**
	 * Shows the content 50 ms later through a Handler on the calling thread's looper, and
	 * slideMenu does the same for the menu after 100 ms. Because of the delay, the call returns
	 * before the slide starts.
	 */
	public void slideContent(){
		final Handler h = new Handler();
		h.postDelayed(new Runnable() {
			public void run(){
				showContent();
			}
		} , 50);
	}

	@Override
	public void showContent() {
		mHelper.showContent();
	}

	public void slideMenu(){
		final Handler h = new Handler();
		h.postDelayed(new Runnable() {
			public void run(){
				showMenu();
			}
		} , 100);
	}

	@Override
	public void showMenu() {
		mHelper.showMenu();
	}

	@Override
	public void showSecondaryMenu() {
		mHelper.showSecondaryMenu();
	}

	@Override
	public void setSlidingActionBarEnabled(final boolean b) {
		mHelper.setSlidingActionBarEnabled(b);
	}

	/**
	 * The sliding helper gets the key first. Normal key handling runs only if the helper does not
	 * consume it.
	 */
	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		boolean b = mHelper.onKeyUp(keyCode, event);
		if (b) return b;
		return super.onKeyUp(keyCode, event);
	}

	public void forceLogout(){
		AppDef.IntentType.EVERNOTE_AUTHEXPIRED.finishActivity(this);
	}

	/**
	 * Installs menu_frame as the behind view so the helper has one. It then turns off sliding and
	 * touch swiping on the content and hides the home-as-up affordance if there is an action bar.
	 */
	public void setDisableSliding(){
		setBehindContentView(R.layout.menu_frame);
		SlidingMenu sm = getSlidingMenu();
		sm.setSlidingEnabled(false);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

		ActionBar action = getSupportActionBar();
		if(action != null){
			action.setDisplayHomeAsUpEnabled(false);
		}
	}

	/**
	 * Returns false when there is no content frame. Otherwise it compares the frame's tag with the
	 * sliding-menu marker string, so a frame without a tag also gives false.
	 */
	public boolean isMenuFrameExist(){
		View view = findViewById(CONTENT_FRAME_ID);
		if (view == null) return false;
		return getResources().getString(R.string.tag_sliding_menu_exist).equals(view.getTag());
	}
}
