/**
 * SpriteInfo is a data structure to hold the sprite data in the game.
 */
public final class SpriteInfo {

    short id;
    String name;
    String label;
    byte targetType;
    byte useMode;
    byte damageType;
    byte flags;
    byte layer;
    byte statusType;
    byte statusChance;
    short statusPower;
    byte statusTurns;
    byte[] hitFrames;
    short[] hitValues;
    byte spriteKind;
    short originX;
    short originY;
    short spanLength;
    byte shakeFrame;

    public SpriteInfo(GameWorld world) {
    }
}
