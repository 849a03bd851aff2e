/*
 * Gives the app one UUID per install. The UUID is created on first use and saved in private shared
 * preferences, then read back on every later construction.
 */
package com.zaldelio.sdk.assistants;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * <b>简要描述：</br></b>设备唯一标识，第一次生成后保存，之后不变
 */
public class DeviceUuidFactory {
	private static final String PREFS_FILE = "tbl_device_id";
	private static final String PREFS_DEVICE_ID = "device_id";

	private final UUID uuid;

	public DeviceUuidFactory(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
		String id = prefs.getString(PREFS_DEVICE_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// commit writes synchronously, so the new id is on disk before the constructor
			// returns.
			prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
		}
		// A stored value that is not in UUID form makes fromString throw IllegalArgumentException.
		uuid = UUID.fromString(id);
	}

	public UUID getDeviceUuid() {
		return uuid;
	}
}
