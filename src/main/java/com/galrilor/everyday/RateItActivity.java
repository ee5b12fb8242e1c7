/*
 * Shows a rating prompt on a schedule kept in preferences as a state number and a startup counter.
 * At startup, displayIfNeed advances the state through incRateStatus and decides whether to open
 * this activity. The Close button advances the state again, and the Rate button fixes it at the
 * rated value. The state climbs from 0 to 4 and then stays there, so that only every fifth call
 * shows the screen; stepping into state 2 also posts a delayed reminder.
 */
package com.galrilor.everyday;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.galrilor.everyday.utils.Utils;

public class RateItActivity extends FragmentActivity {
	
	private static String RATE_STATE = "RATE_STATE";
	private static String STARTUP_COUNTER = "STARTUP_COUNTER";
	
	/**
	 * Stored under RATE_STATE; -1 stops every prompt, and 0 to 4 are stepped through one at a time
	 * by incRateStatus.
	 */
	private static int RATE_STATE_RATED = -1;
	private static int RATE_STATE_DEFAULT_UNDEFINED = 0;
	private static int RATE_STATE_FIRST_START = 1; 
	private static int RATE_STATE_REMIND_15_MINUTES = 2; 
	private static int RATE_STATE_NEXT_STARTUP = 3; 
	private static int RATE_STATE_EVERY_5_STARTUP = 4; 
	
	private Button buttonClose;
	private Button buttonRateIt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rate_it);
		
		buttonClose = (Button) findViewById(R.id.buttonClose);
		buttonRateIt = (Button) findViewById(R.id.buttonRateIt);
		
		buttonClose.setOnClickListener(mButtonCloseClickListener);
		buttonRateIt.setOnClickListener(mButtonRateClickListener);
	}

	/**
	 * Decides on the state read before any increment. At state 3 the state is left as it is and
	 * the screen is shown. At state 4 only the counter logic in incRateStatus can show it. At
	 * states 0 to 2 the state is advanced and the screen is shown.
	 */
	public static void displayIfNeed(Context context){
		final int currentState = Utils.getPrefInt(RATE_STATE, RATE_STATE_DEFAULT_UNDEFINED);
		if(currentState != RATE_STATE_RATED){
			if(currentState != RATE_STATE_NEXT_STARTUP){
				incRateStatus(context);
			}
			if(currentState != RATE_STATE_EVERY_5_STARTUP){
				showRateScreen(context);
			}
		}
	}	
	
	public static void incRateStatus(final Context context){
		int currentState = Utils.getPrefInt(RATE_STATE, RATE_STATE_DEFAULT_UNDEFINED);
		Log.w("incRateStatus", "currentState=" + String.valueOf(currentState));
		Log.w("incRateStatus", "startupCounter=" + String.valueOf(Utils.getPrefInt(STARTUP_COUNTER, 0)));
		// In state 4 the counter counts calls: a stored 4 becomes 5, shows the screen and is saved
		// back as 0, so the screen appears once per five calls.
		if(currentState == RATE_STATE_EVERY_5_STARTUP){
			int startupCounter = Utils.getPrefInt(STARTUP_COUNTER, 0);
			
			startupCounter++;
			if(startupCounter == 5){
				startupCounter = 0;
				showRateScreen(context);
			}
			
			Utils.saveToPrefs(STARTUP_COUNTER, startupCounter);
		}
		// The pre-increment also updates the local value, so the check below sees the new state;
		// for example 1 becomes 2 and starts the reminder.
		if(currentState < RATE_STATE_EVERY_5_STARTUP){
			Utils.saveToPrefs(RATE_STATE, ++currentState);
		}
		
		if(currentState == RATE_STATE_REMIND_15_MINUTES){
			// new Handler() binds to the calling thread's Looper, so this must run on a thread
			// that has one, such as the main thread.
			Handler handler = new Handler();
		    handler.postDelayed(new Runnable() {
		        public void run() {
		        	final int currentStateRun = Utils.getPrefInt(RATE_STATE, RATE_STATE_DEFAULT_UNDEFINED);
		    		// Re-reads the state after 15 minutes (900000 ms), so the reminder is dropped
		    		// if the state has moved on in the meantime.
		    		if(currentStateRun == RATE_STATE_REMIND_15_MINUTES){
		    			showRateScreen(context);
		    		}
		        }
		    }, 15 * 60 * 1000);
		}
	}
	
	public static void showRateScreen(Context context){
		Log.w("showRateScreen", "currentState=" + String.valueOf(Utils.getPrefInt(RATE_STATE, RATE_STATE_DEFAULT_UNDEFINED)));
		Intent intent = new Intent(EverydayApplication.getAppContext(), RateItActivity.class);
		// Needed because the given context may be the application context rather than an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	private View.OnClickListener mButtonCloseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			incRateStatus(EverydayApplication.appContext);
			finish();
		}
	};
	
	private View.OnClickListener mButtonRateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Saved before leaving, so the prompt does not return even if the store cannot be
			// opened.
			Utils.saveToPrefs(RATE_STATE, RATE_STATE_RATED);
			
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW, 
	                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
			}
		}
	};
}
