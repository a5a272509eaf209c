/*
 * Wires a single ENMokujiView fragment to the shared browse loader's MOKUJI note data, using no
 * fragment behind it. init titles the bar, hands the guid and name to the view, and starts
 * loading. Loader callbacks pass the stored result code and content to the view, and the menu's
 * reload runs the same load again with the stored guid and title. rotate switches to the recreated
 * fragment and redraws it from the data already loaded.
 */
package net.zalreria.takenoko.activity.browse;

import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.Menu;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.activity.BaseActivity;
import net.zalreria.takenoko.activity.BaseBrowseActivity;
import net.zalreria.takenoko.model.browse.BrowseMokujiLoader;
import net.zalreria.takenoko.util.Logcat;

public class ENMokujiLayout extends BaseBrowseLayout {
	
	private static final String TAG = "net.zalreria.takenoko.activity.browse";
	private static final String CLASS_NAME = "ENMokujiLayout";

	/**
	 * This type picks the MOKUJI data in loadNote and createMenu. rotate names MOKUJI directly, so
	 * the two must stay the same.
	 */
	public static final BrowseMokujiLoader.Data webview_data = BrowseMokujiLoader.Data.MOKUJI;
	
	private ENMokujiView mENMokujiView = new ENMokujiView();

	private BrowseMenu action_menu = new BrowseMenu();
	
	@Override
	public Fragment getFragmentAbove() {
		return mENMokujiView;
	}

	@Override
	public Fragment getFragmentBehind() {
		return null;
	}
	
	@Override
	public void init(BaseBrowseActivity act, String guid, String name) {
		Logcat.log();
		super.init(act, name);
		mENMokujiView.init(guid, name);
		startLoadNote(act, guid, name);
	}

	private void startLoadNote(final BaseActivity act, String guid, String name) {
		// The progress bar is shown before the request, and this class hides it only on rotate.
		mENMokujiView.startLoading();
		final ApplicationData data = ApplicationData.getInstance(act);
		// nd is fetched once, and result and content are read from that object when each callback
		// fires.
		final BrowseMokujiLoader.NoteData nd = data.browse.getMokujiData();
		super.loadNote(act, webview_data
				, guid
				, name
				, new BaseBrowseLayout.Listener() {
			@Override
			public void onSimpleLoad() {
				Logcat.log();
				mENMokujiView.checkResult(nd.result);
				mENMokujiView.dispWebViewSimpleData(data.browse);
			}
			@Override
			public void onCompleteLoad(String noteGuid) {
				Logcat.log();
				mENMokujiView.checkResult(nd.result);
				mENMokujiView.dispWebViewCompleteData(noteGuid, nd.content);
			}
		}
		);
	}
	
	@Override
	public void onCreateMenu(final BaseBrowseActivity act, Menu menu) {
		final ApplicationData data = ApplicationData.getInstance(act);
		action_menu.createMenu(act, menu,
				webview_data,
				new BrowseMenu.Listener() {
					@Override
					public void onReload() {
						// The reload takes its guid and title from the loaded MOKUJI data, not
						// from the init arguments.
						startLoadNote(act, data.browse.getMokujiData().guid, data.browse.getMokujiData().title);
					}
				});
	}


	@Override
	public void rotate(BaseBrowseActivity act, Fragment fragment) {
		Logcat.log();
		// After a rotation, the fragment passed in replaces the one created with this layout, so
		// later loads and menu actions update the visible fragment.
		mENMokujiView = (ENMokujiView) fragment;
		final ApplicationData data = ApplicationData.getInstance(act);
		final BrowseMokujiLoader.NoteData nd = data.browse.getMokujiData();
		super.setActionBarTitle(act, BrowseMokujiLoader.Data.MOKUJI, data.browse);
		mENMokujiView.dispWebViewSimpleData(data.browse);
		// The progress bar is hidden only when loading had already finished. Otherwise a later
		// load callback is left to update the view.
		if (nd.isFinished) mENMokujiView.endLoading();
	}


	@Override
	public void onDestroyNote(BaseActivity act) {
		ApplicationData data = ApplicationData.getInstance(act);
		// Clearing content releases the stored note body from the shared MOKUJI data, so later
		// readers of that field see null until a new load fills it.
		data.browse.getMokujiData().content = null;
		Logcat.log(TAG, CLASS_NAME, "onDestroyNote");
	}

}
