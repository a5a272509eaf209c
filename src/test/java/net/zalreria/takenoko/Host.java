/*
 * Runs the app in a loop built on step, which covers one round of work. Each round advances the
 * main looper clock by 20 ms unless holdClock is set, runs queued service starts, deals with
 * activities that were started or are finishing, then idles the looper. settle repeats step until
 * 400 ms pass with no work, and waitUntil repeats it until a condition holds and then settles;
 * both fail after 60 seconds. The activity stack, the service map, the result requests and the
 * last start ids are shared state that link each controller to its bookkeeping. The first activity
 * must be opened with launch so it is on the stack.
 */
package net.zalreria.takenoko;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Android の役割のうち Robolectric が呼び出し側に任せる部分だけを行う、テストと起動の共通ヘルパーです。
 * 記録された startService を実行し、記録された startActivity のアクティビティを起動し、
 * 結果を下のアクティビティへ返し、アプリのバックグラウンドスレッドが終わるまでメインルーパーを回します。
 * アプリのロジックは持ちません。
 */
public final class Host
{
	/** 起動中のアクティビティ（末尾が最前面） */
	private final ArrayDeque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	/** クラスごとに生きているサービス */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/** アプリの外（ブラウザ、メール、設定など）へ向けたインテント */
	public final List<Intent> outside = new ArrayList<>();
	/** startActivityForResult の要求コード（-1 は結果なし） */
	private final Map<ActivityController<? extends Activity>, ShadowActivity.IntentForResult> requests = new HashMap<>();
	/**
	 * The last start id given to each service controller. stopped compares it with the stopSelf
	 * id, so a stop of an earlier request does not count as stopped.
	 */
	private final Map<ServiceController<? extends Service>, Integer> lastStartIds = new HashMap<>();
	/**
	 * Counts across all services and is never reset, so each start within one Host gets a distinct
	 * id.
	 */
	private int startId = 0;
	/** true の間は時計を止めます（遅れて走る仕事、たとえばフラグメントの差し込みより先に答えを届けるため）。 */
	public boolean holdClock = false;

