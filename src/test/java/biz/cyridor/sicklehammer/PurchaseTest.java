/*
 * Checks that playing past level 1 and healing from the unit list both depend on the billing
 * answer. Every test starts an easy game. BillingService.answerPaid sets what billing reports, and
 * @After resets it to unpaid so a paid answer cannot carry into the next test. finishLevel1 is
 * shared by the two level tests.
 */
package biz.cyridor.sicklehammer;

import static biz.cyridor.sicklehammer.Emulator.*;
import static org.junit.Assert.*;

import Main.MainMidlet;
import billing.BillingService;
import biz.cyridor.sicklehammer.model.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PurchaseTest extends GameTestCase
{
    @Before
    public void start() throws Exception
    {
        emulator.newGame(0);
    }

    @After
    public void stop()
    {
        BillingService.answerPaid(false);
    }

    /**
     * Level 1 is finished: two of its minions have fallen and hero 0 shoots the last one, so the
     * level changes to level 2, whose opening event is 155; a frame of the canvas's loop follows.
     */
    private void finishLevel1() throws Exception
    {
        emulator.keys(STAR, '3', '1', '1', '3', FIRE);
        assertEquals(1, map.level);
        Unit minion = map.units[map.units.length - 1];
        // Every kind-2 unit except the last is killed and progressCurrent is set to 1. The last
        // unit gets 1 hp and is placed on tile (4, 6), under cursor (8, 12), so a single FIRE from
        // hero 0 kills it.
        emulator.run(() -> {
            for (int i = 0; i < map.units.length - 1; i++)
                if (map.units[i].kind == 2)
                    map.units[i].hp = 0;
            map.progressCurrent = 1;
            minion.hp = 1;
            minion.position.set(4, 6);
            minion.probe.set(4, 6);
            map.cursorX = 8;
            map.cursorY = 12;
        });
        emulator.frames(1);
        emulator.key(FIRE);
        assertEquals(0, minion.hp);
        // The level change is awaited for at most 40 frames, each after a 100 ms sleep, which is
        // about four seconds in all.
        for (int i = 0; i < 40 && map.level == 1; i++)
        {
            Thread.sleep(100);
            emulator.frames(1);
        }

        assertEquals(2, map.level);
        assertEquals(155, map.eventId);
        assertEquals(15, state.page);
        assertTrue(map.running);
        // One pass of the canvas's loop runs on the emulator's thread. When unpaid, the assertions
        // that follow see running turned false.
        emulator.run(() -> emulator.canvas.run());
    }

    @Test
    public void unpaidTheGameEndsAtEvent155AfterLevel1() throws Exception
    {
        finishLevel1();
        assertFalse(((Main.MainMidlet) org.microemu.MIDletBridge.getCurrentMIDlet()).purchased);
        assertFalse(map.running);
        // When unpaid, FIRE leads to state 8, then after one frame another FIRE returns to the
        // main menu at -1.
        emulator.key(FIRE);
        assertEquals(8, state.state);
        emulator.frames(1);
        emulator.key(FIRE);
        assertEquals(-1, state.page);
    }

    @Test
    public void paidLevel2PlaysAfterEvent155() throws Exception
    {
        BillingService.answerPaid(true);
        finishLevel1();
        assertTrue(((Main.MainMidlet) org.microemu.MIDletBridge.getCurrentMIDlet()).purchased);
        emulator.key(FIRE);
        assertEquals(1, state.state);
        assertEquals(2, map.level);
        assertTrue(map.running);
    }

    @Test
    public void theUnitListRestoresHpOnlyWhenPaid() throws Exception
    {
        Unit hero = map.currentUnit;
        hero.hp = 50;
        // HASH, RIGHT_SOFT, '0' reaches state 3 and leaves hp at 50 while unpaid. Once paid, '0'
        // raises hp to 300.
        emulator.keys(HASH, RIGHT_SOFT, '0');
        assertEquals(3, state.state);
        assertEquals(50, hero.hp);

        BillingService.answerPaid(true);
        emulator.key('0');
        assertEquals(300, hero.hp);
    }
}
