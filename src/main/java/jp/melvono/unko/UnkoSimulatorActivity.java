/*
 * Hosts the game screen: it builds a full-screen, portrait layout that stacks a UnkoSurfaceView
 * under a banner ad, keeps the latest network location in fields, and sends options-menu choices
 * to the view. onCreate sets the window flags before any content is set, then calls StartView.
 * onResume calls StartView again and starts location updates, which onPause stops. The menu
 * handlers write straight into view.unko fields, so the view must exist before any item is chosen.
 */
package jp.melvono.unko;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.Random;

public class UnkoSimulatorActivity extends Activity implements LocationListener,
		AdListener {

	/**
	 * Only HELP and ABOUT are added to the menu in onCreateOptionsMenu. The DEBUG IDs are matched
	 * only in onOptionsItemSelected.
	 */
	private static final int MENU_ID_HELP = 2;
	private static final int MENU_ID_ABOUT = 3;
	private static final int MENU_ID_DEBUG_Reset = 101;
	private static final int MENU_ID_DEBUG_Unko0 = 102;
	private static final int MENU_ID_DEBUG_Grow = 103;
	private static final int MENU_ID_DEBUG_RandomColor = 112;
	private static final int MENU_ID_DEBUG_DefaultColor = 113;
	private static final int MENU_ID_DEBUG_Cry = 142;
	private static final int MENU_ID_DEBUG_Fly3 = 122;
	private static final int MENU_ID_DEBUG_Fly10 = 123;
	private static final int MENU_ID_DEBUG_Fly50 = 124;

	private static final int MENU_ID_DEBUG_Water0 = 137;
	private static final int MENU_ID_DEBUG_Water50 = 138;
	private static final int MENU_ID_DEBUG_Water100 = 139;
	private static final int MENU_ID_DEBUG_Smell0 = 132;
	private static final int MENU_ID_DEBUG_Smell50 = 133;
	private static final int MENU_ID_DEBUG_Smell100 = 134;
	private static final int MENU_ID_DEBUG_Sunny = 152;
	private static final int MENU_ID_DEBUG_Cloudy = 153;
	private static final int MENU_ID_DEBUG_Rainy = 154;
	private static final int MENU_ID_DEBUG_Snowy = 155;
	private static final int MENU_ID_DEBUG_DebugON = 202;

	UnkoSurfaceView view = null;
	RelativeLayout rl = null;
	AdView ad = null;

	LocationManager location_manager = null;
	/**
	 * These stay 0.0 until the first fix arrives, so location_available is the flag that tells a
	 * real position from the default.
	 */
	double current_lng = 0.0;
	double current_lat = 0.0;
	boolean location_available = false; // 位置が正常に取れたか

	Poopbook poopbook = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		
		Toast.makeText(this, "更多精彩独家修改游戏\n尽在示例网站games.example",
				Toast.LENGTH_LONG).show();

		Toast.makeText(this, "更多精彩独家修改游戏" +
				"\n尽在示例网站games.example",
		Toast.LENGTH_LONG).show();
		super.onCreate(savedInstanceState);

		// タイトルを非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// ステータスバーを非表示
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// スクリーンオフを無効にする
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 位置情報サービスを取得する
		location_manager = (LocationManager) getSystemService(LOCATION_SERVICE);

		poopbook = Poopbook.getInstance();

		Intent i = getIntent();
		Bundle levelBundle = i.getExtras();

		StartView(levelBundle);
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
	}

	/**
	 * Each call creates a new ad view and a new surface view, puts them in a fresh RelativeLayout
	 * and makes it the content, replacing whatever layout was there. The surface view is added
	 * first, so the ad is drawn on top of it.
	 */
	public void StartView(Bundle levelBundle) {

		// Create the banner ad view
		ad = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		ad.setAdListener(this);

		// Request an ad
		AdRequest req = new AdRequest();
		ad.loadAd(req);

		view = new UnkoSurfaceView(this);

		// create RelativeLayout
		rl = new RelativeLayout(this);

		// set the SurfaceView
		rl.addView(view);

		// set the AdView
		rl.addView(ad);

		// show
		setContentView(rl);

		ShowAd();

	}

	private void ShowAd() {
	}

	@Override
	public void onReceiveAd(Ad ad) {

	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		// A new request is sent only when isReady() is true. Otherwise the failure just ends the
		// ad cycle.
		if (ad.isReady())
			ad.loadAd(new AdRequest());
	}

	@Override
	public void onDismissScreen(Ad ad) {

	}

	@Override
	public void onLeaveApplication(Ad ad) {

	}

	@Override
	public void onPresentScreen(Ad ad) {

	}

	@Override
	public void onPause() {
		super.onPause();

		// Removing this listener stops location callbacks while the activity is not in the
		// foreground. The null check covers a case where getSystemService returned no manager.
		if (location_manager != null) {
			// 位置情報の更新をストップする
			location_manager.removeUpdates(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the layout on every resume, including the resume that follows onCreate.
		StartView(null);

		if (location_manager != null) {
			// 位置情報の更新を開始する
			location_manager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0, this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, MENU_ID_HELP, 0, getString(R.string.howtoplay));
		menu.add(0, MENU_ID_ABOUT, 0, getString(R.string.version));

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menu) {

		// true marks the item as handled; unknown IDs fall to the superclass result instead.
		boolean ret = true;
		switch (menu.getItemId()) {
		case MENU_ID_HELP:
			view.Help();
			break;
		case MENU_ID_ABOUT:
			view.About();
			break;
		case MENU_ID_DEBUG_Reset: {
			// Clears the saved Name in the private "unko.xml" preferences and then the in-memory
			// copy, so both agree. commit() writes synchronously.
			SharedPreferences pref = getSharedPreferences("unko.xml",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("Name", "");
			edit.commit();

			view.unko.Name = "";
		}
			break;
		case MENU_ID_DEBUG_Unko0:
			view.unko.Food = 0;
			break;
		case MENU_ID_DEBUG_Grow:
			view.unko.Unko += 0.3;
			break;
		case MENU_ID_DEBUG_RandomColor:
			// nextInt(0x1000000) returns 0 to 16777215, which covers any 24-bit RGB value.
			view.unko.Color = new Random().nextInt(0x1000000);
			break;
		case MENU_ID_DEBUG_DefaultColor:
			view.unko.Color = 8320;
			break;
		case MENU_ID_DEBUG_Fly3:
			view.unko.Fly = 3;
			break;
		case MENU_ID_DEBUG_Fly10:
			view.unko.Fly = 10;
			break;
		case MENU_ID_DEBUG_Fly50:
			view.unko.Fly = 50;
			break;
		case MENU_ID_DEBUG_Cry:
			view.unko.Happy = 0.0;
			break;
		case MENU_ID_DEBUG_Water0:
			view.unko.Water = 0.0;
			break;
		case MENU_ID_DEBUG_Water50:
			view.unko.Water = 0.5;
			break;
		case MENU_ID_DEBUG_Water100:
			view.unko.Water = 1.0;
			break;
		case MENU_ID_DEBUG_Smell0:
			view.unko.Smell = 0.0;
			break;
		case MENU_ID_DEBUG_Smell50:
			view.unko.Smell = 0.5;
			break;
		case MENU_ID_DEBUG_Smell100:
			view.unko.Smell = 1.0;
			break;
		case MENU_ID_DEBUG_Sunny:
			view.unko.Weather = 0;
			// SkyColor is recomputed from LastDateTime whenever Weather changes, so the sky
			// matches the new weather right away.
			view.unko.SkyColor = view.unko
					.GetSkyColorA(view.unko.LastDateTime);
			break;
		case MENU_ID_DEBUG_Cloudy:
			view.unko.Weather = 1;
			view.unko.SkyColor = view.unko
					.GetSkyColorA(view.unko.LastDateTime);
			break;
		case MENU_ID_DEBUG_Rainy:
			view.unko.Weather = 2;
			view.unko.SkyColor = view.unko
					.GetSkyColorA(view.unko.LastDateTime);
			// Only rainy and snowy set WeatherP to 40 and WeatherA to 5. Sunny and cloudy leave
			// the earlier values in place.
			view.unko.WeatherP = 40;
			view.unko.WeatherA = 5;
			break;
		case MENU_ID_DEBUG_Snowy:
			view.unko.Weather = 3;
			view.unko.SkyColor = view.unko
					.GetSkyColorA(view.unko.LastDateTime);
			view.unko.WeatherP = 40;
			view.unko.WeatherA = 5;
			break;
		case MENU_ID_DEBUG_DebugON:
			// Flips the flag, so choosing the item twice restores the previous mode.
			view.unko.DebugMode = !view.unko.DebugMode;
			break;
		default:
			ret = super.onOptionsItemSelected(menu);
			break;
		}
		return ret;
	}

	@Override
	public void onLocationChanged(Location location) {

		// Overwrites the stored coordinates with each fix; no history is kept.
		current_lat = location.getLatitude();
		current_lng = location.getLongitude();

		location_available = true;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
