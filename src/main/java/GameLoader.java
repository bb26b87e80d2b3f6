/*
 * Loads game resources from packaged binary files into static tables, builds the actors of a
 * stage, and saves or restores game state through encrypted record stores. All resource readers
 * share one DataInputStream field: each opens a path with openResource, reads fields in file order
 * and closes it, so the read order must match the file layout. Most tables stay cached in static
 * fields and are reloaded only while null, but stage, scene and wn data are read again on every
 * call. loadStage fills parallel unit arrays, loadUnit turns each entry into an actor in
 * AlchemyScene.actors, and the active actors are gathered into AlchemyScene.effects. A save writes
 * Game, hero and scene fields in a fixed order to a named store, and a save to any store other
 * than dpcq_lv also rewrites the slot previews kept there.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Scene, map, data, and asset loading singleton.
 */
public final class GameLoader {

    // === Current loaded scene metadata ===
    public static String stageTitle;
    /**
     * stageTitle and stageSubtitle are the two UTF strings that open a /w/<stage>.hy file, and
     * stageMusic is the byte read right after them.
     */
    public static String stageSubtitle;
    public static byte stageMusic;
    /**
     * Picks the /d/s<sceneId>.hy scene file in loadCommonData and is the first short of a game
     * save; setSceneId truncates its argument to a short.
     */
    public static short sceneId;

    // === Shared sprites and icons ===
    public static Image[] buttonImages = new Image[7];
    public static ByteAnimation faceSprites;      // Portrait avatar strip: /n/face
    public static ByteAnimation effectSprites;    // Effect sprite strip: /n/effect
    public static ShortAnimation uiSprites;       // User interface sprite strip: /u/ui
    public static ShortAnimation[] numberSprites = new ShortAnimation[5]; // User interface number sprite strips: /u/shuzi

    // === Static game tables ===
    public static String[] textTable; // Map text table: /s/n
    public static short[][] difFireTable; // /d/df
    public static short[][] medicineTable; // /d/mmi
    public static short[][] bfontTable; // /d/bfont
    /**
     * skillNames, skillTexts and skillTable are read from /d/hs.hy in that order, so this order
     * must match the file.
     */
    public static short[][] skillNames; // /d/hs
    public static short[][] skillTable; // /d/hs
    public static short[][] skillTexts; // /d/hs
    public static String[] enemyNames; // /d/enemy
    /**
     * Enemy data is read from /d/enemy.hy as names, then stats, then the byte table.
     */
    public static short[][] enemyStats; // /d/enemy
    public static byte[][] enemyData; // /d/enemy
    /**
     * heroNames, heroStats and heroTable come from /d/hero.hy in that order; only heroStats is
     * tested before that file is read again.
     */
    public static String[] heroNames;
    public static short[][] heroStats;
    public static short[][] heroTable;
    /**
     * Read from /d/bf.hy in loadCommonData.
     */
    public static short[][] bfTable;
    /**
     * Three-level byte table read from /d/shop.hy.
     */
    public static byte[][][] shopData;
    public static short[][] questNames; // /s/t
    public static short[][] questTexts; // /s/t
    public static byte selection = -1;

    // === Current map data ===
    public static short stageMinLevel;
    public static short stageMaxLevel;
    /**
     * The rest of the scene file; replaced on every loadCommonData call and set to null by
     * clearSceneLayers.
     */
    public static short[][][] lootTables;

    // === Unit placement buffers ===
    private short[] unitIds;
    /**
     * Parallel arrays indexed by unit number, filled by loadStage and read by loadUnit.
     * unitPositions[u] holds x then y, and unitFlags[u] holds that unit's variable-length flag
     * bytes, where byte 1 carries the type bits and bytes 10 to 13 carry the ids used by hero and
     * paired units.
     */
    private short[][] unitPositions;
    private byte[][] unitFlags;
    // === Save-related state ===
    public static int[] flagValues;
    public static boolean[] flagSwitches;
    /**
     * Hero position and facing restored from a save; loadUnit moves the hero actor to spawnX and
     * spawnY.
     */
    public static int spawnX;
    public static int spawnY;
    public static int spawnFacing;
    /**
     * First byte of /s/arg.hy, or the scene id from a loaded save.
     */
    public static int stageId;

    // === Singleton/resource helpers ===
    private static GameLoader instance;
    /**
     * Shared by every resource reader in this class, so only one resource can be open at a time
     * and readers must not nest.
     */
    private DataInputStream input;

    /**
     * Replaces input without closing the previous stream. The path is resolved against the class,
     * so a leading slash means the root of the packaged resources.
     */
    private void openResource(String path) {
        input = new DataInputStream(getClass().getResourceAsStream(path));
    }

