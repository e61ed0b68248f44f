/*
 * Adapts ILogger to AxUtils.axLog, mapping d, t, w and e to first arguments 8, 4, 2 and 1, each
 * with 13; getMessage prepares the text.
 */
package com.belneza.cas.network.android;

import com.belneza.cas.network.ILogger;
import com.belneza.connect.jni.ax.AxUtils;

public class AndroidLogger implements ILogger 
{

	AndroidLogger() {}

	@Override
	public void d(String caller, String message) 
	{
		AxUtils.axLog(8, 13, getMessage(caller, message));
	}

	@Override
	public void t(String caller, String message) 
	{
		AxUtils.axLog(4, 13, getMessage(caller, message));
	}

	@Override
	public void w(String caller, String message) 
	{
		AxUtils.axLog(2, 13, getMessage(caller, message));
	}

	@Override
	public void e(String caller, String message) 
	{
		AxUtils.axLog(1, 13, getMessage(caller, message));
	}
	
	/**
	 * Caller "Net" or "Net:" with message "up" both give "Net: up\n"; a null or empty caller adds
	 * no prefix.
	 */
	private String getMessage(String caller, String message)
	{
		if (caller != null && caller.length() > 0)
		{
			if (!caller.endsWith(":"))
				message = caller + ": " + message;
			else
				message = caller + " " + message;
		}
		
		if (!message.endsWith("\n"))
			message = message + "\n";
		
		return message;
	
	
	
	}

}
