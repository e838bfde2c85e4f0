package biz.cyridor.sicklehammer.model;

import Main.Logger;
import Main.MainMidlet;
import biz.cyridor.util.ArrayDataInputStream;
import biz.cyridor.util.ArrayDataOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

public final class Unit extends Piece
{
    /* Heroes and bad guys.
     */
    public Vector items;
    public int multiplier;
    public int selected; // Index of the selected item.
    public int moves;
    public int maxMoves;

    public int hp;
    public int maxHp; // Based on the pawn's level.
    public int score;

    public int age; // Raised by each level or strength gain.
    public int spellCount;
    public Vector[] targets; // Target positions, one list per direction.
    public byte[][] fogMap;
    public int facing; // Direction where main pawn is facing. Based on probe.
    public int moveDirection; // Eight-way direction, based on probe.
    public boolean knockedBack; // Indicates if the targeted enemy is being moved back, for damage effect.
    public int knockbackDistance; // Set to the negated damage.
    public int knockbackTimer; // Reset when hit.

    public boolean active;
    public boolean moved;

    public int level;
    public int maxItems; // How much the hero can carry.
    public int strength; // Dice range on attacks and defenses.
    public Point probe; // Target being faced when firing.
    public int range; // Radius for finding targets.
    public int speed;
    public int moveProgress; // Reset when firing.
    public int defense;
    public int kind;

    public int facingTimer;
    public TurnOrder turnOrder; // How the pawn will move within the map.

    private static final Random random = new Random();
    public Unit[] nearestTargets = new Unit[4]; // Closest visible targets, found by findTargets().
    public int nearestCount = 0; // Number of entries in nearestTargets.

    public int[][] plan; // The enemy phase: plan[0][step] a command, plan[1][step] an index into nearestTargets.
    public int planStep;
    public int moveCommand; // The command that means "walk".
    public int moveRange; // Which list of targets the walk follows.

    public Unit()
    {
        super(1);
        targets = new Vector[4];
        fogMap = new byte[2][10];
        knockedBack = false;
        probe = new Point();

        for (int i = 0; i < 4; i++)
            targets[i] = new Vector(1, 10);
    }

    /**
     * Lethal damage credits only the enemy's remaining hp to score. For example, a roll of 50
     * against 30 hp adds 30.
     */
    private void applyDamage(Unit enemy, int damage, GameMap m)
    {
        if (damage > 0 && enemy.kind == 0)
            MainMidlet.vibrate(300);

        if (enemy.hp <= damage)
        {
            /* Credit the remaining hit points to the score.
             */
            score += enemy.hp;
            m.dirty = true;

            // Remove enemy from map.
            enemy.hp = 0;
            enemy.discardItems(m);
            enemy.active = false;

            // A tile of kind 3 keeps its kind. Otherwise it becomes 5 for a kind 1 pawn and 6 for
            // any other.
            if (GameMap.getTerrain(m.tiles[enemy.position.x][enemy.position.y]) != 3)
            {
                m.tiles[enemy.position.x][enemy.position.y] = GameMap.withTerrain(
                    m.tiles[enemy.position.x][enemy.position.y],
                    (enemy.kind == 1) ? 5 : 6);
            }

            MainMidlet.playSound("Death.midi", 1, false);
            m.refresh(true);

            if (enemy.kind == 2)
            {
                // Reduce total minions count from map.
                m.progressCurrent--;
            }

            // Play resumes immediately when a kind 0 pawn dies; other deaths may add 1500 ms when
            // the option is set.
            if (enemy.kind == 0)
            {
                m.markTile(enemy.position, false);
                GameState.resumeTime = System.currentTimeMillis();
            }
            else if (MainMidlet.options[MainMidlet.delayOption])
            {
                // Wait 1500 ms more when the option is set.
                GameState.resumeTime = System.currentTimeMillis() + 1500;
            }

            GameState.pawnKilled = true;
        }
        else
        {
            score += damage;
            enemy.hp = enemy.hp - damage;
            enemy.knockedBack = true;
            // The negated damage drives the damage effect; the timer restarts at 0.
            enemy.knockbackDistance = -damage;
            enemy.knockbackTimer = 0;

            GameMap.fullRedraw = true;
        }
    }

