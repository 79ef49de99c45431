/*
 * Runs every database call a game would make once, in order, against the in-memory database
 * service, then downloads a local file. It only prints what Unity receives and asserts nothing.
 * Each plugin call only records a started-service intent under Robolectric. Answer must then hand
 * that intent to the service before the next call, so that every reply follows its own request.
 */
package com.example.stest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.priberio.gamestick.databaseinterfaceservice.DatabaseRequestService;
import com.priberio.gamestick.databaseinterfaceservice.unity.UnityDatabaseInterfaceService;
import com.priberio.gamestick.downloadservice.UnityDownloadService;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does Unity's part as a game would, under Robolectric, with the stand-ins for Unity and for the
 * console's database service; what Unity receives prints in order. Run: mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith (RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void Run () throws Exception
	{
		Application application = RuntimeEnvironment.getApplication ();
		DatabaseRequestService service = Robolectric.setupService (DatabaseRequestService.class);
		// The catalogue item lets GetItemsForPurchase list it. PurchaseItem still answers unpaid,
		// since SetItemPaid is never called here.
		service.AddItemForPurchase ("extra_level", "file:///levels/extra_level.pak");

		UnityDatabaseInterfaceService database = new UnityDatabaseInterfaceService (application);
		UnityDownloadService downloads = new UnityDownloadService (application);
		// Every message to Unity starts with this game object's name.
		database.SetUnityResponseHandler ("GameStickManager");
		downloads.SetUnityResponseHandler ("GameStickManager");

		database.LeaderBoard_SaveScore (1200, 1);
		Answer (service);
		database.LeaderBoard_SaveScore (800, 2);
		Answer (service);
		database.LeaderBoard_GetTop50 (3);
		Answer (service);
		database.Game_SaveState ("level 3".getBytes (), 4);
		Answer (service);
		database.Game_LoadState (5);
		Answer (service);
		database.Achievement_SetAchievementComplete ("first_win", 6);
		Answer (service);
		database.Achievement_GetAllAchievements (7);
		Answer (service);
		database.Analytics_GameEvent ("{\"level\":\"3\"}", 8);
		Answer (service);
		database.InAppPurchase_GetItemsForPurchase (9);
		Answer (service);
		database.InAppPurchase_PurchaseItem ("extra_level", 10);
		Answer (service);

		File intro = new File (application.getCacheDir (), "intro.txt");
		Files.write (intro.toPath (), "Welcome".getBytes ());
		// The file URI points into the cache dir, so the download needs no server.
		downloads.DownloadResource (intro.toURI ().toString ());
		// Progress comes first, then OnDownloadSuccess or OnDownloadFailed.
		while (UnityPlayer.messages.poll (10, TimeUnit.SECONDS).contains (" OnDownloadProgress "))
		{
		}
	}

	/** Hands the request that the plugin started to the console's service and waits for what Unity receives. */
	public static String Answer (DatabaseRequestService service) throws InterruptedException
	{
		// getNextStartedService takes the oldest recorded intent off Robolectric's queue, so each
		// request is answered exactly once. The poll returns null if no message arrives within 10
		// s.
		service.onStartCommand (shadowOf (RuntimeEnvironment.getApplication ()).getNextStartedService (), 0, 0);
		return UnityPlayer.messages.poll (10, TimeUnit.SECONDS);
	}
}
