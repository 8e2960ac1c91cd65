/**
 * Static layout numbers: buttonRects holds four rows of four ints, and messageBarY is 160 minus
 * half the bold medium font height, so a 16-pixel font gives 152.
 */
public final class Layout
{
    /** Offset and size of items */
    public static final int[][] buttonRects = {
    	{ 22, 224, 15, 15 },
    	{ 56, 154, 15, 15 },
    	{ 138, 273, 15, 15 },
		{ 153, 129, 15, 15 },
	  
    };

    /** Cached constants */
	static final int largeFontHeight = TextRenderer.fontHeightsCopy[2];

    /** Cached constants */
    static final int messageBarY = 80 * 2 - (largeFontHeight >> 1 );

    /** Number of languages */
    public static byte languageCount = 3;

    /**
     * These private four-int arrays share the row shape of buttonRects.
     */
    private static final int[] lowVolume = { 4, 5, 38, 53 };

    private static final int[] highVolume = { 104, 5, 38, 53 };

    private static final int[] directionalOffset = { 45, 5, 56, 25 };

    private static final int[] upDownOffset = { 45, 32, 56, 25 };

    private static final int[] sonyOffset = { 147, 15, 44, 31 };

    private static final int[] nokiaOffset = { 193, 15, 45, 31 };

    
}
