/*
 * Renders a pseudo-3D track from a packed byte blob and leaves the drawing of road rows to a
 * subclass. The constructor reads per-variant colours, has the subclass allocate its buffers and
 * loads the background and hill strips. It then parses the blob through loadTrack into CarPhysics
 * points and a level array. Each frame prepareFrame updates the physics and projects the track
 * into three 180-row tables of x, scale and depth. paintScene then draws the sky, the scrolling
 * strips and the road fill before calling drawSegments. After release sets disposed, prepareFrame
 * does nothing.
 */
package com.bradetro.j2me.colin;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class TrackView {
    // Background image id per track variant; id + 6 is the matching hill strip
    public static final int[] imageIds = {
        13, 14, 13, 14, 15, 14, 15, 15, 13, 14
    };

    public boolean initialized;
    public boolean running;
    public boolean paused;
    public boolean disposed;
    /**
     * Five only for variant 2; its reversed form, 7, gets four.
     */
    public int laneCount;
    /**
     * Per-row tables indexed by screen row 0-179; a depth of Integer.MAX_VALUE means no track
     * landed on that row this frame.
     */
    protected int[] xs;
    public int[] rowDepths;
    protected int[] scales;
    public int topRow;
    public int trackLength;
    public int roadWidth;
    public int stepSize;
    public int segmentCount;
    public int roadColor;
    public int skyColor;
    public Image background;
    protected int imageHeight;
    protected int imageWidth;
    protected int maxScroll;
    protected int scrollX;
    public Image overlayImage;
    public Image hillImage;
    public int hillWidth;
    public int hillY;
    protected com.bradetro.j2me.racetrack.TrackNode camera;
    public byte[] levels;
    public com.bradetro.j2me.racetrack.CarPhysics track;
    protected Racer owner;
    protected int lastHeading;
    protected int variant;

    /**
     * allocateBuffers runs before the subclass constructor body, so the subclass sees only the
     * state set above that call.
     */
    public TrackView(Racer racer, int trackVariant, byte[] data) {
        this.owner = racer;
        this.variant = trackVariant;
        skyColor = TrackPalette.brightShades[trackVariant];
        roadColor = TrackPalette.darkShades[trackVariant];
        allocateBuffers();
        camera = new com.bradetro.j2me.racetrack.TrackNode(0, 0, 0);
        background = GameScreen.loadImage(imageIds[trackVariant]);
        imageHeight = background.getHeight();
        imageWidth = background.getWidth();
        maxScroll = 176 - imageWidth; // SCREEN_WIDTH - imageWidth
        hillImage = GameScreen.loadImage(imageIds[trackVariant] + 6);
        hillWidth = hillImage.getWidth();
        hillY = imageHeight - hillImage.getHeight();
        loadTrack(trackVariant, data);
        initialized = true;
        running = true;
        paused = false;
        laneCount = (trackVariant != 2) ? 4 : 5;
    }

    // Projects the track ahead into per-row x, scale and depth tables
    protected void projectTrack() {
        topRow = 179;
        int px = -1000;
        int prevScale = Integer.MIN_VALUE;
        int prevZ = Integer.MIN_VALUE;
        int prevY = Integer.MIN_VALUE;
        int prevX = Integer.MIN_VALUE;

        // Integer.MAX_VALUE marks a row not yet filled this frame
        for (int i = 0; i < 180; i++)
            rowDepths[i] = Integer.MAX_VALUE;

        // Samples from px -1000 out to 32768; each step equals the sample's depth, at least 16, so
        // distant samples are sparser.
        while (px < 32768) {
            com.bradetro.j2me.racetrack.TrackNode pt = track.sampleTrack(px);
            int scale = projectPoint(pt);
            int sx = pt.x;
            int sy = pt.y;
            int sz = pt.z;

            // Sample further ahead the deeper the point, at least 16
            px += (sz > 16) ? sz : 16;

            int dy = prevY - sy;
            // A sample fills rows only if it rises on screen, lies within rows 0-179 and is no
            // nearer than the last one, so track folding back toward the viewer adds nothing.
            if (dy > 0 && sy < 180 && sy >= 0 && sz >= prevZ) {
                if (sy < topRow && sy >= 0) {
                    topRow = sy;
                }
                // The first accepted sample has no predecessor; copying its own values makes every
                // step below zero, so it fills the rows below it with one value.
                if (prevY == Integer.MIN_VALUE) {
                    prevX = sx;
                    prevZ = sz;
                    prevScale = scale;
                }

                // Interpolate between this point and the previous one over the rows they span
                int stepX = ((prevX - sx) << 12) / dy;
                int stepZ = ((prevZ - sz) << 12) / dy;
                int stepScale = ((prevScale - scale) << 12) / dy;

                int i = dy;
                if (180 - sy < dy)
                    i = 180 - sy;
                while (sy + i > 0) {
                    if (i <= 0)
                        break;
                    i--;
                    int adjY = sy + i;
                    int adjZ = sz + ((i * stepZ) >> 12);

                    // Nearer segments win; rows already filled are kept
                    if (rowDepths[adjY] == Integer.MAX_VALUE) {
                        scales[adjY] = scale + ((i * stepScale) >> 12);
                        xs[adjY] = sx + ((i * stepX) >> 12);
                        rowDepths[adjY] = adjZ;
                    }
                }
            }
            prevX = sx;
            prevY = sy;
            prevZ = sz;
            prevScale = scale;
            // A previous sample below the screen thus limits the next span to rows up to 179.
            if (prevY > 180)
                prevY = 180;
        }
    }

    /**
     * Divides 1024000 by the depth to get a scale with 12 fractional bits, then overwrites pt.x
     * and pt.y with screen coordinates. At z 250 the scale is 4096, or 1.0, so x 100 becomes 188;
     * at z 500 it is 2048 and x 100 becomes 138. A zero depth is set to 1 first to avoid dividing
     * by zero.
     */
    public int projectPoint(com.bradetro.j2me.racetrack.TrackNode pt) {
        if (pt.z == 0)
            pt.z = 1;
        int scale = (int)(1024000L / pt.z);
        pt.x = 88 + (scale * pt.x >> 12); // screen centre x
        pt.y = 212 + (scale * pt.y >> 12);
        return scale;
    }

    public void paintScene(Graphics g) {
        if (background == null)
            return;
        int sky = 105 - track.getTilt(); // horizon line
        int baseY = 24 + topRow;
        g.setColor(skyColor);
        g.fillRect(0, 24, 176, sky);
        // Both strips scroll with the heading, one full width per 360 degrees
        scrollX = ((track.state.heading << 12) * imageWidth / 360) >> 12;
        int hillX = ((track.state.heading << 12) * hillWidth / 360) >> 12;
        int hillBaseY = sky;

        // Wrapping keeps the strip's left edge between -width and 176, and the extra copies fill
        // the gap on either side. Width 352 at heading 90 gives hillX 88, so a second copy drawn
        // at -264 covers x 0-87.
        if (hillX > 176) hillX -= hillWidth;
        else if (hillX < -hillWidth) hillX += hillWidth;
        g.drawImage(hillImage, hillX, hillBaseY, Graphics.LEFT | Graphics.BOTTOM);
        if (hillX > 0) g.drawImage(hillImage, hillX - hillWidth, hillBaseY, Graphics.LEFT | Graphics.BOTTOM);
        if (hillX < -(hillWidth - 176)) g.drawImage(hillImage, hillX + hillWidth, hillBaseY, Graphics.LEFT | Graphics.BOTTOM);
        if (scrollX > 176) scrollX -= imageWidth;
        else if (scrollX < -imageWidth) scrollX += imageWidth;

        g.drawImage(background, scrollX, sky, Graphics.LEFT | Graphics.BOTTOM);

        if (scrollX > 0)
            g.drawImage(background, scrollX - imageWidth, sky, Graphics.LEFT | Graphics.BOTTOM);
        if (scrollX < -(imageWidth - 176))
            g.drawImage(background, scrollX + imageWidth, sky, Graphics.LEFT | Graphics.BOTTOM);

        // The road fill starts at whichever is higher on screen, the first road row or the
        // horizon, and runs down to y 204.
        int roadTop = (baseY < sky) ? baseY : sky;
        lastHeading = track.state.heading;
        g.setColor(roadColor);
        g.fillRect(0, roadTop, 176, 204 - roadTop);
        drawSegments(g);
    }

    /**
     * Skipped once released, since the row tables are then null.
     */
    public void prepareFrame() {
        if (!disposed) {
            track.update();
            track.projectTrack();
            projectTrack();
        }
    }

    public int getAngleDelta() {
        return track.angleDelta;
    }

    public void loadTrack(int trackVariant, byte[] data) {
        // Variants 5-9 are tracks 0-4 driven in reverse
        boolean reversed = false;
        if (trackVariant > 4) {
            reversed = true;
            trackVariant -= 5;
        }
        
        // Offsets of the point data and the level data of each track inside the blob
        int trackOffset = -1;
        int levelsOffset = -1;
        switch (trackVariant) {
        case 0:
            trackOffset = 0;
            levelsOffset = 562;
            break;
        case 1:
            trackOffset = 787;
            levelsOffset = 1367;
            break;
        case 2:
            trackOffset = 1593;
            levelsOffset = 2179;
            break;
        case 3:
            trackOffset = 2414;
            levelsOffset = 2970;
            break;
        case 4:
            trackOffset = 3202;
            levelsOffset = 3806;
            break;
        default:
            break;
        }
        
        try {
            // The first short at the track offset counts the shorts that follow: one road width,
            // then x, y, z triples. A count of 187 gives 62 segments and a read of 374 bytes.
            DataInputStream blobStream = new DataInputStream(
                    new ByteArrayInputStream(data, trackOffset, 2));
            short blobLength = blobStream.readShort();
            segmentCount = blobLength / 3;
            blobStream.close();
            
            track = new com.bradetro.j2me.racetrack.CarPhysics(owner, 250);
            
            DataInputStream trackDataStream = new DataInputStream(
                    new ByteArrayInputStream(data, trackOffset + 2, blobLength << 1));
            roadWidth = trackDataStream.readShort() * 3;
            
            for (int i = 0; i < segmentCount; i++) {
                short rawX = trackDataStream.readShort();
                short rawY = trackDataStream.readShort();
                short rawZ = trackDataStream.readShort();
                track.addPoint(rawX, rawY, rawZ, reversed);
            }
            trackDataStream.close();

            DataInputStream levelsHeader = new DataInputStream(
                    new ByteArrayInputStream(data, levelsOffset, 2));
            byte levelCount = levelsHeader.readByte();
            // Rounded up: 5 levels take 3 bytes, the loop below unpacks levels 0-3 from two bytes,
            // and the odd step stores the third byte whole in level 4.
            int packedSize = (levelCount + 1) / 2;
            levelsHeader.close();

            // Levels are packed as two 4-bit values per byte, stored offset by -128
            DataInputStream levelsStream = new DataInputStream(
                    new ByteArrayInputStream(data, levelsOffset + 1, packedSize));
            int[] packed = new int[packedSize];
            levels = new byte[levelCount];
            // An odd count leaves the last level, alone in the final byte, for the step below.
            for (int i = 0; i < levelCount - 1; i += 2) {
                // Adding 128 maps the signed byte into 0-255 before the nibbles are split.
                packed[i >> 1] = levelsStream.readByte() + 128;
                levels[i] = (byte) (packed[i >> 1] & 0x0F);
                levels[i + 1] = (byte) ((packed[i >> 1] & 0xF0) >> 4);
            }
            if ((levelCount & 1) == 1) {
                packed[levelCount >> 1] = levelsStream.readByte() + 128;
                levels[levelCount - 1] = (byte) packed[levelCount >> 1];
            }
            if (reversed) {
                for (int i = 0; i < levels.length / 2; i++) {
                    byte tmp = levels[i];
                    levels[i] = levels[levels.length - i - 1];
                    levels[levels.length - i - 1] = tmp;
                }
            }

            trackLength = track.buildTrack();
            stepSize = roadWidth / 15;
        } catch (IOException e) {
        }
    }

    /**
     * Called from the constructor before any image is read, so it must create xs, rowDepths and
     * scales for projectTrack.
     */
    public abstract void allocateBuffers();

    /**
     * prepareFrame checks disposed, so an implementation that frees the row tables has to set it,
     * as StripeTrackView does.
     */
    public abstract void release();

    /**
     * Called at the end of paintScene, after the sky, strips and road fill, with topRow and the
     * row tables left by the last prepareFrame.
     */
    public abstract void drawSegments(Graphics g);
}
