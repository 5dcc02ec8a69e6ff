package salary.com;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the home screen's part. Robolectric's ShadowAppWidgetManager lacks
 * updateAppWidget(ComponentName, RemoteViews), by which MyWidget pushes its views, and
 * partiallyUpdateAppWidget, by which its clock does: here the first updates every placed widget of
 * that provider and the second changes only what it sets. Registered in robolectric.properties.
 */
@Implements(AppWidgetManager.class)
public class HomeScreen extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        for (int widgetId : appWidgetIds) {
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(widgetId));
        }
    }

    static HomeScreen home() {
        return (HomeScreen) shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    /* Places the widget as a user would (its provider's onUpdate runs) and returns its id. */
    static int place() throws Exception {
        int widgetId = home().createWidget(MyWidget.class, R.layout.widget);
        settle();
        return widgetId;
    }

    static View view(int widgetId, int viewId) {
        return home().getViewFor(widgetId).findViewById(viewId);
    }

    static String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId, viewId)).getText().toString();
    }

    /* Waits up to 5 s for the clock tick, which runs on its timer's thread, to fill the view. */
    static String awaitText(int widgetId, int viewId) throws InterruptedException {
        for (int wait = 0; wait < 100 && text(widgetId, viewId).isEmpty(); wait++) {
            Thread.sleep(50);
        }
        return text(widgetId, viewId);
    }

    static String hour(long time) {
        return new SimpleDateFormat("HH:mm").format(new Date(time));
    }

    static void click(int widgetId, int viewId) throws Exception {
        view(widgetId, viewId).performClick();
        settle();
    }

    /* Delivers the broadcasts under way and lets each AsyncTask they start finish and report. */
    static void settle() throws Exception {
        for (int round = 0; round < 3; round++) {
            ShadowLooper.idleMainLooper();
            FutureTask<Void> queued = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(queued);
            queued.get(10, TimeUnit.SECONDS);
        }
        ShadowLooper.idleMainLooper();
    }
}
