/*
 * Starts the agenda background service whenever a broadcast this receiver is registered for
 * arrives, the same way AgendaBackgroundService.start does.
 */
package cn.edu.evmenex.thu100guide.agenda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AgendaBootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent serviceIntent = new Intent(context,
                AgendaBackgroundService.class);
        context.startService(serviceIntent);
    }
}
