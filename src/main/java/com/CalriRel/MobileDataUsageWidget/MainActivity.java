/*
 * Lets the user pick the day each data period starts and the app (or hotspot) whose mobile data
 * the home-screen widget shows, saving both in the "MobileUsageWidget" preferences under
 * "start_day" and "app_uid", which MobileUsageWidget reads. onCreate first checks usage-stats
 * access. Without it, onCreate opens the Usage Access settings, finishes, and polls on mHandler
 * until access is granted, then restarts the process. Selecting a spinner item stores the start
 * day and runs buildAppListAsync. That task sums each installed app's mobile bytes since the
 * period start in the background, then sorts the rows and realigns appUids on the main thread. A
 * long press stores the uid of the pressed row.
 */
package com.CalriRel.MobileDataUsageWidget;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

  /**
   * Created on the thread that builds the activity, so its delayed runnables run on the main
   * looper and stay queued after finish().
   */
  private Handler mHandler = new Handler();

  /**
   * Holds the uid of each row in the order the list shows the rows, which onPostExecute sorts.
   * Long-press handling indexes it by list position.
   */
  ArrayList<Integer> appUids = new ArrayList<>();

  @SuppressLint ("WrongConstant")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Fetched before super.onCreate but only used afterwards.
    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    // Any mode other than MODE_ALLOWED, MODE_DEFAULT included, counts as not granted here.
    int mode =
        appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getPackageName());
    Log.v("Running", am.getRunningTasks(1).get(0).topActivity.toString());
    if (mode != AppOpsManager.MODE_ALLOWED) {
      Toast.makeText(
          getApplicationContext(), "Please allow Usage Access for Mobile Data Usage Widget", Toast.LENGTH_LONG).show();
      // Opens Usage Access only when this app, not Settings, is the top activity of the first
      // running task, so the settings screen isn't opened over itself.
      if (!am.getRunningTasks(1).get(0).topActivity.toString()
          .contains("android.settings.Settings") && am.getRunningTasks(1)
          .get(0).topActivity.toString().contains("MobileDataUsageWidget")) {
        Log.v("Showing", "Usage Access Settings");
        startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
      } else {
        Log.v("Showing", "Nothing");
      }
    }
    // On each run r shows the prompt and checks access again. If granted, it starts MainActivity
    // in a new task and restarts the process. If not, it posts itself again after 4 s, but only
    // while Settings is on top, so polling stops once the user leaves Settings.
    final Runnable r = new Runnable() {
      @Override
      public void run() {
        Log.v("Running", "r");
        Toast.makeText(
            getApplicationContext(), "Please allow Usage Access for Mobile Data Usage Widget", Toast.LENGTH_LONG).show();
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getPackageName());
        if (mode == AppOpsManager.MODE_ALLOWED) {
          Intent mStartActivity = new Intent(Intent.ACTION_MAIN);
          mStartActivity.setComponent(new ComponentName(getPackageName(), MainActivity.class.getName()));
          mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          getApplicationContext().startActivity(mStartActivity);
          appRestart(getApplicationContext());
        } else {
          Log.v("Running", am.getRunningTasks(1).get(0).topActivity.toString());
          if (am.getRunningTasks(1).get(0).topActivity.toString()
              .contains("android.settings.Settings")) {
            mHandler.postDelayed(this, 4 * 1000);
          }
        }
      }
    };
    Log.d("Build", "" + Build.FINGERPRINT);
    // Without access, schedules r in 5 s and closes this screen at once.
    if (appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
        android.os.Process.myUid(), getPackageName()) != AppOpsManager.MODE_ALLOWED) {
      mHandler.postDelayed(r, 5 * 1000);
      finish();
      // Checks again 5 s from now without holding up the main thread.
      mHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
              android.os.Process.myUid(), getPackageName()) != AppOpsManager.MODE_ALLOWED) {
            finish();
          }
        }
      }, 5 * 1000);
    }
    // Both readers use the same defaults: start day "15" and the hotspot (tethering) uid.
    SharedPreferences sharedPref = getSharedPreferences("MobileUsageWidget", MODE_PRIVATE);
    // Integer.parseInt throws on a non-numeric value; onItemSelected only ever stores pos + 1.
    final String startDayString = sharedPref.getString("start_day", "15");
    int startDay = Integer.parseInt(startDayString);
    int appUid = sharedPref.getInt("app_uid", NetworkStats.Bucket.UID_TETHERING);
    SharedPreferences.Editor cEditor = sharedPref.edit();
    // Writing the read values back makes sure both keys exist, with their defaults on first run,
    // for the widget to read.
    cEditor.putString("start_day", startDayString).apply();
    cEditor.putInt("app_uid", appUid).apply();
    Spinner spinner = findViewById(R.id.spinner);
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
        this, R.array.start_days, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    ListView lv = findViewById(R.id.listApps);
    ArrayList<String> appNameArrayList = new ArrayList<>();
    // The placeholder is added to the list the adapter wraps and then removed from it.
    appNameArrayList.add("Building app list. Please wait...");
    lv.setAdapter(new ArrayAdapter<String>(this,
        android.R.layout.simple_list_item_1, appNameArrayList));
    appNameArrayList.clear();

    lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(
          AdapterView<?> parent, View view, final int position, long id) {
        ListView lv = findViewById(R.id.listApps);
        // position indexes appUids, sorted like the rows. The uid saved here becomes the one the
        // widget reports.
        int appUid = appUids.get(position);
        SharedPreferences sharedPref = getSharedPreferences("MobileUsageWidget", MODE_PRIVATE);
        SharedPreferences.Editor cEditor = sharedPref.edit();
        cEditor.putInt("app_uid", appUid).apply();
        Toast.makeText(getApplicationContext(), "Selected App " + lv.getItemAtPosition(position),
            Toast.LENGTH_LONG).show();
        Log.v("long clicked", "pos: " + position + " uid:" + appUid);

        return true;
      }
    });

    spinner.setAdapter(adapter);
    spinner.setOnItemSelectedListener(this);
    // Maps the stored day to its position, the inverse of pos + 1 in onItemSelected: "15" selects
    // position 14. The listener is set first, so the selection callback starts the first list
    // build.
    spinner.setSelection(startDay-1);

  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  /**
   * makeRestartActivityTask starts the launch activity as the root of a fresh task. Then exit(0)
   * ends this process, so the activity comes up in a new process.
   */
  public static void appRestart(Context context) {
    PackageManager packageManager = context.getPackageManager();
    Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
    ComponentName componentName = intent.getComponent();
    Intent mainIntent = Intent.makeRestartActivityTask(componentName);
    context.startActivity(mainIntent);
    Runtime.getRuntime().exit(0);
  }

  /**
   * Returns rx + tx bytes summed over the buckets whose uid matches, or 0 if none matches or the
   * query throws RemoteException.
   */
  @RequiresApi (api = Build.VERSION_CODES.M)
  private long getApplicationUsage(int networkType, int uid, Calendar cal) {
    // The end is one year past now, so the window covers everything from cal up to the present.
    Date timeNow = new Date();
    Calendar calTo = Calendar.getInstance();
    long usage = 0;
    calTo.setTime(timeNow);
    calTo.add(Calendar.YEAR, 1);
    NetworkStatsManager networkStatsManager = (NetworkStatsManager) getApplicationContext().getSystemService(Context.NETWORK_STATS_SERVICE);
    try {
      // The null subscriber id and TYPE_MOBILE make querySummary return per-uid summary buckets
      // for mobile traffic.
      NetworkStats networkStats = networkStatsManager.querySummary(
          networkType, null, cal.getTimeInMillis(), calTo.getTimeInMillis());
      // The do-while reads a bucket before testing hasNextBucket. Several buckets can carry one
      // uid, and their bytes add up: 300000 + 200000 gives 500000.
      do {
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        networkStats.getNextBucket(bucket);
        if (bucket.getUid() == uid) {
          Log.v("UID found", "" + uid);
          usage += bucket.getRxBytes() + bucket.getTxBytes();
        }
      } while (networkStats.hasNextBucket());
      networkStats.close();
    } catch (RemoteException e) {
      e.printStackTrace();
    }

    return usage;
  }

  /**
   * Position 0 is stored as "1". Each selection, including the initial one, starts a new
   * buildAppListAsync, which reads the day just written.
   */
  @RequiresApi(api = Build.VERSION_CODES.O)
  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

    TextView tLongPress = findViewById(R.id.textLongPress);
    tLongPress.setText(R.string.textPleaseWait);
    SharedPreferences sharedPref = getSharedPreferences("MobileUsageWidget", MODE_PRIVATE);
    SharedPreferences.Editor cEditor = sharedPref.edit();
    cEditor.putString("start_day", "" + (pos + 1)).apply();
    new buildAppListAsync().execute();
  }

  /**
   * Blocks the calling thread for 5000 ms; if interrupted, it prints the stack trace and returns.
   */
  public void sleepFiveSecs() {
    try {
      Thread.sleep(5000);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
    // Another interface callback
  }

  /**
   * doInBackground fills the row texts and rowUids at matching indexes. onPostExecute, on the main
   * thread, sorts the texts and rebuilds appUids to match, then swaps in the new adapter.
   */
  @SuppressLint ("WrongConstant")
  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  private class buildAppListAsync extends AsyncTask<Void, Void, ArrayList<String>> {
    // Filled in the background; appUids, which long presses read, changes only in onPostExecute.
    private final ArrayList<Integer> rowUids = new ArrayList<>();

    @Override
    protected ArrayList<String> doInBackground(Void... voids) {

      SharedPreferences sharedPref = getSharedPreferences("MobileUsageWidget", MODE_PRIVATE);
      final String startDayString = sharedPref.getString("start_day", "15");
      int startDay = Integer.parseInt(startDayString);
      Date timeNow = new Date();
      Calendar calFrom = Calendar.getInstance();
      // Set the calendar to today
      calFrom.setTime(timeNow);

      Log.v("Day", "" + calFrom.get(Calendar.DAY_OF_MONTH));
      // A day of month below startDay means the period began last month. With startDay 15, March
      // 10 gives Feb 15 and March 20 gives March 15; startDay 31 in February gives Feb 28
      // (non-leap).
      if (calFrom.get(Calendar.DAY_OF_MONTH) < startDay) {
        calFrom.add(Calendar.MONTH, -1);
      }
      // A month without that day starts the period on its last day.
      calFrom.set(Calendar.DAY_OF_MONTH, Math.min(startDay, calFrom.getActualMaximum(Calendar.DAY_OF_MONTH)));

      // Clearing the time fields moves the period start to midnight of that day.
      calFrom.set(Calendar.HOUR, 0);

      calFrom.set(Calendar.AM_PM, Calendar.AM);

      calFrom.set(Calendar.HOUR_OF_DAY, 0);

      calFrom.set(Calendar.MINUTE, 0);

      calFrom.set(Calendar.SECOND, 0);
      calFrom.set(Calendar.MILLISECOND, 0);
      Log.v("Time from", "" + calFrom.getTime());
      final PackageManager pm = getPackageManager();
      //get a list of installed apps.
      List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
      ArrayList<String> appNameArrayList = new ArrayList<String>();

      // The tethering uid is the hotspot traffic entry
      appNameArrayList.add(
          " Mobile Hotspot: Data:" + getApplicationUsage
              (ConnectivityManager.TYPE_MOBILE, NetworkStats.Bucket.UID_TETHERING, calFrom) / 1000000 + " MB");
      rowUids.add(NetworkStats.Bucket.UID_TETHERING);
      for (ApplicationInfo packageInfo : packages) {

        // Runs one full querySummary per package. Packages that share a uid each get a row with
        // the same total.
        long appUsage = getApplicationUsage(ConnectivityManager.TYPE_MOBILE, packageInfo.uid, calFrom);
        // Only packages above 100000 bytes get a row; rowUids is appended in the same step to keep
        // indexes aligned.
        if (appUsage > 100000) {

          Log.v(packageInfo.loadLabel(pm).toString(),
              packageInfo.uid + " Data:" + appUsage);
          appNameArrayList.add(packageInfo.loadLabel(pm).toString() + ": Data:" + appUsage / 1000000 + " MB");
          rowUids.add(packageInfo.uid);
        }
      }
      return appNameArrayList;

    }

    @Override
    protected void onPostExecute(ArrayList<String> appNameArrayList) {
      ListView lv = findViewById(R.id.listApps);
      // Copy in insertion order, so an index in addedRows is also the index of that row's uid in
      // rowUids.
      ArrayList<String> addedRows = new ArrayList<>(appNameArrayList);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // Natural, case-sensitive String order, the same as appListSort uses. The hotspot row's
        // leading space sorts it before labels that start with a letter or digit.
        Collections.sort(appNameArrayList, Comparator.comparing(String::toString));
      } else {
        Collections.sort(appNameArrayList, new appListSort());
      }
      // Puts each row's uid at that row's sorted position.
      appUids.clear();
      for (String row : appNameArrayList) {
        // indexOf finds the first unclaimed row with this text. Nulling it means identical texts
        // take their uids one after another instead of all taking the first.
        int added = addedRows.indexOf(row);
        addedRows.set(added, null);
        appUids.add(rowUids.get(added));
      }
      ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_list_item_1,
          appNameArrayList);
      lv.setAdapter(arrayAdapter);
      TextView tLongPress = findViewById(R.id.textLongPress);
      tLongPress.setText(R.string.textLongPress);
    }

    // Orders by String.compareTo; used below API N.
    public class appListSort implements Comparator<String> {
      @Override
      public int compare(String o1, String o2) {

        return o1.compareTo(o2);
      }
    }
  }

}
