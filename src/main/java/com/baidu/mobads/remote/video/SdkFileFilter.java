/*
 * Accepts only file names beginning with "__sdk_"; VideoPool uses it to pick the cache files it
 * measures and trims.
 */
package com.baidu.mobads.remote.video;

import java.io.File;
import java.io.FilenameFilter;

class SdkFileFilter implements FilenameFilter {
	final VideoService.VideoPool pool;
	
	SdkFileFilter(VideoService.VideoPool pool) {
		this.pool = pool;
	}
	
	@Override
	public boolean accept(File dir, String filename) {
		return filename.startsWith("__sdk_");
	}

}
