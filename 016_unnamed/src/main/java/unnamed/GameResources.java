/*
 * Loads game data from resource files grouped into numbered chunks, and turns it into sprites, map
 * objects, animations and screen frames. Text, room and sprite-map entries come 100 to a file, and
 * images come imagesPerFile to a file. Each kind keeps one reusable byte buffer that holds its
 * current chunk, so another entry from the same chunk needs no new file read. readObject builds
 * map objects from a type code and asks createAnimation for their animation. loadResources fills
 * the shared resource table over three calls, and addFrame depends on that table being complete.
 */
package unnamed;

import iso.DaVinciMidlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class GameResources extends GameSave {
    
    /**
     * Chunk number whose bytes textBuffer currently holds; textLength is the count of valid bytes
     * in it.
     */
    private int textChunk;
    private byte[] textBuffer;
    private int textLength;
    private int roomChunk;
    private byte[] roomBuffer;
    private int roomLength;
    private int mapChunk;
    private byte[] mapBuffer;
    private int mapLength;
    private int imageChunk;
    private byte[] imageBuffer;
    private int imageLength;

    public GameResources(String suite, boolean music, boolean sound, boolean tv, String folder, DaVinciMidlet midlet) {
        super(suite, music, sound, tv, folder, midlet);
        // Only imageChunk starts at -1; the other chunk fields start at 0, so chunk 0 of text,
        // rooms and maps is treated as already loaded and its file is not read on the first call.
        imageChunk = -1;
    }

    public final DataInputStream openTextStream(int index) throws IOException {
        DataInputStream source;
        // Example: index 205 selects chunk 2, reads t2.dat unless that chunk is already held, and
        // passes 205 % 100 - 1 = 4 to skipToEntry.
        int chunk = index / 100;
        if (chunk != textChunk) {
            textChunk = chunk;
            if (null == textBuffer) {
                // A chunk file is read into this fixed 2500-byte buffer, allocated once and reused
                // for every text chunk.
                textBuffer = new byte[2500];
            }
            InputStream input = getClass().getResourceAsStream(resourcePath(new StringBuffer().append("t").append(textChunk).append(".dat").toString()));
            int count = 0;
            // Reads until end of stream, each pass appending after the bytes read so far.
            for (int size = 0; -1 < size; size = input.read(textBuffer, count, textBuffer.length - count)) {
                count += size;
            }
            textLength = count;
            input.close();
        }
        // A fresh stream over the cached bytes is returned on each call, so callers can read and
        // close it without touching the cache.
        source = new DataInputStream(new ByteArrayInputStream(textBuffer, 0, textLength));
        skipToEntry(source, index % 100 - 1);
        return source;
    }
    
    public final DataInputStream openRoomStream(int index) throws IOException {
        DataInputStream output;
        int chunk = index / 100;
        // Same chunk scheme as openTextStream, with files named i<chunk>.dat and a 10500-byte
        // buffer.
        if (chunk != roomChunk) {
            roomChunk = chunk;
            if (null == roomBuffer) {
                roomBuffer = new byte[10500];
            }
            InputStream input = getClass().getResourceAsStream(resourcePath(new StringBuffer().append("i").append(roomChunk).append(".dat").toString()));
            int size = 0;
            for (int count = 0; -1 < count; count = input.read(roomBuffer, size, roomBuffer.length - size)) {
                size += count;
            }
            roomLength = size;
            input.close();
        }
        output = new DataInputStream(new ByteArrayInputStream(roomBuffer, 0, roomLength));
        skipToEntry(output, index % 100 - 1);
        return output;
    }

    public final DataInputStream openSpriteMapStream(int index) throws IOException {
        DataInputStream stream;
        int chunk = index / 100;
        // Same chunk scheme again, with files named m<chunk>.dat and a 1250-byte buffer.
        if (chunk != mapChunk) {
            mapChunk = chunk;
            if (null == mapBuffer) {
                mapBuffer = new byte[1250];
            }
            InputStream source = getClass().getResourceAsStream(resourcePath(new StringBuffer().append("m").append(mapChunk).append(".dat").toString()));
            int count = 0;
            for (int size = 0; -1 < size; size = source.read(mapBuffer, count, mapBuffer.length - count)) {
                count += size;
            }
            mapLength = count;
            source.close();
        }
        stream = new DataInputStream(new ByteArrayInputStream(mapBuffer, 0, mapLength));
        skipToEntry(stream, index % 100 - 1);
        return stream;
    }
    
    public final Sprite openSprite(int index) throws IOException {
        // Image files hold imagesPerFile entries each; entries here count from 0, unlike the other
        // files.
        int chunk = index / imagesPerFile;
        // Because imageChunk starts at -1, the first call always reads a file, chunk 0 included.
        if (chunk != imageChunk) {
            if (null == imageBuffer) {
                imageBuffer = new byte[71000];
            }
            imageChunk = chunk;
            String path = resourcePath(new StringBuffer().append("img").append(imageChunk).append(".dat").toString());
            InputStream input = getClass().getResourceAsStream(path);
            int count = 0;
            for (int length = 0; -1 < length; length = input.read(imageBuffer, count, imageBuffer.length - count)) {
                count += length;
            }
            imageLength = count;
            input.close();
        }
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(imageBuffer, 0, imageLength));
        // Example: if imagesPerFile were 10, index 23 would read img2.dat and skip 3 entries; the
        // entry's first byte then picks the sprite class in readSprite.
        skipToEntry(stream, index - imagesPerFile * chunk);
        return readSprite(stream.readByte(), stream);
    }

    public final MapObject readObject(DataInputStream archive, Context context) throws Exception {
        MapObject object;
        // The leading short picks the class, and each constructor reads the rest of the record
        // from the same stream.
        short type = archive.readShort();
        switch (type) {
            case 7:
                object = new Guard(type, archive, context);
                object.animation = createAnimation(object);
                break;
            case 10:
                object = new MovingObject(type, archive, context);
                object.animation = createAnimation(object);
                break;
            // Triggers, item elements and music objects get no animation from this method.
            case 11:
                object = new Trigger(type, archive, context);
                break;
            case 12:
                object = new ItemElement(type, archive, context);
                break;
            case 13:
            case 14:
            case 15:
                object = new Bonus(type, archive, context);
                object.animation = createAnimation(object);
                break;
            case 18:
                object = new TimedTile(type, archive, context);
                object.animation = createAnimation(object);
                break;
            case 19:
            case 23:
                object = new TriggerTile(type, archive, context);
                object.animation = createAnimation(object);
                break;
            case 20:
            case 21:
            case 22:
                object = new Card(type, archive, context);
                object.animation = createAnimation(object);
                break;
            case 30:
                object = new IdleObject(type, archive, context);
                object.animation = createAnimation(object);
                break;
            case 199:
                object = new Music(type, archive, context);
                break;
            case 250:
            case 251:
            case 252:
            case 253:
            case 254:
            case 255:
            case 256:
            case 257:
            case 258:
                object = new MirroredTransition(type, archive, context);
                object.animation = createAnimation(object);
                break;
            default:
                // Any type code not listed above becomes a TileLayer.
                object = new TileLayer(type, archive, context);
                object.animation = createAnimation(object);
        }
        return object;
    }

    public final Animation createAnimation(MapObject object) {
        Animation animation;
        // Kinds 0, 1, 7 and 10 are the Actors.
        switch (object.type) {
            case 0:
            case 1:
            case 7:
            case 10:
                animation = new TilePainter((Actor) object);
                break;
            case 19:
            case 23: {
                FrameAnimation anim = new FrameAnimation(object);
                anim.setFrames(1, 3);
                animation = anim;
                break;
            }
            case 21:
                animation = new LabelRenderer((Card) object);
                break;
            // Every other type, such as bonuses, timed tiles and transitions, gets a
            // ClippedAnimation, which draws the sprite bottom-aligned.
            default:
                animation = new ClippedAnimation();
                break;
        }
        return animation;
    }

    /**
     * Meant to be called repeatedly until it returns true. The first call loads four fonts, the
     * menu texts and the frame mark. The second loads three more fonts and the frame side, top and
     * room-icon sprites. Every later call loads the frame background and sprite 8.
     */
    public final boolean loadResources() {
        // Presence of HEADING_FONT marks the first stage done, ITEM_FONT the second.
        if (null == GameSave.resourceTable.get(GameSave.HEADING_FONT)) {
            GameSave.resourceTable.put(GameSave.GAME, this);
            GameSave.resourceTable.put(GameSave.HEADING_FONT, new TextStyle(0, 1, 5441793));
            GameSave.resourceTable.put(GameSave.TEXT_FONT, new TextStyle(8, 0, 3874816));
            GameSave.resourceTable.put(GameSave.ITEM_DIMMED_FONT, new TextStyle(8, 0, 9074520));
            GameSave.resourceTable.put(GameSave.ITEM_FOCUSED_FONT, new TextStyle(8, 1, 5441793));
            // IO errors are only printed; the stage's marker font is already stored, so the stage
            // is not retried on the next call.
            try {
                GameSave.resourceTable.put(GameSave.MENU_TEXTS, StringTable.load(new DataInputStream(getClass().getResourceAsStream(resourcePath("mn.dat")))));
                GameSave.resourceTable.put(GameSave.FRAME_MARK, openSprite(2));
            } catch (IOException e) {
                System.out.println(e.getMessage());
                e.printStackTrace();
            }
            return false;
        }
        if (null == GameSave.resourceTable.get(GameSave.ITEM_FONT)) {
            GameSave.resourceTable.put(GameSave.ITEM_FONT, new TextStyle(8, 0, 3874816));
            GameSave.resourceTable.put(GameSave.LABEL_FONT, new TextStyle(8, 0, 16752384));
            GameSave.resourceTable.put(GameSave.TITLE_FONT, new TextStyle(0, 1, 15586733));
            try {
                GameSave.resourceTable.put(GameSave.FRAME_SIDE, openSprite(3));
                GameSave.resourceTable.put(GameSave.FRAME_TOP, openSprite(4));
                GameSave.resourceTable.put(GameSave.ROOM_ICONS, openSprite(9));
            } catch (IOException e) {
                System.out.println(e.getMessage());
                e.printStackTrace();
            }
            return false;
        }
        // Runs again on every call once both earlier stages are recorded.
        try {
            GameSave.resourceTable.put(GameSave.FRAME_BACKGROUND, openSprite(5));
            GameSave.resourceTable.put(GameSave.RES_KEY_14, openSprite(8));
        } catch (IOException e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
        return true;
    }

    public final void playSound(int sfxId) {
        // Plays only when effects are both available and switched on.
        if (sfxAvailable && sfxOn) {
            Music.playSound(sfxId);
        }
    }

    /**
     * Adds a framed panel to parent from widgets: a filled color box, the background bar, right
     * and left side bars (frames 0 and 1 of the side sprite), bottom and top bars (frames 0 and 1
     * of the top sprite) and the mark button. loadResources must have finished first, because
     * every frame sprite is read from the resource table and dereferenced.
     */
    public final void addFrame(Container parent, int x, int y, int cx, int cy) {
        ColorBox box = new ColorBox(parent, x, y, cx, cy, 1, 2);
        box.setColor(15586733);
        parent.add(box);
        Object sprite = GameSave.resourceTable.get(GameSave.FRAME_BACKGROUND);
        Bar bar = new Bar(parent, x, y, cx, cy, 4, 16);
        bar.setSprite((Sprite) sprite);
        bar.setFrame(0);
        parent.add(bar);
        sprite = GameSave.resourceTable.get(GameSave.FRAME_SIDE);
        // This x puts the right bar's right edge on the panel's right edge: x + cx - sprite width.
        bar = new Bar(parent, x + cx - ((Sprite) sprite).getWidth(), y, ((Sprite) sprite).getWidth(), cy, 8, 16);
        bar.setSprite((Sprite) sprite);
        bar.setFrame(0);
        parent.add(bar);
        bar = new Bar(parent, x, y, ((Sprite) sprite).getWidth(), cy, 4, 16);
        bar.setSprite((Sprite) sprite);
        bar.setFrame(1);
        parent.add(bar);
        sprite = GameSave.resourceTable.get(GameSave.FRAME_TOP);
        // borderWidth serves as the inset at each end of the horizontal bars, so the bar is
        // shortened by twice that.
        bar = new Bar(parent, x + ScreenBuilder.borderWidth, y + cy - ((Sprite) sprite).getHeight(), cx - (ScreenBuilder.borderWidth << 1), ((Sprite) sprite).getHeight(), 4, 16);
        bar.setSprite((Sprite) sprite);
        bar.setFrame(0);
        parent.add(bar);
        // Example: with x 0, cx 100 and borderWidth 4, both horizontal bars start at 4 and are 92
        // wide.
        bar = new Bar(parent, x + ScreenBuilder.borderWidth, y, cx - (ScreenBuilder.borderWidth << 1), ((Sprite) sprite).getHeight(), 4, 16);
        bar.setSprite((Sprite) sprite);
        bar.setFrame(1);
        parent.add(bar);
        sprite = GameSave.resourceTable.get(GameSave.FRAME_MARK);
        // The mark ends 6 pixels in from the right edge: with x 0, cx 100 and a mark 10 pixels
        // wide, it starts at 84.
        Button button = new Button(parent, x + cx - (((Sprite) sprite).getWidth() + 6), y, ((Sprite) sprite).getWidth(), cy, 4, 2);
        button.setSprite((Sprite) sprite);
        button.setFrame(0);
        parent.add(button);
    }

    /**
     * Kinds 1, 2, 3 and -1 map to sprite classes, and any other kind gives null. The source is
     * closed either way, so callers must not read from it afterwards.
     */
    public final Sprite readSprite(int kind, DataInputStream source) throws IOException {
        Sprite sprite = null;
        switch (kind) {
            case 1:
                sprite = new FrameSprite(source);
                break;
            case 2:
                sprite = new TileSprite(source);
                break;
            case 3:
                sprite = new ListSprite(source);
                break;
            case -1:
                sprite = new SpriteSheet(source);
                break;
        }
        source.close();
        return sprite;
    }
}
