/*
 * Drives the real MIDlet inside headless MicroEmulator, calling the same handlers a player's keys
 * and menu choices reach and polling with await, because screens load on other threads. Before
 * each test the game is restarted, waited on until its title shows, and its pet reset. The helpers
 * chain: leaveTitle and showMood wait for a new mood screen, openMenu goes through Back, and
 * careFor picks a menu item, runs a tick mid-animation and waits for the pet's screen to return
 * while standard output is captured.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// The game as the phone runs it: MicroEmulator headless in this JVM, RMS in memory.
public class TamagotchiTest {
  /**
   * Static so the emulator starts once per JVM; JUnit makes a new test object for every test.
   */
  private static boolean emulatorStarted = false;
  private Tamagotchi game;

  @Before
  public void startGame() throws Exception {
    this.restartGame();
    // Whatever an earlier test saved, every test starts from a reset pet.
    this.game.pet.reset();
  }

  // Starts the game as the phone does; a running game is destroyed first, as closing it does.
  private void restartGame() throws Exception {
    if (emulatorStarted) {
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    } else {
      emulatorStarted = true;
      Headless.main(new String[] {"--usesystemclassloader", "Tamagotchi"});
    }
    this.game = (Tamagotchi) MIDletBridge.getCurrentMIDlet();
    // The title canvas shows once startApp has run.
    this.await(() -> this.game.display.getCurrent() instanceof ImageCanvas);
  }

  private void await(BooleanSupplier condition) throws InterruptedException {
    // Polls every 20 ms and fails after 8 s, well above the 3 s an action's animation lasts.
    long end = System.currentTimeMillis() + 8000L;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20L);
    }
  }

  // Waits until a mood screen other than the old one is on display.
  private void awaitNewScreen(Displayable old) throws InterruptedException {
    // Both checks: the canvas was replaced and it is the one on display.
    this.await(() -> this.game.currentCanvas != old && this.game.display.getCurrent() == this.game.currentCanvas);
  }

  private void leaveTitle() throws InterruptedException {
    ((ImageCanvas) this.game.display.getCurrent()).keyPressed(53);
    this.awaitNewScreen(null);
  }

  private void showMood(String mood, int happiness, int hunger, int health, int neglect) throws InterruptedException {
    AnimationCanvas old = this.game.currentCanvas;
    this.game.pet.happiness = happiness;
    this.game.pet.hunger = hunger;
    this.game.pet.health = health;
    this.game.pet.neglect = neglect;
    // Called directly, so the screen changes without waiting for a tick.
    this.game.pet.updateMood();
    this.awaitNewScreen(old);
    assertEquals(mood, this.game.mood);
  }

  private int[] stats() {
    PetState pet = this.game.pet;
    return new int[] {pet.happiness, pet.hunger, pet.health, pet.dirtiness, pet.neglect};
  }

  // Menu on the pet's screen, as a player presses it; returns the care menu once it shows.
  private List openMenu() throws InterruptedException {
    this.game.commandAction(this.game.backCommand, this.game.currentCanvas);
    this.await(() -> this.game.display.getCurrent() instanceof List);
    return (List) this.game.display.getCurrent();
  }

  // Chooses a care menu item as a player does, with a tick while its animation shows; returns that canvas.
  private AnimationCanvas careFor(int item) throws InterruptedException {
    // Mood screens are AnimationCanvases too, so the wait below excludes this one.
    AnimationCanvas pet = this.game.currentCanvas;
    List menu = this.openMenu();
    menu.setSelectedIndex(item, true);
    PrintStream console = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // The sound attempt is reported on standard output, so the output is captured to check it
    // below.
    System.setOut(new PrintStream(printed, true));
    try {
      this.game.commandAction(List.SELECT_COMMAND, menu);
      this.await(() -> this.game.display.getCurrent() instanceof AnimationCanvas && this.game.display.getCurrent() != pet);
      AnimationCanvas shown = (AnimationCanvas) this.game.display.getCurrent();
      // A tick during the animation; 300 ms later the same canvas still shows, as the pet is
      // frozen.
      this.game.pet.run();
      Thread.sleep(300L);
      assertSame(shown, this.game.display.getCurrent());
      // Then the transition returns to the pet's screen after ACTION_DELAY.
      this.await(() -> this.game.display.getCurrent() == this.game.currentCanvas);
      // The emulator cannot play audio/x-wav; the test expects it to say so and the game to go on.
      assertTrue(printed.toString(), printed.toString().contains("Unsupported mime-type: audio/x-wav"));
      return shown;
    } finally {
      System.setOut(console);
    }
  }

  @Test
  public void startShowsTheTitleAndAKeyShowsTheNewHappyPet() throws Exception {
    ImageCanvas title = (ImageCanvas) this.game.display.getCurrent();
    this.leaveTitle();
    assertEquals("happy", this.game.mood);
    // A second key on the title changes nothing: onSelect has already run.
    title.keyPressed(53);
    assertSame(this.game.currentCanvas, this.game.display.getCurrent());
  }

  @Test
  public void moodScreenFollowsTheStatsInUpdateMoodsOrder() throws Exception {
    this.leaveTitle();
    // Health 4000 outranks hunger 9000; with health 6000 hunger outranks low happiness, and with
    // hunger 0 the sad screen shows.
    this.showMood("sick", 1000, 9000, 4000, 0);
    this.showMood("hungry", 1000, 9000, 6000, 0);
    this.showMood("sad", 1000, 0, 6000, 0);
    this.showMood("happy", 6000, 0, 6000, 0);
    AnimationCanvas shown = this.game.currentCanvas;
    // A tick that leaves the pet happy keeps the same canvas, since a repeated mood loads nothing.
    this.game.pet.run();
    Thread.sleep(300L);
    assertSame(shown, this.game.currentCanvas);
  }

  @Test
  public void petThatLeftExitsAndTheNextStartHatchesANewPet() throws Exception {
    this.leaveTitle();
    this.showMood("left", 0, 9000, 0, 22000);
    // Exit resets and saves the pet, so restartGame finds the reset pet, with the stats every test
    // starts from.
    this.game.commandAction(this.game.exitCommand, this.game.currentCanvas);
    this.restartGame();
    assertArrayEquals(new int[] {9970, 15, 9995, 0, 0}, this.stats());
    this.leaveTitle();
    assertEquals("happy", this.game.mood);
  }

  @Test
  public void petClockTicksWhenTheTimeLeftSinceTheLastTickRunsOut() throws Exception {
    // Nine seconds since the last tick: the key press runs none, so hunger is still 15, and about
    // a second later the first tick makes it 30.
    this.game.pet.lastTickTime = System.currentTimeMillis() - Tamagotchi.TICK_PERIOD + 1000L;
    ((ImageCanvas) this.game.display.getCurrent()).keyPressed(53);
    assertEquals(15, this.game.pet.hunger);
    this.await(() -> this.game.pet.hunger == 30);
    assertEquals(9940, this.game.pet.happiness);
  }

  @Test
  public void careMenuOpensFromThePetAndBackReturnsToIt() throws Exception {
    this.leaveTitle();
    AnimationCanvas pet = this.game.currentCanvas;
    List menu = this.openMenu();
    assertEquals(4, menu.size());
    assertEquals("Medicine", menu.getString(2));
    // A mood change while the menu is open loads the sad screen but leaves the menu showing until
    // Back.
    this.game.pet.happiness = 1000;
    this.game.pet.updateMood();
    this.await(() -> this.game.currentCanvas != pet);
    Thread.sleep(200L);
    assertSame(menu, this.game.display.getCurrent());
    this.game.commandAction(this.game.backCommand, menu);
    this.awaitNewScreen(pet);
    assertEquals("sad", this.game.mood);
  }

  @Test
  public void feedingAHungryPetShowsItsAnimationThenTheHappyPet() throws Exception {
    // Set before the title is left so the first mood is hungry.
    this.game.pet.hunger = 4500;
    this.leaveTitle();
    assertEquals("hungry", this.game.mood);
    AnimationCanvas hungry = this.game.currentCanvas;
    AnimationCanvas shown = this.careFor(0);
    assertSame(this.game.feedCanvas, shown);
    this.awaitNewScreen(hungry);
    assertEquals("happy", this.game.mood);
    // Feeding lowered hunger from 4500 to 2315 and added 400 dirt, ticks included.
    assertArrayEquals(new int[] {9940, 2315, 9990, 400, 0}, this.stats());
    // A second feed reuses the loaded canvas.
    assertSame(shown, this.careFor(0));
    assertEquals(130, this.game.pet.hunger);
  }

  @Test
  public void playingWithASadPetShowsItsAnimationThenTheHappyPet() throws Exception {
    this.game.pet.happiness = 2000;
    this.game.pet.health = 8000;
    this.leaveTitle();
    assertEquals("sad", this.game.mood);
    AnimationCanvas sad = this.game.currentCanvas;
    AnimationCanvas shown = this.careFor(1);
    assertSame(this.game.playCanvas, shown);
    this.awaitNewScreen(sad);
    assertEquals("happy", this.game.mood);
    // Happiness rose from 2000 to 3970, enough for the happy screen, while play added 200 dirt and
    // some hunger.
    assertArrayEquals(new int[] {3970, 530, 8985, 200, 0}, this.stats());
  }

  @Test
  public void medicineForASickPetShowsItsAnimationThenTheHappyPet() throws Exception {
    this.game.pet.health = 4000;
    this.leaveTitle();
    assertEquals("sick", this.game.mood);
    AnimationCanvas sick = this.game.currentCanvas;
    AnimationCanvas shown = this.careFor(2);
    assertSame(this.game.medicCanvas, shown);
    this.awaitNewScreen(sick);
    assertEquals("happy", this.game.mood);
    assertArrayEquals(new int[] {9940, 30, 6995, 0, 0}, this.stats());
  }

  @Test
  public void washingShowsItsAnimationThroughATickThatTurnsThePetSad() throws Exception {
    // One tick's 30 takes happiness from 3010 to 2980, which the test expects to show as sad once
    // the wash ends; washing takes 1000 dirt.
    this.game.pet.happiness = 3010;
    this.game.pet.dirtiness = 3000;
    this.leaveTitle();
    AnimationCanvas happy = this.game.currentCanvas;
    AnimationCanvas shown = this.careFor(3);
    assertSame(this.game.washCanvas, shown);
    this.awaitNewScreen(happy);
    assertEquals("sad", this.game.mood);
    assertArrayEquals(new int[] {2980, 30, 9990, 2000, 0}, this.stats());
  }

  @Test
  public void closingSavesAndTheNextStartRunsTheTicksMissedWhileClosed() throws Exception {
    this.leaveTitle();
    this.game.pet.hunger = 100;
    // An hour back: restartGame saves this, and the new run keeps hunger at 100 until the title is
    // left, when 360 ticks of 15 run.
    this.game.pet.lastTickTime = System.currentTimeMillis() - 3600000L;
    this.restartGame();
    assertEquals(100, this.game.pet.hunger);
    this.leaveTitle();
    assertEquals(100 + 360 * 15, this.game.pet.hunger);
    assertEquals("hungry", this.game.mood);
  }

  @Test
  public void timeSpentPausedAddsNoTicks() throws Exception {
    this.leaveTitle();
    this.game.pet.lastTickTime = System.currentTimeMillis() - 3600000L;
    int[] paused = this.stats();
    // Pause and resume with an hour-old last tick: stats are unchanged and the last tick moves to
    // about now.
    this.game.pauseApp();
    this.game.startApp();
    assertArrayEquals(paused, this.stats());
    assertTrue(this.game.pet.lastTickTime > System.currentTimeMillis() - 1000L);
  }

  @Test
  public void missingPngIsReportedAndTheGameGoesOn() {
    PrintStream console = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      // A missing image is reported, not thrown.
      new ImageCanvas("/missing.png");
    } finally {
      System.setOut(console);
    }
    assertTrue(printed.toString().contains("Cannot load PNG: /missing.png"));
  }

  @Test
  public void spriteHoldsTheFirstFrameForItsLoopCountThenSteps() {
    // Three 1×1 frames in solid red, green and blue, told apart by the centre pixel.
    int[] colors = {0xff0000, 0x00ff00, 0x0000ff};
    Image[] frames = new Image[3];
    for (int i = 0; i < 3; ++i) {
      frames[i] = Image.createImage(1, 1);
      Graphics g = frames[i].getGraphics();
      g.setColor(colors[i]);
      g.fillRect(0, 0, 1, 1);
    }
    AnimationCanvas canvas = new AnimationCanvas(this.game.display, false);
    // With 2, the first frame is drawn three times before red steps to green, then blue, then back
    // to red.
    SpriteAnimator animator = new SpriteAnimator(canvas, frames, 2);
    Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
    int[] drawn = new int[6];
    int[] pixel = new int[1];
    for (int i = 0; i < drawn.length; ++i) {
      animator.draw(screen.getGraphics());
      screen.getRGB(pixel, 0, 1, canvas.getWidth() >> 1, canvas.getHeight() >> 1, 1, 1);
      // The mask drops the alpha byte so only the colour is compared.
      drawn[i] = pixel[0] & 0xffffff;
      animator.run();
    }
    assertArrayEquals(new int[] {0xff0000, 0xff0000, 0xff0000, 0x00ff00, 0x0000ff, 0xff0000}, drawn);
  }
}
