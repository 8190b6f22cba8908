package com.mirivo.bluecashSDK.sdk;

/**
 * Build Information
 */
public class BuildInfo {

	/**
	 * Build Version
	 */
	public static final String VERSION = "1.0.0.4";
}
