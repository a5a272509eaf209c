/*
 * Processes the oldest pending work draft for a user into an Evernote "mokuji" note, which holds a
 * list of links to the draft's added notes. Local database reads and writes run as DBAccess
 * constants queued through BrowseQuuingService.start. Results pass back through fields on
 * data.mokuji, so callers read current_working or isExistNext right after start returns.
 * Creator.execute loads the draft. It then either builds a new link list with MokujiCreate or
 * edits the note's existing list with MokujiModify. The Evernote helper uploads the result, and
 * updateMokujiStatus writes the outcome back to the draft table.
 */
package net.zalreria.takenoko.model.bg;

import android.content.Context;

import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.thrift.TException;
import com.evernote.thrift.transport.TTransportException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.dao.db.browse.BrowseDBHelper;
import net.zalreria.takenoko.dao.db.browse.WorkAddedNoteHelper;
import net.zalreria.takenoko.dao.db.browse.WorkDraftTableHelper;
import net.zalreria.takenoko.dao.db.browse.WorkTagHelper;
import net.zalreria.takenoko.dao.evernote.NoteAPI;
import net.zalreria.takenoko.dao.evernote.TagAPI;
import net.zalreria.takenoko.model.BaseTask;
import net.zalreria.takenoko.model.ENAuth;
import net.zalreria.takenoko.model.GyotoMoji;
import net.zalreria.takenoko.model.MokujiAnalyzer;
import net.zalreria.takenoko.model.ResourceData;
import net.zalreria.takenoko.service.BrowseQuuingService;
import net.zalreria.takenoko.util.Logcat;

public class BGMokuji {

	private static final String CLASS_NAME = "BGMokuji"; 
	private static final String TAG = "net.zalreria.takenoko.model.bg"; 
	/**
	 * DEFAULT_SLEEP is the wait reported when no retry delay applies. The two RETRY_WAIT values
	 * are chosen by the getSleepTime methods according to the exception type the last attempt
	 * recorded.
	 */
	public static final int DEFAULT_SLEEP = 100;
	public static final int RETRY_WAIT_SYS_EXCEPTION = 5000;
	public static final int RETRY_WAIT_TRANS_EXCEPTION = 2000;
	
	/**
	 * Passed to GyotoMoji.Type.getUpperLetter to open the link list, both when a list is built
	 * from scratch and when a list copy is rebuilt.
	 */
	public static final String MOKUJI_TAG_ID = "note-linker-mokuji";
	
	/**
	 * Replaced with a fresh Data by Creator.execute before LOAD_HISTORY runs, and filled in by
	 * LOAD_HISTORY. Creator then reads it back.
	 */
	Data current_working = null;
	/**
	 * Written by IS_EXIST_NEXT and returned by isNextExist, so it holds only the result of the
	 * most recent check.
	 */
	boolean isExistNext = false;
	
	/**
	 * Each constant does its own database work and then calls super.execute, which only logs the
	 * completion. The Action queued with a constant must be the subclass that constant casts to.
	 */
	private static enum DBAccess implements BrowseQuuingService.DBAccess{
		
		LOAD_HISTORY{
			@Override
			public void execute( ApplicationData data, 
					             BrowseQuuingService.Action action){
				// The user id and database helper come from shared application data, so the user
				// must be logged in when this runs.
				String user_id = data.user.getUserData().userId_STR;
				BrowseDBHelper helper = data.brose_db_helper;
				WorkDraftTableHelper workdraft = new WorkDraftTableHelper();
				List<WorkDraftTableHelper.ColumnData> list = 
						  workdraft.loadOldest(helper, user_id);
				// Only the first (oldest) draft row is used. With no rows, isData is set false and
				// Creator finishes. current_working must already be non-null, which
				// Creator.execute ensures.
				if( list.size() == 0 ){
					data.mokuji.current_working.isData = false;
				}else{
					Data d = data.mokuji.current_working;
					d.isData = true;
					d.workinfo = list.get(0);
					
					WorkTagHelper worktag = new WorkTagHelper();
					// Tags and added-note rows are both keyed by the draft's update_key, so they
					// belong to exactly this draft row.
					d.tags = worktag.load(helper, d.workinfo.update_key );
					
					WorkAddedNoteHelper workaddnote = new WorkAddedNoteHelper();
					d.add_note = 
							workaddnote.load(helper, d.workinfo.update_key);
					
				}
				super.execute(data, action);
			}
			
		},
		UPLOAD_MOKUJI_STATUS{
			@Override
			public void execute( ApplicationData data, 
		             BrowseQuuingService.Action action){
				// Only updateMokujiStatus queues this constant, and it always does so with a
				// MokujiStatusAction, so the cast holds.
				MokujiStatusAction mokuji_action = (MokujiStatusAction)action;
				WorkDraftTableHelper workdraft = new WorkDraftTableHelper();
				long ret = workdraft.update( 
						data.brose_db_helper
					    , mokuji_action.update_key
					    , mokuji_action.guid
					    , mokuji_action.status );
				Logcat.log(TAG, CLASS_NAME + "$DBAccess$2", "execute"
						  ,name() 
						   + " mokuji_action.update_key:" + mokuji_action.update_key
						   + " mokuji_action.guid:" + mokuji_action.guid
						   + " mokuji_action.status:" + mokuji_action.status.name()
						   + " ret:" + ret);
				super.execute(data, action);
			}
		},
		UPLOAD_WORKTAG{
			@Override
			public void execute( ApplicationData data, 
		             BrowseQuuingService.Action action){
				WorkTagAction d = (WorkTagAction)action;
				WorkTagHelper worktag = new WorkTagHelper();
				// Stores the guid just created on Evernote against the tag name, so a later upload
				// of the same draft finds the guid and does not create the tag again.
				long ret = worktag.update( data.brose_db_helper, d.name, d.guid );
				Logcat.log(TAG, CLASS_NAME + "$DBAccess$3", "execute", name() + " ret:" + ret);
				super.execute(data, action);
			}
		},
		IS_EXIST_NEXT{
			@Override
			public void execute( ApplicationData data, 
		             BrowseQuuingService.Action action){
				// Queued only by isNextExist with a UserIDAction that has user_id already set.
				UserIDAction ac = (UserIDAction)action;
				WorkDraftTableHelper workdraft = new WorkDraftTableHelper();
				data.mokuji.isExistNext = workdraft.isExist(data.brose_db_helper, ac.user_id);
				Logcat.log(TAG, CLASS_NAME + "$DBAccess$4", "execute", name() + " data.mokuji.isExistNext:" + data.mokuji.isExistNext);
				super.execute(data, action);
			}
		}
		;
		/**
		 * Shared tail for all constants: a completion log entry naming the constant.
		 */
		@Override
		public void execute(ApplicationData data, BrowseQuuingService.Action action) {
			Logcat.log(TAG, CLASS_NAME + "$DBAccess", "execute", "complete:" + name());
		}	
		
	}
	
