/**
 * SpriteInfo is a data structure to hold the sprite data in the game.
 */
public final class SpriteInfo {

    short typeId;
    String name;
    String label;
    byte widthCode;
    byte heightCode;
    byte frameCode;
    byte flags;
    byte layer;
    byte shadowCode;
    byte offsetCode;
    short paletteId;
    byte extra;
    byte[] frames;
    short[] frameIndexes;
    byte spriteKind;
    short originX;
    short originY;
    short spanLength;
    byte group;

    public SpriteInfo(GameWorld world) {
    }
}
