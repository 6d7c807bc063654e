package unnamed;

import java.io.DataInputStream;

/**
 * 储存的人物信息
 *  
 *
 */
public final class SavedRecord extends Fighter {

	public SavedRecord(DataInputStream rs) {
		try {
			// Record layout: level byte, UTF name, count byte, then an id byte and a kind byte per
			// item. Kind 1 uses Gear, kind 2 uses Consumable, and other kinds are skipped.
			int _level = rs.readByte();
			String _name = rs.readUTF();
			Inventory items = new Inventory();
			int _count = rs.readByte();
			for (int i = 0; i < _count; i ++) {
				int k = rs.readByte();
				byte k2 = rs.readByte();
				if (k2 == 1) {
					items.addItem(Gear.findById(k), 0);
				} else if (k2 == 2) {
					items.addItem(Consumable.findById(k), 0);
				}
			}
			setup(_level, _name, items);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setup(int level, String name, Inventory items) {
		this.level = level;
		this.name = name;
		this.bag = items;
	}
}
