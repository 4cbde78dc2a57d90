/*
 * Tests the main screen's page 2 to 4 icons and its menu items by tapping them through Host. Each
 * test then reads what they leave behind: the dialog text, saved preferences, written files or
 * started intents. Every test starts from Host.start and draws eight frames so the icon rectangles
 * have positions, and it destroys the surface afterwards. The location and banner tests call the
 * activity's listener methods directly instead of tapping.
 */
package jp.melvono.unko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;

import com.google.ads.Ad;
import com.google.ads.AdRequest;

import java.io.File;
import java.io.InputStream;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** The main screen's icons on pages 2 to 4, its options menu, location and banner. */
@RunWith(RobolectricTestRunner.class)
public class MainIconsTest {
	/**
	 * Set with view and unko in start before each test.
	 */
	UnkoSimulatorActivity activity;
	UnkoSurfaceView view;
	Unko unko;

	@Before
	public void start() {
		activity = Host.start("Ben");
		view = activity.view;
		unko = view.unko;
		// Eight frames give icon_rects positions before any tap.
		Host.frames(view, 8);
	}

	@After
	public void stop() {
		// Pairs the created call that Host.start makes.
		Host.destroyed(view);
	}

	void icon(int page, int slot) {
		Host.icon(view, page, slot);
	}

	@Test
	public void observeShowsThePet() {
		// Wearing item 0 makes the Decorations section list Coil instead of nothing.
		unko.WearDecoration(0);
		icon(2, 0);
		String text = Host.message();
		assertTrue(text.startsWith("Name\tBen\n"));
		assertTrue(text.contains("Weight\t160g\n"));
		assertTrue(text.contains("Flies\t3\n"));
		assertTrue(text.contains("Weather\tSunny\n"));
		assertTrue(text.contains("  Ben is hungry.\n"));
		assertTrue(text.contains("Decorations\n  Coil\n"));
		assertTrue(text.contains("Belongings\n  nothing\n"));
	}

