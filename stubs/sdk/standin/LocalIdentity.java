/*
 * Reads the identity file afresh on each call; any exception, including a parse error, yields
 * null.
 */
package standin;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

/**
 * Stands in for the accounts behind the outside sign-in services: the local test identity in
 * stubs/identity.properties (read relative to the working directory, the project root), which
 * the WeChat and Weibo stand-ins sign in.
 */
public final class LocalIdentity {

	public static final String FILE = "stubs/identity.properties";

	private LocalIdentity() {
	}

	/** The identity's keys (uid, openid, unionid, nickname), or null when the file can't be read. */
	public static Properties read() {
		try {
			Reader reader = new InputStreamReader(new FileInputStream(FILE), "UTF-8");
			try {
				Properties properties = new Properties();
				properties.load(reader);
				return properties;
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
