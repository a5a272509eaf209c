/*
 * Base activity that builds the screen from a subclass-supplied LayoutComponent and swaps its
 * fragments into frames. onCreate sets the content view, asks createLayout for the layout, and
 * then either restores the above fragment saved under getFragmentKey() and calls onRotateRestart,
 * or calls onBoot. Fragment swaps are posted as handler messages that are delayed 10 ms; the
 * handler is bound and resumed in onResume, paused in onPause and unbound in onDestroy.
 * onSaveInstanceState stores the above fragment and sets a flag, so onDestroy calls
 * onDestroyActivity only when no state was saved after the last onStart.
 */
package net.zalreria.takenoko.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;

import net.zalreria.takenoko.util.Logcat;

public abstract class BaseActivity extends SherlockFragmentActivity
{
/**
 * ログタグ接頭字
 */
	private static final String TAG	= "net.zalreria.takenoko.activity";
	private static final String CLASS_NAME	= "BaseActivity";

/**
 * PauseHandler に送るメッセージ種類の識別値です。
 * 上部 / 下部フラグメントの差し替えを指定します。
 */
	static final int	MSG_WHAT_ABOVE	= 1000;
	/**
	 * The what value also lets sendHandler remove a waiting swap of the same kind without touching
	 * the other kind.
	 */
	static final int	MSG_WHAT_BEHIND	= 1001;
	/**
	 * フラグメント差し替え用のハンドラです。
	 */
	PauseHandlerImpl	handler	= new PauseHandlerImpl();
	/**
	 * 内部でメッセージ処理する際のハンドラ子クラスです。
	 */
	static class PauseHandlerImpl extends PauseHandler
	{
		/**
		 * Set in onResume and set to null in onDestroy; while it is null, processMessage does
		 * nothing.
		 */
		protected BaseActivity	activity;

		final void setActivity(BaseActivity activity)
		{
			this.activity	= activity;
		}
		/*****************************************
		 * 実装オーバライドメソッド
		 */
		/**
		 * 一時停止中のメッセージはすべて保持します。
		 */
		@Override
		final protected boolean storeMessage(Message message)
		{
			// Returning true asks the handler to keep every message that arrives while paused.
			return true;
		}
		/**
		 * Activity が生きている状態で、メッセージ種類に応じたフラグメントを
		 * msg.arg1 のフレームへ Replace します。
		 */
		@Override
		protected final void processMessage(Message msg)
		{
			// A message delivered after onDestroy finds activity null and is dropped.
			if(activity != null) {
				Logcat.log("msg.what:" +msg.what);
				LayoutComponent layout = activity.getLayoutComponent();
				if(layout==null) {
					Logcat.log("layout is null");
				}
				// arg1 carries the frame ID set by sendHandler; an unknown what is ignored.
				switch(msg.what) {
					case MSG_WHAT_ABOVE:
						replace(msg.arg1, layout.getFragmentAbove());
						break;
					case MSG_WHAT_BEHIND:
						replace(msg.arg1, layout.getFragmentBehind());
						break;
					default :
						break;
				}
			}
		}

