package com.brasanor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brasanor.utils.DataUrlKeys;

import java.util.function.BooleanSupplier;

import stubserver.FundCentreServer;

/** Starts the stub server for a test run and waits for the app's worker threads. */
public final class TestSupport {
	private static FundCentreServer server;

	/** Starts the stub server once and points the app at it. */
	public static FundCentreServer server() throws Exception {
		if (server == null) {
			server = FundCentreServer.start(0);
		}
		DataUrlKeys.serverurl = "http://localhost:" + server.port() + "/";
		return server;
	}

	/** Runs the main looper, which the worker threads post to, until the condition holds. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}
}
