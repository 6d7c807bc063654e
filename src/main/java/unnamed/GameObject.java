/*
 * Abstract base for scene objects. It holds a world position, a projected screen position, a
 * matching set of target coordinates, an animation frame and a packed flags word. Subclasses
 * supply update, render, place and shift, while the final helpers here only read or write these
 * fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class GameObject {
    
    public static final short[] PERMUTATION = new short[]{ 0,5,3,6,2,1 };
    
    public String name;
    
    public int posX;
    public int posY;
    public int posZ;
    
    public int screenX;
    public int screenY;
    
    public int frame;
    
    public int targetPosX;
    
    public int targetPosY;
    
    public int targetPosZ;
    
    public int targetScreenX;
    
    public int targetScreenY;
    
    public int aheadX;
    
    public int aheadY;
    
    public byte frameShift = 0x00;
    
    public int flags = 0x00000000;
    
    public boolean active;
    
    public abstract boolean update(boolean flag);
    
    public abstract void render(Graphics g, int x_off, int y_off);
    
    public abstract void place(int col, int row, int z);
    
    public abstract void shift(int col, int row, int z);
    
    public final void setFrameShift(byte shift) {
        // Stores one less than the argument, so 1 becomes 0 and 0 becomes -1, wrapping within byte
        // range.
        frameShift = (byte)(shift - 1);
    }
    
    /**
     * Indexes 0 and 1 return the 4-bit fields at bits 0-3 and 4-7, and indexes 2 to 4 return whole
     * bytes at bits 8-15, 16-23 and 24-31, so byte values above 127 come back negative. Any other
     * index returns -1. For flags 0x1234, index 1 gives 3 and index 2 gives 0x12.
     */
    public final byte getNibble(byte nibble) {
        byte nblout = -1;
        switch (nibble) {
            case 0 : nblout = (byte)(flags           & 15);
                     break;
            case 1 : nblout = (byte)((flags & 240)   >> 4);
                     break;
            case 2 : nblout = (byte)((flags & 65280) >> 8);
                     break;
            case 3 : nblout = (byte)((flags & 16711680) >> 16);
                     break;
            case 4 : nblout = (byte)((flags & 4278190080L) >> 24);
                     break;
        }
        return nblout;
    }
    
    public final boolean isAt(int mx, int my, int mz) {
        if (mx == posX && my == posY && mz == posZ) {
            return true;
        }
        return false;
    }
}
