package unnamed;

import game.MainMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite built from image parts. screenX and screenY hold its isometric screen offset.
 */
public final class AnimatedSprite extends GameObject{
	private short[][] frames;
	private short[][] partTable;
	private Image[] images;

	public AnimatedSprite(int col,int lin,int ele,short[][] frames,short[][] pTable,Image[] images,int flags){
		place(col,lin,ele);
		this.frames=frames;
		this.partTable=pTable;
		this.images=images;
		this.flags=flags;
		// The low four bits of flags set the animation speed shift.
		setFrameShift((byte)(flags&0x0F));
		}

	public boolean update(boolean b){
		return false;
		}

	public void render(Graphics g,int x,int y){
		x+=screenX;
		y+=screenY;
		//For performance, first checks if the sprite is outside the viewing window.
		if((x<-16)||(y<-8)||(x>256)) return;
		// Frames advance every 2^frameShift global frames, for example every 4 frames when
		// frameShift is 2.
		short[] thisFrame=frames[(MainMIDlet.framenum>>frameShift)%frames.length];
		// Each frame is a list of (part, dx, dy) triples. Each part row holds image, source x,
		// source y, width, height and transform index.
		int max=thisFrame.length/3;
		for(int i=0;i<max;++i){
			// The part definition is looked up at partTable, while its position on the screen is influenced by the location
			// written explicitly into this frames array. 
			short[] part=partTable[thisFrame[i*3+0]];
			int partX=x-(part[3]>>1)+thisFrame[i*3+1];
			int partY=y-(part[4]>>1)+thisFrame[i*3+2];
			if(TileMap.rectsOverlap(partX,partY,part[3],part[4],0,0,240,320))
				g.drawRegion(images[part[0]],part[1],part[2],part[3],part[4],PERMUTATION[part[5]],partX,partY,Graphics.LEFT|Graphics.TOP);
			}
		}

	public void place(int col,int lin,int ele){
		shift(col,lin,ele);
		screenX=TileMap.isoX(col,lin);
		screenY=TileMap.isoY(col,lin);
		frame=0;
		}

	public void shift(int col,int lin,int ele){
		posX=col;
		posY=lin;
		posZ=ele;
		}

}
