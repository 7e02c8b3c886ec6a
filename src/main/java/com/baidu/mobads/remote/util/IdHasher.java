package com.baidu.mobads.remote.util;

/**
 * Turns the device id into the hex digest sent as the sn parameter.
 */
public final class IdHasher {

	private IdHasher() {
	}

	public static String hash(String deviceId) {
		// A null id hashes like the empty string, so sn is always a 32-digit hex string.
		return RemoteInvoker.md5(deviceId == null ? "" : deviceId);
	}
}