    /**
     * Clears the shared field once the stream is closed, so the next reader has to start with
     * openResource.
     */
    private void closeInput() throws IOException {
        input.close();
        input = null;
    }

    /**
     * Reading the config here means stageId and both flag arrays exist after the first getInstance
     * call.
     */
    private GameLoader() {
        loadConfig();
    }

    /**
     * Both flag arrays are recreated with 500 entries, which wipes any flags already set. The
     * first byte of /s/arg.hy becomes stageId.
     */
    public final void loadConfig() {
        flagValues = new int[500];
        flagSwitches = new boolean[500];
        openResource("/s/arg.hy");
        try {
            // readByte is signed, so a first byte above 127 gives a negative stageId.
            stageId = input.readByte();
            closeInput();
        } catch (IOException ignored) {
        }
    }

    /** Returns the global loader singleton, creating it lazily if needed. */
    public static GameLoader getInstance() {
        if (instance == null) {
            instance = new GameLoader();
        }
        return instance;
    }

    /** Loads the portrait/face sprite strip once. */
    public static void loadFaceSprites() {
        if (faceSprites == null) {
            faceSprites = ByteAnimation.load("/n/face");
        }
    }

    /** Loads the generic user interface sprite strip once. */
    public static void loadUiSprites() {
        if (uiSprites == null) {
            uiSprites = ShortAnimation.load("/u/ui");
        }
    }

    /** Loads number glyph sprites once. */
    public static void loadNumberSprites() {
        // Slot 0 is loaded from /u/shuzi first, and slots 1 to 4 are built from it with the
        // ShortAnimation constructor, so the loop relies on slot 0 being set; slots already filled
        // are left as they are.
        if (numberSprites[0] == null) {
            numberSprites[0] = ShortAnimation.load("/u/shuzi");
        }
        for (int i = 1; i < numberSprites.length; ++i) {
            if (numberSprites[i] == null) {
                numberSprites[i] = new ShortAnimation(numberSprites[0]);
            }
        }
    }

    /** Loads effect sprites once. */
    public static void loadEffectSprites() {
        if (effectSprites == null) {
            effectSprites = ByteAnimation.load("/n/effect");
        }
    }

    /** Sets the current scene/chapter id. */
    public static void setSceneId(int id) {
        // The cast keeps only the low 16 bits, so an id of 70000 would be stored as 4464.
        sceneId = (short) id;
    }

    /**
     * Loads a stage: title texts, map settings and unit placements, then builds
     * the stage actors.
     */
    public final void loadStage(int stage) {
        // Stage 12 reads /w/12.hy. The file holds title, subtitle, music byte, map id, two image
        // numbers and then the unit list, read in that order.
        openResource((new StringBuffer()).append("/w/").append(stage).append(".hy").toString());
        try {
            stageTitle = input.readUTF();
            stageSubtitle = input.readUTF();
            stageMusic = input.readByte();
            // The map id and both image names must be set before loadMap runs; an image byte of 3
            // gives the names 3m and 3c.
            PlayerState.getInstance().mapId = input.readByte();
            PlayerState.getInstance().imageNameA = (new StringBuffer()).append(input.readByte()).append("m").toString();
            PlayerState.getInstance().imageNameB = (new StringBuffer()).append(input.readByte()).append("c").toString();
            PlayerState.getInstance().loadMap();
            // Unsigned, so a stage holds 0 to 255 units. Each unit record is an id short, x and y
            // shorts, a signed flag count byte and that many flag bytes.
            int unitCount = input.readUnsignedByte();
            unitIds = new short[unitCount];
            unitPositions = new short[unitCount][2];
            unitFlags = new byte[unitCount][];
            for (int u = 0; u < unitCount; ++u) {
                unitIds[u] = input.readShort();
                unitPositions[u][0] = input.readShort();
                unitPositions[u][1] = input.readShort();
                byte flagBufferSize = input.readByte();
                unitFlags[u] = new byte[flagBufferSize];
                for (int f = 0; f < flagBufferSize; ++f) {
                    unitFlags[u][f] = input.readByte();
                }
            }
            closeInput();
        } catch (Exception ignored) {
        }
        // Five spare slots follow the placed units; actorTotal counts only the placed ones, which
        // is also the range unloadStage releases.
        AlchemyScene.actors = new Sprite3[unitIds.length + 5];
        AlchemyScene.actorTotal = unitIds.length;
        AlchemyScene.effectTotal = 0;
        AlchemyScene.visibleEffectCount = 0;
        // Every active actor counts toward effectTotal, and the next loop casts each one to
        // Fighter, so any active actor must be a Fighter.
        for (int u = 0; u < unitFlags.length; ++u) {
            loadUnit(u);
            if (AlchemyScene.actors[u].active) {
                ++AlchemyScene.effectTotal;
            }
        }
        // Example: with four units where actors 1 and 3 are active, effectTotal is 2, both arrays
        // get length 7, and effects[0] and effects[1] become actors 1 and 3.
        AlchemyScene.effects = new Fighter[AlchemyScene.effectTotal + 5];
        AlchemyScene.visibleEffects = new short[AlchemyScene.effectTotal + 5];
        int index = 0;
        for (short slot = 0; slot < AlchemyScene.actorTotal; ++slot) {
            if (AlchemyScene.actors[slot].active) {
                // effectSlot stores the fighter's own index in the compact effects array, which
                // keeps the order of the actors array.
                AlchemyScene.effects[index] = (Fighter) AlchemyScene.actors[slot];
                // Each effect's energy is set to its index in AlchemyScene.effects.
                AlchemyScene.effects[index].effectSlot = index;
                ++index;
            }
        }
    }

