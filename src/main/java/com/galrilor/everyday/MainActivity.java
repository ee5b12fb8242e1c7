/*
 * Hosts three tab pages in a ViewPager with three tab buttons kept in step with the page, and owns
 * the in-app billing processor and a Flurry interstitial ad. mTabButtons maps page index to button
 * id both ways: a tap looks up its index to switch pages, and a page change marks only its button
 * selected. A completed purchase activates the matching character through the DAO, broadcasts it
 * through EverydayApplication and logs an analytics event. The ad listener is registered in
 * onCreate and removed in onDestroy, since the application's static list would otherwise keep
 * calling into a destroyed activity.
 */
package com.galrilor.everyday;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.flurry.android.FlurryAgent;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.galrilor.everyday.db.HelperFactory;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends FragmentActivity implements BillingProcessor.IBillingHandler {
    
    private ViewPager viewPagerMain;
    private MainViewPagerAdapter mMainViewPagerAdapter;    
    
    /**
     * Order matters: index i is both a page position and its tab button, and the array length sets
     * the page count.
     */
    private Integer[] mTabButtons = new Integer[] {R.id.imageButtonTab1, R.id.imageButtonTab2, R.id.imageButtonTab3};     
    private FlurryAdInterstitial mFlurryAdInterstitial;
    
    private BillingProcessor mBillingProcessor;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        viewPagerMain = (ViewPager)findViewById(R.id.viewPagerMain);
        mMainViewPagerAdapter = new MainViewPagerAdapter(getSupportFragmentManager());
        viewPagerMain.setAdapter(mMainViewPagerAdapter);
        viewPagerMain.addOnPageChangeListener(viewPagerMainOnPageChangeListener);
        // Called by hand because the listener does not fire for the initial page, so the first
        // button would otherwise start unselected.
        viewPagerMainOnPageChangeListener.onPageSelected(viewPagerMain.getCurrentItem());
        
        findViewById(R.id.imageButtonTab1).setOnClickListener(tabButtonClickListener);
        findViewById(R.id.imageButtonTab2).setOnClickListener(tabButtonClickListener);
        findViewById(R.id.imageButtonTab3).setOnClickListener(tabButtonClickListener);
        
        // This activity is the billing handler, so purchase and error callbacks below arrive here.
        mBillingProcessor = new BillingProcessor(this, EverydayApplication.LICENSE_KEY, this);        
        
        android.os.Handler handler = new android.os.Handler();
        // RateItActivity.displayIfNeed runs 1000 ms after startup on the main thread.
        handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				RateItActivity.displayIfNeed(MainActivity.this);
			}
		}, 1000);     
       
        
        Log.w("MainActivity", "onCreate");
        FlurryAgent.logEvent("Startup");
                        
        // Fetched up front so an ad can be ready when the first advertisement notification
        // arrives.
        mFlurryAdInterstitial = new FlurryAdInterstitial(MainActivity.this, EverydayApplication.FLURRY_AD_SPACE_NAME);
		mFlurryAdInterstitial.fetchAd();
        EverydayApplication.addReadyForAdvertisementNotification(mReadyForAdvertisementNotification);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The billing processor sees activity results first; only those it does not handle go to
    	// the superclass.
    	if (!mBillingProcessor.handleActivityResult(requestCode, resultCode, data))
    	{
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
    @Override
    public void onDestroy() {
    	if (mBillingProcessor != null) {
            mBillingProcessor.release();
        }
    	// Unregistering keeps the static listener list from holding this destroyed activity.
    	EverydayApplication.removeReadyForAdvertisementNotification(mReadyForAdvertisementNotification);
    	
    	super.onDestroy();
    }
    
private EverydayApplication.ReadyForAdvertisementNotification mReadyForAdvertisementNotification = new EverydayApplication.ReadyForAdvertisementNotification() {
		
		@Override
		public void readyForAdvertisement() {
			Log.w("MainActivity", "readyForAdvertisement");
			// When no ad is ready, this notification shows nothing and the replacement fetched
			// below can serve a later one.
			if (mFlurryAdInterstitial.isReady()) {
			  // Call displayAd to display the interstitial
				mFlurryAdInterstitial.displayAd();
			} else {
			  // The next ad for this sessions needs to be fetched before the
			  // object is reused
				mFlurryAdInterstitial = new FlurryAdInterstitial(MainActivity.this, EverydayApplication.FLURRY_AD_SPACE_NAME);
				mFlurryAdInterstitial.fetchAd();
			}
		}
	};
    
	private View.OnClickListener tabButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// Boxed ids let indexOf match the Integer list, e.g. a tap on imageButtonTab2 gives
			// index 1 and scrolls to the second page.
			int tabIdx = Arrays.asList(mTabButtons).indexOf(view.getId());
			MainActivity.this.viewPagerMain.setCurrentItem(tabIdx, true);
		}
	}; 		
	
    private ViewPager.OnPageChangeListener viewPagerMainOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			// Clears the selected state on every other tab button, then sets it on this position's
			// button.
			int selectedButtonId = mTabButtons[position];
			for (int i: mTabButtons) {
				if (i != selectedButtonId) {
					findViewById(i).setSelected(false);
				}
			}
			findViewById(selectedButtonId).setSelected(true);
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
	};
    
	private class MainViewPagerAdapter extends FragmentPagerAdapter {    	
		
		public MainViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int i) {
			// Only positions 0 to 2 are requested because getCount returns three; any other index
			// would return null.
			Fragment fragment = null;
			switch(i) {
			case 0:
				fragment = new Tab1Fragment();
				break;
			case 1:
				fragment = new Tab2Fragment();
				break;
			case 2:
				fragment = new Tab3Fragment();
				break;
			}
			return fragment;
		}
		
		@Override
		public int getCount() {
			return mTabButtons.length;
		}    	
	}
	
	@Override
	public void onProductPurchased(final String productId, TransactionDetails transactionDetails) {
		
		try {
			// productId is used as the key for activateCharacter; purchase listeners and analytics
			// run only if activation succeeds.
			HelperFactory.getHelper().getChatCharacterDAO().activateCharacter(productId);
			EverydayApplication.notifyProductPurchasedNotification(productId);
			
			Map<String, String> characterParams = new HashMap<String, String>();
			characterParams.put("productId", productId);
			FlurryAgent.logEvent("Purchased character",characterParams);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPurchaseHistoryRestored() {
		// Restored history is only logged; no character is activated here.
		Log.w("MainActivity", "onPurchaseHistoryRestored");
	}
	

	@Override
	public void onBillingError(int errorCode, Throwable throwable) {
		Log.w("MainActivity", "onBillingError");
		if (throwable != null) {
			throwable.printStackTrace();
		}
	}

	@Override
	public void onBillingInitialized() {
		Log.w("MainActivity", "onBillingInitialized");
	}
	
	/**
	 * Returns the processor created in onCreate; null before then.
	 */
	public BillingProcessor getBillingProcessor() {
		return mBillingProcessor;
	}
}
