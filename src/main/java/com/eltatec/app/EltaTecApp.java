package com.eltatec.app;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Bundle;

import com.eltatec.config.Globals;
import com.eltatec.lib.network.NetworkFactory;

import java.util.Timer;
import java.util.TimerTask;


/**
 * Tracks whether any activity is visible and, after a fixed time in background, closes the network
 * and asks for the main activity on return.
 */
public class EltaTecApp extends Application {

	/**
	 * Seconds; multiplied by 1000 when scheduling, so 120 gives a 120000 ms delay.
	 */
	private static int mBackgroundTimerDelaySec = 120; // background max timer delay (seconds)
	private static Timer mBackgroundTimer = null;
	private static boolean isForeground = false;
	public static Activity currentActivity = null; // currently displayed activity
	public static boolean mustDisplayMainAtRestart = false;

	public static boolean isApplicationInForeground() { return isForeground; }

	// Tracks started/stopped activities to detect when the app enters foreground or background
	public class MyLifecycleHandler implements ActivityLifecycleCallbacks {
		private int started = 0;
		private int stopped = 0;
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
		@Override
		public void onActivityDestroyed(Activity activity) {}
		@Override
		public void onActivityPaused(Activity activity) {}
		@Override
		public void onActivityResumed(Activity activity) {}
		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
		@Override
		public void onActivityStarted(Activity activity) {
			started++;
			if (!isForeground) {
				isForeground = true;
				onEnterForeground();
			}
			currentActivity = activity;

		}
		@Override
		public void onActivityStopped(Activity activity) {
			stopped++;
			// The counts only match when every started activity has stopped; moving between
			// activities starts the new one before the old one stops, so no background event fires
			// mid-transition.
			if ((started == stopped) && isForeground) {
				isForeground = false;
				currentActivity = null;
				onEnterBackground();
			}
		}

		public void onEnterForeground() {
			stopBackgroundTimer();
			if(NetworkFactory.isNetworkActive()) {
                NetworkFactory.sendCommand("appevt enter_fg");
            }

            /*
				If we need to display the main activity when entering back the APP (after pause > delay)
			*/
			if(mustDisplayMainAtRestart){
				// Set by the background timer task once the delay has elapsed; cleared here so it
				// applies to one return only.
				Globals.goBackToMainActivity();
				mustDisplayMainAtRestart = false;
			}
		}

		public void onEnterBackground() {
			if(NetworkFactory.isNetworkActive()) {
                NetworkFactory.sendCommand("appevt enter_bg");
            }
			// Any earlier timer is cancelled first, so only one countdown runs at a time.
			startBackgroundTimer();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Globals.init(getApplicationContext());
		registerActivityLifecycleCallbacks(new MyLifecycleHandler());
			final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
			// Thread.setDefaultUncaughtExceptionHandler crash catching
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable ex) {
					// Nothing to report for a null throwable.
					if(ex==null)
						return;
					try {
						String msg = ex.getMessage();
						StackTraceElement[] stackArr;
						// When a cause exists, its trace replaces the outer one; the message still
						// starts with the outer message, which concatenates as "null" when absent.
						if (ex.getCause() != null){
							stackArr = ex.getCause().getStackTrace();
							for(int i=0;i<stackArr.length;i++)
								if(stackArr[i]!=null)
									msg += " / "+stackArr[i].toString();
						}
						else {
							stackArr = ex.getStackTrace();
							for(int i=0;i<stackArr.length;i++)
								if(stackArr[i]!=null)
									msg += " / "+stackArr[i].toString();
						}
						// Failures while reporting are swallowed so the handler itself never
						// throws.
						NetworkFactory.sendLogError("exception: "+msg);
					}
					catch(Exception e) {
					}
					if (previousHandler != null)
						previousHandler.uncaughtException(thread, ex);
				}
			});
		}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	// Release some memory while keeping the liberty to return to your app
	@Override
	public void onTrimMemory(final int level) {
		super.onTrimMemory(level);
	}

	// Its termination cannot be guaranteed, and you should not rely on it
	@Override
	public void onTerminate() {
		super.onTerminate();
		stopBackgroundTimer();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// =========================================================================================
	// Start the timer of max delay we accept while the apps is in background
	// =========================================================================================
	private void startBackgroundTimer() {
		synchronized (EltaTecApp.class) {
		// checking if the timer is already started
		stopBackgroundTimer();
		//starting a new timer
		final Timer timer = new Timer();
		mBackgroundTimer = timer;
		// The task runs on the Timer's own thread, not the main thread.
		mBackgroundTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (EltaTecApp.class) {
					if (mBackgroundTimer != timer)
						return;
					NetworkFactory.closeNetwork();
					// Clears the field so a later start or stop finds no finished timer to cancel.
					stopBackgroundTimer();
					EltaTecApp.mustDisplayMainAtRestart = true;
				}
			}
		}, mBackgroundTimerDelaySec * 1000);
		}
	}

	// =========================================================================================
	// Stop the timer of the background
	// =========================================================================================
	private void stopBackgroundTimer() {
		synchronized (EltaTecApp.class) {
		// checking if any background timer was started
		if(mBackgroundTimer != null) {
			//Cancel the timer
			mBackgroundTimer.cancel();
			// nulling the timer object
			mBackgroundTimer = null;
		}
		}
	}
}
