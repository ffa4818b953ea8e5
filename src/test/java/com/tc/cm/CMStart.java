/*
 * Runs a fresh launch of the app under Robolectric with native graphics, so views draw real
 * pixels. CMHost boots the app, starts the launcher intent aimed at CMCoverActivity, and follows
 * the activities that start one after another. It then writes a PNG of the screen the chain ends
 * on, and a text file listing that screen's visible texts, into target/start.
 */
package com.tc.cm;

import android.app.Activity;
import android.content.Intent;

import com.tc.cm.activity.CMCoverActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (not part of the test suite): `mvn test -Dtest=CMStart`. Launches
 * CMCoverActivity as the launcher does on a fresh install, follows each activity it starts, and
 * leaves a screenshot and the visible texts of the screen it rests on in target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CMStart {

	@Test
	public void start() throws Exception {
		CMHost.boot();
		Activity activity = CMHost.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), CMCoverActivity.class));
		activity = CMHost.follow(activity, 3000);
		File dir = new File("target/start");
		CMHost.screenshot(activity, new File(dir, "screen.png"));
		// The activity's class name goes on the first line, so texts.txt records which screen the
		// chain ended on; each visible text follows on its own line.
		StringBuilder texts = new StringBuilder(activity.getClass().getName()).append('\n');
		for (String text : CMHost.texts(activity.getWindow().getDecorView())) {
			texts.append(text).append('\n');
		}
		FileOutputStream out = new FileOutputStream(new File(dir, "texts.txt"));
		// The bytes are encoded explicitly as UTF-8 so the Chinese texts do not depend on the
		// JVM's default charset.
		out.write(texts.toString().getBytes("UTF-8"));
		out.close();
		System.out.println("The app rests on " + texts + "Screenshot: target/start/screen.png");
	}
}
