/*
 * Shows one Poopbook entry's profile. onCreate reads the target id from the intent, falling back
 * to the logged-in id_, and sets a full-screen portrait window. onResume inflates the layout and
 * fetches the detail JSON through Poopbook.getDetail. It then fills the name, birthday, weight,
 * friends and guardian fields, hiding each view whose value is missing or null. It also copies the
 * figure values into the shared temporary Unko. Only the entry's own owner sees the guardian-edit
 * button. An unreadable reply shows an error dialog that closes the screen when dismissed.
 */
package jp.melvono.unko;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PoopbookDetailActivity extends Activity {
	Poopbook poopbook_ = Poopbook.getInstance();
	Unko unko_tmp_ = Unko.getTmpInstance();
	Activity activity_ = null;
	int id_ = 0;
	
	/**
	 * These keep their previous values, zero at first, when a key holds null, because each is
	 * assigned only for a non-empty value.
	 */
	double unko_;
	double food_;
	int    color_;
	double stretch_;
	double fly_;
	double smell_;
	int    decoration1_;
	int    decoration2_;

	/**
	 * Maps the text "null", which JSONObject.getString returns for a JSON null, to an empty string
	 * so that one emptiness test covers both.
	 */
	private String eraseNull(String s)
	{
		if (s.equals("null"))	return "";
		else					return s;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

		activity_ = this;

		// パラメータ取得
		Intent intent = getIntent();
		// Without an id extra the screen shows the logged-in user's own entry.
		id_ = intent.getIntExtra("id",poopbook_.id_);

		// タイトルバー非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 全画面表示にする
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN);  //フルスクリーン

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	}

	/**
	 * Rewrites the input into the form the Z pattern accepts, an offset such as +0900 with no
	 * colon: "2012-03-04T05:06:07Z" becomes "2012-03-04 05:06:07+0000", and "...07+09:00" becomes
	 * "...07+0900". Null input returns null.
	 */
	public static Date parseDateTime(String dateStr){

		Date date = null;
    	if (dateStr == null) return date;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");

		// 日付のフォーマットをyyyy-MM-dd HH:mm:ss+0000形式の形式に変更
		// JSONから取得した日付のフォーマットは、yyyy-MM-ddTHH:mm:ssZもしくは、yyyy-MM-ddTHH:mm:ss+09:00の形式であるため
		// A bare date (yyyy-MM-dd) is read as that day's midnight in the device's time zone.
		if(dateStr.contains("T")){
			dateStr = dateStr.replace('T', ' ');
		}
		if(dateStr.contains("Z")){
			dateStr = dateStr.replace("Z", "+0000");
		}else if(dateStr.indexOf(':') < 0){
			sdf = new SimpleDateFormat("yyyy-MM-dd");
		}else{
			dateStr = dateStr.substring(0, dateStr.lastIndexOf(':')) +
					dateStr.substring(dateStr.lastIndexOf(':') + 1);
		}

		// An unparsable string yields the epoch, Date(0), rather than null.
		try
		{
			date = sdf.parse(dateStr);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
			date = new Date(0);
		}

		return date;
	}

	
	@Override
	public void onResume()
	{
		super.onResume();

		// The layout, listeners and detail fetch are rebuilt on every resume, so returning from
		// the profile editor shows the updated guardian data.
		setContentView(R.layout.poopbookdetail);

		Button button = (Button)findViewById(R.id.button_edit_guardian_profile);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(activity_,PoopbookProfileActivity.class);
				activity_.startActivity(intent);
			}
		});

		Button friend_lists_button = (Button)findViewById(R.id.detail_friend_lists);
		friend_lists_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(activity_,PoopbookFriendsActivity.class);
				// Passes the displayed entry's id so the friend list belongs to that entry.
				intent.putExtra("id",id_);
				activity_.startActivity(intent);
			}
		});

		// A failed request returns "", which JSONObject rejects with a JSONException and so leads
		// to the error dialog.
		String s = poopbook_.getDetail(id_);
		try {
			JSONObject	detail	= new JSONObject(s);
			// 詳細情報取得

			if (!eraseNull(detail.getString("uk")).equals("")) unko_ = detail.getDouble("uk");
			if (!eraseNull(detail.getString("fd")).equals("")) food_ = detail.getDouble("fd");
			if (!eraseNull(detail.getString("cl")).equals("")) color_ = detail.getInt("cl");
			if (!eraseNull(detail.getString("st")).equals("")) stretch_ = detail.getDouble("st");
			if (!eraseNull(detail.getString("fl")).equals("")) fly_ = detail.getDouble("fl");
			if (!eraseNull(detail.getString("sm")).equals("")) smell_ = detail.getDouble("sm");
			if (!eraseNull(detail.getString("dc1")).equals("")) decoration1_ = detail.getInt("dc1");
			if (!eraseNull(detail.getString("dc2")).equals("")) decoration2_ = detail.getInt("dc2");

			TextView name = (TextView)findViewById(R.id.detail_name);
			if (!eraseNull(detail.getString("nm")).equals(""))
				name.setText(eraseNull(detail.getString("nm")));
			else
				name.setVisibility(View.GONE);
			TextView birthday = (TextView)findViewById(R.id.detail_birthday);
			if (!eraseNull(detail.getString("bd")).equals(""))
			{
				// getYear counts from 1900 and getMonth from 0, so 2012-03-04 shows as "2012年3月4日"
				// in a Japanese locale and as "3 4, 2012" otherwise.
				Date date = parseDateTime(detail.getString("bd"));
				Locale locale = Locale.getDefault();
				String birthday_str;
				if (locale.equals(Locale.JAPAN))
					birthday_str
						= Integer.toString(date.getYear() + 1900) + "年"
						+ Integer.toString(date.getMonth() + 1) + "月"
						+ Integer.toString(date.getDate()) + "日";
				else
					birthday_str
						= Integer.toString(date.getMonth() + 1) + " "
						+ Integer.toString(date.getDate()) + ", "
						+ Integer.toString(date.getYear() + 1900);

				birthday.setText(activity_.getString(R.string.birthday) + "\t" + birthday_str);
			}
			else
				birthday.setVisibility(View.GONE);

			TextView weight = (TextView)findViewById(R.id.detail_weight);
			// The weight is uk times 200, truncated to whole grams, e.g. uk 1.5 shows 300g.
			if (!eraseNull(detail.getString("uk")).equals(""))
				weight.setText(activity_.getString(R.string.weight) + "\t"
						+ Integer.toString((int)(detail.getDouble("uk") * 200.0)) + "g");
			else
				weight.setVisibility(View.GONE);

			TextView friend = (TextView)findViewById(R.id.detail_friends);
			if (!eraseNull(detail.getString("fr")).equals(""))
				friend.setText(activity_.getString(R.string.friends) + "\t"
						+ eraseNull(detail.getString("fr")));
			else
				friend.setVisibility(View.GONE);

			// Set when any guardian field is shown; if none is, the whole guardian block is hidden
			// below.
			boolean	guardian_shown	= false;
			TextView guardian_name = (TextView)findViewById(R.id.detail_guardian_name);
			if (!eraseNull(detail.getString("gn")).equals("")) {
				guardian_name.setText(eraseNull(detail.getString("gn")));
				guardian_shown	= true;
			} else
				guardian_name.setVisibility(View.GONE);
			
			TextView guardian_profile = (TextView)findViewById(R.id.detail_guardian_profile);
			if (!eraseNull(detail.getString("gp")).equals("")) {
				guardian_profile.setText(eraseNull(detail.getString("gp")));
				guardian_shown	= true;
			} else
				guardian_profile.setVisibility(View.GONE);
			
			TextView guardian_sex = (TextView)findViewById(R.id.detail_guardian_sex);
			if (!eraseNull(detail.getString("gs")).equals("")) {
				// Any value other than "2", including "0" or "1", shows as male.
				if (!detail.getString("gs").equals("2"))
					guardian_sex.setText(activity_.getString(R.string.sex) + "\t" + activity_.getString(R.string.male));
				else
					guardian_sex.setText(activity_.getString(R.string.sex) + "\t" + activity_.getString(R.string.female));
				guardian_shown	= true;
			} else
				guardian_sex.setVisibility(View.GONE);
			
			TextView  guardian_birthday   = (TextView)findViewById(R.id.detail_guardian_birthday);
			String	  guardian_birthday_str = "";
			Locale locale = Locale.getDefault();
			// Each part is skipped when null or "0", so gy=1980, gm=5, gd=0 gives "1980年5月", and
			// elsewhere gm=5, gd=12, gy=1980 gives "5 12,1980".
			if (locale.equals(Locale.JAPAN)) {
				if (!eraseNull(detail.getString("gy")).equals("") && !detail.getString("gy").equals("0")) {
					guardian_birthday_str
						+= detail.getString("gy") + "年";
				}
				if (!eraseNull(detail.getString("gm")).equals("") && !detail.getString("gm").equals("0")) {
					guardian_birthday_str
						+= detail.getString("gm") + "月";
				}
				if (!eraseNull(detail.getString("gd")).equals("") && !detail.getString("gd").equals("0")) {
					guardian_birthday_str
						+= detail.getString("gd") + "日";
				}
			}
			else {
				if (!eraseNull(detail.getString("gm")).equals("") && !detail.getString("gm").equals("0")) {
					guardian_birthday_str
						+= detail.getString("gm");
				}
				if (!eraseNull(detail.getString("gd")).equals("") && !detail.getString("gd").equals("0")) {
					guardian_birthday_str
						+= " " + detail.getString("gd");
				}
				if (!eraseNull(detail.getString("gy")).equals("") && !detail.getString("gy").equals("0")) {
					guardian_birthday_str
						+= "," + detail.getString("gy");
				}
			}
			
			if (!guardian_birthday_str.equals("")) {
				guardian_birthday.setText(activity_.getString(R.string.birthday) + "\t" + guardian_birthday_str);
				guardian_shown	= true;
			} else {
				guardian_birthday.setVisibility(View.GONE);
			}
			
			if (!guardian_shown) {
				LinearLayout guardian = (LinearLayout)findViewById(R.id.detail_guardian);
				guardian.setVisibility(View.GONE);
			}

			// The edit button stays only when the displayed id matches the logged-in id_.
			if (poopbook_.id_ != id_)
			{
				Button edit_guardian_profile = (Button)findViewById(R.id.button_edit_guardian_profile);
				edit_guardian_profile.setVisibility(View.GONE);
			}

			// Reset first so that fields not set here keep their initial values; UnkoScaleF and
			// UnkoStretch mirror Food and StretchG as in FriendListItemAdapter.
			unko_tmp_.InitParam();
			unko_tmp_.Unko = unko_;
			unko_tmp_.Food = unko_tmp_.UnkoScaleF = food_;
			unko_tmp_.Color = color_;
			unko_tmp_.UnkoStretch = unko_tmp_.StretchG = stretch_;
			unko_tmp_.Fly = (int)fly_;
			unko_tmp_.Smell = smell_;
			unko_tmp_.Decoration[0] = decoration1_;
			unko_tmp_.Decoration[1] = decoration2_;

		} catch (JSONException e) {
			e.printStackTrace();
			// Views filled before the exception keep their values; dismissing the dialog closes
			// the screen.
			PoopbookError().setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
		}
	}

	/**
	 * show() displays the dialog at once and returns it so the caller can attach a dismiss
	 * listener; the OK button has no listener of its own.
	 */
	AlertDialog PoopbookError()
	{
		return new AlertDialog.Builder(this)
			.setTitle(getString(R.string.poopbook))
			.setMessage(getString(R.string.poopbookerror))
			.setPositiveButton(getString(R.string.ok),null)
			.show();
	}

}
