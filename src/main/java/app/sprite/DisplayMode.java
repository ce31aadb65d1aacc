/*
 * Holds global display and input settings as static fields shared across the game. setScreenSize
 * stores the size and its halves, and looks the size up in a table of known resolutions.
 */
package app.sprite;

public class DisplayMode {
	
	public static boolean smallScreen = false;
	public static boolean touchEnabled = true;
	public static boolean pauseOnHide = true;
	public static boolean vibrateEnabled = true;
	public static boolean debugMode = false;
	public static boolean swapSoftKeys = false;
	public static boolean fullScreen = false;
	public static int screenWidth;
	public static int screenHeight;
	public static int halfScreenWidth;
	public static int halfScreenHeight;
	
	private static final short[][] resolutionTable = {
		{128, 128},
		{128, 149},
		{128, 160},
		{176, 204},
		{176, 205},
		{176, 206},
		{176, 208},
		{208, 208},
		{176, 220},
		{240, 304},
		{240, 320},
		{320, 240},
		{360, 360}
	};
	public static byte resolutionIndex = 0;
	
	public static int layoutMode;
	
	public static void setScreenSize(int width, int height) {
	    screenWidth = width;
	    screenHeight = height;
	    // Shifting right halves and rounds down for odd sizes, so 175 gives 87.
	    halfScreenWidth = screenWidth>>1;
	    halfScreenHeight = screenHeight>>1;
	    
	    // One-based, where 0 means the size is not in the table; both dimensions must match, so
	    // 176x208 gives 7 while 208x176 gives 0.
	    resolutionIndex = 0;
	    for (int i=0; i<resolutionTable.length; i++) {
	    	if (width!=resolutionTable[i][0] || height!=resolutionTable[i][1]) {
	    		continue;
	        }
	        resolutionIndex = (byte)(i+1);
	        break;
	    }
	}

	static void resetLayout() {
		layoutMode = 7;
	}

	/**
	 * When set, the game is still drawn under the in-game menu instead of being left as it was.
	 */
	public static boolean drawBehindOverlay = false;
}
