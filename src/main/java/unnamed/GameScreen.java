/*
 * Runs the game screen: it starts a new game or restores a saved one from the menu, scrolls an
 * intro text, then loads maps and hands update, paint and key input to the current scene. A map is
 * loaded by a TimerTask on scheduler; mapState tells tickScene, paintScene and sendKeyToScene
 * whether to show the loading bar or run the scene. currentScene is either loadedScene or
 * battleScene, and changeMap and unloadScenes keep those three references in step. save and load
 * write and read one fixed field order that must stay the same in both. The static helpers draw
 * framed boxes, panels, menus, bars and outlined text for other screens.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends GameBase{
	private int mapLoadProgress=0;
	/**
	 * Set from systemImages 18 and 17 in enterGameMenu, so drawTopBar and drawBorderBar give wrong
	 * layouts if called before it.
	 */
	public static int cornerWidth,cornerHeight,tileWidth,tileHeight;
	public RoleSprite[] heroes;
	public RoleSprite activeHero;
	public GameScene loadedScene;
	public ScriptRunner mainScript;
	/**
	 * Also the map that changeMap opens when the intro ends.
	 */
	public String mapName="7";
	/**
	 * When nonzero, the loader places both heroes at the trigger with this index and then resets
	 * it to 0.
	 */
	public byte spawnIndex;
	/**
	 * Written by the loader task and read each frame by tickScene, paintScene and sendKeyToScene.
	 */
	private int mapState;
	public Scene currentScene;	
	private BattleScene battleScene;
	
	public GameScreen(){
		heroes=new RoleSprite[2];

	}
	
	//开场独白

	private TextArea intro;
	private int introTimer;

	@Override
	public void enterGameMenu(){
		// Index 0 builds fresh heroes, inventory and tasks and starts the intro; index 1 loads a
		// save and falls back to setState(1) if loadGame returns false.
		if(menuIndex==0){
			heroes[0]=new RoleSprite(0);
			heroes[1]=new RoleSprite(1);
			heroes[0].getPlayer().equipment[4]=Gear.findByName("木剑");
			heroes[1].getPlayer().equipment[4]=Gear.findByName("木剑");
			Hero.pool=new Inventory();
			Hero.tasks=new Vector();
			Task.reset();
			intro=new TextArea("    在“龙云”一个学武之风盛行的大陆的存在着3个王国，分别是：在沙漠中富有侵略性的瑄国；在丘陵中弱小的宣国；在大陆中心富饶的洛国。瑄国一直希望能攻占洛国富饶而肥沃的土地，不过在宣国和洛国的联合下一直没能成功。\n    大陆平静了好多年，终于于飞趣元年1018年宣国国王突然以洛国谋害其公主为由在宣和洛的边界上大量聚集军队，大战一触即发。可一向与宣交好的洛国为什么会做出谋害宣公主的事情呢，是真的还是另有阴谋呢，瑄国这时在做什么呢？而公主又到底在哪呢？……\n"
				,MainMIDlet.FONT_SMALL,200,250);
			intro.color=0xb0c4de;
			intro.setAnchor(Graphics.VCENTER|Graphics.HCENTER);
			intro.setPosition(120,160);
			intro.scrollFree=true;
			// The intro waits this many enterGame calls before it scrolls, then moves one step per
			// call.
			introTimer=40;
			clearSoftKeys();
			}
		else if(menuIndex==1){
			if(ResourceLoader.loadGame())
				changeMap(mapName);
			else
				setState(1);
			}
		// Read on every menu entry, whatever menuIndex is.
		cornerWidth=ResourceLoader.systemImages[18].getWidth();
		cornerHeight=ResourceLoader.systemImages[18].getHeight();
		tileWidth=ResourceLoader.systemImages[17].getWidth();
		tileHeight=ResourceLoader.systemImages[17].getHeight();


	}
	
	@Override
	public void enterGame(){
		// Runs once per frame; with no intro active the scene is ticked instead.
		if(intro==null){
			tickScene();
			return;
			}
		// The intro ends once it has scrolled through its full content height.
		if(intro.scrollOffset>=intro.contentHeight){
			intro=null;
			changeMap("7");
			return;
			}
		if(--introTimer<=0) intro.scrollBy(1);
		}

	@Override
	public void renderGame(){
		if(intro==null){
			graphics.setFont(MainMIDlet.FONT_SMALL);
			paintScene();
			return;
			}		
		graphics.setColor(0);
		graphics.fillRect(0,0,240,320);
		intro.paint(graphics);
		}

	public void exitGame(){
		// Dropping the globals table keeps script variables from leaking into the next game.
		Scene.globals=new Hashtable();
		unloadScenes();
		activeHero=null;
		}
	
	@Override
	public void onGameKey(int keyCode){
		sendKeyToScene(keyCode);
	}

	public void onLoaded(){
		
		ResourceLoader.loadAll();
		try {
			mainScript=ResourceLoader.openScriptReader("main");
		} catch (IOException e) {
			MainMIDlet.debugCatch(e);
		}
	}

	public void selectHero(int chosenHero){
		activeHero=heroes[chosenHero];
		}

	/**
	 * Must read fields in exactly the order save writes them; one step out of order shifts every
	 * later read.
	 */
	public void load(DataInputStream in)throws IOException{
		heroes[0]=new RoleSprite(in);
		heroes[1]=new RoleSprite(in);
		Hero.pool=new Inventory();
		Hero.tasks=new Vector();
		int x=0;int i=0;
		// The task count is a full int, while the gear and consumable counts below are single
		// bytes.
		for(x=in.readInt(),i=0;i<x;++i){
			Task t=Task.create(in.readByte());
			t.setState(in.readByte());
			// Only tasks with kind 3 in state 4 carry a target name and amount in the stream.
			if(t.kind==3&&t.state==4)
				t.setTarget(ResourceLoader.findMonster(in.readUTF()),in.readShort());
			Hero.registerTask(t);
			}
		byte z=in.readByte();
		for(i=0;i<z;++i){
			Gear itm=Gear.findById(in.readByte());
			Hero.pool.addItem(itm,in.readShort());
			}
		z=in.readByte();
		for(i=0;i<z;++i){
			Consumable e=Consumable.findById(in.readByte());
			Hero.pool.addItem(e,in.readShort());
			}
		Hero.pool.gold=in.readInt();
		mapName=in.readUTF();
		short tx=in.readShort();
		short ty=in.readShort();
		// Both heroes start on the saved tile; only the active hero gets back its saved direction.
		heroes[0].stage.place(tx,ty,0);
		heroes[1].stage.place(tx,ty,0);
		selectHero(in.readByte());
		activeHero.stage.dir=in.readByte();
		Scene.loadVars(in);
		}

	public void save(DataOutputStream out)throws IOException{
		heroes[0].save(out);
		heroes[1].save(out);
		out.writeInt(Hero.tasks.size());
		for(int i=0,c=Hero.tasks.size();i<c;++i){
			Task t=(Task)Hero.tasks.elementAt(i);
			out.writeByte(t.type);
			out.writeByte(t.state);
			if(t.kind==3&&t.state==4){
				out.writeUTF(t.target.getOwner().name);
				out.writeShort(t.target.amount);
				}
			}
		out.writeByte(Hero.pool.equipments.size());
		for(int i=0,c=Hero.pool.equipments.size();i<c;++i){
			ItemEntry itm=(ItemEntry)Hero.pool.equipments.elementAt(i);
			out.writeByte(itm.getItem().id);
			out.writeShort(itm.count);
			}
		out.writeByte(Hero.pool.items.size());
		for(int i=0,c=Hero.pool.items.size();i<c;++i){
			ItemEntry itm=(ItemEntry)Hero.pool.items.elementAt(i);
			out.writeByte(itm.getItem().id);
			out.writeShort(itm.count);
			}
		out.writeInt(Hero.pool.gold);
		out.writeUTF(mapName);
		out.writeShort(activeHero.stage.posX);
		out.writeShort(activeHero.stage.posY);
		// load hands this value to selectHero as an index into heroes, so the id has to be 0 or 1.
		out.writeByte(activeHero.getPlayer().id);
		out.writeByte(activeHero.stage.dir);
		Scene.saveVars(out);
		}

	private static final int STATE_LOADING=0,STATE_IN_GAME=1;
	/**
	 * Sets the loading state before scheduling, so the scene is neither ticked nor sent keys until
	 * the task finishes.
	 */
	private void startLoading(){
		mapState=STATE_LOADING;
		mapLoadProgress=0;
		clearSoftKeys();
		scheduler.schedule(new TimerTask(){
			public void run(){
				try{
					// heroes[0] gets direction 3 and posZ 1 while the scene loads, and both are
					// restored at the end.
					byte originalDirection=heroes[0].stage.dir;
					heroes[0].stage.dir=3;
					heroes[0].stage.posZ=1;
					loadedScene=ResourceLoader.loadScene(mapName);
					currentScene=loadedScene;
					if(spawnIndex!=0){
						MapMarker markPnt=currentScene.layout.findTrigger(spawnIndex);
						heroes[0].stage.place(markPnt.tileX,markPnt.tileY,0);
						heroes[1].stage.place(markPnt.tileX,markPnt.tileY,0);
						spawnIndex=0;
						}
					currentScene.addNode(heroes[0]);
					currentScene.addNode(heroes[1]);
					// The heroes are added before onShow and setHero, so the scene already holds
					// them when it is shown.
					currentScene.onShow();
					currentScene.setHero(activeHero);
					heroes[0].stage.dir=originalDirection;
					heroes[0].stage.posZ=0;
					mapLoadProgress=200;
					mapState=STATE_IN_GAME;
				}catch(Exception ex){
					MainMIDlet.debugCatch(ex);
					}
				}
			}
		,0);
		}
	private void drawLoading(){
		// Grows by 10 per paint up to 200; from 0 it reaches 200 after 20 paints unless the loader
		// sets it first.
		mapLoadProgress=mapLoadProgress>=200?200:mapLoadProgress+10;
		graphics.setColor(0);
		graphics.fillRect(0,0,240,320);
		graphics.setColor(0xffffff);
		int h=MainMIDlet.FONT_SMALL_HEIGHT;
		// The y below, 320-h>>1, parses as (320-h)>>1, which is 154 when h is 12.
		final String loadstring="读取中……";
		/**画载入中文本**/		
		graphics.drawString(loadstring,120,320-h>>1,Graphics.TOP|Graphics.HCENTER);
		
		// The hero is drawn at 20 plus the progress, minus its stage's screenX and screenY, so it
		// moves along with the bar's green fill.
		heroes[0].stage.render(graphics,20+mapLoadProgress-heroes[0].stage.screenX,320-heroes[0].stage.screenY-5-6-4);
		graphics.setColor(0xffffff);
		graphics.drawRect(18,307,203,6);
		graphics.setColor(0xff00);
		graphics.fillRect(18+2,307+2,mapLoadProgress,6-3);
		}
	/**
	 * When the current scene is the loaded map, everything is unloaded first. The reuse branch
	 * therefore only applies when leaving a battle for the same map. That branch leaves mapState
	 * unchanged.
	 */
	public void changeMap(String sName){
		playTrack(0);
		mapName=sName;
		if(currentScene!=null) currentScene.release();
		if(currentScene==loadedScene) unloadScenes();
		if(loadedScene!=null&&loadedScene.scope.equals(sName)){
			currentScene=loadedScene;
			}
		else{
			unloadScenes();
			startLoading();
			}
	}
	/**
	 * loadedScene is kept, so a later changeMap to the same name can return to it.
	 */
	public void startBattle(BattleActor[] foes){
		stopPlayback();
		loadedScene.hero.getScreenPosition();
		battleScene=new BattleScene(activeHero,foes,loadedScene.layout);
		currentScene=battleScene;
	}

	/**
	 * Scenes update only in STATE_IN_GAME; during loading this does nothing.
	 */
	private void tickScene(){
		if(currentScene==null) return;
		switch(mapState){
		case STATE_IN_GAME:
			if(currentScene!=null) currentScene.update();
			break;
		}
	}

	private void paintScene(){
		switch(mapState){
		case STATE_LOADING:
			drawLoading();
			break;
		case STATE_IN_GAME:
			if(currentScene!=null) 
				currentScene.paint(graphics);
			break;
		}
	}

	private void sendKeyToScene(int keyCode){
		if(currentScene==null) return;
		switch(mapState){
		case STATE_IN_GAME:
			currentScene.onKey(keyCode);
			break;
		}
	}

	/**
	 * Releases both the map and the battle scene, so neither can stay current after a map change.
	 */
	private void unloadScenes(){
		currentScene=null;
		if(loadedScene!=null){
			loadedScene.release();
			loadedScene=null;
		}
		if(battleScene!=null){
			battleScene.release();
			battleScene=null;
		}
	}

	/**
	 * cols and rows are rounded up; a width of 50 with 16-pixel tiles gives 4 columns, and the
	 * clip trims the overflow.
	 */
	public static void fillTiles(ImageHolder imgHolder,int tx,int ty,int width,int height){
		int cols=(width%imgHolder.width)==0?width/imgHolder.width:width/imgHolder.width+1;
		int rows=(height%imgHolder.height)==0?height/imgHolder.height:height/imgHolder.height+1;
		graphics.clipRect(tx,ty,width,height);
		for(int x=0;x<cols;x++)
			for(int y=0;y<rows;y++)
			imgHolder.draw(graphics,tx+imgHolder.width*x,ty+imgHolder.height*y,Graphics.TOP|Graphics.LEFT);
		// The clip is reset to the full 240x320 screen, so any clip set by the caller is lost.
		graphics.setClip(0,0,240,320);
	}

	/** Draws a tiled frame with image borders **/
	public static void drawFrame(Graphics gr,int x,int y,int width,int height){
		// A new 16x16 wallpaper holder is built on every call.
		ImageHolder wallpaperTile=ImageHolder.createFilled(16,16,R.image.wallpaper);
		
		
		fillTiles(wallpaperTile,x,y,width,height);

		int border_width=ResourceLoader.systemImages[0].getWidth();
		int middle_width=ResourceLoader.systemImages[1].getWidth();
		int border_height=ResourceLoader.systemImages[0].getHeight();
		int middle_height=ResourceLoader.systemImages[1].getHeight();
		int iter;
		// Draws iter+1 edge pieces; a width of 200 with 32-pixel corners and 16-pixel pieces gives
		// iter 8 and 9 pieces.
		if((iter=(width-(border_width<<1))/middle_width)>=1)
			for(int i=0;i<iter+1;i++)
			{
			gr.drawImage(ResourceLoader.systemImages[1],x+border_width+i*middle_width,0+y,Graphics.LEFT|Graphics.TOP);
			gr.drawRegion(ResourceLoader.systemImages[1],0,0,middle_width,middle_height,Sprite.TRANS_ROT180,x+border_width+i*middle_width,y+height-border_height,Graphics.LEFT|Graphics.TOP);
			}
		else
			{
			gr.drawImage(ResourceLoader.systemImages[1],x+border_width,0+y,Graphics.LEFT|Graphics.TOP);
			gr.drawRegion(ResourceLoader.systemImages[1],0,0,middle_width,middle_height,Sprite.TRANS_ROT180,x+border_width,y+height-border_height,Graphics.LEFT|Graphics.TOP);
			}
		// The side edges reuse border_width and middle_width on the height, so the pieces are laid
		// out rotated along each side.
		if((iter=(height-(border_width<<1))/middle_width)>=1)
			for(int i=0;i<iter+1;i++)
			{
			gr.drawRegion(ResourceLoader.systemImages[1],0,0,middle_width,middle_height,Sprite.TRANS_MIRROR_ROT270,x+0,y+border_width+i*middle_width,Graphics.LEFT|Graphics.TOP);
			gr.drawRegion(ResourceLoader.systemImages[1],0,0,middle_width,middle_height,Sprite.TRANS_ROT90,x+width-6,y+border_width+i*middle_width,Graphics.LEFT|Graphics.TOP);
			}
		else
			{
			gr.drawRegion(ResourceLoader.systemImages[1],0,0,middle_width,middle_height,Sprite.TRANS_MIRROR_ROT270,x+0,y+border_width,Graphics.LEFT|Graphics.TOP);
			gr.drawRegion(ResourceLoader.systemImages[1],0,0,middle_width,middle_height,Sprite.TRANS_ROT90,x+width-6,y+border_width,Graphics.LEFT|Graphics.TOP);
			}
		
		// The corners are drawn after the edges so they cover the ends of the edge pieces.
		gr.drawImage(ResourceLoader.systemImages[0],0+x,0+y,Graphics.LEFT|Graphics.TOP);
		gr.drawRegion(ResourceLoader.systemImages[0],0,0,border_width,border_height,Sprite.TRANS_MIRROR,x+width-32,0+y,Graphics.LEFT|Graphics.TOP);
		gr.drawRegion(ResourceLoader.systemImages[0],0,0,border_width,border_height,Sprite.TRANS_MIRROR_ROT270,0+x,0+y,Graphics.LEFT|Graphics.TOP);
		gr.drawRegion(ResourceLoader.systemImages[0],0,0,border_width,border_height,Sprite.TRANS_ROT90,width+x-6,0+y,Graphics.LEFT|Graphics.TOP);
		gr.drawRegion(ResourceLoader.systemImages[0],0,0,border_width,border_height,Sprite.TRANS_ROT270,0+x,height-border_width+y,Graphics.LEFT|Graphics.TOP);
		gr.drawRegion(ResourceLoader.systemImages[0],0,0,border_width,border_height,Sprite.TRANS_MIRROR_ROT90,width+x-6,height-border_width+y,Graphics.LEFT|Graphics.TOP);
		gr.drawRegion(ResourceLoader.systemImages[0],0,0,border_width,border_height,Sprite.TRANS_MIRROR_ROT180,0+x,height-border_height+y,Graphics.LEFT|Graphics.TOP);
		gr.drawRegion(ResourceLoader.systemImages[0],0,0,border_width,border_height,Sprite.TRANS_ROT180,width+x-32,height-border_height+y,Graphics.LEFT|Graphics.TOP);
	}
	
	public static void drawPanel(Graphics gr,int x,int y,int width,int height){
		//Draw tinted background
		gr.setColor(0xB65E0B);
		gr.fillRect(x,y,width,height);
		// Each row is tinted by getDemitintColor between the two colours at step i of height,
		// drawn over the flat fill.
		for(int i=0;i<height;++i){
			gr.setColor(MainMIDlet.getDemitintColor(0x2F1803,0xB65E0B,i,height));
			gr.drawLine(x,y+i,x+width,y+i);
			}
		// Each edge gets a light outer line and a darker inner line.
		gr.setColor(0xFF9E00);
		gr.drawLine(x,y,x+width-1,y);
		gr.drawLine(x,y+height-1,x+width-1,y+height-1);
		gr.setColor(0x9B5400);
		gr.drawLine(x,y+1,x+width-1,y+1);
		gr.drawLine(x,y+height-2,x+width-1,y+height-2);		
		gr.setColor(0xFF9E00);
		gr.drawLine(x,y,x,y+height-1);
		gr.drawLine(x+width-1,y,x+width-1,y+height-1);
		gr.setColor(0x9B5400);
		gr.drawLine(x+1,y,x+1,y+height-1);
		gr.drawLine(x+width-2,y,x+width-2,y+height-1);
		int border_width=ResourceLoader.systemImages[10].getWidth();
		int border_height=ResourceLoader.systemImages[10].getWidth();
		// The corner image sits at the top-left, and a 180-degree copy is anchored at the
		// bottom-right.
		gr.drawImage(ResourceLoader.systemImages[10],x,y,Graphics.TOP|Graphics.LEFT);
		gr.drawRegion(ResourceLoader.systemImages[10],0,0,border_width,border_height,Sprite.TRANS_ROT180,x+width-1,y+height-1,Graphics.BOTTOM|Graphics.RIGHT);
	}
	public static void drawMenu(Graphics gr,String[] actions,int chosen){
		int len=actions.length;
		// The panel is centred vertically, with 5 pixels of padding above and below the entries.
		drawPanel(gr,95,(320-MainMIDlet.FONT_SMALL_HEIGHT*len)/2,50,MainMIDlet.FONT_SMALL_HEIGHT*len+10);
		gr.setColor(0xDAAA00);
		// The chosen entry blinks: it is drawn only when bit 1 of framenum is set, so it shows for
		// two frames and hides for two.
		for(int i=0;i<len;i++)
			if(i!=chosen||(MainMIDlet.framenum&2)==2)
				gr.drawString(actions[i],122,(320-MainMIDlet.FONT_SMALL_HEIGHT*len)/2+MainMIDlet.FONT_SMALL_HEIGHT*i+5,Graphics.TOP|Graphics.HCENTER);
	}
	private static void drawTopBar(Graphics g,int tx,int ty){
		// Fits tiles between the two corners with 4 pixels of margin on each side of the 240-pixel
		// width.
		int iter=(240-(cornerWidth<<1)-8)/tileWidth;
		for(int i=0;i<iter+1;i++)
			g.drawImage(ResourceLoader.systemImages[17], tx+cornerWidth+tileWidth*i+4, ty, Graphics.LEFT|Graphics.TOP);
		g.drawImage(ResourceLoader.systemImages[18], tx+4, ty, Graphics.LEFT|Graphics.TOP);
		g.drawRegion(ResourceLoader.systemImages[18], 0, 0, cornerWidth, cornerHeight, Sprite.TRANS_MIRROR, tx+240-4, ty, Graphics.RIGHT|Graphics.TOP);

	}
	public static void drawBorderBar(Graphics g,int width,int height,int tx,int ty){
		drawTopBar(g,tx,ty);
		// Draws a vertical divider of rotated tiles at width/2, or one tile when the height is too
		// short for a full piece.
		int iter=(height-(cornerWidth<<1))/tileWidth;
		if(iter>=1)
		for(int i=0;i<iter+1;i++)
			g.drawRegion(ResourceLoader.systemImages[17], 0, 0, tileWidth, tileHeight, Sprite.TRANS_ROT90, tx+width/2, ty+tileWidth*i+cornerWidth, Graphics.LEFT|Graphics.TOP);
		else
		{
			g.drawImage(ResourceLoader.systemImages[17], tx+width/2, ty+height/2+cornerHeight, Graphics.TOP|Graphics.LEFT);
		}
		g.drawRegion(ResourceLoader.systemImages[18], 0, 0, cornerWidth, cornerHeight, Sprite.TRANS_ROT90, tx+width/2, ty+2, Graphics.LEFT|Graphics.TOP);
		g.drawRegion(ResourceLoader.systemImages[18], 0, 0, cornerWidth, cornerHeight, Sprite.TRANS_MIRROR_ROT90, tx+width/2, ty+height-cornerWidth-3, Graphics.LEFT|Graphics.TOP);
	}
	
	/**
	 * Draws the rim colour at four one-pixel offsets, then the fill colour on top, giving a
	 * one-pixel outline.
	 */
	public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int rim, int fill){
		g.setColor(rim);
		g.drawString(text,x  ,y-1,anchor);
		g.drawString(text,x+1,y  ,anchor);
		g.drawString(text,x  ,y+1,anchor);
		g.drawString(text,x-1,y  ,anchor);
		g.setColor(fill);
		g.drawString(text,x,y,anchor);
	}
	
}
