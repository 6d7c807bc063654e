/*
 * Loads skill definitions from a binary stream into two static lookup tables, one by id and one by
 * name. Each skill reads seven fixed stats, then up to three optional effects whose presence is
 * flagged by the low bits of stat 4. drawDetails builds a description from those effects and stats
 * and paints it in a TextArea, using Hero.combo as the skill level for damage and mana cost.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Skill {
	
	
	/*******************************************************************************************
	 * 
	 * 技巧基本数据
	 * 
	 *******************************************************************************************/
	/**
	 * 技能ID
	 */
	public int skillId;
	
	/**
	 * 名称
	 */
	public String name;
	
	/**
	 * 介绍
	 */
	public String description;
	
	/**
	 * 主要描述内容
	 */
	public int[] stats;
	
	
	/**
	 * Slot 0 holds a DamageEffect, slot 1 an ItemTable and slot 2 an AttackBonus, with null for
	 * any effect the skill lacks.
	 */
	public Object[] effects = new Object[3];
	
	/**
	 * Shared by every skill; a later skill with the same id or name replaces the earlier entry.
	 */
	public static Hashtable byId = new Hashtable();
	public static Hashtable byName = new Hashtable();
	
	
	/**
	 * 从数据流读取全部技能，按ID和名称登记。
	 * 
	 * @param dis
	 * @throws Exception
	 */
	public static void loadAll(DataInputStream dis) throws Exception {
		// A signed byte, so counts above 127 read as negative and no skill is loaded.
		byte skillNum = dis.readByte();
		
		for (int a = 0; a < skillNum; a++) {
			Skill skill = new Skill(dis);
			
			byId.put(new Integer(skill.skillId), skill);
			byName.put(skill.name, skill);
		}
	}
	
	
	public static Skill findById(int id) {
		// Returns null for an id that was never loaded.
		return (Skill) MainMIDlet.getValueFromHashtable(byId, new Integer(id));
	}
	
	public static Skill findByName(String name) {
		return (Skill) MainMIDlet.getValueFromHashtable(byName, name);
	}
	
	
	/**
	 * 构造函数
	 * 
	 * 
	 * @param dis
	 */
	private Skill(DataInputStream dis) {
		try {
			int skillId = dis.readByte();
			String name = dis.readUTF();
			String description = dis.readUTF();
			
			// Stat 1 is the weapon bit mask, 3 the number of paused rounds, 4 the effect bits and
			// 5 the base mana cost.
			int[] stats = new int[7];
			
			/**
			 * 读取技能的标准信息。
			 */
			stats[0] = dis.readByte();
			stats[1] = dis.readShort();
			stats[2] = dis.readByte();
			stats[3] = dis.readByte();
			int  effectBits = (int)dis.readByte();
			stats[4] = effectBits;// Bit1、2、3。From right to left.。
// 第一个的Bit为1表示第一个effects非null。
// 第二个的Bit为1表示第二个effects非null。
// 第三个的Bit为1表示第三个effects非null。

			stats[5] = dis.readShort();
			stats[6] = dis.readByte();
			
			/**
			 * 读取技能的effects。
			 */
			Object[] effs = new Object[3];
			// Effects must be read in this order because they follow one another in the stream;
			// bits 5 (binary 101) read a DamageEffect, then an AttackBonus.
			if ((effectBits & 1) == 1) {
				effs[0] = new DamageEffect(dis);
			}
			effectBits >>= 1;
			if ((effectBits & 1) == 1) {
				effs[1] = new ItemTable(dis);
			}
			effectBits >>= 1;
			if ((effectBits & 1) == 1) {
				effs[2] = new AttackBonus(dis);
			}
			
			// If any read throws, init is skipped and the fields keep their defaults, with effects
			// still the initial array of three nulls.
			init(skillId, name, description, stats, effs);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * 最主要的初始化方法。
	 * 
	 * 
	 * @param skillId
	 * @param name
	 * @param description
	 * @param stats
	 * @param effects
	 */
	private void init(int  skillId, String name, String description,
					  int[] stats, Object[] effects) {
		/**
		 * 标准属性信息的初始化。
		 */
		this.skillId = skillId;
		this.name = name;
		this.description = description;
		this.stats = stats;
		/**
		 * 表示效果的初始化。
		 */
		this.effects = effects;
	}
	
	
	/**
	 * 获取指定列的属性值。
	 * 
	 * 
	 * @param col
	 * @return
	 */
	public final int getStat(int col) {
		return stats[col];
	}
	
	
	/**
	 * 获取内力消耗
	 */
	public final int getManaCost() {
		int cost = getStat(4);
		cost &= 1;
		
		// Bit 0 of stat 4 means a DamageEffect is present, and its bonus at the current Hero.combo
		// is added to the base cost.
		if (1 == cost) {
			DamageEffect ddf = (DamageEffect)effects[0];
						
			return getStat(5) + ddf.bonusAt(Hero.combo);
		}
		
		return getStat(5);
	}
	
	
	/**
	 * Replaced by a new TextArea on each drawDetails call.
	 */
	public TextArea		panel;
	
	
	public final void drawDetails(Graphics g, int y, int row) {
		// 绘制技巧名称
		g.setColor(0xDAAA00);
		// The parameter y acts as a horizontal offset here: with y 0 the name is centred at x 120.
		g.drawString(name,
					 ( MainMIDlet.WIDTH - y ) / 2,
					 row + 7,
					 Graphics.HCENTER | Graphics.TOP);
		
		
		StringBuffer		text = new StringBuffer();
		
		// 绘制技巧ddf效果
		if (null != effects[0]) {
			DamageEffect ddf = (DamageEffect) effects[0];
			
			// 等级
			text.append("等级" + (Hero.combo + 1) + "  ");
			// 基本伤害效果
			text.append("效果:" + ddf.damageAt(Hero.combo) + "点伤害  ");
		} else {
			// Without a damage effect, the text starts with a line break in its place.
			text.append("\n");
		}

		// 绘制技巧itemTable效果
		if (effects[1] != null) {
			Effect[]		items =
				((ItemTable) effects[1]).getItems();
			
			for (int i = 0; i < items.length; i++) {
				if (items[i].name.equals("中毒")) {
					// A poison item of type 0 is shown as curing poison.
					if (items[i].type == 0) {
						text.append("解" + items[i].name);
					} else {
						text.append(items[i].name);
					}
				} else {
					if( items[i].value > 0){
						// The in-battle prefix is added only before the first item, and only when
						// it raises something other than life or mana.
						if (i == 0 && !items[i].name.equals("生命") && !items[i].name.equals("内力")) {
							text.append("在战斗中:");
						}
						if (items[i].name.indexOf("%") != -1) {
							// A "%" name such as "攻击%" with value 20 prints as "攻击加20%"; a "+"
							// name prints without the percent sign.
							text.append(items[i].name.substring(0, items[i].name.indexOf("%")) + "加" + items[i].value + "%");
						} else if (items[i].name.indexOf("+") != -1) {
							text.append(items[i].name.substring(0, items[i].name.indexOf("+")) + "加" + items[i].value);
						} else {
							text.append(items[i].name + "加" + items[i].value);
						}
					}
					else if( items[i].value < 0){
						// Negative values print with "减" and their absolute value; a zero value
						// prints nothing for items other than poison.
						if (items[i].name.indexOf("%") != -1) {
							text.append(items[i].name.substring(0, items[i].name.indexOf("%")) + "减" + -items[i].value + "%");
						} else if (items[i].name.indexOf("+") != -1) {
							text.append(items[i].name.substring(0, items[i].name.indexOf("+")) + "减" + -items[i].value);
						} else {
							text.append(items[i].name + "减" + -items[i].value );
						}
					}
				}
				if (items[i].extra > 0) {// 持续
					// An extra above 20 means the effect lasts until the battle ends, while 1 to
					// 20 is a count of rounds.
					if (items[i].extra > 20) {
						text.append("持续到战斗结束  ");
					} else {
						text.append("持续" + items[i].extra + "回合");
					}
				}
				
				text.append("  ");
			}
		}
				
				
		// 绘制技巧AttackBonus效果
		if (effects[2] != null) {
			AttackBonus ab = (AttackBonus)effects[2];
			
			text.append("攻击力为" + ab.attackPercent + "%   ");
			if (ab.critBonus != 0) {
				text.append("必杀率提高" + ab.critBonus + "%   ");
			}
		}
		
		// 绘制技巧使用武器
		if( getStat(1) == MainMIDlet.getAllByNum(14) ){
			// A mask of 14 one bits (16383) means every weapon type.
			text.append("武器类型:全部  ");
		}else {
			String temp = "武器类型:";
			for (int i = MainMIDlet.WEAPON_TYPE_NUM; --i >= 1; ) {
				// i runs from 13 down to 1, with type i at bit 14 - i: type 13 at bit 1 and type 1
				// at bit 13.
				if ( ( (getStat(1) >> ( MainMIDlet.WEAPON_TYPE_NUM - i) ) & 1) == 1) {
					temp = (temp + MainMIDlet.STRING_WEAPON_TYPE[i] + ",  ");
				}
			}
			text.append(temp);
		}
		
		
		// 暂停回合数
		if( getStat(3) > 0 ){
			// Stat 3 is the number of rounds the skill pauses.
			text.append("暂停" + getStat(3) + "回合");
		}
		// 内力消耗
		text.append("  内力消耗:" + getManaCost() + "\n");
		
		// 绘制技巧描述
		text.append(description);
		
		
		//text
		panel = new TextArea(text.toString(), //param1 text
							 MainMIDlet.FONT_SMALL, //param2 font
							 210, //param3 int width
							 120  //param4 int height
							 );
		// The panel sits 15 to the right of y and one small-font line below the name.
		panel.setPosition(
				y + 15,
				row + 8 + MainMIDlet.FONT_SMALL_HEIGHT
				);
		panel.color = 0xDAAA00;
		panel.paint(g);
	}
}// end of Skill
