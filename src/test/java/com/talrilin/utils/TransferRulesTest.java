/*
 * Tests the resumable-transfer rules without the UI. UploadRequest bodies are written into an okio
 * Buffer to check where they start and stop. HttpUtils.getUploadRange is run against a reflective
 * Api proxy whose range query always returns one fixed 308 answer, and whose uploads are recorded
 * in sent and lastBody. DownloadParseBodyImpl is checked with a body of unknown length. restore
 * puts back the static body limit that some tests lower.
 */
package com.talrilin.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrilin.MainApp;
import com.talrilin.StandInRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okio.Buffer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import retrofit2.Response;
import rx.Observable;

/** The rules of the resumable upload: one request body's limit, and where a 308 Range resumes. */
@RunWith(StandInRunner.class)
public class TransferRulesTest {

	final long limit = UploadRequest.MAX_SINGLE_UPLOAD_SIZE;
	/**
	 * The Content-Range header of each upload the proxy receives, in order.
	 */
	final List<String> sent = new ArrayList<>();
	byte[] lastBody;
	/**
	 * How many more uploads the proxy answers with 500 before it answers success; it is
	 * decremented on every upload.
	 */
	int failures;

	@After
	public void restore() {
		UploadRequest.MAX_SINGLE_UPLOAD_SIZE = limit;
	}

	/**
	 * The file is deleted when the JVM exits, so tests leave no temp files behind.
	 */
	static File file(byte[] bytes) throws Exception {
		File f = File.createTempFile("upload", ".bin");
		f.deleteOnExit();
		Files.write(f.toPath(), bytes);
		return f;
	}

	/**
	 * Writing into a Buffer yields exactly the bytes that one request body would send.
	 */
	static byte[] body(UploadRequest request) throws Exception {
		Buffer sink = new Buffer();
		request.writeTo(sink);
		return sink.readByteArray();
	}

	@Test
	public void aBodyStopsAfterTheReadThatPassesTheLimitAndCountsFromTheFileStart() throws Exception {
		// Example: reads are 65,536 bytes, so one read (65,536) stays under 100,000 and two reads
		// (131,072) pass it. The body therefore stops after two reads, at byte 1,000 + 131,072 =
		// 132,072.
		UploadRequest.MAX_SINGLE_UPLOAD_SIZE = 100000;
		byte[] bytes = new byte[300000];
		new Random(3).nextBytes(bytes);
		String path = file(bytes).getPath();
		final boolean[] done = new boolean[1];
		UploadRequest.ControllerListener listener = new UploadRequest.ControllerListener() {
			public void progress(long currentBytes, long totalBytes, boolean isDone) {
				done[0] = isDone;
			}

			public void cancel() {
			}
		};

		UploadRequest first = new UploadRequest(path, 1000, bytes.length, listener);
		assertArrayEquals(Arrays.copyOfRange(bytes, 1000, 1000 + 2 * 65536), body(first));
		// A second writeTo must send the same range again and not continue past where the first
		// one stopped.
		assertArrayEquals("written again, as on a retry", Arrays.copyOfRange(bytes, 1000, 1000 + 2 * 65536), body(first));
		assertEquals(1000 + 2 * 65536, first.getUploadedByte());
		assertEquals(false, done[0]);

		// From 250,000 only 50,000 bytes remain, which is less than one read, so the body is the
		// whole rest of the file and progress reports done.
		UploadRequest last = new UploadRequest(path, 250000, bytes.length, listener);
		assertArrayEquals(Arrays.copyOfRange(bytes, 250000, bytes.length), body(last));
		assertEquals(bytes.length, last.getUploadedByte());
		assertTrue(done[0]);
	}

