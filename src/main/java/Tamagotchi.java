/*
 * Runs a virtual pet as a MIDP MIDlet. The first startApp builds the care menu, loads the saved
 * pet and shows a title; onSelect then schedules the pet, a TimerTask, and asks it for its mood,
 * and startScreenLoad loads a new mood screen on a thread whenever that mood changes. A care
 * choice stores its index in action, which enterCanvas and finishTransition read later for the
 * sound and the effect. The pet is saved as record 1 on pause and on exit.
 */
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Tamagotchi extends MIDlet implements CommandListener {
  public static final int HAPPY_FRAMES = 2;
  public static final String HAPPY_PREFIX = "/happy";
  public static final int HAPPY_DURATION = 2000;
  public static final int HAPPY_PERIOD = 500;
  public static final int SAD_FRAMES = 2;
  public static final String SAD_PREFIX = "/sad";
  public static final int SAD_DURATION = 2000;
  public static final int SAD_PERIOD = 500;
  public static final int SICK_FRAMES = 2;
  public static final String SICK_PREFIX = "/sick";
  public static final int SICK_DURATION = 2000;
  public static final int SICK_PERIOD = 500;
  public static final int HUNGRY_FRAMES = 2;
  public static final String HUNGRY_PREFIX = "/hungry";
  public static final int HUNGRY_DURATION = 2000;
  public static final int HUNGRY_PERIOD = 500;
  public static final int LEFT_FRAMES = 2;
  public static final String LEFT_PREFIX = "/left";
  public static final int LEFT_DURATION = 2000;
  public static final int LEFT_PERIOD = 500;
  public static final int PLAY_FRAMES = 2;
  public static final String PLAY_PREFIX = "/play";
  public static final int PLAY_DURATION = 500;
  public static final int PLAY_PERIOD = 250;
  public static final int FEED_FRAMES = 2;
  public static final String FEED_PREFIX = "/feed";
  public static final int FEED_DURATION = 500;
  public static final int FEED_PERIOD = 250;
  public static final int MEDIC_FRAMES = 2;
  public static final String MEDIC_PREFIX = "/medic";
  public static final int MEDIC_DURATION = 500;
  public static final int MEDIC_PERIOD = 250;
  public static final int WASH_FRAMES = 2;
  public static final String WASH_PREFIX = "/wash";
  public static final int WASH_DURATION = 500;
  public static final int WASH_PERIOD = 250;
  /**
   * Milliseconds between pet ticks, as java.util.Timer counts them; an hour's gap is 360 ticks.
   */
  public static final long TICK_PERIOD = 10000L;
  // How long an action's animation is shown before its result applies.
  public static final int ACTION_DELAY = 3000;
  // The care menu's actions, in the menu's order; each names its frames and its sound.
  private static final String[] ACTIONS = {"feed", "play", "medic", "wash"};
  private static final String STORE_NAME = "Tamagotchi";

  /**
   * Null until the first startApp, which is how startApp tells a first start from a resume.
   */
  public Display display;
  public Timer timer = new Timer();
  public Timer screenTimer = new Timer();
  public Command backCommand = new Command("Menu", Command.BACK, 1);
  public Command exitCommand = new Command("Exit", Command.EXIT, 1);
  public AnimationCanvas screenCanvas;
  public AnimationCanvas currentCanvas;
  public AnimationCanvas playCanvas;
  public AnimationCanvas feedCanvas;
  public AnimationCanvas medicCanvas;
  public AnimationCanvas washCanvas;
  public SpriteAnimator screenAnimation;
  public SpriteAnimator playAnimation;
  public SpriteAnimator feedAnimation;
  public SpriteAnimator medicAnimation;
  public SpriteAnimator washAnimation;
  public PetState pet;
  /**
   * Last mood passed on while running; startScreenLoad ignores a repeat of it.
   */
  public String mood = "";
  private List menu;
  private SoundManager sound = new SoundManager();
  /**
   * Index of the chosen care item; the menu, ACTIONS and the canvases array share its order.
   */
  private int action = 0;
  // True from leaving the title until the pet is let go on the "left" screen.
  private boolean running = false;

  public static void logError(String message) {
    System.out.println(message);
  }

  public final void startApp() {
    if (this.display == null) {
      this.display = Display.getDisplay(this);
      this.menu = new List("Care", List.IMPLICIT, new String[] {"Feed", "Play", "Medicine", "Wash"}, null);
      this.menu.addCommand(this.backCommand);
      this.menu.setCommandListener(this);
      this.pet = this.loadPet();
      ImageCanvas title = new ImageCanvas("/title.png");
      title.game = this;
      this.display.setCurrent(title);
    } else {
      // Back from a pause: the saved pet skips the time spent paused.
      this.pet = this.loadPet();
      if (this.running) {
        // loadPet gave a new object; the pet cancelled in pauseApp could not be scheduled again,
        // as java.util.Timer refuses cancelled tasks.
        this.schedulePet();
        this.pet.updateMood();
      }
    }
  }

  public final void pauseApp() {
    // markPaused comes before savePet so the saved bytes carry the pause and the reloaded pet
    // skips the paused time.
    this.pet.markPaused();
    this.savePet();
    this.pet.cancel();
  }

  public final void destroyApp(boolean unconditional) {
    this.savePet();
    this.timer.cancel();
    this.screenTimer.cancel();
  }

  public final void onSelect() {
    // The guard schedules the pet only once: a second key on the title finds running set, and
    // scheduling one task twice would throw.
    if (!this.running) {
      this.running = true;
      this.schedulePet();
      this.pet.updateMood();
    }
  }

  // Runs the ticks missed since the pet's last one, then ticks it every TICK_PERIOD.
  private void schedulePet() {
    // For example, a last tick 4 s ago runs none and gives a first delay of about 6 s; one 35 s
    // ago runs three and gives a full period.
    this.timer.schedule(this.pet, this.pet.advanceTime(TICK_PERIOD), TICK_PERIOD);
  }

  public final void startScreenLoad(String mood) {
    if (this.running && !mood.equals(this.mood)) {
      if (this.screenAnimation != null) {
        this.screenAnimation.cancel();
      }

      this.mood = mood;
      // With the care menu on show, the loader is given it, and a mood change leaves the menu on
      // screen.
      boolean menuShown = this.display.getCurrent() == this.menu;
      new ScreenLoaderThread(mood, this, menuShown ? this.menu : null, menuShown).start();
    }
  }

  public final void showMain() {
    this.display.setCurrent(this.currentCanvas);
  }

  public final void commandAction(Command command, Displayable shown) {
    if (command == this.exitCommand) {
      // running goes false first so late ticks load no screens; reset precedes destroyApp so the
      // saved record is the reset pet and the next start hatches a new one.
      this.running = false;
      this.pet.reset();
      this.destroyApp(true);
      this.notifyDestroyed();
    } else if (command == List.SELECT_COMMAND) {
      this.action = this.menu.getSelectedIndex();
      AnimationCanvas[] canvases = {this.feedCanvas, this.playCanvas, this.medicCanvas, this.washCanvas};
      // A null entry has not been loaded yet, so the loader thread gets the action's name; later
      // picks reuse the stored canvas.
      if (canvases[this.action] == null) {
        new ImageLoaderThread(ACTIONS[this.action], this).start();
      } else {
        this.setCanvas(canvases[this.action]);
      }
    } else if (shown == this.menu) {
      this.showMain();
    } else {
      this.display.setCurrent(this.menu);
    }
  }

  public final void setCanvas(AnimationCanvas canvas) {
    new ScreenTransitionThread(this, canvas, ACTION_DELAY).start();
  }

  public final void enterCanvas(AnimationCanvas canvas) {
    // Freezing keeps a tick during the animation from changing the screen; item 0 plays
    // "/feed.wav".
    this.pet.freeze();
    this.display.setCurrent(canvas);
    this.sound.play(new StringBuffer().append("/").append(ACTIONS[this.action]).append(".wav").toString(), "audio/x-wav");
  }

  public final void finishTransition() {
    // The screen returns before the effect applies, so a mood change it causes loads over it; any
    // index past 2 washes.
    this.pet.unfreeze();
    this.showMain();
    if (this.action == 0) {
      this.pet.eat();
    } else if (this.action == 1) {
      this.pet.play();
    } else if (this.action == 2) {
      this.pet.giveMedicine();
    } else {
      this.pet.clean();
    }
  }

  private PetState loadPet() {
    try {
      RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
      // MIDP record IDs start at 1, so record 1 is the first record added.
      byte[] saved = store.getNumRecords() > 0 ? store.getRecord(1) : null;
      store.closeRecordStore();
      if (saved != null) {
        return new PetState(this, saved);
      }
    } catch (Exception e) {
      // An unreadable or absent record falls through to a new pet.
      logError(e.toString());
    }

    return new PetState(this);
  }

  // The store holds one record, the pet: added the first time, replaced after that.
  private void savePet() {
    try {
      RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
      byte[] data = this.pet.toBytes();
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }

      store.closeRecordStore();
    } catch (Exception e) {
      logError(e.toString());
    }
  }
}
