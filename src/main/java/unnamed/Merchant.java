/*
 * Builds a merchant from one binary record, turning each listed id into a Gear or Consumable stock
 * row with count 0, and stores the result as the Fighter's id, name and bag.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * 商人: a merchant's name and stock, read from /mcht.
 */
public final class Merchant extends Fighter {

	public Merchant(DataInputStream dis) {
		try {
			// Record layout: id byte, UTF name, count byte, then an id byte and a kind byte per
			// item. Kind 1 uses Gear, kind 2 uses Consumable, and other kinds are skipped.
			int id = dis.readByte();
			String name = dis.readUTF();
			// Every row starts at count 0, so the stock lists goods without a quantity.
			Inventory items = new Inventory();
			int count = dis.readByte();
			for (int i = 0; i < count; i ++) {
				int itemId = dis.readByte();
				byte kind = dis.readByte();
				if (kind == 1) {
					items.addItem(Gear.findById(itemId), 0);
				} else if (kind == 2) {
					items.addItem(Consumable.findById(itemId), 0);
				}
			}
			setup(id, name, items);
		} catch (Exception e) {
			// On a read error setup is never called, so id, name and bag keep whatever Fighter
			// gave them.
			e.printStackTrace();
		}
	}

	private void setup(int id, String name, Inventory items) {
		this.id = id;
		this.name = name;
		this.bag = items;
	}
}
