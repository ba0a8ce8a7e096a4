/*
 * Exercises the settings activity under Robolectric by tapping preferences and checking which
 * fragment ends up in the content area. The helpers read the current fragment only after idling
 * the main looper and running pending transactions, so each tap sees the screen the previous tap
 * opened. Bluetooth is shadowed: scan results go straight into the scanner's registered callback,
 * a logger stub supplies the logger device, and bonding is simulated by a broadcast. Tests cover
 * navigation and Back, scanning and connecting with their dialogs, link loss, null and nameless
 * devices, and pairing.
 */
package com.galrelin.common.bluebuddyapp.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.galrelin.common.bluebuddy.communication.bluebuddy.BlueBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.communication.divecomputer.DeviceLink;
import com.galrelin.common.bluebuddy.communication.divecomputer.MemoryDumpTask.DumpFormat;
import com.galrelin.common.bluebuddy.fragments.*;
import com.galrelin.common.bluebuddyapp.R;
import com.galrelin.common.bluebuddyapp.fragments.DcDiagnosticFragment;
import com.galrelin.common.bluebuddyapp.fragments.DcDiagnosticPrefsFragment;
import com.galrelin.common.bluebuddyapp.fragments.MainFragment;
import com.galrelin.stubs.BlueBuddyLoggerStub;
import com.galrelin.stubs.dcbuddy.DcBuddyDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BlueBuddySettingsActivityTest {
	/**
	 * The logger stub's address, which the device screens are expected to store and display.
	 */
	private static final String ADDRESS = "00:11:22:33:44:01";
	private BluetoothAdapter adapter;
	private BlueBuddyLoggerStub logger;
	private BluetoothDevice dc;
	private BlueBuddySettingsActivity activity;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Enabled before the activity is built, so every screen starts with an adapter that is on.
		shadowOf(adapter).setEnabled(true);
		// The stub is given an address, the name it advertises and the device name expected once
		// it is connected.
		logger = new BlueBuddyLoggerStub(ADDRESS, "GalreLin-bluebuddy", "Reef");
		// A second device with its own address, used as the non-logger entry in scan results.
		dc = ShadowBluetoothDevice.newInstance("00:11:22:33:44:02");
		shadowOf(dc).setName("GalreLin-DCbuddy");
		activity = Robolectric.buildActivity(BlueBuddySettingsActivity.class).setup().get();
		// The screens store device type, address and name in the default preferences, and the
		// tests read them back from there.
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	private Fragment current() {
		// Without idling and running pending transactions, a commit made by the last click would
		// not be visible yet.
		shadowOf(getMainLooper()).idle();
		activity.getFragmentManager().executePendingTransactions();
		return activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	private Fragment tap(Preference p) {
		// Clicking through the current screen takes the same path as a user tap, including any
		// fragment switch it starts.
		p.performClick(((PreferenceFragment) current()).getPreferenceScreen());
		return current();
	}

	private Fragment tap(String key) {
		return tap(((PreferenceFragment) current()).findPreference(key));
	}

	/**
	 * Taps by position, for lists built at run time that have no fixed keys.
	 */
	private Fragment tap(int index) {
		return tap(((PreferenceFragment) current()).getPreferenceScreen().getPreference(index));
	}

	/** The radio reports a device advertising its name. */
	private void found(BluetoothDevice d, String name, int rssi) {
		// Builds one advertising data structure: a length byte counting the type byte plus the
		// name, the complete local name type, then the name bytes. Example: a 5-letter name gives
		// 7 bytes with a length byte of 6.
		byte[] ad = new byte[name.length() + 2];
		ad[0] = (byte) (name.length() + 1);
		ad[1] = (byte) ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE;
		System.arraycopy(name.getBytes(), 0, ad, 2, name.length());
		// Calls the first registered scan callback directly, so a scan must already be running
		// when this is used.
		shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
				.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(d, ScanRecord.parseFromBytes(ad), rssi, 0));
	}

	private void pick(ScanFragment scan, int position) {
		// Clicks the row and idles so any dialog or transaction it starts has finished.
		scan.getListView().performItemClick(null, position, position);
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void mainListOpensEachScreenAndBackReturns() {
		assertTrue(current() instanceof MainFragment);
		// Keys and expected screens are parallel arrays; both scan keys open the same ScanFragment
		// class.
		String[] keys = { "device_manage_scan", "device_manage_scan_rssi", "device_auto_log", "device_manage",
				"device_settings", "device_pairing", "device_dc_diagnostic" };
		Class<?>[] screens = { ScanFragment.class, ScanFragment.class, AutoLogFragment.class, DeviceManagerFragment.class,
				DeviceSettingsFragment.class, ChooserFragment.class, DcDiagnosticFragment.class };
		for (int i = 0; i < keys.length; i++) {
			assertEquals(screens[i], tap(keys[i]).getClass());
			// Every Back must return to the main list, so no screen may leave extra entries on the
			// back stack.
			activity.onBackPressed();
			assertTrue(current() instanceof MainFragment);
		}
		// With no dive computer link connected, download should show a failure toast instead of
		// opening a screen.
		tap("device_download_logs");
		assertEquals(activity.getString(R.string.download_failed, activity.getString(R.string.dclink_not_connected)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dcDiagnosticOpensItsSettingsAndComesBack() {
		Fragment diag = tap("device_dc_diagnostic");
		diag.getView().findViewById(R.id.dcdiag_settings).performClick();
		assertTrue(current() instanceof DcDiagnosticPrefsFragment);
		// Done must bring back the same diagnostic fragment instance, not a new one, so its state
		// survives the round trip through settings.
		assertSame(diag, tap("dcdiag_done"));
	}

	@Test
	public void deviceManagerTakesBackFromDetailsToList() {
		// The bonded logger is the only device the manager can list.
		shadowOf(adapter).setBondedDevices(Set.of(logger.device));
		Fragment manager = tap("device_manage");
		tap(0);
		tap(1);
		// Selecting the device stores its address as the current device.
		assertEquals(ADDRESS, prefs.getString("device_address", null));
		tap(0);
		// Back from the details returns to the same manager instance, whose first entry now shows
		// the stored address.
		activity.onBackPressed();
		assertSame(manager, current());
		assertEquals(activity.getString(R.string.device_current, ADDRESS), ((PreferenceFragment) manager).getPreferenceScreen().getPreference(0).getSummary());
		// A second Back leaves the manager for the main list.
		activity.onBackPressed();
		assertTrue(current() instanceof MainFragment);
	}

	@Test
	public void scanConnectsTheLoggerAfterThePasskeyDialog() {
		ScanFragment scan = (ScanFragment) tap("device_manage_scan");
		found(logger.device, "GalreLin-bluebuddy", -60);
		found(dc, "GalreLin-DCbuddy", -70);
		// Rows are listed in the order the devices were found, by advertised name.
		assertEquals("GalreLin-bluebuddy", scan.getListAdapter().getItem(0));
		assertEquals(2, scan.getListAdapter().getCount());
		pick(scan, 0);
		// Picking the logger stores its advertised name as the device type, and its address,
		// before the dialog is answered.
		assertEquals("GalreLin-bluebuddy", prefs.getString("device_type", null));
		assertEquals(ADDRESS, prefs.getString("device_address", null));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Ticking the suppress box turns the connection dialog's show preference off right away.
		d.findViewById(R.id.chk_suppress).performClick();
		assertFalse(prefs.getBoolean("com.galrelin.common.bluebuddy.ConnectionDialogShow", true));
		// Confirming returns to the main list and connects, after which the device name comes from
		// the logger stub.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(current() instanceof MainFragment);
		assertTrue(BlueBuddyCommunicationManager.getInstance().isConnected());
		assertEquals("Reef", prefs.getString("device_name", null));
		List<CharSequence> progress = new ArrayList<>();
		// Collects the message of every progress dialog shown; they must be exactly the connect
		// and initialize steps, in that order, and both dismissed.
		for (Dialog p : ShadowDialog.getShownDialogs()) {
			if (p instanceof ProgressDialog) {
				progress.add(shadowOf((ProgressDialog) p).getMessage());
				assertFalse(p.isShowing());
			}
		}
		assertEquals(List.of("Connecting…", "Initializing…\nThis can take a while."), progress);
		// While connected, a new scan screen shows the busy text and starts no scan.
		scan = (ScanFragment) tap("device_manage_scan");
		assertEquals(activity.getString(R.string.scan_busy), ((TextView) scan.getListView().getEmptyView()).getText());
		assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
		// Dropping the link must disconnect, clear the device name and close the GATT connection;
		// current() idles first so the disconnect has been handled.
		logger.dropLink();
		current();
		assertFalse(BlueBuddyCommunicationManager.getInstance().isConnected());
		assertNull(BlueBuddyCommunicationManager.getInstance().getDeviceName());
		assertTrue(shadowOf(shadowOf(logger.device).getBluetoothGatts().get(0)).isClosed());
	}

	@Test
	public void dcBuddyConnectsDeviceLinkAndNullDeviceToasts() {
		// The connection dialog is switched off beforehand, so picking a device connects at once.
		prefs.edit().putBoolean("com.galrelin.common.bluebuddy.ConnectionDialogShow", false).apply();
		ScanFragment scan = (ScanFragment) tap("device_manage_scan");
		// A result with a null device still gets a row, and picking it shows the invalid device
		// toast.
		found(null, "GalreLin-bluebuddy", -60);
		found(dc, "GalreLin-DCbuddy", -70);
		pick(scan, 0);
		assertEquals(activity.getString(R.string.toast_error_invalid_bt_device), ShadowToast.getTextOfLatestToast());
		// Picking the second row opens exactly one GATT connection and a connecting dialog, while
		// the logger manager stays disconnected.
		pick(scan, 1);
		assertEquals(1, shadowOf(dc).getBluetoothGatts().size());
		assertEquals("Connecting…", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		assertFalse(BlueBuddyCommunicationManager.getInstance().isConnected());
		// a device that reports no name of its own goes to the logger manager
		BluetoothDevice nameless = ShadowBluetoothDevice.newInstance("00:11:22:33:44:03");
		found(nameless, "GalreLin-bluebuddy", -80);
		// Row 2 is the third result found.
		pick(scan, 2);
		assertEquals(1, shadowOf(nameless).getBluetoothGatts().size());
	}

	@Test
	public void linkConnectedElsewhereLeavesTheDeviceName() {
		// Sets up a simulated dive computer on dc with a 16-byte image and connects DeviceLink to
		// it directly, without going through the scan screens.
		new DcBuddyDevice(dc, DumpFormat.SuuntoModern, new byte[16], true);
		DeviceLink.getInstance().connect(dc);
		assertTrue(DcBuddyDevice.waitFor(() -> DeviceLink.getInstance().isConnected(), 2000));
		current();
		// A link made outside the screens must leave the stored device name unset.
		assertNull(prefs.getString("device_name", null));
	}

	@Test
	public void rssiScanShowsSignalAndConnectsNothing() {
		ScanFragment scan = (ScanFragment) tap("device_manage_scan_rssi");
		found(logger.device, "GalreLin-bluebuddy", -71);
		// The signal scan appends the RSSI in dBm to each name.
		assertEquals("GalreLin-bluebuddy (-71 dBm)", scan.getListAdapter().getItem(0));
		pick(scan, 0);
		// Picking a row in this mode opens no dialog and no GATT connection.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(shadowOf(logger.device).getBluetoothGatts().isEmpty());
	}

	@Test
	public void pairingGoesThroughConfirmOrPairingToResult() {
		shadowOf(adapter).setBondedDevices(Set.of(logger.device));
		tap("device_pairing");
		// With the logger bonded, the first chooser entry opens the confirm screen, and continue
		// from there shows the logger's address on the result screen.
		assertTrue(tap(0) instanceof ConfirmFragment);
		ResultFragment result = (ResultFragment) tap("pairing_continue");
		assertEquals(ADDRESS, result.getPreferenceScreen().getPreference(0).getSummary());
		// Entry 1 opens a confirm screen while no address is stored; after Back and with an
		// address stored, the same position opens the pairing screen.
		assertTrue(tap(1) instanceof ConfirmFragment);
		activity.onBackPressed();
		prefs.edit().putString("device_address", ADDRESS).apply();
		PairingFragment pairing = (PairingFragment) tap(1);
		Preference next = pairing.findPreference("pairing_continue");
		// Continue stays disabled until the bond completes.
		assertFalse(next.isEnabled());
		// A bonded state change for the logger enables continue, which then leads to the result
		// screen.
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, logger.device)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
		shadowOf(getMainLooper()).idle();
		assertTrue(tap(next) instanceof ResultFragment);
	}
}
