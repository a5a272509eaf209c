/*
 * Moves version-1 draft settings out of the old draft_table into PrivateSettings and then drops
 * that table. CreateDBHelper.onUpgrade calls it with the count of added notes. The order is fixed:
 * load, save five settings, drop, then raise a progress-mode notice.
 */
package net.zalreria.takenoko.dao.db.v_0_1;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import net.zalreria.takenoko.activity.create.ProgressButtonGroup;
import net.zalreria.takenoko.settings.PrivateSettings;
import net.zalreria.takenoko.util.Logcat;

public class Version1To2 {
	
	private static final String TAG = "net.zalreria.takenoko.dao.db.create";
	private static final String CLASS_NAME="Version1To2";

	public void execute(SQLiteDatabase db, Context context, long added_note_count) {
		// With a null context nothing runs, not even the drop, so draft_table stays in the
		// database.
		if(context != null) {
			DraftTableHelper draft = new DraftTableHelper();
			draft.loadData(db);
			Logcat.log(TAG, CLASS_NAME, "onUpgrade",
					"draft.loadData title:" + draft.getNoteTitle() +
					" GyoutouId:" + draft.getGyoutouId() +
					" NotebookGuid:" + draft.getNotebookGuid() +
					" BackLinkHeaderID:" + draft.getBackLinkHeaderId() +
					" BackLinkFooterID:" + draft.getBackLinkFooterId() +
					" MokujiIndex:" + draft.getMokujiIndex());

			PrivateSettings.IntItem.GYOTO_INDEX.save(context, draft.getGyoutouId());
			PrivateSettings.StrItem.NOTEBOOK_GUID_PREV.save(context, draft.getNotebookGuid());
			PrivateSettings.IntItem.BACKLINK_HEADER.save(context, draft.getBackLinkHeaderId());
			PrivateSettings.IntItem.BACKLINK_FOOTER.save(context, draft.getBackLinkFooterId());
			PrivateSettings.IntItem.MOKUJI_INDEX.save(context, draft.getMokujiIndex());

			// The drop comes after every save, so the source rows remain until all five values are
			// stored.
			draft.dropTable(db);

			// A count of 0 skips the notice, while a count of 3 raises it.
			if(0 < added_note_count) {
				ProgressButtonGroup.ProgressMode.onAddedNoteExistWithVersionUp(context);
			}
		}
	}
}
