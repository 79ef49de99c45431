/*
 * Fetches a URL on a new thread for each call and saves its body in a subfolder of the app's files
 * dir, under the last segment of the URL's path. DownloadPackage and DownloadResource only choose
 * the subfolder. Each download reports through the IDownloadResponse given to the constructor, on
 * the download thread: zero or more progress calls, then DownloadSuccess, or DownloadFailed if an
 * IOException occurs.
 */
package com.priberio.gamestick.downloadservice;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a URL (http, https or file) on a thread of its own into the folder "packages" or
 * "resources" under the context's files dir, and reports progress, success or failure.
 */
public class DownloadService{
	
	public interface IDownloadResponse{
		public void DownloadFailed(String url, String error);
		public void DownloadProgress(String url, int progress);
		public void DownloadSuccess(String url, String outputPath);
	}
	
	private File filesDir;
	private IDownloadResponse response;
	
	public DownloadService(Context context, IDownloadResponse response){
		filesDir = context.getFilesDir();
		this.response = response;
	}
	
	public void DownloadPackage(String packagePath){
		download(packagePath, "packages");
	}
	
	public void DownloadResource(String resourcePath){
		download(resourcePath, "resources");
	}
	
	private void download(String url, String folder){
		new Thread(() -> {
			File output;
			try{
				URLConnection connection = new URL(url).openConnection();
				String path = connection.getURL().getPath();
				File dir = new File(filesDir, folder);
				dir.mkdirs();
				// The name is the text after the path's last '/'. For example, "/files/level.pak"
				// gives "level.pak".
				output = new File(dir, path.substring(path.lastIndexOf('/') + 1));
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(output)){
					// The length is -1 when the server does not say it; then no progress is reported.
					long length = connection.getContentLengthLong();
					long done = 0;
					int percent = 0;
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; ){
						out.write(buffer, 0, n);
						done += n;
						// Progress is sent only when the whole-number percentage rises. For
						// example, with 20000 bytes and full 8192-byte reads, it reports 40, then
						// 81, then 100. Math.min keeps the value at most 100 if more bytes arrive
						// than were announced.
						if (length > 0 && done * 100 / length > percent){
							percent = (int) Math.min(100, done * 100 / length);
							response.DownloadProgress(url, percent);
						}
					}
				}
			}
			catch (IOException e){
				response.DownloadFailed(url, e.toString());
				return;
			}
			// This runs only after the try-with-resources has closed both streams, so the file is
			// complete. output is always set here, because the catch returns.
			response.DownloadSuccess(url, output.getAbsolutePath());
		}).start();
	}
}
