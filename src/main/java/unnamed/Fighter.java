/*
 * Serves as an abstract base for combatants, holding an attribute array indexed by type, a list of
 * skills, a list of Effect buffs and an Inventory. attrs has no initialiser here, so a subclass
 * must assign it before any of the attribute methods run. Buffs are keyed by name: addBuff first
 * removes entries with the same name, and getBuffValue looks a buff up by name, falling back to a
 * neutral default.
 */
package unnamed;

import java.util.Vector;

/**
 * 战斗者基类
 *
 */
public abstract class Fighter {
	/**
	 * 主要属性
	 */
	public int			id;
	public String		name;
	
	/**
	 * 属性数组
	 */
	public int[]		attrs;
	
	/**
	 * 技巧列表
	 */
	public Vector		skills = new Vector();	
	
	/**
	 * buff列表
	 */
	public Vector		buffs = new Vector();	
	
	public Inventory    bag = new Inventory();
	
	
	/**
	 * 设置属性值
	 * @param type
	 * @param value
	 */
	public final void setAttr(int type, int value) {
		// Throws if attrs is still null or if type is outside the array.
		attrs[type] = value;
	}
	
    public  int getAttr(int type) {
		return attrs[type];
	}

    /**
     * 增加属性值
     * @param type
     * @param delta
     */
    public void addAttr(int type, int delta) {
        attrs[type] += delta;
	}
	
	/**
	 * 减少属性值
	 * @param type
	 * @param delta
	 */
	public final void subAttr(int type, int delta) {
		attrs[type] -= delta;
	}

	public boolean addSkill(Skill skill) {
		// Always accepts the skill; duplicates are not checked.
		skills.addElement(skill);
		return true;
	}
	
	/**
	 * 移除Buff
	 * @param buff
	 */
	public final void removeBuff(Effect buff) {
		buffs.removeElement(buff);
	}
	
	/**
	 * 新增buff
	 * 同名buff会被覆盖
	 * @param buff
	 */
	public final void addBuff(Effect buff) {
		for(int i=0;i<getBuffs().length;i++){
			if(buff.name.equals(getBuffs()[i].name)){
				removeBuff(getBuffs()[i]);
			}	
		}
		// After any same-name entries are removed, the new buff is appended at the end.
		buffs.addElement(buff);
	}

	/**
	 * 返回buffs
	 * @return
	 */
	public final Effect[] getBuffs() {
		// A fresh array on every call, so changes to it leave buffs untouched.
		Effect[] newBuffs = new Effect[buffs.size()];
		for(int i=0;i<buffs.size();i++){
			newBuffs[i]=(Effect)buffs.elementAt(i);
		}
		return newBuffs;
	}
	
	/**
	 * 返回同名buff的数值
	 * @param name
	 * @return
	 */
	public final int getBuffValue(String name) {
		Effect[] newBuffs= getBuffs();
		
		// Names containing "%" default to 100 (an unchanged percent) when absent, names containing
		// "+" default to 0, and any other name returns 0 without searching.
		if (name.indexOf("%")!=-1) {
			for(int i=0;i<getBuffs().length;i++){
				if(newBuffs[i].name.equals(name)){
					return newBuffs[i].value;
				}	
			}
			return 100;
		}else if(name.indexOf("+")!=-1){
			for(int i=0;i<getBuffs().length;i++){
				if(newBuffs[i].name.equals(name)){
					return newBuffs[i].value;
				}	
			}
			return 0;
		}
		else return 0;
	}
	
}// end of Fighter
