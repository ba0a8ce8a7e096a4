/*
 * Collects the device, diver and contact fields sent with a cloud request, plus an organization
 * and group picked on DsoCloudSelectionFragment screens. A log header can be supplied before or
 * after onCreate. loadFromLogHeader fills the fields only once the preferences exist, and onCreate
 * runs it again if a header was stored earlier. Names taken from the header win over typed text in
 * getFirstName and getLastName. The group entry stays disabled until setOrganization receives an
 * id of zero or more.
 */
package com.galrelin.common.dsocloud.fragments;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.dsocloud.DsoCloudResources;
import com.galrelin.common.util.StringUtils;

public class DsoCloudRequestFieldsFragment extends PreferenceFragment {

	private EditTextPreference deviceNamePref;
	private EditTextPreference firstNamePref;
	private EditTextPreference lastNamePref;
	private EditTextPreference emailPref;
	private EditTextPreference phonePref;
	private EditTextPreference notePref;

	private Preference organizationPref;
	private Preference groupPref;
	
	/**
	 * Both ids stay 0 until setOrganization and setGroup assign them from outside.
	 */
	private int organizationId;
	private int groupId;
	private DiveLogHeader logHeader;
	
	/**
	 * Split from the header's diver name; when not empty they override the text of the matching
	 * preference.
	 */
	private String firstName;
	private String lastName;

	public int getOrganizationId() {
		return organizationId;
	}
	
	/**
	 * Must be called after onCreate because it touches organizationPref. A negative id leaves
	 * groupPref as it was, so it never disables a group entry that is already enabled.
	 */
	public void setOrganization(int id, String name) {
		organizationId = id;
		organizationPref.setSummary(name);
		if(organizationId >= 0) groupPref.setEnabled(true);
	}

    public void loadFromLogHeader(DiveLogHeader header) {
        logHeader = header;
        // groupPref is assigned in onCreate, so null here means the preferences are not built yet;
        // the header is kept and onCreate calls this method again.
        if(groupPref != null) {
        	String deviceName = logHeader.getValue("bb_device_name");
        	String deviceUser = logHeader.getValue("sci_diver");
        	int spacePos = deviceUser.indexOf(' ');
        	// Splits at the first space only: "Ann Marie Lee" gives first name "Ann" and last name
        	// "Marie Lee". With no space, or a leading space (spacePos 0), the whole string
        	// becomes the first name.
        	if(spacePos > 0) {
        		firstName = deviceUser.substring(0, spacePos);
        		lastName =  deviceUser.substring(spacePos + 1);
        	} else {
        		firstName = deviceUser;
        		lastName = "";
        	}

        	// The listener is called directly only to show the values as summaries; it does not
        	// store them as the preferences' text.
        	summaryUpdater.onPreferenceChange(deviceNamePref, deviceName);
        	summaryUpdater.onPreferenceChange(firstNamePref, firstName);
        	summaryUpdater.onPreferenceChange(lastNamePref, lastName);

        	deviceNamePref.setEnabled(false);
        	// A name field stays editable only when the header left it empty, so the user can fill
        	// in the missing part.
        	firstNamePref.setEnabled( StringUtils.isEmpty(firstName) );
        	lastNamePref.setEnabled( StringUtils.isEmpty(lastName) );
        }
    }

	public int getGroupId() {
		return groupId;
	}
	
	public void setGroup(int id, String name) {
		groupId = id;
		groupPref.setSummary(name);
	}
	
	public String getDeviceName() {
		return logHeader == null ? null : logHeader.getValue("bb_device_name");
	}
	
	public String getDeviceId() {
		// Lower-cased with colons removed, so "AA:BB:CC" becomes "aabbcc", the same form
		// setDefaultValue in DsoCloudSubmissionDefaultFragment produces.
		return logHeader == null ? null : logHeader.getValue("bb_device_id").toLowerCase().replace(":", "");
	}
	
	// Maps the log's device type string to its numeric type code, 0 if unknown
	public int getDeviceTypeId() {
		if(logHeader == null) return 0;
		String deviceType = logHeader.getValue("bb_device_type");
		// Comparisons are exact and case-sensitive, so any other spelling or capitalisation falls
		// through to 0.
		if(deviceType.equals("GalreLin-bluebuddy")) return 1;
		else if(deviceType.equals("GalreLin-techbuddy")) return 2;
		else if(deviceType.equals("maxtec dive buddy")) return 3;
		else if(deviceType.equals("GalreLin-DCbuddy")) return 4;
		return 0;
	}
	
	public String getFirstName() {
		// Uses the header's name when there is one, otherwise the text the user typed into the
		// enabled preference.
		return !StringUtils.isEmpty(firstName) ? firstName : firstNamePref.getText();
	}
	
	public String getLastName() {
		return !StringUtils.isEmpty(lastName) ? lastName : lastNamePref.getText();
	}
	
	public String getEmail() {
		return emailPref.getText();
	}
	
	public String getPhone() {
		return phonePref.getText();
	}
	
	public String getNote() {
		return notePref.getText();
	}
	
	
	/**
	 * Shows each new value as the summary and always returns true, so the change is still stored.
	 */
	private Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			if(value == null || preference == null) return true;
			preference.setSummary(value.toString());
			return true;
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before findPreference runs, and the keys below must
        // match this XML resource.
        addPreferencesFromResource(DsoCloudResources.Xml.dso_request_fields);

        deviceNamePref = (EditTextPreference)findPreference("device_name");
        firstNamePref = (EditTextPreference)findPreference("device_name_first");
        lastNamePref = (EditTextPreference)findPreference("device_name_last");
        emailPref = (EditTextPreference)findPreference("personal_email");
        phonePref = (EditTextPreference)findPreference("personal_phone");
        notePref = (EditTextPreference)findPreference("personal_note");

        firstNamePref.setOnPreferenceChangeListener(summaryUpdater);
        lastNamePref.setOnPreferenceChangeListener(summaryUpdater);
        emailPref.setOnPreferenceChangeListener(summaryUpdater);
        phonePref.setOnPreferenceChangeListener(summaryUpdater);
        notePref.setOnPreferenceChangeListener(summaryUpdater);

        organizationPref = findPreference("org_organization");
        groupPref = findPreference("org_group");
        
        // Tapping either entry opens a DsoCloudSelectionFragment through the hosting preference
        // activity.
        organizationPref.setFragment(DsoCloudSelectionFragment.class.getName());
        groupPref.setFragment(DsoCloudSelectionFragment.class.getName());
        
        // Stays disabled until an organization is chosen; see setOrganization.
        groupPref.setEnabled(false);

        if(logHeader != null) {
            loadFromLogHeader(logHeader);
        }
    }

}
