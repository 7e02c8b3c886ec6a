/*
 * Sorts files by last-modified time, oldest first; on equal times the larger file comes first, so
 * sizes 5 and 3 give 5 then 3. Long.signum reduces each long difference to -1, 0 or 1.
 */
package com.baidu.mobads.remote.video;

import java.io.File;
import java.util.Comparator;

class FileAgeComparator implements Comparator<File> {
	
	final VideoService.VideoPool pool;
	
	FileAgeComparator(VideoService.VideoPool pool) {
		this.pool = pool;
	}
	
	public int compareFiles(File a, File b) {
		int delta = Long.signum(a.lastModified() - b.lastModified());
		if(delta == 0) {
			delta = Long.signum(b.length() - a.length());
		}
		return delta;
	}
	
	@Override
	public int compare(File arg0, File arg1) {
		return compareFiles(arg0, arg1);
	}

}
