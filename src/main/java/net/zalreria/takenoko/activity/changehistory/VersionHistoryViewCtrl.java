/*
 * Fragment that shows the version-history HTML in a WebView with an ad view attached. setData
 * stores the text, and onAttachDataToView loads it into the WebView.
 */
package net.zalreria.takenoko.activity.changehistory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.ViewSyncFragment;
import net.zalreria.takenoko.util.AdMobEx;

public class VersionHistoryViewCtrl extends ViewSyncFragment {

	private WebView web_view = null;
	/**
	 * Starts empty, so a load before setData shows a blank page instead of passing null.
	 */
	private String content = "";
	private AdMobEx adMob = new AdMobEx();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View base = inflater.inflate(R.layout.activity_version_history, null);
		this.web_view = (WebView) base.findViewById(R.id.webViewChangeHistory);

		// AdViewをアタッチ
		adMob.attach(getActivity(), base);
		return base;
	}

	@Override
	protected void onAttachDataToView(View attach) {
		this.web_view.loadDataWithBaseURL(null, this.content, "text/html", "UTF-8", null);
	}

	public void setData(String content) {
		this.content = content;
	}
}
