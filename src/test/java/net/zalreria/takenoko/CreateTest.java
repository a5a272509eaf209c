package net.zalreria.takenoko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.zalreria.takenoko.activity.BaseSlidingActivity;
import net.zalreria.takenoko.activity.CreateActivity;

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
		for (int i = 0; i < buttons.length; i++) {
			Activity a = d.start(buttons[i]);
			assertTrue(a instanceof CreateActivity);
			assertTrue(menuShown(a));
			assertEquals(str(titles[i]), ((Button) a.findViewById(R.id.btnMenuTitle)).getText().toString());
			Host.screenshot(a, new File("target/create-menu-" + i + ".png"));
			d.host.back();
		}
	}

	/** メニューを開き、その行の名前をタップして、出てきた結果を返します。 */
	private static List<String> pick(Drafts d, Activity a, String row)
	{
		openMenu(d, a);
		ListView menu = a.findViewById(R.id.listViewMenuList);
		View v = Drafts.row(menu, row);
		for (View t : v.getTouchables()) {
			if (t.getId() == R.id.textViewMenuListRow && row.equals(((TextView) t).getText().toString())) {
				t.performClick();
				searched(d, a);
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
		d.host.waitUntil("search", () -> !label.getText().toString().endsWith("…"));
	}

	private static void openMenu(Drafts d, Activity a)
	{
		((BaseSlidingActivity) a).showMenu();
		d.host.settle();
	}

	private static void bullet(Drafts d, Activity a, String row)
	{
		Drafts.row((ListView) a.findViewById(R.id.listViewMenuList), row).findViewById(R.id.imageViewBullet).performClick();
		d.host.settle();
	}

	@Test
	public void sideMenuRowsStartTheirSearches() throws Exception
	{
		Drafts d = new Drafts();
		d.note("京都の宿", d.travel, d.washoku);
		d.note("議事録", d.work, d.cooking);
		d.note("献立", null, d.cooking);
		Activity a = d.start(R.id.lytHomeBtnNotebook);
		// 再読込でサービスの一覧を取り直す
		d.click(R.id.btnMenuRefresh);
		assertEquals(Drafts.list("すべてのノート", "user1のノートブック", "仕事", "趣味"), menuRows(a));
		assertEquals(Drafts.list("京都の宿"), pick(d, a, "趣味"));
		assertEquals("ノートブック「趣味」", ((TextView) a.findViewById(R.id.textSearchLabel)).getText().toString());
		// スタックを開くと中のノートブックが出て、開いたままになる
		bullet(d, a, "趣味");
		assertEquals(Drafts.list("京都の宿"), pick(d, a, "旅行"));
		assertEquals(Drafts.list("議事録"), pick(d, a, "仕事"));
		assertEquals(3, pick(d, a, "すべてのノート").size());
		// 2 文字から絞り込む
		openMenu(d, a);
		d.click(R.id.btnMenuSearch);
		EditText filter = a.findViewById(R.id.editTextSearchList);
		filter.setText("旅");
		d.host.settle();
		assertEquals(4, menuRows(a).size());
		filter.setText("旅行");
		d.host.settle();
		assertEquals(Drafts.list("趣味"), menuRows(a));
		d.click(R.id.btnSearchListCancel);
		assertEquals(4, menuRows(a).size());
		Host.screenshot(a, new File("target/create-notebooks.png"));
		// タイトルボタン：ノートブック → タグ → キーワード → ノートブック
		openMenu(d, a);
		d.click(R.id.btnMenuTitle);
		d.click(R.id.btnMenuRefresh);
		assertEquals(Drafts.list("すべてのノート", "料理"), menuRows(a));
		bullet(d, a, "料理");
		assertTrue(Drafts.textsOf(Drafts.row((ListView) a.findViewById(R.id.listViewMenuList), "料理")).contains("和食"));
		assertEquals(Drafts.list("京都の宿"), pick(d, a, "和食"));
		assertEquals(new HashSet<String>(Drafts.list("献立", "議事録")), new HashSet<String>(pick(d, a, "料理")));
		openMenu(d, a);
		Host.screenshot(a, new File("target/create-tags.png"));
		d.click(R.id.btnMenuTitle);
		assertTrue(a.findViewById(R.id.lytSearch).isShown());
		d.click(R.id.btnMenuTitle);
		d.host.back();
		// 開いたスタックとタグは開いたまま
		a = d.start(R.id.lytHomeBtnNotebook);
		assertTrue(Drafts.textsOf(Drafts.row((ListView) a.findViewById(R.id.listViewMenuList), "趣味")).contains("旅行"));
		d.click(R.id.btnMenuTitle);
		assertTrue(Drafts.textsOf(Drafts.row((ListView) a.findViewById(R.id.listViewMenuList), "料理")).contains("和食"));
		bullet(d, a, "料理");
		assertFalse(Drafts.textsOf(Drafts.row((ListView) a.findViewById(R.id.listViewMenuList), "料理")).contains("和食"));
	}
}
