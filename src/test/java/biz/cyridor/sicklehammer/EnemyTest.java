/*
 * Checks the enemy turn on level 0: shooting, walking into reach, day and night, and the delay
 * after a kill. After a new game the test takes a kind-1 unit as the soldier and places it. '0'
 * ends the heroes' turn and starts state 6, the enemy phase. The test paints frames until control
 * returns in state 1, and the three heroes' summed hp, 900 at the start, shows what damage was
 * done.
 */
package biz.cyridor.sicklehammer;

import static biz.cyridor.sicklehammer.Emulator.*;
import static org.junit.Assert.*;

import Main.MainMidlet;
import biz.cyridor.sicklehammer.model.GameMap;
import biz.cyridor.sicklehammer.model.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Level 0 on the easy difficulty, the heroes at (2, 3), (2, 4) and (2, 5). */
public class EnemyTest extends GameTestCase
{
    private Unit soldier;

    @Before
    public void start() throws Exception
    {
        emulator.newGame(0);
        for (int i = 0; i < map.units.length; i++)
            if (map.units[i].kind == 1)
                soldier = map.units[i];
    }

    @After
    public void stop()
    {
        // The delay option is a static array entry, so it is turned off again after each test.
        MainMidlet.options[MainMidlet.delayOption] = false;
    }

    private int heroesHp()
    {
        int hp = 0;
        for (int i = 0; i < map.playerUnits.size(); i++)
            hp += ((Unit) map.playerUnits.elementAt(i)).hp;
        return hp;
    }

    private void playEnemyPhase() throws Exception
    {
        // Frames are painted with 50 ms gaps until the enemy phase ends, for at most 200 rounds;
        // if it still has not ended, the assertion fails.
        for (int i = 0; i < 200 && state.state == 6; i++)
        {
            emulator.frames(1);
            Thread.sleep(50);
        }
        assertEquals(1, state.state);
    }

    @Test
    public void anEnemyNextToTheHeroesShootsAndTheTurnComesBack() throws Exception
    {
        emulator.run(() -> { soldier.position.set(6, 3); soldier.probe.set(6, 3); });
        // With no moves left, the hero cannot act before the turn ends.
        map.currentUnit.moves = 0;

        emulator.key('0');
        assertEquals(6, state.state);
        assertEquals(1, map.turnCount);
        emulator.key(RIGHT_SOFT);
        playEnemyPhase();

        // One enemy shot takes 13 to 40 hp from the 900 total. The hero's moves come back to 12,
        // and the soldier, already in reach, does not move.
        assertTrue(heroesHp() <= 900 - 13 && heroesHp() >= 900 - 40);
        assertEquals(12, map.currentUnit.moves);
        assertEquals(6, soldier.position.x);
    }

    @Test
    public void anEnemyInViewIsCentredAndWalksAnimatedIntoReach() throws Exception
    {
        emulator.run(() -> {
            soldier.position.set(8, 3);
            soldier.probe.set(8, 3);
            // Bit 15 of the tile at (8, 3) is cleared before the turn ends.
            map.tiles[8][3] &= 0x7fff;
        });

        emulator.key('0');
        boolean walking = false;
        for (int i = 0; i < 200 && state.state == 6; i++)
        {
            emulator.frames(1);
            // The flag is ORed on every frame, so a walk seen on any frame counts even if it has
            // ended by the last frame.
            walking |= soldier.moveProgress > 0;
            Thread.sleep(50);
        }

        assertTrue(walking);
        assertEquals(7, soldier.position.x);
        assertTrue(heroesHp() < 900);
    }

    @Test
    public void dayAndNightTakeTurnsEveryFifteenTurns() throws Exception
    {
        // Turn 14 becomes turn 15 when the turn ends, which brings night; turn 29 becomes 30 and
        // brings day back.
        map.turnCount = 14;
        emulator.key('0');
        assertTrue(map.night);
        assertEquals(MainMidlet.nightText[0], GameMap.messageLines[0]);
        emulator.key(RIGHT_SOFT);
        playEnemyPhase();

        map.turnCount = 29;
        emulator.key('0');
        assertFalse(map.night);
        assertEquals(MainMidlet.dayText[0], GameMap.messageLines[0]);
    }

    @Test
    public void aKillPausesPlayLongerWithTheDelayOption() throws Exception
    {
        MainMidlet.options[MainMidlet.delayOption] = true;
        // Cursor (10, 12) is cell (5, 6) in half cells, the cell where the soldier was placed.
        emulator.run(() -> { soldier.position.set(5, 6); soldier.probe.set(5, 6); map.cursorX = 10; map.cursorY = 12; });
        soldier.hp = 1;
        emulator.key(FIRE);
        emulator.frames(1);
        assertTrue(GameCanvas.showHint);
        // With the delay option on, the hint is still shown on the frame after the kill and is
        // gone 1.6 seconds later.
        Thread.sleep(1600);
        emulator.frames(1);
        assertFalse(GameCanvas.showHint);
    }
}
