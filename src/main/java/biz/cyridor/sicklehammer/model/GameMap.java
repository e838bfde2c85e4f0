package biz.cyridor.sicklehammer.model;

import Main.Logger;
import biz.cyridor.sicklehammer.GameRenderer;
import biz.cyridor.util.ArrayDataInputStream;
import biz.cyridor.util.ArrayDataOutputStream;

import java.io.IOException;
import java.util.Vector;

/**
 * The map of a level: its tiles, units, items and triggers, fog, paths, the message box and the
 * enemy phase.
 *
 * A tile is a short: bits 0-2 terrain (0 grass, 1 dirt, 2 asphalt, 3 building, 5 and 6 where a
 * unit died), bit 3 base frame, bits 4-5 overlay layer, bits 6-8 overlay frame, bits 9-11 top
 * frame, bit 12 double wall, bit 13 covered, bit 14 path marker, bit 15 fog. Frames of 0 mean
 * none.
 */
public final class GameMap
{
    private static final int MARKED = 0x4000;
    private static final int FOG = 0x8000;

    // How far a hero sees along x at each row distance, by day and by night.
    private static final byte[][] SIGHT = {
        { 6, 6, 5, 5, 4, 3, 2, 0, 0, 0 },
        { 4, 4, 3, 3, 2, 0, 0, 0, 0, 0 } };

    public static boolean fullRedraw;
    public static int turnDelay = 25; // Progress per leg frame of a walking unit.
    public static String[] messageLines = new String[0];
    public static boolean messageVisible;
    public static long messageShownAt;

    public short[][] tiles = new short[0][0];
    public int width;
    public int height;
    public int level;
    public Unit[] units = new Unit[0];
    public Vector playerUnits = new Vector();
    public Vector mapItems = new Vector();
    public Effect[] triggers = new Effect[0];

    public Unit currentUnit;
    public Unit activeUnit; // The enemy acting in the enemy phase.
    public Unit pathUnit; // The hero walking a path.
    public boolean pathConfirmed;

    public int cursorX;
    public int cursorY;
    public int scrollX;
    public int scrollY;
    public int savedScrollX;
    public int savedScrollY;
    public Point pointerPosition = new Point();

    public boolean dirty = true;
    public boolean running;
    public boolean night;
    public int eventId = -1;
    public int nextEventId = -1;
    public int lives;
    public int turnCount;
    public int progressCurrent;
    public int progressTotal;

    private short[][] distance; // Steps from the start of the last findPath, -1 where not reached.

    public static int getTerrain(int tile)
    {
        return tile & 7;
    }

    public static short withTerrain(int tile, int terrain)
    {
        return (short) ((tile & ~7) | terrain);
    }

    public static int getBaseFrame(int tile)
    {
        return (tile >> 3) & 1;
    }

    public static int getOverlayLayer(int tile)
    {
        return (tile >> 4) & 3;
    }

    public static int getOverlayFrame(int tile)
    {
        return (tile >> 6) & 7;
    }

    public static int getTopFrame(int tile)
    {
        return (tile >> 9) & 7;
    }

    public static boolean isDoubleWall(int tile)
    {
        return (tile & 0x1000) != 0;
    }

    public static boolean isCovered(int tile)
    {
        return (tile & 0x2000) != 0;
    }

    public static boolean isReachable(int tile)
    {
        return (tile & MARKED) != 0;
    }

    /** True for a tile hidden in fog. */
    public static boolean isFogged(int tile)
    {
        return (tile & FOG) != 0;
    }

    /** Open ground, a floor or a road; rivers, fences, objects and walls stop a walker. */
    public static boolean isWalkable(int tile)
    {
        return getOverlayFrame(tile) == 0 || (getTerrain(tile) != 3 && getOverlayLayer(tile) == 2);
    }

    private static boolean blocksSight(int tile)
    {
        return getOverlayFrame(tile) != 0 && (getTerrain(tile) == 3 || getOverlayLayer(tile) == 3);
    }

    /** Level n's data; the map remembers n as its level. */
    public ArrayDataInputStream levelData(int n)
    {
        level = n;
        return new ArrayDataInputStream(getClass().getResourceAsStream("/level" + n + ".bin"));
    }

