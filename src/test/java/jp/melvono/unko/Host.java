/*
 * Drives the app's surface views under Robolectric, which creates no real surface for them. Tests
 * first call start or created so the views' SurfaceHolder callbacks run. They then render frames
 * by calling doDraw with a BitmapHolder, whose canvas paints into an in-memory Bitmap, and call
 * destroyed when done. Touch helpers send MotionEvents straight to onTouchEvent. The dialog and
 * activity helpers read Robolectric's record of the last dialog and the last started intent,
 * idling the main looper first so posted work has run.
 */
package jp.melvono.unko;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Plays the Android host's part for the app's surface views, which Robolectric gives no surface:
 * it calls the holder's callbacks and draws frames into a Bitmap through doDraw.
 */
class Host {

	/** A holder whose canvas draws into a Bitmap of the view's size. */
	static class BitmapHolder extends ShadowSurfaceView.FakeSurfaceHolder {
		/**
		 * Allocated once per holder, so every lockCanvas call draws onto the same pixels and the
		 * last doDraw's output is what remains to be read.
		 */
		final Bitmap bitmap;

		BitmapHolder(View view) {
			// Uses the view's laid-out size, and Bitmap.createBitmap throws for a zero width or
			// height, so the view must already have been measured.
			bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		}

		@Override
		public Canvas lockCanvas() {
			// A fresh Canvas on each lock carries no clip or transform over from the previous
			// frame.
			return new Canvas(bitmap);
		}
	}

	/** Starts the main screen with a named pet in its first-run state and creates its surface. */
	static UnkoSimulatorActivity start(String name) {
		// setup() runs the activity through create, start and resume and makes it visible before
		// the pet's fields are reset.
		UnkoSimulatorActivity activity = Robolectric.buildActivity(UnkoSimulatorActivity.class).setup().get();
		Unko unko = activity.view.unko;
		// Clears the transient notice, animation, drag and gesture state so every test begins from
		// the same point.
		unko.Notice.clear();
		unko.NoticeViewed = 0;
		unko.AnimationP = 0;
		unko.DragMode = 0;
		unko.UnkoJumpY = unko.UnkoJump = unko.UnkoStretchA = 0;
		unko.MDown = false;
		unko.gesture_play = false;
		unko.last_short_tap = 0;
		unko.last_gesture_end = 0;
		unko.Name = name;
		// Saved before the surface is created, so the stored copy already holds the name and the
		// reset values.
		unko.Save();
		// Robolectric never creates the surface itself, so the callbacks are called by hand.
		created(activity.view);
		return activity;
	}

	static void created(SurfaceView view) {
		// Calls every registered callback, in registration order, with the view's own holder.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(view.getHolder());
		}
	}

	static void destroyed(SurfaceView view) {
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			// Pairs a created call; tests run it in @After or in finally blocks.
			callback.surfaceDestroyed(view.getHolder());
		}
	}

	/** Draws n frames of the main screen and returns the last. */
	static Bitmap frames(UnkoSurfaceView view, int n) {
		BitmapHolder holder = new BitmapHolder(view);
		// Each call advances the screen by one frame, and tests depend on the count: 98 frames
		// move a food item's X from -100 to -2 in MainScreenTest.
		for (int i = 0; i < n; i++) view.doDraw(holder);
		return holder.bitmap;
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are equal and metaState is 0; the event is recycled after
		// dispatch.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.onTouchEvent(event);
		event.recycle();
	}

	static void tap(View view, float x, float y) {
		// DOWN then UP at the same point with no frame between them.
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/** Taps the icon in the given slot of the given page (1 to 4) of the main screen's strip. */
	static void icon(UnkoSurfaceView view, int page, int slot) {
		// Tab rectangles come after the eight slot rectangles: page 1 is index 8 and page 4 is
		// index 11.
		Rect tab = view.icon_rects[7 + page];
		tap(view, tab.centerX(), tab.centerY());
		// Eight frames run between the tab tap and the slot tap.
		frames(view, 8);
		Rect icon = view.icon_rects[slot];
		tap(view, icon.centerX(), icon.centerY());
	}

	/** The first view of the given type under root; the app's preview views keep no id. */
	static <T extends View> T find(View root, Class<T> type) {
		// Depth-first in child order, so the first match in pre-order wins; null when nothing
		// matches.
		if (type.isInstance(root)) return type.cast(root);
		if (!(root instanceof ViewGroup)) return null;
		for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	static AlertDialog dialog() {
		// Null when no dialog has been shown, which makes message and answer throw.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** The message of the dialog shown last. */
	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/** Presses a button of the dialog shown last. */
	static void answer(int button) {
		// The click's work may be posted, so the looper is idled before the test reads the next
		// dialog.
		dialog().getButton(button).performClick();
		idle();
	}

	static void idle() {
		// Runs every task already queued on the main looper, including work posted by clicks and
		// location updates.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity that the given one started last, built and resumed. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// Idles first so an activity started from a posted task is recorded;
		// getNextStartedActivity removes the intent it returns, so each started activity is taken
		// once.
		idle();
		return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
	}
}
