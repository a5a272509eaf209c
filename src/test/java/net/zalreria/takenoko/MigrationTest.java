/*
 * Builds a version 1 draft.db by hand with three old tables and one row each in draft_table and
 * addnote_table. It then reruns the application's onCreate and checks that the draft_table values
 * moved into PrivateSettings. It also checks that the database reached version 4 with draft_table
 * gone, the cache and edit tables added, and the addnote row kept.
 */
package net.zalreria.takenoko;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.zalreria.takenoko.settings.PrivateSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** 版 1 の draft.db の引き継ぎ */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest
{
	@Test
	public void versionOneDraftBecomesSettingsOnStart()
	{
		ApplicationShare app = (ApplicationShare) Host.app();
		File file = app.getDatabasePath("draft.db");
		// The old file is deleted first, so the hand-built database is the only state the
		// migration sees.
		app.deleteDatabase("draft.db");
		SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
		v1.execSQL("create table addnote_table(PARENT_NOTE_GUID TEXT ,NOTE_GUID TEXT ,NOTE_NAME TEXT ,SORT_NUMBER INTEGER );");
		v1.execSQL("create table tags_table(TAG_GUID TEXT ,TAG_NAME TEXT );");
		v1.execSQL("create table draft_table(NOTE_NAME TEXT ,GYOUTOU_ID INTEGER ,NOTEBOOK_GUID TEXT ,BACKLINK_HEADER_ID INTEGER ,BACKLINK_FOOTER_ID INTEGER ,MOKUJI_INDEX INTEGER );");
		// The five non-name values map to the settings checked below: 2 becomes GYOTO_INDEX,
		// "nb-9" NOTEBOOK_GUID_PREV, 3 and 5 the back link header and footer, and 7 MOKUJI_INDEX.
		v1.execSQL("insert into draft_table values(?,?,?,?,?,?)", new Object[] {"旅の目次", 2, "nb-9", 3, 5, 7});
		v1.execSQL("insert into addnote_table values(?,?,?,?)", new Object[] {null, "g1", "一日目", 0});
		v1.setVersion(1);
		v1.close();

		// Calling onCreate directly runs the startup work again on the existing application
		// object.
		app.onCreate();

		assertEquals(2, PrivateSettings.IntItem.GYOTO_INDEX.get(app));
		assertEquals("nb-9", PrivateSettings.StrItem.NOTEBOOK_GUID_PREV.get(app));
		assertEquals(3, PrivateSettings.IntItem.BACKLINK_HEADER.get(app));
		assertEquals(5, PrivateSettings.IntItem.BACKLINK_FOOTER.get(app));
		assertEquals(7, PrivateSettings.IntItem.MOKUJI_INDEX.get(app));
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(4, db.getVersion());
		// Leaves out android_metadata and sorts by name, so the joined list compares as one fixed
		// string.
		Cursor c = db.rawQuery("select name from sqlite_master where type='table' and name not like 'android%' order by name", null);
		StringBuilder tables = new StringBuilder();
		while (c.moveToNext()) tables.append(c.getString(0)).append(' ');
		c.close();
		assertEquals("CacheNotebookStack CacheNotebooks CacheTagHelper addnote_edit_table addnote_table tags_table ", tables.toString());
		// Selecting CREATED would fail if the upgrade had not added that column.
		c = db.rawQuery("select NOTE_NAME, CREATED from addnote_table", null);
		c.moveToFirst();
		assertEquals("一日目", c.getString(0));
		c.close();
		db.close();
	}
}
