import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * One class for three things: a singly linked list (the head node keeps the length in number),
 * a level record (point, wave, event or platform) and the static text store.
 */
public class ListNode
{
    public static byte[] dropBuffer = new byte[1];
    public static String[] texts;
    public ListNode next;
    public Object data;
    public int number;
    public byte kind;
    public int x;
    public int y;
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    public int flags;
    public int quantity;
    public int counter;
    public int slot;
    public int timer;
    public byte unitType;
    public boolean hostile;
    public boolean done;
    public byte[] drops;
    public LevelData attached;

    public ListNode()
    {
    }

    /**
     * Platform: x is the first column, y the row and counter the length in columns.
     */
    public ListNode(int column, int row, int length)
    {
        x = column;
        y = row;
        counter = length;
    }

    /**
     * Reads one level record. Points (kind 0), waves (kind 1) and events (kind 2) share one
     * layout: flags, unitType, quantity, number, counter, slot, hostile, x, y, w, h (pixels),
     * timer (ms) and a counted list of drop indexes.
     */
    public ListNode(DataInputStream in, byte recordKind) throws Exception
    {
        kind = recordKind;
        // Only flags is unsigned (0..255). The other single-byte fields are signed and can come in
        // negative.
        flags = in.readUnsignedByte();
        unitType = in.readByte();
        quantity = in.readByte();
        number = in.readByte();
        counter = in.readByte();
        slot = in.readByte();
        hostile = in.readByte() != 0;
        // Positions are fixed point with 10 fraction bits, so a read of 100 pixels is stored as
        // 102400. The short is signed, so negative pixels stay negative.
        x = in.readShort() << 10;
        y = in.readShort() << 10;
        minX = x;
        minY = y;
        // The width and height are added in the same fixed point, giving a box from (minX, minY)
        // to (maxX, maxY). With x = 10 and w = 4 pixels, maxX is 14 << 10 = 14336.
        maxX = x + (in.readShort() << 10);
        maxY = y + (in.readShort() << 10);
        timer = in.readShort();
        // A zero or negative count reads no drop bytes and leaves drops null. A short stream makes
        // readFully throw.
        int count = in.readByte();
        if (count > 0)
        {
            drops = new byte[count];
            in.readFully(drops);
        }
    }

    /**
     * Wraps item in a new node and places it just before the node "before". With before null, or
     * not found, the item is appended at the end. The length is kept only on the head node this is
     * called on.
     */
    public void insert(Object item, ListNode before)
    {
        ListNode node = new ListNode();
        node.data = item;
        ListNode previous = this;
        while (previous.next != null && previous.next != before)
        {
            previous = previous.next;
        }
        node.next = previous.next;
        previous.next = node;
        number++;
    }

    /**
     * Unlinks the node; its own next is kept, so a walk that stands on it can go on.
     */
    public void remove(ListNode node)
    {
        // node must be the wrapper node, not the stored item. If it is not in the list, nothing
        // changes and number keeps its value.
        for (ListNode previous = this; previous.next != null; previous = previous.next)
        {
            if (previous.next == node)
            {
                previous.next = node.next;
                number--;
                return;
            }
        }
    }

    public void clear()
    {
        // Drops the whole chain by cutting it at the head. The dropped nodes keep their own links.
        next = null;
        number = 0;
    }

    public ListNode[] toArray()
    {
        // An empty list gives null, not an empty array.
        if (number == 0)
        {
            return null;
        }
        // The array is sized from number, so number must match the real chain length. Every item
        // must be a ListNode, or the cast fails.
        ListNode[] array = new ListNode[number];
        int index = 0;
        for (ListNode node = next; node != null; node = node.next)
        {
            array[index++] = (ListNode)node.data;
        }
        return array;
    }

