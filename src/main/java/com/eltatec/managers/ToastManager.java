/*
 * Shows styled toasts from any thread by posting the work to the front of the main looper's queue,
 * where createToast builds the toast only if the app is in the foreground. The error, success,
 * info and announce variants run the same code; only the two- and three-argument forms differ.
 * Two-argument calls paint the toast background with the snackbar color and show it directly.
 * Three-argument calls pass flags to the toast and go through showOrQueueToast, which drops a
 * toast flagged FLAG_DISABLE_DISPLAY_IF_PLAYING while UserInfoManager reports a game in progress.
 */
package com.eltatec.managers;

import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.eltatec.R;
import com.eltatec.app.EltaTecApp;
import com.eltatec.config.Globals;
import com.eltatec.lib.display.Toast;

/**
 * Static methods to show toast
 *
 */

public class ToastManager
{
    /**
     * Posting at the front of the queue lets the toast run ahead of main-thread work that is
     * already pending, and the Handler makes this callable from network or worker threads.
     */
    public static void showErrorToast (final String sText, final int duration)
    {
        new Handler(Looper.getMainLooper()).postAtFrontOfQueue(new Runnable()
        {
            @Override public void run()
            {
                createToast(sText, duration);
            }
        });
    }

    public static void showErrorToast (final String sText, final int duration, final int flags)
    {
        new Handler(Looper.getMainLooper()).postAtFrontOfQueue(new Runnable()
        {
            @Override public void run()
            {
                createToast(sText, duration, flags);
            }
        });
    }

    public static void showSuccessToast (final String sText, final int duration)
    {
        new Handler(Looper.getMainLooper()).postAtFrontOfQueue(new Runnable()
        {
            @Override public void run()
            {
                createToast(sText, duration);
            }
        });
    }

    public static void showSuccessToast (final String sText, final int duration, final int flags)
    {
        new Handler(Looper.getMainLooper()).postAtFrontOfQueue(new Runnable()
        {
            @Override public void run()
            {
                createToast(sText, duration, flags);
            }
        });
    }

    public static void showInfoToast (final String sText, final int duration)
    {
        new Handler(Looper.getMainLooper()).postAtFrontOfQueue(new Runnable()
        {
            @Override public void run()
            {
                createToast(sText, duration);
            }
        });
    }

    public static void showInfoToast (final String sText, final int duration, final int flags)
    {
        new Handler(Looper.getMainLooper()).postAtFrontOfQueue(new Runnable()
        {
            @Override public void run()
            {
                createToast(sText, duration, flags);
            }
        });
    }

    public static void showAnnounceToast (final String sText, final int duration)
    {
        new Handler(Looper.getMainLooper()).postAtFrontOfQueue(new Runnable()
        {
            @Override public void run()
            {
                createToast(sText, duration);
            }
        });
    }

    public static void showAnnounceToast (final String sText, final int duration, final int flags)
    {
        new Handler(Looper.getMainLooper()).postAtFrontOfQueue(new Runnable()
        {
            @Override public void run()
            {
                createToast(sText, duration, flags);
            }
        });
    }

    /**
     * Must run on the main thread, which the show methods ensure. When the app is in the
     * background nothing is created and the text is dropped.
     */
    static void createToast (String sText, int duration)
    {
        if (! EltaTecApp.isApplicationInForeground())
            return;

        Toast toast = Toast.makeText(Globals.getAppContext(), sText, duration);
        android.view.View toastView = toast.getView();
        toastView.setBackgroundColor(ContextCompat.getColor(Globals.getAppContext(), R.color.snackbar_bg));
        toast.show();
    }

    static void createToast (String sText, int duration, int flags)
    {
        if (! EltaTecApp.isApplicationInForeground())
            return;

        Toast toast = Toast.makeText(Globals.getAppContext(), sText, duration, flags);
        android.view.View toastView = toast.getView();
        showOrQueueToast(toast);
    }

    /**
     * Both conditions must hold. For example, flags with that bit set while isPlaying() is true
     * return true, while the same flags with isPlaying() false, or flags without the bit, return
     * false.
     */
    private static boolean toastMustBeIgnored (Toast toast)
    {
        return ((toast.flags & Toast.FLAG_DISABLE_DISPLAY_IF_PLAYING) != 0) && UserInfoManager.isPlaying();
    }

    private static void showOrQueueToast (Toast toast)
    {
        if (toastMustBeIgnored(toast))
            return;

        toast.show();
    }
}
