/*
 * Runs the table-of-contents confirmation screen of the create flow as a CreateActivity layout
 * with no sliding menu. init either shows a new draft by loading the add-note data, or, when a
 * note being edited is not loaded yet, loads that note and turns its note list into add-note data
 * before showing it. Most actions end in refreshNormalMode, which builds a fresh MainMokujiView,
 * swaps it into the activity and reloads the data. The chosen sort and the reverse flag live in
 * PrivateSettings and are reapplied to the action bar each time the options menu is built.
 */
package net.zalreria.takenoko.activity.create.confirmmokuji;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.Menu;

import java.util.ArrayList;
import java.util.List;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.BaseActivity;
import net.zalreria.takenoko.activity.CreateActivity;
import net.zalreria.takenoko.activity.create.ProgressButtonGroup;
import net.zalreria.takenoko.model.CreateResourceGroup;
import net.zalreria.takenoko.model.ENEditNote;
import net.zalreria.takenoko.model.ResourceData;
import net.zalreria.takenoko.model.create.AddNoteData;
import net.zalreria.takenoko.settings.PrivateSettings;
import net.zalreria.takenoko.util.ActivityUtility;
import net.zalreria.takenoko.util.DialogUtility;
import net.zalreria.takenoko.util.Logcat;

public class ScreenLayoutConfirmMokuji implements CreateActivity.Layout {

	private static final String TAG = "net.zalreria.takenoko.activity.create.confirmmokuji";
	private static final String CLASS_NAME = "ScreenLayoutConfirmMokuji";

	/**
	 * Returned by getFragmentAbove and replaced by refreshNormalMode and attachError, so callbacks
	 * always reach whichever view was assigned last.
	 */
	private MainMokujiView mMainView = null;
	private ActionBarMenuItems actionBar = new ActionBarMenuItems();
	/**
	 * Kept so that each newly built view, and a retry that reruns init, can be wired to the same
	 * screen listener.
	 */
	private CreateActivity.ScreenListener listener = null;

	@Override
	public Fragment getFragmentAbove() {
		return mMainView;
	}

	@Override
	public Fragment getFragmentBehind() {
		return null;
	}

	@Override
	public boolean isSlidingMenu() {
		return false;
	}

	@Override
	public CreateActivity.ActionBar getActionBar(BaseActivity act) {
		// The title is chosen on each call, so it follows the current edit state rather than the
		// state at construction.
		return new CreateActivity.ActionBar(act) {
			@Override
			protected int titleID() {
				ApplicationData data = ApplicationData.getInstance(act);
				return data.create.isEdit(act) ? R.string.label_text_mokuji_title_edit
						: R.string.label_text_mokuji_title;
			}

			@Override
			protected int logoID() {
				return R.drawable.ic_actionbar_mokuji;
			}
		};
	}

	@Override
	public void init(final CreateActivity act, boolean isBootFromHome, CreateActivity.ScreenListener listener) {
		// Stored here because refreshNormalMode and the retry path build new views and need this
		// listener.
		this.listener = listener;
		final ApplicationData data = ApplicationData.getInstance(act);
		act.setDisableSliding();

		mMainView = new MainMokujiView();
		mMainView.init(listener);

		// Editing a note that has not been loaded yet. This is decided once, before the load below
		// can complete on its worker thread.
		final boolean isLoaded = data.editNote.isLoadComplete();
		if (data.create.isEdit(act) && !isLoaded) {

			// The orientation stays locked only while the note loads; onLoad unlocks it on both
			// the success and the error path.
			ActivityUtility.lockScreenOrientation(act, true);

			mMainView.setEditLoading();
			ProgressButtonGroup.ProgressMode.clear(act);

			// Empties the add-note data so that attachEditData later fills it only from the edited
			// note's list.
			data.create.addnote.requestClear(act, data);

			final String note_guid = data.create.getEditNoteGuid(act);
			data.editNote.requestLoadNote(act, data, note_guid, new ENEditNote.Listener() {
				@Override
				public void onLoad(ResourceData.Status status) {

					Logcat.log(TAG, CLASS_NAME, "onLoad", "status:" + status.name());
					// Any status other than COMPLETE counts as an error, for example
					// RATE_LIMIT_REACHED or AUTHEXPIRED.
					boolean isError = status != ResourceData.Status.COMPLETE;

					if (isError) {
						// メインに反映
						attachError(act, data, status);
					} else {
						mMainView.setEditMode();
						attachEditData(act);
					}

					ActivityUtility.lockScreenOrientation(act, false);
				}
			});

		} else {
			mMainView.setCreateNewMode();
			startNormalMode(act);
		}

		// When the note was already loaded, its title is set now; otherwise attachEditData sets it
		// after the data load finishes.
		if (data.create.isEdit(act) && isLoaded) {
			mMainView.setTitle(act, data.editNote.getTitle(act));
		}

		actionBar.show();
		act.invalidateOptionsMenu();
	}

