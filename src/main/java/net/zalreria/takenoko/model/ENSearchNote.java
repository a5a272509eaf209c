/*
 * Runs note searches and note-content fetches against the Evernote API through NoteSearchAPI on
 * background AsyncTaskEx tasks, and reports each Status to a Listener on the UI thread. Every
 * search request first saves its mode and key in PrivateSettings. The background NoteSearch then
 * reads the key back from those settings, and the continue and more requests replay the saved
 * search. Results go into a guid-keyed DataSet whose reads and writes share one lock. Later
 * content fetches attach a shortened plain-text summary to each entry. The background code writes
 * into data.search_note, so results only reach this object when it is that shared instance.
 */
package net.zalreria.takenoko.model;

import android.app.Activity;
import android.content.Context;

import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.type.NoteSortOrder;
import com.evernote.thrift.TException;
import com.evernote.thrift.transport.TTransportException;

import java.util.ArrayList;
import java.util.List;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.ApplicationShare;
import net.zalreria.takenoko.dao.evernote.NoteSearchAPI;
import net.zalreria.takenoko.dao.evernote.NoteSearchAPI.MODE;
import net.zalreria.takenoko.model.BaseTask.ExceptionType;
import net.zalreria.takenoko.model.BaseTask.NextTaskType;
import net.zalreria.takenoko.model.ResourceData.Status;
import net.zalreria.takenoko.model.list.ListDataSet;
import net.zalreria.takenoko.settings.PrivateSettings;
import net.zalreria.takenoko.util.AsyncTaskEx;
import net.zalreria.takenoko.util.Logcat;
import net.zalreria.takenoko.util.Utility;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class ENSearchNote extends BaseEN {

	private static final String TAG = "net.zalreria.takenoko.model";
	private static final String CLASS_NAME = "ENSearchNote";
	/**
	 * Summaries longer than this many characters are cut to this length and get "..." appended.
	 */
	private static final int SUMMARY_MAX_LENGTH = 150;
	
	
	/**
	 * Written from background tasks through data.search_note.dataset and read on the UI thread via
	 * getSearchResult.
	 */
	private DataSet dataset = new DataSet();
	/**
	 * Count of matching notes not yet fetched, set by NoteSearch.execute after each page.
	 */
	private int remaining;
	
	/**
	 * Read only by requestChangeSummary and log output; requestSummary ignores it.
	 */
	private boolean isSummary = false;
	
	public ENSearchNote() {
		
	}
	
	/**
	 * Returns a snapshot copy taken under the DataSet lock, so callers can iterate while
	 * background puts continue.
	 */
	public List<Data> getSearchResult() {
		return dataset.getList();
	}
	
	public void clearData() {
		dataset.clear();
	}
	
	public boolean isMoreNote() {
		return (remaining > 0);
	}
	
	
	public void setSummary(boolean isSummary) {
		
		Logcat.log(TAG, CLASS_NAME, "setSummary", "isSummary:" + isSummary);
		
		
		this.isSummary = isSummary;
				
	}
	
	//-------------------------------
	// Request
	//-------------------------------

	public void requestNoteForKeyword(final Activity act, final String keyword, final Listener listener) {
		
		// A new keyword search starts from an empty result set, and so does each other new-search
		// request below.
		clearData();
		requestData(act, NoteSearchAPI.MODE.KEYWORD, keyword, false, listener);
	}
	
	public void requestNoteForNotebook(final Activity act, final String guid, final Listener listener) {
		
		clearData();
		requestData(act, NoteSearchAPI.MODE.NOTEBOOKS, guid, false, listener);
	}
	
	public void requestNoteForNotebookStack(final Activity act, final String keyword, final Listener listener) {
		
		clearData();
		requestData(act, NoteSearchAPI.MODE.NOTEBOOK_STACK, keyword, false, listener);
	}
	
	public void requestNoteForTag(final Activity act, final String guid, final Listener listener) {
		
		clearData();
		requestData(act, NoteSearchAPI.MODE.TAGS, guid, false, listener);
	}
	
	/**
	 * Replays the saved mode and key from the first page after clearing, whereas requestNoteMore
	 * keeps current entries and asks for the next page.
	 */
	public void requestNoteContinue(final Activity act, final Listener listener) {
		
		clearData();
		requestNoteContinue(act, false, listener);
	}
	
	public void requestNoteMore(final Activity act, final Listener listener) {
		
		requestNoteContinue(act, true, listener);
	}
	
	private void requestNoteContinue(final Activity act, final boolean isTypeMore, final Listener listener) {
		
		// Both values come from the last requestData call, so this must follow at least one
		// search.
		MODE mode = getLastSearch(act);
		String key = PrivateSettings.StrItem.NOTE_SEARCH_KEYWORD.get(act);
		
		requestData(act, mode, key, isTypeMore, listener);
	}
	
	/**
	 * Fetches content for a single note in the background; the listener gets exactly one onLoad
	 * with that note's fetch status, through publishProgress.
	 */
	public void requestSummary(final Activity act, final String guid, final Listener listener) {
		AsyncTaskEx<Void, Status, Void> task = new AsyncTaskEx<Void, Status, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				ApplicationShare app = (ApplicationShare) act.getApplication();
				
				List<String> guids = new ArrayList<String>();
				guids.add(guid);
				
				loadContent(app.getApplicationContext(), app.data, guids, new LoadContentListener() {

					@Override
					public void onLoadContent(Status status) {
						Status[] statuss = {status};
						publishProgress(statuss);
					}
				});
				
				return super.doInBackground(params);
			}

			@Override
			protected void onProgressUpdate(Status... values) {
				super.onProgressUpdate(values);
				
				listener.onLoad(values[0]);
				
			}		
			
		};			
		task.executeAsyncTask();	
		
	}
	
	/**
	 * Turns the ordinal that requestData stored back into a MODE through NoteSearchAPI.
	 */
	private MODE getLastSearch(final Activity act) {
		
		int index = PrivateSettings.IntItem.NOTE_SEARCH_MODE.get(act);
		
		return NoteSearchAPI.getInexToMode(index);
	}
	
	public interface LastSearch 
	{
		public void notebook();
		
		public void search();
		
		public void tag();
	}
	
	/**
	 * NOTEBOOKS and NOTEBOOK_STACK call notebook(), TAGS calls tag(), and every other mode,
	 * including KEYWORD, calls search().
	 */
	public void getLastSearch(final Activity act, final LastSearch listener) {
		
		MODE mode = getLastSearch(act);
		
		switch (mode) {
		
		case NOTEBOOKS:
		case NOTEBOOK_STACK:
			listener.notebook();
			break;
			
		case TAGS:
			listener.tag();
			break;
			
		default:
			listener.search();
			break;
		
		}
		
	}
	
	/**
	 * When summaries are on, fetches content for every note currently in the result set. The
	 * listener gets one onLoad per note, then a final one with the combined result from
	 * loadContent. When summaries are off, it gets a single COMPLETE at once.
	 */
	@Deprecated
	public void requestChangeSummary(final Activity act, final Listener listener) 
	{
		Logcat.log(TAG, CLASS_NAME, "requestChangeSummary", "isSummary:" + isSummary);
		
		if (isSummary == true)
		{
			AsyncTaskEx<Void, Status, Status> task = new AsyncTaskEx<Void, Status, Status>() 
			{

				@Override
				protected Status doInBackground(Void... params) 
				{
					ApplicationShare app = (ApplicationShare) act.getApplication();
					// Copies the keys up front so the loop does not walk the live key set while
					// other tasks may change it.
					List<String> guids = new ArrayList<String>(app.data.search_note.dataset.getKeys());
					
					Status ret = loadContent(app.getApplicationContext(), app.data, guids, new LoadContentListener() 
					{

						@Override
						public void onLoadContent(Status status) {
							Status[] statuss = {status};
							publishProgress(statuss);
						}
					});
					
					return ret;
				}

				@Override
				protected void onProgressUpdate(Status... values) {
					super.onProgressUpdate(values);
					
					listener.onLoad(values[0]);
					
				}		
				
				@Override
				protected void onPostExecute(Status result) {
					
					listener.onLoad(result);
					
				}
				
			};			
			task.executeAsyncTask();	
		}
		else
		{
			listener.onLoad(Status.COMPLETE);
		}
	}	
	

	private void requestData(final Activity act, final MODE mode, final String key, final boolean isTypeMore, final Listener listener) 
	{
		Logcat.log(TAG, CLASS_NAME, "requestData", "mode:" + mode.name() + " key:" + key + " isSummary:" + isSummary);
		
		// Must be saved before the task starts, because NoteSearch.execute reads the keyword from
		// settings rather than from the key argument.
		PrivateSettings.IntItem.NOTE_SEARCH_MODE.save(act, mode.ordinal());
		PrivateSettings.StrItem.NOTE_SEARCH_KEYWORD.save(act, key);
		
		AsyncTaskEx<Void, Status, Status> task = new AsyncTaskEx<Void, Status, Status>() 
		{

			@Override
			protected Status doInBackground(Void... params) 
			{
				Status status = Status.IDLE;
				ApplicationShare app = (ApplicationShare) act.getApplication();
				
				// A fresh NoteSearch per request, so mode, paging flag and guid list never carry
				// over between runs.
				NoteSearch searcher = new NoteSearch();
				
				searcher.setParams(mode, isTypeMore);
				searcher.start(app, app.data);

				Status ret = searcher.getStatus();
				
				if (Status.COMPLETE != ret) {
					ret = searcher.getStatus();
				}

				return ret;
			}

			@Override
			protected void onProgressUpdate(Status... values) {
				super.onProgressUpdate(values);
				
				listener.onLoad(values[0]);				
			}		
			
			@Override
			protected void onPostExecute(Status result) {
				
				listener.onLoad(result);
				
			}
			
		};			
		task.executeAsyncTask();		
	}
	
	
	/**
	 * Fetches each guid's content one at a time on the calling thread and stores it as that note's
	 * summary. It reports each note's status to the listener as it goes. For example, with three
	 * guids of which two fail, it still returns COMPLETE.
	 */
	private Status loadContent(final Context context, final ApplicationData data, final List<String> new_guids, final LoadContentListener listener) 
	{
		NoteGetContent note_get_content = new NoteGetContent();
		
		int size = new_guids.size();
		int error_counter = 0;
		
		for (String guid : new_guids)
		{
			note_get_content.setParam(guid);
			note_get_content.start(context, data);

			if (Status.COMPLETE != note_get_content.getStatus()) {
				error_counter++;
			}

			// A failed fetch leaves content null, and DataSet.setSummary then keeps the note's
			// previous summary.
			data.search_note.dataset.setSummary(guid, note_get_content.getContent());
			listener.onLoadContent(note_get_content.getStatus());
		}
		
		// FAILED only when every note failed to load
		return (error_counter == size && size != 0) ? Status.FAILED : Status.COMPLETE;	
	}	
	
	/**
	 * Runs one page of the saved search and puts each returned note into the shared result set,
	 * recording its guid in new_guids.
	 */
	static class NoteSearch extends BaseSearchTask
	{
		MODE mode;
		boolean isTypeMore;
		List<String> new_guids = null;
		
		public NoteSearch() {
			super("NoteSearch");
		}

		private void setParams(final MODE mode, final boolean isTypeMore) {

			this.mode = mode;
			this.isTypeMore = isTypeMore;
		}

		@Override
		protected Status execute(Context context, ApplicationData data) 
		{
			// Starts as FAILED, so any caught exception other than auth expiry or rate limit
			// leaves it FAILED.
			Status ret = Status.FAILED;
			
			new_guids = new ArrayList<String>();
	
			String search_key = PrivateSettings.StrItem.NOTE_SEARCH_KEYWORD.get(context);
			NoteSearchAPI api = data.enapis.search;

			try 
			{
				NotesMetadataList list;
				
				// searchNext asks for the page after the last one, while search starts over;
				// paging state is kept inside NoteSearchAPI.
				if (isTypeMore) {
					list = api.searchNext(data.enauth, mode, search_key);
				} else {
					list = api.search(data.enauth, mode, search_key);
				}
				
				if (list != null)
				{
					Logcat.log(TAG, "ENSearchNote$NoteSearch", "execute", "NotesMetadataList result startIndex:" + list.getStartIndex() + " totalNotes:" + list.getTotalNotes() + " size:" + list.getNotesSize());
					// For example, totalNotes 120, startIndex 50 and 50 notes returned give
					// remaining 20, so isMoreNote reports true.
					data.search_note.remaining = (list.getTotalNotes() - (list.getStartIndex() + list.getNotesSize()));
				
					for (NoteMetadata note : list.getNotes()) 
					{
						Data d = new Data();
						
						d.guid = note.getGuid();
						d.name = note.getTitle();
						d.setCreated(note.getCreated());
						d.setUpdated(note.getUpdated());
						
						new_guids.add(note.getGuid());
						// Entries are keyed by guid, so a note returned again replaces its earlier
						// entry instead of adding a second one.
						data.search_note.dataset.put(d.guid, d);
					}
				}
				
				// A null list still counts as COMPLETE but adds nothing and leaves remaining
				// unchanged.
				ret = Status.COMPLETE;
				
			} catch (TTransportException e) {
				Logcat.stackTrace(TAG, "ENSearchNote$NoteSearch", "execute", "TTransportException", e);
			} catch (EDAMUserException e) {
				Logcat.stackTrace(TAG, "ENSearchNote$NoteSearch", "execute", "EDAMUserException", e);
				
				// An expired token also logs the user out, so later calls need a new sign-in.
				if (ENAuth.isAuthExpired(e.getErrorCode())) 
				{
					data.enauth.logout(context);
					ret = Status.AUTHEXPIRED;
				}
				
			} catch (EDAMSystemException e) {
				Logcat.stackTrace(TAG, "ENSearchNote$NoteSearch", "execute", "EDAMSystemException", e);
				
				if (ENAuth.isRateLimitReached(e.getErrorCode())) {
					ret = Status.RATE_LIMIT_REACHED;
				}
				
			} catch (EDAMNotFoundException e) {
				Logcat.stackTrace(TAG, "ENSearchNote$NoteSearch", "execute", "EDAMNotFoundException", e);
			} catch (TException e) {
				Logcat.stackTrace(TAG, "ENSearchNote$NoteSearch", "execute", "TException", e);
			}
			
			return ret;
		}
		
	}
	
	/**
	 * Fetches one note's content for the guid given to setParam and keeps its text for getContent.
	 */
	static class NoteGetContent extends BaseSearchTask
	{
		private String guid = null;
		private String content = null;
		
		public NoteGetContent() {
			super("NoteGetContent");
		}

		private void setParam(final String guid) {
			
			this.guid = guid;
		}
		
		private String getContent() {
			
			return content;
		}

		@Override
		protected Status execute(Context context, ApplicationData data) 
		{
			Status ret = Status.FAILED;
			
			NoteSearchAPI api = data.enapis.search;

			try 
			{
				// Cleared first so that a failed call leaves null rather than the previous note's
				// text.
				content = null;
				content = api.getContent(data.enauth, guid);
				
				// Parses the returned markup and keeps only its text, so summaries carry no tags.
				Document doc = Jsoup.parse(content);
				doc.outputSettings().prettyPrint(false);
				content = doc.text();
				
				if (content == null) {
					Logcat.log(TAG, "ENSearchNote$NoteGetContent", "execute", "guid:" + guid + " content is null");
				} else {
					Logcat.log(TAG, "ENSearchNote$NoteGetContent", "execute", "guid:" + guid + " content len:" + content.length());
				}
				
				ret = Status.COMPLETE;
				
			} catch (TTransportException e) {
				Logcat.stackTrace(TAG, "ENSearchNote$NoteGetContent", "execute", "TTransportException", e);
			} catch (EDAMUserException e) {
				Logcat.stackTrace(TAG, "ENSearchNote$NoteGetContent", "execute", "EDAMUserException", e);
				
				if (ENAuth.isAuthExpired(e.getErrorCode())) 
				{
					data.enauth.logout(context);
					ret = Status.AUTHEXPIRED;
				}
				
			} catch (EDAMSystemException e) {
				Logcat.stackTrace(TAG, "ENSearchNote$NoteGetContent", "execute", "EDAMSystemException", e);
				
				if (ENAuth.isRateLimitReached(e.getErrorCode())) {
					ret = Status.RATE_LIMIT_REACHED;
				}				
			
			} catch (EDAMNotFoundException e) {
				Logcat.stackTrace(TAG, "ENSearchNote$NoteGetContent", "execute", "EDAMNotFoundException", e);
			} catch (TException e) {
				Logcat.stackTrace(TAG, "ENSearchNote$NoteGetContent", "execute", "TException", e);
			}
			
			return ret;
		}
		
	}
	
	/**
	 * Shared base for both tasks, with no sleep, no follow-on task and no exception type. It
	 * exposes the inherited status so callers can read the outcome after start.
	 */
	private static abstract class BaseSearchTask extends ResourceData {
		
		public BaseSearchTask(String taskName) {
			super(taskName);
		}
		
		Status getStatus() 
		{
			return status;
		}
		
		@Override
		public int getSleepTime() {
			return 0;
		}
		
		@Override
		public NextTaskType getNextTaskType() {
			
			return null;
		}		
		
		@Override
		public ExceptionType getExpType() {
			
			return null;
		}
	
	}
	
	public static class Data {
		
		public String guid;
		public String name;
		public long created;
		public long updated;
		
		public String createdStr;
		public String upDatedStr;
		public String summary = null;
		
		/**
		 * For example, a 200-character text keeps its first 150 characters plus "...", and a
		 * 149-character text is kept whole. A null text leaves the existing summary as it is.
		 */
		private void setSummary(String txt) 
		{
			if (txt != null)
			{
				if (SUMMARY_MAX_LENGTH > txt.length()) {
					summary = txt;
				} else {
					summary = txt.substring(0, SUMMARY_MAX_LENGTH) + "...";
				}
			}
		}
		
		public void setCreated(final long date) {
			
			created = date;
			// Keeps both the raw timestamp and its display string, formatted once here.
			createdStr = Utility.getUnixTimeToStr(date);
			
		}
		
		public void setUpdated(final long date) {
			
			updated = date;
			upDatedStr = Utility.getUnixTimeToStr(date);
		}
		
	}
	
	/**
	 * Routes put, setSummary and getList through one synchronized method, and clear uses the same
	 * lock, so background writers and UI readers never interleave.
	 */
	private static class DataSet extends ListDataSet<ENSearchNote.Data> {
		
		enum Type {
			DATA,
			SUMMARY,
			GET_LIST
		}
		

		@Override
		public void put(String id, Data data) {
			
			request(id, data, null, Type.DATA);
		}
		
		public void setSummary(String id, String txt) {
			
			request(id, null, txt, Type.SUMMARY);
		}
		
		@Override
		public List<Data> getList() {
			
			return request(null, null, null, Type.GET_LIST);
		}		
		
		// Same lock as request, so a clear never runs in the middle of a background put.
		@Override
		public synchronized void clear() {
			
			super.clear();
		}
		
		/**
		 * Single locked entry point; the type selects the operation, and only GET_LIST returns a
		 * non-null list.
		 */
		private synchronized List<Data> request(String guid, Data data, String content, Type type) 
		{
			ArrayList<Data> list = null;
			
			switch (type) 
			{
			case DATA:
				
				super.put(guid, data);
				
				break;

			case SUMMARY:
				
				// A summary for a guid that is no longer in the set, for example after a clear, is
				// dropped.
				Data d = get(guid);
				if (d != null && content != null)
				{
					d.setSummary(content);	
				}
				
				break;
				
			case GET_LIST:
				
				// Copies the backing list so the caller's list stays unchanged by later puts or
				// clears.
				list = new ArrayList<ENSearchNote.Data>(this.list);
				
				break;
			
			}
			
			return list;
		}
		
	}
	
	public boolean isSortUnFormat(final ApplicationData data) {
		
		return data.enapis.search.isFileterUnFormat();
	}
	
	/**
	 * Sets the order on the shared NoteSearchAPI in data.enapis.search, the same object NoteSearch
	 * queries.
	 */
	public void setSortCreated(final ApplicationData data, final boolean isRverse) {
		
		data.enapis.search.setSort(NoteSortOrder.CREATED, isAscending(isRverse));
	}
	
	public void setSortUpdated(final ApplicationData data, final boolean isRverse) {
		
		data.enapis.search.setSort(NoteSortOrder.UPDATED, isAscending(isRverse));
	}

	public void setSortTitle(final ApplicationData data, final boolean isRverse) {
		
		data.enapis.search.setSort(NoteSortOrder.TITLE, isAscending(isRverse));
	}
	
	/**
	 * A reverse flag of true gives descending order (false), and false gives ascending order
	 * (true).
	 */
	private boolean isAscending(boolean isRverse) {
		
		return (isRverse) ? false : true;
	}
	
	public static interface LoadContentListener {
		
		public void onLoadContent(Status status);

	}	
}
