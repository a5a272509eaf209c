/*
 * Stand-in for the note service (not the real service): the plain data of the in-memory service
 * that NoteService answers from, shared by the whole process. Tests may put notebooks (with
 * stacks), tags and notes straight in here, and clear() empties it. Lock on NoteServiceStore.class
 * while the app may be calling the service.
 */
package com.evernote.client.android;

import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Tag;
import com.evernote.edam.type.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class NoteServiceStore {
	public static final List<Notebook> notebooks = new ArrayList<Notebook>();
	public static final List<Tag> tags = new ArrayList<Tag>();
	/** Whole notes, content and resources included. */
	public static final List<Note> notes = new ArrayList<Note>();
	/** The account's user; made with a default notebook at the first sign-in. */
	public static User user = null;
	/** The token the service accepts; any other token is answered with AUTH_EXPIRED. */
	public static String authToken = null;
	/**
	 * Errors (EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException) that the
	 * next calls answer with, one per call, before anything else.
	 */
	public static final Queue<Exception> errors = new ConcurrentLinkedQueue<Exception>();

	private NoteServiceStore() {
	}

	public static void clear() {
		synchronized (NoteServiceStore.class) {
			notebooks.clear();
			tags.clear();
			notes.clear();
			user = null;
			authToken = null;
			errors.clear();
		}
	}
}
