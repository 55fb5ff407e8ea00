/*
 * Shows one PNG centred on a solid background and sends any key press to the game's onSelect. The
 * background is filled only on the first paint after construction or after the canvas was hidden,
 * so later repaints draw just the image over it. releaseImage drops the picture so its memory can
 * be collected.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCanvas extends Canvas {
  private Image image = null;
  private boolean backgroundPainted = false;
  public Tamagotchi game = null;
  private int backgroundColor = 0xFFFFFF;

  public ImageCanvas() {
  }

  public ImageCanvas(String path) {
    this.loadImage(path);
  }

  public ImageCanvas(String path, int backgroundColor) {
    this.loadImage(path);
    this.backgroundColor = backgroundColor;
  }

  private void loadImage(String path) {
    try {
      this.image = Image.createImage(path);
    } catch (IOException e) {
      System.out.println(new StringBuffer().append("Cannot load PNG: ").append(path).toString());
    }

  }

  public final void paint(Graphics g) {
    if (!this.backgroundPainted) {
      g.setColor(this.backgroundColor);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      this.backgroundPainted = true;
    }

    if (this.image != null) {
      // With a 176-pixel-wide canvas and a 100-pixel-wide image, x is 88 - 50 = 38.
      g.drawImage(this.image, (this.getWidth() >> 1) - (this.image.getWidth() >> 1), (this.getHeight() >> 1) - (this.image.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
    }

  }

  public final void hideNotify() {
    this.backgroundPainted = false;
  }

  public final void keyPressed(int keyCode) {
    if (this.game != null) {
      this.game.onSelect();
    }

  }

  public final void releaseImage() {
    this.image = null;
    System.gc();
  }
}
