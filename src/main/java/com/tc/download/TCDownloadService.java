/*
 * The only state is the public map, which callers fill and read by id directly.
 */
package com.tc.download;

import com.tc.TCService;

import java.util.HashMap;

/** A service keeping downloadable data by id. */
public class TCDownloadService extends TCService {

	public HashMap<Integer, TCDownloadData> downloadDataHashMap = new HashMap<Integer, TCDownloadData>();
}
