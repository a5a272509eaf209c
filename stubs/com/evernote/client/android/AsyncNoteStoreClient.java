/*
 * Stand-in for the note service's Android SDK (not the real library): hands out the in-memory
 * NoteStore.Client of NoteService.
 */
package com.evernote.client.android;

import com.evernote.edam.notestore.NoteStore;

public class AsyncNoteStoreClient {
	private final NoteStore.Client client;

	AsyncNoteStoreClient(NoteStore.Client client) {
		this.client = client;
	}

	public NoteStore.Client getClient() {
		return client;
	}
}
