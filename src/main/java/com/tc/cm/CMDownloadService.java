/*
 * Keeps an ordered map of metro map-package records, keyed by id, in step with a "metrolist_" XML
 * file in the app's file root. reloadData parses that file: at each closing item tag it updates an
 * existing record or adds a new one, then deletes and drops records whose id is no longer listed.
 * updateList runs on a background thread: it posts the ids and current values of downloaded
 * packages to the list endpoint, and stores the reply as the new list file when its status is OK
 * and its timestamp differs. It then reloads on the main thread and notifies the listener.
 * onCreate must create the map and the date format before the first reload.
 */
package com.tc.cm;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Xml;

import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.download.TCDownloadData;
import com.tc.download.TCDownloadService;
import com.tc.net.TCNetUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CMDownloadService extends TCDownloadService {
	
	public static final String CM_LIST = "https://service.metroguide.example/restsvcs/metrolist/timestamp/";
	public static final String CM_UPDATE = "https://service.metroguide.example/restsvcs/metroguideupdate";
	public static final String CM_DOWNLOAD = "https://service.metroguide.example/restsvcs/metroguidedown";	
	
	private static final String CM_DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * Null until onCreate runs, so getFormattedDate only works after the service is created.
	 */
	private SimpleDateFormat simpleDateFormat;

	@Override
	public void onCreate() {
		super.onCreate();
		// Insertion order follows the order in which ids first appear in the list file, so later
		// iteration, including the JSON built in updateList, follows that order.
		downloadDataHashMap = new LinkedHashMap<Integer, TCDownloadData>();
		simpleDateFormat = new SimpleDateFormat(CM_DATE_FORMAT);
		reloadData();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Reloads on every start so a list file replaced since the last load is picked up before
		// the base class handles the command.
		reloadData();
		return super.onStartCommand(intent, flags, startId);
	}
	
	public String getFormattedDate(int timestamp) {
		// The timestamp is in seconds; multiplying by 1000L in long arithmetic avoids int
		// overflow. For example, 86400 gives 86,400,000 ms, one day past the epoch, which shows as
		// "1970-01-02" in a UTC zone. The result uses the device's default time zone.
		return simpleDateFormat.format(new Date(timestamp * 1000L));
	}
	
	private void reloadData() {
		// With storage unavailable nothing is read and the map keeps its previous contents.
		if (tcApplication.isStorageAvailable()) {
			// 初始化加载缺省地图包列表，并返回列表名称
			String metroListPath = CMApplication.appFileRoot + TCUtil.initDefaultList(getAssets(), "metrolist_", CMApplication.appFileRoot);
			try {
				InputStream inputStream = new FileInputStream(metroListPath);
				if (inputStream != null) {
					XmlPullParser xmlPullParser = Xml.newPullParser();
					
					///////////////////////////////////////////////////////////////////////////
					int id = 0;
					// These values are not reset between items, so an item that lacks a tag
					// inherits the value from the item before it.
					String name = null;
					int lastupdate = 0;
					String publishNote = null;
					boolean mainPage = false;
					// A non-numeric businessEntrance leaves the current value unchanged: 2 for the
					// first item, otherwise the previous item's value.
					int businessEntrance = 2;
					String areaCode = null;
					int orderIndex = 0;
					long filesize = 0;
					String fullDownload = null;
					long incrementalFilesize = 0;
					String incrementalDownload = null;
					///////////////////////////////////////////////////////////////////////////
					
					ArrayList<Integer> metroIds = new ArrayList<Integer>();
					xmlPullParser.setInput(inputStream, "UTF-8");
					// nextText leaves the parser on the element's END_TAG, so the single next() at
					// the bottom of the loop moves past it.
					while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT){
						switch (xmlPullParser.getEventType()) {
						case XmlPullParser.START_TAG:
							if ("id".equals(xmlPullParser.getName())) {
								id = Integer.parseInt(xmlPullParser.nextText());
								// Every id seen is collected so records missing from this file can
								// be pruned after parsing.
								metroIds.add(id);
							} else if ("name".equals(xmlPullParser.getName())) {
								name = xmlPullParser.nextText();
							} else if ("lastupdate".equals(xmlPullParser.getName())) {
								lastupdate = Integer.parseInt(xmlPullParser.nextText());
							} else if ("publishNote".equals(xmlPullParser.getName())) {
								publishNote = xmlPullParser.nextText();
							} else if ("mainPage".equals(xmlPullParser.getName())) {
								try{
									// Only the number 1 means true; any other number or
									// non-numeric text gives false.
									int nMainPage = Integer.parseInt(xmlPullParser.nextText());
									if(nMainPage == 1) {
										mainPage = true;
									} else {
										mainPage = false;
									}
								}catch(NumberFormatException e) {
									mainPage = false;
								}
							} else if ("businessEntrance".equals(xmlPullParser.getName())) {
								try{
									businessEntrance = Integer.parseInt(xmlPullParser.nextText());
								}catch(NumberFormatException e) {
								}
							} else if ("areaCode".equals(xmlPullParser.getName())) {
								areaCode = xmlPullParser.nextText();
							} else if ("filesize".equals(xmlPullParser.getName())) {
								try{
									filesize = Long.parseLong(xmlPullParser.nextText());
								}catch(NumberFormatException e) {
									// Logs the current item's name, or the previous item's if name
									// comes later, followed by the field name, and falls back to
									// 0.
									System.err.println(name + "filesize");
									filesize = 0;
								}
							} else if ("incrementalFilesize".equals(xmlPullParser.getName())) {
								try{
									incrementalFilesize = Long.parseLong(xmlPullParser.nextText());
								}catch(NumberFormatException e) {
									System.err.println(name + "incrementalFilesize");
									incrementalFilesize = 0;
								}
							} else if ("orderIndex".equals(xmlPullParser.getName())) {
								try{
									orderIndex = Integer.parseInt(xmlPullParser.nextText());
								}catch(NumberFormatException e) {
									System.err.println(name + "orderIndex");
									orderIndex = 0;
								}
							} else if ("fullDownload".equals(xmlPullParser.getName())) {
								fullDownload = xmlPullParser.nextText();
							} else if ("incrementalDownload".equals(xmlPullParser.getName())) {
								incrementalDownload = xmlPullParser.nextText();
							} 
							break;
						case XmlPullParser.END_TAG:
							// A record is committed only at the item end tag, using the values
							// accumulated since then. Updating in place keeps the existing record
							// object; a new record gets the directory appFileRoot + id + "/", e.g.
							// "12/" for id 12.
							if ("item".equals(xmlPullParser.getName())) {
								if (downloadDataHashMap.containsKey(id)) {
									((CMDownloadData) downloadDataHashMap.get(id)).update(id, name, orderIndex,
											publishNote, mainPage, businessEntrance, areaCode, lastupdate, filesize,
											fullDownload, incrementalFilesize, incrementalDownload);
								} else {
									downloadDataHashMap.put(id, new CMDownloadData(id, name, orderIndex, publishNote, 
											mainPage, businessEntrance, areaCode, CMApplication.appFileRoot + id + "/", 
											this, lastupdate, filesize, fullDownload, incrementalFilesize, incrementalDownload));
								}
							}
							break;
						}
						xmlPullParser.next();
					}
					inputStream.close();

					// Records whose id is absent from the file are deleted and removed through the
					// iterator, which avoids a ConcurrentModificationException during the loop.
					Iterator<Entry<Integer, TCDownloadData>> iterator = downloadDataHashMap.entrySet().iterator();
					while (iterator.hasNext()) {
						Entry<Integer, TCDownloadData> entry = iterator.next();
						if (!metroIds.contains(entry.getKey())) {
							entry.getValue().delete();
							iterator.remove();
						}
					}
				}
			} catch (FileNotFoundException e) {
				// On any failure the exception is only printed; the map keeps what was merged so
				// far, and pruning is skipped.
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void updateList(final TCStatusListener tcStatusListener) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String name_timestamp = TCUtil.initDefaultList(getAssets(), "metrolist_", CMApplication.appFileRoot);
				// The file name has the form "metrolist_<timestamp>", so the part after the
				// underscore is the local list's timestamp.
				String timestamp = name_timestamp.split("_")[1];
				name_timestamp = CMApplication.appFileRoot + name_timestamp;
	
				StringBuilder stringBuilder = new StringBuilder();
				// Builds a JSON object mapping id to getCurrent for downloaded records only. For
				// example, ids 3 and 7 with values 100 and 120 give {"3":100,"7":120}; with none
				// downloaded the result is "{}".
				stringBuilder.append('{');
				for (Entry<Integer, TCDownloadData> entry : downloadDataHashMap.entrySet()) {
					CMDownloadData cmDownloadData = (CMDownloadData) entry.getValue();
					if (cmDownloadData.isDownloaded()) {
						stringBuilder.append(String.format("\"%1$d\":%2$d,", cmDownloadData.id, cmDownloadData.getCurrent()));
					}
				}
				if (stringBuilder.length() > 1) {
					// Removes the trailing comma left by the last entry.
					stringBuilder.deleteCharAt(stringBuilder.length() - 1);
				}
				stringBuilder.append('}');
	
				Map<String, Object> parameters = new HashMap<String, Object>();
				parameters.put("metros", stringBuilder.toString());
				// The local timestamp is appended to the list URL.
				InputStream inputStream = TCNetUtil.httpPost2InputStream(CM_LIST + timestamp, parameters, false);
				if (inputStream != null) {
					String tempMetrolist = CMApplication.appFileRoot + "temp_metrolist";
					// The reply is saved to a temp file and then reopened for parsing.
					TCUtil.inputStream2File(inputStream, tempMetrolist);
					try {
						inputStream = new FileInputStream(tempMetrolist);
						if (inputStream != null) {
							XmlPullParser xmlPullParser = Xml.newPullParser();
							try{
								xmlPullParser.setInput(inputStream, "UTF-8");
								// Parsing stops at the first decisive tag. A non-OK status or an
								// unchanged timestamp discards the temp file. A new timestamp
								// replaces the old list file with the temp file, renamed to
								// "metrolist_<new>". A status tag only has an effect if it comes
								// before the timestamp tag.
								parse:
								while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT){
									switch (xmlPullParser.getEventType()) {
									case XmlPullParser.START_TAG:
										if ("status".equals(xmlPullParser.getName())) {
											String status = xmlPullParser.nextText();
											if(!"OK".equals(status)) {
												TCUtil.deleteFile(tempMetrolist);
												break parse;
											}
										} else if ("timestamp".equals(xmlPullParser.getName())) {
											String newTimeStamp = xmlPullParser.nextText();
											if(timestamp.equals(newTimeStamp)) {
												TCUtil.deleteFile(tempMetrolist);
												break parse;
											}else{
												TCUtil.deleteFile(name_timestamp);
												name_timestamp = CMApplication.appFileRoot + "metrolist_" + newTimeStamp;
												TCUtil.renameFile(tempMetrolist, name_timestamp);
												break parse;
											}
										}
										break;
									}
									xmlPullParser.next();
								}
								inputStream.close();
							}catch(XmlPullParserException e) {
								e.printStackTrace();
							}catch(IOException e) {
								e.printStackTrace();
							}
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
				// When the post returns null, no file changes, but onPostExecute still reloads and
				// reports.
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// Runs on the main thread and reloads whichever list file now exists. The listener
				// always receives true, whatever the outcome.
				reloadData();
				if(tcStatusListener != null)
					tcStatusListener.onTCStatus(true, null);
			}
		}.execute();
	}
}
