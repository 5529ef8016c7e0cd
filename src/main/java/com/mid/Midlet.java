package com.mid;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BattleCanvas;

/**
 * The MIDlet that the phone starts. It shows the game canvas and starts its thread once; a later
 * startApp after a pause only shows the canvas again.
 */
public class Midlet extends MIDlet {

    private static Midlet instance;

    private boolean started = false;

    public Midlet() {
        // quit calls destroyApp and notifyDestroyed through this reference, so it depends on the
        // constructor having run first.
        instance = this;
    }

    protected void startApp() {
        BattleCanvas canvas = BattleCanvas.getInstance();
        Display.getDisplay(this).setCurrent(canvas);
        // startApp runs again after every resume. The flag keeps the game thread from being
        // started a second time.
        if (!started) {
            started = true;
            canvas.startGame();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Ends the MIDlet through the host. */
    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