	/**
	 * Action carrying the user id that IS_EXIST_NEXT needs. The constant's name doubles as the
	 * action name.
	 */
	private static class UserIDAction extends BrowseQuuingService.Action
	{
		private static final long serialVersionUID = 4004570594841350638L;
		public String user_id;
		public UserIDAction( DBAccess access )
		{
			super( access.name(), access );
		}
	}

	/**
	 * Carries the tag name and guid for UPLOAD_WORKTAG. It is built in postMokuji after a tag is
	 * created.
	 */
	private static class WorkTagAction extends BrowseQuuingService.Action
	{
		private static final long serialVersionUID = 3634191147099241527L;
		public String name;
		public String guid;
		public WorkTagAction( DBAccess access )
		{
			super( access.name(), access );
		}
	}
	
	/**
	 * Always bound to UPLOAD_MOKUJI_STATUS. The caller fills in update_key, guid and status before
	 * queuing it.
	 */
	private static class MokujiStatusAction extends BrowseQuuingService.Action
	{
		private static final long serialVersionUID = 6445388265880026936L;
		public String update_key;
		public String guid;
		public WorkDraftTableHelper.MOKUJI_STATUS status;
		public MokujiStatusAction(){
			super( DBAccess.UPLOAD_MOKUJI_STATUS.name(), DBAccess.UPLOAD_MOKUJI_STATUS );
		}
	}
	
	
	/**
	 * Holds one draft row with its tags and added notes, plus a cursor, backlink_note_index, over
	 * add_note. The cursor-based getters return null or false instead of throwing when the cursor
	 * is outside the list.
	 */
	public static class Data{

		boolean isData = false;
		WorkDraftTableHelper.ColumnData workinfo = null;
		
		/**
		 * Loaded by LOAD_HISTORY. It stays null when no draft exists, which is why the guards
		 * below check for null.
		 */
		private List<WorkAddedNoteHelper.ColumnData> add_note = null; 
		protected List<WorkTagHelper.ColumnData> tags = null;
		
		/**
		 * Set by Creator from MokujiCreate or MokujiModify after each upload attempt. It stays
		 * null when no copy was built.
		 */
		String mokuji_copy = null;
		boolean isBackLinkAllUploading = true;
		
		/**
		 * Advanced only by next(), with no upper bound. Readers go through isAddNote, so running
		 * past the end yields null rather than an exception.
		 */
		private int backlink_note_index = 0;
		
		void next(){
			backlink_note_index++;
		}
		/**
		 * With the cursor at 0, isAddNote(-1) fails on the index >= 0 check, so the first entry
		 * has no previous entry and null is returned.
		 */
		WorkAddedNoteHelper.ColumnData getPrevAddNote(){
			return isPrevAddNote()
				  ? add_note.get( backlink_note_index - 1 )
				  : null ;
		}
		
		WorkAddedNoteHelper.ColumnData getCurrentAddNote(){
			return isCurrentAddNote()
			      ?  add_note.get( backlink_note_index )
			      : null ;
		}
		
		/**
		 * Returns the next entry only when it exists and its action is INSERT. For example, with
		 * the cursor at 0 and entry 1 having any other action, the result is null even if entry 2
		 * is INSERT.
		 */
		WorkAddedNoteHelper.ColumnData getNextAddNote(){
			return isNextAddNote()
			       ? isInsert( backlink_note_index + 1 )
				   ? add_note.get( backlink_note_index + 1 )
				   : null
				   : null ;
		}
		
		/**
		 * index must be in range. Callers check isAddNote first.
		 */
		boolean isInsert( int index ){
			return WorkAddedNoteHelper.Action.INSERT 
				   == add_note.get( index ).action;
		}
		
		boolean isPrevAddNote(){ return isAddNote( backlink_note_index - 1 ); }
		
