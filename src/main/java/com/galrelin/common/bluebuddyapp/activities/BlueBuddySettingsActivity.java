/*
 * Hosts the Bluetooth settings screens. The main fragment fills the content area, and preference
 * clicks or fragment callbacks swap other fragments in by class name, each one pushed on the back
 * stack. Choosing a device on the scan screen saves its address and name to default shared
 * preferences and may show a confirmation dialog. It then connects through DeviceLink or
 * BlueBuddyCommunicationManager, chosen by the device name. The activity listens to both
 * communicators from onCreate until onDestroy, and their state changes drive a connection progress
 * dialog; on Connected it stores the device name and leaves the scan screen.
 */
package com.galrelin.common.bluebuddyapp.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.galrelin.common.bluebuddy.ble.BleDefaults;
import com.galrelin.common.bluebuddy.communication.Communicator;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BlueBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.communication.divecomputer.DeviceLink;
import com.galrelin.common.bluebuddy.fragments.AutoLogFragment;
import com.galrelin.common.bluebuddy.fragments.ChooserFragment;
import com.galrelin.common.bluebuddy.fragments.ConfirmFragment;
import com.galrelin.common.bluebuddy.fragments.DeviceManagerFragment;
import com.galrelin.common.bluebuddy.fragments.DeviceSettingsFragment;
import com.galrelin.common.bluebuddy.fragments.PairingFragment;
import com.galrelin.common.bluebuddy.fragments.ResultFragment;
import com.galrelin.common.bluebuddy.fragments.ScanFragment;
import com.galrelin.common.bluebuddyapp.BlueBuddyPrefs;
import com.galrelin.common.bluebuddyapp.DeviceRepository;
import com.galrelin.common.bluebuddyapp.R;
import com.galrelin.common.bluebuddyapp.fragments.DcDiagnosticFragment;
import com.galrelin.common.bluebuddyapp.fragments.DcDiagnosticPrefsFragment;
import com.galrelin.common.bluebuddyapp.fragments.MainFragment;
import com.galrelin.common.networking.ConnectionProgress;
import com.galrelin.common.ui.activities.BaseActivity;
import com.galrelin.common.ui.fragments.BaseFragment;
import com.galrelin.common.util.ActivityUtils;

public class BlueBuddySettingsActivity extends BaseActivity {

	/**
	 * The fragment installed at start-up; onBackPressed falls back to it when neither device
	 * fragment is on screen.
	 */
	private BaseFragment baseFragment;
	/**
	 * Reassigned each time showFragment builds a scan screen; onPreferenceStartFragment configures
	 * it right after, and the Connected handler checks whether it is still added.
	 */
	private ScanFragment scanFragment;
	/**
	 * Kept so onBackPressed can give these fragments the back key first; the fields stay non-null
	 * after the fragments are removed, so isAdded decides.
	 */
	private DeviceManagerFragment deviceManagerFragment;
	private DeviceSettingsFragment deviceSettingsFragment;
	/**
	 * The communicator chosen for the last selected device; the Connected handler reads its device
	 * name.
	 */
	private Communicator communicator;
	/**
	 * Created in onCreate on the main thread, so runnables posted to it run there; state callbacks
	 * post their dialog and fragment work through it.
	 */
	private Handler handler;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// onPostCreate runs after onCreate, so the listeners and handler already exist when the
		// main fragment appears.
		baseFragment = createMainFragment();

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(android.R.id.content, baseFragment);
		// The main fragment is kept off the back stack as the base screen; only fragments pushed
		// by showFragment are popped back to it.
		ft.disallowAddToBackStack();
		ft.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Either singleton may be absent, so only present ones get the listener; onDestroy removes
		// it with the same checks so callbacks stop reaching this activity.
		if (BlueBuddyCommunicationManager.getInstance() !=null){
			BlueBuddyCommunicationManager.getInstance().addListener(communicationListener);
		}
		if (DeviceLink.getInstance() !=null){
			DeviceLink.getInstance().addListener(communicationListener);
		}
		
		handler = new Handler();		

