package salary.com;

import static org.robolectric.Shadows.shadowOf;
import static salary.com.HomeScreen.awaitText;
import static salary.com.HomeScreen.click;
import static salary.com.HomeScreen.place;
import static salary.com.HomeScreen.text;
import static salary.com.HomeScreen.view;

import android.content.Intent;
import android.view.View;

import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command's example (see README), with Robolectric as the phone: opens the app, places
 * the widget, has the app's page hand it the user id -Duser and refresh it, then clicks the
 * widget's buttons named in -Dclicks (set-shift, refresh, app) in that order, printing the widget
 * after each step. The salary server is the stand-in stubs/ShiftServer.java, started before.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneExample {

    @Test
    public void run() throws Exception {
        MainActivity app = Robolectric.setupActivity(MainActivity.class);
        int widget = place();
        show("widget placed", widget);
        String user = System.getProperty("user", "");
        AppTest.exec(app, "saveUserUniqueGuid", new JSONArray().put(user).toString());
        AppTest.exec(app, "refreshWidget", "[]");
        show("user " + user + " saved, widget refreshed", widget);

        Map<String, Integer> buttons = Map.of("set-shift", R.id.set_shift_button, "refresh", R.id.refresh_button, "app", R.id.app_icon);
        for (String button : System.getProperty("clicks", "").split(",")) {
            if (buttons.containsKey(button)) {
                click(widget, buttons.get(button));
                show("clicked " + button, widget);
            }
        }
    }

    static void show(String step, int widget) throws Exception {
        System.out.println(step + ":\n  " + awaitText(widget, R.id.current_date) + "  " + awaitText(widget, R.id.current_time)
                + "\n  start time: " + text(widget, R.id.start_time) + "   working time: " + text(widget, R.id.working_time)
                + "\n  button: " + (view(widget, R.id.set_shift_button).getVisibility() == View.VISIBLE ? text(widget, R.id.set_shift_button) : "(hidden)")
                + "\n  message: " + (view(widget, R.id.error_message_panel).getVisibility() == View.VISIBLE ? text(widget, R.id.error_message) : "(none)"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null) {
            MainActivity opened = Robolectric.buildActivity(MainActivity.class, started).setup().get();
            System.out.println("  opened: " + opened.getLocalClassName() + ", " + opened.getLifecycle().getCurrentState());
        }
    }
}
