/*
 * Checks that work queued through runOnRenderThread runs on the GL thread and reaches the native
 * engine. Also provides engineLog, which the other tests use to read the engine's output.
 */
package com.talrolio.quell.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LibActivityTest
{
	// the engine's log once the main and render threads have run what is queued
	static String engineLog(libActivity activity) throws InterruptedException
	{
		shadowOf(Looper.getMainLooper()).idle();
		CountDownLatch drained = new CountDownLatch(1);
		// The main looper is idled first so that main-thread posts run, then the latch waits for
		// this marker; the GL queue runs in order, so everything queued earlier has run.
		activity.runOnRenderThread(drained::countDown);
		drained.await(10, TimeUnit.SECONDS);
		StringBuilder log = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine"))
			log.append(item.msg).append('\n');
		return log.toString();
	}

	@Test
	public void startsAndRunsOnTheRenderThreadIntoTheEngine() throws Exception
	{
		libActivity activity = Robolectric.setupActivity(libActivity.class);
		// The argument says whether the runnable ran on a thread named GLThread, so successful=1
		// shows it ran on the render thread.
		activity.runOnRenderThread(() -> OnlineManager.nativeLoadFromCloudNoDataCallback(Thread.currentThread().getName().startsWith("GLThread")));
		assertEquals("loadFromCloud successful=1 no data\n", engineLog(activity));
	}
}
