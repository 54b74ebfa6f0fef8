/*
 * Drives MainActivity under Robolectric against faked data counters, installed packages and
 * running tasks, and checks four things: the usage list, the saved start day and widget uid, and
 * the usage-access flow. Each test starts from setUp, which swaps in the counters and makes
 * AsyncTask background work run at once on the calling thread. setUp also installs three apps
 * whose byte totals decide which rows appear. The tests then read the list through its adapter,
 * and check the stored preferences, the toasts and the text of a freshly created widget.
 */
package com.CalriRel.MobileDataUsageWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.NetworkStats;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Same preferences file the activity writes to; tests read start_day and app_uid from it to see
   * what was chosen.
   */
  private final SharedPreferences prefs = app.getSharedPreferences("MobileUsageWidget", 0);

  @Before
  public void setUp() {
    MobileDataCounters.install(app);
    // Running each task inline makes background work finish inside the call that starts it, so
    // only work posted to the main looper waits for an idle.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // On a phone the launcher has just put this app on top.
    showOnTop(new ComponentName(app, MainActivity.class));
    // Installed in the reverse of their labels' order.
    install("com.example.a", "Zeta App", 10001);
    install("com.example.b", "Beta App", 10002);
    install("com.example.c", "Quiet App", 10003);
    // Hotspot: 3,000,000 + 500,000 = 3.5 million bytes, expected as 3 MB; Zeta's 2.5 million
    // expected as 2 MB, so figures are rounded down.
    MobileDataCounters.set(NetworkStats.Bucket.UID_TETHERING, 3_000_000, 500_000);
    MobileDataCounters.set(10001, 2_000_000, 500_000);
    // Beta App's bytes come in two buckets, its default and foreground states.
    MobileDataCounters.set(10002, 8_000_000, 0, 4_000_000, 0);
    // 100,000 bytes in all; Quiet App is expected to be left off the list.
    MobileDataCounters.set(10003, 60_000, 40_000);
  }

  @Test
  public void withoutUsageAccessOpensSettingsAndPollsWhileSettingsIsInFront() {
    // MODE_IGNORED for this app's own uid and package makes the activity see usage access as not
    // granted.
    shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
        Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
    long begin = System.nanoTime();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

    // onCreate does not hold up the main thread for the 5 s that the first poll waits.
    assertTrue(System.nanoTime() - begin < TimeUnit.SECONDS.toNanos(5));
    assertEquals("Please allow Usage Access for Mobile Data Usage Widget", ShadowToast.getTextOfLatestToast());
    assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    assertTrue(activity.isFinishing());
    // Settings in front stands for the user on the page the activity just launched; polls only go
    // on while it stays there.
    showOnTop(new ComponentName("com.android.settings", "com.android.settings.Settings"));
    int toasts = ShadowToast.shownToastCount();
    // The first poll shows its toast within 5 s; the next must come within a further 4 s.
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    assertEquals(toasts + 1, ShadowToast.shownToastCount());
    ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
    assertEquals(toasts + 2, ShadowToast.shownToastCount());
    // Once Settings leaves the front, the poll already posted runs once more and posts no other.
    showOnTop(new ComponentName("com.example.a", "com.example.a.Main"));
    ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
    assertEquals(toasts + 3, ShadowToast.shownToastCount());
  }

  @Test
  public void listsHotspotAndAppsAboveThresholdSortedInWholeMegabytes() {
    MainActivity activity = start();

    // Beta's row comes before Zeta's although Zeta was installed first, and the hotspot row keeps
    // its leading space.
    assertEquals(List.of(" Mobile Hotspot: Data:3 MB", "Beta App: Data:12 MB", "Zeta App: Data:2 MB"),
        rows(activity));
    assertEquals(app.getString(R.string.textLongPress),
        ((TextView) activity.findViewById(R.id.textLongPress)).getText().toString());
    // With nothing stored beforehand, the activity saves 15 as the start day and the hotspot uid
    // as the widget's uid.
    assertEquals("15", prefs.getString("start_day", null));
    assertEquals(NetworkStats.Bucket.UID_TETHERING, prefs.getInt("app_uid", 0));
  }

  @Test
  public void chosenStartDayIsStoredAndTheListCountsFromIt() {
    MainActivity activity = start();
    // Zeroing Zeta before the change proves the list is recounted: Zeta must drop out of the
    // rebuilt rows.
    MobileDataCounters.set(10001, 0, 0);
    ((Spinner) activity.findViewById(R.id.spinner)).setSelection(27);
    // Idling runs the selection callback and the rebuild work it posts.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals("28", prefs.getString("start_day", null));
    assertEquals(List.of(" Mobile Hotspot: Data:3 MB", "Beta App: Data:12 MB"), rows(activity));
    // The period starts at midnight on the latest 28th that is not in the future.
    Calendar start = Calendar.getInstance();
    start.setTimeInMillis(MobileDataCounters.lastStart);
    assertEquals(28, start.get(Calendar.DAY_OF_MONTH));
    assertEquals(0, start.get(Calendar.HOUR_OF_DAY) + start.get(Calendar.MINUTE) + start.get(Calendar.SECOND));
    long age = System.currentTimeMillis() - MobileDataCounters.lastStart;
    assertTrue(age >= 0 && age < Duration.ofDays(31).toMillis());
  }

  @Test
  public void longPressPicksThatRowsAppForTheWidget() {
    MainActivity activity = start();
    ListView list = activity.findViewById(R.id.listApps);

    // Position 0 is the hotspot row, so 1 and 2 are the two app rows.
    for (int position = 1; position <= 2; position++) {
      if (position == 2) {
        // This press comes while a rebuild has counted the apps but not yet shown its rows.
        activity.onItemSelected(activity.findViewById(R.id.spinner), null, 14, 14);
      }
      list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
      String row = rows(activity).get(position);
      // The expected uid comes from the row shown now, not a fixed order, so the check holds
      // whichever app the rebuild put at that position.
      int uid = row.startsWith("Beta App") ? 10002 : 10001;
      assertEquals("Selected App " + row, ShadowToast.getTextOfLatestToast());
      assertEquals(uid, prefs.getInt("app_uid", 0));
      ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
      // A widget created after the press shows the picked uid's whole megabytes with a leading
      // space: 12 for Beta, 2 for Zeta.
      int id = widgets.createWidget(MobileUsageWidget.class, R.layout.mobile_usage_widget);
      TextView text = widgets.getViewFor(id).findViewById(R.id.mutext);
      assertEquals(uid == 10002 ? " 12" : " 2", text.getText().toString());
    }
  }

  private MainActivity start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Idling lets work posted to the main looper finish before the test reads the list.
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  private void showOnTop(ComponentName component) {
    ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
    task.topActivity = component;
    // This one task is the only one reported, so the given component is what any running-task
    // query sees on top.
    shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(task));
  }

  private void install(String packageName, String label, int uid) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    info.applicationInfo.uid = uid;
    // The package manager returns nonLocalizedLabel as the app label, which becomes the row text.
    info.applicationInfo.nonLocalizedLabel = label;
    shadowOf(app.getPackageManager()).installPackage(info);
  }

  private static List<String> rows(MainActivity activity) {
    ListView list = activity.findViewById(R.id.listApps);
    List<String> rows = new ArrayList<>();
    // Reads items from the adapter, not child views, so rows count even when they are not laid
    // out.
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      rows.add((String) list.getAdapter().getItem(i));
    }
    return rows;
  }
}
