/*
 * Walks the main menu, help pages, options, exit dialog, tutorial hints and in-game menu by key
 * presses. After each step it checks state.page, the selected index and the soft-key labels. Page
 * -1 is the main menu seen right after start. The option tests clear a flag in memory and call
 * MainMidlet.loadOptions, so the asserted value must come from what was stored.
 */
package biz.cyridor.sicklehammer;

import static biz.cyridor.sicklehammer.Emulator.*;
import static org.junit.Assert.*;

import Main.MainMidlet;
import biz.cyridor.sicklehammer.model.GameState;

import org.junit.Test;

public class MenuTest extends GameTestCase
{
    @Test
    public void theSelectionMovesWithinTheMainMenu() throws Exception
    {
        // The selection moves one item per key and clamps at both ends. UP at 0 stays at 0, and
        // seven DOWN presses stop at index 5, the last of six items.
        emulator.keys(DOWN, DOWN, UP);
        assertEquals(1, state.selectedIndex);
        emulator.keys(UP, UP);
        assertEquals(0, state.selectedIndex);
        for (int i = 0; i < 7; i++)
            emulator.key(DOWN);
        assertEquals(5, state.selectedIndex);
        assertEquals("选择", state.rightSoftKey);
    }

    @Test
    public void helpLeadsToAboutInstructionsAndBriefingAndBack() throws Exception
    {
        // Item 4 opens page 13. Its first three entries lead to pages 3, 1 and 14, and LEFT_SOFT
        // or STAR return to 13.
        emulator.keys(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(13, state.page);

        emulator.key(FIRE);
        assertEquals(3, state.page);
        emulator.key(LEFT_SOFT);
        assertEquals(13, state.page);

        emulator.keys(DOWN, FIRE);
        assertEquals(1, state.page);
        // Page 1 holds more items than fit on screen, so a DOWN scrolls firstVisible to 1.
        assertTrue(state.itemCount > state.lastVisible);
        emulator.key(DOWN);
        assertEquals(1, state.firstVisible);
        emulator.key(STAR);
        assertEquals(13, state.page);

        emulator.keys(DOWN, DOWN, FIRE);
        assertEquals(14, state.page);
        // The first LEFT_SOFT goes from page 14 back to 13, and the second from 13 to the main
        // menu at -1.
        emulator.keys(LEFT_SOFT, LEFT_SOFT);
        assertEquals(-1, state.page);
    }

    @Test
    public void optionsToggleAtOnceAndAreSaved() throws Exception
    {
        // Item 3 opens options page 2. The first FIRE switches music off and leaves no player; the
        // second creates the player again.
        emulator.keys(DOWN, DOWN, DOWN, FIRE);
        assertEquals(2, state.page);

        emulator.key(FIRE);
        assertFalse(MainMidlet.options[MainMidlet.musicOption]);
        assertNull(MainMidlet.player);
        emulator.key(FIRE);
        assertNotNull(MainMidlet.player);

        // Entry 3 is set beforehand, so the assertion shows that switching the tutorial option on
        // clears tutorialShown.
        GameState.tutorialShown[3] = true;
        emulator.keys(DOWN, FIRE);
        assertTrue(MainMidlet.options[MainMidlet.tutorialOption]);
        assertFalse(GameState.tutorialShown[3]);

        emulator.keys(DOWN, FIRE);
        assertTrue(MainMidlet.options[MainMidlet.delayOption]);
        // Clearing the flag in memory and then reloading gives true, so the toggle was written
        // out. It is reset afterwards because options are static and outlive this test.
        MainMidlet.options[MainMidlet.delayOption] = false;
        MainMidlet.loadOptions();
        assertTrue(MainMidlet.options[MainMidlet.delayOption]);
        MainMidlet.options[MainMidlet.delayOption] = false;
    }

    @Test
    public void exitAsksFirstAndConfirmEndsTheMidlet() throws Exception
    {
        // The current MIDlet is captured here so the later checks can tell whether it was
        // replaced.
        Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        emulator.keys(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(9, state.page);
        assertEquals("确定退出游戏?", state.menuItems[0]);

        // LEFT_SOFT on exit page 9 cancels, back to page -1 with the same MIDlet. The repeat below
        // confirms with RIGHT_SOFT, after which the current MIDlet is a different object.
        emulator.key(LEFT_SOFT);
        assertEquals(-1, state.page);
        assertSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());

        emulator.keys(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, RIGHT_SOFT);
        assertNotSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void aTutorialHintShowsOnceAndBackTurnsTheHintsOff() throws Exception
    {
        // Hints are switched on only here, because GameTestCase switches them off before every
        // test.
        MainMidlet.options[MainMidlet.tutorialOption] = true;
        emulator.newGame(0);
        assertEquals(1, state.state);

        // Selecting another hero shows hint 1, which returns to the map.
        emulator.run(() -> { state.map.cursorX = 4; state.map.cursorY = 8; });
        emulator.key(FIRE);
        assertEquals(17, state.page);
        emulator.key(FIRE);
        assertEquals(1, state.state);
        assertTrue(GameState.tutorialShown[1]);

        // Hint 1 has already been shown, so RIGHT_SOFT just cycles heroes and the map stays in
        // state 1.
        emulator.key(RIGHT_SOFT);
        assertEquals(1, state.state);

        // Planning a path shows hint 2; back closes it and turns the hints off for good.
        emulator.frames(6);
        // The cursor is placed four units, two tiles, right of the current hero, so FIRE plans a
        // path and triggers hint 2.
        emulator.run(() -> { state.map.cursorX = state.map.currentUnit.position.x * 2 + 4; });
        emulator.key(FIRE);
        assertEquals(17, state.page);
        emulator.key(LEFT_SOFT);
        assertEquals(1, state.state);
        assertFalse(MainMidlet.options[MainMidlet.tutorialOption]);
        // Setting the flag back in memory and reloading it gives false, so the off state was
        // saved.
        MainMidlet.options[MainMidlet.tutorialOption] = true;
        MainMidlet.loadOptions();
        assertFalse(MainMidlet.options[MainMidlet.tutorialOption]);
    }

    @Test
    public void backFromTheInGameMenuReturnsToTheMap() throws Exception
    {
        emulator.newGame(0);
        // In game, STAR opens menu page -1 with a different left soft label. LEFT_SOFT returns to
        // state 1 and to the map's own label.
        emulator.key(STAR);
        assertEquals(-1, state.page);
        assertEquals("返回", state.leftSoftKey);
        emulator.key(LEFT_SOFT);
        assertEquals(1, state.state);
        assertEquals("菜单", state.leftSoftKey);
    }
}
