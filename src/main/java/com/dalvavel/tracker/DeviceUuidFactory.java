package com.dalvavel.tracker;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Gives the id of this installation: a random UUID made on the first call and kept in the
 * tracker's preferences, so every later start gets the same one.
 */
public class DeviceUuidFactory {

	private static final String PREFS_FILE = "DalvavelTrackerPrefs";
	private static final String PREFS_DEVICE_ID = "DalvavelTrackerDeviceId";

	private final UUID uuid;

	public DeviceUuidFactory(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		String id = settings.getString(PREFS_DEVICE_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			settings.edit().putString(PREFS_DEVICE_ID, id).commit();
		}
		uuid = UUID.fromString(id);
	}

	public UUID getDeviceUuid() {
		return uuid;
	}
}
