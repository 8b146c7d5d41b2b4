/*
 * Holds the directory suffix that is appended to a storage root for cached ad images and install
 * packages.
 */
package com.velbetia.ad;

public class AdConfig {
	/** 广告图片与安装包的缓存目录，以 / 开头和结尾 */
	public static final String TEMP_STORAGE_PATH_DIR = "/velbetia/ad/";
}
