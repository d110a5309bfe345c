/*
 * Starts StepService on any broadcast it receives, without checking the action. StepService
 * ignores repeated starts while it is already running.
 */
package travel.year.one.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent broadcast) {
        Intent intent = new Intent(context, StepService.class);
        context.startService(intent);
    }

}
