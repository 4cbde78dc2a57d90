/*
 * Reads and builds colors held as ints with red in the lowest byte, green in the next and blue in
 * the third, and derives new colors from them: channel swap, brightness and contrast, linear
 * blending, channel distance, a small step toward a target, and a weighted brightness. Every
 * method unpacks with the same masks and shifts, ignores the top byte, and repacks through RGB,
 * which leaves the top byte zero.
 */
package jp.melvono.unko;

// Composite colors(FFBBGGRR)

class ColorManagement
{
	/**
	 * Swaps the red and blue bytes, e.g. 0x00112233 gives R=0x33, B=0x11 and returns 0x00332211.
	 */
	static int BGRtoRGB(int Color) {
		int R = Color & 0x000000FF;
		int G = (Color & 0x0000FF00) >> 8;
		int B = (Color & 0x00FF0000) >> 16;
		return RGB(B,G,R);
	}

	/**
	 * Each channel becomes c*Bright*Contrast + 128*(1-Contrast), rounded and clamped to 0..255,
	 * e.g. c=200, Bright=1, Contrast=0.5 gives 100+64=164.
	 */
	static int ColorCalc(int Color,double Bright,double Contrast) {
		int R = Color & 0x000000FF;
		int G = (Color & 0x0000FF00) >> 8;
		int B = (Color & 0x00FF0000) >> 16;
		R = (int)Math.round( R * Bright * Contrast + 128 * (1.0 - Contrast) );
		if (R > 255) R = 255;
		if (R < 0) R = 0;
		G = (int)Math.round( G * Bright * Contrast + 128 * (1.0 - Contrast) );
		if (G > 255) G = 255;
		if (G < 0) G = 0;
		B = (int)Math.round( B * Bright * Contrast + 128 * (1.0 - Contrast) );
		if (B > 255) B = 255;
		if (B < 0) B = 0;
		return RGB(R,G,B);
	}


	/**
	 * X=0 returns ColorFrom and X=1 returns ColorTo; X=0.5 between red 0 and 255 gives 127.5,
	 * rounded to 128.
	 */
	static int GetHalfColor(int ColorFrom,int ColorTo,double X) {
		int R = (int)Math.round( (ColorFrom & 0x000000FF) * (1.0 - X) + (ColorTo & 0x000000FF) * X );
		int G = (int)Math.round( ((ColorFrom & 0x0000FF00)>>8) * (1.0 - X) + ((ColorTo & 0x0000FF00)>>8) * X );
		int B = (int)Math.round( ((ColorFrom & 0x00FF0000)>>16) * (1.0 - X) + ((ColorTo & 0x00FF0000)>>16) * X );
		if (R > 255) R = 255;
		if (R < 0) R = 0;
		if (G > 255) G = 255;
		if (G < 0) G = 0;
		if (B > 255) B = 255;
		if (B < 0) B = 0;
		return RGB(R,G,B);
	}


	static int GetColorABS(int Color1,int Color2) {
		int R = Color1 & 0x000000FF;
		int G = (Color1 & 0x0000FF00) >> 8;
		int B = (Color1 & 0x00FF0000) >> 16;
		int RA = Color2 & 0x000000FF;
		int GA = (Color2 & 0x0000FF00) >> 8;
		int BA = (Color2 & 0x00FF0000) >> 16;

		// Sum of per-channel differences, from 0 up to 765.
		return Math.abs(R - RA) + Math.abs(G - GA) + Math.abs(B - BA);
	}


	static int ColorMove(int ColorFrom,int ColorTo) {
		int R = ColorFrom & 0x000000FF;
		int G = (ColorFrom & 0x0000FF00) >> 8;
		int B = (ColorFrom & 0x00FF0000) >> 16;
		int RA = ColorTo & 0x000000FF;
		int GA = (ColorTo & 0x0000FF00) >> 8;
		int BA = (ColorTo & 0x00FF0000) >> 16;

		// The loop runs L+1 times and moves each channel by at most one per pass, so a distance of
		// 300 gives L=5 and six steps, and even identical colors go through one pass.
		int L = (Math.abs(R - RA) + Math.abs(G - GA) + Math.abs(B - BA)) / 60;

		for (int i = 0;i <= L;i++) {
			if (R < RA) R++;
			else if (R > RA) R--;
			if (G < GA) G++;
			else if (G > GA) G--;
			if (B < BA) B++;
			else if (B > BA) B--;
		}

		return RGB(R,G,B);
	}


	static double GetBrightness(int Color)
	{
		int R = Color & 0x000000FF;
		int G = (Color & 0x0000FF00) >> 8;
		int B = (Color & 0x00FF0000) >> 16;
		// Weights 0.3, 0.5 and 0.2 sum to 1, so the result lies in 0.0..1.0.
		return ((R * 0.3 + G * 0.5 + B * 0.2) / 255.0);
	}

	static int RGB(int R,int G,int B)
	{
		return (R) + G * 256 + B * 65536;
	}

}
