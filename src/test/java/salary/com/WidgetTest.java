/*
 * Checks what the placed widget shows against a ShiftServer on a free port, with the user id
 * written straight into the "default" shared preferences. Each test places widgets through
 * HomeScreen, may click their buttons, and then reads their texts, visibility and button drawable.
 * The clock texts fill in on a timer thread, so those are awaited. clocks() counts the live
 * "Timer-" threads to find out whether repeated updates leave extra timers running.
 */
package salary.com;

import static org.hamcrest.CoreMatchers.anyOf;
import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static salary.com.HomeScreen.awaitText;
import static salary.com.HomeScreen.click;
import static salary.com.HomeScreen.home;
import static salary.com.HomeScreen.hour;
import static salary.com.HomeScreen.place;
import static salary.com.HomeScreen.text;
import static salary.com.HomeScreen.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ShiftServer;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Both are in milliseconds: 60,000 and 3,600,000.
     */
    static final long MINUTE = 60 * 1000, HOUR = 60 * MINUTE;
    ShiftServer server;
    SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        server = new ShiftServer(0);
        System.setProperty("salary.server", "http://localhost:" + server.server.getAddress().getPort());
        // These are the same preferences the widget reads its user id and stored start from.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("default", Context.MODE_MULTI_PROCESS);
    }

    @After
    public void stopServer() {
        server.server.stop(0);
    }

    /**
     * workingTime is a regular expression, so a minute that passes during the test still matches.
     * background is compared by the resource id the drawable was created from.
     */
    void assertShift(int widget, String startTime, String workingTime, String button, int background) {
        assertEquals(startTime, text(widget, R.id.start_time));
        // The actual text is the failure message, so a mismatch shows what appeared.
        assertTrue(text(widget, R.id.working_time), text(widget, R.id.working_time).matches(workingTime));
        assertEquals(button, text(widget, R.id.set_shift_button));
        assertEquals(background, shadowOf(view(widget, R.id.set_shift_button).getBackground()).getCreatedFromResId());
    }

    @Test
    public void withoutUserShowsDateTimeAndLoginMessage() throws Exception {
        // Sampling the time before and after lets the check pass when the minute or the day
        // changes between the two samples.
        long before = System.currentTimeMillis();
        int widget = place();
        String date = awaitText(widget, R.id.current_date), time = awaitText(widget, R.id.current_time);
        long after = System.currentTimeMillis();
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy EEEE");
        assertThat(date, anyOf(is(day.format(new Date(before))), is(day.format(new Date(after)))));
        assertThat(time, anyOf(is(hour(before)), is(hour(after))));
        assertEquals("יש להתחבר לחשבון באפליקציה", text(widget, R.id.error_message));
        assertEquals(View.VISIBLE, view(widget, R.id.error_message_panel).getVisibility());
        // With no user the shift button is hidden, while the error panel is shown instead.
        assertEquals(View.INVISIBLE, view(widget, R.id.set_shift_button).getVisibility());
    }

    @Test
    public void updateShowsOngoingShiftOrNone() throws Exception {
        // Begun on an earlier day, 25.5 hours ago: starred, and the working hours wrap at 24.
        long start = System.currentTimeMillis() - 25 * HOUR - 30 * MINUTE;
        server.setShift("worker", start);
        prefs.edit().putString("userId", "worker").commit();
        // 25 h 30 min reads "1:30", or "1:31" if a minute passes. The star marks a start on an
        // earlier day.
        assertShift(place(), "* " + hour(start), "1:3[01]", "סיים משמרת", R.drawable.widget_red_button);

        // "idle" has no shifts on the server, so this second widget shows no shift at all.
        prefs.edit().putString("userId", "idle").commit();
        assertShift(place(), "-", "-", "התחל משמרת", R.drawable.widget_green_button);
    }

    @Test
    public void setShiftClickStartsThenEndsShift() throws Exception {
        prefs.edit().putString("userId", "worker").commit();
        int widget = place();

        // The first click sends a POST, so the server starts the shift. Its start is read back
        // from the server, not taken from the clock.
        click(widget, R.id.set_shift_button);
        Long start = server.ongoingStart("worker");
        assertShift(widget, hour(start), "0:0[01]", "סיים משמרת", R.drawable.widget_red_button);

        // The second POST ends the ongoing shift.
        click(widget, R.id.set_shift_button);
        assertNull(server.ongoingStart("worker"));
        assertShift(widget, "-", "-", "התחל משמרת", R.drawable.widget_green_button);
    }

    @Test
    public void refreshClickShowsServerState() throws Exception {
        prefs.edit().putString("userId", "worker").commit();
        int widget = place();
        // Placed before any shift exists, so only the refresh click can bring in the new start.
        assertEquals("-", text(widget, R.id.start_time));

        server.setShift("worker", System.currentTimeMillis());
        click(widget, R.id.refresh_button);
        assertShift(widget, hour(server.ongoingStart("worker")), "0:0[01]", "סיים משמרת", R.drawable.widget_red_button);
    }

    @Test
    public void clockTickRecomputesWorkingTimeFromStoredStart() throws Exception {
        // Minutes are zero-padded and hours wrap at 24: 25 h 5 min shows "1:05".
        prefs.edit().putLong("ongoingShiftStartTime", System.currentTimeMillis() - 25 * HOUR - 5 * MINUTE).commit();
        // Only the stored start is set, so the working time comes from the clock tick without any
        // server shift.
        assertEquals("1:05", awaitText(place(), R.id.working_time));

        // Each update starts the clock again rather than another one beside it.
        long clocks = clocks();
        place();
        place();
        // Polls for up to 1 s (20 × 50 ms), because the thread of a replaced timer may take a
        // moment to end.
        for (int wait = 0; wait < 20 && clocks() > clocks; wait++) {
            Thread.sleep(50);
        }
        assertTrue(clocks() + " clocks after " + clocks, clocks() <= clocks);
    }

    @Test
    public void clockTickKeepsShiftAndButtons() throws Exception {
        // As on a phone, each full update replaces the widget's views.
        home().setAlwaysRecreateViewsDuringUpdate(true);
        long start = System.currentTimeMillis();
        server.setShift("worker", start);
        prefs.edit().putString("userId", "worker").commit();
        int widget = place();

        // The first tick comes with the update; the second, 30 seconds on, changes only the clock.
        Thread.sleep(31000);
        assertShift(widget, hour(start), "0:0[01]", "סיים משמרת", R.drawable.widget_red_button);
        // The click must still reach the server after the clock's updates, which the null start
        // below shows.
        click(widget, R.id.set_shift_button);
        assertNull(server.ongoingStart("worker"));
    }

    static long clocks() {
        // java.util.Timer names its threads "Timer-" followed by a number, and all live threads
        // are counted.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }
}
