/*
 * Lets the Cordova web app give the widget its user id and ask it to redraw: one action saves the
 * id, the other broadcasts an update to MyWidget.
 */
package org.apache.cordova.widgetPhonegapBridge;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import salary.com.MyWidget;
import salary.com.R;


public class WidgetPhonegapBridge extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException
    {
		Activity context = this.cordova.getActivity();
		if (action.equals("saveUserUniqueGuid")) {
			String userId = data.getString(0);
		
		    // MyWidget reads this same file and key before each fetch, and commit writes
		    // synchronously, so a refresh sent right after sees the id.
		    SharedPreferences.Editor saver = context.getSharedPreferences("default", Context.MODE_MULTI_PROCESS).edit();
	        saver.putString("userId", userId);
	        saver.commit();
		}
		else if (action.equals("refreshWidget")) {
			Intent intent = new Intent(context, MyWidget.class);
	        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
	        int[] ids = { R.xml.widget_provider };
	        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
	        // MyWidget.onUpdate then restarts its timer, refetches the data and redraws.
	        context.sendBroadcast(intent);
		}
		// Any action, even one matching neither branch, reports success.
		callbackContext.success();
        return true;
    }
}
