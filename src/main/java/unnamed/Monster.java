/*
 * Reads a monster from a binary stream into an attrs array, one optional skill, an image id, a
 * grade, and a loot list with drop chances in a parallel array. Both constructors funnel into
 * setup. copy uses the private constructor so that each copy gets its own attrs.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class Monster extends Fighter{
public Vector loot=new Vector();
public int[] lootChances;
public int imageId;
public int grade;

/**
 * Reads one fixed-order record. On error it prints the trace and leaves the other fields at their
 * defaults.
 */
public Monster(DataInputStream in){
	try{
		int lv=in.readByte();
		String nm=in.readUTF();
		// Fifteen slots, filled in the record's field order rather than by index, so the read
		// order below must match the layout. A slot the record does not supply stays 0.
		int[] at=new int[15];
		at[0]=in.readByte();
		// The values at 4 and 5 start as copies of those at 2 and 3.
		at[2]=in.readShort();at[4]=at[2];
		at[3]=in.readShort();at[5]=at[3];
		at[6]=in.readShort();
		at[7]=in.readShort();
		at[8]=in.readByte();
		at[11]=in.readShort();
		at[12]=in.readShort();
		at[1]=in.readShort();
		at[14]=in.readShort();
		byte skl;
		// A skill byte of 0 means no skill. The same variable is reused below for each loot kind.
		if((skl=in.readByte())!=0) addSkill(Skill.findById(skl));
		// The stored value is the byte times 100, so 3 becomes 300.
		at[13]=in.readByte()*100;
		at[10]=0;
		at[9]=0;
		short img=in.readShort();
		byte gr=in.readByte();
		byte lootCount=in.readByte();
		int i=0;
		Vector items=new Vector();
		Vector chances=new Vector();
		// Kind 1 is Gear and kind 2 is Consumable. Other kinds read no amount byte and add
		// nothing.
		for(i=0;i<lootCount;++i){
			byte id=in.readByte();
			skl=in.readByte();
			if(skl==1){
				items.addElement(Gear.findById(id));
				chances.addElement(new Integer(in.readByte()));
			}else if(skl==2){
				items.addElement(Consumable.findById(id));
				chances.addElement(new Integer(in.readByte()));
			}
		}
		// lootChances stays parallel to loot by index.
		int[] rates=new int[chances.size()];
		for(i=0;i<rates.length;++i)
			rates[i]=((Integer)chances.elementAt(i)).intValue();
		setup(lv,nm,at,items,rates,img,gr);
	}catch(Exception e){e.printStackTrace();}
}

private Monster(int lv,String nm,int[] at,Vector items,int[] a,int img,int gr){
	setup(lv,nm,at,items,a,img,gr);
}

private void setup(int lv,String nm,int[] at,Vector items,int[] a,int img,int gr){
	id=lv;
	name=nm;
	attrs=at;
	loot=items;
	lootChances=a;
	imageId=img;
	grade=gr;
}

/**
 * Only attrs is duplicated. loot and lootChances are shared with the copy.
 */
public Monster copy(){
	int[] attrsCopy=new int[attrs.length];
	System.arraycopy(attrs,0,attrsCopy,0,attrs.length);
	return new Monster(id,name,attrsCopy,loot,lootChances,imageId,grade);
}
}
