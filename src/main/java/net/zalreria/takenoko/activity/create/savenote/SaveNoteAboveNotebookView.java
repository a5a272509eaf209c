/*
 * Shows a spinner in place of the notebook row until a notebook name arrives, then hides the
 * spinner and shows the tappable row with that name. attachLoading must run before attachData,
 * because attachData uses the views it looks up.
 */
package net.zalreria.takenoko.activity.create.savenote;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.zalreria.takenoko.R;

class SaveNoteAboveNotebookView {

	private ProgressBar loading = null;
	private View layout = null;
	private TextView text_view = null;

	/**
	 * The row starts GONE, and taps on it go straight to the listener.
	 */
	public void attachLoading(View view, final Listener listener) {
		loading = (ProgressBar) view.findViewById(R.id.progressBarNotebook);
		loading.setVisibility(View.VISIBLE);

		layout = view.findViewById(R.id.lytEditNoteNotebooks);
		layout.setVisibility(View.GONE);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick();
			}
		});

		text_view = (TextView) view.findViewById(R.id.textViewEditNoteNotebooks);
	}

	public void attachData(String name) {
		loading.setVisibility(View.GONE);
		layout.setVisibility(View.VISIBLE);

		text_view.setText(name);
	}

	interface Listener {
		public void onClick();
	}

}
