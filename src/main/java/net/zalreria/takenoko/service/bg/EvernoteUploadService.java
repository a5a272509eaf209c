/*
 * Runs one background pass of MainTask per start request, gated by the ServiceLifeCycle held on
 * the ApplicationShare object, and asks that life cycle to stop the service once the task chain
 * reports it is done. Each service callback is forwarded to the life cycle so it can track state
 * across starts.
 */
package net.zalreria.takenoko.service.bg;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import net.zalreria.takenoko.ApplicationShare;
import net.zalreria.takenoko.service.ServiceLifeCycle;

public class EvernoteUploadService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means a bind request gets no connection, so ServiceBinder is never handed
		// out by this method.
		return null;
	}

	// Bind用
	public class ServiceBinder extends Binder {
		public EvernoteUploadService getServiceObject() {
			return EvernoteUploadService.this;
		}
	}

	private ServiceLifeCycle lifeCycle() {
		return ApplicationShare.class.cast(getApplication()).service_life_cycle;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		lifeCycle().onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lifeCycle().onStartCommand();

		// When isReadyCondition is false no new MainTask is created; the request is only reported
		// to the life cycle as already started.
		if (lifeCycle().isReadyCondition()) {
			lifeCycle().onMainTaskStart();
			MainTask task = new MainTask(getApplication());
			task.start(new MainTask.Listener() {
				@Override
				public void onFinish() {
					lifeCycle().serviceStop(EvernoteUploadService.this);
				}
			});
		} else {
			lifeCycle().onStarted("task is already started!");
		}

		// The restart mode is left to the base Service implementation.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		lifeCycle().onDestory();
		super.onDestroy();
	}
}
