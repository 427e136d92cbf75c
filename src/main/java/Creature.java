/*
 * A fighter that loads its sprites by name and per-move tables from two resource files, then runs
 * as a small state machine keyed on mode. Its data tables and combo codes exist only after reset,
 * which calls loadTables. handleKeys turns pressed and held key masks into mode changes and combo
 * codes. update advances timers and applies movement, and at the last animation frame resolveState
 * picks the next state. draw advances or holds the frame and paints the shadow, sprite, gauge and
 * marker, then refreshes the contact boxes and screenPos in that order.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Creature {

    private String levelName;
    /**
     * When set while gauge is positive, the next update enters mode 14 and clears it.
     */
    public boolean pendingAction;
    public byte listIndex;
    /**
     * Logic state read by update, handleKeys and resolveState; state holds the drawn animation,
     * which differs from mode in attack mode 3 or when setStateWith gets an override.
     */
    public byte mode;
    /**
     * Either 1 or -1; it multiplies step directions, and when negative clampFacing moves state
     * into the mirrored range 21 to 41.
     */
    public byte facing;
    public int posX;
    public short posY;
    public short health;
    public short meter;
    public short maxHealth;
    public short maxMeter;
    /**
     * Refilled in idle and after modes 15 and 17, raised by 5 per update and lowered by
     * reduceGauge; a negative value shows the label and ends mode 14.
     */
    public short gauge;
    public short maxGauge;
    public byte range;
    /**
     * Move states waiting in mode 3; resolveState takes slot 0 and shifts the rest left.
     */
    public byte[] inputQueue;
    /**
     * Exact key masks, 8 and 512 after reset, that start an attack or add a digit to the combo
     * code.
     */
    private int key3Mask;
    private int key9Mask;
    public byte delay;
    public boolean canAct;
    public static int score;
    public byte lastState;
    public boolean reloadFlag;
    public int targetValue;
    public boolean isActive;
    public boolean changed;
    /**
     * Set true at the start of handleKeys and cleared when the held direction keeps the current
     * movement going; movement modes drop to idle at animation end while it is still true.
     */
    private boolean holding;
    public boolean visible;
    public boolean drawOverlay;
    /**
     * Animation index into sprite; values 21 to 41 are the left-facing copies of 0 to 20.
     */
    public byte state;
    public byte frame;
    /**
     * The X flags come from pressedKeys and the Y flags from heldKeys, each compared with facing.
     */
    public boolean canForwardX;
    public boolean canForwardY;
    public boolean canBackX;
    public boolean canBackY;
    /**
     * Per-state hurtDelay applied when a combo press matches no code.
     */
    public byte[] penaltyTable;
    public byte hurtDelay;
    public SpriteSet sprite;
    public SpriteSet effectSprite;
    /**
     * Centre of the current contact box, written by fillBox at the end of draw.
     */
    public int[] screenPos;
    private byte stepSmall;
    private int stepLarge;
    public int jumpSpeed;
    /**
     * Combo code built four bits per press and compared with each entry of comboCodes.
     */
    private int inputCode;
    /**
     * Non-zero after a combo press; later presses are ignored until resolveState takes the next
     * queued move and zeroes it.
     */
    private byte inputStep;
    private byte inputKey;
    /**
     * Each box holds a presence flag then four part attributes; fillBox reads [1] and [2] as
     * origin and [3] and [4] as size.
     */
    public int[] hitFrameA;
    public int[] hitFrameB;
    public int[] hitFrameC;
    /**
     * Move state per combo slot; loadTables replaces the first 15 from the define data.
     */
    private byte[] moveIds;
    /**
     * Eighteen codes: slots 0 to 3 from the define data, slots from 4 read from the _other
     * resource, and the last slot set to magicKey.
     */
    public int[] comboCodes;
    /**
     * While non-zero, draw holds the frame and counts this and hurtDelay down; update caps both at
     * 10.
     */
    public byte invulnTimer;
    public boolean onTrigger;
    /**
     * While positive, update skips resolveState at the last frame and counts this down instead.
     */
    public byte cooldownFrames;
    /**
     * These tables are indexed by state with 44 entries, filled at moveId and again at moveId + 21
     * for the mirrored state.
     */
    public byte[] damageTable;
    public byte[] meterGainTable;
    public byte[] scoreTable;
    public byte[] tableD;
    public byte[] reactionTable;
    public byte[] guardDamageTable;
    /**
     * loadData replaces this with the last non-zero word of the first five frame words.
     */
    public int magicKey;
    public static final byte[] triggerStates;
    public byte pauseTimer;
    public boolean wasHurt;
    /**
     * Nine words from the _other resource; [0] is the state setState uses on entering mode 3, and
     * [6] to [8] hold the packed sequences.
     */
    public int[] frameData;
    private int[] defineData;
    /**
     * Static, so after drawing it holds the marker position of the last creature that drew a
     * marker.
     */
    public static int hitX;
    public static int hitY;
    /**
     * Cycles 0 to 5 in update and picks which half of the marker triangle is highlighted.
     */
    private byte animPhase;
    public static int[] codes;

    public int blinkPhase;
    /**
     * Updates since the last hit, held near 60 by update; takeDamage compares it with tickLimit to
     * chain hits.
     */
    public int tick;
    public int tickLimit;
    public int hitCount;
    public byte comboLength;

    /**
     * Matching against GameCanvas.fighterNames uses the trimmed name, while both sprite sets load
     * the name as passed, the effect set with an "eff_" prefix; stats stay at these defaults until
     * reset.
     */
    public Creature(String levelName) {
        this.levelName = null;
        this.pendingAction = false;
        this.listIndex = 0;
        this.mode = 0;
        this.facing = 1;
        this.health = 0;
        this.meter = 0;
        this.maxHealth = 600;
        this.maxMeter = 300;
        this.gauge = 0;
        this.maxGauge = 300;
        this.range = 26;
        this.inputQueue = new byte[10];
        this.delay = 20;
        this.canAct = false;
        this.lastState = 0;
        this.reloadFlag = false;
        this.targetValue = 0;
        this.isActive = false;
        this.changed = false;
        this.holding = false;
        this.visible = false;
        this.drawOverlay = false;
        this.state = 0;
        this.frame = 0;
        this.canForwardX = true;
        this.canForwardY = true;
        this.canBackX = true;
        this.canBackY = true;
        this.penaltyTable = null;
        this.hurtDelay = 0;
        this.sprite = null;
        this.effectSprite = null;
        this.screenPos = new int[2];
        this.stepSmall = 2;
        this.stepLarge = 3;
        this.jumpSpeed = 3;
        this.inputCode = 0;
        this.inputStep = 0;
        this.inputKey = 0;
        this.hitFrameA = new int[5];
        this.hitFrameB = new int[5];
        this.hitFrameC = new int[5];
        this.moveIds = new byte[] { 6, 6, 4, 6, 7, 10, 9, 10, 11, 3, 9, 3, 3, 3, 3, 3, 3, 3, 3, 3 };
        this.comboCodes = null;
        this.invulnTimer = 0;
        this.onTrigger = false;
        this.cooldownFrames = 0;
        this.magicKey = 39303;
        this.pauseTimer = 0;
        this.wasHurt = false;
        this.frameData = new int[9];
        this.defineData = new int[300];
        this.blinkPhase = 0;
        this.tick = 0;
        this.tickLimit = 10;
        this.hitCount = 0;
        this.levelName = levelName;
        this.levelName = this.levelName.trim();
        (this.sprite = new SpriteSet()).load(levelName);
        (this.effectSprite = new SpriteSet()).load("eff_" + levelName);
        this.listIndex = 0;
        // listIndex ends as the matching slot in GameCanvas.fighterNames, or equals its length when
        // no name matches.
        while (this.listIndex < GameCanvas.fighterNames.length) {
            if (this.levelName.equals(GameCanvas.fighterNames[this.listIndex].trim())) {
                return;
            }
            ++this.listIndex;
        }
    }

    /**
     * Puts the fighter at its start spot facing -1 in idle, loads the tables, then fills health
     * and gauge from the loaded maxima. It does nothing when GameCanvas.checkStringIntegrity18()
     * returns true. tick starts at 11, above tickLimit, so the first hit starts a new count.
     */
    public final void reset() {
        if (GameCanvas.checkStringIntegrity18()) {
            return;
        }
        this.tick = 11;
        this.setStateWith((byte) 0, 0);
        this.facing = -1;
        this.posX = 64;
        this.posY = 121;
        this.key3Mask = 8;
        this.key9Mask = 512;
        // Must run before health and gauge are set, since it replaces maxHealth and maxGauge.
        this.loadTables();
        this.health = this.maxHealth;
        this.meter = 0;
        this.gauge = this.maxGauge;
    }

    /**
     * Rebuilds every per-state table and reads the define and _other resources. A failure in
     * either read is printed and skipped, so defineData keeps whatever it held and the combo slots
     * from 4 stay zero.
     */
    private void loadTables() {
        this.damageTable = new byte[44];
        this.meterGainTable = new byte[44];
        this.scoreTable = new byte[44];
        this.reactionTable = new byte[44];
        this.tableD = new byte[44];
        this.penaltyTable = new byte[44];
        this.guardDamageTable = new byte[44];
        for (int i = 0; i < this.damageTable.length; ++i) {
            this.tableD[i] = 0;
            this.damageTable[i] = 0;
            this.meterGainTable[i] = 0;
            this.scoreTable[i] = 0;
            this.reactionTable[i] = 0;
            this.penaltyTable[i] = 0;
        }
        this.comboCodes = new int[18];
        try {
            System.arraycopy(this.readDefine(this.levelName + "_define"), 0, this.defineData, 0, 250);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            this.loadData(this.levelName);
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
        // Stats are scaled from raw bytes, such as a define value of 150 giving maxHealth 600 and
        // maxMeter 450.
        this.maxHealth = (short) (this.defineData[0] * 4);
        this.maxMeter = (short) (this.defineData[1] * 3);
        this.stepSmall = (byte) this.defineData[2];
        this.stepLarge = this.defineData[3];
        this.jumpSpeed = this.defineData[4];
        this.maxGauge = (short) this.defineData[118];
        for (int i = 0; i < 4; ++i) {
            this.comboCodes[i] = this.defineData[5 + i];
        }
        for (int i = 0; i < 15; ++i) {
            this.moveIds[i] = (byte) this.defineData[20 + i];
        }
        // Each value lands at moveId and moveId + 21; with moveIds[2] = 4 and defineData[38] = 12,
        // damageTable[4] and damageTable[25] both become 12.
        for (int i = 0; i < 13; ++i) {
            this.damageTable[this.moveIds[i]] = (byte) this.defineData[36 + i];
            this.damageTable[21 + this.moveIds[i]] = (byte) this.defineData[36 + i];
        }
        for (int i = 0; i < 10; ++i) {
            this.scoreTable[this.moveIds[i]] = (byte) this.defineData[48 + i];
            this.scoreTable[21 + this.moveIds[i]] = (byte) this.defineData[48 + i];
        }
        for (int i = 0; i < 14; ++i) {
            this.meterGainTable[this.moveIds[i]] = (byte) this.defineData[64 + i];
            this.meterGainTable[21 + this.moveIds[i]] = (byte) this.defineData[64 + i];
        }
        for (int i = 0; i < 14; ++i) {
            this.tableD[this.moveIds[i]] = (byte) this.defineData[78 + i];
            this.tableD[21 + this.moveIds[i]] = (byte) this.defineData[78 + i];
        }
        for (int i = 0; i < 14; ++i) {
            // Stored doubled and cast to byte, so raw values above 63 wrap negative.
            this.penaltyTable[this.moveIds[i]] = (byte) (this.defineData[90 + i] * 2);
            this.penaltyTable[21 + this.moveIds[i]] = (byte) (this.defineData[90 + i] * 2);
        }
        for (int i = 0; i < 14; ++i) {
            this.reactionTable[this.moveIds[i]] = (byte) this.defineData[104 + i];
            this.reactionTable[21 + this.moveIds[i]] = (byte) this.defineData[104 + i];
        }
        for (int i = 0; i < 14; ++i) {
            this.guardDamageTable[this.moveIds[i]] = (byte) this.defineData[119 + i];
            this.guardDamageTable[21 + this.moveIds[i]] = (byte) this.defineData[119 + i];
        }
        // Written last, so it overrides any combo word loadData put in slot 17.
        this.comboCodes[this.comboCodes.length - 1] = this.magicKey;
    }

    /**
     * The stream is little-endian ints plus single bytes. Combo words fill comboCodes from slot 4
     * until a zero word, and more than 14 of them throws ArrayIndexOutOfBoundsException, which
     * loadTables catches. Zero words are then skipped, and five frame words follow.
     */
    private void loadData(final String name) throws Exception {
        // String's class is only the anchor passed to GameCanvas.openResource.
        final Class resourceClass = "a".getClass();
        final DataInputStream dataInputStream = new DataInputStream(GameCanvas.openResource(resourceClass, "/" + name + "_other.nbf"));
        int word = readInt(dataInputStream);
        for (int i = 4; word != 0; word = readInt(dataInputStream), ++i) {
            this.comboCodes[i] = word;
        }
        // skip the zero padding after the combo codes
        while (word == 0) {
            word = readInt(dataInputStream);
        }
        // A new array drops frame words from any earlier load.
        this.frameData = new int[9];
        for (int j = 0; j < 5; ++j) {
            this.frameData[j] = word;
            word = readInt(dataInputStream);
            if (this.frameData[j] != 0) {
                this.magicKey = this.frameData[j];
            }
        }
        this.frameData[5] = word;
        // Two ints and four bytes here are read only to move past them.
        readInt(dataInputStream);
        readInt(dataInputStream);
        readSignedByte(dataInputStream);
        readSignedByte(dataInputStream);
        readSignedByte(dataInputStream);
        readSignedByte(dataInputStream);
        // three values packed as eight 4-bit digits each
        final int[] packedSequences = new int[3];
        for (int k = 0; k < 3; ++k) {
            for (int m = 0; m < 8; ++m) {
                final int digit = readSignedByte(dataInputStream);
                // Each byte is shifted in as a digit, so bytes 0,0,0,0,0,1,2,3 give 0x123; a
                // negative byte throws through readSignedByte.
                packedSequences[k] = (packedSequences[k] << 4 | digit);
            }
        }
        for (int l = 0; l < 3; ++l) {
            // packedSequences[2] goes to frameData[8], [1] to [7] and [0] to [6].
            this.frameData[this.frameData.length - 1 - l] = packedSequences[2 - l];
        }
        dataInputStream.close();
    }

    public final void drawSprite(final Graphics graphics, final int cameraX) {
        this.sprite.draw(graphics, this.posX - cameraX, this.posY, this.state, 0);
    }

    /**
     * Draws one frame and refreshes the contact data used by fillBox. While invulnTimer is
     * non-zero the frame is held and both timers count down; otherwise animate advances it. A
     * timer below -15 is pulled back to -9, and hurtDelay below -15 clears both, which ends a
     * negative hold.
     */
    public final void draw(final Graphics graphics, final int cameraX, final boolean animate) {
        if (this.invulnTimer != 0) {
            --this.invulnTimer;
            --this.hurtDelay;
        }
        else if (animate) {
            ++this.frame;
        }
        if (this.invulnTimer < -15) {
            this.invulnTimer = -9;
        }
        if (this.hurtDelay < -15) {
            this.invulnTimer = 0;
            this.hurtDelay = 0;
        }
        this.clampFacing();
        // With zero parts, taking the frame modulo 1 avoids dividing by zero.
        if (this.sprite.getPartCount(this.state) == 0) {
            this.frame = (byte) (this.frame % 1);
        }
        else {
            this.frame = (byte) (this.frame % this.sprite.getPartCount(this.state));
        }
        graphics.setClip(0, 0, 128, 149);
        graphics.setColor(15585702);
        // Shadow ellipse 20 by 10 pixels centred under the feet.
        graphics.fillArc(this.posX - cameraX - 10, this.posY - 7, 20, 10, 0, 360);
        // Mode 15 always shows frame 0.
        if (this.mode == 15) {
            this.sprite.draw(graphics, this.posX - cameraX, this.posY, this.state, 0);
        }
        else if (this.frame == -1) {
            this.sprite.draw(graphics, this.posX - cameraX, this.posY, this.state, 0);
            this.frame = 0;
        }
        else {
            this.sprite.draw(graphics, this.posX - cameraX, this.posY, this.state, this.frame);
            if (this.mode == 14) {
                drawGauge(graphics, this.posX - cameraX - 10, this.posY - 35, this.gauge, this.maxGauge, 25);
            }
            if (this.gauge < 0) {
                drawLabel(graphics, this.posX - cameraX, this.posY - 35);
            }
        }
        // A marker triangle appears over a fighter that is not active in scenes 48, 63, 73 and 36.
        // animPhase 0 and 1 highlight the right half, 2 and 3 the left half, and 4 and 5 leave it
        // plain.
        if (!this.isActive && (GameCanvas.sceneId == 48 || GameCanvas.sceneId == 63 || GameCanvas.sceneId == 73 || GameCanvas.sceneId == 36)) {
            hitX = this.posX - cameraX;
            hitY = this.posY - 45;
            graphics.setColor(1769216);
            graphics.setClip(0, 0, 128, 149);
            graphics.fillTriangle(hitX - 4, hitY, hitX + 4, hitY, hitX, hitY + 6);
            switch (this.animPhase) {
                case 0: {}
                case 1: {
                    graphics.setColor(12469757);
                    graphics.fillTriangle(hitX, hitY, hitX + 4, hitY, hitX, hitY + 6);
                    break;
                }
                case 2: {}
                case 3: {
                    graphics.setColor(12469757);
                    graphics.fillTriangle(hitX - 4, hitY, hitX, hitY, hitX, hitY + 6);
                    break;
                }
            }
        }
        // Contacts must be refreshed before fillBox, which reads them.
        this.updateContacts();
        fillBox(this, this.screenPos);
    }

    /**
     * Draws the hit counter at y 50, capped at 99, and draws nothing for zero. For 23, the tens
     * digit 2 goes at drawX, the ones digit 3 at drawX plus digit 3's width, and the hits image at
     * three times digit 8's width. Facing -1 shifts it all 80 pixels right.
     */
    public final void drawNumber(final Graphics graphics, final Image digitImage, final int hits, final int x, final short[][] digitRegions, final Image hitsImage) {
        int count = hits;
        if (count >= 99) {
            count = 99;
        }
        final int ones = count % 10;
        graphics.setClip(0, 0, 176, 208);
        int drawX = x;
        if (this.facing == -1) {
            drawX += 80;
        }
        if (count > 0) {
            if (count >= 10) {
                final int tens = count / 10;
                GameCanvas.drawSprite(digitImage, digitRegions[tens][0], digitRegions[tens][1], digitRegions[tens][2], digitRegions[tens][3], drawX, 50, 0);
            }
            GameCanvas.drawSprite(digitImage, digitRegions[ones][0], digitRegions[ones][1], digitRegions[ones][2], digitRegions[ones][3], drawX + digitRegions[ones][2], 50, 0);
            GameCanvas.drawSprite(hitsImage, 0, 0, hitsImage.getWidth(), hitsImage.getHeight(), drawX + digitRegions[8][2] * 3, 50, 0);
        }
    }

    /**
     * Keeps state on the side matching facing: state 5 with facing -1 becomes 26, and 26 with
     * facing 1 becomes 5.
     */
    public final void clampFacing() {
        if (this.facing < 0 && this.state < 21) {
            this.state = (byte) (this.state + 21);
        }
        if (this.facing > 0 && this.state > 20) {
            this.state = (byte) (this.state - 21);
        }
    }

    private static void drawGauge(final Graphics graphics, final int x, final int y, final int value, final int maxValue, final int fullWidth) {
        graphics.setColor(16776960);
        graphics.setClip(0, 0, 128, 149);
        // The bar width is fullWidth scaled by value/maxValue; a full gauge gives 25 pixels, and
        // maxValue of zero throws.
        graphics.fillRect(x, y, fullWidth * value / maxValue, 3);
    }

    /**
     * Draws GameCanvas.infoText in red, with word region 4 of sharedImages[5] directly above it.
     */
    private static void drawLabel(final Graphics graphics, final int x, final int y) {
        graphics.setColor(16711680);
        graphics.setClip(0, 0, 128, 149);
        graphics.drawString(GameCanvas.infoText, x, y, GameCanvas.anchorFlags);
        GameCanvas.drawSprite(GameCanvas.sharedImages[5], GameCanvas.wordRegions[4][0], GameCanvas.wordRegions[4][1], GameCanvas.wordRegions[4][2], GameCanvas.wordRegions[4][3], x, y - GameCanvas.wordRegions[4][3], 0);
    }

    public final void drawEffect(final Graphics graphics, final int x, final int y) {
        // Shares state and frame with the main sprite, and in mode 14 draws only when drawOverlay
        // is set.
        if (this.mode != 14 || this.drawOverlay) {
            this.effectSprite.draw(graphics, x, y, this.state, this.frame);
        }
    }

    /**
     * Rebuilds the three boxes from the current frame's parts, chosen by part attribute 1. A later
     * part of the same kind overwrites an earlier one. A default-kind part fills box C only when
     * the fighter is active, or not invulnerable and able to act; otherwise it clears A's flag so
     * fillBox skips A.
     */
    private void updateContacts() {
        for (int i = 0; i < 5; ++i) {
            this.hitFrameA[i] = 0;
            this.hitFrameB[i] = 0;
            this.hitFrameC[i] = 0;
        }
        for (int j = 0; j < this.sprite.getSubCount(this.state, this.frame); ++j) {
            switch (this.sprite.getPartAttribute(this.state, this.frame, j, (byte)1)) {
                case 0: {
                    this.readContacts(this.hitFrameA, this.sprite, j);
                    // Attribute 1 is 0 for this kind, so the flag is forced to 1 afterwards; for
                    // the other two kinds attribute 1 is non-zero and itself acts as the flag.
                    this.hitFrameA[0] = 1;
                    break;
                }
                case 1: {
                    this.hitFrameB[0] = 1;
                    this.readContacts(this.hitFrameB, this.sprite, j);
                    break;
                }
                default: {
                    if (this.isActive) {
                        this.readContacts(this.hitFrameC, this.sprite, j);
                        break;
                    }
                    if (this.invulnTimer == 0 && this.canAct) {
                        this.readContacts(this.hitFrameC, this.sprite, j);
                        break;
                    }
                    this.hitFrameA[0] = 0;
                    break;
                }
            }
        }
    }

    /**
     * Copies part attributes 1 to 5 into box slots 0 to 4.
     */
    private void readContacts(final int[] box, final SpriteSet set, final int sub) {
        for (byte attribute = 1; attribute < 6; ++attribute) {
            box[attribute - 1] = set.getPartAttribute(this.state, this.frame, sub, attribute);
        }
    }

    /**
     * One logic tick. It moves tick toward 60, caps the timers, cycles the phases, and starts
     * guard mode on a pending action. At the last frame of the animation it resolves the next
     * state unless cooldownFrames is still running. It then applies the movement step for the
     * mode, regains gauge, and counts down pauseTimer.
     */
    public final void update() {
        // Above 60 it counts down, otherwise up, so tick settles between 60 and 61.
        if (tick > 60) {
            --tick;
        } else {
            ++tick;
        }

        if (invulnTimer > 10 || hurtDelay > 10) {
            invulnTimer = 10;
            hurtDelay = 10;
        }

        animPhase = (byte) (++animPhase % 6);
        blinkPhase = ++blinkPhase % 10;

        if (state == 18) {
            this.setState((byte) 0);
        }

        if (pendingAction && gauge > 0) {
            setStateWith((byte) 14, 0);
            cooldownFrames = 2;
            pendingAction = false;
        }

        // Runs before resolveState so the trigger sees the finished state before it is replaced.
        this.updateTrigger();

        if (frame == -1 + sprite.getPartCount(state)) {
            // Mode 16 turns into 17 here, and with no cooldown resolveState then takes 17 straight
            // to idle with a full gauge in the same tick.
            if (mode == 16) {
                setState((byte) 17);
            }
            if (cooldownFrames <= 0) {
                if (reloadFlag && invulnTimer == 0) {
                    // The 3-tick hold lets mode 3 with an empty queue reach the reloadFlag branch
                    // of resolveState, which clears it.
                    invulnTimer = 3;
                }
                resolveState();
            } else {
                // An active fighter in attack mode keeps taking queued moves even during cooldown.
                if (isActive && mode == 3) {
                    resolveState();
                }
                --cooldownFrames;
            }
        }

        switch (mode) {
            case 0: {
                if (GameCanvas.sceneId != 73) {
                    gauge = maxGauge;
                }
                break;
            }
            case 1: {
                if (canForwardY) {
                    // setTarget stores only the step size; facing is passed but not kept.
                    this.setTarget(this.facing, this.stepSmall);
                }
                break;
            }
            case 2: {
                if (canForwardY) {
                    this.setTarget(this.facing, this.stepLarge);
                }
                break;
            }
            case 20: {
                if (canBackY) {
                    // Mode 20 moves backwards by jumpSpeed, kept only while the back direction is
                    // held.
                    this.setTarget(this.facing, -1 * this.jumpSpeed);
                }
                break;
            }
        }

        // Adds 5 while below the maximum, so it can overshoot: 298 becomes 303.
        regenGauge();

        if (gauge < 0 && mode == 14) {
            mode = 0;
        }
        if (pauseTimer > 0) {
            --pauseTimer;
        }
        // Latches true once invulnTimer is non-zero; nothing here clears it.
        if (invulnTimer != 0 && !wasHurt) {
            wasHurt = true;
        }
    }

    /**
     * True when stateId is one of triggerStates and the current animation is on its last frame.
     */
    private boolean isTrigger(final int stateId) {
        for (int i = 0; i < Creature.triggerStates.length; ++i) {
            if (stateId == triggerStates[i] && frame == -1 + sprite.getPartCount(state)) {
                return true;
            }
        }
        return false;
    }

    private void updateTrigger() {
        if (this.isTrigger(this.state)) {
            this.onTrigger = true;
            this.lastState = this.state;
        }
        else {
            this.onTrigger = false;
        }
    }

    public static void addScore(final int points) {
        Creature.score += points;
    }

    /**
     * Hits less than tickLimit updates apart add to hitCount, and a longer gap restarts it at 1.
     * With tickLimit 10, a hit at tick 5 makes 3 hits from 2, while one at tick 11 resets to 1.
     * Health floors at 0.
     */
    public final void takeDamage(final int damage) {
        if (this.tick > this.tickLimit) {
            this.tick = 0;
            this.hitCount = 1;
        }
        else {
            this.tick = 0;
            ++this.hitCount;
        }
        this.health -= damage;
        if (this.health <= 0) {
            this.health = 0;
        }
    }

    /**
     * No lower bound; a negative gauge shows the label and ends mode 14 on the next update.
     */
    public final void reduceGauge(final int amount) {
        this.gauge -= amount;
    }

    /**
     * Adds to meter, not health, capped at maxMeter: 280 plus 50 with a maximum of 300 gives 300.
     * It does nothing when GameCanvas.checkStringIntegrity19() returns true.
     */
    public final void heal(final int amount) {
        if (GameCanvas.checkStringIntegrity19()) {
            return;
        }
        this.meter += amount;
        if (this.meter >= this.maxMeter) {
            this.meter = this.maxMeter;
        }
    }

    /**
     * Chooses what follows the last frame of an animation, based on mode.
     */
    private void resolveState() {
        switch (this.mode) {
            case 0: {}
            case 1: {}
            case 2: {}
            case 20: {
                // Modes 0, 1, 2 and 20 share this check: they return to idle unless handleKeys
                // cleared holding because the direction is still held.
                if (this.holding) {
                    this.resetState();
                    break;
                }
                break;
            }
            case 3: {
                // The queued move becomes the new state while mode stays 3, so attacks chain
                // without going idle.
                if (this.inputQueue[0] != 0) {
                    if (this.isActive) {
                        this.cooldownFrames = 2;
                    }
                    this.state = this.inputQueue[0];
                    this.frame = 0;
                    for (int i = 0; i < this.inputQueue.length - 1; ++i) {
                        this.inputQueue[i] = this.inputQueue[i + 1];
                    }
                    this.inputQueue[this.inputQueue.length - 1] = 0;
                    this.inputStep = 0;
                    if (this.hurtDelay != 0) {
                        this.hurtDelay = 0;
                        break;
                    }
                    break;
                }
                else {
                    if (this.hurtDelay != 0) {
                        // A pending penalty becomes a hold on invulnTimer instead of an immediate
                        // return to idle.
                        this.invulnTimer = this.hurtDelay;
                    }
                    if (this.invulnTimer <= 0) {
                        this.clearInput();
                        this.inputCode = 0;
                        this.inputStep = 0;
                        this.resetState();
                    }
                    if (this.reloadFlag) {
                        this.clearInput();
                        this.inputCode = 0;
                        this.inputStep = 0;
                        this.resetState();
                        this.invulnTimer = 0;
                        this.reloadFlag = false;
                        break;
                    }
                    break;
                }
            }
            case 14: {
                break;
            }
            // Modes 15 and 17 go idle with a full gauge, mode 16 just goes idle, and mode 14 stays
            // until gauge or input changes it.
            case 15: {
                this.resetState();
                this.gauge = this.maxGauge;
                break;
            }
            case 16: {
                this.resetState();
                break;
            }
            case 17: {
                this.resetState();
                this.gauge = this.maxGauge;
                break;
            }
        }
    }

    private void clearInput() {
        for (int i = 0; i < this.inputQueue.length; ++i) {
            this.inputQueue[i] = 0;
        }
    }

    /**
     * Records the step size and raises changed; direction is not stored.
     */
    public final void setTarget(final int direction, final int targetValue) {
        this.changed = true;
        this.targetValue = targetValue;
    }

    public final void moveX(final int dx) {
        this.posX += dx;
    }

    public final void moveBy(final int direction, final int distance) {
        this.posX += direction * distance;
    }

    /**
     * True in mode 17 when the screen x is within 25 pixels of either edge of the 128-pixel view,
     * or during the first two frames of mode 16 or the first frame of mode 17. A screen x of 110
     * gives 128 - 110 = 18, which counts as near.
     */
    public final boolean isNear(final int cameraX) {
        return (this.mode == 17 && (Math.abs(this.posX - cameraX) < 25 || Math.abs(128 - (this.posX - cameraX)) < 25)) || (this.mode == 16 && this.frame < 2) || (this.mode == 17 && this.frame < 1);
    }

    private void resetState() {
        this.state = 0;
        this.mode = 0;
        this.frame = 0;
    }

    /**
     * Unlike setStateWith this keeps the current frame; mode 3 draws frameData[0] as its state.
     */
    public final void setState(final byte state) {
        this.mode = (this.state = state);
        if (this.mode == 3) {
            this.state = (byte)this.frameData[0];
        }
    }

    /**
     * Takes the reaction the attacker's reactionTable lists for its current state as this
     * fighter's mode and state, with a 2-tick cooldown.
     */
    public final void copyFrom(final Creature attacker) {
        this.state = attacker.reactionTable[attacker.state];
        this.mode = attacker.reactionTable[attacker.state];
        this.cooldownFrames = 2;
    }

    private void setStateWith(final byte newMode, final int stateOverride) {
        this.mode = (this.state = newMode);
        this.frame = 0;
        if (stateOverride != 0) {
            // A non-zero stateOverride overrides only the drawn state, so the mode stays newMode.
            this.state = (byte)stateOverride;
        }
    }

    /**
     * Maps key masks to actions: pressed keys start walks, runs, backsteps and attacks, and build
     * combo codes. Held keys keep movement going by clearing holding. Only an exact mask of 16 or
     * 64 gives a direction, -1 or 1, so combined masks count as no direction.
     */
    public final void handleKeys(final int pressedKeys, final int heldKeys) {
        this.holding = true;
        int pressedDir = 0;
        int heldDir = 0;
        this.canForwardX = false;
        this.canForwardY = false;
        this.canBackX = false;
        this.canBackY = true;
        if (pressedKeys == 16) {
            pressedDir = -1;
        }
        if (pressedKeys == 64) {
            pressedDir = 1;
        }
        if (heldKeys == 16) {
            heldDir = -1;
        }
        if (heldKeys == 64) {
            heldDir = 1;
        }
        this.canForwardX = (pressedDir == this.facing);
        this.canForwardY = (heldDir == this.facing);
        this.canBackX = (pressedDir == -1 * this.facing);
        this.canBackY = (heldDir == -1 * this.facing);
        if (pressedKeys != 0) {
            switch (this.mode) {
                case 0: {
                    if (this.canForwardX) {
                        this.setStateWith((byte) 1, 0);
                    }
                    if (this.canBackX) {
                        this.setStateWith((byte) 20, 0);
                    }
                    // Runs after the direction checks, so an attack key overrides the walk or
                    // backstep chosen above.
                    this.startMove(pressedKeys);
                    break;
                }
                case 1: {
                    this.startMove(pressedKeys);
                    if (this.canForwardX) {
                        this.setStateWith((byte) 2, 0);
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.canBackX) {
                        this.setStateWith((byte) 20, 0);
                    }
                    if (pressedKeys == this.key3Mask) {
                        this.setStateWith((byte) 0, 0);
                    }
                    if (pressedKeys == this.key9Mask) {
                        this.setStateWith((byte) 0, 0);
                        break;
                    }
                    break;
                }
                case 3: {
                    if (pressedKeys == this.key3Mask) {
                        // Other keys leave inputKey at its last value.
                        this.inputKey = 1;
                    }
                    if (pressedKeys == this.key9Mask) {
                        this.inputKey = 3;
                    }
                    if (pressedKeys != 0) {
                        this.reloadFlag = false;
                    }
                    if (this.inputStep == 0) {
                        this.inputStep = this.inputKey;
                        // each key press appends a 4-bit digit to the combo code
                        this.inputCode = (this.inputCode << 4 | this.inputKey);
                        int slot = 0;
                        this.canAct = false;
                        while (slot < this.comboCodes.length) {
                            if (this.inputCode == this.comboCodes[slot]) {
                                this.canAct = true;
                                break;
                            }
                            ++slot;
                        }
                        if (this.canAct) {
                            // slot indexes moveIds, which has 20 entries, so a match in slots 0 to
                            // 17 stays in range.
                            this.inputQueue[0] = this.moveIds[slot];
                            break;
                        }
                        // No match sets the penalty for the current state and empties the queue,
                        // while inputCode keeps its digits until resolveState clears them.
                        this.hurtDelay = this.penaltyTable[this.state];
                        this.clearInput();
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 14: {
                    if (this.canForwardX) {
                        this.setStateWith((byte) 1, 0);
                        break;
                    }
                    break;
                }
                case 20: {
                    if (this.canForwardX) {
                        this.setStateWith((byte) 1, 0);
                        break;
                    }
                    break;
                }
            }
        }
        if (heldKeys != 0) {
            switch (this.mode) {
                case 0: {
                    if (this.canForwardY) {
                        this.setStateWith((byte) 1, 0);
                    }
                    if (this.canBackY) {
                        this.setStateWith((byte) 20, 0);
                        break;
                    }
                    break;
                }
                case 1: {
                    if (this.canForwardY) {
                        this.holding = false;
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.canForwardY) {
                        this.holding = false;
                        break;
                    }
                    break;
                }
                case 3: {
                    break;
                }
                case 14: {
                    if (this.canBackY) {
                        this.holding = false;
                        break;
                    }
                    break;
                }
                case 15: {}
                case 16: {}
                case 17: {
                    break;
                }
                case 20: {
                    if (this.canBackY) {
                        this.holding = false;
                        break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Starts mode 3 with the first or second move state for the two attack keys, and marks the
     * fighter able to act on any press.
     */
    private void startMove(final int pressedKeys) {
        if (pressedKeys == this.key3Mask) {
            this.setStateWith((byte) 3, this.moveIds[0]);
        }
        if (pressedKeys == this.key9Mask) {
            this.setStateWith((byte) 3, this.moveIds[1]);
        }
        this.canAct = true;
    }

    /**
     * Centre is origin plus half the size: x 10 and width 20 give 20. Box C is used first, then
     * box A, then the frame's sprite bounds.
     */
    private static void fillBox(final Creature fighter, final int[] centre) {
        if (fighter.hitFrameC[0] != 0) {
            centre[0] = fighter.hitFrameC[1] + (fighter.hitFrameC[3] >> 1);
            centre[1] = fighter.hitFrameC[2] + (fighter.hitFrameC[4] >> 1);
        }
        else if (fighter.hitFrameA[0] != 0) {
            centre[0] = fighter.hitFrameA[1] + (fighter.hitFrameA[3] >> 1);
            centre[1] = fighter.hitFrameA[2] + (fighter.hitFrameA[4] >> 1);
        }
        else {
            centre[0] = fighter.sprite.getBound(fighter.state, fighter.frame, (byte)1) + (fighter.sprite.getBound(fighter.state, fighter.frame, (byte)3) >> 1);
            centre[1] = fighter.sprite.getBound(fighter.state, fighter.frame, (byte)2) + (fighter.sprite.getBound(fighter.state, fighter.frame, (byte)4) >> 1);
        }
    }

    /**
     * States 9 and 30 give 0, and every other state gives 6.
     */
    public final byte getDamageType() {
        switch (this.state) {
            default: {
                return 6;
            }
            case 9: {}
            case 30: {
                return 0;
            }
            case 10: {}
            case 31: {
                return 6;
            }
        }
    }

    private void regenGauge() {
        if (this.gauge < this.maxGauge) {
            this.gauge += 5;
        }
    }

    /**
     * Reads up to 300 unsigned bytes into ints. A missing or short resource leaves the rest zero,
     * and if the open fails the stream stays null, so the close throws and is caught.
     */
    private int[] readDefine(final String name) {
        final int[] values = new int[300];
        for (int i = 0; i < values.length; ++i) {
            values[i] = 0;
        }
        short count = 0;
        DataInputStream dataInputStream = null;
        try {
            final Class resourceClass = "a".getClass();
            dataInputStream = new DataInputStream(GameCanvas.openResource(resourceClass, "/" + name + ".nbf"));
            do {
                values[count] = readShortByte(dataInputStream);
            } while (++count != 300);
        }
        catch (Exception ex) {
            // a missing or short file leaves the remaining entries at zero
        }
        try {
            dataInputStream.close();
        }
        catch (Exception ex2) {}
        return values;
    }

    /**
     * Returns 0 to 255 and throws EOFException at end of stream.
     */
    private static short readShortByte(final DataInputStream dataInputStream) throws IOException {
        final int value = dataInputStream.read();
        if (value < 0) {
            throw new EOFException();
        }
        return (short)value;
    }

    // little-endian 32-bit value
    private static int readInt(final DataInputStream dataInputStream) throws IOException {
        return dataInputStream.read() | dataInputStream.read() << 8 | dataInputStream.read() << 16 | dataInputStream.read() << 24;
    }

    /**
     * Bytes 128 to 255 read as negative and are rejected as EOFException, so values are 0 to 127.
     */
    private static int readSignedByte(final DataInputStream dataInputStream) throws IOException {
        final byte value = dataInputStream.readByte();
        if (value < 0) {
            throw new EOFException();
        }
        return value;
    }

    static {
        Creature.score = 0;
        // States 9 and 10 and their mirrored forms 30 and 31.
        triggerStates = new byte[] { 9, 10, 30, 31 };
        Creature.hitX = 0;
        Creature.hitY = 0;
        Creature.codes = new int[] { 817, 3347217, 3224337 };
    }
}
