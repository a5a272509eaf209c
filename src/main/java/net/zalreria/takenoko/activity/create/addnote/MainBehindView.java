/*
 * Runs the side menu of the note-creation screen, which cycles among a keyword search panel, a
 * notebook list and a tag list. Tapping the title button moves menu_mode along the cycle SEARCH,
 * NOTEBOOK, TAG, SEARCH, shows the loading icon and notifies the listener. onAttachDataToView then
 * hides the icon and fills the matching panel from ApplicationData. setBootMode and setMenuMode
 * keep boot_mode and menu_mode in step, and boot_mode is the mode sent back to the listener when a
 * keyword or item is chosen. init must supply the listener before the title, refresh or list
 * clicks fire, because those handlers call it without a null check.
 */
package net.zalreria.takenoko.activity.create.addnote;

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
import net.zalreria.takenoko.activity.ViewSyncFragment;
import net.zalreria.takenoko.activity.create.BaseBehindMenu;
import net.zalreria.takenoko.model.CreateResourceGroup.SearchMode;
import net.zalreria.takenoko.util.Logcat;
import net.zalreria.takenoko.util.Utility;

/**
 * 背面画面
 */
public class MainBehindView extends ViewSyncFragment {
	private static final String CLASS_NAME = "MainBehindView";
	private static final String TAG = "net.zalreria.takenoko.activity.create.addnote";

	/** 新規ノートを表示する。*/
	private Listener listener;
	/** 新規ノートの起動時モード*/
	private SearchMode boot_mode = SearchMode.SEARCH;
	/** 現在の表示メニュー名*/
	private MenuMode menu_mode = MenuMode.SEARCH;
	/** ロードアイコン*/
	private LinearLayout mLoading = null;

	/** 各メニューのアダプタ*/
	private MainBehindViewSearch search = new MainBehindViewSearch();
	private MainBehindViewNotebooks notebooklist = new MainBehindViewNotebooks();
	private MainBehindViewTags taglist = new MainBehindViewTags();
	/** タイトル*/
	private Button title = null;

	/**
	 * True while the quick-search bar replaces the title and refresh buttons; dispMenuBar reads it
	 * to decide which bar to show.
	 */
	boolean isSearch = false;

