/*
 * Shows chat sessions in one list, split into active and archived groups under a header row each,
 * and opens a tapped session in ChatFlowActivity by its id. The adapter reads both groups from the
 * session DAO when built or notified and maps list positions onto them, returning null for
 * headers. Each received-message notification, registered from onCreate to onDestroy, builds and
 * sets a fresh adapter, which reloads both groups.
 */
package com.galrilor.everyday;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrilor.everyday.db.HelperFactory;
import com.galrilor.everyday.models.ChatCharacter;
import com.galrilor.everyday.models.ChatFlow;
import com.galrilor.everyday.models.ChatSession;

import java.sql.SQLException;
import java.util.List;

public class Tab3Fragment extends Fragment {
	ListView listViewChatSessions;
	ChatSessionsAdapter mChatSessionsAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EverydayApplication.addMessageReceivedNotification(mMessageReceivedNotification);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EverydayApplication.removeMessageReceivedNotification(mMessageReceivedNotification);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.layout_tab3, container, false);
		listViewChatSessions = (ListView) rootView.findViewById(R.id.listViewChatSessions);
		listViewChatSessions.setOnItemClickListener(mListViewChatSessionsItemClickListener);
		mChatSessionsAdapter = new ChatSessionsAdapter(getActivity());
		listViewChatSessions.setAdapter(mChatSessionsAdapter);
		
		return rootView;
	}
	
	private AdapterView.OnItemClickListener mListViewChatSessionsItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Header rows yield null from getItem, so taps on them open nothing.
			ChatSession chatSession =  (ChatSession) mChatSessionsAdapter.getItem(position);
			if(chatSession != null){
				Intent intent = new Intent(getActivity(), ChatFlowActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt(ChatFlowActivity.CHAT_SESSION_ID, chatSession.getId());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};
	
	private EverydayApplication.MessageReceivedNotification mMessageReceivedNotification = new EverydayApplication.MessageReceivedNotification() {
		@Override
		public void messageReceived(ChatFlow chatFlow){
			// A new adapter reloads both session lists in its constructor.
			mChatSessionsAdapter = new ChatSessionsAdapter(getActivity());
			listViewChatSessions.setAdapter(mChatSessionsAdapter);
		}
	};
	
	// Rows: header, active sessions, header, archived sessions
	class ChatSessionsAdapter extends BaseAdapter {
		/**
		 * The two view types let the ListView pass getView only recycled rows of the same kind, so
		 * a header layout is never reused as a session row.
		 */
		private static final int TYPE_ITEM = 0;
		private static final int TYPE_SEPARATOR = 1;
		private LayoutInflater mInflater;
	
		List<ChatSession> mActiveChatSessions;
		List<ChatSession> mArchivedChatSessions;
		/**
		 * These counts drive all position arithmetic; they stay 0, or keep their last values, when
		 * loading fails.
		 */
		private long mActiveSessionCount = 0;
		private long mArchivedSessionCount = 0;
	
		public ChatSessionsAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			notifyDataSetChanged();
		}
		
		@Override
		public void notifyDataSetChanged() {
			Log.w("Tab3Fragment", "notifyDataSetChanged");
			
			try {
				mActiveChatSessions = HelperFactory.getHelper().getChatSessionDAO().getActiveSessions();
				mArchivedChatSessions = HelperFactory.getHelper().getChatSessionDAO().getArchivedSessions();
				mActiveSessionCount = mActiveChatSessions.size();
				mArchivedSessionCount = mArchivedChatSessions.size();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			super.notifyDataSetChanged();
		}
		
		@Override
		public int getItemViewType(int position) {
			// With 2 active sessions the headers sit at positions 0 and 3 (2 + 1), and every other
			// position is a session.
			return ((position == 0 || (position == (mActiveSessionCount + 1))) ? TYPE_SEPARATOR : TYPE_ITEM);
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public int getCount() {
			// One row per session plus the two headers, e.g. 2 active and 3 archived sessions give
			// 7 rows.
			return (int) (mActiveSessionCount + mArchivedSessionCount + 2);
		}

		@Override
		public Object getItem(int position) {
			Object res = null;
			if(position == 0){
				res = null;
			} else if(position > 0 && position <= mActiveSessionCount) {
				res = mActiveChatSessions.get(position - 1);
			} else if(position == (mActiveSessionCount + 1)){
				res = null;
			} else if(position > (mActiveSessionCount + 1)){
				// Archived rows start two past the active block: with 2 active sessions, position
				// 4 maps to index 4 - 2 - 2 = 0 and position 6 maps to index 2.
				res = mArchivedChatSessions.get(position - (int)mActiveSessionCount - 2);
			}
			return res;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			int rowType = getItemViewType(position);
			
			switch (rowType) {
			case TYPE_ITEM:
				if (rowView == null) {
					rowView = mInflater.inflate(R.layout.chat_session_item, parent, false);
				}
				ChatSession chatSession = (ChatSession) getItem(position);
				
				ChatCharacter chatCharacter = chatSession.getChatCharacter();
				ChatFlow lastMessage = null;
				try {
					// Refreshes the character from the database before its icon and name are read.
					HelperFactory.getHelper().getChatCharacterDAO().refresh(chatCharacter);
					lastMessage = HelperFactory.getHelper().getChatFlowDAO().getLastMessage(chatSession);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				
				ImageView imageViewChatSessionIcon = (ImageView) rowView.findViewById(R.id.imageViewChatSessionIcon);
				TextView textViewName = (TextView) rowView.findViewById(R.id.textViewName);
				TextView textViewTime = (TextView) rowView.findViewById(R.id.textViewTime);
				TextView textViewMessage = (TextView) rowView.findViewById(R.id.textViewMessage);
				
				imageViewChatSessionIcon.setImageResource(chatCharacter.getIcon());
				textViewName.setText(chatCharacter.getName());
				// A session with no messages shows empty time and message text.
				textViewTime.setText(lastMessage == null ? "" : EverydayApplication.formatTime(lastMessage.getMessageDateTime()));
				textViewMessage.setText(lastMessage == null ? "" : lastMessage.getMessage());
				break;
			case TYPE_SEPARATOR:
				if (rowView == null) {
					rowView = mInflater.inflate(R.layout.list_header, parent, false);
				}
				// The first header labels the active group and the second labels the archived
				// group.
				if (position == 0) {
					((TextView)rowView.findViewById(R.id.textViewHeader)).setText(R.string.talking_to);
				} else {
					((TextView)rowView.findViewById(R.id.textViewHeader)).setText(R.string.archived);
				}
				break;
			}
			
			return rowView;
		}
	}
}
