/*
 * Robolectric tests of the add-notes screen, which opens from home's search, notebook and tag
 * buttons. Each test builds a fresh Drafts, which signs in and seeds notebooks, tags and notes in
 * the note service. The tests then drive the screen through the click, tap, menu and dialog
 * helpers of Drafts, and use searched to wait until a search ends. They check the side menu's
 * rows, expansion and filter; the result list's paging, sorting, selection and summaries; and the
 * bottom progress bar's navigation, resuming and discarding.
 */
package net.zalreria.takenoko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evernote.edam.type.Note;

import net.zalreria.takenoko.activity.BaseSlidingActivity;
import net.zalreria.takenoko.model.create.AddNoteData;
import net.zalreria.takenoko.activity.CreateActivity;
import net.zalreria.takenoko.activity.SaveNoteActivity;
import net.zalreria.takenoko.ApplicationData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.HashSet;
import java.util.List;

/** ノートの追加画面：サイドメニュー、結果リスト、下のプログレスバー、下書きの継続と破棄 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(NATIVE)
public class CreateTest
{
	private static String str(int id)
	{
		return Host.app().getString(id);
	}

	private static boolean menuShown(Activity a)
	{
		return ((BaseSlidingActivity) a).getSlidingMenu().isMenuShowing();
	}

	private static List<String> menuRows(Activity a)
	{
		// Reads only the rows currently laid out in the menu list.
		return Drafts.rows((ListView) a.findViewById(R.id.listViewMenuList), R.id.textViewMenuListRow);
	}

	private static List<String> results(Activity a)
	{
		return Drafts.rows((ListView) a.findViewById(R.id.listViewAddNote), R.id.textViewRowAddnote);
	}

	@Test
	public void eachHomeButtonOpensAddNotesWithItsMenu() throws Exception
	{
		Drafts d = new Drafts();
		int[] buttons = {R.id.lytHomeBtnSearch, R.id.lytHomeBtnNotebook, R.id.lytHomeBtnTag};
		int[] titles = {R.string.label_home_dialog_title, R.string.label_addnote_behind_title_Notebook, R.string.label_addnote_behind_title_Tag};
		// buttons[i] pairs with titles[i]: the search button expects the dialog title, and the
		// notebook and tag buttons expect their menu titles.
		for (int i = 0; i < buttons.length; i++) {
			Activity a = d.start(buttons[i]);
			assertTrue(a instanceof CreateActivity);
			assertTrue(menuShown(a));
			assertEquals(str(titles[i]), ((Button) a.findViewById(R.id.btnMenuTitle)).getText().toString());
			Host.screenshot(a, new File("target/create-menu-" + i + ".png"));
			// Going back returns to home, so the next button is pressed on the same Drafts.
			d.host.back();
		}
	}

	/** メニューを開き、その行の名前をタップして、出てきた結果を返します。 */
	private static List<String> pick(Drafts d, Activity a, String row)
	{
		openMenu(d, a);
		ListView menu = a.findViewById(R.id.listViewMenuList);
		// A row view holds both the bullet and the name, so its touchables are searched for the
		// name view whose text equals row exactly; tapping the bullet would only open or close the
		// row. If no such view exists, an AssertionError naming the row is thrown.
		View v = Drafts.row(menu, row);
		for (View t : v.getTouchables()) {
			if (t.getId() == R.id.textViewMenuListRow && row.equals(((TextView) t).getText().toString())) {
				t.performClick();
				searched(d, a);
				// Picking a row closes the side menu.
				assertFalse(menuShown(a));
				return results(a);
			}
		}
		throw new AssertionError(row);
	}

	/** 検索が終わり、見出しが「…中…」でなくなるまで待ちます。 */
	static void searched(Drafts d, Activity a)
	{
		TextView label = a.findViewById(R.id.textSearchLabel);
		// The label ends with "…" while a search runs; once done it reads, for example,
		// ノートブック「趣味」.
		d.host.waitUntil("search", () -> !label.getText().toString().endsWith("…"));
	}

	private static void openMenu(Drafts d, Activity a)
	{
		((BaseSlidingActivity) a).showMenu();
		d.host.settle();
	}

	private static void bullet(Drafts d, Activity a, String row)
	{
		// Taps the row's bullet image, which opens or closes a row that has children.
		Drafts.row((ListView) a.findViewById(R.id.listViewMenuList), row).findViewById(R.id.imageViewBullet).performClick();
		d.host.settle();
	}

	@Test
	public void sideMenuRowsStartTheirSearches() throws Exception
	{
		Drafts d = new Drafts();
		// 京都の宿 is in 旅行 (stack 趣味) and tagged 和食; 議事録 is in 仕事 and tagged 料理; 献立 has no notebook
		// set and is tagged 料理.
		d.note("京都の宿", d.travel, d.washoku);
		d.note("議事録", d.work, d.cooking);
		d.note("献立", null, d.cooking);
		Activity a = d.start(R.id.lytHomeBtnNotebook);
		// 再読込でサービスの一覧を取り直す
		d.click(R.id.btnMenuRefresh);
		// At the top level are all notes, a notebook named user1のノートブック that the test did not add,
		// the lone notebook 仕事, and the stack 趣味; 旅行 sits inside the stack.
		assertEquals(Drafts.list("すべてのノート", "user1のノートブック", "仕事", "趣味"), menuRows(a));
		// Picking a stack lists notes from the notebooks in it; only 京都の宿 is in 旅行.
		assertEquals(Drafts.list("京都の宿"), pick(d, a, "趣味"));
		assertEquals("ノートブック「趣味」", ((TextView) a.findViewById(R.id.textSearchLabel)).getText().toString());
		// スタックを開くと中のノートブックが出て、開いたままになる
		bullet(d, a, "趣味");
		assertEquals(Drafts.list("京都の宿"), pick(d, a, "旅行"));
		assertEquals(Drafts.list("議事録"), pick(d, a, "仕事"));
		// All three notes come back, including 献立, which has no notebook set.
		assertEquals(3, pick(d, a, "すべてのノート").size());
		// 2 文字から絞り込む
		openMenu(d, a);
		d.click(R.id.btnMenuSearch);
		EditText filter = a.findViewById(R.id.editTextSearchList);
		filter.setText("旅");
		d.host.settle();
		// With "旅" the count stays at 4.
		assertEquals(4, menuRows(a).size());
		filter.setText("旅行");
		d.host.settle();
		// With "旅行" only 趣味 remains, because its child 旅行 matches.
		assertEquals(Drafts.list("趣味"), menuRows(a));
		// Cancel clears the filter and brings all four rows back.
		d.click(R.id.btnSearchListCancel);
		assertEquals(4, menuRows(a).size());
		Host.screenshot(a, new File("target/create-notebooks.png"));
		// タイトルボタン：ノートブック → タグ → キーワード → ノートブック
		openMenu(d, a);
		d.click(R.id.btnMenuTitle);
		d.click(R.id.btnMenuRefresh);
		// 和食 has 料理 as its parent, so only 料理 is at the top level.
		assertEquals(Drafts.list("すべてのノート", "料理"), menuRows(a));
		bullet(d, a, "料理");
		assertTrue(Drafts.textsOf(Drafts.row((ListView) a.findViewById(R.id.listViewMenuList), "料理")).contains("和食"));
		assertEquals(Drafts.list("京都の宿"), pick(d, a, "和食"));
		// Picking 料理 returns the notes tagged 料理 but not 京都の宿, which has only the child tag 和食.
		// The results are compared as sets, so their order is not checked.
		assertEquals(new HashSet<String>(Drafts.list("献立", "議事録")), new HashSet<String>(pick(d, a, "料理")));
		assertEquals(3, pick(d, a, "すべてのノート").size());
		openMenu(d, a);
		Host.screenshot(a, new File("target/create-tags.png"));
		d.click(R.id.btnMenuTitle);
		// The third press shows the keyword search area; the fourth returns to notebooks.
		assertTrue(a.findViewById(R.id.lytSearch).isShown());
		d.click(R.id.btnMenuTitle);
		d.host.back();
		// 開いたスタックとタグは開いたまま
		a = d.start(R.id.lytHomeBtnNotebook);
		// Opening the screen again from home keeps the stack and tag expanded, so the state
		// outlives the activity.
		assertTrue(Drafts.textsOf(Drafts.row((ListView) a.findViewById(R.id.listViewMenuList), "趣味")).contains("旅行"));
		d.click(R.id.btnMenuTitle);
		assertTrue(Drafts.textsOf(Drafts.row((ListView) a.findViewById(R.id.listViewMenuList), "料理")).contains("和食"));
		bullet(d, a, "料理");
		// The bullet tap on the open 料理 closed it, so 和食 no longer shows.
		assertFalse(Drafts.textsOf(Drafts.row((ListView) a.findViewById(R.id.listViewMenuList), "料理")).contains("和食"));
	}

	private static int count(ListView list)
	{
		// Footers such as the load-more row are subtracted, so only results are counted.
		return list.getCount() - list.getFooterViewsCount();
	}

	private static int icon(View row)
	{
		// The Robolectric shadow reports the drawable resource id the row icon was created from.
		return shadowOf(((ImageView) row.findViewById(R.id.imageViewRowAddnote)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void resultListAddsPagesPeeksAndSorts() throws Exception
	{
		Drafts d = new Drafts();
		for (int i = 1; i <= 45; i++) {
			// 45 notes are more than one page of 40. The padding makes i = 1 give 記事01, so title
			// order matches number order.
			d.note(String.format("記事%02d", i), null);
		}
		Activity a = d.start(R.id.lytHomeBtnSearch);
		((EditText) a.findViewById(R.id.editTextSearch)).setText("記事");
		d.click(R.id.btnSearch);
		searched(d, a);
		ListView list = a.findViewById(R.id.listViewAddNote);
		// Only the first page of 40 is loaded.
		assertEquals(40, count(list));
		// 題名順（逆順が初めから付いている）、逆順を外す、また付ける
		d.menu(R.id.radioMenuSortTitle);
		searched(d, a);
		assertEquals("記事45", results(a).get(0));
		d.menu(R.id.checkBoxSortMenuReverse);
		searched(d, a);
		assertEquals("記事01", results(a).get(0));
		d.menu(R.id.checkBoxSortMenuReverse);
		searched(d, a);
		assertEquals("記事45", results(a).get(0));
		// タップで目次に入れ、もう一度で外す
		AddNoteData draft = ApplicationData.getInstance(a).create.addnote;
		// A tap adds the note and turns its icon into ic_input_del; the draft holds it as its
		// first entry.
		d.tap(list.getChildAt(0));
		assertEquals(R.drawable.ic_input_del, icon(list.getChildAt(0)));
		assertEquals("記事45", draft.getList().get(0).note_name);
		// A second tap removes it again: the icon is back to ic_input_add and the draft is empty.
		d.tap(list.getChildAt(0));
		assertEquals(R.drawable.ic_input_add, icon(list.getChildAt(0)));
		assertEquals(0, draft.getList().size());
		// 概要表示の切り替えは同じ検索をやり直し、読込中の表示も止まる
		d.menu(R.id.checkBoxMenuDispNoteSummary);
		searched(d, a);
		assertEquals(40, count(list));
		assertFalse(a.findViewById(R.id.progressBarAddNote).isShown());
		// 長押しで本文の始めを見る
		d.longPress(list.getChildAt(0));
		TextView summary = list.getChildAt(0).findViewById(R.id.textViewNoteContent);
		d.host.waitUntil("summary", () -> summary.isShown());
		assertEquals("本文：記事45", summary.getText().toString());
		Host.screenshot(a, new File("target/create-results.png"));
		// 更新で取り直す
		d.note("記事46", null);
		d.menu(R.id.lytMenuRefresh);
		searched(d, a);
		assertEquals("記事46", results(a).get(0));
		// 終わりまで行くと続きを 40 件ずつ読む
		list.setSelection(39);
		d.host.waitUntil("more", () -> count(list) == 46);
	}

	@Test
	public void progressBarMovesKeepsContinuesAndDiscards() throws Exception
	{
		Drafts d = new Drafts();
		Note first = d.note("議事A", null);
		d.note("議事B", null);
		Activity a = d.start(R.id.lytHomeBtnSearch);
		// The bottom bar stays hidden while nothing is selected.
		assertFalse(a.findViewById(R.id.lytToNext).isShown());
		((EditText) a.findViewById(R.id.editTextSearch)).setText("議事");
		d.click(R.id.btnSearch);
		searched(d, a);
		ListView list = a.findViewById(R.id.listViewAddNote);
		// Tapping both results selects them, and that makes the next button appear.
		d.tap(list.getChildAt(0));
		d.tap(list.getChildAt(1));
		assertTrue(a.findViewById(R.id.lytToNext).isShown());
		// 閉じても下書きは残り、ホームが「続き」を出す
		d.click(R.id.lytToBackBtn);
		assertTrue(d.host.top().findViewById(R.id.lytContinueButton).isShown());
		assertEquals(str(R.string.label_home_btn_continue_msg_new), ((TextView) d.host.top().findViewById(R.id.textViewMenuMsgCont)).getText().toString());
		// Continue reopens the add-notes screen, with both notes marked as selected.
		d.click(R.id.lytContinueButton);
		a = d.host.top();
		searched(d, a);
		list = a.findViewById(R.id.listViewAddNote);
		assertEquals(R.drawable.ic_input_del, icon(list.getChildAt(0)));
		assertEquals(R.drawable.ic_input_del, icon(list.getChildAt(1)));
		// 続きは下書きを DB から読み直し、作成日時もミリ秒のまま
		assertEquals(first.getCreated(), ApplicationData.getInstance(a).create.addnote.dataset.get(first.getGuid()).created);
		// 「次へ」で目次、リンクへ進むと、ノートの追加・目次・リンクの間を行き来でき、保存へ
		d.click(R.id.lytToNext);
		assertEquals(2, ((ListView) d.host.top().findViewById(R.id.listViewMokuji)).getCount());
		d.click(R.id.lytToNext);
		assertTrue(d.host.top().findViewById(R.id.lytBackLinkHeader).isShown());
		d.click(R.id.lytToAddNoteBtn);
		assertTrue(d.host.top().findViewById(R.id.listViewAddNote).isShown());
		d.click(R.id.lytToMokujiBtn);
		assertTrue(d.host.top().findViewById(R.id.listViewMokuji).isShown());
		d.click(R.id.lytToBackLinkBtn);
		assertTrue(d.host.top().findViewById(R.id.lytBackLinkHeader).isShown());
		Host.screenshot(d.host.top(), new File("target/create-progress.png"));
		d.click(R.id.lytToNext);
		// The fourth step is SaveNoteActivity; going back from it returns to the link screen.
		assertTrue(d.host.top() instanceof SaveNoteActivity);
		d.click(R.id.lytToBackBtn);
		assertTrue(d.host.top().findViewById(R.id.lytBackLinkHeader).isShown());
		// 破棄はまず確かめ、下書きを消してホームへ
		d.click(R.id.lytToAddNoteBtn);
		searched(d, d.host.top());
		// Destroy asks first: the screen stays until the dialog's positive button is pressed,
		// after which home shows no continue button and the draft is empty.
		d.menu(R.id.lytMenuDestroy);
		assertTrue(d.host.top() instanceof CreateActivity);
		d.dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(d.host.top() instanceof CreateActivity);
		assertFalse(d.host.top().findViewById(R.id.lytContinueButton).isShown());
		assertEquals(0, ApplicationData.getInstance(d.host.top()).create.addnote.getList().size());
	}
}
