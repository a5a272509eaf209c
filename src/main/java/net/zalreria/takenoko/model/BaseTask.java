/*
 * Contract for a background step that is started with a Context and ApplicationData, then asked
 * whether it completed, which ExceptionType it hit, how long to sleep and which NextTaskType
 * should follow.
 */
package net.zalreria.takenoko.model;

import android.content.Context;

import net.zalreria.takenoko.ApplicationData;

public interface BaseTask {
	public enum NextTaskType {
		NEXT,
		NEXT_CANCELABLE,
		RETRY,
		RETRY_CANCELABLE,
		FINISH;
	}
	public enum ExceptionType {
		NON,
		TRANS_EXP,
		SYS_EXP,
		FATAL_EXP,
		AUTHEXPIRED,
		RATE_LIMIT_EXP
	}
	public abstract int getSleepTime();
	public abstract NextTaskType getNextTaskType();
	public abstract ExceptionType getExpType();
	public abstract void clearErrorStatus();
	public abstract boolean isComplete();
	public abstract void reset();
	public abstract void start(Context context, ApplicationData data);
	public abstract void unregisterReceiver(Context context);
}
