/*
 * Bridges the request service to Unity. Request methods forward to a DatabaseInterfaceService, and
 * each reply becomes a UnitySendMessage call on a named game object. SetUnityResponseHandler must
 * run before replies arrive, because both callbacks address that object by name. A success sends
 * the first line of the file named by the reply's destination. A failure sends the request name
 * and the error code.
 */
package com.priberio.gamestick.databaseinterfaceservice.unity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class UnityDatabaseInterfaceService implements IJavaDatabaseInterfaceResponse
{

	private DatabaseInterfaceService databaseInterfaceService;

	public UnityDatabaseInterfaceService (Context context)
	{
	        // Passes itself as the callback; this blocks until the reply thread is ready.
	        databaseInterfaceService = new DatabaseInterfaceService (context, this);
	}

	/**
	 * Static, so one target object is shared by all instances, and the last call to
	 * SetUnityResponseHandler sets it.
	 */
	private static String gameObjectName;

	public void SetUnityResponseHandler (String unityGameObjectName)
	{
		gameObjectName = unityGameObjectName;
	}

	/**
	 * Reads only the first line of the file. On an I/O error the result stays empty, and an empty
	 * file yields null from readLine, which is returned as is.
	 */
	String readJson (String destination)
	{
		String s = "";
		BufferedReader json_file = null;
		
		try
		{
			json_file = new BufferedReader (new FileReader (destination));
			s = json_file.readLine ();
		}
		catch (IOException e)
		{
			Log.d ("UnityGameStick", "File IO Error: exception = " + e.toString ());
		}
		finally
		{
			if (json_file != null)
			{
				try
				{
					json_file.close ();
				}
				catch (IOException e)
				{
					Log.d ("UnityGameStick", "json_file.close (): File IO Error: exception = " + e.toString ());
				}
			}
		}

		Log.d ("GameStick", String.valueOf (s));
		Log.d ("GameStick", String.valueOf (gameObjectName));
		
		return s;
	}
	
	public void	DatabaseRequestFailed (Request request, String error_code, String info_string, int user_data)
	{
		// Unity's OnDatabaseFailed gets the enum name, a comma and the error code; info_string and
		// user_data are not sent.
		UnityPlayer.UnitySendMessage (gameObjectName, "OnDatabaseFailed", request.name () + "," + error_code);
		
	}
		
	public void	DatabaseRequestSuccess (Bundle response_data, int user_data)
	{
		String s = readJson (response_data.getString ("destination"));
		// The Unity method name is the enum name plus Success, e.g. Game_LoadState becomes
		// Game_LoadStateSuccess, so the game object needs one method per request kind.
		Request request = Request.values()[response_data.getInt ("request_id")];
		UnityPlayer.UnitySendMessage (gameObjectName, request.name () + "Success", s);		
	}
	
	// LeaderBoards
	public void LeaderBoard_GetTop50 (int user_data)
	{
		// This and the wrappers below forward unchanged; neither callback passes user_data on to
		// Unity.
		databaseInterfaceService.LeaderBoard_GetTop50 (user_data);
	}    
	public void LeaderBoard_GetRange (int from, int to, int user_data)
	{
		databaseInterfaceService.LeaderBoard_GetRange (from, to, user_data);
	}    
	public void LeaderBoard_GetNearest (int range, boolean sort_ascending, int user_data)
	{
		databaseInterfaceService.LeaderBoard_GetNearest (range, sort_ascending, user_data);
	}    
	public void LeaderBoard_SaveScore (int score, int user_data)
	{	
		databaseInterfaceService.LeaderBoard_SaveScore (score, user_data);
	}       
	
	// Game Save State
	public void Game_SaveState (byte [] data, int user_data)
	{
		databaseInterfaceService.Game_SaveState (data, user_data);
	}    
	public void Game_LoadState (int user_data)
	{
		databaseInterfaceService.Game_LoadState (user_data);
	}
	
	// Achievements
	public void Achievement_GetAllAchievements (int user_data)
	{
		databaseInterfaceService.Achievement_GetAllAchievements (user_data);
	}
	public void Achievement_SetAchievementComplete (String id, int user_data)
	{
		databaseInterfaceService.Achievement_SetAchievementComplete (id, user_data);
	}
    
	// Analytics
	public void Analytics_GameEvent (String hashmap, int user_data)
	{
		databaseInterfaceService.Analytics_GameEvent (hashmap, user_data);    
	}
	public void Analytics_StartGame (String game_id, int user_data)
	{
		databaseInterfaceService.Analytics_StartGame (game_id, user_data);
	}
	
	
	// InAppPurchases
	public void InAppPurchase_GetPurchasedItems (int user_data)
	{
		databaseInterfaceService.InAppPurchase_GetPurchasedItems (user_data);
	}
	public void InAppPurchase_GetItemsForPurchase (int user_data)
	{
		databaseInterfaceService.InAppPurchase_GetItemsForPurchase (user_data);
	}    
	public void InAppPurchase_PurchaseItem (String item_id, int user_data)
	{
		databaseInterfaceService.InAppPurchase_PurchaseItem (item_id, user_data);
	}    
	public void InAppPurchase_GetPurchasedItemURL (String item_id, int user_data)
	{
		databaseInterfaceService.InAppPurchase_GetPurchasedItemURL (item_id, user_data);
	}
	
}
