/*
 * Runs one fight between two Creature objects and draws it. Each update call advances the shared
 * timer, turns and clamps the fighters, feeds the player's keys to the left fighter and
 * table-driven keys to the right one, then resolves body hits, projectiles, damage, meter, score
 * and movement in a fixed order. The right fighter's reply comes from a 0..100 roll matched
 * against closeRangeTable or farRangeTable, chosen by distance and indexed by stage and the left
 * fighter's mode. drawStaticFrame renders the HUD, background, meter bars, fighters, effects and
 * projectiles relative to cameraX. The constructors call resetRound, so fighters, timer, camera
 * and stage are set before the first update.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleView {
	/**
	 * Arena width given to each new view; the constructors copy it into arenaWidth.
	 */
	private int defaultWidth;
	/**
	 * Clip height for the background fill and fill height for clearScreen.
	 */
	private int arenaHeight;
	/**
	 * Static, so every view shares one timer. Starts at 99000 and drops by
	 * GameCanvas.lastFrameTime each update; drawTimer shows its ten-thousands and thousands
	 * digits, so 99000 reads as 99.
	 */
	public static long timeLeft;
	/**
	 * resetRound places the fighters around its midpoint, and update keeps the left fighter
	 * between 15 and arenaWidth - 15.
	 */
	public int arenaWidth;
	public Image[] images;
	public Creature leftFighter;
	public Creature rightFighter;
	/**
	 * World x shown at the screen's left edge; fighters, effects and the background are drawn at
	 * their x minus cameraX inside a 128-pixel-wide clip.
	 */
	public int cameraX;
	/**
	 * Live Effect objects from both fighters; each Effect's active flag is copied from its owner's
	 * isActive.
	 */
	private Vector projectiles;
	private Random random;
	/**
	 * Held-key mask passed to the right fighter's handleKeys every frame, kept until the next AI
	 * decision changes it.
	 */
	private int aiHeldKeys;
	/**
	 * When set, the next drawStaticFrame ends by filling the arena white and clearing this flag,
	 * so the fill lasts one frame.
	 */
	public static boolean clearPending;
	/**
	 * Points at closeRangeTable or farRangeTable only while update runs and is set back to null at
	 * its end.
	 */
	private byte[][][][] moveTable;
	/**
	 * Background offsets from randomizeShake, each in -2..2; they keep their last values on frames
	 * without shake.
	 */
	private byte shakeX;
	private byte shakeY;
	/**
	 * Right fighter's gauge from the previous update, used for the sign-change test in update.
	 */
	public short prevGauge;
	public static int roundCount;
	/**
	 * First index into both reply tables, set from GameCanvas.stageIndex / 2; the tables hold
	 * three stages, so stageIndex must stay in 0..5.
	 */
	public byte stage;
	/**
	 * Copied from the right fighter's cooldownFrames at each update; the AI only picks a reply
	 * when it is 0 or less.
	 */
	private byte attackDelay;
	/**
	 * Row of colorPalette used by drawBackground; row 0 is empty, so only 1..6 can be drawn.
	 */
	public static int colorSet = 1;
	/**
	 * Reply tables; update picks one per frame by the distance test in inRange.
	 */
	public final static byte[][][][] closeRangeTable;
	public final static byte[][][][] farRangeTable;
	/**
	 * Each row holds three colors: the area behind the background image, the ground band from y
	 * 109, and the stripe from y 117.
	 */
	public int[][] colorPalette;

	static {
		short[][][] uiFrames = {
				{ { 0, 0, 76, 58 }, { 75, 0, 39, 39 }, { 75, 41, 49, 17 } },
				{ { 0, 0, 54, 37 }, { 53, 7, 30, 30 }, { 0, 37, 88, 28 } },
				{ { 52, 3, 33, 29 }, { 0, 0, 90, 65 } } };
		// Indexed by stage, the player's mode and entry; each entry is
		// { roll min, roll max, reply, delay }. A negative reply picks an input sequence.
		byte[][][][] closeRange = new byte[3][][][];
		// Stage 0 rows exist for modes 0-3, 14-18 and 20; modes 4-13 and 19 are empty. Here a roll
		// of 0-30 gives -1, 31-50 gives -2, 51-60 gives -3, and the rest give direct replies 1, 2,
		// 20 and 0, each with delay 1.
		closeRange[0] = new byte[][][] {
				{ { 0, 30, -1, 1 }, { 31, 50, -2, 1 }, { 51, 60, -3, 1 }, { 61, 70, 1, 1 }, { 71, 80, 2, 1 },
						{ 81, 90, 20, 1 }, { 91, 100, 0, 1 } },
				{ { 0, 30, -1, 1 }, { 31, 50, -2, 1 }, { 51, 60, -3, 1 }, { 61, 70, 1, 1 }, { 71, 80, 2, 1 },
						{ 81, 90, 20, 1 }, { 91, 100, 0, 1 } },
				{ { 0, 30, -1, 1 }, { 31, 50, -2, 1 }, { 51, 60, -3, 1 }, { 61, 70, 1, 1 }, { 71, 80, 2, 1 },
						{ 81, 90, 20, 1 }, { 91, 100, 0, 1 } },
				{ { 0, 30, -1, 1 }, { 31, 50, -2, 1 }, { 51, 60, -3, 1 }, { 61, 70, 1, 1 }, { 71, 80, 2, 1 },
						{ 81, 90, 20, 1 }, { 91, 100, 0, 1 } },
				{},
				{},
				{},
				{},
				{},
				{},
				{},
				{},
				{},
				{},
				{ { 0, 30, -1, 1 }, { 31, 50, -2, 1 }, { 51, 60, -3, 1 }, { 61, 70, 1, 1 }, { 71, 80, 2, 1 },
						{ 81, 90, 20, 1 }, { 91, 100, 0, 1 } },
				{ { 0, 30, -1, 1 }, { 31, 50, -2, 1 }, { 51, 60, -3, 1 }, { 61, 70, 1, 1 }, { 71, 80, 2, 1 },
						{ 81, 90, 20, 1 }, { 91, 100, 0, 1 } },
				{ { 0, 30, -1, 1 }, { 31, 50, -2, 1 }, { 51, 60, -3, 1 }, { 61, 70, 1, 1 }, { 71, 80, 2, 1 },
						{ 81, 90, 20, 1 }, { 91, 100, 0, 1 } },
				{ { 0, 30, -1, 1 }, { 31, 50, -2, 1 }, { 51, 60, -3, 1 }, { 61, 70, 1, 1 }, { 71, 80, 2, 1 },
						{ 81, 90, 20, 1 }, { 91, 100, 0, 1 } },
				{ { 0, 30, -1, 1 }, { 31, 50, -2, 1 }, { 51, 60, -3, 1 }, { 61, 70, 1, 1 }, { 71, 80, 2, 1 },
						{ 81, 90, 20, 1 }, { 91, 100, 0, 1 } },
				{},
				{ { 0, 30, -1, 1 }, { 31, 50, -2, 1 }, { 51, 60, -3, 1 }, { 61, 70, 1, 1 }, { 71, 80, 2, 1 },
						{ 81, 90, 20, 1 }, { 91, 100, 0, 1 } } };
		// Stage 1 weights the sequence replies more: rolls 0-50 give -1 and only rolls 81-100 give
		// direct replies.
		closeRange[1] = new byte[][][] {
				{ { 0, 50, -1, 1 }, { 51, 70, -2, 1 }, { 71, 80, -3, 1 }, { 81, 85, 1, 1 }, { 86, 90, 2, 1 },
						{ 91, 95, 20, 1 }, { 96, 100, 0, 1 } },
				{ { 0, 50, -1, 1 }, { 51, 70, -2, 1 }, { 71, 80, -3, 1 }, { 81, 85, 1, 1 }, { 86, 90, 2, 1 },
						{ 91, 95, 20, 1 }, { 96, 100, 0, 1 } },
				{ { 0, 50, -1, 1 }, { 51, 70, -2, 1 }, { 71, 80, -3, 1 }, { 81, 85, 1, 1 }, { 86, 90, 2, 1 },
						{ 91, 95, 20, 1 }, { 96, 100, 0, 1 } },
				{ { 0, 50, -1, 1 }, { 51, 70, -2, 1 }, { 71, 80, -3, 1 }, { 81, 85, 1, 1 }, { 86, 90, 2, 1 },
						{ 91, 95, 20, 1 }, { 96, 100, 0, 1 } },
				{},
				{},
				{},
				{},
				{},
				{},
				{},
				{},
				{},
				{},
				{ { 0, 50, -1, 1 }, { 51, 70, -2, 1 }, { 71, 80, -3, 1 }, { 81, 85, 1, 1 }, { 86, 90, 2, 1 },
						{ 91, 95, 20, 1 }, { 96, 100, 0, 1 } },
				{ { 0, 50, -1, 1 }, { 51, 70, -2, 1 }, { 71, 80, -3, 1 }, { 81, 85, 1, 1 }, { 86, 90, 2, 1 },
						{ 91, 95, 20, 1 }, { 96, 100, 0, 1 } },
				{ { 0, 50, -1, 1 }, { 51, 70, -2, 1 }, { 71, 80, -3, 1 }, { 81, 85, 1, 1 }, { 86, 90, 2, 1 },
						{ 91, 95, 20, 1 }, { 96, 100, 0, 1 } },
				{ { 0, 50, -1, 1 }, { 51, 70, -2, 1 }, { 71, 80, -3, 1 }, { 81, 85, 1, 1 }, { 86, 90, 2, 1 },
						{ 91, 95, 20, 1 }, { 96, 100, 0, 1 } },
				{ { 0, 50, -1, 1 }, { 51, 70, -2, 1 }, { 71, 80, -3, 1 }, { 81, 85, 1, 1 }, { 86, 90, 2, 1 },
						{ 91, 95, 20, 1 }, { 96, 100, 0, 1 } },
				{},
				{ { 0, 50, -1, 1 }, { 51, 70, -2, 1 }, { 71, 80, -3, 1 }, { 81, 85, 1, 1 }, { 86, 90, 2, 1 },
						{ 91, 95, 20, 1 }, { 96, 100, 0, 1 } } };
		// Stage 2 has only four entries per mode: three sequence replies over rolls 0-90 and reply
		// 0 with delay 2 for 91-100.
		closeRange[2] = new byte[][][] { { { 0, 70, -1, 1 }, { 71, 80, -2, 1 }, { 81, 90, -3, 1 },
				{ 91, 100, 0, 2 } }, { { 0, 70, -1, 1 }, { 71, 80, -2, 1 }, { 81, 90, -3, 1 }, { 91, 100, 0, 2 } },
				{ { 0, 70, -1, 1 }, { 71, 80, -2, 1 }, { 81, 90, -3, 1 }, { 91, 100, 0, 2 } },
				{ { 0, 70, -1, 1 }, { 71, 80, -2, 1 }, { 81, 90, -3, 1 }, { 91, 100, 0, 2 } }, {}, {}, {}, {}, {}, {},
				{}, {}, {}, {}, { { 0, 70, -1, 1 }, { 71, 80, -2, 1 }, { 81, 90, -3, 1 }, { 91, 100, 0, 2 } },
				{ { 0, 70, -1, 1 }, { 71, 80, -2, 1 }, { 81, 90, -3, 1 }, { 91, 100, 0, 2 } },
				{ { 0, 70, -1, 1 }, { 71, 80, -2, 1 }, { 81, 90, -3, 1 }, { 91, 100, 0, 2 } },
				{ { 0, 70, -1, 1 }, { 71, 80, -2, 1 }, { 81, 90, -3, 1 }, { 91, 100, 0, 2 } },
				{ { 0, 70, -1, 1 }, { 71, 80, -2, 1 }, { 81, 90, -3, 1 }, { 91, 100, 0, 2 } }, {},
				{ { 0, 70, -1, 1 }, { 71, 80, -2, 1 }, { 81, 90, -3, 1 }, { 91, 100, 0, 2 } } };
		// Published only once every stage row is filled in.
		closeRangeTable = closeRange;
		byte[][][][] farRange = new byte[3][][][];
		// Far-range rows differ per mode. Where ranges overlap, as 71-90 and 90-100 in the mode 14
		// row, findMoveIndex takes the first match, so a roll of 90 gives -1.
		farRange[0] = new byte[][][] {
				{ { 0, 10, -1, 1 }, { 11, 20, -2, 1 }, { 21, 25, -3, 1 }, { 26, 45, 1, 3 }, { 46, 65, 2, 3 }, {
						66, 75, 20, 3 }, { 76, 100, 0, 3 }, },
				{ { 0, 15, -2, 1 }, { 16, 30, 1, 2 }, { 31, 45, 2, 1 }, { 46, 55, 20, 3 }, { 56, 75, 0, 4 }, {
						76, 95, -1, 1 }, { 96, 100, -3, 1 }, },
				{ { 0, 15, -2, 1 }, { 16, 30, 1, 2 }, { 31, 45, 2, 1 }, { 46, 55, 20, 3 }, { 56, 75, 0, 4 }, {
						76, 95, -1, 1 }, { 96, 100, -3, 1 }, },
				{ { 0, 10, 14, 4 }, { 11, 20, 1, 3 }, { 21, 35, 2, 2 }, { 36, 45, 0, 4 }, { 46, 60, -2, 2 }, {
						61, 85, -1, 1 }, { 86, 100, -3, 1 }, },
				{},
				{},
				{},
				{},
				{},
				{},
				{},
				{},
				{},
				{},
				{ { 0, 15, 2, 2 }, { 16, 35, 1, 2 }, { 36, 40, 0, 3 }, { 41, 50, -2, 1 }, { 51, 70, 20, 4 },
						{ 71, 90, -1, 1 }, { 90, 100, -3, 1 }, },
				{ { 0, 15, -1, 1 }, { 16, 30, -2, 1 }, { 31, 35, -3, 1 }, { 36, 55, 1, 3 }, { 56, 70, 2, 3 }, {
						71, 85, 20, 3 }, { 86, 100, 0, 3 }, },
				{ { 0, 15, -1, 1 }, { 16, 30, -2, 1 }, { 31, 35, -3, 1 }, { 36, 55, 1, 3 }, { 56, 70, 2, 3 }, {
						71, 85, 20, 3 }, { 86, 100, 0, 3 }, },
				{ { 0, 15, -1, 1 }, { 16, 30, -2, 1 }, { 31, 35, -3, 1 }, { 36, 55, 1, 3 }, { 56, 70, 2, 3 }, {
						71, 85, 20, 3 }, { 86, 100, 0, 3 }, },
				{ { 0, 15, -1, 1 }, { 16, 30, -2, 1 }, { 31, 35, -3, 1 }, { 36, 55, 1, 3 }, { 56, 70, 2, 3 }, {
						71, 85, 20, 3 }, { 86, 100, 0, 3 }, },
				{},
				{ { 0, 15, -2, 1 }, { 16, 25, 1, 1 }, { 26, 35, 2, 1 }, { 36, 50, 20, 4 }, { 51, 65, 0, 4 }, {
						66, 90, -1, 1 }, { 91, 100, -3, 1 }, }, };
		// Stage 1 far-range replies, laid out the same way as stage 0.
		farRange[1] = new byte[][][] {
				{ { 0, 15, -1, 1 }, { 16, 30, -2, 1 }, { 31, 35, -3, 1 }, { 36, 60, 1, 3 }, { 61, 80, 2, 3 }, {
						81, 90, 20, 3 }, { 91, 100, 0, 3 }, },
				{ { 0, 20, -2, 1 }, { 21, 35, 1, 3 }, { 36, 50, 2, 2 }, { 51, 60, 20, 3 }, { 61, 75, 0, 4 }, {
						76, 95, -1, 1 }, { 96, 100, -3, 1 }, },
				{ { 0, 20, -2, 1 }, { 21, 35, 1, 3 }, { 36, 50, 2, 2 }, { 51, 60, 20, 3 }, { 61, 75, 0, 4 }, {
						76, 95, -1, 1 }, { 96, 100, -3, 1 }, },
				{ { 0, 20, 14, 2 }, { 21, 35, 1, 4 }, { 36, 50, 2, 3 }, { 51, 65, 0, 4 }, { 66, 80, -2, 1 }, {
						81, 95, -1, 1 }, { 96, 100, -3, 1 }, },
				{},
				{},
				{},
				{},
				{},
				{},
				{},
				{},
				{},
				{},
				{ { 0, 25, 2, 3 }, { 26, 45, 1, 3 }, { 46, 55, 0, 4 }, { 56, 70, -2, 1 }, { 71, 80, 20, 2 }, {
						81, 90, -1, 1 }, { 91, 100, -3, 1 }, },
				{ { 0, 15, -1, 1 }, { 16, 30, -2, 1 }, { 31, 35, -3, 1 }, { 36, 55, 1, 3 }, { 56, 70, 2, 3 }, {
						71, 85, 20, 3 }, { 86, 100, 0, 3 }, },
				{ { 0, 15, -1, 1 }, { 16, 30, -2, 1 }, { 31, 35, -3, 1 }, { 36, 55, 1, 3 }, { 56, 70, 2, 3 }, {
						71, 85, 20, 3 }, { 86, 100, 0, 3 }, },
				{ { 0, 15, -1, 1 }, { 16, 30, -2, 1 }, { 31, 35, -3, 1 }, { 36, 55, 1, 3 }, { 56, 70, 2, 3 }, {
						71, 85, 20, 3 }, { 86, 100, 0, 3 }, },
				{ { 0, 15, -1, 1 }, { 16, 30, -2, 1 }, { 31, 35, -3, 1 }, { 36, 55, 1, 3 }, { 56, 70, 2, 3 }, {
						71, 85, 20, 3 }, { 86, 100, 0, 3 }, },
				{},
				{ { 0, 20, -2, 1 }, { 21, 45, 1, 2 }, { 46, 55, 2, 2 }, { 56, 65, 20, 2 }, { 66, 75, 0, 3 }, {
						76, 95, -1, 1 }, { 96, 100, -3, 1 }, }, };
		// Stage 2 far-range rows; several have six entries instead of seven, which findMoveIndex
		// handles because it scans to each row's own length.
		farRange[2] = new byte[][][] {
				{ { 0, 15, -1, 1 }, { 16, 40, -2, 1 }, { 41, 50, -3, 1 }, { 51, 70, 1, 3 }, { 71, 85, 2, 3 }, {
						86, 90, 20, 3 }, { 91, 100, 0, 3 }, },
				{ { 0, 20, 1, 4 }, { 21, 40, -2, 1 }, { 41, 55, 2, 4 }, { 56, 70, 20, 1 }, { 71, 95, 0, 3 }, {
						96, 100, -1, 1 }, },
				{ { 0, 20, 1, 4 }, { 21, 40, -2, 1 }, { 41, 55, 2, 4 }, { 56, 70, 20, 1 }, { 71, 95, 0, 3 }, {
						96, 100, -1, 1 }, },
				{ { 0, 15, 14, 1 }, { 16, 35, 1, 4 }, { 36, 50, 2, 3 }, { 51, 65, 0, 2 }, { 66, 90, -2, 1 }, {
						91, 100, -1, 1 }, },
				{},
				{},
				{},
				{},
				{},
				{},
				{},
				{},
				{},
				{},
				{ { 0, 35, 2, 4 }, { 36, 60, 1, 4 }, { 61, 70, 0, 2 }, { 71, 80, -2, 1 }, { 81, 85, 20, 1 }, {
						86, 90, -1, 1 }, { 91, 100, -3, 1 }, },
				{ { 0, 15, -1, 1 }, { 16, 30, -2, 1 }, { 31, 35, -3, 1 }, { 36, 55, 1, 3 }, { 56, 70, 2, 3 }, {
						71, 85, 20, 3 }, { 86, 100, 0, 3 }, },
				{ { 0, 15, -1, 1 }, { 16, 30, -2, 1 }, { 31, 35, -3, 1 }, { 36, 55, 1, 3 }, { 56, 70, 2, 3 }, {
						71, 85, 20, 3 }, { 86, 100, 0, 3 }, },
				{ { 0, 15, -1, 1 }, { 16, 30, -2, 1 }, { 31, 35, -3, 1 }, { 36, 55, 1, 3 }, { 56, 70, 2, 3 }, {
						71, 85, 20, 3 }, { 86, 100, 0, 3 }, },
				{ { 0, 15, -1, 1 }, { 16, 30, -2, 1 }, { 31, 35, -3, 1 }, { 36, 55, 1, 3 }, { 56, 70, 2, 3 }, {
						71, 85, 20, 3 }, { 86, 100, 0, 3 }, },
				{},
				{ { 0, 30, 1, 3 }, { 31, 55, -2, 1 }, { 56, 70, 2, 3 }, { 71, 80, 20, 1 }, { 81, 95, 0, 1 }, {
						96, 100, -1, 1 }, }, };
		farRangeTable = farRange;
	}

	/**
	 * The opponent comes from GameCanvas.opponentName. The other constructor takes both fighters
	 * explicitly.
	 */
	public BattleView(String data, GameCanvas display) {
		// Same field setup as the second constructor; only where the fighters' data comes from
		// differs.
		this.defaultWidth = 200;
		this.arenaHeight = 190;
		this.images = new Image[10];
		this.leftFighter = null;
		this.rightFighter = null;
		this.projectiles = new Vector();
		this.random = new Random();
		this.aiHeldKeys = 0;
		this.moveTable = null;
		this.shakeX = 0;
		this.shakeY = 0;
		this.prevGauge = 0;
		this.attackDelay = 0;
		this.colorPalette = new int[][] { {}, { 45567, 9642625, 13193395 }, { 12799, 3289769, 685013 },
				{ 7615139, 3289769, 36095 }, { 12185573, 16281777, 16754398 }, { 36095, 9965584, 16759552 },
				{ 14190, 5926580, 45567 } };
		// Also set again by resetRound.
		timeLeft = 99000L;
		this.images[0] = GameCanvas.sharedImages[0];
		this.arenaWidth = this.defaultWidth;
		System.gc();
		this.leftFighter = new Creature(data);
		// Reads the static GameCanvas.opponentName, so that must hold the opponent's data before
		// this constructor runs.
		this.rightFighter = new Creature(GameCanvas.opponentName);
		// Positions, facings, stage and projectile list are set here, not in the lines above.
		resetRound(display);
	}

	/**
	 * Builds a fight from two explicit fighter data strings; otherwise the same as the first
	 * constructor.
	 */
	public BattleView(String leftData, String rightData, GameCanvas display) {
		this.defaultWidth = 200;
		this.arenaHeight = 190;
		this.images = new Image[10];
		this.leftFighter = null;
		this.rightFighter = null;
		this.projectiles = new Vector();
		this.random = new Random();
		this.aiHeldKeys = 0;
		this.moveTable = null;
		this.shakeX = 0;
		this.shakeY = 0;
		this.prevGauge = 0;
		this.attackDelay = 0;
		this.colorPalette = new int[][] { {}, { 45567, 9642625, 13193395 }, { 12799, 3289769, 685013 },
				{ 7615139, 3289769, 36095 }, { 12185573, 16281777, 16754398 }, { 36095, 9965584, 16759552 },
				{ 14190, 5926580, 45567 } };
		timeLeft = 99000L;
		this.images[0] = GameCanvas.sharedImages[0];
		this.arenaWidth = this.defaultWidth;
		System.gc();
		this.leftFighter = new Creature(leftData);
		this.rightFighter = new Creature(rightData);
		resetRound(display);
	}

	/**
	 * Puts both fighters back to a round start. With arenaWidth 200 the left fighter goes to x 68,
	 * the right to 132 and cameraX to 36, so both stand 32 pixels either side of the screen's
	 * center at 64.
	 */
	public final void resetRound(GameCanvas display) {
		this.leftFighter.reset();
		this.rightFighter.reset();
		timeLeft = 99000L;
		this.leftFighter.posX = (this.arenaWidth >> 1) - 32;
		this.rightFighter.posX = (this.arenaWidth >> 1) + 32;
		this.cameraX = (this.arenaWidth >> 1) - 64;
		// Projectiles copy this flag, and hitsProjectile ignores an effect whose flag equals the
		// fighter's own, so a fighter is not hit by an effect carrying its own flag.
		this.rightFighter.isActive = true;
		this.leftFighter.facing = 1;
		this.rightFighter.facing = -1;
		// Integer division: stageIndex 4 or 5 both give stage 2.
		this.stage = (byte) (GameCanvas.stageIndex / 2);
		// Clears leftover projectiles so none carry over into the new round.
		if (this.projectiles != null)
			this.projectiles.removeAllElements();
	}

	/**
	 * Rolls new background offsets only when shake is true.
	 */
	private void randomizeShake(boolean shake) {
		if (GameCanvas.checkStringIntegrity19())
			return;
		if (shake) {
			// nextInt can be negative and Java's % keeps the sign, so each offset falls in -2..2.
			this.shakeX = (byte) (this.random.nextInt() % 3);
			this.shakeY = (byte) (this.random.nextInt() % 3);
		}
	}

	/**
	 * Draws one frame in layers: black fill, HUD, background, meter bars, right fighter, then left
	 * fighter on top, hit counter, effects and projectiles. With animate false, fighter effects
	 * and projectiles are not drawn.
	 */
	public final void drawStaticFrame(Graphics g, boolean animate) {
		if (GameCanvas.checkStringIntegrity18())
			return;
		GameCanvas.fillScreen(g, 0);
		// Both the HUD and the background depend on images[0] being loaded.
		if (this.images[0] != null)
			this.drawHud(GameCanvas.sharedImages, 3, 8, GameCanvas.spriteRegions, GameCanvas.portraitRegions);
		if (this.images[0] != null)
			this.drawBackground(g, this.images[0]);
		drawMeterBars(g, GameCanvas.sharedImages[2], 8, 129, GameCanvas.spriteRegions);
		this.rightFighter.draw(g, this.cameraX, animate);
		this.leftFighter.draw(g, this.cameraX, animate);
		// The left fighter shows the right fighter's hitCount while the right fighter's tick is
		// below its tickLimit.
		if (this.rightFighter.tick < this.rightFighter.tickLimit)
			this.leftFighter.drawNumber(g, GameCanvas.hitNumImage, this.rightFighter.hitCount, 3, GameCanvas.chainHitRegions,
					GameCanvas.hitImage);
		if (animate) {
			// A fighter's effect is drawn only while invulnTimer is 0; a set wasHurt skips the
			// drawing for one frame and is cleared here.
			if (this.leftFighter.invulnTimer == 0) {
				if (!this.leftFighter.wasHurt)
					this.leftFighter.drawEffect(g, (this.leftFighter.posX - this.cameraX) + this.leftFighter.screenPos[0],
							this.leftFighter.posY + this.leftFighter.screenPos[1]);
				else
					this.leftFighter.wasHurt = false;
			}
			if (this.rightFighter.invulnTimer == 0) {
				if (!this.rightFighter.wasHurt)
					this.rightFighter.drawEffect(g,
							(this.rightFighter.posX - this.cameraX) + this.rightFighter.screenPos[0],
							this.rightFighter.posY + this.rightFighter.screenPos[1]);
				else
					this.rightFighter.wasHurt = false;
			}
			// Projectiles go last so they appear above both fighters.
			for (int i = 0; i < this.projectiles.size(); i++)
				((Effect) this.projectiles.elementAt(i)).draw(g, this.cameraX, 0);
		}
		// Done after everything else so the white fill covers this frame's arena.
		if (clearPending) {
			clearScreen(g);
		}
	}

	/**
	 * Fills the arena color, draws the scrolling background image and two ground bands, and on
	 * scene 73 prints the score.
	 */
	private void drawBackground(Graphics g, Image bg) {
		if (GameCanvas.checkStringIntegrity18())
			return;
		// The horizontal shake is added only for this draw and removed again before returning, so
		// fighters and projectiles use the unshaken cameraX.
		this.cameraX += this.shakeX;
		g.setColor(this.colorPalette[colorSet][0]);
		g.setClip(0, 30, 128, this.arenaHeight);
		g.fillRect(0, 30, 128, 94);
		// The image's bottom edge lands on y 109 plus shakeY; for an image 79 pixels tall its top
		// is at y 30.
		GameCanvas.drawSpriteFlip(bg, 0, 0, bg.getWidth(), bg.getHeight(), -this.cameraX,
				109 - bg.getHeight() + this.shakeY, 0);
		g.setClip(0, 0, 128, 149);
		g.setColor(this.colorPalette[colorSet][1]);
		g.fillRect(0, 109, 128, 20);
		g.setColor(this.colorPalette[colorSet][2]);
		g.fillRect(0, 117, 128, 8);
		this.cameraX -= this.shakeX;
		// Scene 73 overlays the score label followed by Creature.score.
		if (GameCanvas.sceneId == 73) {
			g.setColor(16777215);
			g.setClip(0, 0, 128, 149);
			if (this.leftFighter != null)
				g.drawString("得分 " + Creature.score, 3, 30, 0);
		}
	}

	/**
	 * Fills white from y 25 with height 25 + arenaHeight; the 149-pixel clip cuts the fill off at
	 * the screen bottom.
	 */
	private void clearScreen(Graphics g) {
		g.setColor(16777215);
		g.setClip(0, 0, 128, 149);
		g.fillRect(0, 25, 128, 25 + this.arenaHeight);
		clearPending = false;
	}

	/**
	 * Each bar sprite is drawn whole, then its empty share is painted black. Width w =
	 * spriteRegions[2][2]; maxMeter must be non-zero for both divisions.
	 */
	private void drawMeterBars(Graphics g, Image meterImage, int marginX, int barY, short[][] spriteRegions) {
		g.setClip(0, 0, 128, 149);
		// A full meter blinks: the sprite is drawn only while blinkPhase is below 7.
		if (this.leftFighter.meter != this.leftFighter.maxMeter)
			GameCanvas.drawSprite(meterImage, spriteRegions[2][0], spriteRegions[2][1], spriteRegions[2][2], spriteRegions[2][3], marginX + 10,
					barY, 0);
		else if (this.leftFighter.blinkPhase < 7)
			GameCanvas.drawSprite(meterImage, spriteRegions[2][0], spriteRegions[2][1], spriteRegions[2][2], spriteRegions[2][3], marginX + 10,
					barY, 0);
		// The right bar is mirrored and sits at 128 - marginX - w - 10, so with marginX 8 and w 40
		// it starts at x 70 while the left bar starts at 18.
		if (this.rightFighter.meter != this.rightFighter.maxMeter)
			GameCanvas.drawSprite(meterImage, spriteRegions[2][0], spriteRegions[2][1], spriteRegions[2][2], spriteRegions[2][3],
					128 - marginX - spriteRegions[2][2] - 10, barY, GameCanvas.mirrorTransform);
		else if (this.rightFighter.blinkPhase < 7)
			GameCanvas.drawSprite(meterImage, spriteRegions[2][0], spriteRegions[2][1], spriteRegions[2][2], spriteRegions[2][3],
					128 - marginX - spriteRegions[2][2] - 10, barY, GameCanvas.mirrorTransform);

		g.setClip(0, 0, 128, 149);
		g.setColor(0);
		// Left bar empties from its right end: with w 40, meter 30 and maxMeter 100 the filled
		// part is 12 pixels and black covers the remaining 28.
		g.fillRect(marginX + 10 +
				spriteRegions[2][2] * this.leftFighter.meter / this.leftFighter.maxMeter, barY,
				spriteRegions[2][2] - spriteRegions[2][2] * this.leftFighter.meter / this.leftFighter.maxMeter, spriteRegions[2][3]);
		// Right bar empties from its left end: the black width is w * (maxMeter - meter) /
		// maxMeter, starting at the bar's x.
		g.fillRect(128 - marginX - spriteRegions[2][2] - 10, barY, spriteRegions[2][2] *
				(this.rightFighter.maxMeter - this.rightFighter.meter) / this.rightFighter.maxMeter,
				spriteRegions[2][3]);
	}
	/**
	 * Draws portraits, health bars, the timer and round markers. Nothing is drawn unless both
	 * fighters and portraitRegions are present.
	 */
	private void drawHud(Image[] uiImgs, int hudX, int hudY, short[][] spriteRegions, short[][] portraitRegions) {
		if (this.leftFighter != null && this.rightFighter != null && portraitRegions != null) {
			// Portraits are picked by each fighter's listIndex; the right one sits 98 pixels
			// further right and is mirrored.
			GameCanvas.drawSprite(uiImgs[1], portraitRegions[this.leftFighter.listIndex][0], portraitRegions[this.leftFighter.listIndex][1],
					portraitRegions[this.leftFighter.listIndex][2], portraitRegions[this.leftFighter.listIndex][3], hudX,
					hudY, 0);
			GameCanvas.drawSprite(uiImgs[1], portraitRegions[this.rightFighter.listIndex][0],
					portraitRegions[this.rightFighter.listIndex][1], portraitRegions[this.rightFighter.listIndex][2],
					portraitRegions[this.rightFighter.listIndex][3], hudX + 96 + 2, hudY, GameCanvas.mirrorTransform);

			GameCanvas.drawSprite(uiImgs[2], spriteRegions[0][0], spriteRegions[0][1], spriteRegions[0][2], spriteRegions[0][3],
					hudX + 24, hudY + 5, 0);
			GameCanvas.drawSprite(uiImgs[2], spriteRegions[0][0], spriteRegions[0][1], spriteRegions[0][2], spriteRegions[0][3],
					hudX + 24 + 45, hudY + 5, GameCanvas.mirrorTransform);

			// Left health width is w * health / maxHealth, so the bar shrinks toward its left end.
			GameCanvas.drawSprite(uiImgs[2], spriteRegions[1][0], spriteRegions[1][1],
					spriteRegions[1][2] * this.leftFighter.health / this.leftFighter.maxHealth, spriteRegions[1][3],
					hudX + 24, hudY + 6, 0);

			// Right health keeps the same width but shifts right by the lost share; with w 40 and
			// health 25 of 100 it is 10 pixels wide at hudX + 69 + 30, so it shrinks toward its
			// right end.
			GameCanvas.drawSprite(uiImgs[2], spriteRegions[1][0], spriteRegions[1][1],
					spriteRegions[1][2] * this.rightFighter.health / this.rightFighter.maxHealth, spriteRegions[1][3],
					hudX + 24 + 45 +
							spriteRegions[1][2] * (this.rightFighter.maxHealth - this.rightFighter.health) /
									this.rightFighter.maxHealth,
					hudY + 6, GameCanvas.mirrorTransform);
			// Any value under 1000, negative included, divides to 0 or less and is shown as 00, so
			// the display never goes below zero.
			if (timeLeft / 1000L > 0L)
				drawTimer(timeLeft, GameCanvas.sharedImages[6], GameCanvas.numberRegions, 61);
			else
				drawTimer(0L, GameCanvas.sharedImages[6], GameCanvas.numberRegions, 61);

			// Scenes 63, 64, 73 and 74 show no round markers.
			if (GameCanvas.sceneId != 63 && GameCanvas.sceneId != 64 && GameCanvas.sceneId != 73
					&& GameCanvas.sceneId != 74) {
				// Two empty slots per side come first; the filled markers for roundResults are
				// drawn over the same slots, left side starting at 54 + hudX - 15.
				for (int k = 0; k < 2; k++) {
					GameCanvas.drawSprite(uiImgs[2], spriteRegions[3][0],
							spriteRegions[3][1], spriteRegions[3][2], spriteRegions[3][3],
							(54 + hudX - 15) + k * (spriteRegions[3][2] + 1), hudY + 18, 0);
				}

				for (int k = 0; k < GameCanvas.roundResults[0]; k++) {
					GameCanvas.drawSprite(uiImgs[2], spriteRegions[4][0],
							spriteRegions[4][1], spriteRegions[4][2], spriteRegions[4][3],
							(54 + hudX - 15) + k * (spriteRegions[3][2] + 1), hudY + 18, 0);
				}

				// The right side's slots start 30 pixels to the right of the left side's.
				for (int k = 0; k < 2; k++) {
					GameCanvas.drawSprite(uiImgs[2], spriteRegions[3][0],
							spriteRegions[3][1], spriteRegions[3][2], spriteRegions[3][3],
							(54 + hudX + 15) + k * (spriteRegions[3][2] + 1), hudY + 18, 0);
				}

				for (int k = 0; k < GameCanvas.roundResults[1]; k++) {
					GameCanvas.drawSprite(uiImgs[2], spriteRegions[4][0],
							spriteRegions[4][1], spriteRegions[4][2], spriteRegions[4][3],
							(54 + hudX + 15) + k * (spriteRegions[3][2] + 1), hudY + 18, 0);
				}
			}
		}
	}

	/**
	 * Draws the end-of-round pose without HUD or effects. The winner takes state 18; the loser
	 * takes 17 when the winner's roundResults count is 2, otherwise 19.
	 */
	public final void paintStage(Graphics g, boolean leftWon) {
		drawBackground(g, this.images[0]);
		if (leftWon) {
			this.leftFighter.state = 18;
			if (GameCanvas.roundResults[0] == 2)
				this.rightFighter.state = 17;
			else
				this.rightFighter.state = 19;
			// Called after the state change and before drawing, so each sprite is drawn in its new
			// state.
			this.leftFighter.clampFacing();
			this.rightFighter.clampFacing();
			this.leftFighter.drawSprite(g, this.cameraX);
			this.rightFighter.drawSprite(g, this.cameraX);
		} else {
			if (GameCanvas.roundResults[1] == 2)
				this.leftFighter.state = 17;
			else
				this.leftFighter.state = 19;
			this.rightFighter.state = 18;
			this.leftFighter.clampFacing();
			this.rightFighter.clampFacing();
			this.leftFighter.drawSprite(g, this.cameraX);
			this.rightFighter.drawSprite(g, this.cameraX);
		}
	}

	/**
	 * Draws two digits: tens at offsetX - 1 and ones at offsetX + 6, both at y 10. For n 45678 the
	 * tens digit is 4 and the ones digit is 45 - 40 = 5; n must stay below 100000 or the tens
	 * index passes 9.
	 */
	private void drawTimer(long n, Image digitSprite, short[][] frames, int offsetX) {
		drawDigit((int) (n / 10000L), digitSprite, frames, offsetX - 1, 10);
		drawDigit((int) ((n / 1000L) - (n / 10000L) * 10L), digitSprite, frames, offsetX + 6, 10);
	}

	/**
	 * Centers the digit frame on x by subtracting half its width; without an image it writes the
	 * digit as text instead.
	 */
	private static void drawDigit(int i, Image numberImg, short[][] frameTable, int x, int y) {
		if (numberImg != null)
			GameCanvas.drawSprite(numberImg, frameTable[i][0], frameTable[i][1], frameTable[i][2], frameTable[i][3],
					x - (frameTable[i][2] >> 1), y, 0);
		else {
			GameCanvas.currentGraphics.setClip(0, 0, 128, 149);
			GameCanvas.currentGraphics.setColor(16776960);
			GameCanvas.currentGraphics.drawString(i + "", x, y, GameCanvas.anchorFlags);
		}
	}

	/**
	 * Advances the fight by one frame. The steps must keep this order: facing and clamps, shake
	 * and camera, flag reset, input, AI, body hits, projectile hits, guard, damage, meter, score,
	 * pushback, creature updates, spawns, movement, projectile aging.
	 */
	public final void update(int pressedKeys, int heldKeys) {
		BattleView.timeLeft -= GameCanvas.lastFrameTime;

		// Fighters at the same x count as left fighter on the left.
		if (this.leftFighter.posX <= this.rightFighter.posX) {
			this.leftFighter.facing = 1;
			this.rightFighter.facing = -1;
		} else {
			this.leftFighter.facing = -1;
			this.rightFighter.facing = 1;
		}

		// The left fighter is kept inside the arena, but the right fighter is kept in the camera
		// window, from cameraX - 15 to cameraX + 113.
		if (this.leftFighter.posX > this.arenaWidth - 15)
			this.leftFighter.posX = this.arenaWidth - 15;
		if (this.leftFighter.posX < 15)
			this.leftFighter.posX = 15;

		if (this.rightFighter.posX - this.cameraX > 113)
			this.rightFighter.posX = 113 + this.cameraX;
		if (this.rightFighter.posX - this.cameraX < -15)
			this.rightFighter.posX = -15 + this.cameraX;

		boolean shakeScreen = false;

		if (this.leftFighter.mode == 16 || this.rightFighter.mode == 16)
			shakeScreen = true;

		if (this.leftFighter.isNear(this.cameraX) || this.rightFighter.isNear(this.cameraX))
			shakeScreen = true;

		randomizeShake(shakeScreen);

		// The camera follows the left fighter: within half its delay of either screen edge,
		// cameraX moves by that half. With delay 20, cameraX 36 and posX 40, the gap 4 is under
		// 10, so cameraX becomes 26.
		if (Math.abs(this.cameraX - this.leftFighter.posX) < (this.leftFighter.delay >> 1))
			this.cameraX -= (this.leftFighter.delay >> 1);
		if (Math.abs((this.cameraX + 128) - this.leftFighter.posX) < (this.leftFighter.delay >> 1))
			this.cameraX += (this.leftFighter.delay >> 1);

		// These per-frame flags are cleared here so the hit checks below can set them afresh.
		this.leftFighter.changed = false;
		this.rightFighter.changed = false;
		this.leftFighter.targetValue = 0;
		this.rightFighter.targetValue = 0;
		this.leftFighter.visible = false;
		this.rightFighter.visible = false;
		this.leftFighter.drawOverlay = false;
		this.rightFighter.drawOverlay = false;

		// Counts each frame where the right fighter's gauge goes from positive to negative.
		// prevGauge keeps the previous frame's value for that edge test.
		if (this.prevGauge > 0 && this.rightFighter.gauge < 0)
			roundCount++;
		this.prevGauge = this.rightFighter.gauge;

		this.leftFighter.handleKeys(pressedKeys, heldKeys);
		// The right fighter never gets presses. Its held keys are whatever aiHeldKeys the last
		// decision left.
		this.rightFighter.handleKeys(0, this.aiHeldKeys);

		// The distance test uses the left fighter's range only.
		if (inRange(this.leftFighter, this.rightFighter))
			this.moveTable = closeRangeTable;
		else
			this.moveTable = farRangeTable;

		this.attackDelay = this.rightFighter.cooldownFrames;
		if (this.attackDelay <= 0)
			if (GameCanvas.sceneId != 63) {
				// Math.abs(nextInt()) % 101 gives a roll in 0..100. For stage 0 close range in
				// mode 0, a roll of 55 matches the -3 entry; applyMove returns true, and
				// setMoveState queues the last sequence if the right meter is full, otherwise a
				// random one.
				byte moveIndex = findMoveIndex(Math.abs(this.random.nextInt()) % 101, this.moveTable, this.leftFighter);
				if (applyMove(this.moveTable, this.leftFighter, this.rightFighter, moveIndex))
					switch (this.moveTable[this.stage][this.leftFighter.mode][moveIndex][2]) {
						case -2:
							setMoveState((byte) 1, this.rightFighter);
							break;
						case -1:
							setMoveState((byte) 0, this.rightFighter);
							break;
						case -3:
							if (this.rightFighter.meter == this.rightFighter.maxMeter)
								setMoveState((byte) 2, this.rightFighter);
							else
								setMoveState((byte) 0, this.rightFighter);
							break;
					}
			} else {
				this.attackDelay = 4;
				this.rightFighter.setState((byte) 1);
				if (this.rightFighter.facing > 0)
					this.aiHeldKeys = 64;
				else
					this.aiHeldKeys = 16;
			}

		// visible here marks a fighter hit this frame: the other fighter's hitFrameC box overlaps
		// its hitFrameA box.
		this.rightFighter.visible = hitsOpponent(this.leftFighter, this.rightFighter);
		this.leftFighter.visible = hitsOpponent(this.rightFighter, this.leftFighter);

		// A hit fighter in mode 14 only gets drawOverlay set; any other mode calls copyFrom with
		// the attacker.
		if (this.rightFighter.visible)
			if (this.rightFighter.mode != 14)
				this.rightFighter.copyFrom(this.leftFighter);
			else
				this.rightFighter.drawOverlay = true;

		if (this.leftFighter.visible)
			if (this.leftFighter.mode != 14)
				this.leftFighter.copyFrom(this.rightFighter);
			else
				this.leftFighter.drawOverlay = true;

		// Only pairs with different active flags can collide, so a projectile never pairs with
		// itself. The labeled break stops after the first pair, so at most one pair is removed per
		// frame.
		if (this.projectiles.size() > 1)
			search: for (int i = 0; i < this.projectiles.size(); i++) {
				for (int k = 1; k < this.projectiles.size(); k++) {
					if (((Effect) this.projectiles.elementAt(i)).active != ((Effect) this.projectiles.elementAt(k)).active
							&&
							projectilesCollide((Effect) this.projectiles.elementAt(i),
									(Effect) this.projectiles.elementAt(k))) {
						this.projectiles.removeElementAt(k);
						this.projectiles.removeElementAt(i);
						break search;
					}
				}
			}
		// At most one projectile hits a fighter per frame; the loop stops at the first hit.
		int i = 0;
		while (i < this.projectiles.size()) {
			if (hitsProjectile(this.leftFighter, (Effect) this.projectiles.elementAt(i), this.leftFighter.posX,
					this.leftFighter.posY)) {
				this.projectiles.removeElementAt(i);
				if (this.leftFighter.mode != 14)
					this.leftFighter.setState((byte) 17);
				this.leftFighter.visible = true;
				break;
			}
			if (hitsProjectile(this.rightFighter, (Effect) this.projectiles.elementAt(i), this.rightFighter.posX,
					this.rightFighter.posY)) {
				this.projectiles.removeElementAt(i);
				if (this.rightFighter.mode != 14) {
					// The right fighter also gets 3 cooldown frames, so the AI waits before its
					// next reply.
					this.rightFighter.cooldownFrames = 3;
					this.rightFighter.setState((byte) 17);
				}
				this.rightFighter.visible = true;
				break;
			}
			i++;
		}
		// Guard state is settled before damage, so applyHit sees the mode set this frame.
		updateGuardState(this.leftFighter, this.rightFighter);
		updateGuardState(this.rightFighter, this.leftFighter);
		applyHit(this.leftFighter, this.rightFighter);
		applyHit(this.rightFighter, this.leftFighter);
		applyMeterGain(this.leftFighter, this.rightFighter);
		applyMeterGain(this.rightFighter, this.leftFighter);
		// Only the left fighter is ever passed as the scorer.
		awardScore(this.leftFighter, this.rightFighter);

		// A hit moves both fighters 1 pixel the same way: the right fighter steps back against its
		// facing and the left one steps forward, so they slide as a pair.
		if (this.rightFighter.visible) {
			this.rightFighter.posX -= 1 * this.rightFighter.facing;
			this.leftFighter.posX += 1 * this.leftFighter.facing;
		}
		if (this.leftFighter.visible) {
			this.leftFighter.posX -= 1 * this.leftFighter.facing;
			this.rightFighter.posX += 1 * this.rightFighter.facing;
		}

		this.rightFighter.update();
		this.leftFighter.update();
		// Spawns run after Creature.update, so a trigger raised during this update fires in the
		// same frame.
		spawnProjectile(this.projectiles, this.leftFighter);
		spawnProjectile(this.projectiles, this.rightFighter);
		updateFighterPositions();
		// k-- after a removal makes the next element, which shifted into slot k, get checked.
		for (int k = 0; k < this.projectiles.size(); k++) {
			((Effect) this.projectiles.elementAt(k)).advance();
			if (((Effect) this.projectiles.elementAt(k)).lifetime == 0) {
				this.projectiles.removeElementAt(k);
				k--;
			}
		}
		// Released so the table reference only exists during update.
		this.moveTable = null;
	}

	/**
	 * Moves fighters for the frame: mode 17 fighters move back by jumpSpeed, overlapping fighters
	 * are pushed apart, then movement targets are applied.
	 */
	private void updateFighterPositions() {
		if (this.leftFighter.mode == 17)
			this.leftFighter.moveBy(-this.leftFighter.facing, this.leftFighter.jumpSpeed);
		if (this.rightFighter.mode == 17)
			this.rightFighter.moveBy(-this.rightFighter.facing, this.rightFighter.jumpSpeed);
		// When neither is in mode 17 and they are closer than the left fighter's delay, each moves
		// 3 pixels away from the other. Left 100 and right 105 become 97 and 108; equal positions
		// give left +3 and right -3.
		if (this.leftFighter.mode != 17 && this.rightFighter.mode != 17 &&
				Math.abs(this.leftFighter.posX - this.rightFighter.posX) < this.leftFighter.delay)
			if (this.leftFighter.posX - this.rightFighter.posX != 0) {
				this.leftFighter.posX += (3 * (this.leftFighter.posX - this.rightFighter.posX)) /
						Math.abs(this.leftFighter.posX - this.rightFighter.posX);
				this.rightFighter.posX -= (3 * (this.leftFighter.posX - this.rightFighter.posX)) /
						Math.abs(this.leftFighter.posX - this.rightFighter.posX);
			} else {
				this.leftFighter.posX += 3;
				this.rightFighter.posX -= 3;
			}

		// The distance is measured again after the push above.
		if (this.leftFighter.mode != 17 && this.rightFighter.mode != 17)
			if (Math.abs(this.leftFighter.posX - this.rightFighter.posX) < this.leftFighter.delay) {
				int dist = 0;
				// When either fighter changed, both move by the same sum of facing * targetValue.
				// With left facing 1 and target 4 and right facing -1 and target 0, both shift 4
				// pixels.
				if (this.leftFighter.changed || this.rightFighter.changed)
					dist = this.leftFighter.facing * this.leftFighter.targetValue +
							this.rightFighter.facing * this.rightFighter.targetValue;
				if (dist != 0) {
					this.leftFighter.moveX(dist);
					this.rightFighter.moveX(dist);
				} else {
					this.leftFighter.setTarget(this.leftFighter.facing, this.leftFighter.targetValue);
					this.rightFighter.setTarget(this.rightFighter.facing, this.rightFighter.targetValue);
				}
			} else {
				this.leftFighter.moveBy(this.leftFighter.facing, this.leftFighter.targetValue);
				this.rightFighter.moveBy(this.rightFighter.facing, this.rightFighter.targetValue);
			}
		else {
			this.leftFighter.moveBy(this.leftFighter.facing, this.leftFighter.targetValue);
			this.rightFighter.moveBy(this.rightFighter.facing, this.rightFighter.targetValue);
		}
	}

	/**
	 * Spawns one Effect at the fighter's posX/posY plus screenPos when its trigger is set and
	 * pauseTimer is 0; the trigger is then cleared and pauseTimer set to 30, which blocks another
	 * spawn until it is back to 0.
	 */
	private static void spawnProjectile(Vector list, Creature fighter) {
		if (fighter.onTrigger && fighter.pauseTimer == 0) {
			list.addElement(new Effect((byte) (fighter.getDamageType() + fighter.listIndex),
					fighter.posX + fighter.screenPos[0], fighter.posY + fighter.screenPos[1],
					fighter.effectSprite,
					fighter.facing, fighter.isActive, fighter.lastState));
			fighter.onTrigger = false;
			fighter.pauseTimer = 30;
		}
	}

	/**
	 * Returns the first entry whose inclusive range holds roll. With no match it returns the row
	 * length, and update's indexing then relies on every reached mode having a row that covers
	 * 0..100.
	 */
	private byte findMoveIndex(int roll, byte[][][][] replyTable, Creature fighter) {
		byte i = 0;
		while (i < replyTable[this.stage][fighter.mode].length) {
			if (replyTable[this.stage][fighter.mode][i][0] <= roll &&
					roll <= replyTable[this.stage][fighter.mode][i][1])
				break;
			i++;
		}
		return i;
	}

	/**
	 * A negative reply clears the keys, sets cooldown 2 and returns true so update can queue a
	 * sequence. Any other reply sets the defender's state to it, takes cooldown from column 3,
	 * sets aiHeldKeys, and returns false.
	 */
	private boolean applyMove(byte[][][][] replyTable, Creature attacker, Creature defender,
			byte moveIndex) {
		if (replyTable[this.stage][attacker.mode][moveIndex][2] < 0) {
			this.aiHeldKeys = 0;
			defender.cooldownFrames = 2;
			return true;
		}
		defender.setState(replyTable[this.stage][attacker.mode][moveIndex][2]);
		defender.cooldownFrames = replyTable[this.stage][attacker.mode][moveIndex][3];
		switch (replyTable[this.stage][attacker.mode][moveIndex][2]) {
			// Replies 0, 16 and 17 release all held keys.
			case 0:
			case 16:
			case 17:
				this.aiHeldKeys = 0;
				break;
			// aiHeldKeys is fed to the right fighter's handleKeys as its held keys. Cases 1 and 2
			// map facing to 64/16, while 14 and 20 use the reverse mapping.
			case 1:
				if (defender.facing > 0)
					this.aiHeldKeys = 64;
				else
					this.aiHeldKeys = 16;
				break;
			case 2:
				if (defender.facing > 0)
					this.aiHeldKeys = 64;
				else
					this.aiHeldKeys = 16;
				break;
			case 14:
				if (defender.facing > 0)
					this.aiHeldKeys = 16;
				else
					this.aiHeldKeys = 64;
				break;
			case 20:
				if (defender.facing > 0)
					this.aiHeldKeys = 16;
				else
					this.aiHeldKeys = 64;
		}
		return false;
	}

	private static void applyHit(Creature attacker, Creature target) {
		// Only a visible target of a mode-3 attacker is affected. A target with drawOverlay loses
		// gauge from guardDamageTable instead of taking damageTable damage.
		if (attacker.mode != 3 || !target.visible)
			return;
		// damageTable and guardDamageTable are indexed by the attacker's state, so they need an
		// entry for every state a mode-3 attacker can have.
		if (!target.drawOverlay)
			target.takeDamage(attacker.damageTable[attacker.state]);
		else
			target.reduceGauge(attacker.guardDamageTable[attacker.state]);
	}

	/**
	 * Hits stopped by drawOverlay earn no score; the score comes from scoreTable at the attacker's
	 * state.
	 */
	private static void awardScore(Creature attacker, Creature target) {
		if (target.visible && !target.drawOverlay)
			Creature.addScore(attacker.scoreTable[attacker.state]);
	}

	/**
	 * Passes meterGainTable at the attacker's state to the attacker's heal method, under the same
	 * conditions as awardScore.
	 */
	private static void applyMeterGain(Creature attacker, Creature target) {
		if (target.visible && !target.drawOverlay)
			attacker.heal(attacker.meterGainTable[attacker.state]);
	}

	/**
	 * With range 20 the limit is 20 * 5 / 2 = 50, so fighters 49 pixels apart are in range and 50
	 * are not.
	 */
	private static boolean inRange(Creature a, Creature b) {
		return Math.abs(a.posX - b.posX) < a.range * 5 / 2;
	}

	/**
	 * Clears cooldownFrames, sets state 3 and fills 8 inputQueue slots from a packed int, low
	 * nibble first: 0x321 gives 1, 2, 3, 0, 0, 0, 0, 0. The source is always
	 * rightFighter.frameData, whatever dst is.
	 */
	private void setMoveState(byte state, Creature dst) {
		dst.cooldownFrames = 0;
		int moveSeq;
		switch (state) {
			case 0:
				dst.setState((byte) 3);
				// The random slot is in 0..length-2, so it can be the one sequence 1 uses but
				// never the last; frameData needs at least two entries.
				int stateSlot = Math.abs(this.random.nextInt()) % (this.rightFighter.frameData.length - 1);
				moveSeq = this.rightFighter.frameData[stateSlot];
				for (int i = 0; i < 8; i++) {
					dst.inputQueue[i] = (byte) (moveSeq & 0xf);
					moveSeq >>= 4;
				}
				break;
			case 1:
				dst.setState((byte) 3);
				moveSeq = this.rightFighter.frameData[this.rightFighter.frameData.length - 2];
				for (int i = 0; i < 8; i++) {
					dst.inputQueue[i] = (byte) (moveSeq & 0xf);
					moveSeq >>= 4;
				}
				break;
			case 2:
				// Sequence 2 empties the right fighter's meter before queuing the last entry in
				// frameData.
				this.rightFighter.meter = 0;
				dst.setState((byte) 3);
				moveSeq = this.rightFighter.frameData[this.rightFighter.frameData.length - 1];
				for (int i = 0; i < 8; i++) {
					dst.inputQueue[i] = (byte) (moveSeq & 0xf);
					moveSeq >>= 4;
				}
		}
	}

	/**
	 * Puts a mode-20 fighter into state 14 while the other is in mode 3, and a mode-14 fighter
	 * into state 20 once the other leaves mode 3.
	 */
	private static void updateGuardState(Creature creature, Creature attacker) {
		if (attacker.mode == 3 && creature.mode == 20)
			creature.setState((byte) 14);
		if (attacker.mode != 3 && creature.mode == 14)
			creature.setState((byte) 20);
	}

	/**
	 * Effects are ignored when their active flag equals the fighter's. The fighter box takes x, y,
	 * width and height from hitFrameA[1..4] plus offsetX/offsetY; the effect box is centered on
	 * effect.x with width getBound(..., 3) and height getBound(..., 4).
	 */
	private static boolean hitsProjectile(Creature fighter, Effect effect, int offsetX, int offsetY) {
		if (fighter.isActive == effect.active)
			return false;
		return rectsOverlap(fighter.hitFrameA[1] + offsetX, fighter.hitFrameA[2] + offsetY, fighter.hitFrameA[3],
				fighter.hitFrameA[4],
				effect.x - (effect.sprite.getBound(effect.animId, effect.frame, (byte) 3) >> 1),
				effect.y, effect.sprite.getBound(effect.animId, effect.frame, (byte) 3),
				effect.sprite.getBound(effect.animId, effect.frame, (byte) 4));
	}

	/**
	 * Unlike hitsProjectile, both boxes start at the effect's x with no centering.
	 */
	private static boolean projectilesCollide(Effect a, Effect b) {
		return rectsOverlap(a.x, a.y, a.sprite.getBound(a.animId, a.frame, (byte) 3),
				a.sprite.getBound(a.animId, a.frame, (byte) 4),
				b.x, b.y, b.sprite.getBound(b.animId, b.frame, (byte) 3),
				b.sprite.getBound(b.animId, b.frame, (byte) 4));
	}

	/**
	 * Tests a's hitFrameC box against b's hitFrameA box, each placed at its owner's position.
	 */
	private static boolean hitsOpponent(Creature a, Creature b) {
		return boxesOverlap(a.hitFrameC, b.hitFrameA, a.posX, a.posY, b.posX, b.posY);
	}

	/**
	 * Each box array holds x, y, width and height at indices 1-4; index 0 is not read here.
	 */
	private static boolean boxesOverlap(int[] boxA, int[] boxB, int xA, int yA, int xB, int yB) {
		return rectsOverlap(boxA[1] + xA, boxA[2] + yA, boxA[3], boxA[4], boxB[1] + xB, boxB[2] + yB, boxB[3],
				boxB[4]);
	}

	/**
	 * Edges are inclusive, so boxes that only touch count as overlapping: a box at x 0 with width
	 * 10 overlaps one starting at x 10.
	 */
	private static boolean rectsOverlap(int xA, int yA, int wA, int hA, int xB, int yB, int wB, int hB) {
		return xA + wA >= xB && xB + wB >= xA && yA + hA >= yB && yB + hB >= yA;
	}
}
