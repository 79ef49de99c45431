/*
 * Turns download callbacks into messages sent by method name to a named Unity game object, or into
 * debug log lines when Unity forwarding is switched off.
 */
package com.priberio.gamestick.downloadservice;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class DownloadResponseHandler implements DownloadService.IDownloadResponse {
	
	public String gameObjectName;
	public Boolean useUnity = true;
	
	private void SendResponseToUnity(String methodName, String response){
		if (useUnity)
			UnityPlayer.UnitySendMessage(gameObjectName, methodName, response);
		else
			Log.d("GameStick","methodName : "+methodName+", response : "+ response);
	}
	
	@Override
	public void DownloadFailed(String url, String error) {
		SendResponseToUnity("OnDownloadFailed", error);
	}

	@Override
	public void DownloadProgress(String url, int progress) {
		// The URL and percentage are joined into one comma-separated string, e.g. url "a/b" at 40
		// gives "a/b,40"; failure and success pass only the error or output path.
		SendResponseToUnity("OnDownloadProgress", url + "," + Integer.toString(progress));
	}

	@Override
	public void DownloadSuccess(String url, String outputPath) {
		SendResponseToUnity("OnDownloadSuccess", outputPath);
	}

}
