/*
 * Keeps counted rows of consumables and gear plus a gold total, and moves goods and gold between a
 * merchant's stock and the party pool Hero.pool. Every lookup goes through listFor, so a Gear
 * always lands in equipments and anything else in items, and rows are matched by object identity.
 * buy and sell leave the inventory they are called on unchanged and act only on Hero.pool, while
 * addRewards merges one inventory's rows into another.
 */
package unnamed;

import java.util.Vector;

/**
 * 物品栏: the Consumable and Gear items held, as ItemEntry rows, plus
 * gold. Hero.pool is the party's; a merchant's stock is its Fighter.bag.
 */
public final class Inventory {
	/**
	 * ItemEntry of Consumable
	 */
	public Vector items = new Vector();

	/**
	 * ItemEntry of Gear
	 */
	public Vector equipments = new Vector();

	public int gold;

	/**
	 * A null item is not a Gear, so it selects items.
	 */
	private Vector listFor(Item it) {
		return it instanceof Gear ? equipments : items;
	}

	/**
	 * The row holding it, or null.
	 */
	public ItemEntry getEntry(Item it) {
		// A linear scan comparing with ==, so an equal but distinct Item object is not found.
		Vector list = listFor(it);
		for (int i = 0; i < list.size(); i++) {
			ItemEntry e = (ItemEntry) list.elementAt(i);
			if (e.item == it) return e;
		}
		return null;
	}

	public int countOf(Item it) {
		ItemEntry e = getEntry(it);
		return e == null ? 0 : e.count;
	}

	/**
	 * Stacks onto an existing row or appends one, even for n 0 (a merchant's stock).
	 */
	public void addItem(Item it, int n) {
		if (it == null) return;
		ItemEntry e = getEntry(it);
		if (e != null) e.count += n;
		else listFor(it).addElement(new ItemEntry(it, n));
	}

	/**
	 * Takes n away; false and no change if fewer are held. A row reaching 0 is removed.
	 */
	public boolean removeItem(Item it, int n) {
		ItemEntry e = getEntry(it);
		// Example: with 3 held, removing 4 returns false and keeps 3, while removing 3 leaves 0
		// and drops the row. A zero-count stock row is also dropped by removeItem(it, 0).
		if (e == null || e.count < n) return false;
		e.count -= n;
		if (e.count <= 0) listFor(it).removeElement(e);
		return true;
	}

	/**
	 * Drops the whole row, whatever its count.
	 */
	public void discard(Item it) {
		ItemEntry e = getEntry(it);
		if (e != null) listFor(it).removeElement(e);
	}

	/**
	 * A new Vector of the gear rows whose slot type (attr 5) is slotType.
	 */
	public Vector itemsFor(int slotType) {
		Vector v = new Vector();
		for (int i = 0; i < equipments.size(); i++) {
			ItemEntry e = (ItemEntry) equipments.elementAt(i);
			// Each row is cast to Gear, which listFor guarantees for rows added through addItem.
			if (((Gear) e.item).getAttr(5) == slotType) v.addElement(e);
		}
		return v;
	}

	public void addGold(int n) {
		gold += n;
	}

	public void spendGold(int n) {
		gold -= n;
	}

	public boolean canAfford(Item it) {
		// Compares this inventory's own gold with the price of a single unit, whatever n a later
		// buy uses.
		return gold >= it.amount;
	}

	/**
	 * Called on a merchant's stock: the party pays the price and gets the items.
	 */
	public void buy(Item it, int n) {
		// Example: amount 30 and n 2 take 60 gold from the pool and add 2 to its count for the
		// item.
		Hero.pool.spendGold(it.amount * n);
		Hero.pool.addItem(it, n);
	}

	/**
	 * Called on a merchant's stock: the party gives the items and gets a quarter of the price, at
	 * least 1 each.
	 */
	public void sell(Item it, int n) {
		// Example: amount 10 pays 10>>2 = 2 each, so selling 5 gives 10 gold. Amount 3 shifts to 0
		// and pays the minimum of 1. No gold is paid when the pool holds fewer than n.
		if (Hero.pool.removeItem(it, n)) Hero.pool.addGold(Math.max(1, it.amount >> 2) * n);
	}

	public static void addRewards(Inventory to, Inventory from) {
		int i;
		ItemEntry e;
		// Gold is not carried over, items are added before gear, and to shares the same Item
		// objects as from.
		for (i = 0; i < from.items.size(); i++) {
			e = (ItemEntry) from.items.elementAt(i);
			to.addItem(e.item, e.count);
		}
		for (i = 0; i < from.equipments.size(); i++) {
			e = (ItemEntry) from.equipments.elementAt(i);
			to.addItem(e.item, e.count);
		}
	}
}// end of Inventory
