/*
 * Checks the fragment that asks for a value missing from a log during submission. It verifies the
 * labels taken from the DiveLogHeader, the simple and full modes, and the listener callback behind
 * each button. confirm() presses a button, reads the message of the resulting alert, accepts it
 * and idles the main looper so the listener runs before the next check. The calls list records the
 * callbacks in order, so the final assertion checks both which buttons reached the listener and
 * their sequence.
 */
package com.galrelin.common.dsocloud;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galrelin.common.bluebuddyapp.R;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogUserData;
import com.galrelin.common.dsocloud.fragments.DsoCloudSubmissionDefaultFragment;
import com.galrelin.common.dsocloud.listeners.DefaultValueListener;
import com.galrelin.common.util.DiveDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DsoCloudSubmissionDefaultFragmentTest extends DsoCloudTestBase {
	private final List<String> calls = new ArrayList<>();
	private View root;

	private String text(int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private int shown(int id) {
		return root.findViewById(id).getVisibility();
	}

	/**
	 * Returns the dialog's message so a test can check its wording after the positive button has
	 * been pressed.
	 */
	private String confirm(int button) {
		root.findViewById(button).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		String message = shadowOf(d).getMessage().toString();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever pressing the positive button queued on the main looper before the caller
		// inspects calls.
		shadowOf(getMainLooper()).idle();
		return message;
	}

	@Test
	public void labelsModesAndButtons() {
		DiveLogHeader h = header("AA:BB:CC", "Ann Lee");
		h.setUserData(new DiveLogUserData());
		h.getUserData().setDiveNumber(42);
		h.getUserData().setDate(new DiveDateTime(2024, 2, 5));
		DsoCloudSubmissionDefaultFragment f = new DsoCloudSubmissionDefaultFragment();
		f.setLogHeader(h);
		f.setDefaultValue("AA:BB:CC");
		f.setListener(new DefaultValueListener() {
			public void useDefaultValue(String value) { calls.add("value " + value); }
			public void cancel() { calls.add("cancel"); }
			public void skip() { calls.add("skip"); }
			public void force() { calls.add("force"); }
		});
		f.setHintResource(R.string.dso_device_name);
		host(f);
		root = f.getView();
		// The log number label is built from the dive number: 42 gives "Log #42".
		assertEquals("Log #42", text(R.id.label_log_number));
		assertTrue(text(R.id.label_log_date).contains("2024"));
		assertEquals("DCbuddy 7", text(R.id.label_device_name));
		// The uid label shows the device id lowercased without colons.
		assertEquals("aabbcc", text(R.id.label_device_uid));
		// The user id label falls back to the sci_diver property until sci_diver_id is set.
		assertEquals("Ann Lee", text(R.id.label_device_user_id));
		assertEquals("Device name", text(R.id.label_missing_field));
		assertEquals("Device name", ((EditText) root.findViewById(R.id.edit_default_value_field)).getHint().toString());
		h.setProperty("sci_diver_id", "D-17");
		// Setting the header again refreshes the labels on the already created view.
		f.setLogHeader(h);
		assertEquals("D-17", text(R.id.label_device_user_id));

		// Simple mode is the default. It hides the force button and the log info block, and its
		// message omits "of this log".
		assertEquals(View.GONE, shown(R.id.button_force));
		assertEquals(View.GONE, shown(R.id.layout_log_info));
		assertEquals("Enter a value for the missing field.", text(R.id.label_message_1));
		((EditText) root.findViewById(R.id.edit_default_value_field)).setText("Rex");
		assertEquals("Use \"Rex\" as the Device name?", confirm(R.id.button_default));

		// Full mode reveals the force button and log info, and the confirmation text gains "of
		// this log".
		f.disableSimpleMode();
		assertEquals(View.VISIBLE, shown(R.id.button_force));
		assertEquals(View.VISIBLE, shown(R.id.layout_log_info));
		assertEquals("Use \"Rex\" as the Device name of this log?", confirm(R.id.button_default));
		// Cancel and skip reach the listener directly with no dialog, while force goes through a
		// confirmation.
		root.findViewById(R.id.button_cancel).performClick();
		root.findViewById(R.id.button_skip).performClick();
		confirm(R.id.button_force);
		assertEquals(Arrays.asList("value Rex", "value Rex", "cancel", "skip", "force"), calls);
	}
}
