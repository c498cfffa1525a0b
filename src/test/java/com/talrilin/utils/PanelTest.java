/*
 * Drives the testActivity panel's buttons under Robolectric against the local CloudServer and
 * checks what lands in preferences, on disk and on the server. Most tests first call loggedIn(),
 * which clicks login and waits until a token is stored, so HttpUtils carries that token for later
 * calls. The download test routes HTTP through SlowProxy so that a pause click lands partway
 * through a transfer. The upload test shrinks UploadRequest.MAX_SINGLE_UPLOAD_SIZE so that the
 * file needs several requests. cleanUp restores that static limit and removes the camera file
 * after every test.
 */
package com.talrilin.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.afollestad.materialdialogs.MaterialDialog;
import com.talrilin.Flow;
import com.talrilin.MainApp;
import com.talrilin.R;
import com.talrilin.StandInRunner;
import com.talrilin.activity.entry.Member;
import com.talrilin.activity.test2Activity;
import com.talrilin.activity.testActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.cloud.CloudServer;

/** The HttpUtils test panel (testActivity) against the stand-in server. */
@RunWith(StandInRunner.class)
public class PanelTest {

	/**
	 * The upload test writes its video to this path, so the panel's upload finds a file there;
	 * cleanUp deletes it again.
	 */
	static final String CAMERA_FILE = "/storage/emulated/0/DCIM/Camera/VID_20170118_104403.mp4";
	/**
	 * Read when the test object is built, before any test changes the static, so cleanUp can put
	 * the original value back.
	 */
	final long limit = UploadRequest.MAX_SINGLE_UPLOAD_SIZE;

	@After
	public void cleanUp() {
		UploadRequest.MAX_SINGLE_UPLOAD_SIZE = limit;
		// Deletes the file and then each parent directory in turn. File.delete fails on a
		// directory that still holds anything, so the walk stops at the first directory shared
		// with other content, or at the root, whose parent is null.
		for (File f = new File(CAMERA_FILE); f != null && f.delete(); f = f.getParentFile()) {
		}
	}

	/**
	 * Returns only once the login answer has been saved to the app's preferences, so tests that
	 * follow can rely on HttpUtils having a token.
	 */
	static testActivity loggedIn() {
		testActivity panel = Flow.open(testActivity.class, null);
		panel.findViewById(R.id.btn_login).performClick();
		Flow.until("the token to be stored", () -> prefs(panel).getString("token", null) != null);
		return panel;
	}

	static SharedPreferences prefs(testActivity panel) {
		return ((MainApp) panel.getApplication()).getPreferences();
	}

	@Test
	public void loginStoresTheToken() {
		SharedPreferences prefs = prefs(loggedIn());
		assertEquals(HttpUtils.getInstance().getToken(), prefs.getString("token", null));
		assertFalse(prefs.getString("token", "").isEmpty());
		// The userid the server gives the account that the login button signs in with.
		assertEquals("20000831543", prefs.getString("userid", null));
	}

	@Test
	public void downloadPausesAndResumesFromItsTempFileEachTime() throws Exception {
		testActivity panel = loggedIn();
		// Responses come back slowly through the proxy, so there is time to click pause while the
		// temp file is only partly written.
		SlowProxy proxy = new SlowProxy();
		System.setProperty("http.proxyPort", String.valueOf(proxy.socket.getLocalPort()));
		// The panel keeps its download target in a private field, so it is read by reflection; the
		// partial data goes to the same path plus ".tmp".
		java.lang.reflect.Field field = testActivity.class.getDeclaredField("path");
		field.setAccessible(true);
		File file = new File((String) field.get(panel));
		File tmp = new File(file.getPath() + ".tmp");
		// The expected bytes are fetched once, outside the panel, to compare with the finished
		// file and to bound the partial lengths.
		byte[] whole = serverFile("sapi/media/bvideo?action=download&id=1372190584337448");

		panel.findViewById(R.id.btn_download).performClick();
		Flow.until("the download to begin", () -> tmp.length() > 0);
		panel.findViewById(R.id.btn_d_pause).performClick();
		Flow.idleFor(500);
		long stopped = tmp.length();
		assertTrue("paused at " + stopped, stopped > 0 && stopped < whole.length);
		assertFalse(file.exists());

		panel.findViewById(R.id.btn_download).performClick();
		Flow.until("the download to go on", () -> tmp.length() > stopped);
		panel.findViewById(R.id.btn_d_pause).performClick(); // the resumed download pauses too
		Flow.idleFor(500);
		long again = tmp.length();
		// A second wait with the length unchanged shows that no bytes arrive while the download is
		// paused.
		Flow.idleFor(500);
		assertEquals(again, tmp.length());
		assertTrue("paused again at " + again, again < whole.length);

		long before = proxy.down.get();
		panel.findViewById(R.id.btn_download).performClick();
		Flow.until("the download to finish", file::exists);
		assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
		assertFalse(tmp.exists());
		// Counts only the bytes proxied after the third click. Fewer than the whole file means the
		// download went on from the temp file's length instead of starting at byte 0.
		assertTrue("resumed, not started again", proxy.down.get() - before < whole.length);
	}

