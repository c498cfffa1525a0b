/*
 * Exercises three rules under the login path against CloudServer: HttpUtils.rxCheckVersion offers
 * an update only when the served 1.5.0 is newer than the local version, HttpUtils.download
 * continues from a partial .tmp file and leaves only the finished file, and TokenProceInterceptor
 * renews the token once per 401 and retries once. Callbacks record into concurrent sets or
 * one-element arrays, and Flow.until polls until the answers are in before anything is asserted. A
 * last test checks that Utils.login sends a saved password holding a space, '&' and '+' in a form
 * the server accepts.
 */
package com.talrilin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.androidquery.AQuery;
import com.talrilin.utils.ActionCallImpl;
import com.talrilin.utils.HttpUtils;
import com.talrilin.utils.LoginCallBack;
import com.talrilin.utils.TokenProceInterceptor;
import com.talrilin.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import stub.cloud.CloudServer;

/** The rules under the login jobs: version comparison, resumed download, token renewal. */
@RunWith(StandInRunner.class)
public class LoginRulesTest {

	/**
	 * Gives each test a fresh directory that is deleted afterwards, so a download target or .tmp
	 * file never carries over between tests.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void updateOnlyWhenTheServerVersionIsNewer() {
		// The stand-in serves 1.5.0.
		Map<String, Boolean> newer = new LinkedHashMap<>();
		// True means the local version is older than 1.5.0, so an update must be offered;
		// LinkedHashMap keeps this order for the checks and messages below.
		newer.put("1.4.2", true);
		newer.put("1.4.9", true);
		// The major part decides first: 0 < 1, so the larger minor parts 9.9 never count.
		newer.put("0.9.9", true);
		newer.put("1.5.0", false);
		newer.put("1.5.1", false);
		// Parts must compare as numbers: 10 > 5 gives no update, while a string comparison would
		// put "1.10.0" below "1.5.0" and offer one.
		newer.put("1.10.0", false);
		newer.put("2.0.0", false);
		// Concurrent sets, since the check callbacks are not guaranteed to run on the test thread.
		Set<String> asked = ConcurrentHashMap.newKeySet();
		Set<String> offered = ConcurrentHashMap.newKeySet();
		for (String local : newer.keySet()) {
			HttpUtils.getInstance().rxCheckVersion(new ActionCallImpl(LoginTest.app()) {
				@Override
				public String getLocalVersion() {
					asked.add(local);
					return local;
				}

				@Override
				public void returnHaveVersionUpdate(boolean update, boolean force, String size, String version,
						String content, String url) {
					// Any offer must name the server's version, not the local one.
					assertEquals("1.5.0", version);
					offered.add(local);
				}
			});
		}
		// An offer that never comes cannot be awaited, so the test waits until every check has
		// read its local version and then idles 500 ms to let any late offer land.
		Flow.until("every version asked", () -> asked.size() == newer.size());
		Flow.idleFor(500);
		for (Map.Entry<String, Boolean> e : newer.entrySet()) {
			// Checks both directions: each older local must be offered, and each equal or newer
			// one must not be.
			assertEquals("local " + e.getKey(), e.getValue(), offered.contains(e.getKey()));
		}
	}

	@Test
	public void downloadResumesFromTheTmpFileAndFinishes() throws Exception {
		// Fetches the whole apk directly first, so the expected length and bytes are known.
		String url = CloudServer.get().url() + "webclient/resources/clients/tv-1.5.0.apk";
		byte[] apk;
		try (InputStream in = new URL(url).openStream()) {
			apk = in.readAllBytes();
		}
		String path = new File(dir.getRoot(), "update.apk").getPath();
		File tmp = new File(path + ".tmp");
		// Seeds path + ".tmp" with the first 1000 bytes, the partial file the download has to
		// resume from.
		Files.write(tmp.toPath(), Arrays.copyOf(apk, 1000));
		// Single-slot arrays let the anonymous callback write results the test reads; last keeps
		// the most recent bytes and contentLength.
		long[] last = new long[2];
		boolean[] done = new boolean[1];
		HttpUtils.getInstance().download(url, path, new ActionCallImpl(LoginTest.app()) {
			@Override
			public void returnProgress(long bytes, long contentLength, boolean isDone) {
				last[0] = bytes;
				last[1] = contentLength;
				// OR keeps done true once any callback reported completion.
				done[0] |= isDone;
			}
		});
		Flow.until("the download done", () -> done[0]);
		// After resuming at 1000 bytes, both counts must be the full length N, not the N - 1000
		// still to fetch.
		assertEquals(apk.length, last[0]);
		assertEquals(apk.length, last[1]);
		assertFalse(tmp.exists());
		// Byte equality proves the 1000 kept bytes and the fetched rest were joined at the right
		// offset.
		assertArrayEquals(apk, Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void a401FetchesOneNewTokenAndRetriesOnce() throws Exception {
		// Counts getNewToken calls, one per renewal attempt.
		AtomicInteger renewals = new AtomicInteger();
		// What getNewToken hands out; filled with a real token once the login below answers.
		String[] renewed = { "stale" };
		OkHttpClient client = new OkHttpClient.Builder()
				.addInterceptor(new TokenProceInterceptor(new TokenProceInterceptor.TokenExpiredAction() {
					@Override
					public boolean isFilterUrl(String url) {
						// The login request itself is kept out of renewal, so logging in cannot
						// trigger another login.
						return url.contains("action=login");
					}

					@Override
					public String getNewToken() throws IOException {
						// The third renewal fails as if the network were down.
						if (renewals.incrementAndGet() == 3) {
							throw new IOException("the re-login did not reach the server");
						}
						return renewed[0];
					}

					@Override
					public String getToken() {
						// The guarded request always starts with "stale", so each group request
						// needs a renewal to pass.
						return "stale";
					}
				})).build();
		String base = CloudServer.get().url();
		try (Response login = client.newCall(new Request.Builder().url(base + "sapi/login?action=login&login="
				+ Flow.NAME + "&password=" + Flow.PASSWORD).build()).execute()) {
			// Takes the real token from data.access_token of the login's JSON answer.
			renewed[0] = JSON.parseObject(login.body().string()).getJSONObject("data").getString("access_token");
		}
		Request groups = new Request.Builder().url(base + "sapi/sns/group?action=get&limit=10&offset=0").build();
		try (Response r = client.newCall(groups).execute()) {
			assertEquals(200, r.code());
			assertTrue(r.body().string().contains("Family"));
		}
		// One 401, one renewal, one retry that succeeds.
		assertEquals(1, renewals.get());

		// Renewal now returns a token the server rejects: the single retry answers 401 and is not
		// retried again.
		renewed[0] = "still-wrong";
		try (Response r = client.newCall(groups).execute()) {
			assertEquals(401, r.code());
		}
		assertEquals(2, renewals.get());

		// A re-login that fails on the network fails its request, not every later one.
		try {
			// The third renewal throws, and that IOException must reach this request's caller.
			client.newCall(groups).execute().close();
			fail("the failed re-login's request answered");
		} catch (IOException expected) {
		}
		// Runs the next request on another thread with a 10 s limit, so a request that blocks
		// after the failed renewal fails the test instead of hanging it.
		CompletableFuture<Integer> next = CompletableFuture.supplyAsync(() -> {
			try (Response r = client.newCall(groups).execute()) {
				return r.code();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		assertEquals(401, (int) next.get(10, TimeUnit.SECONDS));
		// Four calls in all: the fourth renewal ran and returned "still-wrong", hence the 401.
		assertEquals(4, renewals.get());
	}

	@Test
	public void reLoginSendsTheSavedNameAndPasswordAsTheyAre() {
		MainApp app = LoginTest.app();
		// The space, '&' and '+' would split or change the query if sent unencoded, so "ok" below
		// shows the password arrived as saved.
		app.getPreferences().edit().putString("name", "bob").putString("password", "bob 1&2+3").commit();
		String[] told = new String[1];
		Utils.login(new AQuery(app), app.getPreferences(), new LoginCallBack() {
			@Override
			public void ok() {
				told[0] = "ok";
			}

			@Override
			public void error() {
				told[0] = "error";
			}
		});
		Flow.until("the login's answer", () -> told[0] != null);
		assertEquals("ok", told[0]);
	}
}
