/*
 * Holds retry state for a task sequence: error counters and flags plus a current position in the
 * Tasks enum, which init() clears and rewinds to START.
 */
package net.zalreria.takenoko.model;

/**
 * 処理の順番をtableクラスで管理する。
 *
 */
public class TaskTable2 {
	/**
	 * 実行タスクそのものを管理する列挙型
	 *
	 */
	enum Tasks {

		START,									// 開始

		USERINFO_DB_LOAD,						// UserInfo DB読み込み
		;

	/**
	 * As an enum field it belongs to the constant, so every TaskTable2 object sees the same value.
	 */
	BaseTask instance = null;
	}

	int	mServerExpCount;
	int	mTransExpCount;
	// 致命的な例外が発生した時の管理フラグ
	boolean 						isFatelExp = false;
	// 帯域制限に達したか否か
	boolean 						isRateLimitExp = false;
	// 認証切れが返ってきたらすぐに止めるためのフラグ
	boolean 						isAuthExpired = false;

	// 現在のタスク
	Tasks 							current = Tasks.START;

	/**
	 * 復帰制御の初期化
	 *
	 */
	public void init() {
		// Exceptionの種類別フラグクリア
		mTransExpCount = 0;
		mServerExpCount = 0;
		isFatelExp = false;
		isRateLimitExp = false;
		isAuthExpired = false;

		// Current初期化
		current = Tasks.START;

	}
}
