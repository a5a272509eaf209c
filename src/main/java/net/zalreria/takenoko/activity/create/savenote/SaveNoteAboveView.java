/*
 * Fragment for the upper part of the save-note screen. It holds a heading and a save label worded
 * for new or edit mode, and a title field whose hint ends in the stored serial number. It also
 * holds notebook and tag rows that show spinners until data arrives. Row taps and a finished save
 * are passed to the screen listener set by init, and the back button finishes the activity.
 * setTitle, setNotebook and setTag wrap their view work in requestViewOperation rather than
 * touching views directly.
 */
package net.zalreria.takenoko.activity.create.savenote;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.ViewSyncFragment;
import net.zalreria.takenoko.settings.PrivateSettings;
import net.zalreria.takenoko.util.Logcat;

public class SaveNoteAboveView extends ViewSyncFragment {

	private static final String CLASS_NAME = "SaveNoteAboveView";
	private static final String TAG = "net.zalreria.takenoko.activity.create.savenote";

	/**
	 * Must be set through init before any row tap or finished save, since those call it without a
	 * check.
	 */
	ScreenLayoutSaveNote.Listener screenListener;

	public void init(ScreenLayoutSaveNote.Listener listener) {
		this.screenListener = listener;
	}

	private EditText titleEdit = null;
	private SaveNoteAboveNotebookView notebook = new SaveNoteAboveNotebookView();
	private SaveNoteAboveTag tag = new SaveNoteAboveTag();
	private SaveNoteAboveSaveButton save_button = new SaveNoteAboveSaveButton();

	private enum Mode {
		NEW, EDIT;
	}

	//情報を切り替え
	private Mode mode = Mode.NEW;

	public void onNewMode() {
		mode = Mode.NEW;
	}

	public void onEditMode() {
		mode = Mode.EDIT;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.activity_savenote_above, null);

		final Activity act = getActivity();

		//メインメッセージの設定
		TextView msg = (TextView) view.findViewById(R.id.textViewSaveNoteMsg);

		if (Mode.EDIT == mode) {
			msg.setText(R.string.text_edit_note_msg_edit);
		} else {
			msg.setText(R.string.text_edit_note_msg);
		}

		// For example, a stored 3 gives the hint label followed by 3, and the save button starts
		// from 3.
		int mokuji_index = PrivateSettings.IntItem.MOKUJI_INDEX.get(act);

		save_button.attach(mokuji_index);

		titleEdit = (EditText) view.findViewById(R.id.editTextNoteTitle);

		Resources r = act.getResources();
		titleEdit.setHint(r.getString(R.string.label_text_edit_note_title) + mokuji_index);

		notebook.attachLoading(view, new SaveNoteAboveNotebookView.Listener() {
			@Override
			public void onClick() {
				screenListener.openNotebookMenu();
			}
		});

		tag.attachLoading(
				act,
				view,
				new SaveNoteAboveTag.Listener() {
					@Override
					public void onClick() {
						screenListener.openTagMenu();
					}
				}
		);

		//戻るボタン
		view.findViewById(R.id.lytToBackBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		view.findViewById(R.id.lytToCreateMokujiBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logcat.log(TAG, CLASS_NAME, "onClick", "lytToCreateMokujiBtn");

				// The activity is fetched at tap time rather than captured from onCreateView.
				save_button.save(getActivity(), titleEdit, save_listener);
			}
		});

		//保存ボタンの表示切替 Mode
		TextView saveLabel = (TextView) view.findViewById(R.id.textViewMokujiRowFailed);

		if (Mode.EDIT == mode) {
			saveLabel.setText(R.string.label_edit_note_tabprogress_btn_execute_edit);
		} else {
			saveLabel.setText(R.string.label_edit_note_tabprogress_btn_execute);
		}

		return view;
	}

	/**
	 * save_buttonリスナー
	 */
	private SaveNoteAboveSaveButton.Listener save_listener = new SaveNoteAboveSaveButton.Listener() {
		@Override
		public void onFinish(Context context, int mokuji_index) {

			//次のテキストビューで表示する連番を保存
			PrivateSettings.IntItem.MOKUJI_INDEX.save(context, mokuji_index);

			Logcat.log(TAG, CLASS_NAME + "$1", "onFinish");

			screenListener.onSaveMokuji();
		}
	};

	@Override
	protected void onAttachDataToView(View view) {
	}

	public void setTitle(final String title) {
		requestViewOperation(new ViewParts() {
			@Override
			public void execute() {
				titleEdit.setText(title);
			}
		});
	}

	public void setNotebook(final String name) {
		requestViewOperation(new ViewParts() {
			@Override
			public void execute() {
				notebook.attachData(name);
			}
		});
	}

	public void setTag(final List<String> tagNames) {
		requestViewOperation(new ViewParts() {
			@Override
			public void execute() {
				tag.attachData(getActivity(), tagNames);
			}
		});
	}

	@Override
	public void onDestroy() {
		// Closes the tag view first so its receiver is removed before the fragment is torn down.
		tag.close(getActivity());
		super.onDestroy();
	}

}
