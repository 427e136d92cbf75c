/*
 * Runs a small fighting game on a MIDP canvas in two phases that share the static runState. The
 * constructor that takes a MIDlet decrypts an embedded payload into twenty strings and a splash
 * image, shows the splash for about 2 seconds of visible time, and then calls the MIDlet's
 * initGame and resumeGame. The no-argument constructor starts the game loop, which repaints at
 * most once per frameDelay milliseconds. In that loop, paint both draws the screen and advances a
 * scene state machine keyed by sceneId, using edge-detected key masks built from keyPressed and
 * keyReleased. Scenes that need assets set nextScene and call startLoadingThread, which shows the
 * loading screen, frees and reloads images on a worker thread and then copies nextScene into
 * sceneId; fights are handed to BattleView, while menus, text pages from /word.txt, MIDI music and
 * save slots in a RecordStore are handled here.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * run serves both phases: with runState below 1 it drives the splash, otherwise it runs the game
 * loop, so which constructor created the instance and the value of runState together decide its
 * behaviour.
 */
public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Holds Creature.score as it was just before the scene-34 loader builds a BattleView; the
	 * loader writes it back when the previous round ended with battleResult 1, so a won stage
	 * keeps its running score instead of the saved one.
	 */
	public int savedScore;
	/**
	 * Set after the score upload screen is opened from scene 39 or 77. While it is set, paintScene
	 * draws nothing for scene 39, and the next frame in scene 39 loads the title, restarts music
	 * and clears it.
	 */
	private boolean resumeRequested;
	/**
	 * Transform 2 for Graphics.drawRegion, the value MIDP's Sprite class names TRANS_MIRROR;
	 * drawFramedImage uses it to flip the corner pieces on the right-hand side of a frame.
	 */
	public static int mirrorTransform;
	/**
	 * Minimum length of one game frame in milliseconds; run busy-yields until this much time has
	 * passed since the frame started.
	 */
	public static long frameDelay;
	public static final int framesPerSecond;
	/**
	 * The game loop in run continues while this is true; the title menu's exit item clears it,
	 * after which run calls destroyApp.
	 */
	private boolean running;
	/**
	 * Set by suspendDisplay so that the next resumeDisplay makes this canvas current again before
	 * repainting.
	 */
	private boolean repaintPending;
	/**
	 * Reentrancy guard for paint. The no-argument constructor starts it at true, so no game frame
	 * is drawn until initGame clears it; the exit item sets it back to true so paint returns at
	 * once from then on.
	 */
	private boolean painting;
	/**
	 * Mask of the key currently held, as produced by toGameKeyMask. keyPressed assigns rather than
	 * ORs, so it holds at most one key at a time.
	 */
	private static int keyState;
	/**
	 * Masks of keys released before paint had seen them pressed. At the end of a frame a non-zero
	 * value clears keyState, so a tap shorter than one frame is still seen as exactly one press.
	 */
	private static int releasedKeys;
	/**
	 * keyState as seen by the previous paint; pressedKeys compares against it, and keyReleased
	 * checks it to know whether the press has already been consumed.
	 */
	private static int lastKeyState;
	/**
	 * Keys that went down since the previous frame: ~lastKeyState & keyState. If mask 32 was held
	 * last frame and still is, this is 0; if 32 has just been pressed, this is 32. Every scene
	 * handler tests it with ==, so it acts as a single key code.
	 */
	private static int pressedKeys;
	/**
	 * Number of frames during which keyPressed and keyRepeated are ignored; run decrements it once
	 * per frame and setKeyLock sets it.
	 */
	private static long keyLockTicks;
	/**
	 * Scene the loader thread switches to when it finishes. The worker reads it when it runs, so
	 * callers assign it before calling startLoadingThread, and any later assignment before the
	 * worker starts would change the target.
	 */
	private static int nextScene;
	/**
	 * Current scene for paint and paintScene: -10 is the loading screen, -1 the logos, 1 the title
	 * menu, 81 to 84 the pause menus and 86 to 89 the move lists. hideNotify adds 250 while the
	 * canvas is hidden, and paint subtracts it again when the player resumes.
	 */
	public static int sceneId;
	private static int blinkFrame;
	/**
	 * Row 0 holds x offsets and row 1 holds y offsets for eight loading dots around the point
	 * (118, 139). Index 0 is (0, -6), index 2 is (6, 0), index 4 is (0, 6) and index 6 is (-6, 0),
	 * so the highlight steps clockwise from the top.
	 */
	private static byte[][] loadingDotOffsets;
	/**
	 * Graphics for the frame being painted. The static draw helpers such as drawSprite draw
	 * through it, so they work only while paint runs; paint sets it to null again before
	 * returning.
	 */
	public static Graphics currentGraphics;
	private Font font;
	/**
	 * Set by the title-screen digit code. It makes hasSave report every slot as saved, which also
	 * reveals the third mode, and it enables the key-7 knockout in paint.
	 */
	public static boolean cheatUnlocked;
	/**
	 * Graphics.HCENTER | Graphics.TOP (1 + 16); most centred labels are drawn with it.
	 */
	public static int anchorFlags;
	/**
	 * The three text metrics are measured from font in initGame: digitWidth is the width of "3",
	 * charWidth is the width of one CJK character, and lineHeight is the font height; they stay 0
	 * until then.
	 */
	public int digitWidth;
	public int charWidth;
	public int lineHeight;
	/**
	 * Fighter and save-slot index chosen in story or survival mode; it selects the opponentOrder
	 * row, the RecordStore record (slot + 1) and the intro text tag.
	 */
	public static byte selectedIndex;
	/**
	 * In the mode-select scene, counts frames between confirming and acting; while it is non-zero
	 * the cursor cannot move and a box with the chosen mode name is drawn.
	 */
	private byte menuCooldown;
	/**
	 * Fight scene to return to for each pause scene, indexed by sceneId - 81: pause 81 returns to
	 * 36, 82 to 48, 83 to 63 and 84 to 73.
	 */
	private byte[] pauseReturnScenes;
	/**
	 * Like the other two-byte *Sel arrays, [0] is the cursor and [1] is the highest index;
	 * incCycle and decCycle wrap between 0 and [1], so {0, 3} here gives four pause items.
	 */
	private byte[] pauseMenuSel;
	private String[] pauseMenuItems;
	/**
	 * Gate for music: playMusic returns at once while it is false, so it has to be set before
	 * playMusic is called to turn music on.
	 */
	public static boolean soundOn;
	/**
	 * Music choice last applied: 0 means on and 1 means off. Scene 2 acts only when musicSel[0]
	 * differs from it.
	 */
	public byte musicSetting;
	private byte[] musicSel;
	private String musicLabel;
	/**
	 * Index 0 labels the on state and index 1 the off state; soundIndex and the music-setting
	 * screen use the same order.
	 */
	private static final String[] onOffLabels;
	/**
	 * [1] is set to 1 or 2 on entering mode select, so the third entry of modeNames appears only
	 * when some save slot is unlocked or the cheat is on.
	 */
	private byte[] modeSel;
	private static final String[] modeNames;
	private byte[] titleMenuSel;
	private static final String[] titleMenuItems;
	private byte[] helpMenuSel;
	private static final String[] helpMenuItems;
	private byte[] characterSel;
	/**
	 * For each fighter index, single characters drawn top to bottom in the side panel of the
	 * select screen; the row length also sets that panel's height.
	 */
	private static final String[][] characterNames;
	/**
	 * Resource base names, by fighter index; the same index selects characterSel, portraitRegions
	 * and portraitPositions, and it is used for SpriteSet.load and for the "<name>_win" image.
	 */
	public static final String[] fighterNames;
	private byte[] startMenuSel;
	private static final String[] startMenuItems;
	/**
	 * Colours for hint boxes: entry 0 fills the box and entry 2 is the text.
	 */
	private int[] hintColors;
	/**
	 * RGB colours; the move list uses entries 0 and 1 for its two frame layers, 2 for the move
	 * labels and 4 for the key digits.
	 */
	private static final int[] palette;
	public static String infoText;
	private String loadingText;
	private String pressAnyKeyStart;
	private String pressAnyKeyContinue;
	private String practiceRoundText;
	private String notSelectableText;
	private String roundPrefix;
	private String roundSuffix;
	private String backText;
	private String movePrefix;
	private String chooseOpponentText;
	private String missionEndText;
	private String guardBreakPrefix;
	private String timesSuffix;
	/**
	 * Despite its name it is a width: the story intro box is drawn 88 px wide and its text is laid
	 * out 85 px wide (score - 3).
	 */
	public int score;
	private SpriteSet animation;
	/**
	 * Action and frame of the fighter preview on select screens; when the frame passes the
	 * action's part count, drawCharacterSelect picks a random action from 3 to 12.
	 */
	private int animAction;
	private int animFrame;
	private Random random;
	private int[] boxColors;
	/**
	 * Flipped in the intro scene whenever the page cursor reaches a page that a "\p" break
	 * started.
	 */
	private boolean pageToggle;
	/**
	 * 1-based page number of the laid-out text being shown; loaders reset it to 1 and text scenes
	 * keep it between 1 and pageCount.
	 */
	private byte cursor;
	/**
	 * Round tally of the current match: [0] player round wins, [1] opponent wins, [2] draws. A
	 * side that reaches 2 ends the match.
	 */
	public static byte[] roundResults;
	/**
	 * Story stage, used as the opponentOrder column; in survival, the scene-76 loader cycles it
	 * through 0, 1, 2.
	 */
	public static int stageIndex;
	public BattleView battle;
	/**
	 * Images kept in a static array so other classes can reach them: 0 is the stage background
	 * "B1" to "B6", 1 is the portrait sheet "tx", 2 is "jm", 4 is "jsk", 5 is "words" and 6 is
	 * "Numb". Every load clears the first twenty slots.
	 */
	public static Image[] sharedImages;
	/**
	 * Per-scene images, all set to null at the start of every load, so each loader reloads what
	 * its scene draws: 0 logo3, 1 title, 2 title letters "B", 5 "tx_an", 6 frame kit "k", 7 winner
	 * picture, 8 "PAK", 9 background tile "ch".
	 */
	public Image[] sprites;
	private Image[] logoImages;
	/**
	 * Region tables read by loadRegions from "/<n>.sid": each row is {x, y, width, height} of a
	 * piece in a source image, in the order drawSprite takes them.
	 */
	public static short[][] spriteRegions;
	public static short[][] portraitRegions;
	public static short[][] titleLetterRegions;
	public static short[][] frameRegions;
	public static short[][] wordRegions;
	public static short[][] numberRegions;
	/**
	 * Counts down by one per frame in the logo scene starting from 0; paintScene picks the logo
	 * phase from it and paint leaves the scene once it drops below -51.
	 */
	private byte logoTimer;
	/**
	 * Blink phase of the press-any-key text, cycling 0 to 9.
	 */
	private byte blinkCounter;
	/**
	 * Screen position (x, y) of each fighter's portrait on the select screens, indexed like
	 * fighterNames.
	 */
	private static final short[][] portraitPositions;
	/**
	 * Opponent sequence for a story run: the row is selectedIndex and the column is stageIndex.
	 * Every row lists all six names, so each row has six stages.
	 */
	private static final String[][] opponentOrder;
	public static String opponentName;
	/**
	 * [0] is the player's fighter name; [1] is the opponent's name in versus and practice.
	 * Survival fills only [0] and picks the opponent at random.
	 */
	private String[] fruitPair;
	private byte notSelectableTimer;
	/**
	 * Index of the fighter chosen first on the two-pick screens; its portrait is redrawn over the
	 * grid while the second pick is made.
	 */
	private byte firstPick;
	public byte[] moveListPage;
	/**
	 * Scratch queue that drawMoveList fills with one move's digits and then drains while drawing,
	 * so it is empty between calls.
	 */
	public Vector digitQueue;
	/**
	 * Measured length of the last game frame in milliseconds, including the wait for frameDelay.
	 */
	public static long lastFrameTime;
	/**
	 * Six digits from 0 to 8 that must be typed for a special move. comboPos is the next position
	 * to match, comboTimer counts frames drawn since the prompt opened, and comboBlink drives the
	 * blink of the current box.
	 */
	private byte[] comboKeys;
	private byte comboPos;
	private byte comboBlink;
	private byte comboTimer;
	/**
	 * Outcome of the last round: 1 player win, 2 player loss, 3 draw; drawResultWord uses it minus
	 * one as a row of wordRegions.
	 */
	private byte battleResult;
	/**
	 * Round number shown in "round N" banners; loaders for scenes 12 and 32 reset it to 1, and
	 * each countdown increments it as the fight starts.
	 */
	private byte roundNo;
	/**
	 * Frames left in a round countdown; each countdown reloads it to 14, about 1.4 s at 100 ms per
	 * frame, while the first countdown starts from the constructor's 10.
	 */
	private byte roundDelay;
	/**
	 * Survival carry-over between fights: carriedHp and carriedPower seed the next fighter's
	 * health and meter, and bonusScore becomes Creature.score in the scene-76 loader.
	 */
	private short carriedHp;
	private int bonusScore;
	public short carriedPower;
	public int bonusTextX;
	/**
	 * Vertical offsets of the six title letters from baseline 125, so the row curves: -5, -15,
	 * -23, -23, -15, -5. drawSpriteRow indexes it by region row, so the letter table has to have
	 * six rows or fewer.
	 */
	public int[] titleLetterOffsets;
	/**
	 * Track held by player: -1 at start and 2 after stopMusic, so once stopped the next playMusic
	 * of track 0 or 1 builds a new player.
	 */
	public int musicTrack;
	public VolumeControl volumeControl;
	public Player player;
	/**
	 * Last eight digit presses on the title screen, one 4-bit value each, compared with a fixed
	 * constant after every press.
	 */
	private int cheatCode;
	/**
	 * True while a ScoreCanvas has the display; hideNotify then leaves sceneId and music alone,
	 * and showNotify clears it.
	 */
	private boolean externalScreen;
	public static Image hitImage;
	public static Image hitNumImage;
	public static short[][] chainHitRegions;
	/**
	 * When set, run restarts track 0 after the current frame and clears it.
	 */
	public static boolean musicRestartPending;
	/**
	 * One-letter tag names that mark sections of /word.txt; loadTextResource takes the row at the
	 * section index and, for section 5, appends a suffix to it.
	 */
	public static final char[][] sectionTags;
	/**
	 * Letters that follow a backslash in text: 'n' ends a line, 'p' ends the line and also forces
	 * a new page.
	 */
	public static final char[] escapeChars;
	/**
	 * Characters of the section loaded by loadTextResource, sized exactly to textLength;
	 * layoutText refuses to run while it is null.
	 */
	private char[] textChars;
	private int textLength;
	private int pageCount;
	private int lineCount;
	private int scrollHeight;
	private int textWidth;
	private int textHeight;
	/**
	 * For each laid-out line, lineStarts holds the index of its first char and lineEnds the index
	 * just past its last drawn char; a trailing escape pair is excluded from the range.
	 */
	private int[] lineStarts;
	private int[] lineEnds;
	/**
	 * pageStarts holds the 1-based number of the first line on each page; pageBreaks holds the
	 * 1-based numbers of the pages that begin the text or follow a "\p".
	 */
	private int[] pageStarts;
	private int[] pageBreaks;
	/**
	 * Vertical step between lines: font height + 3.
	 */
	private int lineSpacing;
	/**
	 * 3 centres each line in textWidth, 4 scrolls the whole text upwards, and any other value
	 * draws lines left-aligned.
	 */
	private int textAlign;
	/**
	 * Current scroll distance in pixels for align 4; -1 makes the next draw restart at
	 * lineSpacing.
	 */
	private int scrollOffset;
	/**
	 * Last page that isNewBreakStep reported, so that staying on the same page does not report it
	 * twice.
	 */
	private int lastBreakPage;
	/**
	 * layoutText wraps text only when this is 0; setLineSpacing sets it to 0.
	 */
	private int wrapMode;
	/**
	 * Twenty slots filled by initStrings with the decimal text of 4-byte big-endian integers and
	 * then rewritten one per splash paint by decodeString; the integrity checks hash slots 18 and
	 * 19.
	 */
	private static String[] strings;
	/**
	 * Ciphertext table filled in the static block; initStrings replaces it with the decrypted
	 * bytes and then sets it to null.
	 */
	private static byte[] data;
	/**
	 * Number of strings slots already passed through decodeString; the splash paint stops at 20.
	 */
	private int paintCounter = 0;
	/**
	 * Splash timing: each splash frame is 64 ms, and run stops after 2048 ms of shown time, that
	 * is after 32 frames.
	 */
	private int frameTicks;
	private long deadline;
	/**
	 * Splash time accumulated in steps of frameTicks, advanced only while the canvas is shown; the
	 * integrity checks subtract it from their hashes.
	 */
	private static long startTime;
	private static MIDlet midlet;
	private Image logoImage;
	/**
	 * Expected value of the first payload byte; decryptBlock only compares it and rejects any
	 * table whose first byte differs.
	 */
	private byte xorKey = 2;
	/**
	 * RC4 permutation and its two indexes; rc4Init fills them and rc4Crypt advances them, so a
	 * second rc4Crypt call continues the same key stream.
	 */
	private final byte[] rc4State = new byte[256];
	private int rc4I;
	private int rc4J;
	/**
	 * SHA-1 chaining values; sha1Reset loads the standard start values and each sha1Block adds its
	 * round results to them.
	 */
	private int sha1H0;
	private int sha1H1;
	private int sha1H2;
	private int sha1H3;
	private int sha1H4;
	/**
	 * Counts bits, not bytes: sha1Block adds 512 per 64-byte block and sha1Finish adds eight per
	 * buffered byte to get the message length.
	 */
	private long byteCount;
	/**
	 * Number of bytes waiting in block for a full 64-byte chunk.
	 */
	private int bufferLen;
	/**
	 * block buffers a partial chunk and words holds the 80-word message schedule; sha1Finish sets
	 * both to null, so a new hash needs sha1Reset first.
	 */
	private byte[] block;
	private int[] words;
	/**
	 * 0 during the splash, 1 after markStarted and 2 after the first hideNotify that follows.
	 * openResource and currentTimeOrZero answer only once it is at least 1, and run picks its
	 * branch from it.
	 */
	private static int runState;
	/**
	 * Fixed values; checkStringIntegrity18 and checkStringIntegrity19 compare integrityConst18 and
	 * integrityConst19 with a string hash minus startTime.
	 */
	private static int integrityConst0 = 408513641;
	private static long integrityConst1 = 162494330;
	private static int integrityConst2 = -1634563036;
	private static long integrityConst3 = 408513641;
	private static int integrityConst4 = -531976851;
	private static long integrityConst5 = -2125584492;
	private static int integrityConst6 = 19526;
	private static long integrityConst7 = 1249314696;
	private static int integrityConst8 = -1814324598;
	private static long integrityConst9 = -1634563036;
	private static int integrityConst10 = -380046988;
	private static long integrityConst11 = 19526;
	private static int integrityConst12 = 1955452754;
	private static long integrityConst13 = -1867857405;
	private static int integrityConst14 = -1597112596;
	private static long integrityConst15 = 162494330;
	private static int integrityConst16 = -1923111440;
	private static long integrityConst17 = -108681091;
	private static int integrityConst18 = 815846602;
	private static long integrityConst19 = 1788025160;

	static {
		// The static block runs before either constructor, so initStrings always finds the
		// complete ciphertext table; strings gets twenty slots, matching the twenty integers
		// initStrings reads.
		strings = new String[20];
		data = new byte[1083];
		runState = 0;
		mirrorTransform = 2;
		frameDelay = 100L;
		// Derived once: 1000 / 100 = 10 frames per second.
		framesPerSecond = (int) (1000L / frameDelay);
		// Until initGame sets nextScene to -1, sceneId -10 means a paint would draw the loading
		// screen.
		nextScene = -2;
		sceneId = -10;
		blinkFrame = 0;
		// Dot ring for the loading screen: eight points at distance 6 or about 5.7 from the
		// centre, listed clockwise starting at the top.
		byte[][] dotOffsets = new byte[2][];
		byte[] xOffsets = new byte[8];
		xOffsets[1] = 4;
		xOffsets[2] = 6;
		xOffsets[3] = 4;
		xOffsets[5] = -4;
		xOffsets[6] = -6;
		xOffsets[7] = -4;
		dotOffsets[0] = xOffsets;
		byte[] yOffsets = new byte[8];
		yOffsets[0] = -6;
		yOffsets[1] = -4;
		yOffsets[3] = 4;
		yOffsets[4] = 6;
		yOffsets[5] = 4;
		yOffsets[7] = -4;
		dotOffsets[1] = yOffsets;
		loadingDotOffsets = dotOffsets;
		cheatUnlocked = false;
		// 17 = Graphics.HCENTER (1) | Graphics.TOP (16).
		anchorFlags = 17;
		selectedIndex = 0;
		soundOn = true;
		onOffLabels = new String[]{"\u5f00", "\u5173 "};
		modeNames = new String[]{"\u5267\u60c5\u6a21\u5f0f", "\u7ec3\u4e60\u6a21\u5f0f", "\u751f\u5b58\u6a21\u5f0f"};
		titleMenuItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u8bbe\u5b9a", "\u79ef\u5206\u699c", "\u5e2e\u52a9",
				"\u5173\u4e8e", "\u5236\u4f5c\u7ec4", "\u9000\u51fa"};
		helpMenuItems = new String[]{"\u6e38\u620f\u7b80\u4ecb", "\u64cd\u4f5c\u8bf4\u660e", "\u6e38\u620f\u6307\u5357",
				"\u8fd4\u56de"};
		characterNames = new String[][]{{"\u5e86", "\u5e73", "\u5b97", "\u6b21", "\u90ce"}, {"\u8d75", "\u5b50", "\u9f99"},
				{"\u674e", "\u7f8e", "\u4e3d"}, {"\u5a01", "\u5ec9"}, {"\u9ec4", "\u7389", "\u90ce"},
				{"\u739b", "\u683c", "\u4e3d", "\u5854"}};
		// The order is the fighter index used by characterSel, selectedIndex, portraitRegions,
		// portraitPositions and the save slots.
		fighterNames = new String[]{"apple", "banana", "momo", "orange", "strawberry", "pear"};
		startMenuItems = new String[]{"\u5f00\u59cb", "\u7ee7\u7eed"};
		palette = new int[]{16758272, 15026564, 16316416, 3964671, 16777215, 5417232, 16316416};
		infoText = "";
		roundResults = new byte[3];
		stageIndex = 0;
		sharedImages = new Image[20];
		wordRegions = null;
		numberRegions = null;
		// One (x, y) per fighter in fighterNames order; drawCharacterSelect places both the grey
		// and the highlighted portrait there.
		portraitPositions = new short[][]{{5, 64}, {2, 33}, {22, 10}, {49, 5}, {75, 16}, {40, 81}};
		// Row index is the story fighter; opponentName takes the entry at stageIndex when scene 32
		// starts the next stage.
		opponentOrder = new String[][]{{"banana", "apple", "momo", "pear", "strawberry", "orange"},
				{"apple", "banana", "momo", "pear", "strawberry", "orange"},
				{"apple", "momo", "banana", "pear", "strawberry", "orange"},
				{"apple", "banana", "momo", "pear", "strawberry", "orange"},
				{"apple", "banana", "momo", "pear", "strawberry", "orange"},
				{"apple", "banana", "momo", "pear", "strawberry", "orange"}};
		opponentName = null;
		hitImage = null;
		hitNumImage = null;
		chainHitRegions = null;
		musicRestartPending = false;
		// Tags are matched char by char against the name inside a "</...>" marker in /word.txt;
		// the first match opens the section and the second closes it.
		sectionTags = new char[][]{{'H'}, {'A'}, {'S'}, {'P'}, {'E'}, {'D'}, {'I'}, {'G'}, {'C'}};
		escapeChars = new char[]{'n', 'p'};
		// encrypted startup payload: integrity values followed by the splash image
		data[0] = (byte)2;
		data[1] = (byte)36;
		data[2] = (byte)39;
		data[3] = (byte)121;
		data[4] = (byte)88;
		data[5] = (byte)111;
		data[6] = (byte)-28;
		data[7] = (byte)94;
		data[8] = (byte)125;
		data[9] = (byte)-22;
		data[10] = (byte)-106;
		data[11] = (byte)-22;
		data[12] = (byte)-72;
		data[13] = (byte)74;
		data[14] = (byte)90;
		data[15] = (byte)-63;
		data[16] = (byte)115;
		data[17] = (byte)93;
		data[18] = (byte)-60;
		data[19] = (byte)65;
		data[20] = (byte)-65;
		data[21] = (byte)51;
		data[22] = (byte)64;
		data[23] = (byte)-9;
		data[24] = (byte)35;
		data[25] = (byte)30;
		data[26] = (byte)116;
		data[27] = (byte)122;
		data[28] = (byte)-94;
		data[29] = (byte)-109;
		data[30] = (byte)42;
		data[31] = (byte)103;
		data[32] = (byte)17;
		data[33] = (byte)12;
		data[34] = (byte)51;
		data[35] = (byte)3;
		data[36] = (byte)1;
		data[37] = (byte)-57;
		data[38] = (byte)56;
		data[39] = (byte)-99;
		data[40] = (byte)18;
		data[41] = (byte)-63;
		data[42] = (byte)29;
		data[43] = (byte)-46;
		data[44] = (byte)-106;
		data[45] = (byte)-54;
		data[46] = (byte)-24;
		data[47] = (byte)-72;
		data[48] = (byte)-44;
		data[49] = (byte)124;
		data[50] = (byte)111;
		data[51] = (byte)-86;
		data[52] = (byte)-94;
		data[53] = (byte)-77;
		data[54] = (byte)85;
		data[55] = (byte)-40;
		data[56] = (byte)78;
		data[57] = (byte)13;
		data[58] = (byte)117;
		data[59] = (byte)21;
		data[60] = (byte)-125;
		data[61] = (byte)70;
		data[62] = (byte)59;
		data[63] = (byte)60;
		data[64] = (byte)8;
		data[65] = (byte)94;
		data[66] = (byte)-114;
		data[67] = (byte)111;
		data[68] = (byte)48;
		data[69] = (byte)-100;
		data[70] = (byte)-32;
		data[71] = (byte)-50;
		data[72] = (byte)52;
		data[73] = (byte)56;
		data[74] = (byte)-111;
		data[75] = (byte)98;
		data[76] = (byte)14;
		data[77] = (byte)-42;
		data[78] = (byte)116;
		data[79] = (byte)37;
		data[80] = (byte)120;
		data[81] = (byte)89;
		data[82] = (byte)50;
		data[83] = (byte)-35;
		data[84] = (byte)0;
		data[85] = (byte)-29;
		data[86] = (byte)-120;
		data[87] = (byte)-88;
		data[88] = (byte)-125;
		data[89] = (byte)116;
		data[90] = (byte)-73;
		data[91] = (byte)43;
		data[92] = (byte)-120;
		data[93] = (byte)-27;
		data[94] = (byte)7;
		data[95] = (byte)103;
		data[96] = (byte)60;
		data[97] = (byte)-114;
		data[98] = (byte)-86;
		data[99] = (byte)16;
		data[100] = (byte)16;
		data[101] = (byte)34;
		data[102] = (byte)-18;
		data[103] = (byte)100;
		data[104] = (byte)-66;
		data[105] = (byte)127;
		data[106] = (byte)-72;
		data[107] = (byte)-117;
		data[108] = (byte)106;
		data[109] = (byte)-53;
		data[110] = (byte)-28;
		data[111] = (byte)-53;
		data[112] = (byte)-83;
		data[113] = (byte)-21;
		data[114] = (byte)98;
		data[115] = (byte)78;
		data[116] = (byte)86;
		data[117] = (byte)-57;
		data[118] = (byte)-8;
		data[119] = (byte)-74;
		data[120] = (byte)20;
		data[121] = (byte)103;
		data[122] = (byte)5;
		data[123] = (byte)-80;
		data[124] = (byte)20;
		data[125] = (byte)38;
		data[126] = (byte)51;
		data[127] = (byte)-119;
		data[128] = (byte)-1;
		data[129] = (byte)-20;
		data[130] = (byte)-29;
		data[131] = (byte)-38;
		data[132] = (byte)55;
		data[133] = (byte)-126;
		data[134] = (byte)-1;
		data[135] = (byte)-106;
		data[136] = (byte)-128;
		data[137] = (byte)111;
		data[138] = (byte)-86;
		data[139] = (byte)-49;
		data[140] = (byte)-65;
		data[141] = (byte)-62;
		data[142] = (byte)51;
		data[143] = (byte)101;
		data[144] = (byte)61;
		data[145] = (byte)85;
		data[146] = (byte)21;
		data[147] = (byte)99;
		data[148] = (byte)-91;
		data[149] = (byte)123;
		data[150] = (byte)27;
		data[151] = (byte)91;
		data[152] = (byte)-39;
		data[153] = (byte)69;
		data[154] = (byte)72;
		data[155] = (byte)-27;
		data[156] = (byte)-70;
		data[157] = (byte)49;
		data[158] = (byte)45;
		data[159] = (byte)75;
		data[160] = (byte)-47;
		data[161] = (byte)-18;
		data[162] = (byte)19;
		data[163] = (byte)-83;
		data[164] = (byte)61;
		data[165] = (byte)117;
		data[166] = (byte)114;
		data[167] = (byte)89;
		data[168] = (byte)73;
		data[169] = (byte)-95;
		data[170] = (byte)-4;
		data[171] = (byte)-11;
		data[172] = (byte)-83;
		data[173] = (byte)5;
		data[174] = (byte)82;
		data[175] = (byte)30;
		data[176] = (byte)-7;
		data[177] = (byte)22;
		data[178] = (byte)61;
		data[179] = (byte)4;
		data[180] = (byte)85;
		data[181] = (byte)110;
		data[182] = (byte)-13;
		data[183] = (byte)48;
		data[184] = (byte)-32;
		data[185] = (byte)28;
		data[186] = (byte)7;
		data[187] = (byte)-69;
		data[188] = (byte)-55;
		data[189] = (byte)58;
		data[190] = (byte)68;
		data[191] = (byte)123;
		data[192] = (byte)-51;
		data[193] = (byte)79;
		data[194] = (byte)88;
		data[195] = (byte)-46;
		data[196] = (byte)-38;
		data[197] = (byte)-57;
		data[198] = (byte)51;
		data[199] = (byte)30;
		data[200] = (byte)16;
		data[201] = (byte)-4;
		data[202] = (byte)47;
		data[203] = (byte)100;
		data[204] = (byte)68;
		data[205] = (byte)104;
		data[206] = (byte)-23;
		data[207] = (byte)2;
		data[208] = (byte)73;
		data[209] = (byte)-36;
		data[210] = (byte)-98;
		data[211] = (byte)94;
		data[212] = (byte)-56;
		data[213] = (byte)-19;
		data[214] = (byte)-80;
		data[215] = (byte)87;
		data[216] = (byte)-92;
		data[217] = (byte)-42;
		data[218] = (byte)-97;
		data[219] = (byte)-34;
		data[220] = (byte)-23;
		data[221] = (byte)-71;
		data[222] = (byte)61;
		data[223] = (byte)-22;
		data[224] = (byte)50;
		data[225] = (byte)37;
		data[226] = (byte)26;
		data[227] = (byte)-52;
		data[228] = (byte)43;
		data[229] = (byte)-22;
		data[230] = (byte)75;
		data[231] = (byte)-35;
		data[232] = (byte)26;
		data[233] = (byte)51;
		data[234] = (byte)-41;
		data[235] = (byte)9;
		data[236] = (byte)-45;
		data[237] = (byte)42;
		data[238] = (byte)66;
		data[239] = (byte)56;
		data[240] = (byte)96;
		data[241] = (byte)-45;
		data[242] = (byte)-126;
		data[243] = (byte)77;
		data[244] = (byte)25;
		data[245] = (byte)127;
		data[246] = (byte)23;
		data[247] = (byte)-32;
		data[248] = (byte)121;
		data[249] = (byte)-103;
		data[250] = (byte)-74;
		data[251] = (byte)2;
		data[252] = (byte)92;
		data[253] = (byte)-78;
		data[254] = (byte)4;
		data[255] = (byte)-24;
		data[256] = (byte)-97;
		data[257] = (byte)-102;
		data[258] = (byte)-51;
		data[259] = (byte)82;
		data[260] = (byte)-44;
		data[261] = (byte)106;
		data[262] = (byte)-32;
		data[263] = (byte)40;
		data[264] = (byte)85;
		data[265] = (byte)-49;
		data[266] = (byte)-94;
		data[267] = (byte)-118;
		data[268] = (byte)-61;
		data[269] = (byte)56;
		data[270] = (byte)112;
		data[271] = (byte)42;
		data[272] = (byte)61;
		data[273] = (byte)-22;
		data[274] = (byte)9;
		data[275] = (byte)119;
		data[276] = (byte)-19;
		data[277] = (byte)33;
		data[278] = (byte)-96;
		data[279] = (byte)-44;
		data[280] = (byte)-70;
		data[281] = (byte)79;
		data[282] = (byte)45;
		data[283] = (byte)41;
		data[284] = (byte)-25;
		data[285] = (byte)-5;
		data[286] = (byte)-70;
		data[287] = (byte)-121;
		data[288] = (byte)-37;
		data[289] = (byte)61;
		data[290] = (byte)-55;
		data[291] = (byte)31;
		data[292] = (byte)27;
		data[293] = (byte)-34;
		data[294] = (byte)75;
		data[295] = (byte)-19;
		data[296] = (byte)11;
		data[297] = (byte)-12;
		data[298] = (byte)85;
		data[299] = (byte)-80;
		data[300] = (byte)48;
		data[301] = (byte)-56;
		data[302] = (byte)93;
		data[303] = (byte)73;
		data[304] = (byte)11;
		data[305] = (byte)-78;
		data[306] = (byte)-24;
		data[307] = (byte)-87;
		data[308] = (byte)-62;
		data[309] = (byte)-20;
		data[310] = (byte)105;
		data[311] = (byte)-43;
		data[312] = (byte)126;
		data[313] = (byte)-19;
		data[314] = (byte)-37;
		data[315] = (byte)27;
		data[316] = (byte)48;
		data[317] = (byte)85;
		data[318] = (byte)32;
		data[319] = (byte)-86;
		data[320] = (byte)82;
		data[321] = (byte)68;
		data[322] = (byte)55;
		data[323] = (byte)15;
		data[324] = (byte)88;
		data[325] = (byte)111;
		data[326] = (byte)-40;
		data[327] = (byte)-3;
		data[328] = (byte)-100;
		data[329] = (byte)-63;
		data[330] = (byte)-32;
		data[331] = (byte)-59;
		data[332] = (byte)-113;
		data[333] = (byte)77;
		data[334] = (byte)80;
		data[335] = (byte)-66;
		data[336] = (byte)-94;
		data[337] = (byte)-80;
		data[338] = (byte)26;
		data[339] = (byte)-71;
		data[340] = (byte)121;
		data[341] = (byte)36;
		data[342] = (byte)86;
		data[343] = (byte)-111;
		data[344] = (byte)102;
		data[345] = (byte)87;
		data[346] = (byte)-66;
		data[347] = (byte)-62;
		data[348] = (byte)-6;
		data[349] = (byte)56;
		data[350] = (byte)-13;
		data[351] = (byte)43;
		data[352] = (byte)61;
		data[353] = (byte)3;
		data[354] = (byte)52;
		data[355] = (byte)-114;
		data[356] = (byte)-30;
		data[357] = (byte)-56;
		data[358] = (byte)113;
		data[359] = (byte)54;
		data[360] = (byte)-29;
		data[361] = (byte)49;
		data[362] = (byte)89;
		data[363] = (byte)-44;
		data[364] = (byte)73;
		data[365] = (byte)-72;
		data[366] = (byte)88;
		data[367] = (byte)47;
		data[368] = (byte)97;
		data[369] = (byte)54;
		data[370] = (byte)123;
		data[371] = (byte)101;
		data[372] = (byte)32;
		data[373] = (byte)-43;
		data[374] = (byte)96;
		data[375] = (byte)-41;
		data[376] = (byte)-38;
		data[377] = (byte)125;
		data[378] = (byte)71;
		data[379] = (byte)-101;
		data[380] = (byte)-87;
		data[381] = (byte)-92;
		data[382] = (byte)98;
		data[383] = (byte)-33;
		data[384] = (byte)27;
		data[385] = (byte)-62;
		data[386] = (byte)-94;
		data[387] = (byte)115;
		data[388] = (byte)95;
		data[389] = (byte)-116;
		data[390] = (byte)40;
		data[391] = (byte)1;
		data[392] = (byte)91;
		data[393] = (byte)70;
		data[394] = (byte)87;
		data[395] = (byte)-118;
		data[396] = (byte)59;
		data[397] = (byte)-55;
		data[398] = (byte)-77;
		data[399] = (byte)-5;
		data[400] = (byte)-41;
		data[401] = (byte)-6;
		data[402] = (byte)-54;
		data[403] = (byte)65;
		data[404] = (byte)28;
		data[405] = (byte)-87;
		data[406] = (byte)-71;
		data[407] = (byte)-17;
		data[408] = (byte)-82;
		data[409] = (byte)102;
		data[410] = (byte)108;
		data[411] = (byte)43;
		data[412] = (byte)-45;
		data[413] = (byte)84;
		data[414] = (byte)-106;
		data[415] = (byte)-82;
		data[416] = (byte)-88;
		data[417] = (byte)85;
		data[418] = (byte)-17;
		data[419] = (byte)-88;
		data[420] = (byte)115;
		data[421] = (byte)-96;
		data[422] = (byte)106;
		data[423] = (byte)-8;
		data[424] = (byte)48;
		data[425] = (byte)121;
		data[426] = (byte)-61;
		data[427] = (byte)36;
		data[428] = (byte)104;
		data[429] = (byte)-108;
		data[430] = (byte)116;
		data[431] = (byte)-28;
		data[432] = (byte)-17;
		data[433] = (byte)-74;
		data[434] = (byte)-5;
		data[435] = (byte)-24;
		data[436] = (byte)25;
		data[437] = (byte)-91;
		data[438] = (byte)-65;
		data[439] = (byte)1;
		data[440] = (byte)10;
		data[441] = (byte)47;
		data[442] = (byte)-115;
		data[443] = (byte)-40;
		data[444] = (byte)69;
		data[445] = (byte)33;
		data[446] = (byte)125;
		data[447] = (byte)46;
		data[448] = (byte)-19;
		data[449] = (byte)-80;
		data[450] = (byte)80;
		data[451] = (byte)39;
		data[452] = (byte)-117;
		data[453] = (byte)29;
		data[454] = (byte)-88;
		data[455] = (byte)121;
		data[456] = (byte)93;
		data[457] = (byte)-45;
		data[458] = (byte)87;
		data[459] = (byte)-116;
		data[460] = (byte)-49;
		data[461] = (byte)-63;
		data[462] = (byte)-111;
		data[463] = (byte)-53;
		data[464] = (byte)-63;
		data[465] = (byte)-97;
		data[466] = (byte)116;
		data[467] = (byte)-28;
		data[468] = (byte)15;
		data[469] = (byte)37;
		data[470] = (byte)-53;
		data[471] = (byte)99;
		data[472] = (byte)37;
		data[473] = (byte)-43;
		data[474] = (byte)65;
		data[475] = (byte)-56;
		data[476] = (byte)13;
		data[477] = (byte)-61;
		data[478] = (byte)-1;
		data[479] = (byte)-77;
		data[480] = (byte)51;
		data[481] = (byte)-44;
		data[482] = (byte)102;
		data[483] = (byte)55;
		data[484] = (byte)32;
		data[485] = (byte)3;
		data[486] = (byte)96;
		data[487] = (byte)77;
		data[488] = (byte)11;
		data[489] = (byte)-22;
		data[490] = (byte)-15;
		data[491] = (byte)-75;
		data[492] = (byte)95;
		data[493] = (byte)78;
		data[494] = (byte)31;
		data[495] = (byte)-80;
		data[496] = (byte)-62;
		data[497] = (byte)-95;
		data[498] = (byte)97;
		data[499] = (byte)-127;
		data[500] = (byte)-104;
		data[501] = (byte)-77;
		data[502] = (byte)97;
		data[503] = (byte)123;
		data[504] = (byte)67;
		data[505] = (byte)119;
		data[506] = (byte)11;
		data[507] = (byte)8;
		data[508] = (byte)-125;
		data[509] = (byte)37;
		data[510] = (byte)-87;
		data[511] = (byte)15;
		data[512] = (byte)90;
		data[513] = (byte)56;
		data[514] = (byte)-47;
		data[515] = (byte)-126;
		data[516] = (byte)-88;
		data[517] = (byte)60;
		data[518] = (byte)-75;
		data[519] = (byte)1;
		data[520] = (byte)-37;
		data[521] = (byte)-106;
		data[522] = (byte)17;
		data[523] = (byte)-117;
		data[524] = (byte)-104;
		data[525] = (byte)-96;
		data[526] = (byte)-21;
		data[527] = (byte)44;
		data[528] = (byte)87;
		data[529] = (byte)-68;
		data[530] = (byte)78;
		data[531] = (byte)49;
		data[532] = (byte)-20;
		data[533] = (byte)-72;
		data[534] = (byte)-39;
		data[535] = (byte)-60;
		data[536] = (byte)-37;
		data[537] = (byte)-66;
		data[538] = (byte)-33;
		data[539] = (byte)75;
		data[540] = (byte)-93;
		data[541] = (byte)-79;
		data[542] = (byte)-29;
		data[543] = (byte)27;
		data[544] = (byte)-65;
		data[545] = (byte)98;
		data[546] = (byte)122;
		data[547] = (byte)45;
		data[548] = (byte)-35;
		data[549] = (byte)91;
		data[550] = (byte)-2;
		data[551] = (byte)-88;
		data[552] = (byte)20;
		data[553] = (byte)100;
		data[554] = (byte)60;
		data[555] = (byte)105;
		data[556] = (byte)116;
		data[557] = (byte)-61;
		data[558] = (byte)-22;
		data[559] = (byte)-106;
		data[560] = (byte)49;
		data[561] = (byte)68;
		data[562] = (byte)-19;
		data[563] = (byte)-58;
		data[564] = (byte)-43;
		data[565] = (byte)11;
		data[566] = (byte)-4;
		data[567] = (byte)37;
		data[568] = (byte)58;
		data[569] = (byte)-105;
		data[570] = (byte)2;
		data[571] = (byte)108;
		data[572] = (byte)-97;
		data[573] = (byte)52;
		data[574] = (byte)62;
		data[575] = (byte)-39;
		data[576] = (byte)-40;
		data[577] = (byte)47;
		data[578] = (byte)54;
		data[579] = (byte)-63;
		data[580] = (byte)122;
		data[581] = (byte)7;
		data[582] = (byte)-72;
		data[583] = (byte)-127;
		data[584] = (byte)-112;
		data[585] = (byte)-29;
		data[586] = (byte)9;
		data[587] = (byte)-104;
		data[588] = (byte)-58;
		data[589] = (byte)-110;
		data[590] = (byte)32;
		data[591] = (byte)113;
		data[592] = (byte)-71;
		data[593] = (byte)-41;
		data[594] = (byte)-123;
		data[595] = (byte)13;
		data[596] = (byte)-66;
		data[597] = (byte)-45;
		data[598] = (byte)65;
		data[599] = (byte)52;
		data[600] = (byte)-65;
		data[601] = (byte)-105;
		data[602] = (byte)-27;
		data[603] = (byte)-10;
		data[604] = (byte)-51;
		data[605] = (byte)-42;
		data[606] = (byte)126;
		data[607] = (byte)55;
		data[608] = (byte)37;
		data[609] = (byte)-3;
		data[610] = (byte)-120;
		data[611] = (byte)90;
		data[612] = (byte)-123;
		data[613] = (byte)-50;
		data[614] = (byte)55;
		data[615] = (byte)-36;
		data[616] = (byte)106;
		data[617] = (byte)-78;
		data[618] = (byte)118;
		data[619] = (byte)-92;
		data[620] = (byte)1;
		data[621] = (byte)45;
		data[622] = (byte)40;
		data[623] = (byte)-56;
		data[624] = (byte)-75;
		data[625] = (byte)-92;
		data[626] = (byte)12;
		data[627] = (byte)-30;
		data[628] = (byte)-68;
		data[629] = (byte)54;
		data[630] = (byte)94;
		data[631] = (byte)-4;
		data[632] = (byte)122;
		data[633] = (byte)94;
		data[634] = (byte)118;
		data[635] = (byte)14;
		data[636] = (byte)38;
		data[637] = (byte)54;
		data[638] = (byte)83;
		data[639] = (byte)-81;
		data[640] = (byte)122;
		data[641] = (byte)111;
		data[642] = (byte)109;
		data[643] = (byte)-22;
		data[644] = (byte)42;
		data[645] = (byte)4;
		data[646] = (byte)14;
		data[647] = (byte)93;
		data[648] = (byte)-5;
		data[649] = (byte)2;
		data[650] = (byte)50;
		data[651] = (byte)46;
		data[652] = (byte)-108;
		data[653] = (byte)-83;
		data[654] = (byte)-112;
		data[655] = (byte)100;
		data[656] = (byte)-1;
		data[657] = (byte)4;
		data[658] = (byte)-3;
		data[659] = (byte)-46;
		data[660] = (byte)-121;
		data[661] = (byte)-5;
		data[662] = (byte)-31;
		data[663] = (byte)-116;
		data[664] = (byte)-24;
		data[665] = (byte)56;
		data[666] = (byte)98;
		data[667] = (byte)102;
		data[668] = (byte)-64;
		data[669] = (byte)-71;
		data[670] = (byte)-109;
		data[671] = (byte)-109;
		data[672] = (byte)-18;
		data[673] = (byte)-11;
		data[674] = (byte)-107;
		data[675] = (byte)9;
		data[676] = (byte)88;
		data[677] = (byte)-112;
		data[678] = (byte)45;
		data[679] = (byte)111;
		data[680] = (byte)55;
		data[681] = (byte)-99;
		data[682] = (byte)-69;
		data[683] = (byte)49;
		data[684] = (byte)-93;
		data[685] = (byte)-2;
		data[686] = (byte)-23;
		data[687] = (byte)-127;
		data[688] = (byte)9;
		data[689] = (byte)-87;
		data[690] = (byte)-82;
		data[691] = (byte)30;
		data[692] = (byte)115;
		data[693] = (byte)109;
		data[694] = (byte)4;
		data[695] = (byte)-81;
		data[696] = (byte)-111;
		data[697] = (byte)-124;
		data[698] = (byte)57;
		data[699] = (byte)2;
		data[700] = (byte)-27;
		data[701] = (byte)34;
		data[702] = (byte)14;
		data[703] = (byte)-100;
		data[704] = (byte)51;
		data[705] = (byte)44;
		data[706] = (byte)-57;
		data[707] = (byte)-115;
		data[708] = (byte)-39;
		data[709] = (byte)124;
		data[710] = (byte)-23;
		data[711] = (byte)7;
		data[712] = (byte)19;
		data[713] = (byte)59;
		data[714] = (byte)124;
		data[715] = (byte)-55;
		data[716] = (byte)61;
		data[717] = (byte)92;
		data[718] = (byte)-13;
		data[719] = (byte)42;
		data[720] = (byte)-107;
		data[721] = (byte)-37;
		data[722] = (byte)-65;
		data[723] = (byte)-60;
		data[724] = (byte)-105;
		data[725] = (byte)52;
		data[726] = (byte)39;
		data[727] = (byte)-43;
		data[728] = (byte)-16;
		data[729] = (byte)-32;
		data[730] = (byte)-124;
		data[731] = (byte)31;
		data[732] = (byte)85;
		data[733] = (byte)-41;
		data[734] = (byte)9;
		data[735] = (byte)50;
		data[736] = (byte)50;
		data[737] = (byte)13;
		data[738] = (byte)33;
		data[739] = (byte)126;
		data[740] = (byte)110;
		data[741] = (byte)-92;
		data[742] = (byte)-120;
		data[743] = (byte)-25;
		data[744] = (byte)63;
		data[745] = (byte)-16;
		data[746] = (byte)114;
		data[747] = (byte)30;
		data[748] = (byte)41;
		data[749] = (byte)-110;
		data[750] = (byte)-46;
		data[751] = (byte)79;
		data[752] = (byte)-101;
		data[753] = (byte)-113;
		data[754] = (byte)78;
		data[755] = (byte)-126;
		data[756] = (byte)41;
		data[757] = (byte)67;
		data[758] = (byte)6;
		data[759] = (byte)-72;
		data[760] = (byte)61;
		data[761] = (byte)-20;
		data[762] = (byte)79;
		data[763] = (byte)-89;
		data[764] = (byte)-117;
		data[765] = (byte)-113;
		data[766] = (byte)109;
		data[767] = (byte)123;
		data[768] = (byte)-106;
		data[769] = (byte)-41;
		data[770] = (byte)112;
		data[771] = (byte)-116;
		data[772] = (byte)30;
		data[773] = (byte)-128;
		data[774] = (byte)-73;
		data[775] = (byte)53;
		data[776] = (byte)-111;
		data[777] = (byte)28;
		data[778] = (byte)5;
		data[779] = (byte)-54;
		data[780] = (byte)-74;
		data[781] = (byte)-124;
		data[782] = (byte)62;
		data[783] = (byte)-81;
		data[784] = (byte)-102;
		data[785] = (byte)-95;
		data[786] = (byte)5;
		data[787] = (byte)-75;
		data[788] = (byte)66;
		data[789] = (byte)-30;
		data[790] = (byte)86;
		data[791] = (byte)52;
		data[792] = (byte)-74;
		data[793] = (byte)8;
		data[794] = (byte)-79;
		data[795] = (byte)57;
		data[796] = (byte)104;
		data[797] = (byte)-63;
		data[798] = (byte)-113;
		data[799] = (byte)-79;
		data[800] = (byte)100;
		data[801] = (byte)-3;
		data[802] = (byte)78;
		data[803] = (byte)90;
		data[804] = (byte)101;
		data[805] = (byte)-47;
		data[806] = (byte)-3;
		data[807] = (byte)56;
		data[808] = (byte)60;
		data[809] = (byte)22;
		data[810] = (byte)-112;
		data[811] = (byte)-116;
		data[812] = (byte)49;
		data[813] = (byte)92;
		data[814] = (byte)46;
		data[815] = (byte)94;
		data[816] = (byte)-119;
		data[817] = (byte)-15;
		data[818] = (byte)-88;
		data[819] = (byte)52;
		data[820] = (byte)124;
		data[821] = (byte)-8;
		data[822] = (byte)-118;
		data[823] = (byte)-78;
		data[824] = (byte)62;
		data[825] = (byte)-111;
		data[826] = (byte)125;
		data[827] = (byte)-47;
		data[828] = (byte)58;
		data[829] = (byte)10;
		data[830] = (byte)-92;
		data[831] = (byte)86;
		data[832] = (byte)122;
		data[833] = (byte)49;
		data[834] = (byte)-94;
		data[835] = (byte)-25;
		data[836] = (byte)-128;
		data[837] = (byte)82;
		data[838] = (byte)12;
		data[839] = (byte)-87;
		data[840] = (byte)-87;
		data[841] = (byte)-76;
		data[842] = (byte)7;
		data[843] = (byte)7;
		data[844] = (byte)95;
		data[845] = (byte)105;
		data[846] = (byte)89;
		data[847] = (byte)110;
		data[848] = (byte)31;
		data[849] = (byte)41;
		data[850] = (byte)7;
		data[851] = (byte)69;
		data[852] = (byte)87;
		data[853] = (byte)69;
		data[854] = (byte)-117;
		data[855] = (byte)-79;
		data[856] = (byte)4;
		data[857] = (byte)-40;
		data[858] = (byte)14;
		data[859] = (byte)57;
		data[860] = (byte)-21;
		data[861] = (byte)-52;
		data[862] = (byte)-120;
		data[863] = (byte)-12;
		data[864] = (byte)-18;
		data[865] = (byte)-125;
		data[866] = (byte)-97;
		data[867] = (byte)59;
		data[868] = (byte)-29;
		data[869] = (byte)-114;
		data[870] = (byte)-108;
		data[871] = (byte)70;
		data[872] = (byte)-29;
		data[873] = (byte)-60;
		data[874] = (byte)-64;
		data[875] = (byte)22;
		data[876] = (byte)-87;
		data[877] = (byte)25;
		data[878] = (byte)-82;
		data[879] = (byte)75;
		data[880] = (byte)43;
		data[881] = (byte)-10;
		data[882] = (byte)-25;
		data[883] = (byte)105;
		data[884] = (byte)-19;
		data[885] = (byte)-99;
		data[886] = (byte)-54;
		data[887] = (byte)-118;
		data[888] = (byte)50;
		data[889] = (byte)-66;
		data[890] = (byte)43;
		data[891] = (byte)-28;
		data[892] = (byte)-87;
		data[893] = (byte)4;
		data[894] = (byte)-85;
		data[895] = (byte)-3;
		data[896] = (byte)-73;
		data[897] = (byte)-94;
		data[898] = (byte)-115;
		data[899] = (byte)87;
		data[900] = (byte)61;
		data[901] = (byte)75;
		data[902] = (byte)10;
		data[903] = (byte)112;
		data[904] = (byte)45;
		data[905] = (byte)65;
		data[906] = (byte)2;
		data[907] = (byte)-110;
		data[908] = (byte)81;
		data[909] = (byte)-9;
		data[910] = (byte)123;
		data[911] = (byte)104;
		data[912] = (byte)-88;
		data[913] = (byte)64;
		data[914] = (byte)-9;
		data[915] = (byte)-110;
		data[916] = (byte)-65;
		data[917] = (byte)61;
		data[918] = (byte)67;
		data[919] = (byte)-93;
		data[920] = (byte)72;
		data[921] = (byte)107;
		data[922] = (byte)65;
		data[923] = (byte)99;
		data[924] = (byte)86;
		data[925] = (byte)13;
		data[926] = (byte)110;
		data[927] = (byte)39;
		data[928] = (byte)97;
		data[929] = (byte)-122;
		data[930] = (byte)108;
		data[931] = (byte)98;
		data[932] = (byte)-54;
		data[933] = (byte)62;
		data[934] = (byte)38;
		data[935] = (byte)-103;
		data[936] = (byte)59;
		data[937] = (byte)-111;
		data[938] = (byte)102;
		data[939] = (byte)86;
		data[940] = (byte)-60;
		data[941] = (byte)-44;
		data[942] = (byte)-94;
		data[943] = (byte)63;
		data[944] = (byte)65;
		data[945] = (byte)28;
		data[946] = (byte)124;
		data[947] = (byte)8;
		data[948] = (byte)-7;
		data[949] = (byte)-104;
		data[950] = (byte)40;
		data[951] = (byte)-24;
		data[952] = (byte)32;
		data[953] = (byte)-82;
		data[954] = (byte)32;
		data[955] = (byte)-78;
		data[956] = (byte)88;
		data[957] = (byte)-111;
		data[958] = (byte)123;
		data[959] = (byte)16;
		data[960] = (byte)83;
		data[961] = (byte)-16;
		data[962] = (byte)-93;
		data[963] = (byte)-106;
		data[964] = (byte)44;
		data[965] = (byte)-50;
		data[966] = (byte)-13;
		data[967] = (byte)27;
		data[968] = (byte)-57;
		data[969] = (byte)65;
		data[970] = (byte)-20;
		data[971] = (byte)-41;
		data[972] = (byte)77;
		data[973] = (byte)-45;
		data[974] = (byte)-12;
		data[975] = (byte)18;
		data[976] = (byte)-66;
		data[977] = (byte)-61;
		data[978] = (byte)58;
		data[979] = (byte)-100;
		data[980] = (byte)69;
		data[981] = (byte)98;
		data[982] = (byte)57;
		data[983] = (byte)42;
		data[984] = (byte)68;
		data[985] = (byte)-67;
		data[986] = (byte)64;
		data[987] = (byte)24;
		data[988] = (byte)-9;
		data[989] = (byte)-74;
		data[990] = (byte)6;
		data[991] = (byte)83;
		data[992] = (byte)46;
		data[993] = (byte)38;
		data[994] = (byte)87;
		data[995] = (byte)-79;
		data[996] = (byte)26;
		data[997] = (byte)-38;
		data[998] = (byte)96;
		data[999] = (byte)78;
		data[1000] = (byte)-92;
		data[1001] = (byte)91;
		data[1002] = (byte)-23;
		data[1003] = (byte)127;
		data[1004] = (byte)-126;
		data[1005] = (byte)47;
		data[1006] = (byte)-18;
		data[1007] = (byte)99;
		data[1008] = (byte)67;
		data[1009] = (byte)-78;
		data[1010] = (byte)-35;
		data[1011] = (byte)-105;
		data[1012] = (byte)-93;
		data[1013] = (byte)82;
		data[1014] = (byte)1;
		data[1015] = (byte)-47;
		data[1016] = (byte)96;
		data[1017] = (byte)-22;
		data[1018] = (byte)50;
		data[1019] = (byte)-9;
		data[1020] = (byte)79;
		data[1021] = (byte)96;
		data[1022] = (byte)-90;
		data[1023] = (byte)127;
		data[1024] = (byte)121;
		data[1025] = (byte)91;
		data[1026] = (byte)100;
		data[1027] = (byte)114;
		data[1028] = (byte)-15;
		data[1029] = (byte)-110;
		data[1030] = (byte)13;
		data[1031] = (byte)-94;
		data[1032] = (byte)-66;
		data[1033] = (byte)-47;
		data[1034] = (byte)-46;
		data[1035] = (byte)-2;
		data[1036] = (byte)-20;
		data[1037] = (byte)-36;
		data[1038] = (byte)-20;
		data[1039] = (byte)67;
		data[1040] = (byte)35;
		data[1041] = (byte)-100;
		data[1042] = (byte)-116;
		data[1043] = (byte)73;
		data[1044] = (byte)-79;
		data[1045] = (byte)12;
		data[1046] = (byte)-41;
		data[1047] = (byte)37;
		data[1048] = (byte)-29;
		data[1049] = (byte)83;
		data[1050] = (byte)-93;
		data[1051] = (byte)-121;
		data[1052] = (byte)-52;
		data[1053] = (byte)-72;
		data[1054] = (byte)-109;
		data[1055] = (byte)104;
		data[1056] = (byte)83;
		data[1057] = (byte)-10;
		data[1058] = (byte)108;
		data[1059] = (byte)-33;
		data[1060] = (byte)-98;
		data[1061] = (byte)51;
		data[1062] = (byte)87;
		data[1063] = (byte)20;
		data[1064] = (byte)-98;
		data[1065] = (byte)-121;
		data[1066] = (byte)-91;
		data[1067] = (byte)52;
		data[1068] = (byte)17;
		data[1069] = (byte)21;
		data[1070] = (byte)73;
		data[1071] = (byte)9;
		data[1072] = (byte)91;
		data[1073] = (byte)-6;
		data[1074] = (byte)66;
		data[1075] = (byte)40;
		data[1076] = (byte)80;
		data[1077] = (byte)-24;
		data[1078] = (byte)-49;
		data[1079] = (byte)-81;
		data[1080] = (byte)49;
		data[1081] = (byte)-100;
		data[1082] = (byte)-9;
	}

	/**
	 * Draws one frame and then advances the scene logic for the same frame, so a key handler sees
	 * the state that was just drawn; while runState is below 1 it only draws the splash.
	 */
	public final void paint(Graphics g) {
		// Splash phase: black screen with logoImage centred, plus one string decoded per call.
		if (runState < 1) {
			if (paintCounter < 20) {
				// After 20 paints all slots are decoded; at 64 ms per splash frame that is about
				// 1.3 s, inside the 32-frame splash.
				strings[paintCounter] = decodeString(strings[paintCounter]);
				paintCounter++;
			}
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(16777215);
			if (logoImage != null) {
				// Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the image is centred on the
				// middle of the screen.
				g.drawImage(logoImage, getWidth() / 2, getHeight() / 2, 3);
			}
			return;
		}
		// Refuses a nested or late paint while a frame is in progress or after exit has been
		// chosen.
		if (painting) {
			return;
		}
		painting = true;
		// Edge detection happens once per frame here, before any scene handler, and lastKeyState
		// is updated straight away so the next frame compares against this one.
		pressedKeys = ~lastKeyState & keyState;
		lastKeyState = keyState;
		// Set before any drawing so that the static helpers called by paintScene can reach this
		// Graphics.
		currentGraphics = g;
		currentGraphics.setFont(font);
		// A suspended scene (sceneId plus 250) is drawn as its underlying scene, with the resume
		// box added further down; -10 + 250 = 240 maps back to -10.
		if (sceneId < 200) {
			paintScene(g, sceneId);
		} else {
			paintScene(g, sceneId - 250);
		}
		// Once unlocked, each fresh press of mask 128 (key 7) in a fight sets the enemy's hp to 0.
		if (cheatUnlocked && pressedKeys == 128 && battle != null) {
			battle.rightFighter.health = 0;
		}
		// Scene logic: each case reads pressedKeys and either changes sceneId directly, when the
		// next scene needs no new assets, or sets nextScene and starts the loader.
		switch (sceneId) {
			case -1:
				// At 100 ms per frame, leaving at -52 keeps the logos up for about 5.2 s before
				// the press-any-key screen is loaded.
				logoTimer--;
				if (logoTimer < -51) {
					nextScene = 0;
					startLoadingThread();
				}
				break;
			case 0:
				// Any fresh key opens the title menu; no load is needed because scene 0 and scene
				// 1 use the same images.
				if (pressedKeys != 0) {
					sceneId = 1;
				}
				break;
			case 1:
				// title screen: digit sequences build up the cheat code
				if (pressedKeys == 8192) {
					// The back key (mask 8192) clears the digit code.
					cheatCode = 0;
				}
				if (pressedKeys == 256) {
					// Each digit press shifts in one 4-bit value: mask 256 adds 2, 4 adds 1, 16
					// adds 3 and 64 adds 4. After eight presses older values fall off the int, so
					// only the last eight presses are compared.
					cheatCode = cheatCode << 4 | 2;
					if (cheatCode == 571556675) {
						cheatUnlocked = true;
					}
				}
				if (pressedKeys == 4) {
					cheatCode = cheatCode << 4 | 1;
					if (cheatCode == 571556675) {
						cheatUnlocked = true;
					}
				}
				if (pressedKeys == 16) {
					cheatCode = cheatCode << 4 | 3;
					if (cheatCode == 571556675) {
						cheatUnlocked = true;
					}
				}
				if (pressedKeys == 64) {
					cheatCode = cheatCode << 4 | 4;
					if (cheatCode == 571556675) {
						cheatUnlocked = true;
					}
				}
				// The same digit presses also move the menu cursor: masks 256 and 64 step forward,
				// 4 and 16 step back, wrapping over seven items.
				if (pressedKeys == 256 || pressedKeys == 64) {
					incCycle(titleMenuSel);
				}
				if (pressedKeys == 4 || pressedKeys == 16) {
					decCycle(titleMenuSel);
				}
				// Only mask 32 or mask 4096 confirms the highlighted title item.
				if (pressedKeys != 32 && pressedKeys != 4096) {
					break;
				}
				switch (titleMenuSel[0]) {
					case 0:
						{
							// Scans all six save slots; one unlocked slot is enough to show the
							// third mode.
							boolean anySave = false;
							for (byte slot = 0; slot < fighterNames.length; slot++) {
								if (hasSave(slot)) {
									anySave = true;
									break;
								}
							}
							if (cheatUnlocked) {
								anySave = true;
							}
							// modeSel[1] is the highest selectable mode, so 1 hides the third mode
							// and 2 shows it.
							if (!anySave) {
								modeSel[1] = 1;
							} else {
								modeSel[1] = 2;
							}
							nextScene = 12;
							startLoadingThread();
							break;
						}
					case 1:
						nextScene = 2;
						startLoadingThread();
						musicSetting = musicSel[0];
						break;
					case 2:
						// Marked first so that the hideNotify caused by the ScoreCanvas taking the
						// display does not suspend this scene.
						externalScreen = true;
						new ScoreCanvas(Display.getDisplay(GTSMIDlet.midlet), this).beginView(117);
						break;
					case 3:
						nextScene = 3;
						startLoadingThread();
						break;
					case 4:
						nextScene = 9;
						startLoadingThread();
						break;
					case 5:
						nextScene = 10;
						startLoadingThread();
						break;
					case 6:
						// Exit: music stops, the loop condition is cleared and painting stays
						// true, so run leaves its loop after this frame and calls destroyApp.
						stopMusic();
						running = false;
						painting = true;
						break;
					default:
						break;
				}
				break;
			case 2:
				// Settings: masks 64 and 16 move between the two options.
				if (pressedKeys == 64) {
					incCycle(musicSel);
				}
				if (pressedKeys == 16) {
					decCycle(musicSel);
				}
				if (pressedKeys == 8192) {
					nextScene = 1;
					startLoadingThread();
				}
				// Confirming applies the choice only when it differs from musicSetting, so
				// repeated confirms do not restart the track.
				if (pressedKeys != 32 && pressedKeys != 4096 || musicSel[0] == musicSetting) {
					break;
				}
				musicSetting = musicSel[0];
				// soundOn is set before playMusic because playMusic returns without playing while
				// soundOn is false.
				if (musicSetting == 0) {
					soundOn = true;
				} else {
					soundOn = false;
				}
				switch (musicSetting) {
					case 0:
						playMusic(0);
						break;
					case 1:
						stopMusic();
						break;
					default:
						break;
				}
				break;
			case 3:
				// Help menu: handleMenuKeys moves the cursor with masks 256 and 4 over four items,
				// the last of which returns to the title.
				handleMenuKeys(helpMenuSel);
				if (pressedKeys == 8192) {
					nextScene = 1;
					startLoadingThread();
				}
				if (pressedKeys != 32 && pressedKeys != 4096) {
					break;
				}
				switch (helpMenuSel[0]) {
					case 0:
						nextScene = 4;
						startLoadingThread();
						break;
					case 1:
						nextScene = 5;
						startLoadingThread();
						break;
					case 2:
						nextScene = 6;
						startLoadingThread();
						break;
					case 3:
						nextScene = 1;
						startLoadingThread();
						break;
					default:
						break;
				}
				break;
			case 4:
			case 5:
			case 6:
			case 7:
				// Help text pages: back returns to the help menu, masks 32 and 256 go to the next
				// page and mask 4 to the previous one.
				if (pressedKeys == 8192) {
					nextScene = 3;
					startLoadingThread();
				}
				// cursor stays within 1..pageCount; going past the last page undoes the step
				// instead of wrapping.
				if (pressedKeys == 32 || pressedKeys == 256) {
					cursor++;
					if (cursor > pageCount) {
						cursor--;
					}
				}
				if (pressedKeys == 4) {
					cursor--;
					if (cursor < 1) {
						cursor = 1;
					}
				}
				break;
			case 9:
			case 10:
				// Same paging as the help pages, but back goes straight to the title menu.
				if (pressedKeys == 8192) {
					nextScene = 1;
					startLoadingThread();
				}
				if (pressedKeys == 32 || pressedKeys == 256) {
					cursor++;
					if (cursor > pageCount) {
						cursor--;
					}
				}
				if (pressedKeys == 4) {
					cursor--;
					if (cursor < 1) {
						cursor = 1;
					}
				}
				break;
			case 12:
				// Mode select: navigation and confirm are accepted only when no confirm is
				// counting down.
				if (pressedKeys == 256 && menuCooldown == 0) {
					incCycle(modeSel);
				}
				if (pressedKeys == 4 && menuCooldown == 0) {
					decCycle(modeSel);
				}
				if (pressedKeys == 8192) {
					nextScene = 1;
					startLoadingThread();
				}
				// The confirming frame sets 10 and the decrement below makes it 9; it then counts
				// down 8, 7, ... 1, so the chosen mode starts about 0.9 s later while the chosen
				// name is shown.
				if (pressedKeys == 32 && menuCooldown == 0) {
					menuCooldown = 10;
				}
				if (menuCooldown > 0) {
					menuCooldown--;
				}
				// Acting at 1 rather than 0 lets the value 0 mean idle.
				if (menuCooldown == 1) {
					menuCooldown = 0;
					switch (modeSel[0]) {
						case 0:
							nextScene = 21;
							startLoadingThread();
							break;
						case 1:
							nextScene = 60;
							startLoadingThread();
							break;
						case 2:
							nextScene = 70;
							startLoadingThread();
							// Survival starts with bonusScore at 0; the loader for scene 70 does
							// not read it, so resetting it after starting the thread is in time.
							resetBonus();
							break;
						default:
							break;
					}
				}
				break;
			case 21:
				// Story character select; the confirm moves to the start/continue box without a
				// load because scene 31 uses the same images.
				handleCharacterSelect(pressedKeys);
				if (pressedKeys == 32) {
					sceneId = 31;
					// selectedIndex fixes the save slot and opponent row for the whole run.
					selectedIndex = characterSel[0];
				}
				if (pressedKeys == 8192) {
					nextScene = 12;
					startLoadingThread();
					selectedIndex = characterSel[0];
				}
				break;
			case 31:
				// Start/continue box: masks 256 and 4 move between the two items and back returns
				// to the grid.
				handleMenuKeys(startMenuSel);
				if (pressedKeys == 8192) {
					sceneId = 21;
				}
				if (pressedKeys != 32 && pressedKeys != 4096) {
					break;
				}
				// Drops the preview animation and the sprite cache before the fight assets are
				// loaded.
				SpriteSet.clearCache();
				animation = null;
				switch (startMenuSel[0]) {
					case 0:
						sceneId = 32;
						break;
					case 1:
						// Continue restores stage and score from the save slot; loadRecord returns
						// {0, 0} when the store is missing or short.
						stageIndex = loadRecord(selectedIndex)[0];
						Creature.score = loadRecord(selectedIndex)[1];
						sceneId = 32;
						break;
					default:
						break;
				}
				break;
			case 32:
				// Picks the opponent for this stage before loading; the loader for 32 also reads
				// stageIndex from the save slot again.
				nextScene = 33;
				opponentName = opponentOrder[selectedIndex][stageIndex];
				startLoadingThread();
				break;
			case 33:
				// A second load step: the loader for 34 builds the BattleView and lays out the
				// stage intro text.
				nextScene = 34;
				startLoadingThread();
				break;
			case 34:
				// Intro text: masks 32 and 256 page through it, and passing the last page starts
				// the match with a clean round tally.
				if (pressedKeys != 32 && pressedKeys != 256) {
					break;
				}
				cursor++;
				if (cursor > pageCount) {
					sceneId = 35;
					roundResults[0] = 0;
					roundResults[1] = 0;
					roundResults[2] = 0;
				}
				// Reports true once for each page that began after a "\p" in the text, page 1
				// excluded.
				if (isNewBreakStep(cursor)) {
					pageToggle = !pageToggle;
				}
				break;
			case 35:
				// Round countdown; countdownToScene locks keys while it runs.
				countdownToScene(36);
				break;
			case 36:
				// Pause is on mask 4096 or on '#' (mask 2048); the fight is still updated for this
				// frame.
				if (pressedKeys == 4096 || pressedKeys == 2048) {
					sceneId = 81;
					pauseMenuSel[0] = 0;
				}
				if (battle != null) {
					battle.update(pressedKeys, lastKeyState);
					// Mask 1 is the '0' key; the special-move prompt opens only when the meter is
					// full.
					if (pressedKeys == 1) {
						startComboInput(37);
					}
				}
				// Runs after the update so a knockout or time-out in this frame is counted at
				// once.
				checkRoundEnd(38);
				break;
			case 37:
				updateComboInput(36);
				break;
			case 38:
				if (pressedKeys != 0) {
					// Match result: any key continues once the round result is shown.
					switch (battleResult) {
						case 1:
							// Best of three: fewer than two player wins means another round with
							// the same fighters.
							if (roundResults[0] < 2) {
								sceneId = 35;
								setKeyLock(16L);
								battle.resetRound(this);
								break;
							}
							// All opponentOrder rows have six entries, so stages 0 to 4 lead to
							// the bonus screen and stage 5 ends the story.
							if (stageIndex + 1 < opponentOrder[characterSel[0]].length) {
								setKeyLock(6L);
								roundNo = 1;
								nextScene = 41;
								// Saves the next stage with the unlocked flag 0 before the bonus
								// screen.
								saveRecord(selectedIndex, (byte) (stageIndex + 1), Creature.score, (byte) 0);
								startLoadingThread();
								battle = null;
								// battle is set to null before System.gc so the old fight's
								// objects can be collected before the next stage's loading.
								System.gc();
								break;
							}
							// Story finished: the slot is saved with the unlocked flag 1, which
							// hasSave later reads to open survival for this fighter.
							saveRecord(selectedIndex, (byte) (stageIndex + 1), Creature.score, (byte) 1);
							nextScene = 39;
							SpriteSet.clearCache();
							battle = null;
							startLoadingThread();
							break;
						case 2:
							if (roundResults[1] < 2) {
								sceneId = 35;
								setKeyLock(16L);
								battle.resetRound(this);
								break;
							}
							nextScene = 39;
							SpriteSet.clearCache();
							battle = null;
							startLoadingThread();
							break;
						case 3:
							// A drawn round replays while the opponent has fewer than two wins.
							if (roundResults[1] < 2) {
								sceneId = 35;
								battle.resetRound(this);
								// After the reset both fighters start the replay at half health;
								// for example 100 becomes 50.
								battle.leftFighter.health = (short) (battle.leftFighter.health >> 1);
								battle.rightFighter.health = (short) (battle.rightFighter.health >> 1);
								break;
							}
							nextScene = 39;
							// A draw that ends the match is reported as a loss on the mission-end
							// screen.
							battleResult = 2;
							SpriteSet.clearCache();
							battle = null;
							startLoadingThread();
							break;
						default:
							break;
					}
				}
				break;
			case 39:
				// Set one frame after the upload screen was opened: it returns to the title and
				// restarts music.
				if (resumeRequested) {
					nextScene = 1;
					startLoadingThread();
					playMusic(0);
					resumeRequested = false;
				}
				// Any key opens the score upload for Creature.score and zeroes the score;
				// reloading 39 with resumeRequested set leads to the title on the frame after the
				// loader finishes.
				if (pressedKeys != 0) {
					externalScreen = true;
					nextScene = 39;
					new ScoreCanvas(Display.getDisplay(GTSMIDlet.midlet), this).beginUpload(117, Creature.score);
					Creature.score = 0;
					SpriteSet.clearCache();
					battle = null;
					System.gc();
					startLoadingThread();
					resumeRequested = true;
				}
				break;
			case 41:
				// Bonus screen after a stage win: any key pages forward; past the last page the
				// bonus is added and the next stage begins.
				if (pressedKeys != 0) {
					cursor++;
					if (cursor > pageCount) {
						// Adds 1000 per BattleView.roundCount; for example 3 gives 3000. The count
						// is then reset for the next stage.
						Creature.score += BattleView.roundCount * 1000;
						BattleView.roundCount = 0;
						nextScene = 32;
						startLoadingThread();
					}
				}
				break;
			case 45:
				// Two-pick mode: the first confirm fixes the player's fighter, and back returns to
				// mode select without a load.
				handleCharacterSelect(pressedKeys);
				if (pressedKeys == 32) {
					sceneId = 46;
					fruitPair[0] = fighterNames[characterSel[0]];
					firstPick = characterSel[0];
				}
				if (pressedKeys == 8192) {
					sceneId = 12;
				}
				break;
			case 46:
				handleCharacterSelect(pressedKeys);
				if (pressedKeys == 32) {
					nextScene = 47;
					fruitPair[1] = fighterNames[characterSel[0]];
					startLoadingThread();
				}
				if (pressedKeys == 8192) {
					sceneId = 45;
				}
				break;
			case 47:
				// Versus countdown; unlike countdownToScene it does not lock keys.
				roundDelay--;
				if (roundDelay == 0) {
					roundNo++;
					sceneId = 48;
					roundDelay = 14;
				}
				break;
			case 48:
				// In this fight only mask 4096 pauses; '#' does not.
				if (pressedKeys == 4096) {
					sceneId = 82;
					pauseMenuSel[0] = 0;
				}
				if (battle != null) {
					battle.update(pressedKeys, lastKeyState);
					if (pressedKeys == 1) {
						startComboInput(49);
					}
				}
				checkRoundEnd(50);
				break;
			case 49:
				updateComboInput(48);
				break;
			case 50:
				// Here the result is left only with mask 32, and the keys are locked for 16 frames
				// first.
				if (pressedKeys == 32) {
					setKeyLock(16L);
					switch (battleResult) {
						case 1:
							if (roundResults[0] < 2) {
								sceneId = 47;
								setKeyLock(16L);
								battle.resetRound(this);
								break;
							}
							nextScene = 39;
							SpriteSet.clearCache();
							battle = null;
							startLoadingThread();
							break;
						case 2:
							if (roundResults[1] < 2) {
								sceneId = 47;
								setKeyLock(16L);
								battle.resetRound(this);
								break;
							}
							nextScene = 39;
							SpriteSet.clearCache();
							battle = null;
							startLoadingThread();
							break;
						case 3:
							if (roundResults[1] < 2) {
								sceneId = 47;
								battle.resetRound(this);
								battle.leftFighter.health = (short) (battle.leftFighter.health >> 1);
								battle.rightFighter.health = (short) (battle.rightFighter.health >> 1);
								break;
							}
							nextScene = 39;
							battleResult = 2;
							SpriteSet.clearCache();
							battle = null;
							startLoadingThread();
							break;
						default:
							break;
					}
				}
				break;
			case 60:
				// Practice: confirming the player's fighter moves the cursor to another fighter
				// and loads its preview for the opponent pick.
				handleCharacterSelect(pressedKeys);
				if (pressedKeys == 32) {
					selectedIndex = characterSel[0];
					sceneId = 61;
					fruitPair[0] = fighterNames[characterSel[0]];
					firstPick = characterSel[0];
					// The cursor moves to (firstPick + 1) % characterSel[1]; with characterSel[1]
					// = 5, pick 3 gives 4, pick 4 gives 0 and pick 5 gives 1.
					characterSel[0] = (byte) ((firstPick + 1) % characterSel[1]);
					SpriteSet.clearCache();
					animation = null;
					animation = new SpriteSet();
					animation.load(fighterNames[characterSel[0]]);
				}
				if (pressedKeys == 8192) {
					nextScene = 12;
					startLoadingThread();
				}
				break;
			case 61:
				handleCharacterSelect(pressedKeys);
				if (pressedKeys == 32) {
					nextScene = 62;
					fruitPair[1] = fighterNames[characterSel[0]];
					startLoadingThread();
				}
				if (pressedKeys == 8192) {
					sceneId = 60;
				}
				break;
			case 62:
				roundDelay--;
				if (roundDelay == 0) {
					roundNo++;
					sceneId = 63;
					roundDelay = 14;
				}
				break;
			case 63:
				if (pressedKeys == 4096 || pressedKeys == 2048) {
					sceneId = 83;
					pauseMenuSel[0] = 0;
				}
				if (battle != null) {
					battle.update(pressedKeys, lastKeyState);
					// When the player's fighter is in mode 3, the opponent's pendingAction flag is
					// raised.
					if (battle.leftFighter.mode == 3) {
						battle.rightFighter.pendingAction = true;
					}
					// Both health bars are refilled every frame and checkRoundEnd is not called,
					// so a practice fight ends only through the pause menu.
					battle.leftFighter.health = battle.leftFighter.maxHealth;
					battle.rightFighter.health = battle.rightFighter.maxHealth;
					if (pressedKeys == 1) {
						startComboInput(64);
					}
				}
				break;
			case 64:
				updateComboInput(63);
				break;
			case 70:
				handleCharacterSelect(pressedKeys);
				// Survival: a fighter can be chosen only when hasSave reports its slot as
				// unlocked; otherwise a notice is shown for 20 frames.
				if (pressedKeys == 32) {
					selectedIndex = characterSel[0];
					if (!hasSave(selectedIndex)) {
						sceneId = 71;
						notSelectableTimer = 20;
					} else {
						nextScene = 72;
						fruitPair[0] = fighterNames[characterSel[0]];
						SpriteSet.clearCache();
						animation = null;
						startLoadingThread();
					}
				}
				if (pressedKeys == 8192) {
					nextScene = 12;
					startLoadingThread();
				}
				break;
			case 71:
				// After 20 frames, about 2 s, the notice closes and the grid returns.
				notSelectableTimer--;
				if (notSelectableTimer == 0) {
					sceneId = 70;
				}
				break;
			case 72:
				countdownToScene(73);
				break;
			case 73:
				if (pressedKeys == 4096 || pressedKeys == 2048) {
					sceneId = 84;
					pauseMenuSel[0] = 0;
				}
				if (battle != null) {
					battle.update(pressedKeys, lastKeyState);
					if (pressedKeys == 1) {
						startComboInput(74);
					}
				}
				checkRoundEnd(75);
				break;
			case 74:
				updateComboInput(73);
				break;
			case 75:
				// Survival has no best-of-three: each fight is one round, a win loads the next
				// fight and anything else ends the run.
				switch (battleResult) {
					case 1:
						// The time left becomes extra health: getMinimumSeconds gives at least 5,
						// so 23,400 ms adds 23 and 3,000 ms adds 5. The loader clamps the sum to
						// maxHealth.
						carriedHp = (short) (battle.leftFighter.health + getMinimumSeconds(BattleView.timeLeft));
						carriedPower = battle.leftFighter.meter;
						// toFrames divides by 5, so 23,400 ms left adds 4,680 to the survival
						// score.
						bonusScore += toFrames(BattleView.timeLeft);
						SpriteSet.clearCache();
						battle = null;
						System.gc();
						nextScene = 76;
						startLoadingThread();
						break;
					case 2:
					case 3:
						// Loss or draw: roundResults is forced to one win against two so the
						// result screen reads as a lost match, and keys are locked for 10 frames.
						sceneId = 77;
						setKeyLock(10L);
						roundResults[0] = 1;
						roundResults[1] = 2;
						break;
					default:
						break;
				}
				break;
			case 76:
				// Scene 76 is a one-frame hop after its loader, then the countdown of scene 72
				// runs.
				sceneId = 72;
				break;
			case 77:
				// End of survival: same upload path as the mission-end screen.
				if (pressedKeys != 0) {
					externalScreen = true;
					nextScene = 39;
					new ScoreCanvas(Display.getDisplay(GTSMIDlet.midlet), this).beginUpload(117, Creature.score);
					Creature.score = 0;
					SpriteSet.clearCache();
					battle = null;
					System.gc();
					startLoadingThread();
					resumeRequested = true;
				}
				break;
			case 81:
			case 82:
			case 83:
			case 84:
				// pause menu
				if (pressedKeys == 8192) {
					// Back returns to the fight that was paused, found from pauseReturnScenes.
					sceneId = pauseReturnScenes[sceneId - 81];
				}
				if (pressedKeys == 256) {
					incCycle(pauseMenuSel);
				}
				if (pressedKeys == 4) {
					decCycle(pauseMenuSel);
				}
				if (pressedKeys != 32 && pressedKeys != 4096) {
					break;
				}
				// Items: 0 resume, 1 move list, 2 main menu, 3 sound on/off.
				switch (pauseMenuSel[0]) {
					case 0:
						sceneId = pauseReturnScenes[sceneId - 81];
						break;
					case 1:
						// Pause scenes 81..84 map to move-list scenes 86..89, and back there
						// subtracts 5 again.
						sceneId += 5;
						break;
					case 2:
						nextScene = 1;
						startLoadingThread();
						SpriteSet.clearCache();
						battle = null;
						playMusic(0);
						break;
					case 3:
						// Toggling also sets musicSetting and the settings cursor to match, so the
						// settings screen shows the current state.
						soundOn = !soundOn;
						if (soundOn) {
							musicSetting = 0;
							musicSel[0] = 0;
							playMusic(0);
							break;
						}
						musicSetting = 1;
						musicSel[0] = 1;
						stopMusic();
						break;
					default:
						break;
				}
				break;
			case 86:
			case 87:
			case 88:
			case 89:
				// The move list is drawn here after paintScene, which draws nothing for scenes 86
				// to 89, so it covers the whole game area.
				g.setClip(0, 0, 128, 149);
				g.setColor(palette[0]);
				g.fillRect(0, 0, 128, 149);
				g.setColor(palette[1]);
				g.fillRect(5, 5, 118, 139);
				// Shows moves from page*5 up to 5 + page*3; page 0 gives moves 1 to 5.
				drawMoveList(g, moveListPage[0] * 5, 5 + moveListPage[0] * 3);
				drawHint(g, backText, 8, 149 - lineHeight - 6 - 8, hintColors[0], hintColors[2], hintColors[0]);
				if (pressedKeys == 8192) {
					sceneId -= 5;
				}
				break;
			default:
				break;
		}
		// scenes above 150 are paused after the canvas was hidden
		if (sceneId > 150) {
			g.setClip(0, 0, 128, 149);
			g.setColor(9751502);
			g.fillRect((128 - font.stringWidth("\u63095\u952e\u7ee7\u7eed")) / 2 - 5, (149 - font.getHeight()) / 2 - 1,
					font.stringWidth("\u63095\u952e\u7ee7\u7eed") + 10, font.getHeight() * 3 / 2 + 2);
			g.setColor(0);
			g.fillRect((128 - font.stringWidth("\u63095\u952e\u7ee7\u7eed")) / 2 - 4, (149 - font.getHeight()) / 2,
					font.stringWidth("\u63095\u952e\u7ee7\u7eed") + 8, font.getHeight() * 3 / 2);
			g.setColor(16776960);
			g.drawString("\u63095\u952e\u7ee7\u7eed", 64, 74, anchorFlags);
			// Only mask 32 resumes; removing the 250 offset returns to the scene that was
			// interrupted, which for fights is the pause menu set by hideNotify.
			if (pressedKeys == 32) {
				externalScreen = false;
				sceneId -= 250;
				// The logo scene keeps music off, so music is restarted only for other scenes.
				if (sceneId != -1 && sceneId != 249) {
					playMusic(0);
				}
			}
		}
		// Draws a border along x = 128 and y = 160 with the clip widened to 176 x 208, outside the
		// 128 x 149 game area.
		g.setColor(0);
		g.setClip(0, 0, 176, 208);
		g.drawLine(0, 160, 176, 160);
		g.drawLine(128, 0, 128, 208);
		g.setColor(16711680);
		// A release that paint had not seen clears keyState now, after this frame counted the
		// press once.
		if (releasedKeys != 0) {
			keyState = 0;
		}
		releasedKeys = 0;
		// Drawing helpers must not use this Graphics after paint returns.
		currentGraphics = null;
		painting = false;
	}

	/**
	 * Index into onOffLabels: 0 when sound is on, 1 when it is off.
	 */
	private static int soundIndex() {
		if (soundOn) {
			return 0;
		}
		return 1;
	}

	/**
	 * Drawing only: draws the given scene without changing scene state, apart from the animation
	 * counters it advances. The suspended overlay and the move list are drawn by paint instead.
	 */
	private void paintScene(Graphics graphics, int scene) {
		switch (scene) {
			case -10:
				fillClipRect(graphics, 0, 0, 128, 149, 0);
				graphics.setClip(0, 0, 128, 149);
				// Advances the highlighted dot once per frame, giving one turn of the ring every
				// eight frames.
				blinkFrame = ++blinkFrame % 8;
				graphics.setColor(7058755);
				graphics.drawString(loadingText, 64, 149 - lineHeight >> 1, anchorFlags);
				// All eight dots are drawn first, then the current one is painted again in red on
				// top.
				for (int i = 0; i < loadingDotOffsets[0].length; i++) {
					graphics.fillArc(118 + loadingDotOffsets[0][i], 139 + loadingDotOffsets[1][i], 3, 3, 0, 360);
				}
				graphics.setColor(16711680);
				graphics.fillArc(118 + loadingDotOffsets[0][blinkFrame], 139 + loadingDotOffsets[1][blinkFrame], 3, 3, 0, 360);
				return;
			case -1:
				// stopMusic runs every logo frame, so nothing plays until the title loader starts
				// track 0.
				stopMusic();
				fillScreen(graphics, 16777215);
				// Logo phases by logoTimer: 0 to -14 the first logo centred, -15 to -30 the second
				// and third logos, and below -31 the third image from sprites[0].
				if (logoTimer > -15) {
					drawSprite(logoImages[0], 0, 0, logoImages[0].getWidth(), logoImages[0].getHeight(), 128 - logoImages[0].getWidth() >> 1,
							149 - logoImages[0].getHeight() >> 1, 0);
				}
				if (logoTimer >= -30 && logoTimer <= -15) {
					currentGraphics.drawImage(logoImages[1], 10, 10, 0);
					currentGraphics.drawImage(logoImages[2], 128 - logoImages[2].getWidth() >> 1, 149 - logoImages[2].getHeight() >> 1, 0);
				}
				if (logoTimer < -31) {
					drawSprite(sprites[0], 0, 0, sprites[0].getWidth(), sprites[0].getHeight(), 128 - sprites[0].getWidth() >> 1,
							149 - sprites[0].getHeight() >> 1, 0);
					return;
				}
				break;
			case 0:
				drawSprite(sprites[1], 0, 0, sprites[1].getWidth(), sprites[1].getHeight(), 128 - sprites[1].getWidth() >> 1,
						149 - sprites[1].getHeight() >> 1, 0);
				drawSpriteRow(sprites[2], titleLetterRegions);
				graphics.setColor(16711680);
				graphics.setClip(0, 0, 128, 149);
				// Text shows when the counter is 5 to 9, so it blinks half a second on and half
				// off at 100 ms per frame.
				blinkCounter = (byte) (++blinkCounter % 10);
				if (blinkCounter > 4) {
					graphics.drawString(pressAnyKeyStart, 64, 125, anchorFlags);
					return;
				}
				break;
			case 1:
				drawSprite(sprites[1], 0, 0, sprites[1].getWidth(), sprites[1].getHeight(), 128 - sprites[1].getWidth() >> 1,
						149 - sprites[1].getHeight() >> 1, 0);
				drawSpriteRow(sprites[2], titleLetterRegions);
				graphics.setClip(0, 0, 128, 149);
				graphics.setColor(7549093);
				// Only the highlighted item's label is shown, centred at the bottom.
				graphics.drawString(titleMenuItems[titleMenuSel[0]], 64, 125, anchorFlags);
				return;
			case 2:
				drawTiledBackground(graphics, sprites[9]);
				drawFramedImage(graphics, sprites[6], frameRegions, 32, 37, 64, 74);
				graphics.setClip(0, 0, 128, 149);
				graphics.setColor(16776960);
				graphics.drawString(musicLabel, 64, 60, anchorFlags);
				graphics.drawString(onOffLabels[0], 64 - charWidth, 80, anchorFlags);
				graphics.drawString(onOffLabels[1], 64 + charWidth, 80, anchorFlags);
				graphics.drawString("\u63095\u952e\u5f00\u5173",
						(128 - font.stringWidth("\u63095\u952e\u5f00\u5173")) / 2 + 5, 149 - lineHeight, 20);
				drawBackHint(graphics, backText, 7549093, 16776960);
				// The selector piece moves right by two character widths for the second option.
				drawSprite(sprites[6], frameRegions[5][0], frameRegions[5][1], frameRegions[5][2], frameRegions[5][3],
						64 - charWidth * 2 - frameRegions[5][1] + musicSel[0] * charWidth * 2, 84, 0);
				return;
			case 3:
				drawFramedImage(graphics, sprites[6], frameRegions, 5, 5, 118, 139);
				graphics.setColor(16776960);
				for (int i = 0; i < helpMenuItems.length; i++) {
					graphics.drawString(helpMenuItems[i], 64, 20 + (lineHeight + 3) * i, anchorFlags);
				}
				// Marker row follows the cursor, one line height plus 3 px per item.
				drawSprite(sprites[6], frameRegions[5][0], frameRegions[5][1], frameRegions[5][2], frameRegions[5][3], 25,
						23 + (lineHeight + 3) * helpMenuSel[0], 0);
				return;
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				fillScreen(graphics, 7549093);
				drawFramedImage(graphics, sprites[6], frameRegions, 5, 5, 118, 139);
				graphics.setColor(16776960);
				// Draws the current page of the loaded text inside the frame.
				drawWrappedText(graphics, cursor, 15, 10);
				drawHint(graphics, helpMenuItems[helpMenuItems.length - 1], 5, 149 - lineHeight - 6, hintColors[0], hintColors[2], hintColors[0]);
				return;
			case 12:
				{
					drawTiledBackground(graphics, sprites[9]);
					// The box is four characters wide; with three modes it is three rows tall, and
					// with two modes the extra term makes it taller.
					int boxWidth = charWidth * 4;
					int boxHeight;
					if (modeSel[1] == 2) {
						boxHeight = (lineHeight + 2) * (modeSel[1] + 1);
					} else {
						boxHeight = (lineHeight + 2) * (modeSel[1] + 2) + 2;
					}
					drawFramedImage(graphics, sprites[6], frameRegions, 64 - boxWidth / 2, 40, boxWidth, boxHeight);
					graphics.setClip(0, 0, 128, 149);
					graphics.setColor(16733440);
					// Highlight row spacing is 65 / (count); with three modes that is 21 px, so
					// row 1 sits at y 61.
					graphics.fillRect(64 - boxWidth / 2, 40 + modeSel[0] * (65 / (modeSel[1] + 1)), charWidth * 4, lineHeight + 3);
					graphics.setClip(0, 0, 128, 149);
					graphics.setColor(16776960);
					for (int i = 0; i <= modeSel[1]; i++) {
						graphics.drawString(modeNames[i], 64, 40 + i * (65 / (modeSel[1] + 1)), anchorFlags);
					}
					// While a confirm counts down, the chosen mode name is drawn in a box across
					// the middle.
					if (menuCooldown > 0) {
						drawFramedImage(graphics, sprites[6], frameRegions, 21, 74 - lineHeight / 2, 85, lineHeight);
						graphics.setClip(0, 0, 128, 149);
						graphics.setColor(16776960);
						graphics.drawString(modeNames[modeSel[0]], 64, 149 - lineHeight >> 1, anchorFlags);
					}
					drawHint(graphics, helpMenuItems[helpMenuItems.length - 1], 3, 149 - lineHeight - 3, hintColors[0], hintColors[2], hintColors[0]);
					return;
				}
			case 21:
				drawCharacterSelect(graphics);
				return;
			case 31:
				{
					drawCharacterSelect(graphics);
					// Box for the two start/continue items, centred horizontally.
					int boxWidth = charWidth * 4;
					drawFramedImage(graphics, sprites[6], frameRegions, (128 - boxWidth) / 2, 74, boxWidth, (lineHeight + 4) * 2);
					graphics.setColor(16776960);
					for (int i = 0; i < startMenuSel.length; i++) {
						graphics.drawString(startMenuItems[i], 64, 76 + i * (lineHeight + 2), anchorFlags);
					}
					drawSprite(sprites[6], frameRegions[5][0], frameRegions[5][1], frameRegions[5][2], frameRegions[5][3],
							64 - charWidth * 3 / 2, 74 + startMenuSel[0] * lineHeight + lineHeight / 2, 0);
					return;
				}
			case 32:
				return;
			case 33:
				return;
			case 34:
				if (battle != null) {
					battle.drawStaticFrame(graphics, false);
				}
				// Text box 88 px wide by 40 tall at (22, 51); the intro text is laid out 85 px
				// wide to fit inside it.
				drawBox(graphics, 22, 51, score, 40);
				drawWrappedText(graphics, cursor, 24, 53);
				graphics.setClip(0, 0, 128, 149);
				graphics.setColor(16777215);
				return;
			case 35:
				if (battle != null) {
					battle.drawStaticFrame(graphics, false);
				}
				graphics.setColor(16776960);
				graphics.setClip(0, 0, 128, 128);
				// Shows roundNo before the countdown increments it.
				graphics.drawString(roundPrefix + roundNo + roundSuffix, 64, 74, anchorFlags);
				return;
			case 36:
				battle.drawStaticFrame(graphics, true);
				return;
			case 37:
				battle.drawStaticFrame(graphics, false);
				drawComboInput(graphics, 5, 74);
				return;
			case 38:
				battle.drawStaticFrame(graphics, false);
				if (battleResult == 1) {
					battle.paintStage(graphics, true);
				} else {
					battle.paintStage(graphics, false);
				}
				graphics.setColor(16776960);
				graphics.setClip(0, 0, 128, 128);
				// The result word comes from the words sheet by battleResult.
				drawResultWord();
				graphics.drawString(pressAnyKeyContinue, 64, 84, anchorFlags);
				return;
			case 39:
				// While resumeRequested is set the scene draws nothing and the title load takes
				// over.
				if (!resumeRequested) {
					graphics.setClip(0, 0, 128, 149);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 128, 149);
					graphics.setColor(16776960);
					graphics.drawString(missionEndText, 64, 74, anchorFlags);
					return;
				}
				break;
			case 41:
				// The bonus screen is drawn only after its winner image has loaded.
				if (sprites[7] != null) {
					drawTiledBackground(graphics, sprites[9]);
					drawSprite(sprites[7], 0, 0, sprites[7].getWidth(), sprites[7].getHeight(), 0, 20, 0);
					graphics.setColor(22015);
					graphics.setClip(0, 0, 128, 149);
					graphics.drawString(guardBreakPrefix + BattleView.roundCount + timesSuffix, bonusTextX, 100,
							0);
					drawWrappedText(graphics, cursor, 90, 30);
					return;
				}
				break;
			case 45:
			case 60:
			case 70:
				drawCharacterSelect(graphics);
				return;
			case 46:
			case 61:
				drawCharacterSelect(graphics);
				// Keeps the first pick's portrait highlighted while the second fighter is chosen.
				drawSprite(sharedImages[1], portraitRegions[firstPick][0], portraitRegions[firstPick][1], portraitRegions[firstPick][2],
						portraitRegions[firstPick][3], portraitPositions[firstPick][0], portraitPositions[firstPick][1], 0);
				graphics.setColor(0);
				graphics.setClip(0, 0, 128, 149);
				graphics.drawString(chooseOpponentText, 0, 0, 0);
				return;
			case 47:
				if (battle != null) {
					battle.drawStaticFrame(graphics, false);
				}
				graphics.setColor(16776960);
				graphics.setClip(0, 0, 128, 128);
				graphics.drawString(roundPrefix + roundNo + roundSuffix, 64, 74, anchorFlags);
				return;
			case 48:
				battle.drawStaticFrame(graphics, true);
				return;
			case 49:
				battle.drawStaticFrame(graphics, false);
				drawComboInput(graphics, 5, 74);
				return;
			case 50:
				battle.drawStaticFrame(graphics, false);
				return;
			case 51:
				battle.drawStaticFrame(graphics, false);
				return;
			case 62:
				if (battle != null) {
					battle.drawStaticFrame(graphics, false);
				}
				graphics.setColor(16776960);
				graphics.setClip(0, 0, 128, 128);
				graphics.drawString(practiceRoundText, 64, 74, anchorFlags);
				return;
			case 63:
				battle.drawStaticFrame(graphics, true);
				return;
			case 64:
				battle.drawStaticFrame(graphics, false);
				drawComboInput(graphics, 5, 74);
				return;
			case 71:
				drawCharacterSelect(graphics);
				drawHint(graphics, notSelectableText, 32, 74, hintColors[0], hintColors[2], hintColors[0]);
				return;
			case 72:
				if (battle != null) {
					battle.drawStaticFrame(graphics, false);
				}
				graphics.setColor(16776960);
				graphics.setClip(0, 0, 128, 128);
				graphics.drawString(roundPrefix + roundNo + roundSuffix, 64, 74, anchorFlags);
				return;
			case 73:
				battle.drawStaticFrame(graphics, true);
				return;
			case 74:
				battle.drawStaticFrame(graphics, false);
				drawComboInput(graphics, 5, 74);
				return;
			case 77:
				battle.drawStaticFrame(graphics, false);
				battle.paintStage(graphics, false);
				graphics.setColor(16776960);
				graphics.setClip(0, 0, 128, 128);
				drawResultWord();
				graphics.drawString(pressAnyKeyContinue, 64, 84, anchorFlags);
				return;
			case 81:
			case 82:
			case 83:
			case 84:
				battle.drawStaticFrame(graphics, false);
				// Pause box five characters wide and four rows tall, centred over the frozen
				// fight.
				drawMenuBox(graphics, (128 - charWidth * 5) / 2, 5, charWidth * 5, (lineHeight + 5) * 4);
				return;
			case 300:
				if (battle != null) {
					battle.drawStaticFrame(graphics, false);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Switches to the loading screen at once and loads the assets for nextScene on a new thread;
	 * the thread ends by copying nextScene into sceneId, which is what leaves the loading screen.
	 */
	private void startLoadingThread() {
		sceneId = -10;
		new Thread() {
			{
				// Runs on the calling thread while the thread object is built, so the dot
				// animation restarts from the top before the worker starts.
				GameCanvas.blinkFrame = 0;
			}

			public final void run() {
				GameCanvas.sceneId = -10;
				// sprites and sharedImages both have twenty slots, so one loop frees both; images
				// in other fields such as logoImages and hitImage are kept.
				for (int i = 0; i < sprites.length; i++) {
					sprites[i] = null;
					GameCanvas.sharedImages[i] = null;
				}
				System.gc();
				switch (GameCanvas.nextScene) {
					case -1:
						sprites[0] = GameCanvas.loadImage("logo3");
						logoImages[0] = GameCanvas.loadImage("logo1");
						logoImages[1] = GameCanvas.loadImage("logo2");
						logoImages[2] = GameCanvas.loadImage("logoSY");
						break;
					case 0:
						// Music starts before the title images are loaded.
						playMusic(0);
						// The chain-hit images are loaded once and are not freed by later loads.
						if (GameCanvas.hitImage == null) {
							GameCanvas.hitImage = GameCanvas.loadImage("Chain_Hit");
							GameCanvas.hitNumImage = GameCanvas.loadImage("Chain_Hit_Num");
						}
						sprites[1] = GameCanvas.loadImage("title");
						sprites[2] = GameCanvas.loadImage("B");
						sprites[8] = GameCanvas.loadImage("PAK");
						break;
					case 1:
						sprites[1] = GameCanvas.loadImage("title");
						sprites[2] = GameCanvas.loadImage("B");
						titleMenuSel[0] = 0;
						Creature.score = 0;
						GameCanvas.stageIndex = 0;
						break;
					case 2:
						sprites[6] = GameCanvas.loadImage("k");
						sprites[9] = GameCanvas.loadImage("ch");
						break;
					case 3:
						sprites[6] = GameCanvas.loadImage("k");
						sprites[9] = GameCanvas.loadImage("ch");
						helpMenuSel[0] = 0;
						break;
					case 4:
						sprites[6] = GameCanvas.loadImage("k");
						sprites[9] = GameCanvas.loadImage("ch");
						// Text scenes clear the old layout, go back to page 1, read their section
						// of /word.txt and lay it out 108 px wide and 119 px tall.
						resetTextLayout();
						cursor = 1;
						loadTextResource("/word.txt", 6, null);
						layoutText(font, 1, 108, 119);
						break;
					case 5:
						sprites[6] = GameCanvas.loadImage("k");
						sprites[9] = GameCanvas.loadImage("ch");
						resetTextLayout();
						cursor = 1;
						loadTextResource("/word.txt", 8, null);
						layoutText(font, 1, 108, 119);
						break;
					case 6:
						sprites[6] = GameCanvas.loadImage("k");
						sprites[9] = GameCanvas.loadImage("ch");
						resetTextLayout();
						cursor = 1;
						loadTextResource("/word.txt", 7, null);
						layoutText(font, 1, 108, 119);
						break;
					case 7:
						sprites[6] = GameCanvas.loadImage("k");
						sprites[9] = GameCanvas.loadImage("ch");
						resetTextLayout();
						cursor = 1;
						loadTextResource("/word.txt", 0, null);
						layoutText(font, 1, 108, 119);
						break;
					case 9:
						sprites[6] = GameCanvas.loadImage("k");
						sprites[9] = GameCanvas.loadImage("ch");
						resetTextLayout();
						cursor = 1;
						loadTextResource("/word.txt", 1, null);
						layoutText(font, 1, 108, 119);
						break;
					case 10:
						sprites[6] = GameCanvas.loadImage("k");
						sprites[9] = GameCanvas.loadImage("ch");
						resetTextLayout();
						cursor = 1;
						loadTextResource("/word.txt", 2, null);
						// Scene 10 lays out with align 3, so every line is centred.
						layoutText(font, 3, 108, 119);
						break;
					case 12:
						sprites[6] = GameCanvas.loadImage("k");
						sprites[9] = GameCanvas.loadImage("ch");
						modeSel[0] = 0;
						menuCooldown = 0;
						roundNo = 1;
						break;
					case 21:
					case 45:
					case 60:
					case 70:
						GameCanvas.sharedImages[1] = GameCanvas.loadImage("tx");
						sprites[5] = GameCanvas.loadImage("tx_an");
						sprites[6] = GameCanvas.loadImage("k");
						sprites[9] = GameCanvas.loadImage("ch");
						// The preview animation of the highlighted fighter is rebuilt for the
						// select screen.
						if (animation != null) {
							SpriteSet.clearCache();
						}
						animation = null;
						animation = new SpriteSet();
						animation.load(GameCanvas.fighterNames[characterSel[0]]);
						break;
					case 32:
						// The stage comes from the save slot, giving {0, 0} when none is stored.
						GameCanvas.stageIndex = GameCanvas.loadRecord(GameCanvas.selectedIndex)[0];
						SpriteSet.clearCache();
						roundNo = 1;
						break;
					case 34:
						loadBattleAssets();
						GameCanvas.sharedImages[1] = GameCanvas.loadImage("tx");
						GameCanvas.sharedImages[2] = GameCanvas.loadImage("jm");
						// Keeps the running score around BattleView construction; a later stage
						// takes the saved score, unless the last round was won.
						savedScore = Creature.score;
						battle = new BattleView(GameCanvas.fighterNames[characterSel[0]], GameCanvas.this);
						if (GameCanvas.stageIndex > 0) {
							Creature.score = GameCanvas.loadRecord(GameCanvas.selectedIndex)[1];
						}
						if (battleResult == 1) {
							Creature.score = savedScore;
						}
						resetTextLayout();
						cursor = 1;
						// Intro section 5 with tag suffix selectedIndex followed by stage + 1;
						// fighter 2 at stage 0 gives the tag D21.
						loadTextResource("/word.txt", 5, String.valueOf(GameCanvas.selectedIndex) + (GameCanvas.stageIndex + 1));
						layoutText(font, 1, score - 3, 40);
						break;
					case 39:
						switch (battleResult) {
							case 1:
								// Case 39 sets sceneId itself because returning here skips the
								// assignment at the end of run.
								sprites[7] = GameCanvas.loadImage(GameCanvas.fighterNames[characterSel[0]] + "_win");
								GameCanvas.sceneId = GameCanvas.nextScene;
								return;
							default:
								GameCanvas.sceneId = GameCanvas.nextScene;
								return;
						}
					case 41:
						sprites[9] = GameCanvas.loadImage("ch");
						sprites[7] = GameCanvas.loadImage(GameCanvas.fighterNames[characterSel[0]] + "_win");
						resetTextLayout();
						cursor = 1;
						// The bonus text uses suffix 9 after the fighter index, for example tag
						// D29 for fighter 2.
						loadTextResource("/word.txt", 5, String.valueOf(GameCanvas.selectedIndex) + 9);
						layoutText(font, 1, 35, 149);
						break;
					case 47:
						loadBattleAssets();
						GameCanvas.sharedImages[1] = GameCanvas.loadImage("tx");
						GameCanvas.sharedImages[2] = GameCanvas.loadImage("jm");
						battle = new BattleView(fruitPair[0], fruitPair[1], GameCanvas.this);
						GameCanvas.roundResults[0] = 0;
						GameCanvas.roundResults[1] = 0;
						GameCanvas.roundResults[2] = 0;
						break;
					case 62:
						loadBattleAssets();
						GameCanvas.sharedImages[1] = GameCanvas.loadImage("tx");
						GameCanvas.sharedImages[2] = GameCanvas.loadImage("jm");
						battle = new BattleView(fruitPair[0], fruitPair[1], GameCanvas.this);
						GameCanvas.roundResults[0] = 0;
						GameCanvas.roundResults[1] = 0;
						GameCanvas.roundResults[2] = 0;
						break;
					case 72:
						loadBattleAssets();
						GameCanvas.sharedImages[1] = GameCanvas.loadImage("tx");
						GameCanvas.sharedImages[2] = GameCanvas.loadImage("jm");
						// Survival opponent is random among the six names and may be the player's
						// own fighter.
						battle = new BattleView(fruitPair[0], GameCanvas.fighterNames[Math.abs(random.nextInt() % GameCanvas.fighterNames.length)], GameCanvas.this);
						GameCanvas.roundResults[0] = 0;
						GameCanvas.roundResults[1] = 0;
						GameCanvas.roundResults[2] = 0;
						break;
					case 76:
						{
							// Survival stages cycle 0, 1, 2, 0; stage 2 is followed by 0.
							GameCanvas.stageIndex = ++GameCanvas.stageIndex % 3;
							loadBattleAssets();
							GameCanvas.sharedImages[1] = GameCanvas.loadImage("tx");
							GameCanvas.sharedImages[2] = GameCanvas.loadImage("jm");
							battle = new BattleView(fruitPair[0], GameCanvas.fighterNames[Math.abs(random.nextInt() % GameCanvas.fighterNames.length)], GameCanvas.this);
							// Carried health and meter are clamped to the new fighter's maxima;
							// for example 103 carried against a maximum of 100 becomes 100.
							battle.leftFighter.health = carriedHp;
							if (battle.leftFighter.health > battle.leftFighter.maxHealth) {
								battle.leftFighter.health = battle.leftFighter.maxHealth;
							}
							battle.leftFighter.meter = carriedPower;
							if (battle.leftFighter.meter > battle.leftFighter.maxMeter) {
								battle.leftFighter.meter = battle.leftFighter.maxMeter;
							}
							Creature.score = bonusScore;
							break;
						}
					default:
						break;
				}
				GameCanvas.sceneId = GameCanvas.nextScene;
			}

			private void loadBattleAssets() {
				// Picks one of six backgrounds "B1" to "B6" and tells BattleView which colour set
				// matches it.
				int background = Math.abs(random.nextInt()) % 6 + 1;
				GameCanvas.sharedImages[0] = GameCanvas.loadImage("B" + background);
				BattleView.colorSet = background;
				GameCanvas.sharedImages[4] = GameCanvas.loadImage("jsk");
				GameCanvas.sharedImages[5] = GameCanvas.loadImage("words");
				GameCanvas.sharedImages[6] = GameCanvas.loadImage("Numb");
				sprites[6] = GameCanvas.loadImage("k");
			}
		}.start();
	}

	/**
	 * Each frame re-locks keys for 5 frames, so input stays blocked through the countdown and for
	 * about five frames into the fight; after roundDelay frames the round number increments and
	 * the target scene starts.
	 */
	private void countdownToScene(int target) {
		setKeyLock(5L);
		roundDelay--;
		if (roundDelay == 0) {
			roundNo++;
			GameCanvas.sceneId = target;
			roundDelay = 14;
		}
	}

	private void drawResultWord() {
		// Centres the result word horizontally with its bottom edge at y 74.
		drawSprite(sharedImages[5], wordRegions[battleResult - 1][0], wordRegions[battleResult - 1][1], wordRegions[battleResult - 1][2], wordRegions[battleResult - 1][3],
				128 - wordRegions[battleResult - 1][2] >> 1, 74 - wordRegions[battleResult - 1][3], 0);
	}

	/**
	 * Lists moves from index from up to to - 1, stopping at the end of Creature.codes; each
	 * row is 20 px below the previous one.
	 */
	private void drawMoveList(Graphics graphics, int from, int to) {
		// row counts the moves drawn so far; each move row is 20 px below the previous one.
		int row = -1;
		for (int index = from; index < to; index++) {
			if (index == Creature.codes.length) {
				return;
			}
			row++;
			graphics.setColor(palette[2]);
			graphics.drawString(movePrefix + (index + 1), 30, 15 + row * 20, anchorFlags);
			// each move is packed as 4-bit key codes
			int code = Creature.codes[index];
			while (code != 0) {
				// Low nibble first: a code of 0x21 shows key 1 then key 2, each multiplied by 3,
				// so the row reads 3 then 6.
				int key = code & 0xf;
				code >>= 4;
				digitQueue.addElement(new Integer(key * 3));
			}
			int column = 0;
			while (0 < digitQueue.size()) {
				graphics.setColor(palette[4]);
				// Draws the first queued value and removes it, so the queue is empty when the loop
				// ends.
				graphics.drawString(String.valueOf(digitQueue.elementAt(0)),
						50 + column * this.digitWidth + 5, 15 + row * 20, 0);
				digitQueue.removeElementAt(0);
				column++;
			}
		}
	}

	/**
	 * Frame in boxColors[0], inner fill in boxColors[1] (0 unless set elsewhere), and leaves
	 * boxColors[2] as the colour for the text drawn next.
	 */
	private void drawBox(Graphics graphics, int x, int y, int width, int height) {
		graphics.setClip(0, 0, 128, 149);
		graphics.setColor(boxColors[0]);
		graphics.drawRect(x, y, width, height);
		graphics.setColor(boxColors[1]);
		graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
		graphics.setColor(boxColors[2]);
	}

	/**
	 * Checks the typed digits of the special-move prompt. The key's digit is the index of the
	 * lowest set bit of its mask, because toGameKeyMask maps digit d to 1 << d, so pressing '4'
	 * (mask 16) gives 4.
	 */
	private void updateComboInput(int target) {
		// More than 60 frames without finishing closes the prompt and leaves the meter at half.
		if (comboTimer > 60) {
			comboTimer = 0;
			GameCanvas.sceneId = target;
			battle.leftFighter.meter = (short) (battle.leftFighter.maxMeter >> 1);
		}
		if (pressedKeys != 0) {
			int bit;
			// Stops at bit 10; '#' (mask 2048) ends the scan at 11, which never matches a digit
			// from 0 to 8.
			for (bit = 0; bit <= 10 && (pressedKeys >> bit & 1) == 0; bit++) {}
			if (bit == comboKeys[comboPos]) {
				comboPos++;
			} else {
				// A wrong digit closes the prompt with half the meter, the same as a time-out.
				GameCanvas.sceneId = target;
				battle.leftFighter.meter = (short) (battle.leftFighter.maxMeter >> 1);
			}
			// All six digits matched: the meter is spent and the fighter is put into state 3 with
			// the last move of comboCodes queued.
			if (comboPos == 6) {
				BattleView.clearPending = true;
				GameCanvas.sceneId = target;
				battle.leftFighter.meter = 0;
				battle.leftFighter.reloadFlag = true;
				battle.leftFighter.setState((byte) 3);
				int move = battle.leftFighter.comboCodes[battle.leftFighter.comboCodes.length - 1];
				// The move's low nibble is its length, and the next eight nibbles fill inputQueue
				// low first; 0x1233 gives length 3 and inputs 3, 2, 1, then zeros.
				battle.leftFighter.comboLength = (byte) (move & 0xf);
				int keys = move >> 4;
				for (int i = 0; i < 8; i++) {
					battle.leftFighter.inputQueue[i] = (byte) (keys & 0xf);
					keys >>= 4;
				}
				return;
			}
			return;
		}
	}

	/**
	 * A knockout is checked before the clock. Both fighters at 0 is a draw; otherwise the side
	 * still standing scores the round.
	 */
	private void checkRoundEnd(int target) {
		if (battle.leftFighter.health <= 0 || battle.rightFighter.health <= 0) {
			GameCanvas.sceneId = target;
			setKeyLock(5L);
			if (battle.leftFighter.health <= 0 && battle.rightFighter.health <= 0) {
				roundResults[2]++;
				battleResult = 3;
			} else {
				if (battle.leftFighter.health <= 0) {
					roundResults[1]++;
					battleResult = 2;
				}
				if (battle.rightFighter.health <= 0) {
					roundResults[0]++;
					battleResult = 1;
				}
			}
		}
		// At time-out the higher health wins; for example left 30 against right 50 gives the
		// opponent the round and battleResult 2.
		if (BattleView.timeLeft <= 0L) {
			GameCanvas.sceneId = target;
			setKeyLock(5L);
			if (battle.leftFighter.health == battle.rightFighter.health) {
				roundResults[2]++;
				battleResult = 3;
				return;
			}
			if (battle.leftFighter.health < battle.rightFighter.health) {
				roundResults[1]++;
				battleResult = 2;
				return;
			}
			roundResults[0]++;
			battleResult = 1;
		}
	}

	/**
	 * Opens the six-digit prompt only when the meter is exactly full, with digits drawn at random
	 * from 0 to 8.
	 */
	private void startComboInput(int target) {
		if (battle.leftFighter.meter == battle.leftFighter.maxMeter) {
			comboPos = 0;
			GameCanvas.sceneId = target;
			comboTimer = 0;
			for (int i = 0; i < comboKeys.length; i++) {
				comboKeys[i] = (byte) (Math.abs(random.nextInt()) % 9);
			}
		}
	}

	/**
	 * Mask 4 (key 2) moves forward and mask 256 (key 8) moves back, the reverse of the menu
	 * screens; any move rebuilds the preview animation.
	 */
	private void handleCharacterSelect(int key) {
		if (key == 4) {
			incCycle(characterSel);
		}
		if (key == 256) {
			decCycle(characterSel);
		}
		if (key == 256 || key == 4) {
			SpriteSet.clearCache();
			animation = null;
			animation = new SpriteSet();
			animation.load(fighterNames[characterSel[0]]);
		}
	}

	private void drawCharacterSelect(Graphics graphics) {
		drawTiledBackground(graphics, sprites[9]);
		// Side panel height is one line more than the number of name characters.
		drawFramedImage(graphics, sprites[6], frameRegions, 108, 3, charWidth + 2, lineHeight * (characterNames[characterSel[0]].length + 1));
		graphics.setColor(5417488);
		graphics.fillRect(108, 3, charWidth + 2, lineHeight * (characterNames[characterSel[0]].length + 1));
		graphics.setColor(16777215);
		for (int i = 0; i < characterNames[characterSel[0]].length; i++) {
			graphics.drawString(characterNames[characterSel[0]][i], 109, 4 + (lineHeight + 1) * i, 0);
		}
		// Draws every portrait in its grey form, taken one region height further down the sheet,
		// for indexes 0 to characterSel[1]; the selected one is then drawn in its normal form on
		// top.
		for (int i = 0; i <= characterSel[1]; i++) {
			drawSprite(sharedImages[1], portraitRegions[i][0], portraitRegions[i][1] + portraitRegions[i][3], portraitRegions[i][2], portraitRegions[i][3],
					portraitPositions[i][0], portraitPositions[i][1], 0);
		}
		drawSprite(sharedImages[1], portraitRegions[characterSel[0]][0], portraitRegions[characterSel[0]][1], portraitRegions[characterSel[0]][2],
				portraitRegions[characterSel[0]][3], portraitPositions[characterSel[0]][0], portraitPositions[characterSel[0]][1], 0);
		drawBackHint(graphics, backText, 7549093, 16776960);
		graphics.setClip(0, 0, 128, 149);
		graphics.setColor(15585702);
		// Shadow ellipse under the preview fighter, which is drawn standing at (60, 70).
		graphics.fillArc(51, 65, 20, 10, 0, 360);
		if (animation != null) {
			animation.draw(graphics, 60, 70, animAction, animFrame);
			animFrame++;
			// After the last part of an action, a random action from 3 to 12 starts at frame 0.
			if (animFrame >= animation.getPartCount(animAction)) {
				animFrame = 0;
				animAction = Math.abs(random.nextInt()) % 10 + 3;
			}
		}
	}

	private void drawTiledBackground(Graphics graphics, Image image) {
		graphics.setClip(0, 0, 128, 149);
		graphics.setColor(5417232);
		graphics.fillRect(0, 0, 128, 149);
		// Coloured bands at the top, then the tile laid over the area from y 22 down.
		graphics.setColor(15026564);
		graphics.fillRect(0, 13, 128, 179);
		graphics.setColor(16777215);
		graphics.fillRect(0, 18, 128, 163);
		graphics.setColor(16758272);
		graphics.fillRect(0, 18, 128, 149);
		// Columns step by the tile width minus 1 px, so neighbours overlap; a 16 px tile gives
		// nine columns at x 0, 15, ... 120.
		for (int column = 0; column < 128 / image.getWidth() + 1; column++) {
			for (int row = 0; row < 99 / image.getHeight() + 1; row++) {
				drawSprite(image, 0, 0, image.getWidth(), image.getHeight(), column * (image.getWidth() - 1),
						22 + row * image.getHeight(), 0);
			}
		}
		// sprites[10] is an optional overlay, drawn at (6, 41) only when present.
		if (sprites[10] != null) {
			drawSprite(sprites[10], 0, 0, sprites[10].getWidth(), sprites[10].getHeight(), 6, 41, 0);
		}
	}

	private void drawMenuBox(Graphics graphics, int x, int y, int width, int height) {
		graphics.setClip(0, 0, 128, 149);
		graphics.setColor(16776960);
		// Two border layers around a yellow body, then the four item labels.
		graphics.fillRect(x - 3, y - 3, width + 6, height + 6);
		graphics.setColor(22015);
		graphics.fillRect(x - 2, y - 2, width + 4, height + 4);
		graphics.setColor(16776960);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(22015);
		for (int i = 0; i < pauseMenuItems.length; i++) {
			// Item 3 gets the current on/off label appended.
			if (i != 3) {
				graphics.drawString(pauseMenuItems[i], 64, y + 2 + i * (lineHeight + 4), anchorFlags);
			} else {
				graphics.drawString(pauseMenuItems[i] + onOffLabels[soundIndex()], 64,
						y + 2 + i * (lineHeight + 4), anchorFlags);
			}
		}
		graphics.setColor(16711680);
		// The marker steps one line height plus 4 px per item, like the labels.
		graphics.drawString(">", x + 5, y + 3 + pauseMenuSel[0] * (lineHeight + 4), anchorFlags);
	}

	private void drawComboInput(Graphics graphics, int x, int y) {
		// x is shifted back 5 px so that the first box starts 5 px left of the given position.
		x -= 5;
		graphics.setClip(0, 0, 128, 149);
		comboBlink = (byte) (++comboBlink % 10);
		// comboTimer advances here, once per frame in which the prompt is drawn; updateComboInput
		// reads it for the time-out.
		comboTimer++;
		for (int i = 0; i < 6; i++) {
			graphics.setColor(0);
			graphics.fillRect(x + i * (charWidth + 5), y, charWidth + 4, lineHeight + 4);
			graphics.setColor(15790320);
			// The box of the next digit blinks yellow on 4 of every 10 frames, when comboBlink is
			// 6 to 9.
			if (i == comboPos && comboBlink > 5) {
				graphics.setColor(16776960);
			}
			graphics.fillRect(x + i * (charWidth + 5) + 1, y + 1, charWidth + 2, lineHeight + 2);
			graphics.setColor(16711680);
			graphics.drawString(String.valueOf(comboKeys[i]), x + i * (charWidth + 5) + 4, y + 2, 0);
		}
		graphics.setClip(0, 0, 128, 149);
		graphics.setColor(0);
		graphics.fillRect(0, 119, 128, 8);
		graphics.setColor(65280);
		// Green bar that shrinks over 50 frames: at comboTimer 25 it starts at x 64 and is 63 px
		// wide.
		graphics.fillRect(1 + 126 * comboTimer / 50, 120, 126 * (50 - comboTimer) / 50, 6);
	}

	/**
	 * Integer division by 5: 23,400 gives 4,680.
	 */
	private static int toFrames(long milliseconds) {
		return (int) (milliseconds / 5L);
	}

	/**
	 * Whole seconds of the time left, but never below 5: 3,000 ms gives 5 and 23,400 ms gives 23.
	 */
	private static int getMinimumSeconds(long milliseconds) {
		if (milliseconds / 1000L <= 5L) {
			return 5;
		}
		return (int) (milliseconds / 1000L);
	}

	private void resetBonus() {
		bonusScore = 0;
	}

	/**
	 * Unlike fillScreen, the clip is left set to the filled rectangle.
	 */
	private static void fillClipRect(Graphics g, int x, int y, int w, int h, int color) {
		g.setClip(x, y, w, h);
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	public static void fillScreen(Graphics g, int color) {
		g.setClip(0, 0, 128, 149);
		g.setColor(color);
		g.fillRect(0, 0, 128, 149);
	}

	/**
	 * Shared menu navigation: mask 256 (key 8) steps forward and mask 4 (key 2) steps back,
	 * wrapping at both ends.
	 */
	private void handleMenuKeys(byte[] selection) {
		if (pressedKeys == 256) {
			incCycle(selection);
		}
		if (pressedKeys == 4) {
			decCycle(selection);
		}
	}

	public final void run() {
		// first run shows the splash screen until the deadline passes
		if (runState < 1) {
			// startTime advances only on frames in which the canvas is shown, so the splash lasts
			// 32 visible frames however long it was hidden.
			while (startTime < deadline) {
				if (isShown()) {
					long frameStart = System.currentTimeMillis();
					updateFrame();
					repaint();
					serviceRepaints();
					int elapsed = (int) (System.currentTimeMillis() - frameStart);
					// Sleeps for the rest of the 64 ms frame; in both branches the clock advances
					// by one whole frame, not by the measured time.
					if (elapsed < frameTicks) {
						try {
							Thread.sleep(frameTicks - elapsed);
						} catch (Exception e) {
						}
						startTime += (long) frameTicks;
						continue;
					}
					startTime += (long) frameTicks;
				}
			}
			// runState becomes 1 before the MIDlet is called, which opens openResource and
			// currentTimeOrZero and makes run take the game branch next time.
			markStarted();
			try {
				shutdownMidlet();
			} catch (Exception e) {
			}
			return;
		}
		// Game branch: initGame starts the first load, then each loop iteration is one frame of
		// about frameDelay ms.
		Thread.yield();
		initGame();
		while (running) {
			long frameStart = System.currentTimeMillis();
			// The key lock counts frames, not milliseconds.
			if (keyLockTicks > 0L) {
				keyLockTicks -= 1L;
			}
			repaintAndService();
			// Busy-yields rather than sleeping until frameDelay has passed since the frame began.
			while (System.currentTimeMillis() - frameStart < frameDelay) {
				Thread.yield();
			}
			if (musicRestartPending) {
				musicRestartPending = false;
				playMusic(0);
			}
			lastFrameTime = System.currentTimeMillis() - frameStart;
		}
		// Reached only after running has been cleared by the title menu's exit item.
		GTSMIDlet.midlet.destroyApp(true);
	}

	/**
	 * Prepares the game after the splash and starts the loader for the logo scene.
	 */
	private void initGame() {
		setFullScreenMode(true);
		// Font.getFont(32, 0, 8) asks for FACE_MONOSPACE, STYLE_PLAIN, SIZE_SMALL.
		font = Font.getFont(32, 0, 8);
		painting = false;
		// The logo scene is loaded first; sceneId stays at the loading screen until the worker
		// below sets it to -1.
		nextScene = -1;
		sceneId = -10;
		setLineSpacing(font.getHeight());
		// Same per-scene loader as in startLoadingThread, started directly here because sceneId is
		// already -10.
		new Thread() {
			{
				GameCanvas.blinkFrame = 0;
			}

			public final void run() {
				GameCanvas.sceneId = -10;
				for (int i = 0; i < sprites.length; i++) {
					sprites[i] = null;
					GameCanvas.sharedImages[i] = null;
				}
				System.gc();
				switch (GameCanvas.nextScene) {
					case -1:
						sprites[0] = GameCanvas.loadImage("logo3");
						logoImages[0] = GameCanvas.loadImage("logo1");
						logoImages[1] = GameCanvas.loadImage("logo2");
						logoImages[2] = GameCanvas.loadImage("logoSY");
						break;
					case 0:
						playMusic(0);
						if (GameCanvas.hitImage == null) {
							GameCanvas.hitImage = GameCanvas.loadImage("Chain_Hit");
							GameCanvas.hitNumImage = GameCanvas.loadImage("Chain_Hit_Num");
						}
						sprites[1] = GameCanvas.loadImage("title");
						sprites[2] = GameCanvas.loadImage("B");
						sprites[8] = GameCanvas.loadImage("PAK");
						break;
					case 1:
						sprites[1] = GameCanvas.loadImage("title");
						sprites[2] = GameCanvas.loadImage("B");
						titleMenuSel[0] = 0;
						Creature.score = 0;
						GameCanvas.stageIndex = 0;
						break;
					case 2:
						sprites[6] = GameCanvas.loadImage("k");
						sprites[9] = GameCanvas.loadImage("ch");
						break;
					case 3:
						sprites[6] = GameCanvas.loadImage("k");
						sprites[9] = GameCanvas.loadImage("ch");
						helpMenuSel[0] = 0;
						break;
					case 4:
						sprites[6] = GameCanvas.loadImage("k");
						sprites[9] = GameCanvas.loadImage("ch");
						resetTextLayout();
						cursor = 1;
						loadTextResource("/word.txt", 6, null);
						layoutText(font, 1, 108, 119);
						break;
					case 5:
						sprites[6] = GameCanvas.loadImage("k");
						sprites[9] = GameCanvas.loadImage("ch");
						resetTextLayout();
						cursor = 1;
						loadTextResource("/word.txt", 8, null);
						layoutText(font, 1, 108, 119);
						break;
					case 6:
						sprites[6] = GameCanvas.loadImage("k");
						sprites[9] = GameCanvas.loadImage("ch");
						resetTextLayout();
						cursor = 1;
						loadTextResource("/word.txt", 7, null);
						layoutText(font, 1, 108, 119);
						break;
					case 7:
						sprites[6] = GameCanvas.loadImage("k");
						sprites[9] = GameCanvas.loadImage("ch");
						resetTextLayout();
						cursor = 1;
						loadTextResource("/word.txt", 0, null);
						layoutText(font, 1, 108, 119);
						break;
					case 9:
						sprites[6] = GameCanvas.loadImage("k");
						sprites[9] = GameCanvas.loadImage("ch");
						resetTextLayout();
						cursor = 1;
						loadTextResource("/word.txt", 1, null);
						layoutText(font, 1, 108, 119);
						break;
					case 10:
						sprites[6] = GameCanvas.loadImage("k");
						sprites[9] = GameCanvas.loadImage("ch");
						resetTextLayout();
						cursor = 1;
						loadTextResource("/word.txt", 2, null);
						layoutText(font, 3, 108, 119);
						break;
					case 12:
						sprites[6] = GameCanvas.loadImage("k");
						sprites[9] = GameCanvas.loadImage("ch");
						modeSel[0] = 0;
						menuCooldown = 0;
						roundNo = 1;
						break;
					case 21:
					case 45:
					case 60:
					case 70:
						GameCanvas.sharedImages[1] = GameCanvas.loadImage("tx");
						sprites[5] = GameCanvas.loadImage("tx_an");
						sprites[6] = GameCanvas.loadImage("k");
						sprites[9] = GameCanvas.loadImage("ch");
						if (animation != null) {
							SpriteSet.clearCache();
						}
						animation = null;
						animation = new SpriteSet();
						animation.load(GameCanvas.fighterNames[characterSel[0]]);
						break;
					case 32:
						GameCanvas.stageIndex = GameCanvas.loadRecord(GameCanvas.selectedIndex)[0];
						SpriteSet.clearCache();
						roundNo = 1;
						break;
					case 34:
						loadBattleAssets();
						GameCanvas.sharedImages[1] = GameCanvas.loadImage("tx");
						GameCanvas.sharedImages[2] = GameCanvas.loadImage("jm");
						savedScore = Creature.score;
						battle = new BattleView(GameCanvas.fighterNames[characterSel[0]], GameCanvas.this);
						if (GameCanvas.stageIndex > 0) {
							Creature.score = GameCanvas.loadRecord(GameCanvas.selectedIndex)[1];
						}
						if (battleResult == 1) {
							Creature.score = savedScore;
						}
						resetTextLayout();
						cursor = 1;
						loadTextResource("/word.txt", 5, String.valueOf(GameCanvas.selectedIndex) + (GameCanvas.stageIndex + 1));
						layoutText(font, 1, score - 3, 40);
						break;
					case 39:
						switch (battleResult) {
							case 1:
								sprites[7] = GameCanvas.loadImage(GameCanvas.fighterNames[characterSel[0]] + "_win");
								GameCanvas.sceneId = GameCanvas.nextScene;
								return;
							default:
								GameCanvas.sceneId = GameCanvas.nextScene;
								return;
						}
					case 41:
						sprites[9] = GameCanvas.loadImage("ch");
						sprites[7] = GameCanvas.loadImage(GameCanvas.fighterNames[characterSel[0]] + "_win");
						resetTextLayout();
						cursor = 1;
						loadTextResource("/word.txt", 5, String.valueOf(GameCanvas.selectedIndex) + 9);
						layoutText(font, 1, 35, 149);
						break;
					case 47:
						loadBattleAssets();
						GameCanvas.sharedImages[1] = GameCanvas.loadImage("tx");
						GameCanvas.sharedImages[2] = GameCanvas.loadImage("jm");
						battle = new BattleView(fruitPair[0], fruitPair[1], GameCanvas.this);
						GameCanvas.roundResults[0] = 0;
						GameCanvas.roundResults[1] = 0;
						GameCanvas.roundResults[2] = 0;
						break;
					case 62:
						loadBattleAssets();
						GameCanvas.sharedImages[1] = GameCanvas.loadImage("tx");
						GameCanvas.sharedImages[2] = GameCanvas.loadImage("jm");
						battle = new BattleView(fruitPair[0], fruitPair[1], GameCanvas.this);
						GameCanvas.roundResults[0] = 0;
						GameCanvas.roundResults[1] = 0;
						GameCanvas.roundResults[2] = 0;
						break;
					case 72:
						loadBattleAssets();
						GameCanvas.sharedImages[1] = GameCanvas.loadImage("tx");
						GameCanvas.sharedImages[2] = GameCanvas.loadImage("jm");
						battle = new BattleView(fruitPair[0], GameCanvas.fighterNames[Math.abs(random.nextInt() % GameCanvas.fighterNames.length)], GameCanvas.this);
						GameCanvas.roundResults[0] = 0;
						GameCanvas.roundResults[1] = 0;
						GameCanvas.roundResults[2] = 0;
						break;
					case 76:
						{
							GameCanvas.stageIndex = ++GameCanvas.stageIndex % 3;
							loadBattleAssets();
							GameCanvas.sharedImages[1] = GameCanvas.loadImage("tx");
							GameCanvas.sharedImages[2] = GameCanvas.loadImage("jm");
							battle = new BattleView(fruitPair[0], GameCanvas.fighterNames[Math.abs(random.nextInt() % GameCanvas.fighterNames.length)], GameCanvas.this);
							battle.leftFighter.health = carriedHp;
							if (battle.leftFighter.health > battle.leftFighter.maxHealth) {
								battle.leftFighter.health = battle.leftFighter.maxHealth;
							}
							battle.leftFighter.meter = carriedPower;
							if (battle.leftFighter.meter > battle.leftFighter.maxMeter) {
								battle.leftFighter.meter = battle.leftFighter.maxMeter;
							}
							Creature.score = bonusScore;
							break;
						}
					default:
						break;
				}
				GameCanvas.sceneId = GameCanvas.nextScene;
			}

			private void loadBattleAssets() {
				int background = Math.abs(random.nextInt()) % 6 + 1;
				GameCanvas.sharedImages[0] = GameCanvas.loadImage("B" + background);
				BattleView.colorSet = background;
				GameCanvas.sharedImages[4] = GameCanvas.loadImage("jsk");
				GameCanvas.sharedImages[5] = GameCanvas.loadImage("words");
				GameCanvas.sharedImages[6] = GameCanvas.loadImage("Numb");
				sprites[6] = GameCanvas.loadImage("k");
			}
		}.start();
		// The metrics are measured after the loader starts; the logo load it runs does not use
		// them.
		digitWidth = font.stringWidth("3");
		charWidth = font.stringWidth("\u6211");
		lineHeight = font.getHeight();
		// Region tables by file number: 0 sprite pieces, 1 portraits, 3 title letters, 4 frame
		// pieces, 8 result words, 9 digits, 12 chain-hit pieces; table 2 is read but not kept.
		spriteRegions = loadRegions(0);
		portraitRegions = loadRegions(1);
		loadRegions(2);
		titleLetterRegions = loadRegions(3);
		frameRegions = loadRegions(4);
		wordRegions = loadRegions(8);
		numberRegions = loadRegions(9);
		chainHitRegions = loadRegions(12);
	}

	/**
	 * Builds the game instance: menus, cursors and texts get their start values, the canvas
	 * becomes current and a thread runs run, which takes the game branch when runState is at least
	 * 1.
	 */
	public GameCanvas() {
		savedScore = 0;
		resumeRequested = false;
		running = true;
		// Keeps paint idle until initGame has set the font and scene.
		painting = true;
		font = Font.getFont(32, 0, 8);
		digitWidth = 0;
		charWidth = 0;
		lineHeight = 0;
		menuCooldown = 0;
		// The *Sel arrays get their highest index in [1]: 3 pause items, 2 music options, 3 modes
		// (reduced on entry), 7 title items, 4 help items, 6 fighters, 2 start choices.
		pauseReturnScenes = new byte[]{36, 48, 63, 73};
		pauseMenuSel = new byte[2];
		pauseMenuSel[1] = 3;
		pauseMenuItems = new String[]{"\u7ee7\u7eed", "\u62db\u5f0f", "\u4e3b\u83dc\u5355", "\u97f3\u4e50 "};
		musicSetting = 0;
		musicSel = new byte[2];
		musicSel[1] = 1;
		musicLabel = "\u97f3  \u4e50";
		modeSel = new byte[2];
		modeSel[1] = 2;
		titleMenuSel = new byte[2];
		titleMenuSel[1] = 6;
		helpMenuSel = new byte[2];
		helpMenuSel[1] = 3;
		characterSel = new byte[2];
		characterSel[1] = 5;
		startMenuSel = new byte[2];
		startMenuSel[1] = 1;
		hintColors = new int[]{7549093, 4352767, 16776960};
		loadingText = "\u8bfb\u53d6\u8d44\u6e90...";
		pressAnyKeyStart = "\u6309\u4efb\u610f\u952e\u5f00\u59cb";
		pressAnyKeyContinue = "\u6309\u4efb\u610f\u952e\u7ee7\u7eed";
		practiceRoundText = "\u7ec3\u4e60\u5c40";
		notSelectableText = "\u4e0d\u53ef\u9009\u62e9";
		roundPrefix = "\u7b2c ";
		roundSuffix = " \u5c40";
		backText = "\u8fd4\u56de";
		movePrefix = "\u62db\u5f0f ";
		chooseOpponentText = "\u8bf7\u9009\u62e9\u5bf9\u624b";
		missionEndText = "\u4efb\u52a1\u7ed3\u675f";
		guardBreakPrefix = "\u7834\u9632 ";
		timesSuffix = "\u6b21";
		// Width used for the intro text box, see the field.
		score = 88;
		animation = null;
		animAction = 0;
		animFrame = 0;
		random = new Random();
		boxColors = new int[3];
		boxColors[0] = 16777215;
		boxColors[2] = 16776960;
		pageToggle = true;
		cursor = 0;
		battle = null;
		sprites = new Image[20];
		logoImages = new Image[3];
		logoTimer = 0;
		blinkCounter = 0;
		fruitPair = new String[2];
		notSelectableTimer = 0;
		firstPick = 0;
		moveListPage = new byte[2];
		moveListPage[1] = 1;
		digitQueue = new Vector();
		// Placeholder digits, replaced by startComboInput before the prompt is shown.
		comboKeys = new byte[]{1, 1, 1, 1, 1, 1};
		comboPos = 0;
		comboBlink = 0;
		comboTimer = 0;
		battleResult = 0;
		roundNo = 1;
		// The first countdown runs 10 frames; every later one runs 14.
		roundDelay = 10;
		carriedHp = 0;
		bonusScore = 0;
		carriedPower = 0;
		bonusTextX = 20;
		titleLetterOffsets = new int[]{-5, -15, -23, -23, -15, -5};
		musicTrack = -1;
		externalScreen = false;
		Display.getDisplay(GTSMIDlet.midlet).setCurrent(this);
		new Thread(this).start();
	}

	/**
	 * Brings this canvas back to the front if suspendDisplay asked for it, then schedules a
	 * repaint.
	 */
	public final void resumeDisplay() {
		if (repaintPending) {
			repaintPending = false;
			Display.getDisplay(GTSMIDlet.midlet).setCurrent(this);
		}
		repaint();
	}

	/**
	 * Passes null to Display.setCurrent for the MIDlet's display.
	 */
	public static void clearDisplay() {
		Display.getDisplay(GTSMIDlet.midlet).setCurrent(null);
	}

	public final void suspendDisplay() {
		repaintPending = true;
	}

	/**
	 * Fights jump to their pause menu and, unless a ScoreCanvas was opened on purpose, the scene
	 * is suspended by adding 250 and music stops.
	 */
	public final void hideNotify() {
		// The first hide after startup only moves runState from 1 to 2 and changes nothing else.
		if (runState == 1) {
			runState++;
			return;
		}
		// Held keys are dropped so that nothing stays pressed while hidden.
		lastKeyState = 0;
		keyState = 0;
		pressedKeys = 0;
		// Scenes 48 and 49 are not mapped here, so a versus fight is suspended without its pause
		// menu.
		if (sceneId == 36 || sceneId == 37) {
			sceneId = 81;
		}
		if (sceneId == 63 || sceneId == 64) {
			sceneId = 83;
		}
		if (sceneId == 73 || sceneId == 74) {
			sceneId = 84;
		}
		if (!externalScreen) {
			// Adding 250 keeps the original scene recoverable: paint draws sceneId - 250 and
			// subtracts 250 on resume.
			if (sceneId < 250) {
				sceneId += 250;
			}
			stopMusic();
		}
		if (sceneId == -1) {
			stopMusic();
		}
	}

	public final void showNotify() {
		// Ends the ScoreCanvas period, so later hides suspend the game again.
		externalScreen = false;
	}

	private void repaintAndService() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Maps key codes to one-bit masks. For the digits, which MIDP reports as '0' (48) to '9' (57),
	 * digit d maps to 1 << d; '*' maps to 1024 and '#' to 2048. Some negative codes and their
	 * positive twins share the masks of 2, 4, 5, 6 and 8, and 21/22 give 8192 and 4096.
	 */
	private static int toGameKeyMask(int keyCode) {
		int mask = 0;
		switch (keyCode) {
			case -22:
			case 22:
				mask = 4096;
				break;
			case -21:
			case 21:
				mask = 8192;
				break;
			case -20:
			case 20:
			case 53:
				mask = 32;
				break;
			case -6:
			case 6:
			case 56:
				mask = 256;
				break;
			case -5:
			case 5:
			case 54:
				mask = 64;
				break;
			case -2:
			case 2:
			case 52:
				mask = 16;
				break;
			case -1:
			case 1:
			case 50:
				mask = 4;
				break;
			case 35:
				mask = 2048;
				break;
			case 42:
				mask = 1024;
				break;
			case 48:
				mask = 1;
				break;
			case 49:
				mask = 2;
				break;
			case 51:
				mask = 8;
				break;
			case 55:
				mask = 128;
				break;
			case 57:
				mask = 512;
				break;
			default:
				break;
		}
		return mask;
	}

	public final void keyPressed(int keyCode) {
		// Presses are dropped while the key lock counts down; the mask replaces any held key.
		if (keyLockTicks > 0L) {
			return;
		}
		keyState = toGameKeyMask(keyCode);
	}

	public final void keyRepeated(int keyCode) {
		if (keyLockTicks > 0L) {
			return;
		}
		keyState = toGameKeyMask(keyCode);
	}

	public final void keyReleased(int keyCode) {
		// If paint has already seen the press the bit is cleared now; otherwise the release is
		// remembered so the press still counts for one frame.
		int mask = toGameKeyMask(keyCode);
		if ((lastKeyState & mask) != 0) {
			keyState &= ~mask;
			return;
		}
		releasedKeys |= mask;
	}

	/**
	 * Also clears all key state, so a key held into the lock has to be pressed again afterwards to
	 * count.
	 */
	private static void setKeyLock(long ticks) {
		GameCanvas.keyLockTicks = ticks;
		lastKeyState = 0;
		pressedKeys = 0;
		keyState = 0;
	}

	public static final void drawSprite(Image image, int srcX, int srcY, int width, int height, int x, int y, int transform) {
		// Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the top-left corner of the drawn
		// region.
		currentGraphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, 20);
	}

	public static final void drawSpriteFlip(Image image, int srcX, int srcY, int width, int height, int x, int y, int transform) {
		currentGraphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, 20);
	}

	/**
	 * Loads "/<name>.png" and returns null on any failure, including the null stream that
	 * openResource returns before startup.
	 */
	public static final Image loadImage(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Reads "/<index>.sid": a count byte, then per entry one ignored byte and four little-endian
	 * shorts x, y, width, height. Any read error returns null, or the partly filled array if the
	 * error comes after the count.
	 */
	private static short[][] loadRegions(int index) {
		short[][] regions = null;
		try {
			// The class of a String literal is used only to reach getResourceAsStream with an
			// absolute path.
			Class resourceClass = "a".getClass();
			String path = "/" + index + ".sid";
			DataInputStream stream;
			byte count;
			regions = new short[count = (stream = new DataInputStream(openResource(resourceClass, path))).readByte()][4];
			for (int i = 0; i < count; i++) {
				stream.readByte();
				for (int j = 0; j < 4; j++) {
					regions[i][j] = readShortLE(stream);
				}
			}
			stream.close();
			return regions;
		} catch (Exception e) {}
		return regions;
	}

	/**
	 * Little-endian: bytes 0x34 then 0x12 give 0x1234 = 4660. A -1 from either read makes (low |
	 * high) negative and ends in EOFException.
	 */
	private static short readShortLE(DataInputStream stream) throws IOException {
		int low = stream.read();
		int high = stream.read();
		if ((low | high) < 0) {
			throw new EOFException();
		}
		return (short) ((high << 8) + (low << 0));
	}

	/**
	 * Same byte order as readShortLE; used to read UTF-16LE text one char at a time.
	 */
	private static char readCharLE(DataInputStream stream) throws IOException {
		int low = stream.read();
		int high = stream.read();
		if ((low | high) < 0) {
			throw new EOFException();
		}
		return (char) ((high << 8) + (low << 0));
	}

	/**
	 * Line step is the given height + 3, with wrap mode 0, the mode layoutText wraps in.
	 */
	private void setLineSpacing(int height) {
		setTextLayout(height, 0);
	}

	private void setTextLayout(int height, int wrapMode) {
		lineSpacing = height + 3;
		this.wrapMode = wrapMode;
	}

	/**
	 * Drops the old text and layout; layoutText cannot run again until loadTextResource has filled
	 * textChars.
	 */
	public final void resetTextLayout() {
		textLength = 0;
		textChars = null;
		lineStarts = null;
		pageStarts = null;
		scrollOffset = -1;
		lastBreakPage = 0;
	}

	/**
	 * Searches pageBreaks from the end; returns true only for a listed page other than 1 that
	 * differs from the last one reported, then records it.
	 */
	private boolean isNewBreakStep(int page) {
		int index = this.pageBreaks.length;
		int[] breaks = this.pageBreaks;
		do {
			if (index-- == 0) {
				return false;
			}
		} while (page != breaks[index]);
		if (page != this.lastBreakPage && page != 1) {
			this.lastBreakPage = page;
			return true;
		}
		return false;
	}

	/**
	 * page is 1-based; it draws lines from the page's first line up to the line before the next
	 * page's first, or up to lineCount on the last page.
	 */
	private void drawWrappedText(Graphics graphics, int page, int x, int y) {
		int lineY = y;
		char[] chars = this.textChars;
		int line = pageStarts[page - 1];
		int lastLine = page < pageCount ? pageStarts[page] - 1 : this.lineCount;
		Font textFont = graphics.getFont();
		switch (textAlign) {
			case 3:
				// The do-while draws the current line and then tests line++ < lastLine, so
				// lastLine itself is drawn.
				do {
					int start = lineStarts[line - 1];
					int length;
					if ((length = lineEnds[line - 1] - start) != 0) {
						// Centres each line inside textWidth using the width of exactly its
						// characters.
						graphics.drawChars(chars, start, length, x + (textWidth - textFont.charsWidth(chars, start, length)) / 2, lineY, 20);
					}
					lineY += lineSpacing;
				} while (line++ < lastLine);
				return;
			case 4:
				{
					// scrolling credits
					int scrollLine = pageStarts[0];
					int totalLines = this.lineCount;
					int bottom = y + textHeight;
					int offset;
					// The offset grows by 1 px per frame up to scrollHeight + textHeight, then
					// restarts at lineSpacing, so the text scrolls up in a loop.
					if (scrollOffset >= 0 && scrollOffset <= scrollHeight + textHeight) {
						scrollOffset = offset = scrollOffset + 1;
					} else {
						offset = lineSpacing;
					}
					scrollOffset = offset;
					int drawY = bottom - scrollOffset;
					graphics.setClip(x, y, textWidth, textHeight);
					do {
						int start = lineStarts[scrollLine - 1];
						int length;
						// Lines above the box or below its bottom edge are skipped, and the clip
						// trims partly visible ones.
						if ((length = lineEnds[scrollLine - 1] - start) != 0 && drawY > y - lineSpacing && drawY < bottom) {
							graphics.drawChars(chars, start, length, x + (textWidth - textFont.charsWidth(chars, start, length)) / 2, drawY, 20);
						}
						drawY += lineSpacing;
					} while (scrollLine++ < totalLines);
					return;
				}
			default:
				do {
					int start = lineStarts[line - 1];
					int length;
					if ((length = lineEnds[line - 1] - start) != 0) {
						graphics.drawChars(chars, start, length, x, lineY, 20);
					}
					lineY += lineSpacing;
				} while (line++ < lastLine);
				return;
		}
	}

	/**
	 * Splits textChars into lines no wider than width and pages no taller than height, filling
	 * lineStarts, lineEnds, pageStarts and pageBreaks. The work arrays are fixed at 100 lines, 30
	 * pages and 100 breaks, and text must be loaded first.
	 */
	public final void layoutText(Font textFont, int align, int width, int height) {
		if (this.textChars == null) {
			throw new NullPointerException();
		}
		this.textWidth = width;
		this.textHeight = height;
		char[] chars = this.textChars;
		this.textAlign = align;
		int[] starts = new int[100];
		int[] ends = new int[100];
		int[] pages = new int[30];
		int[] breaks = new int[100];
		int lines = 0;
		int pageTotal = 0;
		int pos = 0;
		int breakTotal = 0;
		// Starting at height forces a new page on the first line.
		int usedHeight = height;
		int length = this.textLength;
		boolean escaped = false;
		boolean newPage = true;
		if (wrapMode == 0) {
			while (pos < length) {
				starts[lines++] = pos;
				// With height 119 and a font 12 px tall (lineSpacing 15), usedHeight is 12 + 15n
				// after n lines, which reaches 119 at n = 8, so eight lines fit on each page.
				if (usedHeight >= height) {
					pages[pageTotal++] = lines;
					usedHeight = lineSpacing - 3;
					if (newPage) {
						// Pages that begin the text or follow a "\p" are recorded for
						// isNewBreakStep.
						breaks[breakTotal++] = pageTotal;
						newPage = false;
					}
				}
				// "\n" ends the line, "\p" also starts a new page
				for (int lineWidth = textFont.charWidth(chars[pos]); lineWidth < width && pos < length; lineWidth += textFont.charWidth(chars[pos
						< length ? pos : length - 1])) {
					if (chars[pos++] == '\\') {
						char next;
						if ((next = chars[pos]) == escapeChars[0]) {
							pos++;
							escaped = true;
							break;
						}
						if (next == escapeChars[1]) {
							pos++;
							escaped = true;
							usedHeight = height;
							newPage = true;
							break;
						}
					}
				}
				// For an escape line end, the two escape characters are left out of the drawn
				// range.
				ends[lines - 1] = escaped ? pos - 2 : pos;
				escaped = false;
				usedHeight += lineSpacing;
			}
		}
		lineStarts = new int[lines];
		System.arraycopy(starts, 0, lineStarts, 0, lines);
		lineEnds = new int[lines];
		System.arraycopy(ends, 0, lineEnds, 0, lines);
		pageStarts = new int[pageTotal];
		System.arraycopy(pages, 0, pageStarts, 0, pageTotal);
		pageBreaks = new int[breakTotal];
		System.arraycopy(breaks, 0, pageBreaks, 0, breakTotal);
		lineCount = lines;
		pageCount = pageTotal;
		// Scroll length: every line plus 10 px, used by align 4 to know when to restart.
		scrollHeight = lineSpacing * lines + 10;
	}

	/**
	 * Reads the UTF-16LE file at path and keeps the text between the first and second "</tag>"
	 * markers whose name equals the section's tag plus suffix. Line feeds and carriage returns are
	 * dropped, so line breaks must be written as "\n".
	 */
	public final void loadTextResource(String path, int section, String suffix) {
		try {
			Class resourceClass = "a".getClass();
			DataInputStream stream = new DataInputStream(openResource(resourceClass, path));
			int tagLength = sectionTags[section].length;
			char[] tag;
			// Section 5 takes a suffix; for example "D" plus "21" gives "D21", and
			// "</D21>Hello</D21>" yields "Hello".
			if (section == 5) {
				int baseLength = tagLength;
				tag = new char[tagLength += suffix.length()];
				System.arraycopy(sectionTags[section], 0, tag, 0, baseLength);
				char[] suffixChars;
				System.arraycopy(suffixChars = suffix.toCharArray(), 0, tag, baseLength, suffixChars.length);
			} else {
				tag = new char[tagLength];
				System.arraycopy(sectionTags[section], 0, tag, 0, tagLength);
			}
			// Tag names have to fit in 10 chars and section text in 1024.
			char[] tagBuffer = new char[10];
			char[] text = new char[1024];
			int tagPos = 0;
			int textPos = 0;
			boolean inSection = false;
			boolean sectionEnded = false;
			boolean started = false;
			// skip the byte order mark
			readCharLE(stream);
			try {
				while (true) {
					char ch;
					if ((ch = readCharLE(stream)) != '\n' && ch != '\r') {
						if (ch == '<') {
							if ((ch = readCharLE(stream)) == '/') {
								do {
									tagBuffer[tagPos++] = readCharLE(stream);
								} while (tagBuffer[tagPos - 1] != '>');
								// The '>' was stored too, so the length is reduced by one before
								// comparing with the tag.
								if (--tagPos == tagLength) {
									for (int i = 0; i < tagPos; i++) {
										if (tagBuffer[i] != tag[i]) {
											tagPos = 0;
											break;
										}
									}
									if (tagPos != 0) {
										if (inSection) {
											sectionEnded = true;
										} else {
											inSection = true;
										}
									}
								}
								tagPos = 0;
							}
						} else if (inSection) {
							// Text starts with the first non-tag character after the opening
							// marker.
							started = true;
						}
						if (inSection && started) {
							// The closing marker ends the read at the next character, before
							// anything else is stored.
							if (sectionEnded) {
								break;
							}
							text[textPos++] = ch;
						}
					}
				}
			} catch (EOFException e) {}
			stream.close();
			textChars = null;
			textLength = textPos;
			textChars = new char[textLength];
			System.arraycopy(text, 0, textChars, 0, textLength);
			System.gc();
			return;
		} catch (IOException e) {
			// An I/O failure while opening or reading is reported as IllegalArgumentException;
			// reaching the end of the file just ends the section.
			throw new IllegalArgumentException();
		}
	}

	private void stopMusic() {
		try {
			if (player != null) {
				player.stop();
				player.close();
				player = null;
			}
			// Setting track 2 makes the next playMusic build a fresh player instead of resuming.
			musicTrack = 2;
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Plays track 0 (/bk.mid, looping) or track 1 (/hit.mid, once). If that track's player already
	 * exists it is restarted; otherwise the old player is closed and a new one is built. Does
	 * nothing while soundOn is false, and prints and swallows any failure.
	 */
	public final void playMusic(int track) {
		try {
			if (!soundOn) {
				return;
			}
			if (musicTrack == track && player != null) {
				switch (track) {
					case 0:
						player.start();
						return;
					case 1:
						// Player state 400 is Player.STARTED, so a hit sound that is still playing
						// is left alone.
						if (player.getState() != 400) {
							player.start();
							return;
						}
						return;
					default:
						return;
				}
			}
			musicTrack = track;
			if (player != null) {
				player.stop();
				player.close();
				player = null;
			}
			switch (track) {
				case 0:
					{
						Class resourceClass = getClass();
						player = Manager.createPlayer(openResource(resourceClass, "/bk.mid"), "audio/midi");
						player.realize();
						player.prefetch();
						// A loop count of -1 makes the player repeat the music until it is
						// stopped.
						player.setLoopCount(-1);
						volumeControl = (VolumeControl) player.getControl("VolumeControl");
						// VolumeControl levels run from 0 to 100 and larger values are set to 100,
						// so this asks for full volume.
						volumeControl.setLevel(254);
						break;
					}
				case 1:
					{
						Class resourceClass = getClass();
						player = Manager.createPlayer(openResource(resourceClass, "/hit.mid"), "audio/midi");
						player.realize();
						player.prefetch();
						player.setLoopCount(1);
						volumeControl = (VolumeControl) player.getControl("VolumeControl");
						volumeControl.setLevel(254);
						break;
					}
				default:
					break;
			}
			if (player == null) {
				return;
			}
			player.start();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * {6, 6} steps to 7, which is above the maximum and wraps to 0.
	 */
	private static void incCycle(byte[] array) {
		if (++array[0] > array[1]) {
			array[0] = 0;
		}
	}

	/**
	 * {0, 6} steps to -1 and wraps to 6.
	 */
	private static void decCycle(byte[] array) {
		if (--array[0] < 0) {
			array[0] = array[1];
		}
	}

	/**
	 * Text box with a 1 px margin; overlayColor is painted over the same rectangle after
	 * fillColor, so the last fill is the one seen.
	 */
	private void drawHint(Graphics g, String s, int x, int y, int fillColor, int textColor, int overlayColor) {
		g.setClip(0, 0, 128, 149);
		g.setColor(fillColor);
		g.fillRect(x, y, font.stringWidth(s) + 2, lineHeight + 2);
		g.setColor(overlayColor);
		g.fillRect(x, y, font.stringWidth(s) + 2, lineHeight + 2);
		g.setColor(textColor);
		g.drawString(s, x + 1, y + 1, 0);
	}

	/**
	 * Back label in the bottom-left corner, just above the bottom edge of the game area.
	 */
	private void drawBackHint(Graphics g, String s, int fillColor, int textColor) {
		g.setClip(0, 0, 128, 149);
		g.setColor(fillColor);
		g.fillRect(2, 149 - lineHeight - 2, font.stringWidth(s) + 2, lineHeight + 2);
		g.setColor(textColor);
		g.drawString(s, 1, 149 - lineHeight - 1, 0);
	}

	private void drawSpriteRow(Image image, short[][] regions) {
		for (int i = 0; i < regions.length; i++) {
			// Letters are spaced by the first region's width plus 2 px and lifted by
			// titleLetterOffsets.
			drawSprite(image, regions[i][0], regions[i][1], regions[i][2], regions[i][3], 3 + (regions[0][2] + 2) * i, 125 + titleLetterOffsets[i], 0);
		}
	}

	/**
	 * Grows the box by 2 px on every side, paints four nested border and fill layers, then places
	 * the corner pieces: region 0 at the top, region 1 at the bottom, mirrored on the right.
	 */
	private static void drawFramedImage(Graphics g, Image image, short[][] regions, int x, int y, int width, int height) {
		x -= 2;
		y -= 2;
		width += 4;
		height += 4;
		g.setClip(0, 0, 128, 149);
		g.setColor(0);
		g.fillRect(x - 2, y - 2, width + 4, height + 4);
		g.setColor(16671232);
		g.fillRect(x - 1, y - 1, width + 2, height + 2);
		g.setColor(0);
		g.fillRect(x, y, width, height);
		g.setColor(7549093);
		g.fillRect(x + 1, y + 1, width - 2, height - 2);
		drawSprite(image, regions[0][0], regions[0][1], regions[0][2], regions[0][3], x - 2 - 2, y - 2 - 2, 0);
		drawSprite(image, regions[0][0], regions[0][1], regions[0][2], regions[0][3], x + width - 2 - 2, y - 2 - 2, mirrorTransform);
		drawSprite(image, regions[1][0], regions[1][1], regions[1][2], regions[1][3], x - 2 - 2, y + height - 2 - 2, 0);
		drawSprite(image, regions[1][0], regions[1][1], regions[1][2], regions[1][3], x + width - 2 - 2, y + height - 2 - 2, mirrorTransform);
		g.setClip(0, 0, 128, 149);
	}

	/**
	 * Store "Save" holds six 7-byte records with ids 1..6 for slots 0..5; the first save creates
	 * all six with slot byte -1. Byte 1 is stage % 6, so finishing stage 5 writes 6, stored as 0.
	 * Byte 2 is the unlocked flag, and bytes 3 to 6 hold the score, byte 3 lowest. Errors are ignored.
	 */
	private static void saveRecord(byte slot, byte stage, int score, byte unlockedFlag) {
		try {
			RecordStore store;
			// A store with fewer than six records is filled with six empty records first, so
			// setRecord can address ids 1 to 6.
			if ((store = RecordStore.openRecordStore("Save", true)).getNumRecords() < 6) {
				for (int i = 0; i < 6; i++) {
					byte[] record;
					(record = new byte[7])[0] = -1;
					record[1] = 0;
					record[2] = 0;
					record[3] = 0;
					record[4] = 0;
					record[5] = 0;
					record[6] = 0;
					store.addRecord(record, 0, record.length);
				}
			}
			byte[] record;
			(record = new byte[7])[0] = slot;
			record[1] = (byte) (stage % 6);
			record[2] = unlockedFlag;
			// Score bytes are stored low byte first; loadRecord puts them back together in the
			// same order.
			record[3] = (byte) score;
			record[4] = (byte) (score >> 8);
			record[5] = (byte) (score >> 16);
			record[6] = (byte) (score >> 24);
			store.setRecord(slot + 1, record, 0, record.length);
			store.closeRecordStore();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * True when the slot's unlocked flag is positive, or at once when the cheat is on. A missing
	 * store makes openRecordStore throw, which counts as false.
	 */
	private static boolean hasSave(byte slot) {
		if (cheatUnlocked) {
			return true;
		}
		byte[] record = new byte[7];
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore("Save", false)).getNumRecords() < 6) {
				store.closeRecordStore();
				return false;
			}
			store.getRecord(slot + 1, record, 0);
			store.closeRecordStore();
			if (record[2] <= 0) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns {stage, score} for the slot, or {0, 0} when the store is missing or too short.
	 */
	public static int[] loadRecord(byte slot) {
		int[] result = new int[2];
		byte[] record = new byte[7];
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore("Save", false)).getNumRecords() < 6) {
				store.closeRecordStore();
				return result;
			}
			store.getRecord(slot + 1, record, 0);
			store.closeRecordStore();
			result[0] = record[1];
			// Rebuilds the score from four bytes, lowest first: bytes 3 to 6 of 0x10 0x27 0 0 give
			// 10000.
			result[1] = (record[6] & 0xff) << 24 | (record[5] & 0xff) << 16 | (record[4] & 0xff) << 8 | record[3] & 0xff;
			return result;
		} catch (Exception e) {
			return result;
		}
	}

	/**
	 * RC4 key scheduling over the given key, repeated to 256 bytes, then both stream indexes are
	 * reset.
	 */
	private void rc4Init(byte[] key) {
		for (int i = 0; i < 256; i++) {
			rc4State[i] = (byte) i;
		}
		int j = 0;
		for (int i = 0; i < 256; i++) {
			// The & 0xff makes the signed byte sum act as unsigned: j 10 plus a state byte of -3
			// (253) and a key byte of 5 gives 12 either way.
			j = j + rc4State[i] + key[i % key.length] & 0xff;
			byte temp = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = temp;
		}
		rc4I = 0;
		rc4J = 0;
	}

	/**
	 * Starts at 147 and folds the bytes from last to first with hash * 147 ^ byte; a single byte
	 * 65 gives 21609 ^ 65 = 21544.
	 */
	private static final int hashString(String str) {
		byte[] bytes = str.getBytes();
		int hash = 147;
		try {
			int index = bytes.length;
			while (index > 0) {
				index--;
				hash = hash * 147 ^ bytes[index];
			}
			return hash;
		} catch (Exception e) {
			return hash;
		}
	}

	/**
	 * Reports the clock only once startup is complete; before that it returns 0.
	 */
	public static long currentTimeOrZero() {
		if (runState >= 1) {
			return System.currentTimeMillis();
		}
		return 0L;
	}

	/**
	 * Returns null while the splash is running. Later it uses the given class, or the String class
	 * with a leading slash added when the class is null.
	 */
	public static InputStream openResource(Class resourceClass, String path) {
		if (runState >= 1) {
			if (resourceClass != null) {
				return resourceClass.getResourceAsStream(path);
			}
			if (!path.startsWith("/")) {
				path = "/" + path;
			}
			return "".getClass().getResourceAsStream(path);
		}
		return null;
	}

	/**
	 * Subtracts 1 from each char and XORs it with the char's position: 'B' at index 0 gives 'A',
	 * and 'C' at index 1 gives 66 ^ 1 = 67, which is 'C' again.
	 */
	private String decodeString(String str) {
		char[] chars = new char[str.length()];
		str.getChars(0, str.length(), chars, 0);
		int index = 0;
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] - 1 ^ index++);
		}
		return new String(chars);
	}

	/**
	 * RC4 output step: each byte is XORed with the next key-stream byte, and the indexes are saved
	 * so that a later call continues the stream.
	 */
	private void rc4Crypt(byte[] input, int offset, byte[] out, int outOffset, int length) {
		int i = rc4I;
		int j = rc4J;
		for (int k = 0; k < length; k++) {
			i = i + 1 & 0xff;
			j = j + rc4State[i] & 0xff;
			byte temp = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = temp;
			// The sum of two signed bytes masked with 0xff gives the same index as the unsigned
			// sum: -128 + -1 = -129 gives 127, as does 128 + 255 = 383.
			out[outOffset + k] = (byte) (input[offset + k] ^ rc4State[rc4State[i] + rc4State[j] & 0xff]);
		}
		rc4I = i;
		rc4J = j;
	}

	/**
	 * Starts a new SHA-1 hash with the standard initial values and fresh buffers.
	 */
	private final void sha1Reset() {
		sha1H0 = 1732584193;
		sha1H1 = -271733879;
		sha1H2 = -1732584194;
		sha1H3 = 271733878;
		sha1H4 = 0;
		byteCount = 0L;
		bufferLen = 0;
		sha1H4 = -1009589776;
		block = new byte[64];
		words = new int[80];
	}

	/**
	 * Big-endian store: 0x01020304 becomes the bytes 1, 2, 3, 4.
	 */
	private static void writeInt(byte[] buf, int off, int val) {
		buf[off] = (byte) (val >>> 24);
		buf[off + 1] = (byte) (val >>> 16);
		buf[off + 2] = (byte) (val >>> 8);
		buf[off + 3] = (byte) val;
	}

	/**
	 * Compresses one 64-byte block: builds the 80-word schedule, runs the four 20-round stages and
	 * adds the result into the chaining values.
	 */
	private void sha1Block(byte[] input, int offset) {
		int[] w = words;
		int i = 0;
		while (i < 16) {
			w[i] = input[offset] << 24 | (input[offset + 1] & 0xff) << 16 | (input[offset + 2] & 0xff) << 8 | input[offset + 3] & 0xff;
			i++;
			offset += 4;
		}
		for (int t = 16; t < 80; t++) {
			int tmp = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
			// Rotates left by one, as the SHA-1 message schedule requires.
			w[t] = tmp << 1 | tmp >>> 31;
		}
		int a = sha1H0;
		int b = sha1H1;
		int c = sha1H2;
		int d = sha1H3;
		int e = sha1H4;
		int t;
		for (t = 0; t < 20; t++) {
			int tmp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[t] + 1518500249;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = tmp;
		}
		for (; t < 40; t++) {
			int tmp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] + 1859775393;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = tmp;
		}
		for (; t < 60; t++) {
			int tmp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[t] - 1894007588;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = tmp;
		}
		for (; t < 80; t++) {
			int tmp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] - 899497514;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = tmp;
		}
		sha1H0 += a;
		sha1H1 += b;
		sha1H2 += c;
		sha1H3 += d;
		sha1H4 += e;
		byteCount += 512L;
	}

	/**
	 * Pads and finishes the hash: a 0x80 byte, zeros up to byte 56, then the bit length. For 23
	 * buffered bytes one block is enough, while 60 bytes needs an extra block because 0x80 lands
	 * past byte 56.
	 */
	private final void sha1Finish(byte[] out, int offset) {
		byte[] buf = block;
		if (buf != null) {
			int len = bufferLen;
			long bits = byteCount + (len << 3);
			buf[len++] = (byte) -128;
			if (len > 56) {
				while (len < 64) {
					buf[len++] = (byte) 0;
				}
				sha1Block(buf, 0);
				len = 0;
			}
			while (len < 56) {
				buf[len++] = (byte) 0;
			}
			writeInt(buf, 56, (int) (bits >> 32));
			writeInt(buf, 60, (int) bits);
			sha1Block(buf, 0);
			// Dropping the buffers makes any later finish only copy the same result again.
			block = null;
			words = null;
		}
		writeInt(out, offset, sha1H0);
		writeInt(out, offset + 4, sha1H1);
		writeInt(out, offset + 8, sha1H2);
		writeInt(out, offset + 12, sha1H3);
		writeInt(out, offset + 16, sha1H4);
	}

	private final byte[] sha1Digest() {
		byte[] result = new byte[20];
		sha1Finish(result, 0);
		return result;
	}

	/**
	 * Tops up a partial block first, hashes whole 64-byte blocks straight from the input, then
	 * buffers the rest.
	 */
	private final void sha1Update(byte[] input, int offset, int length) {
		if (bufferLen > 0) {
			int space = 64 - bufferLen;
			if (length >= space) {
				System.arraycopy(input, offset, block, bufferLen, space);
				sha1Block(block, 0);
				bufferLen = 0;
				offset += space;
				length -= space;
			}
		}
		for (; length >= 64; length -= 64) {
			sha1Block(input, offset);
			offset += 64;
		}
		System.arraycopy(input, offset, block, bufferLen, length);
		bufferLen += length;
	}

	/**
	 * Reports the current screen only after startup; during the splash it returns null.
	 */
	public static Displayable currentDisplayable() {
		return Display.getDisplay(midlet).getCurrent() == null ? null : runState < 1 ? null : Display.getDisplay(midlet).getCurrent();
	}

	private void markStarted() {
		runState++;
	}

	/**
	 * Big-endian read, the reverse of writeInt.
	 */
	private static int readInt(byte[] input, int offset) {
		return (input[offset] & 0xff) << 24 | (input[offset + 1] & 0xff) << 16 | (input[offset + 2] & 0xff) << 8 | input[offset + 3] & 0xff;
	}

	/**
	 * Checks and decrypts the payload. The stream key is the SHA-1 of bytes 1 to 7 and the key;
	 * after decryption a SHA-1 over the 8-byte header and the plain text must equal the last 20
	 * decrypted bytes, and the plain text starts with a length and a -1 marker. Any mismatch
	 * throws IllegalArgumentException.
	 */
	private byte[] decryptBlock(byte[] key, byte[] cipher) {
		int len = cipher.length;
		if (len >= 36 && cipher[0] == xorKey) {
			sha1Reset();
			sha1Update(cipher, 1, 7);
			sha1Update(key, 0, key.length);
			rc4Init(sha1Digest());
			byte[] decrypted = new byte[len - 8];
			// For the 1083-byte table this gives 1075 bytes: the hash check covers the header and
			// the first 1055 bytes, and bytes 1055 to 1074 hold the check value.
			rc4Crypt(cipher, 8, decrypted, 0, len - 8);
			sha1Reset();
			sha1Update(cipher, 0, 8);
			sha1Update(decrypted, 0, len - 28);
			byte[] hash = sha1Digest();
			for (int i = 0; i < 20; i++) {
				if (hash[i] != decrypted[len - 28 + i]) {
					throw new IllegalArgumentException();
				}
			}
			int resultLength = readInt(decrypted, 0);
			int marker = readInt(decrypted, 4);
			byte[] result = new byte[resultLength];
			if (marker == -1) {
				// Copies len - 36 bytes, the plain text after the length, the marker and the 20
				// check bytes: 1047 bytes for this table, into an array of the stated length.
				System.arraycopy(decrypted, 8, result, 0, len - 36);
				return result;
			}
			throw new IllegalArgumentException();
		}
		throw new IllegalArgumentException();
	}

	private byte[] loadEncryptedData() {
		try {
			byte[] key = new byte[16];
			// The 16-byte key is two 8-byte halves taken from decoded strings; if either is
			// shorter than 8 bytes the copy throws and the method returns null.
			System.arraycopy(decodeString("9de;>8hg").getBytes(), 0, key, 0, 8);
			System.arraycopy(decodeString("c8dbg6a3").getBytes(), 0, key, 8, 8);
			return decryptBlock(key, data);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Turns the decrypted payload into twenty strings and the splash image; any failure, including
	 * a null payload, ends the MIDlet.
	 */
	private void initStrings() {
		try {
			data = loadEncryptedData();
			int offset = 0;
			for (int i = 0; i < strings.length; i++) {
				// Each slot gets the decimal text of a 4-byte big-endian int; the bytes 0, 0, 1, 0
				// would give "256".
				strings[i] = new StringBuffer().append("")
						.append((data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
						| data[offset + 3] & 0xff).toString();
				offset += 4;
			}
			// The image starts after the twenty 4-byte values, at offset 80.
			logoImage = Image.createImage(data, 80, data.length - 80);
			data = null;
			if (logoImage == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			data = null;
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Draws black copies one pixel up, left, right and down, then the white text on top, giving an
	 * outline.
	 */
	private static final void drawOutlinedText(Graphics g, String str, int x, int y) {
		g.setColor(0);
		g.drawString(str, x, y - 1, 20);
		g.drawString(str, x - 1, y, 20);
		g.drawString(str, x + 1, y, 20);
		g.drawString(str, x, y + 1, 20);
		g.setColor(16777215);
		g.drawString(str, x, y, 20);
	}

	/**
	 * Called at the end of the splash; it calls initGame and then resumeGame on the MIDlet, and
	 * run catches any exception from it.
	 */
	public void shutdownMidlet() throws Exception {
		((GTSMIDlet) midlet).initGame();
		((GTSMIDlet) midlet).resumeGame();
	}

	private void updateFrame() {}

	/**
	 * Splash instance: it sets the 64 ms frame and the 2048 ms deadline, decrypts the payload and
	 * shows itself; startThread then runs the splash loop.
	 */
	public GameCanvas(MIDlet midlet) {
		frameTicks = 64;
		deadline = 2048L;
		startTime = 0L;
		GameCanvas.midlet = midlet;
		initStrings();
		setFullScreenMode(true);
		Display.getDisplay(GameCanvas.midlet).setCurrent(this);
	}

	public void startThread() {
		new Thread(this).start();
	}

	/**
	 * True when the hash of strings[19] minus startTime differs from integrityConst19.
	 */
	public static boolean checkStringIntegrity19() {
		return integrityConst19 != hashString(strings[19]) - startTime;
	}

	/**
	 * Same check for strings[18] against integrityConst18.
	 */
	public static boolean checkStringIntegrity18() {
		return integrityConst18 != hashString(strings[18]) - startTime;
	}

	/**
	 * Performs the same comparison as checkStringIntegrity19.
	 */
	public static boolean checkStringIntegrity19Alt() {
		return integrityConst19 != hashString(strings[19]) - startTime;
	}
}
