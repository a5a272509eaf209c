/*
 * Builder that shows a two-button dialog whose OK button dismisses and then calls
 * DialogListener.onClickDialogOK, while Cancel only dismisses. Each show sets title, message and
 * both buttons on this same builder before showing. A second show on one instance therefore builds
 * on the earlier settings.
 */
package net.zalreria.takenoko.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import net.zalreria.takenoko.R;

public class DialogUtility extends AlertDialog.Builder {
	public static final int BUTTON_OK_ID = R.string.text_dialog_button_ok;
	public static final int BUTTON_CANCEL_ID = R.string.text_dialog_button_cancel;
	private final Context context;

    public static interface DialogListener {
		void onClickDialogOK();
	}

	public DialogUtility(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Title and message here are string resource ids.
	 */
	public void show(int titleID, int messageID, DialogListener listener) {
        setTitle(titleID);
        setMessage(messageID);
        setButton(listener, context.getResources());
        show();
    }

    public void show(String title, String message, DialogListener listener) {
        setTitle(title);
        // A null message leaves the message unset, or keeps one set by an earlier show on this
        // builder.
        if (message != null)
            setMessage(message);
        setButton(listener, context.getResources());
        show();
    }

	private void setButton(final DialogListener listener, Resources r) {
		setPositiveButton(this, r.getString(BUTTON_OK_ID), listener);
		setNegativeButton(this, r.getString(BUTTON_CANCEL_ID), listener);
	}

	protected void setPositiveButton(AlertDialog.Builder dialog, String btn_label,
                                   final DialogListener listener) {
		dialog.setPositiveButton( btn_label, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// listener is not checked, so a null listener makes OK throw NullPointerException
				// after the dismiss.
				listener.onClickDialogOK();
			}
		});
	}

	protected void setNegativeButton(AlertDialog.Builder dialog, String btn_label,
			final DialogListener listener) {
		// Cancel ignores the listener; the caller gets no callback for cancel.
		dialog.setNegativeButton(btn_label, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

	}
}
