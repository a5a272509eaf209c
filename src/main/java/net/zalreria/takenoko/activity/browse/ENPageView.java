package net.zalreria.takenoko.activity.browse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.ViewSyncFragment;
import net.zalreria.takenoko.model.browse.BrowseMokujiLoader;
import net.zalreria.takenoko.util.Logcat;

public class ENPageView extends BaseBrowseView {

	private WebView web = null;
	/**
	 * Set by init and called when a link to a note other than the contents note is followed.
	 */
	private ENPageLayout.EvernoteActionListener listener;
	/**
	 * Guid of the page being shown, compared against the guid of each later completion.
	 */
	String mNoteGuid;

	public void init(String baseGuid, String baseName, ENPageLayout.EvernoteActionListener listener) {
		super.init(baseGuid, baseName);
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View base = super.onCreateView(inflater, container, savedInstanceState);
		this.web = (WebView) base.findViewById(R.id.webViewMokuji);

		// ズーム対応
		WebSettings settings = this.web.getSettings();
		settings.setBuiltInZoomControls(true);
		return base;
	}

	@Override
	protected void onAttachDataToView(View attach) {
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

	void dispWebViewSimple(final BrowseMokujiLoader browse) {
		BrowseMokujiLoader.NoteData notedata = browse.getPageData();
		mNoteGuid = notedata.guid;
		Logcat.log("start" + " NoteGuid:" + mNoteGuid);

		if (notedata.content != null) {
			// Inline CSS is inserted before every marker occurrence, and the marker itself is
			// kept. The copy on notedata stays as loaded, so showing it again adds the CSS once.
			final String content = notedata.content.replaceAll("note-linker-backlinkid", "font-size:18px;line-height:2.0em;note-linker-backlinkid");

			// When the WebView does not exist yet, this returns without showing anything.
			if (web == null) {
				return;
			}

			this.web.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
			this.web.setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideUrlLoading(WebView view,  final String url) {
					Logcat.log("url:" + url);
					boolean result = false;
					if (url.indexOf("evernote:///view") == 0) {

						String mokuji_top_noteguid = browse.getMokujiData().guid;
						// 目次のページがクリックされたらActivityを終了させて目次に戻す
						if (url.indexOf(mokuji_top_noteguid) >= 0) {
							getActivity().finish();
						}
						// 目次のページではないので再度自分に遷移させる
						else {
							String note_guid = getNoteGuid(url);
							setGuid(note_guid);
							listener.loadEvernote(note_guid);
						}
						// Both branches consume the link, so the WebView never navigates to it;
						// URLs without the prefix return false.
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
		// With mNoteGuid "A", a completion for "B" only ends loading. This keeps a late result for
		// a different note from overwriting the page shown.
		if (mNoteGuid == null) {
			mNoteGuid = noteGuid;
		} else if (!mNoteGuid.equals(noteGuid)) {
			endLoading();
			return;
		}
		requestViewOperation(new ViewSyncFragment.ViewParts() {
			@Override
			public void execute() {
				ENPageView.this.web.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
				endLoading();
			}
		});
	}

}
