/*
 * Checks what the emulator's start leaves in place: page -1 in state 0, six menu items, a screen
 * width of 176 and the music player STARTED. Hiding the canvas drops the player to PREFETCHED, and
 * showing it starts it again.
 */
package biz.cyridor.sicklehammer;

import static org.junit.Assert.*;

import Main.MainMidlet;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest extends GameTestCase
{
    @Test
    public void theHostStartsItThroughTheSplashIntoTheMainMenuWithMusic() throws Exception
    {
        assertEquals(0, state.state);
        assertEquals(-1, state.page);
        assertEquals("开始游戏", state.menuItems[0]);
        assertEquals("退出游戏", state.menuItems[5]);
        assertEquals(176, GameRenderer.screenWidth);
        assertEquals(Player.STARTED, MainMidlet.player.getState());

        emulator.run(() -> emulator.canvas.hideNotify());
        assertEquals(Player.PREFETCHED, MainMidlet.player.getState());
        emulator.run(() -> emulator.canvas.showNotify());
        assertEquals(Player.STARTED, MainMidlet.player.getState());
    }
}
