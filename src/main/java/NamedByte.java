/**
 * A public, mutable pair of a String and a byte, both set by the constructor.
 */
public final class NamedByte {
   public String name;
   public byte type;

   public NamedByte(String name, byte type) {
      this.name = name;
      this.type = type;
   }
}
