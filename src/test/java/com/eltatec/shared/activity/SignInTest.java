package com.eltatec.shared.activity;

import com.eltatec.StandInTestBase;
import com.eltatec.directplay.activity.PlayActivity;
import com.eltatec.managers.UserInfoManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SignInTest extends StandInTestBase {

	@Test
	public void logInWithAnAccount() {
		PlayActivity play = login("alice", "secret");
		assertEquals("alice", UserInfoManager.getPseudo());
		assertTrue(server.isOnline("alice"));
	}
}
