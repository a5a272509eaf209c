/*
 * Base for models that load through a ResourceData: requestData registers a load listener on it,
 * or on the one held in a TaskTable's instance field, and forwards the finished status to the
 * caller's Listener.
 */
package net.zalreria.takenoko.model;

import android.content.Context;

public abstract class BaseEN {
	public interface Listener {
		public void onLoad(ResourceData.Status status);
	}

	protected static class BaseData {
		public String guid;
		public String name;
		public boolean isExpand;
		/**
		 * Only an isOpen equal to OPEN's ordinal, 1, sets isExpand; 0 or any other value clears
		 * it.
		 */
		public void setExpand(int isOpen) {
			isExpand = ExpandState.OPEN.ordinal() == isOpen;
		}
	}

	public enum ExpandState {
		CLOSE,
		OPEN;
	}

	protected void dispStatus(TaskTable task) {
		((ResourceData)task.instance).dispStatus();
	}

	protected void requestData(Context context, TaskTable task, final Listener listener) {
		requestData(context, (ResourceData)task.instance, listener);
	}

	protected void requestData(Context context, ResourceData task, final Listener listener) {
		task.setLoadListener(context, new ResourceData.LoadListener() {
			@Override
			public void onLoaded(ResourceData.Status status) {
				listener.onLoad(status);
			}
		});
	}
}
