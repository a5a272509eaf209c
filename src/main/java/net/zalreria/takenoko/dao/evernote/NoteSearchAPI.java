/*
 * Pages through note metadata by keyword, notebook, notebook stack or tag, and fetches a single
 * note, its content or its search text by guid. setSort creates one NoteFilter lazily and then
 * reuses it. Each search rewrites the filter's criteria through the chosen MODE, while the sort
 * order and direction stay as setSort left them, so setSort must run before any search. search
 * resets the page counter and searchNext advances it; each page holds NOTE_LOAD_LIMIT entries.
 * Every remote call returns null when the session holds no EvernoteSession.
 */
package net.zalreria.takenoko.dao.evernote;

import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.notestore.NotesMetadataResultSpec;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteSortOrder;
import com.evernote.thrift.TException;
import com.evernote.thrift.transport.TTransportException;

import java.util.ArrayList;
import java.util.List;

import net.zalreria.takenoko.util.Logcat;
import net.zalreria.takenoko.util.UtilityValidation;

/**
 * note自体を取得する群
 */
public class NoteSearchAPI {
    /**
     * 固有
     */
    private static final String TAG = "net.zalreria.takenoko.dao.evernote";
    private static final String CLASS_NAME = "NoteSearchAPI";
    /**
     * Page size for findNotesMetadata and the step between page offsets: the third page starts at
     * offset 80.
     */
    public static final int NOTE_LOAD_LIMIT = 40;
    /**
     * Static, so all instances share it. It asks only for the title and the created and updated
     * times of each metadata entry.
     */
    private static NotesMetadataResultSpec resultSpec = new NotesMetadataResultSpec();
    static {
        resultSpec.setIncludeTitle(true);
        resultSpec.setIncludeCreated(true);
        resultSpec.setIncludeUpdated(true);
    }

    /**
     * Each constant first clears the other criteria and then writes its own, so a criterion from a
     * previous mode does not carry over into the next search.
     */
    public enum MODE {
        KEYWORD /*キーワードで絞り込み*/ {
            @Override
            void setFileter(NoteFilter filter, String search_key) {
                clear(filter);
                filter.setWordsIsSet(true);
                filter.setWords(search_key);
            }
        },
        NOTEBOOKS/*ノートブックで絞り込み*/ {
            @Override
            void setFileter(NoteFilter filter, String search_key) {
                clear(filter);
                filter.setNotebookGuidIsSet(true);
                filter.setNotebookGuid(search_key);
            }
        },
        NOTEBOOK_STACK/*ノートブックスタックで絞り込み*/ {
            @Override
            void setFileter(NoteFilter filter, String search_key) {
                // Uses the same words filter as KEYWORD, so search_key is matched as search words,
                // not as a guid.
                KEYWORD.setFileter(filter, search_key);
            }
        },
        TAGS/*タグで絞り込み*/ {
            @Override
            void setFileter(NoteFilter filter, String search_key) {
                clear(filter);
                // With a null key, the filter ends up with no criteria set at all.
                if (search_key != null) {
                    List<String> list_guid = new ArrayList<String>();
                    list_guid.add(search_key);
                    filter.setTagGuids(list_guid);
                    filter.setTagGuidsIsSet(true);
                }
            }
        },
        ;
        /**
         * Only marks the three fields as unset; the old values stay stored in the filter object.
         */
        void clear(NoteFilter filter) {
            filter.setWordsIsSet(false);
            filter.setNotebookGuidIsSet(false);
            filter.setTagGuidsIsSet(false);
        }
        abstract void setFileter(NoteFilter filter, String search_key);
    }

    private NoteFilter filter = null;
    /**
     * Zero-based page number of the last search. search resets it to 0, and searchNext increments
     * it before computing the offset.
     */
    private int mCurrentENnoteIndex = 0;

    /* 編集用のNoteFiterのフォーマットを確認する */
    public boolean isFileterUnFormat() {
        return (filter == null);
    }

    /**
     * Converts a stored integer into a MODE using the values() order.
     */
    public static MODE getInexToMode(int index) {
        return (MODE)UtilityValidation.getEnumMode(index, MODE.values());
    }

