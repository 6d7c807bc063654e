/*
 * Represents a player character in battle and on the character menus, pairing a Hero model with
 * two Actor animations built from one sprite-frame table per role. Each battle frame, update
 * drives a dash toward a target and back, a countdown that resolves an attack, skill or item into
 * floating text, a four-step shake and an optional bounce; draw renders the skill animation and
 * that text. The stream constructor and save use one fixed layout, so they must change together.
 * The stats, skill and task panels each pair a paint method with a key handler. The skill and task
 * panels share column, listCursor and scrollPage, so their open methods reset that state before
 * the first paint.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

// 角色精灵
public final class RoleSprite extends BattleActor {
    // 各角色的职业, 阵营, 名称, 形象下标
    public static final int[] roleJobs = {1,2};
    /**
     * These role tables are parallel and indexed by role index, and 0 and 1 are the only valid
     * indices; the constructor uses the same index for attackFrames, skillFrames and spriteFrames.
     */
    public static final int[] roleSides = {1,2};
    public static final String[] roleNames = {"莫铭","西娜"};
	/**
	 * Selects the entry in ResourceLoader.rolImages for each role, so role 0 draws from image 1
	 * and role 1 from image 0.
	 */
	public static final int[] imageIndices = {1, 0};

	/**
	 * Background icon positions for the eight slots in the stats panel's right half. The slots
	 * form rows {0,1}, {2,3,4} and {5,6,7}, which is the layout that handleMenuKey's grid
	 * navigation assumes.
	 */
	private static final int[][] slotOffsets = { {49, 5}, {80, 11}, {17, 45}, {49, 42}, {81, 45}, {17, 107}, {49, 96}, {81, 107}};
	/**
	 * Equipment icon centers for the same eight slots, in the order getEquipmentAt indexes them.
	 */
	private static final int[][] equipSlotOffsets = {{49, 21}, {80, 23}, {80, 64}, {50, 63}, {17, 64}, {17, 123}, {50, 119}, {80, 123}};
    private static final int[] slotIcons = {11, 11, 12, 9, 12, 11, 9, 11};
    /**
     * Attribute ids paired by position with attrLabels. The first four, 14 to 17, are the ones
     * handleMenuKey raises as 14 + selectedIndex, and 18 is the unspent point count.
     */
    private static final int[] attrIndices = {14,15,16,17,8,10,18};
    private static final String[] attrLabels = {"力量","敏捷","体质","内功","防御","抗性","剩余点数"};
	/**
	 * Eleven small-font rows plus 10 pixels of padding, centered on a 320-pixel-high screen. With
	 * a 16-pixel font, for example, the height is 186 and panelTop is (320 - 186) / 2 = 67.
	 */
	private static final int statsPanelHeight = 11 * MainMIDlet.FONT_SMALL_HEIGHT + 10;
	private static final int panelTop = (320 - statsPanelHeight) / 2;
	/**
	 * In menuMode 0 this is a row from 0 to 3 of the raisable attributes; in mode 1 it is a slot
	 * from 0 to 7.
	 */
	public int selectedIndex;
	/**
	 * 0 while spending points on attributes, 1 while moving over the slot grid.
	 */
	public int menuMode;
	/**
	 * A 120-pixel detail area on top, plus five small-font list rows and padding, shared by the
	 * skill and task panels.
	 */
	private static final int listPanelHeight = 120 + 5 * MainMIDlet.FONT_SMALL_HEIGHT + 10;
	public static final int listPanelTop = (320 - listPanelHeight) / 2;
	/**
	 * Left (0) or right (1) column; in the task panel this also selects between the active list
	 * and the finished list.
	 */
	private int column;
	/**
	 * Index into the current list: an entry of skillList, or of activeTaskList or doneTaskList
	 * depending on column.
	 */
	private int listCursor;
	/**
	 * In the skill panel this is the first shown row, so entries start at scrollPage * 2; in the
	 * task panel it is the first shown active task.
	 */
	private int scrollPage;
	/**
	 * First shown finished task, kept apart from scrollPage so each task column scrolls on its
	 * own.
	 */
	private int taskScrollPage;
    private Vector skillList = new Vector();
    private Vector activeTaskList = new Vector(); 
	private Vector doneTaskList = new Vector();
	/**
	 * Row 0 is the centered title position and row 1 is the top-left corner of the wrapped
	 * description, both relative to listPanelTop.
	 */
	private static final int[][] detailOffsets = {{120, 8}, {10, 10 + MainMIDlet.FONT_SMALL_HEIGHT} };
	public TextArea detailText;
    /**
     * One table of frame entries per role, passed to both Actors. attackFrames and skillFrames
     * refer to these entries by position. Role 0 has 71 entries and role 1 has 21, matching the
     * highest positions those tables use, so entries may be appended but not inserted or removed.
     */
    public static final short spriteFrames[][][] = {
        { {0, 1, 1, 16, 27}, {0, 56, 0, 17, 28},
		  {0, 1, 1, 16, 27, 4}, {0, 55, 0, 18, 28, 4},
          {0, 18, 0, 16, 16},
          {0, 2, 1, 14, 11},
          {0, 35, 0, 20, 15},
          {0, 74, 0, 18, 28},
          {0, 93, 1, 18, 27},
          {0, 17, 0, 17, 16, 4}, {0, 2, 1, 14, 11, 4}, {0, 34, 0, 21, 15, 4}, {0, 73, 0, 19, 28, 4}, {0, 92, 1, 19, 27, 4},
		  {0, 112, 14, 20, 19},
		  {0, 132, 12, 19, 21},
          {0, 134, 0, 11, 10, 2},
          {0, 134, 0, 11, 10},
          {0, 134, 0, 11, 10, 4},
          {0, 134, 0, 11, 10, 5},
		  {0, 151, 13, 23, 20},
		  {0, 38, 17, 15, 13, 5},
		  {0, 38, 17, 15, 13},
		  {0, 38, 17, 15, 13, 2},
		  {0, 38, 17, 15, 13, 4},
		  {0, 113, 55, 15, 15, 4},
		  {0, 113, 55, 15, 15},
		  {0, 113, 55, 15, 15, 2},
		  {0, 113, 55, 15, 15, 5},
          {0, 34, 0, 21, 15},
          {0, 147, 0, 11, 11},
          {0, 115, 73, 26, 21},
          {0, 147, 0, 11, 11, 1},
          {0, 111, 0, 22, 14, 2},
          {0, 111, 0, 22, 14},
          {0, 111, 0, 22, 14, 4},
          {0, 111, 0, 22, 14, 5},
          {0, 17, 16, 18, 15},
          {0, 147, 0, 11, 11, 2},
          {0, 67, 30, 40, 29},
          {0, 162, 2, 9, 7, 2},
          {0, 162, 2, 9, 7},
          {0, 162, 2, 9, 7, 4},
          {0, 162, 2, 9, 7, 5},
          {0, 0, 29, 18, 28},
          {0, 89, 63, 3, 14},
          {0, 79, 79, 14, 11},
          {0, 94, 67, 16, 7},
          {0, 95, 77, 14, 14},
          {0, 81, 64, 5, 12},
          {0, 151, 35, 22, 34, 4},
          {0, 151, 35, 22, 34},
          {0, 1, 61, 42, 37},
          {0, 44, 66, 33, 27},
          {0, 110, 35, 23, 19},
          {0, 131, 54, 21, 17},
          {0, 137, 36, 14, 14, 3},
          {0, 137, 36, 14, 14, 4},
          {0, 137, 36, 14, 14, 1},
          {0, 146, 73, 23, 21},
          {0, 131, 54, 21, 17, 4},
          {0, 137, 36, 14, 14, 2},
          {0, 137, 36, 14, 14},
          {0, 19, 32, 26, 26},
          {0, 17, 0, 17, 16},
          {0, 137, 36, 13, 14, 2},
          {0, 137, 36, 13, 14, 3},
          {0, 143, 36, 7, 9, 1},
          {0, 142, 36, 8, 7},
          {0, 137, 36, 13, 14, 1},
          {0, 137, 36, 13, 14},
	},
	{
		{0, 0, 1, 16, 28}, {0, 54, 2, 16, 27},
		{0, 0, 1, 16, 28, 4}, {0, 54, 2, 16, 27, 4},
		{0, 17, 2, 17, 27}, {0, 35, 2, 18, 27},
		{0, 71, 3, 17, 26}, {0, 89, 3, 18, 26},
		{0, 17, 2, 17, 27, 4}, {0, 35, 2, 18, 27, 4},
		{0, 71, 3, 17, 26, 4}, {0, 89, 3, 18, 26, 4},
		{0, 108, 0, 34, 29}, {0, 144, 1, 38, 28}, 
		{0, 183, 0, 45, 29}, {0, 183, 0, 46, 29},
		{0, 248, 6, 13, 13},
		{0, 234, 7, 8, 8},
		{0, 234, 18, 8, 8},
		{0, 248, 19, 8, 8},
		{0, 232, 6, 29, 23},
	}
	};
    /**
     * Eight sequences per role, played by stage. Every innermost array has a length that is a
     * multiple of three, and the first member of each triple is a position in the same role's
     * spriteFrames. The first four sequences have a single step and the last four have four steps
     * each.
     */
    public static final short[][][][] attackFrames = {
        {
            { {0, 0, -12} }, { {1, 0, -12} }, { {2, 0, -12} }, { {3, 0, -12} },
            { {0, 0, -12}, {4, 1, -6, 5, 0, -20}, {0, 0, -12}, {6, 1, -7, 5, 0, -20} },
            { {1, 0, -12}, {7, 0, -12}, {1, 0, -12}, {8, 0, -13} },
            { {2, 0, -12}, {9, -1, -6, 10, 0, -20}, {2, 0, -12}, {11, -1, -7, 10, 0, -20} },
            { {3, 0, -12}, {12, 0, -12}, {3, 0, -12}, {13, 0, -13} }, 
        },
        {
            { {0, 1, -11} }, { {1, 1, -11} }, { {2, 1, -11}}, { {3, 1, -11} },
            { {0, 1, -11}, {4, 1, -11}, {0, 1, -11}, {5, 1, -11}},
            { {1, 1, -11}, {6, 0, -11}, {1, 1, -11}, {7, 1, -11} },
            { {2, 0, -11}, {8, -1, -11}, {2, 0, -11}, {9, 0, -11} },
            { {3, 0, -11}, {10, 0, -11}, {3, 0, -11}, {11, 0, -11} }, 
        }
    };
	/**
	 * Sequences played by the animation Actor: six for role 0 and three for role 1. They use the
	 * same triple layout as attackFrames.
	 */
	private static final short[][][][] skillFrames = new short[][][][] {
		{
		  {{14, 1, -7, 5, -1, -18}},
		  { {14, 1, -8, 5, -1, -19}, {14, 1, -8, 5, -1, -19}, {14, 1, -8, 5, -1, -19}, {15, 0, -9, 5, 0, -19, 16, 7, -17, 17, 17, -26, 18, 7, -26, 19, 17, -17}, {20, 2, -8, 5, -1, -19, 21, 27, -14, 22, 27, -26, 23, 13, -14, 24, 13, -26}, {15, 0, -9, 5, 0, -19, 16, 7, -18, 17, 17, -27, 18, 7, -27, 19, 17, -18}, {20, 2, -8, 5, -1, -19, 25, 15, -27, 26, 29, -27, 27, 15, -13, 28, 29, -13}, {15, 0, -9, 5, 0, -19, 16, 7, -18, 17, 17, -27, 18, 7, -27, 19, 17, -18}, {20, 2, -8, 5, -1, -19, 21, 27, -14, 22, 27, -26, 23, 13, -14, 24, 13, -26}, {20, 2, -8, 5, -1, -19, 25, 16, -27, 26, 30, -27, 27, 16, -13, 28, 30, -13} },
		  {{29, -3, -7, 5, -3, -20, 30, 10, -5}},
		  {{29, 1, -4, 5, 1, -17, 30, 14, -2}, {29, 2, -4, 5, 2, -17, 30, 15, -2}, {31, 4, -4, 5, 3, -15, 32, 19, -16, 33, 22, -26, 34, 44, -40, 35, 22, -40, 36, 44, -26}, {37, 0, -2, 38, -6, -20, 5, 1, -15}, {29, -1, -2, 5, -1, -15, 30, 12, 0, 39, 5, -11}, {31, 2, -6, 5, 1, -17, 32, 17, -18, 40, 33, -26, 41, 24, -33, 42, 33, -33, 43, 24, -26}, {31, 2, -6, 5, 1, -17, 32, 17, -18, 33, 22, -26, 34, 44, -40, 35, 22, -40, 36, 44, -26}, {31, 2, -6, 5, 1, -17, 32, 17, -18, 40, 33, -26, 41, 24, -33, 42, 33, -33, 43, 24, -26}, {31, 2, -6, 5, 1, -17, 32, 17, -18} },
		  { {0, 0, -11}, {44, 0, -11}, {44, 0, -11, 45, 9, -12}, {5, 1, -17, 31, 3, -6, 46, 25, -23}, {5, 1, -17, 31, 3, -6, 47, 40, -38}, {5, 1, -17, 31, 3, -6, 48, 47, -45}, {5, 1, -17, 31, 3, -6, 49, 58, -55}, {5, 1, -17, 31, 3, -6, 50, 60, -67, 51, 75, -67}, {5, 1, -17, 31, 3, -6, 52, 66, -65}, {5, 1, -17, 31, 3, -6, 50, 60, -67, 51, 75, -67}, {5, 1, -17, 31, 3, -6, 52, 66, -65}, {5, 1, -17, 31, 3, -6, 53, 66, -65}, {5, 1, -17, 31, 3, -6, 54, 66, -65}  },
		  { {14, 1, -6, 5, -1, -17}, {14, 1, -6, 5, -1, -17},{14, 1, -6, 5, -1, -17}, {55, 0, -5, 5, -2, -17, 56, 12, -34, 56, 11, -21}, {55, 0, -5, 5, -2, -17, 57, 23, -23, 58, 23, -10, 56, 11, -21, 56, 12, -34}, {59, 2, -7, 5, -1, -17}, {60, -1, -5, 10, 2, -17, 61, -8, -27, 61, -22, -26}, {60, -1, -5, 10, 2, -17, 61, -8, -27, 62, -20, -14, 61, -22, -26, 62, -35, -13}, {63, 1, -9}, {64, 0, -4, 5, 0, -18, 65, 27, -37, 66, 14, -36}, {64, 0, -4, 5, 0, -18, 67, 24, -27, 65, 27, -37, 66, 14, -36, 68, 18, -28}, {64, 0, -4, 5, 0, -18, 69, 27, -24, 66, 14, -36, 65, 27, -37, 70, 15, -24}, {64, 0, -4, 5, 0, -18}, {64, 0, -4, 5, 0, -18, 69, 27, -24, 66, 14, -36, 65, 27, -37, 70, 15, -24}, {64, 0, -4, 5, 0, -18}, {64, 0, -4, 5, 0, -18, 69, 27, -24, 66, 14, -36, 65, 27, -37, 70, 15, -24} }
	},
	{
		{ {12, 9, -8}},
		{ {12, 9, -8}, {13, 11, -11}, {14, 10, -11}, {13, 11, -11}, {14, 10, -11}, {15, 11, -11}, {15, 11, -11}, {15, 11, -11} },
		{ {12, 9, -8}, {15, 13, -10, 16, 40, -26, 17, 30, -28, 18, 31, -20, 19, 40, -19}, {15, 10, -11},
		  {13, 14, -10, 16, 41, -25, 17, 31, -27, 18, 32, -19, 19, 41, -18}, {15, 11, -11},
		  {15, 14, -10, 16, 49, -33, 17, 39, -35, 18, 40, -27, 19, 49, -26}, {15, 14, -10, 20, 47, -33},
		  {15, 14, -10, 16, 46, -31, 17, 36, -33, 18, 37, -25, 19, 46, -24}, {15, 14, -10, 20, 47, -33} }
	}
	};

	//从存档加载角色
    public RoleSprite(DataInputStream dis) throws IOException {
        this(dis.readByte()); 	// 角色下标
        // One int follows for each entry of model.attrs, so the stream layout depends on that
        // array keeping the length it had when save wrote it.
        for (int i = 0, attrCount = model.attrs.length; i < attrCount; i++) 
			model.attrs[i] = dis.readInt(); // 战斗属性
	    // An id of 0 marks an empty slot, which keeps whatever the newly built Hero holds there.
	    for (int i = 0,  equipCount = getPlayer().equipment.length; i < equipCount; i++) {
			int eqId = 0;
			if ((eqId = dis.readInt()) != 0) // 装备栏
	            getPlayer().equipment[i] = Gear.findById( eqId ); 
		}
		// A skill count comes before the ids. save writes one extra int right after the id of the
		// skill named "烈火符", so it is read at the same point into Hero.combo, which is static and
		// therefore shared by every Hero.
		for (int i = 0, skillCount = dis.readInt(); i < skillCount; i++) {
			Skill skill= Skill.findById(dis.readInt());
			getPlayer().addSkill(skill); // 技能
			if (skill.name.equals("烈火符")) {
				Hero.combo = dis.readInt();
			}
		}
    }

    // 按角色下标创建
    public RoleSprite(int index) {
        super(roleNames[index], roleNames[index]);
        // stage plays the attack frames and is active (kept out of the blocking index), while animation plays the skill frames. Both
        // use the same sprite frame table and role image.
        stage = new Actor(roleNames[index], attackFrames[index], spriteFrames[index], new Image[]{ResourceLoader.rolImages[imageIndices[index]]}, 0x8080812);
        animation = new Actor(roleNames[index], skillFrames[index], spriteFrames[index], new Image[]{ResourceLoader.rolImages[imageIndices[index]]}, 0x8080812);
        // model must hold a Hero, because getPlayer casts it.
        model=new Hero(index, roleNames[index], roleJobs[index], roleSides[index]);
        stage.active = true;
    }
	// 返回角色模型
    public final Hero getPlayer() {
        return (Hero) model;
    }

    //处理角色逻辑
    public final void update() {
		// A positive target runs a dash. Phases 0 to 7 step toward the target and phases 8 and 9
		// pause. Phase 10 waits for the skill animation to finish, then takes the first step back.
		// Phases 11 to 17 step back, and phase 18 clears the target.
		if (moveTargetX > 0 && moveTargetY > 0){
			if (phase < 8) {
				// Each step is a tenth of the home-to-target distance, truncated, and eight steps
				// out stop short of the target. For example, homeX 100 and target 57 give steps of
				// 4 and a stop at 68. The way back uses the same step eight times, so the sprite
				// lands exactly at home.
				posX -= (homeX - moveTargetX)/10;
				posY -= (homeY - moveTargetY)/10;
				phase++;
			} else if (phase < 10) { 
				phase++;
			} else if (phase == 10) {
				if (animation.isFinished()) {
					// Before walking back, role 0 picks state 0 when its weapon kind is 5 and
					// state 2 otherwise; any other role picks state 0.
					if (getPlayer().name.equals(roleNames[0])) {
						if (getPlayer().getWeaponKind() == 5) {
							setAnimState((byte) 0);
						} else {
							setAnimState((byte) 2);
						}
					} else {
						setAnimState((byte) 0);
					}
					posX += (homeX - moveTargetX)/10;
					posY += (homeY - moveTargetY)/10;
					phase++;
				}
			} else if (phase < 18) {
				posX += (homeX - moveTargetX)/10;
				posY += (homeY - moveTargetY)/10;
				phase++;
			} else {
				// Clearing both targets lets the idle branch below run in this same frame.
				phase = 0;
				moveTargetX = 0;
				moveTargetY = 0;
			}
		}

    	// Negative targets count up by one per frame, and the hit resolves when both reach -1.
    	// Starting from -3, the result is applied on the third frame, and the step to 0 passes
    	// control to the shake-and-text branch. X and Y must move together, because each branch
    	// tests both.
    	if (moveTargetX < -1 && moveTargetY < -1) {
    		moveTargetX += 1;
    		moveTargetY += 1;
    	} else if (moveTargetX == -1 && moveTargetY == -1) {
			GameBase.vibrate(500);
			// A Consumable action is applied as an item effect. Otherwise a non-null action is
			// always taken as a skill, and null means a basic attack.
			if (action instanceof Consumable) {
				showStatTextOrDodge(CombatRules.applyItemEffects((Consumable) action, model));
			} else if (action != null) {
				showStatTextOrDodge(CombatRules.resolveSkillAttack(opponent, (Skill) action, model));
			} else {
				showStatTextOrDodge(CombatRules.resolveBasicAttack(opponent, model));
			}
    		moveTargetX += 1;
    		moveTargetY += 1;
    	} else if (moveTargetX == 0 && moveTargetY == 0){
    		// shakeOffsets is read as x,y pairs at 2*step and 2*step+1 and is set relative to home
    		// rather than added. After four frames, the sprite stays at the last pair's offset
    		// from home.
    		if (shakeStep < 4) { // 执行震动动画
    			posX = homeX + shakeOffsets[shakeStep << 1];
    			posY = homeY + shakeOffsets[(shakeStep << 1) + 1];
    			shakeStep++;
			}
			// Advances the floating-text clock that draw reads, stopping at textLength.
			if (textProgress < textLength) {
        		textProgress++;
        	}
		} 
		// Direction 0 moves five steps one way and five back, ending where it began; direction 1
		// moves all ten steps one way. With bounceOffsets {2, 1}, for example, direction 1 ends 20
		// pixels left and 10 down. Any other direction leaves bounceStep unchanged, so nothing
		// moves.
		if (bounceStep < 10){
        	if (bounceDirection == 0) {
        		if (bounceStep < 5) {
        			posX -= bounceOffsets[0];
    				posY += bounceOffsets[1];
        		} else {
        			posX += bounceOffsets[0];
        			posY -= bounceOffsets[1];
        		}
        		bounceStep++;
        	} else if (bounceDirection == 1) {
        		posX -= bounceOffsets[0];
    			posY += bounceOffsets[1];
        		bounceStep++;
        	}
		}
	}
    
    // 显示角色
    public final void draw(Graphics g) {
        // Only the skill Actor is rendered here; this method does not draw stage.
        animation.render(g, posX, posY);

        // 画血量变化
        if ( moveTargetX == 0 && moveTargetY == 0 && textProgress < textLength ) {
			for (int i = 0; i < lines.size(); i++) {
		        if ( textProgress > i * 5 - 1 && textProgress < i * 5 + 15 ) {
					g.setColor( statColors[colorIndex[i]] );
		            g.drawString( lines.elementAt(i).toString(), homeX-5, homeY - (textProgress- i * 5) * 3, Graphics.TOP | Graphics.LEFT );
		        }
			}
        }
    }
	
	public final int tryEscape(Monster[] monsters)
	{
		// Restarting bounceStep makes update play the bounce in the direction chosen below.
		bounceStep=0;
    	boolean found = false;
		for( int i = monsters.length; --i >= 0; )
		{
			if ( monsters[i].grade == 0 ) found = true;
		}
		// Direction 1 needs a roll of 0-3 (four chances in ten) and no monster of grade 0 in the
		// array. An empty array counts as having none.
		bounceDirection =  MainMIDlet.nextInt(10);
    	if (bounceDirection < 4 && !found) {
			bounceDirection=1;
		}else
		{
			bounceDirection=0;
		}
    	
		// The caller receives the same 0 or 1 that update uses as the bounce direction.
		return bounceDirection;
	}

    // 存储角色, 依次为角色下标+属性+装备+技能
    public final void save(DataOutputStream dos) throws IOException {
		Hero hero = getPlayer();
		// The constructor reads these values back in exactly this order: role id byte, each
		// attribute int, one int per equipment slot, the skill count, then the skill ids.
		dos.writeByte(hero.id);
        for (int i = 0,  attrCount = model.attrs.length; i < attrCount; i++) 
			dos.writeInt(model.attrs[i]); // 战斗属性
		for (int i = 0, equipCount = hero.equipment.length; i < equipCount; i++) {
			if (hero.equipment[i] == null) {
				// 0 stands for an empty slot, which the constructor skips.
				dos.writeInt(0);
			} else {
				dos.writeInt(hero.equipment[i].id);
			}
		}
		dos.writeInt(hero.skills.size());
        for (int i = 0, skillCount = hero.skills.size(); i < skillCount; i++) {
			dos.writeInt(((Skill) hero.skills.elementAt(i)).skillId);
			// This extra int must directly follow its skill's id, because the constructor reads it
			// at that point.
			if (((Skill) hero.skills.elementAt(i)).name.equals("烈火符")) {
				dos.writeInt(Hero.combo);
			}
		}
    }

    /**
     * Opens the stats panel on attribute spending when unspent points (attribute 18) remain, and
     * otherwise on the slot grid, with the cursor on the first entry.
     */
    public final void resetMenuMode() {
		selectedIndex = 0;
		if (model.getAttr(18) > 0) {
			menuMode = 0;
		} else {
			menuMode = 1;
		}
	}

	public final void paintStats(Graphics g) {
		GameScreen.drawFrame(g, 0, panelTop, 240, statsPanelHeight);
		// 当一个patch放不下时分段绘制
		int tileCount = (statsPanelHeight - GameScreen.cornerWidth * 2 - 8) / GameScreen.tileWidth; // 减8是因为角不用填充
		// The divider at x 120 is built from rotated tiles between two corner pieces. Drawing
		// tileCount + 1 tiles covers a leftover gap shorter than one tile. With height 186,
		// cornerWidth 10 and tileWidth 16, for example, tileCount is (186 - 20 - 8) / 16 = 9, so
		// ten tiles are drawn.
		if (tileCount >= 1) {
			for (int i = 0; i < tileCount + 1; i++)
				g.drawRegion(ResourceLoader.systemImages[17], 0, 0, GameScreen.tileWidth, GameScreen.tileHeight, Sprite.TRANS_ROT90, 5 + 115, i * GameScreen.tileWidth + panelTop + 0 + GameScreen.tileWidth + 4, Graphics.TOP | Graphics.LEFT);
		} else {
			// When not even one tile fits, a single tile is placed just below the top corner.
			g.drawRegion( ResourceLoader.systemImages[17], 0, 0, GameScreen.tileWidth, GameScreen.tileHeight, Sprite.TRANS_ROT90, 5 + 115, 0 + panelTop + GameScreen.cornerWidth + 4, Graphics.TOP | Graphics.LEFT);
		}
		g.drawRegion(ResourceLoader.systemImages[18], 0, 0, GameScreen.cornerWidth, GameScreen.cornerHeight, Sprite.TRANS_ROT90, 5 + 115, 0 + panelTop + 4, Graphics.TOP | Graphics.LEFT );
		// The bottom corner is the top piece mirrored, so the divider is capped at both ends.
		g.drawRegion(ResourceLoader.systemImages[18], 0, 0, GameScreen.cornerWidth, GameScreen.cornerHeight, Sprite.TRANS_MIRROR_ROT90, 5 + 115, statsPanelHeight - GameScreen.cornerHeight + panelTop + 0 + 4 - 10 , Graphics.TOP | Graphics.LEFT );
		for (int i = 0; i < slotIcons.length; i++) {
			// In mode 1 the selected slot is drawn only while bit 2 of framenum is set, so it
			// shows for four frames and hides for the next four. Every other slot, and every slot
			// in mode 0, is always drawn.
			if (menuMode != 1
					|| i == selectedIndex && (MainMIDlet.framenum >> 2 & 0x01) == 1
					|| i != selectedIndex) {
			// (statsPanelHeight - 145) / 2 shifts the slot layout down by half the panel's height
			// beyond 145 pixels.
			g.drawImage(ResourceLoader.systemImages[slotIcons[i]],
						0 + 120 + 12 + slotOffsets[i][0],
						panelTop + 5 + slotOffsets[i][1] + (statsPanelHeight - 125 - 20) / 2,
						Graphics.TOP | Graphics.HCENTER);
			}
		}
		g.setColor(0xda, 0xaa, 0);
		g.drawString( model.getAttr(0) + "级", 115 + 10, panelTop + 10, Graphics.TOP | Graphics.LEFT );
		// Attributes 6 and 7 are shown as a range only when 6 does not exceed 7; otherwise only
		// attribute 6 is printed.
		if ( model.getAttr(6) <= model.getAttr(7) ) {
			g.drawString( "攻击:" + model.getAttr(6) + "-" + model.getAttr(7), 7, 5 + panelTop, Graphics.TOP | Graphics.LEFT );
		} else {
			g.drawString( "攻击:" + model.getAttr(6), 7, 5 + panelTop, Graphics.TOP | Graphics.LEFT );
		}

		// Label rows start one row below the attack line, so row i + 1 holds attrLabels[i].
		for ( int i = 0; i < attrLabels.length; i++ ) {
			int attrValue = getPlayer().getAttr(attrIndices[i]);
			g.drawString(attrLabels[i] + attrValue, 7,
					5 + panelTop + MainMIDlet.FONT_SMALL_HEIGHT * (1 + i),
					Graphics.TOP | Graphics.LEFT );
		}

		// Each of these three values is divided by 100 with truncation before the percent sign, so
		// 1234 prints as 12%.
		g.drawString("闪躲:" + model.getAttr(12) / 100 + "%", 7,
				5 + panelTop + MainMIDlet.FONT_SMALL_HEIGHT * (8),
				Graphics.TOP | Graphics.LEFT );
		g.drawString("命中:" + model.getAttr(13) / 100 + "%", 7,
				5 + panelTop + MainMIDlet.FONT_SMALL_HEIGHT * (9),
				Graphics.TOP | Graphics.LEFT);
		g.drawString("必杀:" + model.getAttr(11) / 100 + "%", 7,
				5 + panelTop + MainMIDlet.FONT_SMALL_HEIGHT * (10),
				Graphics.TOP | Graphics.LEFT);

		// Markers stand beside the first four label rows, the raisable attributes, and appear only
		// while points remain. In mode 0 the selected marker blinks like the slot icons.
		if (model.getAttr(18) > 0) {
			for (int i = 0; i < 4; i++) {
				if (menuMode != 0
						|| (MainMIDlet.framenum >> 2 & 0x01) == 1 && i == selectedIndex
						|| i != selectedIndex) {
					g.drawImage(ResourceLoader.systemImages[2],
								117,
								7 + panelTop + (i + 1) * MainMIDlet.FONT_SMALL_HEIGHT,
								Graphics.TOP | Graphics.RIGHT);
				}
			}
		}

		// A null from getEquipmentAt means an empty slot, which draws nothing. Icons are centered
		// on both axes, unlike the top-anchored slot backgrounds.
		for (int i = 0; i < 8; i++) {
			if (((Hero) model).getEquipmentAt(i) != null) {
				g.drawImage(((Hero) model).getEquipmentAt(i).icon, 0 + 120 + 12 + equipSlotOffsets[i][0], panelTop + 5 + equipSlotOffsets[i][1] + (statsPanelHeight - 125 - 20) / 2,  Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

	public final void handleMenuKey(int keys) {
		// Mode 0 is a vertical list of four attributes, clamped to 0..3, and RIGHT leaves it for
		// the grid.
		if (menuMode == 0) {
			switch (keys) {
				case GameCanvas.UP_PRESSED:
					selectedIndex -= selectedIndex > 0 ? 1 : 0;
					break;
				case GameCanvas.DOWN_PRESSED:
					selectedIndex += selectedIndex < 3 ? 1 : 0;
					break;
				case GameCanvas.RIGHT_PRESSED:
					if (menuMode == 0) {
						selectedIndex = 0;
						menuMode = 1;
						break;
					}
					break;
				// Key code 8192 moves one point into attribute 14 + selectedIndex, which equals
				// attrIndices[selectedIndex]. After the last point is spent, the panel switches to
				// the grid with the cursor on slot 0.
				case 8192:
					getPlayer().subAttr(18, 1);
					getPlayer().addAttr(14 + selectedIndex, 1);
					if (model.getAttr(18) <= 0) {
						menuMode = 1;
						selectedIndex = 0;
					}
					break;
			}
		} else {
			// UP and DOWN move by three within the rows {0,1}, {2,3,4} and {5,6,7}, so slot 0 sits
			// above 3, and 1 sits above 4; UP from slot 2 does nothing. RIGHT and LEFT stop at
			// each row's last and first slot.
			switch (keys) {
				case GameCanvas.UP_PRESSED:
					if (selectedIndex > 2) {
						selectedIndex -= 3;
					}
					break;
				case GameCanvas.DOWN_PRESSED:
					if (selectedIndex < 5) {
						selectedIndex += 3;
					}
					break;
				case GameCanvas.RIGHT_PRESSED:
					if (selectedIndex != 1 && selectedIndex != 4 && selectedIndex != 7) {
						selectedIndex++;
					}
					break;
				case GameCanvas.LEFT_PRESSED:
					if (selectedIndex != 0 && selectedIndex != 2 && selectedIndex != 5) {
						selectedIndex--;
					} else if (model.getAttr(18) > 0) {
						selectedIndex = 0;
						menuMode = 0;
					}
					break;
			}
		}
	}

	/**
	 * Category -1 lists every skill in model.skills, and any other value lists getUsableSkills,
	 * without using the value otherwise. The column, cursor and page restart at the first entry.
	 */
	public final void openSkillList(int skillCategory) {
		column = 0;
		listCursor = 0;
		scrollPage = 0;
		skillList = null;
		switch (skillCategory) {
			case -1:
				skillList = model.skills;
				break;
			default:
				skillList = getPlayer().getUsableSkills();
				break;
		}
		// An empty list shows a tip instead, and both paintSkills and getSelectedSkill treat it as
		// having nothing to show.
		if (skillList == null || skillList.isEmpty()) {
			MainMIDlet.gcanvas.currentScene.showTip("您的技能栏为空");
			MainMIDlet.gcanvas.currentScene.tipShown = true;
		}
	}

	public final void paintSkills(Graphics g) {
		GameScreen.drawFrame(g, 0, listPanelTop, 240, listPanelHeight);
		GameScreen.drawBorderBar(g, 240, listPanelHeight - 120, 0, listPanelTop+ 120);
		
		if (skillList == null || skillList.size() == 0) {
			return;
		}
		// getSelectedSkill cannot return null here, because the empty case has already returned.
		getSelectedSkill().drawDetails(g, 0,
										listPanelTop);

		// Ten visible entries form five rows of two, starting at entry scrollPage * 2. Entry i
		// goes to row i / 2, at x 5 when i is even or x 125 when odd. With scrollPage 1, entry 7
		// is i 5, which is row 2, right column.
		for (int i = 0; i < 10; i++) {
			if (i + scrollPage * 2 < skillList.size()) {

				g.setColor(0xda, 0xaa, 0);
				// Skills whose requirements the Hero does not meet are drawn in blue (0x0000FF)
				// instead of gold.
				if (!((Hero) model).meetsRequirements(
						(Skill) skillList.elementAt(i + scrollPage * 2))) {
					g.setColor(255);
				}
	 			// The cursor entry blinks on bit 1 of framenum and is placed by column rather than
	 			// by i, so column must match the cursor's parity; every branch of handleSkillKey
	 			// keeps them matched.
	 			if (i + scrollPage * 2 == listCursor) {
					if ((MainMIDlet.framenum & 0x02) == 2) {
						g.drawString(((Skill) skillList
										.elementAt(i + scrollPage*2)).name,
									5 + column * 240 / 2,
									listPanelTop
											+ 120
											+ (MainMIDlet.FONT_SMALL_HEIGHT * (i / 2))
											+ 4,
									Graphics.TOP | Graphics.LEFT);
					}
				} else {
					if ((i & 0x01) == 0) {
						g.drawString(((Skill) skillList
										.elementAt(i + scrollPage*2)).name,
									5,
									listPanelTop
											+ 120
											+ (MainMIDlet.FONT_SMALL_HEIGHT * (i / 2))
											+ 4,
									Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawString(((Skill) skillList
										.elementAt(i + scrollPage*2)).name,
									125,
									listPanelTop
											+ 120
											+ (MainMIDlet.FONT_SMALL_HEIGHT * (i / 2))
											+ 4,
									Graphics.TOP | Graphics.LEFT);
					}
				}

			}
		}
	}

	public final void handleSkillKey(int keys) {
		switch (keys) {
			case GameCanvas.UP_PRESSED:
			{
				// listCursor is the entry index, so one row up is minus two. scrollPage is pulled
				// back to the cursor's row when the cursor leaves the top.
				listCursor -= listCursor > 1 ? 2 : 0;
				scrollPage = scrollPage < listCursor / 2 ? scrollPage
							: listCursor / 2;
				break;
			}
			case GameCanvas.DOWN_PRESSED:
			{
				// DOWN moves one row (two entries) while more than two entries remain from the
				// cursor. In an odd-length list the last entry sits alone in the left column, so
				// from the entry just before it the cursor steps forward by one and column returns
				// to 0. With 7 skills, for example, cursor 5 moves to 6. In an even-length list
				// the cursor stays on the last row.
				int totalSkills = 0;
				if (skillList != null) {
					totalSkills = skillList.size();
				}
				if ((totalSkills & 0x01) == 1) {
					if (totalSkills - listCursor > 2)
						listCursor += 2;
					else if (totalSkills - listCursor > 1) {
						column = 0;
						listCursor++;
					} else {
						listCursor += 0;
					}
					// The page advances one row once the cursor reaches entry 10 or more and more
					// than ten entries lie past the page start. With 14 skills, moving from 8 to
					// 10 sets scrollPage to 1, which shows entries 2 to 11.
					if (listCursor - 10 >= 0 && totalSkills - scrollPage*2 - 10 > 0) {
						scrollPage++;
						break;
					}
				} else {
					if (totalSkills - listCursor > 2)
						listCursor += 2;
					if (listCursor - 10 >= 0 && totalSkills - scrollPage*2 - 10 > 0) {
						scrollPage++;
					}
				}
				break;
			}
			case GameCanvas.RIGHT_PRESSED:
			{
				// RIGHT moves to the next entry only from the left column, and only if that entry
				// exists.
				if (column == 0 && skillList != null && listCursor < skillList.size() - 1) {
					listCursor++;
					column = 1;
				}
				break;
			}
			case GameCanvas.LEFT_PRESSED:
			{
				if (column == 1 && skillList != null) {
					listCursor -= listCursor > 0 ? 1 : 0;
					column = 0;
				}
				break;
			}
		}
	}

	public final Skill getSelectedSkill() {
		// Returns null when there is no list or it is empty, meaning nothing is selected.
		if ( skillList == null || skillList.size() == 0 ) return null;
		return (Skill) skillList.elementAt( listCursor );
	}
	
	/**
	 * Splits the static Hero.tasks into finished tasks (state 3) and all others. Walking from the
	 * end leaves both lists in the reverse of Hero.tasks order. Tasks added to Hero.tasks later
	 * appear only after the next call.
	 */
	public final void openTaskList() {
		taskScrollPage = 0;
		scrollPage = 0;
		column = 0;
		listCursor = 0;
		Vector tasks = Hero.tasks;
		activeTaskList = new Vector();
	 	doneTaskList = new Vector();
		int i = tasks.size();
		while (i-- > 0) {
			if (((Task) tasks.elementAt(i)).state == 3) {
				doneTaskList.addElement(tasks.elementAt(i));
			} else {
				activeTaskList.addElement(tasks.elementAt(i));
			}
		}
		// With no active tasks, the cursor starts in the finished column.
		if (activeTaskList.size() == 0) {
			column = 1;
		}
		if ( (activeTaskList == null || activeTaskList.isEmpty()) && (doneTaskList == null || doneTaskList.isEmpty()) ) {
			MainMIDlet.gcanvas.currentScene.showTip("您的任务栏为空");
			MainMIDlet.gcanvas.currentScene.tipShown = true;
		}
	}
	
	public final void paintTasks(Graphics g) {
		GameScreen.drawFrame(g, 0, listPanelTop, 240, listPanelHeight);
		GameScreen.drawBorderBar(g, 240, listPanelHeight - 120, 0, listPanelTop + 120);
		
		g.setColor(0xdaaa00);
		g.setColor(0xda, 0xaa, 0x00);
		int i = 0;
		if (activeTaskList.size() != 0) {
			// Each column shows at most five titles: active ones at x 5 from scrollPage, and
			// finished ones at x 125 from taskScrollPage. The selected title blinks on bit 1 of
			// framenum.
			int taskCount = 5 < activeTaskList.size() ? 5 : activeTaskList.size();
			for (i = 0; i < taskCount; i++) {
				if (column != 0 || i + scrollPage != listCursor
						|| (MainMIDlet.framenum & 0x02) == 2) {
					g.drawString(((Task) activeTaskList.elementAt(i + scrollPage)).title, 5, listPanelTop + 120 + MainMIDlet.FONT_SMALL_HEIGHT * i + 3, Graphics.TOP | Graphics.LEFT);
				}
			}
			// Only the column holding the cursor shows its task's title and description. The
			// description wraps to 220 pixels wide within half the panel height minus 10.
			if (column == 0) {
				g.drawString(((Task) activeTaskList.elementAt(listCursor)).title, 0 + detailOffsets[0][0], listPanelTop + detailOffsets[0][1], Graphics.TOP | Graphics.HCENTER);

				detailText = new TextArea(((Task) activeTaskList.elementAt(listCursor)).description, MainMIDlet.FONT_SMALL, 220, listPanelHeight / 2 - 10);
				detailText.setPosition(0 + detailOffsets[1][0], listPanelTop + detailOffsets[1][1]);
				detailText.color = 0xdaaa00;
				detailText.paint(g);
			}
		}
		if (doneTaskList.size() != 0) {
			int taskCount = 5 < doneTaskList.size() ? 5 : doneTaskList.size();
			for (i = 0; i < taskCount; i++) {
				if (column != 1 || i + taskScrollPage != listCursor
						|| (MainMIDlet.framenum & 0x02) == 2) {
					g.drawString(((Task) doneTaskList.elementAt(i + taskScrollPage)).title, 125, listPanelTop + 120 + MainMIDlet.FONT_SMALL_HEIGHT * i + 3, Graphics.TOP | Graphics.LEFT);
				}
			}
			if (column == 1) {
 				g.drawString(((Task) doneTaskList.elementAt(listCursor)).title + "(完成)", 0 + detailOffsets[0][0], listPanelTop + detailOffsets[0][1], Graphics.TOP | Graphics.HCENTER);
				detailText = new TextArea(((Task) doneTaskList.elementAt(listCursor)).description, MainMIDlet.FONT_SMALL, 220, listPanelHeight / 2 - 10);
				detailText.setPosition(0 + detailOffsets[1][0], listPanelTop + detailOffsets[1][1]);
				detailText.color = 0xdaaa00;
				detailText.paint(g);
			}
		}
	}
	
	public final void handleTaskKey(int keys) {
		switch (keys) {
			case GameCanvas.UP_PRESSED:
			{
				// UP moves back one entry and pulls the current column's page up so it starts no
				// later than the cursor.
				listCursor -= listCursor > 0 ? 1 : 0;
				if (column == 0) {
					scrollPage = scrollPage < listCursor ? scrollPage : listCursor;
				} else {
					taskScrollPage = taskScrollPage < listCursor ? taskScrollPage : listCursor;
				}
				break;
			}
			case GameCanvas.DOWN_PRESSED:
			{
				// DOWN moves forward one entry in the current column's list and raises its page to
				// at least cursor - 4, keeping the cursor within the five visible rows; cursor 5
				// gives page 1, which shows entries 1 to 5. With no active tasks, the finished
				// list is used even in column 0.
				if (column == 0 && activeTaskList.size() != 0) {
					listCursor += listCursor < activeTaskList.size() - 1 ? 1 : 0;
					scrollPage = scrollPage > listCursor - 5 ? scrollPage : listCursor - 5 + 1;
				} else {
					listCursor += listCursor < doneTaskList.size() - 1 ? 1 : 0;
					taskScrollPage = taskScrollPage > listCursor - 5 ? taskScrollPage : listCursor - 5 + 1;
				}
				break;
			}
			case GameCanvas.RIGHT_PRESSED:
			{
				// Switching columns keeps the cursor on the same screen row: row listCursor -
				// scrollPage becomes that row plus taskScrollPage in the finished list. For
				// example, with scrollPage 2, cursor 4 and taskScrollPage 0, the cursor lands on
				// finished entry 2. LEFT does the reverse.
				if (doneTaskList.size() != 0 && column == 0 && listCursor - scrollPage < doneTaskList.size()) {
					listCursor = listCursor - scrollPage + taskScrollPage;
					column = 1;
				}
				break;
			}
			case GameCanvas.LEFT_PRESSED:
			{
				if (activeTaskList.size() != 0 && column == 1 && listCursor - taskScrollPage < activeTaskList.size()) {
					listCursor = listCursor - taskScrollPage + scrollPage;
					column = 0;
				}
				break;
			}
		}
	}
}
