/*
 * Updates back-links in the Evernote notes listed as added notes of
 * aapp_data.mokuji.current_working, one note per Uploader.execute call. Uploader builds a
 * BackLinkTarget for the current note, which loads the note through NoteAPI and either strips the
 * back-link or writes header and footer back-links, then records a note status and an exception
 * type. That status is queued to BrowseQuuingService as a NoteStatusAction and applied by
 * DBAccess.UpdateBackLinkResult to the database and to the in-memory note. Uploader then moves
 * current_working's cursor and sets isBackLinkAllUploading, and its next_type and exp_type tell
 * the task runner whether to run again and how long to wait.
 */
package net.zalreria.takenoko.model.bg;

import android.content.Context;

import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.thrift.TException;
import com.evernote.thrift.transport.TTransportException;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.dao.db.browse.WorkAddedNoteHelper;
import net.zalreria.takenoko.dao.db.browse.WorkDraftTableHelper;
import net.zalreria.takenoko.dao.evernote.ENNoteGuidNullException;
import net.zalreria.takenoko.dao.evernote.NoteAPI;
import net.zalreria.takenoko.model.BaseTask;
import net.zalreria.takenoko.model.ENAuth;
import net.zalreria.takenoko.model.ResourceData;
import net.zalreria.takenoko.service.BrowseQuuingService;
import net.zalreria.takenoko.util.Logcat;

public class BGInsertBackLink {
	private static final String TAG = "net.zalreria.takenoko.model.bg";
	private static final String CLASS_NAME = "BGInsertBackLink";
	
	/**
	 * Waits returned by getSleepTime. DEFAULT_SLEEP is used after success and for every exception
	 * type that has no wait of its own.
	 */
	public static final int DEFAULT_SLEEP = 200;
	public static final int RETRY_WAIT_TRANS_EXCEPTION = 3000;
	public static final int RETRY_WAIT_SYS_EXCEPTION = 5000;

	/**
	 * A ResourceData task that handles one added note per execute call. Its next_type and exp_type
	 * hold the outcome of the latest call for the getters below.
	 */
	public static class Uploader extends ResourceData {
		private static final String Name = CLASS_NAME + "-Uploader";
		private static final WorkDraftTableHelper.MOKUJI_STATUS MOKUJI_CREATED = WorkDraftTableHelper.MOKUJI_STATUS.MOKUJI_CREATED;
		
		private BaseTask.NextTaskType next_type = BaseTask.NextTaskType.RETRY;
		private BaseTask.ExceptionType exp_type = BaseTask.ExceptionType.NON;
		public Uploader() {
			super(Name);
		}

		@Override
		public BaseTask.NextTaskType getNextTaskType() {
			return next_type;
		}

		@Override
		public BaseTask.ExceptionType getExpType() {
			return exp_type;
		}
		
		/**
		 * For example, TRANS_EXP returns 3000 and SYS_EXP returns 5000. RATE_LIMIT_EXP,
		 * AUTHEXPIRED, FATAL_EXP and NON all fall to the default of 200.
		 */
		@Override
		public int getSleepTime(){
			int sleep_time = DEFAULT_SLEEP;
			switch(exp_type){
			case TRANS_EXP:
				sleep_time = RETRY_WAIT_TRANS_EXCEPTION;
				break;
			case SYS_EXP:
				sleep_time = RETRY_WAIT_SYS_EXCEPTION;
				break;
			default:
				break;
			}
			return sleep_time ;
		}