    /**
     * Builds the level from its data: the opening event and the triggers, then the tiles, units
     * and items. When restoring, those last three come from the save instead, units with their
     * stats.
     */
    public void setupLevel(ArrayDataInputStream data, boolean restoring, ArrayDataInputStream save)
    {
        try
        {
            eventId = data.readShort();
            triggers = new Effect[data.readShort()];
            for (int i = 0; i < triggers.length; i++)
            {
                triggers[i] = new Effect();
                triggers[i].read(data);
            }

            ArrayDataInputStream s = restoring ? save : data;
            tiles = s.readShortMatrix();
            width = tiles.length;
            height = tiles[0].length;

            units = new Unit[s.readShort()];
            for (int i = 0; i < units.length; i++)
            {
                units[i] = new Unit();
                units[i].read(s);
                if (restoring)
                    units[i].readStats(s);
                units[i].setFogMap(SIGHT);
            }

            mapItems = Piece.readItems(s);
            data.close();
        }
        catch (IOException e)
        {
            Logger.log(e);
        }

        playerUnits = new Vector();
        progressTotal = 0;
        for (int i = 0; i < units.length; i++)
        {
            if (units[i].kind == 0 && units[i].hp > 0)
                playerUnits.addElement(units[i]);
            if (units[i].kind == 2 && units[i].hp > 0)
                progressTotal++;
        }

        progressCurrent = progressTotal;
        activeUnit = null;
        pathUnit = null;
        pathConfirmed = false;
        night = false;
        turnCount = 0;
        running = true;
        resetLevelState();
    }

    /** Finishes a level change: fog, the heroes, the first one selected and in view. */
    public void resetLevelState()
    {
        refresh(true);

        if (playerUnits.size() > 0)
        {
            selectUnit((Unit) playerUnits.firstElement());
            centerOn(currentUnit.position, true);
        }
    }

    /**
     * Clears the fog where the heroes see and keeps playerUnits to the living heroes; a life is
     * lost for each of them that has died since the last time.
     */
    public void refresh(boolean redraw)
    {
        Vector living = new Vector();

        for (int i = 0; i < units.length; i++)
        {
            if (units[i].kind == 0 && units[i].hp > 0)
            {
                living.addElement(units[i]);
                reveal(units[i]);
            }
        }

        for (int i = 0; i < playerUnits.size(); i++)
        {
            if (((Unit) playerUnits.elementAt(i)).hp <= 0)
                lives--;
        }

        playerUnits = living;

        if (currentUnit != null && currentUnit.hp <= 0 && living.size() > 0)
            currentUnit = (Unit) living.firstElement();

        if (redraw)
            dirty = true;
    }

    private void reveal(Unit unit)
    {
        byte[] sight = unit.fogMap[night ? 1 : 0];

        for (int dy = -9; dy <= 9; dy++)
        {
            int reach = sight[Math.abs(dy)];

            for (int dx = 1 - reach; dx < reach; dx++)
            {
                int x = unit.position.x + dx;
                int y = unit.position.y + dy;

                if (x >= 0 && x < width && y >= 0 && y < height)
                    tiles[x][y] = (short) (tiles[x][y] & ~FOG);
            }
        }
    }

    public void read(ArrayDataInputStream s)
    {
        try
        {
            setupLevel(levelData(s.readByte()), true, s);

            for (int i = 0; i < triggers.length; i++)
                triggers[i].hidden = s.readBoolean();

            eventId = s.readShort();
            turnCount = s.readShort();
            night = s.readBoolean();
            lives = s.readByte();
            progressCurrent = s.readShort();
            progressTotal = s.readShort();
            selectUnit(units[s.readByte()]);
            scrollX = s.readShort();
            scrollY = s.readShort();
            cursorX = s.readShort();
            cursorY = s.readShort();
            clearHighlights();
        }
        catch (IOException e)
        {
            Logger.log(e);
        }
    }

    public void write(ArrayDataOutputStream s)
    {
        try
        {
            s.writeByte(level);
            s.writeShort(width);
            s.writeShort(height);
            for (int x = 0; x < width; x++)
                for (int y = 0; y < height; y++)
                    s.writeShort(tiles[x][y]);

            s.writeShort(units.length);
            for (int i = 0; i < units.length; i++)
            {
                units[i].write(s);
                units[i].writeStats(s);
            }

            Piece.writeItems(s, mapItems);

            for (int i = 0; i < triggers.length; i++)
                s.writeBoolean(triggers[i].hidden);

            s.writeShort(eventId);
            s.writeShort(turnCount);
            s.writeBoolean(night);
            s.writeByte(lives);
            s.writeShort(progressCurrent);
            s.writeShort(progressTotal);

            int current = 0;
            while (units[current] != currentUnit)
                current++;
            s.writeByte(current);

            s.writeShort(scrollX);
            s.writeShort(scrollY);
            s.writeShort(cursorX);
            s.writeShort(cursorY);
        }
        catch (IOException e)
        {
            Logger.log(e);
        }
    }

