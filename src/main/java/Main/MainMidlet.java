package Main;

import billing.BillingService;

import biz.cyridor.sicklehammer.GameCanvas;
import biz.cyridor.sicklehammer.model.GameState;
import biz.cyridor.sicklehammer.model.Unit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet the host starts. It holds the settings and texts, sound, options and save slots
 * (both in RMS record stores), and the purchases.
 */
public class MainMidlet extends MIDlet
{
    public static Display display;
    public static Player player; // The music.
    private static Player sound;
    public static int debugValue;

    // One option per row of the options page, in this order.
    public static final int musicOption = 0;
    public static final int tutorialOption = 1;
    public static final int delayOption = 2;
    public static boolean[] options = { true, true, false };

    public static final String[] exitConfirmText = { "确定退出游戏?" };
    public static final String[] unitListText = { "3 -提升力量", "1 -提升等级" };
    public static final String[] outOfRangeText = { "超出射程" };
    public static final String[] noMovesText = { "行动点不足" };
    public static final String[] inventoryFullText = { "背包已满" };
    public static final String[] dayText = { "天亮了" };
    public static final String[] nightText = { "夜幕降临" };

    private static final Random random = new Random();
    private static Hashtable table;

    public boolean purchased;
    private GameCanvas canvas;

    protected void startApp()
    {
        if (canvas == null)
            canvas = new GameCanvas(this);
        else
            display.setCurrent(canvas);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        stopMusic();
    }

    /**
     * A setting or a translated string; the key itself when the table does not give one. The
     * table is /texts.txt, one "key=value" a line, with "|" between the lines of a long text.
     */
    public static String text(String key)
    {
        if (table == null)
        {
            table = new Hashtable();

            try
            {
                InputStream in = MainMidlet.class.getResourceAsStream("/texts.txt");
                InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                StringBuffer line = new StringBuffer();

                for (int c = reader.read(); c != -1; c = reader.read())
                {
                    if (c != '\n')
                    {
                        line.append((char) c);
                        continue;
                    }

                    String entry = line.toString();
                    int split = entry.indexOf('=');
                    if (split > 0)
                        table.put(entry.substring(0, split), entry.substring(split + 1));
                    line.setLength(0);
                }

                reader.close();
            }
            catch (Exception e)
            {
                Logger.log(e);
            }
        }

        String value = (String) table.get(key);
        return (value == null) ? key : value;
    }

    public static String[] texts(String[] keys)
    {
        String[] lines = new String[keys.length];

        for (int i = 0; i < keys.length; i++)
            lines[i] = text(keys[i]);

        return lines;
    }

    public static Image loadImage(String name)
    {
        try
        {
            return Image.createImage("/" + name);
        }
        catch (Exception e)
        {
            Logger.log(e);
            return null;
        }
    }

    private static Player createPlayer(String name) throws Exception
    {
        return Manager.createPlayer(MainMidlet.class.getResourceAsStream("/" + name), "audio/midi");
    }

    /** Loops a MIDI resource while the music option is on. */
    public static void playMusic(String name)
    {
        if (!options[musicOption])
            return;

        stopMusic();

        try
        {
            player = createPlayer(name);
            player.setLoopCount(-1);
            player.start();
        }
        catch (Exception e)
        {
        }
    }

    public static void stopMusic()
    {
        try
        {
            player.close();
        }
        catch (Exception e)
        {
        }

        player = null;
    }

    /**
     * Plays a short sound while the music option is on, in place of the last one; menu sounds and
     * game sounds play alike.
     */
    public static void playSound(String name, int loops, boolean inMenu)
    {
        if (!options[musicOption])
            return;

        try
        {
            if (sound != null)
                sound.close();

            sound = createPlayer(name);
            sound.setLoopCount(loops);
            sound.start();
        }
        catch (Exception e)
        {
        }
    }

    public static void vibrate(int duration)
    {
        display.vibrate(duration);
    }

    /** A value from min to min + range, both included. */
    public static int randomRange(int min, int range)
    {
        return min + (random.nextInt() & 0x7fffffff) % (range + 1);
    }

    private static byte[] readRecord(String store, int id)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(store, false);

            try
            {
                return rs.getRecord(id);
            }
            finally
            {
                rs.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** Writes record id, adding empty records before it where the store has fewer. */
    private static void writeRecord(String store, int id, byte[] data)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(store, true);

            while (rs.getNextRecordID() <= id)
                rs.addRecord(new byte[0], 0, 0);

            rs.setRecord(id, data, 0, data.length);
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            Logger.log(e);
        }
    }

    /** The options and the tutorial hints already shown. */
    public static void loadOptions()
    {
        byte[] data = readRecord("options", 1);

        for (int i = 0; data != null && i < data.length; i++)
        {
            if (i < options.length)
                options[i] = data[i] != 0;
            else if (i - options.length < GameState.tutorialShown.length)
                GameState.tutorialShown[i - options.length] = data[i] != 0;
        }
    }

    public static void saveOptions()
    {
        byte[] data = new byte[options.length + GameState.tutorialShown.length];

        for (int i = 0; i < data.length; i++)
        {
            data[i] = (byte) ((i < options.length ? options[i] : GameState.tutorialShown[i - options.length]) ? 1 : 0);
        }

        writeRecord("options", 1, data);
    }

    /** Slot i is record i + 1 of "slots": its name, its turn count, then the saved game. */
    public static void loadSlots()
    {
        for (int i = 0; i < GameState.slotNames.length; i++)
        {
            byte[] record = readRecord("slots", i + 1);

            if (record == null || record.length == 0)
                continue;

            try
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                GameState.slotNames[i] = in.readUTF();
                GameState.slotTurns[i] = in.readInt();
                GameState.slotEmpty[i] = false;
            }
            catch (Exception e)
            {
                Logger.log(e);
            }
        }
    }

    public static void clearSlots()
    {
        try
        {
            RecordStore.deleteRecordStore("slots");
        }
        catch (Exception e)
        {
        }
    }

    /** The saved game of slot i, or null when it is empty. */
    public static byte[] readSlot(int slot)
    {
        byte[] record = readRecord("slots", slot + 1);

        if (record == null || record.length == 0)
            return null;

        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            in.readUTF();
            in.readInt();

            byte[] data = new byte[in.available()];
            in.readFully(data);
            return data;
        }
        catch (Exception e)
        {
            Logger.log(e);
            return null;
        }
    }

    public static void writeSlot(int slot, byte[] data)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(GameState.slotNames[slot]);
            out.writeInt(GameState.slotTurns[slot]);
            out.write(data);

            writeRecord("slots", slot + 1, bytes.toByteArray());
            GameState.slotEmpty[slot] = false;
        }
        catch (Exception e)
        {
            Logger.log(e);
        }
    }

    /** Names a new save after its level and turn. */
    public static String newSlotName()
    {
        return text("第") + (GameState.instance.map.level + 1) + text("关 回合") + GameState.instance.map.turnCount;
    }

    /**
     * Item 1 unlocks the rest of the game: unpaid, the running map stops. Item 0 restores the hp of
     * the unit chosen in the unit list.
     */
    public void requestPurchase(int item)
    {
        if (!BillingService.buy(item))
        {
            if (item == 1)
                GameState.instance.map.running = false;
            return;
        }

        if (item == 1)
        {
            purchased = true;
        }
        else
        {
            Unit unit = GameState.instance.selectedUnit;
            unit.hp = unit.maxHp;
            canvas.hud.screen.refresh();
        }
    }
}
