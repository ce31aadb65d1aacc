/*
 * Static helpers that split and build 32-bit ARGB ints, with alpha in the top byte.
 */
package app.sprite;

public final class ColorUtil {

	private ColorUtil() {
		
	}

	public static int red(int argb) {
		return (argb >>> 16) & 0xFF;
	}

	public static int green(int argb) {
		return (argb >>> 8) & 0xFF;
	}

	public static int blue(int argb) {
		return argb & 0xFF;
	}

	public static int alpha(int argb) {
		return (argb >>> 24) & 0xFF;
	}	

	public static int withAlpha(int alpha, int argb) {
		return (alpha << 24) | (argb & 0x00FFFFFF);
	}		
	
	public static int argb(int r, int g, int b, int a) {
		return (a<<24) | (r<<16) | (g<<8) | b;
	}

	/**
	 * Integer division truncates, so 50 gives 127.
	 */
	public static int percentToAlpha(int percent) {
		return percent*255/100;
	}

	
}
