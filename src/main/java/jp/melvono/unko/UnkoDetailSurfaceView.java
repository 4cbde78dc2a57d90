/*
 * Draws an animated preview of its own Unko object on a SurfaceView, using a separate thread.
 * surfaceCreated copies the appearance fields from the instance returned by Unko.getTmpInstance()
 * into that object, then starts a thread that draws about every millisecond. surfaceDestroyed
 * clears isAttached and waits for the thread to end. Each frame advances the object's time, sets
 * its drawing scale from the view width and draws it over a rounded panel.
 */
package jp.melvono.unko;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class UnkoDetailSurfaceView extends SurfaceView
									implements SurfaceHolder.Callback, Runnable {
	
	Unko unko_tmp_ = Unko.getTmpInstance();

	/****************************************
	 * メンバ変数
	 ****************************************/
	// 変数
	public Unko unko = null;
	
	// スレッド
	Thread thread;
	
	// スレッド継続フラグ
	volatile boolean isAttached;

	PoopbookDetailActivity activity_ = null;

	/**
	 * コンストラクタ
	 */
	public UnkoDetailSurfaceView( Context context, AttributeSet atribute_set ){
		// 親クラスを呼び出す
		super( context );
		
		// The view advances and draws this instance of its own rather than either shared instance.
		unko = new Unko();
		unko.InitParam();

		// サーフェースホルダーを取得して、コールバックを登録
		getHolder().addCallback(this);
	}


	/**
	 * スレッドの本体
	 */
	@Override
	public void run(){
		// isAttachedフラグで継続を判定
		while ( isAttached ){
			// SurfaceHolderをパラメータとして描画処理を呼び出す
			doDraw( getHolder() );
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * 描画処理
	 */
	protected void doDraw( SurfaceHolder holder ){
		if (this.unko != null) {
			// SurfaceHolderにはめ込まれたキャンバスをロック
			Canvas canvas = holder.lockCanvas();
			
			if ( canvas != null ){
	
				// 背景白
				canvas.drawColor(Color.WHITE);
	
				// 画面サイズを取得
				int w = getWidth();
				int h = getHeight();

				// 時間経過の処理
				unko.ProcessTime();

				// Passes the ratio of the view width to design_width; for example, 2.0 when a 720
				// px view meets a design_width of 360.
				unko.SetDrawSetup(0,  0, w * 1.0 / unko.design_width);
				
				Paint paint = new Paint();
				paint.setColor(0xffa0a0c0);
				// The corner radii are 5% of the width and 5% of the height, so they differ on a
				// view that is not square.
				canvas.drawRoundRect(new RectF(0, 0, w, h), w * 0.05f, h * 0.05f, paint);
				
				// うんこを描く
				unko.DrawUnko( canvas );
				// エフェクトを描く
				unko.DrawEffect( canvas );
			
				// キャンバスのロックを解除して画面に反映
				holder.unlockCanvasAndPost( canvas );
			
			}
		}
		
	}


	/**
	 *  コールバック
	 */
	// サーフェースホルダーが変更された際に呼び出される
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	// サーフェースホルダーが生成された際に呼び出される
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Copying here, rather than in the constructor, picks up whatever the temporary instance
		// holds each time the surface is created; the chained assignments and the inclusive
		// Decoration loop match the copy made on the shop detail screen.
		unko.Unko = unko_tmp_.Unko;
		unko.UnkoScaleF = unko.Food = unko_tmp_.Food;
		unko.Color = unko_tmp_.Color;
		unko.UnkoStretch = unko.StretchG = unko_tmp_.UnkoStretch;
		unko.Smell = unko_tmp_.Smell;
		unko.Fly = unko_tmp_.Fly;
		for (int i=0;i<=unko_tmp_.DecoItemSize / 32;i++) {
			unko.Decoration[i] = unko_tmp_.Decoration[i];
		}

		// スレッド開始
		isAttached = true;
		thread = new Thread( this );
		thread.start();
	}

	/* (非 Javadoc)
	 * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// スレッド終了を通知し、スレッドが終了するまで待機(スピンロック)
		isAttached = false;
		while (thread.isAlive()) {
		}
	}
	
}
