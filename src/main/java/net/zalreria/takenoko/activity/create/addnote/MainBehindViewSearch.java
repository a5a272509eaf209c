/*
 * Wires up the search box. attach fills the field with the last saved keyword. The button saves a
 * non-empty keyword under KEYWORD, then passes the text to the listener.
 */
package net.zalreria.takenoko.activity.create.addnote;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.settings.PrivateSettings;

class MainBehindViewSearch {
	
	static PrivateSettings.StrItem KEYWORD = PrivateSettings.StrItem.CREATE_SEARCH_KEY;

	interface Listener {
		public void onSearch(String str);
	}

	void attach(final Activity act, View view, final Listener listener) {


		final EditText edit_key_word = (EditText)view.findViewById(R.id.editTextSearch);
		String key = KEYWORD.get(act);
		if(key != null)
			edit_key_word.setText(key);
		
		view.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String key = edit_key_word.getText().toString();
				// Empty text is not saved, so the stored keyword stays as it was, but onSearch
				// still receives the empty string.
				if(key != null && key.length() != 0) 
					KEYWORD.save(act, key);
				listener.onSearch(key);
			}
		});
	}

}
