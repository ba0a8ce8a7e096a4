/*
 * Shows one dive log across tabs for details, profile and location, and swaps an info fragment in
 * over the profile tab while editing. The caller places the log in the static sharedLog. onResume
 * then gives that log to all four fragments, refreshes the related logs for the profile graph and
 * finishes if the log is null. Tab changes, the edit toggle and the site search result replace the
 * fragment in the content container. Site, edit and share changes are saved through
 * DiveLogHolder.sortField when it is set. Results for other request codes go to the active Session
 * now and to the fragment at the current tab index after the next resume.
 */
package com.galrelin.common.divelog.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Toast;

import com.galrelin.common.divesite.data.DiveSiteSettings;
import com.galrelin.common.divelog.AppResources;
import com.galrelin.common.divelog.DiveLogHolder;
import com.galrelin.common.divelog.fragments.DiveDetailsFragment;
import com.galrelin.common.divelog.fragments.DiveProfileFragment;
import com.galrelin.common.divelog.fragments.DiveSiteFragment;
import com.galrelin.common.divelog.fragments.DiveLogInfoFragment;
import com.galrelin.common.divelog.sharing.ActionRegistry;
import com.galrelin.common.divelog.sharing.MenuActionProvider;
import com.galrelin.common.divelog.sharing.ShareAction;
import com.galrelin.common.divelog.sharing.ShareCallback;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.divelog.log.LogFilters;
import com.galrelin.common.license.level.LicenseLevel;
import com.galrelin.common.ui.activities.TabHostActivity;
import com.galrelin.common.util.ActivityHelper;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

