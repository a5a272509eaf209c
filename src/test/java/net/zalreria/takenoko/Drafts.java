/*
 * Fixture for the add-notes tests. The constructor clears NoteServiceStore, signs in from
 * RootActivity, puts two notebooks straight into the store and creates a parent and a child tag
 * through the client. Helpers create and look up notes through the client and drive the UI through
 * Host; every UI helper ends with host.settle so the next check sees the result. Static helpers
 * read the visible text of list rows.
 */
package net.zalreria.takenoko;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.NoteServiceStore;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.notestore.NotesMetadataResultSpec;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Tag;

import net.zalreria.takenoko.activity.RootActivity;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 目次づくりのテストの共通部分：サインインし、ノートサービスにノートブック（1 つはスタック内）、
 * タグ（親子）、ノートを別のクライアントのように入れ、画面の行や操作をたどります。
 */
final class Drafts
{
	final Host host = new Host();
	final String token;
	final NoteStore.Client client;
	/** スタック「趣味」の中の「旅行」と、単独の「仕事」 */
	final Notebook travel = notebook("旅行", "趣味");
	final Notebook work = notebook("仕事", null);
	/** 親タグ「料理」とその子「和食」 */
	final Tag cooking;
	final Tag washoku;

	Drafts() throws Exception
	{
		NoteServiceStore.clear();
		host.launch(RootActivity.class);
		host.top().findViewById(R.id.lytLoginButton).performClick();
		host.settle();
		EvernoteSession session = EvernoteSession.getInstance(Host.app(), "k", "s", EvernoteSession.EvernoteService.PRODUCTION);
		token = session.getAuthToken();
		client = session.getClientFactory().createNoteStoreClient().getClient();
		synchronized (NoteServiceStore.class) {
			// The notebooks go into the store list directly, under the class lock, rather than
			// through a create call.
			NoteServiceStore.notebooks.add(travel);
			NoteServiceStore.notebooks.add(work);
		}
		cooking = tag("料理", null);
		washoku = tag("和食", cooking.getGuid());
	}

	private static Notebook notebook(String name, String stack)
	{
		Notebook nb = new Notebook();
		// The guid is nb- followed by the name, for example nb-旅行.
		nb.setGuid("nb-" + name);
		nb.setName(name);
		nb.setStack(stack);
		return nb;
	}

	Tag tag(String name, String parent) throws Exception
	{
		Tag t = new Tag();
		t.setName(name);
		t.setParentGuid(parent);
		// Returns the service's copy, which carries the assigned guid.
		return client.createTag(token, t);
	}

	Note note(String title, Notebook nb, Tag... tags) throws Exception
	{
		// The body defaults to 本文： followed by the title, which the summary test reads back.
		return note(title, "本文：" + title, nb, tags);
	}

	Note note(String title, String body, Notebook nb, Tag... tags) throws Exception
	{
		Note n = new Note();
		n.setTitle(title);
		n.setContent("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note>" + body + "</en-note>");
		// Without a notebook, the note's notebook guid stays unset.
		if (nb != null) {
			n.setNotebookGuid(nb.getGuid());
		}
		for (Tag t : tags) {
			n.addToTagGuids(t.getGuid());
		}
		// Returns the created note, including its guid and creation time.
		return client.createNote(token, n);
	}

	/** ノートサービスで、その題名のノート（なければ null） */
	Note find(String title) throws Exception
	{
		NoteFilter filter = new NoteFilter();
		// Searches the words for the first 100 matches, keeps only an exact title match, and
		// fetches that note with content.
		filter.setWords(title);
		NotesMetadataResultSpec spec = new NotesMetadataResultSpec();
		spec.setIncludeTitle(true);
		for (NoteMetadata m : client.findNotesMetadata(token, filter, 0, 100, spec).getNotes()) {
			if (title.equals(m.getTitle())) {
				return client.getNote(token, m.getGuid(), true, false, false, false);
			}
		}
		return null;
	}

	/** ノートのタグの名前 */
	List<String> tagNames(Note n) throws Exception
	{
		List<String> names = new ArrayList<String>();
		for (Tag t : client.listTags(token)) {
			// Names follow the order listTags returns; a note with no tag guids gives an empty
			// list.
			if (n.getTagGuids() != null && n.getTagGuids().contains(t.getGuid())) {
				names.add(t.getName());
			}
		}
		return names;
	}

