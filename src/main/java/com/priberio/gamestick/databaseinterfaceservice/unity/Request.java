/*
 * Lists each request kind, paired with the string name sent in the request extra. The ordinal also
 * travels in the intent and selects the constant again when a reply arrives. Reordering or
 * inserting constants therefore changes the numbers both sides rely on.
 */
package com.priberio.gamestick.databaseinterfaceservice.unity;

public enum Request
{
	LeaderBoard_GetTop50 ("leaderboard_gettop50"),
	LeaderBoard_GetRange ("leaderboard_getrange"),
	LeaderBoard_GetNearest ("leaderboard_getnearest"),
	LeaderBoard_SaveScore ("leaderboard_savescore"),
	
	Game_SaveState ("game_savestate"),
	Game_LoadState ("game_loadstate"),
	
	Achievement_GetAllAchievements ("achievement_getallachievements"),
	Achievement_SetAchievementComplete ("achievement_setachievementcomplete"),
	
	Analytics_GameEvent ("analytic_gameevent"),
	
	InAppPurchase_GetPurchasedItems ("inapppurchase_getpurchaseditems"),
	InAppPurchase_GetItemsForPurchase ("inapppurchase_getitemsforpurchase"),
	InAppPurchase_PurchaseItem ("inapppurchase_purchaseitem"),
	InAppPurchase_GetPurchasedItemURL ("inapppurchase_getpurchaseditemurl"),
	
	Analytics_StartGame ("analytic_startgame");

	
	private String m_request;
	
	Request (String request)
	{
		m_request = request;
	}

	public String RequestID ()
	{
		return m_request;
	}
}
