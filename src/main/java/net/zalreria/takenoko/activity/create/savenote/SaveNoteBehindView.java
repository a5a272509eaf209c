/*
 * Builds the side menu of the note-saving screen, which switches between a notebook list and a tag
 * list and can filter either one by typed text. The view is inflated once, but the list contents
 * are filled in onAttachDataToView from ApplicationData, choosing between the notebook menu and
 * the tag menu by the current mode. The host passes in a Listener through init, and this fragment
 * tells it about selections, expansions, mode switches and refresh requests. The host pushes a
 * mode back through setNotebookMenu or setTagsMenu, and screen changes from those calls and from
 * the loading overlay go through requestViewOperation.
 */
package net.zalreria.takenoko.activity.create.savenote;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.OFAButton;
import net.zalreria.takenoko.activity.ViewSyncFragment;
import net.zalreria.takenoko.activity.create.BaseBehindMenu;
import net.zalreria.takenoko.util.Logcat;
import net.zalreria.takenoko.util.ViewUtility;

public class SaveNoteBehindView extends ViewSyncFragment {
    private static final String TAG = "net.zalreria.takenoko.activity.create.savenote";
    private static final String CLASS_NAME = "SaveNoteBehindView";
    /**
     * Callbacks from this menu to its host; init must set it before any button or row is clicked,
     * since every handler calls it without a null check.
     */
    interface Listener {
        void onSelectNotebook(String guid, String name);
        void onSelectTag(boolean checked, String guid, String name);
        void onExpandNotebook(String guid, String name, boolean isExpand);
        void onExpandTag(String guid, String name, boolean isExpand);
        void onChangeNotebookMenu();
        void onChangeTagMenu();
        void onNotebookRefresh();
        void onTagRefresh();
    }
    /**
     * The two menus this view can show; each holds the string resource used as the title button's
     * label.
     */
    enum MenuMode {
        NOTEBOOK (R.string.label_addnote_behind_title_Notebook),
        TAG (R.string.label_addnote_behind_title_Tag);
        
        int titleID;
        MenuMode(int t) {
            titleID = t;
        }
        void attach(Context context, Button btn){
            Resources r = context.getResources();
            btn.setText(r.getString(titleID));
        }
        /**
         * Toggles between the two modes, so each press of the title button goes NOTEBOOK, TAG,
         * NOTEBOOK, and so on.
         */
        MenuMode getNext() {
            return (NOTEBOOK == this) ? TAG : NOTEBOOK;
        }
    }

	private LinearLayout mLoading = null;
    private MenuMode mode = MenuMode.NOTEBOOK;
    private SaveNoteBehindNoteookList notebooklist = new SaveNoteBehindNoteookList();
    private SaveNoteBehindTagList taglist = new SaveNoteBehindTagList();
    private Button title = null;
    /**
     * GUID of the notebook to mark as selected, passed to the notebook list each time notebook
     * data is attached.
     */
    private String notebook_guid = null;
    private OFAButton tagAddBtn = null;
    // 検索モード中かどうか
    boolean isSearch = false;
    private SaveNoteBehindNewTagDialog new_tag_dialog = new SaveNoteBehindNewTagDialog();
    
    private Listener listener;
    
    public SaveNoteBehindView()
    {
    }
    public void init(Listener listener)
    {
        this.listener = listener;
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_savenote_behind, null);
		final Activity act = getActivity();

        mLoading = (LinearLayout) view.findViewById(R.id.lytprogArea);
        // Shows the loading overlay straight away; onAttachDataToView hides it again once list
        // data is attached.
        dispMainLoading();
        
