/*
 * Decodes reply Messages from the database service on the looper thread and forwards them to the
 * response callback. The reply's id field selects the path: 1 reports success and 2 reports
 * failure. Any other id only reaches the logging below. Every message is logged in full, and its
 * destination path is checked for an existing file.
 */
package com.priberio.gamestick.databaseinterfaceservice.unity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.TreeMap;

class JavaResponseHandler extends Handler {
	
	IJavaDatabaseInterfaceResponse m_response;
	TreeMap <Request, ResponseDelegate> m_delegates;	
	
	public JavaResponseHandler (IJavaDatabaseInterfaceResponse response, TreeMap <Request, ResponseDelegate> delegates)
	{
		m_response = response;
		m_delegates = delegates;
	}

	public void handleMessage (Message msg)
	{
		Bundle b = msg.getData ();
		
		// request_id is the enum ordinal that CreateIntent set, so both sides must share the
		// constant order. An out-of-range value throws ArrayIndexOutOfBoundsException.
		Request request = Request.values()[b.getInt ("request_id")];
		
		switch (b.getInt ("id"))
		{
		case 1:
				Log.d ("UnityGameStick", "Database Request Success (JAVA)");
				
				// Passes the whole bundle so the receiver can read destination and request_id
				// itself.
				m_response.DatabaseRequestSuccess (b, b.getInt ("user_data"));				

				break;
		case 2:
				Log.d ("UnityGameStick", "Database Request Failed (JAVA)");
				// The extra field of the bundle becomes the info string.
				m_response.DatabaseRequestFailed
				(
					request, 
					b.getString ("error_code"),
					b.getString ("extra"),
					b.getInt ("user_data")
				);
				break;
		default: break;
		}	
	
		Log.d ("GameStick", "Message (Java):-");
		Log.d ("GameStick", "  Type = " + b.getInt ("id"));
		Log.d ("GameStick", "  Request = " + request);
		Log.d ("GameStick", "  ErrorCode = " + b.getString ("error_code"));
		Log.d ("GameStick", "  Destination = " + b.getString ("destination"));
		Log.d ("GameStick", "  Extra = " + b.getString ("extra"));
		Log.d ("GameStick", "  UserData = " + b.getInt ("user_data"));		
		
		String fn = b.getString ("destination");
		if (fn != null)
		{
			if (fn.length () > 0)
			{
				File f = new File (fn);
				if (f.exists ())
				{
					Log.d ("UnityGameStick", "NOT Deleting file (JAVA): " + fn);
				}
			}
		}
	}
}