    public NotesMetadataList search(Session evernote, MODE mode, String search_key)
            throws TTransportException, EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
        mCurrentENnoteIndex = 0;
        return search(evernote, mode, search_key, 0/*page*/);
    }
    public NotesMetadataList searchNext(Session evernote, MODE mode, String search_key)
            throws TTransportException, EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
        mCurrentENnoteIndex ++;
        // The counter is incremented even if the call then fails. For example, after search, the
        // first searchNext requests offset 40 and the second requests offset 80.
        return search(evernote, mode, search_key, mCurrentENnoteIndex * NOTE_LOAD_LIMIT);
    }
    /**
     * index is a result offset, not a page number.
     */
    private NotesMetadataList search(Session evernote, MODE mode, String search_key, int index)
            throws TTransportException, EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
        boolean isses = evernote.isSession();
        Logcat.log(TAG, CLASS_NAME, "search", "mode:"+mode.name()+" search_key:"+search_key+" page:"+index+" isSession:"+isses);
        // 現在のソート順をログに出す
        int order = filter.getOrder();
        // Looks up the enum name that matches the stored integer order; this is only used for the
        // log line.
        for (NoteSortOrder o : NoteSortOrder.values()) {
            if (o.getValue() == order) {
                Logcat.log(TAG, CLASS_NAME, "search", "order:"+o.name()+" isAscending:" + filter.isAscending() );
                break;
            }
        }
        // Fileter
        NotesMetadataList list = null;
        if (isses == false) {
            list = null;
        } else {
            // The filter is changed only when a session exists, so a call without a session leaves
            // the previous criteria in place.
            mode.setFileter(filter, search_key);
            NoteStore.Client note_store = evernote.createNoteStoreClient();
            if (note_store != null) {
                // ノート一覧を取得
                list = note_store.findNotesMetadata(evernote.getAuthToken(), filter, index, NOTE_LOAD_LIMIT, resultSpec);
            }
        }
        return list;
    }

    public Note getSummary(Session evernote, String note_guid)
            throws TTransportException, EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
        Note note = null;
        boolean isses = evernote.isSession();
        Logcat.log(TAG, CLASS_NAME, "getSummary", "isSession:"+isses);
        if (isses == false) {
            note = null;
        } else {
            NoteStore.Client note_store = evernote.createNoteStoreClient();
            if (note_store != null) {
                // Requests content, but no resource data, recognition or alternate data.
                note = note_store.getNote(evernote.getAuthToken(), note_guid, true, false, false, false);
            }
        }
        return note;
    }
    public String getContent(Session evernote, String note_guid)
            throws TTransportException, EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
        String content = null;
        boolean isses = evernote.isSession();
        Logcat.log(TAG, CLASS_NAME, "getContent", "isSession:"+isses);
        if (isses == false) {
            content = null;
        } else {
            NoteStore.Client note_store = evernote.createNoteStoreClient();
            if (note_store != null) {
                content = note_store.getNoteContent(evernote.getAuthToken(), note_guid);
            }
        }
        return content;
    }
    public String getContentText(Session evernote, String note_guid)
            throws TTransportException, EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
        String content = null;
        boolean isses = evernote.isSession();
        Logcat.log(TAG, CLASS_NAME, "getContent", "isSession:"+isses);
        if (isses == false) {
            content = null;
        } else {
            NoteStore.Client note_store = evernote.createNoteStoreClient();
            if (note_store != null) {
                // Returns the note's text as search text, with the noteOnly and
                // tokenizeForIndexing flags both false.
                content = note_store.getNoteSearchText(evernote.getAuthToken(), note_guid, false, false);
            }
        }
        return content;
    }


    /* 表示ソート */
    public void setSort(NoteSortOrder order, boolean isAscending) {
        // format
        if (filter == null) {
            // Created on the first call only. Later calls change the sort on the same filter and
            // keep whatever criteria the last search wrote.
            filter = new NoteFilter();
            Logcat.log(TAG, CLASS_NAME, "setSort", "NoteFilter create!");
        }
        Logcat.log(TAG, CLASS_NAME, "setSort", "order:"+order.name()+" isAscending:" + isAscending + " order.getValue():" + order.getValue() );
        filter.setOrder(order.getValue());
        filter.setAscending(isAscending);
    }
}
