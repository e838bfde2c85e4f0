package biz.cyridor.sicklehammer;

import Main.MainMidlet;
import biz.cyridor.sicklehammer.model.GameMap;
import biz.cyridor.sicklehammer.model.GameState;

import org.junit.After;
import org.junit.Before;

/** Each test starts the MIDlet afresh and begins at its main menu, with the tutorial hints off. */
public abstract class GameTestCase
{
    protected Emulator emulator;
    protected GameState state;
    protected GameMap map;

    @Before
    public void startTheMidlet() throws Exception
    {
        emulator = Emulator.start();
        state = emulator.state();
        map = state.map;
        MainMidlet.options[MainMidlet.tutorialOption] = false;
    }

    @After
    public void releaseTheHost()
    {
        emulator.release();
    }
}