    public final boolean useItemAt(Point dst, GameMap m)
    {
        int distance;
        int shotDamage;
        int actualDamage;
        // Requires a non-empty inventory and a valid selected index.
        Piece weapon = (Piece) items.elementAt(selected);

        /* Check range and enough moves before computing hit.
         */
        if ((distance = Point.isqrt(dst.distanceSquared(position))) > weapon.reach)
        {
            m.showMessage(MainMidlet.texts(MainMidlet.outOfRangeText), position, true);
            return false;
        }

        // Range and move checks return false before anything is spent.
        if (moves < weapon.cost)
        {
            m.showMessage(MainMidlet.texts(MainMidlet.noMovesText), position, true);
            return false;
        }

        // remove AP for the attack
        moves -= weapon.cost;

        /* Compute dice roll before checking type.
         */
        shotDamage = weapon.damageAt(distance);

        if (weapon.usage != 0)
        {
            // Direct hit on the pawn at the target tile.

            Unit enemy = m.unitAt(dst);

            if (enemy == null)
                return false;

            // Capping at shotDamage keeps shotDamage - minDamage from going negative.
            int minDamage = Math.min(weapon.damageAgainst(
                strength,
                enemy.strength,
                (m.night) ? 1 : 0), shotDamage);

            if (weapon.reach > 1)
            {
                MainMidlet.playSound("Fire.midi", 1, false);
                GameState.instance.animateShot(enemy, 1);
                GameState.instance.animateShot(this, 0);

                try
                {
                    // Blocks this thread for 100 ms; an interrupt is ignored.
                    Thread.sleep(100);
                }
                catch (Exception ex)
                {
                }
            }

            actualDamage = MainMidlet.randomRange(minDamage, shotDamage - minDamage);
            applyDamage(enemy, actualDamage, m);
        }
        else
        {
            // Area damage around the target tile.

            GameState.instance.explodeAt(dst);
            for (int i = 0; i < m.units.length; i++)
            {
                Unit enemy = m.units[i];

                // A squared distance of 4 or less covers two tiles straight or one diagonal, but
                // not (2,1), which gives 5.
                if (dst.distanceSquared(enemy.position) <= 4 && enemy.hp > 0)
                {
                    int minDamage = Math.min(weapon.damageAgainst(
                        strength,
                        enemy.strength,
                        (m.night) ? 1 : 0), shotDamage);

                    actualDamage = MainMidlet.randomRange(minDamage, shotDamage - minDamage);
                    applyDamage(enemy, actualDamage, m);
                }
            }

            Enumeration e = m.mapItems.elements();
            Piece i;

            // This checks if any explosive was near the grenade launched, and ignites it.
            while (e.hasMoreElements())
            {
                i = (Piece) e.nextElement();
                if (i == null)
                    continue;

                /* Primed explosives within the blast radius are set off.
                 */
                if (i.itemType == 3 && i.primed
                    && i.position.distanceSquared(dst) <= 4)
                {
                    i.fuseCount++;
                    if (i.fuseCount < 62)
                    {
                        i.detonated = false;
                    }

                    i.primed = false;
                }
            }

            MainMidlet.playSound("Granade.midi", 1, false);
            MainMidlet.vibrate(1000);

            /* The thrown grenade leaves the inventory.
             */
            if (items.size() > selected)
            {
                // After removal, selected points at the last item, or becomes -1 when the
                // inventory is empty.
                items.removeElementAt(selected);
            }

            selected = items.size() - 1;
        }

        return true;
    }

    /**
     * Field order must mirror write(). initialize() then rebuilds the derived stats, with full hp
     * and moves.
     */
    public final void read(ArrayDataInputStream s) throws IOException
    {
        super.read(s);

        level = s.readByte();
        strength = s.readByte();
        range = s.readByte();
        active = s.readBoolean();
        kind = s.readByte();
        multiplier = s.readByte();
        items = Piece.readItems(s);

        turnOrder = new TurnOrder();
        turnOrder.read(s);

        initialize();
    }

