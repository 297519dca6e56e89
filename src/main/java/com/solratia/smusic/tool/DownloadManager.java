/*
 * Downloads files on background threads and keeps each one's progress in a shared static map that
 * callers poll. downloadFile starts a thread that streams into a .tmp file, renames it on success
 * and stores a fraction, 1 or -1. It also starts a one-second Timer whose ticks go through the
 * Handler to run whatever TimerTask setTimerTask installed, so that task runs on the Handler's
 * thread. getProgressById and clean drop finished or failed entries, and once the map is empty
 * tryStop cancels the timer.
 */
package com.solratia.smusic.tool;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadManager {
	public static final String TAG = "zl";
	static Timer timer;
	static TimerTask timerTask;
	/**
	 * Keyed by file name up to the first dot, e.g. "123.mp3" to "123". Value is progress 0..1; 1
	 * means done, -1 means failed. Download threads write it while the main thread reads it.
	 */
	static ConcurrentHashMap<String, Float> hashMap = new ConcurrentHashMap<>();

	/**
	 * timerTask is read when each tick arrives, so a task swapped or cleared by setTimerTask takes
	 * effect on the next tick.
	 */
	static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (timerTask != null)
				timerTask.run();
		};
	};

	/**
	 * Returns null when no entry exists. A finished (1) or failed (-1) value is returned once and
	 * removed in the same call, so the next call for that id gets null, and the removal may stop
	 * the timer.
	 */
	public static Float getProgressById(String musicid) {
		Float f = hashMap.get(musicid);
		if (f != null && (f < 0 || f >= 1)) {
			hashMap.remove(musicid);
			Log.e(TAG, "downManager clean " + musicid);
			tryStop();
		}
		return f;
	}

	/**
	 * Null also cancels the timer; a non-null task does not start one, only downloadFile does.
	 */
	public static void setTimerTask(TimerTask timerTask) {
		DownloadManager.timerTask = timerTask;
		if (timerTask == null && timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public static void downloadFile(final String urlString,
			final String path, final String fileName) {
		// Because the key is the name before the first dot, "a.mp3" and "a.flac" share one entry;
		// while it exists, in progress or not yet read after ending, the request is ignored.
		if (hashMap.get(fileName.split("\\.")[0]) != null) {
			return;
		}
		// Replaces any earlier timer so only one ticks at a time.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(0);
			}
		}, 0, 1000);

		new Thread() {
			@Override
			public void run() {
				InputStream inputStream = null;
				FileOutputStream outputStream = null;
				try {
					File fileDir = new File(path);
					if (!fileDir.isDirectory())
						fileDir.mkdirs();

					// The final name appears only once the whole body has been written.
					File file = new File(fileDir, fileName + ".tmp");
					URL url = new URL(urlString);
					URLConnection connection = url.openConnection();
					// Asks the server not to compress the body, so the content length describes
					// the bytes read.
					connection.setRequestProperty("Accept-Encoding", "identity");
					inputStream = connection.getInputStream();

					outputStream = new FileOutputStream(file);
					byte[] buffer = new byte[4096];
					int len;
					int fileLength = connection.getContentLength();
					int downedFileLength = 0;

					while ((len = inputStream.read(buffer)) != -1) {
						downedFileLength += len;
						// Length is -1 when unknown; then no progress is stored until the end.
						// Example: 4096 of 16384 bytes gives 0.25. The last chunk stores nothing, so
						// 1 is stored only once the file has its final name.
						if (fileLength != -1 && downedFileLength < fileLength) {
							if (hashMap.get(fileName.split("\\.")[0]) != null) {
								hashMap.remove(fileName.split("\\.")[0]);
							}
							hashMap.put(fileName.split("\\.")[0],
									(float) downedFileLength / fileLength);

						}
						outputStream.write(buffer, 0, len);
					}
					outputStream.close();
					inputStream.close();
					// A file already holding the final name is deleted first, since renameTo may
					// fail when the target exists.
					File file1 = new File(fileDir, fileName);
					if (file1.isFile()) {
						file1.delete();
					}
					if (!file.renameTo(file1))
						throw new IOException("rename failed " + file1);
					if (hashMap.get(fileName.split("\\.")[0]) != null) {
						hashMap.remove(fileName.split("\\.")[0]);
					}
					hashMap.put(fileName.split("\\.")[0], 1f);

					Log.e(TAG,
							"downedFileOk " + file1 + ":" + downedFileLength);
				} catch (Exception e) {
					// Any failure in connecting, writing or renaming closes both streams and
					// stores -1 so pollers see the failure.
					e.printStackTrace();
					Log.e(TAG, "downloadFile err " + e);
					try {
						if (outputStream != null)
							outputStream.close();
						if (inputStream != null)
							inputStream.close();
					} catch (IOException ignored) {
					}
					if (hashMap.get(fileName.split("\\.")[0]) != null) {
						hashMap.remove(fileName.split("\\.")[0]);
					}
					hashMap.put(fileName.split("\\.")[0], -1f);
				}
			}
		}.start();

	}

	/**
	 * Cancels the timer only when no entries remain; synchronized together with clean.
	 */
	public synchronized static void tryStop() {
		if (!isHave()) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			Log.e(TAG, "downManager stop ");
		}
	}

	public static boolean isHave() {
		return hashMap.size() != 0;
	}

	/**
	 * Finished and failed keys are collected first and removed afterwards; in-progress entries
	 * stay, and the timer stops only if the map ends up empty.
	 */
	public synchronized static void clean() {
		Set<String> key = hashMap.keySet();
		List<String> removes = new ArrayList<>();
		for (String s : key) {
			Float f = hashMap.get(s);
			if (f != null && (f < 0 || f >= 1)) {
				removes.add(s);
			}
		}
		for (String s : removes) {
			hashMap.remove(s);
		}
		tryStop();
		Log.e(TAG, "downManager clean " + removes.size());
	}
}
