/*
 * Lists the account's tags and creates new ones, using a note store client obtained from the
 * session each time.
 */
package net.zalreria.takenoko.dao.evernote;

import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Tag;
import com.evernote.thrift.TException;
import com.evernote.thrift.transport.TTransportException;

import java.util.ArrayList;
import java.util.List;

public class TagAPI {
    public List<Tag> load(Session evernote) throws TTransportException, EDAMUserException, EDAMSystemException, TException {
        // Starts as an empty list, so callers get an empty list, not null, when the session yields
        // no client.
        List<Tag> list = new ArrayList<>();
        NoteStore.Client note_store = evernote.createNoteStoreClient();
        if (note_store != null) {
            // タグ一覧を取得
            list = note_store.listTags(evernote.getAuthToken());
        }
        return list;
    }
    public String createTag(Session evernote, String name)
            throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException, TTransportException {
        NoteStore.Client note_store = evernote.createNoteStoreClient();
        Tag tag = new Tag();
        tag.setName(name);
        tag.setNameIsSet(true);
        // The name is sent as given, with no check here for empty or duplicate names. The method
        // returns the guid that the server assigned to the new tag.
        Tag new_tag = note_store.createTag(evernote.getAuthToken(), tag);
        return new_tag.getGuid();
    }
}