		boolean isCurrentAddNote(){
			return isAddNote( backlink_note_index );
		}
		
		boolean isNextAddNote(){ 
			return isAddNote( backlink_note_index + 1 )
			? isInsert( backlink_note_index + 1 )
			: false; 
		}
		
		/**
		 * Shared bounds check. A null list, a negative index, or an index at or past the size all
		 * give false.
		 */
		private boolean isAddNote( int index ){
			return add_note != null
				   && index >= 0
			       && add_note.size() > index; 
		}
		
		boolean isFirstAddNote(){ return backlink_note_index == 0; }
		/**
		 * A null list gives false. For an empty list, size − 1 is −1, so cursor 0 also gives
		 * false. With three entries, cursor 2 gives true.
		 */
		boolean isLastAddNote(){ 
			return add_note == null
				   ? false
				   : backlink_note_index == (add_note.size() - 1); }
		
		/**
		 * True when every entry is FINISH or NOT_AVAILABLE, including when the list is empty. The
		 * loop stops at the first other status. add_note must be non-null here.
		 */
		boolean isAllInserted(){
			boolean ret = true;
			for( WorkAddedNoteHelper.ColumnData d : add_note ){
				if( WorkAddedNoteHelper.Status.FINISH != d.status
					&& WorkAddedNoteHelper.Status.NOT_AVAILABLE != d.status ){
					ret = false;
					break;
				}
			}
			return  ret;
		}
		/**
		 * Does nothing when the cursor is outside the list, so a status is never written to the
		 * wrong entry.
		 */
		void setCurrentAddNoteStatus( WorkAddedNoteHelper.Status s ){
			WorkAddedNoteHelper.ColumnData current = getCurrentAddNote();
			if( current != null )
			{
				current.status = s;
			}
		}
	}
		
	/**
	 * Queues the existence check and returns the shared flag that the check wrote.
	 */
	public static boolean isNextExist( Context context
									  ,ApplicationData data
									  ,String user_id  )
	{
		UserIDAction action = new UserIDAction( DBAccess.IS_EXIST_NEXT );
		action.user_id = user_id;
		BrowseQuuingService.start( context, data, action );
		return data.mokuji.isExistNext;
	}
	
	/**
	 * Task step that handles one draft per execute. The three fields keep the outcome of the
	 * latest execute for the getters that follow.
	 */
	public static class Creator extends ResourceData
	{
		private static final String NAME = "Creator"; 
		private BaseTask.NextTaskType next_type = BaseTask.NextTaskType.NEXT;
		private BaseTask.ExceptionType exp_type = BaseTask.ExceptionType.NON;
		private int sleep_time = DEFAULT_SLEEP;
		public Creator() {
			super( CLASS_NAME + "-" +NAME );
		}

		@Override
		protected Status execute( Context context, ApplicationData data )
		{

			// COMPLETE is returned unless an upload attempt reports otherwise. This includes the
			// no-data and unknown-mode paths.
			Status status = Status.COMPLETE;
			
			// A fresh Data per run means cursor, copy and lists from an earlier draft cannot leak
			// into this one.
			data.mokuji.current_working = new Data();
			
			BrowseQuuingService.Action load_action = new BrowseQuuingService.Action( DBAccess.LOAD_HISTORY.name()
					                                            			,DBAccess.LOAD_HISTORY);
			BrowseQuuingService.start( context, data, load_action );
			
			// Read right after start returns. The code relies on LOAD_HISTORY having filled this
			// object by then.
			Data d = data.mokuji.current_working;
			if( d.isData )
			{
				Logcat.log(TAG, CLASS_NAME + "$Creator", "execute", "name:" + d.workinfo.name + " state:" + d.workinfo.status.name()
						  + " UpMode:" + d.workinfo.getUpMode().name() );
				
				// For NEW_NOTE, only NOT_YET, RETRY and UPDATE_FAILED drafts are uploaded.
				// MOKUJI_CREATED just moves on. Any other status changes none of the task fields.
				if( WorkDraftTableHelper.UpMode.NEW_NOTE == d.workinfo.getUpMode() )
				{
					switch( d.workinfo.status )
					{
					case NOT_YET:
					case RETRY:	
					case UPDATE_FAILED:
						MokujiCreate create = new MokujiCreate();
						status = create.start( context, data, d );
						// The copy is taken even on failure, so it may be null or may come from an
						// attempt that did not post.
						data.mokuji.current_working.mokuji_copy =  create.getMokujiCopy();
						next_type = create.getNextType();
						exp_type = create.getExpType();
						sleep_time = create.getSleepTime();
						// The status is kept both in memory and in the database. The guid sent is
						// the one postMokuji may have just assigned to a newly created note.
						d.workinfo.status = create.getMokujiStatus();
						updateMokujiStatus( context
								          , data
								          , d.workinfo.update_key
								          , d.workinfo.guid
								          , create.getMokujiStatus() );
						break;
						
					case MOKUJI_CREATED:
						next_type = BaseTask.NextTaskType.NEXT;
						break;
						
					default:
						break;
					}
				}
				else if( WorkDraftTableHelper.UpMode.EDIT_NOTE == d.workinfo.getUpMode() )
				{
					// EDIT_NOTE drafts are always modified, whatever their stored status.
					MokujiModify mod = new MokujiModify();
					status = mod.start( context, data, d );
					data.mokuji.current_working.mokuji_copy =  mod.getMokujiCopy();
					next_type = mod.getNextType();
					exp_type = mod.getExpType();
					sleep_time = mod.getSleepTime();
					d.workinfo.status = mod.getMokujiStatus();
					updateMokujiStatus( context
	                               , data
			                       , d.workinfo.update_key
			                       , d.workinfo.guid
			                       , mod.getMokujiStatus() );
				}
				else
				{
					// An unrecognised mode returns COMPLETE and keeps the task fields from the
					// previous run.
					Logcat.log(TAG, CLASS_NAME + "$Creator", "execute", "Unknown Up mode"  );
				}
				
			}
			else
			{
				Logcat.log(TAG, CLASS_NAME + "$Creator", "execute", "no data"  );
				// No pending draft, so the task chain is told to stop.
				next_type = BaseTask.NextTaskType.FINISH;
			}
			
			return status;
		}
		
