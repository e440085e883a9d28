import javax.microedition.lcdui.Graphics;

// Fullscreen screen transition state and pixel effect.
// Includes overlay buffers, timers, and transition painting.
final class ScreenTransition
{
    // State machine.
    static boolean running = false;
    /**
     * Picks the overlay tile as stageIndex >> 1, so steps 0-1 use tile 0 and steps 2-3 use tile 1.
     */
    static int stageIndex = 0;
    static int stageTimer = 0;
    static int stageState = 0;
    // Color steps; their count sets how long the transition runs.
    static final int[] levelColors = {
        10790052, 6052956, 4079166, 2368548
    };
    // Translucent fill colors for the overlay tiles.
    static final int[] fillColors =
    {
        -1996488705, -1426063361
    };
    // Overlay tiles, 64x64 pixels each.
    public static int[][] frameBuffers;

    /**
     * Starts directly in the stepping state, so there is no hold before the first step.
     */
    static void start()
    {
        stageIndex = 0;
        stageTimer = 0;
        running = true;
        stageState = 1;
    }

    static void update()
    {
        if (!running)
        {
            return;
        }
        switch (stageState)
        {
            case 0:
                // Hold a frame before advancing.
                stageTimer += GameCanvas.frameTicks;
                if (stageTimer >= 50)
                {
                    stageTimer = 0;
                    stageState = 1;
                }
                return;
            case 1:
                // Progress through the color steps, ending after the last entry.
                stageTimer += GameCanvas.frameTicks;
                // Each step lasts 50 ticks; four steps run the transition for about 200 ticks.
                if (stageTimer >= 50)
                {
                    stageIndex++;
                    // Only the number of color entries matters here; above 4 entries, stageIndex
                    // >> 1 would go past the two tiles.
                    if (stageIndex >= levelColors.length)
                    {
                        running = false;
                    }
                    stageTimer = 0;
                }
                break;
        }
    }

    /**
     * Draws only where the rectangle overlaps the current clip, then restores the caller's clip.
     */
    private static void fillTiled(Graphics gfx, int x, int y, int width,
        int height, int bufferId)
    {
        final int tileSize = 64;
        int clipX = GameCanvas.clipX();
        int clipY = GameCanvas.clipY();
        int clipW = GameCanvas.clipWidth();
        int clipH = GameCanvas.clipHeight();
        int fillX = (x > clipX) ? x : clipX;
        int fillY = (y > clipY) ? y : clipY;
        int fillRight = ((x + width) < (clipX + clipW))
            ? (x + width) : (clipX + clipW);
        int fillBottom = ((y + height) < (clipY + clipH))
            ? (y + height) : (clipY + clipH);
        GameCanvas.setClip(fillX, fillY, fillRight - fillX,
            fillBottom - fillY);
        // Repeated tiles using cached pixel buffers.
        for (int drawX = x; drawX < width + x; drawX += tileSize)
        {
            for (int drawY = y; drawY < height + y; drawY += tileSize)
            {
                // The scan length of 64 matches the tile width, so each buffer row is one tile
                // row.
                gfx.drawRGB(frameBuffers[bufferId], 0, tileSize, drawX, drawY,
                    tileSize, tileSize, true);
            }
        }
        GameCanvas.setClip(clipX, clipY, clipW, clipH);
    }

