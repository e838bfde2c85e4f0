/*
 * Drives the game through the shared emulator to check the four-digit cheat and level codes. Each
 * code is typed one key at a time, and the test then reads the static renderer flags or the
 * running map to see its effect. The first test also shows that the same digits do nothing from
 * the menu before a map starts. The renderer flags are static, so they are restored after each
 * test and the next test starts from the defaults.
 */
package biz.cyridor.sicklehammer;

import static biz.cyridor.sicklehammer.Emulator.*;
import static org.junit.Assert.*;

import Main.MainMidlet;
import biz.cyridor.sicklehammer.model.GameState;
import biz.cyridor.sicklehammer.model.Piece;
import biz.cyridor.sicklehammer.model.Unit;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class CheatTest extends GameTestCase
{
    @After
    public void stop()
    {
        // These flags are static and outlive a test in the same JVM; they are reset here to the
        // values the first assertion expects.
        GameRenderer.fogEnabled = true;
        GameRenderer.showMemory = false;
        GameRenderer.featureActive = false;
        GameRenderer.useBuffer = true;
        GameRenderer.usePointerSprite = true;
    }

    private void type(String code) throws Exception
    {
        // Each character goes in as its char code, and every key waits 110 ms, so one four-digit
        // code takes about half a second.
        for (int i = 0; i < code.length(); i++)
            emulator.key(code.charAt(i));
    }

    @Test
    public void codesTypedInTheMenuWorkOnlyWhileAMapRuns() throws Exception
    {
        // Typed before a new game starts, the code must leave fog on.
        type("1317");
        assertTrue(GameRenderer.fogEnabled);

        emulator.newGame(0);
        emulator.key(STAR);
        type("1317");
        assertFalse(GameRenderer.fogEnabled);
        type("1971");
        assertTrue(GameRenderer.showMemory);
        type("1973");
        assertTrue(GameRenderer.featureActive);
        type("9177");
        assertFalse(GameRenderer.usePointerSprite);
        type("1977");
        assertFalse(GameRenderer.useBuffer);
        // The old buffer is kept so the test can check that turning the buffer back on makes a new
        // Image instead of reusing this one.
        Image buffer = emulator.canvas.hud.buffer;
        type("1977");
        assertTrue(GameRenderer.useBuffer);
        assertNotSame(buffer, emulator.canvas.hud.buffer);

        type("1719");
        for (int i = 0; i < map.playerUnits.size(); i++)
            assertEquals(200, ((Unit) map.playerUnits.elementAt(i)).moves);
        type("1311");
        assertEquals(6, map.currentUnit.maxMoves);
        type("9133");
        assertEquals(50000, ((Unit) map.playerUnits.lastElement()).score);

        // A usage-2 item is added so the test can check that code 9137 removes it and leaves the
        // pack at three items.
        Piece document = new Piece(2);
        document.usage = 2;
        map.currentUnit.items.addElement(document);
        type("9137");
        assertFalse(map.currentUnit.items.contains(document));
        assertEquals(3, map.currentUnit.items.size());

        // These menu keys fill save slot 0; code 1331 must then clear it both in GameState and in
        // the MIDlet's stored slot.
        emulator.keys(DOWN, DOWN, FIRE, FIRE, LEFT_SOFT);
        assertFalse(GameState.slotEmpty[0]);
        type("1331");
        assertTrue(GameState.slotEmpty[0]);
        assertNull(MainMidlet.readSlot(0));
    }

    @Test
    public void levelCodesLoadEachLevelWithTheHeroesCarriedOver() throws Exception
    {
        emulator.newGame(0);
        map.currentUnit.score = 700;
        emulator.key(STAR);

        // The thirteen codes load levels 0 to 12 in order.
        String[] codes = { "3111", "3113", "3117", "3119", "3131", "3133", "3137", "3139", "3171", "3173", "3177", "3179", "3191" };
        for (int level = 0; level < codes.length; level++)
        {
            type(codes[level]);
            assertEquals(level, map.level);
            assertEquals(15, state.page);
            // Level 2 opens with event 155; every other level opens with event 100 + level, so
            // level 5 gives 105.
            assertEquals(level == 2 ? 155 : 100 + level, map.eventId);
            // The 700 points set before the first code must survive every level change.
            assertEquals(700, ((Unit) map.playerUnits.firstElement()).score);
        }
    }
}
