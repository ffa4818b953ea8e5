/*
 * Robolectric test of TCSinaWeibo's sign-in state. authorize signs in, and a newly built
 * TCSinaWeibo for the same app sees the sign-in. sendWeibo reports true while signed in; after
 * logOut, isAuthorised and a further send both report false.
 */
package com.tc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TCApplication.class)
public class TCSinaWeiboTest {

	@Test
	public void signInLastsUntilLogOutAndPostsWhileSignedIn() {
		TCApplication app = (TCApplication) RuntimeEnvironment.getApplication();
		TCSinaWeibo weibo = app.getTCSinaWeibo();
		final List<Boolean> results = new ArrayList<Boolean>();
		TCStatusListener listener = new TCStatusListener() {

			@Override
			public void onTCStatus(boolean status, Object obj) {
				results.add(status);
			}
		};
		assertFalse(weibo.isAuthorised());
		weibo.authorize(app, listener);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(weibo.isAuthorised());
		// A fresh instance that sees the sign-in shows the state is kept outside any single
		// instance.
		assertTrue(new TCSinaWeibo(app).isAuthorised());

		weibo.sendWeibo("分享", false, 0, 0, null, listener);
		shadowOf(Looper.getMainLooper()).idle();
		weibo.logOut(app);
		assertFalse(weibo.isAuthorised());
		weibo.sendWeibo("分享", false, 0, 0, null, listener);
		shadowOf(Looper.getMainLooper()).idle();

		// Listener results in order: authorize, the send while signed in, the send after logOut.
		assertEquals("[true, true, false]", results.toString());
	}
}