		@Override
		public BaseTask.NextTaskType getNextTaskType() {
			return next_type;
		}
		
		@Override
		public int getSleepTime(){
			return sleep_time;
		}
		
		@Override
		public BaseTask.ExceptionType getExpType(){
			return exp_type;
		}
	}
	
	
	/**
	 * Builds a complete link list from the draft's added notes and posts it. After start, the
	 * getters report the outcome that Creator copies into the task.
	 */
	private static class MokujiCreate {

		private static final String ENML_START_TAG
		                = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note>";
	    private static final String ENML_END_TAG = "</en-note>";

		/**
		 * Starts at RETRY, so any path that neither posts nor sets these fields asks for a retry.
		 */
		private BaseTask.NextTaskType next_type = BaseTask.NextTaskType.RETRY;
		private BaseTask.ExceptionType exp_type = BaseTask.ExceptionType.NON;
		private WorkDraftTableHelper.MOKUJI_STATUS mokuji_status = WorkDraftTableHelper.MOKUJI_STATUS.RETRY;
		private String mokujiCopy = null;
		
		ResourceData.Status start(Context context, ApplicationData data, Data dbcolumn)
		{
			final String CLASS = CLASS_NAME + "$MokujiCreate";
			// Reset on each start, so an earlier success on the same instance cannot mask a later
			// failure.
			next_type = BaseTask.NextTaskType.RETRY;
			ResourceData.Status ret = ResourceData.Status.COMPLETE;
			try
			{
				mokujiCopy = createContent( context, data, dbcolumn );
				// With nothing to post, the method returns COMPLETE while next_type and
				// mokuji_status stay RETRY.
				if( mokujiCopy == null )
				{
					Logcat.log(TAG, CLASS, "start", "content is null"  );
				}
				else
				{
					Logcat.log(TAG, CLASS, "start", "content:" + mokujiCopy );
					// The list is only the body fragment. It must be wrapped in the ENML header
					// and en-note element to form a valid note document.
					String content = ENML_START_TAG
								   + mokujiCopy
								   + ENML_END_TAG;
			
					Evernote evernote = new Evernote();
					evernote.postMokuji(context, content, data, dbcolumn );
					// Reached only when postMokuji returned without throwing, so MOKUJI_CREATED
					// always means the note was created or updated.
					mokuji_status = WorkDraftTableHelper.MOKUJI_STATUS.MOKUJI_CREATED;
					next_type = BaseTask.NextTaskType.NEXT;
				}
			}
			catch( IllegalArgumentException e )
			{
				Logcat.stackTrace( TAG, CLASS, "start", "IllegalArgumentException", e );
				ret = ResourceData.Status.FAILED;
			}
			catch ( TTransportException e )
			{
				Logcat.stackTrace( TAG, CLASS, "start", "TTransportException", e );
				exp_type = BaseTask.ExceptionType.TRANS_EXP;
				ret = ResourceData.Status.FAILED;
			}
			catch ( EDAMUserException e )
			{
				Logcat.stackTrace( TAG, CLASS, "start", "EDAMUserException", e );
				// An expired login is cleared so later tasks do not keep using it. Other user
				// errors are treated as system failures and get the longer retry wait.
				if( ENAuth.isAuthExpired( e.getErrorCode() ) )
				{
					data.enauth.logout( context );
					ret = ResourceData.Status.AUTHEXPIRED;
					exp_type = BaseTask.ExceptionType.AUTHEXPIRED;
				}
				else
				{
					ret = ResourceData.Status.FAILED;
					exp_type = BaseTask.ExceptionType.SYS_EXP;
				}
			}
			catch ( EDAMNotFoundException e )
			{
				Logcat.stackTrace( TAG, CLASS, "start", "EDAMNotFoundException", e );
				ret = ResourceData.Status.FAILED;
			}
            catch ( EDAMSystemException e )
            {
            	Logcat.stackTrace( TAG, CLASS, "start", "EDAMSystemException", e );
            	// A rate-limit error is reported separately so the caller can hold off. Other
            	// system errors get RETRY_WAIT_SYS_EXCEPTION.
            	if( ENAuth.isRateLimitReached( e.getErrorCode() ) )
            	{
            		exp_type = BaseTask.ExceptionType.RATE_LIMIT_EXP;
            		ret = ResourceData.Status.RATE_LIMIT_REACHED;
            	}
            	else
            	{
            		exp_type = BaseTask.ExceptionType.SYS_EXP;
            		ret = ResourceData.Status.FAILED;
            	}
            }
			catch (TException e) 
			{
				Logcat.stackTrace( TAG, CLASS, "start", "TException", e );
				exp_type = BaseTask.ExceptionType.TRANS_EXP;
				ret = ResourceData.Status.FAILED;
            }
			return ret;
		}
		
