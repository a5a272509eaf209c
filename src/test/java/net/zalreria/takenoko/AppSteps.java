/*
 * Shared JUnit base for the upload and viewer tests. Before each test it clears NoteServiceStore,
 * signs in with the home login button, waits for the upload service to become ready, and keeps a
 * NoteStore client and token for direct service calls. Helpers create notes, store the save-screen
 * settings, add notes to the draft and move it to the work table, run an upload, and read rows
 * from the home history list. A test therefore runs choose, save and upload, then inspects the
 * rows.
 */
package net.zalreria.takenoko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.NoteServiceStore;
import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Tag;
import com.evernote.thrift.transport.TTransportException;

import net.zalreria.takenoko.activity.RootActivity;
import net.zalreria.takenoko.dao.db.browse.HistoryHelper;
import net.zalreria.takenoko.settings.PrivateSettings;

import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** UploadTest と ViewerTest が共に使う、サインインから投稿までのアプリの手順 */
public abstract class AppSteps
{
	/**
	 * ENML prologue and the opening en-note tag; note appends the body and the closing tag.
	 */
	static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note>";
	Host host;
	ApplicationShare app;
	NoteStore.Client client;
	String token;

	@Before
	public void signIn() throws Exception
	{
		// Cleared before the launch, so the app starts against a reset store.
		NoteServiceStore.clear();
		host = new Host();
		host.launch(RootActivity.class);
		host.top().findViewById(R.id.lytLoginButton).performClick();
		app = (ApplicationShare) Host.app();
		// The wait lasts until isReadyCondition holds, so no test step overlaps the run that
		// sign-in starts.
		host.waitUntil("home's upload run", app.service_life_cycle::isReadyCondition);
		EvernoteSession session = EvernoteSession.getInstance(app, "k", "s", EvernoteSession.EvernoteService.PRODUCTION);
		// The token and client from this session make service calls directly, without going
		// through the app's screens.
		token = session.getAuthToken();
		client = session.getClientFactory().createNoteStoreClient().getClient();
	}

	String note(String title) throws Exception
	{
		Note n = new Note();
		n.setTitle(title);
		n.setContent(HEAD + "<div>" + title + "の本文</div></en-note>");
		// Returns the guid assigned by the service. The body repeats the title: note("A") stores
		// <div>Aの本文</div>.
		return client.createNote(token, n).getGuid();
	}

	String content(String guid) throws Exception
	{
		// withContent is true and the other flags are false, so only the ENML body comes back.
		return client.getNote(token, guid, true, false, false, false).getContent();
	}

	static String link(String guid)
	{
		return "evernote:///view/1/s1/" + guid + "/" + guid + "/";
	}

	/** 行頭文字、ノートブック、ヘッダ、フッタを選びます（保存画面の設定と同じ値）。 */
	void choose(int gyoto, String notebook, int header, int footer)
	{
		// The values go straight into PrivateSettings, so the save screen itself is never opened.
		PrivateSettings.IntItem.GYOTO_INDEX.save(app, gyoto);
		PrivateSettings.StrItem.NOTEBOOK_GUID_PREV.save(app, notebook);
		PrivateSettings.IntItem.BACKLINK_HEADER.save(app, header);
		PrivateSettings.IntItem.BACKLINK_FOOTER.save(app, footer);
	}

	/** ノートを追加画面と同じ手順で順に加え、保存画面の保存と同じ手順で下書きを作業表へ移します。 */
	void save(String title, String... guids) throws Exception
	{
		ApplicationData data = app.data;
		for (String g : guids) {
			// Each add runs asynchronously, and the title is fetched without content. Waiting
			// until the guid shows in dataset lets each add finish before the next begins, so
			// notes enter in the order given.
			data.create.addnote.reqestAddData(app, data, g, client.getNote(token, g, false, false, false, false).getTitle(), 1, 1);
			host.waitUntil("note added", () -> data.create.addnote.dataset.containsKey(g));
		}
		AtomicBoolean done = new AtomicBoolean();
		// requestMoveWorkDB also finishes asynchronously; its callback sets done, which waitUntil
		// polls.
		data.create.requestMoveWorkDB(app, title, data, () -> done.set(true));
		host.waitUntil("saved", done::get);
	}

	void upload()
	{
		app.startEvernoteUploadService();
		// The service reports ready again once this upload run has ended.
		host.waitUntil("upload", app.service_life_cycle::isReadyCondition);
	}

	/** ホームの履歴タブを開き、行を返します。 */
	List<View> browseRows()
	{
		host.top().findViewById(R.id.lytTabCABrowseLytBtn).performClick();
		// The progress area hides once the history has loaded; before that the list can still be
		// empty.
		host.waitUntil("history listed", () -> !host.top().findViewById(R.id.lytprogArea).isShown());
		ListView list = (ListView) host.top().findViewById(R.id.listViewBrowse);
		List<View> rows = new ArrayList<>();
		// Only children currently laid out are collected, so rows scrolled off screen are left
		// out.
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	View row(String title)
	{
		for (View r : browseRows()) {
			// Matches the title text exactly and returns the first such row, or null when none
			// matches.
			if (title.equals(((TextView) r.findViewById(R.id.textViewMokujiRow)).getText().toString())) {
				return r;
			}
		}
		return null;
	}

	/** 完了行だけがメニューを見せます。 */
	static boolean finished(View row)
	{
		return row.findViewById(R.id.lytRowListMenu).getVisibility() == View.VISIBLE;
	}

	/** 一つのノートの目次を投稿し、別の端末で消したようにノートサービスから消して、ホームに残るその行を返します。 */
	View goneTocRow() throws Exception
	{
		// choose(1, null, 1, 0): line-head index 1, no notebook guid, header 1, footer 0.
		choose(1, null, 1, 0);
		save("目次", note("A"));
		upload();
		// The row is read before the note is removed, so it still shows the finished upload.
		View r = row("目次");
		String guid = toc("目次").getGuid();
		// Locked on NoteServiceStore.class, as Drafts does when it edits the same store lists.
		synchronized (NoteServiceStore.class) {
			NoteServiceStore.notes.removeIf(n -> n.getGuid().equals(guid));
		}
		return r;
	}

	Note toc(String title) throws Exception
	{
		// Finds the first stored note with this exact title and fetches it again through the
		// client with content; returns null if there is none.
		for (Note n : NoteServiceStore.notes) {
			if (title.equals(n.getTitle())) {
				return client.getNote(token, n.getGuid(), true, false, false, false);
			}
		}
		return null;
	}

}
