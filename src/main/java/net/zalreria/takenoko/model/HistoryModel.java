/*
 * Keeps the signed-in user's in-memory list of notes that are still uploading, have failed or are
 * finished, rebuilt from the browse database. Each public request wraps one DBAccess constant in a
 * BrowseQuuingService.Action and hands it to the queuing service, which runs that constant's
 * execute with the ApplicationData. The execute bodies read and write data.history rather than
 * this, so the lists returned here reflect them only when this object is the instance held in
 * data.history. LOAD_HISTORY must run after the user data is loaded because it reads the user id;
 * requestData arranges that order. The constants that modify rows update memory only partly, so
 * callers reload to see the new state.
 */
package net.zalreria.takenoko.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.dao.db.browse.BrowseDBHelper;
import net.zalreria.takenoko.dao.db.browse.HistoryHelper;
import net.zalreria.takenoko.dao.db.browse.WorkAddedNoteHelper;
import net.zalreria.takenoko.dao.db.browse.WorkDraftTableHelper;
import net.zalreria.takenoko.model.list.ListDataSet;
import net.zalreria.takenoko.service.BaseQuuingService;
import net.zalreria.takenoko.service.BrowseQuuingService;
import net.zalreria.takenoko.util.Logcat;

public class HistoryModel {
    private static final String TAG = "net.zalreria.takenoko.model";
    private static final String CLASS_NAME = "HistoryModel";

    /**
     * Callback for the queued database work, passed on through startOtherThreadDBService.
     */
    public interface Listener {
        void onFinished();
    }
    /**
     * Filled by LOAD_HISTORY: working-draft entries first, in load order, then finished history
     * entries.
     */
    private List<Data> dataset = new ArrayList<Data>();
    /**
     * Failed drafts keyed by their update key, so getFailedData and DESTROY_WORKING can look one
     * up by the same key shown in Data.keyUpDated.
     */
    private ListDataSet<FailedData> failedset = new ListDataSet<FailedData>();
    /**
     * Reset to false at the start of every load, and set when any draft is still uploading or has
     * failed; DESTROY_WORKING does not clear it.
     */
    private boolean isNotFinished = false;

    public FailedData getFailedData(String keyUpDated) {
        return failedset.get(keyUpDated);
    }
    public boolean isExistFailed() {
        return failedset.size() > 0;
    }
    public boolean isNotCompleted() {
        return isNotFinished;
    }

    /**
     * Returns the live list, not a copy; a later LOAD_HISTORY clears and refills this same object,
     * so a held reference sees the change.
     */
    public List<Data> getList() {
        return dataset;
    }

