package biz.cyridor.sicklehammer;

import Main.MainMidlet;
import biz.cyridor.sicklehammer.model.GameState;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet in MicroEmulator as the host does (fresh in-memory record stores) and holds
 * the host's event thread, where it runs the test's steps: key presses and frames (paint) come
 * only when a test asks, so the game's own frame loop cannot race them.
 */
final class Emulator
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int STAR = 42, HASH = 35;

    private static final FutureTask<Object> RELEASE = new FutureTask<Object>(() -> null);
    private final LinkedBlockingQueue<FutureTask<?>> tasks = new LinkedBlockingQueue<FutureTask<?>>();
    private final Image screen = Image.createImage(176, 220);
    GameCanvas canvas;

    /** Starts the MIDlet and plays the splash screens until the main menu shows. */
    static Emulator start() throws Exception
    {
        MainMidlet.options = new boolean[] { true, true, false };
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--quiet", "Main.MainMidlet" });
        Emulator emulator = new Emulator();
        FutureTask<Object> held = new FutureTask<Object>(() -> null);
        MainMidlet.display.callSerially(() -> { held.run(); emulator.pump(); });
        held.get(10, TimeUnit.SECONDS);
        emulator.canvas = (GameCanvas) MainMidlet.display.getCurrent();

        for (int i = 0; i < 200 && (emulator.canvas.splashActive || emulator.canvas.gameState == null); i++)
        {
            emulator.frames(1);
            Thread.sleep(50);
        }

        return emulator;
    }

    /** From the main menu: a new game on the difficulty's row, its opening event confirmed. */
    void newGame(int difficulty) throws Exception
    {
        key(FIRE);
        for (int i = 0; i < difficulty; i++)
            key(DOWN);
        keys(FIRE, FIRE);
        frames(1);
    }

    private void pump()
    {
        try
        {
            for (FutureTask<?> task; (task = tasks.take()) != RELEASE; )
                task.run();
        }
        catch (InterruptedException e)
        {
        }
    }

    /** Runs the step on the host's event thread and gives back its result. */
    <T> T call(Callable<T> step) throws Exception
    {
        FutureTask<T> task = new FutureTask<T>(step);
        tasks.put(task);

        try
        {
            return task.get(30, TimeUnit.SECONDS);
        }
        catch (ExecutionException e)
        {
            if (e.getCause() instanceof Error)
                throw (Error) e.getCause();
            throw (Exception) e.getCause();
        }
    }

    void run(Runnable step) throws Exception
    {
        call(() -> { step.run(); return null; });
    }

    GameState state()
    {
        return canvas.gameState;
    }

    /** A key press, after the canvas's 100 ms between keys. */
    void key(int code) throws Exception
    {
        Thread.sleep(110);
        run(() -> canvas.keyPressed(code));
    }

    void keys(int... codes) throws Exception
    {
        for (int code : codes)
            key(code);
    }

    void frames(int count) throws Exception
    {
        for (int i = 0; i < count; i++)
            run(() -> canvas.paint(screen.getGraphics()));
    }

    void release()
    {
        tasks.add(RELEASE);
    }
}
