public final class ScreenTransitionThread extends Thread {
  private Tamagotchi game;
  private AnimationCanvas screen;
  private int delayMs;

  public ScreenTransitionThread(Tamagotchi game, AnimationCanvas screen, int delayMs) {
    this.game = game;
    this.screen = screen;
    this.delayMs = delayMs;
  }

  /**
   * Shows the screen, waits delayMs, then ends the transition. An interrupt during the sleep skips
   * finishTransition.
   */
  public final void run() {
    try {
      this.game.enterCanvas(this.screen);
      sleep(this.delayMs);
      this.game.finishTransition();
    } catch (Exception ignored) {
    }
  }
}
