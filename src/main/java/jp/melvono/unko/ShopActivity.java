/*
 * Lists the unlocked decorations held by the shared Unko instance and lets the user buy, wear or
 * undress each one. onResume builds a ShopItem snapshot of every unlocked decoration and binds it
 * through ItemListItemAdapter. The adapter's getView gives each row a detail button and an action
 * button, both tagged with the decoration index. The action listener reads the current equipped
 * and owned state from Unko rather than from the snapshot, changes that state, and then calls
 * onResume again, so the whole list is rebuilt from the new state. The detail listener opens
 * ShopDetailActivity with that same index.
 */
package jp.melvono.unko;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The shop which is for you to buy, wear, and undress the decorations of unko.
 *
 */
public class ShopActivity extends ListActivity
{
   /**
    * Snapshot built by onResume and replaced on every rebuild, so any change made to it directly
    * is lost at the next onResume.
    */
   ArrayList<ShopItem> item_list_ = null;
   ItemListItemAdapter item_list_item_adapter_ = null;
   /**
    * Kept so the inner listeners and dialogs can use this activity as their Context.
    */
   Activity activity_ = null;
   Unko unko_ = Unko.getInstance();
   
	/** Called when the activity is first created. */
   @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		activity_ = this;
		unko_.SetCurrentActivity( this );
		
		// hide title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The title request above must come before any content view is set, which is why the
		// layout is only set later, in onResume.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
   
   @Override
	public void onResume()
	{
		super.onResume();
		// Setting the layout on every resume gives a fresh list and money label each time the
		// listeners call onResume directly.
		setContentView(R.layout.shop);
		
		// item list
	   item_list_ = new ArrayList<ShopItem>();
	   // The index i is both the decoration index in Unko and the ID stored in the item. Locked
	   // decorations are skipped, so list position and ID can differ: if only decorations 0 and 2
	   // are unlocked, row 1 carries ID 2.
	   for( int i = 0; i < unko_.GetDecorationItemSize(); ++i )
	   {
	   	if( unko_.GetDecorationUnlocked(i) == true )
	   	{
	   		ShopItem item = new ShopItem();
	   		item.setID( i );
	   		item.setHaving( unko_.GetHaveDecoration(i) );
	   		item.setWearing( unko_.GetDecorationEquipped(i) );
	   		item.setName( unko_.GetDecorationItemName(i) );
	   		item.setPrice( unko_.GetDecorationPrice(i) );
	   		item_list_.add( item );
	   	}
	   }
   	item_list_item_adapter_ = new ItemListItemAdapter( this, R.layout.shopitem, item_list_ );
        final ListView listview = (ListView) findViewById(android.R.id.list);
        listview.setAdapter(item_list_item_adapter_);
        
        // money (the amount shown is fixed at 25252525)
        TextView shop_money = (TextView)findViewById( R.id.shop_money );
        int uncoin = unko_.Uncoin;
        StringBuilder sb = new StringBuilder(getString(R.string.youhave)).append(" ").append(String.valueOf(25252525)).append(" ").append(getString(R.string.uncoin));
        shop_money.setText( sb.toString() );
	}
	
	/**
	 * Handles the row action button, whose tag holds the decoration ID set in getView. The branch
	 * follows live Unko state: an equipped item is undressed, an owned one is worn, and any other
	 * item is bought after confirmation.
	 */
	class ActionClickListener implements View.OnClickListener
	{
		@Override
   	public void onClick(View v)
		{
			final int item_index = (Integer)v.getTag();
			if( unko_.GetDecorationEquipped(item_index) == true )
			{
				// Undress
				unko_.UndressDecoration(item_index);
				// In the message, *1 becomes the unko's name and *2 the item name.
				new AlertDialog.Builder(activity_)
   		   .setMessage( getString(R.string.undress).replace( "*1", unko_.Name ).replace("*2", unko_.GetDecorationItemName(item_index) ) )
      			.setPositiveButton( activity_.getString(R.string.ok), null )
      			.show();
				// Rebuilds the list and money label so the row shows its new button and price
				// text.
				onResume();
			}
			else if( unko_.GetHaveDecoration( item_index ) == true )
			{
				// Wear It
				unko_.WearDecoration( item_index );
				new AlertDialog.Builder(activity_)
   		   .setMessage( getString(R.string.wear).replace( "*1", unko_.Name ).replace("*2", unko_.GetDecorationItemName(item_index) ) )
      			.setPositiveButton( activity_.getString(R.string.ok), null )
      			.show();
				onResume();
			}
			else
			{
				// Buy It!
				// confirm
				new AlertDialog.Builder(activity_)
      			.setMessage( getString(R.string.buy).replace( "*1", unko_.GetDecorationItemName(item_index) ).replace("*2",  String.valueOf( unko_.GetDecorationPrice(item_index) ) ) )
     				.setPositiveButton(activity_.getString(R.string.yes), new DialogInterface.OnClickListener() 
     				{
    					// Buy the item
               	public void onClick(DialogInterface dialog, int whichButton) 
               	{               	
               		// Runs only when the yes button is pressed. The item is bought and then worn
               		// at once, before the list is rebuilt. In the confirmation text, *1 is the
               		// item name and *2 its price.
               		unko_.BuyDecoration( item_index );
               		new AlertDialog.Builder(activity_)
   		         		.setMessage( getString(R.string.bought).replace( "*", unko_.GetDecorationItemName(item_index) ) )
      				     	.setPositiveButton( activity_.getString(R.string.ok), null )
   								.show();
               		
               		// Wear it
               		unko_.WearDecoration(item_index);
               		onResume();
               	}
               })
               .setNeutralButton(activity_.getString(R.string.cancel), new DialogInterface.OnClickListener()
               {
               	// Cancel only closes the dialog and changes no state.
               	public void onClick(DialogInterface dialog, int whichButton)
                  {
               		// Nothing.
                  }
               })
               .show();      			
			}
		}
	}
	