    public final void write(ArrayDataOutputStream s) throws IOException
    {
        super.write(s);

        s.writeByte(level);
        s.writeByte(strength);
        s.writeByte(range);
        s.writeBoolean(active);
        s.writeByte(kind);
        s.writeByte(multiplier);

        Piece.writeItems(s, items);
        turnOrder.write(s);
    }

    private boolean discardItems(GameMap m)
    {
        // drop everything belonging to pawn on death
        Enumeration e = items.elements();
        while (e.hasMoreElements())
        {
            m.dropItem((Piece) e.nextElement(), position);
        }

        // Items go to the map at this pawn's tile before the list is cleared.
        items.removeAllElements();
        selected = 0;

        return true;
    }

    public final boolean dropItem(GameMap m)
    {
        Piece item = (Piece) items.elementAt(selected);

        if (!m.dropItem(item, position))
            return false;

        items.removeElementAt(selected);

        if (item.itemType == 4)
            spellCount--;

        // Keep selected in range after removing the last item, without going below 0.
        if (selected >= items.size() && selected > 0)
            selected--;

        return true;
    }

    /**
     * The source must fit within 2 x 10.
     */
    public final void setFogMap(byte[][] sightrange)
    {
        for (int i = 0; i < sightrange.length; i++)
            for (int j = 0; j < sightrange[i].length; j++)
                fogMap[i][j] = sightrange[i][j];
    }

    public final int computeRank()
    {
        // Example: score 1150 gives rank 1 and 1149 gives 0.
        return (score + 350) / 1500;
    }

    /**
     * Example: playerDamage 40 and enemyDamage 20 give dice 30. With hp at least 40, percent is
     * 100, so the result is multiplier * (30 + 1000).
     */
    public final int calcDamage(Piece piece, int range, Unit enemy, int extra)
    {
        int playerDamage = piece.damageAt(range);
        int enemyDamage;
        int dice;
        int percent;

        enemyDamage = Math.min(playerDamage, piece.damageAgainst(enemy.strength, this.strength, extra));
        dice = ((playerDamage + enemyDamage) >> 1);
        percent = percentOfRange(enemyDamage, playerDamage);

        return multiplier * (dice + percent * percent * percent / 1000);
    }

    private int percentOfRange(int min, int range)
    {
        // Returns 100 at or above range and 0 at or below min. In between, it rises with hp, and
        // range - min is positive, so there is no division by zero.
        if (hp >= range)
        {
            return 100;
        }

        if (hp <= min)
        {
            return 0;
        }

        return (100 * (hp - min)) / (range - min);
    }

    private void initialize()
    {
        moved = false;

        selected = 0;

        recalcStats();
        resetForTurn();
        moves = maxMoves;

        spellCount = 0;
        // Counts every itemType 4 item, as addItem and dropItem do.
        for (int i = 0; i < items.size(); i++)
        {
            if (((Piece) items.elementAt(i)).itemType == 4)
                ++spellCount;
        }

        try
        {
            // Math.abs leaves Integer.MIN_VALUE negative, but that value is a multiple of 4, so
            // dir is always 0..3.
            int dir = Math.abs(random.nextInt()) % 4;

            switch (dir)
            {
                case 0:
                    facing = 3;
                    moveDirection = 2;
                    break;
                case 1:
                    facing = 0;
                    moveDirection = 1;
                    break;
                case 2:
                    facing = 2;
                    moveDirection = 0;
                    break;
                case 3:
                    facing = 1;
                    moveDirection = 3;
                    break;
            }
        }
        catch (Exception e)
        {
            Logger.log(e);
        }

        // The probe starts on the pawn's own tile.
        probe.copyFrom(position);
    }

    public final boolean isAlive()
    {
        return (hp > 0);
    }

