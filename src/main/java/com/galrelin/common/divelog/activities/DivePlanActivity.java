/*
 * Builds its view in code: a padded text view in a scroll view, holding the plan settings from
 * DiveLogPreferences and then one line per log in the static logs array. The array is read only in
 * onCreate, so it has to be set before the activity starts; null shows the settings alone.
 */
package com.galrelin.common.divelog.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galrelin.common.bluebuddyapp.R;
import com.galrelin.common.divelog.DiveLogPreferences;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.util.ActivityHelper;

/**
 * Shows the plan settings and the logs the plan is based on.
 */
public class DivePlanActivity extends Activity {
	/** Logs to plan from, set by the code that starts this activity */
	public static DiveLogHeader[] logs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A level of 0 or more indexes the plan_conservatism array, e.g. 2 shows its third entry;
		// a negative level shows the stored conservatism code instead.
		int level = DiveLogPreferences.getPlanConservatismLevel(this);
		StringBuilder text = new StringBuilder(getString(R.string.plan_settings,
				DiveLogPreferences.getPlanType(this), DiveLogPreferences.getPlanMaxDepth(this),
				DiveLogPreferences.getPlanMaxTime(this), DiveLogPreferences.getPlanGasMix(this),
				DiveLogPreferences.getPlanSurfaceInterval(this),
				level >= 0 ? getResources().getStringArray(R.array.plan_conservatism)[level]
						: DiveLogPreferences.getPlanConservatismCode(this)));
		for (DiveLogHeader log : logs == null ? new DiveLogHeader[0] : logs) {
			// A log without a date shows "-", and one without a profile shows a max depth of 0.
			text.append('\n').append(getString(R.string.plan_log, log.getLogNumber(),
					log.getDate() != null ? log.getDate().format("yyyy-MM-dd") : "-",
					log.getProfile() != null ? log.getProfile().getMaxDepth() : 0f));
		}
		TextView view = new TextView(this);
		// 16 dp in pixels, e.g. 32 at density 2.0.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		view.setPadding(pad, pad, pad, pad);
		view.setText(text);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(view);
		setContentView(scroll);
		ActivityHelper.initActivity(this);
	}
}
