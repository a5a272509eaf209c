/*
 * Builds the BaseTask objects that TaskTable.init() stores in its constants. Each method creates a
 * new object on every call, so calling init() again on a constant replaces its task along with any
 * status the old one held.
 */
package net.zalreria.takenoko.model;

import net.zalreria.takenoko.model.bg.BGInsertBackLink;
import net.zalreria.takenoko.model.bg.BGMokuji;
import net.zalreria.takenoko.model.bg.BGMoveToHistory;

/**
 * TaskTableが保持するTaskインスタンスの生成クラス
 */
public class TaskTableResources {

	// ユーザー情報読み込み タスク
	public BaseTask getUserInfoDBLoader() {
		return new ENUserInfo.DBLoader();
	}

	// ユーザー情報取得 タスク
	public BaseTask getENUserInfoEvernoteLoader() {
		return new ENUserInfo.EvernoteLoader();
	}

	// ユーザー情報更新タスク
	public BaseTask getENUserInfoDBUploader() {
		return new ENUserInfo.DBUploader();
	}

	// 同期状態取得タスク
	public BaseTask getENSyncState() {
		// EVERNOTE_SYNC_STATE casts its instance back to ENSync.State, so this method must keep
		// returning that type.
		return new ENSync.State();
	}

	// NoteBook  ノートブックDB取得タスク
	public BaseTask getENNotebooksDBLoader() {
		return new ENNotebooks.DBLoader();
	}

	// NoteBook ノートブック取得タスク
	public BaseTask getENNotebookEvernoteLoader() {
		return new ENNotebooks.EvernoteLoader();
	}

	// NoteBook ノートブックDB更新タスク
	public BaseTask getENNotebooksDBUpload() {
		return new ENNotebooks.DBUploader();
	}

	// Tag タグDB取得タスク
	public BaseTask getENTagDBLoader() {
		return new ENTags.DBLoader();
	}

	// Tag タグ取得タスク
	public BaseTask getENTagEvernoteLoader() {
		return new ENTags.EvernoteLoader();
	}

	// Tag タグDB更新タスク
	public BaseTask getENTagDBUpload() {
		return new ENTags.DBUploader();
	}

	// 目次作成
	public BaseTask getBGMokujiCreator() {
		// The three BG tasks back the repeating CREATE_MOKUJI, INSERT_BACKLINK and
		// MOVE_TO_HISTORYDB steps of TaskTable.
		return new BGMokuji.Creator();
	}

	// バックリンク挿入アップロード
	public BaseTask getBGInsertBackLinkUploader() {
		return new BGInsertBackLink.Uploader();
	}

	// 履歴DBへの移動
	public BaseTask getBGMoveToHistory() {
		return new BGMoveToHistory.Move();
	}
}
