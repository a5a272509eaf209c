/*
 * Provides a web-view fragment base for browse screens that inflates the page, attaches an ad, and
 * shows progress and error feedback. Each UI change goes through requestViewOperation, because
 * callers can act before onCreateView has run. The layout classes call init with the note's guid
 * and name, then startLoading, checkResult, the two display methods and, where they choose,
 * endLoading. getNoteGuid pulls a note guid out of an in-app link, so subclasses can follow links
 * between notes.
 */
package net.zalreria.takenoko.activity.browse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.zalreria.takenoko.AppDef;
import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.ViewSyncFragment;
import net.zalreria.takenoko.model.browse.BrowseMokujiLoader;
import net.zalreria.takenoko.util.AdMobEx;
import net.zalreria.takenoko.util.Logcat;
import net.zalreria.takenoko.util.Utility;

public abstract class BaseBrowseView extends ViewSyncFragment {
	/**
	 * A link is split on "/", and the guid sits at index 6 of the resulting parts.
	 */
	private static final int INNERURL_NOTEGUID_INDEX = 6;

	private static final String TAG = "net.zalreria.takenoko.activity.browse";
	private static final String CLASS_NAME = "BaseBrowseView";
	
	protected static final String LINK_HEADER = "evernote:///view";
	
	/**
	 * This field is set only in onCreateView, so it is touched only inside deferred view
	 * operations.
	 */
	private View progress_bar = null;
	
	private String guid = null;
	private String name = null;
	
	private AdMobEx adMob = new AdMobEx();
	

	public BaseBrowseView() {
		super();
	}

	/**
	 * This must be called before the fragment is used, because getGuid and getName return these
	 * values. setGuid can later replace the guid.
	 */
	public void init(String guid, String name) {
		this.guid = guid;
		this.name = name;
	}

	@Override
	public View onCreateView(	LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated with no parent, so the root takes no layout parameters from the
		// container.
		View view = inflater.inflate(R.layout.activity_browse_webview, null);

		progress_bar = view.findViewById(R.id.ltyProgressBar);

		adMob.attach(this.getActivity(), view);
		
		return view;
	}

	/**
	 * OK and expired-auth codes show nothing, and the layout ends the activity for expired auth.
	 * Any code not listed gets the generic error toast.
	 */
	public void checkResult(AppDef.Code code) {
		Integer msgID = null;
		Logcat.log(TAG, CLASS_NAME, "checkResult", "result code:" + code.name());
		switch (code) {
		case OK : break;
		case EDAM_NOTFOUND_EXCEPTION :
			msgID = R.string.msg_tablenote_error_notfound; break;
		case RATE_LIMIT_REACHED :
			msgID = R.string.msg_tablenote_error_rate_limit_reached; break;
		case EDAM_USER_EXCEPTION_AUTH_EXPIRED :
			break;
		default :
			msgID = R.string.msg_tablenote_error_unknown; break;
		}
		if (msgID != null) {
			// The answer can come before the fragment is attached, so the toast waits for the view.
			final int msg = msgID;
			requestViewOperation(new ViewParts() {
				@Override
				public void execute() {
					Utility.showToast(getActivity(), msg);
				}
			});
		}
	}

	protected abstract void dispWebViewSimpleData(BrowseMokujiLoader browse);

	protected abstract void dispWebViewCompleteData(String noteGuid,
			String webview_content);

	
	public void startLoading() {
		requestViewOperation(new ViewParts() {
			@Override
			public void execute() {
				progress_bar.setVisibility(View.VISIBLE);
			}
		});
	}

	public void endLoading() {
		requestViewOperation(new ViewParts() {
			@Override
			public void execute() {
				progress_bar.setVisibility(View.GONE);
			}
		});
	}

	protected String getNoteGuid(String innerLink) {
		String note_guid = null;
		String[] link_parts = innerLink.split("/");
		if (INNERURL_NOTEGUID_INDEX < link_parts.length) {
			note_guid = link_parts[INNERURL_NOTEGUID_INDEX];
		}
		Logcat.log(TAG, CLASS_NAME, "getNoteGuid", "note_guid:" + note_guid);
		return note_guid;
	}

	protected void setGuid(String note_guid) {
		this.guid = note_guid;
	}

	protected String getGuid() {
		return this.guid;
	}

	protected String getName() {
		return this.name;
	}

}
