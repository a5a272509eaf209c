/*
 * Shows a dialog for entering a new tag name. Only a name that passes every check closes the
 * dialog and reaches the listener. Checks stop at the first failure: empty input, then length,
 * then pattern. A failed length or pattern check shows its message in the error text view.
 */
package net.zalreria.takenoko.activity.create.savenote;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.util.EvernoteValidate;
import net.zalreria.takenoko.util.Logcat;

class SaveNoteBehindNewTagDialog {

	private static final String CLASS_NAME = "SaveNoteBehindNewTagDialog";
	private static final String TAG = "net.zalreria.takenoko.activity.create.savenote";

	/**
	 * Kept so the OK handler can dismiss the dialog; it is assigned only when show builds the
	 * dialog.
	 */
	private AlertDialog mDialog;

	public void show(final Activity act, final Listener listener) {

		Logcat.log(TAG, CLASS_NAME, "show", "start inflate");

		//ダイアログ用のレイアウトを読み込む
		final View view = LayoutInflater.from(act).inflate(R.layout.activity_savenote_behind_dialogview, null);

		//ErrorMessage非表示
		getErrorMssageTextView(view).setVisibility(View.GONE);

		//OKボタンのリスナー設定
		view.findViewById(R.id.btnAddNewTagOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//入力チェック
				if (isValidate(view)) {

					Logcat.log(TAG, CLASS_NAME, "onClick", "OK text");

					//ダイアログ破棄
					mDialog.dismiss();
					listener.onClickOK(getInpuText(view));
				} else {
					Logcat.log(TAG, CLASS_NAME, "onClick", "invalid edit text");
				}
			}
		});

		//EditTextの諸設定が終わったのでダイアログ表示
		AlertDialog.Builder d = new AlertDialog.Builder(act);
		d.setTitle(R.string.text_tagdialog_edittext_hint);
		d.setView(view);
		mDialog = d.show();

		Logcat.log(TAG, CLASS_NAME, "show", "end");
	}

	/**
	 * 入力チェック不正があった場合はエラーメッセージ表示
	 */
	private boolean isValidate(View view) {
		boolean result = false;

		String input = getInpuText(view);

		// Empty input returns false with no message, and any earlier error message stays visible.
		if (input == null || input.length() == 0) {
			//未入力はfalse
		} else if (!EvernoteValidate.checkTagNameLength(input)) {
			setValidateErrorMessage(view, R.string.msg_validate_error_tagname_length);
		} else if (!EvernoteValidate.checkTagNameRegex(input)) {
			setValidateErrorMessage(view, R.string.msg_validate_error_tagname_invalid);
		} else {
			result = true;
		}

		return result;
	}

	private String getInpuText(View view) {
		return ((EditText) view.findViewById(R.id.editTextNewTag)).getText().toString();
	}

	/**
	 * エラーメッセージ表示
	 */
	private void setValidateErrorMessage(View view, int msgID) {
		//表示させる
		TextView text = getErrorMssageTextView(view);

		// Made visible on the first failure; nothing hides it again while the dialog is open.
		text.setVisibility(View.VISIBLE);
		text.setText(msgID);
	}

	private TextView getErrorMssageTextView(View view) {
		return (TextView) view.findViewById(R.id.textViewNewTagErrorMessage);
	}

	static interface Listener {

		public void onClickOK(String tag_name);
	}

}
