/*
 * Stand-in for the note service itself (not the real service): NoteStore.Client and
 * UserStore.Client subclasses that answer the app's calls from the in-memory NoteServiceStore
 * instead of over the network. Only the calls the app makes are overridden.
 */
package com.evernote.client.android;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.notestore.NotesMetadataResultSpec;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteSortOrder;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.Tag;
import com.evernote.edam.type.User;
import com.evernote.edam.userstore.UserStore;
import com.evernote.thrift.TException;

import org.jsoup.Jsoup;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

final class NoteService {
	private static final Object LOCK = NoteServiceStore.class;

	private NoteService() {
	}

	/** The token becomes the one the service accepts; a new account gets its user and default notebook. */
	static void signIn(String token) {
		synchronized (LOCK) {
			NoteServiceStore.authToken = token;
			openAccount();
		}
	}

	private static void openAccount() {
		if (NoteServiceStore.user == null) {
			User user = new User();
			user.setId(1);
			user.setUsername("user1");
			user.setShardId("s1");
			user.setCreated(System.currentTimeMillis());
			NoteServiceStore.user = user;
		}
		if (findDefaultNotebook() == null) {
			Notebook nb = new Notebook();
			nb.setGuid(newGuid());
			nb.setName(NoteServiceStore.user.getUsername() + "のノートブック");
			nb.setDefaultNotebook(true);
			nb.setServiceCreated(System.currentTimeMillis());
			nb.setServiceUpdated(nb.getServiceCreated());
			NoteServiceStore.notebooks.add(nb);
		}
	}

	/** Answers a queued error first, then refuses any token but the signed-in one. */
	private static void enter(String token) throws EDAMUserException {
		Exception e = NoteServiceStore.errors.poll();
		if (e != null) {
			NoteService.<RuntimeException>raise(e);
		}
		if (NoteServiceStore.authToken == null || !NoteServiceStore.authToken.equals(token)) {
			throw new EDAMUserException(EDAMErrorCode.AUTH_EXPIRED);
		}
	}

	/** Throws a checked exception where the call's signature names it. */
	@SuppressWarnings("unchecked")
	private static <E extends Exception> void raise(Exception e) throws E {
		throw (E) e;
	}

	private static EDAMUserException userError(EDAMErrorCode code, String parameter) {
		EDAMUserException e = new EDAMUserException(code);
		e.setParameter(parameter);
		return e;
	}

	private static EDAMNotFoundException notFound(String identifier, String key) {
		EDAMNotFoundException e = new EDAMNotFoundException();
		e.setIdentifier(identifier);
		e.setKey(key);
		return e;
	}

	private static String newGuid() {
		return UUID.randomUUID().toString();
	}

	private static Notebook findNotebook(String guid) {
		for (Notebook nb : NoteServiceStore.notebooks) {
			if (nb.getGuid() != null && nb.getGuid().equals(guid)) return nb;
		}
		return null;
	}

	private static Notebook findDefaultNotebook() {
		for (Notebook nb : NoteServiceStore.notebooks) {
			if (nb.isDefaultNotebook()) return nb;
		}
		return null;
	}

	private static Tag findTag(String guid) {
		for (Tag t : NoteServiceStore.tags) {
			if (t.getGuid() != null && t.getGuid().equals(guid)) return t;
		}
		return null;
	}

	private static Note findNote(String guid) throws EDAMNotFoundException {
		for (Note n : NoteServiceStore.notes) {
			if (n.getGuid() != null && n.getGuid().equals(guid)) return n;
		}
		throw notFound("Note.guid", guid);
	}

	private static void checkNotebookAndTags(Note note) throws EDAMNotFoundException {
		if (note.isSetNotebookGuid() && findNotebook(note.getNotebookGuid()) == null) {
			throw notFound("Note.notebookGuid", note.getNotebookGuid());
		}
		if (note.isSetTagGuids()) {
			for (String guid : note.getTagGuids()) {
				if (findTag(guid) == null) throw notFound("Note.tagGuids", guid);
			}
		}
	}

