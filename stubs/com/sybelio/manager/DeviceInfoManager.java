package com.sybelio.manager;

import java.util.UUID;

/**
 * Stand-in for the host app's device registry: one random id for the life of the process.
 */
public class DeviceInfoManager {

	private static final DeviceInfo sDeviceInfo = new DeviceInfo(UUID.randomUUID().toString());

	public static DeviceInfo getDeviceInfo() {
		return sDeviceInfo;
	}

	public static class DeviceInfo {
		private final String mDeviceId;

		DeviceInfo(String deviceId) {
			mDeviceId = deviceId;
		}

		public String getDeviceId() {
			return mDeviceId;
		}
	}
}
