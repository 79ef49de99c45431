/*
 * Sends database requests to a separate service app as Android intents and returns the service's
 * replies through a caller-supplied response interface. The constructor starts a looper thread and
 * blocks until that thread has created its Messenger, so every intent built afterwards carries a
 * reply channel. Each request method adds its own extras to the shared ones and starts the
 * service. Replies arrive later on the looper thread, where a JavaResponseHandler decodes them.
 */
package com.priberio.gamestick.databaseinterfaceservice.unity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.util.Log;

import java.util.TreeMap;

public class DatabaseInterfaceService {

	Context m_application_context;
	JavaLooperThread m_thread;
	
	/**
	 * Guards the ready flag. The constructor waits on it, and the looper thread notifies it once
	 * the Messenger exists.
	 */
	Object m_lock = new Object ();
	
	public DatabaseInterfaceService (Context application_context, IJavaDatabaseInterfaceResponse response)
	{
		m_application_context = application_context;
		
		m_response_handlers = new TreeMap <Request, ResponseDelegate> ();
		
		// The same map instance is handed to the thread, which passes it on to the handler it
		// builds.
		m_thread = new JavaLooperThread (response, m_response_handlers);
		m_thread.start ();
		
		// sync with thread
		{
			synchronized (m_lock)
			{
				// Loops instead of waiting once, so a wakeup or an interrupt re-checks the flag.
				// An interrupt is only logged, so construction returns only after the thread is
				// ready.
				while (!m_thread.Ready ())
				{
					try 
					{
						m_lock.wait ();
					}
					catch (InterruptedException e)
					{
						Log.d  ("UnityGameStick", "Interrupted exception: " + e);
					}		
				}
			}	
		}
	}
	
	
	/**
	 * Sets the extras shared by every request: the string name, the enum ordinal, the caller's
	 * package, the reply Messenger and user_data. The handler reads request_id and user_data back
	 * from the reply bundle.
	 */
	Intent CreateIntent (Request id, int user_data)
	{
		Intent intent = new Intent ("com.priberio.gamestick.databaseinterfaceservice.DATABASE_REQUEST_INTENT");
		// Names the target package explicitly, since startService needs an explicit service intent
		// on recent Android versions.
		intent.setPackage ("com.priberio.gamestick.databaseinterfaceservice");
		intent.putExtra ("request", id.RequestID ());
		intent.putExtra ("request_id", id.ordinal ());
		intent.putExtra ("application_package_name", m_application_context.getPackageName ());
		intent.putExtra ("response", m_thread.GetMessenger ());
		intent.putExtra ("user_data", user_data);
		
		return intent;
	}
	
	void DispatchDatabaseRequest (Intent intent)
	{
		// Returns at once; any reply comes later on the looper thread.
		m_application_context.startService (intent);
	}
	
	
	TreeMap <Request, ResponseDelegate> m_response_handlers;
	
	
	/**
	 * Owns the Looper that reply Messages are delivered on, so callbacks run on this thread, not
	 * on the caller's.
	 */
	public class JavaLooperThread extends Thread 
	{	
		IJavaDatabaseInterfaceResponse m_response;
		TreeMap <Request, ResponseDelegate> m_delegates;
		Messenger m_messenger;
		boolean m_ready;
		
		public JavaLooperThread (IJavaDatabaseInterfaceResponse response, TreeMap <Request, ResponseDelegate> delegates)
		{
			m_response = response;
			m_delegates = delegates;
			m_ready = false;
		}
		
		@Override
		public void run () 
		{
			Looper.prepare ();
			
			// Comes after Looper.prepare because the new Handler binds to the current thread's
			// looper. The Messenger wraps it so the remote service can post replies.
			m_messenger = new Messenger (GetHandler ());
			
			// Sets the flag under the shared lock so the waiting constructor sees it after
			// notifyAll.
			synchronized (m_lock)
			{
				m_ready = true;
				m_lock.notifyAll ();
			}

			Looper.loop ();
		}
		
		public Messenger GetMessenger ()
		{
			return m_messenger;
		}
		
		boolean Ready ()
		{
			return m_ready;
		}
	
