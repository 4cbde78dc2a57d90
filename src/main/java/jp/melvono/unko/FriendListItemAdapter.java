/*
 * Binds a list of Friend records to list rows, each showing the name, the guardian name and a
 * 128x128 icon that is redrawn on every getView call. The icon comes from a fresh Unko loaded with
 * the friend's values and scaled to the bitmap. Drawing runs in a fixed order: ten effect passes,
 * the rounded background, the figure, then one more effect pass.
 */
package jp.melvono.unko;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class FriendListItemAdapter extends ArrayAdapter<Friend>
{
	private List<Friend> items_;
	private LayoutInflater inflater_;

	public FriendListItemAdapter(Context context,int resourceId,List<Friend> items)
	{
		super(context,resourceId,items);
		items_ = items;
		inflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		if (view == null)
		{
			// A recycled row is reused as is; only a new row is inflated, without a parent.
			view = inflater_.inflate(R.layout.friendlistitem, null);
		}

		Friend item = items_.get(position);

		TextView list_name = (TextView)view.findViewById(R.id.friendlistname);
		String name = item.getName();
		list_name.setVisibility(View.VISIBLE);
		list_name.setText(name);

		TextView list_guardian_name = (TextView)view.findViewById(R.id.friendlistguardianname);
		String guardian_name = item.getGuardianName();
		list_guardian_name.setVisibility(View.VISIBLE);
		list_guardian_name.setText(guardian_name);
		
		ImageView icon = (ImageView)view.findViewById(R.id.friendlistimage);

		// InitParam runs before the copy, so any field not set below keeps its initial value.
		Unko unko = new Unko();
		unko.InitParam();
		unko.Color = item.getColor();
		unko.Unko = item.getUnko();
		unko.Food = item.getFood();
		// UnkoScaleF and UnkoStretch mirror Food and StretchG, the same pairing
		// PoopbookDetailActivity uses.
		unko.UnkoScaleF = unko.Food;
		unko.StretchG = item.getStretch();
		unko.UnkoStretch = unko.StretchG;
		unko.Fly = (int)item.getFly();
		unko.Smell = item.getSmell();
		unko.Decoration[0] = item.getDecoration1();
		unko.Decoration[1] = item.getDecoration2();

		Bitmap image = Bitmap.createBitmap(128,128,Bitmap.Config.ARGB_8888);

		// The factor maps the design width onto the 128-pixel bitmap.
		unko.SetDrawSetup(0,0,128.0 / unko.design_width);
		
		Canvas canvas = new Canvas(image);

		// background
		Paint paint = new Paint();
		for (int i = 0;i < 10;i++)
		{
			unko.DrawEffect(canvas);
		}

		// This constant is an Android ARGB int with alpha in the top byte, unlike the red-low
		// layout used by ColorManagement.
		paint.setColor(0xFFE0E0FF);
		canvas.drawRoundRect(new RectF(0.0f,0.0f,128.0f,128.0f),8.0f,8.0f,paint);

		unko.DrawUnko(canvas);
		// effect
		unko.DrawEffect(canvas);

		icon.setImageBitmap(image);
		
		return view;
	}

}
