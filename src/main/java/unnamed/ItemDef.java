package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class ItemDef extends Fighter{
public Vector components=new Vector();
public int[] amounts;
public int cost;
public int grade;

/**
 * Reads one fixed-order record. On error it prints the trace and leaves the other fields at their
 * defaults.
 */
public ItemDef(DataInputStream in){
	try{
		int lv=in.readByte();
		String nm=in.readUTF();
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
		if((skl=in.readByte())!=0) addSkill(Skill.findById(skl));
		at[13]=in.readByte()*100;
		at[10]=0;
		at[9]=0;
		short cst=in.readShort();
		byte gr=in.readByte();
		byte z=in.readByte();
		int i=0;
		Vector c=new Vector();
		Vector x=new Vector();
		// Kind 1 is Gear and kind 2 is Consumable. Other kinds read no amount byte and add
		// nothing.
		for(i=0;i<z;++i){
			byte id=in.readByte();
			skl=in.readByte();
			if(skl==1){
				c.addElement(Gear.findById(id));
				x.addElement(new Integer((int)in.readByte()));
			}else if(skl==2){
				c.addElement(Consumable.findById(id));
				x.addElement(new Integer((int)in.readByte()));
			}
		}
		// amounts stays parallel to components by index.
		int[] a=new int[x.size()];
		for(i=0;i<a.length;++i)
			a[i]=((Integer)x.elementAt(i)).intValue();
		setup(lv,nm,at,c,a,cst,gr);
	}catch(Exception e){e.printStackTrace();}
}

private ItemDef(int lv,String nm,int[] at,Vector c,int[] a,int cst,int gr){
	setup(lv,nm,at,c,a,cst,gr);
}

private void setup(int lv,String nm,int[] at,Vector c,int[] a,int cst,int gr){
	level=lv;
	name=nm;
	attrs=at;
	components=c;
	amounts=a;
	cost=cst;
	grade=gr;
}

/**
 * Only attrs is duplicated. components and amounts are shared with the copy.
 */
public ItemDef copy(){
	int[] y=new int[attrs.length];
	System.arraycopy(attrs,0,y,0,attrs.length);
	return new ItemDef(level,name,y,components,amounts,cost,grade);
}
}
