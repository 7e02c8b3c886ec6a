/*
 * Splits one URL's byte range among several threads; each fetches its slice with an HTTP Range
 * request and writes it at the matching offset of a preallocated local file. prepare() must run
 * before start(). On a first download it sizes the file, cuts the range into slices and stores one
 * record per slice through dao. Otherwise it reloads those records and rebuilds the total size and
 * the bytes done. Each worker saves its completed count after every buffer, adds to the shared
 * downloadedSize and posts a message to the handler as progress climbs, while pause() and reset()
 * change state, which workers check after each write.
 */
package com.baidu.mobads.remote.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.baidu.mobads.remote.util.AdLogger;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 文件下载器
 */
public class Downloader {

	private int threadCount;
	protected String filePath;
	protected int progress = 0;
	protected int fileSize;
	/**
	 * Workers leave their read loop after the current buffer when this is 1 or 3.
	 */
	private int state = 1; // 运行状态，1:重置; 2:启动;3:暂停
	private String url; // 下载路径
	private Dao dao;
	protected int downloadedSize; // 已下载的长度
	protected long startTime = System.currentTimeMillis();
	private Handler handler;
	private List<DownloadInfo> threadInfos;
	/**
	 * Keyed by Thread id; a concurrent map because finishing workers remove themselves while
	 * reset() may be iterating.
	 */
	Map<Long, DownloadThread> threads = new ConcurrentHashMap<Long, DownloadThread>();

	public Downloader(String url, long contentLength, String downloadPath,
			int threadCount, Context context, Handler uiHandler) {
		this.url = url;
		this.filePath = downloadPath;
		this.threadCount = threadCount;
		this.handler = uiHandler;
		// A value of zero or less makes initFile() ask the server for the length.
		this.fileSize = (int) contentLength;
		dao = new Dao(context);
	}

	/**
	 * 从数据库汇总各线程信息，得到下载进度
	 */
	public static ProgressInfo getTaskInfo(Context c, String url) {
		// Sums across the stored slice records; each slice covers endPos - startPos + 1 bytes, so
		// slices 0-99 and 100-249 give a file size of 250. With no records both totals stay 0.
		int finish = 0;
		int fileSize = 0;
		Dao dao = new Dao(c);
		List<DownloadInfo> infos = dao.getInfos(url);
		for (DownloadInfo info : infos) {
			finish += info.getCompeleteSize();
			fileSize += info.getEndPos() - info.getStartPos() + 1;
		}
		return new ProgressInfo(fileSize, finish, url);
	}

	/**
	 * 判断是否是第一次下载
	 */
	private boolean isFirstDownload(String url) {
		return dao.hasNoInfos(url);
	}

	/**
	 * 初始化工作，获取文件长度并创建文件
	 */
	private void initFile() {
		AdLogger.log("Downloader.init() threadid:" + Thread.currentThread()
				+ " fileSize=" + fileSize + "  ts:"
				+ System.currentTimeMillis());
		RandomAccessFile raf;
		// getContentLength() gives -1 when the server sends no length; if the request throws,
		// fileSize keeps its earlier value.
		if (fileSize <= 0) {
			try {
				URL realUrl = new URL(url);
				// 通过url开启一个连接
				HttpURLConnection conn = (HttpURLConnection) realUrl
						.openConnection();
				conn.setConnectTimeout(5 * 1000);
				conn.setRequestMethod("GET");

				// 获取下载的文件长度
				fileSize = conn.getContentLength();

				// 断开连接
				conn.disconnect();
			} catch (Exception e) {
				AdLogger.log("Downloader", " 获取fileSize失败");
			}
			AdLogger.log("Downloader.init():  http获取文件长度后 ts:"
					+ System.currentTimeMillis());
		}

		AdLogger.log("Downloader.init():  开始建立random文件 ts:"
				+ System.currentTimeMillis());
		File file = new File(filePath);
		// An existing file is left as it is; a new one is extended to fileSize so every worker can
		// seek straight to its own offset.
		if (!file.exists()) {
			try {
				file.createNewFile();
				raf = new RandomAccessFile(file, "rwd");
				try {
					raf.setLength(fileSize);
				} finally {
					raf.close();
				}
			} catch (Exception e) {
				AdLogger.log("Downloader", " 建立文件失败:" + filePath);
			}
		}
		AdLogger.log("Downloader.init():  建立完random文件 ts:"
				+ System.currentTimeMillis());
	}

	public boolean isRunning() {
		return state == 2;
	}

	/**
	 * 准备一个任务：首次下载时切分文件并保存线程信息，否则从数据库恢复线程信息
	 */
	public ProgressInfo prepare() {
		ProgressInfo pi;
		if (isFirstDownload(url)) { // 文件未下载过,建立下载线程信息
			AdLogger.log("TAG", "isFirst");
			initFile();
			// 切割文件
			int range = fileSize / threadCount;
			threadInfos = new ArrayList<DownloadInfo>();
			for (int i = 0; i < threadCount - 1; i++) {
				DownloadInfo info = new DownloadInfo(i, i * range,
						(i + 1) * range - 1, 0, url);
				threadInfos.add(info);
			}
			DownloadInfo info = new DownloadInfo(threadCount - 1, (threadCount
					- 1) * range, fileSize - 1, 0, url);
			threadInfos.add(info);

			// 保存线程信息到数据库
			dao.saveInfos(threadInfos);
			pi = new ProgressInfo(fileSize, 0, url);
		}
		// 文件已经下载过，但是中途中断了。状态为重初始化
		else {
			threadInfos = dao.getInfos(url);
			AdLogger.log("TAG", "not isFirst size=" + threadInfos.size());
			int fs = 0, finish = 0;
			for (DownloadInfo info : threadInfos) {
				finish += info.getCompeleteSize();
				fs += info.getEndPos() - info.getStartPos() + 1;
			}
			// On resume the size comes from the slice records, replacing the value passed to the
			// constructor.
			fileSize = fs;
			downloadedSize = finish;
			pi = new ProgressInfo(fileSize, finish, url);
		}
		return pi;
	}

