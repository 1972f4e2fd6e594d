/*
 * Builds the app's files directory path under the storage root, or returns an empty string when
 * there is no storage.
 */
package com.welmelio.order.loadimage;

import com.welmelio.order.util.SdCardUtils;

public class FileManager {
	public static String getSaveFilePath() {
		if (SdCardUtils.exists()) {
			return SdCardUtils.getRootPath().getAbsolutePath() + "/welmelio/files/";
		} else {
			return "";
		}
	}
}
