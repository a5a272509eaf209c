/*
 * Provides the shared action-bar and note-loading logic for browse layouts. A subclass calls
 * loadNote, which asks the application-wide browse loader for a note and turns its status
 * callbacks into calls on the subclass's Listener. An expired-auth status ends the activity and
 * does not notify that Listener. A COMPLETE status first refreshes the action-bar title from the
 * loader's MOKUJI or PAGE data.
 */
package net.zalreria.takenoko.activity.browse;

import net.zalreria.takenoko.AppDef;
import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.activity.BaseActivity;
import net.zalreria.takenoko.activity.BaseBrowseActivity;
import net.zalreria.takenoko.model.ResourceData;
import net.zalreria.takenoko.model.browse.BrowseMokujiLoader;

public abstract class BaseBrowseLayout implements BaseBrowseActivity.Layout {
	
	public void init(BaseBrowseActivity act, String name) {
		setActionBarTitle(act, name);
	}

	/**
	 * Only a null name is skipped, so the title-from-data overload below always sets some title,
	 * even if it is empty.
	 */
	private void setActionBarTitle(BaseActivity act, String name) {
		if (name != null) act.getSupportActionBar().setTitle(name);
	}

	protected void setActionBarTitle(BaseActivity act, BrowseMokujiLoader.Data type, BrowseMokujiLoader browse) {
		String title = "";
		switch(type) {
		case MOKUJI : title = browse.getMokujiData().title; break;
		case PAGE : title = browse.getPageData().title; break;
		}
		// With a BaseActivity and a String, this call resolves to the private overload above.
		setActionBarTitle(act, title);
	}

	protected void loadNote(final BaseActivity act,
			final BrowseMokujiLoader.Data type,
			String guid,
			String name,
			final Listener listener) {
		final ApplicationData data = ApplicationData.getInstance(act);
		// The loader reports twice, a simple load and then a complete load, and both callbacks
		// apply the same status rules.
		data.browse.requestNote(act, type, guid, name, new BrowseMokujiLoader.Listener() {
			@Override
			public void onSimpleLoad(ResourceData.Status status) {
				switch (status) {
				case AUTHEXPIRED :
					AppDef.IntentType.EVERNOTE_AUTHEXPIRED.finishActivity(act);
					break;
				case COMPLETE : 
					setActionBarTitle(act, type, data.browse);
					// falls through to notify the listener
				default :
					listener.onSimpleLoad();
					break;
				}
			}

			@Override
			public void onCompleteLoad(String noteGuid, ResourceData.Status status) {
				switch (status) {
				case AUTHEXPIRED :
					AppDef.IntentType.EVERNOTE_AUTHEXPIRED.finishActivity(act);
					break;
				case COMPLETE : 
					setActionBarTitle(act, type, data.browse);
					// falls through to notify the listener
				default :
					listener.onCompleteLoad(noteGuid);
					break;
				}
			}
		});
	}
	
	/**
	 * A subclass receives onSimpleLoad and onCompleteLoad only for statuses other than
	 * AUTHEXPIRED.
	 */
	protected static interface Listener {
		public void onSimpleLoad();
		public void onCompleteLoad(String noteGuid);
	}
}
