/*
 * Draws a dive's depth-over-time curve in a custom view under a caption, with the curves of the
 * other selected logs behind it. setLog and setSelectedLogs only store their data and call show,
 * which updates the caption and asks the view to redraw. onDraw then reads both fields directly:
 * it first finds the largest time and depth over all curves, then draws every curve on that one
 * scale.
 */
package com.galrelin.common.divelog.fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrelin.common.bluebuddyapp.R;
import com.galrelin.common.divelog.activities.DiveLogCompoundActivity;
import com.galrelin.common.divelog.log.DiveLogHeader;

import java.util.Collections;
import java.util.List;

/**
 * Draws the depth profile of the log (blue) over those of the selected logs (grey); depth grows
 * downwards, all on one time and depth scale.
 */
public class DiveProfileFragment extends Fragment {
	private DiveLogHeader log;
	/**
	 * May be null, which counts as no selected logs.
	 */
	private DiveLogHeader[] selectedLogs;
	private TextView caption;
	private View graph;

	public void setLog(DiveLogHeader log) {
		this.log = log;
		show();
	}

	public void setSelectedLogs(DiveLogHeader[] logs) {
		selectedLogs = logs;
		show();
	}

	public DiveLogHeader[] getSelectedLogs() {
		return selectedLogs;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		caption = new TextView(getActivity());
		graph = new ProfileView(getActivity());
		layout.addView(caption);
		// A height of 0 with weight 1 gives the graph all the height the caption leaves free.
		layout.addView(graph, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		if (log == null) log = DiveLogCompoundActivity.sharedLog;
		show();
		return layout;
	}

	private void show() {
		// caption is null before onCreateView, and getString also needs the fragment to be
		// attached.
		if (caption == null || !isAdded()) return;
		caption.setText(log == null || log.getProfile() == null ? getString(R.string.profile_none)
				: getString(R.string.profile_caption, log.getProfile().getSampleCount(), log.getProfile().getMaxDepth(),
						selectedLogs == null ? 0 : selectedLogs.length));
		graph.invalidate();
	}

	private class ProfileView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		ProfileView(Context context) {
			super(context);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Starting both maxima at 1 keeps the scale factors finite when every curve is empty
			// or stays at 0.
			float maxTime = 1, maxDepth = 1;
			int count = selectedLogs == null ? 0 : selectedLogs.length;
			// Index -1 stands for the log itself; 0 and up are the selected logs.
			for (int i = -1; i < count; i++) {
				for (PointF p : points(i < 0 ? log : selectedLogs[i])) {
					maxTime = Math.max(maxTime, p.x);
					maxDepth = Math.max(maxDepth, p.y);
				}
			}
			// For example, a view 600 pixels wide and a longest dive of 3000 s give 0.2 pixels per
			// second.
			float sx = getWidth() / maxTime, sy = getHeight() / maxDepth;
			// the log itself is drawn last, on top
			for (int i = count - 1; i >= -1; i--) {
				List<PointF> points = points(i < 0 ? log : selectedLogs[i]);
				Path path = new Path();
				for (int j = 0; j < points.size(); j++) {
					// Depths above 0 are clamped to 0, which puts them at the top edge.
					float x = points.get(j).x * sx, y = Math.max(0, points.get(j).y) * sy;
					if (j == 0) path.moveTo(x, y); else path.lineTo(x, y);
				}
				paint.setColor(i < 0 ? Color.BLUE : Color.GRAY);
				canvas.drawPath(path, paint);
			}
		}

		private List<PointF> points(DiveLogHeader h) {
			// A missing log or profile gives an empty path and draws nothing.
			return h == null || h.getProfile() == null ? Collections.<PointF>emptyList() : h.getProfile().getDepthProfile();
		}
	}
}
