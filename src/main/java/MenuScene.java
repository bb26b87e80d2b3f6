/*
 * Runs the startup sequence as one shared scene whose stage lives in the static state: -1 and 0
 * show two intro images on a filled background, 1 shows a frame with a corner image, 2 offers the
 * sound choice and 3 blinks a prompt over coverImage. update advances the timed stages and drops
 * each stage's images once it ends, while paint draws whichever stage is current. enter must
 * be called before painting, and it skips the intro images for stages already passed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScene implements Screen {
  private static int state;

  private int timer = 0;

  private Image introImage0;
  private Image introImage1;
  private Image frameImage;
  private Image cornerImage;

  public static Image coverImage;
  public static Image menuImage;
  public static Image buttonImage;

  private static MenuScene instance;

  private MenuScene() {}

  public static MenuScene getInstance() {
     if (instance == null) {
        instance = new MenuScene();
     }

     return instance;
  }

  /**
   * menuImage and buttonImage are not cleared here.
   */
  public final void stop() {
    introImage0 = null;
    introImage1 = null;
    frameImage = null;
    coverImage = null;
    cornerImage = null;
  }

  public final void enter() {
    // introImage0 is needed only while state is -1, and introImage1 only up to state 0.
    if (state < 0) {
      introImage0 = Utils.loadImage("/l/l0");
    }

    if (state <= 0) {
      introImage1 = Utils.loadImage("/l/l1");
    }

    frameImage = Utils.loadImage("/l/l");
    cornerImage = Utils.loadImage("/l/c");
    coverImage = Utils.loadImage("/l/cv");
    menuImage = Utils.loadImage("/l/menu");
    buttonImage = Utils.loadImage("/l/bn");
  }

  public static void setState(int newState) {
    state = newState;
  }

  public final void paint(Graphics g) {
    switch(state) {
      case -1:
        UiDrawer.fillColorRect(g, 16777215, 0, 0, 176, 208);
        UiDrawer.drawImageCentered(g, this.introImage0, 0, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
        return;
      case 0:
        UiDrawer.fillColorRect(g, SmsShop.whiteColor, 0, 0, 176, 208);
        UiDrawer.drawImageCentered(g, this.introImage1, 0, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
        return;
      case 1:
        UiDrawer.fillColorRect(g, 0, 0, 0, 176, 208);
        UiDrawer.drawImageCentered(g, this.frameImage, 0, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
        UiDrawer.drawImageCentered(g, this.cornerImage, 0, 88, 208, Graphics.BOTTOM | Graphics.HCENTER);
        return;
      case 2:
        // sound
        UiDrawer.fillColorRect(g, 0, 0, 0, 176, 208);
        UiDrawer.drawColoredText(g, "Có bật âm thanh không?", 88, 104, Graphics.BASELINE | Graphics.HCENTER, 16439945);
        UiDrawer.drawColoredText(g, "Có", 0, 202 - Fonts.baselineOffset, Graphics.TOP | Graphics.LEFT, 65280);
        UiDrawer.drawColoredText(g, "Không", 176, 202 - Fonts.baselineOffset, Graphics.TOP | Graphics.RIGHT, 65280);
        g.drawString("", 88, 202 - Fonts.baselineOffset, Graphics.TOP | Graphics.HCENTER);
        return;
      case 3:
        g.setColor(0);
        g.fillRect(0, 0, 176, 238);
        UiDrawer.drawImageCentered(g, coverImage, 0, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
        // In state 3 the timer cycles 0 to 31, so bit 4 shows the text for 16 updates and hides it
        // for 16.
        if ((this.timer >> 4) % 2 == 0) {
           UiDrawer.drawOutlinedText(g, "- Bấm phím bất kỳ để tiếp tục -", 88, 204, Graphics.BASELINE | Graphics.HCENTER, 16711680, 16777215);
           // Only the band of the text inside this bottom clip is redrawn in colour 0; the clip is
           // then reset to the full 176x208 screen.
           g.setClip(0, 208 - Fonts.height - 4, 176, Fonts.height + 4);
           UiDrawer.drawColoredText(g, "- Bấm phím bất kỳ để tiếp tục -", 88, 204, Graphics.BASELINE | Graphics.HCENTER, 0);
           g.setClip(0, 0, 176, 208);
        }
        return;
    }
  }

  public final void update() {
    switch(state) {
    case -1:
      // Adding 40 per update reaches 2000 after 50 updates; then the image is dropped and the next
      // stage starts with the timer at zero.
      this.timer += 40;
      if (this.timer >= 2000) {
         this.timer = 0;
         this.introImage0 = null;
         ++state;
      }
      return;
      case 0:
        this.timer += 40;
        if (this.timer >= 2000) {
           this.timer = 0;
           this.introImage1 = null;
           ++state;
        }
        return;
      case 1:
        this.timer += 40;
        if (this.timer >= 2000) {
          this.timer = 0;
          ++state;
          this.frameImage = null;
          this.cornerImage = null;
        }
        return;
      case 2:
        // sound
        if (GameView.consumeKeyFlag(4096)) {
          Audio.volume = 3;
          Audio.play(1);
          GameView.getInstance().setNextScreen(MainMenu.getInstance());
          return;
        }

        if (GameView.consumeKeyFlag(8208)) {
          Audio.volume = 0;
          Audio.play(1);
          GameView.getInstance().setNextScreen(MainMenu.getInstance());
          return;
        }
        return;
      case 3:
        // Increments, then wraps anything past 31 back to 0.
        this.timer = ++this.timer > 31 ? 0 : this.timer;
        if (GameView.keyFlags != 0) {
           // Clearing keyFlags stops the same press from also acting in MainMenu.
           GameView.keyFlags = 0;
           GameView.getInstance().setNextScreen(MainMenu.getInstance());
        }
        return;
    }
  }
}
