/*
 * Wraps one note fetched from the note store. load pulls a note by guid into current_note, and the
 * getters read from that held note. Both update overloads change the same held object in place and
 * send it back with updateNote, so a successful load must come before either update. createNewNote
 * does not use the held note; it builds a fresh Note and returns the guid the server gives it.
 * Every call asks the given Session for a new NoteStore.Client, and load returns false when the
 * session yields no client.
 */
package net.zalreria.takenoko.dao.evernote;

import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Note;
import com.evernote.thrift.TException;
import com.evernote.thrift.transport.TTransportException;

import java.util.List;

import net.zalreria.takenoko.util.Logcat;

public class NoteAPI {
    /**
     * 固有
     */
    private static final String TAG = "net.zalreria.takenoko.dao.evernote";
    private static final String CLASS_NAME = "NoteAPI";
    /**********************************************************************
     * data
     */
    private Note current_note = null;/* 現在のNOTE */

    /**
     * NOTEをロードする
     */
    public boolean load(Session evernote, String guid, boolean isWithResourceData)
            throws IllegalArgumentException, ENNoteGuidNullException, TTransportException, EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
        // Cleared before anything else, so a load that fails or throws leaves no note from an
        // earlier guid behind.
        current_note = null;
        Logcat.log(TAG, CLASS_NAME, "load", "guid:" + guid);

        // The session is checked before the guid, so if both are null the caller gets
        // IllegalArgumentException rather than ENNoteGuidNullException.
        if (evernote == null) { throw new IllegalArgumentException("Invalid Parameter:session is null"); }
        if (guid == null) { throw new ENNoteGuidNullException("Invalid Parameter:guid is null"); }

        NoteStore.Client note_store = evernote.createNoteStoreClient();
        if (note_store != null) {
            // ノートを取得
            current_note = note_store.getNote(evernote.getAuthToken(), guid,
                    true/*withContent*/, isWithResourceData/*withResourcesData*/, false, false);
        }

        // True only when the store call returned a note.
        return isNoteAvalable();
    }

    /**
     * ノートが存在しているか確認
     */
    public boolean isNoteAvalable() {
        return (current_note != null);
    }

    /**
     * ノートのコンテント
     * @return コンテント
     */
    public String getContent() {
        // Returns null when nothing is loaded, instead of dereferencing the empty field.
        return isNoteAvalable() ? current_note.getContent() : null;
    }

    /**
     * ノート
     * @return ノート
     */
    public Note getNote() {
        return current_note;
    }

    /**
     * NOTEを更新する(コンテントだけ)
     */
    public void update(Session evernote, String content)
            throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException, TTransportException {

        NoteStore.Client note_store = evernote.createNoteStoreClient();
        if (note_store != null) {
            // The held note is changed before the server call, so if updateNote throws, getContent
            // still returns the new content locally.
            current_note.setContent(content);
            note_store.updateNote(evernote.getAuthToken(), current_note);
        }
    }

    /**
     * Overwrites the title, content and updated time on the held note. Notebook and tags are
     * replaced only when they are non-empty, so passing null, "" or an empty list keeps the note's
     * existing notebook and tags.
     */
    public void update(Session evernote, String name, String notebook_guid, List<String> tag_list, String content, long updated)
            throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException,TTransportException {
        NoteStore.Client note_store = evernote.createNoteStoreClient();
        // 更新する
        current_note.setTitle(name);
        current_note.setContent(content);
        current_note.setContentIsSet(true);
        if ((notebook_guid != null) && (notebook_guid.length() != 0)) {
            current_note.setNotebookGuid(notebook_guid);
            current_note.setNotebookGuidIsSet(true);
        }
        if ((tag_list != null) && (tag_list.size() != 0)) {
            current_note.setTagGuids(tag_list);
            current_note.setTagGuidsIsSet(true);
        }
        current_note.setUpdated(updated);
        note_store.updateNote(evernote.getAuthToken(), current_note);
    }

    /**
     * 新しいノートを作成
     * @param name title
     * @param notebook_guid guid_NOTEBOOK
     * @param tag_list list_guid_TAG(EX. "gfghj", "ghjhuy", ....)
     * @return 作成したNOTEのguid
     */
    public String createNewNote(Session evernote, String name, String notebook_guid, List<String> tag_list, String content)
            throws TTransportException, EDAMUserException, EDAMSystemException, TException, EDAMNotFoundException {
        NoteStore.Client note_store = evernote.createNoteStoreClient();

        Note note = new Note();
        note.setTitle(name);
        note.setContent(content);
        note.setContentIsSet(true);
        if ((notebook_guid != null) && (notebook_guid.length() != 0)) {
            note.setNotebookGuid(notebook_guid);
            note.setNotebookGuidIsSet(true);
        }
        if ((tag_list != null) && (tag_list.size() != 0)) {
            note.setTagGuids(tag_list);
            note.setTagGuidsIsSet(true);
        }
        // The guid comes from the note the server returns, since the local Note was built without
        // one.
        Note new_note = note_store.createNote(evernote.getAuthToken(), note);
        return new_note.getGuid();
    }
}
