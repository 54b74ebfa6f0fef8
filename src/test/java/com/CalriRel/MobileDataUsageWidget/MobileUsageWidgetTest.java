/*
 * Checks that MobileUsageWidget shows the chosen uid's mobile data since the stored start day in
 * whole megabytes, and that tapping one widget refreshes all of them. setUp resets the faked
 * counters and stores start day 1 and uid 10001 before any widget exists, so even creation reads
 * them.
 */
package com.CalriRel.MobileDataUsageWidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MobileUsageWidgetTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

  @Before
  public void setUp() {
    MobileDataCounters.install(app);
    app.getSharedPreferences("MobileUsageWidget", 0).edit()
        .putString("start_day", "1").putInt("app_uid", 10001).apply();
    // Received in the default state, sent in the foreground state: two buckets.
    MobileDataCounters.set(10001, 2_000_000, 0, 0, 1_500_000);
    // Uid 10002 has more bytes but is not the chosen uid, so its 9 MB must never appear.
    MobileDataCounters.set(10002, 9_000_000, 0);
  }

  @Test
  public void showsWholeMegabytesOfTheChosenUidSinceTheStartDay() {
    // Creating the widget runs its first update at once, so the text and toast are already set.
    int id = widgets.createWidget(MobileUsageWidget.class, R.layout.mobile_usage_widget);

    assertEquals(" 3", text(id));
    assertEquals("Data usage updated", ShadowToast.getTextOfLatestToast());
    Calendar start = Calendar.getInstance();
    start.setTimeInMillis(MobileDataCounters.lastStart);
    // Start day 1 puts the queried period's start at midnight on the 1st of the current month.
    assertEquals(1, start.get(Calendar.DAY_OF_MONTH));
    assertEquals(0, start.get(Calendar.HOUR_OF_DAY) + start.get(Calendar.MINUTE) + start.get(Calendar.SECOND));
  }

  @Test
  public void tapRefreshesEveryWidget() {
    int[] ids = widgets.createWidgets(MobileUsageWidget.class, R.layout.mobile_usage_widget, 2);
    // Changed after creation, so only a refresh can make the widgets show 7.
    MobileDataCounters.set(10001, 7_000_000, 0);

    widgets.getViewFor(ids[0]).findViewById(R.id.mutext).performClick();
    // The click's update is posted to the main looper and needs an idle before the text changes.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(" 7", text(ids[0]));
    assertEquals(" 7", text(ids[1]));
  }

  private String text(int id) {
    return ((TextView) widgets.getViewFor(id).findViewById(R.id.mutext)).getText().toString();
  }
}
