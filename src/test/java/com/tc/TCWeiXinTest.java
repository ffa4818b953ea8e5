/*
 * Robolectric test of TCWeiXin.login, starting with no saved user. It checks that login reports
 * success with the signed-in TCUserInfo and saves that user, with uid, openid, unionid and
 * nickname matching the properties from LocalIdentity.read.
 */
package com.tc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Properties;

import standin.LocalIdentity;

@RunWith(RobolectricTestRunner.class)
@Config(application = TCApplication.class)
public class TCWeiXinTest {

	@Test
	public void loginSavesTheSignedInUser() throws Exception {
		TCApplication app = (TCApplication) RuntimeEnvironment.getApplication();
		assertNull(TCUserInfo.getSavedUserInfo(app));
		// Index 0 holds the status and index 1 the object given to the listener; an array lets the
		// anonymous listener write them.
		final Object[] result = new Object[2];
		app.getTCWeiXin().login(new TCStatusListener() {

			@Override
			public void onTCStatus(boolean status, Object obj) {
				result[0] = status;
				result[1] = obj;
			}
		});
		// Idling runs the login's posted work, so the callback has fired before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		Properties identity = LocalIdentity.read();
		TCUserInfo saved = TCUserInfo.getSavedUserInfo(app);
		assertEquals(Boolean.TRUE, result[0]);
		assertEquals(identity.getProperty("uid"), saved.getUID());
		assertEquals(identity.getProperty("openid"), saved.getOpenid());
		assertEquals(identity.getProperty("unionid"), saved.getUnionid());
		assertEquals(identity.getProperty("nickname"), saved.getNickname());
		assertEquals(identity.getProperty("uid"), ((TCUserInfo) result[1]).getUID());
	}
}
