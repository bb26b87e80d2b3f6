/*
 * Animates and draws a map object built from image parts. Sequences list frame ids, each frame
 * lists parts with a transform flag and an offset, and partInfo gives each part's size and source
 * position in the image. load sets position, type, bounds and flags from level data, then calls
 * the subclass hook readExtra. Each update steps the frame counter, and the draw methods rebuild
 * every part's position in shared scratch fields. Collision tests combine per-frame boxes with
 * load-time bounds. drawWithBubble also plays a one-shot effect from GameData.effectSprite and a
 * timed text bubble.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class MapSprite {
    /**
     * Facing angle in degrees. 270 is the value setDirection(0) writes, which matches the default
     * direction of 0.
     */
    public int heading = 270;
    public boolean hidden;
    public byte kind;
    public int posX;
    public int posY;
    /**
     * Index into sequences of the running animation. setSequence resets frameIndex and frameTick
     * along with it.
     */
    public int sequence;
    /**
     * Position inside the current sequence, not a frame id. sequences[sequence][frameIndex], read
     * unsigned, gives the id used for frames and boxes.
     */
    public int frameIndex;
    public byte direction;
    public byte type;
    public short extra;
    public byte frameDelay;
    /**
     * When true, drawSprite draws nothing and isOnScreen fails for every type but 2. setVisible
     * stores the negation of its argument.
     */
    public boolean visible;
    /**
     * Per part: entries 0 and 1 are the two sizes used for alignment and passed to
     * Painter.drawRegion, and entries 2 and 3 are the source position. All are read unsigned, so
     * each is 0 to 255.
     */
    public byte[][] partInfo;
    public Image image;
    /**
     * Per frame id, a list of parts of four bytes each: part index, transform flags, x offset and
     * y offset from the sprite position.
     */
    public byte[][][] frames;
    public byte[][] sequences;
    /**
     * Per frame id, a list of shorts. Entries 0-3 supply load-time bounds for types 3-5. Entries
     * 4-7 are the top, bottom, left and right edges used by the collision tests.
     */
    public short[][] boxes;
    public byte phase;
    public boolean disabled;
    /**
     * Scratch values shared by every draw method and overwritten for each part, so after a draw
     * they hold only the last part's values.
     */
    private byte partFlags;
    private int drawX;
    private int drawY;
    private int partIndex;
    /**
     * bubbleOffset lifts the bubble above posY, textIndex selects the entry in GameData.texts, and
     * bubbleTime counts the drawWithBubble calls left before the bubble hides.
     */
    public int bubbleOffset;
    public boolean bubbleVisible;
    public int textIndex;
    public int bubbleTime;
    /**
     * Effect state: the effect sequence on GameData.effectSprite, its current frame, the
     * Engine.frameCount after which it stops, whether it runs, and a tick cycling from 1 to
     * frameDelay.
     */
    private byte effectIndex = 0;
    private byte effectFrame = 0;
    private int effectEnd;
    private boolean effecting = false;
    private byte effectTick = 0;

    /**
     * Load-time bounds relative to posX and posY. isOnScreen uses them, and collidesWith uses them
     * as the other sprite's box.
     */
    private short top; // signed
    private short left; // signed
    private short right; // signed
    private short bottom; // signed
    /**
     * Frame id of the frame being drawn, read unsigned from sequences.
     */
    private int frameNum;

    /**
     * Sets heading from a delta through MathUtil.angleTo. direction stays unchanged until
     * updateDirection runs.
     */
    public final void setHeadingTo(int dx, int dy) {
        this.heading = MathUtil.angleTo(dx, dy);
    }

    /**
     * Keeps the given arrays by reference, so sprites built from the same arrays share them.
     */
    public MapSprite(Image image, byte[][] partInfo, byte[][][] frames, byte[][] sequences, short[][] boxes) {
        super();

        this.hidden = false;
        this.extra = 0;
        this.frameDelay = 2;
        this.frameTick = 0;
        this.phase = 0;
        this.visible = false;
        this.markerIndex = -1;
        this.bubbleOffset = 0;
        this.image = image;
        this.partInfo = partInfo;
        this.frames = frames;
        this.sequences = sequences;
        this.boxes = boxes;
    }

    /**
     * Leaves partInfo, frames, sequences and boxes null, so the frame, box and draw methods need
     * them assigned before use.
     */
    public MapSprite(Image image) {
        super();
        this.hidden = false;
        this.extra = 0;
        this.frameDelay = 2;
        this.frameTick = 0;
        this.phase = 0;
        this.visible = false;
        this.markerIndex = -1;
        this.bubbleOffset = 0;
        this.image = image;
    }

    public MapSprite() {
        super();
        this.hidden = false;
        this.extra = 0;
        this.frameDelay = 2;
        this.frameTick = 0;
        this.phase = 0;
        this.visible = false;
        this.markerIndex = -1;
        this.bubbleOffset = 0;
    }

    /**
     * Number of frame entries in a sequence; it gives the same result as getSequenceLength.
     */
    public int getFrameCount(int seq) {
        return this.sequences[seq].length;
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Maps heading to one of four directions: (45,135] gives 1, (135,225] gives 2, (225,315] gives
     * 0, and anything else gives 3. For example, 225 from setDirection(4) reads back as 2.
     */
    public final void updateDirection() {
        if ((this.heading > 45) && (this.heading <= 135)) {
            this.direction = 1;
            return;
        }
        if ((this.heading > 135) && (this.heading <= 225)) {
            this.direction = 2;
            return;
        }
        // Because the earlier ranges have already returned, this test only matches (225,315].
        if ((this.heading <= 315) && (this.heading > 45)) {
            this.direction = 0;
            return;
        }
        this.direction = 3;
    }

    /**
     * Sets direction and its heading. Values 0-3 give headings that updateDirection maps back to
     * the same value, and 4-7 give the diagonals. Any other value keeps the old heading.
     */
    public final void setDirection(byte direction) {
        this.direction = direction;
        switch (direction) {
            case 0:
                this.heading = 270;
                return;
            case 1:
                this.heading = 90;
                return;
            case 2:
                this.heading = 180;
                return;
            case 3:
                this.heading = 0;
                return;
            case 4:
                this.heading = 225;
                return;
            case 5:
                this.heading = 315;
                return;
            case 6:
                this.heading = 135;
                return;
            case 7:
                this.heading = 45;
                break;
        }
    }

    /**
     * posData holds x then y. flags needs at least 14 bytes, because the disabled bit is read from
     * index 13 at minimum.
     */
    public final void load(short[] posData, byte[] flags) {
        this.setPosition(posData[0], posData[1]);
        // Byte 0 selects the sequence, and frameIndex is left as it is.
        this.sequence = flags[0];
        this.visible = (flags[1] & 0x1) != 0;
        // Type is the lowest set bit among bits 1-7 of byte 1, plus one: 0x05 gives 3 and 0x80
        // gives 8. Bit 0 only feeds visible.
        this.type = firstSetBitIndex(flags[1]);
        if (this.type == 8) {
            Stage.getInstance().hasSpecialSprite = true;
        }
        switch (this.type) {
            case 3:
            case 4:
            case 5: {
                // Types 3-5 take bounds from the current frame's box entries 0-3, so sequences and
                // boxes must already be set. An inverted pair zeroes all four, so the default
                // below applies.
                this.top = this.getBoxValue(0);
                this.bottom = this.getBoxValue(1);
                this.left = this.getBoxValue(2);
                this.right = this.getBoxValue(3);
                if ((this.top > this.bottom) || (this.left > this.right)) {
                    this.top = this.bottom = this.left = this.right = 0;
                }
                break;
            }
            default: {
                // Other types read bounds from byte pairs 2-3, 4-5, 6-7 and 8-9, combined by
                // MathUtil.toShort.
                this.top = (short) MathUtil.toShort(flags[2], flags[3]);
                this.bottom = (short) MathUtil.toShort(flags[4], flags[5]);
                this.left = (short) MathUtil.toShort(flags[6], flags[7]);
                this.right = (short) MathUtil.toShort(flags[8], flags[9]);
            }
        }
        // All-zero bounds fall back to a 46 by 58 box, from 23 left to 23 right and from 35 above
        // to 23 below the position.
        if ((this.top == 0) && (this.bottom == 0) && (this.left == 0) && (this.right == 0)) {
            this.top = -35;
            this.left = -23;
            this.bottom = 23;
            this.right = 23;
        }
        this.extra = (short) MathUtil.toShort(flags[10], flags[11]);
        // Bit 1 of the last existing byte among 13-15 sets disabled. Length 16 or more uses byte
        // 15, length 15 uses byte 14, and shorter arrays use byte 13.
        if (flags.length >= 16) {
            this.disabled = (flags[15] & 2) != 0;
        } else if (flags.length >= 15) {
            this.disabled = (flags[14] & 2) != 0;
        } else {
            this.disabled = (flags[13] & 2) != 0;
        }
        // Called last so the subclass sees position, type, bounds and flags already set.
        this.readExtra(flags);
    }

    /**
     * Scans bits 1 to 7 only and returns the first set bit's index plus one, or 0 when none is
     * set. The 0xFF mask stops negative bytes from sign-extending.
     */
    public static byte firstSetBitIndex(byte flags) {
        int bits = flags & 0xFF;
        for (byte bit = 1; bit < 8; ++bit) {
            if ((bits & 1 << bit) != 0x0) {
                return (byte) (bit + 1);
            }
        }
        return 0;
    }

    public abstract void readExtra(final byte[] data);

    public final void move(int dx, int dy) {
        this.posX += dx;
        this.posY += dy;
    }

    /**
     * With the default frameDelay of 2, the frame advances on every second call. An index already
     * past the sequence end, possible after assigning sequence directly, forces an immediate step
     * so nextFrame wraps it to 0.
     */
    public void advanceFrame() {
        ++this.frameTick;
        if (this.frameIndex >= this.sequences[this.sequence].length) {
            this.frameTick = this.frameDelay;
        }
        if (this.frameTick >= this.frameDelay) {
            this.frameTick = 0;
            this.nextFrame();
        }
    }

    public final void setSequence(int seq) {
        this.sequence = seq;
        this.frameIndex = 0;
        this.frameTick = 0;
    }

    /**
     * Skips the reset when the sequence is already running, so calling this every update does not
     * hold the animation on frame 0.
     */
    public final void changeSequence(int seq) {
        if (this.sequence != seq) {
            this.setSequence(seq);
        }
    }

    /**
     * Wraps to 0 after the last frame, so sequences loop.
     */
    public void nextFrame() {
        ++this.frameIndex;
        this.frameIndex = (this.frameIndex >= this.sequences[this.sequence].length) ? 0 : this.frameIndex;
    }

    /**
     * Draws one frame of any sequence at world x,y shifted by the camera, leaving sequence and
     * frameIndex untouched. drawEffect uses it on the shared effect sprite.
     */
    public void drawFrame(final Graphics graphics, final int seq, final int frame, final int x,
            final int y) {
        frameNum = sequences[seq][frame] & 0xFF;
        for (int i = 0; i < this.frames[frameNum].length; ++i) {
            partIndex = this.frames[frameNum][i][0];
            partFlags = this.frames[frameNum][i][1];
            drawX = x + this.frames[frameNum][i][2] - Stage.cameraX;
            drawY = y + this.frames[frameNum][i][3] - Stage.cameraY;
            // For flags above 3, x moves left by entry 0, bit 1 cancels that move, and bit 0 moves
            // y up by entry 1. For flags 0 to 3, bit 0 moves x left by entry 1 and bit 1 moves y
            // up by entry 0. Flag 5 moves both x and y; flag 6 moves neither.
            if (partFlags > 3) {
                drawX -= this.partInfo[partIndex][0] & 0xFF;
                if ((partFlags & 0x2) != 0x0) {
                    drawX += this.partInfo[partIndex][0] & 0xFF;
                }
                if ((partFlags & 0x1) != 0x0) {
                    drawY -= this.partInfo[partIndex][1] & 0xFF;
                }
            } else {
                if ((partFlags & 0x1) != 0x0) {
                    drawX -= this.partInfo[partIndex][1] & 0xFF;
                }
                if ((partFlags & 0x2) != 0x0) {
                    drawY -= this.partInfo[partIndex][0] & 0xFF;
                }
            }
            Painter.drawRegion(graphics, this.image, this.partInfo[partIndex][2] & 0xFF, this.partInfo[partIndex][3] & 0xFF,
                    this.partInfo[partIndex][1] & 0xFF, this.partInfo[partIndex][0] & 0xFF, partFlags, drawX, drawY);
        }
    }

    public final void hideBubble() {
        this.bubbleVisible = false;
        this.bubbleTime = 0;
    }

    /**
     * Draws the current frame relative to the camera, whatever visible and disabled hold. It then
     * draws any running effect, then the bubble while bubbleVisible is set.
     */
    public void drawWithBubble(final Graphics graphics) {
        // One 15 by 15 tile of fill, drawn repeatedly to build the bubble background.
        final int[] pixels = new int[225];

        frameNum = sequences[this.sequence][this.frameIndex] & 0xFF;
        for (int i = 0; i < this.frames[frameNum].length; ++i) {
            partIndex = this.frames[frameNum][i][0];
            partFlags = this.frames[frameNum][i][1];
            drawX = this.posX + this.frames[frameNum][i][2] - Stage.cameraX;
            drawY = this.posY + this.frames[frameNum][i][3] - Stage.cameraY;
            if (partFlags > 3) {
                drawX -= this.partInfo[partIndex][0] & 0xFF;
                if ((partFlags & 0x2) != 0x0) {
                    drawX += this.partInfo[partIndex][0] & 0xFF;
                }
                if ((partFlags & 0x1) != 0x0) {
                    drawY -= this.partInfo[partIndex][1] & 0xFF;
                }
            } else {
                if ((partFlags & 0x1) != 0x0) {
                    drawX -= this.partInfo[partIndex][1] & 0xFF;
                }
                if ((partFlags & 0x2) != 0x0) {
                    drawY -= this.partInfo[partIndex][0] & 0xFF;
                }
            }
            Painter.drawRegion(graphics, this.image, this.partInfo[partIndex][2] & 0xFF, this.partInfo[partIndex][3] & 0xFF,
                    this.partInfo[partIndex][1] & 0xFF, this.partInfo[partIndex][0] & 0xFF, partFlags, drawX, drawY);
        }
        this.drawEffect(graphics);
        if (this.bubbleVisible) {
            for (int i = 0; i < pixels.length; ++i) {
                pixels[i] = -1426063361;
            }
            background: {
                // Texts over 8 characters get a fixed background of two rows of 7 tiles each. It
                // is 105 by 30 pixels, starts 49 left of posX, and sits 30 above the bubble
                // offset.
                if (GameData.texts[this.textIndex].length > 8) {
                    graphics.drawRGB(pixels, 0, 15, this.posX - Stage.cameraX - 49, this.posY - Stage.cameraY - this.bubbleOffset - 30, 15,
                            15, true);
                    graphics.drawRGB(pixels, 0, 15, this.posX - Stage.cameraX - 34, this.posY - Stage.cameraY - this.bubbleOffset - 30, 15,
                            15, true);
                    graphics.drawRGB(pixels, 0, 15, this.posX - Stage.cameraX - 19, this.posY - Stage.cameraY - this.bubbleOffset - 30, 15,
                            15, true);
                    graphics.drawRGB(pixels, 0, 15, this.posX - Stage.cameraX - 4, this.posY - Stage.cameraY - this.bubbleOffset - 30, 15,
                            15, true);
                    graphics.drawRGB(pixels, 0, 15, this.posX - Stage.cameraX + 11, this.posY - Stage.cameraY - this.bubbleOffset - 30, 15,
                            15, true);
                    graphics.drawRGB(pixels, 0, 15, this.posX - Stage.cameraX + 26, this.posY - Stage.cameraY - this.bubbleOffset - 30, 15,
                            15, true);
                    graphics.drawRGB(pixels, 0, 15, this.posX - Stage.cameraX + 41, this.posY - Stage.cameraY - this.bubbleOffset - 30, 15,
                            15, true);
                    graphics.drawRGB(pixels, 0, 15, this.posX - Stage.cameraX - 49, this.posY - Stage.cameraY - this.bubbleOffset - 30 + 15,
                            15, 15, true);
                    graphics.drawRGB(pixels, 0, 15, this.posX - Stage.cameraX - 34, this.posY - Stage.cameraY - this.bubbleOffset - 30 + 15,
                            15, 15, true);
                    graphics.drawRGB(pixels, 0, 15, this.posX - Stage.cameraX - 19, this.posY - Stage.cameraY - this.bubbleOffset - 30 + 15,
                            15, 15, true);
                    graphics.drawRGB(pixels, 0, 15, this.posX - Stage.cameraX - 4, this.posY - Stage.cameraY - this.bubbleOffset - 30 + 15,
                            15, 15, true);
                    graphics.drawRGB(pixels, 0, 15, this.posX - Stage.cameraX + 11, this.posY - Stage.cameraY - this.bubbleOffset - 30 + 15,
                            15, 15, true);
                    graphics.drawRGB(pixels, 0, 15, this.posX - Stage.cameraX + 26, this.posY - Stage.cameraY - this.bubbleOffset - 30 + 15,
                            15, 15, true);
                    graphics.drawRGB(pixels, 0, 15, this.posX - Stage.cameraX + 41, this.posY - Stage.cameraY - this.bubbleOffset - 30 + 15,
                            15, 15, true);
                    break background;
                }
                // Shorter texts get one row sized at 12 pixels per character plus 2. For 5
                // characters, 62/15+1 gives 5 tiles, 75 pixels wide, starting 31 left of posX. The
                // inner loop runs once.
                for (int i = 0; i < (GameData.texts[this.textIndex].length * 12 + 2) / 15 + 1; ++i) {
                    for (int j = 0; j <= 0; ++j) {
                        graphics.drawRGB(pixels, 0, 15,
                                this.posX - Stage.cameraX
                                        - (GameData.texts[this.textIndex].length * 12 + 2 >> 1)
                                        + i * 15,
                                this.posY - Stage.cameraY - this.bubbleOffset - 16 + j * 15, 15, 15, true);
                    }
                }
            }
            // bubble tail: translucent triangle pointing down at the sprite
            final int[] tail = new int[50];
            // Index i is column i%10 and row i/10. A pixel gets fill when column >= row*15/10 and
            // 10-column >= row*5/10, so the rows keep columns 0-9, 1-9, 3-9, 4-9 and 6-8.
            for (int i = 0; i < tail.length; ++i) {
                if ((i % 10 >= i / 10 * 15 / 10) && (10 - i % 10 >= i / 10 * 5 / 10)) {
                    tail[i] = -1426063361;
                } else {
                    tail[i] = 16777215;
                }
            }
            graphics.drawRGB(tail, 0, 10, this.posX - Stage.cameraX - 7, this.posY - Stage.cameraY - this.bubbleOffset, 10, 5, true);
            graphics.setColor(0);
            // Long texts split after 8 characters. The first 8 are drawn at posX with anchor 3,
            // and the rest start 48 left of posX with anchor 0.
            if (GameData.texts[this.textIndex].length > 8) {
                final short[] firstLine = new short[8];
                for (int i = 0; i < 8; ++i) {
                    firstLine[i] = GameData.texts[this.textIndex][i];
                }
                Painter.drawText(graphics, firstLine, -1, this.posX - Stage.cameraX, this.posY - Stage.cameraY - this.bubbleOffset - 16, 3);
                final short[] secondLine = new short[GameData.texts[this.textIndex].length - 8];
                for (int i = 0; i < GameData.texts[this.textIndex].length - 8; ++i) {
                    secondLine[i] = GameData.texts[this.textIndex][i + 8];
                }
                Painter.drawText(graphics, secondLine, -1, this.posX - Stage.cameraX - 48, this.posY - Stage.cameraY - this.bubbleOffset - 2 - 12, 0);
            } else {
                Painter.drawText(graphics, GameData.texts[this.textIndex], -1, this.posX - Stage.cameraX, this.posY - Stage.cameraY - this.bubbleOffset - 2, 3);
            }
            // Falls once per call, so bubbleTime is measured in drawWithBubble calls.
            --this.bubbleTime;
            if (this.bubbleTime <= 0) {
                this.bubbleVisible = false;
            }
        }
    }

    /**
     * With visible clear, a triggered type 7 and any type 8 pass without a bounds test. With
     * visible set, every type but 2 fails, and disabled sprites fail. The rest pass when their
     * bounds overlap the 320 by 240 view: posX 100 with bounds -23..23 spans 77..123, which
     * overlaps a camera at x 0.
     */
    public boolean isOnScreen() {
        if (!this.visible && this.type == 7 && this.triggered) {
            return true;
        }
        if (!this.visible && this.type == 8) {
            return true;
        }
        if (this.visible && this.type != 2) {
            return false;
        }
        if (this.disabled) {
            return false;
        }
        if (this.right + this.posX > Stage.cameraX && this.left + this.posX < Stage.cameraX + 320
                && this.top + this.posY < Stage.cameraY + 240 && this.bottom + this.posY > Stage.cameraY) {
            return true;
        }
        return false;
    }

    /**
     * Stores the negated argument, so setVisible(true) clears the field and lets drawSprite draw.
     */
    public final void setVisible(final boolean b) {
        this.visible = !b;
    }

    /**
     * Places this sprite's current frame box (entries 4-7) at x,y and tests it against the other
     * sprite's load-time bounds at its position. The comparisons are strict, so boxes that only
     * touch do not collide.
     */
    public final boolean collidesWith(int x, int y, MapSprite other) {
        if (y + this.getBoxValue(4) < other.bottom + other.posY && y + this.getBoxValue(5) > other.top + other.posY
                && x + this.getBoxValue(6) < other.right + other.posX && x + this.getBoxValue(7) > other.left + other.posX) {
            return true;
        }
        return false;
    }

    /**
     * Same test as collidesWith, but against the other sprite's current frame box at its position.
     */
    public final boolean overlapsBoxes(int x, int y, final MapSprite other) {
        if (y + this.getBoxValue(4) < other.getBoxValue(5) + other.posY
                && y + this.getBoxValue(5) > other.getBoxValue(4) + other.posY
                && x + this.getBoxValue(6) < other.getBoxValue(7) + other.posX
                && x + this.getBoxValue(7) > other.getBoxValue(6) + other.posX) {
            return true;
        }
        return false;
    }

    /**
     * Looked up through the current frame id, so the value changes as the animation runs.
     */
    public short getBoxValue(final int index) {
        return this.boxes[this.sequences[this.sequence][this.frameIndex] & 0xFF][index];
    }

    public short getBoxValueAt(final int seq, final int frame, final int index) {
        return this.boxes[this.sequences[seq][frame] & 0xFF][index];
    }

    public abstract void onActivate();

    public void update() {
        this.advanceFrame();
    }

    /**
     * Draws at world coordinates without subtracting the camera. Nothing is drawn while visible or
     * disabled is set.
     */
    public void drawSprite(final Graphics graphics) {
        if (this.visible | this.disabled) {
            return;
        }
        frameNum = sequences[this.sequence][this.frameIndex] & 0xFF;
        for (int i = 0; i < this.frames[frameNum].length; ++i) {
            partFlags = this.frames[frameNum][i][1];
            partIndex = this.frames[frameNum][i][0];
            drawX = this.posX + this.frames[frameNum][i][2];
            drawY = this.posY + this.frames[frameNum][i][3];
            if (partFlags > 3) {
                drawX -= this.partInfo[partIndex][0] & 0xFF;
                if ((partFlags & 0x2) != 0x0) {
                    drawX += this.partInfo[partIndex][0] & 0xFF;
                }
                if ((partFlags & 0x1) != 0x0) {
                    drawY -= this.partInfo[partIndex][1] & 0xFF;
                }
            } else {
                if ((partFlags & 0x1) != 0x0) {
                    drawX -= this.partInfo[partIndex][1] & 0xFF;
                }
                if ((partFlags & 0x2) != 0x0) {
                    drawY -= this.partInfo[partIndex][0] & 0xFF;
                }
            }
            Painter.drawRegion(graphics, this.image, this.partInfo[partIndex][2] & 0xFF, this.partInfo[partIndex][3] & 0xFF,
                    this.partInfo[partIndex][1] & 0xFF, this.partInfo[partIndex][0] & 0xFF, partFlags, drawX, drawY);
        }
    }

    /**
     * Drops the animation data, after which the draw and box methods can no longer run. Types 7
     * and 8 are cast to EventSprite, so a sprite loaded with those types must be one or the cast
     * throws.
     */
    public void release() {
        this.partInfo = null;
        this.frames = null;
        this.sequences = null;
        this.boxes = null;
        this.image = null;
        switch (this.type) {
            case 7:
            case 8: {
                ((EventSprite) this).releaseEvent();
                break;
            }
        }
    }

    /**
     * Draws one part with flag 0 at x,y, with no alignment or camera offset. The last argument is
     * ignored.
     */
    public void drawPartAt(final Graphics graphics, final int index, final int x, final int y, final int unused) {
        Painter.drawRegion(graphics, this.image, this.partInfo[index][2] & 0xFF, this.partInfo[index][3] & 0xFF,
                this.partInfo[index][1] & 0xFF, this.partInfo[index][0] & 0xFF, 0, x, y);
    }

    /**
     * Draws by frame id rather than sequence position, at x,y without the camera offset.
     */
    public void drawFrameAt(final Graphics graphics, final int frameId, final int x, final int y) {
        for (int i = 0; i < this.frames[frameId].length; ++i) {
            this.drawX = x + this.frames[frameId][i][2];
            this.drawY = y + this.frames[frameId][i][3];
            this.partFlags = this.frames[frameId][i][1];
            this.partIndex = this.frames[frameId][i][0];
            if (this.partFlags > 3) {
                this.drawX -= this.partInfo[this.partIndex][0] & 0xFF;
                if ((this.partFlags & 0x2) != 0x0) {
                    this.drawX += this.partInfo[this.partIndex][0] & 0xFF;
                }
                if ((this.partFlags & 0x1) != 0x0) {
                    this.drawY -= this.partInfo[this.partIndex][1] & 0xFF;
                }
            } else {
                if ((this.partFlags & 0x1) != 0x0) {
                    this.drawX -= this.partInfo[this.partIndex][1] & 0xFF;
                }
                if ((this.partFlags & 0x2) != 0x0) {
                    this.drawY -= this.partInfo[this.partIndex][0] & 0xFF;
                }
            }
            Painter.drawRegion(graphics, this.image, this.partInfo[this.partIndex][2] & 0xFF, this.partInfo[this.partIndex][3] & 0xFF,
                    this.partInfo[this.partIndex][1] & 0xFF, this.partInfo[this.partIndex][0] & 0xFF, this.partFlags,
                    this.drawX, this.drawY);
        }
    }

    /**
     * Calls since the last frame step; advanceFrame compares it with frameDelay.
     */
    public int frameTick;

    /**
     * Stops once Engine.frameCount passes effectEnd or the frame runs past the effect sequence.
     * The tick cycles from 1 to frameDelay, and the frame advances when the tick equals
     * frameDelay. With delay 2 the ticks go 1,2,1,2, so the frame steps every second call.
     */
    public final void drawEffect(final Graphics graphics) {
        if (!this.effecting) {
            return;
        }
        if (this.effectEnd < Engine.frameCount) {
            this.effecting = false;
            return;
        }
        if (this.effectFrame >= GameData.effectSprite.getFrameCount(this.effectIndex)) {
            this.effecting = false;
            return;
        }
        // Placed 5 left of and 50 above the position; drawFrame subtracts the camera.
        GameData.effectSprite.drawFrame(graphics, this.effectIndex, this.effectFrame, this.posX - 5, this.posY - 50);
        ++this.effectTick;
        this.effectTick = ((this.effectTick > GameData.effectSprite.frameDelay) ? 1 : this.effectTick);
        if (this.effectTick == GameData.effectSprite.frameDelay) {
            ++this.effectFrame;
        }
    }

    /**
     * Sets the deadline to the sequence's frame count times frameDelay engine frames ahead: 6
     * frames at delay 2 end 12 frames after the call. The second argument is ignored.
     */
    public final void startEffect(final int effect, final int unused) {
        this.effectIndex = (byte) effect;
        this.effectFrame = 0;
        this.effecting = true;
        GameData.effectSprite.setSequence(effect);
        GameData.effectSprite.frameIndex = 0;
        this.effectEnd = Engine.frameCount + GameData.effectSprite.getFrameCount(effect) * GameData.effectSprite.frameDelay;
    }

    public int getSequenceLength(int seq) {
        return this.sequences[seq].length;
    }

    /**
     * Starts at -1. MarkerSprite sets it from level data and draws a marker while it is positive.
     */
    public byte markerIndex;
    /**
     * Lets a type 7 sprite with visible clear count as on screen without a bounds test.
     */
    public boolean triggered;
}