		@Override
		protected ResourceData.Status execute (Context con, ApplicationData aapp_data)
		{
			BGMokuji.Data current = aapp_data.mokuji.current_working;
			ResourceData.Status ret = ResourceData.Status.LOADING;
			// There is nothing to do when the work has no data, no guid, no current added note, or
			// a status other than MOKUJI_CREATED. In that case the call reports COMPLETE with NEXT
			// and leaves the cursor where it is.
			if(!current.isData || 
					(current.workinfo.guid == null) ||
					(current.isCurrentAddNote() == false) || 
					(MOKUJI_CREATED != current.workinfo.status)
			){
				ret = ResourceData.Status.COMPLETE;
				next_type = BaseTask.NextTaskType.NEXT;
			}else{
				// A fresh target is built on each call, so its status, next_type and exp_type
				// begin at their defaults every time.
				BackLinkTarget note = new BackLinkTarget(current); 
				if(note.isAvailable()){
					if(note.isDeleteBackLink()){
						Logcat.log(TAG, CLASS_NAME, "execute", "removeToEvernote");
						note.removeToEvernote(con, aapp_data, current.workinfo);
					}else{
						Logcat.log(TAG, CLASS_NAME, "execute", "insertToEvernote");
						note.insertToEvernote(con, aapp_data, current.workinfo);
					}
					// The status set by the remove or insert call is queued with the work's
					// update_key. UpdateBackLinkResult then persists it and copies it into
					// current_working.
					WorkAddedNoteHelper.ColumnData result = note.getTargetResult();
					
					NoteStatusAction db_action = new NoteStatusAction(DBAccess.UpdateBackLinkResult);
					db_action.guid   = result.guid;
					db_action.status = result.status;
					db_action.update_key = current.workinfo.update_key;
					BrowseQuuingService.start(con, aapp_data, db_action);
					
					next_type  = note.getNextType();
					exp_type   = note.getExpType();
					ret        = note.getStatus();
					Logcat.log(TAG, CLASS_NAME+"$Uploader", "execute", "exp_type:"+exp_type.name()+" staus:"+ret.name());
					// Transport, system, rate-limit and auth-expired failures keep the cursor on
					// this note, so the next run retries it, and they clear
					// isBackLinkAllUploading. next_type stays as the target set it: RETRY for
					// transport and system errors, NEXT for auth expiry.
					if(BaseTask.ExceptionType.NON != exp_type && BaseTask.ExceptionType.FATAL_EXP != exp_type){
						//リトライ
						current.isBackLinkAllUploading = false;
					}else{ 
						// Success and fatal failure both move on. On the last note the task ends
						// with NEXT, and the all-uploaded flag is set only if isAllInserted
						// agrees. Otherwise the cursor advances and RETRY makes the task run again
						// for the following note.
						if(current.isLastAddNote()){
							next_type = BaseTask.NextTaskType.NEXT;
							Logcat.log(TAG, CLASS_NAME+"$Uploader", "execute", "last note1! → NEXT");
							if(current.isAllInserted()){
								current.isBackLinkAllUploading = true;
							}
						}else{
							current.next();
							next_type = BaseTask.NextTaskType.RETRY;
							Logcat.log(TAG, CLASS_NAME+"$Uploader", "execute", "とりあえずinit retry");
						}
					}
					Logcat.log(TAG, CLASS_NAME+"$Uploader", "execute", "isBackLinkAllUploading:"+current.isBackLinkAllUploading);
				}else{
					// Notes already FINISH or NOT_AVAILABLE are skipped, and the loop continues to
					// the next note.
					current.next();
					next_type = BaseTask.NextTaskType.RETRY;
					exp_type  = BaseTask.ExceptionType.NON;
					ret       = ResourceData.Status.COMPLETE;
				}
			}
			return ret;
		}
	}
	
	/**
	 * Carries out the back-link edit for the note under current_working's cursor and keeps its
	 * outcome for the getters. If NoteAPI reports the note as not available and nothing throws,
	 * the defaults remain (COMPLETE, NEXT, NON) and the note status is left untouched.
	 */
	private static class BackLinkTarget{
		private BaseTask.NextTaskType next_type  = BaseTask.NextTaskType.NEXT;
		private BaseTask.ExceptionType exp_type  = BaseTask.ExceptionType.NON;
		private ResourceData.Status status = ResourceData.Status.COMPLETE;
		private BackLinkItem.Data backlink = new BackLinkItem.Data();
		
		/**
		 * Sets the neighbours of the target note. The first note gets only a next note, and only
		 * if one exists. The last gets only a previous note, and a middle note gets both. Any link
		 * not set keeps the BackLinkItem.Data default.
		 */
		BackLinkTarget(BGMokuji.Data working){
			backlink.workinfo = working.workinfo;
			backlink.target_note    = working.getCurrentAddNote();
			backlink.mokuji_copy    = working.mokuji_copy;
			if(working.isFirstAddNote()){
				if(working.isNextAddNote()){
					backlink.next_note = working.getNextAddNote();
				}
			}
			else if(working.isLastAddNote()){
				backlink.prev_note = working.getPrevAddNote();
			}
			else{
				backlink.prev_note = working.getPrevAddNote();
				backlink.next_note = working.getNextAddNote();
			}
		}
		
