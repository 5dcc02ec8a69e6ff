package salary.com;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Widget provider. Shift state lives in the "default" preferences: "userId" (empty means not
 * logged in), "ongoingShiftStartTime" (0 means no ongoing shift) and "setShiftButtonState"
 * ("start" or "end").
 */
public class MyWidget extends AppWidgetProvider {

	Context context;
	// The one clock of all updates: each onUpdate cancels the one that an earlier update started.
	static Timer timer;
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	// Must be assigned before the timer starts, because MyTime.run reads this outer field
    	// rather than keeping its own context.
    	this.context = context;
    	// Every 30 seconds, refresh the current time anyhow (with the caclWorkingTime function).
    	if (timer != null) {
    		timer.cancel();
    	}
    	timer = new Timer();
    	timer.scheduleAtFixedRate(new MyTime(context, appWidgetManager), 1, 30000);
    	
        //Here you can simply get your widget view, set data and push update
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
        
        // Loading only begins here; GetDataTask pushes a second update with the same RemoteViews
        // once the server responds.
        fetchDataAndInitWidget(context, remoteViews);
        
        // The onclick elements. (works with onClickPendingIntent)
        remoteViews.setOnClickPendingIntent(R.id.app_icon, buildButtonPendingIntent(context, "OPEN_APP"));
        remoteViews.setOnClickPendingIntent(R.id.refresh_button, buildButtonPendingIntent(context, "REFRESH_WIDGET"));
        remoteViews.setOnClickPendingIntent(R.id.set_shift_button, buildButtonPendingIntent(context, "SET_SHIFT_CLICK"));
        