    public final int findTargetIndex(Point point)
    {
        int cnt = 0;
        // Searches only the direction-0 list.
        Enumeration e = targets[0].elements();
        while (e.hasMoreElements())
        {
            if (point.equals(e.nextElement()))
            {
                return cnt;
            }
            cnt++;
        }

        return -1;
    }

    public final boolean canUseSelected(Point point)
    {
        Piece item = (Piece) items.elementAt(selected);

        if (item.itemType != 4)
            return false;

        if (Point.isqrt(point.distanceSquared(position)) > item.reach)
        {
            return false;
        }

        if (moves < item.cost)
        {
            return false;
        }

        return true;
    }

    public final boolean stepAlongPath(int dir, boolean doShoot, boolean wasLastMove)
    {
        // Delete the last target marker before firing

        if (wasLastMove && doShoot && moves >= 2
            && targets[dir].size() > 0)
        {
            // On the last move with a shot, the newest marker is dropped first, so the shot takes
            // the one before it.
            Point temp = (Point) targets[dir].elementAt(targets[dir].size() - 1);
            GameState.instance.map.markTile(temp, false);
            targets[dir].removeElementAt(targets[dir].size() - 1);
        }

        if (moves >= 2 && targets[dir].size() > 0)
        {
            // Firing costs 2 moves, and the probe becomes the newest remaining target.
            moves -= 2;
            moveProgress = 0;

            GameMap.fullRedraw = true;

            probe.copyFrom((Point) targets[dir].lastElement());

            try
            {
                // Throws when the probe is this tile (directionTo) or more than one tile away
                // (tableDirection). The earlier facing, moveDirection or turnDelay then stay as
                // they were.
                facing = position.directionTo(probe);
                moveDirection = position.tableDirection(probe);

                // Pause before firing; directions 4 and 5 pause shorter.
                if (moveDirection != 5
                    && moveDirection != 4)
                {
                    GameMap.turnDelay = 25;
                }
                else
                {
                    GameMap.turnDelay = 15;
                }
            }
            catch (Exception e)
            {
                // Not important
            }

            if (!wasLastMove && doShoot)
            {
                // The used target is consumed only when this is not the last move.
                targets[dir].removeElementAt(targets[dir].size() - 1);
            }

            return true;
        }

        return false;
    }

    public final void readStats(ArrayDataInputStream s) throws IOException
    {
        // Order must match writeStats(). turnOrder must already exist, so read() has to run first.
        maxMoves = s.readShort();
        maxHp = s.readShort();
        score = s.readInt();
        age = s.readByte();
        spellCount = s.readByte();

        moves = s.readShort();
        hp = s.readShort();
        facing = s.readByte();
        moveDirection = s.readByte();
        selected = s.readByte();
        maxItems = s.readByte();

        turnOrder.cursor = s.readUnsignedByte();
    }

    public final void writeStats(ArrayDataOutputStream s) throws IOException
    {
        s.writeShort(maxMoves);
        s.writeShort(maxHp);
        s.writeInt(score);
        s.writeByte(age);
        s.writeByte(spellCount);
        s.writeShort(moves);
        s.writeShort(hp);
        s.writeByte(facing);
        s.writeByte(moveDirection);
        s.writeByte(selected);
        s.writeByte(maxItems);
        s.writeByte(turnOrder.cursor);
    }

    /**
     * Turn the pawn towards a point.
     *
     * @param p point afar.
     */
    public final void faceTo(Point p)
    {
        /* Face along the axis with the larger distance.
         */
        int dx = (position.x - p.x);
        // On equal distances the horizontal axis wins. The codes match directionTo().
        int dy = (position.y - p.y);

        // Only get absolute positive values
        if (((dx >= 0) ? dx : (-1 * dx))
            < ((dy >= 0) ? dy : (-1 * dy)))
        {
            if (dy >= 0)
            {
                facing = 1;
                moveDirection = 3;
            }
            else
            {
                facing = 3;
                moveDirection = 2;
            }
        }
        else
        {
            if (dx >= 0)
            {
                facing = 0;
                moveDirection = 1;
            }
            else
            {
                facing = 2;
                moveDirection = 0;
            }
        }
    }

