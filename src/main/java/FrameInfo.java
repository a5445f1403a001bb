/**
 * A piece of equipment, as equip.dat holds it: its name, the slot it is worn in, the party
 * member who may wear it, its attack and defence, the level it needs, and two values nothing
 * reads.
 */
public final class FrameInfo
{
    String label;
    byte	slot;
    byte	wearer;
    short     attack;
    short     defense;
    byte minLevel;
    byte		flipped;
    short     span;

    /**
     * The GameWorld argument is not used. All fields keep their default values.
     */
    public FrameInfo(GameWorld world)
    {

    }
}
