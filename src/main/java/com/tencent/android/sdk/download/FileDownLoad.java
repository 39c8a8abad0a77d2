package com.tencent.android.sdk.download;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A StreamDownLoad queue that saves each downloaded URL into its file.
 */
public class FileDownLoad implements StreamDownLoad.StreamDownLoadListener {

	private final StreamDownLoad streamDownLoad = new StreamDownLoad();
	private FileDownLoadListener listener;

	/**
	 * Rides along as the StreamDownLoad item's listener object and comes back as
	 * streamItem.listener.
	 */
	public class DownLoadItem {
		public String savePath;
		public Object listenObject;

		DownLoadItem(String savePath, Object listenObject) {
			this.savePath = savePath;
			this.listenObject = listenObject;
		}
	}

	public static interface FileDownLoadListener {
		public void fileDownloadStart(long fileLength, DownLoadItem item);

		public void fileDownloadUpdate(long readDataLeng, long fileLength, DownLoadItem item);

		public void fileDownloadFinnish(DownLoadItem item);

		public void fileDownloadError(String msg, DownLoadItem item);
	}

	public FileDownLoad() {
		streamDownLoad.setDownLoadListener(this);
	}

	public void setDownLoadListener(FileDownLoadListener listener) {
		this.listener = listener;
	}

	public void addDownload(String url, String savePath, Object listenObject) {
		streamDownLoad.addDownload(url, new DownLoadItem(savePath, listenObject));
	}

	/** @return true while the url waits in the queue or is being downloaded */
	public boolean isUrlExist(String url) {
		// Walked under the queue's own lock, so wherever the queue changes it must be guarded by
		// that same lock.
		synchronized (streamDownLoad.downloadQueue) {
			for (StreamDownLoad.DownLoadItem item : streamDownLoad.downloadQueue) {
				if (item.filesURL.equals(url)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Progress is not passed on: the listener gets start, update and finish only once the whole
	 * body is in memory.
	 */
	public void downloadStart(long totalSize, StreamDownLoad.DownLoadItem item) {
	}

	public void downloadUpdate(long currentSize, long totalSize, StreamDownLoad.DownLoadItem item) {
	}

	public void downloadFinnish(byte[] bytes, StreamDownLoad.DownLoadItem streamItem) {
		DownLoadItem item = (DownLoadItem) streamItem.listener;
		if (listener != null) {
			// fileLength is the size already downloaded, so start comes after the download.
			listener.fileDownloadStart(bytes.length, item);
		}
		try {
			File file = new File(item.savePath);
			// getParentFile is null for a bare file name; the throw lands below and is reported as
			// a download error.
			file.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(bytes);
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			// A write failure reports an error after start has been sent, and no finish follows.
			downloadError(e.toString(), streamItem);
			return;
		}
		if (listener != null) {
			listener.fileDownloadUpdate(bytes.length, bytes.length, item);
			listener.fileDownloadFinnish(item);
		}
	}

	public void downloadError(String errorMsg, StreamDownLoad.DownLoadItem streamItem) {
		if (listener != null) {
			listener.fileDownloadError(errorMsg, (DownLoadItem) streamItem.listener);
		}
	}
}
