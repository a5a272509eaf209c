/*
 * Top screen that shows either the login screen or the home screen, chosen from the Evernote login
 * state through RootDistributor. BaseActivity calls the overridden hooks: createLayout sets up the
 * action bar view and builds the layout for the current mode, onBoot starts ApplicationData,
 * initialises that layout and attaches the content fragment, onResume either rebuilds the screen
 * or resumes the layout, and onActivityResult handles logout, expired authentication and a return
 * from mokuji editing. onDestroyActivity closes the layout, every task receiver and then
 * ApplicationData. The nested Layout interface lists the calls a screen layout here must accept.
 */
package net.zalreria.takenoko.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;

import net.zalreria.takenoko.AppDef;
import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.settings.SettingsActivity;
import net.zalreria.takenoko.activity.start.LoginLayout;
import net.zalreria.takenoko.activity.start.home.HomeActionbarMenu;
import net.zalreria.takenoko.activity.start.home.HomeLayout;
import net.zalreria.takenoko.model.TaskTable;
import net.zalreria.takenoko.util.Logcat;
import net.zalreria.takenoko.util.Utility;

/**
 * Root画面となるActivity
 */
public class RootActivity extends BaseActivity{

	/** Logのtag */
	private final static String TAG = "net.zalreria.takenoko.activity";
	private final static String CLASS_NAME = "RootActivity";
	private final static int CONTENT_FRAME_ID = R.id.content_frame;

	//保持データ
	private RootDistributor distributor = new RootDistributor();
	private HomeActionbarMenu	actionbar_menu = new HomeActionbarMenu();					// Actionのメニュー

	//フラグメントキー
	@Override
	public String getFragmentKey() {
		// Only HOME gets a key; in LOGIN mode the key stays null.
		String key = null;
		// The mode is worked out again on every call, so the key follows the current login state.
		RootDistributor.ScreenMode mode = distributor.getScreenMode(this);
		switch (mode) {
		case HOME:
			key="RootActivity-Home";
			break;
		default:
			break;
		}
		return key;
	}

	/*
	 * 生命サイクル:create
	 * 	オーバーライド
	 */
	@Override
	protected LayoutComponent createLayout(Intent intent) {
		// The custom title view is set before the layout is built, each time a layout is created.
		iniActionBarFont();

		LayoutComponent layout = null;
		RootDistributor.ScreenMode mode = distributor.getScreenMode(this);
		switch (mode) {
		case HOME:
			layout = new  HomeLayout();
			break;
		default:
			// Every mode other than HOME, that is LOGIN, gets the login layout.
			layout = new  LoginLayout();
			break;
		}
		return layout;
	}

	//activityresource
	@Override
	protected int getMainLayoutID() {
		return R.layout.activity_main;
	}

	/*
	 * 生命サイクル:開始までの処理
	 * 	オーバーライド
	 */
	@Override
	public void onBoot(LayoutComponent layout_componet) {
		// ApplicationDataの開始指示を出す
		ApplicationData.onActivityStart(this);

		// Layoutの初期化
		Layout layout =(Layout)layout_componet;
		// The cast requires createLayout to return an implementation of Layout; anything else
		// throws ClassCastException here.
		layout.init(this);

		// Fragmentの適用
		this.attachAboveFragment(CONTENT_FRAME_ID);
	}

	/*
	 * 生命サイクル:fragement作成後
	 * 	オーバーライド
	 */
	@Override
	protected  void onResume(LayoutComponent layout_componet){
		Logcat.log(TAG,CLASS_NAME, "onResume");

		ApplicationData data = ApplicationData.getInstance(this);
		// After a return from the Evernote login the whole screen is rebuilt, so the mode is
		// chosen afresh instead of resuming the old layout.
		if(data.enauth.isLoggedINBack())
		{
			// Evernoteへのログインから戻った場合は画面を初期化する
			this.initScreen();
		}
		else
		{
			Layout layout =(Layout)layout_componet;
			layout.onResume(this);
		}
	}

