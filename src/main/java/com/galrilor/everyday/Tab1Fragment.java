/*
 * Pages through the characters the DAO reports as available, one page each, with a row of radio
 * buttons kept in step as a page indicator. Whenever the adapter is notified, it reloads the list
 * and rebuilds one radio button per character, so a button's index equals its page position and
 * the two listeners translate between them. Each page's chat button starts or stops that
 * character's chat session and swaps its icon. A purchase notification, registered for the
 * fragment's lifetime, reloads the list and re-checks the current indicator.
 */
package com.galrilor.everyday;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galrilor.everyday.db.HelperFactory;
import com.galrilor.everyday.models.ChatCharacter;
import com.galrilor.everyday.models.ChatSession;

import java.sql.SQLException;
import java.util.List;

public class Tab1Fragment extends Fragment {
	private List<ChatCharacter> mCharactersList;
	private ViewPager viewPagerChars;
	private RadioGroup radioGroupChars;
	private CharsViewPagerAdapter mCharsViewPagerAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered in onCreate and removed in onDestroy, so the listener lives as long as the
		// fragment rather than its view.
		EverydayApplication.addProductPurchasedNotification(mProductPurchasedNotification);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EverydayApplication.removeProductPurchasedNotification(mProductPurchasedNotification);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.layout_tab1, container, false);
		viewPagerChars = (ViewPager) rootView.findViewById(R.id.viewPagerChars);
		radioGroupChars = (RadioGroup) rootView.findViewById(R.id.radioGroupChars);
		
		// The adapter's constructor loads the characters and fills radioGroupChars, so the group
		// must be looked up before this line.
		mCharsViewPagerAdapter = new CharsViewPagerAdapter();
		viewPagerChars.setAdapter(mCharsViewPagerAdapter);		
		viewPagerChars.addOnPageChangeListener(viewPagerCharsOnPageChangeListener);
		// ViewPager reports no page selection for the initial page, so the listener is called by
		// hand to check that page's indicator.
		viewPagerCharsOnPageChangeListener.onPageSelected(viewPagerChars.getCurrentItem()); 
		
		radioGroupChars.setOnCheckedChangeListener(radioGroupCharsOnCheckedChangeListener);
		
		return rootView;
	}
		
	public void refreshCharacterList(){
		mCharsViewPagerAdapter.notifyDataSetChanged();
	}
	
	private ViewPager.OnPageChangeListener viewPagerCharsOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {}		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		@Override
		public void onPageSelected(int position) {
			// Skips the update when the list is empty or the position has no matching button,
			// where getChildAt would return null.
			if(position < mCharactersList.size()){
				((RadioButton) radioGroupChars.getChildAt(position)).setChecked(true);
			}
		}
	};
	
	private RadioGroup.OnCheckedChangeListener radioGroupCharsOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Turns the checked button's id back into its child index, which equals the page
			// position.
			int index = group.indexOfChild(group.findViewById(checkedId));
			viewPagerChars.setCurrentItem(index, true);
			
		}
	};
	
	private class CharsViewPagerAdapter extends PagerAdapter {
		
		public CharsViewPagerAdapter() {
			notifyDataSetChanged();
		}
		
		@Override
		public void notifyDataSetChanged() {
			// Reloads the available characters; on SQLException the list loaded before stays in
			// place. The indicators are rebuilt before the pager is told to refresh.
			try {
				mCharactersList = HelperFactory.getHelper().getChatCharacterDAO().getAvaliableCharacters();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			createPageSelectors();
			super.notifyDataSetChanged();
		}
		
		private void createPageSelectors(){
			// Old buttons are removed first so the count matches the new list, e.g. 3 characters
			// give exactly 3 buttons, none of them checked.
			radioGroupChars.removeAllViews();
			
			for(int i = 0; i < mCharactersList.size(); i++){
				RadioButton radioButton = new RadioButton(getActivity());
				radioButton.setButtonDrawable(R.drawable.radio_pager);
				radioGroupChars.addView(radioButton);
			}
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final ChatCharacter chatCharacter = mCharactersList.get(position);
			
	        LayoutInflater inflater = (LayoutInflater) container.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	        View view = inflater.inflate(R.layout.char_detail, null);
	        ImageView imageViewChar = (ImageView) view.findViewById(R.id.imageViewChar);
	        imageViewChar.setImageResource(chatCharacter.getDescriptionImage());

			
			// The page view itself is the key object returned here, which isViewFromObject
			// compares by identity and destroyItem removes.
			container.addView(view, 0);
			ImageButton imageButtonChat = (ImageButton) view.findViewById(R.id.imageButtonChat);
			// The character is stored in the tag so that one shared listener can tell which page's
			// button was pressed.
			imageButtonChat.setTag(chatCharacter);
			imageButtonChat.setOnClickListener(onChatClickListener);
			
			try {
				// The icon reflects session state: with no active session it shows the start icon,
				// and with any other count it shows the stop icon.
				if(HelperFactory.getHelper().getChatSessionDAO().getActiveSessionsCount(chatCharacter) == 0){
					imageButtonChat.setImageResource(R.drawable.btn_chat_start);
				} else {
					imageButtonChat.setImageResource(R.drawable.btn_chat_stop);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return view;
		}
		
		public View.OnClickListener onChatClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the character's session. With no active session, one is started and
				// opened in ChatFlowActivity by its id; otherwise all of the character's sessions
				// are stopped.
				ChatCharacter chatCharacter = (ChatCharacter) v.getTag();
				ImageButton imageButtonChat = (ImageButton) v;
				try {
					if(HelperFactory.getHelper().getChatSessionDAO().getActiveSessionsCount(chatCharacter) == 0){
						ChatSession chatSession = HelperFactory.getHelper().getChatSessionDAO().startSession(chatCharacter);
						imageButtonChat.setImageResource(R.drawable.btn_chat_stop);
						
						Intent intent = new Intent(getActivity(), ChatFlowActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt(ChatFlowActivity.CHAT_SESSION_ID, chatSession.getId());
						intent.putExtras(bundle);
						startActivity(intent);
					} else {
						HelperFactory.getHelper().getChatSessionDAO().stopSessions(chatCharacter);
						imageButtonChat.setImageResource(R.drawable.btn_chat_start);
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		};
		
    	@Override
		public int getCount() {
			return mCharactersList.size();
		}

		@Override
	    public boolean isViewFromObject(View view, Object object) {
	        return view == object;
	    }

	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        container.removeView((View) object);
	    }	    
		
	}
	
	private EverydayApplication.ProductPurchasedNotification mProductPurchasedNotification = new EverydayApplication.ProductPurchasedNotification() {
		@Override
		public void productPurchased(String productId) {
			mCharsViewPagerAdapter.notifyDataSetChanged();
			// The reload rebuilds the indicator buttons unchecked, so the current page is selected
			// again to check its button.
			viewPagerCharsOnPageChangeListener.onPageSelected(viewPagerChars.getCurrentItem());
		}
	};
	
}
