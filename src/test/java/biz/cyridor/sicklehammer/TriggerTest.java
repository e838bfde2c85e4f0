/*
 * Checks level triggers on a new easy game: the exit of level 0, the end of level 12, and losing
 * heroes. standOn and killHeroes change units inside emulator.run and then run one frame, so the
 * map checks its conditions before the assertions.
 */
package biz.cyridor.sicklehammer;

import static biz.cyridor.sicklehammer.Emulator.*;
import static org.junit.Assert.*;

import biz.cyridor.sicklehammer.model.Unit;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class TriggerTest extends GameTestCase
{
    @Before
    public void start() throws Exception
    {
        emulator.newGame(0);
    }

    private void standOn(Unit unit, int x, int y) throws Exception
    {
        emulator.run(() -> { unit.position.set(x, y); unit.probe.set(x, y); });
        emulator.frames(1);
    }

    private void killHeroes(int count) throws Exception
    {
        emulator.run(() -> {
            for (int i = 0; i < count; i++)
                ((Unit) map.playerUnits.elementAt(i)).hp = 0;
            // refresh(true) makes the map take account of the dead heroes. Each death costs a
            // life, as the losses below show.
            map.refresh(true);
        });
        emulator.frames(1);
    }

    @Test
    public void reachingTheExitOfLevel0OpensLevel1WithTheSameHeroes() throws Exception
    {
        Unit hero = map.currentUnit;
        hero.score = 500;
        hero.age = 1;
        hero.strength = 7;
        Vector items = hero.items;

        // Tile (22, 8) is level 0's exit. The hero reaches level 1 as a new Unit object that keeps
        // score, age, strength and the same items, with maxMoves 14.
        standOn(hero, 22, 8);
        assertEquals(15, state.page);
        assertEquals(101, map.eventId);
        assertEquals(1, map.level);
        Unit carried = map.currentUnit;
        assertNotSame(hero, carried);
        assertEquals(500, carried.score);
        assertEquals(1, carried.age);
        assertEquals(7, carried.strength);
        assertEquals(items, carried.items);
        assertEquals(14, carried.maxMoves);

        emulator.key(FIRE);
        assertEquals(1, state.state);
    }

    @Test
    public void finishingTheLastLevelShowsTheVictory() throws Exception
    {
        // STAR, '3', '1', '9', '1' jumps to level 12, and tile (29, 10) is its finishing trigger.
        emulator.keys(STAR, '3', '1', '9', '1');
        assertEquals(12, map.level);
        emulator.key(FIRE);

        standOn(map.currentUnit, 29, 10);
        assertEquals(15, state.page);
        assertEquals(186, map.eventId);
        assertEquals(1, state.outcome);
        assertFalse(map.running);

        emulator.key(FIRE);
        assertEquals(8, state.state);
        emulator.frames(1);
        emulator.key(FIRE);
        assertEquals(-1, state.page);
    }

    @Test
    public void losingEveryHeroShowsTheDefeat() throws Exception
    {
        // Three deaths from 10 lives leave 7, and show event 200 with outcome 2.
        killHeroes(3);
        assertEquals(7, map.lives);
        assertEquals(15, state.page);
        assertEquals(200, map.eventId);
        assertEquals(2, state.outcome);

        emulator.key(FIRE);
        assertEquals(8, state.state);
        emulator.frames(1);
    }

    @Test
    public void theLastLifeLostEndsTheGameOnEvent217() throws Exception
    {
        // With one life left, a single death leaves 0 lives, shows event 217 and stops the map.
        map.lives = 1;
        killHeroes(1);
        assertEquals(0, map.lives);
        assertEquals(15, state.page);
        assertEquals(217, map.eventId);
        assertEquals(2, state.outcome);
        assertFalse(map.running);
    }
}