	/**
	 * Sends the add-note data load and tells the current view when it arrives; the view's mode is
	 * set by the caller beforehand.
	 */
	private void startNormalMode(final CreateActivity act) {
		ApplicationData data = ApplicationData.getInstance(act);
		CreateResourceGroup res = CreateActivity.getCreateResource(act);
		res.addnote.requestLoadData(act, data, new AddNoteData.Listener() {
			@Override
			public void onDataLoad() {
				mMainView.onLoadedData();
			}
		});

	}

	/**
	 * A new view is needed because the previous fragment is replaced in the activity; sort,
	 * reverse and clear callbacks all end here.
	 */
	private void refreshNormalMode(final CreateActivity act) {
		mMainView = new MainMokujiView();
		mMainView.init(listener);
		act.refreshAboveFragment(mMainView);
		startNormalMode(act);
	}

	private void attachError(final CreateActivity act, final ApplicationData data,
			final ResourceData.Status status) {

		// An expired authorization logs out instead of showing the retry screen.
		if (status == ResourceData.Status.AUTHEXPIRED) {
			act.forceLogout();
		} else {
			mMainView = new MainMokujiView();
			mMainView.init(listener);

			int errrMsgID = 0;
			if (ResourceData.Status.RATE_LIMIT_REACHED == status) {
				errrMsgID = R.string.msg_create_addnote_error_rate_limit_reached;
			} else {
				errrMsgID = R.string.msg_create_addnote_error_load;
			}

			// Read before clearEditMode below, so the retry can restore editing of the same note.
			final String note_guid = data.create.getEditNoteGuid(act);
			mMainView.setErrorMode(errrMsgID, new MainMokujiView.RetryListener() {
				@Override
				public void retryEditMokuji() {
					// ここで初期化すれば、編集画面が正しく表示される。
					data.create.editNote(act, note_guid);
					// With edit mode restored, init runs again and takes the loading path if the
					// note is still not loaded.
					init(act, false, listener);
					act.refreshAboveFragment(mMainView);
				}
			});
			act.refreshAboveFragment(mMainView);

			// Leaves the screen out of edit mode and hides the sort and delete items while the
			// error view is shown.
			data.create.clearEditMode(act);
			actionBar.hide();
			act.invalidateOptionsMenu();
		}
	}

	/**
	 * Feeds the loaded note list into the add-note data; once that finishes, it moves the progress
	 * buttons on, rebuilds the view, sets the title and saves the loaded tags.
	 */
	private void attachEditData(final CreateActivity act) {
		final ApplicationData data = ApplicationData.getInstance(act);
		mMainView.setMssageAnalyzing();

		// guids holds each note's guid, and it stays index-aligned with titles.
		List<String> guids = new ArrayList<String>();
		List<String> titles = new ArrayList<String>();
		for (ENEditNote.Data d : data.editNote.getList()) {
			guids.add(d.guid);
			titles.add(d.title);
		}

		data.create.addnote.reqestAddEditNoteData(act, data, guids, titles, new AddNoteData.Listener() {
			@Override
			public void onDataLoad() {
				ProgressButtonGroup.ProgressMode.onEditNoteToMokujiScreen(act);
				// This replaces mMainView, so the setTitle below must come after it, or the title
				// would go to the discarded view.
				refreshNormalMode(act);
				mMainView.setTitle(act, data.editNote.getTitle(act));
				data.editNote.saveLoadedTags(act, data);

			}
		});

	}

	/**
	 * Resets both stored sort settings: reverse goes back to false and the saved menu index is
	 * removed.
	 */
	public static void clearSortMenu(Context context) {
		PrivateSettings.BoolItem.MOKUJI_SORT_REVERSE.save(context, false);
		PrivateSettings.IntItem.MOKUJI_SORT_MENU.remove(context);
	}

