/*
 * Tells whether external storage is mounted and picks a root directory from that: getRootPath
 * returns the external storage directory when exists() is true and the system root directory
 * otherwise.
 */
package com.welmelio.order.util;

import android.os.Environment;

import java.io.File;

/**
 * <p>
 * 
 * SD卡操作工具类
 * </p>
 * 
 */
public final class SdCardUtils {
	private SdCardUtils() {
	}

	/**
	 * 判断sdcard是否可用
	 * 
	 * @return 是：true，否：false
	 */
	public static boolean exists() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * 获得SD卡根目录，没有SD卡获取手机内存根目录
	 * 
	 * @return File对象
	 */
	public static File getRootPath() {
		return exists() ? Environment.getExternalStorageDirectory()
				: Environment.getRootDirectory();
	}
}
