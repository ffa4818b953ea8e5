/*
 * Robolectric tests of TCUtil's file helpers, run against an AssetManager built from a temporary
 * zip that holds a default list and an orders file. initDefaultList keeps the newest prefixed list
 * in a directory, or copies in the asset list when that is newer or none exists.
 * getAssetSdcardInputStream reads a file under the root directory first and falls back to the
 * asset.
 */
package com.tc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.res.AssetManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = TCApplication.class)
public class TCUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AssetManager assets;
	private String dir;

	/** Assets of their own (an asset-only package): the default list and one data file. */
	@Before
	public void setUp() throws Exception {
		// Entries are written under assets/ so that addAssetPath exposes them as
		// metrolist_1400000000 and myorders/myorders.json.
		File apk = tmp.newFile("assets.apk");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		zip.putNextEntry(new ZipEntry("assets/metrolist_1400000000"));
		zip.write("asset list".getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry("assets/myorders/myorders.json"));
		zip.write("asset orders".getBytes("UTF-8"));
		zip.close();
		assets = new AssetManager();
		assets.addAssetPath(apk.getAbsolutePath());
		// The trailing slash is needed because names are appended directly, as in dir + name.
		dir = tmp.newFolder("root").getAbsolutePath() + "/";
	}

	private void write(String name, String text) {
		TCUtil.inputStream2File(new ByteArrayInputStream(text.getBytes()), dir + name);
	}

	@Test
	public void initDefaultListCopiesTheAssetListIntoAnEmptyDir() {
		// The directory dir + "new/" does not exist beforehand, yet the copied list is expected to
		// end up there.
		assertEquals("metrolist_1400000000", TCUtil.initDefaultList(assets, "metrolist_", dir + "new/"));
		assertEquals("asset list", TCUtil.file2String(dir + "new/metrolist_1400000000"));
	}

	@Test
	public void initDefaultListReplacesAnOlderListByTheAssetOne() {
		write("metrolist_1300000000", "old list");
		// The suffix 1300000000 is below the asset's 1400000000, so the asset list replaces the
		// older file.
		assertEquals("metrolist_1400000000", TCUtil.initDefaultList(assets, "metrolist_", dir));
		assertEquals("asset list", TCUtil.file2String(dir + "metrolist_1400000000"));
	}

	@Test
	public void initDefaultListKeepsTheNewestListOfTheDir() {
		write("metrolist_1500000000", "server list");
		write("metrolist_1450000000", "older server list");
		write("temp_metrolist", "download");
		// 1500000000 beats 1450000000 and the asset's 1400000000. temp_metrolist lacks the prefix
		// and is ignored, and the asset list is not copied at all.
		assertEquals("metrolist_1500000000", TCUtil.initDefaultList(assets, "metrolist_", dir));
		assertFalse(TCUtil.isFileExist(dir + "metrolist_1400000000"));
	}

	@Test
	public void getAssetSdcardInputStreamPrefersTheFileUnderRoot() {
		String path = "myorders/myorders.json";
		// Before the write only the asset exists; afterwards, the same relative path under dir
		// takes precedence.
		assertEquals("asset orders", TCUtil.inputStream2String(TCUtil.getAssetSdcardInputStream(assets, dir, path)));
		write(path, "saved orders");
		assertEquals("saved orders", TCUtil.inputStream2String(TCUtil.getAssetSdcardInputStream(assets, dir, path)));
	}
}