	@Override
	public void onCreateMenu(final CreateActivity act, Menu menu) {
		final ApplicationData data = ApplicationData.getInstance(act);

		// In edit mode the date-data flag is forced off before it is handed to the action bar.
		boolean isDateData = data.create.addnote.isDateData();
		Logcat.log(TAG, CLASS_NAME, "onCreateMenu", "isDateData:" + isDateData);
		if (data.create.isEdit(act)) {
			Logcat.log(TAG, CLASS_NAME, "onCreateMenu", "isEdit:true");
			isDateData = false;
		}

		actionBar.init(isDateData, new ActionBarMenuItems.SelectListener() {

			@Override
			public void onSortCreated() {
				actionBar.attachCreated();
				LastSort.CRETED.request(act, data, new LastSort.Listener() {
					@Override
					public void onLoaded() {
						refreshNormalMode(act);
					}
				});
			}

			@Override
			public void onSortUpdated() {

				actionBar.attachUpdated();
				LastSort.UPDATED.request(act, data, new LastSort.Listener() {
					@Override
					public void onLoaded() {
						refreshNormalMode(act);
					}
				});
			}

			@Override
			public void onSortTitled() {

				actionBar.attachTitle();
				LastSort.TITLE.request(act, data, new LastSort.Listener() {
					@Override
					public void onLoaded() {
						refreshNormalMode(act);
					}
				});
			}

			@Override
			public void onSortReverse() {
				// Flips the stored flag: true becomes false, false becomes true.
				boolean isReverse = PrivateSettings.BoolItem.MOKUJI_SORT_REVERSE.get(act);

				if (isReverse) {
					isReverse = false;
				} else {
					isReverse = true;
				}
				actionBar.attachReverseCheck(isReverse);
				PrivateSettings.BoolItem.MOKUJI_SORT_REVERSE.save(act, isReverse);
				// The new flag is saved before the reverse-sort request, and the view is rebuilt
				// once the reordered data is loaded.
				data.create.addnote.requestSortReverse(act, data, new AddNoteData.Listener() {
					@Override
					public void onDataLoad() {
						refreshNormalMode(act);
					}
				});
			}

			@Override
			public void onClickDeleteALL() {
				DialogUtility dialog = new DialogUtility(act);
				dialog.show(R.string.label_text_mokuji_actionbar_deleteall,
						R.string.label_text_mokuji_actionbar_deleteall_msg, new DialogUtility.DialogListener() {
							@Override
							public void onClickDialogOK() {
								clearTable();
							}
						});

			}

			private void clearTable() {
				// Deleting everything also drops the stored sort choice, so the next menu build
				// shows no sort selected.
				ScreenLayoutConfirmMokuji.clearSortMenu(act);
				data.create.addnote.requestClear(act, data, new AddNoteData.Listener() {
					@Override
					public void onDataLoad() {
						refreshNormalMode(act);
						// Called on the view that refreshNormalMode has just created.
						mMainView.onDeleteAll();
					}
				});
			}

			@Override
			public void onDestroy() {
				DialogUtility dialog = new DialogUtility(act);
				dialog.show(R.string.label_addnote_above_actionmenu_destroy,
						R.string.label_addnote_above_actionmenu_destroy_msg, new DialogUtility.DialogListener() {
							@Override
							public void onClickDialogOK() {
								CreateActivity.destroyDraftMokuji(act);
							}
						});

			}
		});

		int index = PrivateSettings.IntItem.MOKUJI_SORT_MENU.get(act);

		// The index is an ordinal saved by LastSort.request, so it must lie between 0 and 3.
		LastSort sort = LastSort.values()[index];
		switch (sort) {
		// An unmatched value is treated like NON and marks no sort item.
		default:
		case NON:
			break;
		case CRETED:
			actionBar.attachCreated();
			break;
		case UPDATED:
			actionBar.attachUpdated();
			break;
		case TITLE:
			actionBar.attachTitle();
			break;
		}

		boolean isReverse = PrivateSettings.BoolItem.MOKUJI_SORT_REVERSE.get(act);
		actionBar.attachReverseCheck(isReverse);

		actionBar.createListNavigation(act, menu, null);
	}

	/**
	 * Each constant except NON asks the add-note data to sort with the current reverse flag, then
	 * calls super.request so its ordinal is stored for onCreateMenu to reapply.
	 */
	static enum LastSort {
		NON,

		CRETED {
			@Override
			void request(Context context, ApplicationData data, final Listener listener) {
				data.create.addnote.requestSortCreated(context, data, isReverse(context),
						new AddNoteData.Listener() {
							@Override
							public void onDataLoad() {
								listener.onLoaded();
							}
						});
				// The ordinal is saved right after the request is sent, before onDataLoad reaches
				// the listener.
				super.request(context, data, listener);
			}
		},
		UPDATED {
			@Override
			void request(Context context, ApplicationData data, final Listener listener) {
				data.create.addnote.requestSortUpdated(context, data, isReverse(context),
						new AddNoteData.Listener() {
							@Override
							public void onDataLoad() {
								listener.onLoaded();
							}
						});
				super.request(context, data, listener);
			}
		},
		TITLE {
			@Override
			void request(Context context, ApplicationData data, final Listener listener) {
				data.create.addnote.requestSortTitle(context, data, isReverse(context),
						new AddNoteData.Listener() {
							@Override
							public void onDataLoad() {
								listener.onLoaded();
							}
						});
				super.request(context, data, listener);
			}
		};

		boolean isReverse(Context context) {
			return PrivateSettings.BoolItem.MOKUJI_SORT_REVERSE.get(context);
		}

		/**
		 * Base behaviour used by NON: it only saves ordinal 0 and sends no sort request.
		 */
		void request(Context context, ApplicationData data, Listener listener) {
			PrivateSettings.IntItem.MOKUJI_SORT_MENU.save(context, ordinal());
		}

		public interface Listener {
			public abstract void onLoaded();
		}

	}
}
