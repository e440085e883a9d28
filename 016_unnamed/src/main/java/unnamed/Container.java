package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Widget holder registered as one layer of a GameScreen.
 */
public class Container {
    public Vector children;
    public boolean active;
    public boolean visible;
    public GameScreen canvas;

    public Container(GameScreen screen) {
        canvas = screen;
        children = new Vector();
        visible = true;
    }

    /**
     * A child added to an active container is activated with it.
     */
    public void add(Widget w) {
        children.addElement(w);
        if (active) {
            w.setActive(true);
        }
        // Repaints only the new child's bounds.
        repaint(w.x, w.y, w.width, w.height);
    }

    public void repaint(int x, int y, int w, int h) {
        canvas.repaint(x, y, w, h);
    }

    public void setActive(boolean value) {
        // The size is read once, so children added by a child's setActive are not visited; the
        // flag is set after the children.
        for (int i = 0, size = children.size(); i < size; ++i) {
            ((Widget) children.elementAt(i)).setActive(value);
        }
        active = value;
    }

    public void setVisible(boolean value) {
        visible = value;
        for (int i = 0, size = children.size(); i < size; ++i) {
            ((Widget) children.elementAt(i)).setVisible(value);
        }
    }

    /**
     * Marks the area the container covers for repainting.
     */
    public void setBounds(int x, int y, int w, int h) {
        // Only repaints; the bounds are not stored.
        repaint(x, y, w, h);
    }

    /**
     * Leaves the screen: its controls give up their keys.
     */
    public void release() {
        setActive(false);
    }

    /**
     * Per frame: updates the input controls; returns an area to repaint or null.
     */
    public Rect tick() throws Exception {
        // size() is checked on every pass, so children added during an update are also updated
        // this frame.
        for (int i = 0; i < children.size(); ++i) {
            Object child = children.elementAt(i);
            if (child instanceof InputControl) {
                ((InputControl) child).update();
            }
        }
        // Always null; updates of the controls report no area here.
        return null;
    }

    /**
     * Events of the children; by default handed on to the screen.
     */
    public void onEvent(int id, Object data) {
        canvas.dispatchEvent(id, data);
    }

    public void paint(Graphics g) {
        if (visible) {
            for (int i = 0, size = children.size(); i < size; ++i) {
                ((Widget) children.elementAt(i)).paint(g);
            }
        }
    }
}
