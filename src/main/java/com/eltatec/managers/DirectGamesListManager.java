/*
 * Keeps the list of running games by polling the server with the "g" command on a timer and
 * publishing each new list. A timer task ticks once a second and requests a refresh when the
 * configured delay has passed since the last request and the user is not playing. Every request
 * that is not forced is also held back until 5000 ms have passed since the last one. setList
 * stores the server's reply and broadcasts "GAMESLIST_UPDATED" on the "GAMESLIST" channel, and
 * readers get counts or a copy of the list under dataSync.
 */
package com.eltatec.managers;

import com.eltatec.data.ServerGameList;
import com.eltatec.lib.AppFactory;
import com.eltatec.lib.AppMessage;
import com.eltatec.lib.network.NetworkFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class DirectGamesListManager
{
    public static ArrayList<ServerGameList> list = new ArrayList<>();
    public static  int total = 0;

    /**
     * Default gap between timer-driven refreshes. A smaller gap set through setUpdateDelayMs is
     * still floored by MIN_DELAY_UPDATE_LIST: with 2000, ticks at 2 s and 3 s are dropped by
     * requestUpdate, and the request goes out at 5 s.
     */
    private static final int DEFAULT_DELAY_UPDATE_LIST = 15000; //ms
    private static final int MIN_DELAY_UPDATE_LIST = 5000; //ms

    private static Timer mTimer = null;
    private static Object dataSync = new Object();
    private static long mLastUpdateTime = 0;
    private static int mUpdateDelayMs = DEFAULT_DELAY_UPDATE_LIST;

    public static void startUpdate()
    {
        // Cancels any previous timer before creating a new one, then requests at once instead of
        // waiting for the first delay to pass.
        stopUpdate();
        requestUpdate();

        mTimer = new Timer();

        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                long currentDate = (new Date()).getTime();
                int updateDelayMs;
                synchronized (dataSync)
                {
                    updateDelayMs = mUpdateDelayMs;
                }
                if ((currentDate-mLastUpdateTime)>=updateDelayMs && !UserInfoManager.isPlaying())
                    requestUpdate();
            }
        };

        mTimer.schedule(tt, 0, 1000);
    }

    public static void stopUpdate()
    {
        synchronized (dataSync)
        {
            if (mTimer != null)
            {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }

    public static void setUpdateDelayMs(int delayMs)
    {
        synchronized (dataSync)
        {
            mUpdateDelayMs = delayMs;
        }
    }

    public static void restoreDefaultUpdateDelayMs()
    {
        synchronized (dataSync)
        {
            mUpdateDelayMs = DEFAULT_DELAY_UPDATE_LIST;
        }
    }

    public static void requestUpdate(boolean force)
    {
        long currentTime = (new Date()).getTime();
        synchronized (dataSync)
        {
            // Forced requests skip the 5000 ms floor; the time is taken before sending and
            // recorded only once the command has been sent.
            if (!force && (currentTime-mLastUpdateTime < MIN_DELAY_UPDATE_LIST))
                return;
        }
        NetworkFactory.sendCommand("g");
        synchronized (dataSync)
        {
            mLastUpdateTime = currentTime;
        }
    }

    public static void requestUpdate()
    {
        requestUpdate(false);
    }

    public static int getGamesCount()
    {
        synchronized (dataSync) {
            return list.size();
        }
    }

    public static int getGamesTotal()
    {
        synchronized (dataSync) {
            return total;
        }
    }

    public static void setList(ArrayList<ServerGameList> list, int total)
    {
        synchronized (dataSync) {
            DirectGamesListManager.list = list;
            DirectGamesListManager.total = total;
        }
        AppMessage msg = new AppMessage("GAMESLIST_UPDATED");
        AppFactory.sendAppMessage(msg, "GAMESLIST");
    }

    public static ArrayList<ServerGameList> getGamesList()
    {
        synchronized (dataSync) {
            // Returns a copy, so callers can iterate it while setList replaces the stored list.
            return new ArrayList<>(list);
        }
    }

}