    public final boolean addItem(GameMap m, Piece item)
    {
        // Capacity is checked before takeItem, so with a full inventory the item stays on the map.
        if (maxItems <= items.size())
        {
            m.showMessage(MainMidlet.texts(MainMidlet.inventoryFullText), null, false);
            return false;
        }

        if (!m.takeItem(item))
            return false;

        items.addElement(item);

        if (item.itemType == 4)
            spellCount++;

        return true;
    }

    /**
     * Reset movement points and automatically heal up.
     */
    public final void resetForTurn()
    {
        moves = maxMoves;
        hp = maxHp;
    }

    public final boolean findTargets(GameMap m)
    {
        nearestCount = 0;

        /* Update distance of visible targets.
         */
        for (int i = 0; i < m.units.length; i++)
        {
            Unit enemy = m.units[i];

            if (enemy.multiplier <= 0
                || enemy.hp <= 0
                || enemy.position.distanceSquared(position) > range * range
            )
            {
                continue;
            }

            /* On difficulty 0 the target must be in line of sight.
             */
            if (GameState.difficulty == 0
                && !m.canReach(position.x, position.y, enemy.position.x, enemy.position.y))
            {
                continue;
            }

            /* Find the best way to put into the array.
             */
            if (nearestCount >= 3)
            {
                nearestTargets[3] = enemy;
                for (int j = 0; j < 3; j++)
                {
                    if (nearestTargets[j].position.distanceSquared(position) > nearestTargets[j + 1].position.distanceSquared(position))
                    {
                        // sort array by distance
                        Unit temp = nearestTargets[j];
                        nearestTargets[j] = nearestTargets[j + 1];
                        nearestTargets[j + 1] = temp;
                    }
                }
            }
            else
            {
                nearestTargets[nearestCount++] = enemy;
            }
        }

        if (nearestCount > 0)
        {
            return true;
        }

        return false;
    }

    public final void recalcStats()
    {
        maxItems = level;

        // Non-hero pawns outside combat mode 1 scale with the difficulty level.
        int movesPerStrength =
            // Number of moves per character strength point.
            (GameState.difficulty == 0)
            ? 2
            : (GameState.difficulty == 1)
            ? 3
            : 4;

        int hpPerLevel =
            // Hit points per character level.
            (GameState.difficulty == 0)
            ? 70
            : (GameState.difficulty == 1)
            ? 90
            : 120;

        // Example: difficulty 2 with strength 5 and level 3 gives 20 moves and 360 hp. The 2 / 100
        // path gives 10 and 300.
        maxMoves = ((kind != 0 && GameState.mode != 1)
            ? strength * movesPerStrength
            : strength * 2);

        maxHp = ((kind != 0 && GameState.mode != 1)
            ? level * hpPerLevel
            : level * 100);
    }

    public final void grow()
    {
        strength++;
        age++;

        // Scales current moves by new/old maxMoves, so old maxMoves must be nonzero. Example:
        // going from 10 to 12 max turns 6 moves into 7.
        int oldMaxMoves = maxMoves;
        recalcStats();
        moves = (moves * maxMoves) / oldMaxMoves;
    }

    public final void levelUp()
    {
        level++;
        age++;

        recalcStats();

        hp = maxHp;
    }

    public final void heal(int value)
    {
        // Healing is scaled 100%, 175% or 300% by difficulty and capped at maxHp. Example: 20 on
        // difficulty 1 heals 35.
        hp += ((value * (
            (GameState.difficulty == 0)
            ? 100
            : (GameState.difficulty == 1)
            ? 175
            : 300)) / 100);

        hp = (hp > maxHp) ? maxHp : hp;

        if (items.size() > 0)
        {
            /* The used item leaves the inventory.
             */
            items.removeElementAt(selected);
            // The selection steps back one, but never below 0.
            selected -= (selected != 0) ? 1 : 0;
        }
    }
}
