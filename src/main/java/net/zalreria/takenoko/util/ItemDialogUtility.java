/*
 * Shows Android list dialogs built from several input shapes and reports which row the user
 * tapped. Each plain-text overload copies its input into a CharSequence array and hands it to the
 * CharSequence[] overload. That overload fills the dialog with setItems. The icon-row overloads
 * wrap ListItem objects in a DialogListAdapter and pass it to setImageListDialog, which sets the
 * title, attaches the adapter and shows the dialog. On any path a tap first dismisses the dialog
 * and then calls Listener.onClickItem with the zero-based row index.
 */
package net.zalreria.takenoko.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.zalreria.takenoko.R;

public class ItemDialogUtility {
	/**
	 * Receives the zero-based position of the tapped row; it is called only after the dialog has
	 * been dismissed.
	 */
	public interface Listener{
		public void onClickItem(int item);
	}

	/**
	 * Lets callers pass any objects that can supply a row label, for example enum constants.
	 */
	public interface TitleArrayIF{
		public CharSequence getTitle();
	}

	public static void show(Context context,
			String title,
			TitleArrayIF[] items,
			final Listener listener){

		// Row order follows array order, so the index reported to the listener is also the index
		// into items.
		final int size = items.length;
		CharSequence[] titiles = new CharSequence[size];

		for(int i = 0; i < size; i++){
			titiles[i] = items[i].getTitle();
		}
		show(context, title, titiles, listener);
	}

	public static void show(Context context,
			int titleID,
			List<String> items,
			final Listener listener){
		// The title is resolved from a string resource, so titleID must be a valid string resource
		// id.
		Resources res = context.getResources();
		String title = res.getString(titleID);
		CharSequence[] titiles = new CharSequence[items.size()];
		for (int i = 0; i < items.size(); i++) {
			titiles[i] = items.get(i);
		}
		show(context, title, titiles, listener);
	}

	public static void show(Context context,
			String title,
			List<String> items,
			Listener listener){

		CharSequence[] titiles = new CharSequence[items.size()];
		for (int i = 0; i < items.size(); i++) {
			titiles[i] = items.get(i);
		}
		show(context, title, titiles, listener);
	}

