/*
 * Runs registered callbacks on one shared daemon timer that ticks every 100 ms. Callers take the
 * single instance from getInstance and call Startup once. Until Startup has run, AddMonitor
 * returns false and registers nothing. Each monitor is a map holding the callback, its interval in
 * milliseconds, the time it last fired and a key. On every tick the timer task walks that shared
 * list, fires each monitor whose interval has passed and stamps it with the tick time.
 * RemoveMonitor drops a monitor by key.
 */
package org.obvoza.utils.background;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BackgroundTimerUtil {

    /**
     * Tick period in milliseconds, so firing is rounded up to the next tick; a 250 ms monitor runs
     * about every 300 ms.
     */
    private static final int _TIME = 100;

    private static BackgroundTimerUtil _instance;
    /**
     * Blocks a second Startup, which would schedule the same TimerTask again and make
     * Timer.schedule throw IllegalStateException.
     */
    private boolean _isStartup;
    private Timer _timer;

    /**
     * The task casts "currtime" to long and "time" to int, so AddMonitor must store a Long and an
     * Integer under those keys.
     */
    private List<HashMap<String, Object>> _callbackList;

    public static BackgroundTimerUtil getInstance() {
        if (_instance == null) {
            _instance = new BackgroundTimerUtil();
        }

        return _instance;
    }

    public void Startup() {
        if (_isStartup) {
            return;
        }

        if (_callbackList == null) {
            _callbackList = new ArrayList<>();
        }

        // A daemon timer thread does not keep the JVM alive.
        _timer = new Timer(true);
        _timer.schedule(task, 0, _TIME);

        _isStartup = true;
    }

    /**
     * The timestamp starts at registration, so the first call comes after one full interval.
     * Duplicate keys are accepted, and a null key throws NullPointerException.
     */
    public synchronized boolean AddMonitor(BackgroundTimerCallback callback, int time, String key) {
        if (_isStartup
                && _callbackList != null
                && !key.isEmpty()) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("callback", callback);
            map.put("currtime", Calendar.getInstance().getTime().getTime());
            map.put("time", time);
            map.put("key", key);

            _callbackList.add(map);
            return true;
        }

        return false;
    }

    public synchronized boolean RemoveMonitor(String key) {
        if (key == null
                || key.isEmpty()
                || _callbackList == null
                || _callbackList.size() <= 0) {
            return false;
        }

        for (int i = 0; i < _callbackList.size(); i++) {
            if (_callbackList.get(i).containsKey("key")
                    && key.equals(_callbackList.get(i).get("key"))) {
                _callbackList.remove(i);
                break;
            }
        }

        // Returns true even when no entry matched the key.
        return true;
    }


    // Fires every monitor whose interval has elapsed since its last run, then resets its timestamp.
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            List<HashMap<String, Object>> snapshot;
            synchronized (BackgroundTimerUtil.this) {
                if (_callbackList == null || _callbackList.size() <= 0) {
                    return;
                }
                snapshot = new ArrayList<>(_callbackList);
            }

            for (int i = 0; i < snapshot.size(); i++) {
                HashMap<String, Object> model = snapshot.get(i);
                if (model != null) {
                    // Example: currtime 1000 and time 500 with a tick at now 1550 fires the
                    // callback and sets currtime to 1550, so the next run falls at or after 2050.
                    long currTime = (long) model.get("currtime");
                    int time = (int) model.get("time");
                    long now = Calendar.getInstance().getTime().getTime();

                    if ((now - currTime) >= time) {
                        BackgroundTimerCallback callback = (BackgroundTimerCallback) model.get("callback");
                        if (callback != null) {
                            callback.onCallback();
                        }

                        // The callback may shrink the list, for example by calling RemoveMonitor,
                        // so the timestamp is written to this monitor's own map from the snapshot.
                        model.put("currtime", now);
                    }
                }
            }
        }
    };
}
