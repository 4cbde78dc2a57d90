/*
 * Shows the friend list of one Poopbook account, by default the user's own, and offers an
 * options-menu item to cancel the account. onCreate fixes the account id and the window style,
 * while onResume rebuilds the whole screen on each resume. It parses the account detail and the
 * friend JSON into Friend objects, fills the header and the list, and on the own list keeps Unko's
 * highest friend count. Clicking or selecting a row sends that friend's id to
 * PoopbookDetailActivity.
 */
package jp.melvono.unko;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoopbookFriendsActivity extends ListActivity {
	/**
	 * Works out to Menu.FIRST + 1, which is 2.
	 */
	private static final int MENU_ID_CANCEL_ACCOUNT = Menu.FIRST + 1;
	ArrayList<Friend> friend_list_ = null;
	FriendListItemAdapter friend_list_item_adapter_ = null;
	Poopbook poopbook_ = Poopbook.getInstance();
	Unko unko_  = Unko.getInstance();
	Activity activity_ = null;
	int id_ = -1;

	/**
	 * Turns the literal text "null", which org.json's getString gives for a JSON null, into an
	 * empty string. Any other text passes through unchanged. s must not be null.
	 */
	private String eraseNull(String s)
	{
		return s.equals("null") ? "" : s;
	}
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the anonymous listeners below reach this activity.
		activity_ = this;
		
		Intent intent = this.getIntent();
		// If there is no "id" extra, the id falls back to poopbook_.id_, which onResume treats as
		// the user's own account. The window features set below must come before any content view,
		// which holds because setContentView runs only in onResume.
		id_ = intent.getIntExtra("id", poopbook_.id_);
		
		// No Title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Full Screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Portrait 
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}


	@Override
	public void onResume() {
		super.onResume();
		
		// The layout is inflated again on each resume, so the adapter, header, button and
		// listeners below must all be set again after it. The list is also fetched again, which
		// refreshes it when the user comes back from a profile.
		setContentView(R.layout.poopbookfriends);

		friend_list_ = new ArrayList<Friend>();
		try {
			String detail_s = poopbook_.getDetail(id_);
			JSONObject detail = new JSONObject(detail_s);
			JSONArray friends = new JSONArray(poopbook_.getFriends(id_));			
			for ( int i = 0; i < friends.length(); i++ )
			{
				// id, nm and gn are required: if one is missing, the loop throws to the outer
				// catch, which keeps the friends added so far and skips the header and count
				// update. A missing optional key leaves that Friend field at its default.
				JSONObject friend = friends.getJSONObject(i);
				Friend data = new Friend();
				data.setID(friend.getInt("id"));
				data.setName(eraseNull(friend.getString("nm")));
				try { data.setColor(friend.getInt("cl")); }
				catch ( JSONException e ) { ; }
				try { data.setUnko(friend.getDouble("uk")); }
				catch ( JSONException e ) { ; }
				try { data.setFood(friend.getDouble("fd")); }
				catch ( JSONException e ) { ; }
				try { data.setStretch(friend.getDouble("st")); }
				catch ( JSONException e ) { ; }
				try { data.setFly(friend.getDouble("fl")); }
				catch ( JSONException e ) { ; }
				try { data.setSmell(friend.getDouble("sm")); }
				catch ( JSONException e ) { ; }
				try { data.setDecoration1(friend.getInt("dc1")); }
				catch ( JSONException e ) { ; }
				try { data.setDecoration2(friend.getInt("dc2")); }
				catch ( JSONException e ) { ; }
				data.setGuardianName(eraseNull(friend.getString("gn")));

				friend_list_.add(data);
			}
			
			TextView friends_friend_list = (TextView)findViewById(R.id.friends_friend_list);
			// Example: an account named Taro with three friends shows "Taro : " followed by the
			// friends string and "(3)".
			friends_friend_list.setText(
					eraseNull(detail.getString("nm")) + " : " +
					activity_.getString(R.string.friends) + "(" + String.valueOf(friends.length()) + ")" );
			
			// On the own list, NumFriends only ever rises to the largest count seen and is then
			// saved. With 5 stored, 7 friends saves 7, while 4 friends leaves it at 5.
			if ( id_ == poopbook_.id_ && 
					friends.length() > unko_.NumFriends )
			{
				unko_.NumFriends = friends.length();
				unko_.Save();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Built even after a parse failure, so the list shows whatever friends were read, possibly
		// none.
		friend_list_item_adapter_ = new FriendListItemAdapter(this, R.layout.friendlistitem, friend_list_);

		ListView list_view = (ListView)findViewById(android.R.id.list);
		list_view.setAdapter(friend_list_item_adapter_);

		// Hide Profile Button
		Button button_profile = (Button)findViewById(R.id.button_profile);	
		if ( id_ == poopbook_.id_ )
		{
			// My Profile is Guardian
			button_profile.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Open Detail Activity
					Intent intent = new Intent(
							activity_, 
							PoopbookDetailActivity.class);
					activity_.startActivity(intent);
				}
			});	
		}
		else
		{
			// Not My Profile
			button_profile.setVisibility(View.GONE);
		}
		
        // アイテムをクリックした時の処理
		list_view.setOnItemClickListener(new ClickListener());
        // アイテムを選択した時の処理
		list_view.setOnItemSelectedListener(new SelectedListener());
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ID_CANCEL_ACCOUNT, Menu.NONE, getString(R.string.cancel_account));
        return super.onCreateOptionsMenu(menu);
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true marks the item as handled; any other id gets the superclass result.
        boolean ret = true;
        switch (item.getItemId()) {
        case MENU_ID_CANCEL_ACCOUNT:
        	new AlertDialog.Builder(this)
        	.setTitle(getString(R.string.cancel_account))
        	.setMessage(getString(R.string.cancel_confirmation))
        	.setPositiveButton(
        			getString(R.string.yes), 
        			new DialogInterface.OnClickListener() {
        				// The boolean from cancelAccount chooses the dialog: success shows the
        				// closing notice, while failure shows the error and keeps this screen
        				// open.
        				public void onClick(DialogInterface dialog, int whichButton) {
        					// yes
        					if ( poopbook_.cancelAccount() )
        					{
        						PoopbookCanceled();
        					}
        					else
        					{
        						PoopbookError();
        					}
        				}
        			})
    		.setNeutralButton(
    				getString(R.string.cancel), 
    				new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int whichButton) {
    						// do nothing
    					}
    			   	})
        	.show();
        	break;
        default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
        return ret;
    }
	
	void PoopbookError()
	{
		new AlertDialog.Builder(this)
			.setTitle(getString(R.string.poopbook))
    		.setMessage(getString(R.string.poopbookerror))
   			.setPositiveButton(getString(R.string.ok), null)
    		.show();
	}

	void PoopbookCanceled()
	{
		// Pressing OK and cancelling the notice with Back both finish the activity, so the list
		// closes however the notice is left.
		new AlertDialog.Builder(this)
			.setTitle(getString(R.string.cancel_account))
    		.setMessage(getString(R.string.poopbook_canceled))
   			.setPositiveButton(activity_.getString(R.string.ok),
   	    			new DialogInterface.OnClickListener() {
   						public void onClick(DialogInterface dialog, int whichButton) {
   			    			activity_.finish();
   						}
   					}
   			)
   			.setOnCancelListener(
    				new DialogInterface.OnCancelListener() {
    					public void onCancel(DialogInterface dialog) {
			    			activity_.finish();
    					}
    				}
    		)
    		.show();
	}	
	
	void OpenProfile(int position)
	{
		ListView list_view = (ListView)findViewById(android.R.id.list);
		// Open Detail Activity
		Intent intent = new Intent(
				activity_, 
				PoopbookDetailActivity.class);
		// The item is read through the list's own adapter, so position points into the same
		// friend_list_ shown on screen. Its id goes out under "id", the same key onCreate here
		// reads.
		FriendListItemAdapter adapter = (FriendListItemAdapter)list_view.getAdapter();
		Friend friend = adapter.getItem(position);
		int id = friend.getID();
		intent.putExtra("id", id);
		activity_.startActivity(intent);		
	}
	
	// クリックした時の処理 
	class ClickListener implements OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			OpenProfile(position);
		}
	}
	
	// アイテムを選択した時の処理 
	class SelectedListener implements OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// A selection change from keys or a trackball opens the profile just as a click does.
			OpenProfile(position);
		}
		
		public void onNothingSelected(AdapterView<?> parent) {}
	}
}
