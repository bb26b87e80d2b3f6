import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A script shows a story page: the first visit to stage 1 draws story 0's picture and types its lines, the story ends by itself, and the stage plays on. */
public class StoryTest {
    @Test
    public void firstVisitToStageOneTellsItsStory() throws Exception {
        GameHarness.newGame();
        Game.hero.setPosition(190, 128);
        GameHarness.holdUntil(GameHarness.RIGHT, "the exit", () -> GameLoader.stageId == 1);
        GameHarness.waitFor("the story", () -> GameScreen.storyRunning);
        GameHarness.waitFor("its picture with a typed line on it", () -> {
            Image picture = Image.createImage(GameHarness.paintFrame(), 60, 60, 200, 120, 0);
            return GameHarness.count(picture, 0x604830) > 0 && GameHarness.count(picture, 0xFFFFFF) > 0;
        });
        GameHarness.waitFor("the story to end by itself", () -> !GameScreen.storyRunning);
        GameHarness.waitFor("the entry script to go on", () -> GameLoader.flagValues[304] == 1);
        int x = Game.hero.x;
        GameHarness.holdUntil(GameHarness.RIGHT, "the hero to walk on in stage 1", () -> Game.hero.x > x);
    }
}
