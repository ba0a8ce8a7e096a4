/*
 * Fetches cloud groups from DsoCloudService and lists their names. It shows top-level groups when
 * parentId is negative and the children of parentId otherwise, optionally narrowed by a filter.
 * Call setParentId and setFilter before setService, because setService starts the fetch. onCreate
 * also tries, and loadItems does nothing until a service is set and the fragment is added. Results
 * are kept in items and drawn by showItems, which onResume repeats. Tapping a row hands the
 * matching group to the selection listener and goes back.
 */
package com.galrelin.common.dsocloud.fragments;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.galrelin.common.dsocloud.api.DsoCloudGroup;
import com.galrelin.common.dsocloud.api.DsoCloudService;
import com.galrelin.common.dsocloud.listeners.GroupSelectionListener;
import com.galrelin.common.networking.NetworkCallback;
import com.galrelin.common.util.StringUtils;

import java.util.List;

public class DsoCloudSelectionFragment extends ListFragment {

	private ListView listView;
	private DsoCloudService service;

	/**
	 * -1 means no parent, so loadItems fetches the top level.
	 */
	private int parentId = -1;
	private String filter;
	private GroupSelectionListener selectionListener;
	
	private List<DsoCloudGroup> items;
	
	private NetworkCallback<List<DsoCloudGroup>> callback = new NetworkCallback<List<DsoCloudGroup>>() {
		@Override
		public void onError(String errorCode) {
			// An error that arrives after the user left the screen is dropped.
			if (getActivity() != null) Toast.makeText(getActivity(), errorCode, Toast.LENGTH_LONG).show();
		}
		@Override
		public void onResult(List<DsoCloudGroup> response) {
			// Stored even when the fragment is detached, so onResume can show the list later.
			items = response;
			showItems();
		}
	};
	
	/**
	 * Runs from setService and onCreate. A call made before the fragment is added, or before a
	 * service is set, returns early. The call that runs with both in place does the fetch.
	 */
	private void loadItems() {
		if(service == null) return;
		if(!isAdded()) return;
		if(parentId < 0) {
			if(StringUtils.isEmpty(filter))
				service.fetchItems(callback);
			else
				service.fetchItems(filter, callback);
		} else {
			if(StringUtils.isEmpty(filter))
				service.fetchChildren(parentId, callback);
			else
				service.fetchChildren(parentId, filter, callback);
		}
	}

	private void showItems() {
		if(items != null && isAdded()) {
			String[] displayStrings = new String[items.size()];
			// Row positions match the indexes in items, which the click listener relies on.
			for(int i = 0; i < items.size(); i++) displayStrings[i] = items.get(i).name;
			setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, displayStrings));
		}
	}


	public void setParentId(int id) {
		this.parentId = id;
	}
	
	public void setFilter(String filter) {
		this.filter = filter;
	}
	
	public void setService(DsoCloudService service) {
		this.service = service;
		loadItems();
	}
	
	public void setSelectionListener(GroupSelectionListener listener) {
		this.selectionListener = listener;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		listView = getListView();
		listView.setOnItemClickListener(itemClickListener);
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(items == null) return;
			if(position >= items.size()) return;
			if(selectionListener != null) {
				selectionListener.onItemSelected(items.get(position));
			}
			// Closes this screen whether or not a listener was set.
			getActivity().onBackPressed();
		}
	};

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadItems();
    }
	
	@Override
	public void onResume() {
		super.onResume();
		showItems();
	}


}
