/*
 * Shows the version history through LayoutVersionHistory in a single content fragment. On first
 * start and after a rotation the layout is initialised and then the fragment is attached; nothing
 * is done on destroy.
 */
package net.zalreria.takenoko.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.changehistory.LayoutVersionHistory;

public class VersionHistoryActivity extends BaseActivity {

	private static final int CONTENT_FRAME_ID =R.id.content_frame;

	/*
	 * 生命サイクル:create
	 * 	オーバーライド
	 */
	@Override
	protected LayoutComponent createLayout(Intent intent) {
		return new LayoutVersionHistory();
	}

	@Override
	public String getFragmentKey() {
		// A fixed key, so this screen always uses the same fragment key.
		return "VersionHistoryActivity";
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

		// Layoutの初期化
		Layout layout =(Layout)layout_componet;
		// The layout is initialised before the fragment is attached, on both first start and
		// rotation.
		layout.init(this);

		// Fragmentの適用
		this.attachAboveFragment(CONTENT_FRAME_ID);
	}

	/*
	 * 生命サイクル:回転後の再開
	 */
	@Override
	protected void onRotateRestart(LayoutComponent layout_componet,
			Fragment fragment) {
		// Layoutの復活
		Layout layout =(Layout)layout_componet;
		// After a rotation init is called again rather than a separate restart, so init must allow
		// more than one call on the same layout.
		layout.init(this);

		//Fragmentの通知
		this.attachAboveFragment(CONTENT_FRAME_ID);
	}

	// アクティビティ破棄
	@Override
	protected void onDestroyActivity(LayoutComponent layout_componet) {
		//noop
	}

	/*
	 * Layout
	 */
	public interface Layout extends LayoutComponent
	{
		public void init(VersionHistoryActivity activity);
	}

}
