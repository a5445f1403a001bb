/**
 * Record of name, description, type codes, stat values and price; the constructor sets nothing.
 */
public final class Equipment {
   String name;
   String description;
   byte type;
   byte targetType;
   byte special;
   short hpBase;
   short mpBase;
   byte hpPercent;
   byte mpPercent;
   byte cureType;
   short price;

   public Equipment(GameWorld world) {
   }
}
