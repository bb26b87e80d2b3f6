/*
 * Reads static item tables from bundled resources and uses them to roll item drops around a
 * sprite. loadItemTables must run before any method indexes itemTable for a type other than 7. Each
 * successful roll in dropLoot starts a Projectile aimed at Game.hero, and gives Game a record
 * from createItem with the same type, id and amount.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ItemData {
  public static short[][][] itemTable;
  public static short[][][] itemTexts;

  private static int[] colorPalette;

  public static byte[][][] esData;

  static {
      colorPalette = new int[] { 6535283, 15115043, 15423550, 16753922, 0 };
  }

  public static void loadEsData() {
    // Loads only once; if reading throws, esData stays null and a later call tries again.
    if (esData != null) {
      return;
    }
   DataInputStream dis = new DataInputStream(Midlet.instance.getClass().getResourceAsStream("/d/es.hy")); 
   try {
     esData = Utils.readByteCube(dis);
     dis.close();
    }
    catch (IOException e) {
      return;
    }
  }

  public static void loadItemTables() {
    try {
      DataInputStream dis = new DataInputStream(Midlet.instance.getClass().getResourceAsStream("/d/i.hy"));
      itemTable    = new short[5][][];
      itemTexts = new short[5][][];
      // Index 0 gets a one-cell table and is not read, so types 1 to 4 take the four table pairs
      // in order, each alternate table read before its main one.
      itemTexts[0] = new short[][]{{0}};
      itemTable[0] = new short[][]{{0}};
      for(int i = 1; i < 5; ++i) {
        itemTexts[i] = Utils.readShortTable(dis);
        itemTable[i]    = Utils.readShortTable(dis);
      }

      dis.close();
    }
    catch (IOException e) {
      return;
    }
  }

  public static int getItemColor(int type, int id) {
    return colorPalette[itemTable[type][id][3]];
  }

  public static void dropLoot(int tableIndex, Sprite3 sprite) {
    for (int slot = 0; slot < GameLoader.lootTables[tableIndex].length; ++slot) {
      int roll;
      // A slot spawns when the roll is below its column 3, and that same threshold scales the
      // amount below.
      if ((roll = Utils.random(0, 999)) < GameLoader.lootTables[tableIndex][slot][3]) {
         int radius  = Utils.random(10, 20);
         int angle  = Utils.random(0, 359);
         // Type 7 has no itemTable entry, so it always uses frame 23.
         short frame = GameLoader.lootTables[tableIndex][slot][0] == 7 ? (short) 23 : itemTable[GameLoader.lootTables[tableIndex][slot][0]][GameLoader.lootTables[tableIndex][slot][1]][0];
         Projectile projectile = EventManager.getInstance().acquire();
         projectile.init(GameScreen.spriteSheet, frame, -1, 0, 0, sprite.x + (radius * Utils.sin(angle) >> 10), sprite.y + (radius * Utils.cos(angle) >> 10), 14 + (slot << 2), 0);
         projectile.target = Game.hero;
         projectile.setMotion(3, -1, 2, 0, 0);
         // Amount is base plus base*roll/threshold: base 5, threshold 200 and roll 100 give
         // 5*100/200 + 5 = 7.
         int amount = GameLoader.lootTables[tableIndex][slot][2] * roll / GameLoader.lootTables[tableIndex][slot][3] + GameLoader.lootTables[tableIndex][slot][2];
         Game.getInstance().addItem(createItem(GameLoader.lootTables[tableIndex][slot][0], GameLoader.lootTables[tableIndex][slot][1], amount));
         projectile.setTarget( GameLoader.lootTables[tableIndex][slot][0], GameLoader.lootTables[tableIndex][slot][1], amount);      
        }  
    }
  }

  public static int computeTotal(short[] item, int index) {
    int total = item[index];
    // Adds base*level*10/100 for each level from 0 to itemSlots[0][3]: base 50 and a value of 2
    // add 0, 5 and 10, giving 65.
    for (int level = 0; level < Game.itemSlots[0][3] + 1; ++level) {
      total += item[index] * (level * 10) / 100;
    }

    return total;
  }

  public static short[] createItem(int type, int id, int amount) {
     short[] record;
     (record = new short[5 + (type == 7 ? (short)0 : itemTable[type][id][4])])[0] = (short)type;
     record[1] = (short)id;
     record[2] = (short)amount;
     record[3] = 0;
     record[4] = type == 7 ? (short)0 : itemTable[type][id][4];
     return record;
  }
}
