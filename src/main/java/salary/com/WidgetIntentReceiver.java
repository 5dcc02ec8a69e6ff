package salary.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.RemoteViews;

/**
 * Handles set shift button on widget click, refreshes widget, and can open the app.
 */
public class WidgetIntentReceiver extends BroadcastReceiver {
	
    @Override
    public void onReceive(Context context, Intent intent) {
        // Each push replaces the widget's whole view set, so the click intents are attached again
        // to this fresh RemoteViews.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
        
        // On clicks.
    	remoteViews.setOnClickPendingIntent(R.id.app_icon, MyWidget.buildButtonPendingIntent(context, "OPEN_APP"));
        remoteViews.setOnClickPendingIntent(R.id.refresh_button, MyWidget.buildButtonPendingIntent(context, "REFRESH_WIDGET"));
        remoteViews.setOnClickPendingIntent(R.id.set_shift_button, MyWidget.buildButtonPendingIntent(context, "SET_SHIFT_CLICK"));
        
        // Get GUID from shared preferences - needed for the set shift request.
        SharedPreferences settingsPrefs = context.getSharedPreferences("default", Context.MODE_MULTI_PROCESS);
        String userGuid = settingsPrefs.getString("userId", "");
        
        // Checks what button was pressed.
        if(intent.getAction().equals("salary.com.action.SET_SHIFT_CLICK")) {
        	// Post / set shift request.
        	MyWidget.toggleLoadingMode(context, remoteViews, true);
        	// The button flips before the request finishes. SetShiftTask then reloads the shift
        	// from the server, which sets the final state.
        	MyWidget.toggleSetShiftButton(context, remoteViews);
        	MyWidget.pushWidgetUpdate(context.getApplicationContext(), remoteViews);
        	
        	SetShiftTask task = new SetShiftTask(context, remoteViews);
        	task.execute(userGuid);
        }
        else if(intent.getAction().equals("salary.com.action.OPEN_APP")) {  
        	// Open the app.
        	PackageManager pm = context.getPackageManager();
        	try {
				Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
				// NEW_TASK is needed to start an activity from a receiver's context, which is not
				// an activity.
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
    		              Intent.FLAG_ACTIVITY_SINGLE_TOP);
    			context.startActivity(launchIntent);
			} catch (Exception e) {}

        }
        else if (intent.getAction().equals("salary.com.action.REFRESH_WIDGET")) {
        	// Refresh the widget - get and set data request.
        	MyWidget.fetchDataAndInitWidget(context, remoteViews);
        	MyWidget.pushWidgetUpdate(context.getApplicationContext(), remoteViews);
        }
    }
}
