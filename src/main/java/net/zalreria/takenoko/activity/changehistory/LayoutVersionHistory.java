/*
 * Builds the version-history screen. init reads an HTML file from the app's assets, named by a
 * string resource under "localhtml/". It then hands the text to the VersionHistoryViewCtrl
 * fragment and calls its onLoadedData.
 */
package net.zalreria.takenoko.activity.changehistory;

import android.support.v4.app.Fragment;

import java.io.IOException;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.VersionHistoryActivity;
import net.zalreria.takenoko.util.Logcat;
import net.zalreria.takenoko.util.Utility;

public class LayoutVersionHistory implements VersionHistoryActivity.Layout {

	private static final String TAG = "net.zalreria.takenoko.activity.changehistory";
	private static final String CLASS_NAME = "LayoutVersionHistory";

	private VersionHistoryViewCtrl viewCtrl = new VersionHistoryViewCtrl();

	@Override
	public Fragment getFragmentAbove() {
		return viewCtrl;
	}

	@Override
	public Fragment getFragmentBehind() {
		return null;
	}

	@Override
	public void init(final VersionHistoryActivity act) {

		// 履歴テキストをassetsより取得
		String TargetFile = "localhtml/" + act.getResources().getString(R.string.filename_changehistory_html);
		String content = "";
		// If reading fails, the exception is logged and content keeps its initial empty string.
		// The fragment is still given data and still told it is loaded.
		try {
			content = Utility.loadLocalTextFile(act.getResources().getAssets(), TargetFile);
		} catch (IOException e) {
			Logcat.stackTrace(TAG, CLASS_NAME, "init", "IOException", e);
		}

		Logcat.log(TAG, CLASS_NAME, "init", "content:" + content);

		viewCtrl.setData(content);
		viewCtrl.onLoadedData();
	}

}
