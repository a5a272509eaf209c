/*
 * Screen for saving a note, built on BaseSlidingActivity with a content fragment and a sliding
 * menu fragment. onBoot hands ScreenLayoutSaveNote a ScreenListener whose two callbacks both start
 * the Evernote upload service and finish the activity with an EXECUTE_SAVE_NOTE intent. That
 * intent carries EDIT_MODE false for a new mokuji and true for an edited one. The static start,
 * isStartExecute and isEdit methods let a caller open this screen and read its result.
 */
package net.zalreria.takenoko.activity;

import android.app.Activity;
import android.content.Intent;

import com.actionbarsherlock.view.MenuItem;

import net.zalreria.takenoko.AppDef;
import net.zalreria.takenoko.ApplicationShare;
import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.create.savenote.ScreenLayoutSaveNote;
import net.zalreria.takenoko.util.Logcat;

/**
 * ノート保存画面のActivity
 *
 */
public class SaveNoteActivity extends BaseSlidingActivity{

	//intent定数
	private final static String KEY = "EDIT_MODE";
	/**
	 * One intent type serves for starting this screen, building its result and recognising that
	 * result.
	 */
	private final static AppDef.IntentType SaveNote = AppDef.IntentType.EXECUTE_SAVE_NOTE;

	//フラグメント
	@Override
	public String getAboveFragmentKey() {
		return "SaveNoteActivityAbove";
	}

	@Override
	public String getBehindFragmentKey() {
		return "SaveNoteActivityBehind";
	}

	//generaic
	private final static int CONTENT_FRAME_ID =R.id.content_frame;
	private final static int MENU_FRAME_ID = R.id.menu_frame;

	/*
	 * 生命サイクル:create
	 * 	オーバーライド
	 */
	@Override
	protected LayoutComponent createLayout() {
		// Must return a Layout implementation, since onBoot casts to it.
		return new ScreenLayoutSaveNote();
	}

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

		// Layoutの初期化
		Layout layout =(Layout)layout_componet;

		// Kept in a local because inside the anonymous listener "this" means the listener, not the
		// activity.
		final BaseSlidingActivity activity = this;
		layout.init(this, new ScreenListener() {

			@Override
			public void onSaveNewMokuji() {
				// アップロードサービスの開始
				ApplicationShare share = (ApplicationShare)activity.getApplication();
				share.startEvernoteUploadService();

				// Rootレイヤーに画面の切り替えを依頼
				Intent intent =  SaveNote.getIntent(activity, SaveNoteActivity.class);
				// false marks a new mokuji; isEdit reads this back.
				intent.putExtra(KEY, false);
				SaveNote.finishActivity(activity, intent);
			}

			@Override
			public void onSaveEditMokuji() {
				// アップロードサービスの開始
				ApplicationShare share = (ApplicationShare)activity.getApplication();
				share.startEvernoteUploadService();

				// Rootレイヤーに画面の切り替えを依頼
				Intent intent =  SaveNote.getIntent(activity, SaveNoteActivity.class);
				intent.putExtra(KEY, true);
				SaveNote.finishActivity(activity, intent);
			}
		});

		// フラグメントを設定する
		this.attachAboveFragment(CONTENT_FRAME_ID);
		// Both fragments are attached only after the layout has been initialised with its
		// listener.
		this.attachBehindFragment(MENU_FRAME_ID);
	}

	/**
	 * Nothing is released when this activity is destroyed.
	 */
	@Override
	protected void onDestroyActivity(LayoutComponent layout_componet){
	}

	@Override
	protected void onOptionsItemSelected(MenuItem item, LayoutComponent layout_componet) {
		switch (item.getItemId()) {
		// The home button opens or closes the sliding menu; other items are ignored here.
		case android.R.id.home:
			Logcat.log();
			toggle();
			break;
		}
	}


	/**
	 * 開始指示
	 */
	public static void start(Activity act){
		AppDef.IntentType.EXECUTE_SAVE_NOTE.startActivity(act, AppDef.IntentType.EXECUTE_SAVE_NOTE.getIntent(act, SaveNoteActivity.class));
	}

	/**
	 * 開始指示intent?
	 *
	 * @param intent
	 * @return
	 */
	public static boolean isStartExecute(Intent intent){
		return SaveNote.isIntent(intent);
	}

	/**
	 * 編集したか否か
	 * @param intent onStart時の引数
	 * @return
	 */
	public static boolean isEdit(Intent intent){
		// A null intent or a missing extra both read as false, the same as a new mokuji.
		if(intent != null)return intent.getBooleanExtra(KEY, false);
		else return false;
	}


	/*
	 * コールバックリスナー
	 */
	public static interface ScreenListener
	{
		public void onSaveNewMokuji();
		public void onSaveEditMokuji();
	}

	/*
	 * Layout
	 */
	public static interface Layout extends LayoutComponent
	{
		public void init(BaseSlidingActivity activity, ScreenListener listener);
	}

}
