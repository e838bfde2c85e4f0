/*
 * Drives a freshly started MIDlet with simulated key presses and checks how the game map responds.
 * It covers new-game setup on each difficulty, cursor movement and scrolling, cycling between
 * heroes, and planning a path and then walking it. Tests change map fields inside emulator.run and
 * then advance the game with key or frames. They read the results back through the state and map
 * fields that GameTestCase fills before each test.
 */
package biz.cyridor.sicklehammer;

import static biz.cyridor.sicklehammer.Emulator.*;
import static org.junit.Assert.*;

import biz.cyridor.sicklehammer.model.GameMap;
import biz.cyridor.sicklehammer.model.GameState;
import biz.cyridor.sicklehammer.model.Piece;
import biz.cyridor.sicklehammer.model.Unit;

import org.junit.Test;

public class MapTest extends GameTestCase
{
    @Test
    public void aNewGameOpensLevel0OnEachDifficulty() throws Exception
    {
        // From the main menu, FIRE, DOWN, DOWN, FIRE ends with difficulty 2 and page 15 showing
        // the first level's label. One more FIRE reaches state 1.
        emulator.keys(FIRE, DOWN, DOWN, FIRE);
        assertEquals(2, GameState.difficulty);
        assertEquals(15, state.page);
        assertEquals("第一关", state.menuItems[0]);
        emulator.key(FIRE);
        assertEquals(1, state.state);

        // This is the maxHp that every kind-1 unit must have, indexed by difficulty. For example,
        // difficulty 1 expects 180.
        int[] hp = { 140, 180, 240 };
        for (int difficulty = 0; difficulty < 3; difficulty++)
        {
            // STAR leaves the running game for the menu before each restart, so every newGame
            // begins from the same place.
            emulator.key(STAR);
            emulator.newGame(difficulty);
            assertEquals(difficulty, GameState.difficulty);
            assertEquals(1, state.state);
            assertEquals(0, map.level);
            assertEquals(10, map.lives);
            assertEquals(3, map.playerUnits.size());
            assertSame(map.playerUnits.firstElement(), map.currentUnit);
            for (int i = 0; i < map.units.length; i++)
                if (map.units[i].kind == 1)
                    assertEquals(hp[difficulty], map.units[i].maxHp);
        }
    }

    @Test
    public void theCursorMovesInEightDirectionsAndTheViewFollows() throws Exception
    {
        emulator.newGame(0);
        assertEquals(4, map.cursorX);
        assertEquals(6, map.cursorY);

        // Each row holds a key, the expected change in cursorX and the expected change in cursorY.
        // The cursor moves in units of two, so RIGHT gives x + 2 and y - 2, while '1' changes only
        // x, by -2.
        int[][] moves = { { RIGHT, 2, -2 }, { LEFT, -2, 2 }, { UP, -2, -2 }, { DOWN, 2, 2 },
            { '1', -2, 0 }, { '3', 0, -2 }, { '7', 0, 2 }, { '9', 2, 0 } };
        for (int i = 0; i < moves.length; i++)
        {
            int x = map.cursorX;
            int y = map.cursorY;
            emulator.key(moves[i][0]);
            assertEquals(x + moves[i][1], map.cursorX);
            assertEquals(y + moves[i][2], map.cursorY);
        }

        // Eight DOWN presses from the cursor's current spot must scroll the view, so scrollX has
        // to grow.
        int scrollX = map.scrollX;
        for (int i = 0; i < 8; i++)
            emulator.key(DOWN);
        assertTrue(map.scrollX > scrollX);

        // Into the edge the cursor stops rather than sliding along it.
        for (int i = 0; i < 20; i++)
            emulator.key(UP);
        int x = map.cursorX;
        int y = map.cursorY;
        // After twenty UP presses one coordinate has reached 0. A further UP must leave both
        // coordinates exactly where they were.
        emulator.key(UP);
        assertEquals(0, Math.min(x, y));
        assertEquals(x, map.cursorX);
        assertEquals(y, map.cursorY);
    }

    @Test
    public void rightSoftCyclesTheHeroesAndPansToThem() throws Exception
    {
        emulator.newGame(0);
        // A map object below frame 10 on a hero's tile is painted on the way.
        emulator.run(() -> map.dropItem(new Piece(3), ((Unit) map.playerUnits.elementAt(1)).position));
        for (int i = 1; i <= 3; i++)
        {
            // Starting at hero 0, press i selects hero i mod 3, so the third press wraps back to
            // hero 0. The cursor is then expected at twice the hero's tile position.
            emulator.key(RIGHT_SOFT);
            emulator.frames(6);
            Unit hero = (Unit) map.playerUnits.elementAt(i % 3);
            assertSame(hero, map.currentUnit);
            assertEquals(hero.position.x * 2, map.cursorX);
            assertEquals(hero.position.y * 2, map.cursorY);
        }
    }

    @Test
    public void aHeroWalksAPlannedPathStepByStep() throws Exception
    {
        emulator.newGame(0);
        Unit hero = map.currentUnit;
        // Tiles are indexed [x][y]. Tile (10, 3) starts fogged and is only cleared once the hero
        // has walked.
        assertTrue(GameMap.isFogged(map.tiles[10][3]));

        // Cursor (10, 6) is tile (5, 3). The first FIRE plans a 3-point path and marks the tile
        // reachable without spending any of the 12 moves. The second FIRE starts the walk.
        emulator.run(() -> { map.cursorX = 10; map.cursorY = 6; });
        emulator.key(FIRE);
        assertEquals(3, hero.targets[0].size());
        assertTrue(GameMap.isReachable(map.tiles[5][3]));
        assertEquals(12, hero.moves);

        emulator.key(FIRE);
        emulator.frames(2);
        // Two frames in, moves has dropped from 12 to 10, so each step costs 2. Three steps
        // therefore take 12 down to 6.
        assertEquals(10, hero.moves);
        assertTrue(hero.moveProgress > 0);
        // Up to twenty frames are run until pathUnit becomes null, which is how the test detects
        // that the walk has ended.
        for (int i = 0; i < 20 && map.pathUnit != null; i++)
            emulator.frames(1);
        assertNull(map.pathUnit);
        assertEquals(5, hero.position.x);
        assertEquals(3, hero.position.y);
        assertEquals(6, hero.moves);
        assertFalse(GameMap.isFogged(map.tiles[10][3]));
        assertFalse(GameMap.isReachable(map.tiles[5][3]));
    }

    @Test
    public void anUnreachableCellPlansNothing() throws Exception
    {
        emulator.newGame(0);
        // Cursor (32, 6) is tile (16, 3), which this map gives no path to. FIRE therefore plans
        // nothing and starts no walk.
        emulator.run(() -> { map.cursorX = 32; map.cursorY = 6; });
        emulator.key(FIRE);
        assertEquals(0, map.currentUnit.targets[0].size());
        assertNull(map.pathUnit);
    }
}
