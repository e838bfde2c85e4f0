/*
 * Holds the game's screen state, the data the menu pages draw, the selection, the shot,
 * return-shot and explosion timers, and the save slots. openPage fills the rows, title, soft keys
 * and visible window, and moveUp and moveDown scroll that window. setState switches the in-game
 * states and their soft keys. update runs once per frame, advancing the animation timers and
 * walking the path of map.pathUnit one step per frame. The constructor publishes the object as the
 * static instance, through which Unit starts shot and explosion animations and reaches the map.
 * read and write persist only difficulty, mode and the selected unit index.
 */
package biz.cyridor.sicklehammer.model;

import Main.Logger;
import Main.MainMidlet;
import biz.cyridor.sicklehammer.GameCanvas;
import biz.cyridor.sicklehammer.GameRenderer;
import biz.cyridor.util.ArrayDataInputStream;
import biz.cyridor.util.ArrayDataOutputStream;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The game state: the screen state and menu pages, the map, the selection, the shot and
 * explosion animations and the save slots. States: 0 menu pages, 1 map, 2 map with a weapon
 * chosen, 3 unit list, 4 inventory, 5 items on the ground, 6 enemy phase, 8 game over.
 */
public final class GameState
{
    /**
     * The constructor sets this, and Unit calls animateShot, explodeAt and map through it, so a
     * GameState must exist before any unit fires or walks.
     */
    public static GameState instance;
    public static final Object lock = new Object(); // Guards paint and logic.

    public static int mode; // 0 is the campaign.
    public static int difficulty;
    public static long resumeTime;
    public static boolean pawnKilled;
    public static int cursorFrame;
    public static boolean[] tutorialShown = new boolean[9]; // Hints 1 to 8.

    public static int[] slotIds;
    public static String[] slotNames;
    public static int[] slotTurns;
    public static boolean[] slotEmpty;

    public GameMap map;
    public int state;
    public int page;
    public int outcome; // 1 won, 2 lost.
    public boolean finished;
    public boolean inGame;
    public boolean playerFirst;
    public int previousState;
    public int tutorialReturnState;
    private int tutorial;

    public Unit selectedUnit;
    public int selectedUnitIndex;
    public Piece selectedItem;
    public int selectedItemIndex;
    public Vector groundItems = new Vector();

    // What drawMenu reads.
    public String title = "";
    public int titleY = 5;
    public int titleSpacing;
    public int lineHeight;
    public int listHeight;
    public String[] menuItems = new String[0];
    public int itemCount;
    public int selectedIndex;
    public int firstVisible;
    public int lastVisible;
    public boolean highlightSelection;
    public boolean waiting;
    public int parentPage = 13;
    public int confirmPage;
    public int cancelPage;
    public String leftSoftKey = "";
    public String centerSoftKey = "";
    public String rightSoftKey = "";

    // Read only by pages that nothing opens.
    public String[] names;
    public int[] values;
    public int[] limits;
    public String[] labels;
    public int[] widths;
    public int[] heights;
    public boolean awaitingResult;

    public boolean shotActive;
    public Point shotTile = new Point();
    public int shotTimer;
    public Point shotOffset = new Point(0, 0);
    public boolean returnShotActive;
    public Point returnShotTile = new Point();
    public int returnShotTimer;
    public Point returnShotOffset = new Point(0, 0);
    public boolean explosionActive;
    public Point explosionTile = new Point();
    public int explosionTimer;

    public GameState(GameCanvas canvas)
    {
        map = new GameMap();
        instance = this;
        // Both heights include padding; openPage divides the list height by lineHeight to find how
        // many rows fit.
        titleSpacing = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight() + 4;
        lineHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 2;
    }

    public static void initSlots()
    {
        // openPage pages 11 and 12 read slotNames through slotIds, so initSlots must run before
        // either page opens or slotIds is still null.
        slotIds = new int[] { 0, 1, 2 };
        slotNames = new String[3];
        slotTurns = new int[3];
        slotEmpty = new boolean[3];

        for (int i = 0; i < slotNames.length; i++)
        {
            slotNames[i] = MainMidlet.text("空");
            slotEmpty[i] = true;
        }
    }

    /** Switches the state and sets the soft key labels drawn with it. */
    public void setState(int s)
    {
        state = s;
        String[] keys;

        // States 1, 2 and 6 also mark the map dirty; any state without a case, such as 0 or 8,
        // gets three blank keys.
        switch (s)
        {
            case 1:
            case 2:
                keys = new String[] { "菜单", "", "下一个" };
                map.dirty = true;
                break;
            case 3:
                keys = new String[] { "确定", "", "返回" };
                break;
            case 4:
                keys = new String[] { "丢弃", "使用", "角色" };
                break;
            case 5:
                keys = new String[] { "捡起", "捡起", "角色" };
                break;
            case 6:
                keys = new String[] { "", "", "跳过" };
                map.dirty = true;
                break;
            default:
                keys = new String[] { "", "", "" };
                break;
        }

        leftSoftKey = MainMidlet.text(keys[0]);
        centerSoftKey = MainMidlet.text(keys[1]);
        rightSoftKey = MainMidlet.text(keys[2]);
    }

