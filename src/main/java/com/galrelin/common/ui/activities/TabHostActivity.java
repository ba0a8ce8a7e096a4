/*
 * Builds a row of buttons that act as tabs and passes each selection to the subclass through one
 * fragment transaction. Subclasses must call addTab after onCreate has inflated the layout,
 * because tabs is null before that. A click selects the tab by the position it was added at,
 * updates every button's selected state and commits whatever changes the subclass has staged.
 */
package com.galrelin.common.ui.activities;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.galrelin.common.bluebuddyapp.R;

/**
 * A row of tabs above a content container (R.id.content); subclasses swap the content when a tab
 * is selected.
 */
public abstract class TabHostActivity extends Activity {
	private LinearLayout tabs;
	/**
	 * Set only by selectTab, so it stays 0 until a tab is selected.
	 */
	private int selectedTab;

	protected abstract void onTabSelected(int tabId, FragmentTransaction trans);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_host);
		tabs = findViewById(R.id.tabs);
	}

	protected void addTab(int titleRes) {
		// The tab's id is its position, read before the button is added, so the first tab is 0.
		final int index = tabs.getChildCount();
		Button tab = new Button(this);
		tab.setText(titleRes);
		tab.setOnClickListener(v -> selectTab(index));
		// Width 0 with weight 1 shares the row equally among all tabs.
		tabs.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
	}

	/** Marks the tab selected and lets the subclass fill one transaction, committed here. */
	public void selectTab(int tabId) {
		selectedTab = tabId;
		for (int i = 0; i < tabs.getChildCount(); i++) {
			tabs.getChildAt(i).setSelected(i == tabId);
		}
		FragmentTransaction trans = getFragmentManager().beginTransaction();
		onTabSelected(tabId, trans);
		trans.commit();
	}

	public int getSelectedTab() {
		return selectedTab;
	}
}