	@Test
	public void uploadPausesResumesFromTheServersRangeAndFinishes() throws Exception {
		// Example: 400 KiB + 123 = 409,723 bytes; each request carries 3 × 65,536 = 196,608 bytes,
		// so the upload takes requests of 196,608, 196,608 and 16,507 bytes.
		UploadRequest.MAX_SINGLE_UPLOAD_SIZE = 128 * 1024; // three 64 KiB reads a request, to keep it short
		byte[] bytes = new byte[400 * 1024 + 123];
		// A fixed seed gives the same contents on every run.
		new Random(7).nextBytes(bytes);
		File camera = new File(CAMERA_FILE);
		camera.getParentFile().mkdirs();
		Files.write(camera.toPath(), bytes);
		testActivity panel = loggedIn();
		HttpUtils http = HttpUtils.getInstance();

		panel.findViewById(R.id.btn_upload).performClick();
		// Waits until HttpUtils is tracking the task and has sent some bytes, so that the pause
		// interrupts an upload in progress.
		Flow.until("the first chunk to go out", () -> !http.ids.isEmpty()
				&& http.ids.values().iterator().next().getUploadedByte() > 0);
		panel.findViewById(R.id.btn_u_pause).performClick();
		String id = CloudServer.get().uploadIds().get(0);
		// The empty ids map shows the paused task was dropped from HttpUtils; the server must
		// still hold the part already sent.
		Flow.until("the paused part to arrive", () -> http.ids.isEmpty() && CloudServer.get().uploaded(id).length > 0);
		assertTrue(CloudServer.get().uploaded(id).length < bytes.length);

		panel.findViewById(R.id.btn_upload).performClick();
		Flow.until("the task to finish", () -> "任务完成".equals(ShadowToast.getTextOfLatestToast()));
		assertArrayEquals(bytes, CloudServer.get().uploaded(id));
		// A single upload id shows that the resume reused the server's upload instead of asking
		// for new metadata.
		assertEquals(1, CloudServer.get().uploadIds().size());
	}

	@Test
	public void aMembersPageWithNoOneIsAnEmptyList() {
		testActivity panel = loggedIn();
		// Collects the callbacks in the order they fire: the member list first, then null as the
		// mark that ok() was called.
		List<List<Member>> told = new ArrayList<>();
		HttpUtils.getInstance().rxqueryMembersGroup(new ActionCallImpl((MainApp) panel.getApplication()) {
			@Override
			public long getMemberOffset() {
				return 10; // past Family's two members
			}

			@Override
			public void returnMembers(List<Member> list) {
				told.add(list);
			}

			@Override
			public void ok() {
				told.add(null);
			}
		}, "175056");
		Flow.until("the answer", () -> told.size() == 2);
		// Two entries mean both callbacks ran. The first must be the list, and it must be empty
		// rather than null, for a page past the last member.
		assertTrue(told.get(0).isEmpty());
	}

	@Test
	public void materialOpensTest2WithAMaterialDialog() {
		// This test needs no login, so it opens the panel directly.
		testActivity panel = Flow.open(testActivity.class, null);
		panel.findViewById(R.id.btn_material).performClick();
		android.content.Intent next = Flow.nextStarted();
		assertEquals(test2Activity.class.getName(), next.getComponent().getClassName());
		Flow.open(test2Activity.class, next);
		assertTrue(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The bytes the stand-in serves at path, read with the logged-in token. */
	static byte[] serverFile(String path) throws IOException {
		// The access-token header is required because the server answers 401 to sapi paths that
		// have no valid token.
		HttpURLConnection c = (HttpURLConnection) new URL(CloudServer.get().url() + path).openConnection();
		c.setRequestProperty("access-token", HttpUtils.getInstance().getToken());
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	/** A proxy in front of the stand-in that sends answers 4 KiB every 10 ms and counts them. */
	static final class SlowProxy extends Thread {
		final ServerSocket socket = new ServerSocket(0);
		final AtomicLong down = new AtomicLong();

		SlowProxy() throws IOException {
			// Runs as a daemon thread so it never keeps the JVM alive; the constructor starts it,
			// so the port is listening once the object exists.
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			try {
				while (true) {
					Socket client = socket.accept();
					Socket server = new Socket("127.0.0.1", CloudServer.get().port());
					// Requests go to the server unslowed and uncounted; only the server's answers
					// are counted in down and delayed.
					pipe(client, server, null);
					pipe(server, client, down);
				}
			} catch (IOException ignored) {
			}
		}

		static void pipe(Socket from, Socket to, AtomicLong count) {
			Thread t = new Thread(() -> {
				byte[] b = new byte[4096];
				try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
					// With 4096-byte reads and a 10 ms sleep after each one, answers flow at no
					// more than about 400 KiB a second.
					for (int n; (n = in.read(b)) > 0;) {
						out.write(b, 0, n);
						if (count != null) {
							count.addAndGet(n);
							Thread.sleep(10);
						}
					}
				} catch (Exception ignored) {
				}
				// Closing both sockets also ends the pipe running the other way, whose read then
				// fails.
				try {
					from.close();
					to.close();
				} catch (IOException ignored) {
				}
			});
			t.setDaemon(true);
			t.start();
		}
	}
}
