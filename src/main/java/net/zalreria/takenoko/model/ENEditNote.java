/*
 * Loads an existing note for editing and keeps the links found in it. requestLoadNote runs
 * NoteGetContent in the background, saves the note's title and notebook guid to PrivateSettings,
 * parses the content with MokujiAnalyzer into entries keyed by guid, then reports the status to
 * the listener. saveLoadedTags later pushes the fetched tag guids to the tag model, and clear
 * resets both the in-memory state and the saved settings.
 */
package net.zalreria.takenoko.model;

import android.content.Context;

import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.thrift.TException;
import com.evernote.thrift.transport.TTransportException;

import java.util.ArrayList;
import java.util.List;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.dao.evernote.NoteAPI;
import net.zalreria.takenoko.model.list.SyncedList;
import net.zalreria.takenoko.model.list.SyncedListDataSet;
import net.zalreria.takenoko.settings.PrivateSettings;
import net.zalreria.takenoko.util.AsyncTaskEx;
import net.zalreria.takenoko.util.Logcat;

public class ENEditNote extends BaseEN {
	public static class Data {
		public String guid;
		public String title;
		public String link;
		public long updated;
		public long created;
	}
	
	
	public interface Listener extends BaseEN.Listener {}

	private static final String TAG = "net.zalreria.takenoko.model";
	private static final String CLASS_NAME = "ENEditNote";
	
	/**
	 * Link entries keyed by note guid; requestLoadNote and put add to it, and
	 * CreateResourceGroup's submit removes from and reads it.
	 */
	private SyncedList<Data> list = new SyncedListDataSet<Data>();
	private MokujiAnalyzer analyzer = new MokujiAnalyzer();
	/**
	 * Holds the last fetched note; isLoadComplete and saveLoadedTags read its fields.
	 */
	private NoteGetContent note = new NoteGetContent();

	
	
	
	public void requestLoadNote(final Context context, final ApplicationData data, final String targetGuid, final ENEditNote.Listener listener) {
		AsyncTaskEx<Void, Void, Result> task = new AsyncTaskEx<Void, Void, ENEditNote.Result>() {
			

			@Override
			protected Result doInBackground(Void... params) {
				Result r = new Result();
				// A null guid fails at once without calling the service.
				if (targetGuid == null) {
					r.status = ResourceData.Status.FAILED;
				}
				else {
					note.setParam(targetGuid);
					r.status = note.execute(context, data);
					// Settings and links are touched only on COMPLETE; the list is not cleared
					// first, so entries from an earlier load stay until clear.
					if (ResourceData.Status.COMPLETE == r.status) {
						PrivateSettings.StrItem.EDIT_NOTE_TITLE.save(context, note.title);
						PrivateSettings.StrItem.EDIT_NOTE_NOTEBOOK_GUID.save(context, note.notebookGuid);
						Logcat.log(TAG, CLASS_NAME + "$", "doInBackground", "content:" + note.getContent());
						//リンク解析
						analyzer.init(note.getContent());
						for (MokujiAnalyzer.Data d : analyzer.analyzeLinkList()) {
							ENEditNote.Data data = new ENEditNote.Data();
							data.guid  = d.guid;
							data.title = d.title;
							data.link  = d.link;
							list.put(data.guid, data);
						}
					}
				}
				
				return r;
			}

			@Override
			protected void onPostExecute(Result result) {
				// Status is one of COMPLETE, FAILED, AUTHEXPIRED or RATE_LIMIT_REACHED, as set by
				// NoteGetContent.execute or the null check.
				listener.onLoad(result.status);
				super.onPostExecute(result);
			}
			
			
			private void analyzeLinkList(String content) {
				Logcat.log(TAG, CLASS_NAME, "analyzeLinkList", "Start");
				MokujiAnalyzer ana = new MokujiAnalyzer(content);
				for (MokujiAnalyzer.Data d : ana.analyzeLinkList()) {
					ENEditNote.Data data = new ENEditNote.Data();
					data.guid  = d.guid;
					data.title = d.title;
					data.link  = d.link;
					list.put(data.guid, data);
				}
					
			}
		};
		task.executeAsyncTask();
	}
	
	

	
	public void saveLoadedTags(final Context context, final ApplicationData data) {
		// Nothing happens until a fetch returned tags; the draft tags are added only after the tag
		// data has loaded.
		if (0 < note.tagGuids.size()) {
			data.tag.requestDataEvernoteLoaded(context, new BaseEN.Listener() {
				@Override
				public void onLoad(ResourceData.Status status) {
					data.tag.requestAddDraftDB(context, data, note.tagGuids);
				}
			});
		}
	}
	
	