		private void replace(int toID, Fragment fragment)
		{
			Logcat.log("toID:" +toID);
			FragmentManager fm = activity.getSupportFragmentManager();
			// With no manager or no fragment nothing is committed, and only the missing part is
			// logged.
			if((fm!=null) && (fragment!=null)) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(toID, fragment);
				ft.commit();
			} else {
				if(fm==null) {
					Logcat.log("fm is null");
				}
				if(fragment==null) {
					Logcat.log("fragment is null");
				}
			}
		}
	}



	/**
	 *  上部 / 下部のフラグメントを提供するレイアウトです。
	 */
	public interface LayoutComponent
	{
		Fragment	getFragmentAbove();
		Fragment	getFragmentBehind();
	}

	/**
	 * Null until initScreen runs createLayout; every hook below receives this same object.
	 */
	LayoutComponent	layout	= null;

	protected LayoutComponent	getLayoutComponent()
	{
		return	layout;
	}
	protected abstract int	getMainLayoutID();


	protected abstract LayoutComponent	createLayout(Intent intent);

	public void	initScreen()
	{
		initScreen(null);
	}
	/**
	 * レイアウトを生成し、保存されたフラグメントがあれば復旧、無ければ初回起動処理を行います。
	 * @see #onBoot(LayoutComponent)
	 * @see #onRotateRestart(LayoutComponent, Fragment)
	 */
	protected void	initScreen(Bundle savedInstanceState)
	{
		// The content view is set before createLayout, so the frames that later swaps target are
		// in place.
		setContentView(getMainLayoutID());
		layout	= createLayout(getIntent());

		// The result is null on a first launch (no bundle) or when nothing was saved under the
		// key, which leads to onBoot.
		Fragment	fragment = restoreIncetanceState(layout, savedInstanceState);
		if(fragment==null) {
			onBoot(layout);
		} else {
			onRotateRestart(layout, fragment);
		}
	}
	/**
	 * getFragmentKey() のキーで保存されたフラグメントを取り出します。
	 *
	 * @param savedInstanceState	onCreate(savedInstanceState) で渡されたセーブインスタンスステート
	 */
	private Fragment	restoreIncetanceState(LayoutComponent layout, Bundle savedInstanceState)
	{
		Logcat.logCheckNULL(TAG, CLASS_NAME, "restoreIncetanceState", layout, "layout");
		Logcat.logCheckNULL(TAG, CLASS_NAME, "restoreIncetanceState", savedInstanceState, "savedInstanceState");

		return (layout==null) ? null
				: restoreIncetanceState(layout, getFragmentKey(), savedInstanceState);

	}
	/**
	 * key に対応する保存済みフラグメントを取り出します。
	 * @param layout
	 * @param key
	 * @param savedInstanceState
	 */
	protected Fragment	restoreIncetanceState(LayoutComponent layout, String key, Bundle savedInstanceState)
	{
		FragmentManager	fm	= getSupportFragmentManager();
		Logcat.logCheckNULL(TAG, CLASS_NAME, "restoreIncetanceState", fm, "FragmentManager");

		// All four values must be non-null; if any is null, the method returns null and the caller
		// boots fresh.
		return ((layout!= null) && (key!= null) && (fm!=null) && (savedInstanceState != null))
				? fm.getFragment(savedInstanceState, key) : null;
	}

	@Override
	protected void	onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logcat.logINVALID(TAG, CLASS_NAME, "onCreate");

		initScreen(savedInstanceState);

	}

	@Override
	protected void	onStart()
	{
		super.onStart();
		Logcat.log();
		// Clearing here means an activity that saved state and then came back to the foreground
		// still gets onDestroyActivity when it is later destroyed.
		isOnSaveInstanceState	= false;
	}

	@Override
	protected void	onResume()
	{
		super.onResume();
		// The activity is bound before resume(), so messages kept during the pause have a live
		// activity when they run.
		handler.setActivity(this);
		handler.resume();
		onResume(layout);
	}
	protected void	onResume(LayoutComponent layout_componet)
	{

	}

	@Override
	protected void	onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// The subclass hook runs before the superclass handling.
		onActivityResult(requestCode, resultCode, intent, layout);

		super.onActivityResult(requestCode, resultCode, intent);
	}
	/**
	 * 呼び出し元でIntent Object から
	 * Browse Activity or Create Activity
	 * のタイプを見分けて処理してください。
	 *
	 * @param requestCode
	 * @param resultCode
	 * @param intent
	 * @param layout
	 */
	protected void	onActivityResult(int requestCode, int resultCode, Intent intent, LayoutComponent layout)
	{

	}




	@Override
	protected void	onSaveInstanceState(Bundle outState)
	{
		/*
		 * onDestroy() で子クラスの終了処理を抑止するためのフラグです。
		 * onStart() でクリアされます。
		 */
		isOnSaveInstanceState	= true;

		super.onSaveInstanceState(outState);
		Logcat.log();

		if (layout!=null) {
			// Only the above fragment is saved; the behind fragment is not restored after
			// recreation.
			onSaveInstanceState(outState, getFragmentKey(), layout.getFragmentAbove());
		}
		Logcat.logCheckNULL(TAG, CLASS_NAME, "onSaveInstanceState", layout, "layout");
	}
	/**
	 * 上部フラグメントを保存・復旧する際の key です。
	 * @return
	 */
	public abstract String	getFragmentKey();
	protected void	onSaveInstanceState(Bundle outState, String key, Fragment fragment)
	{
		FragmentManager	fm	= getSupportFragmentManager();
		if((fm!= null) && (key!=null) && (fragment!=null)) {
			Logcat.log(TAG, CLASS_NAME, "onSaveInstanceState", "key:" +key);
			// The key must equal getFragmentKey() for restoreIncetanceState to find this fragment.
			fm.putFragment(outState, key, fragment);
		}
	}

	/**
	 * Set in onSaveInstanceState, cleared in onStart and read in onDestroy.
	 */
	private boolean isOnSaveInstanceState	= false;
	public abstract void	onBoot(LayoutComponent layout);
    protected abstract void onRotateRestart(LayoutComponent layout, Fragment fragment);
    protected abstract void	onDestroyActivity(LayoutComponent layout);

	@Override
	public boolean	onCreateOptionsMenu(Menu menu)
	{
		onCreateOptionsMenu(menu, layout);
		// The subclass adds its items first, then the superclass result is returned.
		return super.onCreateOptionsMenu(menu);
	}
	protected void	onCreateOptionsMenu(Menu menu, LayoutComponent layout_componet)
	{

	}


	@Override
	protected void	onPause()
	{
		super.onPause();
		// From here until the next onResume, swap messages are handed to the pause handling and
		// not run.
		handler.pause();
	}

	@Override
	protected void	onDestroy()
	{

		Logcat.logINVALID(TAG, CLASS_NAME, "onDestroy", "isOnSaveInstanceState:" + isOnSaveInstanceState);
		/*
		 * 状態保存されていない場合のみ、子クラスの終了処理を呼びます。
		 */
		if(isOnSaveInstanceState!= true) {
			// After a state save, for example on rotation, the subclass teardown is skipped
			// because the activity is expected to be recreated.
			onDestroyActivity(layout);
		}
		/*
		 * MessageQ を停止させます。
		 */
		handler.setActivity(null);

		super.onDestroy();
	}

	/**
	 * 指定フレームに上部フラグメントを差し替えます。
	 *
	 * @param toID 差し込み先フレームの ID
	 */
	protected void attachAboveFragment(int toID)
	{
		Logcat.log("toID:" + toID);
		// Only queues the swap; the fragment is not in place when this method returns.
		sendHandler(MSG_WHAT_ABOVE, toID);
	}
	/**
	 * 指定フレームに下部フラグメントを差し替えます。
	 *
	 * @param toID 差し込み先フレームの ID
	 */
	protected void attachBehindFragment(int toID)
	{
		Logcat.log("toID:" + toID);
		sendHandler(MSG_WHAT_BEHIND, toID);
	}
	void sendHandler(int what, int toID)
	{
		// The frame ID goes in arg1 and arg2 is unused. The swap runs on the handler no sooner
		// than 10 ms later, never inside the calling method. A swap still waiting is dropped: it
		// would take the same fragment, and replacing a fragment with itself removes it.
		handler.removeMessages(what);
		handler.sendMessageDelayed(handler.obtainMessage(what, toID, 0), 10);
	}


}
