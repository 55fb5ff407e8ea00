/*
 * Builds the background mood screen ("happy", "sad", "sick", "hungry" or "left") on its own
 * thread, then shows either a given Displayable or the game's main screen. Each branch loads that
 * mood's numbered frames and creates an AnimationCanvas that does not rewind when shown. It
 * attaches a SpriteAnimator scheduled on game.screenTimer, makes the game the command listener and
 * stores the canvas as the game's current canvas. An unrecognised name builds nothing but still
 * switches the display.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class ScreenLoaderThread extends Thread {
  private Image[] images;
  private Tamagotchi game;
  private String screenName = "";
  private Displayable nextDisplay;
  private boolean showNow;

  /**
   * nextDisplay is used only when showNow is true; otherwise the main screen is shown after
   * loading.
   */
  public ScreenLoaderThread(String screenName, Tamagotchi game, Displayable nextDisplay, boolean showNow) {
    this.game = game;
    this.screenName = screenName;
    this.nextDisplay = nextDisplay;
    this.showNow = showNow;
  }

  public final void run() {
    if (this.screenName.equals("happy")) {
      this.images = new Image[Tamagotchi.HAPPY_FRAMES];
      this.loadNumberedImages(this.images, Tamagotchi.HAPPY_PREFIX, Tamagotchi.HAPPY_FRAMES);
      // Passing false keeps the mood animation at its current frame when the canvas is shown
      // again, instead of rewinding it.
      this.game.screenCanvas = new AnimationCanvas(this.game.display, false);
      this.game.screenAnimation = new SpriteAnimator(this.game.screenCanvas, this.images, Tamagotchi.HAPPY_DURATION / Tamagotchi.HAPPY_PERIOD);
      this.game.screenCanvas.animation = this.game.screenAnimation;
      this.game.screenCanvas.addCommand(this.game.backCommand);
      this.game.screenCanvas.setCommandListener(this.game);
      // Ticking starts at once and repeats every PERIOD milliseconds; the hold count passed above
      // is DURATION divided by PERIOD, truncated.
      this.game.screenTimer.schedule(this.game.screenAnimation, 0L, Tamagotchi.HAPPY_PERIOD);
      // The canvas is stored but not shown here; the display switch happens after the branches.
      this.game.currentCanvas = this.game.screenCanvas;
    } else if (this.screenName.equals("sad")) {
      this.images = new Image[Tamagotchi.SAD_FRAMES];
      this.loadNumberedImages(this.images, Tamagotchi.SAD_PREFIX, Tamagotchi.SAD_FRAMES);
      this.game.screenCanvas = new AnimationCanvas(this.game.display, false);
      this.game.screenAnimation = new SpriteAnimator(this.game.screenCanvas, this.images, Tamagotchi.SAD_DURATION / Tamagotchi.SAD_PERIOD);
      this.game.screenCanvas.animation = this.game.screenAnimation;
      this.game.screenCanvas.addCommand(this.game.backCommand);
      this.game.screenCanvas.setCommandListener(this.game);
      this.game.screenTimer.schedule(this.game.screenAnimation, 0L, Tamagotchi.SAD_PERIOD);
      this.game.currentCanvas = this.game.screenCanvas;
    } else if (this.screenName.equals("sick")) {
      this.images = new Image[Tamagotchi.SICK_FRAMES];
      this.loadNumberedImages(this.images, Tamagotchi.SICK_PREFIX, Tamagotchi.SICK_FRAMES);
      this.game.screenCanvas = new AnimationCanvas(this.game.display, false);
      this.game.screenAnimation = new SpriteAnimator(this.game.screenCanvas, this.images, Tamagotchi.SICK_DURATION / Tamagotchi.SICK_PERIOD);
      this.game.screenCanvas.animation = this.game.screenAnimation;
      this.game.screenCanvas.addCommand(this.game.backCommand);
      this.game.screenCanvas.setCommandListener(this.game);
      this.game.screenTimer.schedule(this.game.screenAnimation, 0L, Tamagotchi.SICK_PERIOD);
      this.game.currentCanvas = this.game.screenCanvas;
    } else if (this.screenName.equals("hungry")) {
      this.images = new Image[Tamagotchi.HUNGRY_FRAMES];
      this.loadNumberedImages(this.images, Tamagotchi.HUNGRY_PREFIX, Tamagotchi.HUNGRY_FRAMES);
      this.game.screenCanvas = new AnimationCanvas(this.game.display, false);
      this.game.screenAnimation = new SpriteAnimator(this.game.screenCanvas, this.images, Tamagotchi.HUNGRY_DURATION / Tamagotchi.HUNGRY_PERIOD);
      this.game.screenCanvas.animation = this.game.screenAnimation;
      this.game.screenCanvas.addCommand(this.game.backCommand);
      this.game.screenCanvas.setCommandListener(this.game);
      this.game.screenTimer.schedule(this.game.screenAnimation, 0L, Tamagotchi.HUNGRY_PERIOD);
      this.game.currentCanvas = this.game.screenCanvas;
    } else if (this.screenName.equals("left")) {
      this.images = new Image[Tamagotchi.LEFT_FRAMES];
      this.loadNumberedImages(this.images, Tamagotchi.LEFT_PREFIX, Tamagotchi.LEFT_FRAMES);
      this.game.screenCanvas = new AnimationCanvas(this.game.display, false);
      this.game.screenAnimation = new SpriteAnimator(this.game.screenCanvas, this.images, Tamagotchi.LEFT_DURATION / Tamagotchi.LEFT_PERIOD);
      this.game.screenCanvas.animation = this.game.screenAnimation;
      // The "left" screen gets exitCommand instead of backCommand.
      this.game.screenCanvas.addCommand(this.game.exitCommand);
      this.game.screenCanvas.setCommandListener(this.game);
      this.game.screenTimer.schedule(this.game.screenAnimation, 0L, Tamagotchi.LEFT_PERIOD);
      this.game.currentCanvas = this.game.screenCanvas;
    }

    // This runs for every name, including unrecognised ones.
    if (this.showNow) {
      this.game.display.setCurrent(this.nextDisplay);
    } else {
      this.game.showMain();
    }

    // The animator holds the same array, so this only drops the thread's own reference before
    // collection.
    this.images = null;
    System.gc();
  }

  // Loads prefix0.png, prefix1.png, ... into the array.
  private void loadNumberedImages(Image[] frames, String prefix, int count) {
    // A load failure ends the loop and is logged, and that slot and any later ones stay null.
    try {
      for (int i = 0; i < count; ++i) {
        frames[i] = Image.createImage(new StringBuffer().append(prefix).append(i).append(".png").toString());
      }
    } catch (Exception e) {
      Tamagotchi.logError(e.toString());
    }
  }

  // Loads each path once; repeated paths share the already loaded image.
  private void loadImageList(Image[] frames, String[] paths, int count) {
    try {
      for (int i = 0; i < count; ++i) {
        boolean reused = false;

        // Checks all earlier paths, so each distinct path is decoded once and duplicates share the
        // same Image.
        for (int j = 0; j < i; ++j) {
          if (paths[j].equals(paths[i])) {
            frames[i] = frames[j];
            reused = true;
          }
        }

        if (!reused) {
          frames[i] = Image.createImage(paths[i]);
        }
      }
    } catch (Exception e) {
      Tamagotchi.logError(e.toString());
    }
  }
}
