package unnamed;

/** Starts the game off the game loop's own thread. */
public class StartThread extends Thread {

    private final BattleCanvas canvas;

    public StartThread(BattleCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        // This runs on the new thread, so the caller returns without waiting.
        canvas.startGame();
    }
}
