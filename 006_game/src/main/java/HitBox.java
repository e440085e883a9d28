// One sprite rectangle: clip area in world coordinates, the source offset and image to draw,
// and the boundsTable column and kind of the thing it shows.
final class HitBox {
    /**
     * Shorts limit coordinates and sizes to -32768..32767.
     */
    short x, y, width, height;
    short srcX, srcY;
    byte imageId;
    short ownerId;
    byte kind;

    HitBox() {
    }

    /**
     * Copies every field; a field added to the class must be copied here too.
     */
    HitBox(HitBox other) {
        x = other.x;
        y = other.y;
        width = other.width;
        height = other.height;
        srcX = other.srcX;
        srcY = other.srcY;
        imageId = other.imageId;
        ownerId = other.ownerId;
        kind = other.kind;
    }
}
