/*
 * Runs the hero entity, which switches between two stages listed in Game.modeData; each stage has
 * its stat row in GameLoader.heroStats. update applies status effects and, every 25 frames, drains
 * hp while the scene is locked and adds energy. draw paints a shrinking flash band, then the body,
 * and while transformed spends energy; at zero energy it reverts the stage. advanceStage changes
 * stage and must be followed by loadStageStats, which it calls itself, so that stats, step size,
 * energy cap and item bonuses match the new row.
 */
import javax.microedition.lcdui.Graphics;

public final class Hero extends SpriteEntity {

    /**
     * Row index into GameLoader.heroStats and GameLoader.heroTable; only advanceStage assigns it
     * here, from Game.modeData.
     */
    public int stage = 0;
    /**
     * Counts draws while transformed; each fifth draw costs energy and resets it to 0.
     */
    private int frameCounter;
    /**
     * Flash countdown; draw decrements it once per call, so a value of N shows the band for N
     * draws.
     */
    public int flashFrames;
    public Sprite3 target;
    public Sprite3 partner;
    public Sprite effect;

    public Hero() {
        final int n = 150;
        final int[][] array = { { 9988344, 0, 0, 1, n }, { 12617976, 1, 0, 1, n }, { 14201080, 2, 0, 1, n }, { 15784184, 3, 0, 2, n }, { 16316664, 5, 0, 12, n }, { 15784184, 17, 0, 2, n }, { 14201080, 19, 0, 1, n }, { 12617976, 20, 0, 1, n }, { 9988344, 21, 0, 1, n } };
        super.team = 1;
    }

    public final void applyData(final byte[] data) {
        // The map bytes are ignored; the hero only takes collision group 1.
        super.collisionGroup = 1;
    }

    public final void draw(final Graphics graphics) {
        // Facing 0 or 1 gives a full-height vertical band, and 2 or 3 gives a full-width
        // horizontal band above the hero. The band narrows as the count falls: 31 pixels above 4,
        // 17 at 3 or 4, and 6 at 1 or 2. Example: flashFrames 5 facing 0 fills screen columns x-11
        // to x+19.
        if (this.flashFrames > 0) {
            graphics.setColor(16777130);
            switch (super.facing) {
                case 1:
                case 0: {
                    if (this.flashFrames > 4) {
                        graphics.fillRect(super.x - AlchemyScene.cameraX - 16 + 5, 0, 31, 208);
                        break;
                    }
                    if (this.flashFrames > 2) {
                        graphics.fillRect(super.x - AlchemyScene.cameraX - 12 + 5, 0, 17, 208);
                        break;
                    }
                    graphics.fillRect(super.x - AlchemyScene.cameraX - 10 + 5, 0, 6, 208);
                    break;
                }
                case 3:
                case 2: {
                    if (this.flashFrames > 4) {
                        graphics.fillRect(0, super.y - AlchemyScene.cameraY - 31 - 5, 176, 31);
                        break;
                    }
                    if (this.flashFrames > 2) {
                        graphics.fillRect(0, super.y - AlchemyScene.cameraY - 24 - 5, 176, 17);
                        break;
                    }
                    graphics.fillRect(0, super.y - AlchemyScene.cameraY - 19 - 5, 176, 6);
                    break;
                }
            }
            // The count drops only after the band is painted, and the band is painted before the
            // body so the body covers it.
            --this.flashFrames;
        }
        super.draw(graphics);
        if (Game.transformed) {
            if (super.animation != null) {
                super.animation.draw(graphics, super.x - AlchemyScene.cameraX, super.y - AlchemyScene.cameraY, 0);
            }
            // Energy falls by 2 every 5 draws unless unlimitedEnergy is set; energy 10 lasts 25
            // draws. When energy reaches 0 it is clamped to 0 and advanceStage reverts, because
            // transformed is still true.
            if (++this.frameCounter >= 5) {
                this.frameCounter = 0;
                if (!Game.unlimitedEnergy) {
                    Game.energy -= 2;
                }
                if (Game.energy <= 0 && Game.transformed) {
                    Game.energy = 0;
                    this.advanceStage();
                }
            }
        }
        this.drawBubble(graphics);
    }

    @Override
    public final void update() {
        // Effect 22 applies effect 1 toward the direction opposite the facing, with strength
        // statusEffects[22][1], but only while effect 2 is inactive.
        if (super.statusEffects[22][0] > 0 && super.statusEffects[2][0] == 0) {
            this.applyEffect(1, Fighter.oppositeDirection(super.facing), super.statusEffects[22][1]);
        }
        this.updateEffects();
        // Once every 25 frames, a locked scene costs 20 hp unless statusEffects[0][0] is positive,
        // and energy gains stat 0 whether or not the scene is locked.
        if (GameView.frameCount % 25 == 0) {
            if (AlchemyScene.locked && super.hp > 0) {
                int drain = 20;
                if (super.statusEffects[0][0] <= 0) {
                    this.changeHp(-drain);
                }
            }
            Game.addEnergy(super.getStat((byte)0));
        }
    }