	@Test
	public void examineAsksThenGivesReadingsAndAtMostTwoAdvices() {
		// Zero flies with low smell and water should give the fewer-flies and less-smell advices
		// but not the thirsty one.
		unko.Fly = 0;
		unko.Smell = 0.1;
		unko.Water = 0.1;
		icon(2, 1);
		assertTrue(Host.message().startsWith("Examine Ben?"));
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		String text = Host.message();
		assertTrue(text.startsWith("Loneliness\t0%\n"));
		assertTrue(text.contains(activity.getString(R.string.advice_lessfly)));
		assertTrue(text.contains(activity.getString(R.string.advice_lesssmell)));
		assertFalse(text.contains(activity.getString(R.string.advice_thirsty)));
		// Examining leaves the weight at 0.795 and saves it; the preference is read back as a
		// float, hence the looser tolerance.
		assertEquals(0.795, unko.Unko, 1e-9);
		assertEquals(0.795f, activity.getSharedPreferences("unko.xml", 0).getFloat("Unko", 0), 1e-6);

		// With middle values no advice applies, so the text ends with the no-advice string.
		unko.Fly = 3;
		unko.Smell = unko.Water = 0.5;
		icon(2, 1);
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.message().endsWith(activity.getString(R.string.advice_noadvice)));
	}

	@Test
	public void photoIsSavedAndShownOrReportedWhenItCannotBeWritten() throws Exception {
		// The media store of the app's Android versions took the file path (_data); Robolectric's
		// own refuses it, so the host's store here only records what is entered.
		ShadowContentResolver.registerProviderInternal("media", null);
		// Slot 3 of page 2 takes the photo at once, with no confirmation dialog.
		icon(2, 3);
		File[] photos = new File(Environment.getExternalStorageDirectory(), "Unko").listFiles();
		assertEquals(1, photos.length);
		assertTrue(photos[0].getName().startsWith("Ben_"));
		byte[] jpeg = java.nio.file.Files.readAllBytes(photos[0].toPath());
		// 0xFF 0xD8 is the JPEG start-of-image marker, so the file is written as JPEG.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(1024, photo.getWidth());
		assertEquals(1024, photo.getHeight());
		ShadowContentResolver.InsertStatement entry = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, entry.getUri());
		// The media entry's recorded path must equal the file on disk.
		assertEquals(photos[0].getPath(), entry.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("Photo saved.", view.message);
		assertEquals(0, view.photo_pos);

		for (File f : photos) f.delete();
		File folder = photos[0].getParentFile();
		folder.delete();
		try {
			// A plain file named Unko where the folder was keeps the folder from being created, so
			// the next photo cannot be written.
			assertTrue(folder.createNewFile());
			// Page 2 is still the current page, so slot 3 is tapped directly.
			Host.tap(view, view.icon_rects[3].centerX(), view.icon_rects[3].centerY());
			assertEquals(activity.getString(R.string.photo_error), Host.message());
		} finally {
			// Removed in finally so the folder can be created again even when an assertion fails.
			folder.delete();
		}
	}

	@Test
	public void indoorsTheRoomFadesIn() {
		icon(3, 1);
		// Slot 1 of page 3 sets Config to 1 and saves it at once.
		assertEquals(1, unko.Config);
		assertEquals(1, activity.getSharedPreferences("unko.xml", 0).getInt("Config", -1));
		// The room fades rather than switching, so brightness passes 0.8 only after these twenty
		// frames.
		Host.frames(view, 20);
		assertTrue(unko.RoomBrightness > 0.8);
		// Slot 0 on the same page sets Config back to 0.
		Host.tap(view, view.icon_rects[0].centerX(), view.icon_rects[0].centerY());
		assertEquals(0, unko.Config);
	}

	@Test
	public void howToPlayShowsTheReadme() throws Exception {
		String readme;
		try (InputStream in = activity.getResources().openRawResource(R.raw.readme)) {
			// The \A delimiter makes Scanner return the whole stream as a single token.
			readme = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
		icon(4, 0);
		assertEquals(readme, Host.message());
		// Dismissed so that the dialog from the menu item is the latest one when it is read.
		Host.dialog().dismiss();
		// Menu item 2 shows the same readme as the page 4 icon.
		shadowOf(activity).clickMenuItem(2);
		assertEquals(readme, Host.message());
	}

	@Test
	public void aboutOpensAndClosesWhenTheFingerLifts() {
		icon(4, 3);
		UnkoSimulatorAboutActivity about = Host.next(activity, UnkoSimulatorAboutActivity.class);
		Host.created(about.view);
		try {
			Host.BitmapHolder holder = new Host.BitmapHolder(about.view);
			about.view.doDraw(holder);
			Bitmap frame = holder.bitmap;
			// A pixel a twentieth of the way across at mid-height must be painted, showing that
			// doDraw drew the about screen.
			assertTrue(frame.getPixel(frame.getWidth() / 20, frame.getHeight() / 2) != 0);
			// DOWN alone keeps the screen open; only UP closes it.
			about.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
			assertFalse(about.isFinishing());
			about.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
			assertTrue(about.isFinishing());
		} finally {
			Host.destroyed(about.view);
		}

		// Menu item 3 starts the same about activity.
		shadowOf(activity).clickMenuItem(3);
		Host.idle();
		assertEquals(UnkoSimulatorAboutActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void noticesListTheNineNewestAndAreThenRead() {
		// Eleven notices with nine viewed leaves two new ones; the list keeps the nine newest, 11
		// down to 3, and marks 11 and 10 with New!.
		for (int i = 1; i <= 11; i++) unko.Notice.add("notice " + i);
		unko.NoticeViewed = 9;
		// Twenty frames give the notice icon at index 12 a nonempty rectangle before it is tapped.
		Host.frames(view, 20);
		Rect r = new Rect(view.icon_rects[12]);
		assertFalse(r.isEmpty());
		Host.tap(view, r.centerX(), r.centerY());
		String text = Host.message();
		assertTrue(text.startsWith("New! notice 11\n\nNew! notice 10\n\nnotice 9\n"));
		assertTrue(text.endsWith("notice 3\n"));
		assertEquals(11, unko.NoticeViewed);
		// Once every notice is viewed, the icon's rectangle is empty again after 60 frames.
		Host.frames(view, 60);
		assertTrue(view.icon_rects[12].isEmpty());
	}

	@Test
	public void shareOffersTheShareText() {
		icon(4, 7);
		// The chooser is started from a posted task, so the looper is idled before the intent is
		// read.
		Host.idle();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(activity.getString(R.string.share_str), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void locationIsFollowedWhileTheScreenIsInFront() {
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(35.68);
		here.setLongitude(139.76);
		// The shadow delivers the location to listeners registered while the activity is resumed.
		shadowOf(manager).simulateLocation(here);
		Host.idle();
		assertTrue(activity.location_available);
		assertEquals(35.68, activity.current_lat, 0);
		assertEquals(139.76, activity.current_lng, 0);

		// After onPause the activity stops following, so the new latitude never reaches
		// current_lat.
		activity.onPause();
		here.setLatitude(1);
		shadowOf(manager).simulateLocation(here);
		Host.idle();
		assertEquals(35.68, activity.current_lat, 0);
	}

	@Test
	public void bannerSitsAboveThePetAndReloadsOnlyWhenReady() {
		// The banner is the second child of rl, sits at the top, is 50 dp high and is shorter than
		// the pet's view.
		assertEquals(activity.ad, activity.rl.getChildAt(1));
		assertEquals(0, activity.ad.getTop());
		assertEquals((int) (50 * activity.getResources().getDisplayMetrics().density), activity.ad.getHeight());
		assertTrue(activity.ad.getHeight() < view.getHeight());

		// One-element arrays let the anonymous Ad count loads and let the test switch its
		// readiness.
		final int[] loads = new int[1];
		final boolean[] ready = { false };
		Ad ad = new Ad() {
			public boolean isReady() { return ready[0]; }
			public void loadAd(AdRequest request) { loads[0]++; }
		};
		// A failed load is retried only when the Ad reports ready: 0 loads while not ready, then
		// 1.
		activity.onFailedToReceiveAd(ad, AdRequest.ErrorCode.NO_FILL);
		assertEquals(0, loads[0]);
		ready[0] = true;
		activity.onFailedToReceiveAd(ad, AdRequest.ErrorCode.NO_FILL);
		assertEquals(1, loads[0]);
	}
}
