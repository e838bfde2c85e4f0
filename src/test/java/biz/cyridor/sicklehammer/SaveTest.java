/*
 * Saves a game into slot 0 through the in-game menu, then checks the slot label and what a load
 * restores. saveToSlot0 opens page 11 with STAR, DOWN, DOWN, FIRE and confirms with FIRE. Loading
 * goes through page 12.
 */
package biz.cyridor.sicklehammer;

import static biz.cyridor.sicklehammer.Emulator.*;
import static org.junit.Assert.*;

import Main.MainMidlet;
import biz.cyridor.sicklehammer.model.GameMap;
import biz.cyridor.sicklehammer.model.GameState;
import biz.cyridor.sicklehammer.model.Unit;

import org.junit.Test;

public class SaveTest extends GameTestCase
{
    private void saveToSlot0() throws Exception
    {
        emulator.keys(STAR, DOWN, DOWN, FIRE);
        assertEquals(11, state.page);
        emulator.key(FIRE);
    }

    @Test
    public void aSavedGameLoadsBackWhereItWasSaved() throws Exception
    {
        emulator.newGame(1);
        // The hero walks to tile (5, 3) as in the map tests, spending 6 of its 12 moves. Fields
        // are then changed so that the load can show each of them was restored.
        emulator.run(() -> { map.cursorX = 10; map.cursorY = 6; });
        emulator.keys(FIRE, FIRE);
        emulator.frames(20);
        Unit hero = map.currentUnit;
        hero.hp = 250;
        emulator.keys(HASH, '0', RIGHT_SOFT, RIGHT_SOFT);
        map.turnCount = 3;
        map.night = true;
        map.units[3].hp = 100;

        saveToSlot0();
        assertFalse(GameState.slotEmpty[0]);
        // The slot label shows level 1 and turn 3.
        assertEquals("第1关 回合3", state.menuItems[0]);

        // The test backs out and starts an easy game, so the load must replace difficulty 0 with
        // the saved 1.
        emulator.keys(LEFT_SOFT, LEFT_SOFT, STAR);
        emulator.newGame(0);
        assertEquals(0, GameState.difficulty);

        emulator.keys(STAR, DOWN, FIRE);
        assertEquals(12, state.page);
        emulator.key(FIRE);
        assertEquals(1, state.state);
        assertEquals(1, GameState.difficulty);
        Unit loaded = map.currentUnit;
        assertEquals(5, loaded.position.x);
        assertEquals(3, loaded.position.y);
        assertEquals(250, loaded.hp);
        assertEquals(6, loaded.moves);
        assertEquals(2, loaded.items.size());
        // collectItems counts one item lying on the loaded hero's tile.
        assertEquals(1, map.collectItems(new java.util.Vector(), loaded.position, true, true));
        assertEquals(3, map.turnCount);
        assertTrue(map.night);
        assertEquals(100, map.units[3].hp);
        assertEquals(10, map.lives);
        // Tile (10, 3), cleared by the walk, comes back clear, while tile (20, 3) is still fogged.
        assertFalse(GameMap.isFogged(map.tiles[10][3]));
        assertTrue(GameMap.isFogged(map.tiles[20][3]));
    }

    @Test
    public void slotRowsFollowTheRecordStoreAcrossARestart() throws Exception
    {
        emulator.newGame(0);
        saveToSlot0();

        // What the next start runs: the canvas's initSlots, then loadSlots.
        GameState.initSlots();
        // initSlots marks slot 0 empty again until loadSlots reads the stored record back.
        assertTrue(GameState.slotEmpty[0]);
        MainMidlet.loadSlots();
        assertFalse(GameState.slotEmpty[0]);
        assertEquals("第1关 回合0", GameState.slotNames[0]);
        assertTrue(GameState.slotEmpty[1]);
    }

    @Test
    public void loadingAnEmptySlotDoesNothing() throws Exception
    {
        // From the main menu, DOWN, FIRE opens load page 12. Choosing the empty slot 1 leaves
        // state 0 and no running map.
        emulator.keys(DOWN, FIRE, DOWN, FIRE);
        assertEquals(12, state.page);
        assertEquals(0, state.state);
        assertFalse(map.running);
    }
}
