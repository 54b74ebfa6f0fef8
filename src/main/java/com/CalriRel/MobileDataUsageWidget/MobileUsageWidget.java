/*
 * A home-screen widget shows the whole megabytes of mobile data used by the uid in "app_uid" since
 * the current period start, which the "start_day" setting fixes; MainActivity writes both values.
 * onUpdate reads the settings and calls updateAppWidget for each widget id. updateAppWidget works
 * out the period start, sums the bucket bytes through getApplicationUsage and pushes a
 * RemoteViews. Tapping the number sends a broadcast back to this receiver. onReceive treats every
 * broadcast as a refresh of all widget instances.
 */
package com.CalriRel.MobileDataUsageWidget;

import android.app.PendingIntent;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import java.util.Calendar;
import java.util.Date;

public class MobileUsageWidget extends AppWidgetProvider {
    private static final String APPWIDGET_UPDATE = AppWidgetManager.ACTION_APPWIDGET_UPDATE;

    /**
     * Uses the same period start as MainActivity's list. With startDay 15, April 3 gives March 15.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId, int startDay, int appUid) {

        Date timeNow = new Date();
        Calendar calFrom = Calendar.getInstance();
        // Set the calendar to today
        calFrom.setTime(timeNow);
        Log.d("Day", "" + calFrom.get(Calendar.DAY_OF_MONTH));
        if (calFrom.get(Calendar.DAY_OF_MONTH) < startDay) {
            calFrom.add(Calendar.MONTH, -1);
        }
        // A month without that day starts the period on its last day.
        calFrom.set(Calendar.DAY_OF_MONTH, Math.min(startDay, calFrom.getActualMaximum(Calendar.DAY_OF_MONTH)));

        Log.d("Time from", "" + calFrom.getTime());
        // The start is logged before these lines clear the time fields, so the log still shows the
        // current time of day.
        calFrom.set(Calendar.HOUR, 0);
        calFrom.set(Calendar.AM_PM, Calendar.AM);
        calFrom.set(Calendar.HOUR_OF_DAY, 0);
        calFrom.set(Calendar.MINUTE, 0);
        calFrom.set(Calendar.SECOND, 0);
        calFrom.set(Calendar.MILLISECOND, 0);
        long appUsage = getApplicationUsage(context, ConnectivityManager.TYPE_MOBILE, appUid, calFrom);
        // Truncating division with a leading space: 2500000 bytes is shown as " 2".
        String mobileDataUsage = " " + appUsage / 1000000;
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.mobile_usage_widget);
        views.setTextViewText(R.id.mutext, mobileDataUsage);

        //Intent to sync
        Intent intent = new Intent(context, MobileUsageWidget.class);
        // Request code 0 and FLAG_UPDATE_CURRENT give every widget instance the same
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.mutext, pendingIntent);
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
        // Shown once for each widget id that is updated.
        Toast.makeText(context, "Data usage updated", Toast.LENGTH_LONG).show();
    }

    @RequiresApi (api = Build.VERSION_CODES.M)
    private static long getApplicationUsage(Context context, int networkType, int uid, Calendar cal) {
        long appUsage = 0;
        NetworkStatsManager networkStatsManager = (NetworkStatsManager) context.getApplicationContext().getSystemService(Context.NETWORK_STATS_SERVICE);
        try {
            NetworkStats networkStats = networkStatsManager.querySummary(networkType, null, cal.getTimeInMillis(), System.currentTimeMillis());
            // Each bucket is read before hasNextBucket is checked, and buckets with a matching uid
            // add up.
            do {
                NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                networkStats.getNextBucket(bucket);
                if (bucket.getUid() == uid) {
                    appUsage += bucket.getRxBytes() + bucket.getTxBytes();
                }
            } while (networkStats.hasNextBucket());
            networkStats.close();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return appUsage;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        SharedPreferences sharedPref = context.getSharedPreferences("MobileUsageWidget", Context.MODE_PRIVATE);
        final String startDayString = sharedPref.getString("start_day", "15");
        int startDay = Integer.parseInt(startDayString);
        // The hotspot (tethering) entry, the same default MainActivity uses.
        int appUid = sharedPref.getInt("app_uid", NetworkStats.Bucket.UID_TETHERING);
        for (int widgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, widgetId, startDay, appUid);
        }
    }

    /**
     * super.onReceive isn't called, so AppWidgetProvider's own dispatch is skipped and every
     * broadcast refreshes all widget ids of this provider.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("Received", "ran");
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, MobileUsageWidget.class);
        onUpdate(context, mgr, mgr.getAppWidgetIds(cn));
    }

    @Override
    public void onEnabled(Context context) {
    }

}
