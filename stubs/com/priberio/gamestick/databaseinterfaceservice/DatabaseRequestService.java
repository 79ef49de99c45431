/*
 * Stand-in for the console's database service, a separate app with an online backend that also does the
 * billing. It is not part of the plugin's jar. It keeps its state in memory, writes each answer as one line
 * of JSON to a file in its cache dir and replies through the request's Messenger. Billing answers unpaid:
 * only a test's own call to SetItemPaid marks an item paid.
 */
package com.priberio.gamestick.databaseinterfaceservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DatabaseRequestService extends Service
{
	List <Integer> m_scores = new ArrayList <Integer> ();
	int m_last_score;
	String m_state;
	Set <String> m_achievements = new LinkedHashSet <String> ();
	List <String> m_events = new ArrayList <String> ();
	Map <String, String> m_catalogue = new LinkedHashMap <String, String> ();
	Set <String> m_paid = new LinkedHashSet <String> ();
	Set <String> m_purchased = new LinkedHashSet <String> ();

	public void AddItemForPurchase (String item_id, String url)
	{
		m_catalogue.put (item_id, url);
	}

	public void SetItemPaid (String item_id)
	{
		m_paid.add (item_id);
	}

	@Override
	public IBinder onBind (Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int start_id)
	{
		Bundle b = new Bundle ();
		b.putInt ("request_id", intent.getIntExtra ("request_id", 0));
		b.putInt ("user_data", intent.getIntExtra ("user_data", 0));
		try
		{
			Object answer = Answer (intent);
			if (answer instanceof String)
			{
				b.putInt ("id", 2);
				b.putString ("error_code", (String) answer);
				b.putString ("extra", intent.getStringExtra ("request"));
			}
			else
			{
				File file = File.createTempFile ("answer", ".json", getCacheDir ());
				try (FileWriter writer = new FileWriter (file))
				{
					writer.write (answer + "\n");
				}
				b.putInt ("id", 1);
				b.putString ("destination", file.getPath ());
			}
			Message message = Message.obtain ();
			message.setData (b);
			((Messenger) intent.getParcelableExtra ("response")).send (message);
		}
		catch (Exception e)
		{
			throw new RuntimeException (e);
		}
		return START_NOT_STICKY;
	}

	/** The answer's JSON, or the error code as a String. */
	Object Answer (Intent intent) throws Exception
	{
		String item_id = intent.getStringExtra ("itemid");
		switch (intent.getStringExtra ("request"))
		{
		case "leaderboard_savescore":
			m_last_score = Integer.valueOf (intent.getStringExtra ("score"));
			m_scores.add (m_last_score);
			Collections.sort (m_scores, Collections.reverseOrder ());
			return Entry (Rank (), m_last_score);
		case "leaderboard_gettop50":
			return new JSONArray (Entries (1, 50));
		case "leaderboard_getrange":
			return new JSONArray (Entries (Integer.parseInt (intent.getStringExtra ("from")), Integer.parseInt (intent.getStringExtra ("to"))));
		case "leaderboard_getnearest":
			int range = Integer.parseInt (intent.getStringExtra ("range"));
			List <JSONObject> nearest = Entries (Rank () - range, Rank () + range);
			if (intent.getStringExtra ("sort").equals ("asc"))
			{
				Collections.reverse (nearest);
			}
			return new JSONArray (nearest);
		case "game_savestate":
			m_state = intent.getStringExtra ("data");
			// and answers as game_loadstate does
		case "game_loadstate":
			return m_state == null ? "no_saved_state" : new JSONObject ().put ("data", m_state);
		case "achievement_setachievementcomplete":
			m_achievements.add (intent.getStringExtra ("achievementid"));
			return Achievement (intent.getStringExtra ("achievementid"));
		case "achievement_getallachievements":
			JSONArray achievements = new JSONArray ();
			for (String id: m_achievements)
			{
				achievements.put (Achievement (id));
			}
			return achievements;
		case "analytic_gameevent":
			m_events.add (intent.getStringExtra ("hashmap"));
			return new JSONObject ().put ("events", m_events.size ());
		case "analytic_startgame":
			return new JSONObject ().put ("gameid", intent.getStringExtra ("gameid"));
		case "inapppurchase_getitemsforpurchase":
			return Items (m_catalogue.keySet ());
		case "inapppurchase_purchaseitem":
			if (!m_paid.contains (item_id))
			{
				return "unpaid";
			}
			m_purchased.add (item_id);
			return new JSONObject ().put ("itemid", item_id);
		case "inapppurchase_getpurchaseditems":
			return Items (m_purchased);
		case "inapppurchase_getpurchaseditemurl":
			if (!m_purchased.contains (item_id))
			{
				return "not_purchased";
			}
			return new JSONObject ().put ("itemid", item_id).put ("url", m_catalogue.get (item_id));
		default:
			return "unknown_request";
		}
	}

	/** The last saved score's rank: 1 plus the number of higher scores. */
	int Rank ()
	{
		int rank = 1;
		for (int score: m_scores)
		{
			rank += score > m_last_score ? 1 : 0;
		}
		return rank;
	}

	/** Ranks from..to, both included, highest score first. */
	List <JSONObject> Entries (int from, int to) throws Exception
	{
		List <JSONObject> entries = new ArrayList <JSONObject> ();
		for (int rank = Math.max (1, from); rank <= Math.min (to, m_scores.size ()); rank++)
		{
			entries.add (Entry (rank, m_scores.get (rank - 1)));
		}
		return entries;
	}

	static JSONObject Entry (int rank, int score) throws Exception
	{
		return new JSONObject ().put ("rank", rank).put ("score", score);
	}

	static JSONObject Achievement (String id) throws Exception
	{
		return new JSONObject ().put ("id", id).put ("complete", true);
	}

	static JSONArray Items (Set <String> item_ids) throws Exception
	{
		JSONArray items = new JSONArray ();
		for (String id: item_ids)
		{
			items.put (new JSONObject ().put ("itemid", id));
		}
		return items;
	}
}