    /**
     * Forwards the stage id to the script runner; unloadStage clears that script again.
     */
    public static void loadStageScript(int id) {
        ScriptRunner.getInstance().loadScript(id);
    }

    /** Loads the /u/n icon images once. */
    public static void loadNavIcons() {
        // Loads /u/n0 through /u/n6, one per button slot; slots that already hold an image are
        // skipped.
        for (byte i = 0; i < buttonImages.length; i = (byte) (i + 1)) {
            if (buttonImages[i] == null) {
                buttonImages[i] = Utils.loadImage((new StringBuffer()).append("/u/n").append(i).toString());
            }
        }
    }

    /**
     * Builds actor index from flag byte 1, tested in this order: bit 0x02 gives an EmptyActor, bit
     * 0x20 gives the hero, and any other unit reuses an earlier unit with the same id or reads
     * /n/<id>.hy. Units are built in index order, so only earlier actors can be reused or linked.
     */
    private void loadUnit(int index) {
        if ((unitFlags[index][1] & 2) != 0) {
            AlchemyScene.actors[index] = new EmptyActor();
            AlchemyScene.actors[index].loadFromData(unitPositions[index], unitFlags[index]);
        }
        // Hero actor placed at the saved position.
        else if ((unitFlags[index][1] & 32) != 0) {
            // Flag bytes 10 and 11 form the hero's actor id. It must be set before Game.getInstance
            // and loadHero run.
            Game.hero.stage = Game.modeData[0] = (short) Utils.combineBytes(unitFlags[index][10], unitFlags[index][11]);
            // Runs after the hero id is stored and before loadHero builds the hero actor.
            Game.getInstance();
            // loadHero ends a transform; a transformed hero takes its form again.
            final boolean transformed = Game.transformed;
            AlchemyScene.actors[index] = Game.loadHero(Game.modeData[0]);
            Game.hero.loadStageStats();
            if (transformed) {
                Game.hero.advanceStage();
            }
            // loadFromData applies the placement record, and setPosition then moves the hero to
            // the spawn point restored by loadGameState, so the saved position wins over the stage
            // file.
            AlchemyScene.actors[index].loadFromData(unitPositions[index], unitFlags[index]);
            AlchemyScene.actors[index].setPosition(spawnX, spawnY);
        } else {
            Image image = null;
            int i;
            // Searches backwards, so the nearest earlier unit with the same id is the source; the
            // return after it skips the file read.
            for (i = index - 1; i >= 0; --i) {
                if (unitIds[index] == unitIds[i]) {
                    // Reuse the sprite data of an earlier unit with the same id.
                    Sprite3 source = AlchemyScene.actors[i];
                    Sprite3 copy;
                    // The lowest set flag bit picks the class. For example, 0x08 gives 4, which
                    // makes a Walker. Any other bit leaves copy null, and the loadFromData call
                    // below then fails.
                    switch (Sprite3.firstBitIndex(unitFlags[index][1])) {
                        case 3:
                            // The new actor receives the source's sheet, part rectangles, layers,
                            // frame sequences and hitboxes instead of reading them from the file
                            // again.
                            copy = new Mover(source.sheet, source.partRects, source.partLayers, source.frameSequences, source.hitboxes);
                            break;
                        case 4:
                            copy = new Walker(source.sheet, source.partRects, source.partLayers, source.frameSequences, source.hitboxes);
                            break;
                        case 5:
                            copy = new BadgeSprite(source.sheet, source.partRects, source.partLayers, source.frameSequences, source.hitboxes);
                            break;
                        case 7:
                        case 8:
                            copy = new Sprite2(source.sheet, source.partRects, source.partLayers, source.frameSequences, source.hitboxes);
                            break;
                        default:
                            copy = null;
                            break;
                    }
                    AlchemyScene.actors[index] = copy;
                    // Paired units are linked before loadFromData runs, as in the fresh-load path
                    // below.
                    if ((unitFlags[index][1] & 64) != 0 || (unitFlags[index][1] & 128) != 0) {
                        linkPairedUnit(index);
                    }
                    AlchemyScene.actors[index].loadFromData(unitPositions[index], unitFlags[index]);
                    return;
                }
            }
            // Units whose ids share the same tens value share one sheet image: ids 231 and 235
            // both give 23, so the second reuses the first's image and /n/23 is not loaded again.
            for (i = index - 1; i >= 0; --i) {
                if (unitIds[index] / 10 == unitIds[i] / 10) {
                    image = AlchemyScene.actors[i].sheet;
                    break;
                }
            }
            // Unit 231 reads /n/231.hy. The file holds part regions, layers of parts, packed frame
            // sequences and hitbox groups, in that order.
            openResource((new StringBuffer()).append("/n/").append(unitIds[index]).append(".hy").toString());
            try {
                // Unsigned count of parts, each stored as four bytes.
                int partCount = input.readUnsignedByte();
                byte[][] partRegions = new byte[partCount][4];
                for (i = 0; i < partCount; ++i) {
                    input.read(partRegions[i]);
                }
                int layerCount = input.readUnsignedByte();
                byte[][][] spriteParts = new byte[layerCount][][];
                for (i = 0; i < spriteParts.length; ++i) {
                    // Each layer has its own unsigned count of four-byte parts.
                    int partsInLayer = input.readUnsignedByte();
                    spriteParts[i] = new byte[partsInLayer][4];
                    for (int p = 0; p < partsInLayer; ++p) {
                        input.read(spriteParts[i][p]);
                    }
                }
                int seqCount = input.readUnsignedByte();
                byte[][] frameSequences = new byte[seqCount][];
                // Each sequence is stored as run lengths followed by the frame values.
                for (i = 0; i < seqCount; ++i) {
                    // Example: a packed length of 4 with bytes 2, 1, 5, 7 gives run lengths 2 and
                    // 1 and values 5 and 7, so frameCount is 3 and the sequence becomes 5, 5, 7.
                    int packedLength = input.readUnsignedByte();
                    byte[] packed = new byte[packedLength];
                    int frameCount = 0;
                    for (int p = 0; p < packedLength; ++p) {
                        packed[p] = input.readByte();
                        // Only the first half of the bytes are run lengths, so only they add to
                        // frameCount.
                        if (p < (packedLength >> 1)) {
                            frameCount += packed[p];
                        }
                    }
                    frameSequences[i] = new byte[frameCount];
                    int outIndex = 0;
                    for (int p = 0; p < (packedLength >> 1); ++p) {
                        for (int repeat = 0; repeat < packed[p]; ++repeat) {
                            frameSequences[i][outIndex++] = packed[(packedLength >> 1) + p];
                        }
                    }
                }
                // Hitbox counts are signed shorts, unlike the byte counts above.
                int hitboxGroupCount = input.readShort();
                short[][] hitboxGroups = new short[hitboxGroupCount][];
                for (i = 0; i < hitboxGroups.length; ++i) {
                    int boxCount = input.readShort();
                    hitboxGroups[i] = new short[boxCount];
                    for (int j = 0; j < hitboxGroups[i].length; ++j) {
                        hitboxGroups[i][j] = input.readShort();
                    }
                }
                closeInput();
                // Loaded only when no earlier unit with the same tens value supplied a sheet; unit
                // 231 then loads /n/23.
                if (image == null) {
                    image = Utils.loadImage((new StringBuffer()).append("/n/").append(unitIds[index] / 10).toString());
                }
                // Bits are tested in the order 0x08, 0x04, 0x40 or 0x80, then 0x10, so a unit with
                // several bits set gets the first matching class.
                if ((unitFlags[index][1] & 8) != 0) {
                    AlchemyScene.actors[index] = new Walker(image, partRegions, spriteParts, frameSequences, hitboxGroups);
                } else if ((unitFlags[index][1] & 4) != 0) {
                    AlchemyScene.actors[index] = new Mover(image, partRegions, spriteParts, frameSequences, hitboxGroups);
                } else if ((unitFlags[index][1] & 64) != 0 || (unitFlags[index][1] & 128) != 0) {
                    AlchemyScene.actors[index] = new Sprite2(image, partRegions, spriteParts, frameSequences, hitboxGroups);
                    // The new Sprite2 must be in the slot before this call, since linkPairedUnit
                    // casts actors[i].
                    linkPairedUnit(index);
                } else if ((unitFlags[index][1] & 16) != 0) {
                    AlchemyScene.actors[index] = new BadgeSprite(image, partRegions, spriteParts, frameSequences, hitboxGroups);
                }
                AlchemyScene.actors[index].loadFromData(unitPositions[index], unitFlags[index]);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * Copies the shared state of the nearest earlier paired unit that has the
     * same link id.
     */
    private void linkPairedUnit(int i) {
        // Scans from the nearest earlier unit down to 0 and stops at the first match; with no
        // match the actor keeps its own data. Link ids come from flag bytes 12 and 13, compared as
        // shorts, and both actors are cast to Sprite2.
        for (int j = i - 1; j >= 0; j--) {
            boolean paired = (unitFlags[j][1] & 64) != 0 || (unitFlags[j][1] & 128) != 0;
            if (paired &&
                    (short) Utils.combineBytes(unitFlags[i][12], unitFlags[i][13]) == (short) Utils.combineBytes(unitFlags[j][12], unitFlags[j][13])) {
                ((Sprite2) AlchemyScene.actors[i]).reset(((Sprite2) AlchemyScene.actors[j]).getSpriteType(),
                        ((Sprite2) AlchemyScene.actors[j]).getFrames());
                return;
            }
        }
    }

    /**
     * Releases the first actorTotal actors, then drops every stage array and the unit buffers and
     * clears the stage script; the spare slots are dropped with the array without a release call.
     */
    public final void unloadStage() {
        if (AlchemyScene.actors != null) {
            for (int slot = 0; slot < AlchemyScene.actorTotal; slot++) {
                if (AlchemyScene.actors[slot] != null) {
                    AlchemyScene.actors[slot].release();
                    AlchemyScene.actors[slot] = null;
                }
            }
        }
        GameScreen.badgeSprites = null;
        AlchemyScene.actors = null;
        AlchemyScene.effects = null;
        AlchemyScene.getInstance().drawOrder = null;
        AlchemyScene.getInstance().visibleOrder = null;
        AlchemyScene.visibleEffects = null;
        unitIds = null;
        unitPositions = null;
        unitFlags = null;
        ScriptRunner.getInstance().clearScript();
    }

    /** Clears the scene layer table. */
    public static void clearSceneLayers() {
        // Only lootTables is cleared; loadCommonData reads it again from the scene file.
        lootTables = null;
    }

    /** Loads the /w/wn table. */
    public final void loadWnTable() {
        // Read on every call, replacing any earlier wnTable.
        openResource("/w/wn.hy");
        try {
            wnTable = Utils.readShortTable(input);
            closeInput();
        } catch (Exception ignored) {
        }
    }

    /**
     * Loads hero skill, leveling, and item tables once, then marks the entries
     * available at the current level.
     */
    public final void loadHsTables() {
        // All three tables are read again if any one is null; the unlock pass below runs on every
        // call.
        if (skillNames == null || skillTexts == null || skillTable == null) {
            openResource("/d/hs.hy");
            try {
                skillNames = Utils.readShortTable(input);
                skillTexts = Utils.readShortTable(input);
                skillTable = Utils.readShortTable(input);
                closeInput();
            } catch (IOException ignored) {
            }
        }
        // The array is one longer than skillTable. An item is unlocked when its level requirement,
        // in column 1, is at most the player level.
        Game.skillLevels = new byte[skillTable.length + 1];
        // Example: with playerLevel 5, a row whose column 1 holds 3 sets its entry to 1 and a row
        // holding 8 leaves it 0. The byte counter limits this loop to tables of at most 127 rows.
        for (byte i = 0; i < skillTable.length; i = (byte) (i + 1)) {
            if (skillTable[i][1] <= Game.playerLevel) {
                Game.skillLevels[i] = (byte) 1;
            }
        }
        // Entry 4 is cleared after the pass, whatever its level requirement.
        Game.skillLevels[4] = (byte) 0;
    }

    /** Loads the medicine tables once and clears the selection flags. */
    public final void loadMedicineInfo() {
        // Both tables come from /d/mmi.hy, medicine first and recipes second; the file is read
        // again if either is null.
        if (medicineTable == null || Game.recipeTable == null) {
            openResource("/d/mmi.hy");
            try {
                medicineTable = Utils.readShortTable(input);
                Game.recipeTable = Utils.readShortTable(input);
                closeInput();
            } catch (IOException ignored) {
                System.out.println("makeMedicineInfo phạm sai lầm");
            }
        }
        // Resets every tierCounts entry on each call, even when the tables were cached;
        // loadDifFireInfo clears the same array.
        for (byte i = 0; i < Game.tierCounts.length; i = (byte) (i + 1)) {
            Game.tierCounts[i] = (byte) 0;
        }
    }

    /** Loads the difFire tables once and clears the selection flags. */
    public final void loadDifFireInfo() {
        // Same pattern as loadMedicineInfo with /d/df.hy: difFireTable first, then
        // Game.difFireData.
        if (difFireTable == null || Game.difFireData == null) {
            openResource("/d/df.hy");
            try {
                difFireTable = Utils.readShortTable(input);
                Game.difFireData = Utils.readShortTable(input);
                closeInput();
            } catch (IOException ignored) {
                System.out.println("difFireInfo phạm sai lầm");
            }
        }
        for (byte i = 0; i < Game.tierCounts.length; i = (byte) (i + 1)) {
            Game.tierCounts[i] = (byte) 0;
        }
    }

    /** Loads the bfont table once. */
    public final void loadBfont() {
        if (bfontTable == null) {
            openResource("/d/bfont.hy");
            try {
                bfontTable = Utils.readShortTable(input);
                closeInput();
            } catch (IOException ignored) {
                System.out.println("bfont phạm sai lầm");
            }
        }
    }

    /**
     * Loads tables shared by the whole game; each table is cached only when it is
     * still null. The current scene data is always reloaded.
     */
    public final void loadCommonData() {
        // Each block tests one field but fills every field of its file; heroNames and heroTable,
        // for example, are reloaded only when heroStats is null.
        if (wmTable == null) {
            openResource("/s/wm.hy");
            try {
                wmTable = Utils.readShortTable(input);
                closeInput();
            } catch (Exception ignored) {
            }
        }
        if (bfTable == null) {
            openResource("/d/bf.hy");
            try {
                bfTable = Utils.readShortTable(input);
                closeInput();
            } catch (IOException ignored) {
            }
        }
        if (heroStats == null) {
            openResource("/d/hero.hy");
            try {
                heroNames = Utils.readStrings(input);
                heroStats = Utils.readShortTable(input);
                heroTable = Utils.readShortTable(input);
                closeInput();
            } catch (IOException ignored) {
            }
        }
        if (enemyStats == null) {
            openResource("/d/enemy.hy");
            try {
                enemyNames = Utils.readStrings(input);
                enemyStats = Utils.readShortTable(input);
                enemyData = Utils.readByteTable(input);
                closeInput();
            } catch (IOException ignored) {
            }
        }
        // Task keeps its own table and loader, and it is asked to load only while Task.table is
        // null.
        if (Task.table == null) {
            Task.load();
        }
        if (questTexts == null) {
            openResource("/s/t.hy");
            try {
                questNames = Utils.readShortTable(input);
                questTexts = Utils.readShortTable(input);
                closeInput();
            } catch (IOException ignored) {
            }
        }
        if (textTable == null) {
            // The path built here is /s/n.hy.
            openResource((new StringBuffer()).append("/s/").append("n").append(".hy").toString());
            try {
                textTable = Utils.readStrings(input);
                closeInput();
            } catch (Exception ignored) {
            }
        }
        if (shopData == null) {
            openResource("/d/shop.hy");
            try {
                shopData = Utils.readByteCube(input);
                closeInput();
            } catch (IOException ignored) {
            }
        }
        // Always read: sceneId 7 reads /d/s7.hy, so setSceneId must run before this call to get
        // the right scene.
        openResource((new StringBuffer()).append("/d/s").append(sceneId).append(".hy").toString());
        try {
            stageMinLevel = input.readShort();
            stageMaxLevel = input.readShort();
            lootTables = Utils.readShortCube(input);
            closeInput();
        } catch (Exception ignored) {
        }
    }

    /** Saves the shared global record. */
    public static boolean saveGlobal() {
        // Stores SmsShop.cooldowns in the dpcq_s store. An empty store gets a new record, and
        // otherwise record 1 is overwritten, so repeated saves do not add records.
        try {
            recordStore = EncryptedRecordStore.openRecordStore("dpcq_s", true);
            boolean empty = false;
            if (recordStore.getNumRecords() <= 0) {
                empty = true;
            }
            if (empty) {
                recordStore.addRecord(SmsShop.cooldowns, 0, SmsShop.cooldowns.length);
            } else {
                recordStore.setRecord(1, SmsShop.cooldowns, 0, SmsShop.cooldowns.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
            return false;
        }
        return true;
    }

    /** Loads the shared global record. */
    public static boolean loadGlobal() {
        try {
            // Opening with create set to true makes an empty store on first run, which then
            // reports false below.
            recordStore = EncryptedRecordStore.openRecordStore("dpcq_s", true);
            if (recordStore.getNumRecords() <= 0) {
                recordStore.closeRecordStore();
                return false;
            }
            // An empty record also counts as nothing saved.
            if (recordStore.getRecordSize(1) == 0) {
                recordStore.closeRecordStore();
                return false;
            }
            // A record that fails its check reads as null and keeps the purchases already held.
            byte[] record = recordStore.getRecord(1);
            if (record != null) {
                SmsShop.cooldowns = record;
            }
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
            return false;
        }
        return true;
    }

    /**
     * Ten entries by default; loadGameState replaces the array with whatever length was saved.
     */
    public static boolean[] mapUnlocked = new boolean[10];
    /**
     * wnTable comes from /w/wn.hy and wmTable from /s/wm.hy.
     */
    public static short[][] wnTable;
    public static short[][] wmTable;

    // === RMS storage ===
    private static EncryptedRecordStore recordStore;

    /**
     * Saves the game state or the slot metadata into the named record store.
     * Game saves also rewrite the slot metadata record.
     */
    public final boolean saveRecord(String store) {
        // Example: saveRecord("dpcq_2") sets saveSlot to 1, serializes the game, marks slot 1 in
        // saveSlotData, writes record 1, then calls itself with dpcq_lv to store the 12-byte slot
        // table. Any name other than dpcq_1 or dpcq_2 stores that slot table.
        try {
            recordStore = EncryptedRecordStore.openRecordStore(store, true);
            boolean first = false;
            if (recordStore.getNumRecords() <= 0) {
                first = true;
            }
            byte[] bytes;
            if (store.equals("dpcq_1")) {
                saveSlot = (byte) 0;
                bytes = serializeGameState();
                // fillSaveSlot runs after serialization and only updates memory; the dpcq_lv save
                // at the end writes it to storage.
                fillSaveSlot(saveSlot);
            } else if (store.equals("dpcq_2")) {
                saveSlot = (byte) 1;
                bytes = serializeGameState();
                fillSaveSlot(saveSlot);
            } else {
                bytes = serializeSaveSlots();
            }
            if (first) {
                recordStore.addRecord(bytes, 0, bytes.length);
            } else {
                recordStore.setRecord(1, bytes, 0, bytes.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
            return false;
        }
        // A save to any store other than dpcq_lv recurses once into dpcq_lv, which does not
        // recurse again. If that metadata save fails the call returns false, although the game
        // record has already been written.
        if (!(!store.equals("dpcq_lv") ? saveRecord("dpcq_lv") : true)) {
            return false;
        }
        return true;
    }

    /** Reads the game state or the slot metadata from the named record store. */
    public final boolean loadRecord(String name) {
        // dpcq_lv is read as the slot table and any other name as a game state, so the byte layout
        // must match what saveRecord wrote under the same name.
        try {
            recordStore = EncryptedRecordStore.openRecordStore(name, true);
            if (recordStore.getNumRecords() <= 0) {
                recordStore.closeRecordStore();
                return false;
            }
            if (recordStore.getRecordSize(1) == 0) {
                recordStore.closeRecordStore();
                return false;
            }
            byte[] bytes = recordStore.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bais);
            if (name.equals("dpcq_lv")) {
                loadSaveSlots(dis);
            } else {
                loadGameState(dis);
            }
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception ignored) {
            return false;
        }
        return true;
    }

    /** Selected save slot index. */
    private byte saveSlot = 0;

    /** Slot preview rows: used flag, scene id and level. */
    public static short[][] saveSlotData = new short[2][3];

    /** Serializes slot metadata rows used by the save menu. */
    private static byte[] serializeSaveSlots() {
        // Writes the rows in order, three shorts per slot, giving 12 bytes for two slots;
        // loadSaveSlots reads them back in the same order.
        byte[] ret = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            for (byte sr = 0; sr < saveSlotData.length; sr = (byte) (sr + 1)) {
                for (byte sc = 0; sc < saveSlotData[sr].length; sc = (byte) (sc + 1)) {
                    dos.writeShort(saveSlotData[sr][sc]);
                }
            }
            ret = baos.toByteArray();
            dos.close();
            baos.close();
        } catch (IOException ignored) {
        }
        return ret;
    }

    /** Writes slot preview info: active, scene id, and current level. */
    private static void fillSaveSlot(int slot) {
        // Example: saving slot 1 in scene 7 at level 12 makes row 1 read 1, 7, 12.
        saveSlotData[slot][0] = 1;
        saveSlotData[slot][1] = sceneId;
        saveSlotData[slot][2] = (short) Game.playerLevel;
    }

    /**
     * The field order here is the save format; loadGameState reads the same fields in the same
     * order, so a field added on one side must be added at the same place on the other.
     */
    private static byte[] serializeGameState() {
        byte[] ret = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeShort(sceneId);
            // Hero position and facing are stored as shorts, so values outside the short range do
            // not survive a save.
            dos.writeShort(Game.hero.x);
            dos.writeShort(Game.hero.y);
            dos.writeShort(Game.hero.facing);
            // The flag count goes before the flags so that the loader can size its array.
            dos.writeInt(flagValues.length);
            int i;
            for (i = 0; i < flagValues.length; ++i) {
                dos.writeInt(flagValues[i]);
            }
            Utils.write(dos, flagSwitches);
            dos.writeInt(Game.gold);
            dos.writeShort(Game.playerLevel);
            dos.writeInt(Game.hero.hp);
            dos.writeInt(Game.progress);
            Utils.write(dos, Game.skillSlots);
            dos.writeInt(Game.alchemyExp);
            Utils.write(dos, Game.skillLevels);
            Utils.write(dos, Game.tierCounts);
            dos.writeInt(Game.fireFormCount);
            // No length is written for modeData; the loader reads as many ints as its own
            // Game.modeData holds.
            for (int di = 0; di < Game.modeData.length; ++di) {
                dos.writeInt(Game.modeData[di]);
            }
            Utils.write(dos, Game.itemSlots);
            Utils.write(dos, Game.inventory);
            Utils.write(dos, Game.slotIds);
            Utils.write(dos, mapUnlocked);
            Utils.write(dos, AlchemyScene.grid);
            dos.writeInt(Game.energy);
            dos.writeBoolean(AlchemyScene.ready);
            dos.writeBoolean(AlchemyScene.locked);
            dos.writeBoolean(Game.flyLocked);
            dos.writeInt(AlchemyScene.timers[0]);
            dos.writeInt(AlchemyScene.timers[1]);
            dos.writeBoolean(Game.transformed);
            // Exactly 17 ints from hero stats row 1 close the record, and loadGameState reads the
            // same 17.
            for (int ic = 0; ic < 17; ++ic) {
                dos.writeInt(Game.hero.stats[1][ic]);
            }
            ret = baos.toByteArray();
            dos.close();
            baos.close();
        } catch (IOException ignored) {
        }
        return ret;
    }

    /**
     * Reads into the existing saveSlotData rows, so the stored table must have the same 2 by 3
     * shape; if the data ends early, the remaining cells keep their old values.
     */
    private static void loadSaveSlots(DataInputStream dis) {
        try {
            for (byte sr = 0; sr < saveSlotData.length; sr = (byte) (sr + 1)) {
                for (byte sc = 0; sc < saveSlotData[sr].length; sc = (byte) (sc + 1)) {
                    saveSlotData[sr][sc] = dis.readShort();
                }
            }
        } catch (IOException ignored) {
        }
    }

    private static void loadGameState(DataInputStream dis) {
        // Runs before any field of Game.hero is written below.
        Game.getInstance();
        // An IOException ends the reads where it occurs; fields read before it keep their new
        // values and the rest keep their old ones.
        try {
            // Both the scene id and stageId take the first short, and the next three shorts go
            // to map offsets and scroll. Those were written as hero posX, posY and direction, so
            // the read order must match serializeGameState field for field.
            stageId = sceneId = dis.readShort();
            spawnX = dis.readShort();
            spawnY = dis.readShort();
            spawnFacing = dis.readShort();
            // The array is sized from the saved count, so a save written with 500 flags restores
            // 500.
            flagValues = new int[dis.readInt()];
            int i;
            for (i = 0; i < flagValues.length; ++i) {
                flagValues[i] = dis.readInt();
            }
            flagSwitches = Utils.readBooleans(dis);
            Game.gold = dis.readInt();
            Game.playerLevel = dis.readShort();
            Game.hero.hp = dis.readInt();
            Game.progress = dis.readInt();
            Game.skillSlots = Utils.readShortTable(dis);
            Game.alchemyExp = dis.readInt();
            Game.skillLevels = Utils.readBytes(dis);
            Game.tierCounts = Utils.readBytes(dis);
            Game.fireFormCount = dis.readInt();
            // Reads as many ints as Game.modeData already holds, matching the block that
            // serializeGameState writes without a length.
            for (int di = 0; di < Game.modeData.length; ++di) {
                Game.modeData[di] = dis.readInt();
            }
            Game.itemSlots = Utils.readShortTable(dis);
            Game.inventory = Utils.readShortCube(dis);
            Game.slotIds = Utils.readValues(dis);
            mapUnlocked = Utils.readBooleans(dis);
            AlchemyScene.grid = Utils.readShortTable(dis);
            Game.energy = dis.readInt();
            AlchemyScene.ready = dis.readBoolean();
            AlchemyScene.locked = dis.readBoolean();
            Game.flyLocked = dis.readBoolean();
            AlchemyScene.timers[0] = dis.readInt();
            AlchemyScene.timers[1] = dis.readInt();
            // The transform is applied when the stage loads the hero (loadUnit).
            Game.transformed = dis.readBoolean();
            for (int ic = 0; ic < 17; ++ic) {
                Game.hero.stats[1][ic] = dis.readInt();
            }
        } catch (IOException ignored) {
        }
    }
}