	/**
	 * ResourceData subclass called directly through execute; its task-control methods return null
	 * or 0.
	 */
	static class NoteGetContent extends ResourceData {

		private String guid = null;
		private String content = null; 
		private String title = null;
		private String notebookGuid = null;
		private List<String> tagGuids = new ArrayList<String>();

		public NoteGetContent() {
			super("NoteGetContent");
		}
		
		/**
		 * tagGuids is left as is until the next successful fetch replaces it; with notebookGuid
		 * null, isLoadComplete turns false.
		 */
		public void clear() {
			guid = null;
			content = null;
			title = null;
			notebookGuid = null;
		}
		
		private void setParam(String guid) {
			this.guid = guid;
		}
		
		private String getContent() {
			return content;
		}
		

		@Override
		public ExceptionType getExpType() {
			return null;
		}

		@Override
		public NextTaskType getNextTaskType() {
			return null;
		}

		@Override
		public int getSleepTime() {
			return 0;
		}


		/**
		 * Starts from FAILED and moves to COMPLETE only once every field was read; an expired
		 * token also logs out and gives AUTHEXPIRED, a rate limit gives RATE_LIMIT_REACHED, and
		 * any other caught exception stays FAILED.
		 */
		@Override
		protected Status execute(Context context, ApplicationData data) {
			Status ret = Status.FAILED;
			
			NoteAPI api = new NoteAPI() ;
			try {
				api.load(data.enauth, guid, false);
				content = api.getNote().getContent();
				title =  api.getNote().getTitle();
				notebookGuid = api.getNote().getNotebookGuid();
				
				tagGuids.clear();
				// A null tag guid list leaves tagGuids empty.
				if (api.getNote().getTagGuids() != null) {
					tagGuids.addAll(api.getNote().getTagGuids());
				}
				
				ret = Status.COMPLETE;
			} catch (TTransportException e) {
				Logcat.stackTrace(TAG, CLASS_NAME + "$NoteGetContent", "execute", "TTransportException", e);
			} catch (EDAMUserException e) {
				Logcat.stackTrace(TAG, CLASS_NAME + "$NoteGetContent", "execute", "EDAMUserException", e);
				if (ENAuth.isAuthExpired(e.getErrorCode())) {
					data.enauth.logout(context);
					ret = Status.AUTHEXPIRED;
				}
			} catch (EDAMSystemException e) {
				Logcat.stackTrace(TAG, CLASS_NAME + "$NoteGetContent", "execute", "EDAMSystemException", e);
				if (ENAuth.isRateLimitReached(e.getErrorCode())) {
					ret = Status.RATE_LIMIT_REACHED;
				}
			} catch (EDAMNotFoundException e) {
				Logcat.stackTrace(TAG, CLASS_NAME + "$NoteGetContent", "execute", "EDAMNotFoundException", e);
			} catch (TException e) {
				Logcat.stackTrace(TAG, CLASS_NAME + "$NoteGetContent", "execute", "TException", e);
			}
			
			return ret;
		}

	}
	/**
	 * Carries the status from doInBackground to onPostExecute.
	 */
	private static class Result {
		ResourceData.Status status;
	}

	/**
	 * Adds an entry with only guid and title, as CreateResourceGroup does when restoring the edit
	 * list from the database.
	 */
	public void put(String guid, String title) {
		Data data = new Data();
		data.guid = guid;
		data.title = title;
		list.put(guid, data);
	}

	public List<Data> getList() {
		return list.getList();
	}

	/**
	 * True once a fetch set a non-null notebook guid, until clear.
	 */
	public boolean isLoadComplete() {
		return note.notebookGuid != null;
	}

	public void remove(String guid) {
		list.remove(guid);
	}

	public void clear(Context context) {
		note.clear();
		list.clear();
		
		PrivateSettings.StrItem.EDIT_NOTE_TITLE.remove(context);
		PrivateSettings.StrItem.EDIT_NOTE_NOTEBOOK_GUID.remove(context);
	}

	/**
	 * Read from PrivateSettings, not from the fetched note; clear removes both values.
	 */
	public String getTitle(Context context) {
		return PrivateSettings.StrItem.EDIT_NOTE_TITLE.get(context);
	}
	public String getNotebookGuid(Context context) {
		return PrivateSettings.StrItem.EDIT_NOTE_NOTEBOOK_GUID.get(context);
	}


	
}
