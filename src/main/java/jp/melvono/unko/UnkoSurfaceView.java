/*
 * Runs a game screen on a SurfaceView: a background thread redraws it continuously, and touch
 * input drives the game from the UI thread. surfaceCreated loads the icon bitmaps and starts the
 * thread. Each doDraw frame draws the unko model above a three-row icon panel, then the message
 * and photo overlays. onTouchEvent picks a route on the first event of each gesture and stores it
 * in mdown_area: model area, icon panel, or food drag. Page, highlight and FoodData state is
 * shared between touch handling and drawing, and photo capture pauses drawing through the
 * capturing and drawing flags.
 */
package jp.melvono.unko;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class UnkoSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	/**
	 * True while doDraw holds the locked canvas; the photo capture polls this before drawing the
	 * model itself.
	 */
	boolean drawing = false;
	/**
	 * While true, doDraw skips frames and onTouchEvent ignores input.
	 */
	boolean capturing = false;
	Thread thread;
	Bitmap photo_bmp;
	/**
	 * -1 means no photo overlay; otherwise the frame counter of the photo popup, which clears
	 * itself after 170 frames.
	 */
	int photo_pos = -1;
	
	/**
	 * fps is recomputed every 300 frames from the time since last_ms.
	 */
	int fps = 0, frame_count = 0;
	long last_ms = System.currentTimeMillis();

	int[] xys = new int[2000];

	Unko unko = Unko.getInstance();

	// アイコン
	Bitmap icon_images[];
	/**
	 * Hit rectangles by slot: 0-11 are the panel grid cells and 12 is the notice bubble above the
	 * panel.
	 */
	Rect icon_rects[];
	/**
	 * Per-slot highlight strength in 0..1, eased every frame in DrawIcons.
	 */
	double icon_bright[];
	int icon_page = 0;
	/**
	 * Page requested by SetIconPage; icon_page follows it only after the shrink animation in
	 * DrawIcons.
	 */
	int next_icon_page = 0;
	/**
	 * Scale of the top two icon rows, 0.2..1, used to animate page switches.
	 */
	double icon_ratio = 0;
	/**
	 * Panel height measured by the previous frame's DrawIcons; it stays 0 until the first frame,
	 * so the model is not drawn and every touch counts as the upper area until then.
	 */
	int icon_height = 0;
	/**
	 * Written on the UI thread and read by the render loop, so it is volatile.
	 */
	volatile boolean isAttached;
	
	/**
	 * Fixed by the first event of a gesture and reset to -1 on release, so a drag stays with the
	 * area where it began.
	 */
	int mdown_area = -1; // -1:未定 0:うんこエリア 1:下部アイコン 2:食べ物ドラッグ
	
	/**
	 * Scale of the notice bubble; it eases toward 1 while unseen notices exist and toward 0
	 * otherwise.
	 */
	double notice_size = 0.0;
	
	// アイコンリソースID
	int icon_resource_ids[] = {
			R.drawable.rice, 
			R.drawable.observation, 
			R.drawable.insideoutside, 
			R.drawable.help, 
			R.drawable.rice,
			R.drawable.noodle, 
			R.drawable.meat, 
			R.drawable.fish,
			R.drawable.vegetable, 
			R.drawable.fruits, 
			R.drawable.candy,
			R.drawable.milk,
			R.drawable.observation, 
			R.drawable.check, 
			R.drawable.camera, 
			R.drawable.outside,
			R.drawable.inside, 
			R.drawable.help, 
			R.drawable.about, 
			R.drawable.poopbook,
			R.drawable.notice, 
			R.drawable.shop,
			R.drawable.share
			};
	// アイコン名
	String icon_names[] = null;
	/**
	 * Parallel to icon_resource_ids: the same index gives an icon's bitmap and caption. Ids 0-3
	 * are page tabs, 4-11 foods and 12 and up actions.
	 */
	int icon_name_ids[] = {
			R.string.feed, 
			R.string.observe, 
			R.string.environment, 
			R.string.help, 
			R.string.food_rice,
			R.string.food_noodle, 
			R.string.food_meat, 
			R.string.food_fish,
			R.string.food_vegetable, 
			R.string.food_fruit, 
			R.string.food_sweets,
			R.string.food_milk, 
			R.string.observe, 
			R.string.examine, 
			R.string.photo, 
			R.string.outdoor,
			R.string.indoor, 
			R.string.howtoplay, 
			R.string.about, 
			R.string.poopbook,
			R.string.notice,
			R.string.shop,
			R.string.share
			};
	/**
	 * Recomputed every frame as 60% of a panel row's height.
	 */
	int icon_size = 32;
	/**
	 * Slot where the press began, while current_icon_index is the slot under the finger now; an
	 * action fires only if both are equal at release.
	 */
	int touch_icon_index = -1;
	int current_icon_index = -1;
	/**
	 * One row per page. Slots 0-7 fill the two upper rows, slots 8-11 are the tab row whose ids
	 * 0-3 equal page numbers, and -1 leaves a cell empty. Tapping slot 9 on any page gives id 1,
	 * so SetIconPage(1) is called.
	 */
	int icon_ids[][] = {
			{ 4, 5, 6, 7, 8, 9, 10, 11, 0, 1, 2, 3 ,20},
			{ 12, 13 ,-1 ,14,-1,-1,-1,-1, 0, 1, 2, 3,20 },
			{ 15, 16 ,-1 ,21,19,-1,-1,-1, 0, 1, 2, 3,20 },
			{ 17, 20 ,-1 ,18,-1,-1,-1,22, 0, 1, 2, 3,20 }
		};

	UnkoSimulatorActivity activity;
	/**
	 * The context is cast to UnkoSimulatorActivity, so this view must be created by that activity.
	 */
	public UnkoSurfaceView(Context context) {
		super(context);

		// Captions are resolved once here; surfaceCreated resolves the bitmaps.
		activity = (UnkoSimulatorActivity)context;
		unko.SetCurrentActivity(activity);

		icon_names = new String[icon_name_ids.length];
		for (int i = 0; i < icon_name_ids.length; i++) {
			icon_names[i] = activity.getString(icon_name_ids[i]);
		}
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);

	}

	String message;
	/**
	 * -1 means no message; Message restarts the 170-frame bubble animation from frame 0.
	 */
	int message_pos = -1;
	void Message(String str) {
		message = str;
		message_pos = 0;
	}
	
	// SurfaceView のサイズが変更されたときに呼び出される
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	// サーフェイスが作成された時のイベント
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Bitmaps and hit rectangles must exist before the render thread starts, because every
		// frame's DrawIcons reads them.
		Resources res = getResources();
		// アイコンリソースを読み込む
		icon_images = new Bitmap[icon_name_ids.length];
		for (int i = 0; i < icon_name_ids.length; i++) {
			icon_images[i] = BitmapFactory.decodeResource(res,icon_resource_ids[i]);
		}

		// アイコン場所
		icon_rects = new Rect[13];
		icon_bright = new double[13];
		for (int i = 0; i < 13; i++) {
			icon_rects[i] = new Rect();
		}

		// Set before the thread starts so that run enters its loop.
		isAttached = true;
		thread = new Thread(this);
		thread.start();
		
		if (unko.Name == "") {
			// Two-step naming: the first dialog takes the text and the second confirms it. Only
			// the confirmation's yes stores the trimmed text and saves, and exit in either dialog
			// finishes the activity.
			final EditText editText = new EditText(activity);
			editText.setInputType(InputType.TYPE_CLASS_TEXT);
			editText.setText(activity.getString(R.string.default_unko_name));
			editText.selectAll();
			
			final AlertDialog alertDialog = new AlertDialog.Builder(activity)
			.setTitle(activity.getString(R.string.input_name))
			.setMessage(activity.getString(R.string.decide_name))
			.setView(editText)
			.setNeutralButton(R.string.exit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton){
					activity.finish();
				}
			})
			.setPositiveButton(activity.getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							final SpannableStringBuilder sb = (SpannableStringBuilder) editText.getText();
							
							new AlertDialog.Builder(activity)
							.setTitle(activity.getString(R.string.input_name))
							.setMessage(activity.getString(R.string.decide_name2) + sb.toString().trim() + activity.getString(R.string.decide_name3))
							.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
											unko.Name = sb.toString().trim();
											unko.Save();
								}
							}).setNeutralButton(activity.getString(R.string.exit), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton){
									activity.finish();
								}
							})
							.show();
						}
					}).create();
			
			// Forces the soft keyboard open while the name field has focus.
			editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v,boolean hasFocus) {
					if (hasFocus) {
						alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}
					}
				});
			alertDialog.show();
		}
		
	}

	// サーフェイスが削除された時のイベント
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the flag makes run leave its loop after the current frame; the spin waits for
		// the thread to end so that no frame uses the surface after this returns.
		isAttached = false;
		while (thread.isAlive())
			;
	}

	// 別スレッドで実行される
	public void run() {
		// ループ
		while (isAttached) {
			SurfaceHolder holder = getHolder();
			doDraw(holder);

			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Synchronized on this view, matching the block in the photo capture.
	 */
	protected synchronized void doDraw(SurfaceHolder holder) {
		
		// While a photo is being captured, the render thread must not draw, because the capture
		// moves unko's draw setup onto the bitmap. The capture draws holding this view's lock, so
		// a frame that began before capturing was set ends first.
		if (capturing) return;
		if (unko == null) return;
		if (!isAttached) return;

		// lockCanvas gives null when the surface is not ready, so that frame is skipped.
		Canvas canvas = holder.lockCanvas();
		if (canvas == null) {
			return;
		}

		drawing = true;

		canvas.drawColor(Color.BLACK);

		int cw = getWidth();
		int ch = getHeight();

		// The model is scaled to the view width and placed so its bottom meets the panel top. With
		// cw 1080, design width 540 and design height 480, the scale is 2 and the model is 960 px
		// tall; with ch 1920 and icon_height 747, its top is at 1920 - 747 - 960 = 213.
		if (icon_height > 0) {
	        unko.ProcessTime();
	        unko.SetDrawSetup(0, (int)(ch - icon_height - cw * 1.0 / unko.design_width * unko.design_height),
	        		cw * 1.0 / unko.design_width);
	        unko.Draw(canvas);
		}
		
		// The returned height is used by the next frame's layout and by touch routing.
		icon_height = DrawIcons(canvas);
		
		DrawMessage(canvas);
		DrawPhoto(canvas);

		frame_count++;
		// With 300 frames in 5000 ms, fps = 300 * 1000 / 5000 = 60.
		if (frame_count >= 300) {
			long ms = System.currentTimeMillis();
			fps = (int)(frame_count * 1000 / (ms - last_ms));
			last_ms = ms;
			frame_count = 0;
		}
		
		holder.unlockCanvasAndPost(canvas);

		drawing = false;
}
	
	/**
	 * Only records the target page; DrawIcons shrinks the rows, swaps the page and grows them
	 * back.
	 */
	void SetIconPage(int icon_page_index) {
		next_icon_page = icon_page_index;
	}
	
	/**
	 * Timeline in frames: 0-9 the bubble opens, 10-160 it is full size with text, 161-170 it
	 * closes, and then the message is cleared. While opening, the width follows sin(pos/10*pi +
	 * pi): at pos 0 it is 0.9cw, at pos 5 it is 0.5cw, and at pos 10 it is back to 0.9cw. The
	 * height grows linearly to 0.06ch.
	 */
	void DrawMessage(Canvas canvas) {
		if (message_pos < 0) return;
		
		int cw = getWidth();
		int ch = getHeight();
		int round = (int)(ch * 0.013);

		float py = ch * 0.16f;
		int plen, pheight;
		boolean msg = false;
		if (message_pos < 10) {
			plen = (int) (cw*(0.9 + Math.sin(message_pos / 10.0 * 3.1415926 + 3.1415926) * 0.4));
			pheight = (int)(ch * 0.06 * message_pos / 10);
		}else if(message_pos > 160) {
			plen = (int) (cw*(0.9 + Math.sin((message_pos - 160) / 10.0 * 3.1415926 + 3.1415926) * 0.4));
			pheight = (int)(ch * 0.06 * (170 - message_pos) / 10);
		}else{
			plen = (int) (cw * 0.9);
			pheight = (int) (ch * 0.06);
			msg = true;
		}
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		canvas.drawRoundRect(new RectF(cw / 2 - plen / 2, py - pheight / 2, cw / 2 + plen / 2, py + pheight / 2) , round, round, paint);

		// メッセージ
        if(msg){
        	paint.setColor(Color.BLACK);
        	paint.setTextSize(ch * 0.04f);
        	float len = paint.measureText(message);
        	// Text wider than 95% of the bubble is shrunk in proportion. With plen 972 and a text
        	// 1200 px wide, the limit is 923.4 and the size is scaled by 0.7695.
        	if(len <= plen*0.95f){
        		canvas.drawText(message, cw/2-(paint.measureText(message))/2.0f,py+pheight/2-round,paint);
        	}else{
        		paint.setTextSize(ch * 0.04f * (plen*0.95f/len));
        		len=paint.measureText(message);
				canvas.drawText(message, cw / 2 - (paint.measureText(message)) / 2.0f, py + pheight / 2 - round,
						paint);
        	}
        }
		// タイミング
		message_pos++;
		if (message_pos > 170) {
			message = "";
			message_pos = -1;
		}
	}

	/**
	 * Uses the same timing as DrawMessage: the frame grows over 10 frames, holds, then shrinks,
	 * and is cleared at 170. It needs photo_bmp to be set whenever photo_pos is 0 or more, and the
	 * capture sets both together.
	 */
	void DrawPhoto(Canvas canvas) {
		if (photo_pos < 0) return;

		int cw = getWidth();
		int ch = getHeight();
		
		int size = (int) (cw*0.9);
		if (photo_pos < 10) {
			size = (int) (size * (photo_pos / 10.0));
		}else if(photo_pos > 160){
			size = (int) (size * ((170 - photo_pos) / 10.0));
		}
		// The photo fills 96% of the white square, which leaves a border.
		int hsize = (int)(size * 0.96);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		canvas.drawRect(cw / 2 - size / 2, ch / 2 - size / 2, cw / 2 + size / 2, ch / 2 + size / 2, paint);
		canvas.drawBitmap(photo_bmp, new Rect(0, 0, photo_bmp.getWidth(), photo_bmp.getHeight()),
				new Rect(cw / 2 - hsize / 2, ch / 2 - hsize / 2, cw / 2 + hsize / 2, ch / 2 + hsize / 2),
				paint);
		// タイミング
		photo_pos++;
		if (photo_pos >= 170) {
			photo_pos = -1;
		}
	}

	// 名前描画
	void DrawName(Canvas canvas) {
		// Draws the name at 10% of the width from the left, with its baseline at 8% of the height
		// from the top.
		int cw = getWidth();
		int ch = getHeight();

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setTextSize(ch * 0.04f);
		canvas.drawText(unko.Name, cw * 0.1f, ch * 0.08f, paint);
	}

	// アイコン描画
	int DrawIcons(Canvas canvas) {
		// The panel is three rows of 13% of the view height each, at the bottom. The tab row has a
		// dark gradient and the two rows above it sit on a white rounded card. It returns the
		// total panel height.
		int cx, cy;
		int cw = getWidth();
		int ch = getHeight();

		int height = (int)(ch * 0.13);
		icon_size = (int)(height*0.6);
		int round = (int)(height * 0.1);
		int space = cw / 4;

		float font_size = height * 0.2f;

		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// お知らせ
		if(unko.Notice.size() > unko.NoticeViewed){
			notice_size = 1.0 - (1.0-notice_size) * 0.9;
		}else{
			notice_size = notice_size * 0.9;
		}
		
		// Below 0.01 the bubble is hidden and its rectangle is emptied, so touches no longer hit
		// it.
		if(notice_size > 0.01){
			int id = 20;
			cx = cw - icon_size;
			cy = ch - height * 3 - icon_size;
			icon_rects[12].set(cx - icon_size/2, cy - icon_size/2, cx + icon_size/2, cy + icon_size/2);
	        int size = (int)(icon_size * notice_size);
			// The bubble shrinks to 80% while it is pressed and the finger is still over it.
			if(12 == touch_icon_index && 12 == current_icon_index) size = (int)(icon_size * notice_size * 0.8);
			Rect src = new Rect(0, 0, icon_images[id].getWidth(), icon_images[id].getHeight());
			Rect dst = new Rect(cx-size/2, cy-size/2, cx + size/2, cy + size/2);
			canvas.drawBitmap(icon_images[id], src, dst, paint);
		}else{
			icon_rects[12].set(0,0,0,0);
		}
		
		// アイコン背景
		GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[] {0xFF606060,0xFF303030});
		g.setBounds(0, ch-height, cw, ch);
		g.draw(canvas);

		// アイコンシフト
		if (icon_page != next_icon_page) {
			icon_ratio -= 0.2;
			if (icon_ratio <= 0) {
				icon_ratio = 0.2;
				icon_page = next_icon_page;
			}
		} else {
			if (icon_ratio < 1) {
				icon_ratio += 0.2;
				if (icon_ratio >= 1) {
					icon_ratio = 1;
				}
			}
		}
		
		// 下敷き
		paint.setColor(Color.WHITE);
		canvas.drawRoundRect(new RectF(0, ch - height * 3, cw, ch - height) , round, round, paint);
		// The triangle under the active tab is drawn only while no switch is running.
		if(icon_page == next_icon_page){
			// ページカーソル
	        Path path = new Path();
	        path.moveTo(icon_page % 4 * space + space / 2, ch - height + round);
	        path.lineTo(icon_page % 4 * space + space / 2 - round * 0.5780347f, ch - height);
	        path.lineTo(icon_page % 4 * space + space / 2 + round * 0.5780347f, ch - height);
	        canvas.drawPath(path, paint);
		}

		// Pass 0 draws the icons at rest; pass 1 draws food items that are away from their slots,
		// so they show on top of every other icon.
		for (int j = 0; j < 2; j++) {
			for (int i = 0; i < 12; i++) {
				int id = icon_ids[icon_page][i];
				if (id < 0)
					continue;

				boolean draw = j == 0;

				// 食べ物処理
				boolean draw_caption = true;
				// Cell centre: column i % 4, row i / 4, 40% down the row. Slot 6 lands in column 2
				// of the second row.
				cx = i % 4 * space + space / 2;
				cy = ch - height * 3 + i / 4 * height
						+ (int) (height * 0.4);
				
				int size = icon_size;
				
				if (i < 8) {
					size = (int) (icon_size * icon_ratio);
				}
				
				if (icon_page == 0) {
					if (i < 8) {
						// X >= 0 means the food is off its slot. While dragged, SizeX eases toward
						// 2. Otherwise SizeX eases to 1 and the position halves its distance to
						// the slot each frame, for example 300 to 200 to 150 with the slot at 100,
						// and snaps to -1 within 1 px.
						if (unko.FoodData[i].X >= 0) {
							draw = j == 1;
							if (draw) {
								if (2 == mdown_area && i == touch_icon_index) {
									unko.FoodData[i].SizeX = 2.0 - (2.0 - unko.FoodData[i].SizeX) * 0.5;
								} else {
									unko.FoodData[i].SizeX = (unko.FoodData[i].SizeX - 1.0) * 0.5 + 1.0;
									if (Math.abs(unko.FoodData[i].X - cx) < 1.0 && Math.abs(unko.FoodData[i].Y - cy) < 1.0) {
										unko.FoodData[i].X = -1.0;
										unko.FoodData[i].Y = -1.0;
									} else {
										unko.FoodData[i].X = unko.FoodData[i].X * 0.5 + cx * 0.5;
										unko.FoodData[i].Y = unko.FoodData[i].Y * 0.5 + cy * 0.5;
									}
								}
								if (unko.FoodData[i].X >= 0) {
									cx = (int) unko.FoodData[i].X;
									cy = (int) unko.FoodData[i].Y;
									draw_caption = false;
								}
							}
						} else {
							// X below -2 is the respawn countdown that starts when Feed marks a
							// food as used up at -100. X rises by 1 per frame, and the food stays
							// hidden while X < -10. At X = -10 it shows at 0.1 of full size,
							// growing by 0.1 per frame until X reaches -2. The resting value -1 is
							// not touched.
							if (j == 0) {
								unko.FoodData[i].SizeX = (unko.FoodData[i].SizeX - 1.0) * 0.5 + 1.0;
								if (unko.FoodData[i].X < -2) {
									unko.FoodData[i].X += 1.0;
									if (unko.FoodData[i].X < -10) {
										draw = false;
									} else {
										size = (int) (icon_size * (unko.FoodData[i].X + 11) * 0.1);
									}
								}
							}
						}
						size = (int)(size * unko.FoodData[i].SizeX);
					}
				}

				if (draw) {
					Rect src = new Rect(0, 0, icon_images[id].getWidth(),icon_images[id].getHeight());
					Rect dst = new Rect(cx - size/2, cy - size/2, cx + size/2, cy + size/2);

					// Hit rectangles are set only for drawn icons, inset by half the corner
					// radius, so touches use the cells of the last frame.
					icon_rects[i].set((i % 4) * space+round / 2,ch - height *3 +(i / 4)*height+ round / 2,(i % 4 + 1) * space-round / 2,ch - height * 3 + (i / 4 + 1) * height - round / 2);

					// A pressed icon under the finger closes 30% of the gap to full brightness
					// each frame; other icons lose 20% per frame.
					if(i == touch_icon_index && i==current_icon_index) icon_bright[i] = 1.0 - (1.0-icon_bright[i]) * 0.7; 
					else icon_bright[i] = icon_bright[i] * 0.8;
					
					if(icon_bright[i] > 0.01){
						// 明るさをアルファ値として使う
						int col = (int)(icon_bright[i] * 255.0) * 16777216;
						paint.setColor(0xFFC000 + col);
						canvas.drawRoundRect(new RectF(icon_rects[i].left, icon_rects[i].top, icon_rects[i].right, icon_rects[i].bottom) , round, round, paint);
					}
					
					paint.setColor(Color.BLACK);

					canvas.drawBitmap(icon_images[id], src, dst, paint);
					// 文字描画
					if (i >= 8) {
						paint.setColor(Color.WHITE);
					} else {
						paint.setColor(Color.BLACK);
					}
					// Captions of the upper rows are hidden during a page switch and for food
					// items away from their slots.
					if ((i >= 8 || icon_ratio >= 1) && draw_caption) {
						paint.setTextSize(font_size);
						float text_width = paint.measureText(icon_names[id]);
						// Captions wider than 95% of a column are shrunk. With space 270 and a
						// text 300 px wide, the size becomes 256.5 * font / 300.
						if(text_width <= space*0.95f){
							canvas.drawText(icon_names[id], cx-text_width/2.0f,icon_size / 2+ cy + font_size, paint);
						}else{
							float tsize = space*0.95f*font_size/text_width;
							paint.setTextSize(tsize);
							text_width = paint.measureText(icon_names[id]);
							canvas.drawText(icon_names[id], cx-text_width/2.0f,icon_size / 2+ cy + font_size, paint);
						}
					}
				}

			}
		}
		
		return height * 3;
	}

	// タッチイベント
	public boolean onTouchEvent(MotionEvent event) {

		if (capturing) return false;
		if (unko == null) return false;
		if (!isAttached) return false;
		
		int cy, cx;
		int ch;
		boolean handled = false;

		ch = getHeight();
		cx = (int) event.getX();
		cy = (int) event.getY();

		// Touches above the panel go to the model. Every event is passed to unko, and the notice
		// bubble is tracked as slot 12.
		if((cy < ch - icon_height && mdown_area < 0) || mdown_area == 0){
			mdown_area = 0;
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				unko.TouchEventDown(cx,cy);
				handled = true;
				if (icon_rects[12].contains(cx, cy)) {
					current_icon_index = 12;
					touch_icon_index = 12;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				unko.TouchEventUp(cx, cy);
				handled = true;
				if (touch_icon_index == current_icon_index
					&& touch_icon_index >= 0) {
					// Slot 12 holds id 20 on every page, so releasing on the bubble opens the
					// notices.
					switch(icon_ids[icon_page][touch_icon_index]){
					case 20:
						Notice();
						break;
					}
					touch_icon_index = -1;
					current_icon_index = -1;
				}
				mdown_area = -1;
				break;
			case MotionEvent.ACTION_MOVE:
				unko.TouchEventMove(cx, cy);
				handled = true;
				if (icon_rects[12].contains(cx, cy)) {
					current_icon_index = 12;
				} else {
					current_icon_index = -1;
				}
				
				break;
			}
			
		}
		else if ((cy >= ch - icon_height && mdown_area < 0) || mdown_area == 1) {
			// 下部アイコンエリア
			mdown_area = 1;
			int target_index = -1;
			for (int i = 0; i < 12; i++) {
				int index = icon_ids[icon_page][i];
				if (index < 0) continue;

				if (icon_rects[i].contains(cx, cy)) {
					target_index = i;
				}
			}
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				handled = true;
				// Pressing a food on page 0 starts a drag. The food is placed one icon size above
				// the finger so it stays visible, and the rest of the gesture goes to the drag
				// branch.
				if (icon_page == 0 && target_index >= 0 && target_index < 8) {
					touch_icon_index = target_index;
					unko.FoodData[touch_icon_index].X = cx;
					unko.FoodData[touch_icon_index].Y = cy - icon_size;
					mdown_area = 2;
				} else {
					touch_icon_index = target_index;
					current_icon_index = target_index;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				handled = true;
				// Release on the slot where the press began: ids 0-3 switch the page and ids 12
				// and up run actions. Foods act only through a drag.
				if (touch_icon_index == current_icon_index && touch_icon_index >= 0) {
					int index = icon_ids[icon_page][touch_icon_index];
					if (index < 4) {
						SetIconPage(index);
					} else if (index >= 12) {
						switch(index){
						case 20:
							Notice();
							break;
						case 12:
							new AlertDialog.Builder(activity)
							.setTitle(icon_names[index])
							.setMessage(unko.Observe())
							.setPositiveButton(activity.getString(R.string.ok), null).show();
							break;
						case 13:
							new AlertDialog.Builder(activity).setTitle(icon_names[index])
								.setMessage(activity.getString(R.string.examine_confirmation1) + unko.Name + activity.getString(R.string.examine_confirmation2))
								.setPositiveButton(activity.getString(R.string.yes),
								new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													new AlertDialog.Builder(activity)
													.setTitle(activity.getString(R.string.examine))
													.setMessage(unko.Test())
													.setPositiveButton(activity.getString(R.string.ok), null).show();
								}
								}).setNeutralButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton){
									}
								}).show();
							break;
						case 14:
							// Captures the model into a 1024-px square, using the same width-based
							// scale as the screen. doDraw calls SetDrawSetup every frame, so this
							// setup does not stay on screen.
							photo_bmp = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
							capturing = true;
							
							while (drawing) {
								// wait
								try {Thread.sleep(1);} catch (InterruptedException e) {e.printStackTrace();}
							}
							Canvas canvas = new Canvas(photo_bmp);
							synchronized (this) {
						        unko.SetDrawSetup(0, 0, 1024.0/unko.design_width);
						        unko.Draw(canvas);
						        
								capturing = false;
							}
							
							Paint paint = new Paint();
							paint.setAntiAlias(true);
							paint.setColor(0xFF808080);
							paint.setTextSize(64);
							// The name is stamped in grey after the lock is released, onto the
							// bitmap only.
							canvas.drawText(unko.Name, 32, 96, paint);
							
							ContentResolver cr = activity.getContentResolver();
							long dateTaken = System.currentTimeMillis();
							// The name, the capture time and .jpg make up the file name.
							String fileName = unko.Name + DateFormat.format("_yyyy-MM-dd-kk-mm-ss", dateTaken).toString() + ".jpg";
							OutputStream outputStream = null;
							String dirPath = Environment.getExternalStorageDirectory().toString() + "/Unko";
							String path = dirPath + "/" + fileName;

							try {
								File dir = new File(dirPath);
								if (!dir.exists()) {
									dir.mkdirs();
								}
								File file = new File(dirPath, fileName);
								// createNewFile returns false if a file with this name already
								// exists; nothing is written then, and the error is shown.
								if (file.createNewFile()) {
									outputStream = new FileOutputStream(file);

									if (photo_bmp != null) {
										photo_bmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
									}
								} else {
									throw new IOException(path + " exists");
								}
							} catch (FileNotFoundException e) {
								new AlertDialog.Builder(activity)
								.setTitle(activity.getString(R.string.photo))
								.setMessage(activity.getString(R.string.photo_error))
								.setPositiveButton(activity.getString(R.string.ok), null).show();
								// Breaking here leaves the switch, so on failure the gallery
								// entry, message and popup are skipped.
								break;
							} catch (IOException e) {
								new AlertDialog.Builder(activity)
								.setTitle(activity.getString(R.string.photo))
								.setMessage(activity.getString(R.string.photo_error))
								.setPositiveButton(activity.getString(R.string.ok), null).show();
								break;
							} finally {
								try {
									if (outputStream != null) {
										outputStream.close();
									}
								} catch (Throwable t) {
								}
							}

							// ギャラリーに登録
							ContentValues values = new ContentValues(7);
							values.put(MediaStore.Images.Media.TITLE, fileName);
							values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
							values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
							values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
							values.put(MediaStore.MediaColumns.DATA, path);
							cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);

							Message(activity.getString(R.string.photo_saved));
							photo_pos = 0;
							break;
						case 15:
						case 16:
							// Id 15 sets Config to 0 and id 16 sets it to 1.
							unko.Config = index - 15;
							unko.Save();
							break;
						case 17: Help(); break;
						case 18: About(); break;
						case 19:
							// With no id stored, a join dialog appears; yes asks poopbook for a
							// new id, and an empty reply shows the error. show does not block, so
							// the check below opens the poopbook only if an id was already stored.
							if(unko.PoopbookID.equals("")){
								new AlertDialog.Builder(activity).setTitle(icon_names[index])
									.setMessage(activity.getString(R.string.joinpoopbook).replace("*", unko.Name))
									.setPositiveButton(activity.getString(R.string.yes),
									new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														String newid = activity.poopbook.getNewID();
														if(newid.equals("")){
															PoopbookError();
														}else{
															unko.PoopbookID = newid;
															unko.Save();
															OpenPoopbook();
														}
									}
									}).setNeutralButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton){
										}
									}).show();
							}
							if (!unko.PoopbookID.equals("")) {
								OpenPoopbook();
							}
							break;
						case 21: OpenShop(); break;
						case 22: Share(); break;
						}
					}
				}
				// Every release clears the press state and the gesture's area.
				touch_icon_index = -1;
				current_icon_index = -1;
				mdown_area = -1;
				break;
			case MotionEvent.ACTION_MOVE:
				current_icon_index = target_index;
				// Sliding from one tab to another switches the page at once, without lifting the
				// finger.
				if (touch_icon_index >= 8 && target_index >= 8 && touch_icon_index != target_index) {
					touch_icon_index = target_index;
					int index = icon_ids[icon_page][touch_icon_index];
					SetIconPage(index);
				}
				handled = true;
				break;
			}
		}
		else if(mdown_area == 2) {
			// 食べ物ドラッグ
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			// Food drag: each move puts the food one icon size above the finger.
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				handled=true;
				int index = touch_icon_index;
				touch_icon_index = -1;
				mdown_area = -1;
				// The drop point is raised by icon_size, like the drawn food. Feed's result "-"
				// shows nothing. Otherwise its first character is a marker and the rest is shown
				// as the message; a '*' marker also starts the respawn countdown. A food that was
				// not fed keeps X >= 0, and DrawIcons slides it back.
				if(unko.InUnko(cx,cy-icon_size)){
					//食べさせる
					String result = unko.Feed(index);
					if(!result.equals("-")){
						if(!result.substring(0,1).equals("*")){
							Message(result.substring(1));
						}else{
							unko.FoodData[index].X = -100.0;
							unko.FoodData[index].Y = -1.0;
							Message(result.substring(1));
						}
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				handled=true;
				unko.FoodData[touch_icon_index].X = cx;
				unko.FoodData[touch_icon_index].Y = cy-icon_size;
				break;
			}
		}
		
		// Events not used here go to the default View handling.
		if (handled) return true;

		return super.onTouchEvent(event);
	}
	
	/**
	 * Lists the newest notices first, up to 9, with a blank line between them, and marks entries
	 * at or after NoticeViewed as new. With 12 notices and NoticeViewed 10, entries 11 down to 3
	 * are listed and 11 and 10 are new. All notices are then marked as seen and saved, so the
	 * bubble fades.
	 */
	private void Notice() {
		StringBuilder sb = new StringBuilder();
		for(int i=unko.Notice.size()-1;i>=0 && i>unko.Notice.size()-10;i--){
			if(i<unko.Notice.size()-1) sb.append("\n");
			if(i>=unko.NoticeViewed){
				sb.append("New! " + unko.Notice.get(i) + "\n");
			}else{
				sb.append(unko.Notice.get(i) + "\n");
			}
		}
		 new AlertDialog.Builder(activity)
			.setTitle(activity.getString(R.string.notice))
			.setMessage(sb.toString())
			.setPositiveButton(activity.getString(R.string.ok), null).show();
		 unko.NoticeViewed = unko.Notice.size();
		 unko.Save();
	}
	
	void PoopbookError() {
		new AlertDialog.Builder(activity)
			.setTitle(activity.getString(R.string.poopbook))
			.setMessage(activity.getString(R.string.poopbookerror))
			.setPositiveButton(activity.getString(R.string.ok), null).show();
	}

	void OpenPoopbook() {
		// Location is sent only if the activity reports it available and the SendLocation
		// preference, false by default, is set.
		SharedPreferences pref = activity.getSharedPreferences("setup.xml",Context.MODE_PRIVATE);
		boolean send_location = pref.getBoolean("SendLocation",false);

		String str = activity.poopbook.Login(activity.location_available && send_location,activity.current_lat,activity.current_lng);
		// A login reply containing "failed" shows the error; otherwise the friends screen is
		// opened with the poopbook id.
		if (str.contains("failed")) {
			PoopbookError();
		} else {
			Handler handler = new Handler();
			// Posted through a Handler, so the activity starts after the current touch or dialog
			// callback returns.
			handler.post(new Runnable() {
				public void run() {
					Intent intent = new Intent(activity, PoopbookFriendsActivity.class);
					intent.putExtra("id", activity.poopbook.id_);
					activity.startActivity(intent);
				}
			});
		}
	}
	
	void OpenShop(){
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				Intent intent = new Intent(activity, ShopActivity.class);
				activity.startActivity(intent);
			}
		});
	}
	
	void Share() {
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				// Opens a chooser to share a fixed text.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT,
						activity.getString(R.string.share_str));
				activity.startActivity(Intent.createChooser(intent,
						activity.getString(R.string.share)));
			}
		});
	}
	
	// ヘルプ
	void Help() {
		Resources res = getResources();
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		// Reads the raw readme line by line. If reading fails, the dialog shows whatever text was
		// read before the error.
		try {
			// 説明文読み込み
			InputStream in = res.openRawResource(R.raw.readme);
			br = new BufferedReader(new InputStreamReader(in));
			String line;

			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
		} finally {
			try {
				if (br != null) br.close();
			} catch (IOException e) {}
		}
		
		new AlertDialog.Builder(activity)
			.setTitle(activity.getString(R.string.howtoplay))
			.setMessage(sb.toString())
			.setPositiveButton(activity.getString(R.string.ok),null)
			.show();
	}
	
    void About(){
		// Posted the same way as the poopbook and shop screens.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run(){
         Intent intent = new Intent(activity,UnkoSimulatorAboutActivity.class);  
         activity.startActivity(intent);
			}
		});
    }


}