        title = (Button) view.findViewById(R.id.btnMenuTitle);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Both adapters are destroyed before the mode flips, so the next
            	// onAttachDataToView goes through attachListView's create branch and builds a
            	// fresh adapter instead of refreshing a stale one.
            	dispMainLoading();
            	notebooklist.destroyAdapter();
            	taglist.destroyAdapter();
                mode = mode.getNext();
                if( MenuMode.NOTEBOOK == mode ) {
                	listener.onChangeNotebookMenu();
                }else{
                	listener.onChangeTagMenu();
                }
            }
        });
        // Sets the title label for the starting mode; onAttachDataToView sets it again because the
        // mode may have changed since.
        mode.attach(act, title);
        
        // 検索する文字の指定
        final EditText editText = (EditText) view.findViewById(R.id.editTextSearchList);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Logcat.log("s:" + s + ", start:" + start + ", before:" + before);
                if( s != null ) {
	                switch(mode) {
	                case NOTEBOOK: {
	                    quickSearch(notebooklist, s, before);
	                    break;
	                }
	                case TAG: {
	                    quickSearch(taglist, s, before);
	                    break;
	                }
	                }
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
            
            // Clears the filter only when characters were removed and the field is now empty, and
            // searches only from two characters up. For example, typing "a" does nothing, "ab"
            // searches "ab", and deleting back to "a" (before 1, length 1) takes neither branch,
            // so the "ab" filter stays.
            private void quickSearch(BaseBehindMenu list, CharSequence s, int before) {
            	if( 0 < before && 0 == s.length() ) {
            		list.clearQuickSearch();
            	}else if(1 < s.length()){
            		Logcat.log("Search!!");
            		list.quickSearch(s.toString());
            	}
            }
        });
        
        // 検索レイアウトの初期化
        final View listSearch = view.findViewById(R.id.lytSearchListArea);
        listSearch.setVisibility(View.GONE);
        
        // 検索モードボタンのイベント処理
        View.OnClickListener search_mode_listener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	isSearch = true;
            	// 非表示、表示
            	dispMenuBar(view);
            }
        };
        
        view.findViewById(R.id.btnMenuSearch).setOnClickListener(search_mode_listener);
        view.findViewById(R.id.btnSearchListCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Drops the filter of the current mode only; the other list's adapter is destroyed
            	// on every mode switch anyway.
            	switch(mode) {
                case NOTEBOOK:{
                	notebooklist.clearQuickSearch();
                	break;
                }
                case TAG:{
                	taglist.clearQuickSearch();
                	break;
                }
                default: break;
                }
            	isSearch = false;
            	// 非表示、表示
            	editText.setText("");
            	dispMenuBar(view);
            }
        });
        
        ViewUtility.setClickListner(view, R.id.btnMenuRefresh, new ViewUtility.Listener() {
			@Override
			public void onClick() {
                switch(mode) {
                case NOTEBOOK:{
                	// The overlay is shown before the host is asked to reload, and it stays up
                	// until data is attached again.
                	dispMainLoading();
                	listener.onNotebookRefresh();
                	break;
                }
                case TAG:{
                	dispMainLoading();
                	listener.onTagRefresh();
                	break;
                }
                default: break;
                }
			}
        });
        
        tagAddBtn = (OFAButton) view.findViewById(R.id.lytAddTag);
        // The add-tag button starts hidden because the view opens in NOTEBOOK mode; it is shown
        // only in TAG mode.
        tagAddBtn.setVisibility(View.GONE);
        tagAddBtn.setListener(new OFAButton.Listener() {
			@Override
			public void onClick() {
				new_tag_dialog.show(act, new SaveNoteBehindNewTagDialog.Listener(){
					@Override
					public void onClickOK(String new_tag_name)
					{
						Logcat.log(TAG, "SaveNoteBehindView$1$1", "onClick", "new_tag_name:" + new_tag_name);
						// The new tag is added to the local list first, which supplies its GUID,
						// and it is then reported to the host as checked.
						String guid = taglist.addNewTag(new_tag_name);
						listener.onSelectTag(true, guid, new_tag_name);
					}
				});
			}
        });
		
		return view;
	}

    //------------------------------------------------------------
    // display item
    //------------------------------------------------------------
    private void dispMenuBar(View view)
    {
        final View btnMenuTitle = view.findViewById(R.id.btnMenuTitle);
        final View lytRefreshArea = view.findViewById(R.id.lytRefreshArea);
        final View listSearch = view.findViewById(R.id.lytSearchListArea);
        if(isSearch) {
        	// 非表示
        	btnMenuTitle.setVisibility(View.GONE);
        	lytRefreshArea.setVisibility(View.GONE);
        	// 表示
        	listSearch.setVisibility(View.VISIBLE);
        	listSearch.requestFocus();
        }else {
        	// 表示
        	btnMenuTitle.setVisibility(View.VISIBLE);
        	// 非表示
        	listSearch.setVisibility(View.GONE);
        	// 表示
    		lytRefreshArea.setVisibility(View.VISIBLE);
        }
    }
	
	//------------------------------------------------------------
	// データの再表示
	//------------------------------------------------------------
	@Override
	protected void onAttachDataToView(View view)
	{
		// Called with the fragment's view to fill the list for the current mode from the shared
		// ApplicationData.
		final Activity act = getActivity();
        mode.attach(act, title);
        
        hideMainLoading();
        
        ApplicationData data = ApplicationData.getInstance(act);

        final ListView list_view = (ListView) view.findViewById(R.id.listViewMenuList);
        // Looked up from the passed view, so this local copy shadows the tagAddBtn field.
        final OFAButton tagAddBtn = (OFAButton) view.findViewById(R.id.lytAddTag);
        
        // Re-applies the search or title bar state, so a data refresh keeps whichever bar was last
        // shown.
        dispMenuBar(view);
		switch( mode ) {
        case NOTEBOOK: {
        	tagAddBtn.setVisibility(View.GONE);
        	// The selected GUID must be set before setData so that the notebook list can mark the
        	// current notebook.
        	notebooklist.setSelectedGuid(notebook_guid);
        	notebooklist.setData(data.notebook, null);
        	attachListView(act, list_view, notebooklist, new BaseBehindMenu.ClickListener() {
				@Override
				public void onClickItem(boolean current_checked, String guid, String name) {
					listener.onSelectNotebook(guid, name);
				}

				@Override
				public void onClickExpandableRow(String guid, String name, boolean isExpandable) {
					listener.onExpandNotebook(guid, name, isExpandable);
				}
			});
        	break;
        }
        case TAG: {
        	tagAddBtn.setVisibility(View.VISIBLE);
        	taglist.setData(data.tag, null);
        	attachListView(act, list_view, taglist, new BaseBehindMenu.ClickListener() {
				@Override
				public void onClickItem(boolean current_checked, String guid, String name) {
					// Tag rows pass on their current checked state, so several tags can be
					// toggled, while notebook rows report only the chosen GUID and name.
					listener.onSelectTag(current_checked, guid, name);
				}

				@Override
				public void onClickExpandableRow(String guid, String name, boolean isExpandable) {
					listener.onExpandTag(guid, name, isExpandable);
				}
			});
        	break;
        }
        default: break;
        }
	}

	/**
	 * Refreshes an existing adapter in place, or creates one and binds it to the ListView with the
	 * click callbacks when none exists. The listener parameter here shadows the field of the same
	 * name.
	 */
	private void attachListView(Activity act, ListView list_view, BaseBehindMenu menu, BaseBehindMenu.ClickListener listener) {
        if( menu.isAdapterCreated() ) {
            menu.refresh();
        }else{
        	menu.attachListView(act, list_view, listener);
        }
	}

	//------------------------------------------------------------
	// setter
	//------------------------------------------------------------
    public void setNotebookMenu(String guid) {
        // Mode and GUID are stored at once rather than inside the queued operation, so the text
        // watcher and onAttachDataToView see NOTEBOOK even before that operation runs.
        mode = MenuMode.NOTEBOOK;
        notebook_guid = guid;
        
        requestViewOperation(new ViewParts() {
			@Override
			public void execute() {
		    	// Drops the tag adapter so that a later switch back to tags rebuilds it, and hides
		    	// the tag-only add button.
		    	taglist.destroyAdapter();
				tagAddBtn.setVisibility(View.GONE);
				onLoadedData();
			}
        });
    }
    
    /**
     * Mirror of setNotebookMenu: switches to TAG, destroys the notebook adapter and shows the
     * add-tag button.
     */
    public void setTagsMenu() {
        mode = MenuMode.TAG;
        
        requestViewOperation(new ViewParts() {
			@Override
			public void execute() {
				notebooklist.destroyAdapter();
				tagAddBtn.setVisibility(View.VISIBLE);
				onLoadedData();
			}
        });
    }
    
	//------------------------------------------------------------
	// private method
	//------------------------------------------------------------
	private void dispMainLoading() {
        requestViewOperation(new ViewParts() {
			@Override
			public void execute() {
				mLoading.setVisibility(View.VISIBLE);
			}
        });
	}
	private void hideMainLoading() {
        requestViewOperation(new ViewParts() {
			@Override
			public void execute() {
				mLoading.setVisibility(View.GONE);
			}
        });
	}
	
}
