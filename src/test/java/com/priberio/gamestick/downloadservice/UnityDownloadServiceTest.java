/*
 * Tests UnityDownloadService against a real HTTP server on the loopback address. A path ending in
 * .pak gets 20000 fixed bytes with their length; any other path gets 404 with no body. Each test
 * starts a download, then reads the Unity message queue, which the download thread fills. next()
 * waits up to 10 s for each message and fails the test if none comes. The last test turns Unity
 * callbacks off and waits for the result in Robolectric's log under the tag GameStick instead.
 */
package com.priberio.gamestick.downloadservice;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityDownloadServiceTest{
	
	static final byte[] BYTES = new byte[20000];
	
	HttpServer server;
	String base;
	UnityDownloadService service;
	
	@Before
	public void setUp() throws Exception{
		// The fixed seed gives the same bytes on every run. 20000 bytes is more than one 8192-byte
		// read, so several progress steps occur.
		new java.util.Random(7).nextBytes(BYTES);
		// Port 0 lets the system choose a free port, which is read back for base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().endsWith(".pak");
			// A length of -1 tells HttpServer there is no body. A 404 makes the connection's
			// getInputStream throw FileNotFoundException, which missingFileFails expects.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? BYTES.length : -1);
			try (OutputStream out = exchange.getResponseBody()){
				if (found)
					out.write(BYTES);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
		UnityPlayer.messages.clear();
		service = new UnityDownloadService(RuntimeEnvironment.getApplication());
		service.SetUnityResponseHandler("GameStickManager");
	}
	
	@After
	public void tearDown(){
		server.stop(0);
	}
	
	static String next() throws InterruptedException{
		String message = UnityPlayer.messages.poll(10, TimeUnit.SECONDS);
		assertNotNull("no answer reached Unity", message);
		return message;
	}
	
	/** Progress up to ",100", then the path of a file in the folder whose bytes are the served ones. */
	void assertDownloaded(String url, String folder) throws Exception{
		String message;
		String progress = null;
		while ((message = next()).startsWith("GameStickManager OnDownloadProgress ")){
			progress = message;
		}
		// Only the last progress message is kept, and it must be 100.
		assertEquals("GameStickManager OnDownloadProgress " + url + ",100", progress);
		String prefix = "GameStickManager OnDownloadSuccess ";
		assertTrue(message, message.startsWith(prefix));
		File file = new File(message.substring(prefix.length()));
		// The file is named after the last segment of the URL's path, in the folder that the
		// download method chose.
		assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), folder + "/level.pak"), file);
		assertArrayEquals(BYTES, Files.readAllBytes(file.toPath()));
	}
	
	@Test
	public void downloadPackage() throws Exception{
		service.DownloadPackage(base + "level.pak");
		assertDownloaded(base + "level.pak", "packages");
	}
	
	@Test
	public void downloadResource() throws Exception{
		service.DownloadResource(base + "level.pak");
		assertDownloaded(base + "level.pak", "resources");
	}
	
	@Test
	public void missingFileFails() throws Exception{
		service.DownloadResource(base + "missing.png");
		String message = next();
		assertTrue(message, message.startsWith("GameStickManager OnDownloadFailed java.io.FileNotFoundException"));
		// Checks that the failure is the only message: nothing else arrives within 500 ms.
		assertNull(UnityPlayer.messages.poll(500, TimeUnit.MILLISECONDS));
	}
	
	@Test
	public void disabledCallbacksOnlyLog() throws Exception{
		service.disableUnityCallbacks();
		service.DownloadPackage(base + "level.pak");
		long end = System.currentTimeMillis() + 10000;
		// Polls the log every 50 ms until the success line appears, failing after 10 s.
		while (ShadowLog.getLogsForTag("GameStick").stream().noneMatch(log -> log.msg.contains("OnDownloadSuccess"))){
			assertTrue("download did not finish", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		assertTrue(UnityPlayer.messages.isEmpty());
	}
}