    /**
     * A modeData[1] of -1 means there is no stage to move to, so nothing changes. Outside a switch
     * the hero takes modeData[1] and starts the switch. During a switch it reverts to modeData[0]
     * and ends the switch.
     */
    public final void advanceStage() {
        if (Game.modeData[1] == -1) {
            return;
        }
        if (!Game.transformed) {
            this.stage = Game.modeData[1];
            this.loadStageStats();
            Game.transformed = true;
            return;
        }
        this.stage = Game.modeData[0];
        this.loadStageStats();
        Game.transformed = false;
    }

    public final void loadStageStats() {
        // Column 0 of the stage row is the energy cap, and current energy is clipped to it. Column
        // 1 goes to stat 0, column 2 to stepSize, and columns 3 to 8 to stats 1 to 6.
        Game.maxEnergy = GameLoader.heroStats[this.stage][0];
        if (Game.energy > Game.maxEnergy) {
            Game.energy = Game.maxEnergy;
        }
        super.stats[0][0] = GameLoader.heroStats[this.stage][1];
        super.stepSize = GameLoader.heroStats[this.stage][2];
        super.stats[0][1] = GameLoader.heroStats[this.stage][3];
        super.stats[0][2] = GameLoader.heroStats[this.stage][4];
        super.stats[0][3] = GameLoader.heroStats[this.stage][5];
        super.stats[0][4] = GameLoader.heroStats[this.stage][6];
        super.stats[0][5] = GameLoader.heroStats[this.stage][7];
        super.stats[0][6] = GameLoader.heroStats[this.stage][8];
        // Table columns 9 to 13 are scaled by Game.playerLevel. The other columns are copied
        // unchanged.
        super.stats[0][7] = Utils.scaleStat(GameLoader.heroStats[this.stage][9], Game.playerLevel);
        super.stats[0][8] = Utils.scaleStat(GameLoader.heroStats[this.stage][10], Game.playerLevel);
        super.stats[0][9] = Utils.scaleStat(GameLoader.heroStats[this.stage][11], Game.playerLevel);
        super.stats[0][10] = Utils.scaleStat(GameLoader.heroStats[this.stage][12], Game.playerLevel);
        super.stats[0][11] = Utils.scaleStat(GameLoader.heroStats[this.stage][13], Game.playerLevel);
        super.stats[0][12] = GameLoader.heroStats[this.stage][14];
        super.stats[0][13] = GameLoader.heroStats[this.stage][15];
        super.stats[0][14] = GameLoader.heroStats[this.stage][16];
        super.stats[0][15] = GameLoader.heroStats[this.stage][17];
        // Stat 10 is already scaled here and feeds two bonuses by integer division. Example: stat
        // 10 of 170 adds (200)/100 = 2 to stat 2 and (190)/200 = 0 to stat 1.
        super.stats[0][2] += (super.stats[0][10] + 30) / 100;
        super.stats[0][1] += (super.stats[0][10] + 20) / 200;
        // add the bonuses of the equipped item
        final short[] equipped = Game.itemSlots[0];
        if (equipped[0] != 0) {
            for (int pair = 0; pair < ItemData.itemTable[equipped[0]][equipped[1]][5]; ++pair) {
                super.stats[0][ItemData.itemTable[equipped[0]][equipped[1]][6 + (pair << 1)]] += ItemData.computeTotal(ItemData.itemTable[equipped[0]][equipped[1]], 7 + (pair << 1));
            }
        }
        this.changeHp(0);
    }

    @Override
    public final void onDefeated() {
        // When the first shop slot is not locked, a defeat message opens and the scene moves to
        // state 4. Otherwise a hint opens with a pending popup and the scene moves to state 3; the
        // state check keeps a repeat defeat in state 3 from restarting that dialog.
        if (!SmsShop.isFirstSlotLocked()) {
            TextDialog.getInstance().startText(1, "Khi\u00eau chi\u1ebfn th\u1ea5t b\u1ea1i!".toCharArray());
            AlchemyScene.getInstance().setState(4);
            return;
        }
        if (AlchemyScene.state != 3) {
            TextDialog.getInstance().startText(3, "\u0102n c\u00e1c lo\u1ea1i \u0111an d\u01b0\u1ee3c, b\u1ea1n s\u1ebd c\u00f3 th\u00eam n\u0103ng l\u1ef1c \u0111\u1ec3 gi\u1ebft \u0111\u1ecbch m\u1ed9t c\u00e1ch s\u1ea3ng kho\u00e1i".toCharArray());
            AlchemyScene.pendingPopup = true;
            AlchemyScene.getInstance().setState(3);
            AlchemyScene.requestRedraw();
        }
    }

    public final void updateFrame() {
        Game.getInstance().restartSlotA();
    }

    @Override
    public final int mapDirection(final int n) {
        // Negative values pass through untouched. Otherwise two columns of the stage's heroTable
        // row, 2n and 2n+1, go to adjustForDirection; n = 3 reads columns 6 and 7.
        if (n < 0) {
            return n;
        }
        return adjustForDirection(GameLoader.heroTable[this.stage][n << 1], GameLoader.heroTable[this.stage][(n << 1) + 1]);
    }
}
