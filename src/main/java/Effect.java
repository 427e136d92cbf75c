/*
 * A sprite animation that drifts sideways and counts down a lifetime. The constructor fills its
 * 18-entry per-index tables with the given animation and step 3, and loadFrame picks the entry at
 * index, which must be 0 to 17. Each advance moves x by speed times the step and decrements
 * lifetime. Each draw moves on one frame.
 */
import javax.microedition.lcdui.Graphics;

public final class Effect {

    public boolean active;
    public byte index;
    public SpriteSet sprite;
    public int x;
    public int y;
    private byte speed;
    public byte[] frameIds;
    private byte moveStep;
    public byte animId;
    public byte frame;
    private byte[] animIds;
    private byte[] frameCounts;
    public byte lifetime;
    private byte[] lifetimes;

    public Effect(final byte index, final int x, final int y, final SpriteSet sprite, final byte speed, final boolean active, final byte animationID) {
        this.active = false;
        this.sprite = null;
        this.speed = 0;
        this.frameIds = new byte[18];
        this.moveStep = 0;
        this.animId = 0;
        this.frame = 0;
        this.animIds = new byte[18];
        this.frameCounts = new byte[18];
        this.lifetime = 0;
        this.lifetimes = new byte[18];
        this.index = index;
        this.x = x;
        this.y = y;
        this.sprite = sprite;
        this.speed = speed;
        this.active = active;
        for (int j = 0; j < this.animIds.length; ++j) {
            this.animIds[j] = animationID;
            this.frameIds[j] = 3;
        }
        this.loadFrame();
    }

    private void loadFrame() {
        this.moveStep = this.frameIds[this.index];
        this.animId = this.animIds[this.index];
        this.frame = this.frameCounts[this.index];
        this.lifetime = this.lifetimes[this.index];
        // Overrides the table value, so every effect starts with a lifetime of 20.
        this.lifetime = 20;
    }

    public final void draw(final Graphics graphics, final int cameraX, final int offsetY) {
        ++this.frame;
        if (this.frame >= this.sprite.getPartCount(this.animId)) {
            // Past the end it loops back to the middle, so with 8 parts frame 8 becomes 3.
            this.frame = (byte)(this.sprite.getPartCount(this.animId) / 2 - 1);
        }
        this.sprite.draw(graphics, this.x - cameraX, this.y + offsetY, this.animId, this.frame);
    }

    public final void advance() {
        --this.lifetime;
        // With the step of 3, a speed of -2 moves x 6 pixels left per call.
        this.x += this.speed * this.moveStep;
    }
}
