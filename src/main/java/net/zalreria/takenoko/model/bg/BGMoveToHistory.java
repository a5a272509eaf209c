/*
 * Moves a finished working draft into the history table in the background and decides whether
 * another task should follow. Move.execute reads the current working draft from ApplicationData
 * and, depending on its status, either calls data.move.requestMoveToHistory or rewrites the
 * draft's status through BGMokuji. requestMoveToHistory packs the draft keys into a MoveAction
 * bound to DBAccess.MoveToHistory and hands it to BrowseQuuingService. That constant's execute
 * inserts a history row, then deletes the tag, added-note and draft rows for the same updateKey.
 * ReactionController is a shared counter that lets reqestRecieveMoveReaction run one request at a
 * time until destory blocks it or init resets it.
 */
package net.zalreria.takenoko.model.bg;

import android.app.Activity;
import android.content.Context;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.dao.db.browse.HistoryHelper;
import net.zalreria.takenoko.dao.db.browse.WorkAddedNoteHelper;
import net.zalreria.takenoko.dao.db.browse.WorkDraftTableHelper;
import net.zalreria.takenoko.dao.db.browse.WorkTagHelper;
import net.zalreria.takenoko.model.BaseEN;
import net.zalreria.takenoko.model.BaseTask;
import net.zalreria.takenoko.model.ResourceData;
import net.zalreria.takenoko.model.TaskTable;
import net.zalreria.takenoko.service.BrowseQuuingService;
import net.zalreria.takenoko.util.AsyncTaskEx;
import net.zalreria.takenoko.util.Logcat;

public class BGMoveToHistory extends BaseEN {

    private static final String TAG = "net.zalreria.takenoko.model.bg";
    private static final String CLASS_NAME = "BGMoveToHistory";
    /**
     * Public so callers can reset or block it through init and destory; its counter is the only
     * gate on reqestRecieveMoveReaction.
     */
    public ReactionController reaction_controller = new ReactionController();

    public BGMoveToHistory() {
    }
    
    public void iniReactionController() {
        reaction_controller.init();
    }
    
    /**
     * Runs only when the counter is exactly 0; start raises it to 1, so a second call before
     * requestData reports is dropped without ever calling its listener. The wrapped listener
     * lowers the counter before forwarding the status, so the caller's callback may start the next
     * request.
     */
    public void reqestRecieveMoveReaction(final Activity act, final BaseEN.Listener listener) {
        if (reaction_controller.isAvalable()) {
            reaction_controller.start();
            Logcat.log(TAG, CLASS_NAME, "reqestMoveReaction");
            requestData(act, TaskTable.MOVE_TO_HISTORYDB, new BaseEN.Listener() {
                @Override
                public void onLoad(ResourceData.Status status) {
                    reaction_controller.end();
                    listener.onLoad(status);
                }                
            });
        }
    }

