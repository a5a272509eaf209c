/*
 * Tests the background upload of table-of-contents drafts to the in-memory note store using steps
 * inherited from AppSteps. A typical test creates notes, picks options with choose, saves a draft
 * that lists note guids, runs upload, and then compares the stored table of contents and the
 * back-link header and footer written into each listed note. Failures are staged before the upload
 * by pushing exceptions onto NoteServiceStore.errors, removing stored notes or swapping the
 * store's token. These tests check retries, sign-out and resumption, rate limits, per-user
 * history, and edit loading when the worker thread runs ahead of the screen.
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

import net.zalreria.takenoko.activity.CreateActivity;
import net.zalreria.takenoko.activity.RootActivity;
import net.zalreria.takenoko.dao.db.browse.HistoryHelper;
import net.zalreria.takenoko.model.ENEditNote;
import net.zalreria.takenoko.settings.PrivateSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** 目次のバックグラウンド投稿、失敗と再試行、履歴 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest extends AppSteps
{
	@Test
	public void uploadsTocWithBackLinksAndListsItFinished() throws Exception
	{
		Notebook nb = new Notebook();
		nb.setGuid("nb-1");
		nb.setName("旅行");
		// The notebook is added straight to the store so that choose can select it by the guid
		// nb-1.
		NoteServiceStore.notebooks.add(nb);
		Tag old = new Tag();
		old.setName("記録");
		old = client.createTag(token, old);
		String a = note("一日目"), b = note("二日目"), c = note("三日目");
		AtomicBoolean tags = new AtomicBoolean();
		app.data.tag.refresh(host.top(), st -> tags.set(true)); // 保存画面のタグ一覧と同じく読み直す
		// The draft's tag lookups run only after the refreshed tag list has arrived.
		host.waitUntil("tags", tags::get);
		choose(2, "nb-1", 3, 2);
		app.data.tag.requestAddDraftDB(app, app.data, old.getGuid(), "記録", s -> {});
		app.data.tag.requestAddDraftDB(app, app.data, null, "旅行記", s -> {});
		host.settle();
		save("旅の目次", a, b, c);
		upload();

		Note toc = toc("旅の目次");
		assertEquals("nb-1", toc.getNotebookGuid());
		List<String> tagNames = new ArrayList<>();
		// The note holds only tag guids, so each one is matched against the server's tag list to
		// get its name.
		for (String g : toc.getTagGuids()) {
			for (Tag t : client.listTags(token)) {
				if (t.getGuid().equals(g)) tagNames.add(t.getName());
			}
		}
		assertEquals(new java.util.HashSet<>(Arrays.asList("記録", "旅行記")), new java.util.HashSet<>(tagNames));
		// This style produces an ordered list with one linked item per note, in draft order.
		assertEquals(HEAD + "<ol style=\"note-linker-mokuji;\">"
				+ "<li><a style=\"color:#69aa35;\" href=\"" + link(a) + "\" >一日目</a></li>"
				+ "<li><a style=\"color:#69aa35;\" href=\"" + link(b) + "\" >二日目</a></li>"
				+ "<li><a style=\"color:#69aa35;\" href=\"" + link(c) + "\" >三日目</a></li></ol></en-note>", toc.getContent());
		String t = toc.getGuid();
		// 中のノート: ヘッダは前へ・目次・次へ、フッタは前へ・次へ
		String mid = content(b);
		assertTrue(mid.startsWith(HEAD + "<div style=\"border-bottom:1px solid #ccc;padding-bottom:5px;margin-bottom: 15px;note-linker-backlinkid:header" + t + ";\">"
				+ "<a style=\"color:#69aa35; text-align: left; width: 33%; float: left\" href=\"" + link(a) + "\">&lt;&lt;前へ</a>"
				+ "<a style=\"color:#69aa35; text-align: center; width: 33%; float: left\" href=\"" + link(t) + "\">目次</a>"
				+ "<a style=\"color:#69aa35; text-align: right; width: 33%; float: left\" href=\"" + link(c) + "\">次へ&gt;&gt;</a><br/>"
				+ "<div style=\"clear:both;\"> </div></div><div>二日目の本文</div>"));
		assertTrue(mid.endsWith("<div style=\"border-top:1px solid #ccc;padding-top:10px;margin-top:20px;note-linker-backlinkid:footer" + t + ";\">"
				+ "<a style=\"color:#69aa35; text-align: left; width: 50%; float: left\" href=\"" + link(a) + "\">&lt;&lt;前へ</a>"
				+ "<a style=\"color:#69aa35; text-align: right; width: 50%; float: left\" href=\"" + link(c) + "\">次へ&gt;&gt;</a><br/></div></en-note>"));
		// 端のノートは片側だけ
		assertTrue(content(a).contains("href=\"" + link(t) + "\">目次</a><a style=\"color:#69aa35; text-align: right; width: 50%; float: left\" href=\"" + link(b) + "\">次へ&gt;&gt;</a>"));
		assertFalse(content(a).contains("前へ"));
		assertTrue(content(c).contains("href=\"" + link(b) + "\">&lt;&lt;前へ</a><a style=\"color:#69aa35; text-align: left; width: 50%; float: left\" href=\"" + link(t) + "\">目次</a>"));
		assertFalse(content(c).contains("次へ"));

		// The history row for the draft must show it as finished.
		assertTrue(finished(row("旅の目次")));
	}

	/** 行頭文字ごとの目次の組み方とリンクの型ごとの見出し・末尾。選んだノートブックが無ければノートブックなしで作ります。 */
	@Test
	public void listMarkupAndBackLinkBlocksPerStyle() throws Exception
	{
		String a = note("A"), b = note("B"), c = note("C"), d = note("D");
		choose(0, "gone", 7, 4);
		save("X", a, b);
		choose(1, null, 1, 5);
		save("Y", c, d);
		upload();

		Note x = toc("X"), y = toc("Y");
		String listX = "<div style=\"note-linker-mokuji;\">"
				+ "<div><a style=\"color:#69aa35;\" href=\"" + link(a) + "\" >A</a></div>"
				+ "<div><a style=\"color:#69aa35;\" href=\"" + link(b) + "\" >B</a></div></div>";
		assertEquals(HEAD + listX + "</en-note>", x.getContent());
		assertTrue(NoteServiceStore.notebooks.stream().anyMatch(n -> n.isDefaultNotebook() && n.getGuid().equals(x.getNotebookGuid())));
		// In X's style the header repeats the whole list, and the footer is a single full-width
		// link back to the table of contents, labeled with its title.
		assertTrue(content(a).contains("header" + x.getGuid() + ";\">" + listX + "<div style=\"clear:both;\">"));
		assertTrue(content(a).contains("footer" + x.getGuid() + ";\"><a style=\"color:#69aa35; text-align: left; width: 100%; float: left\" href=\"" + link(x.getGuid()) + "\">X</a><br/></div>"));

		assertTrue(y.getContent().startsWith(HEAD + "<ul style=\"note-linker-mokuji;\"><li><a style=\"color:#69aa35;\" href=\"" + link(c) + "\" >C</a></li>"));
		// In Y's style the header is only a table-of-contents link. The footers link to the
		// neighbour by its title, for example D with next arrows on C and C with previous arrows
		// on D.
		assertTrue(content(c).contains("header" + y.getGuid() + ";\"><a style=\"color:#69aa35; text-align: left; width: 100%; float: left\" href=\"" + link(y.getGuid()) + "\">目次</a><br/>"));
		assertTrue(content(c).contains("footer" + y.getGuid() + ";\"><a style=\"color:#69aa35; text-align: right; width: 100%; float: left\" href=\"" + link(d) + "\">D&gt;&gt;</a><br/></div>"));
		assertTrue(content(d).contains("footer" + y.getGuid() + ";\"><a style=\"color:#69aa35; text-align: left; width: 100%; float: left\" href=\"" + link(c) + "\">&lt;&lt;C</a><br/></div>"));
	}

	@Test
	public void editUpdatesTocAndStripsNotesTakenOut() throws Exception
	{
		String a = note("A"), b = note("B"), c = note("C");
		choose(1, null, 3, 2);
		save("目次", a, b, c);
		upload();
		String t = toc("目次").getGuid();
		// 目次と B に、別のクライアントで改行を入れておきます（XML のまま戻ること）
		lineBreak(t, "</ul>", "</ul><div>メモ<br/></div>");
		lineBreak(b, "Bの本文", "Bの本文<br/>");

		// 履歴の「編集」と同じく、目次ノートを読み込んで編集モードにし、A だけを残します。
		app.data.create.editNote(app, t);
		AtomicBoolean loaded = new AtomicBoolean();
		app.data.editNote.requestLoadNote(app, app.data, t, s -> loaded.set(true));
		host.waitUntil("TOC loaded", loaded::get);
		save("新しい目次", a);
		upload();

		Note toc = toc("新しい目次");
		// The rename keeps the same guid, so the note is updated rather than created again.
		assertEquals(t, toc.getGuid());
		assertEquals(HEAD + "<ul style=\"note-linker-mokuji;\">"
				+ "<li><a style=\"color:#69aa35;\" href=\"" + link(a) + "\">A</a></li></ul><div>メモ<br /></div></en-note>", toc.getContent());
		// Removed notes are stripped back to their body alone, keeping the line break that was
		// added outside the app.
		assertEquals(HEAD + "<div>Bの本文<br /></div></en-note>", content(b));
		assertEquals(HEAD + "<div>Cの本文</div></en-note>", content(c));
		// 一つだけ残ったノート: ヘッダは目次へのリンクだけ、前後のリンクしかないフッタは消える
		String rest = content(a);
		// A lone remaining note gets a centered full-width header link to the table of contents. A
		// footer that would only hold previous and next links is dropped.
		assertTrue(rest, rest.contains("text-align: center; width: 100%; float: left") && rest.contains(link(t)) && rest.contains(">目次</a>"));
		assertFalse(rest.contains(link(b)));
		assertFalse(rest.contains("footer"));
		// With no neighbours, no literal null may leak into the markup.
		assertFalse(rest.contains("null"));
		assertTrue(finished(row("新しい目次")));
	}

	private void lineBreak(String guid, String from, String to) throws Exception
	{
		// The note is fetched with its content so that the plain string replace can change it. If
		// the from text is absent, the note is stored unchanged.
		Note n = client.getNote(token, guid, true, false, false, false);
		n.setContent(n.getContent().replace(from, to));
		client.updateNote(token, n);
	}

	/** 通信障害は待って同じ段を繰り返し、消えたノートはそのノートだけ失敗して残りは仕上がります。 */
	@Test
	public void serviceErrorIsRetriedAndGoneNoteFailsAlone() throws Exception
	{
		String a = note("A"), b = note("B"), c = note("C");
		choose(1, null, 1, 0);
		save("目次", a, b, c);
		// The second stored note is removed before upload, so only that note fails while the
		// others are still linked.
		NoteServiceStore.notes.remove(1);
		NoteServiceStore.errors.add(new TTransportException("down"));
		upload();

		String t = toc("目次").getGuid();
		assertEquals(1, NoteServiceStore.notes.stream().filter(n -> n.getTitle().equals("目次")).count());
		assertTrue(content(a).contains(link(t)));
		assertTrue(content(c).contains(link(t)));
		assertTrue(finished(row("目次")));
	}

	/** 認証切れは投稿を止めてサインアウトし、サインインし直すと残りのノートから続けます。 */
	@Test
	public void expiredSignInStopsUploadAndSignInResumesIt() throws Exception
	{
		String a = note("A"), b = note("B"), c = note("C");
		choose(1, null, 1, 0);
		save("目次", a, b, c);
		Note stored = NoteServiceStore.notes.get(0);
		// The service is started directly so the token can be swapped partway through the upload.
		app.startEvernoteUploadService();
		host.waitUntil("A linked", () -> {
			synchronized (NoteServiceStore.class) {
				// The token is expired under the store lock as soon as the first note carries a
				// back link, so the remaining notes fail to authenticate.
				if (!stored.getContent().contains("note-linker-backlinkid")) return false;
				NoteServiceStore.authToken = "expired";
				return true;
			}
		});
		host.waitUntil("stop", app.service_life_cycle::isReadyCondition);
		assertFalse(app.data.enauth.isLoggedIN(app));
		// The real token is restored in the store so that content() can read notes. The middle
		// note must still be unlinked.
		NoteServiceStore.authToken = token;
		assertFalse(content(b).contains("note-linker-backlinkid"));

		host.launch(RootActivity.class).findViewById(R.id.lytLoginButton).performClick();
		host.settle();
		// Signing in again issues a token, which is read from the session for later client calls.
		token = EvernoteSession.getInstance(app, "k", "s", EvernoteSession.EvernoteService.PRODUCTION).getAuthToken();
		// After sign-in the upload resumes and links the remaining notes without a new save.
		host.waitUntil("resumed upload", () -> app.service_life_cycle.isReadyCondition() && row("目次") != null && finished(row("目次")));
		String t = toc("目次").getGuid();
		assertTrue(content(b).contains(link(t)));
		assertTrue(content(c).contains(link(t)));
	}

	/** 帯域制限はすぐ次の段へ進んでトーストを出し、下書きは失敗になり、ホームの再試行で仕上がります。 */
	@Test
	public void rateLimitFailsDraftAndRetryFromHomeFinishesIt() throws Exception
	{
		String a = note("A");
		choose(1, null, 1, 0);
		save("目次", a);
		// A rate-limit error fails the draft instead of waiting. No table of contents is stored, a
		// toast is shown, and the row stays unfinished.
		NoteServiceStore.errors.add(new EDAMSystemException(EDAMErrorCode.RATE_LIMIT_REACHED));
		upload();
		assertNull(toc("目次"));
		assertNotNull(ShadowToast.getTextOfLatestToast());
		View row = row("目次");
		assertFalse(finished(row));

		row.findViewById(R.id.lytBrowseRowItem).performClick();
		host.settle();
		// Tapping the failed row and confirming starts the retry, which finishes the draft and
		// links the note.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitUntil("retry", () -> app.service_life_cycle.isReadyCondition() && finished(row("目次")));
		assertTrue(content(a).contains(link(toc("目次").getGuid())));
	}

	@Test
	public void historyIsPerUserAndDeleteRemovesOnlyTheRow() throws Exception
	{
		String a = note("A");
		choose(1, null, 1, 0);
		save("目次", a);
		upload();
		// The row inserted for another user must not appear in this user's history.
		new HistoryHelper().insert(app.data.brose_db_helper, "other-guid", "他人の目次", "1", "2");
		assertNull(row("他人の目次"));

		row("目次").findViewById(R.id.lytRowListMenu).performClick();
		host.settle();
		// Menu item 1 deletes the row. After confirmation only the history row is gone, and the
		// note stays in the store.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		host.settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertNull(row("目次"));
		assertNotNull(toc("目次"));
	}

	/** 消えた目次の編集は、読込みの失敗が画面の差し込みより先に届いても、知らせと再試行を出します。 */
	@Test
	public void editOfGoneTocShowsErrorAndRetry() throws Exception
	{
		View r = goneTocRow();
		r.findViewById(R.id.lytRowListMenu).performClick();
		host.settle();
		// The clock is held while edit is picked, so the failed load can land before the screen's
		// own steps run. It is released before the error text and retry button are checked.
		host.holdClock = true;
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.waitUntil("failed load", () -> host.top() instanceof CreateActivity && !app.data.create.isEdit(app));
		host.holdClock = false;
		host.settle();
		TextView error = (TextView) host.top().findViewById(R.id.textViewMokujiErrorMsg);
		assertEquals(app.getString(R.string.msg_create_addnote_error_load), error.getText().toString());
		assertTrue(host.top().findViewById(R.id.lytButtonRetryMokujiEdit).isShown());
	}

	/** 履歴の「編集」は、読込みが画面の組立てより先にノートを読んでも、読込み中の画面から題名と目次の行へ進みます。 */
	@Test
	public void editFromHomeShowsTitleAndRowsWhenTheNoteIsReadFirst() throws Exception
	{
		choose(1, null, 1, 0);
		save("目次", note("A"), note("B"), note("C"));
		upload();
		row("目次").findViewById(R.id.lytRowListMenu).performClick();
		host.settle();
		// Holding the monitor of ENEditNote's private list field blocks the loader at the point
		// where it adds links, as noted inside the try.
		java.lang.reflect.Field field = ENEditNote.class.getDeclaredField("list");
		field.setAccessible(true);
		// workerFirst is reset in finally so that later steps run with the usual order even if the
		// wait fails.
		host.workerFirst(true);
		try {
			// 読込みはノートを読んだあと、リンクを一覧へ入れるところで待ちます
			synchronized (field.get(app.data.editNote)) {
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
				// The loading view must already be on the edit screen while the loader is blocked.
				host.waitUntil("loading", () -> host.top() instanceof CreateActivity && host.top().findViewById(R.id.textViewMokujiLoading) != null);
			}
		} finally {
			host.workerFirst(false);
		}
		// Releasing the lock lets the loader fill the list, and the rows appear.
		host.waitUntil("rows", () -> host.top().findViewById(R.id.listViewMokuji) != null);
		assertEquals("「目次」を編集中", ((TextView) host.top().findViewById(R.id.textViewRowAddnote)).getText().toString());
		// Each row yields its bullet and its title as separate texts, in link order.
		assertEquals(Drafts.list("● ", "A", "● ", "B", "● ", "C"), Drafts.textsOf(host.top().findViewById(R.id.listViewMokuji)));
	}
}
