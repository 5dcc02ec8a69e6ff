/*
 * Sends the set-shift post for a user id in the background, then reloads the shift data into the
 * same views and pushes them to the widget.
 */
package salary.com;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.RemoteViews;

class SetShiftTask extends AsyncTask<String, Integer, String> {
	 	Context context;
	 	RemoteViews remoteViews;
	 	
	 	public SetShiftTask(Context context, RemoteViews remoteViews) {
	 		this.context = context;
	 		this.remoteViews = remoteViews;
	 	}
	 	@Override
	    protected String doInBackground(String... params) {
	    	ApiRequests.postData(params[0]);
	    	return null;
	    }
	    
	    @Override
	    protected void onPostExecute(String unused) {
	    	// This starts a GetDataTask, which later turns loading mode off.
	    	MyWidget.fetchDataAndInitWidget(context, remoteViews);
	    	MyWidget.pushWidgetUpdate(context, remoteViews);
	    }
	}