		/**
		 * Returns null when there are no added notes, or when no entry has both a guid and a name.
		 * For example, if two rows exist and one has an empty guid, only the other becomes a link.
		 */
		private String createContent( Context context,  ApplicationData data, Data db)
		{
			String ret = null;
			final String MOKUJI_TAG = BGMokuji.MOKUJI_TAG_ID;
			
			if( db.add_note == null 
					|| db.add_note.size() == 0 )
			{
				Logcat.log(TAG, CLASS_NAME + "$MokujiCreate", "createContent", "db.add_note is non"  );
			}
			else
			{
				// gyotoIndex selects the markup type that supplies the header, item wrappers and
				// closing text.
				GyotoMoji.Type type = GyotoMoji.Type.indexToType( db.workinfo.gyotoIndex );
				
				StringBuilder strbuilder = new StringBuilder();
				strbuilder.append( type.getUpperLetter( MOKUJI_TAG ) );
				for( WorkAddedNoteHelper.ColumnData d : db.add_note )
				{
					if( isDataExist( d.guid ) && isDataExist( d.name ) )
					{
						strbuilder.append( type.getListStart() );
						strbuilder.append("<a style=\"color:#69aa35;\" href=\""); //color green
						// Appends the note link URL for this guid straight into the builder,
						// between the href quotes.
						data.user.attachLinkURL( strbuilder, d.guid );
						strbuilder.append("\" >");
						strbuilder.append( d.name );
						strbuilder.append("</a>");
						strbuilder.append( type.getListEnd() );
					}
				}
				// only links were appended to the header: no content
				if( strbuilder.toString().length() != type.getUpperLetter( MOKUJI_TAG ).length() )
				{ 
					strbuilder.append( type.getLowerLetter() );
					ret = strbuilder.toString();
				}
			}
			return ret;
		}
		
		private boolean isDataExist( String str ){
			return str != null && str.length() > 0;
		}

		/**
		 * TRANS_EXP maps to RETRY_WAIT_TRANS_EXCEPTION and SYS_EXP to RETRY_WAIT_SYS_EXCEPTION.
		 * Every other type keeps DEFAULT_SLEEP.
		 */
		public int getSleepTime(){
			int sleep_time = DEFAULT_SLEEP;
			switch( exp_type ){
			case RATE_LIMIT_EXP:
			case NON:
			case FATAL_EXP:
			case AUTHEXPIRED:
				break;
			case TRANS_EXP:
				sleep_time = RETRY_WAIT_TRANS_EXCEPTION;
				break;
			case SYS_EXP:
				sleep_time = RETRY_WAIT_SYS_EXCEPTION;
				break;
			}
			return sleep_time;
		}
		
		public WorkDraftTableHelper.MOKUJI_STATUS getMokujiStatus(){
			return mokuji_status;
		}
		
		public String getMokujiCopy(){
			return mokujiCopy;
		}
		
		public BaseTask.ExceptionType getExpType(){
			return exp_type;
		}
		
		public BaseTask.NextTaskType getNextType()
		{
			return next_type;
		}
	}
	
	/**
	 * Thin wrapper over one NoteAPI instance. loadContent reads the content held by that instance
	 * after its load call.
	 */
	private static class Evernote
	{
		private NoteAPI noteApi = new NoteAPI();
		
		public String loadContent( ApplicationData data, String note_guid )
				throws TTransportException
                     , EDAMUserException
                     , EDAMSystemException
                     , EDAMNotFoundException
                     , IllegalArgumentException
                     , TException
		{
			noteApi.load( data.enauth, note_guid, false );
			return noteApi.getContent();
		}
		
		public void postMokuji( Context context
				               ,String content
				               ,ApplicationData data
				               ,Data db )
				throws TTransportException
                     , EDAMUserException
                     , EDAMSystemException
                     , EDAMNotFoundException
                     , IllegalArgumentException
                     , TException
		{
			// When MokujiModify.modify returns null because there are no added notes, the post
			// stops here. MokujiModify then records FATAL_EXP.
			if( content == null )
			{
				throw new IllegalArgumentException( "Invalid Parameter" );
			}
			
			//tag guidのListを作成する  
			List<String> tag_list = new ArrayList<String>();
			
			// db.tags must be non-null. LOAD_HISTORY fills it for any draft that is found.
			Logcat.log( TAG, CLASS_NAME, "postMokuji", "db.tags.size():" + db.tags.size() );
			for( WorkTagHelper.ColumnData d : db.tags )
			{
				// A tag without a guid is created on Evernote first. Its new guid is written into
				// the row, added to the cache and queued for the work-tag table. A user error
				// while creating it skips only that tag, and the note is still posted without it.
				if( d.guid == null || d.guid.length() == 0 )
				{
					try
					{
						TagAPI tagApi = data.enapis.tag;
						d.guid = tagApi.createTag( data.enauth, d.name );
						tag_list.add( d.guid );
						//新規作成したtag情報はTagDBに登録する
						data.tag.requestAddCacheDB( context, data, d.guid, d.name );
						
						//WorkTagDB に Tag guidの更新
						WorkTagAction action
								= new WorkTagAction( DBAccess.UPLOAD_WORKTAG );
						action.guid = d.guid;
						action.name = d.name;
						BrowseQuuingService.start( context, data, action );
					}
					catch (EDAMUserException e)
					{
						Logcat.stackTrace( TAG
								          ,CLASS_NAME + "$Evernote"
								          ,"postToEvernote"
								          ,"EDAMUserException"
								          +" Tag名新規作成によるdata conflickt等はここでキャッチしてスルー"
								          ,e );
					}
				}
				else
				{
					tag_list.add( d.guid );
				}
			}
			
			// With no stored guid, a new note is created and its guid is kept on workinfo. Creator
			// later passes that guid to updateMokujiStatus so it is saved.
			if( db.workinfo.guid == null || db.workinfo.guid.length() == 0 )
			{
				//これから新規upするnoteのguidを入れる
				db.workinfo.guid = createNewMokuji( content, data, db, tag_list );
			}
			else
			{
				updateMokuji( content, data, db, tag_list );
			}
		}
		
