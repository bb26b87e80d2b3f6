import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite2 extends Fighter {

    public int spriteX;
    public int spriteY;
    private short spriteType;
    public int animSpeed;
    public short flags;
    private Task task;

    /**
     * Only hands the tables to Fighter; task stays null until applyData or reset, so
     * getFrames, update, updateFrame and onDefeated must not run before one of them.
     */
    public Sprite2(Image image, byte[][] partRects, byte[][][] partLayers, byte[][] frameSequences, short[][] hitboxes) {
        super(image, partRects, partLayers, frameSequences, hitboxes);
    }

    /**
     * Reads bytes 12 to 15 of data, so data needs at least 16 entries. Call it after x, y,
     * dataId and kind are set, since they are copied or looked up here.
     */
    public final void applyData(byte[] data) {
        // A group of zero or below falls back to 2; draw later passes this value to the progress
        // bar.
        if (this.collisionGroup <= 0) {
            this.collisionGroup = 2;
        }

        this.spriteX = this.x;
        this.spriteY = this.y;
        // Bytes 12 and 13 are joined into the type by Utils.combineBytes.
        this.spriteType = (short)Utils.combineBytes(data[12], data[13]);
        this.animSpeed = data[14];
        // Only the lowest bit of byte 15 is read.
        this.onGround = (data[15] & 1) == 1;
        this.level = GameLoader.enemyStats[this.dataId][0];
        // -1 means: follow the player's level, clamped to the allowed range
        if (this.level == -1) {
            this.level = Game.playerLevel;
            if (this.level > GameLoader.stageMaxLevel) {
                this.level = GameLoader.stageMaxLevel;
            } else if (this.level < GameLoader.stageMinLevel) {
                this.level = GameLoader.stageMinLevel;
            }
        }

        this.flags = GameLoader.enemyStats[this.dataId][1];
        this.stats[0][1] = GameLoader.enemyStats[this.dataId][2];
        this.stats[0][2] = GameLoader.enemyStats[this.dataId][3];
        this.stats[0][3] = GameLoader.enemyStats[this.dataId][4];
        this.stats[0][4] = GameLoader.enemyStats[this.dataId][5];
        this.stats[0][5] = GameLoader.enemyStats[this.dataId][6];
        this.stats[0][6] = GameLoader.enemyStats[this.dataId][7];
        // Stats 7 to 11 scale with level, so level must be settled first; stat 7 also
        // seeds hp below.
        this.stats[0][7] = Utils.scaleStat(GameLoader.enemyStats[this.dataId][8], this.level);
        this.stats[0][8] = Utils.scaleStat(GameLoader.enemyStats[this.dataId][9], this.level);
        this.stats[0][9] = Utils.scaleStat(GameLoader.enemyStats[this.dataId][10], this.level);
        this.stats[0][10] = Utils.scaleStat(GameLoader.enemyStats[this.dataId][11], this.level);
        this.stats[0][11] = Utils.scaleStat(GameLoader.enemyStats[this.dataId][12], this.level);
        this.stats[0][12] = GameLoader.enemyStats[this.dataId][13];
        this.stats[0][13] = GameLoader.enemyStats[this.dataId][14];
        this.stats[0][14] = GameLoader.enemyStats[this.dataId][15];
        this.stats[0][15] = GameLoader.enemyStats[this.dataId][16];
        this.hp = getStat((byte)7);
        // Kind 8 gets team 0, so update does nothing for it and draw skips its alchemy bar until
        // team is changed.
        switch (this.kind) {
            case 8:
                this.team = 0;
                break;
            default:
                this.team = 1;
        }

        // An existing Task, including one built by reset, is kept and only re-initialised.
        if (this.task == null) {
            this.task = new Task(this, this.spriteType);
        }

        this.task.init();
    }

    public final byte[][] getFrames() {
        return this.task.getData();
    }

    public final void reset(short type, byte[][] data) {
        this.spriteType = type;
        this.task = new Task(this, data);
    }

    public final short getSpriteType() {
        return this.spriteType;
    }

    public final void update() {
        if (this.team != 1) {
            return;
        }
        // Frames advance only while effects 1 and 22 are both zero.
        if (this.statusEffects[1][0] == 0 && this.statusEffects[22][0] == 0) {
            this.task.tick();
        }

        if (this.statusEffects[22][0] > 0 && this.statusEffects[2][0] == 0) {
            this.applyEffect(1, Fighter.oppositeDirection(this.facing), this.statusEffects[22][1]);
        }

        this.updateEffects();
    }

    public final void draw(Graphics graphics) {
        super.draw(graphics);
        if (this.hp > 0 && !this.hideHpBar) {
            switch (this.kind) {
                case 7:
                    UiDrawer.drawProgressBar(graphics, this.hp, this.getStat((byte)7), this.x, this.y + 8, this.collisionGroup);
                    return;
                // Falls through to the empty default on purpose, so nothing else is drawn.
                case 8:
                    if (this.team == 1 && AlchemyScene.state == 1) {
                        AlchemyScene.getInstance().setBar(this.hp, this.getStat((byte)7));
                    }
                default:
            }
        }
    }

    public final void updateFrame() {
        this.task.step((byte)0);
    }

    /**
     * Leaves stats and task null, so no other method here may be called afterwards.
     */
    public final void release2() {
        this.stats = null;
        this.task.release();
        this.task = null;
    }

    public final void onDefeated() {
        if (this.showLabel) {
            this.clearLabel();
        }

        if (this.task.needsUpdate()) {
            this.updateFrame();
        }

    }

    public final int mapDirection(int index) {
        // Negative indexes pass through unchanged; index n reads the pair at 2n and 2n+1, e.g. 3
        // reads 6 and 7.
        if (index < 0) {
            return index;
        } else {
            return adjustForDirection(GameLoader.enemyData[this.dataId][index << 1], GameLoader.enemyData[this.dataId][(index << 1) + 1]);
        }
    }
}
