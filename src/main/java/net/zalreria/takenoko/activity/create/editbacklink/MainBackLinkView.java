/*
 * Fragment screen for choosing the header and footer back-link styles. It inflates the outer
 * screen layout, places the back-link editor in its main area, and connects a header and a footer
 * BackLinkView to their stored integer settings. The navigation buttons forward to the
 * ScreenListener passed to init, so init must run before any button is clicked.
 */
package net.zalreria.takenoko.activity.create.editbacklink;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.CreateActivity;
import net.zalreria.takenoko.activity.CreateDistoributor;
import net.zalreria.takenoko.activity.SaveNoteActivity;
import net.zalreria.takenoko.activity.ViewSyncFragment;
import net.zalreria.takenoko.activity.create.ProgressButtonGroup;
import net.zalreria.takenoko.settings.PrivateSettings;

public class MainBackLinkView extends ViewSyncFragment{
	

	private CreateActivity.ScreenListener listener;
	/**
	 * Both instances are created with the fragment, one for each Type constant.
	 */
	private BackLinkView header = BackLinkView.Type.HEADER.getInstance();
	private BackLinkView footer = BackLinkView.Type.FOOTER.getInstance();
	
	private ProgressButtonGroup proguress_button;

	public MainBackLinkView()
	{
	}

	public void init(final CreateActivity.ScreenListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public View onCreateView(
		LayoutInflater inflater, 
		ViewGroup container, 
		Bundle savedInstanceState) 
	{

		View view = inflater.inflate(R.layout.activity_create_above, null);
		
		// The editor layout is inflated on its own so that both attach calls can find the header
		// and footer IDs inside it before it is added to the outer view.
		View base = inflater.inflate(R.layout.activity_create_above_editbacklink, null);
		
		final Activity act = getActivity();
		// The setting is read and saved through getActivity() at the moment of the callback, not
		// through the act captured at creation.
		header.attach(act, base, new BackLinkView.Listener() {
			@Override
			public void onSelected(int position) {
				PrivateSettings.IntItem.BACKLINK_HEADER.save(getActivity(), position);
			}
			@Override
			public int getSelected() {
				return PrivateSettings.IntItem.BACKLINK_HEADER.get(getActivity());
			}
		});
		
		footer.attach(act, base, new BackLinkView.Listener() {
			@Override
			public void onSelected(int position) {
				PrivateSettings.IntItem.BACKLINK_FOOTER.save(getActivity(), position);
			}
			@Override
			public int getSelected() {
				return PrivateSettings.IntItem.BACKLINK_FOOTER.get(getActivity());
			}
		});
				
		LinearLayout main_area = (LinearLayout)view.findViewById(R.id.lytMainArea);
		
		// Removing any existing children first leaves the editor as the main area's only child.
		if(main_area.getChildCount()>0)
		{
			main_area.removeAllViews();
		}
		main_area.addView(base);
				
		// The button group is wired on the outer view, which holds the buttons, not on the editor
		// layout.
		proguress_button = createProgressButton(getActivity(), view);
		
		return view;
	}
    
	private ProgressButtonGroup createProgressButton(final Activity act, View view) {
		
		ProgressButtonGroup btn = new ProgressButtonGroup(act, view, CreateDistoributor.ScreenMode.EDIT_BACKLINK);
		// Back closes the activity, the add-note and mokuji buttons switch screens, and the last
		// button starts SaveNoteActivity. The back-link and next handlers do nothing on this
		// screen.
		btn.setClickListener(new ProgressButtonGroup.Listener() {
			@Override
			public void onClickBackButton() {
				listener.onCloseActivity();
			}
			@Override
			public void onClickBackLinkButton() {
			}
			@Override
			public void onClickAddNoteButton() {
				listener.onChangeSreen(CreateDistoributor.ScreenMode.ADD_NOTE);
			}
			@Override
			public void onClickMokujiButton() {
				listener.onChangeSreen(CreateDistoributor.ScreenMode.CONFIRM_MOKUJI);
			}
			@Override
			public void onClickNextButton(CreateDistoributor.ScreenMode next_screen) {
			}
			@Override
			public void onClickLastButton() {
				SaveNoteActivity.start(act);
			}
		});
		btn.show();
		return btn;
	}
	
	@Override
	protected void onAttachDataToView(View view) {
	}

}