		/**
		 * When the first create fails because the notebook guid is not found, it is retried once
		 * with a null notebook. A second failure propagates. Not-found errors on other fields are
		 * rethrown wrapped.
		 */
		private String createNewMokuji( String content, ApplicationData data, Data db, List<String> tag_list )
				throws TTransportException
				     , EDAMUserException
				     , EDAMSystemException
				     , TException
				     , EDAMNotFoundException
		{
            //CreateNoteのためのpostを行う
			String new_note_guid = null;
			try
			{
				new_note_guid = noteApi.createNewNote( data.enauth
						                              ,db.workinfo.name
						                              ,db.workinfo.notebook_guid
						                              ,tag_list
						                              ,content );
				
			} catch (EDAMNotFoundException e) {
				Logcat.stackTrace( TAG
						          ,CLASS_NAME + "$Evernote"
						          ,"postToEvernote"
						          ,"EDAMNotFoundException", e);
				if( e.getIdentifier().equals( "Note.notebookGuid" ) )
				{
					Logcat.log( TAG
					           ,CLASS_NAME + "$Evernote"
					           ,"postToEvernote"
					           ,"NoteBookが見つからない可能性。１度だけリトライする");
					new_note_guid = noteApi.createNewNote( data.enauth
							                              ,db.workinfo.name
							                              ,null
							                              ,tag_list
							                              ,content );
				}
				else
				{
					throw new EDAMNotFoundException(e);
				}
			}
			return new_note_guid;    
		}
		
		private void updateMokuji( String content, ApplicationData data, Data db, List<String> tag_list )
				throws TTransportException
				     , EDAMUserException
				     , EDAMSystemException
				     , TException
				     , EDAMNotFoundException
		{
			// The timestamp is taken once, so the retry below sends the same updated time as the
			// first attempt.
			Calendar cal = Calendar.getInstance();
			long updated = cal.getTimeInMillis();
			try
			{
				Logcat.log( TAG, CLASS_NAME + "$Evernote", "updateMokuji", "content:" + content + " name:" + db.workinfo.name );
				noteApi.update( data.enauth
		                       ,db.workinfo.name
		                       ,db.workinfo.notebook_guid
		                       ,tag_list
		                       ,content
		                       ,updated );
				
			} catch (EDAMNotFoundException e) {
				Logcat.stackTrace( TAG
						          ,CLASS_NAME + "$Evernote"
						          ,"updateMokuji"
						          ,"EDAMNotFoundException", e);
				// Same single retry with a null notebook as createNewMokuji. Any other not-found
				// field is rethrown to the caller.
				if( e.getIdentifier().equals( "Note.notebookGuid" ) )
				{
					Logcat.log( TAG
					           ,CLASS_NAME + "$Evernote"
					           ,"updateMokuji"
					           ,"NoteBookが見つからない可能性。１度だけリトライする");
					noteApi.update( data.enauth
		                           ,db.workinfo.name
		                           ,null
		                           ,tag_list
		                           ,content
		                           ,updated );
				}
				else
				{
					throw new EDAMNotFoundException(e);
				}
			}    
		}
		
	}
	
	/**
	 * Loads the note's current content and adjusts its existing link list to match the draft's
	 * INSERT entries. A list copy is also built when a back link needs one.
	 */
	public static class MokujiModify
	{
		private BaseTask.NextTaskType next_type = BaseTask.NextTaskType.RETRY;
		private BaseTask.ExceptionType exp_type = BaseTask.ExceptionType.NON;
		private WorkDraftTableHelper.MOKUJI_STATUS mokuji_status = WorkDraftTableHelper.MOKUJI_STATUS.RETRY;
		private String mokujiCopy = null;
		private Evernote evernote = new Evernote();
		