		ActivityUtils.applyDefaults(this);
	}

	@Override
	protected void onDestroy() {
		if (BlueBuddyCommunicationManager.getInstance() != null) {
			BlueBuddyCommunicationManager.getInstance().removeListener(communicationListener);
		}
		if (DeviceLink.getInstance() != null) {
			DeviceLink.getInstance().removeListener(communicationListener);
		}
		super.onDestroy();
	}

	@Override
	public boolean onPreferenceStartFragment(PreferenceFragment caller,
			Preference pref) {
		boolean result = true;
		String key = pref.getKey();
		String fragName = pref.getFragment();
		// Preferences with no fragment name get the default handling. Named ones are shown first,
		// and then the two scan keys configure the new scanFragment, which expects their
		// preference to name ScanFragment.
		if (fragName == null) {
			result = super.onPreferenceStartFragment(caller, pref);
		} else {
			showFragment(fragName);
			if (key.equals("device_manage_scan")) {
				// With either communicator already connected, the scan screen is marked busy and
				// scanCallback is not attached, so picking a device there starts no second
				// connection.
				if ((BlueBuddyCommunicationManager.getInstance() !=null && BlueBuddyCommunicationManager.getInstance().isConnected() == true) || (DeviceLink.getInstance() !=null && DeviceLink.getInstance().isConnected() == true)) {
					scanFragment.setBusy(true);
				} else {
					scanFragment.setRssiEnabled(false);
					scanFragment.setListener(scanCallback);
				}
			} else if (key.equals("device_manage_scan_rssi")) {
				scanFragment.setRssiEnabled(true);
				scanFragment.setListener(null);
			}
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// The checks run in order and later matches win, so device settings takes precedence over
		// device manager, which takes precedence over the main fragment.
		BaseFragment frag = null;
		if (baseFragment.isAdded()) {
			frag = baseFragment;
		}
		if (deviceManagerFragment != null && deviceManagerFragment.isAdded()) {
			frag = deviceManagerFragment;
		}
		if (deviceSettingsFragment != null && deviceSettingsFragment.isAdded()) {
			frag = deviceSettingsFragment;
		}
		// The chosen fragment may consume the key. Otherwise, or when none of them is added, the
		// default back handling pops the stack or closes the activity.
		boolean handled = frag != null && frag.handleBackPressed();
		if (!handled) {
			super.onBackPressed();
		}
	}

	/**
	 * Subclass hook for the root fragment that onPostCreate installs.
	 */
	protected BaseFragment createMainFragment() {
		return new MainFragment();
	}

	/**
	 * Subclass hook for names that showFragment does not know; returning null, as here, makes
	 * showFragment show nothing and return null.
	 */
	protected Fragment createExtraFragment(String name) {
		return null;
	}

	public Fragment showFragment(String name) {
		// Names are compared as full class-name strings; several branches also keep the new
		// instance in a field or wire a listener that navigates further.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment frag = null;
		if (name.equals("com.galrelin.common.bluebuddy.fragments.ScanFragment")) {
			scanFragment = new ScanFragment();
			// Scan filter and options are read from BlueBuddyPrefs every time the screen is built,
			// so changes made elsewhere apply on the next open.
			scanFragment.init(BlueBuddyPrefs.getScanFilter(this),
					BlueBuddyPrefs.getScanOptions(this));
			frag = scanFragment;
		} else if (name.equals("com.galrelin.common.bluebuddy.fragments.AutoLogFragment")) {
			AutoLogFragment f = new AutoLogFragment();
			f.init(BlueBuddyPrefs.getLogSettings(this));
			frag = f;
		} else if (name.equals("com.galrelin.common.bluebuddy.fragments.DeviceManagerFragment")) {
			deviceManagerFragment = new DeviceManagerFragment();
			frag = deviceManagerFragment;
		} else if (name.equals("com.galrelin.common.bluebuddy.fragments.DeviceSettingsFragment")) {
			deviceSettingsFragment = new DeviceSettingsFragment();
			deviceSettingsFragment.init(BlueBuddyPrefs.getLogSettings(this));
			frag = deviceSettingsFragment;
		} else if (name.equals(ChooserFragment.class.getName())) {
			ChooserFragment f = new ChooserFragment();
			// The first choice leads to the confirm screen and the second to pairing; both are
			// pushed on top of the chooser.
			f.setListener(new ChooserFragment.Listener() {
				@Override
				public void onSecondChosen() {
					showFragment(PairingFragment.class.getName());
				}
				@Override
				public void onFirstChosen() {
					showFragment(ConfirmFragment.class.getName());					
				}
			});
			frag = f;
		} else if (name.equals(PairingFragment.class.getName())) {
			frag = new PairingFragment();
		} else if (name.equals(ConfirmFragment.class.getName())) {
			frag = new ConfirmFragment();
		} else if (name.equals(ResultFragment.class.getName())) {
			ResultFragment f = new ResultFragment();
			// Done pops the result screen off the back stack, returning to whatever was below it.
			f.setListener(new ResultFragment.Listener() {
				@Override
				public void onDone() {
					getFragmentManager().popBackStack();
				}
			});
			// The device list is taken from DeviceRepository at the moment the screen is built.
			f.setDevices(DeviceRepository.get());
			frag = f;
		} else if (name.equals("com.galrelin.common.bluebuddy.fragments.DcDiagnosticFragment")) {
			DcDiagnosticFragment f = new DcDiagnosticFragment();
			f.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showFragment(DcDiagnosticPrefsFragment.class.getName());
				}
			});
			frag = f;

		} else if (name.equals(DcDiagnosticPrefsFragment.class.getName())) {
			DcDiagnosticPrefsFragment f = new DcDiagnosticPrefsFragment();
			// Any preference click here pops back to the previous screen, and returning true marks
			// the click handled.
			f.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					getFragmentManager().popBackStack();
					return true;
				}
			});
			frag = f;

		} else {
			frag = createExtraFragment(name);
		}

		if (frag != null) {
			ft.replace(android.R.id.content, frag);
			// Every shown fragment goes on the back stack, so the back key or popBackStack returns
			// to the previous screen.
			ft.addToBackStack(null);
			ft.commit();
		}

		return frag;
	}

	private ScanFragment.Listener scanCallback = new ScanFragment.Listener() {
		@Override
		public void onDeviceSelected(final BluetoothDevice device) {
			// A null device only produces a toast; nothing is stored and nothing connects.
			if (device == null) {
				Toast.makeText(BlueBuddySettingsActivity.this,
						R.string.toast_error_invalid_bt_device,
						Toast.LENGTH_LONG).show();
			} else {
				final SharedPreferences p = PreferenceManager
						.getDefaultSharedPreferences(BlueBuddySettingsActivity.this);
				// The Bluetooth name is stored as device_type and device_name is cleared; the
				// Connected handler later fills device_name from the communicator.
				p.edit().putString("device_address", device.getAddress())
						.putString("device_type", device.getName())
						.putString("device_name", "").apply();
				
				
				// The dialog shows by default, according to BleDefaults, until the user ticks its
				// suppress box.
				if (p.getBoolean("com.galrelin.common.bluebuddy.ConnectionDialogShow", BleDefaults.defaultConnectionDialogShow())){
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() { 
					
					 @Override public void onClick(DialogInterface dialog, int which) {
							 // A device named exactly GalreLin-DCbuddy goes to DeviceLink; any
							 // other name, null included, goes to BlueBuddyCommunicationManager.
							 if ("GalreLin-DCbuddy".equals(device.getName())){
								 communicator = DeviceLink.getInstance();
							 } else {
								 communicator = BlueBuddyCommunicationManager.getInstance();
							 }
							 if (communicator != null) {
								 communicator.connect(device);
							 } else {
								 Toast.makeText(BlueBuddySettingsActivity.this,
									R.string.toast_error_buddy_service_unavailable,
									Toast.LENGTH_LONG).show();
							 }
					 } 
					}; 
					
					CompoundButton.OnCheckedChangeListener onChoiceDisable = new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton compoundButton,
								boolean isCheckedState) {
							// A ticked box stores false, so later selections take the
							// direct-connect branch; unticking it before pressing OK stores true
							// again.
							p.edit().putBoolean("com.galrelin.common.bluebuddy.ConnectionDialogShow",!isCheckedState).apply();
						}
					};					

					AlertDialog.Builder builder = new AlertDialog.Builder(BlueBuddySettingsActivity.this);
					builder.setTitle(R.string.dialog_connect_passkey_title);
					builder.setMessage(R.string.dialog_connect_passkey_instructions);
					// The dialog cannot be cancelled and has only an OK button, so the connection
					// starts only when OK is pressed.
					builder.setCancelable(false);
					builder.setPositiveButton(android.R.string.ok, dialogClickListener);						
					FrameLayout frameView = new FrameLayout(BlueBuddySettingsActivity.this);
					builder.setView(frameView);
					// The FrameLayout is set as the view before create and filled afterwards with
					// the dialog's own inflater; the checkbox is then found inside it.
					AlertDialog alertDialog = builder.create();
					LayoutInflater inflater = alertDialog.getLayoutInflater();
					inflater.inflate(R.layout.dialog_suppress_custom, frameView);			
					CheckBox cb = (CheckBox) frameView.findViewById(R.id.chk_suppress);
					cb.setOnCheckedChangeListener(onChoiceDisable);
					alertDialog.show();
				} else {
					// Same routing as the dialog's OK handler, run at once. communicator is
					// assigned even when the singleton is null, and in that case a toast reports
					// it.
					if ("GalreLin-DCbuddy".equals(device.getName())){
						communicator = DeviceLink.getInstance();
						if (DeviceLink.getInstance() != null) {
							DeviceLink.getInstance().connect(device);
						} else {
							Toast.makeText(BlueBuddySettingsActivity.this,
								R.string.toast_error_buddy_service_unavailable,
								Toast.LENGTH_LONG).show();
						}
					} else {
						communicator = BlueBuddyCommunicationManager.getInstance();
						if (BlueBuddyCommunicationManager.getInstance() != null) {
							BlueBuddyCommunicationManager.getInstance().connect(device);
						} else {
							Toast.makeText(BlueBuddySettingsActivity.this,
								R.string.toast_error_buddy_service_unavailable,
								Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	};

	private Communicator.Listener communicationListener = new Communicator.Listener() {
		// Progress values are ignored; only state changes affect this screen.
		@Override
		public void onProgress(int progress) {
		}

		@Override
		public void onStateChanged(final Communicator.State state) {
			// Posting to handler runs the dialog and fragment work on the thread that created the
			// activity, whichever thread calls onStateChanged.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (state == Communicator.State.Connecting) {
						ConnectionProgress.message = R.string.connecting;
						ConnectionProgress.hint = 0;
						ConnectionProgress
								.show(BlueBuddySettingsActivity.this, 
								new DialogInterface.OnCancelListener(){
									@Override
									public void onCancel(DialogInterface dialog) {
										// Cancelling the progress dialog disconnects every
										// available communicator, not only the one that is
										// connecting.
										if (BlueBuddyCommunicationManager.getInstance() != null) BlueBuddyCommunicationManager.getInstance().disconnect();
										if (DeviceLink.getInstance() != null) DeviceLink.getInstance().disconnect();
										
									}
								});
					} else if (state == Communicator.State.Initializing) {
						// The open dialog is dismissed and shown again after the message and hint
						// are switched to the initializing texts.
						ConnectionProgress.message = R.string.initializing;
						ConnectionProgress.hint = R.string.initializing_is_long;
						ConnectionProgress.dismiss();
						ConnectionProgress.show(BlueBuddySettingsActivity.this);
					} else {
						// Any other state resets the message and hint to the connecting defaults
						// and closes the dialog.
						ConnectionProgress.message = R.string.connecting;
						ConnectionProgress.hint = 0;
						ConnectionProgress.dismiss();
						if (state==Communicator.State.Connected){
							final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BlueBuddySettingsActivity.this);
							// A connection this activity did not start leaves communicator null.
							if (communicator != null) prefs.edit().putString("device_name", communicator.getDeviceName()).apply();

							// Once connected, a visible scan screen is closed through the same
							// back handling a user press would get.
							if(scanFragment != null && scanFragment.isAdded()) 
							{	
								onBackPressed();
							}
						}
					}
				}
			});
		}
	};
}
