package com.sybelio.config;

/**
 * Stand-in for the host app's build configuration, read from Java system properties:
 * host.serverType (prod, staging or test; default test), host.appKey (default "") and
 * host.testEnv (default false).
 */
public class BaseAppInfoConfig {

	public static String getAppServerType() {
		return System.getProperty("host.serverType", "test");
	}

	public static String getAppKey() {
		return System.getProperty("host.appKey", "");
	}

	public static boolean isTestEnv() {
		return Boolean.parseBoolean(System.getProperty("host.testEnv", "false"));
	}
}