		public ResourceData.Status start(Context context, ApplicationData data, Data db )
		{
			final String CLASS = CLASS_NAME + "$MokujiModify";
			ResourceData.Status ret = ResourceData.Status.COMPLETE;
			try
			{
				// Depends on workinfo.guid naming the existing note. The downloaded content is the
				// base that modify edits.
				String content = evernote.loadContent( data, db.workinfo.guid );
				content = modify( content, data, db );	
				Logcat.log(TAG, CLASS_NAME, "start", "MokujiModify modify-result:" + content );
				// The copy is rebuilt only when the header or footer back link asks for it. It is
				// built from the links found in the already modified content, so it matches what
				// is posted.
				if( BackLink.isMokujiCopy( db.workinfo.backlink_headerID )
					|| BackLink.isMokujiCopy( db.workinfo.backlink_footerID ) ){
					
					//BackLink再Upの可能性を仮定してMokujiCopyを作っておく
					MokujiAnalyzer ana = new MokujiAnalyzer( content );
					StringBuilder strbuilder = new StringBuilder();
					GyotoMoji.Type type = GyotoMoji.Type.indexToType( db.workinfo.gyotoIndex );
					strbuilder.append( type.getUpperLetter( MOKUJI_TAG_ID ) );
					for( String str : ana.getLinkList() ){
						strbuilder.append( type.getListStart() );
						strbuilder.append( str );
						strbuilder.append( type.getListEnd() );
					}
					strbuilder.append( type.getLowerLetter() );
					mokujiCopy = strbuilder.toString();
				}
				evernote.postMokuji(context, content, data, db );
				mokuji_status = WorkDraftTableHelper.MOKUJI_STATUS.MOKUJI_CREATED;
				next_type = BaseTask.NextTaskType.NEXT;
			}
			catch( IllegalArgumentException e )
			{
				Logcat.stackTrace( TAG, CLASS, "start", "IllegalArgumentException", e );
				ret = ResourceData.Status.FAILED;
				exp_type = BaseTask.ExceptionType.FATAL_EXP;
				next_type = BaseTask.NextTaskType.NEXT;
			}
			catch ( TTransportException e )
			{
				Logcat.stackTrace( TAG, CLASS, "start", "TTransportException", e );
				exp_type = BaseTask.ExceptionType.TRANS_EXP;
				ret = ResourceData.Status.FAILED;
			}
			catch ( EDAMUserException e )
			{
				Logcat.stackTrace( TAG, CLASS, "start", "EDAMUserException", e );
				if( ENAuth.isAuthExpired( e.getErrorCode() ) )
				{
					data.enauth.logout( context );
					ret = ResourceData.Status.AUTHEXPIRED;
					exp_type = BaseTask.ExceptionType.AUTHEXPIRED;
				}
				else
				{
					ret = ResourceData.Status.FAILED;
					exp_type = BaseTask.ExceptionType.SYS_EXP;
				}
			}
			catch ( EDAMNotFoundException e )
			{
				Logcat.stackTrace( TAG, CLASS, "start", "EDAMNotFoundException", e );
				ret = ResourceData.Status.FAILED;
			}
            catch ( EDAMSystemException e )
            {
            	Logcat.stackTrace( TAG, CLASS, "start", "EDAMSystemException", e );
            	if( ENAuth.isRateLimitReached( e.getErrorCode() ) )
            	{
            		exp_type = BaseTask.ExceptionType.RATE_LIMIT_EXP;
            		ret = ResourceData.Status.RATE_LIMIT_REACHED;
            	}
            	else
            	{
            		exp_type = BaseTask.ExceptionType.SYS_EXP;
            		ret = ResourceData.Status.FAILED;
            	}
            }
			catch (TException e) 
			{
				Logcat.stackTrace( TAG, CLASS, "start", "TException", e );
				exp_type = BaseTask.ExceptionType.TRANS_EXP;
				ret = ResourceData.Status.FAILED;
            }
			return ret;
		}
		
		/**
		 * Returns null when there are no added notes. Otherwise only INSERT entries are kept, in
		 * list order, so positions in mokujiTarget line up with positions in the note's list.
		 */
		public String modify( String content, ApplicationData data, Data db )
		{
			String ret = null;
			
			if( db.add_note == null 
					|| db.add_note.size() == 0 )
			{
			}
			else
			{
				GyotoMoji.Type type = GyotoMoji.Type.indexToType( db.workinfo.gyotoIndex );
				List<WorkAddedNoteHelper.ColumnData> mokujiTarget
				           = new ArrayList<WorkAddedNoteHelper.ColumnData>();
				for( WorkAddedNoteHelper.ColumnData d : db.add_note ){
					if( WorkAddedNoteHelper.Action.INSERT == d.action ){
						mokujiTarget.add( d );
					}
				}
				ret = modifyDetail( content, data, mokujiTarget, type );
			}
			
			return ret;
		}
		
