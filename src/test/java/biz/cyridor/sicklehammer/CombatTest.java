/*
 * Checks the hero's attacks and pack on level 0: rifle shots, kills, refused shots, grenades, the
 * inventory, ground items and the unit list. Each test starts a new game, takes the current unit
 * as the hero and one kind-1 unit as the soldier. It moves units and the cursor on the host event
 * thread, then presses keys and reads the state. Shots are traced through the hero's moves, which
 * start at 12, and the soldier's hp, which starts at 140.
 */
package biz.cyridor.sicklehammer;

import static biz.cyridor.sicklehammer.Emulator.*;
import static org.junit.Assert.*;

import Main.MainMidlet;
import biz.cyridor.sicklehammer.model.GameMap;
import biz.cyridor.sicklehammer.model.Piece;
import biz.cyridor.sicklehammer.model.Unit;

import org.junit.Before;
import org.junit.Test;

/** Level 0 on the easy difficulty: hero 0 (rifle, grenade, medkit) stands at (2, 3). */
public class CombatTest extends GameTestCase
{
    private Unit hero;
    private Unit soldier;

    @Before
    public void start() throws Exception
    {
        emulator.newGame(0);
        hero = map.currentUnit;
        // If more than one unit has kind 1, the last one in the array becomes the soldier.
        for (int i = 0; i < map.units.length; i++)
            if (map.units[i].kind == 1)
                soldier = map.units[i];
    }

    private void place(Unit unit, int x, int y) throws Exception
    {
        // Position and probe are both set so the unit stands at the new cell everywhere the game
        // looks; this runs on the event thread so it cannot race a key or paint.
        emulator.run(() -> { unit.position.set(x, y); unit.probe.set(x, y); });
    }

    private void aimAt(int x, int y) throws Exception
    {
        // The cursor is in half cells, so cell (5, 6) becomes cursor (10, 12). The frame that
        // follows lets the canvas work out the cursor status and the damage figures.
        emulator.run(() -> { map.cursorX = x * 2; map.cursorY = y * 2; });
        emulator.frames(1);
    }

    @Test
    public void aRifleHitsAnEnemyInReachAndInSight() throws Exception
    {
        place(soldier, 5, 6);
        aimAt(5, 6);
        assertEquals(1, emulator.canvas.cursorStatus);
        assertEquals(60, emulator.canvas.baseDamage);
        assertEquals(40, emulator.canvas.expectedDamage);

        emulator.key(FIRE);
        // The soldier starts at 140 hp, so 80 to 100 hp left means a hit of 40 to 60, between the
        // expected and the base damage. The hero's moves fall from 12 to 8, so a rifle shot costs
        // 4.
        assertTrue(soldier.hp >= 80 && soldier.hp <= 100);
        assertEquals(8, hero.moves);
        assertTrue(soldier.knockedBack);
        assertTrue(state.shotActive && state.returnShotActive);
    }

    @Test
    public void aKillCreditsTheScoreDropsTheItemsAndCountsMinionsDown() throws Exception
    {
        place(soldier, 5, 6);
        soldier.hp = 1;
        aimAt(5, 6);
        emulator.key(FIRE);
        assertEquals(0, soldier.hp);
        assertEquals(1, hero.score);
        assertEquals(0, soldier.items.size());
        // The soldier's one item is now on the ground at its cell, not in its pack.
        assertEquals(1, map.collectItems(new java.util.Vector(), soldier.position, true, true));
        assertEquals(5, GameMap.getTerrain(map.tiles[5][6]));

        // The last unit in the array is used as a minion; killing it takes progress from 1 of 1
        // down to 0.
        Unit minion = map.units[map.units.length - 1];
        place(minion, 4, 6);
        minion.hp = 1;
        aimAt(4, 6);
        emulator.key(FIRE);
        assertEquals(0, map.progressCurrent);
        assertEquals(1, map.progressTotal);
        assertEquals(6, GameMap.getTerrain(map.tiles[4][6]));
    }

    @Test
    public void outOfReachOutOfSightAndTooFewMovesAreRefused() throws Exception
    {
        // At (12, 3) the soldier is beyond rifle reach; at (2, 0) it is three cells above the hero
        // but out of sight, and both get the out-of-range message.
        place(soldier, 12, 3);
        aimAt(12, 3);
        emulator.key(FIRE);
        assertEquals(MainMidlet.outOfRangeText[0], GameMap.messageLines[0]);
        assertEquals(140, soldier.hp);
        // A refused shot costs nothing: the moves stay at 12 and the soldier stays at 140 hp.
        assertEquals(12, hero.moves);

        // The messages are cleared so the next check reads a message made by the second shot, not
        // one left over from the first.
        GameMap.messageLines = new String[0];
        place(soldier, 2, 0);
        aimAt(2, 0);
        emulator.key(FIRE);
        assertEquals(MainMidlet.outOfRangeText[0], GameMap.messageLines[0]);
        assertEquals(140, soldier.hp);

        place(soldier, 5, 6);
        // Two moves are fewer than the 4 a shot costs, so the shot is refused and both the moves
        // and the soldier's hp stay as they were.
        hero.moves = 2;
        aimAt(5, 6);
        emulator.key(FIRE);
        assertEquals(MainMidlet.noMovesText[0], GameMap.messageLines[0]);
        assertEquals(140, soldier.hp);
        assertEquals(2, hero.moves);
    }

