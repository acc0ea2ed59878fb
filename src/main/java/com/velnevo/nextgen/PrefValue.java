/*
 * Keeps groups of string preferences, each tied to a java.util.prefs user node chosen from a
 * class, and stages changes in memory until they are saved. A lookup checks the shared INI
 * Properties first, then the staged map, then the store. Every instance registers itself in a
 * static list, which lets saveAllPreferences write and flush all of them in one call.
 */
package com.velnevo.nextgen;

import com.velnevo.Util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.prefs.BackingStoreException;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

public class PrefValue {
	/**
	 * Shared by all instances; created on the first construction and emptied only by
	 * discardAllPreferences.
	 */
	private static Vector thePrefs;
	private Class forClass;
	Preferences myPreferences;
	private HashMap hash;
	/**
	 * Null until readINI runs; its keys are not scoped per class, so one entry overrides that key
	 * in every instance.
	 */
	private static Properties settings;

	public PrefValue(Class forClass) {
		this.forClass = forClass;
		myPreferences = getPreferences();
		hash = new HashMap();
		if (thePrefs == null) {
			thePrefs = new Vector();
		}
		thePrefs.add(this);
	}

	public static void readINI(String file) {
		// A new Properties object replaces the old one before loading, so a missing or unreadable
		// file leaves an empty or partly loaded set, and any earlier INI values are dropped.
		settings = new Properties();
		try (FileInputStream sf = new FileInputStream(file)) {
			settings.load(sf);
		}
		catch (FileNotFoundException fnf) {
		}
		catch (IOException fnf) {
		}
	}

	public void addPreferenceChangeListener(PreferenceChangeListener pcl) {
		myPreferences.addPreferenceChangeListener(pcl);
	}

	public void setValue(String key, String value) {
		hash.put(key, value);
	}

	private Preferences getPreferences() {
		return Preferences.userNodeForPackage(forClass).node(getShortClassName());
	}

	public String getValue(String key, String defaultValue) {
		if (settings != null && settings.containsKey(key)) {
			return settings.getProperty(key);
		}
		else if (hash.containsKey(key)) {
			return (String) hash.get(key);
		}
		else {
			return myPreferences.get(key, defaultValue);
		}
	}

	private String getShortClassName() {
		String shortClassName = forClass.getName();
		int lastDot = shortClassName.lastIndexOf('.');

		// "com.velnevo.network.UDPClient" gives "udpclient". A name with no dot is kept whole,
		// since lastIndexOf returns -1.
		return shortClassName.substring(lastDot + 1).toLowerCase();
	}

	public void saveAll() {
		Set keyset = hash.keySet();
		Iterator<String> itr = keyset.iterator();
		String k, v;
		while (itr.hasNext()) {
			k = itr.next();
			v = (String) hash.get(k);
			myPreferences.put(k, v);
		}
		try {
			myPreferences.flush();
		}
		catch (BackingStoreException ex) {
			Util.theLogger.error("Cannot save preference",ex);
		}
		// The map is cleared even when flush fails, so values that were not saved are not retried.
		hash.clear();
	}

	public static void saveAllPreferences() {
		if (thePrefs == null) {
			return;
		}
		for (int i = 0; i < thePrefs.size(); i++) {
			PrefValue p = (PrefValue) thePrefs.get(i);
			p.saveAll();
		}
	}

	static void discardAllPreferences() {
		if (thePrefs == null) {
			return;
		}
		// Only unregisters the objects: their staged maps are left untouched, and later calls to
		// saveAllPreferences skip them.
		thePrefs.removeAllElements();
	}

}
