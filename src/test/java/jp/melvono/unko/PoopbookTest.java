/*
 * Tests the Poopbook screens end to end against a PoopbookServer started on a free port for each
 * test. Poopbook.root_uri is pointed at that server before the main screen starts. The app joins
 * through the page 3 icon, which asks first, then creates an id, saves it and opens the friends
 * list. Tests add other accounts by calling the server's endpoints directly with call, then follow
 * each started activity with Host.next. They check the views, the server's stored account and the
 * saved preferences, and they stop the server mid-test to reach the error dialogs.
 */
package jp.melvono.unko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.time.Instant;
import java.util.Date;
import java.util.Map;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import poopbook.PoopbookServer;

/** Poopbook, from the main screen's Poopbook icon, against the service's stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class PoopbookTest {
	PoopbookServer server;
	UnkoSimulatorActivity main;
	Unko unko;

	@Before
	public void start() throws Exception {
		// Port 0 lets the server take any free port, read back through port().
		server = new PoopbookServer(0);
		server.start();
		// Set before Host.start so every Poopbook request in the test reaches this server.
		Poopbook.root_uri = "http://127.0.0.1:" + server.port() + "/poopbook/poopbook/";
		main = Host.start("Ben");
		unko = main.view.unko;
		Host.frames(main.view, 8);
	}

	@After
	public void stop() {
		Host.destroyed(main.view);
		server.stop();
	}

	/** Another pet on the service, made through its own calls. */
	void other(String sId, String values) throws Exception {
		// Creates the account, then sets its values through login's query string.
		call("newid/?s_id=" + sId);
		call("login/?s_id=" + sId + "&" + values);
	}

	static String call(String api) throws Exception {
		try (InputStream in = new URL(Poopbook.root_uri + api).openStream()) {
			// The \A delimiter returns the whole response body as one string; the try closes the
			// stream.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps the Poopbook icon on page 3 and answers Yes when it asks to join. */
	void tapPoopbook() {
		// Slot 4 of page 3; the tap only shows the join question, and callers answer it
		// themselves.
		Host.icon(main.view, 3, 4);
	}

	PoopbookFriendsActivity join() {
		tapPoopbook();
		assertEquals("Join Poopbook with Ben?", Host.message());
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		// Yes starts the friends list, which Host.next builds and resumes.
		return Host.next(main, PoopbookFriendsActivity.class);
	}

	@Test
	public void joinSavesTheNewIdAndOpensTheFriendsList() {
		PoopbookFriendsActivity friends = join();
		// The id held in memory equals the saved one, and the server's account for it carries the
		// pet's name and the numeric id that the friends list uses.
		assertEquals(unko.PoopbookID, main.getSharedPreferences("unko.xml", 0).getString("PoopbookID", ""));
		Map<String, String> account = server.account(unko.PoopbookID);
		assertEquals("Ben", account.get("nm"));
		assertEquals(account.get("id"), String.valueOf(friends.id_));
		assertEquals("Ben : friends(0)", text(friends, R.id.friends_friend_list));
	}

	@Test
	public void joinReportsAServiceThatDoesNotAnswer() {
		// The server is stopped before the question, so Yes gives the error dialog and no id is
		// stored in memory or in preferences.
		server.stop();
		tapPoopbook();
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.poopbookerror), Host.message());
		assertEquals("", unko.PoopbookID);
		assertEquals("", main.getSharedPreferences("unko.xml", 0).getString("PoopbookID", ""));
	}

	@Test
	public void friendsListShowsEveryFriendAndCountsThem() throws Exception {
		// Two other accounts exist before joining, and one has guardian data; the list then counts
		// 2.
		other("amy", "nm=Amy&uk=1.5&fd=0.5&cl=255&dc1=1&dc2=5");
		other("bob", "nm=Bob");
		call("submit_guardian_info/?s_id=amy&gn=Ann&gp=&gs=2&gy=null&gm=null&gd=null");
		// With SendLocation on and a simulated location, the join sends lt and lg, which are
		// checked on the server's account.
		main.getSharedPreferences("setup.xml", 0).edit().putBoolean("SendLocation", true).commit();
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(35.68);
		here.setLongitude(139.76);
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		Host.idle();

		PoopbookFriendsActivity friends = join();
		assertEquals("35.68", server.account(unko.PoopbookID).get("lt"));
		assertEquals("139.76", server.account(unko.PoopbookID).get("lg"));
		assertEquals("Ben : friends(2)", text(friends, R.id.friends_friend_list));
		ListView list = friends.findViewById(android.R.id.list);
		View amy = list.getAdapter().getView(0, null, list);
		assertEquals("Amy", ((TextView) amy.findViewById(R.id.friendlistname)).getText().toString());
		assertEquals("Ann", ((TextView) amy.findViewById(R.id.friendlistguardianname)).getText().toString());
		Bitmap icon = ((BitmapDrawable) ((ImageView) amy.findViewById(R.id.friendlistimage)).getDrawable()).getBitmap();
		assertEquals(128, icon.getWidth());
		// The icon must differ at (64, 100) from the constant it is compared with, so something is
		// drawn there.
		assertTrue(icon.getPixel(64, 100) != 0xFFE0E0FF);
		Friend first = friends.friend_list_.get(0);
		// The dc1 and dc2 login values come back as the friend's decorations 1 and 5.
		assertEquals(1, first.getDecoration1());
		assertEquals(5, first.getDecoration2());

		assertEquals(2, unko.NumFriends);
		assertEquals(2, main.getSharedPreferences("unko.xml", 0).getInt("NumFriends", 0));
		// Moving LastDateTime back one minute makes the next frame replay that minute, which adds
		// the friends notice.
		unko.LastDateTime -= 60000;
		Host.frames(main.view, 1);
		assertTrue(unko.Notice.get(unko.Notice.size() - 1).contains("Ben now has 1 or more friends."));
	}

	@Test
	public void friendPageShowsTheFriendAndOpensItsList() throws Exception {
		other("amy", "nm=Amy&bd=2011-05-01&uk=1.5&fd=0.5&cl=255&dc1=1&dc2=0");
		call("submit_guardian_info/?s_id=amy&gn=Ann&gp=Hi&gs=2&gy=1980&gm=4&gd=null");
		PoopbookFriendsActivity friends = join();
		ListView list = friends.findViewById(android.R.id.list);
		// Clicking row 0 opens that friend's detail page.
		list.performItemClick(null, 0, 0);
		PoopbookDetailActivity page = Host.next(friends, PoopbookDetailActivity.class);
		assertEquals("Amy", text(page, R.id.detail_name));
		assertTrue(text(page, R.id.detail_birthday).matches("Birthday\t(4 30|5 1), 2011"));
		// uk 1.5 shows as 300g; gs 2 shows as female; the guardian birthday shows the month, then
		// the year.
		assertEquals("Weight\t300g", text(page, R.id.detail_weight));
		assertEquals("friends\t1", text(page, R.id.detail_friends));
		assertEquals("Ann", text(page, R.id.detail_guardian_name));
		assertEquals("Sex\tfemale", text(page, R.id.detail_guardian_sex));
		assertEquals("Birthday\t4,1980", text(page, R.id.detail_guardian_birthday));
		// The edit button is hidden on another pet's page.
		assertEquals(View.GONE, page.findViewById(R.id.button_edit_guardian_profile).getVisibility());

		UnkoDetailSurfaceView pet = Host.find(page.getWindow().getDecorView(), UnkoDetailSurfaceView.class);
		// The page's pet view gets its surface by hand: it wears item 0 from the dc1 value, so
		// drawing sets UnkoMakiMaki to 0.41.
		Host.created(pet);
		try {
			assertEquals(1.5, pet.unko.Unko, 0);
			assertTrue(pet.unko.GetDecorationEquipped(0));
			Host.BitmapHolder holder = new Host.BitmapHolder(pet);
			pet.doDraw(holder);
			assertEquals(0.41, pet.unko.UnkoMakiMaki, 0);
		} finally {
			Host.destroyed(pet);
		}

		// The friend's own list shows its one friend and hides the profile button.
		page.findViewById(R.id.detail_friend_lists).performClick();
		PoopbookFriendsActivity amys = Host.next(page, PoopbookFriendsActivity.class);
		assertEquals("Amy : friends(1)", text(amys, R.id.friends_friend_list));
		assertEquals(View.GONE, amys.findViewById(R.id.button_profile).getVisibility());
	}

	@Test
	public void guardianBlockIsHiddenWhenEmpty() throws Exception {
		other("bob", "nm=Bob");
		join();
		// Opened directly with an intent whose extra id is the account's numeric id.
		Intent intent = new Intent(main, PoopbookDetailActivity.class).putExtra("id", Integer.parseInt(server.account("bob").get("id")));
		PoopbookDetailActivity page = Robolectric.buildActivity(PoopbookDetailActivity.class, intent).setup().get();
		// An account with no guardian data and no birthday has both blocks GONE.
		assertEquals(View.GONE, page.findViewById(R.id.detail_guardian).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.detail_birthday).getVisibility());
	}

	@Test
	public void parseDateTimeReadsEachForm() {
		// The two strings name the same instant, one in UTC and one nine hours ahead, so both
		// parse to equal milliseconds.
		long expected = Instant.parse("2011-05-01T12:34:56Z").toEpochMilli();
		assertEquals(expected, PoopbookDetailActivity.parseDateTime("2011-05-01T12:34:56Z").getTime());
		assertEquals(expected, PoopbookDetailActivity.parseDateTime("2011-05-01T21:34:56+09:00").getTime());
		Date day = PoopbookDetailActivity.parseDateTime("2011-05-01");
		// A date without a time is read in the local zone; Date's year counts from 1900 and its
		// month from 0, so May reads as 4.
		assertEquals("2011 4 1", (day.getYear() + 1900) + " " + day.getMonth() + " " + day.getDate());
		// null in gives null out.
		assertNull(PoopbookDetailActivity.parseDateTime(null));
	}

	PoopbookProfileActivity openGuardianProfile() {
		PoopbookFriendsActivity friends = join();
		// The profile button opens the pet's own detail page, where the edit button is visible.
		friends.findViewById(R.id.button_profile).performClick();
		PoopbookDetailActivity own = Host.next(friends, PoopbookDetailActivity.class);
		assertEquals(View.VISIBLE, own.findViewById(R.id.button_edit_guardian_profile).getVisibility());
		own.findViewById(R.id.button_edit_guardian_profile).performClick();
		return Host.next(own, PoopbookProfileActivity.class);
	}

	@Test
	public void guardianProfileIsLoadedAndSaved() throws Exception {
		// From 24 on, Android refuses settings files that other apps could read.
		main.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		PoopbookProfileActivity form = openGuardianProfile();
		// Changed on the server after the form opened; onResume reloads it, and gs 1 checks the
		// male button.
		call("submit_guardian_info/?s_id=" + unko.PoopbookID + "&gn=Tom&gp=&gs=1&gy=null&gm=null&gd=null");
		form.onResume();
		assertEquals("Tom", ((EditText) form.findViewById(R.id.guardian_name)).getText().toString());
		assertEquals(R.id.guardian_male, ((RadioGroup) form.findViewById(R.id.guardian_sex)).getCheckedRadioButtonId());

		((EditText) form.findViewById(R.id.guardian_profile)).setText("Hello");
		((RadioGroup) form.findViewById(R.id.guardian_sex)).check(R.id.guardian_female);
		((EditText) form.findViewById(R.id.guardian_birth_year)).setText("1990");
		((EditText) form.findViewById(R.id.guardian_birth_month)).setText("5");
		// The click turns SendLocation on, and the check after the submit expects it stored in
		// setup.xml.
		form.findViewById(R.id.check_box_send_location_information).performClick();
		form.findViewById(R.id.button_submit_guardian_profile).performClick();
		Map<String, String> account = server.account(unko.PoopbookID);
		assertEquals("Tom", account.get("gn"));
		assertEquals("Hello", account.get("gp"));
		// Female is sent as 2; the day left empty stores no gd value.
		assertEquals("2", account.get("gs"));
		assertEquals("1990", account.get("gy"));
		assertEquals("5", account.get("gm"));
		assertNull(account.get("gd"));
		assertTrue(form.getSharedPreferences("setup.xml", 0).getBoolean("SendLocation", false));
		// A successful submit closes the form.
		assertTrue(form.isFinishing());
	}

	@Test
	public void guardianProfileReportsAFailedSubmit() {
		PoopbookProfileActivity form = openGuardianProfile();
		// Stopped after the form has loaded, so only the submit fails: the error dialog shows and
		// the form stays open.
		server.stop();
		form.findViewById(R.id.button_submit_guardian_profile).performClick();
		assertEquals(main.getString(R.string.poopbookerror), Host.message());
		assertFalse(form.isFinishing());
	}

	@Test
	public void cancelAccountErasesTheIdAndClosesTheList() {
		PoopbookFriendsActivity friends = join();
		String id = unko.PoopbookID;
		// Menu item 2 asks to cancel; Yes deletes the account on the server and clears the saved
		// id, then a second dialog appears whose Yes closes the list.
		shadowOf(friends).clickMenuItem(2);
		assertEquals(main.getString(R.string.cancel_confirmation), Host.message());
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(server.account(id));
		assertEquals("", main.getSharedPreferences("unko.xml", 0).getString("PoopbookID", "?"));
		assertEquals(main.getString(R.string.poopbook_canceled), Host.message());
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(friends.isFinishing());
	}

	@Test
	public void cancelAccountReportsAFailure() {
		PoopbookFriendsActivity friends = join();
		// With the server gone the cancel fails: the error dialog shows and the id in memory is
		// kept.
		server.stop();
		shadowOf(friends).clickMenuItem(2);
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.poopbookerror), Host.message());
		assertFalse(unko.PoopbookID.isEmpty());
	}
}
