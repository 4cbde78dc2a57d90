package jp.melvono.unko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: the launcher activity starts, asks for a name on the first run and saves it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstRunAsksForTheNameAndSavesIt() {
		UnkoSimulatorActivity activity = Robolectric.buildActivity(UnkoSimulatorActivity.class).setup().get();
		SurfaceHolder holder = activity.view.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(activity.view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		try {
			AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			EditText field = (EditText) shadowOf(ask).getView();
			assertEquals(activity.getString(R.string.default_unko_name), field.getText().toString());
			field.setText("  Ben ");
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Ben", activity.getSharedPreferences("unko.xml", 0).getString("Name", ""));

			confirm.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(activity.isFinishing());
		} finally {
			activity.view.surfaceDestroyed(holder);
		}
	}
}
