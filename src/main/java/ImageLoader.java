import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Caches images by id and sequences by id. Images a sequence needs can be queued in pending and
 * loaded one at a time later.
 */
public final class ImageLoader {
    private static Hashtable images;
    private static Hashtable sequences;
    private static Vector pending;

    // Stands for id -1, so a sprite always has something to measure and paint.
    private static Sequence empty;

    public static void init() {
        // All four are created together, so a null images means none exist yet.
        if (images == null) {
            images = new Hashtable();
            sequences = new Hashtable();
            pending = new Vector();
            empty = new Sequence();
        }
    }

    public static Sequence load(int id, boolean now) {
        init();
        // Negative ids share the empty sequence and are never cached.
        if (id < 0) {
            return empty;
        }
        Integer key = new Integer(id);
        Sequence seq = (Sequence) sequences.get(key);
        if (seq == null) {
            // Each sequence is read once and then served from the cache until clear drops it.
            seq = new Sequence(id, Device.loadResource(id));
            sequences.put(key, seq);
        }
        for (int i = 0; i < seq.frames.length; i++) {
            // now loads every image at once; otherwise each missing image is queued once.
            if (now) {
                seq.frames[i].prepare();
                continue;
            }
            int[][] commands = seq.frames[i].commands;
            for (int j = 0; j < commands.length; j++) {
                Integer imageId = new Integer(commands[j][3]);
                // Only image commands queue; an id that is already cached or queued is skipped.
                if (commands[j][0] == 1 && !images.containsKey(imageId) && !pending.contains(imageId)) {
                    pending.addElement(imageId);
                }
            }
        }
        return seq;
    }

    public static Sequence[] loadSequences(int[] ids, boolean now) {
        Sequence[] seqs = new Sequence[ids.length];
        for (int i = 0; i < ids.length; i++) {
            seqs[i] = load(ids[i], now);
        }
        return seqs;
    }

    public static void retain(Sequence s, int n) {
        if (s != null) {
            // A negative n releases; clear drops a sequence whose count is 0 or below.
            s.refCount += n;
        }
    }

    /**
     * Sequences nobody holds and images no remaining sequence uses are dropped; both are loaded
     * again when asked for.
     */
    public static void clear() {
        init();
        // Keys are collected first and removed afterwards, so no table changes while it is read.
        Vector dropped = new Vector();
        for (Enumeration e = sequences.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            if (((Sequence) sequences.get(key)).refCount <= 0) {
                dropped.addElement(key);
            }
        }
        for (int i = dropped.size(); --i >= 0;) {
            sequences.remove(dropped.elementAt(i));
        }
        dropped.removeAllElements();
        for (Enumeration e = images.keys(); e.hasMoreElements();) {
            Integer key = (Integer) e.nextElement();
            // Runs after the sequences are dropped, so images used only by dropped sequences count
            // as unused.
            if (!isUsed(key.intValue())) {
                dropped.addElement(key);
            }
        }
        for (int i = dropped.size(); --i >= 0;) {
            images.remove(dropped.elementAt(i));
        }
    }

    /**
     * Scans every command of every cached sequence, so the cost grows with all of them.
     */
    private static boolean isUsed(int imageId) {
        for (Enumeration e = sequences.elements(); e.hasMoreElements();) {
            Frame[] frames = ((Sequence) e.nextElement()).frames;
            for (int i = 0; i < frames.length; i++) {
                int[][] commands = frames[i].commands;
                for (int j = 0; j < commands.length; j++) {
                    if (commands[j][0] == 1 && commands[j][3] == imageId) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static int pendingCount() {
        init();
        return pending.size();
    }

    public static void loadNext() {
        init();
        // One image per call, oldest first; an empty queue does nothing.
        if (pending.size() > 0) {
            int id = ((Integer) pending.elementAt(0)).intValue();
            pending.removeElementAt(0);
            getImage(id);
        }
    }

    public static Image getCached(int id) {
        init();
        ImageCanvas canvas = (ImageCanvas) images.get(new Integer(id));
        // null when the image is not loaded; unlike getImage this never loads.
        return (canvas != null) ? canvas.image : null;
    }

    /**
     * A miss loads the image at once and takes it off the pending queue. null for a negative id
     * or a missing file.
     */
    public static ImageCanvas getImage(int id) {
        init();
        if (id < 0) {
            return null;
        }
        Integer key = new Integer(id);
        ImageCanvas canvas = (ImageCanvas) images.get(key);
        if (canvas == null) {
            // It leaves the queue before loading, so loadNext never tries a failed id again.
            pending.removeElement(key);
            Image image = Device.loadImage(id);
            // A missing file is not cached, so the next getImage call tries again.
            if (image != null) {
                canvas = new ImageCanvas(image);
                images.put(key, canvas);
            }
        }
        return canvas;
    }
}