    /**
     * Each constant is one queued database job; the shared execute at the end only logs, and every
     * constant calls it after its own work.
     */
    private enum DBAccess implements BrowseQuuingService.DBAccess {
        LOAD_HISTORY() {
            @Override
            public void execute(ApplicationData data, BrowseQuuingService.Action action) {
                // Needs user data already loaded, which requestData ensures before queueing this
                // job.
                String user_id = data.user.getUserData().userId_STR;
                // Clearing first keeps repeated loads from stacking duplicate entries and stale
                // failures.
                data.history.dataset.clear();
                data.history.failedset.clear();
                data.history.isNotFinished = false;

                final BrowseDBHelper helper = data.brose_db_helper;
                final WorkDraftTableHelper workdraft = new WorkDraftTableHelper();
                final List<WorkDraftTableHelper.ColumnData> list = workdraft.load(helper, user_id);
                for(final WorkDraftTableHelper.ColumnData col : list){

                    Data d = new Data();
                    d.noteGuid = col.guid;
                    d.noteName = col.name;
                    d.keyUpDated = col.update_key;

                    Logcat.log(TAG, CLASS_NAME, "execute", "WorkDraftTableHelper"
                            +" name:"+d.noteName
                            +" d.noteGuid:"+d.noteGuid
                            +" d.keyUpDated:"+d.keyUpDated
                            +" col.userID:"+col.userID
                            +" col.status:"+col.status.name()
                    );

                    // NOT_YET, RETRY and MOKUJI_CREATED count as still uploading; FINISH and
                    // MOVED_TO_HISTORY count as complete; any other status is a failure whose
                    // added-note rows are loaded into a FailedData for that key.
                    switch(col.status){
                        case NOT_YET:
                        case RETRY:
                        case MOKUJI_CREATED:
                            d.uploading();
                            data.history.isNotFinished = true;
                            break;
                        case FINISH:
                        case MOVED_TO_HISTORY:
                            d.complete();
                            break;

                        default:
                            data.history.isNotFinished = true;
                            d.failed();
                            FailedData failed = new FailedData();
                            failed.setMokujiColumn(col);
                            final WorkAddedNoteHelper addednote = new WorkAddedNoteHelper();
                            failed.addednote = addednote.load(helper, col.update_key);
                            data.history.failedset.put(failed.keyUpDated, failed);
                            break;
                    }
                    data.history.dataset.add(d);
                }

                // Second pass over the draft entries only, since history rows are appended later;
                // just the COMPLETE ones are checked, so a finished draft with a failed added note
                // is still caught.
                final WorkAddedNoteHelper addednote = new WorkAddedNoteHelper();
                for(final Data d:data.history.dataset){
                    Logcat.log(TAG, CLASS_NAME+"$DBAccess$1", "execute",
                                    "d:" + d.state.name()
                                 );
                    if(WorkState.UPLOADING != d.state){
                        if(WorkState.FAILED != d.state){
                            final List<WorkAddedNoteHelper.ColumnData> addnotelist = addednote.load(helper, d.keyUpDated);

                            for(WorkAddedNoteHelper.ColumnData col:addnotelist){
                                Logcat.log(TAG, CLASS_NAME+"$DBAccess$1", "execute",
                                        "col status:" + col.status.name()
                                );
                                // The first FAILED row is enough: for rows with statuses A,
                                // FAILED, B the entry turns FAILED on the second row, one
                                // FailedData is stored with all three rows, and the loop stops.
                                if(WorkAddedNoteHelper.Status.FAILED == col.status){
                                    d.failed();
                                    data.history.isNotFinished = true;
                                    FailedData failed = new FailedData();
                                    failed.setMokujiColumn(d, user_id);
                                    failed.addednote = addnotelist;
                                    data.history.failedset.put(failed.keyUpDated, failed);
                                    break;
                                }
                            }
                        }
                    }
                }

                // History rows carry an updated value but no update key, and are always shown as
                // complete.
                final HistoryHelper history = new HistoryHelper();
                final List<HistoryHelper.ColumnData> history_list = history.load(helper, user_id);
                for(final HistoryHelper.ColumnData col : history_list){
                    Data d = new Data();
                    d.noteGuid = col.guid;
                    d.noteName = col.name;
                    d.updated = col.updated;
                    d.complete();

                    Logcat.log(TAG, CLASS_NAME, "execute",
                            "HistoryHelper"
                                    + " name:" + d.noteName
                    );
                    data.history.dataset.add(d);
                }
                Logcat.log(TAG, CLASS_NAME + "$DBAccess$1", "execute",
                                "HistoryHelper loaded data.history.datasetSize:" + data.history.dataset.size()
                );
                super.execute(data, action);
            }
        },
        DELETE_HISTORY() {
            @Override
            public void execute(ApplicationData data, BrowseQuuingService.Action action) {
                // The action must be an ActionHistoryData, as both requestDelete overloads build.
                String guid = ((ActionHistoryData)action).guid;

                final BrowseDBHelper helper = data.brose_db_helper;

                final HistoryHelper history = new HistoryHelper();
                long ret = history.delete(helper, guid);
                Logcat.log(TAG, CLASS_NAME + "$DBAccess$2", "execute",
                                name()
                                        + " guid:" + guid
                                        + " ret:" + ret
                );

                // Only the first in-memory entry with a matching guid is removed; entries without
                // a guid are skipped, and if none matches, remove_index stays -1 and the list is
                // left unchanged, whatever the database delete returned.
                int remove_index = -1;
                for(int i = 0; i < data.history.dataset.size(); i++){
                    Data d = data.history.dataset.get(i);
                    if(d.noteGuid == null)
                        continue;
                    if(d.noteGuid.equals(guid)){
                        remove_index = i;
                        break;
                    }
                }
                if(remove_index >= 0){
                    data.history.dataset.remove(remove_index);
                }
                super.execute(data, action);
            }
        },
        DESTROY_WORKING() {
            @Override
            public void execute(ApplicationData data, BrowseQuuingService.Action action) {
                // Deletes the draft row and its added-note rows for the key and drops the failure
                // record; the Data entry in dataset stays until the next load.
                String updateKey = ((ActionWorkingData)action).keyUpDated;

                final BrowseDBHelper helper = data.brose_db_helper;

                final WorkDraftTableHelper workdraft = new WorkDraftTableHelper();
                long ret = workdraft.delete(helper, updateKey);
                Logcat.log(TAG, CLASS_NAME + "$DBAccess$3", "execute",
                        name()
                                + " updateKey:" + updateKey
                                + " WorkDraftTableHelper delete ret:" + ret
                );

                final WorkAddedNoteHelper addednote = new WorkAddedNoteHelper();
                ret = addednote.delete(helper, updateKey);
                Logcat.log(TAG, CLASS_NAME + "$DBAccess$3", "execute",
                                name()
                                        + " updateKey:" + updateKey
                                        + " WorkAddedNoteHelper delete ret:" + ret
                );

                data.history.failedset.remove(updateKey);

                super.execute(data, action);
            }
        },
        RETRY_WORKING() {
            @Override
            public void execute(ApplicationData data, BrowseQuuingService.Action action) {
                String updateKey = ((ActionWorkingData)action).keyUpDated;

                final BrowseDBHelper helper = data.brose_db_helper;
                final WorkDraftTableHelper workdraft = new WorkDraftTableHelper();
                // A null guid means the draft's own note was never created, so the upload restarts
                // from NOT_YET; otherwise it resumes from MOKUJI_CREATED. Only the database row
                // changes here, not the in-memory lists.
                final String new_mokuji_guid = workdraft.loadGuid(helper, updateKey);
                WorkDraftTableHelper.MOKUJI_STATUS status;
                if(new_mokuji_guid == null){
                    status = WorkDraftTableHelper.MOKUJI_STATUS.NOT_YET;
                }else{
                    status = WorkDraftTableHelper.MOKUJI_STATUS.MOKUJI_CREATED;
                }
                long ret = workdraft.update(helper, updateKey, status);
                Logcat.log(TAG, CLASS_NAME + "$DBAccess$3", "execute",
                                name()
                                        + " updateKey:" + updateKey
                                        + " WorkDraftTableHelper upload "+status.name()
                                        + " ret:" + ret
                );

                super.execute(data, action);
            }
        }
        ;