        pushWidgetUpdate(context, remoteViews);
    }
    
    /*  
     * Updates an instance of the widget by its remote views object.
     */
    public static void pushWidgetUpdate(Context context, RemoteViews remoteViews) {
    	// Updating by ComponentName applies the views to every placed instance of this widget, not
    	// to a single widget id.
    	ComponentName myWidget = new ComponentName(context, MyWidget.class);
    	AppWidgetManager manager = AppWidgetManager.getInstance(context);
    	manager.updateAppWidget(myWidget, remoteViews);
    }
    
    /*  
     * Builds a pending intent for on click actions in the widget.
     */
    public static PendingIntent buildButtonPendingIntent(Context context, String action) {
    	Intent buttonIntent = new Intent();
        // The "salary.com.action." prefix plus the name must match the actions
        // WidgetIntentReceiver compares against.
        buttonIntent.setAction("salary.com.action." + action);
        // All buttons share request code 0; they stay separate PendingIntents only because their
        // actions differ.
        return PendingIntent.getBroadcast(context, 0, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    /*  
     * Starts loading the shift data for the saved user, or shows an error message when no user is saved.
     */
    public static void fetchDataAndInitWidget(Context context, RemoteViews remoteViews) {
    	SharedPreferences settingsPrefs = context.getSharedPreferences("default", Context.MODE_MULTI_PROCESS);       
        String userGuid = settingsPrefs.getString("userId", "");
        
        // Without a saved id no request is sent, and the widget only shows the login message.
        if (!(userGuid.isEmpty())) { 
        	toggleErrorMessageMode(remoteViews, "");
        	toggleLoadingMode(context, remoteViews, true);
        	
        	GetDataTask task = new GetDataTask(context, remoteViews);
        	task.execute(userGuid);
        }
        else {
        	toggleErrorMessageMode(remoteViews, "יש להתחבר לחשבון באפליקציה");
        }
    }
    
    
    /*  
     * Inserts the last shift info into the widget fields. (Runs when the server response arrives)
     */
    public static void fetchDataAndInitWidgetContinue(Context context, RemoteViews remoteViews, JSONObject shiftData) {
    
		try {
			toggleLoadingMode(context, remoteViews, false);
			SharedPreferences.Editor saver = context.getSharedPreferences("default", Context.MODE_MULTI_PROCESS).edit();     
			SimpleDateFormat responseDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
	        SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");
	        
	        CurrentTimeDisplay.update(remoteViews);
	        
			// A null or empty response means no ongoing shift; storing 0 makes calcWorkingTime
			// show "-".
			if ((shiftData == null) || (shiftData.length() == 0)) {
				// Update display for no started shift
				toggleSetShiftButtonStyle(context, remoteViews, "start");
				saver.putLong("ongoingShiftStartTime", 0);
				remoteViews.setTextViewText(R.id.start_time, "-");
				remoteViews.setTextViewText(R.id.working_time, "-");
			}
			else
			{
				// Update display for ongoing shift
				String startTimeStr = shiftData.getString("StartTime");
				// If StartTime does not parse, the current time is kept, so the shift shows as
				// just started (0:00).
				Date startTime = new Date();
				try { startTime = responseDateFormat.parse(startTimeStr); }
				catch (ParseException e) {}
				
				// Compares day strings only. A shift begun on an earlier day gets a "* " prefix,
				// e.g. "* 22:15".
				if(dateFormat.format(new Date()).equals(dateFormat.format(startTime)))
	        	{
	        		remoteViews.setTextViewText(R.id.start_time, hourFormat.format(startTime));
	        	}
	        	else
	        	{
	          		remoteViews.setTextViewText(R.id.start_time, "* " + hourFormat.format(startTime));
	        	}
				
				toggleSetShiftButtonStyle(context, remoteViews, "end");

				// Stored so the 30-second timer can recompute the working time without another
				// request.
				saver.putLong("ongoingShiftStartTime", startTime.getTime());
			}
			// commit writes synchronously, so calcWorkingTime and later reads in this process see
			// the new start time.
			saver.commit();
			calcWorkingTime(context, remoteViews);
		} catch (JSONException e) { }
        
    }
    
    /*  
     * Calculates the correct working time hours and minutes in current day (according of the ongoingShiftstart time).
     */
    public static void calcWorkingTime(Context context, RemoteViews remoteViews) {
    	SharedPreferences settingsPrefs = context.getSharedPreferences("default", Context.MODE_MULTI_PROCESS);
    	long startTimeMilliseconds = settingsPrefs.getLong("ongoingShiftStartTime", 0);

    	// 0 is the "no shift" marker written by fetchDataAndInitWidgetContinue.
    	if (startTimeMilliseconds == 0) {
    		remoteViews.setTextViewText(R.id.working_time, "-");
    	}
    	else
    	{
    		long diff = (new Date()).getTime() - startTimeMilliseconds;
    		// Example: a diff of 9,000,000 ms gives 150 min % 60 = 30 and 2 h, shown as "2:30".
    		// Hours wrap at 24, so 25 h 5 min shows "1:05". Only minutes are zero-padded.
    		long minutes = (diff / (1000 * 60)) % 60;
    		long hours = (diff / (1000 * 60 * 60)) % 24;
    		remoteViews.setTextViewText(R.id.working_time, hours + ":" + (minutes < 10 ? ("0" + minutes) : minutes) );
    	}
    	
    }
    
    /*
     * Toggles the loading mode for the widget. Hids / shows the data panels. 
     */
    public static void toggleLoadingMode(Context context, RemoteViews remoteViews, Boolean isLoading) {
    	if (isLoading == false) {
    		remoteViews.setViewVisibility(R.id.set_shift_button, View.VISIBLE);
	    	remoteViews.setViewVisibility(R.id.details_panel, View.VISIBLE);
	    	remoteViews.setViewVisibility(R.id.current_date, View.VISIBLE);
	    	remoteViews.setViewVisibility(R.id.refresh_button, View.VISIBLE);
    		remoteViews.setViewVisibility(R.id.loading_panel, View.GONE);
    	}
    	else {
    		// INVISIBLE keeps the data views' layout space while the loading panel is shown.
    		remoteViews.setViewVisibility(R.id.set_shift_button, View.INVISIBLE);
	    	remoteViews.setViewVisibility(R.id.details_panel, View.INVISIBLE);
	    	remoteViews.setViewVisibility(R.id.current_date, View.INVISIBLE);
	    	remoteViews.setViewVisibility(R.id.refresh_button, View.INVISIBLE);
    		remoteViews.setViewVisibility(R.id.loading_panel, View.VISIBLE);
    	}
    }
    
    /*
     * Toggles the Error message mode for the widget. Hides / shows the data panels. 
     */
    public static void toggleErrorMessageMode(RemoteViews remoteViews, String message) {
    	// An empty message leaves error mode; any other text hides the data views and shows that
    	// text.
    	if (message.isEmpty()) {
    		remoteViews.setViewVisibility(R.id.set_shift_button, View.VISIBLE);
    		remoteViews.setViewVisibility(R.id.details_panel, View.VISIBLE);
    		remoteViews.setViewVisibility(R.id.error_message_panel, View.GONE);
    	}
    	else {
    		remoteViews.setViewVisibility(R.id.set_shift_button, View.INVISIBLE);
	    	remoteViews.setViewVisibility(R.id.details_panel, View.INVISIBLE);
    		remoteViews.setViewVisibility(R.id.error_message_panel, View.VISIBLE);
    		remoteViews.setTextViewText(R.id.error_message, message);
    	}
    }
    
    /*
     * Toggles between start / end shift "Mode" for the Set Shift Button (and changes the text).
     */
    public static void toggleSetShiftButton(Context context, RemoteViews remoteViews) {
    	SharedPreferences settingsPrefs = context.getSharedPreferences("default", Context.MODE_MULTI_PROCESS);
        // Anything other than "end", including no saved state, switches the button to the
        // end-shift style.
        if (settingsPrefs.getString("setShiftButtonState", "").equals("end")) {
        	toggleSetShiftButtonStyle(context, remoteViews, "start");
        }
        else
        {
        	toggleSetShiftButtonStyle(context, remoteViews, "end");
        }
    }
    
    /*
     * Changes the Set Shift Button style, according to the given state (either set to "start" or "end" Shift values). 
     */
    public static void toggleSetShiftButtonStyle(Context context, RemoteViews remoteViews, String state) {
        SharedPreferences.Editor saver = context.getSharedPreferences("default", Context.MODE_MULTI_PROCESS).edit();
        
        if (state.equals("start")) {
	    	remoteViews.setInt(R.id.set_shift_button, "setBackgroundResource", R.drawable.widget_green_button);
	    	remoteViews.setTextViewText(R.id.set_shift_button, "התחל משמרת");
	    	// Persisted so that toggleSetShiftButton can flip from the last shown state.
	    	saver.putString("setShiftButtonState", "start");
        } else {
        	remoteViews.setInt(R.id.set_shift_button, "setBackgroundResource", R.drawable.widget_red_button);
        	remoteViews.setTextViewText(R.id.set_shift_button, "סיים משמרת");
        	saver.putString("setShiftButtonState", "end");
        }
        saver.commit();
    }
    
    
    /*
     * Triggered at every 30 seconds to update the current time with the caclWorkingTime function.
     */
    private class MyTime extends TimerTask {
        AppWidgetManager appWidgetManager;
        ComponentName thisWidget;
        
        public MyTime(Context context, AppWidgetManager manager) {
            appWidgetManager = manager;
            thisWidget = new ComponentName(context, MyWidget.class);
        }
        @Override
        public void run() {
            // Fresh views each tick, so that the texts set by earlier ticks don't pile up in them.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
            CurrentTimeDisplay.update(remoteViews);
            // context here is the outer MyWidget field set in onUpdate.
            calcWorkingTime(context, remoteViews);
            // A partial update changes only these texts and keeps the rest of the widget: its
            // clicks, button style, start time and panels.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);
        }
    }
    
    /*  
     * Updates the current date / time display.
     */
    static class CurrentTimeDisplay {
        public static void update(RemoteViews remoteViews) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy EEEE");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            
	    	Date now = new Date();
	    	remoteViews.setTextViewText(R.id.current_date, dateFormat.format(now));
	    	remoteViews.setTextViewText(R.id.current_time, timeFormat.format(now));
        }
    }
    
    /*
     * AsyncTask for the GetData from the server task (the time taking process).
     */
	static class GetDataTask extends AsyncTask<String, Integer, JSONObject> {
	 	Context context;
	 	RemoteViews remoteViews;
	 	
	 	public GetDataTask(Context context, RemoteViews remoteViews) {
	 		this.context = context;
	 		this.remoteViews = remoteViews;
	 	}
	 	
	    @Override
	    protected JSONObject doInBackground(String... params) {
	    	// Runs off the main thread; params[0] is the saved user id.
	    	return ApiRequests.getData(params[0]);
	    }
	    
	    @Override
	    protected void onPostExecute(JSONObject results) {
	    	// Runs on the main thread, so the views can be filled and pushed directly.
	    	fetchDataAndInitWidgetContinue(context, remoteViews, results);
	    	pushWidgetUpdate(context.getApplicationContext(), remoteViews);
	    }
	}
}