	public void init(Listener litener) {
		this.listener = litener;
	}
	/**
	 * Maps each search mode to the menu that displays it: NOTEBOOK_STACK and TEST_NOTEBOOK both
	 * open NOTEBOOK, and TEST_TAG opens TAG; any unlisted mode still updates boot_mode but leaves
	 * menu_mode unchanged.
	 */
	public void setBootMode(Context context, SearchMode mode) {
		this.boot_mode =  mode;
		switch(mode) {
		case SEARCH:		menu_mode = MenuMode.SEARCH;		break;
		case NOTEBOOK:		menu_mode = MenuMode.NOTEBOOK;		break;
		case NOTEBOOK_STACK:menu_mode = MenuMode.NOTEBOOK;		break;
		case TAG:			menu_mode = MenuMode.TAG;			break;
		case TEST_NOTEBOOK:	menu_mode = MenuMode.NOTEBOOK;		break;
		case TEST_TAG:		menu_mode = MenuMode.TAG;			break;
		default:													break;
		}

	}
	/**
	 * Reverse mapping used after the title button cycles; it yields only the plain modes, so a
	 * boot mode of NOTEBOOK_STACK becomes NOTEBOOK once the user leaves and returns.
	 */
	private void setMenuMode(MenuMode m) {
		switch(m) {
		default:
		case SEARCH:	boot_mode = SearchMode.SEARCH;	break;
		case NOTEBOOK:	boot_mode = SearchMode.NOTEBOOK;break;
		case TAG:		boot_mode = SearchMode.TAG;		break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logcat.log(TAG, CLASS_NAME, "onCreateView");

		// mLoading must be found before dispMainLoading runs, and the icon stays visible until
		// onAttachDataToView hides it.
		View view = inflater.inflate(R.layout.activity_create_behind, null);
		this.mLoading = (LinearLayout)view.findViewById(R.id.lytprogArea);
		dispMainLoading();

		this.title = (Button)view.findViewById(R.id.btnMenuTitle);
		this.menu_mode.attach(getActivity(), this.title);
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logcat.log(TAG, CLASS_NAME + "$" + 1, "onClick", "current menu_mode:" + menu_mode.name());
				//一度破棄しておく。
				switch(menu_mode) {
				// Only the notebook and tag menus hold list adapters; leaving SEARCH has nothing
				// to tear down.
				case NOTEBOOK:
					notebooklist.destroyAdapter();
					break;
				case TAG:
					taglist.destroyAdapter();
					break;
				}

				// Example: from NOTEBOOK, getNext gives TAG, the button shows the tag title,
				// boot_mode becomes SearchMode.TAG, and only then is the listener told to switch
				// the behind view.
				menu_mode = menu_mode.getNext();
				menu_mode.attach(getActivity(), title);
				setMenuMode(menu_mode);
				dispMainLoading();
				listener.onChangeBehind();
			}
		});

		final EditText	editText = (EditText)view.findViewById(R.id.editTextSearchList);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Logcat.log("s:" + s + ", start:" + start + ", before:" + before);
				// A null sequence is ignored so quickSearch never calls length on it.
				if (s == null) {
					return;
				}
				switch (menu_mode) {
				case NOTEBOOK:	quickSearch(notebooklist, s, before);		break;
				case TAG:		quickSearch(taglist, s, before);			break;
				}
			}
			@Override
			public void afterTextChanged(Editable s) {}
			// An emptied box clears the filter only when characters were removed, and a search
			// starts at two characters; typing "a" does nothing, "ab" filters on "ab", and
			// deleting back to "a" leaves the "ab" filter in place.
			private void quickSearch(BaseBehindMenu list, CharSequence s, int before) {
				if (0 < before && s.length() == 0) {
					list.clearQuickSearch();
				}
				else if (1 < s.length()) {
					Logcat.log("Search!!");
					list.quickSearch(s.toString());
				}
			}
		});

		// The search bar starts hidden; the search and cancel buttons toggle it through isSearch
		// and dispMenuBar.
		view.findViewById(R.id.lytSearchListArea).setVisibility(View.GONE);
		view.findViewById(R.id.btnMenuSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isSearch = true;
				dispMenuBar(view);
			}
		});
		view.findViewById(R.id.btnSearchListCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the filter on the list currently shown, then empties the text box, which
				// fires onTextChanged once more.
				switch (menu_mode) {
				case NOTEBOOK:	notebooklist.clearQuickSearch();	break;
				case TAG:		taglist.clearQuickSearch();			break;
				}
				isSearch = false;
				editText.setText("");
				dispMenuBar(view);
			}
		});

		view.findViewById(R.id.btnMenuRefresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logcat.log(TAG, CLASS_NAME + "$" + 2, "onClick", "refresh:" + menu_mode);
				// Refresh applies only to the list menus; in SEARCH dispMenuBar already hides the
				// refresh area, so no case is needed.
				switch(menu_mode) {
				case NOTEBOOK:
					dispMainLoading();
					listener.onNotebookRefresh();
					break;
				case TAG:
					dispMainLoading();
					listener.onTagRefresh();
					break;
				}
			}
		});

		return view;
	}
	@Override public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The listener is told the view exists only when init has already set it.
		if (this.listener != null) {
			listener.onViewCreated();
		}
	}


	/**
	 * 検索モード時の表示設定
	 * @param view
	 */
	private void dispMenuBar(View view) {
		View btnMenuTitle		= view.findViewById(R.id.btnMenuTitle);
		View lytRefreshArea		= view.findViewById(R.id.lytRefreshArea);
		View listSearch			= view.findViewById(R.id.lytSearchListArea);
		// In search mode the search bar takes the whole header; otherwise the title returns and
		// the refresh area appears only for NOTEBOOK and TAG.
		if (this.isSearch) {
			//検索
			btnMenuTitle.setVisibility(View.GONE);
			lytRefreshArea.setVisibility(View.GONE);
			listSearch.setVisibility(View.VISIBLE);
			listSearch.requestFocus();
		}
		else {
			btnMenuTitle.setVisibility(View.VISIBLE);
			listSearch.setVisibility(View.GONE);
			switch (menu_mode) {
			default:
			case SEARCH:
				lytRefreshArea.setVisibility(View.GONE);
				break;
			case NOTEBOOK:
			case TAG:
				lytRefreshArea.setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	@Override
	protected void onAttachDataToView(View view) {
		Logcat.log(TAG, CLASS_NAME, "onAttachDataToView", "menu_mode:" + menu_mode.name());

		// Clears the icon shown by a menu switch or refresh, then sets the title again in case
		// menu_mode changed after onCreateView.
		hideMainLoading();
		this.menu_mode.attach(getActivity(), this.title);
		final Activity act = getActivity();
		ApplicationData data = ApplicationData.getInstance(act);
		ListView list_view	= (ListView)view.findViewById(R.id.listViewMenuList);
		View search_layout	= view.findViewById(R.id.lytSearch);
		String all_note		= act.getResources().getString(R.string.label_addnote_behind_list_note);

		//各ビューの初期表示を設定
		dispMenuBar(view);

		switch (menu_mode) {
		case SEARCH:
			this.search.attach(act, view, new MainBehindViewSearch.Listener() {
				@Override public void onSearch(String keyword) {
					// The typed keyword is passed as both the guid and the title.
					listener.onChangeAbove(boot_mode, keyword, keyword);
				}
			});
			list_view.setVisibility(View.GONE);
			search_layout.setVisibility(View.VISIBLE);
			break;

		case NOTEBOOK:
			// The "all notes" label is handed to the list along with the notebook data so the list
			// can show an entry for every note.
			this.notebooklist.setData(data.notebook, all_note);
			list_view.setVisibility(View.VISIBLE);
			search_layout.setVisibility(View.GONE);
			//コンテンツのロード
			attachListView(act, list_view, this.notebooklist);
			//エラー表示
			if (data.notebook.isLoadFailed()) {
				Utility.showToast(act, R.string.msg_create_addnote_error_load_Notebook);
			}
			break;

		case TAG:
			this.taglist.setData(data.tag, all_note);
			list_view.setVisibility(View.VISIBLE);
			search_layout.setVisibility(View.GONE);
			//コンテンツのロード
			attachListView(act, list_view, this.taglist);
			//エラー表示
			if (data.tag.isLoadFailed()) {
				Utility.showToast(act, R.string.msg_create_addnote_error_load_Tag);
			}
			break;
		}
	}

	/**
	 * メニューのリスト表示
	 * @param act
	 * @param list_view
	 * @param menu
	 */
	private void attachListView(Activity act, ListView list_view, BaseBehindMenu menu) {
		// The first display builds the adapter and its click listener; later displays only refresh
		// it. The listener reads menu_mode at click time, so one instance serves whichever mode is
		// active.
		if (menu.isAdapterCreated()) {
			//一度表示したことがあるので。
			menu.refresh();
		}
		else {
			//初回
			menu.attachListView(act, list_view, new BaseBehindMenu.ClickListener() {
				@Override public void onClickExpandableRow(String guid, String title, boolean isExpand) {
					switch (menu_mode) {
					case NOTEBOOK:	listener.onExpandNotebook(guid, title, isExpand);	break;
					case TAG:		listener.onExpandTag(guid, title, isExpand);		break;
					}
				}
				@Override public void onClickItem(boolean checked, String guid, String title) {
					String search_keyword;
					// Three cases: the all-notes row sends null guid and title, a whole notebook
					// stack switches to NOTEBOOK_STACK with a keyword derived from the stack
					// title, and any other row sends its own guid under boot_mode.
					if ("all_note_guid".equals(guid)) {
						//「すべてのノート」をクリックした。
						listener.onChangeAbove(boot_mode, null, null);
					}
					else if("notebook_stack_guid".equals(guid)) {
						//ノートスタック全体をクリックした
						search_keyword = BaseBehindMenu.getNotebookStackSearchWord(title);
						listener.onChangeAbove(SearchMode.NOTEBOOK_STACK, search_keyword, title);
					}
					else {
						listener.onChangeAbove(boot_mode, guid, title);
					}
				}
			});
		}
	}

	/**
	 * ロードアイコンの表示
	 */
	private void dispMainLoading() {
		this.mLoading.setVisibility(View.VISIBLE);
	}
	/**
	 * ロードアイコンの非表示
	 */
	private void hideMainLoading() {
		this.mLoading.setVisibility(View.GONE);
	}


	/**
	 * [Enum] メニューのタイトル
	 */
	private enum MenuMode {
		/**
		 * Declaration order matches the cycle in getNext, and each constant holds the string
		 * resource shown on the title button.
		 */
		SEARCH(		R.string.label_home_dialog_title),
		NOTEBOOK(	R.string.label_addnote_behind_title_Notebook),
		TAG(		R.string.label_addnote_behind_title_Tag),
		;
		int titleID;
		MenuMode(int titleID) {
			this.titleID = titleID;
		}
		/** メニューのタイトル文字列をセットします。*/
		void attach(Context context, Button btn) {
			Resources r = context.getResources();
			btn.setText(r.getString(this.titleID));
		}
		/** 次のメニュー*/
		MenuMode getNext() {
			// Wraps TAG back to SEARCH, and the default branch also returns SEARCH, so the cycle
			// always has a next mode.
			MenuMode mode;
			switch (this) {
			case SEARCH:	mode = NOTEBOOK;	break;
			case NOTEBOOK:	mode = TAG;			break;
			case TAG:
			default:		mode = SEARCH;		break;
			}
			return mode;
		}
	}

	/**
	 * The host implements these callbacks to reload data and to switch the main note fragment in
	 * response to this menu.
	 */
	interface Listener {
		public void onExpandNotebook(String guid, String title, boolean isExpand);
		public void onNotebookRefresh();
		public void onExpandTag(String guid, String title, boolean isExpand);
		public void onTagRefresh();
		public void onChangeBehind();
		/** 新規ノート側のfragmentを切り替える。*/
		public void onChangeAbove(SearchMode mode, String guid, String title);
		/** fragmentの読み込みが完了した時にコールされる。*/
		public void onViewCreated();
	}
}
