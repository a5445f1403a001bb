/**
 * Plain data holder. The constructor leaves every field at its default value.
 */
public final class Equipment {
   String name;
   String resourcePath;
   byte type;
   byte flags;
   byte layer;
   short width;
   short height;
   byte offsetX;
   byte offsetY;
   byte frameCount;
   short duration;

   public Equipment(GameWorld world) {
   }
}
