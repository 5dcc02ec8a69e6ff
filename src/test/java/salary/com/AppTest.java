/*
 * Runs the Cordova activity against a ShiftServer that each test starts on a free port and points
 * the salary.server property at. exec reaches the plugin through the activity's plugin manager and
 * then settles, so widget texts can be read at once. The tests check three things: a user id saved
 * from a page reaches a newly placed widget, refreshWidget updates a widget that is already
 * placed, and the widget's app button starts MainActivity.
 */
package salary.com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static salary.com.HomeScreen.click;
import static salary.com.HomeScreen.hour;
import static salary.com.HomeScreen.place;
import static salary.com.HomeScreen.settle;
import static salary.com.HomeScreen.text;

import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.Lifecycle;

import org.apache.cordova.CordovaWebView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.ShiftServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    ShiftServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick any free port, so the test never collides with a server
        // already running on 8080.
        server = new ShiftServer(0);
        // The bound port is read back from the server, because the requested 0 is not the real
        // one.
        System.setProperty("salary.server", "http://localhost:" + server.server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, without waiting for exchanges still in progress.
        server.server.stop(0);
    }

    /* Calls the plugin as a page's cordova.exec reaches it: through the activity's PluginManager. */
    static void exec(MainActivity activity, String action, String rawArgs) throws Exception {
        // appView is read by reflection.
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        // "callback" is the callback id. rawArgs must be a JSON array string, such as
        // ["page-user"].
        appView.getPluginManager().exec("WidgetPhonegapBridge", action, "callback", rawArgs);
        settle();
    }

    @Test
    public void saveUserUniqueGuidGivesTheWidgetItsUser() throws Exception {
        // The shift exists before the user id is saved, so the widget's first update can already
        // show its start.
        server.setShift("page-user", System.currentTimeMillis());
        exec(Robolectric.setupActivity(MainActivity.class), "saveUserUniqueGuid", "[\"page-user\"]");

        // The widget is placed after exec, so only the saved user id can lead it to this shift.
        int widget = place();
        assertEquals(hour(server.ongoingStart("page-user")), text(widget, R.id.start_time));
    }

    @Test
    public void refreshWidgetUpdatesPlacedWidget() throws Exception {
        // The user id is written straight into the preferences, leaving refreshWidget as the only
        // plugin action in this test.
        RuntimeEnvironment.getApplication().getSharedPreferences("default", Context.MODE_MULTI_PROCESS)
                .edit().putString("userId", "page-user").commit();
        int widget = place();
        assertEquals("-", text(widget, R.id.start_time));

        // The shift starts after placement, so the widget's "-" can change only through
        // refreshWidget.
        server.setShift("page-user", System.currentTimeMillis());
        exec(Robolectric.setupActivity(MainActivity.class), "refreshWidget", "[]");
        assertEquals(hour(server.ongoingStart("page-user")), text(widget, R.id.start_time));
    }

    @Test
    public void appButtonOpensMainActivity() throws Exception {
        click(place(), R.id.app_icon);

        // Takes the intent that the click started, not an activity.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The intent is driven through setup to show that it really opens the activity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
    }
}
