/*
 * Tests unit and map rules directly on a GameMap built in memory, without the emulator. The field
 * is 10 x 10 zero tiles, with a hero (kind 0) at (1, 1) and a soldier (kind 1) at (8, 1) carrying
 * a rifle. GameState.difficulty is static and is set to 0 before each test, because several rules
 * change with it. Tiles are indexed [x][y].
 */
package biz.cyridor.sicklehammer.model;

import static org.junit.Assert.*;

import Main.MainMidlet;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The rules of units and the map, on a 10 x 10 field of grass. */
public class UnitMapRulesTest
{
    private final GameMap map = new GameMap();
    private Unit hero;
    private Unit soldier;

    /**
     * Builds a level-3 unit with range 8 and id kind * 10 + x, whose multiplier is 1 only for kind
     * 0. recalcStats and resetForTurn then derive maxHp, maxMoves and moves from these settings.
     */
    private static Unit unit(int kind, int x, int y, int strength)
    {
        Unit unit = new Unit();
        unit.kind = kind;
        unit.id = kind * 10 + x;
        unit.level = 3;
        unit.strength = strength;
        unit.range = 8;
        unit.multiplier = (kind == 0) ? 1 : 0;
        unit.items = new Vector();
        unit.turnOrder = new TurnOrder();
        unit.position.set(x, y);
        unit.probe.set(x, y);
        unit.recalcStats();
        unit.resetForTurn();
        return unit;
    }

    /**
     * A type-4 piece with usage 1, reach 5, cost 4 and damage 40.
     */
    private static Piece rifle()
    {
        Piece rifle = new Piece(4);
        rifle.usage = 1;
        rifle.reach = 5;
        rifle.cost = 4;
        rifle.damage = 40;
        return rifle;
    }

    @Before
    public void field()
    {
        GameState.difficulty = 0;
        map.tiles = new short[10][10];
        map.width = 10;
        map.height = 10;
        hero = unit(0, 1, 1, 6);
        soldier = unit(1, 8, 1, 6);
        soldier.items.addElement(rifle());
        map.units = new Unit[] { hero, soldier };
    }

    @Test
    public void ranksHealingAndGrowthFollowTheDifficulty()
    {
        // Rank 1 starts at a score of exactly 1150.
        hero.score = 1149;
        assertEquals(0, hero.computeRank());
        hero.score = 1150;
        assertEquals(1, hero.computeRank());

        // On difficulty 1, heal(20) from 100 hp gives 135 and removes one of the two items, and
        // the selection falls back to 0. heal(1000) stops at 300.
        GameState.difficulty = 1;
        Piece medkit = new Piece(2);
        hero.items.addElement(rifle());
        hero.items.addElement(medkit);
        hero.selected = 1;
        hero.hp = 100;
        hero.heal(20);
        assertEquals(135, hero.hp);
        assertEquals(1, hero.items.size());
        assertEquals(0, hero.selected);
        hero.heal(1000);
        assertEquals(300, hero.hp);

        // Strength 5 gives maxMoves 12. grow keeps maxMoves at 12 and raises moves from 6 to 7.
        hero.strength = 5;
        hero.recalcStats();
        hero.moves = 6;
        hero.grow();
        assertEquals(12, hero.maxMoves);
        assertEquals(7, hero.moves);

        assertEquals(12, hero.maxMoves);
        // A strength-6 soldier on difficulty 1 gets maxMoves 18 and maxHp 270.
        soldier.recalcStats();
        assertEquals(18, soldier.maxMoves);
        assertEquals(270, soldier.maxHp);
    }

    @Test
    public void aTargetIsValuedByTheDamageAndHowCloseItIsToFalling()
    {
        Piece weapon = rifle();
        weapon.damage = 40;
        soldier.strength = 1;
        hero.strength = 1;
        hero.multiplier = 2;
        hero.hp = 40;
        // Multiplier 2 doubles a base of 30 plus a bonus. The bonus is 1000 when the attacker has
        // 40 hp, 15 at 25 hp, and nothing at 20 hp.
        assertEquals(2 * (30 + 1000), hero.calcDamage(weapon, 1, soldier, 0));
        hero.hp = 25;
        assertEquals(2 * (30 + 15), hero.calcDamage(weapon, 1, soldier, 0));
        hero.hp = 20;
        assertEquals(2 * 30, hero.calcDamage(weapon, 1, soldier, 0));
    }

