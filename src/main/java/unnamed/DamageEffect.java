/*
 * Holds two tables read from a stream, damage and extra mana cost for each level, and returns the
 * entry for a level after clamping the level into the table.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * Direct damage of a skill (effects[0]), one entry per skill level (Hero.combo).
 */
public final class DamageEffect {
	private int[] damages;
	private int[] manaBonuses;

	public DamageEffect(DataInputStream dis) {
		try {
			// Layout: count byte, then per level a damage short and a mana bonus short.
			int n = dis.readByte();
			// If the count read fails, both arrays stay null and every lookup gives 0. A failure
			// later on leaves the unread entries at 0.
			damages = new int[n];
			manaBonuses = new int[n];
			for (int i = 0; i < n; i++) {
				damages[i] = dis.readShort();
				manaBonuses[i] = dis.readShort();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Levels past the last entry use the last one; an empty table gives 0.
	 */
	private static int at(int[] values, int level) {
		if (values == null || values.length == 0) return 0;
		// With three entries, level -1 reads index 0 and level 7 reads index 2.
		if (level < 0) level = 0;
		if (level >= values.length) level = values.length - 1;
		return values[level];
	}

	/**
	 * 伤害
	 */
	public int damageAt(int level) {
		return at(damages, level);
	}

	/**
	 * 额外内力消耗
	 */
	public int bonusAt(int level) {
		return at(manaBonuses, level);
	}
}// end of DamageEffect
