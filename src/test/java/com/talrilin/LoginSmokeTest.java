package com.talrilin;

import static org.junit.Assert.assertTrue;

import com.talrilin.activity.GroupShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(StandInRunner.class)
public class LoginSmokeTest {
	@Test
	public void passwordLoginReachesHome() {
		GroupShareActivity home = Flow.home(Flow.NAME, Flow.PASSWORD);
		assertTrue(home != null);
	}
}