	/** Title and the plain text of the content. */
	private static String searchText(Note n) {
		String title = (n.getTitle() == null) ? "" : n.getTitle();
		String text = (n.getContent() == null) ? "" : Jsoup.parse(n.getContent()).text();
		return title + "\n" + text;
	}

	private static byte[] md5(byte[] body) {
		try {
			return MessageDigest.getInstance("MD5").digest(body);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * One search term: stack:"name" / stack:name, a "quoted phrase" or a word, with a trailing *
	 * for a prefix.
	 */
	private static final class Term {
		String op;
		String text;
		boolean prefix;
	}

	private static List<Term> parse(String words) {
		List<Term> terms = new ArrayList<Term>();
		int i = 0;
		int len = words.length();
		while (i < len) {
			if (Character.isWhitespace(words.charAt(i))) {
				i++;
				continue;
			}
			StringBuilder sb = new StringBuilder();
			boolean quoted = false;
			boolean sawQuote = false;
			int colon = -1;
			for (; i < len && (quoted || !Character.isWhitespace(words.charAt(i))); i++) {
				char c = words.charAt(i);
				if (c == '"') {
					quoted = !quoted;
					sawQuote = true;
				} else {
					if (c == ':' && colon < 0 && !sawQuote) colon = sb.length();
					sb.append(c);
				}
			}
			Term t = new Term();
			t.text = sb.toString();
			// Only stack: is treated as an operator here; any other prefix such as tag: or
			// notebook: stays part of a plain word and is searched as text, unlike the service's
			// search grammar, which treats those as operators.
			if (colon > 0 && "stack".equalsIgnoreCase(t.text.substring(0, colon))) {
				t.op = "stack";
				t.text = t.text.substring(colon + 1);
			} else if (t.text.endsWith("*")) {
				t.prefix = true;
				t.text = t.text.substring(0, t.text.length() - 1);
			}
			if (t.text.length() > 0) terms.add(t);
		}
		return terms;
	}

	private static boolean matches(Note n, List<Term> terms) {
		String text = null;
		for (Term t : terms) {
			if (t.op != null) {
				Notebook nb = findNotebook(n.getNotebookGuid());
				if (nb == null || nb.getStack() == null || !nb.getStack().equalsIgnoreCase(t.text)) return false;
			} else {
				if (text == null) text = searchText(n).toLowerCase(Locale.ROOT);
				if (!containsWord(text, t.text.toLowerCase(Locale.ROOT), t.prefix)) return false;
			}
		}
		return true;
	}

	/** The word must start and end on word boundaries (the end need not with a prefix). */
	private static boolean containsWord(String text, String word, boolean prefix) {
		for (int i = text.indexOf(word); i >= 0; i = text.indexOf(word, i + 1)) {
			int end = i + word.length();
			boolean head = i == 0 || !isWordChar(text.charAt(i - 1)) || !isWordChar(word.charAt(0));
			boolean tail = prefix || end == text.length() || !isWordChar(text.charAt(end))
					|| !isWordChar(word.charAt(word.length() - 1));
			if (head && tail) return true;
		}
		return false;
	}

	/** Letters and digits of scripts written with spaces; CJK text has no word breaks, so any place there is a boundary. */
	private static boolean isWordChar(char c) {
		return c < 0x2E80 && Character.isLetterOrDigit(c);
	}

	private static Comparator<Note> comparator(NoteFilter filter) {
		final int order = filter.isSetOrder() ? filter.getOrder() : NoteSortOrder.CREATED.getValue();
		Comparator<Note> c = new Comparator<Note>() {
			@Override
			public int compare(Note a, Note b) {
				if (order == NoteSortOrder.TITLE.getValue()) {
					String ta = (a.getTitle() == null) ? "" : a.getTitle();
					String tb = (b.getTitle() == null) ? "" : b.getTitle();
					return String.CASE_INSENSITIVE_ORDER.compare(ta, tb);
				}
				if (order == NoteSortOrder.UPDATED.getValue()) return Long.compare(a.getUpdated(), b.getUpdated());
				// Any other order, such as RELEVANCE, falls back to creation time here, unlike the
				// service, which sorts by relevance.
				return Long.compare(a.getCreated(), b.getCreated());
			}
		};
		return filter.isAscending() ? c : Collections.reverseOrder(c);
	}

	/**
	 * Built with a null protocol: unlike the library's NoteStore.Client, which sends each call to
	 * the service over Thrift, the methods overridden here answer from NoteServiceStore under LOCK
	 * and return deep copies, so callers never hold the stored objects.
	 */
	static class Notes extends NoteStore.Client {
		Notes() {
			super(null);
		}

		@Override
		public List<Notebook> listNotebooks(String authenticationToken) throws EDAMUserException, EDAMSystemException, TException {
			synchronized (LOCK) {
				enter(authenticationToken);
				List<Notebook> list = new ArrayList<Notebook>();
				for (Notebook nb : NoteServiceStore.notebooks) list.add(nb.deepCopy());
				return list;
			}
		}

		@Override
		public List<Tag> listTags(String authenticationToken) throws EDAMUserException, EDAMSystemException, TException {
			synchronized (LOCK) {
				enter(authenticationToken);
				List<Tag> list = new ArrayList<Tag>();
				for (Tag t : NoteServiceStore.tags) list.add(t.deepCopy());
				return list;
			}
		}

		@Override
		public Tag createTag(String authenticationToken, Tag tag) throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
			synchronized (LOCK) {
				enter(authenticationToken);
				String name = tag.getName();
				if (name == null || name.length() == 0) throw userError(EDAMErrorCode.BAD_DATA_FORMAT, "Tag.name");
				for (Tag t : NoteServiceStore.tags) {
					if (name.equalsIgnoreCase(t.getName())) throw userError(EDAMErrorCode.DATA_CONFLICT, "Tag.name");
				}
				if (tag.isSetParentGuid() && findTag(tag.getParentGuid()) == null) {
					throw notFound("Tag.parentGuid", tag.getParentGuid());
				}
				Tag created = tag.deepCopy();
				created.setGuid(newGuid());
				NoteServiceStore.tags.add(created);
				return created.deepCopy();
			}
		}

		@Override
		public Note getNote(String authenticationToken, String guid, boolean withContent, boolean withResourcesData,
				boolean withResourcesRecognition, boolean withResourcesAlternateData)
				throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
			synchronized (LOCK) {
				enter(authenticationToken);
				Note n = findNote(guid).deepCopy();
				if (!withContent) n.unsetContent();
				if (!withResourcesData && n.isSetResources()) {
					for (Resource r : n.getResources()) {
						if (r.isSetData()) r.getData().unsetBody();
					}
				}
				return n;
			}
		}

		@Override
		public String getNoteContent(String authenticationToken, String guid)
				throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
			synchronized (LOCK) {
				enter(authenticationToken);
				return findNote(guid).getContent();
			}
		}

