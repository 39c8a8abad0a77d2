/*
 * Checks StreamDownLoad's queue with latches: the listener blocks inside the first finish
 * callback, so three more URLs are queued while the worker is busy. The answers come in the order
 * added, the repeated game.css URL counts in the queue but gives no second answer, and a missing
 * file reaches downloadError. After stop, one more added URL is still downloaded.
 */
package com.tencent.android.sdk.download;

import static com.alratia.sxll.uc.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class StreamDownLoadTest {

	@Test
	public void queuedUrlsComeBackInOrderOnceEachAndAFailingOneIsReported() throws Exception {
		GameServer.start();
		String base = "http://localhost:" + GameServer.PORT + "/res/";
		final List<String> answers = new ArrayList<String>();
		// firstHeld opens at the first answer; release holds that callback, and with it the
		// worker, until the other URLs are queued; done counts the three answers expected.
		final CountDownLatch firstHeld = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		final CountDownLatch done = new CountDownLatch(3);
		StreamDownLoad queue = new StreamDownLoad();
		queue.setDownLoadListener(new StreamDownLoad.StreamDownLoadListener() {
			public void downloadStart(long totalSize, StreamDownLoad.DownLoadItem item) {
			}

			public void downloadUpdate(long currentSize, long totalSize, StreamDownLoad.DownLoadItem item) {
			}

			public void downloadFinnish(byte[] bytes, StreamDownLoad.DownLoadItem item) {
				// item.listener holds the tag passed to addDownload, and trim drops the body's
				// trailing whitespace.
				answers.add(item.listener + " " + new String(bytes).trim());
				firstHeld.countDown();
				await(release);
				done.countDown();
			}

			public void downloadError(String errorMsg, StreamDownLoad.DownLoadItem item) {
				answers.add(item.listener + " error");
				done.countDown();
			}
		});

		queue.addDownload(base + "css/game.css", "css");
		await(firstHeld);
		queue.addDownload(base + "data/level%201.json", "level");
		queue.addDownload(base + "css/game.css", "css again");
		queue.addDownload(base + "missing.txt", "missing");
		// Three items wait behind the held one, the repeated game.css URL among them.
		assertEquals(3, queue.getDownloadCount());
		release.countDown();

		// The timed wait's result is not checked; a missing answer shows up in the list comparison
		// below.
		done.await(10, TimeUnit.SECONDS);
		queue.stop();
		assertEquals(Arrays.asList("css body { margin: 0; background: #000; color: #fff; }",
				"level {\"level\": 1, \"name\": \"first steps\"}", "missing error"), answers);

		// a download added after stop still runs, once the stopped worker has ended
		Thread.sleep(200);
		// The pause before this lets the stopped worker end before the new item is added.
		queue.addDownload(base + "css/game.css", "after stop");
		waitFor("the download after stop", 10000, () -> answers.size() == 4);
		assertEquals("after stop body { margin: 0; background: #000; color: #fff; }", answers.get(answers.size() - 1));
	}

	/**
	 * Turns an interruption into a test failure, so the listener methods, which cannot throw
	 * checked exceptions, can still wait.
	 */
	private static void await(CountDownLatch latch) {
		try {
			latch.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
