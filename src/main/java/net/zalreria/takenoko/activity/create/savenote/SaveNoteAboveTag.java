/*
 * Shows the note's tags as rows that wrap to the width of the tag display area. attachLoading
 * converts margins to pixels and shows a spinner. attachData inflates one view per tag into a
 * hidden vertical list and places that list in the display area. It then sends a message through
 * MessageNotifier, and when that message is received, the measured widths of those views are used
 * to rebuild them into horizontal rows. close removes the receiver when the screen goes away.
 */
package net.zalreria.takenoko.activity.create.savenote;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.util.Logcat;
import net.zalreria.takenoko.util.MessageNotifier;

class SaveNoteAboveTag {

	private static final String CLASS_NAME = "SaveNoteTag";
	private static final String TAG = "net.zalreria.takenoko.activity.create.savenote";

	private ProgressBar loading = null;
	private View layout = null;
	private LinearLayout tmp_lyt = null;
	private LayoutInflater inflater = null;

	private int mTagTextViewMargin = 0; //dp4
	private static final float TAG_TEXT_VIEW_DPMARGIN = 4.0f;
	private int mTagDispAreaInnerPadding = 0;
	private int mTagDispAreaRightMargin = 0;

	private LinearLayout tag_disp_area = null;

	private MessageNotifier notifier = new MessageNotifier(CLASS_NAME);

	public void attachLoading(final Activity act, View view, final Listener listener) {
		float scale = act.getResources().getDisplayMetrics().density;
		// Converts 4dp to pixels with rounding. For example, density 1.5 gives 4*1.5+0.5 = 6.5,
		// which the cast turns into 6.
		mTagTextViewMargin = (int)((TAG_TEXT_VIEW_DPMARGIN * scale) + 0.5f);

		// Doubled so the padding on both sides is subtracted from the usable width.
		mTagDispAreaInnerPadding = getDimenPixel(act, R.dimen.dimen_edit_note_padding_tag_disp_area) * 2;
		mTagDispAreaRightMargin = getDimenPixel(act, R.dimen.dimen_edit_note_margin_right_tag_disp_area);

		inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		//ロードビューの取得
		loading = (ProgressBar) view.findViewById(R.id.progressBarTag);
		loading.setVisibility(View.VISIBLE);

		//一時的なtagリスト
		tmp_lyt = new LinearLayout(act);
		tmp_lyt.setOrientation(LinearLayout.VERTICAL);
		tmp_lyt.setLayoutParams(getLayoutParams());
		// INVISIBLE rather than GONE, so the tag views still take part in layout and get real
		// widths that the wrapping step reads, while staying unseen.
		tmp_lyt.setVisibility(View.INVISIBLE);

		layout = view.findViewById(R.id.lytEditNoteTag);
		layout.setVisibility(View.GONE);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick();
			}
		});

		tag_disp_area = (LinearLayout) view.findViewById(R.id.lytEditNoteTagsDispArea);
	}

	//登録リスト表示
	public void attachData(final Activity act, List<String> tagNames) {
		loading.setVisibility(View.GONE);
		layout.setVisibility(View.VISIBLE);

		//tmp_lytを初期化
		if (tmp_lyt.getChildCount() > 0) {
			tmp_lyt.removeAllViews();
		}

		for (String name : tagNames) {
			Logcat.log(TAG, CLASS_NAME, "attachData", "name:" + name);
			tmp_lyt.addView(loadTextView(name));
		}

		//tag保存リストを初期化
		if (tag_disp_area.getChildCount() > 0) {
			tag_disp_area.removeAllViews();
		}

		// Added so tmp_lyt is laid out inside the real area before its children are measured.
		tag_disp_area.addView(tmp_lyt);

		//tmp_lytのデータを整形してtag_disp_areaの幅に合わせたレイアウトを行う
		onDraw(act.getApplicationContext());
	}

	private void onDraw(final Context context) {
		notifier.register(context, new MessageNotifier.ReceiveListener() {
			@Override
			public void onReceive() {
				// Unregistered first so the rebuild runs once per message.
				notifier.unregisterReceiver(context);

				//tag_disp_areaの幅 - padding - marginを取得
				int max_width = tag_disp_area.getWidth() - mTagDispAreaInnerPadding - mTagDispAreaRightMargin;
				Logcat.log(TAG, CLASS_NAME + "$2", "onReceive", "max_width:" + max_width);

				LinearLayout base = new LinearLayout(context);
				base.setOrientation(LinearLayout.VERTICAL);
				base.setLayoutParams(getLayoutParams());

				LinearLayout row = createRowLayout(context);

				TextView text_view;
				int index = 0;
				int row_width = 0;

				while (index < tmp_lyt.getChildCount()) {

					text_view = (TextView) tmp_lyt.getChildAt(index).findViewById(R.id.textViewTag);
					String name = text_view.getText().toString();

					Logcat.log(TAG, CLASS_NAME + "$2", "onReceive", "text_view width:" + text_view.getWidth() + " name:" + name);

					//tag名の幅 + marginを行の幅に加算
					row_width = row_width + text_view.getWidth() + mTagTextViewMargin;

					if (max_width < row_width) {
						//rowがあふれたら改行
						base.addView(row);
						row = createRowLayout(context);

						//初期化
						row_width = text_view.getWidth() + mTagTextViewMargin;
					}

					// Fresh views are inflated because the measured ones still belong to tmp_lyt,
					// and a view can have only one parent.
					row.addView(loadTextView(name));
					index++;
				}

				// The last row is added after the loop, so a list with no tags still adds one
				// empty row.
				base.addView(row);

				//新しいlayoutに置き換え
				tag_disp_area.removeAllViews();
				tag_disp_area.addView(base);
			}
		});

		// The layout waits for this message to be received instead of measuring within this call.
		notifier.send(context);
	}

	private LinearLayout createRowLayout(Context context) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setLayoutParams(getLayoutParams());

		return row;
	}

	//指定した文字列でtextViewを読み込む
	private LinearLayout loadTextView(String name) {
		View view = inflater.inflate(R.layout.activity_savenote_above_tagtextview, null);
		TextView text_view = (TextView) view.findViewById(R.id.textViewTag);
		text_view.setText(name);

		return (LinearLayout) view;
	}

	private int getDimenPixel(Activity act, int dimenID) {
		return act.getResources().getDimensionPixelSize(dimenID);
	}

	private LinearLayout.LayoutParams getLayoutParams() {
		// Fills the parent in both directions; it is shared by the base, row and hidden list
		// layouts.
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	}

	/**
	 * Removes the receiver in case the message was never received.
	 */
	public void close(Context context) {
		notifier.unregisterReceiver(context);
	}

	static interface Listener {
		public void onClick();
	}

}
