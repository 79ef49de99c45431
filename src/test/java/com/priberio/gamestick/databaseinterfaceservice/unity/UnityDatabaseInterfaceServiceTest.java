/*
 * Checks each database call of UnityDatabaseInterfaceService end to end: the intent extras it
 * builds and the exact message Unity receives once the DatabaseRequestService answers. Every test
 * repeats one cycle: call the plugin, optionally read the queued intent with Extra, then call
 * Answer to deliver it and read the reply. A request must be answered before the next one is made.
 * SetUp clears the shared UnityPlayer queue and builds a fresh service with one catalogue item, so
 * scores, state, achievements and purchases start empty in every test. JavaCaller runs the same
 * path through DatabaseInterfaceService, with a Java callback in place of Unity messages.
 */
package com.priberio.gamestick.databaseinterfaceservice.unity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.example.stest.UnityHostExample;
import com.priberio.gamestick.databaseinterfaceservice.DatabaseRequestService;
import com.unity3d.player.UnityPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith (RobolectricTestRunner.class)
public class UnityDatabaseInterfaceServiceTest
{
	Application m_application;
	DatabaseRequestService m_service;
	UnityDatabaseInterfaceService m_unity;

	@Before
	public void SetUp ()
	{
		UnityPlayer.messages.clear ();
		m_application = RuntimeEnvironment.getApplication ();
		m_service = Robolectric.setupService (DatabaseRequestService.class);
		m_service.AddItemForPurchase ("extra_level", "file:///levels/extra_level.pak");
		m_unity = new UnityDatabaseInterfaceService (m_application);
		m_unity.SetUnityResponseHandler ("GameStickManager");
	}

	/** What Unity receives for the request just made, less the game object's name. */
	String Answer () throws InterruptedException
	{
		// Strips the "GameStickManager " prefix that SetUp's handler name puts on every message.
		return UnityHostExample.Answer (m_service).replaceFirst ("^GameStickManager ", "");
	}

	/** An extra of the request just made, before the service gets it. */
	String Extra (String name)
	{
		// peek leaves the intent queued for Answer, so Extra must be called before Answer.
		return shadowOf (m_application).peekNextStartedService ().getStringExtra (name);
	}

	// Saves each score with user data 0 and discards the reply, so that the service's list holds
	// these scores.
	void SaveScores (int... scores) throws InterruptedException
	{
		for (int score: scores)
		{
			m_unity.LeaderBoard_SaveScore (score, 0);
			Answer ();
		}
	}

	@Test
	public void LeaderBoard_SaveScore () throws Exception
	{
		SaveScores (800);
		m_unity.LeaderBoard_SaveScore (1200, 1);
		assertEquals ("null", Extra ("data"));
		// The score travels as a string extra.
		assertEquals ("1200", Extra ("score"));
		// Rank 1 is expected because the service ranks a score as 1 plus the number of higher
		// scores, and only 800 was saved before.
		assertEquals ("LeaderBoard_SaveScoreSuccess {\"rank\":1,\"score\":1200}", Answer ());
	}

	@Test
	public void LeaderBoard_GetTop50 () throws Exception
	{
		SaveScores (100, 300, 200);
		m_unity.LeaderBoard_GetTop50 (1);
		// The scores come back highest first, whatever order they were saved in.
		assertEquals ("LeaderBoard_GetTop50Success [{\"rank\":1,\"score\":300},{\"rank\":2,\"score\":200},{\"rank\":3,\"score\":100}]", Answer ());
	}

	@Test
	public void LeaderBoard_GetRange () throws Exception
	{
		SaveScores (100, 300, 200);
		m_unity.LeaderBoard_GetRange (-5, 2, 1);
		// The plugin passes "from" through unchanged. The service clamps -5 up to rank 1, so ranks
		// 1 to 2 come back.
		assertEquals ("-5", Extra ("from"));
		assertEquals ("LeaderBoard_GetRangeSuccess [{\"rank\":1,\"score\":300},{\"rank\":2,\"score\":200}]", Answer ());
	}

	@Test
	public void LeaderBoard_GetNearest () throws Exception
	{
		SaveScores (700, 100, 600, 200, 500, 400, 300);
		m_unity.LeaderBoard_GetNearest (2, true, 1);
		// The last saved score, 300, has rank 5, so range 2 spans ranks 3 to 7. The list comes
		// back reversed (lowest score first), so true must arrive as sort "asc", the only value
		// for which the service reverses it.
		assertEquals ("LeaderBoard_GetNearestSuccess [{\"rank\":7,\"score\":100},{\"rank\":6,\"score\":200},{\"rank\":5,\"score\":300},{\"rank\":4,\"score\":400},{\"rank\":3,\"score\":500}]", Answer ());
		m_unity.LeaderBoard_GetNearest (2, false, 2);
		assertEquals ("LeaderBoard_GetNearestSuccess [{\"rank\":3,\"score\":500},{\"rank\":4,\"score\":400},{\"rank\":5,\"score\":300},{\"rank\":6,\"score\":200},{\"rank\":7,\"score\":100}]", Answer ());
	}

	@Test
	public void Game_SaveState () throws Exception
	{
		m_unity.Game_SaveState (new byte [] {0x0A, (byte) 0xFF}, 1);
		// The bytes are sent as uppercase hex, two digits each: 0x0A, 0xFF gives "0AFF". An empty
		// array gives "".
		assertEquals ("Game_SaveStateSuccess {\"data\":\"0AFF\"}", Answer ());
		m_unity.Game_SaveState (new byte [0], 2);
		assertEquals ("Game_SaveStateSuccess {\"data\":\"\"}", Answer ());
	}