    /**
     * Whether a trigger's condition holds: action 1, a living hero stands on its position; 2, the
     * units of its ids are all dead (alive, when flipped); 4, at most amount minions are left. A
     * trigger that has fired is hidden and does not fire again, unless only peeked at.
     */
    public boolean checkCondition(Effect effect, boolean peek)
    {
        if (effect.hidden)
            return false;

        boolean holds = false;

        if (effect.action == 1)
        {
            Unit unit = unitAt(effect.position);
            holds = unit != null && unit.kind == 0 && unit.hp > 0;
        }
        else if (effect.action == 2)
        {
            holds = true;
            for (int i = 0; i < units.length; i++)
                for (int j = 0; j < effect.ids.length; j++)
                    if (units[i].id == effect.ids[j] && units[i].hp > 0)
                        holds = false;
            holds = holds != effect.flipped;
        }
        else if (effect.action == 4)
        {
            holds = progressCurrent <= effect.amount;
        }

        if (holds && !peek)
            effect.hidden = true;

        return holds;
    }

    /** The unit on the cell, a living one before a dead one; null when there is none. */
    public Unit unitAt(Point cell)
    {
        Unit dead = null;

        for (int i = 0; i < units.length; i++)
        {
            if (units[i].position.equals(cell))
            {
                if (units[i].hp > 0)
                    return units[i];
                dead = units[i];
            }
        }

        return dead;
    }

    /** Puts the items lying on the cell into out (only what can be picked up, if asked). */
    public int collectItems(Vector out, Point cell, boolean clear, boolean pickable)
    {
        if (clear)
            out.removeAllElements();

        int count = 0;

        for (int i = 0; i < mapItems.size(); i++)
        {
            Piece item = (Piece) mapItems.elementAt(i);

            if (item.position.equals(cell) && (!pickable || item.itemType != 3))
            {
                out.addElement(item);
                count++;
            }
        }

        return count;
    }

    public boolean dropItem(Piece item, Point at)
    {
        item.position.copyFrom(at);
        mapItems.addElement(item);
        return true;
    }

    public boolean takeItem(Piece item)
    {
        return mapItems.removeElement(item);
    }

    /** Shows lines in the message box for five seconds. */
    public void showMessage(String[] lines, Point at, boolean alert)
    {
        messageLines = lines;
        messageVisible = true;
        messageShownAt = System.currentTimeMillis();
    }

    public void selectUnit(Unit unit)
    {
        currentUnit = unit;
        updatePathDisplay();
    }

    /** Scrolls the cell to the screen centre, and puts the cursor on it if asked. */
    public void centerOn(Point cell, boolean moveCursor)
    {
        Point centre = new Point();
        GameRenderer.screenToTile(new Point(GameRenderer.screenWidth / 2, GameRenderer.screenHeight / 2), centre);
        scrollX = (cell.x - centre.x) * 2;
        scrollY = (cell.y - centre.y) * 2;

        if (moveCursor)
        {
            cursorX = cell.x * 2;
            cursorY = cell.y * 2;
        }

        dirty = true;
    }

    private Unit livingUnitAt(int x, int y)
    {
        Unit unit = unitAt(new Point(x, y));
        return (unit != null && unit.hp > 0) ? unit : null;
    }

