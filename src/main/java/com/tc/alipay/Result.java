/*
 * Turns a raw Alipay answer into one of three words by reading the resultStatus field from its
 * semicolon-separated key={value} parts.
 */
package com.tc.alipay;

/**
 * An Alipay answer ("resultStatus={9000};memo={...};result={...}") read as one word: "success"
 * (9000), "cancel" (6001, the user backed out) or "fail" (anything else, or no answer).
 */
public class Result {

	private String result;

	public Result(String raw) {
		String status = getValue(raw, "resultStatus");
		if ("9000".equals(status)) {
			result = "success";
		} else if ("6001".equals(status)) {
			result = "cancel";
		} else {
			result = "fail";
		}
	}

	public String getResult() {
		return result;
	}

	private static String getValue(String raw, String key) {
		if (raw != null) {
			for (String part : raw.split(";")) {
				// For "resultStatus={9000}", the key is 12 characters long, so substring(14, 18)
				// strips "resultStatus={" and "}" and leaves "9000". With no matching part, the
				// method returns null, which the constructor reads as "fail".
				if (part.startsWith(key + "={") && part.endsWith("}")) {
					return part.substring(key.length() + 2, part.length() - 1);
				}
			}
		}
		return null;
	}
}
