/*
 * Tests the main screen's simulation and touch handling. Each test puts Unko fields into a known
 * state, drives frames and touches through Host, and then reads the fields, notices, preferences
 * and drawn bitmaps. Frames advance the simulation, so the frame counts used here are part of each
 * expectation. onPet reads UnkoRect as it was last drawn, so it is only meaningful after at least
 * one frame.
 */
package jp.melvono.unko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main screen: the living pet, touch and tricks, feeding, icon pages, worn decorations. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	UnkoSimulatorActivity activity;
	UnkoSurfaceView view;
	Unko unko;

	@Before
	public void start() {
		activity = Host.start("Ben");
		view = activity.view;
		unko = view.unko;
	}

	@After
	public void stop() {
		Host.destroyed(view);
	}

	/** A point well inside the pet, as the last frame drew it. */
	float[] onPet() {
		// Aims at 80% of the rectangle's height from its top rather than at its centre.
		Rect r = unko.UnkoRect;
		return new float[] { r.centerX(), r.top + r.height() * 0.8f };
	}

	@Test
	public void livingPetReplaysTheMinutesGoneByAndIsLoadedAgain() {
		// Thirty minutes in the past, so the next frames replay them: Food falls, Happy settles
		// near 1, and growth from 1.05 adds one notice about reaching 200 g.
		long last = System.currentTimeMillis() - 30 * 60000L;
		unko.LastDateTime = last;
		unko.Food = 0.5;
		unko.Unko = 1.05;
		unko.Happy = 3;
		unko.WearDecoration(0);
		// Two frames are enough for the replay and the save.
		Host.frames(view, 2);

		assertTrue(unko.LastDateTime > last);
		assertTrue(unko.Food < 0.5);
		assertEquals(1.0, unko.Happy, 0.01);
		assertEquals(1, unko.Notice.size());
		assertTrue(unko.Notice.get(0).contains("Ben reached 200 g"));
		assertEquals(unko.LastDateTime, activity.getSharedPreferences("unko.xml", 0).getLong("LastDateTime", 0));

		double weight = unko.Unko;
		// Changing the fields in memory after the save shows that the new activity loads from
		// preferences, not from this object.
		unko.Name = "";
		unko.Unko = 9;
		unko.Decoration[0] = 0;
		Unko loaded = Robolectric.buildActivity(UnkoSimulatorActivity.class).setup().get().view.unko;
		assertEquals("Ben", loaded.Name);
		assertEquals(weight, loaded.Unko, 1e-6);
		assertTrue(loaded.GetDecorationEquipped(0));
	}

	@Test
	public void touchSquashesStretchesAndTeachesTricks() {
		// Three frames give UnkoRect a position before onPet reads it.
		Host.frames(view, 3);
		float[] p = onPet();
		double angry = unko.Angry;
		double squash = unko.UnkoX;
		// A tap on the pet raises Angry and squashes it, so UnkoX falls.
		Host.tap(view, p[0], p[1]);
		assertTrue(unko.Angry > angry);
		assertTrue(unko.UnkoX < squash);

		double stretch = unko.StretchG;
		// A drag 40 pixels upward from the same point changes StretchG.
		Host.touch(view, MotionEvent.ACTION_DOWN, p[0], p[1]);
		Host.touch(view, MotionEvent.ACTION_MOVE, p[0], p[1] - 40);
		Host.touch(view, MotionEvent.ACTION_UP, p[0], p[1] - 40);
		assertNotEquals(stretch, unko.StretchG, 1e-9);

		// A double tap beside the pet tries the jump; with this state it always succeeds. The
		// single tap after it plays what was learned.
		unko.Sad = unko.Angry = unko.Ill = 0;
		unko.Happy = 1;
		unko.TrickExperience[2] = 0.8;
		unko.AnimationP = 0;
		// All three taps are at x 10, away from the pet; the first two form the double tap.
		for (int i = 0; i < 3; i++) Host.tap(view, 10, 100);
		Host.frames(view, 1);
		// One frame after the taps, AnimationP reads 4; the loop then allows up to 60 frames for
		// UnkoJumpY to turn negative.
		assertEquals(4, unko.AnimationP);
		assertEquals(1, unko.Notice.size());
		assertTrue(unko.Notice.get(0).contains("Ben did the trick \"Jump\" for the first time"));
		boolean jumped = false;
		for (int i = 0; i < 60 && !jumped; i++) {
			Host.frames(view, 1);
			jumped = unko.UnkoJumpY < 0;
		}
		assertTrue(jumped);
	}

	@Test
	public void feedingDragsFoodOntoThePet() {
		Host.frames(view, 8);
		// Copied so later frames cannot change the rectangle that the test drags from.
		Rect rice = new Rect(view.icon_rects[0]);
		float[] p = onPet();
		// The drop point is one icon size below the point on the pet.
		float dropY = p[1] + view.icon_size;
		Host.touch(view, MotionEvent.ACTION_DOWN, rice.centerX(), rice.centerY());
		Host.touch(view, MotionEvent.ACTION_MOVE, p[0], dropY);
		Host.touch(view, MotionEvent.ACTION_UP, p[0], dropY);
		// One rice fed from Food 0 gives 0.2, and the food item starts at X -100.
		assertEquals(0.2, unko.Food, 1e-9);
		assertEquals("Yum! Ate the Rice.", view.message);
		assertEquals(-100.0, unko.FoodData[0].X, 0);
		Host.frames(view, 98);
		assertEquals(-2.0, unko.FoodData[0].X, 0);

		// Busy while it chews: nothing happens.
		view.message = "";
		unko.AnimationP = 4;
		// While AnimationP is 4, Feed returns "-" and does nothing.
		assertEquals("-", unko.Feed(1));
		unko.AnimationP = 0;
		// At Food 0.95 the pet refuses even a drag with no MOVE: the full message shows, Food
		// stays, and the food item is not placed at -100.
		unko.Food = 0.95;
		p = onPet();
		dropY = p[1] + view.icon_size;
		Host.touch(view, MotionEvent.ACTION_DOWN, rice.centerX(), rice.centerY());
		Host.touch(view, MotionEvent.ACTION_UP, p[0], dropY);
		assertEquals(activity.getString(R.string.full), view.message);
		assertEquals(0.95, unko.Food, 1e-9);
		assertNotEquals(-100.0, unko.FoodData[0].X, 0);
	}

	@Test
	public void tabsSwitchTheIconPage() {
		Host.frames(view, 8);
		// Index 9 is page 2's tab, and icon_page counts from 0, so it reads 1.
		Rect tab = view.icon_rects[9];
		Host.tap(view, tab.centerX(), tab.centerY());
		Host.frames(view, 8);
		assertEquals(1, view.icon_page);

		// Dragging from that tab onto the last tab sets next_icon_page to 3 before any UP.
		Host.touch(view, MotionEvent.ACTION_DOWN, tab.centerX(), tab.centerY());
		Rect last = view.icon_rects[11];
		Host.touch(view, MotionEvent.ACTION_MOVE, last.centerX(), last.centerY());
		assertEquals(3, view.next_icon_page);
	}

	@Test
	public void wornDecorationsChangeHowThePetIsDrawn() {
		// Flies, smell, happiness and weather are zeroed to keep the two drawings comparable.
		unko.Fly = 0;
		unko.Smell = 0;
		unko.Happy = 0;
		unko.Weather = 0;
		Bitmap bare = Host.frames(view, 30);
		Rect pet = new Rect(unko.UnkoRect);
		// Both frames are cropped to the pet's rectangle from the bare frame, so only the pet area
		// is compared.
		bare = Bitmap.createBitmap(bare, pet.left, pet.top, pet.width(), pet.height());
		assertEquals(0.0, unko.UnkoMakiMaki, 0);

		unko.WearDecoration(0);
		unko.WearDecoration(17);
		Bitmap worn = Host.frames(view, 30);
		// Item 0 sets UnkoMakiMaki to 0.41 and item 17 sets ten toppings.
		assertEquals(0.41, unko.UnkoMakiMaki, 0);
		assertEquals(10, unko.DecoToppingCount);
		assertFalse(bare.sameAs(Bitmap.createBitmap(worn, pet.left, pet.top, pet.width(), pet.height())));
	}

	@Test
	public void limitCheckKeepsTheStatsInRange() {
		// Every value starts outside its range: LimitCheck brings Food, Water, Health, Ill and
		// Happy into 0 to 1, raises Unko to 0.5, caps Fly at 50 and raises WeatherP to 5.
		unko.Food = 2;
		unko.Water = -1;
		unko.Health = 1.5;
		unko.Ill = 7;
		unko.Happy = -2;
		unko.Unko = 0.1;
		unko.Fly = 70;
		unko.WeatherP = 1;
		unko.LimitCheck();
		assertEquals(1.0, unko.Food, 0);
		assertEquals(0.0, unko.Water, 0);
		assertEquals(1.0, unko.Health, 0);
		assertEquals(1.0, unko.Ill, 0);
		assertEquals(0.0, unko.Happy, 0);
		assertEquals(0.5, unko.Unko, 0);
		assertEquals(50, unko.Fly);
		assertEquals(5, unko.WeatherP);

		// Unko 7 is kept as it is, Fly -3 rises to 0 and WeatherP 99 falls to 40.
		unko.Unko = 7;
		unko.Fly = -3;
		unko.WeatherP = 99;
		unko.LimitCheck();
		assertEquals(7.0, unko.Unko, 0);
		assertEquals(0, unko.Fly);
		assertEquals(40, unko.WeatherP);
	}

	@Test
	public void tricksOpenUpAsThePetGrows() {
		unko.Sad = unko.Angry = unko.Ill = 0;
		unko.Happy = 1;
		for (int i = 0; i < 8; i++) unko.TrickExperience[i] = 0.8;
		// With MaxUnko 0.8, trick 2 is open but trick 3 is not; at 2.3, trick 7 is open.
		unko.MaxUnko = 0.8;
		assertTrue(unko.CanTrick(2));
		assertFalse(unko.CanTrick(3));
		unko.MaxUnko = 2.3;
		assertTrue(unko.CanTrick(7));
		// Shrink and grow share one animation: while the shrink is pending, grow is refused.
		unko.gesture_animation_flag = 8;
		assertFalse(unko.CanTrick(4));
	}
}