    /**
     * Breadth-first search from (x, y) over walkable tiles that no living unit holds, in the eight
     * directions, up to maxSteps (-1 for no limit). The target may be held. buildPath reads it.
     */
    public void findPath(int x, int y, int maxSteps, int targetX, int targetY)
    {
        distance = new short[width][height];
        for (int i = 0; i < width; i++)
            for (int j = 0; j < height; j++)
                distance[i][j] = -1;

        int[] queue = new int[width * height];
        int head = 0;
        int tail = 0;
        distance[x][y] = 0;
        queue[tail++] = x * height + y;

        while (head < tail)
        {
            int px = queue[head] / height;
            int py = queue[head++] % height;

            if ((px == targetX && py == targetY) || (maxSteps >= 0 && distance[px][py] >= maxSteps))
                continue;

            for (int dx = -1; dx <= 1; dx++)
            {
                for (int dy = -1; dy <= 1; dy++)
                {
                    int nx = px + dx;
                    int ny = py + dy;

                    if (nx < 0 || nx >= width || ny < 0 || ny >= height || distance[nx][ny] >= 0
                        || !isWalkable(tiles[nx][ny])
                        || ((nx != targetX || ny != targetY) && livingUnitAt(nx, ny) != null))
                        continue;

                    distance[nx][ny] = (short) (distance[px][py] + 1);
                    queue[tail++] = nx * height + ny;
                }
            }
        }
    }

    /**
     * Writes the path the last findPath found to cell into unit.targets[list], the destination
     * first and the next step last. False, with the list empty, when there is none.
     */
    public boolean buildPath(Unit unit, Point cell, int list)
    {
        Vector path = unit.targets[list];
        path.removeAllElements();

        if (distance == null || !cell.isInside(width, height) || distance[cell.x][cell.y] <= 0)
            return false;

        Point p = new Point(cell);

        while (distance[p.x][p.y] > 0)
        {
            path.addElement(new Point(p));
            int step = distance[p.x][p.y] - 1;

            search:
            for (int dx = -1; dx <= 1; dx++)
            {
                for (int dy = -1; dy <= 1; dy++)
                {
                    int nx = p.x + dx;
                    int ny = p.y + dy;

                    if (nx >= 0 && nx < width && ny >= 0 && ny < height && distance[nx][ny] == step)
                    {
                        p.set(nx, ny);
                        break search;
                    }
                }
            }
        }

        return true;
    }

    public void markTile(Point p, boolean on)
    {
        if (p.isInside(width, height))
            tiles[p.x][p.y] = (short) (on ? (tiles[p.x][p.y] | MARKED) : (tiles[p.x][p.y] & ~MARKED));
    }

    public void clearHighlights()
    {
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                tiles[x][y] = (short) (tiles[x][y] & ~MARKED);
    }

    /** Marks the current unit's planned path. */
    public void updatePathDisplay()
    {
        clearHighlights();

        if (currentUnit != null)
        {
            for (int i = 0; i < currentUnit.targets[0].size(); i++)
                markTile((Point) currentUnit.targets[0].elementAt(i), true);
        }
    }

    /** Line of sight: no wall or object on the tiles between the two. */
    public boolean canReach(int x1, int y1, int x2, int y2)
    {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int sx = (x1 < x2) ? 1 : -1;
        int sy = (y1 < y2) ? 1 : -1;
        int error = dx - dy;
        int x = x1;
        int y = y1;

        if (x == x2 && y == y2)
            return true;

        while (true)
        {
            int twice = 2 * error;
            if (twice > -dy)
            {
                error -= dy;
                x += sx;
            }
            if (twice < dx)
            {
                error += dx;
                y += sy;
            }

            if (x == x2 && y == y2)
                return true;

            if (blocksSight(tiles[x][y]))
                return false;
        }
    }

    /**
     * Walks the unit one animated step towards its probe; false once it stands there.
     */
    public boolean startUnitTurn(Unit unit)
    {
        if (unit.position.equals(unit.probe))
            return false;

        unit.moveProgress += 20;

        if (unit.moveProgress >= 100)
            finishStep(unit, false);

        return true;
    }

    /** Ends a step: the unit stands on its probe, a hero sees around it; follow keeps it in view. */
    public void finishStep(Unit unit, boolean follow)
    {
        unit.position.copyFrom(unit.probe);
        unit.moveProgress = 0;

        if (unit.kind == 0)
            reveal(unit);

        if (follow)
            centerOn(unit.position, false);
    }

    /** Whether a unit is between two tiles. */
    public boolean isAnimating()
    {
        for (int i = 0; i < units.length; i++)
        {
            if (!units[i].position.equals(units[i].probe))
                return true;
        }

        return false;
    }

    /** Whether the shots or the explosion of the last action still play. */
    public boolean hasQueuedStep()
    {
        GameState state = GameState.instance;
        return state.shotActive || state.returnShotActive || state.explosionActive;
    }

