/**
 * Holds shared static tables with no access control: eight int values whose first four repeat as
 * the last four, a level table whose rows hold six ints each, with -1 in the fifth column of three
 * rows, and an icon source rectangle.
 */
public final class GameData {
    /**
     * Entries 0 and 4 are zero; the two groups of four are identical.
     */
    public static final int[] glowColors    = {
				0,
				-553634727,
				-553107095,
				-552183417,
				0,
				-553634727,
				-553107095,
        -552183417 };

    /**
     * Six ints per row.
     */
    public static int[][] levels =
	{
        { 1, 1,  1, 0x32, 0x292, 1 }, // id = 0
        { 2, 1,  1, 0,    -1,    1 }, // id = 1
        { 2, 2,  1, 0,    -1,    1 }, // id = 2
        { 2, 3,  1, 0,    0x1b9, 1 }, // id = 3
        { 2, 6,  1, 0,    0x261, 1 }, // id = 4
        { 3, 1,  1, 0,    0x10a, 1 }, // id = 5
        { 3, 4,  1, 0,    0x28b, 0 }, // id = 6
        { 4, 1,  1, 0,    0x1d5, 1 }, // id = 7
        { 4, 2,  1, 0,    0x1a4, 1 }, // id = 8
		{ 4, 5,  1, 0,    0x3fe, 1 },
		{ 4, 6,  1, 0,    0x1ce, 0 },
		{ 4, 7,  1, 0,    0x405, 1 },
		{ 4, 8,  1, 0,    -1,    1 },
		{ 4, 9,  1, 0,    0x7e, 1 },
		{ 4, 10, 1, 0,    0x5b, 1 },
		{ 5, 1,  1, 0,    0x4d0, 1 },
		{ 5, 2,  1, 0,    0x62, 1 },
		{ 5, 3,  1, 0,    -1,    1 }
    };

	/**
	 * Source origin starts at 0,0 with a 16 by 12 size; any class may reassign these.
	 */
	public static int iconSrcX = 0;
	public static int iconSrcY = 0;
	public static int iconWidth  = 16;
	public static int iconHeight = 12;
}
