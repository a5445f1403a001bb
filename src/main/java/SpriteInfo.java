/**
 * A skill, as skill.dat holds it: its targets, damage, status, effect and costs.
 */
public final class SpriteInfo {

    short id;
    String name;
    String label;
    byte targetType;
    byte useMode;
    byte damageType;
    byte actionType;
    byte effect;
    byte statusType;
    byte statusChance;
    short statusPower;
    byte statusTurns;
    byte[] hitFrames;
    short[] hitValues;
    byte cureType;
    short hpCost;
    short mpCost;
    short rageCost;
    byte shakeFrame;

    public SpriteInfo(GameWorld world) {
    }
}
