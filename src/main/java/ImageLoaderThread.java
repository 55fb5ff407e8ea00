/*
 * Builds the animation screen for one care action ("play", "feed", "medic" or "wash") on its own
 * thread. It loads the numbered frame images and wraps them in an AnimationCanvas that rewinds
 * when shown, plus a SpriteAnimator. It stores both on the game, schedules the animator on the
 * game's shared timer and passes the canvas to game.setCanvas. Each branch follows the same steps
 * with that action's constants from Tamagotchi, and any other name builds nothing.
 */
import javax.microedition.lcdui.Image;

public final class ImageLoaderThread extends Thread {
  private Image[] images;
  private Tamagotchi game;
  private String screenName = "";

  public ImageLoaderThread(String screenName, Tamagotchi game) {
    this.game = game;
    this.screenName = screenName;
  }

  public final void run() {
    // The canvas is created before the animator because the SpriteAnimator constructor reads the
    // canvas width and height to centre the frames.
    if (this.screenName.equals("play")) {
      this.images = new Image[Tamagotchi.PLAY_FRAMES];
      this.loadNumberedImages(this.images, Tamagotchi.PLAY_PREFIX, Tamagotchi.PLAY_FRAMES);
      this.game.playCanvas = new AnimationCanvas(this.game.display, true);
      // The third argument is how many ticks the first frame is held, by integer division; for
      // example, a duration of 2000 and a period of 250 would hold it for 8 ticks.
      this.game.playAnimation = new SpriteAnimator(this.game.playCanvas, this.images, Tamagotchi.PLAY_DURATION / Tamagotchi.PLAY_PERIOD);
      this.game.playCanvas.animation = this.game.playAnimation;
      // A zero delay starts ticking at once, and the task then repeats every PERIOD milliseconds
      // on game.timer.
      this.game.timer.schedule(this.game.playAnimation, 0L, Tamagotchi.PLAY_PERIOD);
      this.game.setCanvas(this.game.playCanvas);
    } else if (this.screenName.equals("feed")) {
      this.images = new Image[Tamagotchi.FEED_FRAMES];
      this.loadNumberedImages(this.images, Tamagotchi.FEED_PREFIX, Tamagotchi.FEED_FRAMES);
      this.game.feedCanvas = new AnimationCanvas(this.game.display, true);
      this.game.feedAnimation = new SpriteAnimator(this.game.feedCanvas, this.images, Tamagotchi.FEED_DURATION / Tamagotchi.FEED_PERIOD);
      this.game.feedCanvas.animation = this.game.feedAnimation;
      this.game.timer.schedule(this.game.feedAnimation, 0L, Tamagotchi.FEED_PERIOD);
      this.game.setCanvas(this.game.feedCanvas);
    } else if (this.screenName.equals("medic")) {
      this.images = new Image[Tamagotchi.MEDIC_FRAMES];
      this.loadNumberedImages(this.images, Tamagotchi.MEDIC_PREFIX, Tamagotchi.MEDIC_FRAMES);
      this.game.medicCanvas = new AnimationCanvas(this.game.display, true);
      this.game.medicAnimation = new SpriteAnimator(this.game.medicCanvas, this.images, Tamagotchi.MEDIC_DURATION / Tamagotchi.MEDIC_PERIOD);
      this.game.medicCanvas.animation = this.game.medicAnimation;
      this.game.timer.schedule(this.game.medicAnimation, 0L, Tamagotchi.MEDIC_PERIOD);
      this.game.setCanvas(this.game.medicCanvas);
    } else if (this.screenName.equals("wash")) {
      this.images = new Image[Tamagotchi.WASH_FRAMES];
      this.loadNumberedImages(this.images, Tamagotchi.WASH_PREFIX, Tamagotchi.WASH_FRAMES);
      this.game.washCanvas = new AnimationCanvas(this.game.display, true);
      this.game.washAnimation = new SpriteAnimator(this.game.washCanvas, this.images, Tamagotchi.WASH_DURATION / Tamagotchi.WASH_PERIOD);
      this.game.washCanvas.animation = this.game.washAnimation;
      this.game.timer.schedule(this.game.washAnimation, 0L, Tamagotchi.WASH_PERIOD);
      this.game.setCanvas(this.game.washCanvas);
    }

    // Dropping this reference does not free the frames, because the animator keeps the same array.
    this.images = null;
    System.gc();
  }

  // Loads prefix0.png, prefix1.png, ... into the array.
  private void loadNumberedImages(Image[] frames, String prefix, int count) {
    // The first failure ends the loop and is logged, leaving that slot and every later one null.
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

        // Scans every earlier path, and on a match the slot takes the same Image object, so a path
        // listed three times is decoded once.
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
