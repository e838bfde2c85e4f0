/*
 * Turns game state into a title and text lines and draws them. refresh picks the page from
 * state.state and fills title, lines and marked, which paint and the scroll methods then read. top
 * is the only value kept across refreshes, so init resets it before refreshing. paint draws the
 * title, then the selected unit's face on the unit page, then the lines from top down, the soft
 * keys, and any message box shown within the last five seconds.
 */
package biz.cyridor.sicklehammer;

import Main.MainMidlet;

import biz.cyridor.sicklehammer.model.GameMap;
import biz.cyridor.sicklehammer.model.GameState;
import biz.cyridor.sicklehammer.model.Piece;
import biz.cyridor.sicklehammer.model.Unit;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen lists of states 3 to 5: the unit list with the selected unit's stats and
 * upgrade points, the current unit's inventory, and the items on its tile. refresh rebuilds the
 * lines after a change; the arrows scroll them.
 */
public final class MenuScreen
{
    private final GameRenderer renderer;
    private final GameState state;
    private final int lineHeight;
    private String title = "";
    private String[] lines = new String[0];
    private int marked = -1; // The selected line, -1 for none.
    private int top; // The first line shown.

    public MenuScreen(GameRenderer renderer)
    {
        this.renderer = renderer;
        this.state = renderer.state;
        // Row pitch of the list: the small monospace font's height plus a two-pixel gap, the same
        // font paint uses for the lines.
        lineHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 2;
    }

    public void init()
    {
        top = 0;
        refresh();
    }

    private static String describe(Piece item)
    {
        // Item type 4 is a weapon, shown with its use, damage, reach and cost. Any other item
        // shows as a medicine with its amount when usage is 1, otherwise as the plain document
        // text.
        if (item.itemType == 4)
        {
            return MainMidlet.text(item.usage == 0 ? "投掷" : "武器") + " " + MainMidlet.text("伤害") + item.damage
                + " " + MainMidlet.text("射程") + item.reach + " " + MainMidlet.text("耗") + item.cost;
        }

        return (item.usage == 1) ? MainMidlet.text("药品") + " +" + item.amount : MainMidlet.text("文件");
    }

    private void list(Vector items, int selected)
    {
        lines = new String[Math.max(items.size(), 1)];
        // Set before the loop so an empty vector still leaves a single 'none' line; a non-empty
        // one overwrites it with its first item.
        lines[0] = MainMidlet.text("无");
        for (int i = 0; i < items.size(); i++)
            lines[i] = describe((Piece) items.elementAt(i));
        // With no items nothing is highlighted, whatever index was selected.
        marked = items.size() > 0 ? selected : -1;
    }

    public void refresh()
    {
        if (state.state == 3)
        {
            Unit unit = state.selectedUnit;
            title = MainMidlet.text("角色") + " " + (unit.id + 1);
            // The last line shows computeRank() minus age as the points still to spend.
            lines = new String[] {
                MainMidlet.text("等级") + " " + unit.level,
                MainMidlet.text("力量") + " " + unit.strength,
                MainMidlet.text("生命") + " " + unit.hp + "/" + unit.maxHp,
                MainMidlet.text("行动") + " " + unit.moves + "/" + unit.maxMoves,
                MainMidlet.text("经验") + " " + unit.score,
                MainMidlet.text("升级点") + " " + (unit.computeRank() - unit.age) };
            marked = -1;
        }
        else if (state.state == 4)
        {
            title = MainMidlet.text("背包");
            list(state.map.currentUnit.items, state.map.currentUnit.selected);
        }
        else
        {
            title = MainMidlet.text("地面道具");
            list(state.groundItems, state.selectedItemIndex);
        }

        // Keeps top on an existing line after the list shrinks: top 5 with two lines becomes 1.
        // Every page has at least one line, so the result is never negative.
        top = Math.max(0, Math.min(top, lines.length - 1));
    }

    public void scrollUp()
    {
        if (top > 0)
            top--;
    }

    public void scrollDown()
    {
        if (top < lines.length - 1)
            top++;
    }

    public void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, renderer.canvas.getWidth(), renderer.canvas.getHeight());
        if (renderer.background != null)
            g.drawImage(renderer.background, 0, 0, 20);

        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        // Anchor 17 is TOP|HCENTER; the 20 used for the background and lines is TOP|LEFT.
        g.setColor(13421772);
        g.drawString(title, GameRenderer.screenWidth >> 1, 5, 17);
        int y = 5 + g.getFont().getHeight() + 6;

        if (state.state == 3)
        {
            renderer.faces.drawFrame(g, state.selectedUnit.id, GameRenderer.screenWidth >> 1, y, 17);
            y += renderer.faces.frameHeight + 4;
        }

        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        for (int i = top; i < lines.length; i++, y += lineHeight)
        {
            g.setColor(i == marked ? 16776960 : 16777215);
            g.drawString(lines[i], 10, y, 20);
        }

        renderer.drawSoftKeys(g, false, 2, 0, 2);

        // The box stays for 5000 ms after showMessage stamped messageShownAt.
        if (GameMap.messageVisible && GameMap.messageShownAt + 5000L > System.currentTimeMillis())
            GameRenderer.drawMessageBox(g);
    }
}
