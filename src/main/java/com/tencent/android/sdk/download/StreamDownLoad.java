/*
 * Queues URLs and fetches them one at a time on a single low-priority background thread, passing
 * each result or error to one shared listener. addDownload and stop change the queue and the stop
 * flag under this object's lock, then notify the worker. run waits on that same lock while the
 * queue is empty, then handles the head item. It removes that item only after the listener call
 * returns or throws.
 */
package com.tencent.android.sdk.download;

import com.tencent.android.sdk.common.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Vector;

public class StreamDownLoad implements Runnable {
	String userAgent;
	int dataBlockLength;
	private StreamDownLoadListener dListener;
	/**
	 * Pending items in arrival order. Index 0 is the item the worker is handling, so it stays
	 * queued, and blocks duplicates of its URL, until it finishes.
	 */
	Vector<DownLoadItem> downloadQueue;
	/**
	 * Set by stop and cleared by addDownload. The worker checks it only between items, so a stop
	 * lets the current download finish.
	 */
	boolean bStop;

	private Thread thread;

	public class DownLoadItem {
		public String filesURL;
		/**
		 * Only checked for null before a connect-error report; results go to the shared dListener
		 * instead.
		 */
		public Object listener;

		public DownLoadItem(String strURL, Object listener) {
			filesURL = strURL;
			this.listener = listener;
		}
	}

	public StreamDownLoad() {
		userAgent = null;
		dataBlockLength = 4096;
		downloadQueue = new Vector<DownLoadItem>();
		bStop = false;
	}

	public synchronized void addDownload(String strURL, Object listener) {
		if (strURL == null || strURL.length() == 0)
			return;
		if (downloadQueue == null) {
			downloadQueue = new Vector<DownLoadItem>();
		}

		// Duplicate URLs already queued are ignored, and the listener passed with the duplicate is
		// dropped.
		// The scan holds the queue's lock, so the worker cannot remove the head item while it runs.
		synchronized (downloadQueue) {
			for (int i = 0; i < downloadQueue.size(); i++) {
				if (downloadQueue.elementAt(i).filesURL.equals(strURL))
					return;
			}
		}

		DownLoadItem item = new DownLoadItem(strURL, listener);
		downloadQueue.add(item);
		// A new download clears an earlier stop. One worker thread serves the queue; a new one
		// starts only when none exists or the last has ended, such as after stop.
		bStop = false;
		if (thread == null || !thread.isAlive()) {
			if (thread != null) {
				thread.interrupt();
				thread = null;
			}
			thread = new Thread(this);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
		// Wakes the worker if it is waiting in run for an empty queue.
		notify();
	}

	void setUA(String userAgent) {
		this.userAgent = userAgent;
	}

	public synchronized void stop() {
		bStop = true;
		notify();
	}

	public void run() {
		while (!bStop) {
			InputStream input = null;
			HttpURLConnection http = null;
			long startTime = System.currentTimeMillis();
			String downloadURL = "";
			long fileLength = 0;

			synchronized (this) {
				// Waits until an item arrives or stop is called; both notify under this lock.
				while (downloadQueue.size() <= 0 && !bStop) {
					try {
						Logger.debug("DOWNLOAD",
								"--StreamDownLoad-- length less than 0 wait");
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// An empty queue here means stop was called, so the worker ends. If stop is set while
			// items remain, one more item is still handled before the loop test exits.
			if (downloadQueue.size() <= 0)
				break;
			DownLoadItem downItem = downloadQueue.get(0);

			try {
				if (downItem == null) {
					Logger.debug("DOWNLOAD",
							"--StreamDownLoad--(downItem is null)--, go to next");
					if (!downloadQueue.isEmpty())
						downloadQueue.remove(0);
					continue;
				}

				downloadURL = downItem.filesURL;
				Logger.debug("DOWNLOAD",
						"--StreamDownLoad-- start to downUrl = " + downloadURL);
				http = Http.getHttpConnection(downItem.filesURL, true, true,
						60000, 60000, null, true);
				// Without a connection, the error is reported only when the item carries its own
				// listener. Either way the item is dropped.
				if (http == null) {
					if (downItem.listener != null && dListener != null) 
						dListener.downloadError("connect error", downItem);
					if (!downloadQueue.isEmpty()) 
						downloadQueue.remove(0);
					continue;
				}
					byte[] arr = Http.getByte(http);
					if (dListener != null)
						dListener.downloadFinnish(arr, downItem);

				if (!downloadQueue.isEmpty()) 
					downloadQueue.remove(0);				
			} catch (Throwable e) {
				Logger.error("DOWNLOAD", "Error: StreamDownLoad error!!!", e);
				if (!downloadQueue.isEmpty())
					downloadQueue.remove(0);
				if (dListener != null)
					dListener.downloadError(e.toString(), downItem);
			} finally {
				// 把数据流关了
				if (input != null)
					try {
						input.close();
					} catch (Exception exception1) {
						;
					}
				// 把与对方的连接关了
				if (http != null)
					http.disconnect();

				// Includes time spent waiting for work, since startTime is taken before the wait.
				long totalSpendTime = System.currentTimeMillis()- startTime;
				Logger.debug(
						"DOWNLOAD",
						"--StreamDownLoad-- total spend time : "
								+ totalSpendTime + "ms" + " file size : "
								+ (fileLength / 1024) + "k"
								+ " download url : " + downloadURL);
			}
		}
	}

	/**
	 * While this is null, finished downloads and errors are dropped silently.
	 */
	public void setDownLoadListener(StreamDownLoadListener listener) {
		dListener = listener;
	}

	public int getDownloadCount() {
		// Includes the item currently being downloaded.
		return downloadQueue != null ? downloadQueue.size() : 0;
	}

	public static interface StreamDownLoadListener {
		public void downloadStart(long totalSize, DownLoadItem item);

		public void downloadUpdate(long currentSize, long totalSize,
				DownLoadItem item);

		public void downloadFinnish(byte[] bytes, DownLoadItem item);

		public void downloadError(String errorMsg, DownLoadItem item);

	}
}