		/**
		 * Only FINISH and NOT_AVAILABLE are skipped, so a note left FAILED by an earlier run is
		 * attempted again.
		 */
		boolean isAvailable(){
			return !(WorkAddedNoteHelper.Status.FINISH == backlink.target_note.status ||
					 WorkAddedNoteHelper.Status.NOT_AVAILABLE == backlink.target_note.status
			);
		}
		
		boolean isDeleteBackLink(){
			Logcat.log(TAG, CLASS_NAME, "isDeleteBackLink", "action:"+backlink.target_note.action.name());
			return  WorkAddedNoteHelper.Action.DELETE == backlink.target_note.action;
		}
		
		/**
		 * Strips this app's back-link from the note body and writes the body back, marking the
		 * note FINISH. Only exp_type is reset here, because the other fields already hold their
		 * defaults on a new target.
		 */
		void removeToEvernote(Context con, ApplicationData app_data, WorkDraftTableHelper.ColumnData workinfo){
			exp_type  = BaseTask.ExceptionType.NON;
			backlink.user = app_data.user;
		    try{
				NoteAPI note_api = new NoteAPI();
				note_api.load(app_data.enauth, backlink.target_note.guid, false);
				if(note_api.isNoteAvalable()){
					String note_content = note_api.getContent();
					BackLinkItem linker = BackLink.createRemover(backlink);
					note_content = linker.removeNoteLinkerBackLink(note_content);
					note_api.update(app_data.enauth, note_content);
					backlink.target_note.status = WorkAddedNoteHelper.Status.FINISH;
				}
		    } catch (ENNoteGuidNullException e) {
				Logcat.stackTrace(TAG, CLASS_NAME+"$BackLinkTarget", "insertToEvernote", "ENNoteGuidNullException", e);
				backlink.target_note.status = WorkAddedNoteHelper.Status.NOT_AVAILABLE;
				exp_type = BaseTask.ExceptionType.FATAL_EXP;
				status      = ResourceData.Status.FAILED;
			} catch (IllegalArgumentException e) {
		    	Logcat.stackTrace(TAG, CLASS_NAME+"$BackLinkTarget", "insertToEvernote", "IllegalArgumentException", e);
				backlink.target_note.status = WorkAddedNoteHelper.Status.FAILED;
				exp_type = BaseTask.ExceptionType.FATAL_EXP;
				status      = ResourceData.Status.FAILED;
			} catch (TTransportException e) {
		    	Logcat.stackTrace(TAG, CLASS_NAME+"$BackLinkTarget", "insertToEvernote", "TTransportException", e);
				backlink.target_note.status = WorkAddedNoteHelper.Status.FAILED;
				next_type = BaseTask.NextTaskType.RETRY;
				exp_type        = BaseTask.ExceptionType.TRANS_EXP;
				status = ResourceData.Status.FAILED;
			} catch (EDAMUserException e) {
		    	Logcat.stackTrace(TAG, CLASS_NAME+"$BackLinkTarget", "insertToEvernote", "EDAMUserException", e);
				backlink.target_note.status = WorkAddedNoteHelper.Status.FAILED;
				next_type = BaseTask.NextTaskType.NEXT;
				// An expired auth logs the user out and returns AUTHEXPIRED. Any other user error
				// is treated as a system error. Both keep next_type NEXT, so Uploader ends the
				// task and leaves the cursor on this note.
				if(ENAuth.isAuthExpired(e.getErrorCode())){
					app_data.enauth.logout(con);
					status      = ResourceData.Status.AUTHEXPIRED;
					exp_type        = BaseTask.ExceptionType.AUTHEXPIRED;
				}else{
					status      = ResourceData.Status.FAILED;
					exp_type        = BaseTask.ExceptionType.SYS_EXP;
				}
			} catch (EDAMSystemException e) {
		    	Logcat.stackTrace(TAG, CLASS_NAME+"$BackLinkTarget", "insertToEvernote", "EDAMSystemException", e);
				backlink.target_note.status = WorkAddedNoteHelper.Status.FAILED;
				// A rate-limit code yields RATE_LIMIT_REACHED, which gets only the default wait.
				// Any other system error gets the longer SYS_EXP wait. Both retry the same note.
				if(ENAuth.isRateLimitReached(e.getErrorCode())){
					status = ResourceData.Status.RATE_LIMIT_REACHED;
		    		exp_type        = BaseTask.ExceptionType.RATE_LIMIT_EXP;
				}else{
					status = ResourceData.Status.FAILED;
		    		exp_type        = BaseTask.ExceptionType.SYS_EXP;
				}
				next_type = BaseTask.NextTaskType.RETRY;
			} catch (EDAMNotFoundException e) {
		    	Logcat.stackTrace(TAG, CLASS_NAME+"$BackLinkTarget", "insertToEvernote", "EDAMNotFoundException", e);
				backlink.target_note.status = WorkAddedNoteHelper.Status.FAILED;
				exp_type        = BaseTask.ExceptionType.FATAL_EXP;
				status      = ResourceData.Status.FAILED;
			} catch (TException e) {
		    	Logcat.stackTrace(TAG, CLASS_NAME+"$BackLinkTarget", "insertToEvernote", "TException", e);
				backlink.target_note.status = WorkAddedNoteHelper.Status.FAILED;
				next_type = BaseTask.NextTaskType.RETRY;
				exp_type        = BaseTask.ExceptionType.TRANS_EXP;
				status = ResourceData.Status.FAILED;
			}
		}
		