    /**
     * Plans every living enemy's turn. An enemy that sees heroes walks the path to the one it can
     * hurt most until that one is in reach of its best weapon and in sight, then fires while its
     * moves last; one that sees none walks its patrol. Each enemy is planned standing where the
     * ones before it will have ended.
     */
    public void startAiTurn()
    {
        clearHighlights();
        activeUnit = null;

        Point[] start = new Point[units.length];

        for (int i = 0; i < units.length; i++)
        {
            start[i] = new Point(units[i].position);
            units[i].plan = null;

            if (units[i].kind != 0 && units[i].hp > 0)
                plan(units[i]);
        }

        for (int i = 0; i < units.length; i++)
            units[i].position.copyFrom(start[i]);
    }

    /** Mode 1 plays the other side the same way. */
    public void startAutoTurn()
    {
        startAiTurn();
    }

    private boolean inReach(Point at, Unit target, Piece weapon)
    {
        return Point.isqrt(at.distanceSquared(target.position)) <= weapon.reach
            && canReach(at.x, at.y, target.position.x, target.position.y);
    }

    private void plan(Unit unit)
    {
        int[][] steps = new int[2][unit.maxMoves + 1];
        int count = 0;
        int moves = unit.maxMoves;
        Point at = new Point(unit.position);

        unit.moves = unit.maxMoves;
        unit.moveCommand = -1;
        unit.moveRange = 0;

        if (unit.findTargets(this))
        {
            int best = -1;
            int weapon = -1;
            int bestValue = -1;

            for (int k = 0; k < unit.nearestCount; k++)
            {
                Unit target = unit.nearestTargets[k];
                findPath(at.x, at.y, -1, target.position.x, target.position.y);
                buildPath(unit, target.position, k);

                for (int i = 0; i < unit.items.size(); i++)
                {
                    Piece item = (Piece) unit.items.elementAt(i);
                    int value = target.calcDamage(item, Point.isqrt(at.distanceSquared(target.position)), unit, night ? 1 : 0);

                    if (item.itemType == 4 && value > bestValue)
                    {
                        bestValue = value;
                        best = k;
                        weapon = i;
                    }
                }
            }

            if (best >= 0)
            {
                Unit target = unit.nearestTargets[best];
                Piece item = (Piece) unit.items.elementAt(weapon);
                Vector path = unit.targets[best];
                unit.moveRange = best;

                // Never onto the target's own tile, which comes first in the path.
                for (int j = path.size() - 1; j > 0 && moves >= 2 && !inReach(at, target, item); j--)
                {
                    at.copyFrom((Point) path.elementAt(j));
                    moves -= 2;
                    steps[0][count] = unit.moveCommand;
                    steps[1][count++] = best;
                }

                for (; moves >= item.cost && item.cost > 0 && inReach(at, target, item); moves -= item.cost)
                {
                    steps[0][count] = weapon;
                    steps[1][count++] = best;
                }
            }
        }
        else if (unit.turnOrder.kind == 1)
        {
            Point goal = unit.turnOrder.next(unit.position);
            findPath(at.x, at.y, -1, goal.x, goal.y);

            if (buildPath(unit, goal, 0))
            {
                Vector path = unit.targets[0];
                int last = (livingUnitAt(goal.x, goal.y) != null) ? 1 : 0;

                for (int j = path.size() - 1; j >= last && moves >= 2; j--)
                {
                    at.copyFrom((Point) path.elementAt(j));
                    moves -= 2;
                    steps[0][count] = unit.moveCommand;
                    steps[1][count++] = 0;
                }
            }
        }

        unit.plan = new int[2][count];
        System.arraycopy(steps[0], 0, unit.plan[0], 0, count);
        System.arraycopy(steps[1], 0, unit.plan[1], 0, count);
        unit.planStep = 0;
        unit.position.copyFrom(at);
    }

    /**
     * Picks the next enemy with steps of its plan left as activeUnit. When none has, the enemy
     * phase is over and the heroes' moves come back.
     */
    public boolean isTurnFinished()
    {
        for (int i = 0; i < units.length; i++)
        {
            Unit unit = units[i];

            if (unit.kind != 0 && unit.hp > 0 && unit.plan != null && unit.planStep < unit.plan[0].length)
            {
                activeUnit = unit;
                return false;
            }
        }

        activeUnit = null;

        for (int i = 0; i < units.length; i++)
        {
            if (units[i].kind == 0)
                units[i].moves = units[i].maxMoves;
        }

        return true;
    }
}
