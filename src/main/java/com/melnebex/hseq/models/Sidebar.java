/*
 * Filters a given list of sidebar modules down to the ones to show, using shared preferences read
 * again on every call.
 */
package com.melnebex.hseq.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.utils.SharedPreferencesHelper;

public class Sidebar {

	private List<SidebarModule> sidebarModules = null;
	private SharedPreferencesHelper sph;
	
	public Sidebar(final Context context, final List<SidebarModule> sidebarModules) {
		sph = new SharedPreferencesHelper(context);
		this.sidebarModules = sidebarModules;
	}
	
	/**
	 * A module is kept only if isVisible is true and, when it has a visibility key, the stored
	 * boolean is true, with a missing key counting as true. A null list gives an empty list, never
	 * null.
	 */
	public List<SidebarModule> getVisibleSidebarModules() {
		List<SidebarModule> visible = new ArrayList<SidebarModule>();
		
		if (sidebarModules != null) {
			for (SidebarModule sm : sidebarModules) {
				final String vKey = sm.getVisiblePrefKey();
				boolean b = true;
				
				if (vKey != null) {
					b = sph.getBoolean(sm.getVisiblePrefKey(), true);
				}
				if (sm.isVisible()) {
					if (b) {
						// The id match is case-sensitive and needs a non-null getId. An unset
						// LANGUAGE value hides this module.
						if (sm.getId().equals("TIMESHEETS")) {
							// Timesheets are only offered in English and Norwegian
							String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
							if ((lang != null) && (lang.equals("en") || lang.equals("no"))) {
								visible.add(sm);
							}
						} else {
							visible.add(sm);
						}
					} 
				} 
			}
		}
		
		return visible;
	}
}
