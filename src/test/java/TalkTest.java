import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Talking: FIRE beside the NPC runs its script: a dialogue, a choice, and the quest flag the answer sets. */
public class TalkTest {
    @Test
    public void talkingToTheNpcAsksAndRemembersTheAnswer() throws Exception {
        GameHarness.newGame();
        Sprite3 npc = GameHarness.actor(5);
        GameHarness.stepUpTo(npc);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the dialogue", () -> AlchemyScene.state == 6 && AlchemyScene.awaitingInput);
        GameHarness.paintFrame();
        GameHarness.fireUntil("the choice", () -> !AlchemyScene.awaitingInput);
        GameHarness.frames(3);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the answer's dialogue", () -> AlchemyScene.awaitingInput);
        assertEquals("the first answer takes the quest", 1, GameLoader.flagValues[1]);
        GameHarness.fireUntil("the talk's end, where the elder opens his shop", () -> AlchemyScene.showingShop);

        // the talking bubble shows all its frames within its time, frames times delay
        GameHarness.freeze();
        Field frame = Sprite3.class.getDeclaredField("bubbleFrame");
        frame.setAccessible(true);
        Graphics g = Image.createImage(320, 240).getGraphics();
        npc.showBubble(8, 0);
        int frames = GameLoader.faceSprites.frameCount(8);
        for (int i = 0; i < frames * GameLoader.faceSprites.frameDelay; i++) {
            GameView.frameCount++;
            npc.drawBubble(g);
        }
        assertEquals("the bubble reached its end frame", frames, frame.getByte(npc));
    }
}
