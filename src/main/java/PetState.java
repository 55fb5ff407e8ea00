/*
 * Simulates the pet's needs as integer stats and runs as a TimerTask. Each run stamps the time,
 * applies one tick of decay and asks the owner to load the screen that matches the current mood.
 * Care actions adjust stats directly and refresh the mood, and advanceTime replays ticks missed
 * while away. toBytes and loadState convert the state to and from a byte array whose field order
 * must stay the same in both.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.TimerTask;

public final class PetState extends TimerTask {
  private Tamagotchi owner;
  /**
   * Happiness, health and dirtiness are clamped to 0..10000, hunger to -5000..10000 (negative
   * means overfed), and neglect to 0..22000.
   */
  public int happiness = 10000;
  public int hunger = 0;
  public int health = 10000;
  public int dirtiness = 0;
  public int neglect = 0;
  public long birthTime;
  public long lastTickTime;
  private boolean paused = false;
  private boolean frozen = false;

  public PetState(Tamagotchi owner) {
    this.owner = owner;
    this.lastTickTime = System.currentTimeMillis();
    this.birthTime = this.lastTickTime;
  }

  public PetState(Tamagotchi owner, byte[] data) {
    this.owner = owner;
    this.loadState(data);
  }

  public final void reset() {
    this.happiness = 10000;
    this.hunger = 0;
    this.health = 10000;
    this.dirtiness = 0;
    this.neglect = 0;
    this.birthTime = System.currentTimeMillis();
    this.lastTickTime = this.birthTime;
    this.frozen = false;
    // Reset runs one tick straight away, so a new pet starts at happiness 9970, hunger 15 and
    // health 9995.
    this.tick();
    this.updateMood();
  }

  public final void run() {
    this.lastTickTime = System.currentTimeMillis();
    this.tick();
    this.updateMood();
    System.gc();
  }

  public final void markPaused() {
    this.paused = true;
  }

  private void tick() {
    // Overfed hunger costs 15 health and climbs 15 here plus the 15 below, 30 per tick in all.
    if (this.hunger < 0) {
      this.health -= 15;
      this.hunger += 15;
    } else if (this.hunger > 8000) {
      this.health -= 30;
      this.happiness -= 30;
    }

    if (this.happiness < 3000) {
      this.health -= 10;
    }

    if (this.dirtiness > 7000) {
      this.health -= 30;
      this.happiness -= 20;
    }

    // Example: hunger 8500, happiness 2500, health 6000 and dirtiness 0 end the tick at hunger
    // 8515, happiness 2440 and health 5955.
    this.hunger += 15;
    this.health -= 5;
    this.happiness -= 30;
    if (this.health < 1000) {
      ++this.neglect;
    }

    // Neglect grows only while health is under 1000, and it shrinks by 5 per tick while all three
    // stats are good.
    if (this.hunger < 6000 && this.happiness > 5000 && this.health > 5000) {
      this.neglect -= 5;
    }

    this.clampStats();
  }

  private void clampStats() {
    if (this.hunger > 10000) {
      this.hunger = 10000;
    }

    if (this.hunger < -5000) {
      this.hunger = -5000;
    }

    if (this.happiness > 10000) {
      this.happiness = 10000;
    }

    if (this.happiness < 0) {
      this.happiness = 0;
    }

    if (this.dirtiness < 0) {
      this.dirtiness = 0;
    }

    if (this.dirtiness > 10000) {
      this.dirtiness = 10000;
    }

    if (this.health < 0) {
      this.health = 0;
    }

    if (this.health > 10000) {
      this.health = 10000;
    }

    if (this.neglect > 22000) {
      this.neglect = 22000;
    }

    if (this.neglect < 0) {
      this.neglect = 0;
    }
  }

  public final void updateMood() {
    if (this.frozen) {
      return;
    }

    // The checks run in priority order, so a pet that is both sick and hungry shows "sick".
    // Reaching the neglect cap also cancels this task so it stops ticking.
    if (this.neglect >= 22000) {
      this.owner.startScreenLoad("left");
      this.cancel();
    } else if (this.health < 5000) {
      this.owner.startScreenLoad("sick");
    } else if (this.hunger > 4000) {
      this.owner.startScreenLoad("hungry");
    } else if (this.happiness < 3000) {
      this.owner.startScreenLoad("sad");
    } else {
      this.owner.startScreenLoad("happy");
    }
  }

  public final void freeze() {
    this.frozen = true;
  }

  public final void unfreeze() {
    this.frozen = false;
  }

  public final void eat() {
    this.hunger -= 2200;
    this.dirtiness += 400;
    this.clampStats();
    this.updateMood();
  }

  public final void play() {
    this.happiness += 2000;
    this.dirtiness += 200;
    this.health += 1000;
    this.hunger += 500;
    this.clampStats();
    this.updateMood();
  }

  public final void clean() {
    this.dirtiness -= 1000;
    this.clampStats();
    this.updateMood();
  }

  public final void giveMedicine() {
    this.health += 3000;
    this.neglect -= 50;
    this.clampStats();
    this.updateMood();
  }

  // Runs the ticks missed since the last one; returns the time left until the next tick.
  public final long advanceTime(long period) {
    // Example: with a period of 60000 and the last tick 150000 ms ago, remaining is negative, two
    // ticks are replayed and the full period is returned; the mood is not refreshed here.
    long remaining = this.lastTickTime + period - System.currentTimeMillis();
    if (remaining > 0L) {
      return remaining;
    }

    long missedTicks = (System.currentTimeMillis() - this.lastTickTime) / period;

    for (int i = 0; i < missedTicks; ++i) {
      this.tick();
    }

    this.lastTickTime = System.currentTimeMillis();
    return period;
  }

  public final byte[] toBytes() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);

    try {
      out.writeInt(this.happiness);
      out.writeInt(this.hunger);
      out.writeInt(this.health);
      out.writeInt(this.dirtiness);
      out.writeLong(this.birthTime);
      out.writeLong(this.lastTickTime);
      // The record is four ints, two longs, a boolean and an int, 37 bytes in all, in the order
      // loadState reads them back.
      out.writeBoolean(this.paused);
      out.writeInt(this.neglect);
    } catch (Exception ignored) {
    }

    return bytes.toByteArray();
  }

  private void loadState(byte[] data) {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

    try {
      this.happiness = in.readInt();
      this.hunger = in.readInt();
      this.health = in.readInt();
      this.dirtiness = in.readInt();
      this.birthTime = in.readLong();
      this.lastTickTime = in.readLong();
      this.paused = in.readBoolean();
      this.neglect = in.readInt();
    } catch (Exception ignored) {
    }

    // Time spent paused does not count toward the pet's stats.
    if (this.paused) {
      long pausedFor = System.currentTimeMillis() - this.lastTickTime;
      this.birthTime += pausedFor;
      this.lastTickTime += pausedFor;
      this.paused = false;
    }
  }
}
