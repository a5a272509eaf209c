/*
 * Shows the back-link style chosen for one slot, header or footer, as an inflated preview, and
 * lets the user pick another style from a dialog of rows. Each Type constant supplies the resource
 * IDs for its preview area, click area and dialog title, and getInstance binds a new view to that
 * Type. attach must run first, because it looks up the preview area that the dialog's row handler
 * redraws. The Listener owns the stored position: it is read when attaching and when the dialog
 * opens, and written when a row is tapped.
 */
package net.zalreria.takenoko.activity.create.editbacklink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.model.bg.BackLink;
import net.zalreria.takenoko.util.DialogUtility;
import net.zalreria.takenoko.util.Logcat;
import net.zalreria.takenoko.util.ViewUtility;

class BackLinkView {

	private static final String TAG = "net.zalreria.takenoko.activity.create.editbacklink";
	private static final String CLASS_NAME = "BackLinkView";
	
	private final Type type;
	/**
	 * Found in attach and reused by the dialog's row handler, so it stays null until attach has
	 * run.
	 */
	private LinearLayout prev_area = null;
	
	private BackLinkView(Type type) {
		this.type = type;
	}
	
	public void attach(
			final Activity act,
			final View base, 
			final Listener listener) {
		
		prev_area = (LinearLayout)base.findViewById(type.getPreviewAreaID());
		// The stored position indexes BackLink.Items.values(), the same ordering used by
		// displayBacklinkPreview.
		displayBacklinkPreview(act, prev_area, listener.getSelected());
		
		ViewUtility.setClickListner(base, type.getClickAreaID(), new ViewUtility.Listener(){
			@Override
			public void onClick() {
				showDialog(act, listener);
			}
		});

		List<Data> list = new ArrayList<BackLinkView.Data>();
		for (BackLink.Items link_type : BackLink.Items.values()) {
			Data data = new Data();
			data.view = LayoutInflater.from(act).inflate(link_type.layout_id, null);
			list.add(data);
		}
	}

	private void displayBacklinkPreview(Context context, LinearLayout prev_area, int position){
		// A position outside the Items range throws ArrayIndexOutOfBoundsException here.
		BackLink.Items link_type = BackLink.Items.values()[position];
		
		LinearLayout preview = (LinearLayout)LayoutInflater.from(context).inflate(link_type.layout_id, null);
		
		// Clearing the old preview first means the area holds only one preview after each call.
		if(prev_area.getChildCount()>0){
			prev_area.removeAllViews();
		}
		prev_area.addView(preview);
	}
	
	private void showDialog(
			final Context context, 
			final Listener listener){
		
		final View view = LayoutInflater.from(context).inflate(R.layout.activity_create_above_editbacklink_dialog, null);
		
		DialogUtility dialog = new DialogUtility(context);
		dialog.setTitle(type.getDialogTitleID());
		dialog.setView(view);
		
		final AlertDialog d = dialog.create();
		
		// Read once when the dialog opens; this value decides which row is highlighted and which
		// row's highlight is cleared later.
		final int selected = listener.getSelected();
		
		// A row's ordinal is the position it reports, so tapping LYT_BACKLINK_DIALOG_2 selects
		// position 2, and NONE selects 0.
		for(final DialogRow r : DialogRow.values()){
			LinearLayout row = (LinearLayout)view.findViewById(r.id);
			
			if(r.ordinal()==selected){
				row.setBackgroundResource(R.drawable.selector_home_create_listrow_selected);
			}else{
				row.setBackgroundResource(R.drawable.selector_home_create_listrow);
			}
			
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logcat.log(TAG, CLASS_NAME, "onClick", "r:"+r.ordinal());
					// Only the row that was selected when the dialog opened loses its highlight;
					// no new highlight is set because the dialog is dismissed right after.
					LinearLayout lyt_active = (LinearLayout)view.findViewById(DialogRow.values()[selected].id);
					lyt_active.setBackgroundResource(R.drawable.selector_home_create_listrow);
					
					displayBacklinkPreview(context, prev_area, r.ordinal());
					
					// The preview is redrawn before the listener stores the new position.
					listener.onSelected(r.ordinal());
					d.dismiss();
				}
			});
		}
		
		d.show();
	}

	private static class Data{
		boolean isSelected = false;
		View view = null;
	}
	
	private enum DialogRow{
		LYT_BACKLINK_DIALOG_NONE(R.id.lytBackLinkDialogNone),
		LYT_BACKLINK_DIALOG_1(R.id.lytBackLinkDialog1),
		LYT_BACKLINK_DIALOG_2(R.id.lytBackLinkDialog2),
		LYT_BACKLINK_DIALOG_3(R.id.lytBackLinkDialog3),
		LYT_BACKLINK_DIALOG_4(R.id.lytBackLinkDialog4),
		LYT_BACKLINK_DIALOG_5(R.id.lytBackLinkDialog5),
		LYT_BACKLINK_DIALOG_6(R.id.lytBackLinkDialog6),
		LYT_BACKLINK_DIALOG_7(R.id.lytBackLinkDialog7),
		;
	
		/**
		 * ID of this row's layout inside the dialog view.
		 */
		int id = 0;
		
		private DialogRow(int id){
			this.id = id;
		}
	}
	
	static interface Listener{
		public void onSelected(int position);
		public int getSelected();
	}

	static enum Type{
		HEADER(){
			@Override
			int getPreviewAreaID() {
				return R.id.lytBackLinkImageHeader;
			}
			@Override
			int getClickAreaID() {
				return R.id.lytBackLinkHeader;
			}
			@Override
			int getDialogTitleID(){
				return R.string.label_text_backlink_dialog_title_header;
			}
		},
		FOOTER(){
			@Override
			int getPreviewAreaID() {
				return R.id.lytBackLinkImageFooter;
			}
			@Override
			int getClickAreaID() {
				return R.id.lytBackLinkFooter;
			}
			@Override
			int getDialogTitleID(){
				return R.string.label_text_backlink_dialog_title_footer;
			}
		}
		,;
		
		/**
		 * Each call returns a new BackLinkView with its own preview-area field.
		 */
		BackLinkView getInstance(){
			return new BackLinkView(this);
		}
		
		abstract int getPreviewAreaID();
		abstract int getClickAreaID();
		abstract int getDialogTitleID();
		
		private Type(){
			
		}
		
		
	}


}
