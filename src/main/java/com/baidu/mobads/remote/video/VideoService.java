/*
 * Process-wide singleton wrapping one VideoPool. setVideoAd starts a background download for an
 * ad's JSON, isVideoReady checks whether that ad's files are on disk, and getVideoAd builds a
 * VideoAdInfo only when they are. getInstance must be called first, since it stores the
 * application context and creates the pool. The pool also keeps the app-private "__sdk_" files
 * within size limits by deleting the oldest ones.
 */
package com.baidu.mobads.remote.video;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.RemoteInvoker;

public final class VideoService {
	private Context appContext;
	private VideoPool pool;
	
	private VideoService() {
		
	}
	
	private final static VideoService INSTANCE = new VideoService();
	
	public static VideoService getInstance(Context context) {
		if(context == null) {
			throw new NullPointerException("context");
		}
		// Only the first call stores a context and creates the pool; contexts passed later are
		// ignored.
		if(INSTANCE.appContext == null) {
			INSTANCE.appContext = context.getApplicationContext();
			INSTANCE.pool = new VideoPool(context);
		}
		return INSTANCE;
	}
	
	public void setVideoAd(String config) {
		AdLogger.log("VideoService.setVideoAd", config);
		pool.update(config);
	}
	
	public VideoAdInfo getVideoAd(String posId) {
		return pool.getNext(posId);
	}
	
	public boolean isVideoReady(String posId) {
		return pool.isValidResource(posId);
	}
	
	static final class VideoPool {
		private VideoAdInfo current;
		Context context;
		public VideoPool(Context ctx) {
			context = ctx.getApplicationContext();
		}
		
		private long getAvailableBytes() {
			StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
			@SuppressWarnings("deprecation")
			int availBlocks = stat.getAvailableBlocks();
			@SuppressWarnings("deprecation")
			int blockSize = stat.getBlockSize();
			// Casting to long before multiplying keeps large results from overflowing int:
			// 1,000,000 blocks of 4096 bytes give 4,096,000,000, which is above the int maximum.
			return (long)availBlocks * blockSize;
		}
		
		final void validateResources() {
			File [] files = context.getFilesDir().listFiles(new SdkFileFilter(this));
			List<File> sortedFile = new ArrayList<File>();
			for(File f : files) {
				sortedFile.add(f);
			}
			// oldest first, so the oldest files are deleted first
			Collections.sort(sortedFile, new FileAgeComparator(this));
			// The list is the same size as the array, so toArray writes the sorted order back into
			// files.
			sortedFile.toArray(files);
			long totalLength = 0;
			
			for(File f : files) {
				AdLogger.log("VideoPool.validateRes", f.lastModified(), f.length(), f.toString());
				totalLength += f.length();
			}
			
			AdLogger.log("VideoPool.validateRes delete[", totalLength, "/", 6348800, "avail", getAvailableBytes());
			// Trimming starts when the cached files total more than 6348800 bytes, or when the
			// data directory's file system has under 634880 bytes free.
			if(totalLength > 6348800L || getAvailableBytes() < 634880L) {
				for(File f : files) {
					AdLogger.log("VideoPool.validateRes delete", f.length(), f.toString());
					long n = f.length();
					f.delete();
					// The size is subtracted only when the delete actually removed the file.
					if(!f.exists()) {
						totalLength -= n;
					}
					// Deletion stops once both limits hold. For example, with files of 4,000,000
					// and then 3,000,000 bytes (7,000,000 in total), it stops after the first
					// delete, leaving 3,000,000.
					if(totalLength <= 6348800L && getAvailableBytes() >= 634880L) {
						break;
					}
				}
				AdLogger.log("VideoPool.validateRes delete]", totalLength, "/", 6348800, "avail", getAvailableBytes());
			}
		}
		
		/**
		 * json is the ad JSON. A "video" ad is ready only when both the video and picture files
		 * exist. Other types need the video file, or a video path equal to the "for_rm" path. Any
		 * parse error gives false.
		 */
		public boolean isValidResource(String json) {
			AdLogger.log("VideoSerivce.isValidRes");
			boolean cacheActive = false;
			try {
				JSONObject jsonObj = new JSONObject(json);
				String typeStr = jsonObj.getString("type");
				VideoAdInfo videoAd = new VideoAdInfo(context, json);
				if(typeStr.equals("video")){
					cacheActive = (new File(videoAd.getVideoPath()).exists())&&(new File(videoAd.getPicturePath()).exists());
				} else {
					// A video path equal to the "for_rm" file path counts as ready without any
					// check on disk.
					cacheActive = videoAd.getVideoPath().equals(RemoteInvoker.getFilePath(context, "for_rm")) || new File(videoAd.getVideoPath()).exists();
				}
			} catch(Exception e) {
				AdLogger.log(e);
			}
			return cacheActive;
		}
		
		public void update(String conf) {
			AdLogger.log("VideoPool.update", conf);
			new VideoDownloadThread(this, conf).start();
		}
		
		public VideoAdInfo getNext(String json) {
			// Reset on every call, so a failed lookup returns null rather than the previous ad.
			current = null;
			if(isValidResource(json)&&!"".equals(json)) {
				try {
					current = new VideoAdInfo(INSTANCE.appContext, json);
				} catch (JSONException e) {
					AdLogger.log(e);
				}
				AdLogger.log("VideoPool.next", current);
				return current;
			}
			else{
				AdLogger.log("VideoPool.get videoAd=null");
				return current;
			}
		}
	}
	
	
}
