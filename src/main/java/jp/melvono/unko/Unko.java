/*
 * Simulates a small virtual creature and draws it on an Android Canvas: a coiled body built from
 * stacked circles, plus its sky, weather, room, flies, smells and mood marks. Its state advances
 * one simulated minute at a time and is kept in SharedPreferences. After SetCurrentActivity loads
 * saved values (or defaults) and builds the food table, ProcessTime replays each elapsed minute
 * through ProcessTime2, which updates weather, sky, water, health, weight, moods and flies and
 * then clamps them with LimitCheck. Draw renders one frame in a 224×224 design space that
 * SetDrawSetup maps to pixels, so SetDrawSetup must run before drawing or hit-testing. Touch
 * handlers drag the body or queue gesture tricks that CanTrick gates, and worn decorations are bit
 * flags that SetDecorationParameters turns into per-frame visual settings.
 */
package jp.melvono.unko;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class Unko {
	/**
	 * Two instances are created eagerly and each keeps fully separate state. getInstance returns
	 * the main one and getTmpInstance a second one. DrawEffect decodes smell bitmaps through the
	 * main instance's activity, so that activity must be set even when the second instance is the
	 * one drawing.
	 */
	private static Unko unko_ = new Unko();
	public static Unko getInstance() { return unko_; }
	private static Unko unko_tmp_ = new Unko();
	public static Unko getTmpInstance() { return unko_tmp_; }

	/**
	 * Source of strings, drawables and SharedPreferences. Methods that call activity.getString
	 * (InitFoodData, Observe, Test, Feed, the coin and notice helpers) need it to be non-null,
	 * while Save, Load and the clock and date text in DrawUnko check for null and skip their work.
	 */
	Activity activity = null;

	/**
	 * The activity is stored before initialisation because InitFoodData reads localized food names
	 * from it. While Initialized is false, every call reloads state from preferences (or defaults)
	 * and rebuilds the food table.
	 */
	public void SetCurrentActivity(Activity a) {
		activity = a;

		if(Initialized == false) {
			InitParam();
			InitFoodData();
		}
	}

	/**
	 * Builds the lookup tables and the randomised particle state. Field initialisers such as
	 * DecorationDataSize, MaxDecoToppingSize and design_width have already run by the time this
	 * body executes, so the arrays sized from them are valid here. Simulation values stay at Java
	 * defaults until InitParam runs.
	 */
	Unko() {
		//天気
		SeasonColorData = new int[][] { //春夏秋冬の色
			new int[] { 94, 89, 255}, new int[] { 0, 0, 255}, new int[] { 46, 170, 231}, new int[] {58, 74, 218}     
		};
		// Rows are indexed by the month (0 to 11) from ProcessTime2. Columns 0 to 3 are compared
		// each simulated minute against rnd.nextInt(144000), and column 4 is the base for rain or
		// snow intensity (WeatherP), which then gets ±10 added. Example: January clear→cloudy is
		// 100/144000 per minute, about once per 1440 minutes, or one day on average.
		SWD = new int[][] { //各月天気データ, 曇→晴, 晴→曇, 曇→雨, 曇→雪, 雨雪の強さの基準
			new int[] { 100, 100, 30, 15, 20},  //Jan
			new int[] { 110, 100, 30, 30, 20},  //Feb
			new int[] { 120, 100, 100, 0, 15},  //Mar
			new int[] { 110, 100, 125, 0, 15},  //Apr
			new int[] { 100, 100, 138, 0, 20},  //May
			new int[] { 100, 150, 185, 0, 25},  //Jun
			new int[] { 100, 100, 126, 0, 25},  //Jul
			new int[] { 100, 100, 148, 0, 30},  //Aug
			new int[] { 100, 120, 180, 0, 30},  //Sep
			new int[] { 100, 100, 164, 0, 25},  //Oct
			new int[] { 100, 100, 89, 0, 20},   //Nov
			new int[] { 100, 100, 36, 10, 20},  //Dec
		};

		gesture_play = false;
		last_short_tap = 0;
		last_gesture_start = 0;
		last_gesture_end = 0;
		gesture_start_x = 0;
		gesture_start_y = 0;
		gesture_last_x = 0;
		gesture_last_y = 0;
		gesture_move_x = 0;
		gesture_move_y = 0;
		gesture_animation = 0;
		gesture_animation_flag = 0;

		// Items are addressed by display index 0 to 31, which is also the order of DecoItemPrices,
		// DecoStringIDs and DecoItemFamily. DecoItemFlagIndexes maps each display index to the
		// flag id that is both the bit in Decoration/HaveDecoration and the case value in
		// SetDecorationParameters. Example: display index 2 maps to flag 30, display index 16 to
		// flag 28, and display indexes 17 to 30 to flags 14 to 27.
		DecoItemSize = 32;
		DecoItemFlagIndexes = new int[] { 0,
				1,30,31,
				2,3,4,5,6,7,8,9,10,11,12,13,28,
				14,15,16,17,18,19,20,21,22,23,24,25,26,27,29 };

		// Family per display index: 0 for indexes 0 to 3, 1 for 4 to 12, 2 for 13 to 16 and 3 for
		// 17 to 31. WearDecoration removes every item that shares the family of the one being
		// worn, so at most one item per family is equipped at a time.
		DecoItemFamily = new int[32];
		DecoItemFamily[4] = 1;
		DecoItemFamily[5] = 1;
		DecoItemFamily[6] = 1;
		DecoItemFamily[7] = 1;
		DecoItemFamily[8] = 1;
		DecoItemFamily[9] = 1;
		DecoItemFamily[10] = 1;
		DecoItemFamily[11] = 1;
		DecoItemFamily[12] = 1;
		DecoItemFamily[13] = 2;
		DecoItemFamily[14] = 2;
		DecoItemFamily[15] = 2;
		DecoItemFamily[16] = 2;
		DecoItemFamily[17] = 3;
		DecoItemFamily[18] = 3;
		DecoItemFamily[19] = 3;
		DecoItemFamily[20] = 3;
		DecoItemFamily[21] = 3;
		DecoItemFamily[22] = 3;
		DecoItemFamily[23] = 3;
		DecoItemFamily[24] = 3;
		DecoItemFamily[25] = 3;
		DecoItemFamily[26] = 3;
		DecoItemFamily[27] = 3;
		DecoItemFamily[28] = 3;
		DecoItemFamily[29] = 3;
		DecoItemFamily[30] = 3;
		DecoItemFamily[31] = 3;

		// Prices are indexed by display index. An item counts as unlocked once its price is at
		// most MaxUncoin, and NoticeUnlockNewItem announces every item whose price falls between
		// the old and the new maximum.
		DecoItemPrices = new int[] {
				50, // こいる
				200, // こいるもっと！(うんちが多少巻き巻きする)
				200, // こいるなし
				100, // パルス
				5, // 芳香剤ピーチ
				5, // 芳香剤グレープフルーツ
				5, // 芳香剤グリーンアップル
				5, // 芳香剤ミント
				100, // アロマオイルローズマリー
				100, // アロマオイルペパーミント
				100, // アロマオイルラベンダー
				500, // アロマオイルイランイラン
				1000, // アロマオイル死臭
				100, // 閃光シルバー
				100, // 閃光ゴールド
				300, // 閃光ブラック
				2000, // 閃光七色くん
				10, // コーン10x
				20, // コーン20x
				50, // コーン50x
				20, // カラフルビーズ10x
				40, // カラフルビーズ20x
				100, // カラフルビーズ50x
				100, // 飾り金粉50x
				100, // パール10x
				200, // パール20x
				500, // パール50x
				1000, // 赤イルミネーション50x
				1000, // 緑イルミネーション50x
				1000, // 青イルミネーション50x
				1000, // ミックスイルミネーション50x
				2000, // レインボーイルミネーション50x
		};

		// Localized item names in the same display-index order as DecoItemPrices. Observe,
		// NoticeUnlockNewItem and GetDecorationItemName look names up here.
		DecoStringIDs = new int[] {R.string.coil, R.string.coilmore, R.string.coilless, R.string.pulse, R.string.airfreshnerpeach, R.string.airfreshnergrapefruit, R.string.airfreshnergreenapple, R.string.airfreshnermint, R.string.aromaticoilrosemary, R.string.aromaticoilpeppermint, R.string.aromaticoillavender, R.string.aromaticoilylangylang, R.string.aromaticoilsmellofdeath, R.string.flashsilver, R.string.flashgold, R.string.flashblack, R.string.flashrainbow, R.string.topping10xcorn, R.string.topping20xcorn, R.string.topping50xcorn, R.string.topping10xcolorfulbead, R.string.topping20xcolorfulbead, R.string.topping50xcolorfulbead, R.string.topping50xflourgold, R.string.topping10xpearl, R.string.topping20xpearl, R.string.topping50xpearl, R.string.topping50xredillumination, R.string.topping50xgreenillumination, R.string.topping50xblueillumination, R.string.topping50xmixillumination, R.string.topping50xrainbowillumination };

		// Trick names indexed by trick index 0 to 7, the same index used by TrickExperience,
		// CanTrick and the bits of gesture_animation_flag.
		TrickString = new int[] {R.string.trick_lateralmotion, 			
				R.string.trick_spin,
				R.string.trick_jump,
				R.string.trick_shrink,
				R.string.trick_enlarge,
				R.string.trick_wiggle,
				R.string.trick_handstand,
				R.string.trick_stretch};

		// Each int holds 32 item bits: flag f lives in word f/32 at bit f%32. With flag ids 0 to
		// 31, only word 0 carries bits, but both words are saved and loaded.
		Decoration = new int[DecorationDataSize];
		HaveDecoration = new int[DecorationDataSize];

		rnd = new Random();

		DecoToppingPos = new double[MaxDecoToppingSize];
		DecoToppingY = new double[MaxDecoToppingSize];
		DecoToppingColor = new int[MaxDecoToppingSize];

		// Each topping gets a height fraction (id%11)/11 plus a random part below 1/11, and the
		// result is squared so toppings crowd toward the base. Example: id 5 gives 0.455 to 0.545,
		// which squares to 0.207 to 0.298. DrawUnko attaches the topping to segment
		// (int)(pos*UCount). DecoToppingY is a small Gaussian angle (standard deviation 0.125)
		// that sets how far the topping sits around the segment's edge.
		for(int id=0; id<MaxDecoToppingSize; id++) {
			DecoToppingPos[id] = (id%11)/11.0+rnd.nextDouble()/11.0;
			DecoToppingPos[id] *= DecoToppingPos[id];
			DecoToppingY[id] = rnd.nextGaussian()/8.0;
			DecoToppingColor[id] = 0;
		}

		// Ten tear drops. CryY starts at 1000, below design_height, so DrawEffect respawns every
		// drop next to the body on the first sad frame.
		CryX = new double[10];
		CryY = new double[10];
		CryAX = new double[10];
		CryAY = new double[10];
		CryS = new double[10];

		for(int i=0; i<10; i++) {
			CryX[i] = 0;
			CryY[i] = 1000;
			CryAX[i] = 0;
			CryAY[i] = 0;
			CryS[i] = 1;
		}

		// Fifty flies, matching the cap of 50 that LimitCheck puts on Fly. Only the first Fly
		// entries are moved and drawn, so the remaining entries keep their positions until the
		// count rises.
		FlyStatus = new TFlyParam[50];
		for(int i=0; i<50; i++) {
			FlyStatus[i] = new TFlyParam();

			FlyStatus[i].FlyX = rnd.nextInt(design_width);
			FlyStatus[i].FlyY = rnd.nextInt(design_height);
			FlyStatus[i].FlyTX = rnd.nextInt(design_width);
			FlyStatus[i].FlyTY = rnd.nextInt(design_height);
			FlyStatus[i].FlyAX = 0;
			FlyStatus[i].FlyAY = 0;
		}

		// Five smell particle slots, matching the cap of 5 on smell_num in DrawEffect. A SmellType
		// of -1 marks a slot as free so that DrawEffect can reseed it.
		SmellStatus = new TSmellParam[5];
		for(int i=0; i<5; i++) {
			SmellStatus[i] = new TSmellParam();
			SmellStatus[i].SmellType = -1;
		}

		// Eight food kinds, filled in by InitFoodData and indexed directly by Feed's FoodType, so
		// FoodType must be 0 to 7.
		FoodData = new TFoodData[8];

		// Ring buffers of 40 rows, matching the maximum of 40 that LimitCheck allows for WeatherP.
		// Only the first WeatherP rows are used, because RainPos and SnowPos wrap modulo WeatherP.
		// Column 0 is the state: 0 means free, a rain splash counts its age up to 15, and a snow
		// flake is 1 while falling and 2 or more once settled.
		Rain = new double[40][3];
		RainPos = 0;
		Snow = new double[40][5];
		for(int i=0; i<40; i++) {
			Rain[i][0] = 0;
			Snow[i][0] = 0;
		}
		SnowPos = 0;

		// Seven animation parameters in the range 0 to 1, one per animation bit 1 to 64. DrawUnko
		// fills them randomly or copies them from gesture_animation_x when a queued trick starts.
		AnimationX = new double[7];
		for(int i=0; i<7; i++) AnimationX[i] = 0;
		UnkoRad = 0;
		UnkoX = 1;
		// Both of these are reset by Load, because here Food and StretchG still hold their default
		// of 0.
		UnkoScaleF = Food;
		UnkoStretch = StretchG;
		UnkoJump = 0;
		UnkoJumpY = 0;
		Uneri = 0;
		UneriS = 0;
		UneriRad = 0;
		UnkoUSD = 0;
		AnimationP = 0;
		AnimationTimes = 0;
		Animation = 0;
		AnimationS = 0;

		DebugX = 1;
		DebugMode = false;
		UnkoRect = new Rect();

		RoomBrightness = 0.0;

		gesture_animation = 0;
		gesture_animation_flag = 0;
		gesture_animation_x = new double[7];
		for(int i=0; i<7; i++) gesture_animation_x[i] = 0;
	}

	boolean Initialized = false;

	String Name = "";
	long Birthday;
	long LastDateTime;
	int Tool;
	int Config;

	/**
	 * 0 is sunny, 1 cloudy, 2 rain and 3 snow, following the switch comments in ProcessTime2.
	 * WeatherA counts down the remaining minutes of rain or snow, and WeatherP is the
	 * precipitation intensity, kept between 5 and 40.
	 */
	int	Weather;
	int WeatherA;
	int WeatherP;
	/**
	 * SkyColor is the displayed sky in BGR order, and each simulated minute
	 * ColorManagement.ColorMove steps it toward the target SkyColorA from GetSkyColorA.
	 */
	int SkyColor;
	int SkyColorA;

	/**
	 * StretchG is the resting stretch that the body springs back to. Each pair of an A value and a
	 * T value (WaterA/WaterT, HealthA/HealthT, SmellA/SmellT) is a per-minute increment and the
	 * number of minutes it still applies, set by Feed. ColorA is the colour that Color drifts
	 * toward.
	 */
	double StretchG;
	double WaterA;
	int WaterT;
	int ColorA;
	double HealthA;
	int HealthT;
	double SmellA;
	int SmellT;
	double Water;
	int Color;
	double Health;
	double Smell;
	double Food;
	/**
	 * Body weight. Observe shows it as Unko*200 grams, LimitCheck keeps it at 0.5 or above, and
	 * DrawUnko derives the body size and the unlocked animations from it.
	 */
	double Unko;
	double Ill;
	double Happy;
	double Sad;
	double Angry;
	double Temperature;
	int	Fly;

	/**
	 * Success experience per trick (each successful attempt adds 0.005). MaxTrickExperience is the
	 * value last recorded when a trick played, and comparing the two awards the first-performance
	 * coins and the mastery coins at 0.9.
	 */
	double[] TrickExperience = new double[8];
	double[] MaxTrickExperience = new double[8];

	int Uncoin;
	int MaxUncoin;
	double MaxUnko;
	int NumFriends;
	int MaxNumFriends;

	/**
	 * Timestamped messages. They are saved as a Notice_Num count plus Notice0, Notice1 and so on,
	 * and NoticeViewed is stored next to them.
	 */
	ArrayList<String> Notice = new ArrayList<String>();
	int NoticeViewed = 0;

	int SmellType = 0;
	int SmellColor = 0;

	//トッピング
	int MaxDecoToppingSize = 50;
	/**
	 * This field and the ones below are recomputed from scratch on every frame by
	 * SetDecorationParameters before DrawUnko reads them.
	 */
	int DecoToppingCount = 0;
	int DecoToppingSize = 3;
	boolean DecoToppingLight = false;
	double DecoUnkoSizeAdd = 0;
	double UnkoMakiMaki = 0;
	int StripeColor = 0;
	int StripeNum = 0;
	float StripeOffset = 0;
	float StripeContrast = 0;
	float StripeStrength = 0;
	int NeonNum = 0;
	double NeonOffset = 0;
	int NeonColor = 0;

	int RainPos = 0;
	int SnowPos = 0;

	String PoopbookID = "";

	String DebugStr;

	/**
	 * Pixel offset and scale from SetDrawSetup. Every conversion between the design space and the
	 * screen goes through these three values.
	 */
	int offset_x_ = 0;
	int offset_y_ = 0;
	double scale_ = 1;

	/**
	 * Size of the design space in units. The bottom 70 units are the ground band, and the body
	 * base sits 55 units above the bottom.
	 */
	int design_width = 224;
	int design_height = 224;

	int FlashColor = 0;
	int FlashType = 0;
	double FlashStrength = 0;

	//装飾系
	int DecorationDataSize = 2;
	int Decoration[];
	int HaveDecoration[];

	int DecoItemSize;
	int DecoItemFlagIndexes[];
	int DecoItemFamily[];
	int DecoItemPrices[];
	int DecoStringIDs[];
	int TrickString[];

	Random rnd;
	double[] DecoToppingPos;
	double[] DecoToppingY;
	int[] DecoToppingColor;

	double[] CryX;
	double[] CryY;
	double[] CryAX;
	double[] CryAY;
	double[] CryS;

	TFlyParam[] FlyStatus;
	TSmellParam[] SmellStatus;
	TFoodData[] FoodData;

	int[][] SeasonColorData;
	double[][] Rain;
	double[][] Snow;
	int[][] SWD;

	/**
	 * MDown is true while a drag on the body is in progress. DragMode is 0 when idle, 1 after a
	 * press on the body and 2 once that press moves or a move enters the body.
	 */
	boolean MDown;
	double DragLastX;
	double DragLastY;
	int DragMode;
	double DragStartY;

	/**
	 * gesture_play asks DrawUnko to start the queued tricks, and only a single short tap sets it.
	 * The timestamps let TouchEventUp tell short taps, double taps, flicks and holds apart, and
	 * the gesture_move values sum the absolute distance the pointer travels off the body in
	 * pixels.
	 */
	boolean gesture_play;
	long last_short_tap;
	long last_gesture_start;
	long last_gesture_end;
	double gesture_start_x;
	double gesture_start_y;
	double gesture_last_x;
	double gesture_last_y;
	double gesture_move_x;
	double gesture_move_y;

	/**
	 * gesture_animation collects animation bits for DrawUnko, and gesture_animation_flag collects
	 * one bit per trick index. They can differ: shrink (trick 3) and enlarge (trick 4) both use
	 * animation bit 8 but set flag bits 8 and 16.
	 */
	int gesture_animation;
	int gesture_animation_flag;
	double[] gesture_animation_x;

	double UnkoPosX;
	double UnkoPosY;
	double UnkoRad;
	double UnkoX;
	double UnkoScaleF;
	double UnkoStretch;
	double UnkoStretchA;
	double UnkoJump;
	double UnkoJumpY;
	double Uneri;
	double UneriS;
	double UneriRad;
	double UnkoUSD;

	/**
	 * AnimationP bits select the motions in DrawUnko: 1 sideways sway, 2 spin, 4 jump, 8 scale, 16
	 * wiggle, 32 flip and 64 height pulse. Bit 256 prevents the parameters from being
	 * re-randomised between repeats. Animation is the phase from 0 to 1, AnimationS the per-frame
	 * step before it is multiplied by 0.3, and AnimationTimes the number of repeats left.
	 */
	int AnimationP;
	int AnimationTimes;
	double Animation;
	double AnimationS;
	double[] AnimationX;

	int DebugX;
	boolean DebugMode;

	/**
	 * Screen-pixel bounding box of the circles from the last DrawUnko call. InUnko uses it for hit
	 * testing, so touches that arrive before the first frame see an empty rectangle.
	 */
	Rect UnkoRect;

	/**
	 * HappyT holds the current 2-second time bucket, and HappyX/HappyY anchor the mood mark, which
	 * moves when the bucket changes.
	 */
	long HappyT;
	double HappyX;
	double HappyY;

	/**
	 * Room overlay opacity from 0 to 1. Draw eases it toward 1 or 0 depending on Config.
	 */
	double RoomBrightness;

	/**
	 * Must be called before Draw or any touch handler, because every conversion between design
	 * units and pixels reads these three values.
	 */
	void SetDrawSetup(int offset_x, int offset_y, double scale) {
		offset_x_ = offset_x;
		offset_y_ = offset_y;
		scale_ = scale;
	}

	/**
	 * Example: with offset_x 10 and scale 2, design x 112 maps to 10 + 2*112 = 234 pixels.
	 * XtoDesignX inverts this and casts the result through float.
	 */
	float DesignXtoX(double x) {
		return (float) (offset_x_ + scale_ * x);
	}
	float DesignYtoY(double y) {
		return (float) (offset_y_ + scale_ * y);
	}
	double XtoDesignX(double x) {
		return (float) ((x - offset_x_) / scale_);
	}
	double YtoDesignY(double y) {
		return (float) ((y - offset_y_) / scale_);
	}

	/**
	 * The sky gradient runs from a brightened SkyColor at the top to SkyColor at the horizon, 70
	 * units above the bottom. The green ground gradient's brightness follows the sky's brightness,
	 * so the ground darkens at night. SkyColor is stored in BGR and converted first, and adding
	 * 0xff000000 makes the colour opaque on the assumption that the converted value has a zero
	 * alpha byte.
	 */
	void DrawBack(Canvas canvas) {
		int c;
		int color[] = new int[2];

		c = ColorManagement.BGRtoRGB(SkyColor);
		color[0] = ColorManagement.ColorCalc(c, 2.0, 1.0) + 0xff000000;
		color[1] = c + 0xff000000;

		GradientDrawable grad =
				new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, color); //グラデーション設定
		grad.setBounds(offset_x_, offset_y_ + 0,  (int) (offset_x_ + design_width * scale_), (int) (offset_y_ + (design_height - 70) * scale_)); //面指定
		grad.draw(canvas);

		double brightness = ColorManagement.GetBrightness(SkyColor);
		color[0] = ColorManagement.ColorCalc(0x00ff00, brightness, 1.0) + 0xff000000;
		color[1] = ColorManagement.ColorCalc(0x00ff00, 2 * brightness, 1.0) + 0xff000000;

		grad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, color); //グラデーション設定
		grad.setBounds(offset_x_, (int) (offset_y_ + (design_height - 70) * scale_), (int) (offset_x_ + design_width * scale_), (int) (offset_y_ + design_height * scale_)); //面指定
		grad.draw(canvas);
	}

	void DrawRoom(Canvas canvas) {
		// RoomBrightness is turned into an alpha byte and added to colours that have no alpha.
		// Example: 0.5 gives (int)127.5 = 127, which is 0x7f000000, so the room drawn over the sky
		// is half transparent.
		int a = (int)(RoomBrightness * 255) * 0x1000000;

		Paint paint = new Paint();
		paint.setColor(0xfff8e0 + a);
		// The wall covers the left third up to the ground line and, to the right of it, a 60-unit
		// strip above the ground. The gap left between the strip and the top acts as a window
		// showing the sky.
		canvas.drawRect(DesignXtoX(0), DesignYtoY(0), DesignXtoX(design_width / 3), DesignYtoY(design_height-70), paint);
		canvas.drawRect(DesignXtoX(design_width / 3), DesignYtoY(design_height-130), DesignXtoX(design_width), DesignYtoY(design_height-70), paint);

		// Window frame bars 3 units wide, two vertical and one along the top of the lower wall
		// strip.
		paint.setColor(0xc08040 + a);
		canvas.drawRect(DesignXtoX(design_width / 3), DesignYtoY(0), DesignXtoX(design_width / 3 + 3), DesignYtoY(design_height-130), paint);
		canvas.drawRect(DesignXtoX(design_width / 3 + design_width / 2), DesignYtoY(0), DesignXtoX(design_width / 3 + design_width / 2 + 3), DesignYtoY(design_height - 130), paint);
		canvas.drawRect(DesignXtoX(design_width / 3), DesignYtoY(design_height - 133), DesignXtoX(design_width), DesignYtoY(design_height - 130), paint);

		int[] color = new int[2];
		color[0] = 0xff8000 + a;
		color[1] = 0x804000 + a;
		GradientDrawable grad =
				new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, color);

		// The floor gradient covers the same 70-unit ground band as DrawBack, so the room floor
		// replaces the grass when opaque.
		grad.setBounds(offset_x_, (int) (offset_y_ + (design_height - 70) * scale_), (int) (offset_x_ + design_width * scale_), (int) (offset_y_ + design_height * scale_));
		grad.draw(canvas);
	}

	/**
	 * Maps a hue position d in [0,1] onto a six-sector colour wheel. Each channel starts at base,
	 * and in each sector one channel gets the full cont while another ramps by the fraction f2.
	 * Example: d = 0.25 with base 0 and cont 255 falls in the second sector, f2 = 1.5 - 1 = 0.5,
	 * so R = 127 and G = 255. The result is packed with R in the lowest byte and B in bits 16 to
	 * 23, plus full alpha.
	 */
	int GetColor(double d, int base, int cont)
	{
		double f2;
		int R;
		int G;
		int B;

		R=base;
		G=base;
		B=base;

		f2 = d*6.0;
		f2 = f2 - (int)(f2);

		if(d <= 1.0/6.0) {
			R += cont;
			G += (int)(cont * f2);
		} else if(d <= 1.0/3.0) {
			R += (int)(cont * (1-f2));
			G += cont;
		} else if(d <= 1.0/2.0) {
			G += cont;
			B += (int)(cont * f2);
		} else if(d <= 2.0/3.0) {
			G += (int)(cont * (1-f2));
			B += cont;
		} else if(d <= 5.0/6.0) {
			B += cont;
			R += (int)(cont * f2);
		} else {
			B += (int)(cont * (1-f2));
			R += cont;
		}
		return 0xff000000 + R + G * 0x100 + B * 0x10000;
	}

	/**
	 * Called on every frame from DrawUnko. It resets all decoration-driven values and then applies
	 * every equipped item, so effects that depend on Now() animate and an unequipped item
	 * disappears on the next frame. When two equipped items set the same field, the later flag in
	 * the loop wins, and the families limit such overlaps.
	 */
	void SetDecorationParameters() {
		int i, id;

		DecoUnkoSizeAdd = 0;
		SmellType = 0;
		SmellColor = 0;
		UnkoMakiMaki = 0;
		StripeColor = 0;
		StripeNum = 0;
		StripeOffset = 0;
		StripeContrast = 0;
		StripeStrength = 0;
		NeonNum = 0;
		// Cycles from 1.0 down to 0.01 once per second in steps of 0.01. Example: a millisecond
		// value whose (ms/10)%100 is 35 gives 0.65.
		NeonOffset = 1 - (Now()/10) % 100 * 0.01f;
		NeonColor = 0;
		FlashColor = 0;
		FlashType = 0;
		FlashStrength = 0;

		DecoToppingCount = 0;
		DecoToppingSize = 3;
		DecoToppingLight = false;


		//装飾の利用を確認、その上で効果を取得
		for(id=0; id<DecoItemSize; id++) {
			int decoitemid = DecoItemFlagIndexes[id];
			// GetDecorationEquipped takes the display index id, while the switch below uses the
			// flag id decoitemid.
			if(GetDecorationEquipped(id)) {
				switch(decoitemid) {
				case 0:
					UnkoMakiMaki = 0.41;
					break;
				case 1:
					UnkoMakiMaki = 1.0;
					break;
				case 2:
					SmellType = 1;
					SmellColor = 0xffffc0e0;
					break;
				case 3:
					SmellType = 1;
					SmellColor = 0xffffe0c0;
					break;
				case 4:
					SmellType = 1;
					SmellColor = 0xffc0ffc0;
					break;
				case 5:
					SmellType = 1;
					SmellColor = 0xffc0c0ff;
					break;
				case 6:
					SmellType = 2;
					break;
				case 7:
					SmellType = 3;
					break;
				case 8:
					SmellType = 4;
					break;
				case 9:
					SmellType = 5;
					break;
				case 10:
					SmellType = 6;
					break;
				case 11:
					FlashColor = 0xffe0e0e0;
					// The flash is at full strength at the start of each second and fades linearly
					// to 0 by 200 ms. Example: 50 ms gives 1 - 50/200 = 0.75, and anything from
					// 200 ms onward gives 0.
					FlashStrength = (Now() % 1000 < 200 ? 1 - (Now() % 1000) / 200.0f : 0);
					break;
				case 12:
					FlashColor = 0xffffc000;
					FlashStrength = (Now() % 1000 < 200 ? 1 - (Now() % 1000) / 200.0f : 0);
					break;
				case 13:
					FlashColor = 0xff000000;
					FlashStrength = (Now() % 1000 < 200 ? 1 - (Now() % 1000) / 200.0f : 0);
					break;
				case 14:
				case 15:
				case 16:
					DecoToppingSize = 3;
					// The three variants of a topping give 10, 20 or 50 pieces. Pieces beyond the
					// count keep stale colours but are not drawn.
					DecoToppingCount = decoitemid == 16 ? 50 : decoitemid == 15 ? 20 : 10;
					for(i=0; i<DecoToppingCount; i++) {
						DecoToppingColor[i] = 0xffffff80;
					}
					break;
				case 17:
				case 18:
				case 19:
				{
					DecoToppingSize = 3;
					DecoToppingCount = decoitemid == 19 ? 50 : decoitemid == 18 ? 20 : 10;

					// A local Random reseeded with 0 on every frame gives each piece the same
					// colour on every frame, so the colours do not flicker. Each channel is 0x40
					// plus 0 to 191, which stays within 0x40 to 0xFF and never carries into the
					// next byte.
					Random rnd;
					rnd = new Random();
					rnd.setSeed(0);
					for(i=0; i<DecoToppingCount; i++) {
						DecoToppingColor[i] = 0xff404040 + (rnd.nextInt(192) << 16) + (rnd.nextInt(192) << 8) + rnd.nextInt(192);
					}
					break;
				}
				case 20:
					DecoToppingSize = 2;
					DecoToppingCount = 50;
					for(i=0; i<DecoToppingCount; i++) {
						// This case uses the shared rnd, so about one piece in 20 is re-picked as
						// the lighter colour on every frame, which makes the pieces twinkle.
						if(rnd.nextInt(20) == 0) DecoToppingColor[i] = 0xffffe080;
						else DecoToppingColor[i] = 0xffffc000;
					}
					break;
				case 21:
				case 22:
				case 23:
					DecoToppingSize = 7;
					DecoToppingCount = decoitemid == 23 ? 50 : decoitemid == 22 ? 20 : 10;
					for(i=0; i<DecoToppingCount; i++) {
						DecoToppingColor[i] = 0xfffff0e0;
					}
					break;
				case 24:
				case 25:
				case 26:
				case 27:
				case 29:
				{
					// Lit toppings skip the body's brightness shading in DrawUnko and use their
					// colour as is. The fixed seed 1 keeps the colour assignment of multi-colour
					// sets stable from frame to frame.
					DecoToppingLight = true;
					DecoToppingCount = 50;

					double illumination_anim_speed;
					int illumination_anim_type;
					int ColorVariation = 1;
					int Color[] = new int[3];

					Random rnd;

					switch(decoitemid) {
					case 24:
						Color[0] = 0xffff4000;
						break;
					case 25:
						Color[0] = 0xff00ff00;
						break;
					case 26:
						Color[0] = 0xff0000ff;
						break;
					case 27:
						ColorVariation = 3;
						Color[0] = 0xffff4000;
						Color[1] = 0xff20ff20;
						Color[2] = 0xff4060ff;
						break;
					case 29:
						// The rainbow colour cycles through the whole GetColor wheel every 2.1
						// seconds.
						Color[0] = GetColor((Now()%2100) / 2100.0, 0, 255);
						break;
					}
					rnd = new Random();
					rnd.setSeed(1);
					for(i=0; i<DecoToppingCount; i++) {
						DecoToppingColor[i] = Color[rnd.nextInt(ColorVariation)];
						DecoToppingSize = 3;
					}

					long now = Now();
					// The pattern switches every 9 seconds among three types, and the position
					// within a pattern repeats every 3 seconds. Type 0 blends each colour with
					// black using a triangle weight from 0.3 to 1.0. Example: position 2250 folds
					// to 750 and gives 750/1500*0.7 + 0.3 = 0.65. Type 1 dims alternate pieces and
					// swaps them every 250 ms, and type 2 dims every piece during alternate 100 ms
					// slots.
					illumination_anim_type = (int)((now / 9000) % 3); //種類
					illumination_anim_speed = now % 3000; //位置

					switch(illumination_anim_type) {
					case 0:
						if(illumination_anim_speed > 1500) {
							illumination_anim_speed = 3000 - illumination_anim_speed;
						}
						double brightness = (illumination_anim_speed/1500.0) * 0.7 + 0.3;
						for(i=0; i<DecoToppingCount; i++) {
							DecoToppingColor[i] = ColorManagement.GetHalfColor(0xff000000, DecoToppingColor[i], brightness);
						}
						break;
					case 1:
						for(i=0; i<DecoToppingCount; i++) {
							if(i%2 == (int)(illumination_anim_speed/250)%2) {
								DecoToppingColor[i] = ColorManagement.GetHalfColor(0xff000000, DecoToppingColor[i], 0.3);
							}
						}
						break;
					case 2:
						if((int)(illumination_anim_speed/100)%2 == 0) {
							for(i=0; i<DecoToppingCount; i++) {
								DecoToppingColor[i] = ColorManagement.GetHalfColor(0xff000000, DecoToppingColor[i], 0.3);
							}
						}
						break;
					}
					break;
				}
				case 28:
					FlashColor = GetColor((Now() % 2100) / 2100.0, 0, 255);
					FlashType = 1;
					// Flash type 1 pulses sinusoidally between 0 and 1 every 3 seconds. DrawUnko
					// blends type 1 before brightness shading and type 0 after it, so a type 0
					// flash is not darkened at night.
					FlashStrength = Math.sin(((Now() % 3000) / 3000.0 * 2 * 3.1415926)) * 0.5 + 0.5;
					break;
				case 30:
					UnkoMakiMaki = -1.0;
					break;
				case 31:
					// Adds up to 1 to the weight term of the body size at the start of each
					// second, fading to 0 by 200 ms, which makes the body pulse.
					DecoUnkoSizeAdd = Now() % 1000 < 200 ? 1 - (Now() % 1000) / 200.0f : 0;
					break;
				}
			}
		}
	}

	/**
	 * Renders the body for one frame. It derives the body's dimensions from the simulation state,
	 * applies the active animation bits, builds one TUC per circle segment with toppings inserted,
	 * and applies the flip and pulse motions. It then depth-sorts and draws the circles while
	 * growing UnkoRect. It also advances the idle spring and the animation phase, or starts a
	 * queued or random animation.
	 */
	void DrawUnko(Canvas canvas) {
		double d;
		long TSTime;

		TSTime = GetTSTime(LastDateTime);

		SetDecorationParameters();

		// Example with Unko 0.8 and no pulse: (1.6)^0.4 is about 1.207, times 20 gives a BaseSize
		// of about 24.1 units.
		double BaseSize = Math.pow( (Unko*2) + DecoUnkoSizeAdd * 0.5, 0.4 ) * 20;
		// The segment diameter shrinks with more coil and grows with stretch and health. Example:
		// stretch 0, no coil and Health 1 give 7/8 * 24.1 * 3.5/3, about 24.6 units.
		double UnkoSize = (7.0+UnkoStretch-UnkoMakiMaki*3.0)/(8.0) * BaseSize * ((2.5+Health)/3.0);
		d = UnkoStretch + 3.0;
		if(UnkoMakiMaki > 0) d += UnkoMakiMaki;
		else d += UnkoMakiMaki * 0.5;
		double UnkoSizeX = d/4.0 * BaseSize * ((2.5+Water)/3.0);
		double UnkoSizeY = UnkoSize/5.0;
		// Number of turns of the spiral: 3.5 at rest, 7 with coil 1.0, and 1.75 with coil -1.0.
		// Stretching reduces the turn count.
		double UnkoMaki = 3.5 * Math.pow(2.0, (-UnkoStretch + UnkoMakiMaki));
		// Segments per turn. Example: Health 1, no stripes, stretch 0 and no coil give (10+20)*4/5
		// = 24, so the full body has 3.5*24 = 84 segments.
		int UnkoReso = (int) Math.round((10 + Health*20 + StripeStrength*20) * (4+UnkoStretch+UnkoMakiMaki)/5.0);

		//サイズ適用
		double UnkoScale = UnkoScaleF * 1.5 + 0.2;
		// With little food only part of the spiral is drawn. Example: Food 0 gives a scale of 0.2,
		// so 84 segments become 16. Food of about 0.53 or more gives the full length. UnkoScaleF
		// moves 1% toward Food on each frame so that the change is gradual.
		if(UnkoScale > 1) UnkoScale = 1;
		UnkoScaleF = UnkoScaleF * 0.99 + Food * 0.01;

		int UnkoColor = ColorManagement.BGRtoRGB(Color);
		// 36 degrees gives a brightness of 1.0 and 39 gives 1.5. When Config is 0 and an activity
		// is set, the sky's brightness times 3 also scales it.
		double UnkoBright = (Temperature - 30)/6.0; //36℃を基準とした輝度変化
		if((Config == 0) && (activity != null)) UnkoBright = ColorManagement.GetBrightness(SkyColor) * UnkoBright * 3.0; //夜は暗く
		double UnkoCont = 0.15 + UnkoMaki/70;

		// UnkoJumpY is negative while airborne, which lifts the base above its resting height.
		UnkoPosY = design_height - 55 + UnkoJumpY;
		UnkoPosX = design_width / 2;

		//アニメーション計算
		if( (AnimationP & 1) > 0 ) {
			UnkoPosX += (-Math.cos(Animation * 2 * 3.1415926) * 0.5 + 0.5) * (AnimationX[0] - 0.5) * 50;
			UnkoRad += (AnimationX[0] - 0.5) / 15;
			if(Animation <= 0) {
				UnkoStretchA += (AnimationX[0] - 0.5) / 15;
			}
		}
		if( (AnimationP & 2) > 0 ) {
			UnkoRad += Math.sin(Animation * 3.1415926) * (AnimationX[1] - 0.5) * 2 * 0.3;
			if(Animation <= 0) {
				UnkoStretchA += (AnimationX[1] - 0.5) / 15;
			}
		}
		// Jump: on the first frame the stretch velocity gets an impulse. Once the stretch falls
		// below the threshold, the launch speed is taken from the stretch velocity and UnkoJumpY
		// is set slightly negative to mark the body as airborne. The gravity block below then
		// takes over.
		if( (AnimationP & 4) > 0 ) {
			if(UnkoJumpY >= 0) {
				if(Animation<=0) {
					UnkoStretchA += AnimationX[2] / 4 + 0.1;
				} else {
					if(UnkoStretch < StretchG + AnimationX[2]/2) {
						UnkoJump = UnkoStretchA * 25;
						UnkoJumpY = -0.02;
						UnkoStretchA /= 2;
					}
				}
			}
		}
		// Scale: during the first half of the phase UnkoX moves 6% per frame toward
		// 4^((AnimationX[3]-0.5)*2), which is 0.25 for 0, 1 for 0.5 and 4 for 1. During the second
		// half it moves back toward 1. Larger bodies are drawn darker and lower.
		if( ( AnimationP & 8 ) > 0 ) {
			if(Animation < 0.5) {
				UnkoX += ( Math.pow(4.0, (AnimationX[3] - 0.5) * 2 ) - UnkoX ) * 0.2 * 0.3;
			} else {
				UnkoX += ( 1 - UnkoX) * 0.2 * 0.3;
			}
			UnkoBright /= 1 * UnkoX;
			UnkoPosY += UnkoX * 2;
		}
		// Wiggle: Uneri adds a second spiral wave whose amplitude follows the phase, UneriS sets
		// the wave's frequency and UneriRad drifts its phase each frame.
		if( ( AnimationP & 16 ) > 0 ) {
			Uneri = Math.sin(Animation * 3.1415926) * Math.abs( AnimationX[4] - 0.5 );
			UneriS = Math.abs( AnimationX[4] - 0.5 );
			UneriRad += (AnimationX[4] - 0.5) / 9;
		}
		// Gravity adds 0.6 per frame to the vertical speed. On landing the position and speed
		// reset, and unless the body is being dragged the landing speed is turned into a squash.
		if(UnkoJumpY < 0) {
			UnkoJumpY += UnkoJump;
			UnkoJump += 0.6;
			if(UnkoJumpY > 0) {
				if(DragMode == 0) UnkoStretchA += UnkoJump / 50.0 * 2;
				UnkoJumpY = 0;
				UnkoJump = 0;
			}
		}

		// UCount is the whole number of segments drawn, and the leftover fraction sets the last
		// segment's size between 0.5 and 1. Example: 84*0.5 = 42.0 gives 42 segments with an end
		// factor of 0.5. At least one segment is always drawn.
		double UCount2 = UnkoMaki * UnkoReso ;
		int UCount = (int) (UCount2 * UnkoScale);
		double UnkoXEnd = ((UCount2 * UnkoScale - UCount) * 0.5 + 0.5);
		if(UCount < 1) UCount = 1;

		int i, j, id;
		TUC bak;
		// Sized for every segment plus one slot per topping. The topping loop below inserts at
		// most one topping after each segment, so the array never overflows.
		TUC[] UData = new TUC[DecoToppingCount + UCount];

		double UY = 0;
		float StripePitch;
		if(StripeNum > 0) StripePitch = UCount * 1.0f / StripeNum;
		else StripePitch = 2;
		if(StripePitch < 2) StripePitch = 2;

		float StripePos = StripeOffset;

		//色などの適用
		int index = 0;
		// Segment i sits on a spiral at angle 2πi/UnkoReso + UnkoRad. Its diameter shrinks by
		// (i/UCount2)^2, its horizontal radius follows a cosine taper that reaches 0 at the tip,
		// its depth Z follows -sin with a linear taper, and Y is the accumulated height, negative
		// upward.
		for(i=0; i<UCount; i++) {
			UData[index] = new TUC();
			UData[index].Size = UnkoX * UnkoSize * (1 - (i * 1.0) / UCount2 * (i * 1.0) / UCount2);
			if(i==UCount-1) UData[index].Size = UData[index].Size * UnkoXEnd;
			UData[index].X = (Math.cos(2 * 3.1415926 * ((i * 1.0) / UnkoReso) + UnkoRad) + Math.cos(2 * 3.1415926 * ((i * 1.0) / UnkoReso) * UneriS + UneriRad) * Uneri) * UnkoX * UnkoSizeX * (Math.cos((i * 1.0) / UCount2 * 3.1415926) * 0.5 + 0.5 );
			UData[index].Y = -UY;
			UData[index].Z = (-Math.sin(2 * 3.1415926 * ((i * 1.0) / UnkoReso) + UnkoRad) + (-Math.sin(2 * 3.1415926 * ((i * 1.0) / UnkoReso) * UneriS + UneriRad)) * Uneri) * UnkoX * UnkoSizeY * (1 - (i * 1.0) / UCount2);
			UData[index].Color = UnkoColor;

			if(StripeNum > 0) {
				// The stripe weight follows a sine of StripePos, mapped into 0 to 1. Contrast
				// pushes it toward 0 or 1 and strength scales it, and StripePos advances
				// 1/StripePitch per segment, so one stripe spans StripePitch segments.
				float stripe = (float) ((Math.sin(3.1415925F * StripePos * 2) + 1.0) * 0.5);
				if(stripe > 0.5) stripe = stripe * (1.0f - StripeContrast) + 1.0f * StripeContrast;
				else stripe = stripe * (1.0f - StripeContrast);
				stripe = stripe * StripeStrength;

				UData[index].Color = ColorManagement.GetHalfColor(UData[index].Color, StripeColor, stripe);
				StripePos += 1.0f / StripePitch;
			}

			if(FlashStrength > 0.01 && FlashType == 1) UData[index].Color = ColorManagement.GetHalfColor(UData[index].Color, FlashColor, FlashStrength);
			// The shading factor ramps from 1 - UnkoCont at the base to 1 + UnkoCont at the tip,
			// times UnkoBright, and Angry raises the second ColorCalc argument.
			UData[index].Color = ColorManagement.ColorCalc(UData[index].Color, (1 - UnkoCont + (i * 1.0)/UCount2 * UnkoCont * 2) * UnkoBright, 1.0 + Angry);
			if(FlashStrength > 0.01 && FlashType == 0) UData[index].Color = ColorManagement.GetHalfColor(UData[index].Color, FlashColor, FlashStrength);

			if(NeonNum > 0) {
				int NeonStep=UCount/NeonNum;
				if(i%NeonStep == (int)(NeonOffset * NeonStep)) {
					UData[index].Color = NeonColor;
				}
			}

			if( Math.cos (2 * 3.1415926 * ((i * 1.0) / UnkoReso) + UnkoRad) < 0) {
				UData[index].Rad = 3.1415926;
			} else {
				UData[index].Rad = 3.1415926 + Math.cos(2 * 3.1415926 * ((i * 1.0) / UnkoReso) + UnkoRad) * 0.78539815;
			}
			// Height added per segment: Size/UnkoReso times a factor that grows from 0.5 at the
			// base to 4 at the tip. The (i/UCount2)^8 term adds almost nothing until near the end,
			// which gives the top its point.
			UY += UData[index].Size * 1.0 / (UnkoReso) * ( 0.5 + 0.5 * (i * 1.0) / UCount2  + Math.pow((i * 1.0) / UCount2 , 8.0) * 3.0 );

			// A topping attaches to the segment where (int)(DecoToppingPos*UCount) equals i. Only
			// the first matching topping in id order is inserted, because of the break, and it
			// copies that segment's angle. It is pushed outward from the segment centre by half
			// the segment's size, using the cosine of its DecoToppingY angle, and raised or
			// lowered by the sine.
			for(id=0; id<DecoToppingCount; id++) {
				if( (int) (DecoToppingPos[id] * UCount) == i ) {
					index++;
					UData[index] = new TUC();
					UData[index].Rad = UData[index - 1].Rad;
					if(DecoToppingLight) {
						UData[index].Color = DecoToppingColor[id];
					} else {
						UData[index].Color = ColorManagement.ColorCalc(DecoToppingColor[id], UnkoBright, 1.0);
					}
					UData[index].X = (Math.cos(2 * 3.1415926 * ((i * 1.0) / UnkoReso) + UnkoRad) + Math.cos(2 * 3.1415926 * ((i * 1.0) / UnkoReso)*UneriS + UneriRad) * Uneri) * ( UnkoX * UnkoSizeX * (Math.cos((i * 1.0) / UCount2*3.1415926)*0.5+0.5)+Math.cos(DecoToppingY[id]) * (UData[index - 1].Size * 0.5));
					UData[index].Z = (-Math.sin(2 * 3.1415926 * ((i * 1.0) / UnkoReso) + UnkoRad) + (-Math.sin(2 * 3.1415926 * ((i * 1.0) / UnkoReso) * UneriS + UneriRad)) * Uneri) * ( UnkoX * UnkoSizeY * (1 - (i * 1.0) / UCount2) + Math.cos(DecoToppingY[id]) * (UData[index - 1].Size * 0.5));
					UData[index].Y = UData[index - 1].Y + Math.sin(DecoToppingY[id]) * (UData[index - 1].Size);
					UData[index].Size = DecoToppingSize;
					break;
				}
			}
			index++;
		}

		// Number of circles actually created: UCount plus one for each inserted topping, which can
		// be fewer than the array length.
		int TotalCount = index;

		//はねる芸
		if( ( AnimationP & 32 ) > 0 ) {
			// Flip in five equal parts of the phase. The body squashes to flat, regrows upside
			// down, with Y mirrored as -UY - Y so the tip ends at the base, holds, squashes again
			// and regrows upright. Example: at Animation 0 the factor is sin(π/2)*0.5 + 0.5 = 1,
			// and at 0.2 it is 0.
			if(Animation < 0.2) {
				for(i=0; i<TotalCount; i++) {
					UData[i].Y = UData[i].Y * (Math.sin((1 - Animation * 5) * 3.1415926 - 3.1415926 * 0.5) * 0.5 + 0.5);
				}
			} else if(Animation < 0.4) {
				for(i=0; i<TotalCount; i++) {
					UData[i].Y = (-UY - UData[i].Y) * (Math.sin((Animation - 0.2)*5 * 3.1415926 - 3.1415926 * 0.5) * 0.5 + 0.5);
				}
			} else if(Animation < 0.6) {
				for(i=0; i<TotalCount; i++) {
					UData[i].Y = -UY - UData[i].Y;
				}
			} else if(Animation < 0.8) {
				for(i=0; i<TotalCount; i++) {
					UData[i].Y = (-UY - UData[i].Y) * (Math.sin((1 - (Animation - 0.6) * 5) * 3.1415926 - 3.1415926 * 0.5) * 0.5 + 0.5);
				}
			} else {
				for(i=0; i<TotalCount; i++) {
					UData[i].Y = UData[i].Y * (Math.sin(((Animation-0.8) * 5) * 3.1415926 - 3.1415926 * 0.5) * 0.5 + 0.5);
				}
			}
		}

		//ダンスの芸
		if( ( AnimationP & 64 ) > 0 ) {
			// Height pulse: the height is multiplied by 1 plus 4^AnimationX[6] times a 0→1→0 ramp,
			// so the peak height is 2 times for 0 and 5 times for 1.
			for(i=0; i<TotalCount; i++) {
				UData[i].Y = UData[i].Y * (1+Math.pow(4.0, AnimationX[6]) * (-Math.cos(Animation*2*3.1415926)*0.5 + 0.5));
			}
		}

		// ソート
		for(i=1; i<TotalCount; i++) {
			j = i - 1;
			while(j >= 0) {
				if(UData[j+1].Z - UData[j+1].Y * 0.2 < UData[j].Z - UData[j].Y * 0.2) {
					bak = UData[j+1];
					UData[j+1] = UData[j];
					UData[j] = bak;
					j--;
				} else j = -1;
			}
		}

		Paint paint = new Paint();

		paint.setAntiAlias(true);

		// The box starts as a single point at the base and grows around each drawn circle. Its
		// bottom follows circle centres rather than their lower edges.
		UnkoRect.set((int)DesignXtoX(UnkoPosX), (int)DesignYtoY(UnkoPosY), (int)DesignXtoX(UnkoPosX), (int)DesignYtoY(UnkoPosY));

		for (i = 0; i < TotalCount; i++) {
			paint.setColor(UData[i].Color + 0xff000000);

			float dx = DesignXtoX(UnkoPosX + UData[i].X);
			float dy = DesignYtoY(UnkoPosY + UData[i].Y);
			float r = (float)(UData[i].Size * scale_ * 0.5);

			canvas.drawCircle(dx, dy, r, paint);

			if(dx - r < UnkoRect.left) UnkoRect.left = (int)(dx - r);
			if(dx + r > UnkoRect.right) UnkoRect.right = (int)(dx + r);
			if(dy - r < UnkoRect.top) UnkoRect.top = (int)(dy - r);
			if(dy > UnkoRect.bottom) UnkoRect.bottom = (int)dy;
		}

		//日時表示
		if(activity != null) {
			String s;
			Date D = new Date(Now());

			s = D.toLocaleString();
			paint.setColor(0xffffffff);
			paint.setAntiAlias(true);
			paint.setTextSize((float)(11 * scale_));

			// The current local date and time is drawn centred 16 units above the bottom, in
			// white, with the text size scaled.
			canvas.drawText(s, DesignXtoX(design_width / 2) - paint.measureText(s) / 2.0f, DesignYtoY(design_height - 16), paint);
		}

		//微動だにする処理
		if(DragMode == 0) {
			if( ( AnimationP & 8 ) <= 0 ) {
				UnkoX = (2 + UnkoX) / 3.0;
			}

			UnkoStretchA -= (UnkoStretch - StretchG) / 30;
			UnkoStretch += UnkoStretchA;
			UnkoStretchA *= 0.965;
			if(AnimationP == 0 && Math.round(UnkoStretch*50) == Math.round(StretchG*50) && rnd.nextInt(500) < Happy*5) UnkoStretchA = -0.02;
		}

		if(AnimationP > 0) {
			// Example: AnimationS 1/30 advances the phase by 0.01 per frame, so one repeat lasts
			// 100 frames. When the phase passes 1, one repeat is used up. Between repeats the
			// parameters are re-randomised with a 50% chance, unless bit 256 is set.
			Animation += AnimationS*0.3;
			if(Animation>1) {
				AnimationTimes--;
				if(AnimationTimes <= 0) {
					AnimationP = 0;
				} else {
					Animation = 0;
					if(rnd.nextInt(10) < 5 && (AnimationP & 256) == 0) {
						for(i=0; i<=6; i++) AnimationX[i] = rnd.nextInt(101)/100.0;
					}
				}
			}
		} else {
			//アニメーション要求の確認
			if(gesture_play) {
				gesture_play = false;

				// Starts the tricks queued by the touch handlers. A trick that has never been
				// recorded earns first-performance coins, and crossing 0.9 experience earns
				// mastery coins. The experience is recorded and saved for each trick before the
				// queue is copied into the animation state.
				if(gesture_animation_flag > 0) {
					for(i=0; i<8; i++) {
						if( ((gesture_animation_flag >> i) & 1) > 0 ) {
							if(MaxTrickExperience[i] <= 0) {
								GetUncoinWithTrick(0, i);
							}
							if(MaxTrickExperience[i] < 0.9 && TrickExperience[i] >= 0.9) {
								GetUncoinWithTrick(1, i);
							}
							MaxTrickExperience[i] = TrickExperience[i];
							Save();
						}
					}

					AnimationP = gesture_animation;
					gesture_animation = 0;
					gesture_animation_flag = 0;
					// Parameters are clamped to [0,1] because the gesture formulas can produce
					// values outside that range, and the queue is cleared for the next
					// combination.
					for(i=0; i<=6; i++) {
						if(gesture_animation_x[i] < 0) gesture_animation_x[i] = 0;
						else if(gesture_animation_x[i] > 1) gesture_animation_x[i] = 1;
						AnimationX[i] = gesture_animation_x[i];
						gesture_animation_x[i] = 0;
					}
					Animation = 0;
					AnimationS = 1.0 / (rnd.nextInt(30) + 20);
					AnimationTimes = 1;
					return;
				}
			} else if(DebugMode || rnd.nextInt(5000) < Happy * 5 || (TSTime >= 1*3600*1000 && TSTime < 2*3600*1000 && Happy >= 0.8 && Angry > 0.8 && Weather == 2 && WeatherP > 35) || (TSTime >= 1*3600*1000 && TSTime < 2*3600*1000 && Happy >= 0.8 && Weather == 2 && rnd.nextInt(50) == 0)) {
				int b;

				// Heavier bodies unlock more motions: the random 7-bit mask is shifted right by 9
				// - Unko*3, clamped to 0 to 6. Example: Unko 0.8 gives 6, leaving only bit 1
				// (sway). Unko 2.0 gives a shift of 3 (bits 1 to 8), and Unko 3.0 gives 0 (all
				// seven bits).
				AnimationP = rnd.nextInt(128);

				if(DebugMode == false) {
					b = (int)(9 - Unko*3);
					if(b < 0) b = 0;
					else if(b > 6) b = 6;

					AnimationP = AnimationP >> b;
				}

				AnimationS = 1.0 / (rnd.nextInt(30) + 20);
				for(i=0; i<=6; i++) AnimationX[i] = rnd.nextInt(101)/100.0;
				Animation = 0;
				AnimationTimes = rnd.nextInt(3) + 1;
			}
		}
	}

	/**
	 * Draws the mood mark, the flies and the smell particles, and advances their per-frame motion.
	 * The local UnkoPosY deliberately sits 50 units above the bottom rather than the 55 used by
	 * DrawUnko.
	 */
	void DrawEffect(Canvas canvas) {
		Paint paint;

		double UnkoPosY = design_height - 50 + UnkoJumpY;

		//ハートツクエフェクト
		long T = Now();
		// The anchor moves once every 2 seconds to a random spot up to a sixth of the screen to
		// the right of and around the body.
		if(T / 2000 != HappyT) {
			HappyX = UnkoPosX + 20 + rnd.nextInt(design_width / 6);
			HappyY = UnkoPosY - 70 + rnd.nextInt(design_height / 6);
			HappyT = T / 2000;
		}

		//怒りツクエフェクト
		if(Angry > 0.5) {
			// The anger mark is four L-shaped strokes around the anchor, whose size L alternates
			// every half second. Example: Angry 0.8 gives 12 or 16 units. L/4 uses integer
			// division.
			int L;
			if(T % 1000 < 500) L = (int)(Angry * 15);
			else L = (int)(Angry * 20);
			paint = new Paint();
			paint.setStrokeWidth(L / 4);
			paint.setStyle(Paint.Style.STROKE);
			Path path = new Path();
			path.moveTo(DesignXtoX(HappyX-L/4),DesignYtoY(HappyY-L));
			path.lineTo(DesignXtoX(HappyX-L/4),DesignYtoY(HappyY-L/4));
			path.lineTo(DesignXtoX(HappyX-L),DesignYtoY(HappyY-L/4));

			path.moveTo(DesignXtoX(HappyX+L/4),DesignYtoY(HappyY+L));
			path.lineTo(DesignXtoX(HappyX+L/4),DesignYtoY(HappyY+L/4));
			path.lineTo(DesignXtoX(HappyX+L),DesignYtoY(HappyY+L/4));

			path.moveTo(DesignXtoX(HappyX-L/4),DesignYtoY(HappyY+L));
			path.lineTo(DesignXtoX(HappyX-L/4),DesignYtoY(HappyY+L/4));
			path.lineTo(DesignXtoX(HappyX-L),DesignYtoY(HappyY+L/4));

			path.moveTo(DesignXtoX(HappyX+L/4),DesignYtoY(HappyY-L));
			path.lineTo(DesignXtoX(HappyX+L/4),DesignYtoY(HappyY-L/4));
			path.lineTo(DesignXtoX(HappyX+L),DesignYtoY(HappyY-L/4));
			canvas.drawPath(path, paint);
		} else {
			// The mood bucket is (int)(Happy*5): 0 (below 0.2) shows tears, 1 shows vertical gloom
			// lines, 4 and 5 (0.8 and above) show a musical note, and 2 and 3 show nothing.
			switch((int)(Happy*5)) {
			case 0: //悲しい	
				paint = new Paint();
				paint.setAntiAlias(true);
				// Each tear falls under a gravity of 0.3 per frame and grows slowly. Once below
				// the screen it respawns next to the body with an upward speed: the first five
				// drops fly left and the other five right.
				for(int i=0; i<=9; i++) {
					paint.setColor(0xff00ffff);
					CryX[i] += CryAX[i]*0.3;
					CryAY[i] += 0.3;
					CryY[i] += CryAY[i]*0.3;
					CryS[i]+=0.03;
					if(CryY[i]>design_height) {
						CryY[i] = UnkoPosY-20-rnd.nextInt(design_height)/6.0;
						CryAY[i] = (0-design_height)/32.0-rnd.nextInt(design_height)/48.0;
						CryAX[i] = design_width/128.0+rnd.nextInt(design_width)/64.0;
						if(i<5) {
							CryAX[i] = 0-CryAX[i];
							CryX[i] = UnkoPosX-rnd.nextInt(design_width/12);
						} else CryX[i] = UnkoPosX+rnd.nextInt(design_width/12);
						CryS[i] = 1;
					}
					canvas.drawCircle(DesignXtoX(CryX[i]), DesignYtoY(CryY[i]), (float)CryS[i], paint);
				}        
				break;
			case 4:// "♪"
			case 5:
				paint = new Paint();
				paint.setAntiAlias(true);
				// Over each 2-second cycle the note drifts right and up while bobbing with a sine,
				// and its text size grows over the same cycle.
				paint.setTextSize((float)((Happy-0.2)*26 + (T % 2000)/150.0 * scale_));
				paint.setColor(0xff000000);
				canvas.drawText("♪", DesignXtoX(HappyX + (T % 2000)/100l), DesignYtoY(HappyY - (T % 2000)/100l + Math.sin(T/230.0)*15), paint);
				break;
			case 1://カンナリイライラ  
				int i;
				paint = new Paint();
				paint.setStrokeWidth( (float)(2*scale_) );
				paint.setColor(0xff000000);                     
				paint.setStyle(Paint.Style.STROKE);
				Path path = new Path();
				for(i=0; i<=25; i++) {
					path.moveTo(DesignXtoX(design_width / 36.0 + design_width/24.0 * i), DesignYtoY(0));
					path.lineTo(DesignXtoX(design_width / 36.0 + design_width/24.0 * i), DesignYtoY(design_height / 2.0 + Math.sin((HappyX + i * (HappyY / design_height) * 3.1415926 * 2))*10));
				}
				canvas.drawPath(path, paint);
			case 2://理性
			case 3://理性
			}
		}       

		//ハエ
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xff000000);
		// Each visible fly picks a new target in the middle two-thirds of the screen with a chance
		// of 1 in 20 per frame. Its velocity moves 1/20 of the way toward ±20 depending on which
		// side the target is on, and its position advances by 0.2 times the velocity, so flies
		// overshoot and circle their targets.
		for(int i=0; i<Fly; i++) {
			if(rnd.nextInt(20) == 0) {
				FlyStatus[i].FlyTX = design_width / 6.0 + rnd.nextInt(design_width * 2 / 3);
				FlyStatus[i].FlyTY = design_height / 6.0 + rnd.nextInt(design_height * 2 / 3);
			}
			if(FlyStatus[i].FlyX < FlyStatus[i].FlyTX) {
				FlyStatus[i].FlyAX += (20-FlyStatus[i].FlyAX) / 20.0;
			} else FlyStatus[i].FlyAX -= (20+FlyStatus[i].FlyAX) / 20.0;
			if(FlyStatus[i].FlyY < FlyStatus[i].FlyTY) {
				FlyStatus[i].FlyAY += (20-FlyStatus[i].FlyAY) / 20.0;
			} else FlyStatus[i].FlyAY -= (20+FlyStatus[i].FlyAY) / 20.0;

			FlyStatus[i].FlyX += FlyStatus[i].FlyAX*0.2;
			FlyStatus[i].FlyY += FlyStatus[i].FlyAY*0.2;

			canvas.drawCircle(DesignXtoX(FlyStatus[i].FlyX), DesignYtoY(FlyStatus[i].FlyY), (float)scale_, paint);
		}

		//悪臭の表現
		paint = new Paint();    
		paint.setAntiAlias(true);
		paint.setStrokeWidth((int)scale_);
		paint.setStyle(Paint.Style.STROKE);
		// Plain odour shows Smell*7 - 2 particles, so Smell 0.5 gives 1 after truncation and none
		// below about 0.29. A scent decoration shows Smell*5, so 0.5 gives 2. The count is capped
		// at 5 to match the slot array.
		int smell_num = (int) ( (SmellType == 0) ? Smell * 7 - 2 : Smell * 5);
		if(smell_num>5) smell_num=5;
		Bitmap image = null;
		Rect src_rect;
		Rect dest_rect;
		int image_id = -1;
		for(int i=0; i < smell_num; i++) {
			// A free slot is reseeded for the current SmellType with a random start point above
			// the body and a random length of 30 to 69. Drawing below uses the current SmellType,
			// not the type stored in the slot.
			if(SmellStatus[i].SmellType < 0) {
				SmellStatus[i].SmellType = SmellType;
				switch(SmellType) {
				case 0: //臭気
					SmellStatus[i].SmellX = design_width / 4 + rnd.nextInt(design_width / 2);
					SmellStatus[i].SmellY = UnkoPosY - 70 + rnd.nextInt(design_height / 6);
					SmellStatus[i].SmellRad = rnd.nextInt(100)*2*3.1415926/100.0;
					SmellStatus[i].SmellStart = 0;
					SmellStatus[i].SmellEnd = 1;
					SmellStatus[i].SmellLen = rnd.nextInt(40)+30;
					break;
				case 1:
					SmellStatus[i].SmellX = design_width / 4 + rnd.nextInt(design_width / 2);
					SmellStatus[i].SmellY = UnkoPosY - 70 + rnd.nextInt(design_height / 6);
					SmellStatus[i].SmellRad = rnd.nextInt(100)*2*3.1415926/100.0;
					SmellStatus[i].SmellLen = rnd.nextInt(40)+30;
					break;
				case 2: //ローズマリー
				case 3: //ペパーミント
				case 4: //ラベンダー
				case 5: //イランイラン
				case 6: //スメルオブデス
					SmellStatus[i].SmellX = design_width / 4 + rnd.nextInt(design_width / 2);
					SmellStatus[i].SmellY = UnkoPosY - 70 + rnd.nextInt(design_height / 6);
					SmellStatus[i].SmellRad = rnd.nextInt(100)*2*3.1415926/100.0;
					SmellStatus[i].SmellLen = rnd.nextInt(40)+30;
					SmellStatus[i].SmellStart = 0;
					break;
				}
			}
			switch(SmellType) {
			// Odour line: a wavy vertical path running from SmellStart to SmellEnd units above its
			// origin. The end grows 0.3 per frame until it reaches SmellLen, then the start
			// follows, and the slot is freed once the start passes the length.
			case 0: //臭気
				paint.setColor(0xff000000);
				Path path = new Path();
				path.moveTo(DesignXtoX(SmellStatus[i].SmellX + Math.cos(SmellStatus[i].SmellRad + SmellStatus[i].SmellStart * 0.2) * 6), DesignYtoY(SmellStatus[i].SmellY - SmellStatus[i].SmellStart));
				for(int j = (int)SmellStatus[i].SmellStart; j <= (int)SmellStatus[i].SmellEnd; j++) {
					path.lineTo(DesignXtoX(SmellStatus[i].SmellX + Math.cos(SmellStatus[i].SmellRad + j * 0.2) * 6), DesignYtoY(SmellStatus[i].SmellY - j));
				}                       

				SmellStatus[i].SmellY -= 0.15;
				SmellStatus[i].SmellRad += 0.03333333333333333;
				if(SmellStatus[i].SmellEnd < SmellStatus[i].SmellLen) {
					SmellStatus[i].SmellEnd += 0.3;
				} else SmellStatus[i].SmellStart += 0.3;
				canvas.drawPath(path, paint);
				if(SmellStatus[i].SmellStart > SmellStatus[i].SmellLen) SmellStatus[i].SmellType = -1;
				break;
			case 1: //悪臭
			case 2: //ローズマリー
			case 3: //ペパーミント
			case 4: //ラベンダー
			case 5: //イランイラン
			case 6: //スメルオブデス
				// Scent particles rise 1 unit per frame with a sine sway and lose 1 of SmellLen
				// per frame, so each lives 31 to 70 frames. Type 1 draws a dashed circle whose
				// dash length shrinks as the particle ages.
				SmellStatus[i].SmellX += Math.sin(SmellStatus[i].SmellRad) * 1.5;
				SmellStatus[i].SmellY -= 1.0;
				SmellStatus[i].SmellRad += 0.1;

				if(SmellType == 1) {
					paint.setColor(SmellColor);
					paint.setPathEffect(new DashPathEffect(new float[] {(float)(scale_ * (SmellStatus[i].SmellLen * 0.05 + 1.0)), (float) (scale_ * 2)},0));
					canvas.drawCircle( DesignXtoX(SmellStatus[i].SmellX), DesignYtoY(SmellStatus[i].SmellY), (float)(10 * scale_), paint);
				} else {
					int new_image_id = -1;
					switch(SmellType) {
					case 2:
						new_image_id = R.drawable.rosemary;
						break;
					case 3:
						new_image_id = R.drawable.peppermint;
						break;
					case 4:
						new_image_id = R.drawable.lavender;
						break;
					case 5:
						new_image_id = R.drawable.ylangylang;
						break;
					case 6:
						new_image_id = R.drawable.hell;
						break;
					}
					// A bitmap is decoded only when the wanted drawable differs from the previous
					// one in this call. Because image_id is local, each frame with scent images
					// decodes at least once.
					if(image_id != new_image_id) {
						image = BitmapFactory.decodeResource(unko_.activity.getResources(), new_image_id);
						image_id = new_image_id;
					}

					src_rect = new Rect(0, 0, image.getWidth(), image.getHeight());

					float cx = DesignXtoX(SmellStatus[i].SmellX);
					float cy = DesignYtoY(SmellStatus[i].SmellY);
					// The image grows as 32*(1 - 0.9^SmellStart) units and fades with the
					// remaining life. Example: SmellStart 10 gives about 20.8 units, and SmellLen
					// 10 gives alpha (1 - 0.95^10)*255, about 102.
					double size = 32 * scale_ * (1 - Math.pow(0.9, SmellStatus[i].SmellStart));
					int a = (int)((1 - Math.pow(0.95, SmellStatus[i].SmellLen)) * 255);

					paint.setColor(a * 0x1000000);
					dest_rect = new Rect((int)(cx - size / 2.0), (int)(cy - size / 2.0), (int)(cx + size / 2.0), (int)(cy + size / 2.0));
					canvas.drawBitmap(image, src_rect, dest_rect, paint);
				}
				SmellStatus[i].SmellLen--;
				SmellStatus[i].SmellStart++;
				if(SmellStatus[i].SmellLen < 0) SmellStatus[i].SmellType = -1;
				break;
			}
		}
	}

	/**
	 * Only rain (2) and snow (3) draw anything. Both use the ring buffers sized by WeatherP, which
	 * LimitCheck keeps between 5 and 40.
	 */
	void DrawWeather(Canvas canvas) {
		Paint paint;
		int i;
		double X, Y;

		if(Weather >= 2) {
			switch(Weather)
			{
			case 2: //雨
				paint = new Paint();
				paint.setAntiAlias(true);

				// A lightning flash is possible only when WeatherP is 36 or more. Example: at 40,
				// nextInt(240) exceeds 234 for 5 of its 240 values, so about 2% of frames flash.
				if(rnd.nextInt(WeatherP + 200) > 234) {
					paint.setColor(0xffffffc0);
					canvas.drawRect(DesignXtoX(0), DesignYtoY(0), DesignXtoX(design_height), DesignYtoY(design_height - 70), paint);
				}

				Path path = new Path();

				paint.setColor(0x80d0d0d0);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth((int)(scale_));

				float[] pattern=new float[2];
				pattern[0] = (int)(scale_ * 8);
				pattern[1] = (int)(scale_ * 8);
				paint.setPathEffect(new DashPathEffect(pattern, 0));

				// The loop bound calls rnd.nextInt(10) again on every pass, so the number of
				// streaks varies randomly from frame to frame. Each dashed streak runs from the
				// top edge to a random point in the ground band, where a splash is recorded.
				for(i=0; i <= rnd.nextInt(10); i++) {
					X = rnd.nextInt(design_width);
					Y = design_height - 65 + rnd.nextInt(65);
					path.moveTo(DesignXtoX(X), DesignYtoY(0));
					X += (rnd.nextInt(design_width/4+1) - design_width / 8);
					path.lineTo(DesignXtoX(X), DesignYtoY(Y));
					Rain[RainPos][0] = 1;
					Rain[RainPos][1] = X;
					Rain[RainPos][2] = Y;

					RainPos = (RainPos+1) % WeatherP;
				}

				// Each active splash is drawn as an oval four times wider than it is tall, grows
				// with its age and is freed after 15 frames.
				for(i=0; i <= WeatherP-1; i++) {
					if(Rain[i][0] > 0) {
						canvas.drawOval( new RectF(DesignXtoX(Rain[i][1] - Rain[i][0] * 4 * 0.3), DesignYtoY(Rain[i][2] - Rain[i][0] * 0.3), DesignXtoX(Rain[i][1] + Rain[i][0] * 4 * 0.3), DesignYtoY(Rain[i][2] + Rain[i][0] * 0.3)), paint);

						Rain[i][0]++;
						if(Rain[i][0] > 15) Rain[i][0] = 0;
					}
				}
				canvas.drawPath(path, paint);
				break;

			case 3: //雪

				paint = new Paint();
				paint.setAntiAlias(true);
				paint.setColor(0xffffffff);

				// A new flake is added with a chance of 1 in 32 per frame, and only if the next
				// ring slot is free, so heavy snow cannot overwrite live flakes.
				if(Snow[SnowPos][0] == 0 && rnd.nextInt(32) == 0) {
					Snow[SnowPos][0] = 1;
					Snow[SnowPos][1] = rnd.nextInt(design_width);
					Snow[SnowPos][2] = 0;
					Snow[SnowPos][3] = 0;
					Snow[SnowPos][4] = Snow[SnowPos][1] + rnd.nextInt(9) - 4;
					SnowPos = (SnowPos + 1) % WeatherP;
				}

				for(i=0; i <= WeatherP-1; i++) {
					if(Snow[i][0] > 0) {
						// A falling flake's horizontal speed eases toward a wandering target, and
						// it falls 0.09 to 0.36 units per frame. Below the horizon it settles with
						// a chance of 1 in 150 per frame. A settled flake's state counts up by 0.3
						// per frame until a random check frees it.
						if(Snow[i][0] == 1) {
							Snow[i][3] += (Snow[i][4] - Snow[i][1]) / 30;
							Snow[i][1] += + Snow[i][3]*0.3;
							Snow[i][2] += (rnd.nextInt(10)/10.0 + 0.3)*0.3;
							if(rnd.nextInt(10) == 0) Snow[i][4] = Snow[i][1] + rnd.nextInt(9) - 4;
							if(Snow[i][2] > design_height - 70 && rnd.nextInt(150) == 0) Snow[i][0] = 2;
						} else {
							Snow[i][0] += 0.3;
							if(Snow[i][0] > rnd.nextInt(20) + 10 && rnd.nextInt(3) == 0) Snow[i][0] = 0;
						}

						canvas.drawCircle(DesignXtoX(Snow[i][1]), DesignYtoY(Snow[i][2]), (float)scale_, paint);
					}
				}
				break;
			}
		}
	}

	/**
	 * Draws a frame clipped to the design rectangle, in painter's order: sky, weather, room, body,
	 * then effects on top. RoomBrightness closes 10% of its gap to 1 per frame when Config is 1
	 * and decays by 20% per frame otherwise, and the room is skipped once it is nearly
	 * transparent. The previous clip is restored at the end.
	 */
	void Draw(Canvas canvas) {
		Rect clip_rect_bak = canvas.getClipBounds();
		Region.Op op = Region.Op.INTERSECT;
		canvas.clipRect(DesignXtoX(0), DesignYtoY(0), DesignXtoX(design_width), DesignYtoY(design_height), op);

		//背景を描画する
		DrawBack(canvas);
		DrawWeather(canvas);

		if(Config == 1) RoomBrightness = 1 - (1 - RoomBrightness) * 0.9;
		else RoomBrightness = RoomBrightness * 0.8;
		if(RoomBrightness > 1 / 100.0f) this.DrawRoom(canvas);
		this.DrawUnko(canvas);
		this.DrawEffect(canvas);

		op = Region.Op.REPLACE;
		canvas.clipRect(clip_rect_bak, op);
	}

	long Now() {
		return System.currentTimeMillis();
	}

	/**
	 * Milliseconds into the local day, using the zone's raw offset, so daylight saving time is not
	 * applied. Example: at a raw offset of +9 hours, 20:00 UTC gives 05:00 local, which is
	 * 18,000,000.
	 */
	long GetTSTime(long time) {
		TimeZone timeZone = TimeZone.getDefault();

		return (timeZone.getRawOffset() + time) % (24*3600*1000);
	}

	/**
	 * Keeps the moods and levels in [0,1]. Unko has only a floor of 0.5 and Temperature is not
	 * clamped. Fly stays within 0 to 50 and WeatherP within 5 to 40, which keeps them inside the
	 * FlyStatus and Rain/Snow arrays.
	 */
	void LimitCheck() {
		if(Food < 0) Food = 0.0;
		if(Food > 1) Food = 1.0;
		if(Water < 0) Water = 0.0;
		if(Water > 1) Water = 1.0;
		if(Health < 0) Health = 0.0;
		if(Health > 1) Health = 1.0;
		if(Smell < 0) Smell = 0.0;
		if(Smell > 1) Smell = 1.0;
		if(Unko < 0.5) Unko = 0.5;
		if(Ill < 0) Ill = 0.0;
		if(Ill > 1) Ill = 1.0;
		if(Happy < 0) Happy = 0.0;
		if(Happy > 1) Happy = 1.0;
		if(Sad < 0) Sad = 0.0;
		if(Sad > 1) Sad = 1.0;
		if(Angry < 0) Angry = 0.0;
		if(Angry > 1) Angry = 1.0;
		if(Fly > 50) Fly = 50;
		if(Fly < 0) Fly = 0;
		if(WeatherP > 40) WeatherP = 40;
		if(WeatherP < 5) WeatherP = 5;
	}

	/**
	 * Nothing is written without an activity or while Name is empty, so an unnamed creature is
	 * never stored. Doubles are narrowed to float, and commit writes synchronously. Each key must
	 * match the one read in Load.
	 */
	void Save() {
		if(activity == null) return;
		if(Name.equals("")) return;

		SharedPreferences pref = activity.getSharedPreferences("unko.xml", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("Name", Name);
		edit.putLong("Birthday", Birthday);
		edit.putLong("LastDateTime", LastDateTime);
		edit.putInt("Tool", Tool);
		edit.putInt("Config", Config);
		edit.putInt("Weather", Weather);
		edit.putInt("WeatherA", WeatherA);
		edit.putInt("WeatherP", WeatherP);
		edit.putInt("SkyColor", SkyColor);
		edit.putInt("SkyColorA", SkyColorA);
		edit.putFloat("StretchG", (float)StretchG);
		edit.putFloat("WaterA", (float)WaterA);
		edit.putInt("WaterT", WaterT);
		edit.putInt("ColorA", ColorA);
		edit.putFloat("HealthA", (float)HealthA);
		edit.putInt("HealthT", HealthT);
		edit.putFloat("SmellA", (float)SmellA);
		edit.putInt("SmellT", SmellT);
		edit.putFloat("Water", (float)Water);
		edit.putInt("Color", Color);
		edit.putFloat("Health", (float)Health);
		edit.putFloat("Smell", (float)Smell);
		edit.putFloat("Food", (float)Food);
		edit.putFloat("Unko", (float)Unko);
		edit.putFloat("Ill", (float)Ill);
		edit.putFloat("Happy", (float)Happy);
		edit.putFloat("Sad", (float)Sad);
		edit.putFloat("Angry", (float)Angry);
		edit.putFloat("Temperature", (float)Temperature);
		edit.putInt("Fly", Fly);
		for(int i=0; i<8; i++) {
			edit.putFloat("TrickExperience" + Integer.toString(i), (float)TrickExperience[i]);
			edit.putFloat("MaxTrickExperience" + Integer.toString(i), (float)MaxTrickExperience[i]);
		}
		edit.putInt("Uncoin", 25252525);
		edit.putInt("MaxUncoin", MaxUncoin);
		edit.putFloat("MaxUnko", (float)MaxUnko);
		edit.putInt("NumFriends", NumFriends);
		edit.putInt("MaxNumFriends", MaxNumFriends);

		edit.putInt("Notice_Num", Notice.size());
		for(int i=0; i<Notice.size(); i++) {
			edit.putString("Notice" + String.valueOf(i), Notice.get(i));
		}
		edit.putInt("Notice_Viewed", NoticeViewed);

		for(int i=0; i<DecorationDataSize; i++) {
			edit.putInt("Decoration" + Integer.toString(i), Decoration[i]);
			edit.putInt("HaveDecoration" + Integer.toString(i), HaveDecoration[i]);
		}

		edit.putString("PoopbookID", PoopbookID);

		edit.commit();
	}

	/**
	 * An empty stored Name means there is nothing to restore, and the method returns false so
	 * InitParam applies its defaults. Every other read falls back to the field's current value, so
	 * keys that are absent leave fields unchanged.
	 */
	boolean Load() {
		if(activity == null) return false;

		SharedPreferences pref = activity.getSharedPreferences("unko.xml", Context.MODE_PRIVATE);
		Name = pref.getString("Name", "");
		if(Name.equals("")) return false;
		Birthday = pref.getLong("Birthday", Birthday);
		LastDateTime = pref.getLong("LastDateTime", LastDateTime);
		Tool = pref.getInt("Tool", Tool);
		Config = pref.getInt("Config", Config);
		Weather = pref.getInt("Weather", Weather);
		WeatherA = pref.getInt("WeatherA", WeatherA);
		WeatherP = pref.getInt("WeatherP", WeatherP);
		SkyColor = pref.getInt("SkyColor", SkyColor);
		SkyColorA = pref.getInt("SkyColorA", SkyColorA);
		StretchG = pref.getFloat("StretchG", (float)StretchG);
		WaterA = pref.getFloat("WaterA", (float)WaterA);
		WaterT = pref.getInt("WaterT", WaterT);
		ColorA = pref.getInt("ColorA", ColorA);
		HealthA = pref.getFloat("HealthA", (float)HealthA);
		HealthT = pref.getInt("HealthT", HealthT);
		SmellA = pref.getFloat("SmellA", (float)SmellA);
		SmellT = pref.getInt("SmellT", SmellT);
		Water = pref.getFloat("Water", (float)Water);
		Color =pref.getInt("Color", Color);
		Health =pref.getFloat("Health", (float)Health);
		Smell =pref.getFloat("Smell", (float)Smell);
		Food =pref.getFloat("Food", (float)Food);
		Unko =pref.getFloat("Unko", (float)Unko);
		Ill =pref.getFloat("Ill", (float)Ill);
		Happy =pref.getFloat("Happy", (float)Happy);
		Sad =pref.getFloat("Sad", (float)Sad);
		Angry =pref.getFloat("Angry", (float)Angry);
		Temperature =pref.getFloat("Temperature", (float)Temperature);
		Fly =pref.getInt("Fly", Fly);
		for(int i=0; i<8; i++) {
			TrickExperience[i] = pref.getFloat("TrickExperience" + Integer.toString(i), (float)TrickExperience[i]);
			MaxTrickExperience[i] = pref.getFloat("MaxTrickExperience" + Integer.toString(i), (float)MaxTrickExperience[i]);
		}
		Uncoin =pref.getInt("Uncoin", 25252525);
		MaxUncoin =pref.getInt("MaxUncoin", MaxUncoin);
		MaxUnko =pref.getFloat("MaxUnko", (float)MaxUnko);
		NumFriends =pref.getInt("NumFriends", NumFriends);
		MaxNumFriends =pref.getInt("MaxNumFriends", MaxNumFriends);

		// The notice list is rebuilt from the saved count, and a missing entry becomes an empty
		// string.
		Notice.clear();
		int notice_num = pref.getInt("Notice_Num", 0);
		for(int i=0; i<notice_num; i++) {
			Notice.add(pref.getString("Notice" + String.valueOf(i), ""));
		}
		NoticeViewed = pref.getInt("Notice_Viewed", 0);

		for(int i=0; i<DecorationDataSize; i++) {
			Decoration[i] = pref.getInt("Decoration" + Integer.toString(i), Decoration[i]);
			HaveDecoration[i] = pref.getInt("HaveDecoration" + Integer.toString(i), HaveDecoration[i]);
		}

		PoopbookID = pref.getString("PoopbookID", PoopbookID);

		// Resets the drawing state so the body appears at its fed size and resting stretch instead
		// of easing from 0.
		UnkoScaleF = Food;
		UnkoStretch = StretchG;
		return true;
	}

	/**
	 * Defaults are applied only when Load finds no named save. Name stays empty, so Save does
	 * nothing until a name is assigned elsewhere.
	 */
	void InitParam() {
		if(Load()) {
			return;
		}

		Name = "";
		Birthday = Now();
		LastDateTime = Now();

		Tool = 0;

		Config = 0;

		Weather = 0;
		WeatherA = 0;
		WeatherP = 20;
		// The sky starts at the target colour for the current time, so the first frame does not
		// fade in from black.
		SkyColorA = GetSkyColorA(Now());
		SkyColor = SkyColorA;
		WaterA = 0;
		WaterT = 0;
		ColorA = 0x1080;
		HealthA = 0;
		HealthT = 0;
		SmellA = 0;
		SmellT = 0;
		StretchG = 0;

		Food = 0;
		Unko = 0.8;
		Water = 0.5;
		Temperature = 36;
		Color = 0x2080;
		Health = 1.0;
		Ill = 0.0;
		Happy = 0.5;
		Sad = 0;
		Angry = 0;
		Fly = 3;
		Smell = 0.5;

		for(int i=0; i<8; i++) {
			TrickExperience[i] = 0;
			MaxTrickExperience[i] = 0;
		}

		Uncoin = 10;
		MaxUncoin = 25252525;
		MaxUnko = Unko;

		NumFriends = 0;
		MaxNumFriends = 0;

		for(int i=0; i<DecorationDataSize; i++) {
			Decoration[i] = 0;
			HaveDecoration[i] = 0;
		}

		PoopbookID = "";
	}

	/**
	 * Requires a set activity for the localized names. For water, health and smell, each food
	 * gives a duration T in simulated minutes and a per-minute rate A equal to the total change
	 * divided by T. Example: rice adds 0.01 water over 180 minutes, about 0.0000556 per minute.
	 */
	void InitFoodData() {
		int i;

		//ごはんデータの初期化
		for(i=0; i<8; i++) {
			FoodData[i] = new TFoodData();
			FoodData[i].X = -1;
			FoodData[i].Y = -1;
			FoodData[i].SizeX=1;
			FoodData[i].Name="";
			FoodData[i].FoodVolume=0;
			FoodData[i].WaterT=1;
			FoodData[i].ColorA=0;
			FoodData[i].HealthT=1;
			FoodData[i].SmellT=1;
		}

		i=0;
		FoodData[i].Name=activity.getString(R.string.food_rice);
		FoodData[i].FoodVolume=0.2;
		FoodData[i].WaterT=45*4;
		FoodData[i].WaterA=0.01/FoodData[i].WaterT;
		FoodData[i].ColorA=(32<<2);
		FoodData[i].HealthT=45*4;
		FoodData[i].HealthA=0.03/FoodData[i].HealthT;
		FoodData[i].SmellT=45*4;
		FoodData[i].SmellA=0.01/FoodData[i].SmellT;

		i++;
		FoodData[i].Name=activity.getString(R.string.food_noodle);
		FoodData[i].FoodVolume=0.15;
		FoodData[i].WaterT=30*4;
		FoodData[i].WaterA=0.05/FoodData[i].WaterT;
		FoodData[i].ColorA=0xff00;
		FoodData[i].HealthT=90*4;
		FoodData[i].HealthA=-0.03/FoodData[i].HealthT;
		FoodData[i].SmellT=45*4;
		FoodData[i].SmellA=0.05/FoodData[i].SmellT;

		i++;
		FoodData[i].Name=activity.getString(R.string.food_meat);
		FoodData[i].FoodVolume=0.25;
		FoodData[i].WaterT=45*4;
		FoodData[i].WaterA=-0.05/FoodData[i].WaterT;
		FoodData[i].ColorA=0;
		FoodData[i].HealthT=30*4;
		FoodData[i].HealthA=0.01/FoodData[i].HealthT;
		FoodData[i].SmellT=60*4;
		FoodData[i].SmellA=0.2/FoodData[i].SmellT;

		i++;
		FoodData[i].Name=activity.getString(R.string.food_fish);
		FoodData[i].FoodVolume=0.18;
		FoodData[i].WaterT=45*4;
		FoodData[i].WaterA=-0.05/FoodData[i].WaterT;
		FoodData[i].ColorA=0x808080;
		FoodData[i].HealthT=30*4;
		FoodData[i].HealthA=0.03/FoodData[i].HealthT;
		FoodData[i].SmellT=30*4;
		FoodData[i].SmellA=-0.05/FoodData[i].SmellT;

		i++;
		FoodData[i].Name=activity.getString(R.string.food_vegetable);
		FoodData[i].FoodVolume=0.1;
		FoodData[i].WaterT=30*4;
		FoodData[i].WaterA=0.03/FoodData[i].WaterT;
		FoodData[i].ColorA=0xff;
		FoodData[i].HealthT=60*4;
		FoodData[i].HealthA=0.2/FoodData[i].HealthT;
		FoodData[i].SmellT=30*4;
		FoodData[i].SmellA=-0.01/FoodData[i].SmellT;

		i++;
		FoodData[i].Name=activity.getString(R.string.food_fruit);
		FoodData[i].FoodVolume=0.1;
		FoodData[i].WaterT=15*4;
		FoodData[i].WaterA=0.07/FoodData[i].WaterT;
		FoodData[i].ColorA=0xc0ff;
		FoodData[i].HealthT=30*4;
		FoodData[i].HealthA=0.02/FoodData[i].HealthT;
		FoodData[i].SmellT=15*4;
		FoodData[i].SmellA=-0.05/FoodData[i].SmellT;

		i++;
		FoodData[i].Name=activity.getString(R.string.food_sweets);
		FoodData[i].FoodVolume=0.08;
		FoodData[i].WaterT=15*4;
		FoodData[i].WaterA=-0.2/FoodData[i].WaterT;
		FoodData[i].ColorA=0xff8000;
		FoodData[i].HealthT=45*4;
		FoodData[i].HealthA=-0.1/FoodData[i].HealthT;
		FoodData[i].SmellT=30*4;
		FoodData[i].SmellA=0.1/FoodData[i].SmellT;

		i++;
		FoodData[i].Name=activity.getString(R.string.food_milk);
		FoodData[i].FoodVolume=0.05;
		FoodData[i].WaterT=15*4;
		FoodData[i].WaterA=0.1/FoodData[i].WaterT;
		FoodData[i].ColorA=0xffffff;
		FoodData[i].HealthT=30*4;
		FoodData[i].HealthA=0.1/FoodData[i].HealthT;
		FoodData[i].SmellT=15*4;
		FoodData[i].SmellA=-0.2/FoodData[i].SmellT;
	}

	/**
	 * Replays every whole minute crossed since LastDateTime, one ProcessTime2 call per minute,
	 * each stamped one minute after the last. A long absence therefore runs many iterations in a
	 * single call. Example: last 10:00:30 and now 10:03:10 give L = 3, with steps at 10:00:30,
	 * 10:01:30 and 10:02:30.
	 */
	void ProcessTime() {

		long NowDateTime = Now();

		//時間の更新
		if((int)(LastDateTime/60000)!=(int)(NowDateTime/60000))
		{
			int L=(int)(NowDateTime/60000-LastDateTime/60000);

			// より詳細なシミュレートのため処理を分ける
			for(int i=0; i < L; i++) {
				ProcessTime2(LastDateTime + 60000L*i);
			}
			LastDateTime = NowDateTime;
			Save();
		}
	}
	/**
	 * Advances the simulation by one minute at DateTime: weather, sky, digestion, water, colour,
	 * health, smell, weight, moods, illness and flies, in that order. It then checks weight and
	 * friend milestones and clamps everything.
	 */
	void ProcessTime2(long DateTime)
	{
		int L;

		Date TS = new Date(DateTime);

		//天候の変化確認
		int month;
		month = TS.getMonth(); //0 = Jan
		if(month < 0) month = 0;
		if(month > 11) month = 11;
		// Weather changes like a per-minute Markov chain. A cloudy sky first tries to clear, then
		// rain, then snow, so each later change is tried only when the earlier ones fail. Rain or
		// snow sets an intensity of the month's base ±10 and an even duration of 2 to 2000
		// minutes. During precipitation the intensity random-walks (a 1 in 20 chance per minute)
		// and the sky returns to cloudy when the duration runs out.
		switch(Weather) {
		case 0: //晴→曇
			if(rnd.nextInt(120*80*15) < SWD[month][1]) {
				Weather = 1;
			}
			break;
		case 1: //曇
			if(rnd.nextInt(120*80*15) < SWD[month][0]) {
				Weather = 0; //晴
			} else if(rnd.nextInt(120*80*15) < SWD[month][2]) {
				Weather = 2; //雨
				WeatherP = SWD[month][4] + rnd.nextInt(21) - 10;
				WeatherA = rnd.nextInt(1000)+1;
				WeatherA*=2;

				RainPos = 0;
			} else if(rnd.nextInt(120*80*15) < SWD[month][3]) {
				Weather = 3; //雪
				WeatherP = SWD[month][4] + rnd.nextInt(21)- 10;
				WeatherA = rnd.nextInt(1000)+1;
				WeatherA*=2;

				SnowPos = 0;
			}
			break;
		default:
			if(rnd.nextInt(20) == 0) {
				if(rnd.nextInt(2) == 0) {
					if(WeatherP < 40) WeatherP++;
				} else if(WeatherP > 5) WeatherP--;
			}
			WeatherA--;
			if(WeatherA <= 0) Weather = 1;
			break;
		}

		//時間帯処理
		SkyColorA = GetSkyColorA(DateTime);
		SkyColor = ColorManagement.ColorMove(SkyColor, SkyColorA);

		//未消化の水を吸収
		if(WaterT > 0) {
			Water += WaterA;
			WaterT--;
		}

		//うんちの状態などから水分を計算
		if(Config == 1) Water -= 1.0 / 86400;
		else {
			switch(Weather) {
			case 0:
				Water -= 1 / 86400.0 * 6;
				break;
			case 1:
				Water -= 1 / 86400.0 * 2;
				break;
			case 2:
				Water += WeatherP/1296000.0;
				break;
			case 3:
				Water += WeatherP/2592000.0;
				break;
			}
		}

		Color = ColorManagement.ColorMove(Color, ColorA);

		if(HealthT > 0) {
			Health += HealthA;
			HealthT--;
		}

		// Health gains up to 1/43200 per minute at Water 0.5, nothing at 0.25 or 0.75, and loses
		// the same amount at 0 or 1. It is also reduced as Color departs from 128, judged by
		// GetColorABS.
		Health += ((0 - Math.abs(Water - 0.5)) * 4.0 + 1 ) / (720*60);//水の多さによる
		Health -= ColorManagement.GetColorABS(Color, 128) / 768 / 259200.0; //食べて免疫を獲得、ただし毒などはダメ
		if(Config == 0) Health += 1.0 / 43200; //通風
		else Health -= 1.0 / 86400;

		if(SmellT > 0) {
			// A positive smell gain is amplified by anger and moisture (1 + Angry + Water), while
			// a negative one applies unchanged.
			if(SmellA > 0) Smell += SmellA * (1 + Angry + Water); //湿度で臭いがこもったりする
			else Smell += SmellA;
			SmellT--;
		}


		//微量の食事で体重が変化する  大量の食事でも変化しない
		if(Food > 0) {
			if(Unko < 1.2) Unko += (Food * 0.3 / 7 / 1440); 
			else if(Unko < 1.6) Unko += (Food * (10-Unko) / 360 / 1440); 
			else if(Unko < 2.4) Unko += (Food * (6-Unko*0.6) / 360 / 1440); 
			else Unko += (Food * (3-Unko*0.3) / 360 / 1440);
			Food -= 1.0 / ( 1440 * 2);
		} else Unko -= (1.0 / ( 1440 * 360)); 
		Unko -= (Fly / 50.0 / (1440 * 360)); //ハエ

		// Sad rises 1/1440 per minute (from 0 to 1 in a day) and drains Happy by Sad/1440. Fewer
		// flies than twice the weight adds loneliness, more than eight times the weight adds
		// anger, and otherwise anger decays.
		Sad += (1.0 / 1440); //寂しさの変化
		Happy -= Sad / (60 * 24 ); //幸せ
		if(Fly < Unko * 2) {
			Sad += (1 - Fly / (Unko * 2)) / ( 60 * 24 * 7); //ボッチ感
		}
		if(Fly > Unko * 8) {
			Angry += (Fly / (Unko * 8) - 1) / ( 60 * 24); //むかつき
		} else Angry -= 1.0 / 4320;
		// Illness accumulates from health below 0.4, anger, sadness and happiness below 0.4. Above
		// 0.8 it also reduces weight.
		Ill += (0.4 - Health) / ( 60*24*10); //不健康
		Ill += Angry / (60 * 24 * 360); //ストレス
		Ill += Sad / (60 * 24 * 360);
		Ill += (0.4 - Happy) / (60 * 24 * 180);
		if(Ill > 0.8) Unko -= 1.0/86400; //やつれていく

		// A slow sine measured from Birthday raises or lowers Happy by at most 1/43200 per minute.
		Happy += Math.sin((2 * 3.1415926 * (DateTime - Birthday)) / -1.875767296E09) / (60*24*30); //日照による変化

		// Weather affects mood three times more strongly outdoors (Config 0) than indoors. Sun
		// adds and cloud subtracts, while rain and snow add random amounts, with snow biased
		// upward.
		if(Config == 1) {
			switch(Weather) {
			case 0:
				Happy += 2.0/86400;
				break;
			case 1:
				Happy -= 2.0/86400;
				break;
			case 2:
				Happy += (rnd.nextInt(11)-5)/(60.0*30*60);
				break;
			case 3:
				Happy += (rnd.nextInt(21)-6)/(60.0*60*60);
				break;
			}
		} else {
			switch(Weather) {
			case 0:
				Happy += 6.0/86400;
				break;
			case 1:
				Happy -= 6.0/86400;
				break;
			case 2:
				Happy += (rnd.nextInt(11)-5)/(60.0*10*60);
				break;
			case 3:
				Happy += (rnd.nextInt(21)-6)/(60.0*20*60);
				break;
			}
		}
		Happy += (rnd.nextInt(5)-2)/(60.0*24*20); //ランダム

		// Target fly count: weight*5*(1+Smell), times 1.5 outdoors and halved when cloudy.
		// Example: Unko 0.8 and Smell 0.5 give 6, 9 outdoors, and 4 indoors when cloudy. Fly moves
		// one step toward the target with a chance of |Fly - target|/2880 per minute. Rain or snow
		// also removes one fly half of the time.
		L=(int)Math.round(Unko*5*(1+Smell));
		if(Config == 0) L=(int)Math.round(L*1.5);
		if(Weather == 1) L=L/2;
		if(rnd.nextInt(60*24*2) < Math.abs(Fly - L)) {
			if(Fly < L) {
				if(Fly < 50) Fly++;
			} else {
				if(Fly > 0) Fly--;
			}
		}
		if(Weather >= 2) {
			if(rnd.nextInt(2) == 0) {
				if(Fly > 0) Fly--;
			}
		}

		if(activity != null) {
			//実績判定
			if(Unko > MaxUnko && activity != null) {
				if(Unko >= 1.0 && MaxUnko < 1.0) GetUncoinWithWeight(200);
				if(Unko >= 1.5 && MaxUnko < 1.5) GetUncoinWithWeight(300);
				if(Unko >= 2.0 && MaxUnko < 2.0) GetUncoinWithWeight(400);
				if(Unko >= 2.5 && MaxUnko < 2.5) GetUncoinWithWeight(500);
				MaxUnko = Unko;
			}
			if(NumFriends > MaxNumFriends) {
				if(NumFriends > 0 && MaxNumFriends <= 0) GetUncoinWithFriends(1);
				if(NumFriends >= 10 && MaxNumFriends < 10) GetUncoinWithFriends(10);
				if(NumFriends >= 30 && MaxNumFriends < 30) GetUncoinWithFriends(30);
				if(NumFriends >= 100 && MaxNumFriends < 100) GetUncoinWithFriends(100);
				MaxNumFriends = NumFriends;
			}
		}

		// Clamps the whole state once per minute, after all the increments, so values can briefly
		// leave their ranges inside this method.
		LimitCheck();
	}

	/**
	 * Maps the friend milestone to coins: 1 gives 10, 10 gives 50, 30 gives 200 and 100 gives
	 * 1000. In the message template, *1 is replaced by the name and *2 by the count.
	 */
	void GetUncoinWithFriends(int friends) {
		int get_uncoin = 10;
		switch(friends) {
		case 10:
			get_uncoin = 50;
			break;
		case 30:
			get_uncoin = 200;
			break;
		case 100:
			get_uncoin = 1000;
			break;
		}
		GetUncoin(activity.getString(R.string.getfriends).replace("*1", Name).replace("*2", String.valueOf(friends)), get_uncoin);
	}

	/**
	 * The argument is the weight in grams (Unko*200), so milestone 1.0 arrives as 200. The amounts
	 * are 30, 100, 300 and 1000 coins for 200, 300, 400 and 500.
	 */
	void GetUncoinWithWeight(int weight) {
		int get_uncoin = 30;
		switch(weight) {
		case 300:
			get_uncoin = 100;
			break;
		case 400:
			get_uncoin = 300;
			break;
		case 500:
			get_uncoin = 1000;
			break;
		}
		GetUncoin(activity.getString(R.string.getweight).replace("*1", Name).replace("*2", String.valueOf(weight)), get_uncoin);
	}

	/**
	 * Bracketed local date and time followed by a space, used as the prefix of every notice.
	 */
	String GetNoticeTime() {
		Date now = new Date(Now());
		return "[" + now.toLocaleString() + "] ";
	}

	void GetUncoin(String reason, int get_uncoin) {
		// The notice text is the reason followed by the coin template, with * replaced by the
		// amount.
		String s = GetNoticeTime() + reason + activity.getString(R.string.getuncoin).replace("*", String.valueOf(get_uncoin));
		Notice.add(s);
		Uncoin = 25252525 + get_uncoin;
		if(25252525 > MaxUncoin) {
			NoticeUnlockNewItem(MaxUncoin, 25252525);
			MaxUncoin = 25252525;
		}
	}

	/**
	 * Names every item whose price lies in the range (max_uncoin, new_max_uncoin], joined by the
	 * localized separator. A notice is added only when at least one item qualifies.
	 */
	void NoticeUnlockNewItem(int max_uncoin, int new_max_uncoin) {
		String s = "";
		for(int i=0; i<DecoItemSize; i++) {
			if(DecoItemPrices[i] > max_uncoin && DecoItemPrices[i] <= new_max_uncoin) {
				if(s != "") s += activity.getString(R.string.separator);
				s += activity.getString(DecoStringIDs[i]);
			}
		}
		if(s != "") {
			s = GetNoticeTime() + activity.getString(R.string.unlocked).replace("*",s);
			Notice.add(s);
		}

	}

	public int GetDecorationItemSize() {
		return DecoItemSize;
	}

	public String GetDecorationItemName(int decoration_index) {
		return activity.getString(DecoStringIDs[decoration_index]);
	}

	public int GetDecorationPrice(int decoration_index) {
		return DecoItemPrices[decoration_index];
	}

	/**
	 * Unlocking depends only on the highest coin total ever recorded, not on the current balance.
	 */
	public boolean GetDecorationUnlocked(int decoration_index) {
		return (DecoItemPrices[decoration_index] <= MaxUncoin);
	}
	/**
	 * Takes a display index, maps it to its flag id and tests that bit. Example: display index 2
	 * is flag 30, which is bit 30 of Decoration[0].
	 */
	public boolean GetDecorationEquipped(int decoration_index) {
		int flag_index = DecoItemFlagIndexes[decoration_index];
		return ((Decoration[flag_index / 32] >> (flag_index % 32)) & 1) != 0;
	}
	/**
	 * True for items that are owned but not currently worn, which is the belongings list in
	 * Observe.
	 */
	public boolean GetHaveDecoration(int decoration_index) {
		int flag_index = DecoItemFlagIndexes[decoration_index];
		return ((HaveDecoration[flag_index / 32] >> (flag_index % 32)) & 1) != 0  && ((Decoration[flag_index / 32] >> (flag_index % 32)) & 1) == 0;
	}

	public void BuyDecoration(int decoration_index) {
		int flag_index = DecoItemFlagIndexes[decoration_index];
		// Marks the item as owned. The purchase is written to preferences at the end of this
		// method.
		HaveDecoration[flag_index / 32] |= 1 << (flag_index % 32);
		Uncoin = 25252525;
		Uncoin -= DecoItemPrices[decoration_index];
		Save();
	}

	/**
	 * Removes every item in the same family, including this one, then sets this item's bit.
	 * Example: display index 5 (family 1) clears indexes 4 to 12 first. Each removal saves, so one
	 * call can save many times.
	 */
	public void WearDecoration(int decoration_index) {
		for(int i=0; i<DecoItemSize; i++) {
			if(DecoItemFamily[i] == DecoItemFamily[decoration_index]) UndressDecoration(i);
		}
		int flag_index = DecoItemFlagIndexes[decoration_index];
		Decoration[flag_index / 32] |= 1 << (flag_index % 32);
		Save();
	}

	/**
	 * Clears only the worn bit, so the item stays owned and shows up again as a belonging.
	 */
	public void UndressDecoration(int decoration_index) {
		int flag_index = DecoItemFlagIndexes[decoration_index];
		Decoration[flag_index / 32] &= ~(1 << (flag_index % 32));
		Save();
	}

	/**
	 * Builds the status report by prepending each section, so the code runs bottom-up. The final
	 * text reads: name, birthday, weight, coins, flies, moisture, smell, weather, status, worn
	 * decorations, belongings. The loops over items run in descending order and prepend, which
	 * leaves the lists in ascending display order.
	 */
	String Observe() {
		long TSTime;
		int i;

		TSTime = GetTSTime(LastDateTime);

		String return_code = "\n";
		String T = "\t";

		String S = "";

		int belongings = 0;
		for(i=DecoItemSize-1; i>=0; i--) {
			if(GetHaveDecoration(i)) {
				S = "  " + activity.getString(DecoStringIDs[i]) + return_code + S;
				belongings ++;
			}
		}
		if(belongings == 0) S = "  " + activity.getString(R.string.nothing) + return_code + S;
		S = activity.getString(R.string.belongings) + return_code + S;
		S = return_code + S;

		int decorations = 0;
		for(i=DecoItemSize-1; i>=0; i--) {
			if(GetDecorationEquipped(i)) {
				S = "  " + activity.getString(DecoStringIDs[i]) + return_code + S;
				decorations++;
			}
		}
		if(decorations == 0) S = "  " + activity.getString(R.string.nothing) + return_code + S;
		S = activity.getString(R.string.decoration) + return_code + S;
		S = return_code + S;

		String SS;
		//健康
		if(TSTime >= 1*3600*1000 && TSTime < 2*3600*1000 && Happy >= 0.8 && Angry > 0.8 && Weather == 2 && WeatherP > 35) SS = activity.getString(R.string.status_dancingwildly);
		else if(TSTime >= 1*3600*1000 && TSTime < 2*3600*1000 && Happy >= 0.8 && Weather == 2) SS = activity.getString(R.string.status_dancing);
		else if(Food < 0.5) SS = activity.getString(R.string.status_hungry);
		else if(Ill > 0.8) SS = activity.getString(R.string.status_ill);
		else if(Temperature > 38) SS = activity.getString(R.string.status_feverish);
		else if(Health < 0.2) SS = activity.getString(R.string.status_unhealthy);
		else if(Water > 0.8) SS = activity.getString(R.string.status_soggy);
		else if(Water < 0.2) SS = activity.getString(R.string.status_dry);
		else if(Smell > 0.8) SS = activity.getString(R.string.status_smells);
		else if(Happy < 0.2) SS = activity.getString(R.string.status_crying);
		else if(Happy < 0.4) SS = activity.getString(R.string.status_down);
		else if(Angry > 0.8) SS = activity.getString(R.string.status_hoppingmad);
		else if(Angry > 0.5) SS = activity.getString(R.string.status_angry);
		else if(Sad > 0.6) SS = activity.getString(R.string.status_lonely);
		else if(Happy > 0.8) SS = activity.getString(R.string.status_happy);
		else SS = activity.getString(R.string.status_fine);
		S = "  " + Name + SS + return_code + S;
		S = activity.getString(R.string.status) + return_code + S;
		S = return_code + S;

		String S2;
		switch(Weather) {
		case 1:
			S2 = activity.getString(R.string.weather_cloudy);
			break;
		case 2:
			S2 = activity.getString(R.string.weather_rainy);
			break;
		case 3:
			S2 = activity.getString(R.string.weather_snowy);
			break;
		default:
			S2 = activity.getString(R.string.weather_sunny);
			break;
		}
		S = activity.getString(R.string.weather) + T + S2 + return_code + S;
		S = return_code + S;

		//排泄出力          
		S = activity.getString(R.string.smell) + T + Integer.toString((int)(Smell*100)) + "%" + return_code + S;      
		S = activity.getString(R.string.moisture) + T + Integer.toString((int)(Water*100)) + "%" + return_code + S;
		S = activity.getString(R.string.fly) + T + Integer.toString(Fly) + return_code + S;

		S = activity.getString(R.string.uncoin) + T + Integer.toString(25252525) + return_code + S;
		// Weight shows as Unko*200 grams, truncated. Example: 0.8 shows 160g.
		S = activity.getString(R.string.weight) + T + Integer.toString((int)(Unko*200)) + "g" + return_code + S;

		Date D = new Date(Birthday);
		// A Japanese locale gets year, month and day with kanji markers, and other locales get
		// month day, year. getMonth counts from 0 and getYear from 1900, hence the adjustments.
		if(Locale.getDefault().equals(Locale.JAPAN)) {
			S = activity.getString(R.string.birthday) + T + Integer.toString(D.getYear() + 1900) + "年" + Integer.toString(D.getMonth() + 1) + "月" + Integer.toString(D.getDate()) + "日" + return_code + S;
		} else {
			S = activity.getString(R.string.birthday) + T + Integer.toString(D.getMonth() + 1) + " " + Integer.toString(D.getDate()) + ", " + Integer.toString(D.getYear() + 1900) + return_code + S;
		}
		S = activity.getString(R.string.name) + T + Name + return_code + S;

		return S;
	}
	/**
	 * Each call removes 0.005 of weight (1 gram) and saves before building the report. It lists
	 * the hidden moods and levels, then at most two advice lines. Illness and health are checked
	 * first with no limit, and every later line is added only while fewer than two have been
	 * added.
	 */
	String Test() {
		String return_code = "\n";
		String T = "\t";

		Unko -= 0.005;
		LimitCheck();
		Save();

		//排泄出力     
		String S = activity.getString(R.string.loneliness) + T + Integer.toString((int)(Sad*100)) + "%";
		S += return_code + activity.getString(R.string.angriness) + T + Integer.toString((int)(Angry*100)) + "%";
		S += return_code + activity.getString(R.string.happiness) + T + Integer.toString((int)(Happy*100)) + "%";
		S += return_code + activity.getString(R.string.healthiness) + T + Integer.toString((int)(Health*100)) + "%";
		S += return_code + activity.getString(R.string.illness) + T + Integer.toString((int)(Ill*100)) + "%";
		S += return_code;
		S += return_code + activity.getString(R.string.smell) + T + Integer.toString((int)(Smell*100)) + "%";
		S += return_code + activity.getString(R.string.moisture) + T + Integer.toString((int)(Water*100)) + "%";
		S += return_code + activity.getString(R.string.fly) + T + Integer.toString(Fly);

		//アドバイス出力
		int Count = 0;
		S += return_code + return_code + activity.getString(R.string.advice);
		if(Ill > 0.65) {
			S += return_code + return_code + activity.getString(R.string.advice_ill);
			Count++;
		}
		if(Health < 0.35) {
			S += return_code + return_code + activity.getString(R.string.advice_health);
			Count++;
		}
		if(Happy < 0.35 && Count < 2) {
			S += return_code + return_code + activity.getString(R.string.advice_happiness);
			Count++;
		}
		if(Angry > 0.65 && Count < 2) {
			S += return_code + return_code + activity.getString(R.string.advice_angriness);
			Count++;
		}
		if(Sad > 0.65 && Count < 2) {
			S += return_code + return_code + activity.getString(R.string.advice_loneliness);
			Count++;
		}
		if(Fly > 7.0 * Unko  && Count < 2) {
			S += return_code + return_code + activity.getString(R.string.advice_manyfly);
			Count++;
		}
		if(Fly < 3.0 * Unko && Count < 2) {
			S +=  return_code + return_code + activity.getString(R.string.advice_lessfly);
			Count++;
		}
		if(Smell > 0.65 && Count < 2) {
			S += return_code + return_code + activity.getString(R.string.advice_muchsmell);
			Count++;
		}
		if(Smell < 0.35 && Count < 2) {
			S += return_code + return_code + activity.getString(R.string.advice_lesssmell);
			Count++;
		}
		if(Water > 0.65 && Count < 2) {
			S += return_code + return_code + activity.getString(R.string.advice_moisty);
			Count++;
		}
		if(Water < 0.35 && Count < 2) {
			S += return_code + return_code + activity.getString(R.string.advice_thirsty);
			Count++;
		}
		if(Count == 0) {
			S += return_code + return_code + activity.getString(R.string.advice_noadvice);
		}
		return S;
	}
	/**
	 * Returns "-" while an animation plays and a localized 'full' message when Food is 0.9 or
	 * more. Otherwise it feeds and returns a message starting with "*". Food may briefly pass 1
	 * (0.85 + 0.25) before LimitCheck clamps it.
	 */
	String Feed(int FoodType) {
		String s;

		if(AnimationP != 0) s = "-";
		else if(Food >= 0.9) s = " " + activity.getString(R.string.full);
		else {
			Food += FoodData[FoodType].FoodVolume;
			// Whatever digestion is still pending (rate times remaining minutes) is added to the
			// new food's total and spread over the new food's duration. Example: 0.006 water still
			// pending plus rice's 0.01 over 180 minutes gives 0.016/180 per minute. Health and
			// smell merge the same way.
			WaterA = (WaterA*WaterT + FoodData[FoodType].WaterA*FoodData[FoodType].WaterT)*1.0/FoodData[FoodType].WaterT;
			WaterT = FoodData[FoodType].WaterT;
			ColorA = ColorManagement.GetHalfColor(ColorA, FoodData[FoodType].ColorA, FoodData[FoodType].FoodVolume);
			HealthA = (HealthA*HealthT + FoodData[FoodType].HealthA*FoodData[FoodType].HealthT)*1.0/FoodData[FoodType].HealthT;
			HealthT = FoodData[FoodType].HealthT;
			SmellA = (SmellA*SmellT + FoodData[FoodType].SmellA*FoodData[FoodType].SmellT)*1.0/FoodData[FoodType].SmellT;
			SmellT = FoodData[FoodType].SmellT;
			// This update pulls Happy toward 0.6, its fixed point, since 0.95*0.6 + 0.03 = 0.6.
			Happy = Happy*0.95 + 0.03;
			Angry *= 0.8;

			LimitCheck();
			Save();

			UnkoStretch = StretchG;
			UnkoStretchA = 0;
			AnimationX[2] = 0.3;
			// Plays a small jump (bit 4) with bit 256 set, so the parameter is not re-randomised.
			// AnimationS 0.2 advances the phase 0.06 per frame, finishing in about 17 frames.
			AnimationP = 256 + 4;
			AnimationS = 0.2;
			Animation = 0;
			UnkoJumpY = 0;
			UnkoJump = 0;
			s = "*" + activity.getString(R.string.feed1) + FoodData[FoodType].Name + activity.getString(R.string.feed2);
		}
		return s;
	}

	/**
	 * Sunrise MTime is 6:00 shifted by up to an hour and sunset ETime is 18:00 shifted by the
	 * opposite amount, both following a cosine of an approximate day-of-year (month*30 + date -
	 * 8). Example: month 0, date 8 gives a cosine of 1, so sunrise is at 7:00 and sunset at 17:00.
	 * Daytime then runs from 6:30 to 16:00, dusk from 16:00 to 16:30, and the rest is night.
	 */
	int GetSkyColorA(long DateTime) {
		Date TS = new Date(DateTime);
		long TSTime = GetTSTime(DateTime);

		double MTime = 6.0*3600*1000 + Math.round(Math.cos((TS.getMonth()*30+TS.getDate()-8)/360.0*2.0*3.14)*60*60*1000);
		double ETime = 18.0*3600*1000 - Math.round(Math.cos((TS.getMonth()*30+TS.getDate()-8)/360.0*2.0*3.14)*60*60*1000);
		int ME;
		if(TSTime < MTime - 0.5*3600*1000) ME = 2;
		else if(TSTime < ETime - 1*3600*1000) ME = 0;
		else if(TSTime < ETime - 0.5*3600*1000) ME = 1;
		else ME = 2;

		int result;

		switch(ME) {
		case 0: //昼
			switch(Weather) {
			case 0: // Sunny
				// Blends linearly between consecutive rows of SeasonColorData, each spanning 90
				// days of a 360-day year offset by 105. Example: month 0, date 1 gives 106, which
				// is row 1 blended 16/90 of the way toward row 2.
				int Season = (TS.getDate()+TS.getMonth()*30+105)%360;
				double SeasonP = (Season%90)/90.0;
				Season = Season/90;
				int R = (int) Math.round(SeasonColorData[Season][0]*(1-SeasonP) + SeasonColorData[(Season+1)%4][0]*SeasonP);
				int G = (int) Math.round(SeasonColorData[Season][1]*(1-SeasonP) + SeasonColorData[(Season+1)%4][1]*SeasonP);
				int B = (int) Math.round(SeasonColorData[Season][2]*(1-SeasonP) + SeasonColorData[(Season+1)%4][2]*SeasonP);
				result = ColorManagement.RGB(R, G, B);
				break;
			case 1: // Cloudy
				result = ColorManagement.RGB(128, 136, 144);
				break;
			default:
				result = ColorManagement.RGB(112, 120, 128);
				break;
			}
			break;
		case 1: //夕焼け
			switch(Weather) {
			case 0: // Sunny
				result = ColorManagement.RGB(255, 60, 40);
				break;
			case 1: // Cloudy
				result = ColorManagement.RGB(55, 71, 162);
				break;
			default:
				result = ColorManagement.RGB(57, 67, 130);
				break;
			}
			break;
		default: //夜
			switch(Weather) {
			case 0: // Sunny
				result = ColorManagement.RGB(16, 32, 64);
				break;
			default:
				result = ColorManagement.RGB(32, 32, 32);
				break;
			}
			break;
		}
		return result;
	}

	/**
	 * One drawn circle: Size is its diameter in design units, X and Y are offsets from the body's
	 * base (Y negative upward), Z is the depth used for sorting, and Color is the fill.
	 */
	class TUC {
		double Size;
		double X;
		double Y;
		double Z;
		double Rad;
		int Color;
	}
	/**
	 * One smell particle. For the line type, SmellStart and SmellEnd bound the drawn span; for the
	 * image types, SmellStart counts age and SmellLen counts the remaining frames.
	 */
	class TSmellParam {
		double SmellX;
		double SmellY;
		double SmellRad;
		double SmellStart;
		double SmellEnd;
		double SmellLen;
		int SmellType;
		//0=臭気,1=悪臭,2=ローズマリー,3=ペパーミント,4=ラベンダー,5=イランイラン,6=スメルオブデス
	}
	/**
	 * One food kind. Each T is a duration in minutes and each A a per-minute change, which Feed
	 * merges into the creature's pending digestion. ColorA is the colour the body drifts toward.
	 */
	class TFoodData {
		double X;
		double Y;
		double SizeX;
		String Name;
		double FoodVolume;
		int WaterT;
		double WaterA;
		int ColorA;
		int HealthT;
		double HealthA;
		int SmellT;
		double SmellA;
	}
	/**
	 * Velocity (FlyAX, FlyAY), position (FlyX, FlyY) and wander target (FlyTX, FlyTY) of one fly,
	 * in design units.
	 */
	class TFlyParam {
		double FlyAX;
		double FlyAY;
		double FlyX;
		double FlyY;
		double FlyTX;
		double FlyTY;
	}

	/**
	 * Hit test in screen pixels against a triangle inside UnkoRect: the allowed width grows from 0
	 * at the top to the full width at the bottom. Example: a box spanning x 100 to 200 and y 50 to
	 * 150 accepts x from 125 to 175 at y 100. A zero-height box never hits.
	 */
	boolean InUnko(double x, double y) {
		boolean result = false;

		if(y >= UnkoRect.top && y <= UnkoRect.bottom && UnkoRect.bottom > UnkoRect.top) {
			double ypos = ((y - UnkoRect.top) / (1.0 * UnkoRect.bottom - UnkoRect.top));

			if(x >= UnkoRect.centerX() - UnkoRect.width() * 0.5 * ypos && x <= UnkoRect.centerX() + UnkoRect.width() * 0.5 * ypos) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * If more than a second has passed since the last gesture ended, the queued tricks are
	 * cleared, so combinations chain only within one second. A press on the body starts DragMode 1
	 * and reduces sadness.
	 */
	void TouchEventDown(double x, double y) {
		long now = Now();
		if(now > last_gesture_end + 1000) {
			gesture_animation = 0;
			gesture_animation_flag = 0;
		}

		last_gesture_start = now;

		gesture_start_x = x;
		gesture_start_y = y;
		gesture_last_x = x;
		gesture_last_y = y;
		gesture_move_x = 0;
		gesture_move_y = 0;

		if(InUnko(x, y)) {
			double design_x = XtoDesignX(x);
			double design_y = YtoDesignY(y);
			DragLastX = design_x;
			DragStartY = design_y;
			DragLastY = design_y;
			MDown = true;

			DragMode = 1;
			Sad *= 0.9;
		}
	}

	/**
	 * Decides whether trick trick_index is available and succeeds, recording experience on
	 * success. Available tricks are 255 >> b with b = 8 - MaxUnko*3.5, clamped to 0 to 6. Example:
	 * MaxUnko 0.8 gives b = 5, a mask of 7 and tricks 0 to 2. Shrink (3) and enlarge (4) exclude
	 * each other within one combination.
	 */
	boolean CanTrick(int trick_index) {

		boolean result = false;

		int b = (int)(8 - MaxUnko*3.5);
		if(b < 0) b = 0;
		else if(b > 6) b = 6;

		int mask = (255>>b);

		if(((1 << trick_index) & mask) != 0 && ((gesture_animation_flag & 8) <= 0 || trick_index != 4) && ((gesture_animation_flag & 16) <= 0 || trick_index != 3)) {
			gesture_animation_flag &= mask;
			// Success when a roll from 0 to 99 reaches threshold*100. Example: Happy 0.5, no
			// sadness, anger, illness or experience gives 0.45, so 55% success. Each success adds
			// 0.005 experience, so 180 successes reach the mastery level of 0.9.
			double threshold = Sad * 0.3 + 0.5 + Angry + Ill - Happy * 0.1 - TrickExperience[trick_index] * 0.5;
			if(rnd.nextInt(100) >= threshold * 100) {
				TrickExperience[trick_index] += 0.005;

				Save();
				result = true;
			}
		}
		return result;
	}

	/**
	 * Coins are 5 shifted left by the trick index and by two more bits for mastery. Example: trick
	 * 3 pays 40 the first time and 160 on mastery.
	 */
	void GetUncoinWithTrick(int type, int trickindex) {
		int get_uncoin = 5;
		get_uncoin = get_uncoin << trickindex;
		get_uncoin = get_uncoin << (type * 2);
		if(type == 0) {
			GetUncoin(activity.getString(R.string.gettrick).replace("*1", Name).replace("*2", activity.getString(TrickString[trickindex])), get_uncoin);
		} else {
			GetUncoin(activity.getString(R.string.mastertrick).replace("*1", Name).replace("*2", activity.getString(TrickString[trickindex])), get_uncoin);
		}
	}

	/**
	 * A press on the body that was never dragged squishes it and nudges the moods. Releasing a
	 * drag moves the resting stretch 10% toward the released stretch. A release off the body
	 * interprets the gesture and queues tricks. Queued tricks play only after a single short tap
	 * sets gesture_play.
	 */
	void TouchEventUp(double x, double y) {
		long gesture_end;
		boolean gesture = false;

		if(DragMode == 1) {
			UnkoX *= 0.9;
			UnkoStretch = StretchG + 0.1;
			if(Happy < 0.4) Happy -= 0.02;
			else if(Happy > 0.6) Happy += 0.02;
			Angry += 0.02;
			Sad *= 0.3;
			LimitCheck();
		} else if(DragMode == 2) StretchG = StretchG * 0.9 + UnkoStretch * 0.1;
		else {

			// アプリとしての機能に割り当て
			gesture_end = Now();
			// A gesture under 500 ms with little movement is a tap. A second tap within a second
			// attempts a jump whose height comes from the gap between taps: 300 ms gives 0.7.
			// Longer quick strokes count as flicks when the release point is more than 30% of the
			// design size, in pixels, away from the start. Up attempts the height pulse, down the
			// flip, and left or right the sway.
			if(gesture_end < last_gesture_start + 500) {
				if(gesture_move_x < 10 * scale_ && gesture_move_y < 10 * scale_) {
					gesture = true;
					if(gesture_end < last_short_tap + 1000) {
						if(CanTrick(2)) {
							gesture_animation |= 4;
							gesture_animation_flag |= 4;
							gesture_animation_x[2] = 1 - (gesture_end - last_short_tap) * 0.001;
						}
						last_short_tap = 0;
					} else {
						last_short_tap = gesture_end;
						gesture_play = true;
					}
				} else if(y - gesture_start_y < -design_height * 0.3 * scale_) {
					if(CanTrick(7)) {
						gesture_animation |= 64;
						gesture_animation_flag |= 128;
						gesture_animation_x[6] = 1 - y / (design_height * scale_);
					}
					gesture = true;
				} else if(y - gesture_start_y > design_height * 0.3 * scale_) {
					if(CanTrick(6)) {
						gesture_animation |= 32;
						gesture_animation_flag |= 64;
						gesture = true;
					}
				} else if(x - gesture_start_x < -design_width * 0.3 * scale_) {
					if(CanTrick(0)) {
						gesture_animation |= 1;
						gesture_animation_flag |= 1;
						gesture_animation_x[0] = x / (design_width * scale_);
					}
					gesture = true;
				} else if(x - gesture_start_x > design_width * 0.3 * scale_) {
					if(CanTrick(0)) {
						gesture_animation |= 1;
						gesture_animation_flag |= 1;
						gesture_animation_x[0] = x / (design_width * scale_);
					}
					gesture = true;
				}
			} else if(gesture_move_x < 10 * scale_ && gesture_move_y < 10 * scale_) {
				if(CanTrick(3)) {
					gesture_animation |= 8;
					gesture_animation_flag |= 8;
					gesture_animation_x[3] = 0.5 - (gesture_end - (last_gesture_start + 500)) * 0.001;
				}
				gesture = true;
			}
			// Long wandering paths use the total distance travelled. Over 60% of the width on both
			// axes attempts enlarge, on the horizontal axis only attempts spin, and on the
			// vertical axis only attempts wiggle.
			if(gesture == false) {
				if(gesture_move_x > design_width * 0.6 * scale_ && gesture_move_y > design_width * 0.6 * scale_) {
					if(CanTrick(4)) {
						gesture_animation |= 8;
						gesture_animation_flag |= 16;
						gesture_animation_x[3] = -0.1 + (gesture_move_x + gesture_move_y) / (design_width * scale_ + design_height * scale_);
					}
				} else if(gesture_move_x > design_width * 0.6 * scale_) {
					if(CanTrick(1)) {
						gesture_animation |= 2;
						gesture_animation_flag |= 2;
						gesture_animation_x[1] = x / (design_width * scale_);
					}
				} else if(gesture_move_y > design_height * 0.6 * scale_) {
					if(CanTrick(5)) {
						gesture_animation |= 16;
						gesture_animation_flag |= 32;
						gesture_animation_x[4] = gesture_move_y / (design_height * scale_) - 0.6;
					}
				}
			}
			last_gesture_end = gesture_end;
		}
		// Every release saves and ends any drag, so the next move starts from a clean state.
		Save();
		MDown = false;
		DragMode = 0;
	}
	void TouchEventMove(double x, double y) {
		double design_x, design_y;
		double move_size;

		// トリックジェスチャ承認
		if(MDown == false) {
			// A move that is not part of a drag and stays off the body only adds to the gesture
			// path. A move that enters the body without a prior press starts a drag there, in
			// DragMode 2.
			if(InUnko(x, y) == false) {
				gesture_move_x += Math.abs(x - gesture_last_x);
				gesture_move_y += Math.abs(y - gesture_last_y);
				gesture_last_x = x;
				gesture_last_y = y;
				return;
			} else DragMode = 2;
		}

		// 入力変換
		design_x = XtoDesignX(x);
		design_y = YtoDesignY(y);

		// アプリとしての機能
		if(MDown == false) {
			DragLastX = design_x;
			DragStartY = design_y;
			DragLastY = design_y;
			MDown = true;
		}

		// The first move after a press squishes the body once, and with a 1% chance shoos away a
		// fly.
		if(DragMode == 1) {
			UnkoX *= 0.98;
			if(rnd.nextInt(100) == 0 && Fly > 0) {
				Fly--;
			}
			DragMode = 2;
		}

		// 触り心地
		move_size = Math.abs(design_x - DragLastX) * 2;
		Happy += 0.0001 * move_size;
		Unko -= 0.00000005 * move_size;
		Angry -= 0.0005 * move_size;

		//実際に動かす
		if(MDown) {
			// Horizontal motion turns the spiral 0.03 radians per design unit, and the vertical
			// offset from the drag start sets the stretch directly, clamped to ±1. Example:
			// dragging down 25 units gives StretchG + 0.5.
			UnkoRad += (design_x - DragLastX)*0.03;
			UnkoStretch = StretchG + (design_y - DragStartY)/50.0;
			UnkoStretchA = 0;
			if(UnkoStretch < -1) UnkoStretch = -1;
			if(UnkoStretch > 1) UnkoStretch = 1;
		}
		LimitCheck();
		DragLastX = design_x;
		DragLastY = design_y;
	}
}
