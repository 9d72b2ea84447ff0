import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first start creates the game canvas and a thread that ticks it about every 50 ms,
 * repainting when a tick asks for it.
 */
public final class Launcher extends MIDlet implements Runnable {
    static Launcher instance;

    // Set by the game, and nothing reads them.
    static boolean busy;

    boolean fetchRequested;

    private RollRush canvas;

    private boolean running;

    public Launcher() {
        // Set before startApp, so the game can reach the MIDlet from the first frame.
        instance = this;
        AdController.midlet = this;
    }

    /**
     * Called at the end of each timed transition.
     */
    public final void cancel() {
        busy = false;
        fetchRequested = false;
    }

    /**
     * Called on entering play. The loop keeps running.
     */
    public final void stop() {
        fetchRequested = false;
    }

    protected final void destroyApp(boolean unconditional) {
        // The loop tests running only at the top, so the pass in progress still finishes.
        running = false;
        Device.flushRecords();
        Device.releaseAudio();
        notifyDestroyed();
    }

    protected final void startApp() {
        // Only the first start builds the canvas and the thread; a start after a pause keeps both.
        if (canvas == null) {
            canvas = new RollRush();
            Device.setCanvas(canvas);
            // The full name is needed: the game's own Display class hides lcdui's.
            javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
            running = true;
            new Thread(this).start();
        }
    }

    protected final void pauseApp() {
    }

    public final void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // The first tick gets an elapsed time of about 0 ms.
            canvas.tick((int) (now - last));
            last = now;
            if (AdController.repaintRequested) {
                // Cleared before painting, so a request raised during the paint waits for the next
                // pass.
                AdController.repaintRequested = false;
                canvas.repaint();
                canvas.serviceRepaints();
            }
            // Sleeps the rest of a 50 ms frame, e.g. a 30 ms tick sleeps 20 ms; an overrun still
            // sleeps 1 ms.
            long rest = 50 - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException ignored) {
            }
        }
    }
}
