/**
 * Abstract base that pairs a set of byte constants with a bundle of mutable public fields, leaving
 * subclasses to supply the behaviour in run(); since run() takes no arguments and returns nothing,
 * subclasses must read and write these fields.
 */
public abstract class OpCode
{
    public static final byte ALT_ZERO = 0;
    
    public static final byte ALT_ONE = 1;
    public static final byte ALT_TWO = 2;
    public static final byte ALT_THREE = 3;
    public static final byte ALT_FOUR = 4;
    
    /**
     * The TAG constants are split into two groups, but together they cover each value from 0 to 29
     * exactly once.
     */
    public static final byte TAG_FOUR = 4;
    public static final byte TAG_ELEVEN = 11;
    public static final byte TAG_TWENTY = 20;
    public static final byte TAG_TWENTY_ONE = 21;
    public static final byte TAG_TWENTY_FOUR = 24;
    
    /**
     * This is the only negative constant, set apart from the ALT values 0 to 4.
     */
    public static final byte ALT_NONE = -1;
    
    public static final byte TAG_ZERO = 0;
    public static final byte TAG_ONE = 1;
    public static final byte TAG_TWO = 2;
    public static final byte TAG_THREE = 3;
    public static final byte TAG_FIVE = 5;
    public static final byte TAG_SIX = 6;
    public static final byte TAG_SEVEN = 7;
    public static final byte TAG_EIGHT = 8;
    public static final byte TAG_NINE = 9;
    public static final byte TAG_TEN = 10;
    public static final byte TAG_TWELVE = 12;
    public static final byte TAG_THIRTEEN = 13;
    public static final byte TAG_FOURTEEN = 14;
    public static final byte TAG_FIFTEEN = 15;
    public static final byte TAG_SIXTEEN = 16;
    public static final byte TAG_SEVENTEEN = 17;
    public static final byte TAG_EIGHTEEN = 18;
    public static final byte TAG_NINETEEN = 19;
    public static final byte TAG_TWENTY_TWO = 22;
    public static final byte TAG_TWENTY_THREE = 23;
    public static final byte TAG_TWENTY_FIVE = 25;
    public static final byte TAG_TWENTY_SIX = 26;
    public static final byte TAG_TWENTY_SEVEN = 27;
    public static final byte TAG_TWENTY_EIGHT = 28;
    public static final byte TAG_TWENTY_NINE = 29;
    
    public byte level;
    public int start;
    public int end;
    public int offset;
    public int length;
    /**
     * Unlike its neighbours, this field has no modifier, so only classes in the same package can
     * reach it.
     */
    byte mode;
    public int posX;
    public int posY;
    public short width;
    public short height;
    public short depth;
    public boolean facingLeft;
    public byte phase;
    public int count;
    public int health;
    public int target;
    public byte state;
    public byte flags;
    /**
     * Both arrays start as null until something assigns them.
     */
    public byte[] data;
    public byte[][] table;
    public short tableSize;
    public byte priority;
    
    public abstract void run();
}