		/**
		 * Handles the header and the footer separately from the work's two back-link IDs. A "none"
		 * ID strips any existing back-link at that position. Otherwise the item made by
		 * BackLink.create inserts one, and a null item leaves that part of the content unchanged.
		 * The note is updated and marked FINISH only after both steps.
		 */
		void insertToEvernote(Context con, ApplicationData app_data, WorkDraftTableHelper.ColumnData workinfo){
			exp_type  = BaseTask.ExceptionType.NON;
			backlink.user = app_data.user;
		    try{
				NoteAPI note_api = new NoteAPI();
				note_api.load(app_data.enauth, backlink.target_note.guid, false);
				if(note_api.isNoteAvalable()){
					String note_content = note_api.getContent();
					if(BackLink.isNon(workinfo.backlink_headerID)){
						BackLinkItem  backlink_non = BackLink.createNone(backlink);
						note_content = backlink_non.removeHeaderBackLink(note_content);
					}else{
						BackLinkItem  tmp_backlink = BackLink.create(workinfo.backlink_headerID, backlink);
						if(tmp_backlink != null){
							note_content = tmp_backlink.insertHeader(con, note_content);
						}
					}
					if(BackLink.isNon(workinfo.backlink_footerID)){
						BackLinkItem  backlink_non = BackLink.createNone(backlink);
						note_content = backlink_non.removeFooterBackLink(note_content);
					}else{
						BackLinkItem  tmp_backlink = BackLink.create(workinfo.backlink_footerID, backlink);
						if(tmp_backlink != null){
							note_content = tmp_backlink.insertFooter(con, note_content);
						}
					}
					Logcat.log(TAG, CLASS_NAME+"$BackLinkTarget", "insertToEvernote", "before update content:"+note_content);
					note_api.update(app_data.enauth, note_content);
					backlink.target_note.status = WorkAddedNoteHelper.Status.FINISH;
				}
		    } catch (ENNoteGuidNullException e) {
				Logcat.stackTrace(TAG, CLASS_NAME+"$BackLinkTarget", "insertToEvernote", "ENNoteGuidNullException", e);
				backlink.target_note.status = WorkAddedNoteHelper.Status.NOT_AVAILABLE;
				exp_type = BaseTask.ExceptionType.FATAL_EXP;
				status      = ResourceData.Status.FAILED;
			} catch (IllegalArgumentException e) {
		    	Logcat.stackTrace(TAG, CLASS_NAME+"$BackLinkTarget", "insertToEvernote", "IllegalArgumentException", e);
				backlink.target_note.status = WorkAddedNoteHelper.Status.FAILED;
				exp_type = BaseTask.ExceptionType.FATAL_EXP;
				status      = ResourceData.Status.FAILED;
			} catch (TTransportException e) {
		    	Logcat.stackTrace(TAG, CLASS_NAME+"$BackLinkTarget", "insertToEvernote", "TTransportException", e);
				backlink.target_note.status = WorkAddedNoteHelper.Status.FAILED;
				next_type = BaseTask.NextTaskType.RETRY;
				exp_type        = BaseTask.ExceptionType.TRANS_EXP;
				status = ResourceData.Status.FAILED;
			} catch (EDAMUserException e) {
		    	Logcat.stackTrace(TAG, CLASS_NAME+"$BackLinkTarget", "insertToEvernote", "EDAMUserException", e);
				backlink.target_note.status = WorkAddedNoteHelper.Status.FAILED;
				next_type = BaseTask.NextTaskType.NEXT;
				if(ENAuth.isAuthExpired(e.getErrorCode())){
					app_data.enauth.logout(con);
					status      = ResourceData.Status.AUTHEXPIRED;
					exp_type        = BaseTask.ExceptionType.AUTHEXPIRED;
				}else{
					status      = ResourceData.Status.FAILED;
					exp_type        = BaseTask.ExceptionType.SYS_EXP;
				}
			} catch (EDAMSystemException e) {
		    	Logcat.stackTrace(TAG, CLASS_NAME+"$BackLinkTarget", "insertToEvernote", "EDAMSystemException", e);
				backlink.target_note.status = WorkAddedNoteHelper.Status.FAILED;
				if(ENAuth.isRateLimitReached(e.getErrorCode())){
					status = ResourceData.Status.RATE_LIMIT_REACHED;
		    		exp_type        = BaseTask.ExceptionType.RATE_LIMIT_EXP;
				}else{
					status = ResourceData.Status.FAILED;
		    		exp_type        = BaseTask.ExceptionType.SYS_EXP;
				}
				next_type = BaseTask.NextTaskType.RETRY;
			} catch (EDAMNotFoundException e) {
		    	Logcat.stackTrace(TAG, CLASS_NAME+"$BackLinkTarget", "insertToEvernote", "EDAMNotFoundException", e);
				backlink.target_note.status = WorkAddedNoteHelper.Status.FAILED;
				exp_type        = BaseTask.ExceptionType.FATAL_EXP;
				status      = ResourceData.Status.FAILED;
			} catch (TException e) {
		    	Logcat.stackTrace(TAG, CLASS_NAME+"$BackLinkTarget", "insertToEvernote", "TException", e);
				backlink.target_note.status = WorkAddedNoteHelper.Status.FAILED;
				next_type = BaseTask.NextTaskType.RETRY;
				exp_type        = BaseTask.ExceptionType.TRANS_EXP;
				status = ResourceData.Status.FAILED;
			}
		}
		/**
		 * Returns the target_note object itself, carrying the status set by the last remove or
		 * insert call.
		 */
		public WorkAddedNoteHelper.ColumnData getTargetResult(){
			return backlink.target_note;
		}
		
