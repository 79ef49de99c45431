/*
 * Abstract hook for per-request reply handling, given bundle, callback and user_data.
 */
package com.priberio.gamestick.databaseinterfaceservice.unity;

import android.os.Bundle;

abstract class ResponseDelegate 
{
	abstract void HandleResponse (Bundle b, IJavaDatabaseInterfaceResponse response, int user_data);
}
