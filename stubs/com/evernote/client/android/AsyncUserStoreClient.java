/*
 * Stand-in for the note service's Android SDK (not the real library): hands out the in-memory
 * UserStore.Client of NoteService.
 */
package com.evernote.client.android;

import com.evernote.edam.userstore.UserStore;

public class AsyncUserStoreClient {
	private final UserStore.Client client;

	AsyncUserStoreClient(UserStore.Client client) {
		this.client = client;
	}

	public UserStore.Client getClient() {
		return client;
	}
}
