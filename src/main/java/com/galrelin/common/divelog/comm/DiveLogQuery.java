/*
 * Holds what a log listing asks for: public sort and source fields, defaulting to date, descending
 * and local, and an ordered list of key and value filters whose values are always strings.
 */
package com.galrelin.common.divelog.comm;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Sort order, source and filters of a dive log listing.
 */
public class DiveLogQuery
{
	public enum SortKey { Date, Name, Owner, Type, Location }
	public enum Direction { Ascending, Descending }
	public enum Source { All, Local, Cloud }
	public enum FilterKey { MyLogs, FriendsLogs, AllLogs, UserLogs, LogType, ProfilesOnly, DateStart, DateEnd }

	public SortKey sortField = SortKey.Date;
	public Direction sortDirection = Direction.Descending;
	public Source source = Source.Local;
	public boolean mineOnly;

	private final List<Pair<FilterKey, String>> filters = new ArrayList<>();

	/** Filters are kept in the order added; the same key may appear more than once. */
	public void addFilter( FilterKey key, String value )
	{
		filters.add(new Pair<>(key, value));
	}

	@SuppressWarnings("unchecked")
	public Pair<FilterKey, String>[] getFilters()
	{
		// Returns a new array on each call, so changing it leaves the query alone; Pair[0] is a
		// raw array, hence the suppressed warning.
		return filters.toArray(new Pair[0]);
	}
}
