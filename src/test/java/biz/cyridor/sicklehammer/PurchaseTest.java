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

    /** Level 1's heroes walk onto the tile of its event 155; a frame of the canvas's loop follows. */
    private void reachEvent155() throws Exception
    {
        emulator.keys(STAR, '3', '1', '1', '3', FIRE);
        assertEquals(1, map.level);
        emulator.run(() -> { map.currentUnit.position.set(7, 7); map.currentUnit.probe.set(7, 7); });
        emulator.frames(1);
        assertEquals(155, map.eventId);
        assertEquals(15, state.page);
        emulator.run(() -> emulator.canvas.run());
    }

    @Test
    public void unpaidThePlayStopsAtEvent155() throws Exception
    {
        reachEvent155();
        assertFalse(((Main.MainMidlet) org.microemu.MIDletBridge.getCurrentMIDlet()).purchased);
        assertFalse(map.running);
        emulator.key(FIRE);
        assertEquals(8, state.state);
    }

    @Test
    public void paidThePlayGoesOnPastEvent155() throws Exception
    {
        BillingService.answerPaid(true);
        reachEvent155();
        assertTrue(((Main.MainMidlet) org.microemu.MIDletBridge.getCurrentMIDlet()).purchased);
        emulator.key(FIRE);
        assertEquals(1, state.state);
        assertTrue(map.running);
    }

    @Test
    public void theUnitListRestoresHpOnlyWhenPaid() throws Exception
    {
        Unit hero = map.currentUnit;
        hero.hp = 50;
        emulator.keys(HASH, RIGHT_SOFT, '0');
        assertEquals(3, state.state);
        assertEquals(50, hero.hp);

        BillingService.answerPaid(true);
        emulator.key('0');
        assertEquals(300, hero.hp);
    }
}
