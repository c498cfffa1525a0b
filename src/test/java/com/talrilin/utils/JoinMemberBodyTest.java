/*
 * Checks the JSON bodies that HttpUtils.rxPostJoinMember sends to the server to add a member to a
 * group and to remove one. A network interceptor added to the app's own OkHttp client copies each
 * POST body to the group endpoint, and an ActionCallImpl subclass records the callbacks' results.
 * The join runs first and the unjoin second, because the second removes the member the first added
 * and each body is read by its index.
 */
package com.talrilin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.talrilin.Flow;
import com.talrilin.MainApp;
import com.talrilin.StandInRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stub.cloud.CloudServer;

@RunWith(StandInRunner.class)
public class JoinMemberBodyTest {
	/** rxPostJoinMember's bodies as they reach the server: join {"data":{id,friends}}, unjoin {"data":{groupid,ids}}. */
	@Test
	public void joinAndUnjoinBodies() {
		Flow.login(Flow.NAME, Flow.PASSWORD);
		Flow.nextStarted();
		HttpUtils http = HttpUtils.getInstance();
		// The interceptor and the callbacks run off the test thread, so both lists are
		// synchronized.
		List<String> bodies = Collections.synchronizedList(new ArrayList<>());
		// the app's own client with one more network interceptor, which records what goes on the wire
		http.api = http.newApi(http.getOkHttpClient().newBuilder().addNetworkInterceptor(chain -> {
			// Only POSTs to the group action endpoint are recorded, so other requests do not shift
			// the body indexes.
			if (chain.request().method().equals("POST") && chain.request().url().toString().contains("sns/group?action=")) {
				Buffer b = new Buffer();
				// The body is written into an okio Buffer to read it as text before the request
				// goes on unchanged.
				chain.request().body().writeTo(b);
				bodies.add(b.readUtf8());
			}
			return chain.proceed(chain.request());
		}).build());
		List<Boolean> results = Collections.synchronizedList(new ArrayList<>());
		ActionCallImpl call = new ActionCallImpl((MainApp) RuntimeEnvironment.getApplication()) {
			@Override
			public void returnMemberJoinOk(boolean ok) {
				results.add(ok);
			}

			@Override
			public void returnMemberUnJoinOk(boolean ok) {
				results.add(ok);
			}
		};

		// Joining takes friends by login name, while the server stores the member under the id
		// checked below.
		http.rxPostJoinMember(call, true, Collections.singletonList("carol"), "175057");
		Flow.until("the join answered", () -> results.size() == 1);
		assertEquals(JSON.parseObject("{\"data\":{\"id\":\"175057\",\"friends\":[\"carol\"]}}"), JSON.parseObject(bodies.get(0)));
		assertTrue(results.get(0) && CloudServer.get().isMember("175057", "20000831545"));

		// Unjoining takes member ids, not login names.
		http.rxPostJoinMember(call, false, Collections.singletonList("20000831545"), "175057");
		Flow.until("the unjoin answered", () -> results.size() == 2);
		assertEquals(JSON.parseObject("{\"data\":{\"groupid\":\"175057\",\"ids\":[\"20000831545\"]}}"), JSON.parseObject(bodies.get(1)));
		assertFalse(CloudServer.get().isMember("175057", "20000831545"));
	}
}
