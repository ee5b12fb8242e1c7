/*
 * Sets up process-wide services when the app starts and serves as a static hub shared by the
 * activities. onCreate stores the application context and initialises the database helper, the
 * three listener lists, analytics and push, so every static method here depends on it having run.
 * Callers register and unregister three listener types in static lists, and the notify methods
 * call each one in order on the calling thread. notifyMessageReceived also asks the chat DAO
 * whether an ad is due and, if so, fires the advertisement listeners.
 */
package com.galrilor.everyday;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParsePush;
import com.parse.SaveCallback;
import com.galrilor.everyday.db.HelperFactory;
import com.galrilor.everyday.models.ChatFlow;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class EverydayApplication extends Application {

	public static Context appContext = null;
	/**
	 * Key handed to the billing processor created in MainActivity.
	 */
	public static String LICENSE_KEY = "YOUR_LICENSE_KEY";
	
	/**
	 * These static lists are created in onCreate; a registration made before then would throw.
	 */
	private static ArrayList<MessageReceivedNotification> mMessageReceivedNotificationList;
	private static ArrayList<ProductPurchasedNotification> mProductPurchasedNotificationList;
	private static ArrayList<ReadyForAdvertisementNotification> mReadyForAdvertisementNotificationList;
	
	public static String TIME_FORMAT = "h:mm a";
	/**
	 * Shared by formatTime. SimpleDateFormat is not thread-safe, so format from one thread. With
	 * "h", 12:05 PM prints as "12:05 PM".
	 */
	public static SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat(TIME_FORMAT);
	
	public static String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY"; 
	public static String FLURRY_AD_SPACE_NAME = "EverydayWithYou";
	
	public static String PARSE_APPLICATION_KEY = "YOUR_PARSE_APPLICATION_KEY";
	public static String PARSE_CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		
		// Set up first so later callers of HelperFactory.getHelper find a helper.
		HelperFactory.setHelper(getApplicationContext());
    	
		mMessageReceivedNotificationList = new ArrayList<MessageReceivedNotification>();
		mProductPurchasedNotificationList = new ArrayList<ProductPurchasedNotification>();
		mReadyForAdvertisementNotificationList = new ArrayList<ReadyForAdvertisementNotification>();
		
		FlurryAgent.init(this, FLURRY_API_KEY);
		
		Parse.initialize(this, PARSE_APPLICATION_KEY, 
				PARSE_CLIENT_KEY);
		
		// Subscribes asynchronously; the callback only logs, so a failed subscription does not
		// stop startup.
		ParsePush.subscribeInBackground("", new SaveCallback() {
			  @Override
			  public void done(ParseException e) {
				  if (e == null) {
					  Log.d("com.parse.push", "successfully subscribed to the broadcast channel.");
				  } else {
					  Log.e("com.parse.push", "failed to subscribe for push", e);
				  }
			  }
		});
	}
	
	@Override
	public void onTerminate() {
		// Releases the database helper that onCreate set up.
		HelperFactory.releaseHelper();
		super.onTerminate();
	}
	
	public static int getDrawableByName(String resName) {
		
		// Returns -1 for a null name, otherwise getIdentifier's result, which is 0 when no
		// drawable of that name exists.
		return (resName == null) ? -1 :
			appContext.getResources().getIdentifier(resName, "drawable", appContext.getPackageName());
	}
	
	public static int getStringArrayByName(String resName) {
		// Same -1 and 0 results as getDrawableByName, looked up among array resources.
		return (resName == null) ? -1 :
			appContext.getResources().getIdentifier(resName, "array", appContext.getPackageName()); 
	}
	
	public static String formatTime(Date dateTime) {	
		// Uses the shared TIME_FORMATTER, e.g. 14:30 prints as "2:30 PM".
		return TIME_FORMATTER.format(dateTime);
	}
	
	/**
	 * Message Received Notification
	 */	
	public interface MessageReceivedNotification {
		void messageReceived(ChatFlow chatFlow);
	}
	
	public static void addMessageReceivedNotification(MessageReceivedNotification listener) {
		mMessageReceivedNotificationList.add(listener);
	}
	
	public static void removeMessageReceivedNotification(MessageReceivedNotification listener) {
		mMessageReceivedNotificationList.remove(listener);
	}
	
	public static void notifyMessageReceived(ChatFlow chatFlow) {
		// Listeners run in registration order; adding or removing one inside a callback would make
		// this loop throw ConcurrentModificationException.
		for(MessageReceivedNotification listener : mMessageReceivedNotificationList) {
			listener.messageReceived(chatFlow);
		}
		
		// A database error here is printed and the ad check skipped; the message listeners have
		// already run.
		try {
			if (HelperFactory.getHelper().getChatFlowDAO().isReadyForAdvertisement()) {
				notifyReadyForAdvertisement();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Product Purchased Notification
	 */
	public interface ProductPurchasedNotification {
		void productPurchased(String productId);
	}
	
	public static void addProductPurchasedNotification(ProductPurchasedNotification listener) {
		mProductPurchasedNotificationList.add(listener);
	}
	
	public static void removeProductPurchasedNotification(ProductPurchasedNotification listener) {
		mProductPurchasedNotificationList.remove(listener);
	}
	
	public static void notifyProductPurchasedNotification(String productId) {
		for(ProductPurchasedNotification listener : mProductPurchasedNotificationList) {
			listener.productPurchased(productId);
		}
	}

	/**
	 * Ready For Advertisement Notification
	 */
	public interface ReadyForAdvertisementNotification {
		void readyForAdvertisement();
	}
	public static void addReadyForAdvertisementNotification(ReadyForAdvertisementNotification listener) {
		mReadyForAdvertisementNotificationList.add(listener);
	}
	
	public static void removeReadyForAdvertisementNotification(ReadyForAdvertisementNotification listener) {
		mReadyForAdvertisementNotificationList.remove(listener);
	}
	
	public static void notifyReadyForAdvertisement() {
		for(ReadyForAdvertisementNotification listener : mReadyForAdvertisementNotificationList) {
			listener.readyForAdvertisement();
		}
	}
	
	/**
	 * Same object as the public appContext field; null until onCreate runs.
	 */
	public static Context getAppContext() {
		return appContext;
	}
}
