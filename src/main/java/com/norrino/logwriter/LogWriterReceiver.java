/*
 * Turns a command broadcast into starting or stopping LogWriterService, storing the broadcast's
 * path extra in the service's static PATH before either call.
 */
package com.norrino.logwriter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class LogWriterReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Intent service = new Intent(context, LogWriterService.class);
		String action = intent.getAction();
		if (Constants.ACTION_COMMAND.equals(action)) 
		{
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				// A missing enabled extra reads as false, so the service is stopped; PATH becomes
				// null when no path extra is present.
				boolean enabled = extras.getBoolean(Constants.EXTRA_ENABLED);
				LogWriterService.PATH = extras.getString(Constants.EXTRA_PATH);
				if (enabled)
				{
					// startService is skipped while the service reports itself running.
					if (!LogWriterService.isRunning())
					{
						context.startService(service);
					}
				} else
				{
					context.stopService(service);
				}
			}
		}
	}
	
}
