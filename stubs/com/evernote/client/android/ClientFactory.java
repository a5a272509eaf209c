/*
 * Stand-in for the note service's Android SDK (not the real library): makes clients of the
 * in-memory service (NoteService). It never refuses: calls made without a valid token are
 * answered by the service with EDAMUserException(AUTH_EXPIRED).
 */
package com.evernote.client.android;

import com.evernote.thrift.transport.TTransportException;

public class ClientFactory {
	ClientFactory() {
	}

	public AsyncNoteStoreClient createNoteStoreClient() throws TTransportException {
		return new AsyncNoteStoreClient(new NoteService.Notes());
	}

	public AsyncUserStoreClient createUserStoreClient() throws TTransportException {
		return new AsyncUserStoreClient(new NoteService.Users());
	}
}