		@Override
		public String getNoteSearchText(String authenticationToken, String guid, boolean noteOnly, boolean tokenizeForIndexing)
				throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
			synchronized (LOCK) {
				enter(authenticationToken);
				return searchText(findNote(guid));
			}
		}

		@Override
		public Note createNote(String authenticationToken, Note note)
				throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
			synchronized (LOCK) {
				enter(authenticationToken);
				if (!note.isSetContent()) throw userError(EDAMErrorCode.DATA_REQUIRED, "Note.content");
				checkNotebookAndTags(note);
				Note n = note.deepCopy();
				// The note gets no updateSequenceNum, unlike the service, which gives each created
				// note one.
				n.setGuid(newGuid());
				if (!n.isSetNotebookGuid()) {
					openAccount();
					n.setNotebookGuid(findDefaultNotebook().getGuid());
				}
				long now = System.currentTimeMillis();
				if (!n.isSetCreated()) n.setCreated(now);
				if (!n.isSetUpdated()) n.setUpdated(now);
				n.setActive(true);
				if (n.isSetResources()) {
					for (Resource r : n.getResources()) {
						if (!r.isSetGuid()) r.setGuid(newGuid());
						r.setNoteGuid(n.getGuid());
						if (r.isSetData() && r.getData().isSetBody()) {
							r.getData().setBodyHash(md5(r.getData().getBody()));
							r.getData().setSize(r.getData().getBody().length);
						}
					}
				}
				NoteServiceStore.notes.add(n);
				return n.deepCopy();
			}
		}

		/**
		 * Takes the note back as the app sends it: the USN, contentHash and contentLength are not
		 * checked, the stored resources are kept, and unset fields stay as they are.
		 */
		@Override
		public Note updateNote(String authenticationToken, Note note)
				throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
			synchronized (LOCK) {
				enter(authenticationToken);
				Note n = findNote(note.getGuid());
				checkNotebookAndTags(note);
				if (note.isSetTitle()) n.setTitle(note.getTitle());
				if (note.isSetContent()) n.setContent(note.getContent());
				if (note.isSetNotebookGuid()) n.setNotebookGuid(note.getNotebookGuid());
				if (note.isSetTagGuids()) n.setTagGuids(new ArrayList<String>(note.getTagGuids()));
				n.setUpdated(note.isSetUpdated() ? note.getUpdated() : System.currentTimeMillis());
				return n.deepCopy();
			}
		}

		@Override
		public NotesMetadataList findNotesMetadata(String authenticationToken, NoteFilter filter, int offset, int maxNotes,
				NotesMetadataResultSpec resultSpec) throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
			synchronized (LOCK) {
				enter(authenticationToken);
				List<Term> terms = filter.isSetWords() ? parse(filter.getWords()) : new ArrayList<Term>();
				List<Note> found = new ArrayList<Note>();
				for (Note n : NoteServiceStore.notes) {
					// The filter's inactive flag is ignored: notes marked inactive are skipped
					// whatever it says, whereas the service returns only trashed notes when that
					// flag is set.
					if (n.isSetActive() && !n.isActive()) continue;
					if (filter.isSetNotebookGuid() && !filter.getNotebookGuid().equals(n.getNotebookGuid())) continue;
					if (filter.isSetTagGuids() && (!n.isSetTagGuids() || !n.getTagGuids().containsAll(filter.getTagGuids()))) continue;
					if (matches(n, terms)) found.add(n);
				}
				Collections.sort(found, comparator(filter));
				int start = Math.max(0, Math.min(offset, found.size()));
				int end = Math.min(found.size(), start + Math.max(0, maxNotes));
				List<NoteMetadata> page = new ArrayList<NoteMetadata>();
				for (Note n : found.subList(start, end)) {
					NoteMetadata m = new NoteMetadata(n.getGuid());
					if (resultSpec != null && resultSpec.isIncludeTitle()) m.setTitle(n.getTitle());
					if (resultSpec != null && resultSpec.isIncludeCreated()) m.setCreated(n.getCreated());
					if (resultSpec != null && resultSpec.isIncludeUpdated()) m.setUpdated(n.getUpdated());
					page.add(m);
				}
				NotesMetadataList list = new NotesMetadataList();
				list.setStartIndex(offset);
				list.setTotalNotes(found.size());
				list.setNotes(page);
				return list;
			}
		}
	}

	static class Users extends UserStore.Client {
		Users() {
			super(null);
		}

		@Override
		public User getUser(String authenticationToken) throws EDAMUserException, EDAMSystemException, TException {
			synchronized (LOCK) {
				enter(authenticationToken);
				openAccount();
				return NoteServiceStore.user.deepCopy();
			}
		}
	}
}
