/*
 * Runs the game's whole life cycle on top of GameCanvas: splash images, the menus, loading and
 * playing levels, and the game-over screen. GameCanvas drives it through loadState, paint and
 * unloadState; gameState picks what paint draws and updates, and nextState picks what loadState
 * builds next. A level is an object table of 9-byte records plus a level map that holds a tile
 * layer followed by a collision layer, and everything lives in static fields that every method
 * reads and writes. Each play frame in updateGame runs updateObjects and advanceMessages, then the
 * player, enemy and effect updates twice, once reading input and once without, then moves the
 * camera and draws. Enemies and effects sit in fixed parallel arrays where enemy health -1 or
 * effect timer 0 marks a free slot.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLogic {

	/**
	 * Text box loaded from "/sp2"; selectFont(0), loadMenu and loadGameOver fill it, and menus,
	 * the loading screen and the level rating draw with it.
	 */
	public static TextBox messageBox;

	/**
	 * Text box loaded from "/sp" by selectFont(1) and loadMenu; in-level messages are drawn with
	 * it.
	 */
	public static TextBox altMessageBox;

	/**
	 * Current mode: 7 splash images, 99 busy dots, 4 loading bar, 5 level intro prompt, 1 menu, 2
	 * play, 3 game over, 6 only while a level rating is shown. It starts at 7, so the first paint
	 * calls begin the splash sequence.
	 */
	public static int gameState = 7;

	/**
	 * The mode loadState switches to. unloadState rewrites it for modes 1, 2 and 3 and leaves any
	 * other value, including the starting 3, unchanged.
	 */
	public static int nextState = 3;

	/**
	 * Byte 2 is the width and byte 3 the height in tiles. From byte 4 come width*height tile
	 * bytes, then a collision layer of the same size. The 2048-byte buffer holds at most 1022
	 * cells per layer.
	 */
	public static byte[] levelMap;

	/**
	 * Byte 0 is the object count, followed by 9-byte records read through objectType and the other
	 * accessors. The 1024-byte buffer fits at most 113 records.
	 */
	public static byte[] objectData;

	public static int mapWidth;

	public static int mapHeight;

	public static int objectCount;

	/**
	 * 0 means nothing is happening. 1 is set when a kind-5 enemy reaches the arena edge or when
	 * the message chain reaches pseudo-target 125. From 2 upward updateBoss counts frames toward
	 * the level exit.
	 */
	public static int exitPhase;

	/**
	 * X position saved when a kind-5 enemy reaches an edge; updateBoss draws its exit animation
	 * beside it.
	 */
	public static int exitX;

	/**
	 * Doubles as the y position at which updateBoss draws the yassen animation. It is counted down
	 * from 144 in one final level and raised toward 130 in another.
	 */
	public static int bossTimer;

	/**
	 * Number of busy dots minus one that paint draws in mode 99; it cycles 0 to 3.
	 */
	public static int loadingDot;

	public static Layer hudLayer;

	public static Layer tileLayer;

	public static Layer overlayLayer;

	public static Layer swimLayer;

	public static Layer menuLayer;

	public static Layer flagLayer;

	public static Layer rocksLayer;

	public static Layer enemyLayer;

	public static Layer miscLayer;

	public static Layer robotLayer;

	public static Layer squidLayer;

	public static Layer sayleLayer;

	public static Layer sayle2Layer;

	public static Layer grinLayer;

	public static Layer voleLayer;

	public static Layer vole2Layer;

	public static Layer yassenLayer;

	/**
	 * Object states captured by loadObjects right after the level loads. resetLevel copies them
	 * back so a restart after death restores every door, switch and spawner; a level may hold at
	 * most 128 objects.
	 */
	public static byte[] initialStates = new byte[128];

	/**
	 * Per-enemy parallel arrays with 13 slots each; a slot is free when enemyHealth holds -1.
	 */
	public static int[] enemyX = new int[13];

	public static int[] enemyY = new int[13];

	public static int[] enemyDir = new int[13];

	/**
	 * Reused per kind. It holds the fall speed while a kind-3 enemy jumps, the knock-down
	 * countdown for kinds 0 and 7, the bay object index for robots (kind 20) and the origin x for
	 * squids (kind 6).
	 */
	public static int[] enemyCounter = new int[13];

	/**
	 * Countdown for the current enemy state, or the origin y for squids.
	 */
	public static int[] enemyPhaseTimer = new int[13];

	/**
	 * 100 at spawn, -1 for a free slot. Squids use it as a phase counter from 100 to 611, and kind
	 * 5 pins it at 999999 every update.
	 */
	public static int[] enemyHealth = new int[13];

	public static int[] enemyState = new int[13];

	/**
	 * Object id that damageEnemy triggers when this enemy is defeated; 0 means none.
	 */
	public static int[] enemyTargetId = new int[13];

	public static int[] enemyKind = new int[13];

	public static int[] enemyFlinch = new int[13];

	/**
	 * 1 once the enemy has seen the player in front of it within 128 units. Hits on an unalerted
	 * guard kill it at once.
	 */
	public static int[] enemyAlert = new int[13];

	/**
	 * Grapple anchor picked by updateObjects: the nearest FLAG_ANCHOR more than 64 units above the
	 * player. resetLevel sets -9999 so canReachAnchor fails until an anchor is found.
	 */
	public static int targetX;

	public static int targetY;

	/**
	 * Set during a rope reel-in jump: 1 launches the player left and 2 launches them right when
	 * the rope becomes short enough.
	 */
	public static int jumpDir;

	/**
	 * Nearest anchor other than the one currently swung on. While swinging it decides the facing
	 * and the launch direction toward the next anchor.
	 */
	public static int altTargetX;

	public static int altTargetY;

	/**
	 * The anchor in use at the start of the current swing pass; updateObjects copies it into
	 * altTarget before searching again.
	 */
	public static int prevTargetX;

	public static int prevTargetY;

	/**
	 * The has flags below are 1 when loadObjects finds that the level needs that sprite set;
	 * loadLevel loads the matching layer and data only when its flag is set.
	 */
	public static int hasWater;

	public static int hasRocks;

	public static int hasRobots;

	public static int hasEnemies;

	public static int hasSquids;

	public static int hasSayle;

	public static int hasSayle2;

	public static int hasGrins;

	public static int hasVoles;

	public static int hasVole2;

	public static int hasYassen;

	public static boolean exitAlarm;

	public static boolean cutsceneDone;

	/**
	 * Vertical offset added when drawing the player, enemies and effects at their world positions.
	 */
	public static int rowOffset = 6;

	/**
	 * Distance from the player's position to the hand point of avatar frame 26, computed by
	 * attachRope so the rope ends at the hand.
	 */
	public static int hookOffsetX;

	public static int hookOffsetY;

	/**
	 * Rope length in world units, capped at 144 while swinging; it is shortened right after
	 * attaching to pull the player in.
	 */
	public static int ropeLength;

	/**
	 * Pendulum angle in 8.8 fixed point: the whole part, angle >> 8, indexes Trig.sin and
	 * Trig.cos.
	 */
	public static int swingAngle;

	public static int swingSpeed;

	public static int swingAccel;

	/**
	 * Object index the player stood on during the previous updateObjects pass. Comparing it with
	 * triggerId makes switches and triggers fire only when the player enters a column, not on
	 * every frame.
	 */
	public static int prevTrigger;

	public static int triggerId;

	/**
	 * Frames left while the gadget is held on a FLAG_ZITCREAMFLOOR or FLAG_AIRVENT. It starts at
	 * 35 and is shown in the HUD bar; hurtPlayer cancels it.
	 */
	public static int countdown;

	/**
	 * Rope length change per swing pass: 0 holds, -16 reels in for a launch jump.
	 */
	public static int ropeDelta;

	public static int playerX;

	public static int playerY;

	public static int velX;

	public static int velY;

	public static int slideStartX;

	/**
	 * Set during a frame by falling rocks; the camera shakes that frame and then it is cleared.
	 */
	public static int shakeCamera;

	public static int showHitSpark;

	public static boolean paused;

	/**
	 * 1 once the level is finished; unloadState then loads the next level instead of returning to
	 * the menu.
	 */
	public static int levelCleared;

	/**
	 * Misc sprite rows for the HUD gadget icon, indexed by gadget; entry 4 is shown while
	 * swinging.
	 */
	public static final int[] gadgetIcons = {15, 16, 17, 50, 91};

	public static int inWater;

	/**
	 * Selected gadget, or -1 before one is picked up; it cycles from 0 to gadgetCount - 1.
	 */
	public static int gadget = -1;

	public static int gadgetCount = 3;

	public static int gadgetUpgrade;

	/**
	 * Health at the last input pass. A change that is not a full heal restarts the regeneration
	 * delay.
	 */
	public static int prevHealth = 100;

	public static int health = 100;

	/**
	 * Underwater air. It drops by 1 on each of the two player updates per frame, so a full 252
	 * lasts 126 frames of plain swimming.
	 */
	public static int air = 252;

	/**
	 * Input passes since the last damage. Past 56, health rises by 1 per player update until it
	 * reaches 100.
	 */
	public static int healthTimer;

	/**
	 * Parameter of the open door or air vent the player stands on, -1 when none, and 127 for the
	 * level exit door.
	 */
	public static int teleportId = -1;

	public static int facing = 1;

	/**
	 * 1 idle, 2 walk, 3 jump, 4 fall, 5 land or duck, 6 punch, 7 hurt, 8 slide, 9 reaching arm, 10
	 * and 15 aiming the grapple, 11 swinging, 12 throwing, 13 swimming, 14 at the surface, 16
	 * grappling in the air, 17 drowned.
	 */
	public static int playerState = 1;

	/**
	 * Enemy slot within punching range, found by updateEnemies or enemyAt; -1 when none.
	 */
	public static int nearbyEnemy = -1;

	public static int landTimer;

	public static int punchTimer;

	public static int hurtTimer;

	public static int deathTimer;

	public static int reachTimer;

	/**
	 * Lets one reaching-arm stroke hit at most one switch.
	 */
	public static int reachArmed;

	public static int grappleTimer;

	public static int shootTimer;

	/**
	 * 1 while hanging on the rope; it counts in the idle test that sums all action timers.
	 */
	public static int swinging;

	public static int hookFrame;

	public static int slideTimer;

	public static boolean onGround;

	public static boolean wasOnGround;

	public static int groundY;

	/**
	 * Reach distance of the arm for reachTimer 0 to 6. The arm extends while reachTimer falls from
	 * 6 to 3 and retracts from 2 to 0.
	 */
	public static int[] arcOffsets = {16, 32, 48, 64, 48, 32, 16};

	/**
	 * Retracting step with the same reach, used when the arm hits something: at reachTimer 4 (48
	 * units out) a hit jumps to 2 (48 units on the way back).
	 */
	public static int[] arcSteps = {0, 1, 2, 3, 2, 1, 0};

	public static int hitX;

	public static int hitY;

	public static boolean showLevelIntro;

	/**
	 * Set when a teleport, fade or restart happens; the next updateGame returns before drawing so
	 * a half-updated scene is never shown.
	 */
	public static int skipFrame;

	public static boolean inGameMenu;

	/**
	 * True while loadState or an unload runs; paint then skips the menu, play and game-over
	 * updates, and drawTextBox picks the menu font.
	 */
	public static boolean transitioning = true;

	public static int animTick;

	public static int frameCount;

	/**
	 * -1 until the player answers the sound prompt on menu screen 0, then 1 on or 0 off.
	 */
	public static int soundOn = -1;

	public static int menuCursor;

	public static int menuSize;

	/**
	 * 1 while a squid touches the swimming player; the air bar flashes.
	 */
	public static int squidHit;

	public static int levelIndex;

	public static int loadProgress;

	/**
	 * Current menu screen. The stack below lets popScreen return to the previous one, up to 16
	 * levels deep.
	 */
	public static int screenId = 0;

	public static int[] screenStack = new int[16];

	public static int screenDepth = 0;

	public static int menuPage;

	public static int cutsceneTimer;

	public static int cutsceneX;

	public static int cutsceneY;

	public static int messageTimer;

	public static int messageIndex;

	public static int messageX;

	public static int messageY;

	/**
	 * Next object in a chain of messages or cutscenes, to be opened when the current message
	 * closes. 125 and 126 are pseudo-targets: 125 starts exitPhase 1 and 126 ends the level.
	 */
	public static int pendingObject = -1;

	/**
	 * Effect slots in parallel arrays of 24; a slot is free when effectTimer is 0.
	 */
	public static int[] effectX = new int[24];

	public static int[] effectY = new int[24];

	public static int[] effectDx = new int[24];

	public static int[] effectDy = new int[24];

	public static int[] effectDir = new int[24];

	public static int[] effectTimer = new int[24];

	public static int[] effectKind = new int[24];

	public static SoundPlayer musicPlayer;

	public static SoundPlayer[] soundPlayers = new SoundPlayer[5];

	/**
	 * Message lifetime multiplier; 7 * 99999 frames keeps a message open until the fire key closes
	 * it.
	 */
	public static int messageDuration = 99999;

	/**
	 * Per level text: 0 centred box at the top, 1 box at the message object's position, any other
	 * value a box above the player.
	 */
	public static int[] levelTextKinds = new int[64];

	public static StringBuffer[] levelText = new StringBuffer[64];

	/**
	 * 1 after a level has been entered and saved. The main menu then shows its continue layout,
	 * and the rating screen appears only while it is set.
	 */
	public static int canContinue;

	public static int menuLocked;

	/**
	 * Kind key for each loaded string; findString looks strings up by kind, and menus expect
	 * consecutive kinds to be stored next to each other.
	 */
	public static int[] stringKinds = new int[128];

	public static StringBuffer[] stringTable = new StringBuffer[128];

	public static int stringCount;

	/**
	 * 0 none, 1 curtains closing over 3 frames, 2 curtains opening over 3 frames.
	 */
	public static int fadeState;

	public static int fadeTimer;

	/**
	 * Set when the level ends; the next updateGame shows the rating and requests a state change.
	 */
	public static int levelFadeOut;

	/**
	 * Sprite tables with 8 values per row: source x, source y, width, height, anchor x, anchor y,
	 * then a hand point used for ropes and the arm.
	 */
	public static short[][] avatarSprites;

	public static short[][] swimSprites;

	public static short[][] enemySprites;

	public static short[][] scenerySprites;

	public static short[][] miscSprites;

	public static short[][] smokeSprites;

	public static short[][] robotSprites;

	public static short[][] squidSprites;

	public static short[][] grinSprites;

	public static short[][] sayleSprites;

	public static short[][] sayle2Sprites;

	public static short[][] voleSprites;

	public static short[][] vole2Sprites;

	public static short[][] rocksSprites;

	public static short[][] yassenSprites;

	/**
	 * Animation tables read by drawAnimation: frame count, entries per frame, an offset flag, then
	 * the frame entries.
	 */
	public static short[] rocksAnim;

	public static short[] yassenAnim;

	public static short[] squidLegAnim;

	public static short[] squidHeadAnim;

	public static short[] grappleAnim;

	public static short[] aimDiagonalAnim;

	public static short[] aimUpAnim;

	public static short[] swingAnim;

	public static short[] dripAnim;

	public static short[] smokeAnim;

	/**
	 * Length of the entry last opened by openEntry; readEntryInto and loadImage size their buffers
	 * from it.
	 */
	public static int resourceLength;

	/**
	 * Scratch buffer for loadSpriteData; it is nulled after each load to free memory.
	 */
	public static byte[] levelBuffer;

	public static int soundsLoaded = 0;

	/**
	 * Scratch output of loadStrings, consumed and cleared by appendStrings and loadLevelText.
	 */
	public static int[] stringKeys;

	public static String[] stringPool;

	public static int loadedFont = -1;

	/**
	 * True when the current text did not fit in maxLines; the fire key then shows the next page
	 * instead of closing the box.
	 */
	private static boolean textOverflow;

	/**
	 * Character index where the current page of text starts; wrapNext is where the following page
	 * starts.
	 */
	private static int wrapStart;

	private static int wrapNext;

	/**
	 * Buffer shown last. StringBuffer.equals compares identity, so paging resets only when a
	 * different buffer object is passed in.
	 */
	private static StringBuffer lastText;

	private static StringBuffer[] textLines = new StringBuffer[5];

	private static boolean textRebuild = true;

	private static int lastLine;

	/**
	 * Lines per text page. textLines has 5 entries, so it must not exceed 5.
	 */
	private static int maxLines = 5;

	private static int splashStartFrame;

	private static int splashIndex;

	private static Image splashImage;

	/**
	 * Entries of the "/p" archive shown in turn as splash screens.
	 */
	private static int[] splashImageIds = {21, 22, 18, 8};

	public static int menuGlowTick = 0;

	static {
		// Object type names, indexed by object type.
		String[] flagNames = {
			"(null)",
			"FLAG_RECTRACTABLE_FLOOR",
			"FLAG_PLAYER_STARTPOS",
			"FLAG_DOOR",
			"FLAG_SWITCH",
			"FLAG_TSWITCH",
			"FLAG_CAMERA",
			"FLAG_ALARM",
			"FLAG_LASER",
			"FLAG_MINE",
			"FLAG_ROBOTBAY",
			"FLAG_ANCHOR",
			"FLAG_CUTSCENE",
			"FLAG_TEXTMESSAGE",
			"FLAG_TRIGGER",
			"FLAG_PERSISTANTCUT",
			"FLAG_ENEMYGENERATOR",
			"FLAG_TRACEMAKER",
			"FLAG_ZITCREAMFLOOR",
			"FLAG_PICKUP",
			"FLAG_ROCKS",
			"FLAG_DRIPS",
			"FLAG_AIRVENT"
		};
	}

	/**
	 * Opens a packaged resource stream by its archive path. Returns null on
	 * failure so callers can decide how to handle missing assets.
	 */
	public static InputStream openResource(String name) {
		// A missing resource or a failed class lookup becomes a null return instead of an
		// exception.
		try {
			// Looked up through the MILEENTRY class, so names that begin with '/' are resolved
			// from the root of the application's resources.
			return Class.forName("MILEENTRY").getResourceAsStream(name);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Retrieves one sub-resource from an indexed archive. The archive begins
	 * with a count byte followed by 32-bit absolute offsets (count + 1 entries,
	 * the last marking the archive end). This returns a stream positioned at
	 * the start of the requested entry and records its length in
	 * {@link #resourceLength}. Returns null on failure.
	 */
	public static InputStream openEntry(String name, int index) {
		try {
			// If openResource returned null, the first read fails and the catch below returns
			// null.
			DataInputStream in = new DataInputStream(openResource(name));
			// Only one count byte is read, so an archive holds at most 255 entries.
			int count = in.readUnsignedByte();
			int[] offsets = new int[count + 1];
			for (int i = 0; i < count + 1; i++) {
				offsets[i] = in.readInt();
			}
			// The stream is already past the 1 + 4 * (count + 1) header bytes, so the offset is
			// measured from the end of the offset table. With 3 entries the header is 17 bytes,
			// and offset 40 lands at file byte 57.
			skipBytes(in, offsets[index]);
			// An index past the table throws inside the try block, and the method then returns
			// null.
			resourceLength = offsets[index + 1] - offsets[index];
			return in;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Skips by reading into a 128-byte scratch buffer. If the stream ends early it returns quietly
	 * and leaves the stream at its end.
	 */
	private static void skipBytes(InputStream in, int bytes) throws Exception {
		byte[] scratch = new byte[128];
		int done = 0;
		while (done < bytes) {
			int left = bytes - done;
			int take = left > 128 ? 128 : left;
			int read = in.read(scratch, 0, take);
			if (read == -1) {
				return;
			}
			done += read;
		}
	}

	/**
	 * Reads a named entry of the packed data file as big-endian shorts. The
	 * "/NFO" index starts with a 4-byte count followed by 56-byte records: a
	 * 4-byte offset, a 4-byte length, then a 48-byte ASCII name with '\'
	 * folded to '/'. On a match the entry is read from "/DAT" at that offset.
	 * Returns null when no entry matches the given name.
	 */
	private static short[] loadShortData(String name) {
		// Both the "/NFO" index and the "/DAT" blob go into one 10240-byte buffer, so only entries
		// that lie fully within the first 10240 bytes of the data file can be read.
		StringBuffer sb = new StringBuffer(1);
		byte[] data = new byte[10240];
		GameCanvas.readResource("/NFO", data);
		// The count is little-endian (see bytesToInt). Records begin at byte 4 and are 56 bytes
		// apart, so at most 182 fit in the buffer.
		int count = bytesToInt(data[0], data[1], data[2], data[3]);
		int len = 0;
		int off = 0;
		int i;
		for (i = 0; i < count * 56; i += 56) {
			off = bytesToInt(data[i + 0 + 4],data[i + 1 + 4],data[i + 2 + 4],data[i + 3 + 4]);
			len = bytesToInt(data[i + 0 + 8],data[i + 1 + 8],data[i + 2 + 8],data[i + 3 + 8]);
			sb.setLength(0);
			for (int j = 0; j < 48; j++) {
				// A zero byte ends the name early by pushing j out of the loop.
				if (data[i + 12 + j] == 0) {
					j = 999;
				} else if (data[i + 12 + j] == '\\') {
					sb.append('/');
				} else {
					sb.append((char)data[i + 12 + j]);
				}
			}
			if (sb.toString().compareTo(name) == 0) {
				// A match sets i to a value that cannot equal count * 56 for a real index, so the
				// miss test below only fires after a full scan.
				i = 55944;
				break;
			}
		}
		if (i == count * 56) {
			return null;
		}
		// Read the matched entry's data section.
		GameCanvas.readResource("/DAT", data);
		// An odd length drops its last byte. For example, data bytes 0x01, 0x02 become the short
		// 258.
		short[] values = new short[len >> 1];
		for (int j = 0; j < (len >> 1); j++) {
			values[j] = (short)(((data[(j << 1) + off] & 0xFF) << 8) | (data[(j << 1) + off + 1] & 0xFF));
		}
		return values;
	}

	/**
	 * Copies one archive entry into dest and returns its length. On any failure, including an
	 * entry longer than dest, it returns 0 and the caller sees an empty entry.
	 */
	private static int readEntryInto(String resName, int idx, byte[] dest) {
		try {
			InputStream in = openEntry(resName, idx);
			byte[] buf = new byte[resourceLength];
			int n = GameCanvas.readFully(in, buf);
			System.arraycopy(buf, 0, dest, 0, n);
			in.close();
			return n;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Reads a named entry of the packed data file as rows of eight unsigned
	 * big-endian shorts (16 bytes per row). Uses the same "/NFO" index as
	 * {@link #loadShortData(String)}. Returns null when the entry is not found.
	 */
	private static short[][] loadSpriteData(String name) {
		// Walks the index the same way as loadShortData but uses levelBuffer as its scratch
		// buffer, which is nulled on every exit.
		StringBuffer sb = new StringBuffer(1);
		levelBuffer = new byte[10240];
		GameCanvas.readResource("/NFO", levelBuffer);
		int count = bytesToInt(levelBuffer[0], levelBuffer[1], levelBuffer[2], levelBuffer[3]);
		int len = 0;
		int off = 0;
		int i;
		for (i = 0; i < count * 56; i += 56) {
			off = bytesToInt(levelBuffer[i + 0 + 4],levelBuffer[i + 1 + 4],levelBuffer[i + 2 + 4],levelBuffer[i + 3 + 4]);
			len = bytesToInt(levelBuffer[i + 0 + 8],levelBuffer[i + 1 + 8],levelBuffer[i + 2 + 8],levelBuffer[i + 3 + 8]);
			sb.setLength(0);
			for (int j = 0; j < 48; j++) {
				if (levelBuffer[i + 12 + j] == 0) {
					j = 999;
				} else if (levelBuffer[i + 12 + j] == '\\') {
					sb.append('/');
				} else {
					sb.append((char)levelBuffer[i + 12 + j]);
				}
			}
			if (sb.toString().compareTo(name) == 0) {
				i = 55944;
				break;
			}
		}
		if (i == count * 56) {
			levelBuffer = null;
			return null;
		}
		GameCanvas.readResource("/DAT", levelBuffer);
		// Each row holds 16 bytes, so len >> 4 rows of 8 shorts; short j goes to row j >> 3,
		// column j & 7.
		short[][] rows = new short[len >> 4][8];
		for (int j = 0; j < (len >> 1); j++) {
			rows[j >> 3][j & 7] = (short)(((levelBuffer[(j << 1) + off] & 0xFF) << 8) | (levelBuffer[(j << 1) + off + 1] & 0xFF));
		}
		levelBuffer = null;
		return rows;
	}

	/**
	 * Decodes entry idx of the "/p" image archive with Image.createImage. Any failure, including a
	 * missing archive, returns null.
	 */
	public static Image loadImage(int idx) {
		try {
			InputStream in = openEntry("/p", idx);
			byte[] data = new byte[resourceLength];
			in.read(data);
			in.close();
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Stops every sound effect player and the music player.
	 */
	private static void stopAllSounds() {
		// Each of the five effect players and the music player is stopped only if it exists, since
		// unloadSounds may have released them.
		if (soundPlayers[0] != null) {
			GameCanvas.stopSound(soundPlayers[0]);
		}
		if (soundPlayers[1] != null) {
			GameCanvas.stopSound(soundPlayers[1]);
		}
		if (soundPlayers[2] != null) {
			GameCanvas.stopSound(soundPlayers[2]);
		}
		if (soundPlayers[3] != null) {
			GameCanvas.stopSound(soundPlayers[3]);
		}
		if (soundPlayers[4] != null) {
			GameCanvas.stopSound(soundPlayers[4]);
		}
		if (musicPlayer != null) {
			GameCanvas.stopSound(musicPlayer);
		}
	}

	/**
	 * Releases every sound player to free memory.
	 */
	private static void unloadSounds() {
		// Cleared first so that the next loadSounds builds every player again.
		soundsLoaded = 0;
		if (soundPlayers[0] != null) {
			soundPlayers[0] = GameCanvas.releaseSound(soundPlayers[0]);
		}
		if (soundPlayers[1] != null) {
			soundPlayers[1] = GameCanvas.releaseSound(soundPlayers[1]);
		}
		if (soundPlayers[2] != null) {
			soundPlayers[2] = GameCanvas.releaseSound(soundPlayers[2]);
		}
		if (soundPlayers[3] != null) {
			soundPlayers[3] = GameCanvas.releaseSound(soundPlayers[3]);
		}
		if (soundPlayers[4] != null) {
			soundPlayers[4] = GameCanvas.releaseSound(soundPlayers[4]);
		}
		if (musicPlayer != null) {
			musicPlayer = GameCanvas.releaseSound(musicPlayer);
		}
	}

	/**
	 * Creates the five sound effect players and the music player, once.
	 */
	private static void loadSounds() {
		// Guarded by soundsLoaded, so menus and levels can call this freely; only the first call
		// after an unload creates players.
		if (soundsLoaded == 0) {
			// Shows the busy dots because creating six players can take a while.
			showBusy();
			soundPlayers[0] = GameCanvas.createSoundPlayer(0);
			soundPlayers[1] = GameCanvas.createSoundPlayer(1);
			soundPlayers[2] = GameCanvas.createSoundPlayer(2);
			soundPlayers[3] = GameCanvas.createSoundPlayer(3);
			soundPlayers[4] = GameCanvas.createSoundPlayer(4);
			musicPlayer = GameCanvas.createSoundPlayer(5);
			soundsLoaded = 1;
		}
	}

	/**
	 * Loads the save data, the sounds and the shared animation tables after
	 * the splash screens, then requests the next state.
	 */
	private static void initResources() {
		// Runs once, straight from drawSplash after the last image. The save is loaded before
		// anything else, so canContinue and the level index are known by the time the menu opens.
		GameCanvas.loadGame("AR");
		GameCanvas.fps = 7;
		GameCanvas.flushFrame();
		loadSounds();
		showProgress(10);
		grappleAnim = loadShortData("/AMA");
		aimDiagonalAnim = loadShortData("/AAD");
		showProgress(20);
		aimUpAnim = loadShortData("/AAU");
		swingAnim = loadShortData("/S");
		showProgress(30);
		smokeAnim = loadShortData("/sA");
		rocksAnim = loadShortData("/R");
		showProgress(40);
		yassenAnim = loadShortData("/YH");
		// These tables are read but not kept, yet their loads still advance the progress bar.
		loadShortData("/YS");
		showProgress(50);
		loadShortData("/SF");
		loadShortData("/SF2");
		showProgress(60);
		showProgress(70);
		squidLegAnim = loadShortData("/L");
		squidHeadAnim = loadShortData("/H");
		dripAnim = loadShortData("/W");
		showProgress(80);
		// Trig must be initialised before any swing update or attachRope calls Trig.sin, Trig.cos
		// or Trig.sqrt.
		Trig.init();
		showProgress(100);
		// Asks GameCanvas to move on; nextState still holds its starting value 3 at this point.
		GameCanvas.frameDone = true;
	}

	// Little-endian 32-bit integer.
	private static int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
		// Example: bytes 0x10, 0x00, 0x00, 0x00 give 16.
		return (b3 & 0xff) << 24 | (b2 & 0xff) << 16 | (b1 & 0xff) << 8 | (b0 & 0xff) << 0;
	}

	/**
	 * Builds the mode chosen in nextState. transitioning stays true throughout, so paint only
	 * draws loading screens, and it is cleared after a fixed one-second pause.
	 */
	public static void loadState() {
		gameState = nextState;
		transitioning = true;
		if (gameState == 1) {
			loadMenu();
		}
		if (gameState == 2) {
			loadLevel();
		}
		if (gameState == 3) {
			loadGameOver();
		}
		try {
			Thread.sleep(1000L);
		} catch (Exception ex) {}
		transitioning = false;
	}

	/**
	 * Called every frame. Modes 7, 99, 5 and 4 draw even while transitioning; the interactive
	 * menu, play and game-over updates run only after loading has finished.
	 */
	public static void paint() {
		Thread.yield();
		if (gameState == 7) {
			drawSplash();
		}
		if (gameState == 99) {
			GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -16777216);
			// Draws loadingDot + 1 dots: 0 gives one dot and 3 gives four, and the count then
			// wraps to one.
			for (int i = 0; i < loadingDot + 1; i++) {
				GameCanvas.fillRect(2 + (i << 2), 2, 2, 2, -6250336);
			}
			loadingDot++;
			loadingDot %= 4;
			return;
		}
		if (gameState == 5) {
			drawLevelIntro();
		}
		if (gameState == 4) {
			drawLoading();
		}
		if (transitioning) {
			return;
		}
		if (gameState == 1) {
			updateMenu();
		}
		if (gameState == 2) {
			updateGame();
		}
		if (gameState == 3) {
			drawGameOver();
		}
	}

	/**
	 * Tears down the current mode and picks the next: the menu always leads to a level, a level
	 * returns to the menu unless it was cleared, and game over returns to the menu.
	 */
	public static void unloadState() {
		if (gameState == 1) {
			unloadMenu();
			nextState = 2;
		}
		if (gameState == 2) {
			unloadLevel();
			nextState = 1;
			// levelIndex was already advanced when the level was cleared, so loading mode 2 again
			// starts the next level.
			if (levelCleared == 1) {
				nextState = 2;
			}
			if (jumpLevel != -1) {
				levelIndex = jumpLevel;
				jumpLevel = -1;
				nextState = 2;
			}
		}
		if (gameState == 3) {
			unloadGameOver();
			nextState = 1;
		}
	}

	/**
	 * For event 1 it silences all sound and opens a pause screen: the in-game menu (screen 10)
	 * during play, or resume screen 3 in the main menu.
	 */
	public static void handleInterrupt(int event) {
		if (event == 1) {
			stopAllSounds();
			// If a load is still running, it waits 6 seconds so sounds are not released while
			// loading code may still be using them.
			if (transitioning) {
				try {
					Thread.sleep(6000L);
				} catch (Exception ex) {}
			}
			Thread.yield();
			if (!transitioning) {
				unloadSounds();
			}
			if (gameState == 3) {
				inGameMenu = true;
			}
			if (gameState == 2 && !transitioning) {
				selectFont(0);
				inGameMenu = true;
				screenId = 10;
				screenDepth = 0;
			}
			if (gameState == 1 && screenId != 3) {
				pushScreen(3);
			}
		}
	}

	/**
	 * The save record: what continuing needs, the fields a new game resets.
	 */
	public static void readSaveData(DataInputStream in) throws IOException {
		levelIndex = in.readInt();
		canContinue = in.readInt();
		gadget = in.readInt();
		gadgetCount = in.readInt();
		gadgetUpgrade = in.readInt();
	}

	public static void writeSaveData(DataOutputStream out) throws IOException {
		out.writeInt(levelIndex);
		out.writeInt(canContinue);
		out.writeInt(gadget);
		out.writeInt(gadgetCount);
		out.writeInt(gadgetUpgrade);
	}

	/**
	 * Keypad code: ends the level being played and loads the next one, after the last the first.
	 */
	public static void advanceLevel() {
		goToLevel(levelIndex + 1 == GameData.levels.length ? 1 : levelIndex + 2);
	}

	/**
	 * Level the keypad code asked for, or -1. Keys arrive on another thread than the frames, so
	 * unloadState, between frames, makes it the level index.
	 */
	public static int jumpLevel = -1;

	/**
	 * Keypad code: ends the level being played and loads level n, counting from 1, with no rating.
	 */
	public static void goToLevel(int n) {
		if (gameState != 2 || transitioning || n > GameData.levels.length) {
			return;
		}
		jumpLevel = n - 1;
		GameCanvas.frameDone = true;
	}

	/**
	 * Reads a string table: a count, a bit set marking entries that repeat an
	 * earlier entry, then per entry a key and either a back reference or the
	 * UTF text.
	 */
	private static void loadStrings(InputStream stream) {
		// Layout: an unsigned short count, ceil(count / 8) bytes of repeat flags, then for each
		// entry a short key and either a back reference or UTF text.
		try {
			DataInputStream in = new DataInputStream(stream);
			int count = in.readUnsignedShort();
			stringKeys = new int[count];
			stringPool = new String[count];
			// One flag bit per entry, rounded up; 10 entries need 2 bytes.
			byte[] repeated = new byte[count / 8 + (count % 8 == 0 ? 0 : 1)];
			in.readFully(repeated);
			for (int i = 0; i < count; i++) {
				stringKeys[i] = in.readShort();
				// Bits are read most significant first: entry 10 uses byte 1, mask 0x20.
				if ((repeated[i / 8] & 1 << 8 - i % 8 - 1) != 0) {
					int ref;
					// Back references are 2 bytes wide only when there are more than 255 entries.
					if (count > 255) {
						ref = in.readUnsignedShort();
					} else {
						ref = in.readUnsignedByte();
					}
					stringPool[i] = stringPool[ref];
				} else {
					stringPool[i] = in.readUTF();
				}
			}
			in.close();
		} catch (Exception ex) {
		}
	}

	private static void clearStringPool() {
		stringKeys = null;
		if (stringPool != null) {
			for (int i = 0; i < stringPool.length; i++) {
				stringPool[i] = null;
			}
		}
		stringPool = null;
	}

	/**
	 * Adds every string of "/ct" entry index to the shared table after the strings already there.
	 * Menus and levels call it several times in a row, and the total across one load must stay
	 * within 128.
	 */
	private static void appendStrings(int index) {
		InputStream stream = openEntry("/ct", index);
		loadStrings(stream);
		for (int i = 0; i < stringKeys.length; i++) {
			stringKinds[stringCount + i] = stringKeys[i];
		}
		for (int i = 0; i < stringPool.length; i++) {
			// Kind 25 carries a '$' placeholder for the application version.
			if (stringKinds[stringCount + i] == 25) {
				// The text before '$' and after it are joined around the MIDlet-Version
				// application property.
				int mark = stringPool[i].indexOf("$");
				stringPool[i] = new StringBuffer().append(stringPool[i].substring(0, mark))
						.append(MILEENTRY.instance.getAppProperty("MIDlet-Version"))
						.append(stringPool[i].substring(mark + 1)).toString();
			}
			stringTable[stringCount + i] = new StringBuffer(stringPool[i]);
		}
		stringCount += stringKeys.length;
		clearStringPool();
	}

	/**
	 * Fills levelText from index 0 with the strings of "/lt" entry level; at most 64 fit, and
	 * older entries beyond the new count are left in place.
	 */
	private static void loadLevelText(int level) {
		InputStream stream = openEntry("/lt", level);
		loadStrings(stream);
		for (int i = 0; i < stringKeys.length; i++) {
			levelTextKinds[i] = stringKeys[i];
		}
		for (int i = 0; i < stringPool.length; i++) {
			levelText[i] = new StringBuffer(stringPool[i]);
		}
		clearStringPool();
	}

	/**
	 * Returns the first slot whose kind matches, scanning all 128 slots, or 0 when none matches,
	 * so a missing kind shows the first string.
	 */
	private static int findString(int kind) {
		for (int i = 0; i < 128; i++) {
			if (stringKinds[i] == kind) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Only the text entries are cleared; stringKinds keeps its old values until appendStrings
	 * overwrites them.
	 */
	private static void clearStrings() {
		for (int i = 0; i < stringCount; i++) {
			stringTable[i] = null;
		}
		stringCount = 0;
	}

	/**
	 * Does nothing if the requested font is already loaded. Otherwise it releases both boxes and
	 * loads only the requested one, so the other box must be selected again before it is drawn
	 * with.
	 */
	private static void selectFont(int font) {
		if (loadedFont == font) {
			return;
		}
		if (messageBox != null) {
			GameCanvas.freeTextStyle(messageBox);
		}
		if (altMessageBox != null) {
			GameCanvas.freeTextStyle(altMessageBox);
		}
		if (font == 0) {
			messageBox = GameCanvas.loadTextStyle("/sp2");
		} else {
			altMessageBox = GameCanvas.loadTextStyle("/sp");
		}
		loadedFont = font;
	}

	/**
	 * Switches to mode 4 just long enough for the flushed frame to be painted as a loading bar at
	 * this percentage, then restores the real mode.
	 */
	private static void showProgress(int progress) {
		int savedState = gameState;
		gameState = 4;
		loadProgress = progress;
		GameCanvas.flushFrame();
		gameState = savedState;
	}

	/**
	 * Same trick with mode 99 to flush one frame of busy dots during a long load.
	 */
	private static void showBusy() {
		int savedState = gameState;
		gameState = 99;
		GameCanvas.flushFrame();
		gameState = savedState;
	}

	/**
	 * Builds a level in a fixed order. Objects come first because loadObjects sets the has flags
	 * that decide which sprite sets are loaded below; then come the map, the level reset and the
	 * strings.
	 */
	private static void loadLevel() {
		showBusy();
		loadSounds();
		objectData = new byte[1024];
		loadObjects();
		showBusy();
		levelMap = new byte[2048];
		readEntryInto("/lm", levelIndex, levelMap);
		// Width and height come from the map header as signed bytes.
		mapWidth = levelMap[2];
		mapHeight = levelMap[3];
		resetLevel();
		loadLevelText(levelIndex);
		appendStrings(2);
		appendStrings(4);
		showBusy();
		canContinue = 1;
		// Entering a level marks the game as continuable and saves at once.
		GameCanvas.saveGame("AR");
		// Forces selectFont to reload, since unloadLevel or unloadMenu released the text boxes
		// without resetting loadedFont.
		loadedFont = -1;
		selectFont(0);
		showLevelIntro = true;
		showProgress(10);
		// GameData.levels[levelIndex][0] and [1] choose the tile layer: column 0 value 3 uses
		// layer 1, and value 5 uses layer 2 or 3 depending on column 1. All other levels use layer
		// 0.
		if (GameData.levels[levelIndex][0] != 2 && GameData.levels[levelIndex][0] != 4) {
			if (GameData.levels[levelIndex][0] == 3) {
				tileLayer = GameCanvas.loadLayer(1);
			} else if (GameData.levels[levelIndex][0] == 5 && GameData.levels[levelIndex][1] == 1) {
				tileLayer = GameCanvas.loadLayer(2);
			} else if (GameData.levels[levelIndex][0] == 5 && GameData.levels[levelIndex][1] >= 2) {
				tileLayer = GameCanvas.loadLayer(3);
			} else {
				tileLayer = GameCanvas.loadLayer(0);
			}
		} else {
			tileLayer = GameCanvas.loadLayer(0);
		}
		overlayLayer = GameCanvas.loadLayer(4);
		if (hasWater != 0) {
			swimLayer = GameCanvas.loadLayer(5);
			swimSprites = loadSpriteData("/Swim.d");
		}
		showProgress(30);
		if (hasRocks != 0) {
			rocksLayer = GameCanvas.loadLayer(10);
			rocksSprites = loadSpriteData("/Rocks.d");
		}
		miscLayer = GameCanvas.loadLayer(6);
		flagLayer = GameCanvas.loadLayer(13);
		showProgress(40);
		if (hasRobots != 0) {
			robotLayer = GameCanvas.loadLayer(11);
			robotSprites = loadSpriteData("/Robot.d");
		}
		if (hasEnemies != 0) {
			enemySprites = loadSpriteData("/Enemy.d");
			enemyLayer = GameCanvas.loadLayer(15);
		}
		if (hasSquids != 0) {
			squidSprites = loadSpriteData("/Squid.d");
			squidLayer = GameCanvas.loadLayer(16);
		}
		showProgress(60);
		if (hasSayle != 0) {
			sayleSprites = loadSpriteData("/Sayle.d");
			sayleLayer = GameCanvas.loadLayer(12);
		}
		if (hasSayle2 != 0) {
			sayle2Sprites = loadSpriteData("/Sayle2.d");
			sayle2Layer = GameCanvas.loadLayer(14);
		}
		if (hasGrins != 0) {
			grinSprites = loadSpriteData("/Grin.d");
			grinLayer = GameCanvas.loadLayer(9);
		}
		if (hasVoles != 0) {
			voleSprites = loadSpriteData("/Vole.d");
			voleLayer = GameCanvas.loadLayer(17);
		}
		if (hasVole2 != 0) {
			vole2Sprites = loadSpriteData("/Vole2.d");
			vole2Layer = GameCanvas.loadLayer(19);
		}
		if (hasYassen != 0) {
			yassenSprites = loadSpriteData("/Yassen.d");
			yassenLayer = GameCanvas.loadLayer(20);
		}
		hudLayer = GameCanvas.loadLayer(7);
		showProgress(70);
		avatarSprites = loadSpriteData("/Avatar.d");
		scenerySprites = loadSpriteData("/Scenery.d");
		miscSprites = loadSpriteData("/Misc.d");
		smokeSprites = loadSpriteData("/Smoke.d");
		appendStrings(3);
		showProgress(100);
		inGameMenu = false;
		// Ends in mode 5, the intro prompt. One object update places the player at the
		// FLAG_PLAYER_STARTPOS, and one draw and one physics pass settle the first frame.
		gameState = 5;
		updateObjects();
		drawObjects();
		updatePlayer(false);
	}

	/**
	 * Reads the level's object records and notes which optional sprite sets
	 * the level needs.
	 */
	private static void loadObjects() {
		// Reads "/lf" entry levelIndex into objectData; the count byte is signed, so at most 127
		// objects are counted.
		readEntryInto("/lf", levelIndex, objectData);
		objectCount = objectData[0];
		hasWater = 0;
		hasRocks = 0;
		hasRobots = 0;
		hasEnemies = 0;
		hasSquids = 0;
		hasSayle = 0;
		hasSayle2 = 0;
		hasGrins = 0;
		hasVoles = 0;
		hasVole2 = 0;
		hasYassen = 0;
		// Some level kinds need the swim sprites regardless of their objects.
		if (GameData.levels[levelIndex][0] == 3) {
			hasWater = 1;
		}
		if (GameData.levels[levelIndex][0] == 4 || GameData.levels[levelIndex][1] == 9) {
			hasWater = 1;
		}
		for (int i = 0; i < objectCount; i++) {
			// Every object's starting state is saved before the first update changes it.
			initialStates[i] = (byte) objectState(i);
			if (objectType(i) == 20) {
				hasRocks = 1;
			}
			if (objectType(i) == 10) {
				hasRobots = 1;
			}
			// For FLAG_ENEMYGENERATOR objects, param2 is the enemy kind to spawn, and it decides
			// which enemy sprite set to load. Param2 6 requests squids.
			if (objectType(i) == 16) {
				if (objectParam2(i) == 0) {
					hasEnemies = 1;
				}
				if (objectParam2(i) == 7) {
					hasEnemies = 1;
				}
				if (objectParam2(i) == 6) {
					hasSquids = 1;
				}
				if (objectParam2(i) == 11) {
					hasSayle = 1;
				}
				if (objectParam2(i) == 5) {
					hasSayle2 = 1;
				}
				if (objectParam2(i) == 3) {
					hasGrins = 1;
				}
				if (objectParam2(i) == 10) {
					hasGrins = 1;
				}
				if (objectParam2(i) == 9) {
					hasVoles = 1;
				}
				if (objectParam2(i) == 4) {
					hasVole2 = 1;
				}
				if (objectParam2(i) == 8) {
					hasYassen = 1;
				}
				if (objectParam2(i) == 12) {
					hasYassen = 1;
				}
			}
		}
		if (GameData.levels[levelIndex][0] == 5 && GameData.levels[levelIndex][1] >= 2) {
			hasYassen = 1;
		}
	}

	/**
	 * Restarts the level in place after loading or a death: the view and object states go back to
	 * their starting values, the player, enemies, effects, messages and timers are cleared, and
	 * the start position is set again by the next updateObjects.
	 */
	private static void resetLevel() {
		// World coordinates use 32 units per map cell, so the world is 32 * mapWidth units wide.
		GameCanvas.setViewport(32 * mapWidth, 32 * mapHeight, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 0, 12, 128);
		for (int i = 0; i < objectCount; i++) {
			setObjectState(i, initialStates[i]);
		}
		prevHealth = 100;
		health = 100;
		healthTimer = 0;
		facing = GameData.levels[levelIndex][5];
		playerState = 1;
		onGround = true;
		wasOnGround = true;
		resetActions();
		deathTimer = 0;
		countdown = 0;
		for (int i = 0; i < 13; i++) {
			// Every enemy slot is freed; FLAG_ENEMYGENERATOR states were restored to 0 above, so
			// the enemies are spawned again.
			removeEnemy(i);
		}
		for (int i = 0; i < 24; i++) {
			effectTimer[i] = 0;
		}
		messageTimer = 0;
		pendingObject = -1;
		exitPhase = 0;
		bossTimer = 0;
		if (GameData.levels[levelIndex][0] == 5 && GameData.levels[levelIndex][1] == 3) {
			// In the level with columns [0] = 5 and [1] = 3, bossTimer starts at 144 and counts
			// down once exitPhase reaches 1.
			bossTimer = 144;
		}
		showHitSpark = 0;
		air = 252;
		// No anchor is reachable until updateObjects finds one.
		targetX = -9999;
		levelCleared = 0;
		levelFadeOut = 0;
		cutsceneTimer = 0;
		frameCount = 0;
	}

	/**
	 * Puts an enemy into the first free slot; returns the slot or -1.
	 */
	private static int spawnEnemy(int x, int y, int dir, int kind, int source, int target) {
		// Returns the slot index, or -1 when all 13 slots are busy. updateObjects stores the
		// result + 1 as the spawner's state, so a full table leaves the state at 0 and the spawn
		// is tried again on the next update.
		int offsetY = 32;
		// Kind 2 is stored as kind 0.
		if (kind == 2) {
			kind = 0;
		}
		for (int slot = 0; slot < 13; slot++) {
			if (enemyHealth[slot] == -1) {
				enemyDir[slot] = dir;
				enemyPhaseTimer[slot] = 0;
				enemyHealth[slot] = 100;
				enemyCounter[slot] = 0;
				enemyKind[slot] = kind;
				enemyState[slot] = 1;
				enemyFlinch[slot] = 0;
				enemyTargetId[slot] = 0;
				enemyAlert[slot] = 0;
				if (target > 0) {
					enemyTargetId[slot] = target;
				}
				if (kind == 20) {
					// Robots remember which bay object spawned them so they can walk back to it
					// later.
					enemyCounter[slot] = source;
					offsetY = 0;
				}
				// X is centred in the 32-unit cell, and y is moved to the cell's bottom edge
				// except for robots, which keep the bay's y.
				enemyX[slot] = x + 16;
				enemyY[slot] = y + offsetY;
				if (kind == 6) {
					// Squids orbit a fixed point; their origin is kept in enemyCounter and
					// enemyPhaseTimer.
					enemyCounter[slot] = enemyX[slot];
					enemyPhaseTimer[slot] = enemyY[slot];
				}
				return slot;
			}
		}
		return -1;
	}

	private static void removeEnemy(int slot) {
		enemyHealth[slot] = -1;
	}

	/**
	 * Releases every level resource. Optional layers whose has flags are off are still passed to
	 * GameCanvas.freeImage, which must therefore accept a layer that was never loaded.
	 */
	private static void unloadLevel() {
		transitioning = true;
		clearStrings();
		GameCanvas.freeTextStyle(messageBox);
		GameCanvas.freeTextStyle(altMessageBox);
		tileLayer = GameCanvas.freeImage(tileLayer);
		overlayLayer = GameCanvas.freeImage(overlayLayer);
		showBusy();
		if (hasWater != 0) {
			swimLayer = GameCanvas.freeImage(swimLayer);
		}
		if (hasRocks != 0) {
			rocksLayer = GameCanvas.freeImage(rocksLayer);
		}
		flagLayer = GameCanvas.freeImage(flagLayer);
		miscLayer = GameCanvas.freeImage(miscLayer);
		hudLayer = GameCanvas.freeImage(hudLayer);
		robotLayer = GameCanvas.freeImage(robotLayer);
		enemyLayer = GameCanvas.freeImage(enemyLayer);
		squidLayer = GameCanvas.freeImage(squidLayer);
		sayleLayer = GameCanvas.freeImage(sayleLayer);
		sayle2Layer = GameCanvas.freeImage(sayle2Layer);
		grinLayer = GameCanvas.freeImage(grinLayer);
		voleLayer = GameCanvas.freeImage(voleLayer);
		vole2Layer = GameCanvas.freeImage(vole2Layer);
		yassenLayer = GameCanvas.freeImage(yassenLayer);
		avatarSprites = null;
		swimSprites = null;
		enemySprites = null;
		scenerySprites = null;
		miscSprites = null;
		smokeSprites = null;
		robotSprites = null;
		squidSprites = null;
		grinSprites = null;
		sayleSprites = null;
		sayle2Sprites = null;
		voleSprites = null;
		vole2Sprites = null;
		rocksSprites = null;
		yassenSprites = null;
		levelMap = null;
		objectData = null;
	}

	/**
	 * Draws the visible 16-pixel tiles of the map for the given scroll position.
	 */
	private static void drawTiles(int scrollX, int scrollY) {
		// Tiles here are 16 screen pixels, and the scroll position is in the same pixels.
		int screenX = 0;
		int firstCol = scrollX / 16;
		int firstRow = scrollY / 16;
		int extraCols = 1;
		int extraRows = 1;
		// One extra column or row covers the partly visible tile at the edge; a view width that is
		// not a multiple of 16 needs two.
		if ((GameCanvas.viewWidth - GameCanvas.clipLeft) % 16 != 0) {
			extraCols = 2;
		}
		if ((GameCanvas.viewHeight - GameCanvas.clipTop) % 16 != 0) {
			extraRows = 2;
		}
		int lastCol = firstCol + (GameCanvas.viewWidth - GameCanvas.clipLeft) / 16 + extraCols;
		int lastRow = firstRow + (GameCanvas.viewHeight - GameCanvas.clipTop) / 16 + extraRows;
		if (lastCol > GameCanvas.mapWidth / 16) {
			lastCol = GameCanvas.mapWidth / 16;
		}
		if (lastRow > GameCanvas.mapHeight / 16) {
			lastRow = GameCanvas.mapHeight / 16;
		}
		for (int col = firstCol; col < lastCol; col++) {
			int screenY = 0;
			for (int row = firstRow; row < lastRow; row++) {
				int tile;
				// Map bytes are 1-based tile numbers; 0 wraps to tile 255 and byte 1 draws tile 0
				// from source x 0.
				if ((tile = levelMap[4 + mapWidth * row + col] - 1) < 0) {
					tile += 256;
				}
				// Subtracting the scroll's low four bits shifts the whole grid by the sub-tile
				// scroll amount.
				GameCanvas.drawSpriteClipped(tileLayer, screenX - (scrollX & 0xf) + GameCanvas.offsetX,
						screenY - (scrollY & 0xf) + GameCanvas.offsetY, 16, 16, 0, tile * 16, 0);
				screenY += 16;
			}
			screenX += 16;
		}
	}

	/**
	 * Follows a chain of message objects once the current message is closed.
	 */
	private static void advanceMessages() {
		// Runs only after the current message closes (messageTimer is 0). It opens the next
		// FLAG_TEXTMESSAGE in the chain or handles the pseudo-targets 125 and 126.
		if (messageTimer == 0 && pendingObject != -1) {
			GameCanvas.resetKeys();
			if (pendingObject == 125) {
				pendingObject = -1;
				exitPhase = 1;
				return;
			}
			if (pendingObject == 126) {
				// The levelCleared guard makes the level end once even if this path is reached
				// again before the fade finishes.
				if (levelCleared == 0) {
					levelFadeOut = 1;
					fadeTimer = 3;
					fadeState = 1;
					skipFrame = 1;
					levelIndex++;
					levelCleared = 1;
				}
				return;
			}
			if (objectType(pendingObject) == 13 && objectState(pendingObject) == 0) {
				setObjectState(pendingObject, (byte) 1);
				// The message stays open until the fire key closes it; see messageDuration.
				messageTimer = 7 * messageDuration;
				messageX = objectParam2(pendingObject) * 32;
				messageY = objectParam3(pendingObject) * 32;
				messageIndex = objectParam(pendingObject);
				// The loop index only drives the search for a linked FLAG_TEXTMESSAGE or
				// FLAG_PERSISTANTCUT with the same id as the target; a target of 125 or 126 wins
				// on the first pass.
				for (int i = 0; i < objectCount; i++) {
					if (objectTarget(pendingObject) == 126) {
						pendingObject = 126;
						return;
					}
					if (objectTarget(pendingObject) == 125) {
						pendingObject = 125;
						return;
					}
					if (objectTarget(pendingObject) == objectId(i) && objectId(i) != 0
							&& (objectType(i) == 13 || objectType(i) == 15)) {
						pendingObject = i;
						return;
					}
				}
			}
			if (objectType(pendingObject) == 15) {
				// Reaching a FLAG_PERSISTANTCUT in the chain ends the cutscene that held the
				// camera.
				cutsceneTimer = 0;
			}
			pendingObject = -1;
		}
	}

	/**
	 * Runs one frame of play, or of the in-game menu while inGameMenu is set. Play updates the
	 * world once, moves the camera, then draws tiles, objects, enemies, player, effects, text, HUD
	 * and fades in that order, since later draws cover earlier ones.
	 */
	private static void updateGame() {
		if (inGameMenu) {
			frameCount++;
			GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -16777216);
			// Screen 4 is help, screen 2 is the quit confirmation, and any other screen (10 after
			// a pause) is the main pause menu.
			if (screenId != 4) {
				clearScreen();
			}
			if (screenId == 4) {
				drawMenu(11, 12, 2, 2);
				drawTextBox(8, 0, GameCanvas.screenWidth - 16, 0, 1, 0, messageBox, stringTable[findString(55 + menuPage)]);
				// Mask 0x10030 is the fire or confirm key throughout; 0x40 is back and 0x20 opens
				// the menu.
				if ((GameCanvas.keysPressed & 0x10030) != 0) {
					if (menuCursor == 1) {
						popScreen();
					} else {
						// Help pages use string kinds 55 to 58 and wrap after page 3.
						menuPage++;
						if (menuPage == 4) {
							menuPage = 0;
						}
					}
				}
				if ((GameCanvas.keysPressed & 0x40) != 0) {
					popScreen();
					return;
				}
			} else if (screenId == 2) {
				drawMenu(3, 4, 2, 0);
				if ((GameCanvas.keysPressed & 0x10030) != 0) {
					if (menuCursor == 1) {
						// Confirming quit ends the level; unloadState then returns to the main
						// menu because levelCleared is 0.
						GameCanvas.frameDone = true;
						showBusy();
					}
					if (menuCursor == 0) {
						popScreen();
					}
				}
				if ((GameCanvas.keysPressed & 0x40) != 0) {
					popScreen();
					return;
				}
			} else {
				// The sound entry's label string is 8 or 36 depending on soundOn.
				if (soundOn == 0) {
					drawMenu(7, 8, 4, 0);
				} else {
					drawMenu(7, 36, 4, 0);
				}
				if ((GameCanvas.keysPressed & 0x10030) != 0) {
					if (menuCursor == 0) {
						loadSounds();
						inGameMenu = false;
					}
					if (menuCursor == 3) {
						pushScreen(2);
					}
					if (menuCursor == 2) {
						menuPage = 0;
						pushScreen(4);
					}
					if (menuCursor == 1) {
						soundOn ^= 1;
						if (soundOn == 1) {
							loadSounds();
							return;
						}
						unloadSounds();
						return;
					}
				}
			}
		} else {
			// While a message is shown (and in the final level) only fire and menu keys count.
			if (messageTimer != 0 || GameData.levels[levelIndex][0] == 5 && GameData.levels[levelIndex][1] == 3) {
				// While a message is open, or throughout the final level, only fire and menu
				// presses survive. Fire is put back as 0x10010, so code that tests any of the
				// 0x10030 bits still sees it.
				int fire = 0;
				int menu = 0;
				if ((GameCanvas.keysPressed & 0x10030) != 0) {
					fire = 1;
				}
				if ((GameCanvas.keysPressed & 0x20) != 0) {
					menu = 1;
				}
				GameCanvas.resetKeys();
				if (fire == 1) {
					GameCanvas.keysPressed |= 0x10010;
				}
				if (menu == 1) {
					GameCanvas.keysPressed |= 0x20;
				}
			}
			if (exitPhase >= 1) {
				GameCanvas.resetKeys();
			}
			if (messageTimer == 0 && cutsceneTimer == 0) {
				// Animations advance only while no message or cutscene freezes the scene.
				animTick += 2;
			}
			frameCount++;
			if (fadeState == 2) {
				fadeTimer--;
				if (fadeTimer == 0) {
					fadeState = 0;
				}
			}
			if (fadeState == 1) {
				fadeTimer--;
				// Each side's curtain covers (width / 2) * (3 - fadeTimer) / 3. At fadeTimer 1
				// that is two thirds of each half; at 0 the screen is fully covered and the
				// opening fade starts.
				GameCanvas.fillRect(0, 0, (GameCanvas.screenWidth >> 1) * (3 - fadeTimer) / 3, GameCanvas.screenHeight, -16777216);
				GameCanvas.fillRect(GameCanvas.screenWidth - (GameCanvas.screenWidth >> 1) * (3 - fadeTimer) / 3, 0,
						(GameCanvas.screenWidth >> 1) * (3 - fadeTimer) / 3, GameCanvas.screenHeight, -16777216);
				if (fadeTimer == 0) {
					fadeTimer = 3;
					fadeState = 2;
				}
				// Nothing else runs while the curtains close, so the world is frozen under them.
				return;
			}
			if (levelFadeOut != 0) {
				// The rating is shown only after a real win: the game must be continuable and the
				// player alive with air left.
				if (canContinue != 0 && health > 0 && air > 0) {
					int savedState = gameState;
					selectFont(0);
					GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -16777216);
					long start = System.currentTimeMillis();
					gameState = 6;
					// Rate the finished level by its par time.
					if (GameData.levels[levelIndex - 1][4] != -1) {
						TextBox.align = 1;
						GameCanvas.textBuffer.setLength(0);
						GameCanvas.textBuffer.append(stringTable[findString(50)]);
						// Par p in frames: up to p gives string 54, up to 1.5p gives 53, up to 2p
						// gives 52, beyond that 51. With p = 600, 800 frames falls in the 1.5p
						// band.
						if (frameCount <= GameData.levels[levelIndex - 1][4] * 100 / 100) {
							GameCanvas.textBuffer.append(stringTable[findString(54)]);
						} else if (frameCount <= GameData.levels[levelIndex - 1][4] * 150 / 100) {
							GameCanvas.textBuffer.append(stringTable[findString(53)]);
						} else if (frameCount <= GameData.levels[levelIndex - 1][4] * 200 / 100) {
							GameCanvas.textBuffer.append(stringTable[findString(52)]);
						} else {
							GameCanvas.textBuffer.append(stringTable[findString(51)]);
						}
						GameCanvas.drawText(messageBox, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1);
						GameCanvas.flushFrame();
						// Busy-waits so the rating stays on screen for 3 seconds.
						while (GameCanvas.abs((int) (start - System.currentTimeMillis())) < 3000) {}
					} else {
						GameCanvas.flushFrame();
						while (GameCanvas.abs((int) (start - System.currentTimeMillis())) < 1000) {}
					}
					gameState = savedState;
				}
				GameCanvas.frameDone = true;
				showBusy();
				levelFadeOut = 0;
				return;
			}
			// The world is frozen while a message is open.
			if (messageTimer == 0) {
				updateObjects();
				advanceMessages();
				if (cutsceneTimer <= 0) {
					if (!paused) {
						// Each frame runs two passes: the first reads input, and the second only
						// applies physics, so movement, gravity and timers advance twice per
						// frame.
						updatePlayer(true);
					}
					updateEnemies();
					updateEffects();
					if (!paused) {
						updatePlayer(false);
					}
					updateEnemies();
					updateEffects();
				}
			}
			if (skipFrame != 0) {
				skipFrame = 0;
				return;
			}
			int focused = 0;
			// During the final-level exit the camera follows enemy slot 0, clamped so it never
			// looks below y 280.
			if (exitPhase >= 2) {
				GameCanvas.moveCamera(enemyX[0], enemyY[0], 1);
				if (enemyY[0] > 280) {
					GameCanvas.moveCamera(enemyX[0], 280, 1);
				}
				focused = 1;
			}
			// Messages of kind 1 pull the camera to the message object.
			if (messageTimer != 0 && levelTextKinds[messageIndex] == 1) {
				GameCanvas.moveCamera(messageX, messageY, 2);
				focused = 1;
			}
			if (focused == 0) {
				if (cutsceneTimer != 0) {
					GameCanvas.moveCamera(cutsceneX, cutsceneY, 1);
				} else if (shakeCamera == 0) {
					GameCanvas.moveCamera(playerX, playerY - 48, 1);
					if (GameData.levels[levelIndex][0] == 5 && GameData.levels[levelIndex][1] == 2 && playerY - 48 > 280) {
						GameCanvas.moveCamera(playerX, 280, 1);
					}
				} else {
					// Alternates the camera by ±4 horizontally every frame and ±2 vertically every
					// two frames.
					int shakeX = -4;
					int shakeY = -2;
					if ((frameCount & 1) == 0) {
						shakeX = 4;
					}
					if ((frameCount >> 1 & 1) == 0) {
						shakeY = 2;
					}
					GameCanvas.moveCamera(playerX + shakeX, playerY - 48 + shakeY, 1);
				}
			}
			shakeCamera = 0;
			drawTiles(GameCanvas.cameraX, GameCanvas.cameraY);
			drawObjects();
			for (int i = 0; i < 13; i++) {
				if (enemyHealth[i] >= 0) {
					drawEnemy(i, enemyX[i], enemyY[i], enemyDir[i], enemyState[i], enemyKind[i]);
				}
			}
			drawPlayer(playerX, playerY, facing, playerState);
			updateBoss();
			// Effects are drawn last so they lie over the player and enemies.
			int offsetY = rowOffset;
			for (int i = 0; i < 24; i++) {
				if (effectTimer[i] != 0) {
					if (effectKind[i] == 0 || effectKind[i] == 6) {
						drawSprite(14, effectX[i], effectY[i] + offsetY, effectDir[i], miscLayer, miscSprites);
					}
					if (effectKind[i] == 4) {
						drawSprite(30, effectX[i], effectY[i] + offsetY, effectDir[i] ^ 1, miscLayer, miscSprites);
					}
					if (effectKind[i] == 5) {
						drawSprite(49, effectX[i], effectY[i] + offsetY, effectDir[i] ^ 1, miscLayer, miscSprites);
					}
					if (effectKind[i] == 1 || effectKind[i] == 7) {
						drawSprite(31, effectX[i], effectY[i] + offsetY, effectDir[i], miscLayer, miscSprites);
					}
					if (effectKind[i] == 8 && (frameCount & 1) == 0) {
						drawSprite(51, effectX[i], effectY[i] + offsetY, effectDir[i], miscLayer, miscSprites);
					}
					if (effectKind[i] == 2) {
						// Smoke uses its timer as the animation frame.
						drawAnimation(effectTimer[i] - 1, effectX[i], effectY[i] + offsetY - 2, effectDir[i], miscLayer, smokeSprites, smokeAnim);
					}
				}
			}
			if (messageTimer != 0) {
				if (levelTextKinds[messageIndex] == 0) {
					drawTextBox(GameCanvas.screenWidth - 128 >> 1, 14, 128, 1, 1, 0, altMessageBox, levelText[messageIndex]);
				} else if (levelTextKinds[messageIndex] == 1) {
					maxLines = 5;
					drawTextBox(messageX - 64 - 8, messageY + 2, 64, 4, 0, 0, altMessageBox, levelText[messageIndex]);
					maxLines = 5;
				} else {
					maxLines = 5;
					drawTextBox(playerX - 64, playerY - 48, 64, 4, 0, 0, altMessageBox, levelText[messageIndex]);
					maxLines = 5;
				}
				messageTimer--;
				// Fire closes the message only on its last page; earlier pages are turned by
				// drawTextBox.
				if ((GameCanvas.keysPressed & 0x10030) != 0 && !textOverflow) {
					messageTimer = 0;
				}
			}
			if (cutsceneTimer == 0) {
				if (deathTimer == 0) {
					drawHud();
				} else {
					int barHeight;
					// While dying, bars grow 2 pixels per frame from the top and bottom edges up
					// to a tenth of the screen height.
					if ((barHeight = deathTimer << 1) > GameCanvas.screenHeight / 10) {
						barHeight = GameCanvas.screenHeight / 10;
					}
					GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, barHeight, -16777216);
					GameCanvas.fillRect(0, GameCanvas.screenHeight - barHeight, GameCanvas.screenWidth, barHeight, -16777216);
				}
			}
			if (fadeState == 2) {
				// The opening fade mirrors the closing one, with fadeTimer counting 3 down to 0.
				GameCanvas.fillRect(0, 0, (GameCanvas.screenWidth >> 1) * fadeTimer / 3, GameCanvas.screenHeight, -16777216);
				GameCanvas.fillRect(GameCanvas.screenWidth - (GameCanvas.screenWidth >> 1) * fadeTimer / 3, 0,
						(GameCanvas.screenWidth >> 1) * fadeTimer / 3, GameCanvas.screenHeight, -16777216);
			}
			// The menu key pauses with the sound stopped and the main pause screen (10) selected.
			if ((GameCanvas.keysPressed & 0x20) != 0) {
				inGameMenu = true;
				stopAllSounds();
				selectFont(0);
				screenId = 10;
				screenDepth = 0;
				menuCursor = 0;
			}
			if (!inGameMenu) {
				GameCanvas.drawSpriteClipped(hudLayer, 2, GameCanvas.screenHeight - GameData.iconHeight, GameData.iconWidth,
						GameData.iconHeight, GameData.iconSrcX, GameData.iconSrcY, 0);
			}
		}
	}

	/**
	 * Word-wraps and draws a text box. Frames up to 2 are in screen space,
	 * higher frames in world space; a full box pages on with the fire key.
	 */
	private static void drawTextBox(int x, int y, int width, int frame, int anchor, int leftAligned, TextBox font, StringBuffer text) {
		// Word-wraps the text into at most maxLines lines, measured with the system font, and
		// keeps the wrapped lines until the text or the page changes, so wrapping is not redone
		// every frame.
		for (int i = 0; i < 5; i++) {
			if (textLines[i] == null) {
				textLines[i] = new StringBuffer();
			}
		}
		// A different buffer restarts at page 1, and pending keys are cleared so the press that
		// opened the box does not also close it.
		if (lastText == null) {
			lastText = text;
			textRebuild = true;
			GameCanvas.resetKeys();
		} else if (!lastText.equals(text)) {
			wrapStart = 0;
			wrapNext = 0;
			textOverflow = false;
			lastText = text;
			textRebuild = true;
			GameCanvas.resetKeys();
		}
		int line = 0;
		char ch = ' ';
		int wordStart = 0;
		// During play the world font is used, but the menu font while paused or loading, whatever
		// the caller passed.
		if (gameState == 2) {
			if (!inGameMenu && !transitioning) {
				selectFont(1);
				font = altMessageBox;
			} else {
				selectFont(0);
				font = messageBox;
			}
		}
		int baseHeight = 20;
		// Anchor 0 means y is the bottom edge, so the box grows upward.
		if (anchor == 0) {
			y -= 20;
		}
		TextBox.align = 3;
		if (leftAligned == 0) {
			TextBox.align = 1;
		}
		// 6 pixels of padding on each side.
		font.lineWidth = width - 12;
		Font systemFont = GameCanvas.graphics.getFont();
		if (textRebuild) {
			for (baseHeight = 0; baseHeight < maxLines; baseHeight++) {
				textLines[baseHeight].setLength(0);
			}
			for (int pos = wrapStart; pos <= text.length(); pos++) {
				if (pos < text.length()) {
					ch = text.charAt(pos);
					textLines[line].append(ch);
				}
				// '}' forces a line break.
				if (ch == '}' || ch == ' ' || pos == text.length() - 1) {
					GameCanvas.textBuffer.setLength(0);
					GameCanvas.textBuffer.append(textLines[line]);
					if (ch == '}' && systemFont.stringWidth(textLines[line].toString()) < font.lineWidth) {
						if (textLines[line].length() > 0) {
							textLines[line].setLength(textLines[line].length() - 1);
						}
						line++;
						if (line == maxLines) {
							line--;
							textOverflow = true;
							wrapNext = pos + 1;
							textRebuild = false;
							lastLine = line;
							break;
						}
						textLines[line].setLength(0);
						wordStart = pos + 1;
					} else {
						// A line too wide is cut back one character at a time, with pos stepped
						// back so those characters are read again on the next line.
						if (systemFont.stringWidth(textLines[line].toString()) >= font.lineWidth) {
							while (systemFont.stringWidth(textLines[line].toString()) > font.lineWidth) {
								textLines[line].setLength(textLines[line].length() - 1);
								pos--;
							}
							char last;
							// If the cut fell inside a word, the whole partial word goes to the
							// next line, unless that would leave the line empty.
							if (((last = textLines[line].charAt(textLines[line].length() - 1)) >= 'A' && last <= 'Z'
									|| last >= 'a' && last <= 'z') && textLines[line].length() - (pos - wordStart) >= 0) {
								textLines[line].setLength(textLines[line].length() - (pos - wordStart));
								pos = wordStart;
							}
							line++;
							// Running out of lines ends the page; wrapNext marks where the next
							// page resumes.
							if (line == maxLines) {
								line--;
								textOverflow = true;
								wrapNext = pos + 1;
								textRebuild = false;
								lastLine = line;
								break;
							}
							textLines[line].setLength(0);
						}
						wordStart = pos;
					}
					if (pos == text.length() - 1) {
						textOverflow = false;
						textRebuild = false;
						lastLine = line;
					}
				}
			}
		}
		int lines = lastLine;
		if ((GameCanvas.keysPressed & 0x10030) != 0) {
			if (textOverflow) {
				wrapStart = wrapNext;
				textRebuild = true;
				// On help (4) and about (8) with the cursor on item 1, keys are left set so the
				// same press also closes the screen in the menu code that runs after this call.
				if (screenId != 4 && screenId != 8 || menuCursor != 1) {
					GameCanvas.resetKeys();
				}
			} else {
				// A press on the last page rewinds to page 1 for the next time.
				wrapStart = 0;
				wrapNext = 0;
			}
		}
		if (anchor == 0) {
			// World-space boxes rise twice as far because world units are twice screen pixels.
			y -= lines * 14;
			if (frame >= 3) {
				y -= lines * 14;
			}
		}
		if (y < 2) {
			y = 2;
		}
		int height = baseHeight + lines * 14;
		int textX;
		int textY;
		if (frame <= 2) {
			if (frame != 0) {
				GameCanvas.fillRect(x, y, width, height, -1);
				// The animated more-marker is skipped only for string kind 59.
				if (stringTable[findString(59)].toString().compareTo(text.toString()) != 0) {
					// Frames 33 to 40 of the misc sprites cycle every two frames.
					drawSpriteScreen(33 + (frameCount >> 1 & 7), x + width - 9, y + height - 9, 1, miscLayer, miscSprites);
				}
				if (frame == 2) {
					drawSpriteScreen(27, x + (width >> 1), y + height, 1, miscLayer, miscSprites);
				}
			}
			textX = x + 4;
			if (TextBox.align == 1) {
				textX = x + 4 + (width - 8 >> 1);
			}
			textY = y + 3;
		} else {
			if (frame != 0) {
				GameCanvas.fillWorldRect(x, y, width, height, -1);
				if (frame == 4) {
					drawSprite(27, x + (width >> 1) * 32 / 16, y + height * 32 / 16, 1, miscLayer, miscSprites);
				}
				drawSprite(33 + (frameCount >> 1 & 7), x + width * 32 / 16 - 18, y + height * 32 / 16 - 18, 1, miscLayer, miscSprites);
			}
			// World coordinates are halved and shifted by the camera to get screen pixels.
			textX = x * 16 / 32 - GameCanvas.cameraX + 4;
			if (TextBox.align == 1) {
				textX = (width - 8 >> 1) + x * 16 / 32 - GameCanvas.cameraX + 4;
			}
			textY = y * 16 / 32 - GameCanvas.cameraY + 3;
		}
		for (int i = 0; i <= lines; i++) {
			GameCanvas.textBuffer.setLength(0);
			GameCanvas.textBuffer.append(textLines[i]);
			GameCanvas.drawText(font, textX, textY + 14 * i);
		}
	}

	/**
	 * Forgets the last text so the next drawTextBox call starts a fresh page 1.
	 */
	private static void resetTextBox() {
		wrapStart = 0;
		wrapNext = 0;
		textOverflow = false;
		textRebuild = true;
		lastText = null;
		GameCanvas.resetKeys();
	}

	/**
	 * Removes 25 health per hit, so a full enemy falls in four hits. Kind 2 loses nothing here. A
	 * hit also starts a 4-pass flinch (state 7) unless one is already running.
	 */
	private static void damageEnemy(int enemy) {
		if ((enemyKind[enemy] == 0 || enemyKind[enemy] == 7 || enemyKind[enemy] == 5 || enemyKind[enemy] == 3) && soundOn == 1) {
			GameCanvas.playSound(soundPlayers[2], 1);
		}
		if (enemyKind[enemy] != 2) {
			enemyHealth[enemy] -= 25;
			if (enemyState[enemy] != 7) {
				enemyState[enemy] = 7;
				enemyPhaseTimer[enemy] = 4;
			}
		}
		if (enemyHealth[enemy] <= 0) {
			enemyHealth[enemy] = 0;
			// A defeat is handled once: enemies already dying (4) or jumping (11) are skipped.
			if (enemyState[enemy] != 11 && enemyState[enemy] != 4) {
				// A defeated enemy triggers the objects linked to it.
				if (enemyTargetId[enemy] > 0) {
					for (int i = 0; i < objectCount; i++) {
						if (objectId(i) == enemyTargetId[enemy]) {
							// Defeating the enemy flips linked FLAG_LASER and FLAG_DOOR objects
							// and opens a linked, still unshown message together with its chain.
							if (objectType(i) == 8) {
								setObjectState(i, (byte) (objectState(i) ^ 1));
							}
							if (objectType(i) == 3) {
								setObjectState(i, (byte) (objectState(i) ^ 1));
							}
							if (objectType(i) == 13 && objectState(i) == 0) {
								setObjectState(i, (byte) 1);
								messageTimer = 7 * messageDuration;
								messageX = objectParam2(i) * 32;
								messageY = objectParam3(i) * 32;
								messageIndex = objectParam(i);
								pendingObject = -1;
								for (int j = 0; j < objectCount; j++) {
									if (objectTarget(i) == objectId(j) && objectId(j) != 0 && (objectType(j) == 13 || objectType(j) == 15)) {
										pendingObject = j;
									}
								}
							}
						}
					}
					enemyTargetId[enemy] = 0;
				}
				// State 4 is the knocked-down state; its counter drives the fall animation.
				enemyState[enemy] = 4;
				enemyCounter[enemy] = 4;
			}
		}
	}

	/**
	 * Advances the player one pass. With readInput it also handles death, gadgets and every key;
	 * the rest (water, healing, collision, action timers and the rope pendulum) runs on both
	 * passes.
	 */
	private static void updatePlayer(boolean readInput) {
		int drift = 0;
		// Falling below y 288 in the level with columns [0] = 5 and [1] = 2 kills the player.
		if (GameData.levels[levelIndex][0] == 5 && GameData.levels[levelIndex][1] == 2 && playerY > 288 && health > 0) {
			health = 0;
		}
		if (readInput) {
			if (health > 0 && air > 0) {
				deathTimer = 0;
			} else {
				deathTimer++;
				// 35 input passes after death, the level restarts and the next frame's drawing is
				// skipped.
				if (deathTimer == 35) {
					resetLevel();
					updateObjects();
					skipFrame = 1;
					return;
				}
			}
			// A zero sum of all action timers means the player is idle; only then may the gadget
			// be switched with 0x400000.
			if (landTimer + punchTimer + hurtTimer + slideTimer + reachTimer + shootTimer + grappleTimer + swinging == 0
					&& gadget != -1 && (GameCanvas.keysPressed & 0x400000) != 0) {
				gadget++;
				if (gadget == gadgetCount) {
					gadget = 0;
				}
			}
			// Fire in mid-jump or mid-fall next to a reachable anchor starts an air grapple (state
			// 16) and turns the current horizontal speed into swing speed.
			if (inWater == 0 && (GameCanvas.keysPressed & 0x10030) != 0 && canReachAnchor() && (playerState == 4 || playerState == 3)) {
				playerState = 16;
				grappleTimer = 9;
				hookFrame = 0;
				velY = 0;
				ropeDelta = 0;
				swingSpeed = velX << 8;
				attachRope();
				// The rope is shortened by half the start angle, and the angle is turned into 8.8
				// fixed point and signed by the side the anchor lies on.
				ropeLength -= GameCanvas.abs(swingAngle) >> 1;
				swingAngle <<= 8;
				if (targetX > playerX) {
					swingAngle = -swingAngle;
				}
			}
			if (countdown != 0) {
				playerState = 5;
				landTimer = 1;
			}
			if (inWater == 0 && countdown == 0
					&& landTimer + punchTimer + hurtTimer + slideTimer + reachTimer + shootTimer + grappleTimer + swinging == 0
					&& onGround) {
				velX = 0;
				playerState = 1;
				if ((GameCanvas.keysHeld & 0x8004) != 0) {
					velX = -6;
					facing = 0;
					playerState = 2;
				}
				if ((GameCanvas.keysHeld & 0x20008) != 0) {
					velX = 6;
					facing = 1;
					playerState = 2;
				}
				// Diagonal jumps come from dedicated keys or from up together with a direction;
				// both give a jump of -13 up and 7 sideways.
				if ((GameCanvas.keysPressed & 0x1000) != 0 || (GameCanvas.keysPressed & 0x2001) != 0 && (GameCanvas.keysHeld & 0x8004) != 0) {
					velY = -13;
					facing = 0;
					velX = -7;
					playerState = 3;
				}
				if ((GameCanvas.keysPressed & 0x4000) != 0 || (GameCanvas.keysPressed & 0x2001) != 0 && (GameCanvas.keysHeld & 0x20008) != 0) {
					velY = -13;
					facing = 1;
					velX = 7;
					playerState = 3;
				}
				if ((GameCanvas.keysPressed & 0x2001) != 0) {
					if (teleportId == -1) {
						if (playerState == 2 || playerState == 1) {
							velY = -13;
							velX = -7;
							if (facing == 1) {
								velX = 7;
							}
							playerState = 3;
						}
					} else if (teleportId != 127) {
						for (int i = 0; i < objectCount; i++) {
							if ((objectType(i) == 3 || objectType(i) == 22) && teleportId == objectId(i)) {
								playerX = objectX(i) * 32 + 16;
								playerY = objectY(i) * 32 - 1;
								setObjectState(i, (byte) 6);
								i = objectCount;
								fadeTimer = 3;
								fadeState = 1;
								skipFrame = 1;
							}
						}
					} else {
						// Door 127 is the level exit; after the last level the index wraps to 0.
						levelIndex++;
						levelCleared = 1;
						if (levelIndex == GameData.levels.length) {
							levelIndex = 0;
						}
						levelFadeOut = 1;
						fadeTimer = 3;
						fadeState = 1;
						skipFrame = 1;
					}
				}
				if ((GameCanvas.keysPressed & 0x40000) != 0) {
					playerState = 8;
					slideTimer = 7;
					velX = -6;
					facing = 0;
					slideStartX = playerX;
				}
				if ((GameCanvas.keysPressed & 0x100000) != 0) {
					playerState = 8;
					slideTimer = 7;
					velX = 6;
					facing = 1;
					slideStartX = playerX;
				}
				// Fire while standing grapples when an anchor is reachable and no enemy is near.
				// Otherwise the arm reaches out, turning into a punch when nearbyEnemy is in front
				// of the player.
				if (playerState == 1 && (GameCanvas.keysPressed & 0x10030) != 0) {
					boolean enemyClose = enemyNearby();
					if (canReachAnchor() && !enemyClose) {
						if (playerState == 1) {
							facing = 0;
							if (playerX < targetX) {
								facing = 1;
							}
							playerState = 10;
							// An anchor less than 24 units to the side uses the straight-up aim
							// (state 15).
							if (GameCanvas.abs(playerX - targetX) < 24) {
								playerState = 15;
							}
							grappleTimer = 7;
						}
					} else {
						playerState = 9;
						reachTimer = 10;
						reachArmed = 1;
						if (nearbyEnemy != -1 && (playerX <= enemyX[nearbyEnemy] && facing == 1 || playerX >= enemyX[nearbyEnemy] && facing == 0)) {
							playerState = 6;
							punchTimer = 7;
						}
					}
				}
				// Holding down (0x80002) ducks, reusing the landing state.
				if (playerState == 1 && (GameCanvas.keysHeld & 0x80002) != 0) {
					playerState = 5;
					landTimer = 1;
				}
			}
			if (playerState == 3 || playerState == 4) {
				// Air control changes horizontal speed by 2 per pass toward about 8 in either
				// direction, and turning clears the old speed first.
				if ((GameCanvas.keysHeld & 0x8004) != 0 && velX > -8) {
					velX -= 2;
					if (velX > 0) {
						velX = 0;
					}
					if (velX <= 0) {
						facing = 0;
					}
				}
				if ((GameCanvas.keysHeld & 0x20008) != 0 && velX < 8) {
					velX += 2;
					if (velX < 0) {
						velX = 0;
					}
					if (velX >= 0) {
						facing = 1;
					}
				}
			}
			if ((GameCanvas.keysPressed & 0x200000) != 0
					&& landTimer + punchTimer + hurtTimer + slideTimer + reachTimer + shootTimer + grappleTimer + swinging == 0
					&& onGround) {
				// Gadgets 0 and 3 are thrown; the projectile leaves at shootTimer 3.
				if (gadget == 0) {
					playerState = 12;
					shootTimer = 6;
				}
				if (gadget == 3) {
					playerState = 12;
					shootTimer = 6;
				}
			}
		}
		wasOnGround = onGround;
		onGround = false;
		// Swimming: collision values of 2 and above are water.
		if (collisionAt(playerX, playerY - 28) >= 2) {
			resetActions();
			playerState = 13;
			// Within the top 6 units of a surface cell the player floats at the surface (state 14)
			// and breathes.
			if (collisionAt(playerX, playerY - 26) == 2 && (playerY - 26) % 32 < 6) {
				playerState = 14;
				air = 252;
			}
			velX /= 2;
			velY /= 2;
			inWater = 1;
			if (health > 0) {
				if ((GameCanvas.keysHeld & 0x8004) != 0) {
					velX = -4;
					facing = 0;
				}
				if ((GameCanvas.keysHeld & 0x20008) != 0) {
					velX = 4;
					facing = 1;
				}
				if ((GameCanvas.keysHeld & 0x2001) != 0 && (collisionAt(playerX, playerY - 26) != 2 || (playerY - 26) % 32 >= 6)) {
					velY = -4;
				}
				// Swimming up into the surface band snaps the player to 5 units below the cell
				// top, so they stop there instead of overshooting.
				if (velY < 0 && collisionAt(playerX, playerY - 26) == 2 && (playerY - 26) % 32 + velY < 6) {
					playerY -= (playerY - 26) % 32 - 5;
					velY = 0;
				}
				if ((GameCanvas.keysHeld & 0x80002) != 0) {
					velY = 4;
				}
				if (collisionAt(playerX, playerY - 26) == 2 && (playerY - 26) % 32 < 6) {
					if ((GameCanvas.keysPressed & 0x2001) != 0) {
						velY = -13;
						if (facing == 0) {
							velX = -7;
						} else {
							velX = 7;
						}
						playerState = 3;
					}
					if ((GameCanvas.keysPressed & 0x1000) != 0 || (GameCanvas.keysPressed & 0x2001) != 0 && (GameCanvas.keysHeld & 0x8004) != 0) {
						velY = -13;
						facing = 0;
						velX = -7;
						playerState = 3;
					}
					if ((GameCanvas.keysPressed & 0x4000) != 0 || (GameCanvas.keysPressed & 0x2001) != 0 && (GameCanvas.keysHeld & 0x20008) != 0) {
						velY = -13;
						facing = 1;
						velX = 7;
						playerState = 3;
					}
				}
			}
			if (countdown != 0) {
				velX = 0;
				velY = 0;
			}
			// A current pushes the player 6 units down per pass and costs 5 extra air.
			if (collisionAt(playerX, playerY - 26) == 7) {
				drift = 6;
				air -= 5;
			}
			air--;
			// When air runs out the player drowns (state 17) and sinks slowly; this pass ends
			// before any other physics.
			if (air <= 0) {
				playerState = 17;
				air = 0;
				velX = 0;
				velY = 1;
				return;
			}
		} else {
			inWater = 0;
			air = 252;
		}
		// Healing: after 56 input passes without damage, health rises by 1 per pass, both passes
		// counting, and the delay starts over at 100.
		if (healthTimer > 56) {
			if (health > 0) {
				if (health < 100) {
					health++;
				} else {
					healthTimer = 0;
				}
			}
		} else if (health != 100 && health != prevHealth) {
			healthTimer = 0;
		}
		if (readInput) {
			prevHealth = health;
			healthTimer++;
		}
		// Death waits until the current action ends, then plays the hurt animation, which
		// hurtTimer holds at 2 while health is 0.
		if (landTimer + punchTimer + hurtTimer + slideTimer + reachTimer + shootTimer + grappleTimer + swinging == 0 && health <= 0) {
			health = 0;
			if (hurtTimer == 0) {
				playerState = 7;
				hurtTimer = 9;
			}
		}
		// States 11 and 16 hang from the rope and skip this walking physics.
		if (playerState != 11 && playerState != 16) {
			if (inWater == 0) {
				// Gravity adds 2 per pass, 4 per frame, out of water.
				velY += 2;
			}
			int oldX = playerX;
			playerX += velX;
			if (playerX < 0) {
				playerX = 0;
			}
			if (playerX > 32 * mapWidth - 1) {
				playerX = 32 * mapWidth - 1;
			}
			int headHeight = 24;
			if (playerState == 13) {
				headHeight = 28;
			}
			// Probes at x ±12 at the feet and the head. On a hit the move is undone and the player
			// is stepped one unit at a time until touching the wall, then one step back.
			for (int side = -12; side <= 12; side += 24) {
				if (isSolid(playerX + side, playerY)) {
					playerX = oldX;
					int step = 1;
					if (velX < 0) {
						step = -1;
					}
					while (!isSolid(playerX + side, playerY)) {
						playerX += step;
					}
					playerX -= step;
					// A wall hit while falling stops horizontal motion, so the player slides down
					// the wall.
					if (velY > 0) {
						velX = 0;
					}
				}
				if (isSolid(playerX + side, playerY - headHeight)) {
					playerX = oldX;
					int step = 1;
					if (velX < 0) {
						step = -1;
					}
					while (!isSolid(playerX + side, playerY - headHeight)) {
						playerX += step;
					}
					playerX -= step;
					if (velY > 0) {
						velX = 0;
					}
				}
			}
			int oldY = playerY;
			playerY += velY;
			playerY += drift;
			// Vertical probes work the same way. Any vertical contact, even with a ceiling, sets
			// onGround and groundY.
			for (int side = -12; side <= 12; side += 24) {
				if (isSolid(playerX + side, playerY)) {
					playerY = oldY;
					int step = 1;
					if (velY + drift < 0) {
						step = -1;
					}
					velY = 0;
					while (!isSolid(playerX + side, playerY)) {
						playerY += step;
					}
					playerY -= step;
					onGround = true;
					groundY = playerY;
				}
				if (inWater == 0) {
					if (isSolid(playerX + side, playerY - 24)) {
						playerY = oldY;
						int step = 1;
						if (velY + drift < 0) {
							step = -1;
						}
						velY = 0;
						while (!isSolid(playerX + side, playerY - 24)) {
							playerY += step;
						}
						playerY -= step;
						onGround = true;
						groundY = playerY;
					}
				} else if (isSolid(playerX + side, playerY - 30)) {
					playerY = oldY;
					int step = 1;
					if (velY + drift < 0) {
						step = -1;
					}
					velY = 0;
					while (!isSolid(playerX + side, playerY - 30)) {
						playerY += step;
					}
					playerY -= step;
					onGround = true;
					groundY = playerY;
				}
			}
			if (inWater != 0) {
				return;
			}
			// Moving down below the last ground height while not grappling means falling.
			if (grappleTimer == 0 && velY > 0 && playerY > groundY && health > 0) {
				playerState = 4;
			}
			if (!wasOnGround && onGround && health > 0) {
				// Touching ground after being airborne plays a 2-pass landing and stops horizontal
				// motion.
				playerState = 5;
				landTimer = 2;
				velX = 0;
			}
			if (landTimer != 0) {
				landTimer--;
				if ((GameCanvas.keysHeld & 0x80002) != 0 && landTimer == 0) {
					landTimer = 1;
				}
			}
			if (punchTimer != 0) {
				punchTimer--;
				// The punch lands on the pass where punchTimer reaches 3.
				if (punchTimer == 3 && nearbyEnemy != -1 && enemyKind[nearbyEnemy] != 2) {
					damageEnemy(nearbyEnemy);
				}
			}
			if (hurtTimer != 0) {
				hurtTimer--;
				if (health <= 0 && hurtTimer < 2) {
					hurtTimer = 2;
				}
				if (hurtTimer < 6) {
					velX = 0;
				}
			}
			if (slideTimer != 0) {
				slideTimer--;
				// A slide lasts longer while its key is held, up to 64 units from its start.
				if (GameCanvas.abs(playerX - slideStartX) < 64) {
					if (facing == 1 && (GameCanvas.keysHeld & 0x100000) != 0 && slideTimer == 1) {
						slideTimer = 2;
					}
					if (facing == 0 && (GameCanvas.keysHeld & 0x40000) != 0 && slideTimer == 1) {
						slideTimer = 2;
					}
				}
				int hit;
				if ((hit = enemyAt(playerX, playerY)) != -1) {
					// An alerted guard blocks a slide half the time (random & 3 < 2) and knocks
					// the player back for 15 damage.
					if ((GameCanvas.nextRandom() & 3) < 2 && enemyKind[hit] == 0 && enemyAlert[hit] == 1) {
						enemyState[hit] = 10;
						enemyPhaseTimer[hit] = 8;
						playerState = 7;
						if (velY < 0) {
							velY = 0;
						}
						velX = 3;
						if (facing != 0) {
							velX = -3;
						}
						resetActions();
						hurtTimer = 9;
						hurtPlayer(15);
					} else if (playerState == 8 && enemyKind[hit] != 2 && enemyState[hit] != 4) {
						// An unalerted guard is knocked out at once by a slide; an alerted one
						// takes extra damage, except kind 3.
						if (enemyAlert[hit] == 0) {
							if (enemyKind[hit] == 0 || enemyKind[hit] == 7) {
								enemyHealth[hit] = 0;
								damageEnemy(hit);
							}
						} else if (enemyKind[hit] != 3) {
							enemyHealth[hit] -= 25;
							damageEnemy(hit);
						}
						if (enemyHealth[hit] <= 0) {
							enemyHealth[hit] = 0;
						} else {
							enemyFlinch[hit] = 4;
						}
						if (enemyKind[hit] == 0 || enemyKind[hit] == 7) {
							enemyState[hit] = 4;
							enemyCounter[hit] = 4;
						}
						if (enemyKind[hit] != 3) {
							if (enemyKind[hit] != 0 && enemyKind[hit] != 7) {
								slideTimer = 0;
							} else {
								slideTimer = 1;
							}
						}
					}
				}
			}
			if (reachTimer != 0) {
				reachTimer--;
			}
			if (shootTimer != 0) {
				shootTimer--;
				if (shootTimer == 3) {
					if (gadget == 0) {
						spawnEffect(playerX, playerY, facing, 1);
					} else {
						spawnEffect(playerX, playerY, facing, 7);
					}
				}
			}
			if (grappleTimer != 0) {
				grappleTimer--;
				if (playerState == 16 && grappleTimer < 7) {
					velY = 0;
				}
				// When the aim animation ends, the rope attaches. Fire still held arms a reel-in
				// jump toward the facing side.
				if (grappleTimer == 0) {
					if (playerState != 16) {
						hookFrame = 0;
					}
					playerState = 11;
					swinging = 1;
					ropeDelta = 0;
					if ((GameCanvas.keysHeld & 0x10030) != 0) {
						ropeDelta = -16;
						jumpDir = 2;
						if (facing == 0) {
							jumpDir = 1;
						}
					}
					velX = 0;
					velY = 0;
					swingSpeed = 0;
					attachRope();
					swingSpeed = 1;
					if (facing == 0) {
						swingSpeed = -1;
					}
					// Ground grapples shorten the rope by three quarters of the start angle.
					ropeLength -= GameCanvas.abs(swingAngle) * 3 >> 2;
					swingAngle <<= 8;
					if (targetX > playerX) {
						swingAngle = -swingAngle;
					}
				}
			}
			return;
		}
		// Swinging on the rope: a pendulum around the anchor in 8.8 fixed point.
		int oldLength = ropeLength;
		int oldX = playerX;
		int oldY = playerY;
		prevTargetX = targetX;
		prevTargetY = targetY;
		// The push applies only near the bottom of the arc. With ropeLength 112 the limit is 2048
		// / 128 = 16 degrees, and each push adds 20480 / 176 = 116 to the speed in its current
		// direction.
		int boostLimit = 2048 / (ropeLength + 16);
		if (GameCanvas.abs(swingAngle) < boostLimit << 8) {
			if (swingSpeed < 0) {
				swingSpeed -= 20480 / (ropeLength + 64);
			}
			if (swingSpeed >= 0) {
				swingSpeed += 20480 / (ropeLength + 64);
			}
		}
		ropeLength += ropeDelta;
		if (ropeLength > 144) {
			ropeLength = 144;
		}
		if (ropeLength != 0) {
			// Shorter ropes swing faster: with ropeLength 112 the factor is -81920 / 144 = -568,
			// multiplied by the sine and shifted down 14 bits.
			swingAccel = -81920 / (ropeLength + 32) * Trig.sin(swingAngle >> 8) >> 14;
		}
		swingSpeed += swingAccel;
		// Damping keeps 248/256 of the speed, about 3% lost per pass.
		swingSpeed = swingSpeed * 248 >> 8;
		int oldAngle = swingAngle;
		swingAngle += swingSpeed;
		if (ropeLength <= 1) {
			swingAngle = 0;
		}
		// A rope shorter than 5 units either launches the reel-in jump upward at -18, or holds the
		// player still at the anchor until up is held.
		if (ropeLength <= 4) {
			if (ropeDelta == -16) {
				swinging = 0;
				velY = -18;
				playerState = 3;
				if ((GameCanvas.keysHeld & 0x8004) != 0) {
					facing = 0;
				}
				if ((GameCanvas.keysHeld & 0x20008) != 0) {
					facing = 1;
				}
				if (facing == 0) {
					velX = -6;
				} else {
					velX = 6;
				}
				if (jumpDir == 1) {
					velX = -6;
					facing = 0;
				}
				if (jumpDir == 2) {
					velX = 6;
					facing = 1;
				}
			} else {
				ropeDelta = 0;
				ropeLength = 4;
				swingAngle = 0;
				swingSpeed = 0;
				if ((GameCanvas.keysHeld & 0x2001) != 0) {
					swinging = 0;
					velY = -15;
					playerState = 3;
					if ((GameCanvas.keysHeld & 0x8004) != 0) {
						facing = 0;
					}
					if ((GameCanvas.keysHeld & 0x20008) != 0) {
						facing = 1;
					}
					if (facing == 0) {
						velX = -7;
					} else {
						velX = 7;
					}
				}
			}
		}
		if (playerState != 16) {
			if (playerState != 3) {
				// While swinging, the player faces the next reachable anchor, or else the
				// direction of swing.
				if (!canReachAltAnchor()) {
					facing = 0;
					if (swingSpeed > 0) {
						facing = 1;
					}
				} else {
					facing = 0;
					if (prevTargetX < altTargetX) {
						facing = 1;
					}
				}
			}
			// ropeDelta is only ever 0 or -16, so this drop-off branch does not run.
			if ((GameCanvas.keysPressed & 0x80002) != 0 && ropeDelta == 2) {
				swinging = 0;
				playerState = 4;
				velX = -(oldX - (targetX + (ropeLength * Trig.sin(swingAngle >> 8) >> 14) - hookOffsetX));
				velY = -(oldY - (targetY + (ropeLength * Trig.cos(swingAngle >> 8) >> 14) - hookOffsetY));
			}
			if ((GameCanvas.keysPressed & 0x1000) != 0 || (GameCanvas.keysPressed & 0x2001) != 0 && (GameCanvas.keysHeld & 0x8004) != 0) {
				swinging = 0;
				velY = -15;
				facing = 0;
				velX = -7;
				playerState = 3;
			}
			if ((GameCanvas.keysPressed & 0x4000) != 0 || (GameCanvas.keysPressed & 0x2001) != 0 && (GameCanvas.keysHeld & 0x20008) != 0) {
				swinging = 0;
				velY = -15;
				facing = 1;
				velX = 7;
				playerState = 3;
			}
			// Fire releases the rope with a jump toward the next anchor, or in the direction of
			// swing.
			if ((GameCanvas.keysPressed & 0x10030) != 0) {
				swinging = 0;
				velY = -15;
				if (!canReachAltAnchor()) {
					facing = 0;
					velX = -7;
					if (swingSpeed > 0) {
						velX = 7;
						facing = 1;
					}
				} else {
					facing = 0;
					velX = -7;
					if (prevTargetX < altTargetX) {
						velX = 7;
						facing = 1;
					}
				}
				playerState = 3;
			}
			// Holding down lets out rope and holding up reels in, 2 units per pass, except during
			// a reel-in jump.
			if ((GameCanvas.keysHeld & 0x80002) != 0 && ropeDelta != -16) {
				ropeLength += 2;
			}
			if ((GameCanvas.keysPressed & 0x200000) != 0) {
				ropeDelta = -16;
				if (facing == 0) {
					jumpDir = 1;
				} else {
					jumpDir = 2;
				}
			}
			if ((GameCanvas.keysHeld & 0x2001) != 0 && ropeDelta != -16) {
				ropeLength -= 2;
			}
		}
		// Vertical position first. Blocked moving up, the rope length is restored; blocked moving
		// down, the player lets go and falls.
		playerY = targetY + (ropeLength * Trig.cos(swingAngle >> 8) >> 14) - hookOffsetY;
		for (int side = -12; side <= 12; side += 24) {
			if (isSolid(playerX + side, playerY)) {
				if (playerY < oldY) {
					ropeLength = oldLength;
					ropeDelta = 0;
				} else {
					swinging = 0;
					playerState = 4;
				}
				playerY = oldY;
			}
			if (isSolid(playerX + side, playerY - 24)) {
				if (playerY < oldY) {
					ropeLength = oldLength;
					ropeDelta = 0;
				} else {
					swinging = 0;
					playerState = 4;
				}
				playerY = oldY;
			}
		}
		// Horizontal position next. A wall restores the previous angle and reverses the swing with
		// speed ±1.
		playerX = targetX + (ropeLength * Trig.sin(swingAngle >> 8) >> 14) - hookOffsetX;
		for (int side = -12; side <= 12; side += 24) {
			if (isSolid(playerX + side, playerY)) {
				playerX = oldX;
				swingAngle = oldAngle;
				if (swingSpeed < 0) {
					swingSpeed = 1;
				} else {
					swingSpeed = -1;
				}
			}
			if (isSolid(playerX + side, playerY - 24)) {
				playerX = oldX;
				swingAngle = oldAngle;
				if (swingSpeed < 0) {
					swingSpeed = 1;
				} else {
					swingSpeed = -1;
				}
			}
		}
		if (grappleTimer != 0) {
			grappleTimer--;
			if (playerState == 16 && grappleTimer < 7) {
				velY = 0;
			}
			if (grappleTimer == 0) {
				if (playerState != 16) {
					hookFrame = 0;
				}
				playerState = 11;
				swinging = 1;
				ropeDelta = 0;
			}
		}
	}

	/**
	 * Measures the rope from the player's hand to the anchor and its start angle.
	 */
	private static void attachRope() {
		// Hand offset of avatar frame 26: its hand point minus its doubled anchor.
		hookOffsetX = avatarSprites[26][6] - avatarSprites[26][4] * 32 / 16;
		hookOffsetY = avatarSprites[26][7] - avatarSprites[26][5] * 32 / 16;
		// The rope runs from the hand to the anchor, using Trig.sqrt of the squared distance.
		ropeLength = (targetX - (playerX + hookOffsetX)) * (targetX - (playerX + hookOffsetX));
		ropeLength += (targetY - (playerY + hookOffsetY)) * (targetY - (playerY + hookOffsetY));
		ropeLength = Trig.sqrt(ropeLength);
		swingAccel = 0;
		int dx = targetX - playerX;
		int dy = targetY - playerY;
		int distance;
		int cosine;
		if ((distance = Trig.sqrt(dx * dx + dy * dy)) == 0) {
			cosine = 16384;
		} else {
			// The start angle comes from the vertical share of the player-to-anchor distance
			// scaled to 32767; a zero distance uses 16384.
			cosine = GameCanvas.abs(dy) * 32767 / distance;
		}
		swingAngle = findAngle(cosine);
		// No bracketing table entry leaves the angle at 0.
		if (swingAngle == 999) {
			swingAngle = 0;
		}
	}

	/**
	 * True when a live, not-dying enemy of kind 0, 2, 3 or 5 is within 48 units vertically and 80
	 * horizontally; it stops the grapple from being used in a fight.
	 */
	private static boolean enemyNearby() {
		for (int i = 0; i < 13; i++) {
			if (enemyHealth[i] >= 0 && (enemyKind[i] == 0 || enemyKind[i] == 5 || enemyKind[i] == 2 || enemyKind[i] == 3) && enemyState[i] != 4
					&& GameCanvas.abs(enemyY[i] - playerY) < 48 && GameCanvas.abs(enemyX[i] - playerX) < 80) {
				return true;
			}
		}
		return false;
	}

	// Looks up the angle whose table value brackets the given value; 999 if none.
	private static int findAngle(int value) {
		// Finds the first i from 0 to 126 where value lies between table entries i + 128 and i +
		// 129 (wrapped to 512 entries).
		for (int i = 0; i < 127; i++) {
			if (Trig.table[i + 128 & 0x1ff] >= value && Trig.table[i + 128 + 1 & 0x1ff] <= value) {
				return i;
			}
		}
		return 999;
	}

	/**
	 * Puts an effect in the first free slot and returns false when all 24 are busy; callers change
	 * an enemy's state only after a successful spawn.
	 */
	private static boolean spawnEffect(int x, int y, int dir, int kind) {
		for (int i = 0; i < 24; i++) {
			if (effectTimer[i] == 0) {
				effectDir[i] = dir;
				effectKind[i] = kind;
				effectTimer[i] = 1;
				// Enemy shots (kinds 0, 4, 5) start 22 units ahead of the shooter on its facing
				// side and 29 units up.
				if (kind == 0 || kind == 4 || kind == 5) {
					effectX[i] = x + 38 - 16;
					if (dir == 0) {
						effectX[i] = x - 38 + 16;
					}
					effectY[i] = y + 16 - 45;
					if (kind == 0 && soundOn == 1) {
						GameCanvas.playSound(soundPlayers[1], 1);
					}
				}
				if (kind == 6) {
					effectX[i] = x;
					effectY[i] = y;
					if (kind == 0 && soundOn == 1) {
						GameCanvas.playSound(soundPlayers[1], 1);
					}
				}
				// Thrown gadgets (kinds 1, 7) start ahead and 30 units up with speed ±2 sideways
				// and -6 vertically.
				if (kind == 1 || kind == 7) {
					effectX[i] = x + 38 - 16;
					effectDx[i] = 2;
					if (dir == 0) {
						effectX[i] = x - 38 + 16;
						effectDx[i] = -2;
					}
					effectY[i] = y + 8 - 38;
					effectDy[i] = -6;
				}
				if (kind == 2) {
					effectX[i] = x;
					effectY[i] = y;
				}
				if (kind == 3) {
					effectX[i] = x;
					effectY[i] = y;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * True when live rubble lies within one cell of the given cell in both directions.
	 */
	private static boolean hasRubbleNear(int tileX, int tileY) {
		for (int i = 0; i < 24; i++) {
			if (effectTimer[i] != 0 && effectKind[i] == 3 && GameCanvas.abs(effectX[i] / 32 - tileX) < 2 && GameCanvas.abs(effectY[i] / 32 - tileY) < 2) {
				return true;
			}
		}
		return false;
	}

	private static void updateEffects() {
		for (int i = 0; i < 24; i++) {
			if (effectTimer[i] != 0) {
				// Shots fly 7 units per pass (kind 5 also rises 7) and vanish after 20 passes or
				// on hitting a wall.
				if (effectKind[i] == 0 || effectKind[i] == 6 || effectKind[i] == 4 || effectKind[i] == 5) {
					if (effectDir[i] == 0) {
						effectX[i] -= 7;
					} else {
						effectX[i] += 7;
					}
					if (effectKind[i] == 5) {
						effectY[i] -= 7;
					}
					effectTimer[i]++;
					if (effectTimer[i] > 21) {
						effectTimer[i] = 0;
					}
					if (isSolid(effectX[i], effectY[i])) {
						effectTimer[i] = 0;
					}
					// A shot within 12 units sideways and 20 of the player's chest hurts for 15,
					// unless the player is sliding, ducking or already hurt.
					if (playerState != 8 && playerState != 5 && playerState != 7 && GameCanvas.abs(playerY - 24 - effectY[i]) < 20
							&& GameCanvas.abs(playerX - effectX[i]) < 12) {
						effectTimer[i] = 0;
						playerState = 7;
						if (velY < 0) {
							velY = 0;
						}
						if (facing == 0) {
							velX = 6;
						} else {
							velX = -6;
						}
						resetActions();
						hurtTimer = 9;
						hurtPlayer(15);
					}
				}
				// A thrown gadget falls with gravity 1 per pass and turns into rubble (kind 3)
				// where it hits a solid cell; the fourth gadget (kind 7) turns into kind 8.
				if (effectKind[i] == 1 || effectKind[i] == 7) {
					effectX[i] += effectDx[i];
					effectY[i] += effectDy[i];
					effectDy[i]++;
					if (isSolid(effectX[i], effectY[i])) {
						effectKind[i] = effectKind[i] == 1 ? 3 : 8;
					}
				}
				if (effectKind[i] == 8) {
					effectTimer[i]++;
					if (effectTimer[i] == 7) {
						effectTimer[i] = 0;
					}
				}
				if (effectKind[i] == 2) {
					effectTimer[i]++;
					if (effectTimer[i] == 54) {
						effectTimer[i] = 0;
					}
				}
				// Rubble puffs two smoke clouds, at timer 2 and 8, and lasts until 60. While it
				// lasts it blinds nearby FLAG_CAMERA objects and freezes nearby kind-3 enemies.
				if (effectKind[i] == 3) {
					effectTimer[i]++;
					if (effectTimer[i] == 2) {
						spawnEffect(effectX[i] - 4, effectY[i], effectTimer[i] & 1, 2);
					}
					if (effectTimer[i] == 8) {
						spawnEffect(effectX[i] + 4, effectY[i], effectTimer[i] & 1, 2);
					}
					if (effectTimer[i] == 60) {
						effectTimer[i] = 0;
					}
				}
			}
		}
	}

	/**
	 * Runs every live enemy by kind. The first 5 frames after a reset are skipped, and nearbyEnemy
	 * is rebuilt on every pass.
	 */
	private static void updateEnemies() {
		nearbyEnemy = -1;
		if (frameCount < 5) {
			return;
		}
		for (int i = 0; i < 13; i++) {
			if (enemyHealth[i] >= 0) {
				// Squids cycle a phase from 100 to 611, 512 steps, and move along a sine curve
				// horizontally and |cos| vertically around their origin.
				if (enemyKind[i] == 6) {
					enemyHealth[i]++;
					if (enemyHealth[i] == 612) {
						enemyHealth[i] = 100;
					}
					enemyX[i] = enemyCounter[i] + (Trig.sin(enemyHealth[i] - 100) >> 8);
					enemyY[i] = enemyPhaseTimer[i] + GameCanvas.abs(Trig.cos(enemyHealth[i] - 100) >> 9);
					squidHit = 0;
					if (playerState == 13) {
						int headDx = enemyX[i] - playerX;
						int headDy = enemyY[i] + 20 - (playerY - 6);
						// Air drains by 8 per pass while the swimming player is within 34 units
						// (1156 = 34²) of the head or 38 units (1444 = 38²) of the body.
						if (headDx * headDx + headDy * headDy < 1156) {
							squidHit = 1;
						}
						int bodyDx = enemyX[i] - playerX;
						int bodyDy = enemyY[i] + 34 - (playerY - 6);
						if (bodyDx * bodyDx + bodyDy * bodyDy < 1444) {
							squidHit = 1;
						}
						if (squidHit == 1) {
							air -= 8;
						}
					}
				}
				if (enemyKind[i] == 3) {
					if (enemyState[i] == 6) {
						enemyPhaseTimer[i]--;
						if (enemyPhaseTimer[i] == 0) {
							enemyState[i] = 1;
						}
						continue;
					}
					if (enemyState[i] == 4) {
						enemyCounter[i]--;
						if (enemyCounter[i] < 1) {
							enemyCounter[i] = 1;
							// Kind-3 enemies stay at y 255 whether standing or dead.
							enemyY[i] = 255;
						}
						continue;
					}
					// Jump arc: vertical speed starts at -8 and grows by 1 per pass while moving 5
					// sideways for 18 passes, then the enemy rests for the last 4.
					if (enemyState[i] == 11) {
						enemyPhaseTimer[i]--;
						if (enemyPhaseTimer[i] > 4) {
							enemyY[i] += enemyCounter[i];
							enemyCounter[i]++;
							if (enemyDir[i] == 1) {
								enemyX[i] += 5;
							} else {
								enemyX[i] -= 5;
							}
						}
						if (enemyPhaseTimer[i] == 0) {
							enemyState[i] = 1;
							enemyCounter[i] = 0;
						}
						continue;
					}
					if (enemyState[i] == 7) {
						enemyPhaseTimer[i]--;
						if (enemyPhaseTimer[i] == 0) {
							enemyState[i] = 1;
						}
						continue;
					}
					enemyState[i] = 1;
					enemyY[i] = 255;
					if (hasRubbleNear(enemyX[i] / 32, enemyY[i] / 32)) {
						continue;
					}
					// The enemy turns to face the player only while it can see them; an alert
					// needs the player within 128 units on the side the enemy faces.
					if (lineOfSight(playerX, playerY, enemyX[i], enemyY[i])) {
						if (GameCanvas.abs(enemyX[i] - playerX) < 128) {
							if (playerX < enemyX[i] && enemyDir[i] == 0) {
								enemyAlert[i] = 1;
							}
							if (playerX > enemyX[i] && enemyDir[i] == 1) {
								enemyAlert[i] = 1;
							}
						}
						if (GameCanvas.abs(enemyY[i] - playerY) < 32 && GameCanvas.abs(enemyX[i] - playerX) < 42 && enemyState[i] != 4) {
							nearbyEnemy = i;
						}
						enemyDir[i] = 1;
						if (enemyX[i] > playerX) {
							enemyDir[i] = 0;
						}
						// With a 1 in 28 chance per pass it jumps, provided 80 units ahead at head
						// height are clear.
						if (GameCanvas.nextRandom() % 28 == 0) {
							int reach = 80;
							if (enemyDir[i] == 0) {
								reach = -80;
							}
							if (lineOfSight(enemyX[i] + reach, enemyY[i] - 32, enemyX[i], enemyY[i] - 32)) {
								enemyState[i] = 11;
								enemyPhaseTimer[i] = 22;
								enemyCounter[i] = -8;
								continue;
							}
						}
						if (GameCanvas.nextRandom() % 28 == 0) {
							enemyState[i] = 6;
							enemyPhaseTimer[i] = 6;
							// Otherwise, with 1 in 28, it shoots, using the rising shot when the
							// player is at least 16 units higher.
							if (enemyY[i] - playerY >= 16) {
								spawnEffect(enemyX[i], enemyY[i], enemyDir[i], 5);
							} else {
								spawnEffect(enemyX[i], enemyY[i], enemyDir[i], 4);
							}
						}
					} else {
						enemyAlert[i] = 0;
					}
				}
				if (enemyKind[i] == 0 || enemyKind[i] == 7) {
					// Guards fall 8 per pass and are then lifted until the cell above is clear and
					// set back one unit, so their feet rest just inside the floor. The floor-ahead
					// tests below probe at that same height.
					enemyY[i] += 8;
					if (isSolid(enemyX[i], enemyY[i])) {
						while (isSolid(enemyX[i], enemyY[i])) {
							enemyY[i]--;
						}
						enemyY[i]++;
					}
					if (enemyState[i] == 10) {
						enemyPhaseTimer[i]--;
						if (enemyPhaseTimer[i] == 0) {
							enemyState[i] = 1;
						}
						continue;
					}
					// Recovering (state 5): health regrows by 1 per pass to 100 unless a flinch is
					// pending.
					if (enemyState[i] == 5) {
						if (enemyHealth[i] != 100 && enemyFlinch[i] == 0) {
							enemyHealth[i]++;
							continue;
						}
						enemyFlinch[i] = 0;
						enemyState[i] = 1;
						continue;
					}
					if (enemyState[i] == 6) {
						enemyPhaseTimer[i]--;
						if (enemyPhaseTimer[i] == 0) {
							enemyState[i] = 1;
						}
						continue;
					}
					if (enemyState[i] == 7) {
						enemyPhaseTimer[i]--;
						if (enemyPhaseTimer[i] == 0) {
							enemyState[i] = 1;
						}
						continue;
					}
					// Knocked down: after the fall animation, health regrows on even frames, and
					// at 94, or when a flinch runs out, the guard gets up.
					if (enemyState[i] == 4) {
						enemyCounter[i]--;
						if (enemyCounter[i] < 1) {
							enemyCounter[i] = 1;
							if (enemyHealth[i] == 94) {
								enemyState[i] = 5;
								continue;
							}
							if (enemyFlinch[i] != 0) {
								enemyFlinch[i]--;
								if (enemyFlinch[i] == 1) {
									enemyState[i] = 5;
								}
								continue;
							}
							if ((frameCount & 1) == 0) {
								enemyHealth[i]++;
							}
						}
						continue;
					}
					enemyState[i] = 1;
					if (lineOfSight(playerX, playerY, enemyX[i], enemyY[i])) {
						if (GameCanvas.abs(enemyX[i] - playerX) < 128) {
							if (playerX < enemyX[i] && enemyDir[i] == 0) {
								enemyAlert[i] = 1;
							}
							if (playerX > enemyX[i] && enemyDir[i] == 1) {
								enemyAlert[i] = 1;
							}
						}
					} else {
						enemyAlert[i] = 0;
					}
					if (enemyAlert[i] == 0) {
						continue;
					}
					enemyDir[i] = 1;
					if (enemyX[i] > playerX) {
						enemyDir[i] = 0;
					}
					if (lineOfSight(playerX, playerY, enemyX[i], enemyY[i])) {
						// A guard may dodge the reaching arm with a 1 in 4 chance.
						if (playerState == 9 && reachTimer >= 0 && reachTimer < 7 && GameCanvas.abs(hitX - enemyX[i]) < 32 && (GameCanvas.nextRandom() & 3) == 0) {
							enemyState[i] = 10;
							enemyPhaseTimer[i] = 11;
						}
						if (GameCanvas.abs(enemyY[i] - playerY) < 32 && GameCanvas.abs(enemyX[i] - playerX) < 42 && enemyState[i] != 4) {
							nearbyEnemy = i;
						}
						// Within 80 units, with 1 in (28 + the level's difficulty column) per
						// pass, the guard shoots when not adjacent or strikes for 15 when
						// adjacent.
						if (GameCanvas.abs(enemyX[i] - playerX) < 80 && enemyKind[i] != 7 && GameCanvas.nextRandom() % (28 + GameData.levels[levelIndex][3]) == 0) {
							if (nearbyEnemy == -1) {
								if (playerState != 5 && playerState != 7 && spawnEffect(enemyX[i], enemyY[i], enemyDir[i], 0)) {
									enemyState[i] = 3;
								}
							} else if (playerState != 7) {
								enemyState[i] = 6;
								enemyPhaseTimer[i] = 4;
								playerState = 7;
								velX = -6;
								if (facing == 0) {
									velX = 6;
								}
								if (velY < 0) {
									velY = 0;
								}
								resetActions();
								hurtTimer = 9;
								hurtPlayer(15);
							}
						}
						// Between 80 and 192 units, or at 32 when the player ducks, it rarely
						// shoots and otherwise walks 4 units toward the player while floor
						// continues ahead.
						if ((GameCanvas.abs(enemyX[i] - playerX) >= 80 || playerState == 5 && GameCanvas.abs(enemyX[i] - playerX) >= 32)
								&& GameCanvas.abs(enemyX[i] - playerX) <= 192) {
							if (GameCanvas.nextRandom() % (56 + GameData.levels[levelIndex][3]) == 0) {
								if (enemyKind[i] != 7 && playerState != 5 && playerState != 7 && spawnEffect(enemyX[i], enemyY[i], enemyDir[i], 0)) {
									enemyState[i] = 3;
								}
							} else {
								boolean floorAhead;
								if (enemyDir[i] == 0) {
									floorAhead = isSolid(enemyX[i] - 32, enemyY[i]);
								} else {
									floorAhead = isSolid(enemyX[i] + 32, enemyY[i]);
								}
								if (floorAhead) {
									enemyState[i] = 2;
									if (enemyX[i] > playerX) {
										enemyX[i] -= 4;
									} else {
										enemyX[i] += 4;
									}
								}
							}
						}
					}
				}
				if (enemyKind[i] == 5) {
					// Kind 5 is reset to 999999 health on every pass, so damage never defeats it.
					enemyHealth[i] = 999999;
					if (enemyState[i] == 6) {
						enemyPhaseTimer[i]--;
						if (enemyPhaseTimer[i] == 0) {
							enemyState[i] = 1;
						}
						if (enemyPhaseTimer[i] > 1) {
							if (enemyDir[i] == 1) {
								// Its strike pushes the player 8 units per pass in the direction
								// of the blow.
								playerX += 8;
								continue;
							}
							playerX -= 8;
						}
						continue;
					}
					if (enemyState[i] == 7) {
						enemyPhaseTimer[i]--;
						if (enemyDir[i] == 0) {
							enemyX[i] += 4;
						} else {
							enemyX[i] -= 4;
						}
						if (enemyPhaseTimer[i] == 0) {
							enemyState[i] = 1;
						}
						continue;
					}
					if (enemyState[i] == 3) {
						enemyPhaseTimer[i]--;
						if (enemyPhaseTimer[i] == 0) {
							enemyState[i] = 1;
						}
						continue;
					}
					// Falling: vertical speed grows by 2 per pass while the sideways push from
					// enemyFlinch decays.
					if (enemyState[i] == 4) {
						enemyPhaseTimer[i] += 2;
						enemyY[i] += enemyPhaseTimer[i];
						if (enemyDir[i] == 0) {
							enemyX[i] += enemyFlinch[i];
						} else {
							enemyX[i] -= enemyFlinch[i];
						}
						if (enemyFlinch[i] != 0) {
							enemyFlinch[i]--;
						}
						continue;
					}
					enemyAlert[i] = 1;
					enemyState[i] = 1;
					// When the exit sequence reaches phase 2 it starts falling off the screen.
					if (exitPhase == 2) {
						enemyState[i] = 4;
						enemyPhaseTimer[i] = -4;
						enemyFlinch[i] = 7;
						continue;
					}
					// Reaching x 40 or less, or 376 or more, starts exit phase 1 once and stops it
					// there.
					if (enemyX[i] <= 40 || enemyX[i] >= 376) {
						if (exitPhase == 0) {
							exitX = enemyX[i];
							exitPhase = 1;
						}
						continue;
					}
					if (enemyAlert[i] == 0) {
						continue;
					}
					enemyDir[i] = 1;
					if (enemyX[i] > playerX) {
						enemyDir[i] = 0;
					}
					if (GameCanvas.abs(enemyY[i] - playerY) < 32 && GameCanvas.abs(enemyX[i] - playerX) < 42) {
						nearbyEnemy = i;
					}
					if (GameCanvas.abs(enemyX[i] - playerX) < 80 && GameCanvas.nextRandom() % 28 == 0) {
						if (nearbyEnemy == -1) {
							if (playerState != 5 && playerState != 7 && spawnEffect(enemyX[i], enemyY[i] - 8, enemyDir[i], 0)) {
								enemyState[i] = 3;
								enemyPhaseTimer[i] = 3;
							}
						} else if (playerState != 7) {
							enemyState[i] = 6;
							enemyPhaseTimer[i] = 6;
							playerState = 7;
							velX = -8;
							if (facing == 0) {
								velX = 8;
							}
							if (velY < 0) {
								velY = 0;
							}
							resetActions();
							hurtTimer = 9;
							hurtPlayer(25);
						}
					}
					if ((GameCanvas.abs(enemyX[i] - playerX) >= 80 || playerState == 5 && GameCanvas.abs(enemyX[i] - playerX) >= 32)
							&& GameCanvas.abs(enemyX[i] - playerX) <= 192) {
						if (GameCanvas.nextRandom() % 56 == 0) {
							if (playerState != 5 && playerState != 7 && spawnEffect(enemyX[i], enemyY[i] - 8, enemyDir[i], 0)) {
								enemyState[i] = 3;
								enemyPhaseTimer[i] = 3;
							}
						} else {
							boolean floorAhead;
							if (enemyDir[i] == 0) {
								floorAhead = isSolid(enemyX[i] - 32, enemyY[i]);
							} else {
								floorAhead = isSolid(enemyX[i] + 32, enemyY[i]);
							}
							if (floorAhead) {
								enemyState[i] = 2;
								if (enemyX[i] > playerX) {
									enemyX[i] -= 4;
								} else {
									enemyX[i] += 4;
								}
							}
						}
					}
				}
				if (enemyKind[i] == 20) {
					// Robots keep the index of their bay object in enemyCounter.
					if (enemyState[i] == 9) {
						if (objectState(enemyCounter[i]) > 0) {
							setObjectState(enemyCounter[i], (byte) (objectState(enemyCounter[i]) - 2));
							if (objectState(enemyCounter[i]) <= 0) {
								setObjectState(enemyCounter[i], (byte) 0);
								removeEnemy(i);
							}
						}
					} else if (enemyState[i] == 8) {
						enemyDir[i] = 0;
						// Walks 1 unit per pass back to the bay cell's centre, but resumes the
						// hunt if the player comes within 32 units.
						if (enemyX[i] < objectX(enemyCounter[i]) * 32 + 16) {
							enemyDir[i] = 1;
						}
						if (enemyX[i] != objectX(enemyCounter[i]) * 32 + 16) {
							if (enemyDir[i] == 1) {
								enemyX[i]++;
							} else {
								enemyX[i]--;
							}
						} else {
							enemyState[i] = 9;
						}
						if (GameCanvas.abs(enemyY[i] - playerY) < 32 && GameCanvas.abs(enemyX[i] - playerX) < 32) {
							enemyState[i] = 1;
						}
					} else if (enemyState[i] == 3) {
						// The attack hits for 32 when the player is within 48 units in front and
						// not jumping or already hurt; once health drops under 50 the robot heads
						// home.
						if (playerState != 7 && playerState != 3 && GameCanvas.abs(enemyX[i] - playerX) < 48
								&& (playerX < enemyX[i] && enemyDir[i] == 0 || playerX > enemyX[i] && enemyDir[i] == 1)) {
							hurtPlayer(32);
							playerState = 7;
							resetActions();
							hurtTimer = 9;
							if (velY < 0) {
								velY = 0;
							}
							if (GameCanvas.abs(enemyX[i] - playerX) > 32) {
								facing = enemyDir[i] ^ 1;
							}
							velX = 3;
							if (facing != 0) {
								velX = -3;
							}
							if (health < 50) {
								enemyPhaseTimer[i] = 0;
								enemyState[i] = 8;
							}
						}
						enemyPhaseTimer[i]--;
						if (enemyPhaseTimer[i] == 0) {
							enemyState[i] = 1;
							if (health < 50) {
								enemyState[i] = 8;
							}
						}
					} else if (GameCanvas.abs(enemyY[i] - playerY) < 32 && GameCanvas.abs(enemyX[i] - playerX) < 128) {
						enemyDir[i] = 0;
						if (enemyX[i] < playerX) {
							enemyDir[i] = 1;
						}
						if (GameCanvas.abs(enemyX[i] - playerX) < 48) {
							enemyState[i] = 3;
							enemyPhaseTimer[i] = 14;
						} else {
							enemyState[i] = 2;
							boolean floorAhead;
							if (enemyDir[i] == 0) {
								floorAhead = isSolid(enemyX[i] - 32, enemyY[i]);
							} else {
								floorAhead = isSolid(enemyX[i] + 32, enemyY[i]);
							}
							if (floorAhead) {
								if (enemyDir[i] == 1) {
									enemyX[i]++;
								} else {
									enemyX[i]--;
								}
							}
						}
					} else {
						enemyState[i] = 1;
						// More than 160 units away sideways or 64 vertically sends it back to the
						// bay.
						if (GameCanvas.abs(enemyX[i] - playerX) > 160) {
							enemyState[i] = 8;
						}
						if (GameCanvas.abs(enemyY[i] - playerY) > 64) {
							enemyState[i] = 8;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the first live, not-dying enemy of kind 0, 2, 3, 5 or 7 whose body box (22 units
	 * sideways, 24 vertically around a point 24 above its feet) holds the point, or -1; it clears
	 * nearbyEnemy first.
	 */
	private static int enemyAt(int x, int y) {
		nearbyEnemy = -1;
		for (int i = 0; i < 13; i++) {
			if (enemyHealth[i] >= 0 && (enemyKind[i] == 5 || enemyKind[i] == 3 || enemyKind[i] == 0 || enemyKind[i] == 7 || enemyKind[i] == 2)
					&& enemyState[i] != 4 && GameCanvas.abs(y - (enemyY[i] - 24)) <= 24 && GameCanvas.abs(x - enemyX[i]) <= 22) {
				return i;
			}
		}
		return -1;
	}

	private static boolean canReachAnchor() {
		// An anchor is reachable within 96 units sideways and between 49 and 144 units vertically,
		// with a clear line between them.
		if (GameCanvas.abs(playerX - targetX) < 96 && GameCanvas.abs(playerY - targetY) > 48 && GameCanvas.abs(playerY - targetY) <= 144) {
			return lineOfSight(playerX, playerY, targetX, targetY);
		}
		return false;
	}

	private static boolean canReachAltAnchor() {
		if (GameCanvas.abs(playerX - altTargetX) < 96 && GameCanvas.abs(playerY - altTargetY) > 48 && GameCanvas.abs(playerY - altTargetY) <= 144) {
			return lineOfSight(playerX, playerY, altTargetX, altTargetY);
		}
		return false;
	}

	// Samples 16 points between the two positions for solid tiles.
	private static boolean lineOfSight(int fromX, int fromY, int toX, int toY) {
		// Samples 16 points from the start, each a sixteenth of the way further, so the end point
		// itself is not tested. From x 0 to 160 the samples are 0, 10, and so on up to 150.
		int x = fromX;
		int y = fromY;
		if (GameCanvas.abs(fromX - toX) > 224) {
			return false;
		}
		// Points more than 192 units apart sideways never see each other.
		if (GameCanvas.abs(fromX - toX) > 192) {
			return false;
		}
		int stepX = toX - fromX >> 4;
		int stepY = toY - fromY >> 4;
		for (int i = 0; i < 16; i++) {
			if (isSolid(x, y)) {
				return false;
			}
			x += stepX;
			y += stepY;
		}
		return true;
	}

	private static void drawHud() {
		int color = -16777216;
		GameCanvas.drawSpriteClipped(miscLayer, GameCanvas.screenWidth - miscSprites[19][2] >> 1,
				GameCanvas.screenHeight - miscSprites[19][3] - 1 - (15 - miscSprites[19][3] >> 1), miscSprites[19][2], miscSprites[19][3],
				miscSprites[19][0], miscSprites[19][1], 0);
		int value;
		int max;
		// The bar shows the gadget countdown (flashing), else health, else air while swimming or
		// drowned.
		if (countdown != 0) {
			value = countdown;
			max = 35;
			if ((frameCount & 1) == 0) {
				color = -256;
			}
		} else if (playerState != 13 && playerState != 17) {
			value = health;
			max = 100;
			color = -65536;
		} else {
			value = air;
			max = 252;
			color = -13684737;
			if (squidHit == 1 && (frameCount & 1) == 0) {
				color = -2150401;
			}
		}
		// The bar is 32 pixels at full value; health 50 gives 16 pixels.
		GameCanvas.fillRect((GameCanvas.screenWidth - miscSprites[19][2] >> 1) + 3,
				GameCanvas.screenHeight - miscSprites[19][3] - 1 - (miscSprites[15][3] - miscSprites[19][3] >> 1) + 3, 32 * value / max, 4,
				color);
		if (gadget != -1) {
			GameCanvas.drawSpriteClipped(miscLayer, ((GameCanvas.screenWidth - miscSprites[19][2] >> 1) - miscSprites[gadgetIcons[gadget]][2] >> 1) + 8,
					GameCanvas.screenHeight - miscSprites[gadgetIcons[gadget]][3] - 1, miscSprites[gadgetIcons[gadget]][2],
					miscSprites[gadgetIcons[gadget]][3], miscSprites[gadgetIcons[gadget]][0], miscSprites[gadgetIcons[gadget]][1], 0);
		}
		if (playerState == 11) {
			GameCanvas.drawSpriteClipped(miscLayer, ((GameCanvas.screenWidth - miscSprites[19][2] >> 1) - miscSprites[gadgetIcons[4]][2] >> 1) + 8,
					GameCanvas.screenHeight - miscSprites[gadgetIcons[4]][3] - 1, miscSprites[gadgetIcons[4]][2],
					miscSprites[gadgetIcons[4]][3], miscSprites[gadgetIcons[4]][0], miscSprites[gadgetIcons[4]][1], 0);
		}
		if (exitAlarm && (frameCount & 7) < 4) {
			GameCanvas.drawSpriteClipped(miscLayer,
					GameCanvas.screenWidth - ((GameCanvas.screenWidth - miscSprites[19][2] >> 1) - miscSprites[18][2] >> 1) - miscSprites[18][2],
					GameCanvas.screenHeight - miscSprites[18][3] - 1, miscSprites[18][2], miscSprites[18][3], miscSprites[18][0],
					miscSprites[18][1], 0);
		}
	}

	/**
	 * Picks the avatar frame from the state and its timer and draws it, the rope or the arm. The
	 * reaching arm also does its hit tests here, so switches and enemies are affected during
	 * drawing.
	 */
	private static void drawPlayer(int x, int y, int dir, int state) {
		int offsetY = rowOffset;
		int frame = 0;
		if (state == 2) {
			// Walking cycles frames 1 to 6, advancing every two ticks.
			frame = (animTick >> 1) % 6 + 1;
		}
		if (state == 1) {
			frame = 7;
		}
		if (state == 3) {
			frame = 11;
		}
		if (state == 4) {
			frame = 12;
		}
		if (state == 5) {
			frame = 13;
		}
		if (state == 8) {
			frame = 23;
			if (slideTimer < 6) {
				frame = 10;
			}
		}
		if (state == 6) {
			frame = 14;
			if (punchTimer >> 1 == 2) {
				frame = 15;
			}
			if (punchTimer >> 1 == 1) {
				frame = 16;
			}
			if (punchTimer >> 1 == 0) {
				frame = 17;
			}
		}
		if (state == 7) {
			frame = 18;
			if (hurtTimer == 7) {
				frame = 19;
			}
			if (hurtTimer == 6) {
				frame = 20;
			}
			if (hurtTimer < 6) {
				frame = 21;
			}
			if (hurtTimer < 2) {
				frame = 22;
			}
		}
		if (state == 9) {
			frame = 9;
			if (reachTimer == 9) {
				frame = 7;
			}
			if (reachTimer == 8) {
				frame = 8;
			}
		}
		if (state == 12) {
			frame = 9;
			if (shootTimer == 5) {
				frame = 7;
			}
			if (shootTimer == 4) {
				frame = 8;
			}
		}
		if (state == 16) {
			frame = 26;
		}
		if (state == 10) {
			frame = 37;
		}
		if (state == 15) {
			frame = 25;
		}
		if (state == 11) {
			frame = 26;
		}
		if (state == 13) {
			frame = (animTick >> 2) % 4 + 1;
		}
		if (state == 17) {
			frame = 6;
		}
		if (state == 14) {
			frame = 0;
		}
		// The frame's anchor and hand point, mirrored when facing left (dir 0).
		int spriteX = -(avatarSprites[frame][4] * 32) / 16;
		int spriteY = -(avatarSprites[frame][5] * 32) / 16;
		short width = avatarSprites[frame][2];
		int handX = avatarSprites[frame][6];
		short handY = avatarSprites[frame][7];
		if (dir == 0) {
			spriteX = -(width * 32 / 16) - spriteX;
			handX = width * 32 / 16 - handX;
		}
		int drawX = x;
		int drawY = y + offsetY;
		// The reaching arm: hits switches and enemies along its arc.
		if (state == 9 && reachTimer >= 0 && reachTimer < 7) {
			if (dir == 1) {
				hitX = drawX + spriteX + handX + arcOffsets[reachTimer];
			} else {
				hitX = drawX + spriteX + handX - arcOffsets[reachTimer];
			}
			hitY = drawY + spriteY + handY;
			// The hand tip flips a FLAG_SWITCH or starts a FLAG_TSWITCH whose cell is within one
			// row and 24 units sideways, at most once per stroke.
			for (int i = 0; i < objectCount; i++) {
				if (GameCanvas.abs(objectY(i) - (hitY + 16) / 32) <= 1 && GameCanvas.abs(objectX(i) * 32 + 16 - hitX) < 24) {
					if (reachArmed == 1 && objectType(i) == 4) {
						toggleSwitch(i);
						reachArmed = 0;
					}
					if (reachArmed == 1 && objectType(i) == 5) {
						activateTimedSwitch(i);
						reachArmed = 0;
					}
				}
			}
			GameCanvas.drawWorldLine(drawX + spriteX + handX, drawY + spriteY + handY, hitX, hitY, -1);
			drawSprite(29, hitX, hitY, 0, miscLayer, miscSprites);
			if (showHitSpark != 0) {
				drawSprite(90, hitX, hitY, 0, miscLayer, miscSprites);
				showHitSpark = 0;
			}
			// Hitting a wall or an enemy jumps to the retracting step of the same length (see
			// arcSteps).
			if (isSolid(hitX, hitY)) {
				reachTimer = arcSteps[reachTimer];
			}
			int hit;
			if ((hit = enemyAt(hitX, hitY)) != -1 && enemyState[hit] != 10) {
				if (enemyKind[hit] != 2) {
					// An unalerted enemy is knocked out in one hit; kind 2 only takes damage with
					// the gadget upgrade.
					if (enemyAlert[hit] == 0) {
						enemyHealth[hit] = 0;
					}
					damageEnemy(hit);
				} else if (gadgetUpgrade == 1) {
					damageEnemy(hit);
				}
				reachTimer = arcSteps[reachTimer];
				if (gadgetUpgrade == 1) {
					showHitSpark = 1;
				}
			}
		}
		// While aiming, the rope reaches halfway to the anchor.
		if ((state == 10 || state == 15) && grappleTimer <= 1) {
			GameCanvas.drawWorldLine(drawX + spriteX + handX, drawY + spriteY + handY, drawX + spriteX + handX + targetX >> 1,
					drawY + spriteY + handY + targetY >> 1, -1);
			drawSprite(29, drawX + spriteX + handX + targetX >> 1, drawY + spriteY + handY + targetY >> 1, 0, miscLayer, miscSprites);
		}
		if (state == 16) {
			if (grappleTimer == 8) {
				GameCanvas.drawWorldLine(drawX + spriteX + handX, drawY + spriteY + handY, drawX + spriteX + handX + targetX >> 1,
						drawY + spriteY + handY + targetY >> 1, -1);
				drawSprite(29, drawX + spriteX + handX + targetX >> 1, drawY + spriteY + handY + targetY >> 1, 0, miscLayer, miscSprites);
			} else {
				GameCanvas.drawWorldLine(drawX + spriteX + handX, drawY + spriteY + handY, targetX, targetY, -1);
				// The hook animation plays frames 42 to 47 and holds on the last.
				drawSprite(42 + hookFrame, targetX + 16, targetY - 16, 0, miscLayer, miscSprites);
				hookFrame++;
				if (hookFrame > 5) {
					hookFrame = 5;
				}
			}
		}
		if (state == 11) {
			GameCanvas.drawWorldLine(drawX + spriteX + handX, drawY + spriteY + handY, targetX, targetY, -1);
			drawSprite(42 + hookFrame, targetX + 16, targetY - 16, 0, miscLayer, miscSprites);
			hookFrame++;
			if (hookFrame > 5) {
				hookFrame = 5;
			}
		}
		if (state != 13 && state != 14 && state != 17) {
			if (state == 10) {
				drawAnimation(6 - grappleTimer >> 1, drawX, drawY, dir, overlayLayer, avatarSprites, aimDiagonalAnim);
				return;
			}
			if (state == 16) {
				drawAnimation(8 - grappleTimer, drawX, drawY, dir, overlayLayer, avatarSprites, grappleAnim);
				return;
			}
			if (state == 15) {
				drawAnimation(6 - grappleTimer >> 1, drawX, drawY, dir, overlayLayer, avatarSprites, aimUpAnim);
				return;
			}
			if (state == 11) {
				int swingFrame;
				if (facing == 1) {
					swingFrame = 3;
					// Swing frames follow the angle in degrees: past 10 backward, near 0 (±3),
					// under 10 forward, beyond 10, mirrored for the other facing.
					if (swingAngle >> 8 < 10) {
						swingFrame = 2;
					}
					if (swingAngle >> 8 <= 3) {
						swingFrame = 1;
					}
					if (swingAngle >> 8 < -10) {
						swingFrame = 0;
					}
				} else {
					swingFrame = 3;
					if (swingAngle >> 8 > -10) {
						swingFrame = 2;
					}
					if (swingAngle >> 8 >= -3) {
						swingFrame = 1;
					}
					if (swingAngle >> 8 > 10) {
						swingFrame = 0;
					}
				}
				drawAnimation(swingFrame, drawX, drawY, dir, overlayLayer, avatarSprites, swingAnim);
				return;
			}
			drawSprite(frame, drawX, drawY, dir, overlayLayer, avatarSprites);
			return;
		}
		if (state == 14) {
			// At the surface two sprites bob by one unit every two ticks.
			drawSprite(0, drawX, drawY + (animTick >> 1 & 1), dir, swimLayer, swimSprites);
			drawSprite(5, drawX, drawY + (animTick >> 1 & 1), dir, swimLayer, swimSprites);
			return;
		}
		drawSprite(frame, drawX, drawY, dir, swimLayer, swimSprites);
	}

	/**
	 * Runs the two final-level sequences. In the level with [1] = 3 the figure drops from
	 * bossTimer 144 at 2 per frame once exitPhase is 1, and at 0 the game ends with continuing
	 * disabled. In the level with [1] = 2 it rises until phase 2, then the level clears 26 frames
	 * later.
	 */
	private static void updateBoss() {
		if (GameData.levels[levelIndex][0] == 5 && GameData.levels[levelIndex][1] == 3) {
			if (exitPhase == 1) {
				bossTimer -= 2;
				drawTextBox(GameCanvas.screenWidth >> 2, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth >> 1, 1, 1, 0, altMessageBox,
						stringTable[findString(59)]);
				if (bossTimer < 0) {
					levelFadeOut = 1;
					fadeTimer = 3;
					fadeState = 1;
					skipFrame = 1;
					// The save is written with canContinue cleared, so the next menu no longer
					// offers a continue.
					canContinue = 0;
					GameCanvas.saveGame("AR");
				}
			}
			exitX = playerX + 64;
			drawAnimation(0, exitX, bossTimer, 0, yassenLayer, yassenSprites, yassenAnim);
		}
		if (GameData.levels[levelIndex][0] == 5 && GameData.levels[levelIndex][1] == 2) {
			if (exitPhase >= 2) {
				exitPhase++;
				if (exitPhase > 28) {
					levelCleared = 1;
					levelIndex++;
					levelFadeOut = 1;
					fadeTimer = 3;
					fadeState = 1;
					skipFrame = 1;
				}
			}
			if (exitPhase == 1) {
				if (bossTimer < 130) {
					// The figure rises 8 per frame only while the player is above y 200, and phase
					// 2 starts at 130.
					if (playerY < 200) {
						bossTimer += 8;
					}
				} else {
					exitPhase = 2;
					if (soundOn == 1) {
						GameCanvas.playSound(soundPlayers[1], 1);
					}
				}
			}
			if (exitPhase != 0) {
				// The figure appears 80 units toward the middle of the arena from the enemy's exit
				// point.
				if (exitX > 156) {
					drawAnimation(0, exitX - 80, bossTimer, 1, yassenLayer, yassenSprites, yassenAnim);
					return;
				}
				drawAnimation(0, exitX + 80, bossTimer, 0, yassenLayer, yassenSprites, yassenAnim);
			}
		}
	}

	private static void drawEnemy(int index, int x, int y, int dir, int state, int kind) {
		int offsetY = rowOffset;
		int[] frames = {0, -1, -1};
		int[] useMisc = {0, 0, 0};
		// Kinds 8, 12, 10, 4, 9 and 11 are drawn as a single still sprite.
		if (kind == 12 || kind == 8) {
			drawSprite(0, x, y + offsetY, dir ^ 1, yassenLayer, yassenSprites);
		}
		if (kind == 10) {
			drawSprite(0, x, y + offsetY, dir ^ 1, grinLayer, grinSprites);
		}
		if (kind == 3) {
			frames[0] = 3;
			if (state == 11) {
				if (enemyPhaseTimer[index] >= 4) {
					frames[0] = 5;
					frames[1] = 7;
				} else {
					frames[0] = 4;
				}
			}
			if (state == 4) {
				frames[0] = 10;
				if (enemyCounter[index] > 1) {
					frames[0] = 9;
				}
			}
			if (state == 7) {
				frames[0] = 8;
			}
			if (enemyState[index] == 6) {
				frames[0] = 1;
				if (enemyPhaseTimer[index] == 3) {
					frames[0] = 2;
				}
				if (enemyPhaseTimer[index] < 3) {
					frames[0] = 3;
				}
			}
			for (int i = 0; i < 3; i++) {
				if (frames[i] != -1) {
					drawSprite(frames[i], x, y + offsetY, dir ^ 1, grinLayer, grinSprites);
				}
			}
			// Health bars are 8 pixels at full health, 27 pixels above the feet in screen space,
			// shifted a pixel with facing.
			if (enemyHealth[index] != 0) {
				drawSprite(13, x, y, dir, miscLayer, miscSprites);
				if (dir == 0) {
					GameCanvas.fillRect(x * 16 / 32 - GameCanvas.cameraX - 3, y * 16 / 32 - GameCanvas.cameraY - 27, 8 * enemyHealth[index] / 100, 2, -65536);
				} else {
					GameCanvas.fillRect(x * 16 / 32 - GameCanvas.cameraX - 4, y * 16 / 32 - GameCanvas.cameraY - 27, 8 * enemyHealth[index] / 100, 2, -65536);
				}
			}
		}
		if (kind == 4) {
			drawSprite(0, x, y + offsetY, dir, vole2Layer, vole2Sprites);
		}
		if (kind == 9) {
			drawSprite(0, x, y + offsetY, dir, voleLayer, voleSprites);
		}
		if (kind == 11) {
			drawSprite(0, x, y + offsetY, dir, sayleLayer, sayleSprites);
		}
		if (kind == 5) {
			frames[0] = 0;
			if (state == 2) {
				frames[0] = 1 + (animTick >> 1) % 5;
			}
			if (state == 4) {
				frames[0] = 11;
			}
			if (state == 3) {
				frames[0] = 0;
				frames[1] = 12;
				if (enemyPhaseTimer[index] == 2) {
					frames[1] = 13;
				}
				if (enemyPhaseTimer[index] == 1) {
					frames[1] = 14;
				}
			}
			if (state == 6) {
				frames[0] = 7;
				if (enemyPhaseTimer[index] < 5) {
					frames[0] = 8;
				}
				if (enemyPhaseTimer[index] < 3) {
					frames[0] = 9;
				}
				if (enemyPhaseTimer[index] == 1) {
					frames[0] = 10;
				}
			}
			if (state == 7) {
				frames[0] = 10;
			}
			for (int i = 0; i < 3; i++) {
				if (frames[i] != -1) {
					drawSprite(frames[i], x, y + offsetY, dir ^ 1, sayle2Layer, sayle2Sprites);
				}
			}
			if (enemyHealth[index] != 0) {
				drawSprite(13, x, y, dir, miscLayer, miscSprites);
				if (dir == 0) {
					GameCanvas.fillRect(x * 16 / 32 - GameCanvas.cameraX - 3, y * 16 / 32 - GameCanvas.cameraY - 27, 8, 2, -65536);
				} else {
					GameCanvas.fillRect(x * 16 / 32 - GameCanvas.cameraX - 4, y * 16 / 32 - GameCanvas.cameraY - 27, 8, 2, -65536);
				}
			}
		}
		if (kind == 6) {
			// Squids are a head plus four legs, each leg three frames further into the cycle and 2
			// units apart.
			drawAnimation(frameCount, x, y + offsetY, dir, squidLayer, squidSprites, squidHeadAnim);
			drawAnimation(frameCount >> 1, x, y + offsetY, dir, squidLayer, squidSprites, squidLegAnim);
			drawAnimation((frameCount >> 1) + 3, x - 2, y + offsetY, dir, squidLayer, squidSprites, squidLegAnim);
			drawAnimation((frameCount >> 1) + 6, x + 2, y + offsetY, dir, squidLayer, squidSprites, squidLegAnim);
			drawAnimation((frameCount >> 1) + 9, x + 4, y + offsetY, dir, squidLayer, squidSprites, squidLegAnim);
		}
		if (kind == 0 || kind == 7) {
			if (enemyHealth[index] != 0) {
				frames[2] = 13;
				useMisc[2] = 1;
			}
			if (state == 2) {
				frames[0] = (animTick >> 1) % 5;
			}
			if (state == 3) {
				frames[0] = 0;
				frames[1] = 5;
			}
			if (state == 4) {
				// The fall frames 7 to 10 follow the counter from 4 down to 1; on the ground,
				// stars (misc 9 to 12) circle until the flinch is gone.
				frames[0] = 7 + (4 - enemyCounter[index]);
				if (enemyCounter[index] <= 1 && enemyFlinch[index] == 0) {
					frames[1] = 9 + (animTick & 3);
					useMisc[1] = 1;
				}
			}
			if (state == 5) {
				frames[0] = 11;
			}
			if (state == 10) {
				frames[0] = 11;
			}
			if (state == 6) {
				frames[0] = 12;
			}
			if (state == 7) {
				frames[0] = 13;
				frames[1] = 14;
			}
			y += offsetY;
			for (int i = 0; i < 3; i++) {
				if (frames[i] != -1) {
					if (useMisc[i] == 0) {
						drawSprite(frames[i], x, y, dir, enemyLayer, enemySprites);
					} else {
						drawSprite(frames[i], x, y, dir, miscLayer, miscSprites);
					}
				}
			}
			if (dir == 0) {
				GameCanvas.fillRect(x * 16 / 32 - GameCanvas.cameraX - 3, y * 16 / 32 - GameCanvas.cameraY - 27, 8 * enemyHealth[index] / 100, 2, -65536);
			} else {
				GameCanvas.fillRect(x * 16 / 32 - GameCanvas.cameraX - 4, y * 16 / 32 - GameCanvas.cameraY - 27, 8 * enemyHealth[index] / 100, 2, -65536);
			}
		}
		if (kind == 20) {
			// Docked robots are not drawn.
			if (state == 9) {
				return;
			}
			if (state == 1 || state == 2 || state == 8) {
				frames[1] = 1 + (animTick >> 1) % 3;
			}
			if (state == 3) {
				frames[1] = 1 + (animTick >> 1) % 3;
				frames[2] = 4 + animTick % 3;
			}
			int drawX = x;
			int drawY = y + offsetY;
			for (int i = 0; i < 3; i++) {
				if (frames[i] != -1) {
					if (useMisc[i] == 0) {
						drawSprite(frames[i], drawX, drawY, dir, robotLayer, robotSprites);
					} else {
						drawSprite(frames[i], drawX, drawY, dir, miscLayer, miscSprites);
					}
				}
			}
		}
	}

	/**
	 * Draws every object and also writes movable floors into the map, so the tile and collision
	 * layers always match the objects' states.
	 */
	private static void drawObjects() {
		int[] frames = new int[3];
		int[] useMisc = new int[3];
		for (int i = 0; i < objectCount; i++) {
			for (int j = 0; j < 3; j++) {
				frames[j] = -1;
				useMisc[j] = 0;
			}
			if (objectType(i) == 1) {
				int tileX = objectX(i);
				int tileY = objectY(i);
				// FLAG_RECTRACTABLE_FLOOR: the state chooses the tile (state + 1) and is the
				// collision value itself.
				levelMap[4 + mapWidth * tileY + tileX] = (byte) (objectState(i) + 1);
				levelMap[4 + mapWidth * mapHeight + mapWidth * objectY(i) + objectX(i)] = (byte) objectState(i);
			} else {
				if (objectType(i) == 18) {
					// FLAG_ZITCREAMFLOOR is solid while its state is 0.
					levelMap[4 + mapWidth * mapHeight + mapWidth * objectY(i) + objectX(i)] = (byte) (objectState(i) ^ 1);
					if (objectState(i) == 0) {
						frames[0] = 28;
					}
					if (GameData.levels[levelIndex][0] == 4 && GameData.levels[levelIndex][1] == 9) {
						continue;
					}
				}
				if (objectType(i) != 2) {
					// Doors show their open stage: state 0 closed, 1 to 6 opening frames.
					if (GameData.levels[levelIndex][0] != 3 && objectType(i) == 3) {
						if (objectState(i) == 0) {
							frames[2] = 2;
							frames[0] = 0;
						} else {
							frames[2] = 1;
							frames[0] = 14 + objectState(i);
							frames[1] = 20 + objectState(i);
						}
					}
					if (objectType(i) == 22) {
						frames[0] = 56;
						if (objectState(i) == 0) {
							frames[0] = 55;
						}
					}
					if (objectType(i) == 21) {
						drawAnimation(frameCount, objectX(i) * 32, objectY(i) * 32, 1, flagLayer, scenerySprites, dripAnim);
					} else {
						if (objectType(i) == 19 && objectState(i) == 0) {
							frames[0] = 32;
							if (objectParam(i) == 2) {
								frames[0] = 88;
							}
							if (objectParam(i) == 3) {
								frames[0] = 89;
							}
							if (objectParam(i) == 4) {
								frames[0] = 86;
							}
							if (objectParam(i) == 5) {
								frames[0] = 87;
							}
							useMisc[0] = 1;
						}
						if (objectType(i) == 4) {
							frames[0] = 3;
							if (objectState(i) != 0) {
								frames[1] = 5;
							}
						}
						if (objectType(i) == 5) {
							frames[0] = 4;
							if (objectState(i) != 0) {
								frames[1] = 6;
								// Timed switch dial: frame 11 - 5 * state / 126, at least 7. State
								// 63 gives 11 - 2 = 9.
								frames[2] = 11 - 5 * (objectState(i) & 0xff) / 126;
								if (frames[2] < 7) {
									frames[2] = 7;
								}
							}
						}
						if (objectType(i) == 6) {
							frames[0] = 29;
							if (hasRubbleNear(objectX(i), objectY(i))) {
								frames[1] = 57;
							}
						}
						if (objectType(i) == 7) {
							frames[0] = 30;
							if (objectState(i) != 0) {
								frames[1] = 31 + (frameCount & 7);
							}
						}
						if (objectType(i) == 8) {
							if (objectState(i) != 0) {
								frames[0] = 12 + frameCount % 3;
							} else {
								frames[0] = 39;
							}
						}
						if (objectType(i) == 10) {
							frames[0] = 40 + objectState(i);
						}
						if (objectType(i) != 9 && objectType(i) != 11) {
							if (objectType(i) == 20) {
								if (objectState(i) < 14) {
									int frame;
									// Rocks animate from state 3 and are hidden at state 14.
									if ((frame = objectState(i) - 3) < 0) {
										frame = 0;
									}
									drawAnimation(frame, objectX(i) * 32, objectY(i) * 32, 1, rocksLayer, rocksSprites, rocksAnim);
								}
							} else {
								for (int j = 0; j < 3; j++) {
									if (frames[j] != -1) {
										int drawX = objectX(i) * 32;
										int drawY = objectY(i) * 32;
										if (useMisc[j] == 0) {
											drawSprite(frames[j], drawX, drawY, 1, flagLayer, scenerySprites);
										} else {
											drawSprite(frames[j], drawX, drawY, 1, miscLayer, miscSprites);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// The reachable anchor blinks over frames 20 to 22, and while swinging it is the next
		// anchor that blinks.
		if (playerState != 10 && playerState != 15 && playerState != 16 && playerState != 11 && canReachAnchor()) {
			frames[0] = 20 + animTick % 3;
			drawSprite(frames[0], targetX, targetY - 3, 1, miscLayer, miscSprites);
		}
		if (playerState == 11 && canReachAltAnchor()) {
			frames[0] = 20 + animTick % 3;
			drawSprite(frames[0], altTargetX, altTargetY - 3, 1, miscLayer, miscSprites);
		}
	}

	/**
	 * Any damage cancels the gadget countdown and restarts the healing delay. Health may go below
	 * 0; updatePlayer clamps it when death begins.
	 */
	private static void hurtPlayer(int damage) {
		if (soundOn == 1) {
			GameCanvas.playSound(soundPlayers[2], 1);
		}
		countdown = 0;
		health -= damage;
		healthTimer = 0;
	}

	// Object records are 9 bytes each after the count byte.
	private static int objectType(int index) {
		// Record fields are signed bytes: type, id, state, x, y, target, param, param2, param3.
		// Ids 125 to 127 are used as special targets.
		return objectData[1 + index * 9 + 0];
	}

	private static int objectId(int index) {
		return objectData[1 + index * 9 + 1];
	}

	private static int objectState(int index) {
		return objectData[1 + index * 9 + 2];
	}

	private static int objectX(int index) {
		return objectData[1 + index * 9 + 3];
	}

	private static int objectY(int index) {
		return objectData[1 + index * 9 + 4];
	}

	private static int objectTarget(int index) {
		return objectData[1 + index * 9 + 5];
	}

	private static int objectParam(int index) {
		return objectData[1 + index * 9 + 6];
	}

	private static int objectParam2(int index) {
		return objectData[1 + index * 9 + 7];
	}

	private static int objectParam3(int index) {
		return objectData[1 + index * 9 + 8];
	}

	private static void setObjectState(int index, byte value) {
		objectData[1 + index * 9 + 2] = value;
	}

	private static void setObjectParam2(int index, byte value) {
		objectData[1 + index * 9 + 7] = value;
	}

	/**
	 * Runs the object logic once per frame. It restores the player at the start object, picks
	 * anchors, spawns enemies, ticks timed objects and handles what the player stands on; several
	 * branches return early once a message opens.
	 */
	private static void updateObjects() {
		teleportId = -1;
		exitAlarm = false;
		if (playerState != 8) {
			prevTrigger = triggerId;
			triggerId = -1;
		}
		// Sentinel larger than any squared distance inside a map.
		int bestAnchor = 99980001;
		int bestAltAnchor = 99980001;
		if (cutsceneTimer > 0) {
			cutsceneTimer--;
			// Fire skips a cutscene only in its last 7 frames; earlier frames return before any
			// object logic runs.
			if ((GameCanvas.keysPressed & 0x10030) != 0 && cutsceneTimer < 7) {
				cutsceneTimer = 0;
				GameCanvas.resetKeys();
			}
		}
		if (cutsceneTimer > 7) {
			return;
		}
		altTargetX = prevTargetX;
		altTargetY = prevTargetY;
		for (int i = 0; i < objectCount; i++) {
			if (objectType(i) == 2) {
				// The start marker moves the player once; the level reset sets it back to 0.
				if (objectState(i) == 0) {
					setObjectState(i, (byte) 1);
					playerX = objectX(i) * 32 + 16;
					playerY = objectY(i) * 32 - 1;
					GameCanvas.moveCamera(playerX, playerY - 48, 1);
				}
			} else {
				// Anchors: the nearest one above the player and the nearest other one.
				if (objectType(i) == 11) {
					int dx = objectX(i) * 32 - playerX;
					int dxSquared = dx * dx;
					int dy = objectY(i) * 32 - playerY;
					int distance = dxSquared + dy * dy;
					// The grapple target must be more than 64 units above the player and is not
					// re-picked mid-swing; the next anchor excludes the one just swung on.
					if (playerState != 11 && objectY(i) * 32 - playerY < -64 && distance < bestAnchor) {
						targetX = objectX(i) * 32 + 16;
						targetY = objectY(i) * 32 + 16 + 3;
						jumpDir = 0;
						bestAnchor = distance;
					}
					if (distance < bestAltAnchor && prevTargetX != objectX(i) * 32 + 16) {
						altTargetX = objectX(i) * 32 + 16;
						altTargetY = objectY(i) * 32 + 16 + 3;
						bestAltAnchor = distance;
					}
				}
				if (!paused) {
					if (objectType(i) == 16 && objectState(i) == 0) {
						// Spawners hold slot + 1 in their state, so 0 means not yet spawned.
						setObjectState(i, (byte) (spawnEnemy(objectX(i) * 32, objectY(i) * 32, objectParam3(i), objectParam2(i), i, objectTarget(i)) + 1));
					}
					// All timed object updates below run only when GameData.levels[levelIndex][2]
					// is nonzero.
					if (GameData.levels[levelIndex][2] != 0) {
						if (objectType(i) == 5 && objectState(i) != 0) {
							// A running timed switch counts 1 per frame and fires its targets at
							// 126.
							setObjectState(i, (byte) (objectState(i) + 1));
							if ((objectState(i) & 0xff) >= 126) {
								setObjectState(i, (byte) 0);
								for (int j = 0; j < objectCount; j++) {
									if (objectTarget(i) == objectId(j)) {
										if (objectType(j) == 3) {
											if (objectState(j) == 0) {
												setObjectState(j, (byte) 1);
											} else {
												// A door that is already open gets param2 -1, which
												// closes it on its next tick.
												setObjectParam2(j, (byte) -1);
											}
										} else if (objectType(j) == 16) {
											if (objectState(j) > 0) {
												// A linked spawner's enemy swaps between 100 and 50
												// health.
												if (enemyHealth[objectState(j) - 1] == 100) {
													enemyHealth[objectState(j) - 1] = 50;
												} else {
													enemyHealth[objectState(j) - 1] = 100;
												}
											}
										} else if (objectType(j) != 12) {
											setObjectState(j, (byte) (objectState(j) ^ 1));
										}
										if (objectType(j) == 1) {
											levelMap[4 + mapWidth * mapHeight + mapWidth * objectY(j) + objectX(j)] = 0;
										}
									}
								}
							}
						}
						if (objectType(i) == 3 && objectState(i) != 0) {
							// Open doors sink back toward 1 by one per frame, unless the player
							// stands on them; param2 -1 drives them to 0 and is then cleared.
							setObjectState(i, (byte) (objectState(i) - 1));
							if (objectState(i) < 1) {
								setObjectState(i, (byte) 1);
							}
							if (objectParam2(i) != 0) {
								setObjectState(i, (byte) (objectState(i) + objectParam2(i)));
								if (objectState(i) == 0) {
									setObjectParam2(i, (byte) 0);
								}
							}
						}
						if (objectType(i) == 20 && objectState(i) != 0) {
							setObjectState(i, (byte) (objectState(i) + 1));
							if (objectState(i) > 14) {
								setObjectState(i, (byte) 14);
							}
							// Falling rocks hurt for 50 at states 6 to 13 within 32 units of the
							// rock's cell, and shake the camera until they settle.
							if (objectState(i) > 5 && objectState(i) < 14 && GameCanvas.abs(objectY(i) * 32 - playerY) < 32
									&& GameCanvas.abs(objectX(i) * 32 + 32 - playerX) < 32 && playerState != 7) {
								resetActions();
								playerState = 7;
								hurtTimer = 9;
								hurtPlayer(50);
							}
							if (objectState(i) < 14) {
								shakeCamera = 1;
							}
						}
						if (objectType(i) == 6 && objectState(i) != 0) {
							setObjectState(i, (byte) (objectState(i) - 1));
						}
						if (objectType(i) == 7 && objectState(i) != 0) {
							setObjectState(i, (byte) (objectState(i) - 1));
							if (objectState(i) == 0) {
								for (int j = 0; j < objectCount; j++) {
									// When an alarm runs out it flips every FLAG_LASER with the
									// same id.
									if (j != i && objectId(i) == objectId(j) && objectType(j) == 8) {
										setObjectState(j, (byte) (objectState(j) ^ 1));
									}
								}
							}
						}
						if (objectType(i) == 10 && objectState(i) != 0 && objectState(i) < 5) {
							setObjectState(i, (byte) (objectState(i) + 1));
							if (objectState(i) == 5) {
								spawnEnemy(objectX(i) * 32, objectY(i) * 32, 1, 20, i, objectTarget(i));
							}
						}
						// Everything below needs the player within one row of the object.
						if (GameCanvas.abs(objectY(i) - (playerY + 8) / 32) <= 1) {
							if (objectType(i) == 20) {
								// Rocks shake the camera from 64 units away and fall from 48.
								if (GameCanvas.abs(objectX(i) * 32 + 32 - playerX) < 64 && objectState(i) == 0) {
									shakeCamera = 1;
								}
								if (GameCanvas.abs(objectX(i) * 32 + 32 - playerX) < 48 && objectState(i) == 0) {
									setObjectState(i, (byte) 1);
								}
							}
							// Objects in the player's own tile column.
							if (objectX(i) == playerX / 32) {
								if (objectType(i) == 13 && objectState(i) == 0) {
									setObjectState(i, (byte) 1);
									messageTimer = 7 * messageDuration;
									messageX = objectParam2(i) * 32;
									messageY = objectParam3(i) * 32;
									messageIndex = objectParam(i);
									pendingObject = -1;
									for (int j = 0; j < objectCount; j++) {
										// A target of 126 makes the level end once the message
										// closes.
										if (objectTarget(i) == 126) {
											pendingObject = 126;
											return;
										}
										if (objectTarget(i) == objectId(j) && objectId(j) != 0 && (objectType(j) == 13 || objectType(j) == 15)) {
											pendingObject = j;
										}
									}
									return;
								}
								for (int j = 0; j < objectCount; j++) {
									// Triggers start linked cutscenes of type 12 (14 frames) or 15
									// (persistent, -1). A FLAG_TRACEMAKER starts one only after it
									// has been disabled.
									if (objectTarget(i) == objectId(j) && (objectType(j) == 12 || objectType(j) == 15) && objectType(i) != 16
											&& (objectType(i) != 17 || cutsceneDone) && objectState(j) == 0) {
										setObjectState(j, (byte) 1);
										cutsceneTimer = 14;
										if (objectType(j) == 15) {
											cutsceneTimer = -1;
										}
										cutsceneX = objectX(j) * 32;
										cutsceneY = objectY(j) * 32;
										for (int k = 0; k < objectCount; k++) {
											if (objectTarget(j) == objectId(k) && objectType(k) == 13 && objectState(k) == 0) {
												setObjectState(k, (byte) 1);
												messageTimer = 7 * messageDuration;
												messageX = objectParam2(k) * 32;
												messageY = objectParam3(k) * 32;
												messageIndex = objectParam(k);
												pendingObject = -1;
												for (int m = 0; m < objectCount; m++) {
													if (objectTarget(k) == objectId(m) && objectId(m) != 0
															&& (objectType(m) == 13 || objectType(m) == 15)) {
														pendingObject = m;
													}
												}
												return;
											}
										}
										if (cutsceneTimer > 7) {
											return;
										}
									}
								}
								if (playerState != 8) {
									triggerId = i;
								}
								// Pickups: parameter 1 or less gives gadget 0, 2 the upgrade, 3 a
								// fourth gadget slot.
								if (objectType(i) == 19 && objectState(i) == 0) {
									setObjectState(i, (byte) 1);
									if (objectParam(i) <= 1) {
										gadget = 0;
									}
									if (objectParam(i) == 2) {
										gadgetUpgrade = 1;
									}
									if (objectParam(i) == 3) {
										gadgetCount = 4;
									}
								}
								// Standing on an open door pushes it fully open, one step per
								// frame with param2 set and two otherwise.
								if ((objectType(i) == 3 || objectType(i) == 22) && objectState(i) != 0) {
									teleportId = objectParam(i);
									if (objectId(i) == 127) {
										teleportId = 127;
									}
									if (objectParam2(i) != 0) {
										setObjectState(i, (byte) (objectState(i) + 1));
									} else {
										setObjectState(i, (byte) (objectState(i) + 2));
									}
									if (objectState(i) > 6) {
										setObjectState(i, (byte) 6);
									}
								}
								if (prevTrigger != triggerId && playerState != 8 && objectType(i) == 4) {
									toggleSwitch(i);
								}
								if (prevTrigger != triggerId && objectType(i) == 14 && objectState(i) == 0) {
									setObjectState(i, (byte) (objectState(i) ^ 1));
									for (int j = 0; j < objectCount; j++) {
										if (objectTarget(i) == objectId(j)) {
											setObjectState(j, (byte) (objectState(j) ^ 1));
										}
									}
								}
								if (prevTrigger != triggerId && playerState != 8 && objectType(i) == 5) {
									activateTimedSwitch(i);
								}
								// A camera that sees the player (no rubble nearby) sets itself and
								// linked alarms to 56 frames and starts linked objects; the alarm
								// sound plays only when it first trips.
								if (objectType(i) == 6 && !hasRubbleNear(objectX(i), objectY(i))) {
									setObjectState(i, (byte) 56);
									for (int j = 0; j < objectCount; j++) {
										if (objectTarget(i) == objectId(j)) {
											if (objectType(j) == 7) {
												if (objectState(j) == 0 && prevTrigger != triggerId && soundOn == 1) {
													GameCanvas.playSound(soundPlayers[4], 3);
												}
												setObjectState(j, (byte) 56);
											} else if (objectType(j) != 10 || objectState(j) == 0) {
												setObjectState(j, (byte) 1);
											}
										}
									}
								}
								if (objectType(i) == 8 && objectState(i) == 1 && playerState != 7) {
									hurtPlayer(32);
									playerState = 7;
									resetActions();
									hurtTimer = 9;
									if (velY < 0) {
										velY = 0;
									}
									velX = 3;
									if (facing != 0) {
										velX = -3;
									}
								}
								// An active tracemaker flashes the HUD alarm. With gadget 1 held
								// it is disabled and opens its linked message.
								if (objectType(i) == 17 && objectState(i) == 0) {
									exitAlarm = true;
									if (prevTrigger != triggerId && soundOn == 1 && gameState != 5) {
										GameCanvas.playSound(soundPlayers[3], 1);
									}
									if (gadget == 1 && (GameCanvas.keysHeld & 0x200000) != 0) {
										setObjectState(i, (byte) 1);
										cutsceneDone = true;
										for (int j = 0; j < objectCount; j++) {
											if (objectTarget(i) == objectId(j) && objectType(j) == 13 && objectState(j) == 0) {
												setObjectState(j, (byte) 1);
												messageTimer = 7 * messageDuration;
												messageX = objectParam2(j) * 32;
												messageY = objectParam3(j) * 32;
												messageIndex = objectParam(j);
												pendingObject = -1;
												for (int k = 0; k < objectCount; k++) {
													if (objectTarget(j) == objectId(k) && objectId(k) != 0
															&& (objectType(k) == 13 || objectType(k) == 15)) {
														pendingObject = k;
													}
												}
											}
										}
									}
								}
								// Holding the gadget-2 key for 35 frames on a zitcream floor or
								// air vent activates every object with the same id; in one level
								// it clears the level instead, provided air remains.
								if ((objectType(i) == 18 || objectType(i) == 22) && objectState(i) == 0) {
									if (gadget == 2) {
										if ((GameCanvas.keysHeld & 0x200000) != 0) {
											if (countdown == 0) {
												if (playerState == 1 || playerState == 13) {
													countdown = 35;
												}
											} else {
												countdown--;
												if (countdown == 0) {
													for (int j = 0; j < objectCount; j++) {
														if (objectId(i) == objectId(j)) {
															if (GameData.levels[levelIndex][0] == 4 && GameData.levels[levelIndex][1] == 9) {
																if (air > 0) {
																	levelCleared = 1;
																	levelIndex++;
																	levelFadeOut = 1;
																	fadeTimer = 3;
																	fadeState = 1;
																	skipFrame = 1;
																}
															} else {
																setObjectState(j, (byte) 1);
															}
														}
													}
												}
											}
										} else {
											countdown = 0;
										}
									} else {
										countdown = 0;
									}
								}
							}
						}
					}
				}
			}
		}
		// Leaving the current column re-arms the tracemaker cutscene condition.
		if (prevTrigger != triggerId) {
			cutsceneDone = false;
		}
	}

	/**
	 * Fires a timed switch's targets only when it is idle; the state then becomes 1, so
	 * updateObjects counts it to 126 and fires the targets a second time.
	 */
	private static void activateTimedSwitch(int index) {
		if (objectState(index) == 0) {
			for (int i = 0; i < objectCount; i++) {
				if (objectTarget(index) == objectId(i)) {
					if (objectType(i) != 16 && objectType(i) != 12) {
						setObjectState(i, (byte) (objectState(i) ^ 1));
					}
					if (objectType(i) == 16 && objectState(i) > 0) {
						if (enemyHealth[objectState(i) - 1] == 100) {
							enemyHealth[objectState(i) - 1] = 50;
						} else {
							enemyHealth[objectState(i) - 1] = 100;
						}
					}
					if (objectType(i) == 1) {
						levelMap[4 + mapWidth * mapHeight + mapWidth * objectY(i) + objectX(i)] = 1;
					}
				}
				// Param names one more door to toggle directly.
				if (objectParam(index) == objectId(i) && objectType(i) == 3) {
					if (objectState(i) == 0) {
						setObjectState(i, (byte) 1);
					} else {
						setObjectState(i, (byte) 0);
					}
				}
			}
		}
		setObjectState(index, (byte) 1);
	}

	/**
	 * Flips the switch and every target at once: cutscenes and spawners are skipped, but a
	 * spawner's enemy swaps between 100 and 50 health, and floors' collision flips with them.
	 */
	private static void toggleSwitch(int index) {
		setObjectState(index, (byte) (objectState(index) ^ 1));
		for (int i = 0; i < objectCount; i++) {
			if (objectTarget(index) == objectId(i)) {
				if (objectType(i) != 16 && objectType(i) != 12) {
					setObjectState(i, (byte) (objectState(i) ^ 1));
				}
				if (objectType(i) == 16 && objectState(i) > 0) {
					if (enemyHealth[objectState(i) - 1] == 100) {
						enemyHealth[objectState(i) - 1] = 50;
					} else {
						enemyHealth[objectState(i) - 1] = 100;
					}
				}
				if (objectType(i) == 1) {
					levelMap[4 + mapWidth * mapHeight + mapWidth * objectY(i) + objectX(i)] ^= 1;
				}
			}
			if (objectParam(index) == objectId(i) && objectType(i) == 3) {
				setObjectState(i, (byte) (objectState(i) ^ 1));
			}
		}
	}

	// The collision layer follows the tile layer in the level map.
	private static int collisionAt(int x, int y) {
		// One collision cell per 32 world units; 1 is solid, and 2 and above are water values.
		return levelMap[4 + mapWidth * mapHeight + mapWidth * (y / 32) + x / 32];
	}

	private static boolean isSolid(int x, int y) {
		return collisionAt(x, y) == 1;
	}

	/**
	 * The frame's anchor values are doubled into world units. When facing left (dir 0) the offset
	 * is mirrored around the sprite width, and dir ^ 1 is passed as the flip flag.
	 */
	private static void drawSprite(int frame, int x, int y, int dir, Layer layer, short[][] sprites) {
		if (frame == -1) {
			return;
		}
		int offsetX = -(sprites[frame][4] * 32) / 16;
		int offsetY = -(sprites[frame][5] * 32) / 16;
		short srcX = sprites[frame][0];
		short srcY = sprites[frame][1];
		short width = sprites[frame][2];
		short height = sprites[frame][3];
		if (dir == 0) {
			offsetX = -(width * 32 / 16) - offsetX;
		}
		GameCanvas.drawSprite(layer, x + offsetX, y + offsetY, width, height, srcX, srcY, dir ^ 1);
	}

	/**
	 * Draws one frame of an animation table: frame count, parts per frame, a
	 * flag for per-frame offsets, then the sprite indices of every frame.
	 */
	private static void drawAnimation(int frame, int x, int y, int dir, Layer layer, short[][] sprites, short[] anim) {
		// The frame wraps modulo the frame count: frame 7 of a 3-frame table draws frame 1, whose
		// entries start at anim[1] * 1.
		short frames = anim[0];
		int base = anim[1] * (frame % frames);
		// When the flag is set, each frame's first two entries are an x/y offset (x mirrored for
		// dir 0) and the rest are sprite indices.
		if (anim[2] == 0) {
			for (int i = 0; i < anim[1]; i++) {
				drawSprite(anim[3 + base + i], x, y, dir, layer, sprites);
			}
		} else {
			for (int i = 0; i < anim[1] - 2; i++) {
				if (dir == 0) {
					drawSprite(anim[3 + base + 2 + i], x - anim[3 + base + 0], y - anim[3 + base + 1], dir, layer, sprites);
				} else {
					drawSprite(anim[3 + base + 2 + i], x + anim[3 + base + 0], y - anim[3 + base + 1], dir, layer, sprites);
				}
			}
		}
	}

	/**
	 * Same as drawSprite but in screen pixels, for boxes and HUD elements.
	 */
	private static void drawSpriteScreen(int frame, int x, int y, int dir, Layer layer, short[][] sprites) {
		if (frame == -1) {
			return;
		}
		int offsetX = -(sprites[frame][4] * 32) / 16;
		int offsetY = -(sprites[frame][5] * 32) / 16;
		short srcX = sprites[frame][0];
		short srcY = sprites[frame][1];
		short width = sprites[frame][2];
		short height = sprites[frame][3];
		if (dir == 0) {
			offsetX = -(width * 32 / 16) - offsetX;
		}
		GameCanvas.drawSpriteClipped(layer, x + offsetX, y + offsetY, width, height, srcX, srcY, dir ^ 1);
	}

	/**
	 * Builds the main menu. On the first run soundOn is still -1, so the sound prompt (screen 0)
	 * comes first; otherwise the title music starts right away.
	 */
	private static void loadMenu() {
		loadSounds();
		appendStrings(1);
		appendStrings(3);
		appendStrings(4);
		appendStrings(0);
		messageBox = GameCanvas.loadTextStyle("/sp2");
		hudLayer = GameCanvas.loadLayer(7);
		showLevelIntro = false;
		showProgress(0);
		showProgress(20);
		altMessageBox = GameCanvas.loadTextStyle("/sp");
		showProgress(50);
		menuLayer = GameCanvas.loadLayer(8);
		showProgress(80);
		miscLayer = GameCanvas.loadLayer(6);
		miscSprites = loadSpriteData("/Misc.d");
		showProgress(100);
		menuCursor = 0;
		screenDepth = 0;
		screenId = 1;
		if (soundOn == -1) {
			screenId = 0;
			return;
		}
		if (soundOn == 1) {
			GameCanvas.playSound(musicPlayer, 31);
		}
	}

	private static void unloadMenu() {
		transitioning = true;
		clearStrings();
		if (soundOn == 1) {
			GameCanvas.stopSound(musicPlayer);
		}
		GameCanvas.freeTextStyle(altMessageBox);
		GameCanvas.freeTextStyle(messageBox);
		menuLayer = GameCanvas.freeImage(menuLayer);
		showBusy();
		miscLayer = GameCanvas.freeImage(miscLayer);
		hudLayer = GameCanvas.freeImage(hudLayer);
		miscSprites = null;
	}

	private static void drawSplash() {
		// The last splash image uses a different background fill.
		int background = splashIndex == 3 ? 0 : 16777215;
		GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, background);
		if (splashImage == null) {
			try {
				splashImage = loadImage(splashImageIds[splashIndex]);
				splashStartFrame = GameCanvas.frameCount;
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			}
		}
		GameCanvas.graphics.drawImage(splashImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		// Each image stays for 15 GameCanvas frames. After the last one the shared resources load
		// inline and request the first state change.
		if (GameCanvas.frameCount - splashStartFrame >= 15) {
			splashIndex++;
			splashImage = null;
			if (splashIndex >= splashImageIds.length) {
				gameState = 99;
				GameCanvas.flushFrame();
				initResources();
			}
		}
	}

	/**
	 * Game over loads only menu strings and the main font.
	 */
	private static void loadGameOver() {
		frameCount = 0;
		inGameMenu = false;
		showProgress(0);
		appendStrings(1);
		showProgress(50);
		messageBox = GameCanvas.loadTextStyle("/sp2");
		showProgress(100);
	}

	private static void drawGameOver() {
		GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -16777216);
		if (inGameMenu) {
			drawMenu(9, 10, 1, 2);
			if ((GameCanvas.keysPressed & 0x10030) != 0) {
				inGameMenu = false;
				return;
			}
		} else {
			// Without a pause pending, game over passes straight on, and unloadState sends it to
			// the main menu.
			GameCanvas.frameDone = true;
		}
	}

	private static void unloadGameOver() {
		GameCanvas.freeTextStyle(messageBox);
		clearStrings();
	}

	/**
	 * Pushes without a depth check, so menus must stay within 16 levels.
	 */
	private static void pushScreen(int screen) {
		screenStack[screenDepth++] = screenId;
		screenId = screen;
		menuCursor = 0;
	}

	/**
	 * At depth 0 it does nothing, so extra back presses on the root screen are ignored.
	 */
	private static void popScreen() {
		if (screenDepth > 0) {
			screenId = screenStack[screenDepth - 1];
			screenDepth--;
			menuCursor = 0;
		}
	}

	/**
	 * Runs one frame of the main menu screens: 0 sound prompt, 1 main, 5 options, 4 help, 8 about,
	 * 9 new-game confirmation, 2 quit, 3 resume after an interruption.
	 */
	private static void updateMenu() {
		animTick += 2;
		frameCount++;
		GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -16777216);
		if (screenId != 8 && screenId != 4 && screenId != 0) {
			clearScreen();
		}
		if (screenId == 0) {
			drawMenu(1, 2, 2, 0);
			if ((GameCanvas.keysPressed & 0x10030) != 0) {
				soundOn = 1;
				if (menuCursor == 1) {
					soundOn = 0;
				}
				if (soundOn == 1) {
					GameCanvas.playSound(musicPlayer, 31);
				}
				screenId = 1;
				screenDepth = 0;
				menuCursor = 0;
				GameCanvas.resetKeys();
			}
		} else if (screenId == 1) {
			if (canContinue == 0) {
				// With a save, the main menu has six items and item 0 asks before starting a new
				// game; without one, item 0 starts at level 0. The later items shift by
				// canContinue.
				drawMenu(5, 13, 5, 2);
			} else {
				drawMenu(5, 6, 6, 2);
			}
			if ((GameCanvas.keysPressed & 0x10030) != 0) {
				if (canContinue == 0) {
					if (menuCursor == 0) {
						GameCanvas.frameDone = true;
						showBusy();
						levelIndex = 0;
					}
				} else {
					if (menuCursor == 1) {
						GameCanvas.frameDone = true;
						showBusy();
					}
					if (menuCursor == 0) {
						pushScreen(9);
					}
				}
				if (menuCursor == 1 + canContinue) {
					menuPage = 0;
					pushScreen(5);
				}
				if (menuCursor == 2 + canContinue) {
					menuPage = 0;
					// Text screens reset the text box so they open on page 1.
					resetTextBox();
					pushScreen(8);
				}
				if (menuCursor == 3 + canContinue) {
					menuPage = 0;
					resetTextBox();
					pushScreen(4);
				}
				if (menuCursor == 4 + canContinue) {
					pushScreen(2);
				}
			}
		} else if (screenId != 6) {
			if (screenId == 5) {
				if (soundOn == 0) {
					drawMenu(14, 35, 2, 2);
				} else {
					drawMenu(14, 34, 2, 2);
				}
				if ((GameCanvas.keysPressed & 0x10030) != 0) {
					if (menuCursor == 0) {
						soundOn ^= 1;
						if (soundOn == 1) {
							loadSounds();
							GameCanvas.playSound(musicPlayer, 31);
						} else {
							GameCanvas.stopSound(musicPlayer);
							unloadSounds();
						}
					}
					if (menuCursor == 1) {
						popScreen();
					}
				}
			} else if (screenId == 4) {
				drawMenu(11, 12, 2, 2);
				drawTextBox(8, 0, GameCanvas.screenWidth - 16, 1, 1, 0, altMessageBox, stringTable[findString(55 + menuPage)]);
				if ((GameCanvas.keysPressed & 0x10030) != 0) {
					if (menuCursor != 1) {
						menuPage++;
						if (menuPage == 4) {
							menuPage = 0;
						}
					} else {
						popScreen();
					}
				}
			} else if (screenId == 8) {
				drawMenu(23, 12, 2, 2);
				if (menuPage == 0) {
					// About page 0 shows string 25 with the version filled in, and page 1 shows
					// string 79.
					drawTextBox(8, 0, GameCanvas.screenWidth - 16, 1, 1, 0, altMessageBox, stringTable[findString(25 + menuPage)]);
				} else {
					drawTextBox(8, 0, GameCanvas.screenWidth - 16, 1, 1, 0, altMessageBox, stringTable[findString(79 + (menuPage - 1))]);
				}
				if ((GameCanvas.keysPressed & 0x10030) != 0) {
					if (menuCursor != 1) {
						menuPage++;
						if (menuPage == 2) {
							menuPage = 0;
						}
					} else {
						popScreen();
					}
				}
			} else if (screenId == 9) {
				drawMenu(40, 4, 2, 2);
				drawTextBox(8, 30, GameCanvas.screenWidth - 16, 1, 1, 0, altMessageBox, stringTable[findString(41)]);
				if ((GameCanvas.keysPressed & 0x10030) != 0) {
					// Confirming a new game resets the level and gadgets and saves right away.
					if (menuCursor != 0) {
						GameCanvas.frameDone = true;
						showBusy();
						levelIndex = 0;
						gadget = -1;
						gadgetCount = 3;
						gadgetUpgrade = 0;
						GameCanvas.saveGame("AR");
					} else {
						popScreen();
					}
				}
			} else if (screenId == 2) {
				drawMenu(3, 4, 2, 2);
				if ((GameCanvas.keysPressed & 0x10030) != 0) {
					if (menuCursor == 1) {
						GameCanvas.frameDone = true;
						// Quitting sets both flags; GameCanvas handles the exit.
						GameCanvas.quit = true;
					}
					if (menuCursor == 0) {
						popScreen();
					}
				}
			} else if (screenId == 3) {
				drawMenu(9, 10, 1, 2);
				if ((GameCanvas.keysPressed & 0x10030) != 0) {
					loadSounds();
					if (soundOn == 1) {
						GameCanvas.playSound(musicPlayer, 31);
					}
					popScreen();
				}
			}
		}
		// The back key pops any screen unless menuLocked is set, and leaving the resume screen
		// restarts the music.
		if (menuLocked == 0 && (GameCanvas.keysPressed & 0x40) != 0) {
			if (screenId == 3 && soundOn == 1) {
				GameCanvas.playSound(musicPlayer, 31);
			}
			popScreen();
		}
	}

	/**
	 * Shows the finished loading screen with a blinking prompt; fire starts play.
	 */
	private static void drawLevelIntro() {
		frameCount++;
		loadProgress = 101;
		drawLoading();
		if ((GameCanvas.keysPressed & 0x10030) != 0) {
			gameState = 2;
			GameCanvas.resetKeys();
		}
	}

	// A progress of 101 means loading is done and a prompt is shown.
	private static void drawLoading() {
		GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -16777216);
		selectFont(0);
		if (loadProgress != 101) {
			GameCanvas.fillRect(0, GameCanvas.screenHeight - 8, GameCanvas.screenWidth * loadProgress / 100, 8, -11250075);
		} else {
			TextBox.align = 1;
			GameCanvas.textBuffer.setLength(0);
			GameCanvas.textBuffer.append(stringTable[findString(28)]);
			if ((frameCount & 7) < 4) {
				GameCanvas.drawText(messageBox, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 16);
			}
		}
		// Levels whose column [1] is 1 open a chapter with text 29 + (column [0] - 1); others show
		// string 42 while loading.
		if (showLevelIntro && GameData.levels[levelIndex][0] > 0) {
			if (GameData.levels[levelIndex][1] == 1) {
				drawTextBox(8, 28, GameCanvas.screenWidth - 16, 0, 1, 0, messageBox,
						stringTable[findString(29 + (GameData.levels[levelIndex][0] - 1))]);
				return;
			}
			TextBox.align = 1;
			GameCanvas.textBuffer.setLength(0);
			GameCanvas.textBuffer.append(stringTable[findString(42)]);
			if (loadProgress != 101) {
				GameCanvas.drawText(messageBox, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1);
			}
		}
	}

	private static void clearScreen() {
		GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -16777216);
	}

	/**
	 * Draws a menu with a title and consecutive item strings and moves the
	 * cursor with up and down.
	 */
	private static void drawMenu(int title, int firstItem, int count, int position) {
		// Draws a title bar and count items, each 14 pixels tall. Position 0 centres the menu, 2
		// puts it at the bottom with a 2-pixel margin, and anything else starts it at 4; with
		// screen height 208 and 4 items, position 2 gives top 136.
		int top = 4;
		menuSize = count;
		menuGlowTick++;
		// Up and down move the cursor, which stays clamped to the item count.
		if ((GameCanvas.keysPressed & 0x2001) != 0) {
			menuCursor--;
		}
		if ((GameCanvas.keysPressed & 0x80002) != 0) {
			menuCursor++;
		}
		if (menuCursor < 0) {
			menuCursor = 0;
		}
		if (menuCursor >= menuSize) {
			menuCursor = menuSize - 1;
		}
		if (position == 0) {
			top = GameCanvas.screenHeight - (menuSize + 1) * 14 >> 1;
		}
		if (position == 2) {
			top = GameCanvas.screenHeight - (menuSize + 1) * 14 - 2;
		}
		GameCanvas.fillRect(0, top - 2 - 2, GameCanvas.screenWidth, 14, -13684945);
		GameCanvas.fillRect(0, top - 2 - 2, GameCanvas.screenWidth, 1, -11579569);
		GameCanvas.fillRect(0, top - 2 + 14 - 2, GameCanvas.screenWidth, 1, -11579569);
		TextBox.align = 1;
		GameCanvas.textBuffer.setLength(0);
		GameCanvas.textBuffer.append(stringTable[findString(title)]);
		GameCanvas.drawText(messageBox, GameCanvas.screenWidth >> 1, top - 2);
		for (int item = 0; item < menuSize; item++) {
			if (item == menuCursor) {
				for (int row = 0; row < 14; row++) {
					// The selected row glows with GameData.glowColors scrolling by menuGlowTick;
					// zero entries are skipped.
					if (GameData.glowColors[(row + menuGlowTick) % GameData.glowColors.length] != 0) {
						GameCanvas.fillRect(0, top + (item + 1) * 14 - 2 + 1 + row, GameCanvas.screenWidth, 1,
								GameData.glowColors[(row + menuGlowTick) % GameData.glowColors.length]);
					}
				}
				GameCanvas.fillRect(0, top + (item + 1) * 14 - 2, GameCanvas.screenWidth, 1, -546268004);
				GameCanvas.fillRect(0, top + (item + 2) * 14 - 2, GameCanvas.screenWidth, 1, -546268004);
			}
			GameCanvas.textBuffer.setLength(0);
			// Items are read from consecutive table slots after the first item's kind.
			GameCanvas.textBuffer.append(stringTable[findString(firstItem) + item]);
			GameCanvas.drawText(messageBox, GameCanvas.screenWidth >> 1, top + (item + 1) * 14);
		}
		if (hudLayer != null && screenDepth > 0) {
			GameCanvas.drawSpriteClipped(hudLayer, GameCanvas.screenWidth - GameData.iconWidth, GameCanvas.screenHeight - GameData.iconHeight,
					GameData.iconWidth, GameData.iconHeight, GameData.iconSrcX, GameData.iconSrcY, 0);
		}
	}

	/**
	 * Clears every action timer so the idle test in updatePlayer (all of them summing to zero)
	 * passes; it is called whenever a hit, water or restart interrupts an action.
	 */
	private static void resetActions() {
		swinging = 0;
		grappleTimer = 0;
		shootTimer = 0;
		reachTimer = 0;
		slideTimer = 0;
		hurtTimer = 0;
		punchTimer = 0;
		landTimer = 0;
	}
}
