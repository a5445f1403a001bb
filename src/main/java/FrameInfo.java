/**
 * Per-frame fields: label, kind, alignment, origin, layer, flip and span.
 */
public final class FrameInfo
{
    String label;
    byte	kind;
    byte	alignment;
    short     originX;
    short     originY;
    byte layer;
    byte		flipped;
    short     span;

    /**
     * The GameWorld argument is not used. All fields keep their default values.
     */
    public FrameInfo(GameWorld gameGameWorld)
    {

    }
}