	/*
	 * 生命サイクル:回転後の再開
	 */
	@Override
	protected void onRotateRestart(LayoutComponent layout_componet,
			Fragment fragment) {
		//Fragmentの通知
		this.attachAboveFragment(CONTENT_FRAME_ID);

		//layoutの再開
		Layout layout =(Layout)layout_componet;
		layout.reStart(this, fragment);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent,LayoutComponent layout) {
		Logcat.log(TAG,CLASS_NAME,"onActivityResult","requestCode:"+requestCode+" resultCode:"+resultCode);

		ApplicationData data = ApplicationData.getInstance(this);
		// Only the first matching case runs: logout, then expired authentication, then the mokuji
		// edit flag; super is called in every case.
		if(SettingsActivity.isLogout(intent))
		{
			// ログアウトのレスポンスの場合
			// メッセージの表示
			Utility.showToast(this, R.string.msg_home_logout_message);
			logoutToInitScreen();
		}
		else if(AppDef.IntentType.EVERNOTE_AUTHEXPIRED.isIntent(intent))
		{
			// 認証切れの場合はメッセージを表示してログアウトする
			Utility.showToast(this, R.string.msg_home_logout_message_auth_expired);
			logoutToInitScreen();
		}
		else if(data.isMokujiEditReturn)
		{
			// The flag is cleared before the layout is told, so one edit return is handled only
			// once.
			data.isMokujiEditReturn = false;

			((Layout)layout).onEditMokujiStart(this);
		}
		super.onActivityResult(requestCode, resultCode, intent,layout);
	}

	/**
	 * Logout clears the stored data before initScreen, so the rebuilt screen finds no login and
	 * picks LOGIN.
	 */
	private void logoutToInitScreen()
	{
		//ログアウト
		RootDistributor.logout(this);
		//画面の初期化
		this.initScreen();
	}

	private void iniActionBarFont()
	{
		ActionBar actionBar = this.getSupportActionBar();
		// カスタムビューを表示するかどうか
		actionBar.setDisplayShowCustomEnabled(true);
		//ActionbarのText表記を無効にする
		actionBar.setDisplayShowTitleEnabled(false);
		//　カスタムビューを設定する
		LayoutInflater inflator = LayoutInflater.from(this);
		// Inflated with no parent and handed to the action bar as its custom view in place of the
		// hidden title.
		View v = inflator.inflate(R.layout.starkfont_textlayout, null);
		actionBar.setCustomView(v);
	}

	// 作成
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		actionbar_menu.createMneu(this, menu);

		return super.onCreateOptionsMenu(menu);
	}

	// アクティビティ破棄
	@Override
	protected void onDestroyActivity(LayoutComponent layout_componet)
	{
		Logcat.log(TAG,CLASS_NAME,"onDestroyActivity","start");

		// レイヤーを閉じる
		Layout layout =(Layout)layout_componet;
		// The layout is closed first, then each task receiver, and ApplicationData last.
		layout.onDestroyApplication(this);

		// 全て閉じる
		for(TaskTable task :TaskTable.values())
		{
			task.closeReceiver(this);
		}

		// ApplicationDataを閉じる
		ApplicationData.onActivityDestory(this);

		Logcat.log(TAG,CLASS_NAME,"onDestroyActivity","end");

	}

	/*
	 * Layout
	 */
	public static interface Layout extends LayoutComponent
	{
		/**
		 * Called from onBoot on first start, once the activity is ready and before the fragment is
		 * attached.
		 */
		public void init(BaseActivity activity);
		/**
		 * Called after a rotation, with the fragment handed back by the base activity, instead of
		 * init.
		 */
		public void reStart(BaseActivity activity, Fragment fragment);
		public void onResume(BaseActivity activity);
		public void onDestroyApplication(BaseActivity activity);
		/**
		 * Called when an activity result arrives while ApplicationData.isMokujiEditReturn is set.
		 */
		public void onEditMokujiStart(RootActivity activity);
	}
}
