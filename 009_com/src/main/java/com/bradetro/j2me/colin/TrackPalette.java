/*
 * Static colour tables read by TrackView and StripeTrackView, each holding ten entries indexed by
 * track variant 0-9, plus two rows of eight ascending distance limits.
 */
package com.bradetro.j2me.colin;

public class TrackPalette {
    // One colour per track variant
    public static final int[] brightShades = {15663103, 15658751, 15663103, 15658751, 1118481, 15658751, 1118481,
            1118481, 15663103, 15658751};
    public static final int[] darkShades = {7829265, 5605461, 7829265, 5605461, 3355443, 5605461, 3355443, 3355443,
            7829265, 5605461};
    public static final int[] midShades = {8947729, 5609813, 8947729, 5609813, 2236962, 5609813, 2236962, 2236962,
            8947729, 5609813};
    public static final int[] grayShades = {11184810, 11184810, 11184810, 11184810, 11184810, 11184810, 11184810,
            11184810, 11184810, 11184810};
    public static final int[] lightGrays = {10066329, 10066329, 10066329, 10066329, 10066329, 10066329, 10066329,
            10066329, 10066329, 10066329};
    /**
     * Each row ends in Integer.MAX_VALUE, so every int falls at or below its last entry.
     */
    public static final int[][] distanceLimits = {{300, 900, 1750, 3100, 4750, 7450, 14500, Integer.MAX_VALUE},
            {500, 1200, 2050, 3400, 5050, 7750, 14800, Integer.MAX_VALUE}};
}
