/*
 * Defines typed keys for app-private preferences as three enums, one per value type, each constant
 * carrying its own default and passing reads and writes to SharedPref. All constants share one
 * preferences file named by CLASS_NAME and use their constant name() as key. Renaming a constant
 * therefore leaves its stored value behind under the old key. BoolItem has no remove, unlike
 * IntItem and StrItem.
 */
package net.zalreria.takenoko.settings;

import android.content.Context;

import net.zalreria.takenoko.model.GyotoMoji;

// Private 共通アイテム
public class PrivateSettings {
	/**
	 * Also serves as the preferences file name for every item, so changing it points all items at
	 * a new file where each get falls back to its default.
	 */
	private static final String CLASS_NAME = "PrivateSettings";

	// -------------
	// boolean
	// -------------
	public enum BoolItem implements SharedPref.BooleanItems {
		// ユーザーが削除しない(自動削除可)情報
		ADD_NOTE_DISPLAY_SUMMARY(false),
		NOTE_SEARCH_SORT_REVERSE(true),   // true:昇順, false:降順
		LOCAL_APP_MSG_FLG(true),  //他アプリ用連携メッセージ
		MOKUJI_SORT_REVERSE(false)   //true:昇順
		;   //目次

		/**
		 * Returned by get only while no value is stored under the key; save never writes it.
		 */
		private boolean defaultvalue;

		BoolItem(boolean defaultvalue) {
			this.defaultvalue = defaultvalue;
		}

		@Override
		public String getFileName() {
			return CLASS_NAME;
		}

		@Override
		public String getKey() {
			return name();
		}

		@Override
		public boolean get(Context context) {
			return SharedPref.get(context, this, defaultvalue);
		}

		@Override
		public void save(Context context, boolean value) {
			SharedPref.save(context, this, value);
		}
	}

	// -------------
	// int
	// -------------
	public enum IntItem implements SharedPref.IntItems {
		// ユーザーが削除しない(自動削除可)情報
		TAB_MODE(0),   // ユーザが選択しているタブ。画面回転やアプリ再起動で画面は戻る
		CREATE_SCREEN(0),  // ノートの編集画面の状態を引き継ぐ
		PROGRESS_BUTTON_MODE(0), // どの作業中かのフラグ
		EVERNOTE_SYNC_STATE(0), // 整合性チェック成功済み
		NOTE_SEARCH_MODE(0), // 検索条件
		/**
		 * Defaults to 1, while the other search and header modes default to 0.
		 */
		NOTE_SEARCH_SORTORDER(1), // 検索条件：ソート順
		/**
		 * The default is an ordinal of GyotoMoji.Type, so reordering that enum changes both this
		 * default and the meaning of stored values.
		 */
		GYOTO_INDEX(GyotoMoji.Type.CIRCLE.ordinal()), // 行頭文字
		BACKLINK_HEADER(0), // バックリスト用はNOTE_SEARCH_KEYWORDに
		BACKLINK_FOOTER(0), // バックリスト用   ワールドリンク↑↓
		MOKUJI_INDEX(1), // 目次のソート  TitleFragment
		ADDED_HEADER_MODE(0),// TitleFragmentの検索条件の一部
		EDIT_NOTE_MODE(0),  //保存時のノート
		MOKUJI_SORT_MENU(0);  //目次：ListSortOrder 最後に選択されたメニュー上のソート条件 * 2種類

		private int defaultvalue;

		IntItem(int defaultvalue) {
			this.defaultvalue = defaultvalue;
		}

		@Override
		public String getFileName() {
			return CLASS_NAME;
		}

		@Override
		public String getKey() {
			return name();
		}

		@Override
		public int get(Context context) {
			return SharedPref.get(context, this, defaultvalue);
		}

		@Override
		public void save(Context context, int value) {
			SharedPref.save(context, this, value);
		}

		@Override
		public void remove(Context context) {
			// After removal the next get returns the constant's default again.
			SharedPref.remove(context, this);
		}
	}

	// -------------
	// string
	// -------------
	public enum StrItem implements SharedPref.StrItems {
		// ユーザーが削除しない(自動削除可)情報

		USER_ID(null),
		USER_SHARD_ID(null),
		USER_NAME(null),
		NOTE_SEARCH_KEYWORD(null),  //検索キーワード, BACKLINK_HEADERのkeyに利用
		NOTE_SEARCH_LABEL(null),
		NOTEBOOK_GUID_PREV(null),// ノートブック選択ダイアログのキャンセル時に元に戻す
		EDIT_NOTE_GUID(null),
		EDIT_NOTE_TITLE(null),
		EDIT_NOTE_NOTEBOOK_GUID(null),
		CREATE_SEARCH_KEY(null),   //ﾗﾝﾁｬｰ保存検索GUIDまたはWORLDLINK+GUID
				 ;

		/**
		 * Every StrItem default is null, so get returns null for any string never saved and
		 * callers must allow for it.
		 */
		private String defaultvalue;

		StrItem(String defaultvalue) {
			this.defaultvalue = defaultvalue;
		}
		@Override
		public String getFileName() {
			return CLASS_NAME;
		}

		@Override
		public String getKey() {
			return name();
		}

		@Override
		public String get(Context context) {
			return SharedPref.get(context, this, defaultvalue);
		}

		@Override
		public void save(Context context, String value) {
			SharedPref.save(context, this, value);
		}

		@Override
		public void remove(Context context) {
			SharedPref.remove(context, this);
		}
	}
}
