/*
 * Drives the search status header of the add-note list: attach binds and hides an icon and a text
 * view, startSearch shows a loading message, and endSearch swaps it for a result message plus an
 * icon. The label and mode of the last search are kept so endSearch and startReSearch can rebuild
 * the text. attach must run before the other methods because they use the views it binds. The
 * message and icon come from a ViewMode picked from the search mode, and a null or empty label
 * falls back to the all-search wording.
 */
package net.zalreria.takenoko.activity.create.addnote;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.model.CreateResourceGroup;
import net.zalreria.takenoko.util.Logcat;

/**
 * ノート新規リスト検索中の表示用
 */
public class MainAboveHeaderView {
	private static final String
		TAG = "net.zalreria.takenoko.activity.create.addnote";
	private static final String
		CLASS_NAME = "MainAboveHeaderView";

	private ImageView
		image;
	private TextView
		text_view;
	/**
	 * Label and mode of the latest search; until a search starts they are null and SEARCH, so
	 * endSearch or startReSearch then show the all-search text.
	 */
	private String
		current_label = null;
	private ViewMode
		current_mode = ViewMode.SEARCH;
///////////////////////////////////////////////////////////////////////////////
//	表示モード
//	検索中/開く中のモードを表示する
	private enum ViewMode {
		SEARCH {
			@Override
			int iconID() {
				return R.drawable.ic_status_keyword;
			}
			@Override
			String getLoadingMessage(Resources r, String label) {
				// A null or empty label means no filter, so the generic all-search message is used
				// instead of the keyword format.
				if (label == null || label.length() == 0) {
					return getAllSearchText(r);
				} else {
					return r.getString(R.string.label_addnote_status_keysearching, label);
				}
			}
			@Override
			String getResultMessage(Resources r, String label) {
				if (label == null || label.length() == 0) {
					return getAllSearchResult(r);
				} else {
					return r.getString(R.string.label_addnote_status_keysearching_result, label);
				}
			}
		},
		
		NOTEBOOK {
			@Override
			int iconID() {
				return R.drawable.ic_status_notebook;
			}
			@Override
			String getLoadingMessage(Resources r, String label) {
				if (label == null || label.length() == 0) {
					return getAllSearchText(r);
				} else {
					return r.getString(R.string.label_addnote_status_notebookloading, label);
				}
			}
			@Override
			String getResultMessage(Resources r, String label) {
				if (label == null || label.length() == 0) {
					return getAllSearchResult(r);
				} else {
					return r.getString(R.string.label_addnote_status_notebookloading_result, label);
				}
			}
		},

		TAG {
			@Override
			int iconID() {
				return R.drawable.ic_status_tag;
			}
			@Override
			String getLoadingMessage(Resources r, String label) {
				if (label == null || label.length() == 0) {
					return getAllSearchText(r);
				} else {
					return r.getString(R.string.label_addnote_status_tagloading, label);
				}
			}
			@Override
			String getResultMessage(Resources r, String label) {
				if (label == null || label.length() == 0) {
					return getAllSearchResult(r);
				} else {
					return r.getString(R.string.label_addnote_status_tagloading_result, label);
				}
			}
		},
		;

		String getAllSearchText(Resources r) {
			return r.getString(R.string.label_addnote_status_allsearching);
		}
		String getAllSearchResult(Resources r) {
			return r.getString(R.string.label_addnote_status_allsearching_result);
		}

		abstract int iconID();
		abstract String getLoadingMessage(Resources r, String label);
		abstract String getResultMessage(Resources r, String label);

		/**
		 * NOTEBOOK and NOTEBOOK_STACK both show as NOTEBOOK, TAG as TAG, and every other search
		 * mode falls back to SEARCH.
		 */
		static ViewMode getMode(net.zalreria.takenoko.model.CreateResourceGroup.SearchMode mode) {
			ViewMode result;

			switch (mode) {
			case NOTEBOOK:
			case NOTEBOOK_STACK:
				result = NOTEBOOK;
				break;
			case TAG:
				result = TAG;
				break;
			default:
				result = SEARCH;
			}

			return result;
		}
	}

	/**
	 * 初期化を行う
	 */
	public void attach(View view) {
		image = (ImageView)view.findViewById(R.id.imageViewStautus);
		image.setVisibility(View.GONE);
		text_view = (TextView)view.findViewById(R.id.textSearchLabel);
		text_view.setText("");
		text_view.setVisibility(View.GONE);
	}

	/**
	 * 検索を開始
	 */
	public void startSearch(Context context, String label, net.zalreria.takenoko.model.CreateResourceGroup.SearchMode search_mode) {
		startSearch(context, label, ViewMode.getMode(search_mode));
	}

	/**
	 * 再検索を開始
	 */
	public void startReSearch(Context context) {
		startSearch(context, current_label, current_mode);
	}

	/**
	 * 現在の検索中で処理を開始する
	 */
	private void startSearch(Context context, String label, ViewMode mode) {
		// Stored first so endSearch and startReSearch can rebuild the message for this search.
		current_label = label;
		current_mode = mode;

		// The icon stays hidden while loading, and only endSearch shows it.
		image.setVisibility(View.GONE);
		text_view.setVisibility(View.VISIBLE);

		Resources r = context.getResources();
		text_view.setText(mode.getLoadingMessage(r, label));
	}

	/**
	 * 終了
	 * ヘッダの検索中メッセージを消す/結果を出す
	 */
	public void endSearch(Context context) {
		image.setVisibility(View.VISIBLE);

		Resources r = context.getResources();
		// For example, after startSearch with label "x" and tag mode, this shows the tag result
		// message formatted with "x", and the next line sets the tag icon.
		text_view.setText(current_mode.getResultMessage(r, current_label));

		Logcat.log(TAG, CLASS_NAME, "endSearch"
				, "getMode:" + current_mode.name());
		image.setImageResource(current_mode.iconID());
	}
}
