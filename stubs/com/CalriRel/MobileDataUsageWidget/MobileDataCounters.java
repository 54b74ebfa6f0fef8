/*
 * Stand-in for the phone's data counters (Android's network stats service), which Robolectric lacks.
 * It installs a real NetworkStatsManager whose service answers each usage query with the per-uid
 * mobile bytes set here, for any period, so the app's own NetworkStats loops run unchanged.
 */
package com.CalriRel.MobileDataUsageWidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.os.SystemClock;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

final class MobileDataCounters {
  private static final Map<Integer, long[]> rxTxBytes = new LinkedHashMap<>();
  /** Start of the period that the last query asked for. */
  static long lastStart;

  /** Sets a uid's rx and tx bytes: one pair for each state bucket, the default state first. */
  static void set(int uid, long... rxTxBytesPerState) {
    rxTxBytes.put(uid, rxTxBytesPerState);
  }

  /** Clears the counters and registers them as the app's NETWORK_STATS_SERVICE. */
  static void install(Application app) {
    rxTxBytes.clear();
    INetworkStatsSession session = proxy(INetworkStatsSession.class, (p, method, args) -> {
      if (!method.getName().equals("getSummaryForAllUid")) {
        return null;
      }
      lastStart = (Long) args[1];
      NetworkStats stats = new NetworkStats(SystemClock.elapsedRealtime(), rxTxBytes.size());
      rxTxBytes.forEach((uid, bytes) -> {
        for (int i = 0; i < bytes.length; i += 2) {
          stats.insertEntry(new NetworkStats.Entry(null, uid, NetworkStats.SET_DEFAULT + i / 2,
              NetworkStats.TAG_NONE, NetworkStats.METERED_YES, NetworkStats.ROAMING_NO,
              NetworkStats.DEFAULT_NETWORK_YES, bytes[i], 0, bytes[i + 1], 0, 0));
        }
      });
      return stats;
    });
    INetworkStatsService service = proxy(INetworkStatsService.class,
        (p, method, args) -> method.getName().equals("openSessionForUsageStats") ? session : null);
    shadowOf(app).setSystemService(Context.NETWORK_STATS_SERVICE, new NetworkStatsManager(app, service));
  }

  private static <T> T proxy(Class<T> type, InvocationHandler handler) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
  }
}