        /**
         * Common tail of every job, reached through super.execute.
         */
        @Override
        public void execute(ApplicationData data, BrowseQuuingService.Action action) {
            Logcat.log(TAG, CLASS_NAME + "$DBAccess", "execute", "complete:" + name());
        }
    }

    /**
     * One row of the displayed list; state starts as UPLOADING until a load sets it.
     */
    public static class Data {
        /**
         * Set only for history rows; draft entries leave it at 0.
         */
        public long updated;
        public WorkState state = WorkState.UPLOADING;
        public String noteGuid = null;
        public String noteName = null;
        /**
         * Set only for draft entries, where it links the row to its added notes and to failedset.
         */
        public String keyUpDated = null;
        public void complete(){
            state = WorkState.COMPLETE;
        }
        public void uploading(){
            state = WorkState.UPLOADING;
        }
        public void failed(){
            state = WorkState.FAILED;
        }
    }
    /**
     * Details needed to show, retry or destroy one failed draft.
     */
    public static class FailedData {
        public WorkDraftTableHelper.MOKUJI_STATUS status;
        public String keyUpDated = null;
        public String noteGuid = null;
        public String noteName = null;
        public String userID = null;
        public List<WorkAddedNoteHelper.ColumnData> addednote = null;
        /**
         * Copies a draft row whose own status marks it failed, keeping that status.
         */
        public void setMokujiColumn(WorkDraftTableHelper.ColumnData col){
            keyUpDated = col.update_key;
            noteGuid = col.guid;
            noteName = col.name;
            status = col.status;
            userID = col.userID;
        }
        /**
         * Used for a finished draft whose added notes failed, so the status is set to FINISH and
         * the user id comes from the caller.
         */
        public void setMokujiColumn(Data data, String userID){
            keyUpDated = data.keyUpDated;
            noteGuid = data.noteGuid;
            noteName = data.noteName;
            this.userID = userID;
            status = WorkDraftTableHelper.MOKUJI_STATUS.FINISH;
        }
    }
    public static enum WorkState {
        UPLOADING,
        FAILED,
        COMPLETE;
    }