    static void paint(Graphics gfx)
    {
        // Paints nothing in the hold state or once the transition has finished.
        if (!running || stageState != 1)
        {
            return;
        }
        // Needs initBuffers to have run first, or frameBuffers is null.
        fillTiled(gfx, 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), stageIndex >> 1);
    }

    static int[][] slotTable;

    static void initBuffers()
    {
        slotTable = new int[6][];
        slotTable[0] = new int[1];
        slotTable[1] = new int[1];
        slotTable[2] = new int[2];
        slotTable[3] = new int[10];
        slotTable[4] = new int[1];
        slotTable[5] = new int[1];
        // Fill the two overlay tiles with their colors.
        frameBuffers = new int[2][];
        for (int i = 0; i < 2; i++)
        {
            // 0x1000 = 4096 = 64 * 64, one full tile.
            frameBuffers[i] = new int[0x1000];
            for (int j = 0; j < 0x1000; j++)
            {
                frameBuffers[i][j] = fillColors[i];
            }
        }
    }

    /**
     * Draws a one-pixel line as pairs of pixels whose alpha is split by the fractional position,
     * with alpha ramping from minValue to maxValue.
     */
    static void drawShadedLine(Graphics gfx, int x1, int y1, int x2,
        int y2, int rgb, int minValue, int maxValue)
    {
        int pos;
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Shared two-pixel buffer for the anti-aliased pixel pairs.
        int[] rowBuffer = RowBuffer.pixels;
        // Clip shading updates to current graphics clip.
        int clipX1 = gfx.getClipX();
        int clipY1 = gfx.getClipY();
        int clipX2 = clipX1 + gfx.getClipWidth();
        int clipY2 = clipY1 + gfx.getClipHeight();
        if (GameCanvas.abs(dx) > GameCanvas.abs(dy))
        {
            // X-major line (more horizontal than vertical).
            if (x2 < x1)
            {
                int temp = x1;
                x1 = x2;
                x2 = temp;
                temp = y1;
                y1 = y2;
                y2 = temp;
                // Swapping the values as well keeps the ramp tied to the same endpoints after
                // reversing direction.
                temp = minValue;
                minValue = maxValue;
                maxValue = temp;
            }
            dx = x2 - x1;
            dy = y2 - y1;
            // Fixed-point ratio for x->y progression (16.16).
            int slope = 0;
            if (dx != 0)
            {
                slope = (dy << 16) / dx;
            }
            // Position on first sampled row.
            pos = (y1 << 16) + slope * (x1 - x1);
            // Sampling starts one step in, so the first column uses y1 plus one slope.
            pos += slope;
            int valueStep = 0;
            if (dx != 0)
            {
                valueStep = ((maxValue - minValue) << 16) / dx;
            }
            // Alpha ramp along the line, in 16.16 fixed point.
            int val = minValue << 16;
            // The x2 column is never drawn.
            for (int col = x1; col < x2; col++)
            {
                int row = pos >> 16;
                // The right and bottom clip edges are inclusive here.
                if (row >= clipY1 && clipY2 >= row && col >= clipX1 && clipX2 >= col)
                {
                    int frac = pos & 0xffff;
                    // Alpha is the weight (0..256) times the value in the top byte. For example,
                    // frac 0 and value 255 give 256 * 255 * 65536, which is alpha 255. rgb must
                    // have no alpha bits, or it mixes into the result.
                    rowBuffer[0] = ((65536 - frac) >> 8) * val & ~0xffffff | rgb;
                    rowBuffer[1] = (frac >> 8) * val & ~0xffffff | rgb;
                    gfx.drawRGB(rowBuffer, 0, 1, col, row, 1, 2, true);
                }
                pos += slope;
                val += valueStep;
            }
        }
        else
        {
            // Y-major line (more vertical than horizontal).
            if (y2 < y1)
            {
                int temp2 = x1;
                x1 = x2;
                x2 = temp2;
                temp2 = y1;
                y1 = y2;
                y2 = temp2;
                temp2 = minValue;
                minValue = maxValue;
                maxValue = temp2;
            }
            dx = x2 - x1;
            dy = y2 - y1;
            // Fixed-point ratio for y->x progression (16.16).
            int slopeX = 0;
            if (dy != 0)
            {
                slopeX = (dx << 16) / dy;
            }
            // Position on first sampled column.
            int xPos = (x1 << 16) + slopeX * (y1 - y1);
            xPos += slopeX;
            int valueStep2 = 0;
            if (dy != 0)
            {
                valueStep2 = ((maxValue - minValue) << 16) / dy;
            }
            // Alpha ramp along the line, in 16.16 fixed point.
            int val2 = minValue << 16;
            for (int row2 = y1; row2 < y2; row2++)
            {
                int col2 = xPos >> 16;
                if (row2 >= clipY1 && clipY2 >= row2 && col2 >= clipX1 && clipX2 >= col2)
                {
                    int frac2 = xPos & 0xffff;
                    rowBuffer[0] = ((65536 - frac2) >> 8) * val2 & ~0xffffff | rgb;
                    rowBuffer[1] = (frac2 >> 8) * val2 & ~0xffffff | rgb;
                    // Two pixels side by side, split across neighbouring columns.
                    gfx.drawRGB(rowBuffer, 0, 2, col2, row2, 2, 1, true);
                }
                xPos += slopeX;
                val2 += valueStep2;
            }
        }
    }

    // Dim overlay buffer.
    static int[] dimBuffer;

    // Allocates the dim overlay and fills it with translucent black.
    static void initDimBuffer()
    {
        // The overlay holds 2400 pixels.
        dimBuffer = new int[2400];
        fillDimBuffer(-872415232);
    }

    // Fills the dim overlay buffer with a single color.
    private static void fillDimBuffer(int value)
    {
        for (int i = 0; i < dimBuffer.length; i++)
        {
            dimBuffer[i] = value;
        }
    }
}