    /**
     * Runs the private overload on a background thread, then always reports COMPLETE from
     * onPostExecute; no other status is ever sent to the listener.
     */
    public void requestMoveToHistory(Context context, ApplicationData data, String updateKey, String guid, String name, String user_id, final BaseEN.Listener listener) {
        AsyncTaskEx<Void, Void, Void> task = new AsyncTaskEx<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                requestMoveToHistory(context, data, updateKey, guid, name, user_id);
                return super.doInBackground(params);
            }
            @Override
            protected void onPostExecute(Void result) {
                listener.onLoad(ResourceData.Status.COMPLETE);
            }
        };
        task.executeAsyncTask(new Void[]{});
    }
    
    /**
     * データを履歴テーブルに移す
     */
    private void requestMoveToHistory(Context context, ApplicationData data, String updateKey, String guid, String name, String user_id) {
        // The same key fills both fields: updateKey selects the work rows to delete, and updated
        // is the value stored in the history row.
        MoveAction up_action = new MoveAction();
        up_action.updateKey = updateKey;
        up_action.updated = updateKey;
        up_action.noteGuid = guid;
        up_action.noteName = name;
        up_action.user_id = user_id;        
        BrowseQuuingService.start(context, data, up_action);
    }
    
    /**
     * Each constant's override runs its own database work and then calls this base execute, which
     * only logs completion with the constant's name.
     */
    private enum DBAccess implements net.zalreria.takenoko.service.BrowseQuuingService.DBAccess {
        MoveToHistory {
            @Override
            public void execute(ApplicationData data, BrowseQuuingService.Action action) {
                MoveAction move_action = (MoveAction)action;
                HistoryHelper history = new HistoryHelper();
                // The insert result is only logged; the three deletes below run whatever it
                // returns, so the work rows go away even if no history row was written.
                long ret = history.insert(data.brose_db_helper,
                                                            move_action.noteGuid,
                                                            move_action.noteName,
                                                            move_action.updated,
                                                            move_action.user_id);
                Logcat.log(TAG, CLASS_NAME + "$DBAccess$1", "execute", name() + " ret:" + ret);
                // All three deletes use updateKey, clearing every work table entry that belongs to
                // the moved draft after it has been copied into history.
                WorkTagHelper taghelper = new WorkTagHelper();
                taghelper.delete(data.brose_db_helper, move_action.updateKey);
                WorkAddedNoteHelper addnote = new WorkAddedNoteHelper();
                addnote.delete(data.brose_db_helper, move_action.updateKey);
                WorkDraftTableHelper draft = new WorkDraftTableHelper();
                draft.delete(data.brose_db_helper, move_action.updateKey);
                super.execute(data, action);
            }
        };
            
        @Override
        public void execute(ApplicationData data, BrowseQuuingService.Action action) {
            Logcat.log(TAG, CLASS_NAME + "$DBAccess", "execute", "complete:" + name());
        }
    }
    
    /**
     * Task step that settles the current working draft. isLoaded always returns false, and
     * getNextTaskType reports whether another draft remains for the user.
     */
    public static class Move extends ResourceData {
        
        private static final String Name = "BGMoveToHistory-Move";
        /**
         * Starts as FINISH but is only reassigned after a non-null workinfo, so a null draft
         * returns COMPLETE and keeps whatever the previous run left here.
         */
        private BaseTask.NextTaskType next_type = BaseTask.NextTaskType.FINISH;
        private BaseTask.ExceptionType exp_type = BaseTask.ExceptionType.NON;
        
        public Move() {
            super(Name);    
        }
        @Override
        public boolean isLoaded(){
            return false;
        }

        @Override
        protected ResourceData.Status execute(Context context, ApplicationData data) {
            WorkDraftTableHelper.ColumnData workinfo = data.mokuji.current_working.workinfo;
            Logcat.logCheckNULL(TAG, "BGMoveToHistory$Move", "execute", workinfo, "workinfo");
            if (workinfo == null) {
                return ResourceData.Status.COMPLETE;
            }
            Logcat.log(TAG, "BGMoveToHistory$Move", "execute", "workinfo.status:" + workinfo.status.name());

            // MOKUJI_CREATED with all back links uploaded moves the data to history;
            // MOKUJI_CREATED otherwise marks the draft FINISH; RETRY becomes UPDATE_FAILED; any
            // other status is left untouched.
            if (WorkDraftTableHelper.MOKUJI_STATUS.MOKUJI_CREATED == workinfo.status) {
                Logcat.log(TAG, "BGMoveToHistory$Move", "execute", "isBackLinkAllUploading:" + data.mokuji.current_working.isBackLinkAllUploading);
                if (data.mokuji.current_working.isBackLinkAllUploading) {
                    Logcat.log(TAG, "BGMoveToHistory$Move", "execute", "MOKUJI_CREATED時 データを履歴テーブルへ移行");
                    data.move.requestMoveToHistory(context, data, workinfo.update_key, workinfo.guid, workinfo.name, workinfo.userID);
                } else {
                    Logcat.log(TAG, "BGMoveToHistory$Move", "execute", "MOKUJI_CREATED時 目次データのステータスをFINISHにアップデート");
                    BGMokuji.updateMokujiStatus(context, data, workinfo.update_key, workinfo.guid, WorkDraftTableHelper.MOKUJI_STATUS.FINISH);
                }
            } else if (WorkDraftTableHelper.MOKUJI_STATUS.RETRY == workinfo.status) {
                BGMokuji.updateMokujiStatus(context, data, workinfo.update_key, workinfo.guid, WorkDraftTableHelper.MOKUJI_STATUS.UPDATE_FAILED);
            }else {
                Logcat.log(TAG, "BGMoveToHistory$Move", "execute", "なにもしない");
            }

            // Checked after the status handling for every non-null draft, so the next task type
            // reflects whether another item exists for the same userID.
            if (BGMokuji.isNextExist(context, data, workinfo.userID)) {
                next_type = BaseTask.NextTaskType.NEXT;
            } else {
                next_type = BaseTask.NextTaskType.FINISH;
            }
            return ResourceData.Status.COMPLETE;
        }
        @Override
        public BaseTask.NextTaskType getNextTaskType() {
            return next_type;
        }
        @Override
        public int getSleepTime() {
            return 1000;
        }
        @Override
        public BaseTask.ExceptionType getExpType() {
            return exp_type;
        }
    }

    /**
     * Serializable carrier for the draft keys; the constructor binds it to DBAccess.MoveToHistory,
     * which is why that execute can cast the action back to MoveAction.
     */
    private static class MoveAction extends BrowseQuuingService.Action {

        private static final long serialVersionUID = 8403798858740408721L;
        
        private String updateKey = null;
        private String noteGuid = null;
        private String noteName = null;
        private String updated = null;
        private String user_id = null;
        
        public MoveAction() {
            super(DBAccess.MoveToHistory.name(), DBAccess.MoveToHistory);
        }
    }

    /**
     * Counter states: 0 means available, a positive value means a request is in flight, and a
     * negative value means destroyed. start and end are private but are called from the enclosing
     * class.
     */
    public static class ReactionController {
        
        private enum State {
            AVAILABLE(0)
            ,DESTORY(-1)
            ;     
            int value;
            private State(int value) {
                this.value = value;
            }
        }
        
        private int counter = State.AVAILABLE.value;
        
        public void init(){
            counter = State.AVAILABLE.value;
        }
        
        private void start() {
            counter++;
        }
        
        private void end() {
            counter--;
        }
        
        /**
         * Sets the counter to -1 so isAvalable stays false until init. If a request is in flight,
         * its end later lowers -1 to -2, which is still unavailable.
         */
        public void destory() {
            counter = State.DESTORY.value;
        }
        
        public boolean isAvalable() {
            return (counter == State.AVAILABLE.value);            
        }
        
    }

}
