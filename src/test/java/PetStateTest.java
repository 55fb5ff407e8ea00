/*
 * Checks PetState with a null game: the tick helper puts the last tick one period back so
 * advanceTime runs exactly one tick, and stats reads happiness, hunger, health, dirtiness and
 * neglect in that order. Cases cover the tick rules, the clamps, advanceTime's return value and a
 * toBytes round trip with and without a pause.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The pet's rules, without a game: ticks are run through advanceTime.
public class PetStateTest {
  private static int[] stats(PetState pet) {
    return new int[] {pet.happiness, pet.hunger, pet.health, pet.dirtiness, pet.neglect};
  }

  // One tick from the given stats; returns the stats after it.
  private static int[] tick(int happiness, int hunger, int health, int dirtiness, int neglect) {
    PetState pet = new PetState(null);
    pet.happiness = happiness;
    pet.hunger = hunger;
    pet.health = health;
    pet.dirtiness = dirtiness;
    pet.neglect = neglect;
    pet.lastTickTime = System.currentTimeMillis() - Tamagotchi.TICK_PERIOD;
    pet.advanceTime(Tamagotchi.TICK_PERIOD);
    return stats(pet);
  }

  @Test
  public void tickMovesTheStatsByTheirRules() {
    // For a pet at full happiness and health with no hunger or dirt, a tick adds 15 hunger and
    // takes 30 happiness and 5 health; negative hunger, high hunger, low happiness and dirt take
    // more, low health adds neglect and a healthy pet sheds it.
    assertArrayEquals(new int[] {9970, 15, 9995, 0, 5}, tick(10000, 0, 10000, 0, 10));
    assertArrayEquals(new int[] {9970, -70, 9980, 0, 0}, tick(10000, -100, 10000, 0, 0));
    assertArrayEquals(new int[] {9940, 9015, 9965, 0, 0}, tick(10000, 9000, 10000, 0, 0));
    assertArrayEquals(new int[] {1970, 15, 9985, 0, 0}, tick(2000, 0, 10000, 0, 0));
    assertArrayEquals(new int[] {9950, 15, 9965, 8000, 0}, tick(10000, 0, 10000, 8000, 0));
    assertArrayEquals(new int[] {4970, 15, 495, 0, 101}, tick(5000, 0, 500, 0, 100));
  }

  @Test
  public void tickClampsTheStats() {
    // Happiness and health stop at 0 and hunger at 10000; dirtiness 10000 and neglect 22000 are
    // kept.
    assertArrayEquals(new int[] {0, 10000, 0, 10000, 22000}, tick(10, 9995, 20, 10000, 22000));
    // Happiness and health stop at 10000 and dirtiness at 0.
    assertArrayEquals(new int[] {10000, 15, 10000, 0, 0}, tick(10050, 0, 10010, -10, 3));
  }

  @Test
  public void advanceTimeRunsEachMissedTickOrReturnsTheTimeLeft() {
    PetState pet = new PetState(null);
    pet.lastTickTime = System.currentTimeMillis() - 4000L;
    // 4 s since the last tick: none runs and about 6 s are left.
    long left = pet.advanceTime(10000L);
    assertTrue(left > 5000L && left <= 6000L);
    assertEquals(0, pet.hunger);
    pet.lastTickTime = System.currentTimeMillis() - 35000L;
    // 35 s: three ticks run (hunger 45) and a full period is returned.
    assertEquals(10000L, pet.advanceTime(10000L));
    assertEquals(45, pet.hunger);
    assertTrue(pet.lastTickTime > System.currentTimeMillis() - 1000L);
  }

  @Test
  public void savedBytesGiveTheSameStatsBackAndSkipTheTimePaused() {
    PetState pet = new PetState(null);
    pet.happiness = 4000;
    pet.hunger = -300;
    pet.health = 7000;
    pet.dirtiness = 2500;
    pet.neglect = 12;
    pet.birthTime -= 7200000L;
    pet.lastTickTime -= 3600000L;
    PetState saved = new PetState(null, pet.toBytes());
    assertArrayEquals(stats(pet), stats(saved));
    assertEquals(pet.birthTime, saved.birthTime);
    assertEquals(pet.lastTickTime, saved.lastTickTime);

    // After markPaused the rebuilt pet's last tick and birth time move forward by the same shift,
    // to about now, so no tick is due.
    pet.markPaused();
    PetState resumed = new PetState(null, pet.toBytes());
    assertArrayEquals(stats(pet), stats(resumed));
    long shift = resumed.lastTickTime - pet.lastTickTime;
    assertTrue(shift >= 3600000L && shift < 3601000L);
    assertEquals(pet.birthTime + shift, resumed.birthTime);
    assertEquals(10000L, resumed.advanceTime(10000L), 1000L);
  }
}