		public ResourceData.Status getStatus(){
			return status;
		}
		
		public BaseTask.ExceptionType getExpType() {
			return exp_type;
		}

		public BaseTask.NextTaskType getNextType() {
			return next_type;
		}
	}

	/**
	 * Queue message carrying one note's outcome. update_key and guid select the row, and status is
	 * the value to store. Instances go through BrowseQuuingService, which is why the class has a
	 * serialVersionUID.
	 */
	private static class NoteStatusAction extends BrowseQuuingService.Action
	{
		private static final long serialVersionUID = 6203177063865067159L;

		public String update_key;
		public String guid;
		public WorkAddedNoteHelper.Status status;

		public NoteStatusAction (DBAccess access)
		{
			super(access.name(),access);
		}
	}

	/**
	 * Each constant overrides execute for its own work and then calls the enum-level execute,
	 * which only logs completion.
	 */
	private enum DBAccess implements BrowseQuuingService.DBAccess {
		UpdateBackLinkResult {
			@Override
			public void execute(ApplicationData aapp_data, BrowseQuuingService.Action aaction) {
				NoteStatusAction up_action = (NoteStatusAction)aaction;
				WorkAddedNoteHelper workaddnote = new WorkAddedNoteHelper();
				// Writes the status to the WorkAddedNoteHelper table first, then mirrors it onto
				// current_working's current added note. A later BackLinkTarget built from
				// current_working therefore sees it in isAvailable.
				long ret = workaddnote.update(aapp_data.brose_db_helper, up_action.update_key, up_action.guid, up_action.status);
				aapp_data.mokuji.current_working.setCurrentAddNoteStatus(up_action.status);
				Logcat.log(TAG, CLASS_NAME+"$DBAccess$1", "execute", name()+" ret:"+ret);
				super.execute(aapp_data, aaction);
			}
		};

		@Override
		public void execute (ApplicationData aapp_data, BrowseQuuingService.Action aaction)
		{
			Logcat.log(TAG, CLASS_NAME+"$DBAccess", "execute", "complete:"+name());
		}
	}
}
