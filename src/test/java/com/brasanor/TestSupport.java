package com.brasanor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brasanor.utils.DataUrlKeys;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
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
		waitPosted(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return done.getAsBoolean();
		});
	}

	/** Waits until the condition holds without running the main looper, so what workers post stays queued. */
	public static void waitPosted(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Points the app at a server that answers each call, given as "path form-body", with what the
	 * test returns for it: for answers that the stub server never gives. Each call has its own
	 * thread, so one that the test holds back delays no other.
	 */
	public static void answer(Answer answer) throws IOException {
		HttpServer fake = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		fake.setExecutor(Executors.newCachedThreadPool());
		fake.createContext("/", ex -> {
			String call = ex.getRequestURI().getPath() + " "
					+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] out;
			try {
				out = answer.apply(call).getBytes(StandardCharsets.UTF_8);
			} catch (Exception e) {
				throw new IOException(e);
			}
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		fake.start();
		DataUrlKeys.serverurl = "http://localhost:" + fake.getAddress().getPort() + "/";
	}

	public interface Answer {
		String apply(String call) throws Exception;
	}
}
