/*
 * Pairs one Item with its held count, and Inventory changes count in place and drops the rows it
 * empties.
 */
package unnamed;

/**
 * One row of an Inventory: an item and how many of it are held.
 */
public final class ItemEntry {
	public Item item;
	public int count;

	public ItemEntry(Item item, int count) {
		this.item = item;
		this.count = count;
	}

	public final Item getItem() {
		return item;
	}
}// end of ItemEntry
