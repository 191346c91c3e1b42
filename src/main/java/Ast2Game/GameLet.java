package Ast2Game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameConfig;
import unnamed.GameLoop2;
import unnamed.GameScreen;
import unnamed.MusicPlayer;

/**
 * The MIDlet that the host starts. The first start builds the settings and the game screen, whose
 * loop thread runs the game; pausing pushes the loop's pause state 2 and the next start pops it.
 */
public class GameLet extends MIDlet {
    public static GameLet instance;

    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            instance = this;
            screen = new GameScreen(new GameConfig("/config"));
            Display.getDisplay(this).setCurrent(screen);
        } else if (GameLoop2.peekState(false) == 2) {
            // Pops only when the top state is the pause state 2, so a start with no pause before
            // it leaves the state stack as it is.
            GameLoop2.popState();
        }
    }

    protected void pauseApp() {
        GameLoop2.pushState((byte) 2);
    }

    public void destroyApp(boolean unconditional) {
        MusicPlayer.stop();
    }
}