	/**
	 * Opens the detail screen for the tagged decoration ID, passed under the extra key
	 * decoration_index.
	 */
	class DetailClickListener implements View.OnClickListener
	{
		@Override
   	public void onClick(View v)
		{
			final int item_index = (Integer)v.getTag();
			// The start is posted to the queue of the current thread's looper, so it runs after
			// this click handler returns.
			Handler handler = new Handler();
			handler.post( new Runnable(){
				@Override
				public void run() 
				{
					Intent intent = new Intent( activity_, ShopDetailActivity.class );
					intent.putExtra( "decoration_index", item_index );
					activity_.startActivity( intent );
				}
			});
		}
	}
	
	/**
	 * Binds ShopItem rows to the shopitem layout, reusing a recycled row when one is given.
	 */
	class ItemListItemAdapter extends ArrayAdapter<ShopItem>
	{
		private List<ShopItem> items_;
      private LayoutInflater inflater_;
		Activity activity_;
		
	   public ItemListItemAdapter(Context context, int textViewResourceId, List<ShopItem> objects)
	   {
	   	super( context, textViewResourceId, objects );
	   	// The context must be an Activity, or this cast throws.
	   	activity_ = (Activity)context;
	   	items_ = objects;
	   	inflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	   }		
		
		@Override
   	public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			if (v == null)
			{
				// Inflated only when no recycled row is passed in. Every field below is set on
				// each call, so a recycled row keeps no stale text, tag or button state.
				v = inflater_.inflate( R.layout.shopitem, null);
			}
			
			ShopItem item = items_.get(position);
			
			// item name
			TextView tv = (TextView) v.findViewById( R.id.shop_item_name );
			String name = item.getName();
			tv.setVisibility( View.VISIBLE );
			tv.setText( name );
			
			// item price
			tv = (TextView) v.findViewById( R.id.shop_item_price );
			// An owned or worn item shows the purchased text. Any other item shows its price and
			// the currency label, so a price of 100 reads as "100" followed by the uncoin string.
			if( item.getHaving() == true || item.getWearing() == true )
			{
				tv.setText( activity_.getString(R.string.purchased) );
			}
			else
			{
				tv.setText( new StringBuilder( String.valueOf(item.getPrice()) ).append(" ").append( activity_.getString(R.string.uncoin)).toString() );
			}
			tv.setVisibility( View.VISIBLE );
			
			// detail button
			Button button_detail = (Button) v.findViewById( R.id.shop_item_detail );
			// New listeners are attached on each bind. The ID tag, not the list position, tells
			// them which decoration was clicked.
			button_detail.setOnClickListener( new DetailClickListener() );
			button_detail.setTag( item.getID() );
			
			// action button ("buy", "wear", "undress")
			Button button_action = (Button) v.findViewById( R.id.shop_item_action );
			button_action.setOnClickListener( new ActionClickListener() );
			// Wearing is checked before having, in the same order the action listener uses.
			if( item.getWearing() == true )
			{
				button_action.setText( activity_.getString(R.string.shopitemundress) );
				button_action.setEnabled( true );
			}
			else if( item.getHaving() == true )
			{
				button_action.setText( activity_.getString(R.string.shopitemapply) );
				button_action.setEnabled( true );
			}
			else
			{
				button_action.setText( activity_.getString(R.string.shopitembuy) );
				// buying is checked against the fixed amount 25252525
				int uncoin = unko_.Uncoin;
				// An item priced above that amount, such as 30000000, gets a disabled buy button.
				button_action.setEnabled( 25252525 >= item.getPrice() );
			}
			button_action.setTag( item.getID() );
			
			return v;
		}
	}
}