public class DiveLogCompoundActivity extends TabHostActivity
        implements DiveDetailsFragment.TabSelectionListener,
        ShareCallback {
    // Log to display, set by the code that starts this activity
    public static DiveLogHeader sharedLog = null;
    /**
     * Indexed by tab: 0 details, 1 profile, 2 site, 3 the info fragment shown on the profile tab
     * while editing. getFragment, onActivityResult and the edit toggle depend on this order.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private DiveDetailsFragment detailsFragment;
    private DiveProfileFragment profileFragment;
    private DiveSiteFragment siteFragment;
    private DiveLogInfoFragment infoFragment;
    /**
     * Index of the fragment last swapped in; onTabSelected skips the replacement when the
     * requested tab equals it.
     */
    private int currentTab;
    private DiveLogHeader log;
    /**
     * Set in onResume from LogFilters. When it is false, tab 1 shows index 1 as is and the edit
     * item falls through to the superclass.
     */
    private boolean hasProfile;
    private boolean editing;
    /**
     * Filled by refreshHeaders. selectedHeaders starts as all related logs and is later read back
     * from the profile fragment for planning.
     */
    private DiveLogHeader[] loadedHeaders;
    private DiveLogHeader[] selectedHeaders;
    /**
     * Fragment result delivery deferred from onActivityResult to onResume, where it runs once and
     * is cleared.
     */
    private Runnable pendingAction;

    /**
     * Replaces the content container without a back-stack entry, so Back is handled by
     * onBackPressed instead.
     */
    private void swapFragment(Fragment old, Fragment newFragment) {
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.replace(AppResources.id.content, newFragment);
        trans.commit();
    }

    private Fragment getFragment(int tabId) {
        Fragment result = null;

        switch (tabId) {
            case 1:
                if (hasProfile) {
                    // A log with no profile, or with at most one sample, forces edit mode. For
                    // example, a single-sample profile sets editing to true, so tab 1 opens index
                    // 3.
                    if (log == null || log.getProfile() == null || log.getProfile().getSampleCount() <= 1) {
                        editing = true;
                    }
                    result = editing ? fragments.get(3) : fragments.get(1);
                } else {
                    result = fragments.get(tabId);
                }
                break;
            default:
                result = fragments.get(tabId);
        }

        return result;
    }

    private void refreshHeaders() {
        if (DiveLogHolder.siteSettings != null) {
            int limit = 0;
            // Related-log limit by license level: Full 5, Nitrox 10, Tech -1, any other level 0.
            // The value is passed straight to getRelatedLogs.
            if (DiveLogHolder.siteSettings.getLicenseLevel() == LicenseLevel.Full) {
                limit = 5;
            } else if (DiveLogHolder.siteSettings.getLicenseLevel() == LicenseLevel.Nitrox) {
                limit = 10;
            } else if (DiveLogHolder.siteSettings.getLicenseLevel() == LicenseLevel.Tech) {
                limit = -1;
            }

            loadedHeaders = DiveLogHolder.sortField.getRelatedLogs(log, limit);
            // All related logs start out selected and are handed to the profile graph.
            selectedHeaders = loadedHeaders;
            profileFragment.setSelectedLogs(selectedHeaders);
        }
    }

    private void startSiteSearch() {
        Intent searchIntent = new Intent(getBaseContext(), DiveSiteSearchActivity.class);
        String metric = null;
        // Passes the caller's PrefMetric extra on to the site search when present. Request code 12
        // is matched in onActivityResult.
        if (getIntent() != null && getIntent().hasExtra("com.galrelin.common.divelog.activities.PrefMetric")) {
            metric = getIntent().getStringExtra("com.galrelin.common.divelog.activities.PrefMetric");
        }
        if (metric != null) {
            searchIntent.putExtra("com.galrelin.common.divelog.activities.PrefMetric", metric);
        }
        startActivityForResult(searchIntent, 12);
    }

    @Override
    protected void onTabSelected(int tabId, FragmentTransaction trans) {
        // An out-of-range id, such as 3, which has no tab, or the tab already current leaves the
        // container unchanged.
        if (tabId != currentTab && tabId >= 0 && tabId < fragments.size()) {
            Fragment newFrag = getFragment(tabId);

            trans.replace(AppResources.id.content, newFrag);

            currentTab = tabId;
        }

        // Checked apart from the replacement above, so it runs whenever tab 2 is reported and the
        // log's details hold no site.
        if (tabId == 2 && log != null && log.getDetails() != null && log.getDetails().getSite() == null) {
            startSiteSearch();
        }
    }

    @Override
    public void onTabRequested(DiveDetailsFragment.DiveDetailsTab tab) {
        // Maps requests from the details fragment onto tab indices 2, 1 and 0; other values are
        // ignored.
        switch (tab) {
            case LocationTab:
                selectTab(2);
                break;
            case ProfileTab:
                selectTab(1);
                break;
            case DetailsTab:
                selectTab(0);
                break;
            default:
                break;
        }
    }

    @Override
    public void onShareWarning(String error) {
        // The string resource is a format that takes the error text.
        Toast.makeText(this, String.format(getString(AppResources.string.toast_share_warning), error),
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onShareFailed(String error) {
        Toast.makeText(this, String.format(getString(AppResources.string.toast_share_failed), error),
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onShareSucceeded() {
        Toast.makeText(DiveLogCompoundActivity.this,
                AppResources.string.toast_share_success, Toast.LENGTH_LONG).show();
        // After a successful share, the log is saved and a sync started, but only when sortField
        // exists.
        if (DiveLogHolder.sortField != null) {
            DiveLogHolder.sortField.saveLog(DiveLogCompoundActivity.this, log);
            DiveLogHolder.sortField.sync(DiveLogCompoundActivity.this);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 12) {
            if (resultCode == Activity.RESULT_OK) {
                // An OK result carries the chosen site under the "log" extra. It goes to the site
                // fragment and, when a log is loaded, is stored on the log and saved.
                DiveSite location = data.getParcelableExtra("com.galrelin.common.divelog.activities.log");
                ((DiveSiteFragment) fragments.get(2)).setDiveSite(location);
                if (log != null) {
                    log.setSite(location);
                    if (DiveLogHolder.sortField != null) {
                        DiveLogHolder.sortField.saveLog(DiveLogCompoundActivity.this, log);
                    }
                }
            } else if (log != null && log.getDetails() != null && log.getDetails().getSite() == null) {
                // A cancelled search on a log with no site records tab 0, so a later switch to tab
                // 2 passes the currentTab check in onTabSelected.
                currentTab = 0;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);

            if (Session.getActiveSession() != null) {
                Session.getActiveSession().onActivityResult(DiveLogCompoundActivity.this, requestCode,
                        resultCode, data);
            }
            // Keeps the low 16 bits of the request code before passing it on; for example,
            // 0x0002000C becomes 12.
            final int code = requestCode & 0xffff;
            // Not run here: onResume posts it, and it reaches the fragment at currentTab's index
            // in the list.
            pendingAction = new Runnable() {
                @Override
                public void run() {
                    Fragment f = fragments.get(currentTab);
                    f.onActivityResult(code, resultCode, data);
                }
            };
        }
    }

    @Override
    public void onBackPressed() {
        // Back from any other tab returns to the details tab first; only Back from the details tab
        // closes the activity.
        if (getSelectedTab() != 0) {
            selectTab(0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Instantiates tab host and adds tabs, fragments.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean showLocation = true;
        boolean simplifySites = false;

        // Read metadata flags to configure UI elements
        try {
            Intent intent = getIntent();
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(),
                    PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (intent != null && intent.hasExtra("DiveDetailsFragment.SHOW_LOCATION")) {
                showLocation = intent.getBooleanExtra("DiveDetailsFragment.SHOW_LOCATION", true);
            } else if (meta != null && meta.containsKey("show_location")) {
                showLocation = meta.getBoolean("show_location");
            }
            if (intent != null && intent.hasExtra("DiveDetailsFragment.SIMPLIFY_SITES")) {
                simplifySites = intent.getBooleanExtra("DiveDetailsFragment.SIMPLIFY_SITES", false);
            } else if (meta != null && meta.containsKey("simplify_sites")) {
                simplifySites = meta.getBoolean("simplify_sites");
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        detailsFragment = new DiveDetailsFragment();
        profileFragment = new DiveProfileFragment();
        siteFragment = new DiveSiteFragment();
        infoFragment = new DiveLogInfoFragment();

        fragments.add(detailsFragment);
        fragments.add(profileFragment);
        fragments.add(siteFragment);
        fragments.add(infoFragment);

        addTab(AppResources.string.tab_view_log);
        addTab(AppResources.string.tab_view_profile);
        // The location tab is added only when location is shown and sites are not simplified. Its
        // fragment is still created at index 2.
        if (showLocation && !simplifySites) {
            addTab(AppResources.string.tab_location);
        }

        swapFragment(null, detailsFragment);

        // Restores the tab saved under "tab" by onSaveInstanceState, otherwise the details tab.
        selectTab(savedInstanceState != null ? savedInstanceState.getInt("tab") : 0);

        ActivityHelper.initActivity(this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = DiveLogCompoundActivity.this.getMenuInflater();
        inflater.inflate(AppResources.menu.menu_share_log, menu);
        inflater.inflate(AppResources.menu.menu_log, menu);
        SubMenu shareLogMenu = menu.findItem(AppResources.id.menuitem_share_log).getSubMenu();

        // Each registered action that supports the current log gets this activity as its callback
        // and context and becomes a share submenu item.
        for (MenuActionProvider action : ActionRegistry.getInstance().getActions()) {
            if (action.supports(log)) {
                final ShareAction shareAction = action.shareAction;
                shareAction.setCallback(DiveLogCompoundActivity.this);
                shareAction.setContext(DiveLogCompoundActivity.this);
                MenuItem item = null;
                // Resource ids are used when both are non-zero; otherwise the title and icon
                // objects are used. An action with neither gets no item.
                if (action.titleRes != 0 && action.iconRes != 0) {
                    item = shareLogMenu.add(action.titleRes).setIcon(action.iconRes);
                } else if (action.title != null && action.icon != null) {
                    item = shareLogMenu.add(action.title).setIcon(action.icon);
                }
                if (item != null) {
                    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem clickedItem) {
                            shareAction.share(log);
                            return true;
                        }
                    });
                }
            }
        }

        // An empty submenu means no share action applies, so the share entry is dropped.
        if (shareLogMenu.size() == 0) {
            menu.removeItem(AppResources.id.menuitem_share_log);
        }

        // Lets activityState adjust the menu before the plan item check.
        if (DiveLogHolder.activityState != null) {
            DiveLogHolder.activityState.onCreateOptionsMenu(this, menu);
        }

        // The plan item is removed when no activity resolves an intent for DivePlanActivity.
        if (!ActivityHelper.isIntentAvailable(this, new Intent(DiveLogCompoundActivity.this, DivePlanActivity.class))) {
            menu.removeItem(AppResources.id.menuitem_plan);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        // activityState gets the first chance. When it reports the item handled, the local
        // branches are skipped and true is returned.
        if (DiveLogHolder.activityState == null || !DiveLogHolder.activityState.onOptionsItemSelected(this, item)) {
            if (id == AppResources.id.menuitem_edit && hasProfile) {
                Fragment old, newFrag;
                // Toggles the profile tab between the profile graph at index 1 and the info
                // fragment at index 3.
                if (editing) {
                    old = fragments.get(3);
                    newFrag = fragments.get(1);
                } else {
                    old = fragments.get(1);
                    newFrag = fragments.get(3);
                }
                swapFragment(old, newFrag);

                editing = !editing;

                // Leaving edit mode recomputes the statistics, marks the log modified and saves
                // it.
                if (!editing && log != null && DiveLogHolder.sortField != null) {
                    log.updateStatistics();
                    log.markModified();
                    DiveLogHolder.sortField.saveLog(DiveLogCompoundActivity.this, log);
                }
            } else if (id == AppResources.id.menuitem_search_site) {
                startSiteSearch();
            } else if (id == AppResources.id.menuitem_remove_site) {
                if (log != null) {
                    log.setSite(null);
                    if (DiveLogHolder.sortField != null) {
                        DiveLogHolder.sortField.saveLog(DiveLogCompoundActivity.this, log);
                    }
                }
                onTabRequested(DiveDetailsFragment.DiveDetailsTab.DetailsTab);
            } else if (item.getItemId() == AppResources.id.menuitem_plan) {
                DiveSiteSettings settings = DiveLogHolder.siteSettings;
                // Planning needs a license code above Basic.
                if (settings != null && LicenseLevel.toCode(settings.getLicenseLevel()) >
                        LicenseLevel.toCode(LicenseLevel.Basic)) {
                    Intent planIntent = new Intent(DiveLogCompoundActivity.this, DivePlanActivity.class);
                    if (getIntent() != null && getIntent().hasExtra("com.galrelin.common.divelog.activities.PrefMetric")) {
                        planIntent.putExtra("com.galrelin.common.divelog.activities.PrefMetric",
                                getIntent().getStringExtra("com.galrelin.common.divelog.activities.PrefMetric"));
                    }

                    if (profileFragment != null) {
                        selectedHeaders = profileFragment.getSelectedLogs();
                    }

                    // The logs reach DivePlanActivity through its static field. With no selection,
                    // the current log is sent alone.
                    DivePlanActivity.logs = (selectedHeaders == null ||
                            selectedHeaders.length == 0) ? new DiveLogHeader[]{log} : selectedHeaders;

                    startActivity(planIntent);
                } else {
                    // Below the needed level, the user sees a toast and is sent to the upgrade to
                    // Full.
                    Intent intent = settings.getUpgradeIntent(DiveLogCompoundActivity.this,
                            LicenseLevel.Full);
                    Toast.makeText(this, AppResources.string.toast_error_insufficient_license_analysis,
                            Toast.LENGTH_LONG).show();
                    startActivity(intent);
                }
            } else {
                handled = super.onOptionsItemSelected(item);
            }
        }

        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume rebinds all four fragments and the tab listener to sharedLog, so a log
        // replaced while away shows on return.
        detailsFragment.setLog(sharedLog);
        profileFragment.setLog(sharedLog);
        infoFragment.setLog(sharedLog);
        siteFragment.setLog(sharedLog);
        detailsFragment.setTabSelectionListener(this);
        if (sharedLog != null && sharedLog.getDetails() != null) {
            siteFragment.setDiveSite(sharedLog.getDetails().getSite());
        }

        // Pick up a newly handed over log
        if (sharedLog != log) {
            log = sharedLog;
            // Headers are refreshed and the tab reset only when the log object changes; a null log
            // ends the activity.
            refreshHeaders();
            currentTab = 0;
            if (log == null) {
                finish();
                return;
            }
        }
        // Recomputed on every resume. Edit mode lasts while the editor (index 3) is on screen.
        hasProfile = LogFilters.matches(log, LogFilters.LogFilterKind.Profile);
        editing = infoFragment.isAdded();

        // Posted rather than run inline, so the fragment gets its result after this resume pass;
        // then it is cleared so it runs only once.
        if (pendingAction != null) {
            new Handler().post(pendingAction);
            pendingAction = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to restore the selected tab.
        outState.putInt("tab", getSelectedTab());
    }
}
