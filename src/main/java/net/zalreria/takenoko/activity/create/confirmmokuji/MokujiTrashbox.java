/*
 * Drives the trash-box area shown while a row is dragged. It shows and hides the layout, changes
 * its background while a dragged row is over it, and asks for confirmation before a delete. attach
 * must run first, because it supplies the Context and the layout that the other methods use. The
 * caller's Listener receives onDelete from the dialog's OK button and onCancel from its negative
 * button.
 */
package net.zalreria.takenoko.activity.create.confirmmokuji;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.util.DialogUtility;
import net.zalreria.takenoko.util.Logcat;

class MokujiTrashbox {
	private static final String TAG = "net.zalreria.takenoko.activity.create.confirmmokuji";
	private final static String CLASS_NAME = "MokujiTrashbox";
	private Context context; 
	private LinearLayout layout = null;
	
	public void attach(final Context context, final View rootView) {
		this.context = context;
		this.layout = ((LinearLayout) rootView.findViewById(R.id.lytTrashbox));
	}
	
	public void show() {
		Logcat.log(TAG, CLASS_NAME, "show");
		layout.setBackgroundResource(R.drawable.layer_list_mokuji_trashbox);
		layout.setVisibility(View.VISIBLE);
	}

	public void hide() {
		Logcat.log(TAG, CLASS_NAME, "hide");
		// Resetting the background first means the next show starts from the inactive look.
		// INVISIBLE keeps the layout's space, so nearby views do not shift.
		onLeave();
		layout.setVisibility(View.INVISIBLE);
	}
	
	/** ドラッグ中の行がゴミ箱の上で重なった場合処理を行います。 */
	public void onOverlap() {
		Logcat.log(TAG, CLASS_NAME, "onOverlap");
		layout.setBackgroundResource(R.drawable.layer_list_mokuji_trashbox_activate);
	}
	
	/** ドラッグ中の行がゴミ箱の上から離れたか、ドラッグ終了した場合処理を行います。 */
	public void onLeave() {
		Logcat.log(TAG, CLASS_NAME, "onLeave");
		layout.setBackgroundResource(R.drawable.layer_list_mokuji_trashbox);
	}
	
	/** 目次削除の確認ダイアログを表示します。  */
	public void confirmDelete(final String label, final Listener listener) {
		final Resources r = context.getResources();
		// The label is wrapped in double quotes ahead of the resource text. For example, the label
		// Intro gives "Intro" followed by the message text.
		final String message = "\"" + label + "\" "+r.getString(R.string.label_text_mokuji_deletedialog_msg);
		final DialogUtility dialog = new DialogUtility(context) {
			// The negative button is replaced so that cancelling both dismisses the dialog and
			// reports onCancel to the caller's listener.
			@Override
			protected void setNegativeButton(AlertDialog.Builder dialog, final String btn_label, final DialogUtility.DialogListener l) {
				dialog
					.setNegativeButton(
							btn_label, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, final int which) {
									dialog.dismiss();
									listener.onCancel();
								}
					});
			}
		};
		dialog.show(r.getString(R.string.label_text_mokuji_deletedialog_title),
				message,
				new DialogUtility.DialogListener() {	
					@Override
					public void onClickDialogOK() {
						listener.onDelete();
					}
		});
	}
	
    interface Listener {
    	public void onDelete();
    	public void onCancel();
    }
}
