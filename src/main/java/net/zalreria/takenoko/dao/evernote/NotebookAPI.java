/*
 * Fetches every notebook of the signed-in account in one call through the session's note store
 * client. It returns an empty list rather than null when the session yields no client.
 */
package net.zalreria.takenoko.dao.evernote;

import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Notebook;
import com.evernote.thrift.TException;
import com.evernote.thrift.transport.TTransportException;

import java.util.ArrayList;
import java.util.List;

public class NotebookAPI {

    public List<Notebook> load(Session evernote) throws TTransportException, EDAMUserException, EDAMSystemException, TException {
        List<Notebook> list = new ArrayList<>();
        NoteStore.Client note_store = evernote.createNoteStoreClient();
        if (note_store != null) {
            // ノートブック一覧を取得
            list = note_store.listNotebooks(evernote.getAuthToken());
        }
        return list;
    }
}