	/**
	 * 开始一个任务,如果这个task 中存在 downloadInfo，则认为已经初始化过了
	 */
	public void start() {
		// Does nothing until prepare() has filled threadInfos, or while already running.
		if (threadInfos == null)
			return;
		if (state == 2) // 已经处于running状态
			return;

		state = 2;

		// 启动多个线程进行下载
		threads = new ConcurrentHashMap<Long, DownloadThread>();
		for (DownloadInfo info : threadInfos) {
			DownloadThread dt = new DownloadThread(info.getThreadId(),
					info.getStartPos(), info.getEndPos(),
					info.getCompeleteSize(), info.getUrl());
			dt.start();
			threads.put(dt.getId(), dt);
		}
	}

	/**
	 * 暂停一个任务
	 */
	public void pause() {
		// Only flips the state; workers stop after their current buffer with their counts already
		// saved, so prepare() and start() can resume later.
		state = 3;
	}

	/**
	 * 重置状态,下次重新create一个状态
	 */
	public void reset() {
		// Closing each worker's input stream makes a blocked read fail, so that thread ends
		// through its finally block.
		state = 1;
		// 销毁各个线程
		try {
			if (threads != null) {
				AdLogger.log("MyThread.threads.size=" + threads.size());
				for (Iterator<Long> it = threads.keySet().iterator(); it
						.hasNext();) {
					DownloadThread thread = threads.get(it.next());
					if (thread != null) {
						thread.closeStream();
					}
				}
				threads.clear();
				threads = null;
			}
		} catch (Exception e) {
			AdLogger.log("Downloader.reset:" + e);
		}
	}

	// 定义下载线程
	public class DownloadThread extends Thread {
		private int threadId;
		private int startOffset;
		private int endOffset;
		/**
		 * Bytes of this slice already written, counted from startOffset; resumed slices start from
		 * the stored value.
		 */
		private int completedBytes;
		private String url;
		InputStream is = null;

		public DownloadThread(int threadId, int startpos, int endpos,
				int compeleteSize, String url) {
			this.threadId = threadId;
			this.startOffset = startpos;
			this.endOffset = endpos;
			completedBytes = compeleteSize;
			this.url = url;
		}

		/**
		 * Errors from close are ignored, since the stream is being abandoned.
		 */
		private void closeStream() {
			try {
				if (is != null) {
					is.close();
					is = null;
					AdLogger.log("MyThread.myDestroy()");
				}
			} catch (Exception ioe) {
			}
		}

		@Override
		public void run() {
			HttpURLConnection conn = null;
			RandomAccessFile curFile = null;
			try {
				URL turl = new URL(url);
				// 通过url开启一个连接
				conn = (HttpURLConnection) turl.openConnection();
				conn.setConnectTimeout(5 * 1000);
				conn.setRequestMethod("GET");

				// 设置当前的线程下载的 起点，终点
				conn.setRequestProperty("Range", "bytes="
						+ (startOffset + completedBytes) + "-" + endOffset);
				// 寻找文件的起点
				curFile = new RandomAccessFile(filePath, "rwd");
				curFile.seek(startOffset + completedBytes);
				// 将要下载的文件写到保存在保存路径下的文件中
				is = conn.getInputStream();
				byte[] buffer = new byte[1024 * 100];
				int len = 0;

				while (true) {
					len = is.read(buffer);
					if (len == -1) {
						break;
					}
					curFile.write(buffer, 0, len);
					// 累加输入的长度
					completedBytes += len;
					// Several workers add to the same total, so the update locks the enclosing
					// Downloader.
					synchronized (Downloader.this) {
						downloadedSize += len;
					}
					// Saving after every buffer is what lets a later prepare() resume from this
					// exact point.
					dao.updateInfos(threadId, completedBytes, url);

					// 发送handler通知更新下载进度
					long downloaded = downloadedSize;
					// 完成百分比；
					int currentProgress = (int) (100 * downloaded / fileSize);
					long remaining = Math.abs(downloaded - fileSize);
					if (currentProgress > progress + 1 || remaining < 2) {
						progress = currentProgress;
						Message msg = Message.obtain();
						msg.what = 1;
						msg.obj = url;
						msg.arg1 = len;
						handler.sendMessage(msg);
					}

					// Checked after the write and the save, so the last buffer is never lost on
					// pause or reset.
					if (state == 3 || state == 1) {
						break;
					}
				}
			} catch (Exception e) {
				AdLogger.log("DownloaderThread.read() exception:", e.getMessage());
			} finally {
				try {
					if (curFile != null)
						curFile.close();
					if (conn != null)
						conn.disconnect();
					if (is != null)
						is.close();
					if (dao != null)
						dao.closeDb();
					// Drops this worker from the shared map once its file, connection, stream and
					// database have been closed.
					threads.remove(this.getId());
				} catch (Exception e) {
					AdLogger.log("DownloadThread", e.getMessage());
				}
			}
		}
	}
}