    /**
     * Runs the record. Points register themselves with the screen by their role (unitType),
     * trigger zones release their event, and events run their command (flags) and hand on to
     * the next event (slot).
     */
    public void fire()
    {
        GameScreen s = LevelData.screen;
        if (kind == 0)
        {
            // Any of the low four flag bits makes a point a trigger zone instead of a role point.
            if ((flags & 15) != 0)
            {
                // box and line triggers; quantity 2 releases its event only when left
                if (quantity != 2)
                {
                    s.releaseEvent(slot);
                }
                return;
            }
            switch (unitType)
            {
                case 0:
                    s.onSpawn(hostile ? (byte)1 : (byte)0, (byte)quantity, this, counter != 0);
                    break;
                case 1:
                    s.waypoints.insert(this, null);
                    break;
                case 2:
                    if (hostile)
                    {
                        s.enemyFlagSpot = this;
                    }
                    else
                    {
                        s.allyFlagSpot = this;
                    }
                    break;
                case 3:
                    s.pointList.insert(this, null);
                    break;
                case 4:
                    s.attachObject(this, (byte)1, (short)0);
                    break;
                case 5:
                    s.attachObject(this, (byte)0, (short)timer);
                    break;
                case 6:
                    s.dropPoints.insert(this, null);
                    break;
                default:
                    s.releaseEvent(slot);
                    break;
            }
            return;
        }
        // Records that are not points (waves and events) are dispatched on their command in flags.
        switch (flags)
        {
            case 1:
                // a wave: it fires again when its last unit is gone, and then hands on
                if (!done)
                {
                    done = true;
                    s.spawnWaveUnits(this, (byte)quantity, unitType != 0);
                    if (counter > 0)
                    {
                        return;
                    }
                }
                break;
            case 2:
                // This case and the other cases that return pass slot on instead of releasing it
                // here.
                s.pendingText = getText(quantity);
                s.messageShowing = true;
                s.playerDead = true;
                s.introDone = false;
                s.messageSlot = (byte)slot;
                s.nextTextPage();
                return;
            case 3:
                s.playerDead = false;
                s.introDone = false;
                break;
            case 4:
                s.setCameraTarget(this, null, (byte)slot, unitType != 0, (byte)quantity);
                return;
            case 5:
                s.setCameraTarget(null, s.player, (byte)slot, unitType != 0, (byte)quantity);
                return;
            case 6:
                s.setBossBounds(minX, maxX);
                break;
            case 7:
                s.endBossMode();
                break;
            case 8:
                s.triggerBossIntro();
                break;
            case 9:
                GameScreen.exitPending = true;
                s.exitGame(false);
                return;
            case 10:
                s.showEnd();
                return;
            case 11:
                s.flashScreen = true;
                s.blinkCount = quantity;
                break;
            case 12:
                s.player.autoWalk = true;
                s.player.autoWalkX = x;
                s.player.autoWalkSlot = (byte)slot;
                return;
            case 13:
                s.spawnDrops(drops, x, y, false, this);
                break;
            default:
                break;
        }
        // Reached only by commands that finish at once.
        s.releaseEvent(slot);
    }

    /**
     * lang.dat: a short count, then that many UTF strings.
     */
    public static void loadLanguage(String name) throws Exception
    {
        DataInputStream in = new DataInputStream(Control.openResource(name));
        // A signed short. A negative count throws before any string is read.
        texts = new String[in.readShort()];
        for (int index = 0; index < texts.length; index++)
        {
            texts[index] = in.readUTF();
        }
        in.close();
    }

    public static String getText(int id)
    {
        // texts must be loaded first. An id out of range throws.
        return texts[id];
    }

    public static String replaceText(String s, String from, String to)
    {
        int index = s.indexOf(from);
        while (index != -1)
        {
            s = s.substring(0, index) + to + s.substring(index + from.length());
            // The search restarts after the inserted text, so a replacement that contains from is
            // not scanned again. Replacing "a" with "aa" in "a" gives "aa".
            index = s.indexOf(from, index + to.length());
        }
        return s;
    }

    /**
     * Breaks text into lines no wider than width, at spaces and at '\n'.
     */
    public static String[] wrap(String text, int width, Font font)
    {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        // Using <= lets a last, empty word after a trailing separator still pass through. Empty
        // text gives an empty array.
        while (start <= text.length())
        {
            int end = start;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n')
            {
                end++;
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            // A line's first word is never moved, so a word wider than width still gets a line of
            // its own and is not split.
            if (line.length() > 0 && font.stringWidth(joined) > width)
            {
                lines.addElement(line);
                joined = word;
            }
            line = joined;
            // A '\n' ends the line even if it is empty, so blank lines survive. Only a trailing
            // empty line is dropped below.
            if (end < text.length() && text.charAt(end) == '\n')
            {
                lines.addElement(line);
                line = "";
            }
            start = end + 1;
        }
        if (line.length() > 0)
        {
            lines.addElement(line);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
