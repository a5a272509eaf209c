/*
 * Connects one ENPageView fragment to the loader's page data for the PAGE kind. startLoadNote puts
 * the view into its loading state, then asks loadNote to fetch the note and forwards the simple
 * and complete results to the view. Links the view follows come back through
 * EvernoteActionListener into startLoadNote, and the menu's reload does the same. After rotation
 * the new fragment instance is adopted and redrawn from the page data, and onDestroyNote frees
 * that data by dropping its content.
 */
package net.zalreria.takenoko.activity.browse;

import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.Menu;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.activity.BaseActivity;
import net.zalreria.takenoko.activity.BaseBrowseActivity;
import net.zalreria.takenoko.model.browse.BrowseMokujiLoader;
import net.zalreria.takenoko.util.Logcat;

public class ENPageLayout extends BaseBrowseLayout {

	private static final String TAG = "net.zalreria.takenoko.activity.browse";
	private static final String CLASS_NAME = "ENPageLayout";

	/**
	 * The PAGE kind is passed both to loadNote and to the menu, so both act on the page data
	 * rather than the contents data.
	 */
	public static final BrowseMokujiLoader.Data webview_data = BrowseMokujiLoader.Data.PAGE;

	private ENPageView mENPageView = new ENPageView();
	private BrowseMenu mActionMenu = new BrowseMenu();

	/**
	 * Callback the view uses to ask for another note by guid; each implementation here leads to
	 * startLoadNote.
	 */
	interface EvernoteActionListener {
		public void loadEvernote(String guid);
	}

	@Override
	public Fragment getFragmentAbove() {
		return mENPageView;
	}

	@Override
	public Fragment getFragmentBehind() {
		return null;
	}


	@Override
	public void init(final BaseBrowseActivity act, final String noteGuid, final String noteTitle) {
		Logcat.log();
		super.init(act, noteTitle);
		// Only the guid comes from the followed link, so every note loaded this way reuses the
		// first note's title.
		mENPageView.init(noteGuid, noteTitle, new EvernoteActionListener() {
			@Override
			public void loadEvernote(String guid) {
				startLoadNote(act, guid, noteTitle);
			}
		});
		startLoadNote(act, noteGuid, noteTitle);
	}

	private void startLoadNote(final BaseActivity act, final String noteGuid, final String noteTitle) {
		mENPageView.startLoading();

		final ApplicationData appData = ApplicationData.getInstance(act);
		// browseData is the shared page-data object, and the callbacks read its result and content
		// when they fire, not when they are created.
		final BrowseMokujiLoader.NoteData browseData = appData.browse.getPageData();
		super.loadNote(act, webview_data, noteGuid, noteTitle, new Listener() {
			@Override
			public void onSimpleLoad() {
				Logcat.log();

				mENPageView.checkResult(browseData.result);
				mENPageView.dispWebViewSimpleData(appData.browse);
			}

			@Override
			public void onCompleteLoad(String noteGuid) {
				Logcat.log();
				mENPageView.checkResult(browseData.result);
				mENPageView.dispWebViewCompleteData(noteGuid, browseData.content);
			}
		});
	}

	@Override
	public void onCreateMenu(final BaseBrowseActivity act, Menu menu) {
		ApplicationData appData = ApplicationData.getInstance(act);
		final BrowseMokujiLoader.NoteData browseData = appData.browse.getPageData();

		mActionMenu.createMenu(act, menu, webview_data, new BrowseMenu.Listener() {
			@Override
			public void onReload() {
				// Guid and title are read when reload is tapped, so it reloads whichever note the
				// page data holds at that moment.
				startLoadNote(act, browseData.guid, browseData.title);
			}
		});
	}

	@Override
	public void rotate(final BaseBrowseActivity act, Fragment fragment) {
		Logcat.log();

		/**
		 * プロパティを回転後のFragmentインスタンスより取得しなおし
		 */
		this.mENPageView = (ENPageView) fragment;
		ApplicationData appData = ApplicationData.getInstance(act);
		final BrowseMokujiLoader.NoteData browseData = appData.browse.getPageData();

		this.mENPageView.init(browseData.guid, browseData.title, new EvernoteActionListener() {
			@Override
			public void loadEvernote(String guid) {
				startLoadNote(act, guid, browseData.title);
			}
		});

		// タイトル更新
		super.setActionBarTitle(act, BrowseMokujiLoader.Data.PAGE, appData.browse);

		// Redraws from the page data already held, without starting a new load. Loading ends here
		// only if the earlier load had finished; otherwise the loading state stays on.
		mENPageView.dispWebViewSimpleData(appData.browse);

		if (browseData.isFinished) {
			mENPageView.endLoading();
		}
	}


	@Override
	public void onDestroyNote(BaseActivity act) {

		ApplicationData appData = ApplicationData.getInstance(act);
		BrowseMokujiLoader.NoteData browseData = appData.browse.getPageData();
		// 本文を破棄
		browseData.content = null;

		Logcat.log(TAG, CLASS_NAME, "onDestroyNote");

	}
}
