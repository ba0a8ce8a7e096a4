// Starts the app under Robolectric (the host) with the stand-ins of stubs/: a BlueBuddy logger and a DCbuddy
// in radio range, and the DSO cloud replacement. Opens the launcher and saves target/app-start.png.
// Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package com.galrelin.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.galrelin.common.bluebuddy.communication.divecomputer.MemoryDumpTask.DumpFormat;
import com.galrelin.common.bluebuddyapp.activities.BlueBuddySettingsActivity;
import com.galrelin.common.dsocloud.api.DsoCloudService;
import com.galrelin.stubs.dcbuddy.DcBuddyDevice;
import com.galrelin.stubs.dso.DsoCloudServer;

import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BlueBuddyLoggerStub logger = new BlueBuddyLoggerStub("00:11:22:33:44:01", "GalreLin-bluebuddy", "BlueBuddy");
		new DcBuddyDevice(adapter.getRemoteDevice("00:11:22:33:44:02"), DumpFormat.SuuntoModern, new byte[0x8000], false);
		Set<android.bluetooth.BluetoothDevice> bonded = new HashSet<>();
		bonded.add(logger.device);
		bonded.add(adapter.getRemoteDevice("00:11:22:33:44:02"));
		shadowOf(adapter).setBondedDevices(bonded);
		DsoCloudServer server = new DsoCloudServer(DsoCloudServer.DATA);
		DsoCloudService.baseUrl = server.getUrl();

		BlueBuddySettingsActivity activity = Robolectric.setupActivity(BlueBuddySettingsActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("App started: " + activity.getTitle() + "; screenshot in target/app-start.png");
		server.stop();
	}
}
