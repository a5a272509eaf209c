/*
 * Fragment base that binds data to its view only once both the view exists and the data has
 * loaded. requestViewOperation runs view work at once when the view exists and otherwise queues it
 * until onViewCreated. onViewCreated and onLoadedData each set a flag, and whichever comes second
 * calls onAttachDataToView. onDestroyView clears only the view flag, so after a new view is
 * created, data loaded earlier is bound again at once.
 */
package net.zalreria.takenoko.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.zalreria.takenoko.util.Logcat;

/**
 * Viewに関わる同期をとってくれるクラス
 *
 */
public abstract class ViewSyncFragment extends Fragment{
	/** Logのtag */
	private final static String TAG = "net.zalreria.takenoko.activity";
	private final static String CLASS_NAME = "ViewSyncFragment";

	// Item
	private View view = null;
	/**
	 * Holds the view-created and data-loaded flags; both start false.
	 */
	private SyncItem sync_item = new SyncItem();
	/**
	 * Operations waiting for the view; emptied after each onViewCreated.
	 */
	private List<ViewParts> parts_queue = new ArrayList<ViewSyncFragment.ViewParts>();

	public interface ViewParts
	{
		public void execute();
	}


	@Override
	public void onViewCreated(View view, Bundle saved_onstance)
	{
		super.onViewCreated(view,saved_onstance);

		//views
		this.view = view;
		// Operations requested before the view existed run here in request order, with those
		// they request in turn. The queue is then emptied so each one runs only once.
		for(int i = 0; i < parts_queue.size(); i++)
		{
			parts_queue.get(i).execute();
		}
		parts_queue.clear();

		//sync
		sync_item.onCreatedView(this);
	}

	/**
	 * Load完了
	 */
	public void onLoadedData()
	{
		// Each call while the view exists binds again, so a second load refreshes the view.
		sync_item.onLoadedData(this);
	}


	/**
	 * View作成済みなら即実行し、未作成ならonViewCreatedまで保留する
	 */
	protected void requestViewOperation(ViewParts parts)
	{
		// Stays false until the queue in onViewCreated has been flushed, so requests made by
		// queued operations are queued too.
		if(sync_item.isCreateView)
		{
			parts.execute();
		}
		else
		{
			parts_queue.add(parts);
		}
	}

	/**
	 * Viewが使用可能か否か
	 * @return
	 */
	protected boolean isViewAvailable()
	{
		return sync_item.isCreateView;
	}

	@Override
	public void onDestroyView()
	{
		// The load flag is kept, so a later view binds without a new load, and requests made
		// meanwhile are queued again.
		sync_item.onDestoryView();
		super.onDestroyView();
	}

	/**
	 * View設定 　syncでないとコールされない
	 */
	protected abstract void onAttachDataToView(View view);

	/*
	 * Sync
	 */
	private static class SyncItem
	{
		boolean isCreateView = false;
		boolean isLoadData = false;

		void onCreatedView(ViewSyncFragment fragment)
		{
			isCreateView = true;
			Logcat.log(TAG,"ViewSyncFragment$SyncItem","onCreatedView");
			executeSynchronized(fragment);
		}

		void onLoadedData(ViewSyncFragment fragment)
		{
			isLoadData = true;
			Logcat.log(TAG,"ViewSyncFragment$SyncItem","onLoadedData");
			executeSynchronized(fragment);
		}

		void executeSynchronized(ViewSyncFragment fragment)
		{
			// With data first, onLoadedData sets isLoadData and binds nothing; the later
			// onViewCreated sets isCreateView and binds. Once both are set, each further call to
			// either binds again.
			if(isCreateView && isLoadData){
				Logcat.log(TAG,"ViewSyncFragment$SyncItem","executeSynchronized","Synchronized!");
				fragment.onAttachDataToView(fragment.view);
			}
		}

		void onDestoryView()
		{
			isCreateView = false;
			Logcat.log(TAG,"ViewSyncFragment$SyncItem","onDestoryView","isCreateView to false");
		}

	}

}