	/**
	 * Every plain-text overload ends here; the listener is captured by the click handler and must
	 * be non-null when a row is tapped.
	 */
	public static void show(Context context,
			String title,
			CharSequence[] items,
			final Listener listener){

        // リストダイアログ生成
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        // リストダイアログ設定
        dialog.setTitle(title);

        // リスト設定
        dialog.setItems(
        		items,
            // クリックイベント
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                	Log.v("ItemDialogUtility", String.valueOf(item) + "番目が選択されました");
                	// クリック後、ダイアログを削除しておく
                	dialog.dismiss();
                	// Runs after dismiss, so the listener may open another dialog without this one
                	// still on screen.
                	listener.onClickItem(item);
                }
            });

        // リストダイアログ生成＆表示
        dialog.show();
	}

	/**
	 * リストダイアログにリストの各行にアイコンを付加したい場合に利用
	 */
	public interface ListItemArrayIF{
		public ListItem getListItem();
	}

	/**
	 * リストダイアログ用のリスト
	 * @param context
	 * @param title
	 * @param items
	 * @param listener
	 */
	public static void show(Context context,
			String title,
			ListItemArrayIF[] items,
			final ItemDialogUtility.Listener listener){

		// Each item's getListItem is called once, in order, and the resulting rows keep that order
		// for the reported index.
		final int size = items.length;
		ListItem[] listitems = new ListItem[size];

		for(int i = 0; i < size; i++){
			listitems[i] = items[i].getListItem();
		}

		show(context, title, listitems, listener);
	}

	/**
	 * リストダイアログ用のリスト
	 * @param context
	 * @param title
	 * @param items
	 * @param listener
	 */
	public static void show(Context context,
			String title,
			ListItem[] items,
			ItemDialogUtility.Listener listener){

		// アダプタ(カスタムした)
		final DialogListAdapter adapter = new DialogListAdapter(context, items);

        // リストダイアログ生成
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        // No icon is set on this path; the overload that follows adds one before the shared setup.
        setImageListDialog(dialog, title, adapter, listener);
	}

	public static void show(Context context,
			String title,
			Drawable icon,
			ListItem[] items,
			ItemDialogUtility.Listener listener){

		// アダプタ(カスタムした)
		final DialogListAdapter adapter = new DialogListAdapter(context, items);

        // リストダイアログ生成
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        // The icon must be set on the builder before setImageListDialog shows it, because the
        // title area is built when show runs.
        dialog.setIcon(icon);

        setImageListDialog(dialog, title, adapter, listener);
	}

	/**
	 * Shared setup for the icon-row overloads: sets the title, attaches the adapter with the same
	 * dismiss-then-notify handler, and shows the dialog.
	 */
	private static void setImageListDialog(
			AlertDialog.Builder dialog,
			String title,
			DialogListAdapter adapter,
			final ItemDialogUtility.Listener listener){

        // リストダイアログ設定
        dialog.setTitle(title);

        // リスト設定
        dialog.setAdapter(
        		adapter,
            // クリックイベント
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                	Log.v("ItemDialogUtility", String.valueOf(item) + "番目が選択されました");
                	// クリック後、ダイアログを削除しておく
                	dialog.dismiss();
                	// The item value is the adapter position, which matches the index into the
                	// ListItem array.
                	listener.onClickItem(item);
                }
            });

        // リストダイアログ生成＆表示
        dialog.show();
	}

	/**
	 * Adapts ListItem rows for the dialog; each row's view comes from the item itself instead of a
	 * layout resource.
	 */
	public static class DialogListAdapter extends ArrayAdapter<ListItem> {
		private LayoutInflater mInflater = null;

		public DialogListAdapter(Context context, ListItem[] items){
			// Resource id 0 is passed because getView is overridden and builds rows through
			// ListItem.createView.
			super(context, 0, items);
			this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			// A null item with no convertView returns null. A recycled row is filled with this
			// item's icon and text.
			ListItem item = getItem(position);
			// A recycled row is refilled as it stands, so all items in one adapter are expected to
			// share one row layout.
			if(item != null && convertView == null){
				convertView = item.createView(mInflater);
			}else if(item != null){
				item.attachValueToRow(convertView);
			}
			return convertView;
		}
	};

	/**
	 * A dialog row holding an icon resource id and text; subclasses supply the row layout and the
	 * code that fills it.
	 */
	public static abstract class ListItem{
		protected abstract int getLayoutID();
		protected abstract void attachValueToRow(View row);

		public final int icon;
		public final String text;

		/**
		 * icon is unboxed into an int field, so a null Integer throws here.
		 */
		public ListItem(Integer icon, String text){
			this.icon = icon;
			this.text = text;
		}

		public View createView(LayoutInflater inflater){
			// Inflating with a null parent means the row gets no parent layout params from the
			// list.
			View view = inflater.inflate(getLayoutID(), null);
			this.attachValueToRow(view);
			return view;
		}

		@Override
		public String toString(){
			return text;
		}
	}

	/**
	 * The single-line row layout: one ImageView for the icon and one TextView for the text.
	 */
	public static class ListItemSingle extends ListItem{
		public ListItemSingle(Integer icon, String text){
			super(icon, text);
		}
		@Override
		public int getLayoutID(){
			return R.layout.inflater_dialog_listitem_row_single; // 行のレイアウト
		}
		@Override
		public void attachValueToRow(View row){
			// 行のレイアウトに値を設定する
			ImageView imageview = (ImageView) row.findViewById(R.id.imageViewDialogListItemSingle);
			// The view ids are looked up inside the given row, so the row must come from this
			// class's layout.
			imageview.setImageResource(this.icon); // アイコンimage
			TextView textview = (TextView)row.findViewById(R.id.textViewDialogListItemSingle);
			textview.setText(this.text); //テキスト
		}
	}
}