    @Test
    public void targetsAreTheNearestLivingHeroesInRangeAndOnEasyInSight()
    {
        // A far hero at (1, 9), a dead hero at (7, 2) and a kind-2 unit at (7, 1) are added. Only
        // the hero at (1, 1) is counted as a nearest target.
        Unit far = unit(0, 1, 9, 6);
        Unit dead = unit(0, 7, 2, 6);
        dead.hp = 0;
        map.units = new Unit[] { hero, soldier, far, dead, unit(2, 7, 1, 2) };
        assertTrue(soldier.findTargets(map));
        assertEquals(1, soldier.nearestCount);
        assertSame(hero, soldier.nearestTargets[0]);

        // An object tile at (4, 1) blocks the line, so on easy there is no target. On difficulty 1
        // the hero is found again.
        map.tiles[4][1] = objectTile();
        assertFalse(soldier.findTargets(map));
        GameState.difficulty = 1;
        assertTrue(soldier.findTargets(map));
    }

    private static short objectTile()
    {
        // Packs 3 at bit 4 and 1 at bit 6.
        return (short) ((3 << 4) | (1 << 6));
    }

    @Test
    public void tilesKeepTheirBitsAndOnlyOpenGroundRoadsAndFloorsAreWalkable()
    {
        // The tile sets bit 15, 2 at bit 4, 1 at bit 6 and a low value of 1. withTerrain puts in
        // terrain 5 while keeping the fog bit and overlay layer 2.
        short fogged = (short) (0x8000 | (2 << 4) | (1 << 6) | 1);
        assertTrue(GameMap.isFogged(fogged));
        assertTrue(GameMap.isWalkable(fogged));
        short corpse = GameMap.withTerrain(fogged, 5);
        assertEquals(5, GameMap.getTerrain(corpse));
        assertTrue(GameMap.isFogged(corpse));
        assertEquals(2, GameMap.getOverlayLayer(corpse));

        // Four packed tiles are refused, while a bare 3 is walkable.
        assertFalse(GameMap.isWalkable((short) (1 << 6)));
        assertFalse(GameMap.isWalkable((short) ((1 << 4) | (1 << 6))));
        assertFalse(GameMap.isWalkable(objectTile()));
        assertFalse(GameMap.isWalkable((short) (3 | (2 << 4) | (1 << 6))));
        assertTrue(GameMap.isWalkable((short) 3));
    }

    @Test
    public void pathsGoAroundWallsAndLivingUnitsAndMayEndOnATarget()
    {
        // Column 4 is walled from row 0 to row 8. The only gap, (4, 9), is held by a living
        // blocker, so no path exists until the blocker's hp is 0.
        for (int y = 0; y < 9; y++)
            map.tiles[4][y] = objectTile();
        Unit blocker = unit(1, 4, 9, 2);
        map.units = new Unit[] { hero, soldier, blocker };

        map.findPath(1, 1, -1, 8, 1);
        assertFalse(map.buildPath(hero, new Point(8, 1), 0));
        assertEquals(0, hero.targets[0].size());

        blocker.hp = 0;
        map.findPath(1, 1, -1, 8, 1);
        assertTrue(map.buildPath(hero, new Point(8, 1), 0));
        Vector path = hero.targets[0];
        // The path is stored from the destination first to the tile next to the hero last; a
        // squared distance of 2 or less covers diagonal neighbours.
        assertEquals(new Point(8, 1), path.firstElement());
        assertTrue(((Point) path.lastElement()).distanceSquared(hero.position) <= 2);
        assertTrue(path.contains(new Point(4, 9)));

        // A step costs 2, so 3 moves allow one step and leave 1, which is too few for the next
        // step.
        hero.moves = 3;
        assertTrue(hero.stepAlongPath(0, true, false));
        assertEquals(1, hero.moves);
        assertFalse(hero.stepAlongPath(0, true, false));
    }

