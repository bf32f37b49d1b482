/*
 * Runs the live background's frame loop on an Android Handler while the registered ActiveCounters
 * hold a positive total count. activeCount keeps that sum; register, unregister and updateCount
 * (called from increment and decrement) adjust it, posting the self-reposting TickTask when the
 * sum rises from 0 and cancelling it when the sum falls to 0. Each tick and each one-off refresh
 * calls the host's updateState, drawFrame and advanceFrame in that order. getInstance keeps one
 * scheduler per host.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

/**
 * 라이브배경을 주기적으로 갱신하기 위해 handler와 runnable을 사용하는 
 * 스케줄링 클래스로 등록된 항목의 count 합이 0보다 크면 항상 작동되도록 한다.
 * 즉, running count가 0보다 클 때 runnnable이 계속 동작한다.
 * 
 */
public final class RedrawScheduler {
    private static RedrawScheduler instance = null;

    /**
     * A call with a different host resets the current scheduler, which clears its counters and
     * cancels its tick, and then builds a fresh one for the new host.
     */
    public static RedrawScheduler getInstance(LivebackHost host) {
        if (RedrawScheduler.instance == null) {
            RedrawScheduler.instance = new RedrawScheduler();
            instance.host = host;
            instance.context = host.getContext();
        } else {
            if (instance.host != host) {
                instance.reset();
                RedrawScheduler.instance = new RedrawScheduler();
                instance.host = host;
                instance.context = host.getContext();
            }
        }

        return RedrawScheduler.instance;
    }

    /**
     * Delay in milliseconds between ticks for postDelayed; 25 ms gives at most 1000 / 25 = 40
     * frames per second.
     */
    private static final int DEFAULT_INTERVAL = 25;

    private Handler handler;
    private Context context;
    private TickTask tickTask;
    private ArrayList counters;
    private int activeCount;
    private int interval;
    private LivebackHost host;

    public RedrawScheduler() {
        tickTask = new TickTask();
        interval = DEFAULT_INTERVAL;
        // The no-argument Handler binds to the Looper of the thread that constructs the scheduler,
        // so ticks run on that thread.
        handler = new Handler();
        activeCount = 0;
        host = null;
        counters = new ArrayList();
    }

    private void reset() {
        counters.clear();
        if (activeCount > 0) {
            handler.removeCallbacks(tickTask);
        }
        activeCount = 0;
    }

    public final void register(ActiveCounter ctr) {
        if (ctr != null && !counters.contains(ctr)) {
            counters.add(ctr);
            ctr.owner = this;

            // Only a rise from 0 posts the task, so at most one tick chain runs; for example,
            // registering a counter of 2 into a total of 0 gives 2 and starts ticking.
            int old = activeCount;
            activeCount += ctr.count;
            if (old == 0 && activeCount > 0) {
                handler.post(tickTask);
            }
        }
    }

    public final void unregister(ActiveCounter ctr) {
        if (ctr != null && counters.contains(ctr)) {
            counters.remove(ctr);
            ctr.owner = null;

            int old = activeCount;
            activeCount -= ctr.count;
            if (old > 0 && activeCount == 0) {
                handler.removeCallbacks(tickTask);
            }
        }
    }

    /**
     * ActiveCount의 count값이 변경되었고 repeat을 관리하게 됨.  
     * 
     * @param ctr ActiveCounter객체
     * @param oldCount 변경 전 count값
     */
    public final void updateCount(ActiveCounter ctr, int oldCount) {
        // The counter's old share is swapped for its new one; for example, a total of 1 with a
        // counter going from 1 to 0 becomes 1 - 1 + 0 = 0, which stops the ticks.
        if (ctr != null && counters.contains(ctr)) {
            int old = activeCount;
            activeCount -= oldCount;
            activeCount += ctr.count;
            if (old == 0 && activeCount > 0) {
                // Removing before posting keeps a second chain from starting beside one that is
                // already pending.
                handler.removeCallbacks(tickTask);
                handler.post(tickTask);
            } else if (old > 0 && activeCount == 0) {
                handler.removeCallbacks(tickTask);
                // After the loop stops, one last frame is drawn so the screen shows the final
                // state.
                refresh();
            }
        }
    }

    public final void refresh() {
        if (null != host) {
            host.updateState();
            host.drawFrame();
            host.advanceFrame();
        }
    }

    private final class TickTask implements Runnable {
        public final void run() {
            if (null != host) {
                host.updateState();
                host.drawFrame();
                host.advanceFrame();
            }

            // The task reposts itself on every run, so it keeps going until removeCallbacks
            // cancels it.
            handler.postDelayed(this, interval);
        }
    }
}
