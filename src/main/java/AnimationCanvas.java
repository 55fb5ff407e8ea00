/*
 * Renders one SpriteAnimator on a full-screen canvas. Each paint clears the screen to
 * backgroundColor, then lets the animator draw its current frame. When the platform does not
 * double-buffer, drawing goes through an offscreen image, and showNotify can rewind the animation
 * when the canvas is shown again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationCanvas extends Canvas {
  private Image offscreen;
  public SpriteAnimator animation;
  private boolean restartOnShow = false;
  public int backgroundColor = 0xFFFFFF;

  public AnimationCanvas(Display display, boolean restartOnShow) {
    this.restartOnShow = restartOnShow;
    // The offscreen image exists only on devices that do not double-buffer, and paint decides its
    // path by whether that image is null.
    if (!this.isDoubleBuffered()) {
      this.offscreen = Image.createImage(this.getWidth(), this.getHeight());
    }

  }

  public final void paint(Graphics screen) {
    Graphics target = screen;
    if (this.offscreen != null) {
      target = this.offscreen.getGraphics();
    }

    target.setColor(this.backgroundColor);
    target.fillRect(0, 0, this.getWidth(), this.getHeight());
    if (this.animation != null) {
      this.animation.draw(target);
    }

    // The finished buffer is copied to the screen in one step, so a half-drawn frame is never
    // shown.
    if (target != screen) {
      screen.drawImage(this.offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

  }

  public final void showNotify() {
    if (this.restartOnShow && this.animation != null) {
      this.animation.reset();
    }

  }
}
