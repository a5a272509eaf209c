/*
 * Builds the public web view address of a note from its guid and copies it to the clipboard as
 * plain text, using ClipData on API 11 and later and the older text ClipboardManager before that.
 */
package net.zalreria.takenoko.model.browse;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

public class BrowseOuterLink {

	public static String getLink(final String note_guid) {
		// The guid is appended as given, with no encoding.
		return "https://www.evernote.com/view/" + note_guid;
	}

	/**
	 * ノートのリンクアドレスをクリップボードにコピーする（API 11以降とそれ未満で処理を分ける）
	 */
	public static void copyToClipBoardOuterLink(final Context context, final String note_guid) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			final ClipData.Item item = new ClipData.Item(BrowseOuterLink.getLink(note_guid));
			final String[] mimeType = { ClipDescription.MIMETYPE_TEXT_PLAIN };
			// "text_data" is the clip's label, and the only MIME type is plain text.
			final ClipData cd = new ClipData(new ClipDescription("text_data", mimeType), item);
			final ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setPrimaryClip(cd);

		} else {

			final android.text.ClipboardManager cm = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setText(BrowseOuterLink.getLink(note_guid));
		}
	}

}
