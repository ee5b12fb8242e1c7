/*
 * Lists the characters the DAO offers as in-app purchases and, when a row is tapped, starts a
 * purchase through the host MainActivity's billing processor and logs the SKU as a Flurry event.
 * The Restore button asks the same processor to reload owned purchases. A purchase notification,
 * registered from onCreate to onDestroy, reloads the list from the DAO.
 */
package com.galrilor.everyday;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.galrilor.everyday.db.HelperFactory;
import com.galrilor.everyday.models.ChatCharacter;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tab2Fragment extends Fragment {
	private List<ChatCharacter> mCharactersList;
	private Button buttonRestorePurchases;
	private ListView listViewProductList;
	private ProductsAdapter mProductsAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EverydayApplication.addProductPurchasedNotification(mProductPurchasedNotification);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EverydayApplication.removeProductPurchasedNotification(mProductPurchasedNotification);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View rootView = inflater.inflate(R.layout.layout_tab2, container, false);
		buttonRestorePurchases = (Button) rootView.findViewById(R.id.buttonRestorePurchases);
		buttonRestorePurchases.setOnClickListener(restorePurchasesOnClickListener);
		listViewProductList = (ListView) rootView.findViewById(R.id.listViewProductList);
		mProductsAdapter = new ProductsAdapter();
		listViewProductList.setAdapter(mProductsAdapter);
		listViewProductList.setOnItemClickListener(mProductClickListener);
		
		return rootView;
	}
		
	
	class ProductsAdapter extends BaseAdapter {
	
		public ProductsAdapter() {
			// Loads the list at construction, so getCount has data before the ListView first asks.
			notifyDataSetChanged();
		}
		
		@Override
		public void notifyDataSetChanged() {
			try {
				// On SQLException the previous list is kept and the list view is still told to
				// refresh.
				mCharactersList = HelperFactory.getHelper().getChatCharacterDAO().getInAppPurchaseCharacters();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			super.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mCharactersList.size();
		}

		@Override
		public Object getItem(int position) {
			return mCharactersList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The character's own id serves as the row id.
			return mCharactersList.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			// Rows are reused: a recycled view only gets its image replaced, and a new one is
			// inflated without being attached to the list.
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.char_item, parent, false);
			}
			
			ChatCharacter chatCharacter = mCharactersList.get(position);
			
			ImageView imageViewCharItem = (ImageView) rowView.findViewById(R.id.imageViewCharItem);
			imageViewCharItem.setImageResource(chatCharacter.getInAppPuchaseImage());

			return rowView;
		}
	}
	
	private View.OnClickListener restorePurchasesOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Relies on the host activity being MainActivity; the cast fails in any other
			// activity.
			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.getBillingProcessor().loadOwnedPurchasesFromGoogle();
		}
	};
	
	private EverydayApplication.ProductPurchasedNotification mProductPurchasedNotification = new EverydayApplication.ProductPurchasedNotification() {
		@Override
		public void productPurchased(String productId) {
			mProductsAdapter.notifyDataSetChanged();
		}
	};

	private AdapterView.OnItemClickListener mProductClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MainActivity mainActivity = (MainActivity) getActivity();
			// There are no header rows, so the list position indexes mCharactersList directly.
			ChatCharacter chatCharacter = mCharactersList.get(position);
			
			Log.w("ProductClickListener", chatCharacter.getSku());
			
			mainActivity.getBillingProcessor().purchase(mainActivity, chatCharacter.getSku());
			
			Map<String, String> characterParams = new HashMap<String, String>();
			characterParams.put("productId", chatCharacter.getSku());
			FlurryAgent.logEvent("Purchase button clicked",characterParams );
		}
	};
}
