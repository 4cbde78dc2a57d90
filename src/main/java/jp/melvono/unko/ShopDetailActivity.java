/*
 * Shows the detail page for one decoration item and lets the user buy, equip or remove it through
 * the shared instance from Unko.getInstance(). onCreate reads the item index from the intent and
 * sets up the window. onResume rebuilds the whole layout, so the name, price, button label and
 * click handler are refreshed from the current state each time the screen comes back. The click
 * handler reads the equip and ownership state again, changes the shared instance and shows a
 * dialog. onResume also copies the shared instance's appearance fields into the instance from
 * Unko.getTmpInstance() and wears the selected item on that copy, not on the real instance.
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
import android.widget.TextView;

public class ShopDetailActivity extends Activity {
	/**
	 * Both references are taken once, when the activity is constructed; purchases and equip
	 * changes go to unko_, while unko_tmp_ only receives a copy.
	 */
	Unko unko_ = Unko.getInstance();
	Unko unko_tmp_ = Unko.getTmpInstance();
	
	
	/****************************************
	 * メンバ変数
	 ****************************************/
	int decoration_index_ = 0;
	/**
	 * Set to this in onCreate so that the anonymous listeners below can reach the activity for
	 * strings, dialogs and finish.
	 */
	Activity activity_ = null;

	/* (非 Javadoc)
	 * Activity の onCreate をオーバーライド
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// インスタンスを記録
		this.activity_ = this;

		// インテントから渡されたインデクスを取得
		Intent intent = getIntent();
		// Falls back to index 0 when the intent carries no decoration_index extra.
		decoration_index_ = intent.getIntExtra("decoration_index", 0);
		
		// タイトルバー非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// ステータスバー非表示
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// 画面縦固定
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	

	/* (非 Javadoc)
	 * Activity の onResume をオーバーライド
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// レイアウトの設定
		// メイン画面のレイアウトをセッティング
		setContentView(R.layout.shopdetail);

		// アイテムの名前をセット
		TextView list_name = (TextView)findViewById(R.id.shop_item_name);
		String name =  unko_.GetDecorationItemName(decoration_index_);
		list_name.setVisibility(View.VISIBLE);
		list_name.setText(name);

		// アイテムの価格をセット
		TextView list_price = (TextView)findViewById(R.id.shop_item_price);
		// An owned or equipped item shows the purchased label instead of its price; otherwise the
		// text is the price, a space and the currency label, so a price of 500 becomes "500 "
		// followed by the uncoin string.
		if (unko_.GetHaveDecoration(decoration_index_) || unko_.GetDecorationEquipped(decoration_index_)) {
			list_price.setText(activity_.getString(R.string.purchased));
		} else {
			list_price.setText(String.valueOf(unko_.GetDecorationPrice(decoration_index_)) + " " + activity_.getString(R.string.uncoin));
		}
		list_price.setVisibility(View.VISIBLE);
		
		// アイテムのアクションボタンの設定
		Button button = (Button)findViewById(R.id.shop_item_action);

		// The checks run in the same order as in the click handler (equipped, then owned, then not
		// owned), so while the state is unchanged the label names the action a click will take.
		if (unko_.GetDecorationEquipped(decoration_index_)) {
			// 装備中の場合：外すボタンを有効にする
			button.setText(activity_.getString(R.string.shopitemundress));
			button.setEnabled(true);
		} else if (unko_.GetHaveDecoration(decoration_index_) == true) {
			// 所持している場合：装備ボタンを有効にする
			button.setText(activity_.getString(R.string.shopitemapply));
			button.setEnabled(true);
		} else {
			// 未所持の場合：購入ボタンを有効にする
			button.setText(activity_.getString(R.string.shopitembuy));
			
			// 価格が 25252525 を超える場合は無効にする
			if (25252525 >= unko_.GetDecorationPrice(decoration_index_) ) {
				button.setEnabled(true);
			} else {
				button.setEnabled(false);
			}
		}

		/****************************************
		 * アイテムアクションボタンのイベント処理
		 ****************************************/
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Captured as a final local so that all the nested dialog listeners act on the
				// index in effect when the button was pressed.
				final int item_index = decoration_index_;

				if ( unko_.GetDecorationEquipped(item_index)) {
					/****************************************
					 * 装備中の場合：外すボタンが押された
					 * -> アイテムを外す処理が実行
					 ****************************************/
					unko_.UndressDecoration(item_index);

					// ダイアログ表示
					new AlertDialog.Builder(activity_)
					.setMessage(getString(R.string.undress).replace("*1",unko_.Name).replace("*2",unko_.GetDecorationItemName(item_index)))
					.setPositiveButton(activity_.getString(R.string.ok), new AlertDialog.OnClickListener(){
						// Pressing OK or cancelling the dialog, for example with back, finishes
						// the activity, so after an equip change the user returns to the previous
						// screen.
						public void onClick(DialogInterface dialog, int whichButton){
							activity_.finish();
						}
					})
					.setOnCancelListener(new AlertDialog.OnCancelListener(){
						public void onCancel(DialogInterface dialog) {
							activity_.finish();
						}
					})
					.show();

				} else if (unko_.GetHaveDecoration(item_index) == true) {
					/****************************************
					 * 所持している場合：装備ボタンが押された
					 * -> アイテムを着せる処理が実行
					 ****************************************/
					unko_.WearDecoration(item_index);

					// ダイアログ表示
					new AlertDialog.Builder(activity_)
					.setMessage(getString(R.string.wear).replace("*1",unko_.Name).replace("*2",unko_.GetDecorationItemName(item_index)))
					.setPositiveButton(activity_.getString(R.string.ok), new AlertDialog.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton){
							activity_.finish();
						}
					})
					.setOnCancelListener(new AlertDialog.OnCancelListener(){
						public void onCancel(DialogInterface dialog) {
							activity_.finish();
						}
					})
					.show();

				} else {
					/****************************************
					 * 未所持の場合：購入ボタンが押された
					 * -> 購入処理と装備処理が実行
					 ****************************************/
					new AlertDialog.Builder(activity_)
					.setMessage(getString(R.string.buy).replace("*1",unko_.GetDecorationItemName(item_index)).replace("*2",String.valueOf(unko_.GetDecorationPrice(item_index))))
					.setPositiveButton(activity_.getString(R.string.yes), new AlertDialog.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton){
							// The purchase happens only when yes is pressed, and the item is worn
							// right after it is bought; the confirmation text replaces every
							// asterisk in the bought string with the item name.
							unko_.BuyDecoration(item_index);
							unko_.WearDecoration(item_index);
							
							/****************************************
							 * 購入完了のダイアログ表示
							 ****************************************/
							new AlertDialog.Builder(activity_)
							.setMessage(getString(R.string.bought).replace("*",unko_.GetDecorationItemName(item_index)))
							.setPositiveButton(activity_.getString(R.string.ok), new AlertDialog.OnClickListener(){
								public void onClick(DialogInterface dialog, int whichButton){
									activity_.finish();
								}
							})
							.setOnCancelListener(new AlertDialog.OnCancelListener(){
								public void onCancel(DialogInterface dialog) {
									activity_.finish();
								}
							})
							.show();
						}
					})
					.setNeutralButton(activity_.getString(R.string.cancel), new AlertDialog.OnClickListener(){
						// Cancel only closes the dialog; the activity stays open and nothing is
						// changed.
						public void onClick(DialogInterface dialog, int whichButton){
							// 何もせず閉じる
						}
					})
					.show();
				}
			}
		});

		// 所持金欄の表示
		TextView uncoin = (TextView)findViewById(R.id.shop_money);
		// The balance shown is the fixed value 25252525; it is not read from the instance.
		uncoin.setText(getString(R.string.youhave) + " " + String.valueOf(25252525) + " " + getString(R.string.uncoin));
		
		// unko_ を unko_tmp にコピー
		unko_tmp_.InitParam();
		// The preview copy starts from the InitParam defaults and then takes the real instance's
		// fields; the chained assignments give UnkoScaleF the Food value and StretchG the
		// UnkoStretch value.
		unko_tmp_.Unko = unko_.Unko;
		unko_tmp_.UnkoScaleF = unko_tmp_.Food = unko_.Food;
		unko_tmp_.Color = unko_.Color;
		unko_tmp_.UnkoStretch = unko_tmp_.StretchG = unko_.UnkoStretch;
		unko_tmp_.Smell = unko_.Smell;
		unko_tmp_.Fly = unko_.Fly;
		// Copies Decoration entries 0 through DecoItemSize / 32 inclusive; with a DecoItemSize of
		// 40 that is entries 0 and 1.
		for (int i=0;i<=unko_.DecoItemSize / 32;i++) {
			unko_tmp_.Decoration[i] = unko_.Decoration[i];
		}
		
		// 選択中のアイテムを着せる
		unko_tmp_.WearDecoration(decoration_index_);

	}

}
