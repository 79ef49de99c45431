/*
 * Callback contract that reports each reply, carrying the caller's user_data on both success and
 * failure.
 */
package com.priberio.gamestick.databaseinterfaceservice.unity;

import android.os.Bundle;

/**
 * Simple facade for Java interface
 *
 */
public interface IJavaDatabaseInterfaceResponse
{
	public void	DatabaseRequestSuccess (Bundle response_data, int user_data);
	public void	DatabaseRequestFailed (Request request, String error_code, String info_string, int user_data);
	
}