		/**
		 * Makes a new handler bound to the calling thread's looper, so it must run on a thread
		 * that has called Looper.prepare.
		 */
		public Handler GetHandler ()
		{
			return new JavaResponseHandler (m_response, m_delegates);
		}
	}
	
	
	// LeaderBoards
	public void LeaderBoard_GetTop50 (int user_data)
	{
		Intent intent = CreateIntent (Request.LeaderBoard_GetTop50, user_data);
		DispatchDatabaseRequest (intent);
	}    
	public void LeaderBoard_GetRange (int from, int to, int user_data)
	{
		Intent intent = CreateIntent (Request.LeaderBoard_GetRange, user_data);
		// Numbers go as decimal strings, so from=1 and to=10 become "1" and "10".
		intent.putExtra ("from", String.format ("%d", from));
		intent.putExtra ("to", String.format ("%d", to));
		DispatchDatabaseRequest (intent);
	}    
	public void LeaderBoard_GetNearest (int range, boolean sort_ascending, int user_data)
	{
		Intent intent = CreateIntent (Request.LeaderBoard_GetNearest, user_data);
		intent.putExtra ("range", String.format ("%d", range));
		intent.putExtra ("sort", sort_ascending ? "asc" : "desc");
		DispatchDatabaseRequest (intent);
	}    
	public void LeaderBoard_SaveScore (int score, int user_data)
	{	
		Intent intent = CreateIntent (Request.LeaderBoard_SaveScore, user_data);
		intent.putExtra ("score", String.format ("%d", score));
		// Sends the four-letter text null, not a null value.
		intent.putExtra ("data", "null");
		DispatchDatabaseRequest (intent);
	}       
	
	// Game Save State
	public void Game_SaveState (byte [] data, int user_data)
	{
		Intent intent = CreateIntent (Request.Game_SaveState, user_data);
		
		// Hex-encodes two uppercase digits per byte, with negative bytes printed unsigned: {0x0A,
		// -1} becomes "0AFF". An empty array gives an empty string.
		StringBuilder data_string = new StringBuilder (data.length * 2);
		for (byte item: data)
		{
			data_string.append (String.format ("%02X", item));    	
		}
		intent.putExtra ("data", data_string.toString ());
		
		DispatchDatabaseRequest (intent);
	}    
	public void Game_LoadState (int user_data)
	{
		Intent intent = CreateIntent (Request.Game_LoadState, user_data);
		DispatchDatabaseRequest (intent);
	}
	
	// Achievements
	public void Achievement_GetAllAchievements (int user_data)
	{
		Intent intent = CreateIntent (Request.Achievement_GetAllAchievements, user_data);
		DispatchDatabaseRequest (intent);
	}
	public void Achievement_SetAchievementComplete (String id, int user_data)
	{
		Intent intent = CreateIntent (Request.Achievement_SetAchievementComplete, user_data);
		intent.putExtra ("achievementid", id);
		DispatchDatabaseRequest (intent);
	}
    
	// Analytics
	public void Analytics_GameEvent (String hashmap, int user_data)
	{
		Intent intent = CreateIntent (Request.Analytics_GameEvent, user_data);
		intent.putExtra ("hashmap", hashmap);
		DispatchDatabaseRequest (intent);    
	}
	public void Analytics_StartGame (String game_id, int user_data)
	{
		Intent intent = CreateIntent (Request.Analytics_StartGame, user_data);
		intent.putExtra ("gameid", game_id);
		DispatchDatabaseRequest (intent);
	}
	
	// InAppPurchases
	public void InAppPurchase_GetPurchasedItems (int user_data)
	{
		Intent intent = CreateIntent (Request.InAppPurchase_GetPurchasedItems, user_data);
		DispatchDatabaseRequest (intent);
	}
	public void InAppPurchase_GetItemsForPurchase (int user_data)
	{
		Intent intent = CreateIntent (Request.InAppPurchase_GetItemsForPurchase, user_data);
		DispatchDatabaseRequest (intent);
	}    
	public void InAppPurchase_PurchaseItem (String item_id, int user_data)
	{
		Intent intent = CreateIntent (Request.InAppPurchase_PurchaseItem, user_data);
		intent.putExtra ("itemid", item_id);
		DispatchDatabaseRequest (intent);
	}    
	public void InAppPurchase_GetPurchasedItemURL (String item_id, int user_data)
	{
		Intent intent = CreateIntent (Request.InAppPurchase_GetPurchasedItemURL, user_data);
		intent.putExtra ("itemid", item_id);
		DispatchDatabaseRequest (intent);
	}

}
