/*
 * Drives the save screen under Robolectric: each test builds a table-of-contents draft with the
 * Drafts helper, steps forward to SaveNoteActivity, fills in title, notebook and tags through the
 * sliding side menu, confirms the save and then reads the stored note back through Drafts.find.
 * The private helpers share one Drafts instance and its host, and they act on whatever activity is
 * on top. pick, marked, tagArea and newTag therefore need the notebook or tag menu to have been
 * opened first. save only presses save and confirms, so the validation test can inspect the toast
 * while the screen stays put. saved additionally waits until the save screen has left the top,
 * which is how tests know the background step has taken over. The last test reopens a saved table
 * of contents from the home history, removes a row, and checks that the same note is rewritten and
 * that the removed note loses its back link.
 */
package net.zalreria.takenoko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evernote.client.android.NoteServiceStore;
import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.type.Note;

import net.zalreria.takenoko.activity.BaseSlidingActivity;
import net.zalreria.takenoko.activity.SaveNoteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashSet;
import java.util.List;

/** 保存の画面（題名、ノートブック、タグ、新しいタグ、保存）と、保存した目次の編集 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(NATIVE)
public class SaveNoteTest
{
	/**
	 * Expected messages are read from resources, so the assertions follow the current string
	 * values rather than literal texts.
	 */
	private static String str(int id)
	{
		return Host.app().getString(id);
	}

	/** 目次の画面から「次へ」でリンク、「保存へ」で保存の画面へ */
	private static SaveNoteActivity toSave(Drafts d)
	{
		d.click(R.id.lytToNext);
		d.click(R.id.lytToNext);
		// The cast fails here if either of the two clicks did not move the top activity on to the
		// save screen.
		return (SaveNoteActivity) d.host.top();
	}

	private static ListView menu(Drafts d)
	{
		return (ListView) d.host.top().findViewById(R.id.listViewMenuList);
	}

	/** 横のメニューの行の名前をタップします。 */
	private static void pick(Drafts d, String row)
	{
		// Only a touchable whose id is the row label and whose text equals the requested name is
		// clicked, so a partial text match or a wrong view type never counts. If nothing matches,
		// the AssertionError carries the missing row name.
		for (View t : Drafts.row(menu(d), row).getTouchables()) {
			if (t.getId() == R.id.textViewMenuListRow && row.equals(((TextView) t).getText().toString())) {
				t.performClick();
				// Settling after the click lets the menu marks and the tag area update before the
				// caller reads them.
				d.host.settle();
				return;
			}
		}
		throw new AssertionError(row);
	}

	private static List<String> tagArea(Drafts d)
	{
		return Drafts.textsOf(d.host.top().findViewById(R.id.lytEditNoteTagsDispArea));
	}

	private static String notebook(Drafts d)
	{
		return ((TextView) d.host.top().findViewById(R.id.textViewEditNoteNotebooks)).getText().toString();
	}

	/** 丸いボタンで新しいタグのダイアログを開き、名前を入れて OK を押します。 */
	private static Dialog newTag(Drafts d, String name)
	{
		// The tag menu must already be open so that the round add button exists on the top
		// activity. getLatestDialog then returns the dialog that this tap has just shown.
		d.tap(d.host.top().findViewById(R.id.lytAddTag));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editTextNewTag)).setText(name);
		dialog.findViewById(R.id.btnAddNewTagOK).performClick();
		d.host.settle();
		// The dialog is returned even after OK so callers can check that a rejected name left it
		// open.
		return dialog;
	}

	/** 保存を押して確かめに OK。 */
	private static void save(Drafts d)
	{
		d.click(R.id.lytToCreateMokujiBtn);
		// Nothing waits here, so after a rejected title the save screen is still on top and its
		// toast is still the latest one.
		d.dialogButton(AlertDialog.BUTTON_POSITIVE);
	}

	private static void saved(Drafts d)
	{
		save(d);
		// The wait ends only when another activity has replaced the save screen, which happens
		// only when the save was accepted.
		d.host.waitUntil("saved", () -> !(d.host.top() instanceof SaveNoteActivity));
	}

	@Test
	public void savesTitleNotebookAndTagsForUpload() throws Exception
	{
		// Only the two rows 議事A and 議事B are checked later, in the final assertion on the stored
		// content.
		Drafts d = new Drafts().toc("議事", "議事A", "議事B");
		SaveNoteActivity a = toSave(d);
		// この画面の枠にはタグがないので、メニュー枠はないと答えます
		assertFalse(a.isMenuFrameExist());
		((EditText) a.findViewById(R.id.editTextNoteTitle)).setText("会議の目次");
		// ノートブックは横の一覧から選ぶ
		d.click(R.id.lytEditNoteNotebooks);
		// Refresh loads the notebook list. The rows must appear in exactly this order: the
		// account's own notebook first, then 仕事 and 趣味.
		d.click(R.id.btnMenuRefresh);
		assertEquals(Drafts.list("user1のノートブック", "仕事", "趣味"), Drafts.rows(menu(d), R.id.textViewMenuListRow));
		pick(d, "仕事");
		assertEquals("仕事", notebook(d));
		// タグはチェックと解除、丸いボタンで新しいタグ
		d.click(R.id.lytEditNoteTag);
		d.click(R.id.btnMenuRefresh);
		// pick toggles the tag. The first pick adds 料理 to the tag area, the second pick empties
		// it, and the third pick checks it again, so 料理 is still checked when the new tag is
		// added.
		pick(d, "料理");
		assertEquals(Drafts.list("料理"), tagArea(d));
		pick(d, "料理");
		assertEquals(0, tagArea(d).size());
		pick(d, "料理");
		newTag(d, "新しいタグ");
		// The menu order is asserted exactly, with the new tag above 料理. The tag area is compared
		// as a set because its order is not asserted.
		assertEquals(Drafts.list("新しいタグ", "料理"), Drafts.rows(menu(d), R.id.textViewMenuListRow));
		assertEquals(new HashSet<String>(Drafts.list("料理", "新しいタグ")), new HashSet<String>(tagArea(d)));
		((BaseSlidingActivity) a).showContent();
		d.host.settle();
		Host.screenshot(a, new File("target/save.png"));
		// 保存は確かめてから。下書きはアップロードへ回り、ホームの履歴に出る
		save(d);
		d.host.waitUntil("saved", () -> !(d.host.top() instanceof SaveNoteActivity));
		// This is checked on the screen that replaced the save screen once the draft has been
		// handed off.
		assertFalse(d.host.top().findViewById(R.id.lytContinueButton).isShown());
		d.click(R.id.lytTabCABrowseLytBtn);
		assertTrue(Host.texts(d.host.top()).contains("会議の目次"));
		Note toc = d.find("会議の目次");
		// The expected value is the test store's guid for the notebook named 仕事, so the chosen
		// name must map to that guid.
		assertEquals("nb-仕事", toc.getNotebookGuid());
		assertEquals(new HashSet<String>(Drafts.list("料理", "新しいタグ")), new HashSet<String>(d.tagNames(toc)));
		assertTrue(toc.getContent().contains("議事A") && toc.getContent().contains("議事B"));
	}

	@Test
	public void titleAndTagNamesAreCheckedAndTheDefaultTitleCounts() throws Exception
	{
		Drafts d = new Drafts().toc("議事", "議事A");
		SaveNoteActivity a = toSave(d);
		EditText title = (EditText) a.findViewById(R.id.editTextNoteTitle);
		// No table of contents exists yet, so the default title hint carries counter 1.
		assertEquals("目次 1", title.getHint().toString());
		// 長すぎる題名、前後に空白のある題名：知らせて保存しない
		String[][] bad = {{"あ".repeat(256), str(R.string.msg_validate_error_notetitle_length)},
				{" 目次", str(R.string.msg_validate_error_notetitle_invalid)}};
		for (String[] b : bad) {
			title.setText(b[0]);
			save(d);
			assertEquals(b[1], ShadowToast.getTextOfLatestToast());
			// A rejected title keeps the user on the save screen.
			assertTrue(d.host.top() instanceof SaveNoteActivity);
		}
		// Neither rejected save stored a note under this title.
		assertNull(d.find("目次"));
		// 新しいタグの名前も同じ決まりで確かめ、ダイアログは開いたまま
		d.click(R.id.lytEditNoteTag);
		String[][] badTags = {{"", ""}, {"あ".repeat(101), str(R.string.msg_validate_error_tagname_length)},
				{"a,b", str(R.string.msg_validate_error_tagname_invalid)}};
		for (String[] b : badTags) {
			Dialog dialog = newTag(d, b[0]);
			assertTrue(dialog.isShowing());
			TextView message = (TextView) dialog.findViewById(R.id.textViewNewTagErrorMessage);
			assertEquals(b[1], message.isShown() ? message.getText().toString() : "");
			// Dismissing the dialog by hand lets the next newTag call read a freshly opened dialog
			// from getLatestDialog.
			dialog.dismiss();
		}
		assertEquals(0, tagArea(d).size());
		// 空の題名は既定の題名と連番になり、次の目次は次の番号
		((BaseSlidingActivity) a).showContent();
		title.setText("");
		saved(d);
		// An empty title is saved under the hinted default title, 目次 1.
		assertTrue(d.find("目次 1") != null);
		d.toc("記録", "記録X");
		// After one default-titled save, the next draft's hint advances to 目次 2.
		assertEquals("目次 2", ((EditText) toSave(d).findViewById(R.id.editTextNoteTitle)).getHint().toString());
	}

	private static String content(Drafts d, String title)
	{
		// Checked exceptions are wrapped so this helper can be used inside waitUntil lambdas.
		try {
			return d.find(title).getContent();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** 横の一覧でその行が選ばれた色か */
	private static boolean marked(Drafts d, String row)
	{
		View area = Drafts.row(menu(d), row).findViewById(R.id.lytCurrentRowTextArea);
		// The cast assumes a plain color background. A row counts as selected only when its color
		// equals base_coloring_5.
		return ((ColorDrawable) area.getBackground()).getColor() == Host.app().getColor(R.color.base_coloring_5);
	}

	@Test
	public void editLoadsTheTocAndSavingUpdatesIt() throws Exception
	{
		// 保存済みの目次（仕事、料理、ノートの先頭にリンク）
		Drafts d = new Drafts().toc("議事", "議事A", "議事B", "議事C");
		d.click(R.id.lytToNext);
		// On the link step, the first option of the back-link header dialog is chosen so the saved
		// table of contents writes links into its notes, which the waits below rely on.
		d.click(R.id.lytBackLinkHeader);
		ShadowDialog.getLatestDialog().findViewById(R.id.lytBackLinkDialog1).performClick();
		d.click(R.id.lytToNext);
		SaveNoteActivity a = (SaveNoteActivity) d.host.top();
		((EditText) a.findViewById(R.id.editTextNoteTitle)).setText("会議の目次");
		d.click(R.id.lytEditNoteNotebooks);
		d.click(R.id.btnMenuRefresh);
		pick(d, "仕事");
		d.click(R.id.lytEditNoteTag);
		d.click(R.id.btnMenuRefresh);
		pick(d, "料理");
		saved(d);
		Note toc = d.find("会議の目次");
		// Upload runs in the background, so the test waits until the middle note's content holds
		// the guid of the table of contents.
		d.host.waitUntil("back link", () -> content(d, "議事B").contains(toc.getGuid()));
		// 別の下書きで別のノートブックとタグを選んだまま閉じる
		d.toc("記録", "記録X");
		toSave(d);
		d.click(R.id.lytEditNoteNotebooks);
		pick(d, "user1のノートブック");
		d.click(R.id.lytEditNoteTag);
		newTag(d, "別のタグ");
		d.click(R.id.lytToBackBtn);
		d.click(R.id.lytToBackBtn);
		// ホームの行のメニューから編集。読めなかったときは読込みの知らせと再試行
		d.click(R.id.lytTabCABrowseLytBtn);
		ListView home = (ListView) d.host.top().findViewById(R.id.listViewBrowse);
		Drafts.row(home, "会議の目次").findViewById(R.id.lytRowListMenu).performClick();
		d.host.settle();
		// サービスが手間取る間は読込み中と出る（ロックを持つ間、サービスは答えない）
		synchronized (NoteServiceStore.class) {
			// The queued error makes the first load fail. clickOnItem(0) picks the edit entry, and
			// while this lock is held the screen shows only the loading text.
			NoteServiceStore.errors.add(new EDAMSystemException(EDAMErrorCode.INTERNAL_ERROR));
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			d.host.settle();
			assertEquals(Drafts.list(str(R.string.msg_progressdialog_mokuji_edit_loading)), Drafts.textsOf(d.host.top().findViewById(R.id.lytMainArea)));
		}
		// Once the lock is released the queued error reaches the loader, and the error text
		// appears with a retry button.
		d.host.waitUntil("error", () -> d.host.top().findViewById(R.id.textViewMokujiErrorMsg) != null);
		assertEquals(str(R.string.msg_create_addnote_error_load), ((TextView) d.host.top().findViewById(R.id.textViewMokujiErrorMsg)).getText().toString());
		d.click(R.id.lytButtonRetryMokujiEdit);
		// 行は目次のリンクの順
		assertEquals(Drafts.list("● 議事A", "● 議事B", "● 議事C"), MokujiTest.rows(d));
		assertEquals("「会議の目次」を編集中", ((TextView) d.host.top().findViewById(R.id.textViewRowAddnote)).getText().toString());
		// The second row is dragged left by half the window width plus 20 pixels, e.g. -260 pixels
		// on a 480-pixel window, which asks to remove it. The positive button then confirms the
		// removal.
		MokujiTest.drag(d, 1, -d.host.top().getWindow().getDecorView().getWidth() / 2 - 20, 0);
		d.dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Drafts.list("● 議事A", "● 議事C"), MokujiTest.rows(d));
		// 保存の画面：題名、その目次のノートブック（表示も一覧の印も）、タグ
		a = toSave(d);
		// The save screen is prefilled from the loaded note: its title, its notebook and its tags.
		assertEquals("会議の目次", ((EditText) a.findViewById(R.id.editTextNoteTitle)).getText().toString());
		assertEquals("仕事", notebook(d));
		assertEquals(Drafts.list("料理"), tagArea(d));
		d.click(R.id.lytEditNoteNotebooks);
		// The notebook list marks only the loaded note's notebook, not the default one chosen for
		// the abandoned draft.
		assertTrue(marked(d, "仕事"));
		assertFalse(marked(d, "user1のノートブック"));
		d.click(R.id.lytEditNoteTag);
		assertTrue(marked(d, "料理"));
		((BaseSlidingActivity) a).showContent();
		d.host.settle();
		saved(d);
		// 同じノートが書き換わり、外したノートはリンクを失う
		Note edited = d.find("会議の目次");
		// Editing updates the existing note in place, so the guid stays the same.
		assertEquals(toc.getGuid(), edited.getGuid());
		assertEquals("nb-仕事", edited.getNotebookGuid());
		assertEquals(Drafts.list("料理"), d.tagNames(edited));
		assertTrue(edited.getContent().contains("議事C"));
		assertFalse(edited.getContent().contains("議事B"));
		// The removed note loses its link in the background, so this waits for that. The kept note
		// 議事A must still link to the table of contents.
		d.host.waitUntil("back link gone", () -> !content(d, "議事B").contains(toc.getGuid()));
		assertTrue(content(d, "議事A").contains(toc.getGuid()));
	}
}