    @Test
    public void aGrenadeExplodesOnACellHurtsTheBlastAndSetsOffExplosives() throws Exception
    {
        Piece barrel = null;
        for (int i = 0; i < map.mapItems.size(); i++)
            if (((Piece) map.mapItems.elementAt(i)).itemType == 3)
                barrel = (Piece) map.mapItems.elementAt(i);
        assertTrue(barrel.primed);

        // The inventory opens, RIGHT picks item 1 (the grenade) and FIRE switches to aiming with
        // it, which is state 2.
        emulator.keys(HASH, RIGHT, FIRE);
        assertEquals(2, state.state);
        assertEquals(1, hero.selected);

        // The soldier stands next to the target cell, so only the blast can hurt it.
        place(soldier, 6, 6);
        aimAt(5, 6);
        assertEquals(1, emulator.canvas.cursorStatus);
        emulator.key(FIRE);
        assertTrue(state.explosionActive);
        // From 140 hp, 60 to 87 left means the blast dealt 53 to 80. The barrel is no longer
        // primed because it went off, the grenade is used up and the pack falls from 3 items to 2.
        assertTrue(soldier.hp >= 60 && soldier.hp <= 87);
        assertFalse(barrel.primed);
        assertEquals(2, hero.items.size());
        assertEquals(8, hero.moves);
    }

    @Test
    public void theInventoryHealsDropsAndTakesAWeapon() throws Exception
    {
        emulator.key(HASH);
        assertEquals(4, state.state);
        assertEquals("丢弃", state.leftSoftKey);
        emulator.frames(1);
        emulator.keys(RIGHT, RIGHT, RIGHT);
        assertEquals(2, hero.selected);

        // With the medkit selected, FIRE lifts hp from 100 to 200 and uses up the medkit.
        hero.hp = 100;
        emulator.key(FIRE);
        assertEquals(200, hero.hp);
        assertEquals(2, hero.items.size());

        // '0' drops the selected item, which then lies on the hero's cell.
        emulator.key('0');
        assertEquals(1, hero.items.size());
        assertEquals(1, map.collectItems(new java.util.Vector(), hero.position, true, true));

        // Taking the rifle from the inventory goes back to aiming, state 2.
        emulator.keys(LEFT, FIRE);
        assertEquals(2, state.state);
    }

    @Test
    public void groundItemsArePickedUpUntilThePackIsFull() throws Exception
    {
        place(hero, 4, 3);
        // From the inventory, '1' opens the ground list, state 5, for the hero's new cell.
        emulator.keys(HASH, '1');
        assertEquals(5, state.state);
        emulator.frames(1);
        assertEquals(1, state.groundItems.size());

        emulator.key(FIRE);
        // The pack already holds three items, so the pickup is refused.
        assertEquals(MainMidlet.inventoryFullText[0], GameMap.messageLines[0]);
        assertEquals(3, hero.items.size());

        // After this sequence the pack still holds three items, the last of type 2, and one item
        // remains on the ground, so one item went down for the one picked up.
        emulator.keys('1', '0', '1', FIRE);
        assertEquals(3, hero.items.size());
        assertEquals(2, ((Piece) hero.items.lastElement()).itemType);
        assertEquals(1, state.groundItems.size());

        // A document (usage 2) is only carried: using it drops it.
        place(hero, 4, 5);
        emulator.keys('1', '0', '1', FIRE, '1', RIGHT, RIGHT);
        assertEquals(2, ((Piece) hero.items.elementAt(hero.selected)).usage);
        emulator.key(FIRE);
        assertEquals(2, hero.items.size());
    }

    @Test
    public void theUnitListSpendsUpgradePointsAndBrowsesTheHeroes() throws Exception
    {
        emulator.keys(HASH, RIGHT_SOFT);
        assertEquals(3, state.state);
        assertSame(hero, state.selectedUnit);
        emulator.frames(1);

        hero.score = 1150;
        // With 1150 points, '3' raises strength to 7 and max moves to 14. A second '3' leaves
        // strength at 7, so the points left were not enough.
        emulator.key('3');
        assertEquals(7, hero.strength);
        assertEquals(14, hero.maxMoves);
        emulator.key('3');
        assertEquals(7, hero.strength);

        hero.score = 2650;
        hero.hp = 10;
        // With 2650 points, '1' takes the hero to level 4 and sets hp to 400, although it was at
        // 10 before.
        emulator.key('1');
        assertEquals(4, hero.level);
        assertEquals(400, hero.hp);

        // RIGHT in the unit list moves to the next hero and makes it the current unit; FIRE then
        // goes back to play, state 1.
        emulator.key(RIGHT);
        assertSame(map.playerUnits.elementAt(1), map.currentUnit);
        emulator.key(FIRE);
        assertEquals(1, state.state);
    }
}