		/**
		 * With no list in the note, a whole new list is inserted at the top. Otherwise tags and
		 * links are rewritten in place, and the tail is grown or cut to match. For example, 3
		 * targets against 2 existing entries inserts only target 2. 1 target against 3 existing
		 * calls deleteLink(1) and then deleteLink(2).
		 */
		public String modifyDetail( String content
				                   ,ApplicationData data
				                   ,List<WorkAddedNoteHelper.ColumnData> add_note
				                   ,GyotoMoji.Type type ){
			//load original-mokuji
			//i.e. : [ type1(mokuji-tag), type2(list-tag), type3(linkStart) ]
			MokujiAnalyzer ana = new MokujiAnalyzer( content );
			int elementsSize = ana.size();
			Logcat.log(TAG, CLASS_NAME, "modifyDetail", "elementsSize:" + elementsSize  );
			if( elementsSize == 0 ){
				//目次が存在しない場合
				StringBuilder strbuilder = new StringBuilder();
				strbuilder.append( type.getUpperLetter( MOKUJI_TAG_ID ) );
				List<String> linklist = createInsertList( data, add_note, type, elementsSize );
				for( String str : linklist )
				{
					strbuilder.append( str );
				}
				strbuilder.append( type.getLowerLetter() );
				// Passing elementsSize 0 to createInsertList means every target becomes a list
				// item.
				ana.insertHtmlToTopElement( strbuilder.toString()  );
				
				
			}else{
				//ASSUMPTION : ana.size() > 0
				
				//if gyoto-type was modified, change tag-name
				//i.e. : [ [type1(ul), type2(li), type3(linkStart)] ]
				ana.changeTag( type.getParentTag(), type.getChildTag() );
				
				
				//if title was modified
				List<MokujiAnalyzer.Data> replacement
				                    = new ArrayList<MokujiAnalyzer.Data>();
				for( WorkAddedNoteHelper.ColumnData d : add_note ){
					StringBuilder strbuilder = new StringBuilder();
					attachLinkURL( data, strbuilder, d.guid );
					replacement.add( createReplacement( strbuilder.toString(), d.name ) );
				}
				// One replacement per target, by position, so renamed titles or changed links
				// replace the old ones.
				ana.replaceLink( replacement );
				
				//if links were deleted
				//or inserted
				if( add_note.size() != elementsSize ){
					if( add_note.size() > elementsSize ){
						
						ana.insertHtml( createInsertList( data, add_note, type, elementsSize ) );
						
					}else if( add_note.size() < elementsSize ){
						
						for( int index = add_note.size(); index < elementsSize; index++ )
						{
							ana.deleteLink( index );
						}
						
					}
				}
			}
			
			return ana.toString();
		}
		
		/**
		 * Pairs a link URL with its title in the form replaceLink takes.
		 */
		private MokujiAnalyzer.Data createReplacement( String link, String title ){
			MokujiAnalyzer.Data replacement = new MokujiAnalyzer.Data();
			replacement.link = link;
			replacement.title = title;
			return replacement;
		}
		/**
		 * Builds item markup only for targets from elementsSize onward, the ones the existing list
		 * does not yet cover. The items use the same link markup as MokujiCreate.
		 */
		private List<String> createInsertList( ApplicationData data
				                                    ,List<WorkAddedNoteHelper.ColumnData> add_note
				                                    ,GyotoMoji.Type type
				                                    ,int elementsSize ){
			List<String> htmlList = new ArrayList<String>();
			for( int index = elementsSize; index < add_note.size() ; index++ ){
				WorkAddedNoteHelper.ColumnData d = add_note.get( index );
				StringBuilder strbuilder = new StringBuilder();
				strbuilder.append( type.getListStart() );
				strbuilder.append("<a style=\"color:#69aa35;\" href=\""); //color green
				attachLinkURL( data, strbuilder, d.guid );
				strbuilder.append("\" >");
				strbuilder.append( d.name );
				strbuilder.append("</a>");
				strbuilder.append( type.getListEnd() );
				htmlList.add( strbuilder.toString() );
			}
			return htmlList;
		}
		
		/**
		 * Routed through an overridable method so a subclass can supply different link URLs.
		 */
		protected void attachLinkURL( ApplicationData data, StringBuilder strbuilder, String note_guid )
		{
			data.user.attachLinkURL( strbuilder, note_guid );
		}
		
		
		/**
		 * Prints the content to standard output and returns the link data the analyzer extracts
		 * from it.
		 */
		public List<MokujiAnalyzer.Data> analyize( String content )
		{
			System.out.println( "content:" + content );
			MokujiAnalyzer ana = new MokujiAnalyzer( content );
			return ana.analyzeLinkList();
		}
		

		/**
		 * Same mapping as MokujiCreate.getSleepTime: transport and system errors get their retry
		 * waits, and every other type keeps DEFAULT_SLEEP.
		 */
		public int getSleepTime(){
			int sleep_time = DEFAULT_SLEEP;
			switch( exp_type ){
			case RATE_LIMIT_EXP:
			case NON:
			case FATAL_EXP:
			case AUTHEXPIRED:
				break;
			case TRANS_EXP:
				sleep_time = RETRY_WAIT_TRANS_EXCEPTION;
				break;
			case SYS_EXP:
				sleep_time = RETRY_WAIT_SYS_EXCEPTION;
				break;
			}
			return sleep_time;
		}
		
		public WorkDraftTableHelper.MOKUJI_STATUS getMokujiStatus(){
			return mokuji_status;
		}
		
		public String getMokujiCopy(){
			return mokujiCopy;
		}
		
		public BaseTask.ExceptionType getExpType(){
			return exp_type;
		}
		
		public BaseTask.NextTaskType getNextType()
		{
			return next_type;
		}
	}

	/**
	 * Queues the status write for one draft row, identified by update_key, together with the note
	 * guid the row should now hold.
	 */
	static void updateMokujiStatus( Context context
								   ,ApplicationData data
								   ,String update_key
								   ,String guid
								   ,WorkDraftTableHelper.MOKUJI_STATUS status )
	{
		MokujiStatusAction up_action = new MokujiStatusAction();
		up_action.update_key = update_key;
		up_action.guid = guid;
		up_action.status = status;
		BrowseQuuingService.start( context, data, up_action );
	}
	
}
