/*
 * Reads a count-prefixed list of Effect records from a data stream into a Vector. It exposes them
 * as an array and as a check for one fixed entry name.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class ItemTable {
     
    public Vector items;
    
    public ItemTable(DataInputStream is) {
        short itemCount;
        try {
            // The count is a signed byte, so a negative count yields an empty list.
            itemCount = (short)is.readByte();
            Vector items2 = new Vector();
            for (int i=0;i<itemCount;i++) {
                // Each record is a UTF string, two bytes and two shorts, passed to Effect in that
                // order.
                items2.addElement(new Effect(is.readUTF(),
                                             is.readByte(), 
                                             is.readByte(),
                                             is.readShort(),
                                             is.readShort()));
            }
            // items is assigned only after every record is read, so a read failure leaves it null.
            items = items2;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final Effect[] getItems() {
        Effect[] items2 = new Effect[items.size()];
        for (int i=0;i<items.size();i++) {
            items2[i] = (Effect)items.elementAt(i); 
        }
        return items2;
    }
    
    public final boolean hasTargetEntry() {
        Effect[] items = getItems();
        for (int i=0;i<items.length;i++) {
            if (items[i].name.equals("生命")) {
                return true;
            }
        }
        return false;
    }
}
