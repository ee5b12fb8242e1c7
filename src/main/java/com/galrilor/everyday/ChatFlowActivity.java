/*
 * Shows one stored chat session as a scrolling list of messages and lets the user add new ones.
 * onCreate loads the session and its character by the id passed in the intent, then wires an inner
 * adapter that re-reads the session's messages through the DAO each time it is notified. Sending
 * saves the text, plays a sound and starts a timed chain on the main thread: a pause, a typing
 * footer, then a message added by addRandomMessage and shown. The adapter and the timed callbacks
 * both read mChatSession and mCharacter, which onCreate must set first.
 */
package com.galrilor.everyday;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.galrilor.everyday.db.HelperFactory;
import com.galrilor.everyday.models.ChatCharacter;
import com.galrilor.everyday.models.ChatFlow;
import com.galrilor.everyday.models.ChatSession;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatFlowActivity extends Activity {

	/**
	 * Intent extra key for the int id of the session to open; a missing or zero id closes the
	 * activity at once.
	 */
	public static String CHAT_SESSION_ID = "session_id";
	
	private ListView listViewChatFlow;
	private Button buttonClose;
	private TextView textViewTitle;
	private TextView editTextMessage;
	private Button buttonSend;
	
	private ChatFlowAdapter mChatFlowAdapter;
	private ChatSession mChatSession;
	private View mTypingView;
	/**
	 * True only while the typing footer is visible, and read by startCharacterTypingMode before it
	 * starts a new chain.
	 */
	private boolean mInTypingMode = false;
	
	private ChatCharacter mCharacter;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_flow);

        listViewChatFlow = (ListView)findViewById(R.id.listViewChatFlow);
        buttonClose = (Button)findViewById(R.id.buttonClose);
        textViewTitle = (TextView)findViewById(R.id.textViewTitle);
        editTextMessage = (TextView)findViewById(R.id.editTextMessage);
        buttonSend = (Button)findViewById(R.id.buttonSend);
        
        // getInt falls back to 0 when the extra is absent, so 0 is treated as no session.
        int sessionId = getIntent().getExtras().getInt(CHAT_SESSION_ID, 0);
        if (sessionId != 0) {
			try {
				mChatSession = HelperFactory.getHelper()
						.getChatSessionDAO().queryForId(sessionId);
				mCharacter = mChatSession.getChatCharacter();
				// The character is refreshed through its own DAO before its icon and name are read
				// further down.
				HelperFactory.getHelper().getChatCharacterDAO().refresh(mCharacter);
			} catch (SQLException e) {
				e.printStackTrace();
			}
        } else {
        	finish();
        	// The return stops onCreate here; the code below reads mCharacter and would fail
        	// without a session.
        	return;
        }
        // The footer is added before setAdapter is called, as ListView on older platforms requires
        // footers to be added first; it stays GONE until a reply is pending.
        mTypingView = getLayoutInflater().inflate(R.layout.typing_indicator, null);
        listViewChatFlow.addFooterView(mTypingView);
        
        ImageView imageViewTypingCharacterIcon = (ImageView)mTypingView.findViewById(R.id.imageViewTypingCharacterIcon);
        imageViewTypingCharacterIcon.setImageResource(mCharacter.getIcon());
        mTypingView.setVisibility(View.GONE);
        
        // The adapter loads the message list in its constructor, so getCount is ready for the
        // scroll below.
        mChatFlowAdapter = new ChatFlowAdapter(this);
        listViewChatFlow.setAdapter(mChatFlowAdapter);
        buttonClose.setOnClickListener(buttonCloseClickListener);
        buttonSend.setOnClickListener(buttonSendClickListener);
        textViewTitle.setText(mCharacter.getName());
        
        // Jumps to the newest message, e.g. with 5 messages the selection is position 4.
        listViewChatFlow.setSelection(mChatFlowAdapter.getCount() - 1);
        
        Map<String, String> characterParams = new HashMap<String, String>();
		characterParams.put("Name", mCharacter.getName());
		FlurryAgent.logEvent("Character chat selected", characterParams);
    }
    
    private View.OnClickListener buttonCloseClickListener = new View.OnClickListener() {
    	
		@Override
		public void onClick(View v) {
			finish();
		}
	};
    
    private View.OnClickListener buttonSendClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Whitespace-only input is ignored, but the untrimmed text is what gets stored.
			if (editTextMessage.getText().toString().trim().length() > 0) {
				try {
					HelperFactory.getHelper().getChatFlowDAO().addUserMessage(mChatSession, editTextMessage.getText().toString());
					// The adapter's override re-queries the session's messages, so the new one is
					// in the list before the scroll.
					mChatFlowAdapter.notifyDataSetChanged();
					listViewChatFlow.setSelection(mChatFlowAdapter.getCount() - 1);
					// Cleared only after the save succeeds; on SQLException the typed text stays
					// in the field.
					editTextMessage.setText("");
					
					playMessageSound();
					startCharacterTypingMode();
					
				} catch (SQLException e) {
					e.printStackTrace();
				}    			
			}
		}
	};
	
	/**
	 * A new MediaPlayer is created for every send and released when its sound has played.
	 */
	private void playMessageSound() {
		MediaPlayer player = MediaPlayer.create(this, R.raw.basicsound);    		
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();    		
	}
	
	private void addTypingIndicator() {
		mInTypingMode = true;
		mTypingView.setVisibility(View.VISIBLE);
	}
	
	private void removeTypingIndicator() {
		mInTypingMode = false;
		mTypingView.setVisibility(View.GONE);
	}

	/**
	 * Three nested delayed posts on the main thread: 3000 ms of silence, the footer for 3000 ms,
	 * then 2000 ms more, so the reply lands 8000 ms after the send. The flag is true only from
	 * 3000 ms to 6000 ms after the send, the only span in which this check blocks a new chain.
	 */
	private void startCharacterTypingMode() {
		
		if (!mInTypingMode) {
			android.os.Handler silentHandler = new android.os.Handler();
			silentHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					addTypingIndicator();
					
					android.os.Handler typingHandler = new android.os.Handler();
					typingHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							removeTypingIndicator();
							
							android.os.Handler showUpHandler = new android.os.Handler();
							showUpHandler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
				    				try {
				    					HelperFactory.getHelper().getChatFlowDAO().addRandomMessage(mChatSession);
										mChatFlowAdapter.notifyDataSetChanged();
										listViewChatFlow.setSelection(mChatFlowAdapter.getCount() - 1);
										
									} catch (SQLException e) {
										e.printStackTrace();
									}    			
								}
							}, 2000);
						}
					}, 3000);
				}
			}, 3000);
		} 
	}
	
	/**
	 * Backs the list with mChatFlowList, which is replaced on every notifyDataSetChanged; rows
	 * follow the order getFlowBySession returns.
	 */
	class ChatFlowAdapter extends BaseAdapter {

	    private LayoutInflater mInflater; 	    
	    private List<ChatFlow> mChatFlowList;
	    
	    public ChatFlowAdapter(Context context) {
	        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        notifyDataSetChanged();
	    }
	    
	    @Override
	    public void notifyDataSetChanged() {
			try {
				// If the query throws, the previous list is kept and the views are still told to
				// refresh.
				mChatFlowList = HelperFactory.getHelper().getChatFlowDAO().getFlowBySession(mChatSession);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			super.notifyDataSetChanged();
	    }
	    
	    public int getCount() {
	        return mChatFlowList.size();
	    }

	    public Object getItem(int position) {
	        return mChatFlowList.get(position);
	    }

	    public long getItemId(int position) {
	        return mChatFlowList.get(position).getId();
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	    	// Rows are recycled, so both branches below reset both icons' visibility and the
	    	// bubble background.
	    	if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.message_item, parent, false);
	        }
	    	
	      	ChatFlow chatFlow = mChatFlowList.get(position);
	      	
            ImageView imageViewCharacterIcon = (ImageView)convertView.findViewById(R.id.imageViewCharacterIcon);
            ImageView imageViewMeIcon = (ImageView)convertView.findViewById(R.id.imageViewMeIcon);
            TextView textViewMessage = (TextView)convertView.findViewById(R.id.textViewMessage);
        
            if (chatFlow.isMyMessage()) {
            	// INVISIBLE rather than GONE keeps the hidden icon's space in the row layout.
            	imageViewCharacterIcon.setVisibility(View.INVISIBLE);
            	imageViewMeIcon.setVisibility(View.VISIBLE);
            	textViewMessage.setBackgroundResource(R.drawable.message_bubble_blue);
            } else {
            	imageViewCharacterIcon.setVisibility(View.VISIBLE);
            	imageViewCharacterIcon.setImageResource(mCharacter.getIcon());
            	imageViewMeIcon.setVisibility(View.INVISIBLE);
            	textViewMessage.setBackgroundResource(R.drawable.message_bubble_orange);
            }            
            textViewMessage.setText(chatFlow.getMessage()); 
            
	        return convertView;
	    }
	}
}