	/**
	 * true の間、AsyncTaskEx に仕事を渡した側は、その仕事の新しいワーカーが終わるまで（長くて 0.5 秒）待ちます
	 * （ワーカーが呼び出し側より先に進む競合を毎回起こすため）。手の空いたワーカーはすぐ終わらせ、仕事ごとに新しく作らせます。
	 */
	public void workerFirst(boolean on) throws Exception
	{
		// Reads the static executor field of AsyncTaskEx by reflection; it must hold a
		// ThreadPoolExecutor for the cast to work.
		java.lang.reflect.Field field = net.zalreria.takenoko.util.AsyncTaskEx.class.getDeclaredField("executor");
		field.setAccessible(true);
		ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
		// A keep-alive of 1 ms makes idle workers exit almost at once; 60000 ms is used otherwise.
		pool.setKeepAliveTime(on ? 1 : 60000, TimeUnit.MILLISECONDS);
		// When turning on, waits until no idle threads are left. The next task then needs a new
		// thread and so gets one from the new factory.
		while (on && pool.getPoolSize() > pool.getActiveCount()) {
			pause(1);
		}
		// Each thread from this factory joins itself for up to 500 ms inside start, so the thread
		// that submitted the task blocks until the worker finishes or the time runs out.
		pool.setThreadFactory(!on ? Executors.defaultThreadFactory() : r -> new Thread(r) {
			@Override
			public synchronized void start()
			{
				super.start();
				try {
					join(500);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	/** ランチャーと同じようにアクティビティを起動します。 */
	public <T extends Activity> T launch(Class<T> cls)
	{
		return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	public <T extends Activity> T launch(Class<T> cls, Intent intent)
	{
		// setup takes the activity through create, start and resume. The settle that follows
		// handles anything it started before the activity is returned.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		stack.addLast(controller);
		settle();
		return controller.get();
	}

	/** 最前面のアクティビティ */
	public Activity top()
	{
		// Returns null when nothing is on the stack.
		return stack.isEmpty() ? null : stack.getLast().get();
	}

	/** 最前面のアクティビティを指定の型で返します（違えば null）。 */
	public <T extends Activity> T top(Class<T> cls)
	{
		Activity act = top();
		return cls.isInstance(act) ? cls.cast(act) : null;
	}

	/** 戻るキー */
	public void back()
	{
		top().onBackPressed();
		settle();
	}

	/** 保留の仕事がなくなり、しばらく静かになるまで回します。 */
	public void settle()
	{
		// quietSince is reset each time step does work, with polling every 20 ms. For example, if
		// work happens at 0 ms and then stops, settle returns on the first check after 400 ms.
		long quietSince = System.currentTimeMillis();
		long limit = quietSince + 60000;
		while (System.currentTimeMillis() < limit) {
			if (step()) {
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince > 400) {
				return;
			} else {
				pause(20);
			}
		}
		throw new AssertionError("settle: app did not quiet down");
	}

	/** 条件が成り立つまで回します。 */
	public void waitUntil(String what, BooleanSupplier condition)
	{
		long limit = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < limit) {
			// step runs before every check, even when it finds no work. Once the condition holds,
			// the settle that follows lets any follow-up work finish before the caller asserts.
			step();
			if (condition.getAsBoolean()) {
				settle();
				return;
			}
			pause(20);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** 起動したサービスがすべて自ら止まっているか（アップロードの一巡が終わったか） */
	public boolean servicesStopped()
	{
		// True when no service has been started yet.
		for (ServiceController<? extends Service> controller : services.values()) {
			if (!stopped(controller)) {
				return false;
			}
		}
		return true;
	}

	/** 1 回分の仕事：ルーパー、サービス、アクティビティの開始と終了。仕事があれば true */
	private boolean step()
	{
		boolean worked = false;
		// Android と同じく時間も進めます（postDelayed の仕事のため）
		if (!holdClock) {
			// Delayed posts come due here, before services and activities run. The final idle then
			// runs anything those two posted.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		}
		worked |= runServices();
		worked |= runActivities();
		shadowOf(Looper.getMainLooper()).idle();
		return worked;
	}

	private boolean runServices()
	{
		boolean worked = false;
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		// Drains every queued start, not just one.
		while ((intent = app.getNextStartedService()) != null) {
			worked = true;
			ServiceController<? extends Service> controller = services.get(serviceClass(intent));
			// A live controller for the class is reused. A stopped one is destroyed and replaced,
			// so the next start creates the service anew.
			if (controller == null || stopped(controller)) {
				if (controller != null) {
					controller.destroy();
				}
				controller = Robolectric.buildService(serviceClass(intent), intent).create();
				services.put(serviceClass(intent), controller);
			}
			lastStartIds.put(controller, ++startId);
			// Each start command carries the new id and flags 0.
			controller.withIntent(intent).startCommand(0, startId);
		}
		return worked;
	}

	/** Android と同じく、stopSelf() か最後の開始 ID での stopSelf(id) で止まります（IntentService は要求ごとに呼びます）。 */
	private boolean stopped(ServiceController<? extends Service> controller)
	{
		ShadowService shadow = shadowOf(controller.get());
		int id = shadow.getStopSelfId();
		// Every controller in the map gets a last start id before its first command, so the lookup
		// never misses. For example, after starts 3 and 4, stopSelf(3) does not count as stopped
		// but stopSelf(4) does.
		return shadow.isStoppedBySelf() && (id == 0 || id == lastStartIds.get(controller));
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(Intent intent)
	{
		try {
			// Expects an explicit component; the class is loaded by name from it.
			return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private boolean runActivities()
	{
		boolean worked = false;
		// Only the top activity's started intents are handled in each round.
		ActivityController<? extends Activity> controller = stack.peekLast();
		if (controller == null) {
			return false;
		}
		ShadowActivity shadow = shadowOf(controller.get());
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		if (started != null) {
			worked = true;
			Class<? extends Activity> cls = appActivity(started.intent);
			if (cls == null) {
				outside.add(started.intent);
			} else {
				// Follows Android's order: the parent is paused, the child is created and resumed,
				// then the parent is stopped.
				controller.pause();
				ActivityController<? extends Activity> child = Robolectric.buildActivity(cls, started.intent).setup();
				requests.put(child, started);
				stack.addLast(child);
				controller.stop();
				if (controller.get().isFinishing()) {
					// finish() の後に開始した場合、Android と同じく閉じた方の結果はすぐ下へ返り、
					// FLAG_ACTIVITY_FORWARD_RESULT のときだけ結果の宛先が新しい方へ引き継がれます。
					stack.removeLast();
					stack.removeLast();
					ShadowActivity.IntentForResult request = requests.remove(controller);
					if ((started.intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
						requests.put(child, request);
					} else if (request != null && request.requestCode >= 0 && !stack.isEmpty()) {
						ShadowActivity finished = shadowOf(controller.get());
						shadowOf(stack.getLast().get()).receiveResult(request.intent, finished.getResultCode(), finished.getResultIntent());
					}
					stack.addLast(child);
					controller.destroy();
				}
			}
		}
		// The top activity finishing is checked after any new start, in the same round.
		ActivityController<? extends Activity> last = stack.peekLast();
		if (last != null && last.get().isFinishing()) {
			worked = true;
			stack.removeLast();
			ShadowActivity finished = shadowOf(last.get());
			last.pause().stop().destroy();
			ActivityController<? extends Activity> below = stack.peekLast();
			if (below != null) {
				below.start();
				ShadowActivity.IntentForResult request = requests.remove(last);
				// The result is delivered between start and resume of the activity below, matching
				// the order Android uses before onResume. A request code below 0 means no result
				// was asked for.
				if (request != null && request.requestCode >= 0) {
					shadowOf(below.get()).receiveResult(request.intent, finished.getResultCode(), finished.getResultIntent());
				}
				below.resume();
			}
		}
		return worked;
	}

	private static Class<? extends Activity> appActivity(Intent intent)
	{
		// Intents with no component, and classes not found on the classpath, count as outside the
		// app.
		ComponentName component = intent.getComponent();
		if (component == null) {
			return null;
		}
		try {
			return Class.forName(component.getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private static void pause(long ms)
	{
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that sleep cleared.
			Thread.currentThread().interrupt();
		}
	}

	/** 画面に見えている文字をすべて返します。 */
	public static List<String> texts(Activity act)
	{
		List<String> list = new ArrayList<>();
		collect(act.getWindow().getDecorView(), list);
		return list;
	}

	private static void collect(View v, List<String> list)
	{
		// A hidden view is skipped together with all of its children. The walk is depth-first, so
		// the order follows the view tree.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence text = ((TextView) v).getText();
			if (text != null && text.length() > 0) {
				list.add(text.toString());
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), list);
			}
		}
	}

	/** 画面を PNG に保存します（@GraphicsMode(NATIVE) で描画されます）。 */
	public static void screenshot(Activity act, File file)
	{
		View root = act.getWindow().getDecorView();
		// The sizes are raised to at least 1 because createBitmap rejects a zero width or height,
		// which a view has before layout.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Creates the parent folders so the PNG can be written into a folder that does not exist
		// yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	public static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}
}
