/*
 * Edits the guardian profile of the Poopbook account. onResume fetches the guardian JSON and fills
 * the name, profile, sex and birthday fields, and sets the location checkbox from preferences. The
 * submit button reads the fields back and sends them with setGuardianInfo. Only on success does it
 * store the checkbox in the "setup.xml" preferences and close. Both directions share codes: 2
 * means female, and 0 means an unset date part.
 */
package jp.melvono.unko;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.json.JSONException;
import org.json.JSONObject;

public class PoopbookProfileActivity extends Activity {
	Poopbook poopbook_ = Poopbook.getInstance();
	
	private String eraseNull(String s)
	{
		return s.equals("null") ? "" : s;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// No Title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Full Screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Portrait 
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// The window features above must be requested before the content view is set.
		setContentView(R.layout.guardianprofile);

		Button button_submit_guardian_profile = (Button)findViewById(R.id.button_submit_guardian_profile);	
		button_submit_guardian_profile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Save Guardian Profile
				EditText guardian_name = (EditText)findViewById(R.id.guardian_name);
				EditText guardian_profile = (EditText)findViewById(R.id.guardian_profile);

				RadioGroup rg_sex = (RadioGroup)findViewById(R.id.guardian_sex);
				// Any other state of the group, including nothing checked, sends 1.
				int sex = 1;	// male
				if ( rg_sex.getCheckedRadioButtonId() == R.id.guardian_female )
				{
					// female
					sex = 2;
				}

				EditText guardian_birth_year = (EditText)findViewById(R.id.guardian_birth_year);
				EditText guardian_birth_month = (EditText)findViewById(R.id.guardian_birth_month);
				EditText guardian_birth_day = (EditText)findViewById(R.id.guardian_birth_day);
				// An empty or non-numeric part stays 0, which onResume shows as a blank field. For
				// example, year 1980 with a blank month sends 1980 and 0.
				int year = 0, month = 0, day = 0;
				try {
					year = Integer.parseInt(guardian_birth_year.getText().toString());
				} catch (NumberFormatException e) {
					; // ignore
				}
				try {
					month = Integer.parseInt(guardian_birth_month.getText().toString());
				} catch (NumberFormatException e) {
					; // ignore
				}
				try {
					day = Integer.parseInt(guardian_birth_day.getText().toString());
				} catch (NumberFormatException e) {
					; // ignore
				}
				
				boolean result = poopbook_.setGuardianInfo(
						guardian_name.getText().toString(), 
						guardian_profile.getText().toString(),
						sex,
						year,
						month,
						day);
				
				// On failure the form stays open with its input, and the location choice is not
				// stored.
				if ( result == false )
				{
					PoopbookError();
				}
				else
				{
					// Save Location Setting
					SharedPreferences pref = getSharedPreferences("setup.xml", MODE_PRIVATE);
					SharedPreferences.Editor edit = pref.edit();
					CheckBox cb = (CheckBox)findViewById(R.id.check_box_send_location_information);
					edit.putBoolean("SendLocation", cb.isChecked());
					// commit writes the choice before finish closes the screen.
					edit.commit();
					
					finish();
				}
			}
		});	
	}


	@Override
	public void onResume() {
		super.onResume();
		
		// Runs on each resume, so the fetched values replace anything typed before the activity
		// was paused.
		String s = poopbook_.getGuardianInfo();	
			try {
				JSONObject guardian = new JSONObject(s);
				
				/* Guardian Name */
				EditText name = (EditText)findViewById(R.id.guardian_name);
				name.setText(eraseNull(guardian.getString("gn")));
					
				/* Guardian Profile */
				EditText profile = (EditText)findViewById(R.id.guardian_profile);
				profile.setText(eraseNull(guardian.getString("gp")));

				/* Sex */
				RadioGroup sex = (RadioGroup)findViewById(R.id.guardian_sex);
				// Only the string "2" checks female; any other value, including JSON null, checks
				// male.
				if ( !guardian.getString("gs").equals("2") ) 
				{
					sex.check(R.id.guardian_male);
				}
				else
				{
					sex.check(R.id.guardian_female);
				}
				
				/* Birthday */
				EditText year = (EditText)findViewById(R.id.guardian_birth_year);	
				String year_text = eraseNull(guardian.getString("gy"));
				// A stored 0 is an unset part, so the field stays empty instead of showing 0.
				if ( !year_text.equals("0") )
				{
					year.setText(year_text);
				}
				
				EditText month = (EditText)findViewById(R.id.guardian_birth_month);	
				String month_text = eraseNull(guardian.getString("gm"));
				if ( !month_text.equals("0") )
				{
					month.setText(month_text);
				}

				EditText day = (EditText)findViewById(R.id.guardian_birth_day);	
				String day_text = eraseNull(guardian.getString("gd"));
				if ( !day_text.equals("0") )
				{
					day.setText(day_text);
				}
				
				// Location Setting
				SharedPreferences pref = getSharedPreferences("setup.xml", MODE_PRIVATE);
				CheckBox cb = (CheckBox)findViewById(R.id.check_box_send_location_information);
				// Off if the preference was never saved.
				cb.setChecked(pref.getBoolean("SendLocation", false));
				
			} catch (JSONException e) {
				// Bad JSON or a missing key shows the error, and closing it closes the screen.
				e.printStackTrace();
				PoopbookError().setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});
			}
	}
	
	/**
	 * Returns the dialog already shown, so onResume can attach a dismiss listener to it.
	 */
	AlertDialog PoopbookError()
	{
		return new AlertDialog.Builder(this)
			.setTitle(getString(R.string.poopbook))
    		.setMessage(getString(R.string.poopbookerror))
   			.setPositiveButton(getString(R.string.ok), null)
    		.show();
	}
}
