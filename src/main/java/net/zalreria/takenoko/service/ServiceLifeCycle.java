/*
 * Logs service lifecycle callbacks and tracks whether a main task is running. isReadyCondition is
 * true until onMainTaskStart, and true again after serviceStop.
 */
package net.zalreria.takenoko.service;

import android.app.Service;

import net.zalreria.takenoko.util.Logcat;

public class ServiceLifeCycle {
	private static final String TAG = "net.zalreria.takenoko.service";
	private static final String CLASS_NAEM = "ServiceLifeCycle";
	
	/**
	 * This flag is the only state, and isReadyCondition reports its negation.
	 */
	private boolean task_started = false;

	public ServiceLifeCycle() {};
	
	public void onCreate(){
		Logcat.log(TAG, CLASS_NAEM, "onCreate");
	}
	
	public void onStartCommand(){
		Logcat.log(TAG, CLASS_NAEM, "onStartCommand");
	}
	
	public void onMainTaskStart(){
		task_started = true;
		Logcat.log(TAG, CLASS_NAEM, "onMainTaskStart");
	}
	
	public void onStarted(String msg){
		Logcat.log(TAG, CLASS_NAEM, "onStarted",msg);
	}
	
	public boolean isReadyCondition(){
		return !task_started;
	}
	
	
	public void serviceStop(Service service){
		// The flag is cleared before stopSelf, so isReadyCondition reports ready again.
		task_started = false;
		Logcat.log(TAG, CLASS_NAEM, "serviceStop");
		service.stopSelf();
	}
	
	public void onDestory(){
		Logcat.log(TAG, CLASS_NAEM, "onDestory");
	}
}
