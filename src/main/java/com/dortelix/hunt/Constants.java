/*
 * Shared constants: an SDK version string and the base URL that event hit URLs are built from.
 */
package com.dortelix.hunt;

public interface Constants
{
	public static final String SDK_VERSION = "1.5";
	public static final String EVENT_URL_BASE_PATH = "https://appapi.tracker.example/event.php?";
}
