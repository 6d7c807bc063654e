/*
 * Holds a skill's attack-percent bonus, read from the stream as one short, and turns it into a
 * damage value and a crit rate for a given Fighter.
 */
package unnamed;

import java.io.DataInputStream;

public final class AttackBonus {
	/**
	 * 攻击力
	 */
	public int attackPercent;
	
	/**
	 * 暴击率
	 */
	public int critBonus;
	
		
	public AttackBonus(DataInputStream dis) {
		try {
			// critBonus is always 0 from the stream; if the read fails, both fields stay 0.
			init(dis.readShort(), 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * 初始化AttackBonus数据
	 *
	 */
	private void init(int attackPercent, int critBonus) {
		this.attackPercent = attackPercent;
		this.critBonus = critBonus;
	}

	
	/**
	 * 根据攻击力的百分比参数，计算
	 * @param fighter
	 * @return
	 */
	public final int calcDamage(Fighter fighter) {
		// Attributes 50 and 30 with attackPercent 150 give 80 * 150 / 100 = 120, using integer
		// division.
		return (fighter.getAttr(7) + fighter.getAttr(9))
				* attackPercent / 100;
	}
	
	
	/**
	 * 计算必杀率
	 * @param fighter
	 * @return
	 */
	public final int calcCritRate(Fighter fighter) {
		return fighter.getAttr(11) + critBonus * 100;
	}
}// end of AttackBonus
