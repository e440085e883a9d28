package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas holding numbered layers of Containers, painted in ascending order. A frame
 * loop ticks every layer; keys go to the InputControls registered for the raw key code or for its
 * game action (KeyMapper), each control at most once per key.
 */
public abstract class GameScreen extends Canvas implements Runnable {
    public static final int KEY_RELEASED = 1;
    public static final int KEY_PRESSED = 2;
    public static final int KEY_REPEATED = 3;

    /** milliseconds between frames */
    public static final int FRAME_MS = 50;

    private final Vector layerIds = new Vector();
    private final Vector layers = new Vector();
    private final Hashtable keyMap = new Hashtable();
    private long frameTime;
    private Thread loop;

    public GameScreen() {
        setFullScreenMode(true);
    }

    /**
     * Puts the container on the layer, replacing (and releasing) the one there before.
     */
    public final synchronized void addItem(int layer, Container item) {
        int i = 0;
        while ((i < layerIds.size()) && (((Integer) layerIds.elementAt(i)).intValue() < layer)) {
            ++i;
        }
        if ((i < layerIds.size()) && (((Integer) layerIds.elementAt(i)).intValue() == layer)) {
            Container old = (Container) layers.elementAt(i);
            if (old != item) {
                old.release();
            }
            layers.setElementAt(item, i);
        } else {
            layerIds.insertElementAt(new Integer(layer), i);
            layers.insertElementAt(item, i);
        }
        repaint();
    }

    public final synchronized void removeItem(int layer) {
        int i = layerIds.indexOf(new Integer(layer));
        if (-1 != i) {
            ((Container) layers.elementAt(i)).release();
            layerIds.removeElementAt(i);
            layers.removeElementAt(i);
            repaint();
        }
    }

    /**
     * Drops every layer.
     */
    public final synchronized void clearItems() {
        while (0 < layerIds.size()) {
            removeItem(((Integer) layerIds.elementAt(0)).intValue());
        }
    }

    public final synchronized void setItemsActive(boolean value) {
        for (int i = 0; i < layers.size(); ++i) {
            ((Container) layers.elementAt(i)).setActive(value);
        }
    }

    /**
     * Time of the current frame in milliseconds.
     */
    public final long getFrameTime() {
        return frameTime;
    }

    public final synchronized void register(int key, InputControl control) {
        Integer k = new Integer(key);
        Vector list = (Vector) keyMap.get(k);
        if (null == list) {
            list = new Vector();
            keyMap.put(k, list);
        }
        if (!list.contains(control)) {
            list.addElement(control);
        }
    }

    public final synchronized void unregister(int key, InputControl control) {
        Vector list = (Vector) keyMap.get(new Integer(key));
        if (null != list) {
            list.removeElement(control);
        }
    }

    /**
     * Hands an event to the game (onEvent).
     */
    public final synchronized void dispatchEvent(int id, Object data) {
        onEvent(id, data);
    }

    /** What the game does on an event of the screens. */
    protected abstract void onEvent(int id, Object data);

    /** Game work of one frame, after the layers; returns an area to repaint or null. */
    protected abstract Rect onFrame() throws Exception;

    /** Keys no control took. */
    protected abstract void onKey(int code, int action, int kind);

    protected final void keyPressed(int code) {
        routeKey(code, KEY_PRESSED);
    }

    protected final void keyRepeated(int code) {
        routeKey(code, KEY_REPEATED);
    }

    protected final void keyReleased(int code) {
        routeKey(code, KEY_RELEASED);
    }

    /**
     * Offers the key to the controls registered for the code and then for its game action.
     */
    public final synchronized void routeKey(int code, int kind) {
        int action = KeyMapper.mapKey(this, code);
        Vector taken = new Vector();
        int[] keys = {code, action};
        // the controls are chosen before any acts, so a screen a control opens does not get the key
        InputControl[][] controls = new InputControl[2][];
        for (int k = 0; k < 2; ++k) {
            Vector list = (Vector) keyMap.get(new Integer(keys[k]));
            controls[k] = new InputControl[(null != list) ? list.size() : 0];
            if (null != list) {
                list.copyInto(controls[k]);
            }
        }
        try {
            for (int k = 0; k < 2; ++k) {
                Vector list = (Vector) keyMap.get(new Integer(keys[k]));
                for (int i = 0; i < controls[k].length; ++i) {
                    // a control may have left (screen changed) while an earlier one acted
                    if (!taken.contains(controls[k][i]) && list.contains(controls[k][i])) {
                        taken.addElement(controls[k][i]);
                        controls[k][i].handleKey(keys[k], kind);
                    }
                }
            }
            if (0 == taken.size()) {
                onKey(code, action, kind);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One frame: ticks the layers and the game and repaints what changed.
     */
    public final synchronized void frame() throws Exception {
        frameTime = System.currentTimeMillis();
        Rect dirty = null;
        Container[] list = new Container[layers.size()];
        layers.copyInto(list);
        for (int i = 0; i < list.length; ++i) {
            if (layers.contains(list[i])) {
                Rect r = list[i].tick();
                if (null == dirty) {
                    dirty = r;
                } else {
                    dirty.unionWith(r);
                }
            }
        }
        Rect r = onFrame();
        if (null == dirty) {
            dirty = r;
        } else {
            dirty.unionWith(r);
        }
        if (null != dirty) {
            repaint(dirty.x, dirty.y, dirty.width, dirty.height);
        }
    }

    public final void run() {
        Thread self = Thread.currentThread();
        while (loop == self) {
            long start = System.currentTimeMillis();
            try {
                frame();
            } catch (Exception e) {
                e.printStackTrace();
            }
            long rest = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep((0 < rest) ? rest : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Starts the frame loop (again). */
    public final synchronized void start() {
        if (null == loop) {
            loop = new Thread(this);
            loop.start();
        }
    }

    /** Stops the frame loop. */
    public final synchronized void stop() {
        loop = null;
    }

    public final boolean isRunning() {
        return null != loop;
    }

    protected synchronized void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        paintUnder(g);
        for (int i = 0; i < layers.size(); ++i) {
            ((Container) layers.elementAt(i)).paint(g);
        }
    }

    /** What the game draws below the layers. */
    protected abstract void paintUnder(Graphics g);
}