	/** ホームの作成タブのボタンから追加画面を開きます。 */
	Activity start(int homeButton)
	{
		// Clicks a home button and returns whatever activity is on top afterwards.
		host.top().findViewById(homeButton).performClick();
		host.settle();
		return host.top();
	}

	/** ノートを作り、キーワードで探して順に目次へ入れ、「次へ」で目次の画面を開きます。 */
	Drafts toc(String keyword, String... names) throws Exception
	{
		// These notes get no notebook or tags. Each name must then show among the laid-out
		// results, or row throws.
		for (String n : names) {
			note(n, null);
		}
		Activity a = start(R.id.lytHomeBtnSearch);
		((EditText) a.findViewById(R.id.editTextSearch)).setText(keyword);
		click(R.id.btnSearch);
		CreateTest.searched(this, a);
		for (String n : names) {
			tap(row((ListView) a.findViewById(R.id.listViewAddNote), n));
		}
		click(R.id.lytToNext);
		return this;
	}

	void click(int id)
	{
		View v = host.top().findViewById(id);
		// Fails with the id's resource name when the view is not found or not shown, so a click
		// never reaches an invisible view.
		assertTrue("shown " + Host.app().getResources().getResourceEntryName(id), v != null && v.isShown());
		v.performClick();
		host.settle();
	}

	/** 指で軽くたたきます（タッチで受ける行のため）。 */
	void tap(View v)
	{
		long t = SystemClock.uptimeMillis();
		// These rows respond to touch events rather than click listeners, so a DOWN at (5, 5) and
		// an UP 50 ms later are dispatched directly.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		host.settle();
	}

	/** 長押しします。 */
	void longPress(View v)
	{
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Advancing the main looper by one second lets the long-press callback run before the UP
		// arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
		host.settle();
	}

	/** アクションバーのメニューから選びます。 */
	void menu(int id)
	{
		// The menu items live in the drop-down view that actionMenu builds fresh, so the click
		// reaches that view's listeners.
		actionMenu(host.top()).findViewById(id).performClick();
		host.settle();
	}

	/** リストの、その文字を含む行 */
	static View row(ListView list, String text)
	{
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only laid-out children are searched; on failure the message lists the texts of every
			// row.
			if (textsOf(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text + " in " + rows(list, 0));
	}

	/** リストの各行で、その id の文字 */
	static List<String> rows(ListView list, int id)
	{
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// id 0 means the whole row. A TextView's text is taken even when it is hidden; any
			// other view is taken only when shown, with its visible texts joined by "/".
			View v = (id == 0) ? list.getChildAt(i) : list.getChildAt(i).findViewById(id);
			if (v instanceof TextView) {
				names.add(((TextView) v).getText().toString());
			} else if (v != null && v.isShown()) {
				names.add(String.join("/", textsOf(v)));
			}
		}
		return names;
	}

	/** アクションバーのメニュー（ドロップダウン）を開いたときの中身 */
	static View actionMenu(Activity act)
	{
		ViewGroup custom = (ViewGroup) ((SherlockFragmentActivity) act).getSupportActionBar().getCustomView();
		// Expects the first child of the custom action bar view to be the IcsSpinner;
		// getDropDownView(0, null, …) builds a new drop-down view for the first entry.
		IcsSpinner spinner = (IcsSpinner) custom.getChildAt(0);
		return spinner.getAdapter().getDropDownView(0, null, spinner);
	}

	/** いちばん新しいダイアログのボタン（AlertDialog.BUTTON_POSITIVE など） */
	void dialogButton(int which)
	{
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// Settling lets the dialog's click handler finish before the next check.
		host.settle();
	}

	/** ビューの中の見えている文字 */
	static List<String> textsOf(View v)
	{
		List<String> out = new ArrayList<String>();
		// A view that is not VISIBLE hides its whole subtree, and empty texts are skipped; the
		// walk is depth first, in child order.
		if (v.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(textsOf(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}

	static List<String> list(String... s)
	{
		// A fixed-size list, compared in order with assertEquals against row lists.
		return Arrays.asList(s);
	}
}