    private static String[] lines(String key)
    {
        String text = MainMidlet.text(key);
        Vector lines = new Vector();

        // The loop runs while start is at most the length, so a trailing '|' adds a final empty
        // row and an empty text gives one empty row. Example: "a|" gives "a" at start 0, then ""
        // at start 2, and stops at start 3.
        for (int start = 0; start <= text.length(); )
        {
            int end = text.indexOf('|', start);
            if (end < 0)
                end = text.length();
            lines.addElement(text.substring(start, end));
            start = end + 1;
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static String[] texts(String first, String second, String third)
    {
        return MainMidlet.texts(new String[] { first, second, third });
    }

    /**
     * Enters state 0 with the page's rows. A title given replaces the page's own. Page 15 shows
     * the event map.eventId, page 17 the tutorial hint being shown.
     */
    public void openPage(int page, String title)
    {
        String own = "";
        String left = "返回";
        String right = "选择";
        highlightSelection = true;

        // Page 9 and any page without a case keep the menuItems already set, which is how
        // openDialog passes its lines in.
        switch (page)
        {
            case -1:
                menuItems = MainMidlet.texts(new String[] { "开始游戏", "读取存档", "保存进度", "游戏选项", "游戏帮助", "退出游戏" });
                // The main menu shows the back key only while a game is in progress.
                left = inGame ? left : "";
                break;
            case 1:
                own = "说明";
                menuItems = lines("instructions");
                break;
            case 2:
                own = "游戏选项";
                menuItems = texts("音乐", "教学提示", "击杀停顿");
                break;
            case 3:
                own = "关于";
                menuItems = lines("about");
                break;
            case 9:
                left = "否";
                right = "是";
                break;
            case 11:
            case 12:
                own = (page == 11) ? "保存进度" : "读取存档";
                menuItems = new String[slotIds.length];
                for (int i = 0; i < slotIds.length; i++)
                    menuItems[i] = slotNames[slotIds[i]];
                break;
            case 13:
                own = "游戏帮助";
                menuItems = texts("关于", "说明", "简报");
                break;
            case 14:
                own = "简报";
                menuItems = lines("briefing");
                break;
            case 15:
                menuItems = lines("event" + map.eventId);
                map.nextEventId = -1;
                left = "继续";
                right = "继续";
                break;
            case 17:
                own = "提示";
                menuItems = lines("tutorial" + tutorial);
                left = "关闭提示";
                right = "确定";
                break;
            case 18:
                own = "难度";
                menuItems = texts("简单", "普通", "困难");
                break;
        }

        // These are text pages, so no row is highlighted and moveUp and moveDown scroll the window
        // instead.
        if (page == 1 || page == 3 || page == 14 || page == 15 || page == 17)
            highlightSelection = false;

        state = 0;
        this.page = page;
        this.title = MainMidlet.text((title != null) ? title : own);
        leftSoftKey = MainMidlet.text(left);
        centerSoftKey = "";
        rightSoftKey = MainMidlet.text(right);

        itemCount = menuItems.length;
        selectedIndex = 0;
        firstVisible = 0;
        // lastVisible is an exclusive end index capped at itemCount. Example: screen height 320,
        // titleY 5 and titleSpacing 20 leave 255; with lineHeight 15 that is 17 rows, so 6 items
        // give lastVisible 6.
        listHeight = GameRenderer.screenHeight - titleY - 3 * titleSpacing;
        lastVisible = Math.min(itemCount, listHeight / lineHeight);
    }

    /** Page 9: lines asked; confirm opens confirmPage (10 exits), back opens cancelPage. */
    public void openDialog(int confirmPage, int cancelPage, String[] lines)
    {
        this.confirmPage = confirmPage;
        this.cancelPage = cancelPage;
        menuItems = lines;
        openPage(9, null);
    }

    public void showMenu(boolean inGame)
    {
        // The state is saved before openPage overwrites it with 0.
        previousState = state;
        this.inGame = inGame;

        if (MainMidlet.player == null)
            MainMidlet.playMusic("Menu.midi");

        openPage(-1, null);
    }

    public void showTutorial(byte n)
    {
        // tutorialShown has 9 entries, so n must be 0 to 8.
        tutorialShown[n] = true;
        tutorialReturnState = state;
        tutorial = n;
        openPage(17, null);
    }

    /** Text pages scroll at once; lists move the selection and scroll to keep it in view. */
    public void moveUp()
    {
        // On a text page the selection jumps to the top row first, so each press moves the window
        // up by one until firstVisible is 0.
        if (!highlightSelection)
            selectedIndex = firstVisible;

        if (selectedIndex > 0)
            selectedIndex--;

        if (selectedIndex < firstVisible)
        {
            firstVisible--;
            lastVisible--;
        }
    }

    public void moveDown()
    {
        // On a text page the selection jumps to the bottom row first. When all rows fit,
        // lastVisible equals itemCount and nothing moves; with 20 items and lastVisible 17, index
        // 16 becomes 17 and the window shifts to rows 1 to 17.
        if (!highlightSelection)
            selectedIndex = lastVisible - 1;

        if (selectedIndex < itemCount - 1)
            selectedIndex++;

        if (selectedIndex >= lastVisible)
        {
            firstVisible++;
            lastVisible++;
        }
    }

    public void animateShot(Unit unit, int atTarget)
    {
        // Unit passes 1 with the enemy to start the shot on the target's tile, and 0 with itself
        // for the return shot on its own tile.
        if (atTarget == 1)
        {
            shotActive = true;
            shotTile.copyFrom(unit.position);
            shotTimer = 0;
        }
        else
        {
            returnShotActive = true;
            returnShotTile.copyFrom(unit.position);
            returnShotTimer = 0;
        }
    }

    public void explodeAt(Point p)
    {
        explosionActive = true;
        explosionTile.copyFrom(p);
        explosionTimer = 0;
    }

    /** Every frame: cursor, animations, damage numbers, the walk of a player's path, kill pauses. */
    public void update()
    {
        // Cycles through 0, 1 and 2.
        cursorFrame = (cursorFrame + 1) % 3;

        // A timer advances only while its flag is set. Shots step by 25, so the flag clears on the
        // eighth update, when the timer reaches 200. The explosion clears on the ninth, at 99.
        shotActive = shotActive && (shotTimer += 25) < 200;
        returnShotActive = returnShotActive && (returnShotTimer += 25) < 200;
        explosionActive = explosionActive && (explosionTimer += 11) < 99;

        for (int i = 0; i < map.units.length; i++)
        {
            Unit unit = map.units[i];
            unit.knockedBack = unit.knockedBack && (unit.knockbackTimer += 10) < 100;
        }

        Unit walker = map.pathUnit;

        if (walker != null)
        {
            // A confirmed path pins moveProgress at 100 on every frame.
            if (map.pathConfirmed)
                walker.moveProgress = 100;

            // The walk advances only on frames where map.startUnitTurn returns false.
            if (!map.startUnitTurn(walker))
            {
                Vector path = walker.targets[0];
                // When the walker already stands on the last point of its direction-0 list, that
                // point is dropped before the display is updated.
                if (path.size() > 0 && walker.position.equals(path.lastElement()))
                    path.removeElementAt(path.size() - 1);

                map.updatePathDisplay();

                // With doShoot false, stepAlongPath spends 2 moves and aims the probe at the
                // newest remaining point without removing it. It returns false once fewer than 2
                // moves or no points remain, which ends the walk.
                if (!walker.stepAlongPath(0, false, true))
                {
                    map.pathUnit = null;
                    map.pathConfirmed = false;
                }
            }
        }

        // A kill pauses play until resumeTime, by the canvas's hint timer.
        if (pawnKilled)
        {
            // Clearing the flag here means one kill starts the hint only once.
            pawnKilled = false;
            GameCanvas.showHint = true;
            GameCanvas.hintStartTime = resumeTime - 3000;
        }
    }

    /** The game-state half of a save; the map comes first. */
    public void read(ArrayDataInputStream s)
    {
        try
        {
            // Three bytes in the order write uses. selectedUnit comes from map.currentUnit rather
            // than from the index. If a read fails, the error is logged and the remaining fields
            // keep their old values.
            difficulty = s.readByte();
            mode = s.readByte();
            selectedUnitIndex = s.readByte();
            selectedUnit = map.currentUnit;
        }
        catch (Exception e)
        {
            Logger.log(e);
        }
    }

    public void write(ArrayDataOutputStream s)
    {
        try
        {
            // Each value is written as one byte, so only -128 to 127 survives a save and load.
            s.writeByte(difficulty);
            s.writeByte(mode);
            s.writeByte(selectedUnitIndex);
        }
        catch (Exception e)
        {
            Logger.log(e);
        }
    }
}
