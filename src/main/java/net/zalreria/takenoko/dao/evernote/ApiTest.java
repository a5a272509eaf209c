/*
 * Thin wrappers over Evernote NoteStore calls. Each method creates a NoteStore client from the
 * Session and calls the API with the session's auth token only when a client was returned. Thrift
 * and EDAM exceptions are not caught and reach the caller.
 */
package net.zalreria.takenoko.dao.evernote;

import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Notebook;
import com.evernote.thrift.TException;
import com.evernote.thrift.transport.TTransportException;

import java.util.ArrayList;
import java.util.List;

public class ApiTest {

	public List<Notebook> listNotebooks(Session evernote) throws TTransportException, EDAMUserException, EDAMSystemException, TException{
		// When no client is created, the caller receives this empty list rather than null.
		List<Notebook> notebooks = new ArrayList<Notebook>();

		NoteStore.Client noteStore = evernote.createNoteStoreClient();
		if(noteStore != null) {
			String authToken = evernote.getAuthToken();
			notebooks = noteStore.listNotebooks(authToken);
		}

		return notebooks;
	}

	public String getNoteSearchText(Session evernote, String GUID, boolean noteOnly, boolean tokenizeForIndexing) throws TTransportException, EDAMUserException, EDAMSystemException, TException, EDAMNotFoundException{
		// Stays null when no client could be created.
		String retVal = null;

		NoteStore.Client noteStore = evernote.createNoteStoreClient();
		if(noteStore != null) {
			String authToken = evernote.getAuthToken();
			retVal = noteStore.getNoteSearchText(authToken, GUID, noteOnly, tokenizeForIndexing);
		}

		return retVal;
	}
}
