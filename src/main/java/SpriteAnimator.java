/*
 * Animates a sequence of images centred on a canvas. As a TimerTask, each run moves to the next
 * frame and repaints the canvas if it is visible. draw paints the current frame, optionally
 * shifted along a fixed bobbing wave. The first frame is held for extra ticks each cycle, and
 * reset rewinds to it.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimator extends TimerTask {
  private Canvas canvas;
  private Image[] frames;
  private int frameIndex;
  private int x;
  private int y;
  private int frameWidth;
  private int frameHeight;
  private int loopCount = 0;
  private int loopsDone = 0;
  /**
   * One bob cycle has 16 offsets reaching 4 pixels each way, and bobStep advances on every draw,
   * not every tick.
   */
  private int[] bobOffsets = {0, 2, 3, 4, 4, 4, 3, 2, 0, -2, -3, -4, -4, -4, -3, -2};
  private int bobStep = 0;
  private boolean bobVertical = false;
  private boolean bobHorizontal = false;

  public SpriteAnimator(Canvas canvas, Image[] frames, int loopCount) {
    this.canvas = canvas;
    this.frames = frames;
    this.loopCount = loopCount;
    if (frames != null && frames.length > 0) {
      this.frameWidth = frames[0].getWidth();
      this.frameHeight = frames[0].getHeight();
      // The position comes from the first frame's size, so all frames are drawn at the same
      // top-left corner.
      this.x = (canvas.getWidth() >> 1) - (this.frameWidth >> 1);
      this.y = (canvas.getHeight() >> 1) - (this.frameHeight >> 1);
    }
  }

  public SpriteAnimator(Canvas canvas, Image image, int loopCount) {
    this.canvas = canvas;
    this.frames = new Image[1];
    this.frames[0] = image;
    this.loopCount = loopCount;
    if (this.frames != null && this.frames.length > 0) {
      this.frameWidth = this.frames[0].getWidth();
      this.frameHeight = this.frames[0].getHeight();
      this.x = (canvas.getWidth() >> 1) - (this.frameWidth >> 1);
      this.y = (canvas.getHeight() >> 1) - (this.frameHeight >> 1);
    }
  }

  // Holds the first frame for loopCount ticks, then steps through the remaining frames.
  private void advance(boolean repaint) {
    // Example: 3 frames and loopCount 2 give a cycle of 5 ticks, with frame 0 shown for 3 of them,
    // then frames 1 and 2; loopCount 0 adds no hold.
    if (this.frameIndex == 0 && this.loopCount > 0 && this.loopsDone < this.loopCount) {
      ++this.loopsDone;
    } else {
      ++this.frameIndex;
      if (this.frameIndex >= this.frames.length) {
        this.frameIndex = 0;
        this.loopsDone = 0;
        System.gc();
      }
    }

    if (repaint && this.canvas != null && this.canvas.isShown()) {
      this.canvas.repaint();
      // serviceRepaints waits for the pending paint, so the frame is drawn before the timer's next
      // run.
      this.canvas.serviceRepaints();
    }
  }

  public final void draw(Graphics g) {
    // A zero size means the constructor measured no first frame, so there is nothing to draw.
    if (this.frameWidth == 0 || this.frameHeight == 0) {
      return;
    }

    int frame = this.frameIndex;
    int drawX = this.x;
    int drawY = this.y;
    if (this.bobVertical) {
      drawY += this.bobOffsets[this.bobStep];
    }

    if (this.bobHorizontal) {
      drawX += this.bobOffsets[this.bobStep];
    }

    ++this.bobStep;
    if (this.bobStep >= this.bobOffsets.length) {
      this.bobStep = 0;
    }

    if (this.frames[frame] != null) {
      g.drawImage(this.frames[frame], drawX, drawY, Graphics.TOP | Graphics.LEFT);
    }
  }

  public final void run() {
    if (this.frameWidth == 0 || this.frameHeight == 0) {
      return;
    }

    this.advance(true);
  }

  public final void reset() {
    this.frameIndex = 0;
    this.loopsDone = 0;
  }

  public final void release() {
    this.frames = null;
    System.gc();
  }
}
