/*
 * Draws an animated about screen on a SurfaceView, using its own drawing thread. surfaceCreated
 * starts a thread that calls doDraw about every millisecond until surfaceDestroyed clears
 * isAttached and waits for the thread to end. doDraw paints the border, icon and text lines, sized
 * from the view height, then fits a 64 by 41 design grid into the view and calls DrawAdvancedUGS.
 * DrawAdvancedUGS animates letters from the frame counter T and raises T by 0.3 per frame.
 */
package jp.melvono.unko;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class UnkoAboutSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	// 描画スレッド
	Thread thread;

	// スレッド継続フラグ
	volatile boolean isAttached;

	/**
	 * Frame counter that drives every animation stage; it is advanced only at the end of
	 * DrawAdvancedUGS.
	 */
	float T = 0;
	int cx = 100;
	int cy = 100;
	int augs_width = 100;
	int augs_height = 100;
	/**
	 * Brightness of the TOUCH prompt, from 0 toward 1; it rises each frame once the letter
	 * animation has finished.
	 */
	double touch_brightness = 0;
	
	Activity activity_ = null;

	public UnkoAboutSurfaceView(Context context, Activity activity) {
		super(context);

		// サーフェースホルダーを取得してコールバックを登録
		getHolder().addCallback(this);
		
		// インスタンスを保持
		this.activity_ = activity;
	}

	// サーフェースホルダーが変更された際に呼び出される
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	// サーフェースホルダーが生成された際に呼び出される
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// スレッド開始
		isAttached = true;
		thread = new Thread(this);
		thread.start();
	}

	// サーフェースホルダーが破棄された際に呼び出される
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// スレッド終了を通知し、スレッドが終了するまで待機(スピンロック)
		isAttached = false;
		// Keeps surfaceDestroyed from returning while run can still lock the canvas of the surface
		// being destroyed.
		while (thread.isAlive()) {
		}
	}

	// スレッドの本体
	@Override
	public void run() {
		while (isAttached) {
			doDraw(getHolder());
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	// 描画処理
	protected void doDraw(SurfaceHolder holder) {
		// SurfaceHolderにはめ込まれたキャンバスをロック
		Canvas canvas = holder.lockCanvas();

		// lockCanvas returns null when the surface is not available, and that frame is then
		// skipped.
		if (canvas != null) {
			// 背景を黒にする
			canvas.drawColor(Color.BLACK);
			
			// 画面サイズを取得
			int w = getWidth();
			int h = getHeight();

			// All sizes scale with the height; at h = 800 the border is 8 px wide, the corners are
			// 13 px, small text is 26 px and the line step is 40 px.
			int size_oblong = h / 100;
			int size_corner = h / 60;
			int size_font_small = h / 30;
			int size_font_ratio = h / 20;

			// 長方形を描く
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(0xff808080);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(size_oblong);
			canvas.drawRoundRect(new RectF(w / 20, h / 20, w - w / 20, h - h / 20),size_corner , size_corner, paint);

			Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);
			canvas.drawBitmap(bitmap, w / 2 - bitmap.getWidth() / 2, size_font_ratio * 3 - bitmap.getHeight() / 2,paint);

			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(size_font_small);
			paint.setColor(Color.WHITE);

			// バージョン情報を描く
			canvas.drawText(this.activity_.getString(R.string.app_name2), w / 12, size_font_ratio * 5 + size_font_small, paint);
			canvas.drawText("Version 5.45", w / 12, size_font_ratio * 6 + size_font_small, paint);
			canvas.drawText("Y.Soft(C) 2011 All rights reserved.", w / 12, size_font_ratio * 7 + size_font_small, paint);

			// Advanced UGSを表示
			canvas.drawText(this.activity_.getString(R.string.advancedugs), w / 12, size_font_ratio * 16 + size_font_small, paint);
			
			// touch(R) を表示
			String s_touch = "Touch(R)";
			canvas.drawText(s_touch, w - w / 12 - paint.measureText(s_touch), size_font_ratio * 17 + size_font_small, paint);

			this.cx = w / 2;
			this.cy = h * 3 / 5;
			this.augs_width = w / 2;
			// Keeps the 64:41 ratio of the design grid; at w = 640 the box is 320 by 205 px and is
			// centred at (320, 3h/5).
			this.augs_height = w / 2 * 41 / 64;

			DrawAdvancedUGS(canvas);

			// キャンバスのロックを解除して画面に反映
			holder.unlockCanvasAndPost(canvas);
		}
	}

	float DesignXtoX(float x) {
		// Maps a design x from 0 to 64 onto the box; at w = 640, DesignXtoX(32) is 320 - 160 + 160
		// = 320, the centre of the box.
		return this.cx - this.augs_width/2 + this.augs_width * x / 64f;

	}

	float DesignYtoY(float y) {
		return this.cy - this.augs_height/2 + this.augs_height * y / 41f;
	}

	/**
	 * Converts a design length to pixels using the box width, so Scale(11) at w = 640 is 55 px.
	 */
	float Scale(float s) {
		return s * this.augs_width*1f / 64f;
	}

	void DrawAdvancedUGS(Canvas c) {
		// Advanced の文字を描く
		Paint paint = new Paint(); 
		paint.setAntiAlias(true);

		// アニメーションの進行度（表示済みの文字数）
		float offset;
		
		// One letter of Advanced is completed every 5 units of T, up to all 8, and offset2 is the
		// progress within the current letter. At T = 12, offset is 2.4, so A and d are drawn and v
		// is drawn at Scale(26).
		offset = T/5f;
		if (offset > 8) offset = 8;

		float offset2;
		offset2 = T - ((int)offset * 5);

		paint.setColor(Color.WHITE);
		paint.setTextSize(Scale(11));
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		for (int i=0; i<(int)offset; i++) {
			// 表示済みの文字を描く
			String used = "Advanced".substring(i,i+1);
			c.drawText(used, DesignXtoX(4 + i*7), DesignYtoY(2), paint);
		}

		float r_org;
		float r;

		if (offset < 8) {
			// 次の文字を拡大表示から縮小しながら描く
			String used = "Advanced".substring((int)offset,(int)offset+1);
			paint.setTextSize(Scale(11 + 0 * 5));
			r_org = paint.measureText(used);
			paint.setTextSize(Scale(11 + (5 - offset2) * 5));
			r = paint.measureText(used);

			// The incoming letter shrinks from Scale(36) to Scale(11); shifting it left by half
			// the extra width and down by a quarter keeps it near its final slot.
			c.drawText(used, DesignXtoX(4 + (int)offset * 7) - (r - r_org)/2, DesignYtoY(2) + (r-r_org)/4, paint);
		}


		// UGS の文字を描く
		paint.setTextSize(Scale(22)); 

		// The UGS stage starts at the same time: offset counts down from 55 to 0 as T rises, then
		// goes negative for the later stages.
		offset = 55 - T;
		if (offset > 0) {
			// フェードイン
			paint.setColor(0x800000 + (int)(255 * Math.pow((55 - offset)/55, 2d)) * 0x1000000);
			c.drawText(this.activity_.getString(R.string.u), DesignXtoX(4 + 4*offset), DesignYtoY(21), paint);
			c.drawText("G", DesignXtoX(23), DesignYtoY(21 + 4*offset), paint);
			c.drawText("S", DesignXtoX(44), DesignYtoY(21 - 4*offset), paint);
		} else if (offset > -3) {
			// タッチ中
			offset = -offset;
			paint.setColor(Color.RED);
			for (int i=0; i<offset; i++) {
				c.drawText(this.activity_.getString(R.string.u), DesignXtoX(4 + i), DesignYtoY(21), paint);
				c.drawText("G", DesignXtoX(23 + i), DesignYtoY(21), paint);
				c.drawText("S", DesignXtoX(44 + i), DesignYtoY(21), paint);
			}
		} else {
			// タッチ後
			offset = -offset - 3;
			if (offset >= 3) offset = 3;
				for (int i=0; i<3; i++) {
					if ((int)offset == 0) paint.setColor(Color.WHITE);
					else paint.setColor(0xff800000);
					c.drawText(this.activity_.getString(R.string.u), DesignXtoX(4 + i), DesignYtoY(21), paint);
					if ((int)offset == 1) paint.setColor(Color.WHITE);
					else paint.setColor(0xff800000);
					c.drawText("G", DesignXtoX(23 + i), DesignYtoY(21), paint);
					if ((int)offset == 2) paint.setColor(Color.WHITE);
					else paint.setColor(0xff800000);
					c.drawText("S", DesignXtoX(44 + i), DesignYtoY(21), paint);
				}

			// Closes 10% of the remaining gap to 1 each frame (0, 0.1, 0.19 and so on); in the
			// colour, blue is 255 times this value and green is 128 times it.
			touch_brightness = 1.0 - (1.0 - touch_brightness) * 0.9;
			paint.setColor(0xff000000 + ((int)(128 * touch_brightness) * 0x100) + (int)(255 * touch_brightness));
			paint.setTextSize(Scale(16)); 
			
			
			c.drawText("TOUCH", DesignXtoX(32) - paint.measureText("TOUCH")/2, DesignYtoY(35), paint);
		}
		// At 0.3 per frame, all eight Advanced letters are complete once T reaches 40, and the
		// final stage starts at T = 58.
		T += 0.3;
	}
	
}
