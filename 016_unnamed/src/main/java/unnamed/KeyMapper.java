/*
 * Turns a device key code into a game action number, either straight from the canvas or through a
 * fixed table of key codes, with 999 returned when the canvas rejects the key.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * input key/game action mapper
 *
 */
public final class KeyMapper
{
	public static boolean enabled = false;


    public static final void init( MIDlet midlet )
    {
        Display.getDisplay( midlet );
    }

    //--------------------------------------------------------------------------

    public static final int mapKey( Canvas c, int keyCode )
    {       
    	// With enabled set, the table is skipped and the canvas decides alone.
    	if (enabled) {
    		try {
    			return c.getGameAction(keyCode);
    		} catch (Exception e) {
   				System.out.println("invalid getGameAction key");
    			return 999;
    		}
    	}

        int i;
        // key code -> game action
        int[][] table = {
            {-1, 1},
            {-4, 5},
            {-2, 6},
            {-3, 2},
            {-6, 0},
            {-7, 0},
            {-5, 8},
            {-10, 8},
            {Canvas.KEY_NUM1, 0},
            {Canvas.KEY_NUM2, 1},
            {Canvas.KEY_NUM3, 0},
            {Canvas.KEY_NUM4, 2},
            {Canvas.KEY_NUM5, 8},
            {Canvas.KEY_NUM6, 5},
            {Canvas.KEY_NUM7, 9},
            {Canvas.KEY_NUM8, 6},
            {Canvas.KEY_NUM9, 10},
            {Canvas.KEY_NUM0, 0},
            {Canvas.KEY_STAR, 11},
            {Canvas.KEY_POUND, 12}
        };

        // Linear search; the first row whose key code matches wins, and unlisted codes fall
        // through to the canvas lookup below.
        for (i = 0; i < table.length; ++i) {
            if (table[i][0] == keyCode) {
                return table[i][1];
            }
        }

        try {
            return c.getGameAction( keyCode );
        } catch (Exception e) {
            // A rejected key code yields 999 instead of an exception.
            return 999;
        }
    }
}