    /**
     * Carries the guid for DELETE_HISTORY; the action is named after its constant.
     */
    private static class ActionHistoryData extends BrowseQuuingService.Action
    {
        private static final long serialVersionUID = 6499467040874775377L;
        String guid;
        public ActionHistoryData(DBAccess access) {
            super(access.name(), access);
        }
    }

    /**
     * Carries the draft update key for DESTROY_WORKING and RETRY_WORKING.
     */
    private static class ActionWorkingData extends BrowseQuuingService.Action
    {
        private static final long serialVersionUID = -1029080157319796214L;
        String keyUpDated;
        public ActionWorkingData(DBAccess access) {
            super(access.name(), access);
        }
    }

    /**
     * The user data request runs first, and LOAD_HISTORY is queued from its onLoad whatever status
     * it reports.
     */
    public void requestData(final Context context, final ApplicationData data, final Listener listener) {
        final DBAccess access = DBAccess.LOAD_HISTORY;
        final BrowseQuuingService.Action action = new BrowseQuuingService.Action(access.name(), access);
        Logcat.log(TAG, CLASS_NAME, "requestData");
        data.user.requestData(context, new BaseEN.Listener() {
            @Override
            public void onLoad(ResourceData.Status status) {
                startOtherThreadDBService(context, data, action, listener);
            }
        });
    }

    /**
     * No callback; uses BrowseQuuingService.start rather than startOtherThread, unlike the other
     * requests.
     */
    public void requestDelete(Context context, ApplicationData data, String guid){
        ActionHistoryData action = new ActionHistoryData(DBAccess.DELETE_HISTORY);
        action.guid = guid;
        BrowseQuuingService.start(context, data, action);
    }

    public void requestDelete(Context context, ApplicationData data, String guid, final Listener listener){
        ActionHistoryData action = new ActionHistoryData(DBAccess.DELETE_HISTORY);
        action.guid = guid;
        startOtherThreadDBService(context, data, action, listener);
    }

    /**
     * Routed through requestFailedMokuji, which builds the same kind of action that
     * requestRetryFailedMokuji builds inline.
     */
    public void requestDestroyFailedMokuji(Context context, ApplicationData data, String keyUpDated, final Listener listener) {
        requestFailedMokuji(context, data, keyUpDated, DBAccess.DESTROY_WORKING, listener);
    }

    public void requestRetryFailedMokuji(Context context, ApplicationData data, String keyUpDated, final Listener listener) {
        ActionWorkingData action = new ActionWorkingData(DBAccess.RETRY_WORKING);
        action.keyUpDated = keyUpDated;
        startOtherThreadDBService(context, data, action, listener);
    }

    private void requestFailedMokuji(Context context, ApplicationData data, String keyUpDated, DBAccess db_access, final Listener listener){
        ActionWorkingData action = new ActionWorkingData(db_access);
        action.keyUpDated = keyUpDated;
        startOtherThreadDBService(context, data, action, listener);
    }

    /**
     * Adapts this model's Listener to the queuing service's listener; listener is called without a
     * null check, so callers must pass one.
     */
    private void startOtherThreadDBService(final Context context, ApplicationData data, BrowseQuuingService.Action action, final Listener listener){
        BrowseQuuingService.startOtherThread(
                context,
                data,
                action,
                new BaseQuuingService.Listener() {
                    @Override
                    public void onFinished() {
                        listener.onFinished();
                    }
                }
        );
    }
}
