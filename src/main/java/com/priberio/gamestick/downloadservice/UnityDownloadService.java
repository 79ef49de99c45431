/*
 * Wraps a DownloadService for calls from Unity and wires it at construction to one
 * DownloadResponseHandler, whose target object name and Unity switch are set here; download
 * requests pass straight through.
 */
package com.priberio.gamestick.downloadservice;

import android.content.Context;

public class UnityDownloadService{
	
	private DownloadService downloadService;
	private DownloadResponseHandler downloadResponseHandler;
	
	public UnityDownloadService(Context context){
		downloadResponseHandler = new DownloadResponseHandler();
		downloadService = new DownloadService(context, downloadResponseHandler);	
	}

	public void SetUnityResponseHandler (String gameObjectName){
		downloadResponseHandler.gameObjectName = gameObjectName;
	}
	
	/**
	 * Once cleared, callbacks only reach the debug log, since nothing here sets the flag back.
	 */
	public void disableUnityCallbacks(){
		downloadResponseHandler.useUnity = false;
	}
	
	public void DownloadPackage(String packagePath){
		downloadService.DownloadPackage(packagePath);
	}
	
	public void DownloadResource(String resourcePath){
		downloadService.DownloadResource(resourcePath);
	}
}
