/*
 * Returns the device id as the string form of the UUID from DeviceUuidFactory, or an empty string
 * when the context is null.
 */
package com.zaldelio.sdk.utils;

import android.content.Context;

import com.zaldelio.sdk.assistants.DeviceUuidFactory;

public class DeviceUtils {

	public static String getId(Context context){
		String deviceId = "";
		if (context != null) {  
			DeviceUuidFactory factory = new DeviceUuidFactory(context);
			deviceId = factory.getDeviceUuid().toString();
        } 
		return deviceId;
	}
	
}