    @Test
    public void sightIsStoppedByObjectsAndWallsButNotByFencesOrRivers()
    {
        // Tiles that set only bit 6, or bit 4 and bit 6, leave the line clear. Adding 3 and bit 12
        // at (6, 1) blocks it, but a point can always reach itself.
        assertTrue(map.canReach(1, 1, 8, 1));
        map.tiles[4][1] = (short) ((1 << 4) | (1 << 6));
        map.tiles[5][1] = (short) (1 << 6);
        assertTrue(map.canReach(1, 1, 8, 1));
        map.tiles[6][1] = (short) (3 | (1 << 4) | (1 << 6) | 0x1000);
        assertFalse(map.canReach(1, 1, 8, 1));
        assertTrue(map.canReach(8, 1, 8, 1));
    }

    @Test
    public void triggerConditionsHoldOnceUnlessPeekedAt()
    {
        // Action 1 at the hero's tile holds on every peek (true). The first non-peek call consumes
        // it, so the second call returns false.
        Effect exit = new Effect();
        exit.action = 1;
        exit.position = new Point(1, 1);
        assertTrue(map.checkCondition(exit, true));
        assertTrue(map.checkCondition(exit, false));
        assertFalse(map.checkCondition(exit, false));

        // Action 2 naming the hero holds once the hero's hp is 0, and flipped inverts the result.
        Effect defeat = new Effect();
        defeat.action = 2;
        defeat.ids = new short[] { (short) hero.id };
        assertFalse(map.checkCondition(defeat, false));
        hero.hp = 0;
        assertTrue(map.checkCondition(defeat, true));
        defeat.flipped = true;
        assertFalse(map.checkCondition(defeat, true));

        // Action 4 holds only when progressCurrent is 0.
        Effect cleared = new Effect();
        cleared.action = 4;
        map.progressCurrent = 1;
        assertFalse(map.checkCondition(cleared, false));
        map.progressCurrent = 0;
        assertTrue(map.checkCondition(cleared, false));
    }

    @Test
    public void aDeadHeroCostsALifeAndTheLivingOneIsChosenAndSees()
    {
        Unit second = unit(0, 2, 8, 6);
        map.units = new Unit[] { hero, second, soldier };
        // Every tile starts fogged with 0x8000. After refresh, with the hero at (1, 1), tile (6,
        // 1) is clear and tile (7, 1) is still fogged.
        for (int x = 0; x < 10; x++)
            for (int y = 0; y < 10; y++)
                map.tiles[x][y] = (short) 0x8000;
        hero.setFogMap(new byte[][] { { 6, 6, 5, 5, 4, 3, 2 } });
        second.setFogMap(new byte[][] { { 6, 6, 5, 5, 4, 3, 2 } });
        map.lives = 10;
        map.refresh(true);
        map.currentUnit = hero;
        assertFalse(GameMap.isFogged(map.tiles[6][1]));
        assertTrue(GameMap.isFogged(map.tiles[7][1]));

        // The dead hero costs one life, 10 to 9, and the living second hero becomes current.
        hero.hp = 0;
        map.refresh(true);
        assertEquals(9, map.lives);
        assertSame(second, map.currentUnit);
        assertSame(second, map.unitAt(new Point(2, 8)));
        // unitAt returns the soldier moved onto the dead hero's tile.
        soldier.position.set(1, 1);
        assertSame(soldier, map.unitAt(new Point(1, 1)));
    }

    @Test
    public void anEnemyWalksIntoReachFiresWhileItsMovesLastThenTheHeroesGetTheirs()
    {
        // With the hero out of moves, startAiTurn gives the soldier the plan row -1, -1, 0, 0 and
        // leaves it at (8, 1).
        hero.moves = 0;
        map.startAiTurn();
        assertArrayEquals(new int[] { -1, -1, 0, 0 }, soldier.plan[0]);
        assertEquals(new Point(8, 1), soldier.position);

        assertFalse(map.isTurnFinished());
        assertSame(soldier, map.activeUnit);
        // Setting planStep to the end of the plan finishes the turn, and the hero's moves return
        // to 12.
        soldier.planStep = soldier.plan[0].length;
        assertTrue(map.isTurnFinished());
        assertEquals(12, hero.moves);

        // With the hero dead, a patrol of (8, 1) and (8, 7) gives a 6-entry plan whose first
        // target is (8, 7).
        hero.hp = 0;
        soldier.turnOrder.kind = 1;
        soldier.turnOrder.entries = new Point[] { new Point(8, 1), new Point(8, 7) };
        map.startAiTurn();
        assertEquals(6, soldier.plan[0].length);
        assertEquals(new Point(8, 7), soldier.targets[0].firstElement());
    }
}
