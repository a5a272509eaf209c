/*
 * Runs the save flow behind the create button. A confirm dialog appears first, worded for editing
 * or for a new note. On OK, the title is read and checked against the note title length and
 * pattern rules, and only a valid title is passed on. The save shows a non-cancelable progress
 * dialog and locks orientation, and when the work-DB move request finishes, it hands the serial
 * number to the listener.
 */
package net.zalreria.takenoko.activity.create.savenote;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.EditText;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.R;
import net.zalreria.takenoko.model.CreateResourceGroup;
import net.zalreria.takenoko.util.ActivityUtility;
import net.zalreria.takenoko.util.DialogUtility;
import net.zalreria.takenoko.util.EvernoteValidate;
import net.zalreria.takenoko.util.Logcat;
import net.zalreria.takenoko.util.Utility;

class SaveNoteAboveSaveButton {

	private static final String CLASS_NAME = "SaveNoteAboveSaveButton";
	private static final String TAG = "net.zalreria.takenoko.activity.create.savenote";

	/**
	 * Holds 1 until attach sets it; getTitle raises it by one each time the hint is used as the
	 * title.
	 */
	private int mokuji_index = 1;

	void attach(int mokuji_index) {
		this.mokuji_index = mokuji_index;
	}

	void save(final Activity act, final EditText title_edit_text, final Listener listener) {

		Logcat.log(TAG, CLASS_NAME, "save");

		DialogUtility dialog = new DialogUtility(act);

		Logcat.log(TAG, CLASS_NAME, "save", "DialogUtility");

		ApplicationData data = ApplicationData.getInstance(act);

		int titleID = 0;
		int msgID = 0;
		// Only the dialog wording differs between edit and new; the OK path is the same for both.
		if (data.create.isEdit(act)) {
			titleID = R.string.text_edit_note_dialog_title_edit;
			msgID = R.string.text_edit_note_dialog_msg_edit;
		} else {

			titleID = R.string.text_edit_note_dialog_title;
			msgID = R.string.text_edit_note_dialog_msg;
		}

		dialog.show(
				titleID,
				msgID,
				new DialogUtility.DialogListener() {
					@Override
					public void onClickDialogOK() {

						//目次タイトルの取得
						String title = getTitle(title_edit_text);

						//エラーチェック
						if (isValidation(act, title)) {

							saveExecute(act, title, listener);
						}
					}
				});

		Logcat.log(TAG, CLASS_NAME, "save", "end");
	}

	protected String getTitle(EditText title_edit_text) {

		String title = title_edit_text.getText().toString();
		// An empty field falls back to the hint. For example, an index of 3 becomes 4, and that
		// new value reaches the listener on finish.
		if (title == null || title.length() == 0) {

			//EditTextのHintを取得
			title = title_edit_text.getHint().toString();

			//表示の連番もインクリメント
			mokuji_index++;
		}

		return title;
	}

	protected boolean isValidation(Activity act, String title) {

		boolean result = false;

		// Length is checked before the pattern, so only the first failing rule shows a toast and
		// the result stays false.
		if (!EvernoteValidate.checkNoteTitleLength(title)) {
			Utility.showToast(act, R.string.msg_validate_error_notetitle_length);
		} else if (!EvernoteValidate.checkNoteTitleRegex(title)) {
			Utility.showToast(act, R.string.msg_validate_error_notetitle_invalid);
		} else {
			result = true;
		}

		return result;
	}

	private void saveExecute(final Activity act, String title, final Listener listener) {
		final ApplicationData data = ApplicationData.getInstance(act);

		// Orientation stays locked while the progress dialog shows and is unlocked in onFinish.
		// The dialog cannot be cancelled and is dismissed only there.
		ActivityUtility.lockScreenOrientation(act, true);


		final ProgressDialog dialog = new ProgressDialog(act);

		String msg = act.getResources().getString(R.string.msg_progressdialog_Preparing_to_create_mokuji);
		dialog.setMessage(msg);
		dialog.setCancelable(false);
		dialog.show();

		data.create.requestMoveWorkDB(
				act,
				title,
				data,
				new CreateResourceGroup.Listener() {
					@Override
					public void onFinish() {

						//ダイアログ破棄
						dialog.dismiss();

						ActivityUtility.lockScreenOrientation(act, false);

						// Passes on the index, which getTitle may have incremented.
						listener.onFinish(act, mokuji_index);
					}
				}
		);
	}

	static interface Listener {

		public void onFinish(Context context, int mokuji_index);

	}

}
