/*
 * Describes one downloadable metro data package and drives its single download task. The
 * constructor builds a TCDownloadTask whose URL is the incremental one when isDownloaded() is true
 * and the full one otherwise. It registers a done listener that checks the reported size, then
 * unzips and refreshes metro data for the loaded city. update copies newer catalog values into the
 * same object and retargets the task only while idle. getTotalSize makes the same
 * downloaded-or-not choice as the task's URL.
 */
package com.tc.cm;

import android.widget.Toast;

import com.tc.TCStatusListener;
import com.tc.download.TCDownloadData;
import com.tc.download.TCDownloadService;
import com.tc.download.TCDownloadTask;

import java.util.ArrayList;

public class CMDownloadData extends TCDownloadData{
	public int id = 0;
	public String name = "";
	public int orderIndex = 0;
	public String publishNote = "";
	public boolean mainPage = false;
	public int businessEntrance = 0;
	public String areaCode = "";
	private long filesize = 0;      //metro data file size
	
	private String fullDownload = "";
	/**
	 * Zero makes the task's initial expected size fall back to filesize.
	 */
	private long incrementalFilesize = 0;
	private String incrementalDownload = "";
	private TCDownloadTask tcDownloadTask;
	private CMDownloadService cmDownloadService;
	
	public CMDownloadData(int id, String name, int orderIndex, String publishNote, boolean mainPage, int businessEntrance, String areaCode,
						String localDataRoot, final TCDownloadService tcDownloadService, int upgradeTo, long filesize, String fullDownload, 
						long incrementalFilesize, String incrementalDownload) {
		super(localDataRoot, tcDownloadService);
		
		this.cmDownloadService = (CMDownloadService) tcDownloadService;
		this.id = id;
		this.name = name;
		this.orderIndex = orderIndex;
		this.publishNote = publishNote;
		this.mainPage = mainPage;
		this.businessEntrance = businessEntrance;
		this.areaCode = areaCode;
		
		this.filesize = filesize;
		
		this.fullDownload = fullDownload;
		this.incrementalFilesize = incrementalFilesize;
		this.incrementalDownload = incrementalDownload;
		
		// Files land in localDataRoot + "Cache/" with localDataRoot as target; expected size is
		// filesize 5000 when incrementalFilesize is 0, or 800 when incrementalFilesize is 800.
		tcDownloadTask = new TCDownloadTask(localDataRoot + "Cache/", "", localDataRoot, upgradeTo, incrementalFilesize == 0 ? filesize : incrementalFilesize) {
			
			@Override
			protected int onUpdateLatestTimeStamp() {
				// Refreshes the service's package list and always returns 0.
				cmDownloadService.updateList(null);
				return 0;
			}
			
			@Override
			protected String onDownload() {
				// Reads the fields at download time, so URLs changed by update take effect on the
				// next download.
				if(CMDownloadData.this.isDownloaded())
					return CMDownloadData.this.incrementalDownload;
				else 
					return CMDownloadData.this.fullDownload;
			}
		};
		ArrayList<TCDownloadTask> tcDownloadTasks = new ArrayList<TCDownloadTask>();
		tcDownloadTasks.add(tcDownloadTask);
		init(tcDownloadTasks, new TCDownloadTask.OnTCDownloadDoneListener() {
			@Override
			public void onTCDownloadDone(boolean isOK) {
				
				// Fails when the total size is 0, or when not an editor build and the size matches
				// neither package size; failure refreshes the list, resets the data and shows a
				// toast.
				if(getTotalSize() == 0 || !(((CMApplication)cmDownloadService.getApplication()).isEditorVersion() || getTotalSize() == CMDownloadData.this.incrementalFilesize || getTotalSize() == CMDownloadData.this.filesize)){
					cmDownloadService.updateList(null);
					resetDownloadData();
					Toast.makeText(cmDownloadService, CMDownloadData.this.name + "下载失败，请重试", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The unzip runs asynchronously; its result arrives in the callback, which picks
				// the success or failure notification.
				cmDownloadService.tcApplication.showUnzippingNotification();	
				doUnzip(new TCStatusListener() {
					@Override
					public void onTCStatus(boolean isOk, Object obj) {
						if(!isOk){
							cmDownloadService.tcApplication.showUnzipFailedNotification();
							return;
						}
						cmDownloadService.tcApplication.showUnzipSuccessNotification();
						// Metro data reloads only when none is loaded or this package is the
						// loaded city, so finishing another city leaves the current map alone.
						if(CMData.getInstance().getMetro() == null || CMDownloadData.this.id == CMData.getInstance().getMetro().metroAppId)
							CMData.getInstance().refreshMetroData();
					}
				});
			}
		});
	}

	/**
	 * Overwrites catalog fields in place; lastupdate is used only to retarget the task.
	 */
	public void update(int id, String name, int orderIndex, String publishNote, boolean mainPage, int businessEntrance, String areaCode, int lastupdate, long filesize, String fullDownload, long incrementalFilesize, String incrementalDownload){
		this.id = id;
		this.name = name;
		this.orderIndex = orderIndex;
		this.publishNote = publishNote;
		this.mainPage = mainPage;
		this.businessEntrance = businessEntrance;
		this.areaCode = areaCode;
		this.filesize = filesize;
		
		this.fullDownload = fullDownload;
		this.incrementalFilesize = incrementalFilesize;
		this.incrementalDownload = incrementalDownload;
		
		// The task moves to the new version only when lastupdate differs and no download or unzip
		// is running. Its expected size becomes the full filesize, not the incremental one.
		if(tcDownloadTask.getUpgradeTo() != lastupdate && !isDownloading() && !isUnzipping()){
			tcDownloadTask.setUpgradeTo(lastupdate);
			tcDownloadTask.setUpdateSize(filesize);
		}
	}
	
	/**
	 * The base class handles completion first; a failure adds a notification naming the app and
	 * this package.
	 */
	@Override
	public void onTCDownloadDone(boolean isOK) {
		super.onTCDownloadDone(isOK);
		if(!isOK)
			cmDownloadService.tcApplication.showANotification(R.drawable.tc_notification_failed, cmDownloadService.getString(R.string.tc_notification_download_failed, cmDownloadService.getString(R.string.cm_app_name), name));
	}
	
	public int getCurrent(){
		return tcDownloadTask.getCurrent();
	}

	public int getUpgradeTo(){
		return tcDownloadTask.getUpgradeTo();
	}

	/**
	 * The done listener compares this value with both package sizes.
	 */
	@Override
	public long getTotalSize() {
		return isDownloaded() ? incrementalFilesize : filesize;
	}
}
