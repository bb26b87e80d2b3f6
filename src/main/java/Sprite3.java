/*
 * Base for map sprites cut from one sheet image. frameSequences maps each animation frame to a
 * frame id. partLayers lists, per frame id, the parts to draw with their flags and offsets.
 * hitboxes gives each frame id a row of box edges. loadFromData places a sprite from map bytes,
 * sets its kind and collision box, and then passes the bytes to the subclass applyData. tick
 * advances the animation. draw paints the current frame relative to the camera, then a timed face
 * bubble and an optional text label.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite3 {
    /**
     * Heading in degrees, 270 by default. updateFacing turns it into facing, and setFacing writes
     * it back from a facing.
     */
    public int angle;
    public boolean active;
    public byte type;
    public boolean onGround;
    public int frameIndex;
    public int x;
    public int y;
    public int animIndex;
    public boolean hidden;
    /**
     * Four unsigned bytes per part. Columns 2, 3, 1 and 0 are passed in that order to the image
     * call, and columns 0 and 1 also shift the draw position for some flag values.
     */
    public byte[][] partRects;
    /**
     * Indexed [frameId][layer], and each entry is {partId, flags, dx, dy}, with dx and dy measured
     * from the sprite position.
     */
    public byte[][][] partLayers;
    /**
     * Indexed [anim][frame], and each value is a frame id read as an unsigned byte.
     */
    public byte[][] frameSequences;
    /**
     * One row per frame id. loadFromData reads columns 0 to 3 as top, bottom, left and right, and
     * the overlap tests read columns 4 to 7.
     */
    public short[][] hitboxes;
    public Image sheet;
    /**
     * The four fields below form the loaded collision box, relative to x and y and fixed when the
     * sprite is loaded, unlike the per-frame rows.
     */
    private short hitTop;
    private short hitLeft;
    private short hitRight;
    private short hitBottom;
    public byte facing;
    public byte kind;
    public short dataId;
    /**
     * Number of updateAnimation calls per frame step, 2 by default.
     */
    public byte frameDelay;
    public byte frameTick;
    public byte repeatMode;
    public boolean disabled;
    public byte effectIndex;
    /**
     * Scratch values shared by the drawing loops, overwritten for every part drawn.
     */
    private byte partFlags;
    private int drawX;
    private int drawY;
    private int partId;
    private int frameId;
    public int labelOffset;
    public boolean showLabel;
    public int labelIndex;
    /**
     * Draws left before the label hides.
     */
    public int labelTimer;
    private byte bubbleIndex;
    private byte bubbleFrame;
    /**
     * GameView.frameCount value after which the bubble stops showing.
     */
    private int bubbleEndTime;
    private boolean bubbleShowing;
    private byte bubbleTick;

    /**
     * Only angle changes; call updateFacing afterwards if facing must follow.
     */
    public final void setDirection(final int dx, final int dy) {
        this.angle = Utils.angleTo(dx, dy);
    }

    public Sprite3(final Image sheet, final byte[][] partRects, final byte[][][] partLayers, final byte[][] frameSequences, final short[][] hitboxes) {
        super();
        this.angle = 270;
        this.active = false;
        this.hidden = false;
        this.dataId = 0;
        this.frameDelay = 2;
        this.frameTick = 0;
        this.repeatMode = 0;
        this.effectIndex = -1;
        this.labelOffset = 0;
        this.bubbleIndex = 0;
        this.bubbleFrame = 0;
        this.bubbleShowing = false;
        this.bubbleTick = 0;
        this.sheet = sheet;
        this.partRects = partRects;
        this.partLayers = partLayers;
        this.frameSequences = frameSequences;
        this.hitboxes = hitboxes;
    }

    /**
     * Leaves every table null, so drawing, animation and hitbox calls need the tables assigned
     * first.
     */
    public Sprite3(final Image sheet) {
        super();
        this.angle = 270;
        this.active = false;
        this.hidden = false;
        this.dataId = 0;
        this.frameDelay = 2;
        this.frameTick = 0;
        this.repeatMode = 0;
        this.effectIndex = -1;
        this.labelOffset = 0;
        this.bubbleIndex = 0;
        this.bubbleFrame = 0;
        this.bubbleShowing = false;
        this.bubbleTick = 0;
        this.sheet = sheet;
    }

    public Sprite3() {
        super();
        this.angle = 270;
        this.active = false;
        this.hidden = false;
        this.dataId = 0;
        this.frameDelay = 2;
        this.frameTick = 0;
        this.repeatMode = 0;
        this.effectIndex = -1;
        this.labelOffset = 0;
        this.bubbleIndex = 0;
        this.bubbleFrame = 0;
        this.bubbleShowing = false;
        this.bubbleTick = 0;
    }

    public int frameCount(final int anim) {
        return this.frameSequences[anim].length;
    }

    public final void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    public final void updateFacing() {
        // The ranges are (45,135] for facing 1, (135,225] for 2 and (225,315] for 0; anything
        // else, at or below 45 or above 315, gives 3. Example: 270 gives 0, matching setFacing(0).
        if (this.angle > 45 && this.angle <= 135) {
            this.facing = 1;
        } else if (this.angle > 135 && this.angle <= 225) {
            this.facing = 2;
        } else if (this.angle <= 315 && this.angle > 45) {
            this.facing = 0;
        } else {
            this.facing = 3;
        }
    }

    /**
     * Facings 4 to 7 set diagonal angles that updateFacing does not give back; 225 from facing 4
     * maps to 2. Other values change facing but leave angle as it was.
     */
    public final void setFacing(final byte facing) {
        this.facing = facing;
        switch (facing) {
            case 0: {
                this.angle = 270;
                break;
            }
            case 1: {
                this.angle = 90;
                break;
            }
            case 2: {
                this.angle = 180;
                break;
            }
            case 3: {
                this.angle = 0;
                break;
            }
            case 4: {
                this.angle = 225;
                break;
            }
            case 5: {
                this.angle = 315;
                break;
            }
            case 6: {
                this.angle = 135;
                break;
            }
            case 7: {
                this.angle = 45;
                break;
            }
        }
    }

    /**
     * Byte 0 is the animation, byte 1 the flags, bytes 2 to 9 the box edges in pairs, and bytes 10
     * and 11 the data id. Arrays shorter than 14 bytes throw at the disabled check. applyData runs
     * last, so subclasses see every field set here.
     */
    public final void loadFromData(final short[] position, final byte[] data) {
        this.setPosition(position[0], position[1]);
        this.animIndex = data[0];
        this.hidden = ((data[1] & 0x1) != 0x0);
        // The kind comes from the lowest set bit among bits 1 to 7 of the flag byte, and bit 0 is
        // the hidden flag.
        this.kind = firstBitIndex(data[1]);
        if (this.kind == 8) {
            AlchemyScene.getInstance().hasTurn = true;
        }
        switch (this.kind) {
            case 3:
            case 4:
            case 5: {
                // These kinds take their box from the current frame's hitbox row, so animIndex,
                // set above, and frameIndex must index valid entries.
                this.hitTop = this.getHitbox(0);
                this.hitBottom = this.getHitbox(1);
                this.hitLeft = this.getHitbox(2);
                this.hitRight = this.getHitbox(3);
                // an inverted box counts as no box
                if (this.hitTop <= this.hitBottom && this.hitLeft <= this.hitRight) {
                    break;
                }
                this.hitTop = 0;
                this.hitBottom = 0;
                this.hitLeft = 0;
                this.hitRight = 0;
                break;
            }
            default: {
                // Other kinds read four signed 16-bit edges from the byte pairs.
                this.hitTop = (short)Utils.combineBytes(data[2], data[3]);
                this.hitBottom = (short)Utils.combineBytes(data[4], data[5]);
                this.hitLeft = (short)Utils.combineBytes(data[6], data[7]);
                this.hitRight = (short)Utils.combineBytes(data[8], data[9]);
                break;
            }
        }
        // An all-zero box becomes a default box 46 wide and 58 high, reaching 35 above and 23
        // below the position.
        if (this.hitTop == 0 && this.hitBottom == 0 && this.hitLeft == 0 && this.hitRight == 0) {
            this.hitBottom = 23;
            this.hitLeft = -23;
            this.hitRight = 23;
            this.hitTop = -35;
        }
        this.dataId = (short)Utils.combineBytes(data[10], data[11]);
        // Bit 1 of byte 15, 14 or 13, whichever is the highest index that fits, marks the sprite
        // disabled; arrays longer than 16 still use byte 15.
        if (data.length >= 16) {
            this.disabled = ((data[15] & 0x2) != 0x0);
        }
        else if (data.length >= 15) {
            this.disabled = ((data[14] & 0x2) != 0x0);
        }
        else {
            this.disabled = ((data[13] & 0x2) != 0x0);
        }
        this.applyData(data);
    }

    /**
     * Masks to unsigned and tests bits 1 to 7, returning bit+1, so the result is 2 to 8. It
     * returns 0 when none of those bits is set, whatever bit 0 holds.
     */
    public static byte firstBitIndex(final byte flags) {
        final int bits = flags & 0xFF;
        byte bit = 1;
        while (bit < 8) {
            if ((bits & 1 << bit) != 0x0) {
                return (byte)(bit + 1);
            }
            ++bit;
        }
        return 0;
    }

    public abstract void applyData(final byte[] data);

    public final void translate(final int dx, final int dy) {
        this.x += dx;
        this.y = dy + this.y;
    }

    /**
     * A frame index past the end, left by a change to a shorter animation, forces an immediate
     * step, which wraps it to 0. With frameDelay 2 the frame changes every second call.
     */
    public void updateAnimation() {
        ++this.frameTick;
        if (this.frameIndex >= this.frameSequences[this.animIndex].length) {
            this.frameTick = this.frameDelay;
        }
        if (this.frameTick >= this.frameDelay) {
            this.frameTick = 0;
            this.advanceFrame();
        }
    }

    public final void setAnimation(final int animIndex) {
        this.animIndex = animIndex;
        this.frameIndex = 0;
        this.frameTick = 0;
    }

    /**
     * Reapplying the current animation would restart it at frame 0, so an unchanged index is
     * skipped.
     */
    public final void setAnimationIfChanged(final int animIndex) {
        if (this.animIndex != animIndex) {
            this.setAnimation(animIndex);
        }
    }

    public void advanceFrame() {
        this.frameIndex = ++this.frameIndex >= this.frameSequences[this.animIndex].length ? 0 : this.frameIndex;
    }

    /**
     * Same part loop as draw, but for any animation and frame, subtracting the camera, and drawing
     * no bubble or label.
     */
    public void drawFrame(final Graphics graphics, final int anim, final int frame, final int x, final int y) {
        this.frameId = (this.frameSequences[anim][frame] & 0xFF);
        for (int i = 0; i < this.partLayers[this.frameId].length; ++i) {
            this.partId = this.partLayers[this.frameId][i][0];
            this.partFlags = this.partLayers[this.frameId][i][1];
            this.drawX = x + this.partLayers[this.frameId][i][2] - AlchemyScene.cameraX;
            this.drawY = y + this.partLayers[this.frameId][i][3] - AlchemyScene.cameraY;
            // Flags above 3 shift x left by column 0, with no net shift when bit 1 is set, and
            // shift y up by column 1 when bit 0 is set. Flags 0 to 3 shift x by column 1 on bit 0
            // and y by column 0 on bit 1. Example: a rect starting {10, 20} with flags 4 moves the
            // part 10 left. Negative flag bytes take the second branch.
            if (this.partFlags > 3) {
                this.drawX -= (this.partRects[this.partId][0] & 0xFF);
                if ((this.partFlags & 0x2) != 0x0) {
                    this.drawX += (this.partRects[this.partId][0] & 0xFF);
                }
                if ((this.partFlags & 0x1) != 0x0) {
                    this.drawY -= (this.partRects[this.partId][1] & 0xFF);
                }
            }
            else {
                if ((this.partFlags & 0x1) != 0x0) {
                    this.drawX -= (this.partRects[this.partId][1] & 0xFF);
                }
                if ((this.partFlags & 0x2) != 0x0) {
                    this.drawY -= (this.partRects[this.partId][0] & 0xFF);
                }
            }
            UiDrawer.drawClippedTransformedImage(graphics, this.sheet, this.partRects[this.partId][2] & 0xFF, this.partRects[this.partId][3] & 0xFF, this.partRects[this.partId][1] & 0xFF, this.partRects[this.partId][0] & 0xFF, this.partFlags, this.drawX, this.drawY);
        }
    }

    public final void clearLabel() {
        this.showLabel = false;
        this.labelTimer = 0;
    }

    public void draw(final Graphics graphics) {
        this.frameId = (this.frameSequences[this.animIndex][this.frameIndex] & 0xFF);
        for (int i = 0; i < this.partLayers[this.frameId].length; ++i) {
            this.partId = this.partLayers[this.frameId][i][0];
            this.partFlags = this.partLayers[this.frameId][i][1];
            this.drawX = this.x + this.partLayers[this.frameId][i][2] - AlchemyScene.cameraX;
            this.drawY = this.y + this.partLayers[this.frameId][i][3] - AlchemyScene.cameraY;
            if (this.partFlags > 3) {
                this.drawX -= (this.partRects[this.partId][0] & 0xFF);
                if ((this.partFlags & 0x2) != 0x0) {
                    this.drawX += (this.partRects[this.partId][0] & 0xFF);
                }
                if ((this.partFlags & 0x1) != 0x0) {
                    this.drawY -= (this.partRects[this.partId][1] & 0xFF);
                }
            }
            else {
                if ((this.partFlags & 0x1) != 0x0) {
                    this.drawX -= (this.partRects[this.partId][1] & 0xFF);
                }
                if ((this.partFlags & 0x2) != 0x0) {
                    this.drawY -= (this.partRects[this.partId][0] & 0xFF);
                }
            }
            UiDrawer.drawClippedTransformedImage(graphics, this.sheet, this.partRects[this.partId][2] & 0xFF, this.partRects[this.partId][3] & 0xFF, this.partRects[this.partId][1] & 0xFF, this.partRects[this.partId][0] & 0xFF, this.partFlags, this.drawX, this.drawY);
        }
        this.drawBubble(graphics);
        // Labels of 8 glyphs or fewer get a white box 12 pixels per glyph plus 2, centred on x; 5
        // glyphs gives 62 wide from x-31. Longer labels get a fixed 98 by 30 box.
        if (this.showLabel) {
            graphics.setColor(16777215);
            if (GameLoader.bfontTable[this.labelIndex].length > 8) {
                graphics.fillRect(this.x - AlchemyScene.cameraX - 49, this.y - AlchemyScene.cameraY - this.labelOffset - 30, 98, 30);
            }
            else {
                graphics.fillRect(this.x - AlchemyScene.cameraX - (GameLoader.bfontTable[this.labelIndex].length * 12 + 2 >> 1), this.y - AlchemyScene.cameraY - this.labelOffset - 16, GameLoader.bfontTable[this.labelIndex].length * 12 + 2, 16);
            }
            UiDrawer.drawArrow(graphics, this.x - AlchemyScene.cameraX - 7, this.y - AlchemyScene.cameraY - this.labelOffset - 11, 10, 1);
            graphics.setColor(0);
            // labels longer than 8 glyphs are split over two lines
            if (GameLoader.bfontTable[this.labelIndex].length > 8) {
                final short[] firstLine = new short[8];
                for (int j = 0; j < 8; ++j) {
                    firstLine[j] = GameLoader.bfontTable[this.labelIndex][j];
                }
                UiDrawer.drawShortText(graphics, firstLine, -1, this.x - AlchemyScene.cameraX, this.y - AlchemyScene.cameraY - this.labelOffset - 16, 3);
                final short[] secondLine = new short[GameLoader.bfontTable[this.labelIndex].length - 8];
                for (int k = 0; k < GameLoader.bfontTable[this.labelIndex].length - 8; ++k) {
                    secondLine[k] = GameLoader.bfontTable[this.labelIndex][k + 8];
                }
                UiDrawer.drawShortText(graphics, secondLine, -1, this.x - AlchemyScene.cameraX - 48, this.y - AlchemyScene.cameraY - this.labelOffset - 2 - 12, 0);
            }
            else {
                UiDrawer.drawShortText(graphics, GameLoader.bfontTable[this.labelIndex], -1, this.x - AlchemyScene.cameraX, this.y - AlchemyScene.cameraY - this.labelOffset - 2, 3);
            }
            // A timer that starts at 0 or below still shows the label for one draw.
            --this.labelTimer;
            if (this.labelTimer <= 0) {
                this.showLabel = false;
            }
        }
    }

    public boolean canCollide() {
        // The rules are checked in order. A visible kind 7 on the ground and a visible kind 8
        // always collide, skipping the disabled and view tests. Any other hidden kind except 2
        // never collides. Everything left must be enabled and have its loaded box inside the 176
        // by 208 view.
        if (!this.hidden && this.kind == 7 && this.onGround) {
            return true;
        }
        if (!this.hidden && this.kind == 8) {
            return true;
        }
        if (this.hidden && this.kind != 2) {
            return false;
        }
        return !this.disabled && this.hitRight + this.x > AlchemyScene.cameraX && this.hitLeft + this.x < AlchemyScene.cameraX + 176 && this.hitTop + this.y < AlchemyScene.cameraY + 208 && this.hitBottom + this.y > AlchemyScene.cameraY;
    }

    public final void setCollidable(final boolean collidable) {
        // Writes the same hidden flag that bit 0 of the map flags sets.
        this.hidden = !collidable;
    }

    public final boolean overlaps(final int x, final int y, final Sprite3 other) {
        // Hitbox columns 4 to 7 are this frame's top, bottom, left and right. They are tested at
        // offset (x, y) against the other sprite's loaded box.
        return this.getHitbox(4) + y < other.hitBottom + other.y && this.getHitbox(5) + y > other.hitTop + other.y && this.getHitbox(6) + x < other.hitRight + other.x && this.getHitbox(7) + x > other.hitLeft + other.x;
    }

    public final boolean overlapsHitbox(final int x, final int y, final Sprite3 other) {
        // Both sprites use their current per-frame boxes. The comparisons are strict, so boxes
        // that only touch edges do not overlap.
        return this.getHitbox(4) + y < other.getHitbox(5) + other.y && this.getHitbox(5) + y > other.getHitbox(4) + other.y && this.getHitbox(6) + x < other.getHitbox(7) + other.x && this.getHitbox(7) + x > other.getHitbox(6) + other.x;
    }

    public short getHitbox(final int index) {
        // Reads the row of the frame shown now, so the result changes as the animation advances.
        return this.hitboxes[this.frameSequences[this.animIndex][this.frameIndex] & 0xFF][index];
    }

    public short getHitboxAt(final int anim, final int frame, final int index) {
        return this.hitboxes[this.frameSequences[anim][frame] & 0xFF][index];
    }

    public abstract void update();

    /**
     * Only advances the animation; per-type behaviour is in update.
     */
    public void tick() {
        this.updateAnimation();
    }

    /**
     * After this the sprite cannot draw or animate. Kinds 7 and 8 are cast to Sprite2, so any
     * sprite of those kinds must be a Sprite2 or release throws.
     */
    public void release() {
        this.partRects = null;
        this.partLayers = null;
        this.frameSequences = null;
        this.hitboxes = null;
        this.sheet = null;
        switch (this.kind) {
            case 7:
            case 8: {
                ((Sprite2)this).release2();
                break;
            }
        }
    }

    /**
     * Draws one part unflipped at screen coordinates with no camera offset; the last argument is
     * not read.
     */
    public void drawStatic(final Graphics graphics, final int part, final int x, final int y, final int ignored) {
        UiDrawer.drawClippedTransformedImage(graphics, this.sheet, this.partRects[part][2] & 0xFF, this.partRects[part][3] & 0xFF, this.partRects[part][1] & 0xFF, this.partRects[part][0] & 0xFF, 0, x, y);
    }

    /**
     * Takes a frame id directly and adds no camera offset, unlike drawFrame.
     */
    public void drawParts(final Graphics graphics, final int frameId, final int x, final int y) {
        for (int i = 0; i < this.partLayers[frameId].length; ++i) {
            this.drawX = x + this.partLayers[frameId][i][2];
            this.drawY = y + this.partLayers[frameId][i][3];
            this.partFlags = this.partLayers[frameId][i][1];
            this.partId = this.partLayers[frameId][i][0];
            if (this.partFlags > 3) {
                this.drawX -= (this.partRects[this.partId][0] & 0xFF);
                if ((this.partFlags & 0x2) != 0x0) {
                    this.drawX += (this.partRects[this.partId][0] & 0xFF);
                }
                if ((this.partFlags & 0x1) != 0x0) {
                    this.drawY -= (this.partRects[this.partId][1] & 0xFF);
                }
            }
            else {
                if ((this.partFlags & 0x1) != 0x0) {
                    this.drawX -= (this.partRects[this.partId][1] & 0xFF);
                }
                if ((this.partFlags & 0x2) != 0x0) {
                    this.drawY -= (this.partRects[this.partId][0] & 0xFF);
                }
            }
            UiDrawer.drawClippedTransformedImage(graphics, this.sheet, this.partRects[this.partId][2] & 0xFF, this.partRects[this.partId][3] & 0xFF, this.partRects[this.partId][1] & 0xFF, this.partRects[this.partId][0] & 0xFF, this.partFlags, this.drawX, this.drawY);
        }
    }

    public final void drawBubble(final Graphics graphics) {
        // Ends when the time runs out or the face animation runs past its last frame. The position
        // passed is in map coordinates because drawFrame subtracts the camera.
        if (this.bubbleShowing) {
            if (this.bubbleEndTime < GameView.frameCount) {
                this.bubbleShowing = false;
                return;
            }
            if (this.bubbleFrame < GameLoader.faceSprites.frameCount(this.bubbleIndex)) {
                GameLoader.faceSprites.drawFrame(graphics, this.bubbleIndex, this.bubbleFrame, this.x - 5, this.y - 50);
                ++this.bubbleTick;
                // bubbleTick runs from 1 to frameDelay, so the bubble frame advances every
                // frameDelay calls.
                this.bubbleTick = (this.bubbleTick > GameLoader.faceSprites.frameDelay) ? 1 : this.bubbleTick;
                // Example: with frameDelay 3 the tick runs 1, 2, 3, and the frame advances on the
                // third call.
                if (this.bubbleTick == GameLoader.faceSprites.frameDelay) {
                    ++this.bubbleFrame;
                }
            }
            else {
                this.bubbleShowing = false;
            }
        }
    }

    /**
     * Resets the shared faceSprites animation, so showing a bubble on one sprite changes it for
     * every sprite. The end time is frames times delay; 4 frames at delay 2 gives 8 frames. The
     * second argument is not read.
     */
    public final void showBubble(final int anim, final int ignored) {
        this.bubbleIndex = (byte)anim;
        this.bubbleFrame = 0;
        this.bubbleShowing = true;
        GameLoader.faceSprites.setAnimation(anim);
        GameLoader.faceSprites.frameIndex = 0;
        this.bubbleEndTime = GameView.frameCount + GameLoader.faceSprites.frameCount(anim) * GameLoader.faceSprites.frameDelay;
    }

    public int frameLength(final int anim) {
        return this.frameSequences[anim].length;
    }
}