	/** getUploadRange against an Api that answers the query with 308 and range, and takes the upload after failing it failures times. */
	Task resumeAfter(String range, File file) {
		// The 308 answer carries a Range header only when range is given, which models a server
		// that holds nothing yet.
		okhttp3.Response.Builder raw = new okhttp3.Response.Builder().code(308).message("Resume Incomplete")
				.protocol(Protocol.HTTP_1_1).request(new Request.Builder().url("http://stand.in/").build());
		if (range != null) {
			raw.header("Range", range);
		}
		Response<ResponseBody> answer = Response.error(ResponseBody.create(null, ""), raw.build());
		// The shared builder is switched to 500 only after answer has been built, so answer keeps
		// its 308.
		Response<ResponseBody> failed = Response.error(ResponseBody.create(null, ""), raw.code(500).build());
		// Any method other than the range query is taken to be the upload. Its arguments hold the
		// request body at index 1 and the header map at index 2.
		Api api = (Api) Proxy.newProxyInstance(Api.class.getClassLoader(), new Class<?>[] {Api.class}, (p, m, a) -> {
			if (m.getName().equals("rx_uploadRange_action")) {
				return Observable.just(answer);
			}
			sent.add(String.valueOf(((Map<?, ?>) a[2]).get("Content-Range")));
			lastBody = body((UploadRequest) a[1]);
			return Observable.just(failures-- > 0 ? failed : Response.success(ResponseBody.create(null, "")));
		});
		ActionCallImpl call = new ActionCallImpl((MainApp) RuntimeEnvironment.getApplication());
		HttpUtils http = HttpUtils.getInstance();
		http.api = api;
		// The proxy is installed both as the default Api and under the call's read timeout.
		http.apis.put(call.httpReadTimeout(), api);
		Map<String, String> headers = new HashMap<>();
		headers.put("x-wocloud-file-size", String.valueOf(file.length()));
		headers.put("x-wocloud-id", "u1");
		Task task = new Task();
		task.setId("u1");
		task.setPath(file.getPath());
		// Blocks until getUploadRange emits its single Task, after every upload attempt and retry
		// has finished.
		return http.getUploadRange(http.MAX_UPLOAD_RETRY_COUNT, task, headers, call).toBlocking().single();
	}

	@Test
	public void a308RangeResumesAfterItsLastByte() throws Exception {
		byte[] bytes = new byte[1000];
		new Random(5).nextBytes(bytes);
		File file = file(bytes);

		assertEquals("302", resumeAfter("bytes=0-99", file).getDone());
		// With the server holding 0–99, the upload resumes at byte 100 and sends the remaining 900
		// bytes.
		assertEquals(Arrays.asList("bytes 100-999/1000"), sent);
		assertArrayEquals(Arrays.copyOfRange(bytes, 100, 1000), lastBody);

		sent.clear();
		assertEquals("302", resumeAfter(null, file).getDone());
		assertEquals(Arrays.asList("bytes 0-999/1000"), sent);
		assertArrayEquals(bytes, lastBody);

		sent.clear();
		assertEquals("302", resumeAfter("bytes=0-999", file).getDone());
		// When the server already holds all 1000 bytes, no upload is made at all.
		assertTrue("nothing left to send", sent.isEmpty());
	}

	@Test
	public void failedUploadsCountTheirRetriesDownWhileTheServersRangeStaysPut() throws Exception {
		// With a limit of 100 and reads of 65,536 bytes, each body is the whole 900-byte
		// remainder. One retry allows two attempts, and failures = 3 makes both fail.
		UploadRequest.MAX_SINGLE_UPLOAD_SIZE = 100;
		HttpUtils.getInstance().MAX_UPLOAD_RETRY_COUNT = 1;
		failures = 3;
		Task task = resumeAfter("bytes=0-99", file(new byte[1000]));
		// Both attempts start at byte 100 because the range query keeps answering 0–99.
		assertEquals(Arrays.asList("bytes 100-999/1000", "bytes 100-999/1000"), sent);
		assertEquals(null, task.getDone());
	}

	@Test
	public void aDownloadOfUnknownSizeEndsWithItsBody() throws Exception {
		byte[] bytes = new byte[3000];
		new Random(9).nextBytes(bytes);
		// The target is a new name derived from an empty temp file, so the download writes it from
		// scratch.
		File target = new File(file(new byte[0]).getPath() + ".apk");
		target.deleteOnExit();
		List<String> told = new ArrayList<>();
		Thread worker = new Thread(new DownloadParseBodyImpl(Response.success(ResponseBody.create(null, -1, new Buffer().write(bytes))),
				target.getPath(), (current, total, done) -> told.add(current + "/" + total + " " + done))::parseAndDownload);
		worker.start();
		worker.join();
		assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
		// With the length unknown (-1), the last progress report gives the bytes actually read,
		// 3000, as the total.
		assertEquals("3000/3000 true", told.get(told.size() - 1));
	}
}
