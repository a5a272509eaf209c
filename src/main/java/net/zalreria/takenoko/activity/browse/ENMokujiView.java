package net.zalreria.takenoko.activity.browse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.BrowsePageActivity;
import net.zalreria.takenoko.activity.ViewSyncFragment;
import net.zalreria.takenoko.model.browse.BrowseMokujiLoader;
import net.zalreria.takenoko.util.Logcat;

public class ENMokujiView extends BaseBrowseView {

	private static final String TAG = "net.zalreria.takenoko.activity.browse";
	private static final String CLASS_NAME = "ENMokujiView";

	private WebView web_view = null;
	/**
	 * Guid of the note last shown; null until the first simple or complete display sets it.
	 */
	String mNoteGuid;

	@Override
	public void init(String baseGuid, String baseName) {
		super.init(baseGuid, baseName);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View base = super.onCreateView(inflater, container, savedInstanceState);
		this.web_view = (WebView) base.findViewById(R.id.webViewMokuji);

		// ズーム対応
		WebSettings settings = this.web_view.getSettings();
		settings.setBuiltInZoomControls(true);
		return base;
	}

	@Override
	protected void onAttachDataToView(View mAttachBaseView) {

	}

	@Override
	protected void dispWebViewSimpleData(final BrowseMokujiLoader browse) {

		requestViewOperation(new ViewSyncFragment.ViewParts() {
			@Override
			public void execute() {
				dispWebViewSimple(browse);
			}
		});
	}

	void dispWebViewSimple(BrowseMokujiLoader browse) {
		Logcat.log("start");

		final BrowseMokujiLoader.NoteData notedata = browse.getMokujiData();
		mNoteGuid = notedata.guid;

		if (notedata.content != null) {
			// The marker is replaced by inline CSS and the result is written back into
			// notedata.content. The marker is then gone from the shared data, so a later display
			// finds nothing left to replace.
			notedata.content = notedata.content.replaceAll("note-linker-mokuji", "font-size:18px;line-height:2.0em");

			Logcat.log(TAG, CLASS_NAME, "dispWebView", "loadDataWithBaseURL start");
			this.web_view.loadDataWithBaseURL(null, notedata.content, "text/html", "UTF-8", null);
			Logcat.log(TAG, CLASS_NAME, "dispWebView", "setWebViewClient start");
			this.web_view.setWebViewClient(new WebViewClient() {
					// URLをクリック時
					@Override
				public boolean shouldOverrideUrlLoading(WebView view,  final String url) {
						Logcat.log(TAG, CLASS_NAME + "$1", "shouldOverrideUrlLoading", "url:" + url);
						boolean result = false;
						// Only URLs that start with this prefix are taken over, and returning true
						// keeps the WebView from loading them itself. Any other URL returns false
						// and loads in place.
						if (url.indexOf("evernote:///view") == 0) {
							String note_guid = getNoteGuid(url);
							BrowsePageActivity.bootActivity(getActivity(), note_guid, "");
							result = true;
						}
						return result;
				}
			});
			Logcat.log("end");
		}
	}

	@Override
	protected void dispWebViewCompleteData(String noteGuid, final String content) {
		// 現在表示中のノートと異なれば処理中止
		Logcat.log("mNoteGuid:" + mNoteGuid + " noteGuid:" + noteGuid);
		// A null guid means no simple display has run yet, so the first completion is adopted as
		// the current note. With mNoteGuid "A" and noteGuid "B", loading ends and the page is left
		// unchanged.
		if (mNoteGuid == null) {
			mNoteGuid = noteGuid;
		} else if (!mNoteGuid.equals(noteGuid)) {
			endLoading();
			return;
		}

		Logcat.log();
		requestViewOperation(new ViewSyncFragment.ViewParts() {
			@Override
			public void execute() {
				ENMokujiView.this.web_view.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
				endLoading();
			}
		});
	}

}
