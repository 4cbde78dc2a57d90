/*
 * Shows the about screen as a full-screen UnkoAboutSurfaceView locked to portrait, and closes
 * itself when a touch is released.
 */
package jp.melvono.unko;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

public class UnkoSimulatorAboutActivity extends Activity {
	
	// 画面に描くサーフェースビュー
	UnkoAboutSurfaceView view = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// タイトルバー非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// ステータスバー非表示
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The activity is passed twice: once as the view's context and once as the activity the
		// view reads strings from.
		view = new UnkoAboutSurfaceView(this, this);
		setContentView(view);
		
		// 画面縦固定
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        // イベントを取得
        int action = event.getAction();
 
        // Only ACTION_UP finishes the activity, at any stage of the animation; down, move and all
        // other actions go to the default handling.
        switch ( action) {
        case MotionEvent.ACTION_DOWN: // タッチダウン
            return super.onTouchEvent( event);
 
        case MotionEvent.ACTION_UP: // タッチアップ
        	finish();
            return true;
 
        case MotionEvent.ACTION_MOVE: // ドラッグ
            return super.onTouchEvent( event);
 
        default:
            return super.onTouchEvent( event);
        }
	}
	
}
