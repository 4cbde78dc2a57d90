/*
 * Runs the launcher activity's first start under Robolectric: it fills in the name dialog, accepts
 * the name and its confirmation, then checks the saved preference and that the neutral button
 * finishes the activity.
 */
package jp.melvono.unko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher activity starts, asks for a name on the first run and saves it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstRunAsksForTheNameAndSavesIt() {
		UnkoSimulatorActivity activity = Robolectric.buildActivity(UnkoSimulatorActivity.class).setup().get();
		Host.created(activity.view);
		try {
			EditText field = (EditText) shadowOf(Host.dialog()).getView();
			assertEquals(activity.getString(R.string.default_unko_name), field.getText().toString());
			// The padding tests trimming: both the confirmation text and the stored value expect
			// plain "Ben".
			field.setText("  Ben ");
			Host.answer(DialogInterface.BUTTON_POSITIVE);
			assertEquals("Name it Ben? The name cannot be changed later.", Host.message());
			Host.answer(DialogInterface.BUTTON_POSITIVE);
			assertEquals("Ben", activity.getSharedPreferences("unko.xml", 0).getString("Name", ""));

			Host.answer(DialogInterface.BUTTON_NEUTRAL);
			assertTrue(activity.isFinishing());
		} finally {
			// This runs even when an assertion fails, so the view handed to Host at the start is
			// always handed back.
			Host.destroyed(activity.view);
		}
	}
}
