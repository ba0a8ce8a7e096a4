/*
 * Shared base for the DSO cloud tests. Before each test it starts a fresh stub server, points the
 * static DsoCloudService.baseUrl at it and creates the service; after each test it stops the
 * server. Replies come back asynchronously and are delivered through the main looper, so every
 * wait goes through await(), which alternates short sleeps with idling that looper. host()
 * attaches a fragment to a bare activity with commitNow so its view exists on return. call() turns
 * one callback request into its result or error code.
 */
package com.galrelin.common.dsocloud;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;

import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.dsocloud.api.DsoCloudService;
import com.galrelin.common.networking.NetworkCallback;
import com.galrelin.stubs.dso.DsoCloudServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public abstract class DsoCloudTestBase {
	protected DsoCloudServer server;
	protected DsoCloudService service;

	@Before
	public void startServer() throws Exception {
		// The base URL is a static field, so it is set before the service used by the test is
		// created.
		server = new DsoCloudServer(DsoCloudServer.DATA);
		DsoCloudService.baseUrl = server.getUrl();
		service = new DsoCloudService();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static void await(BooleanSupplier done) throws InterruptedException {
		// Polls at most 300 times with 10 ms sleeps, roughly 3 seconds, idling the main looper
		// each round so posted callbacks are delivered.
		for(int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		// Fails the test if the condition never became true within the polling window.
		assertTrue(done.getAsBoolean());
	}

	/** The user leaves the fragment's screen; what arrives in the next half second finds it gone. */
	protected static void leave(Fragment f) throws InterruptedException {
		f.getFragmentManager().beginTransaction().remove(f).commitNow();
		// await serves as a timed wait here, keeping the main looper idled so late callbacks reach
		// the removed fragment.
		long end = System.currentTimeMillis() + 500;
		await(() -> System.currentTimeMillis() > end);
	}

	/**
	 * Builds a header with only the device and diver properties that the DSO screens read.
	 */
	protected static DiveLogHeader header(String deviceId, String diver) {
		DiveLogHeader h = new DiveLogHeader(DiveLogHeader.StorageType.Local);
		h.setProperty("bb_device_name", "DCbuddy 7");
		h.setProperty("bb_device_id", deviceId);
		h.setProperty("bb_device_type", "GalreLin-DCbuddy");
		h.setProperty("sci_diver", diver);
		return h;
	}

	protected static Activity host(Fragment f) {
		Activity a = Robolectric.setupActivity(Activity.class);
		// commitNow attaches the fragment synchronously, so its view and activity are available
		// right after host returns.
		a.getFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
		return a;
	}

	/** The request's result or error code */
	protected static <T> Object call(Consumer<NetworkCallback<T>> request) throws InterruptedException {
		// The one-element array lets the anonymous callback store a value the enclosing method can
		// read. A callback that delivers null keeps await waiting until it fails.
		Object[] r = new Object[1];
		request.accept(new NetworkCallback<T>() {
			public void onError(String code) { r[0] = code; }
			public void onResult(T result) { r[0] = result; }
		});
		await(() -> r[0] != null);
		return r[0];
	}

	protected void register(String uid, int org, int group) throws InterruptedException {
		// A group id of 0 registers the device to the organization without a group.
		Map<String, Object> f = Map.of("device_id", uid, "organization_id", org, "group_id", group);
		assertEquals("registered", call((NetworkCallback<String> cb) -> service.register(f, cb)));
	}
}