	@Test
	public void Game_LoadState () throws Exception
	{
		m_unity.Game_LoadState (1);
		// A failure arrives as "OnDatabaseFailed <request>,<error code>". Loading before any save
		// gives no_saved_state.
		assertEquals ("OnDatabaseFailed Game_LoadState,no_saved_state", Answer ());
		m_unity.Game_SaveState (new byte [] {0x01}, 2);
		Answer ();
		m_unity.Game_LoadState (3);
		assertEquals ("Game_LoadStateSuccess {\"data\":\"01\"}", Answer ());
	}

	@Test
	public void Achievements () throws Exception
	{
		m_unity.Achievement_SetAchievementComplete ("first_win", 1);
		assertEquals ("Achievement_SetAchievementCompleteSuccess {\"id\":\"first_win\",\"complete\":true}", Answer ());
		m_unity.Achievement_SetAchievementComplete ("all_levels", 2);
		Answer ();
		m_unity.Achievement_GetAllAchievements (3);
		// Achievements are listed in the order they were first set.
		assertEquals ("Achievement_GetAllAchievementsSuccess [{\"id\":\"first_win\",\"complete\":true},{\"id\":\"all_levels\",\"complete\":true}]", Answer ());
	}

	@Test
	public void Analytics_GameEvent () throws Exception
	{
		m_unity.Analytics_GameEvent ("{\"level\":\"3\"}", 1);
		// The JSON text reaches the service unchanged as the "hashmap" extra. The count is 1
		// because each test gets a fresh service.
		assertEquals ("{\"level\":\"3\"}", Extra ("hashmap"));
		assertEquals ("Analytics_GameEventSuccess {\"events\":1}", Answer ());
	}

	@Test
	public void Analytics_StartGame () throws Exception
	{
		m_unity.Analytics_StartGame ("space_race", 5);
		assertEquals ("Analytics_StartGameSuccess {\"gameid\":\"space_race\"}", Answer ());
	}

	@Test
	public void InAppPurchase () throws Exception
	{
		m_unity.InAppPurchase_GetItemsForPurchase (1);
		assertEquals ("InAppPurchase_GetItemsForPurchaseSuccess [{\"itemid\":\"extra_level\"}]", Answer ());
		m_unity.InAppPurchase_PurchaseItem ("extra_level", 2);
		// The service answers unpaid until SetItemPaid is called. The failed purchase leaves the
		// purchased list empty, and the URL request then fails with not_purchased.
		assertEquals ("OnDatabaseFailed InAppPurchase_PurchaseItem,unpaid", Answer ());
		m_unity.InAppPurchase_GetPurchasedItems (3);
		assertEquals ("InAppPurchase_GetPurchasedItemsSuccess []", Answer ());
		m_unity.InAppPurchase_GetPurchasedItemURL ("extra_level", 4);
		assertEquals ("OnDatabaseFailed InAppPurchase_GetPurchasedItemURL,not_purchased", Answer ());

		m_service.SetItemPaid ("extra_level");
		m_unity.InAppPurchase_PurchaseItem ("extra_level", 5);
		assertEquals ("InAppPurchase_PurchaseItemSuccess {\"itemid\":\"extra_level\"}", Answer ());
		m_unity.InAppPurchase_GetPurchasedItems (6);
		assertEquals ("InAppPurchase_GetPurchasedItemsSuccess [{\"itemid\":\"extra_level\"}]", Answer ());
		m_unity.InAppPurchase_GetPurchasedItemURL ("extra_level", 7);
		// org.json escapes each '/' in the URL as a backslash followed by '/'.
		assertEquals ("InAppPurchase_GetPurchasedItemURLSuccess {\"itemid\":\"extra_level\",\"url\":\"file:\\/\\/\\/levels\\/extra_level.pak\"}", Answer ());
	}

	@Test
	public void JavaCaller () throws Exception
	{
		BlockingQueue <String> answers = new LinkedBlockingQueue <String> ();
		DatabaseInterfaceService service = new DatabaseInterfaceService (m_application, new IJavaDatabaseInterfaceResponse ()
		{
			public void DatabaseRequestSuccess (Bundle response_data, int user_data)
			{
				// On success, request_id indexes Request.values() and destination is the path of
				// the file that holds the answer's JSON.
				answers.add (Request.values () [response_data.getInt ("request_id")] + " " + user_data + " " + response_data.getString ("destination"));
			}

			public void DatabaseRequestFailed (Request request, String error_code, String info_string, int user_data)
			{
				answers.add (request + " " + user_data + " " + error_code);
			}
		});

		service.Game_LoadState (7);
		// The intent is delivered by hand, as in Answer, and the reply goes to the callback's
		// queue instead of UnityPlayer.
		m_service.onStartCommand (shadowOf (m_application).getNextStartedService (), 0, 0);
		assertEquals ("Game_LoadState 7 no_saved_state", answers.poll (10, TimeUnit.SECONDS));

		service.Achievement_SetAchievementComplete ("first_win", 8);
		m_service.onStartCommand (shadowOf (m_application).getNextStartedService (), 0, 0);
		// The answer reads "<request> <user data> <path>". The split limit of 3 keeps the path in
		// one piece.
		String [] answer = answers.poll (10, TimeUnit.SECONDS).split (" ", 3);
		assertEquals ("Achievement_SetAchievementComplete 8", answer [0] + " " + answer [1]);
		// The service writes each answer as its JSON plus a newline to a temp file in its cache
		// dir.
		assertEquals ("{\"id\":\"first_win\",\"complete\":true}\n", new String (Files.readAllBytes (Paths.get (answer [2]))));
	}
}
