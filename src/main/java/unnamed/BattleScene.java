/*
 * Runs a turn-based battle. setup places the hero and each enemy at fixed screen positions, fills
 * the turn queue with the hero first, and enters state -1. The state value steers three entry
 * points. update animates every actor, and in states -1 and 5 it also drives the turn machinery.
 * paint draws the map, the actors and the panel for the current state. onKey routes input to the
 * menu, skill, item, target or result handler. processTurn starts the head's turn, and
 * executeAction finishes it once the animations are idle, then rotates the queue until one side is
 * empty, which enters state 7.
 */
package unnamed;

import game.MainMIDlet;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Turn-based battle between the hero and one or two enemies. turnQueue holds every actor still in
 * play, and its head is the one acting now. fighters holds only the enemies. escaped holds the
 * actors that fled. state is the value last passed to setState, and it selects what update, paint
 * and onKey do.
 */
public final class BattleScene extends Scene
{
	private int state;
	/**
	 * Set only while setState runs. update and onKey return at once while it is set, so a frame or
	 * key cannot act on a state that is half set up.
	 */
	private boolean busy = false;
	/**
	 * Each enemy's Monster model, at the same index as the enemies array (nodes). It is passed to
	 * escape attempts and used for rewards.
	 */
	private Monster[] monsters;
	
	private Vector turnQueue = new Vector();
	private Vector fighters = new Vector();
	private Vector escaped = new Vector();
	
	/**
	 * Row count-1 holds one x,y pair per enemy. One enemy stands at (150,110). Two enemies stand
	 * at (120,95) and (180,125). Only battles with one or two enemies have a row.
	 */
	private static final int[][] positions =
	{{ 150, 110 }, { 120, 95, 180, 125 }};
	private static final int[] startPosition =
	{ 60, 200 };
	
	/**
	 * A 240x320 image filled with 0x7fd3d3d3. It is painted over the map in every state except -1,
	 * where drawGrid reveals it cell by cell. It is set to null before the loss snapshot and when
	 * the result is confirmed.
	 */
	public ImageHolder background;	
	
	public BattleScene(RoleSprite hero, BattleActor[] enemies, TileMap bgMap)
	{
		this.setup(hero,enemies, bgMap);
	}
	
	private void setup(RoleSprite hero,BattleActor[] enemies, TileMap bgMap)
	{
		background = ImageHolder.createFilled(240, 320,
				0x7fd3d3d3);
		
		this.hero = hero;
		this.nodes = enemies;
		this.layout = bgMap;
		
		hero.setHomePosition(startPosition[0], startPosition[1]);
		if (((Fighter) hero.getPlayer()).name.equals(RoleSprite.roleNames[0]))
		{
			if (hero.getPlayer().getWeaponKind() == 5)
			{
				hero.setAnimState((byte) 0);
			} else
			{
				hero.setAnimState((byte) 2);
			}
		}
		monsters = new Monster[enemies.length];
		
	
		// The hero goes in first and the enemies follow in array order, so the hero takes the
		// first turn.
		this.turnQueue.addElement(hero);
		final int count = enemies.length;
		int index = 0;
		// index<<1 picks the x and +1 picks the y. With count 2 and index 1, the position is
		// positions[1][2]=180, positions[1][3]=125.
		for (; index<count; index ++)
		{
			fighters.addElement(enemies[index]);
			enemies[index].setHomePosition(
				BattleScene.positions[count - 1][index << 1],
				BattleScene.positions[count - 1][(index << 1) + 1]);
			monsters[index] = (Monster)enemies[index].model;
			this.turnQueue.addElement(enemies[index]);
		}
		// focusFighter starts on the first enemy. enemies must hold at least one actor, or
		// elementAt(0) throws ArrayIndexOutOfBoundsException.
		this.focusFighter = (BattleActor)this.fighters.elementAt(0);
		canvas.initKeyMap();
		// Both raw codes now report as 8192, the code every handler below uses to commit a choice.
		canvas.mapKey(new int[]{8388608, 256}, 8192);
		// The first turn only starts when stepAnimation finishes the grid reveal.
		setState(-1);
	}
	
	public final synchronized void setState(int newState)
	{
		busy = true;
		
		// Entering state 7 with someone other than the hero at the head means the hero was
		// removed. Unless the hero fled, the scene is painted once into overlay and turned
		// grayscale. this.state still holds its old value at that point and background is already
		// null, so the snapshot shows the last battle frame without the fill.
		if (newState == 7 && this.currentActor() != this.hero)
		{
			if (!escaped.contains(hero))
			{
				this.background = null;
				this.overlay = ImageHolder.create(240, 320);
				Graphics bufferGraphics = this.overlay.getGraphics();
				bufferGraphics.setFont(MainMIDlet.FONT_SMALL);
				this.paint(bufferGraphics);
				this.overlay.toGrayscale();	
			}
		}

		this.state = newState;
		switch (this.state)
		{
		case -1:
			showBaseMenu();
			break;
		case 0:
			break;
		case 1:
			showSingleCommand();
			break;
		case 2:
			openSkills();
			showSkillCommands();
			break;
		case 3:
			openItems();
			showItemCommands();
			break;
		case 4:
			resetSelection();
			showTargetCommands();
			break;
		case 5:
			// resolveTurn only starts the animations. executeAction, called from update each
			// frame, completes the turn.
			resolveTurn();
			showEmptyMenu();
			break;
		case 6:
			break;
		case 7:
			showResultMenu();
			showBattleResultCommands();
			break;
		}
		busy = false;
	}

	public final synchronized void update()
	{
		if (this.busy)
		{
			return;
		}
		// Every enemy and the hero animate on each frame, whatever the state. Only states -1 and 5
		// also advance the battle.
		int index = this.fighters.size();
		while (--index >= 0)
		{
			((BattleActor)this.fighters.elementAt(index)).update();
		}
		this.hero.update();
		
		switch (this.state)
		{
		case -1:
			this.stepAnimation();
			break;
		case 0:
			break;
		case 1:
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
			break;
		case 5:
			this.executeAction();
			break;
		case 6:
			break;
		case 7:

		}

	}
	
	public final synchronized void paint(Graphics graphics)
	{
		// After a loss, the live scene is skipped and drawResult shows the grayscale overlay
		// instead.
		if ((this.state != 7) || (currentActor() == this.hero) || this.escaped.contains(this.hero))
		{
			this.layout.render(graphics);
			// In state -1 only the map is drawn here. drawGrid supplies the growing background
			// cells.
			if (this.state != -1)
			{	
				if (background != null) {
					GameScreen.fillTiles(background, 0, 0, 240, 320);
				}
				
				GameScreen.drawPanel(graphics, 60, 280,
						120, MainMIDlet.FONT_SMALL_HEIGHT + 6);
				
				// Drawing runs from the tail to the head, so the acting actor is drawn last and
				// ends up on top.
				int index = this.turnQueue.size();
				while (--index >= 0)
				{
					BattleActor node;
					if ((node = (BattleActor)this.turnQueue.elementAt(index)).equals(this.hero))
					{
						this.hero.draw(graphics);
					} else
					{
						node.draw(graphics);
					}
				}	
				this.drawHud(graphics);
				
			}
		}
		switch (this.state)
		{
		case -1:
			this.drawGrid(graphics);
			break;
		case 0:
			break;
		case 1:
			drawCursorIcon(graphics);
			break;
		case 2:
			this.drawSkills(graphics);
			break;
		case 3:
			this.drawItems(graphics);
			break;
		case 4:
			this.drawTargetCursor(graphics);
			break;
		case 5:
			this.drawStatusText(graphics);
			break;
		case 6:
			break;
		case 7:
			this.drawResult(graphics);
			break;	
		}
		// The tip is drawn last so it covers everything else.
		drawTip(graphics);
	}
	
	public final synchronized void onKey(int key)
	{
		if (this.busy)
		{
			return;
		}
		// While a tip is shown, a key only dismisses it.
		if (this.tipShown)
		{
			this.hideTip();
			return;
		}
		switch (this.state)
		{
		case -1:
			return;
		case 0:
			return;
		case 1:
			// Command keys only count during the hero's own turn.
			if (this.activeFighter != this.hero)
			{
				return;
			}
			this.handleMenuKey(key);
			break;
		case 2:
			this.handleSkillKey(key);
			break;
		case 3:
			this.handleItemKey(key);
			break;
		case 4:
			this.handleTargetKey(key);
			break;
		case 5:
			return;
		case 6:
			return;
		case 7:
			this.handleResultKey(key);
		}

	}

	/**
	 * Starts the turn of the queue head. While phase is 0 its start-of-turn effects are due. phase
	 * becomes 1 once they run, so a repeat call in the same turn skips them. Each actor's reset
	 * runs first.
	 */
	private void processTurn()
	{
		int index = this.fighters.size();
		while (--index >= 0)
		{
			((BattleActor)this.fighters.elementAt(index)).reset();
		}
		this.hero.reset();
		
		this.activeFighter = currentActor();
		
		Monster act;
		if (this.phase == 0)
		{	
			this.phase = 1;
			
			Effect[] effects = this.activeFighter.model.getBuffs();
			
			// tickPoison walks every effect itself, so it runs once per turn.
			index = effects.length;	
			if (index > 0)
				this.activeFighter.showStatText(CombatRules.tickPoison(this.activeFighter.model));
			while (--index >= 0)
			{	
				if (CombatRules.isDead(this.activeFighter.model))
				{
					// An actor killed by its effects loses its turn; then either the battle ends
					// or the next actor, now at the head, starts with its start-of-turn effects due.
					removeFighter(this.activeFighter);
					if (this.isBattleFinished())
					{
						this.setState(7);
						return;
					}
					this.phase = 0;
					processTurn();
					return;
				}
				// An effect with this name skips the turn: its extra count drops by one and it is
				// removed at zero. With extra 2, the actor loses this turn and the next, and the
				// effect is removed on the second. Only the first matching effect is handled.
				if (effects[index].name.equals("\u6682\u505c"))					
				{	
					--effects[index].extra;
					if (effects[index].extra <= 0)
					{
						this.activeFighter.model.removeBuff(effects[index]);
					}
					advanceQueue();
					processTurn();
					return;
				}
			}
		}
		
		// An idle head gets its action chosen now, so phase drops back to 0 for the branch below.
		if (this.activeFighter.isIdle())
		{
			this.phase = 0;
		}
		if (this.phase == 0)
		{
			if (this.activeFighter == null)
			{
				MainMIDlet.debugPrintln("error:无进攻方");
				return;
			}
			
			// The hero waits for input in state 1. An enemy looks up its Monster by key, picks an
			// action and resolves it at once.
			if (this.activeFighter == this.hero)
			{
				setState(1);
				return;
			}
			act = ResourceLoader.findMonster(((BattleActor)this.activeFighter).key);
	
			this.chooseAiAction(act);
			this.setState(5);

		}
	}

	/**
	 * Rotates the head to the tail and clears every per-turn choice, so the next actor starts with
	 * no target, item or skill, and its start-of-turn effects due (also after a skipped turn).
	 */
	private void advanceQueue()
	{
		// A queue [hero, A, B] becomes [A, B, hero].
		Object item = this.turnQueue.elementAt(0);
		this.turnQueue.removeElementAt(0);
		this.turnQueue.addElement(item);
		
		this.phase = 0;
		this.activeFighter = null;
		this.actionTarget = null;
		this.selectedItem = null;
		this.selectedSkill = null;
	}

	private BattleActor currentActor()
	{
		return (BattleActor) this.turnQueue.elementAt(0);
	}
	
	private int phase = 0;
	private int animStep = 0;
	/**
	 * 31 cell sizes. On each stepAnimation call, the values from 0 up to animStep grow by 2,
	 * capped at 20, so equal sizes run along the grid's anti-diagonals as a wave.
	 */
	private int[] animValues = new int[31];
	private void stepAnimation()
	{
		final int len = animValues.length;
		for (int i = 0; i < len; i ++)
		{
			if (i <= animStep)
			{
				animValues[i] += animValues[i] < 20 ? 2 : 0; 
			}
		}
		// Value 21 first grows on the call where animStep is 21 and reaches 20 ten calls later, at
		// animStep 30. By then value 28 has grown only three times, to 6, so the far corner cells
		// are still small when the turn starts.
		if (animValues[animValues.length - 10] == 20)
		{			
			GameBase.playTrack(1);
			this.processTurn();
			return;
		}		
		++animStep;
	}
	
	private void drawGrid(Graphics graphics)
	{
		// 13 by 17 cells of 20 pixels cover 260x340, a little more than the screen. Cell (i,j)
		// uses size animValues[i+j]. clipRect intersects the current clip, so setClip must restore
		// the full screen before the next cell.
		for(int i = 0 ; i < 13 ; i ++ )
		{
			for (int j = 0; j < 17; j ++ )
			{
				graphics.clipRect(i * 20 , j * 20, animValues[i + j] , animValues[i + j]);
				
				GameScreen.fillTiles(background, 0, 0, 240, 320);

				graphics.setClip(0, 0, 240, 320);
			}
		}
	}
	
	private static void showBaseMenu()
	{
		canvas.clearSoftKeys();
	}	

	private static void showSingleCommand()
	{
		canvas.clearSoftKeys();
		canvas.addCommand(canvas.commands[3]);
	}
	
	private void handleMenuKey(int key)
	{
		switch (key)
		{
		// With one enemy, that enemy becomes the target and the break reaches setState(5). With
		// more enemies, target selection opens.
		case 2:
			if (fighters.size() == 1)
			{
				this.savedItem = this.selectedItem;
				this.savedSkill = this.selectedSkill;
				
				this.actionTarget = ((BattleActor)this.fighters.elementAt(0));
				this.focusFighter = this.actionTarget;
				break;
			}
			this.setState(4);
			return;
		case 4:
			this.setState(3);
			return;
		case 32:
			this.setState(2);
			return;
		// Commits with actionTarget still unset for this turn, so resolveTurn takes the escape
		// branch.
		case 64:
			break;
		// Repeats the last committed choice. It restores the saved skill and item and targets
		// focusFighter, which moves to the first enemy if the focused one fled. With neither
		// saved, it is a plain attack.
		case 8192:
			this.selectedSkill = this.savedSkill;
			this.selectedItem = this.savedItem;
			if (this.escaped.contains(this.focusFighter))
			{
				this.focusFighter = (BattleActor)this.fighters.elementAt(0);
			}
			// getAttr(3) is compared with the skill's mana cost. If it falls short, the skill is
			// dropped and the menu stays open behind the tip.
			if (selectedSkill != null && hero.getPlayer().getAttr(3) < selectedSkill.getManaCost())
			{
				showTip("对不起，你的内力不够");
				tipShown = true;
				selectedSkill = null;
				return;
			}
			// An item whose pool count is 0 is dropped the same way.
			if (selectedItem != null && Hero.pool.countOf(selectedItem) == 0)
			{
				showTip("对不起，你的物品已经使用完");
				tipShown = true;
				selectedItem = null;
				return;
			}
			this.actionTarget = this.focusFighter;			
			if (this.actionTarget != null)
			{
				// 烈火符 never calls setTargetFrom here; executeAction resets the hero's animation
				// after it.
				if (this.selectedSkill == null || !this.selectedSkill.name.equals("烈火符"))
				{
					this.activeFighter.setTargetFrom(this.actionTarget);
				}
			}
			
			this.setState(5);
			return;
		default:
			return;
		}
		this.setState(5);
	}
	private static void drawCursorIcon(Graphics graphics)
	{
		graphics.drawImage(
			ResourceLoader.systemImages[7],
			BattleScene.iconPosition[0],
			BattleScene.iconPosition[1],
			Graphics.TOP | Graphics.LEFT);
	}
	private static final int[] iconPosition = { 130, 180 };
	
	private void openSkills()
	{
		this.hero.openSkillList(0);
	}
	
	private static void showSkillCommands()
	{
		canvas.clearSoftKeys();
		canvas.addCommand(canvas.commands[1]);
		canvas.addCommand(canvas.commands[6]);
	}	

	private void handleSkillKey(int key)
	{
		switch (key)
		{
		case 8192:
			// With nothing selected in the list, this key does nothing.
			if (this.hero.getSelectedSkill() != null)
			{
				this.selectedSkill = this.hero.getSelectedSkill();
				// The tip leaves the state at 2, so the player can pick again.
				if (!this.hero.getPlayer().meetsRequirements(this.hero.getSelectedSkill()))
				{
					showTip("对不起，你不能使用这个技能");
					tipShown = true;
					return;
				}
				// Bit 1 of stat 6 marks a skill aimed at the hero. A value of 2 gives (2>>1)&1 =
				// 1, the hero. A value of 5 gives 2&1 = 0, an enemy.
				if ((this.selectedSkill.getStat(6) >> 1 & 1) == 1)
				{
					this.savedItem = this.selectedItem;
					this.savedSkill = this.selectedSkill;
					this.actionTarget = this.hero;
					if (!this.selectedSkill.name.equals("烈火符"))
					{
						this.activeFighter.setTargetFrom(this.actionTarget);
					}
					this.focusFighter = this.actionTarget;
					this.setState(5);
				} else
				{
					if (this.fighters.size() == 1)
					{
						this.savedItem = this.selectedItem;
						this.savedSkill = this.selectedSkill;
						
						this.actionTarget = (BattleActor)this.fighters.elementAt(0);
						if (!this.selectedSkill.name.equals("烈火符"))
						{
							this.activeFighter.setTargetFrom(this.actionTarget);
						}	
						this.focusFighter = this.actionTarget;
						this.setState(5);
					} else
					{
						this.setState(4);
					}
				}
			}
			return;
		// 16384 backs out to the command menu and clears the skill.
		case 16384:
			this.selectedSkill = null;
			this.setState(1);
			break;
		default:
			// Any other key moves through the hero's skill list.
			this.hero.handleSkillKey(key);
			return;
		}
		
	}

	private void drawSkills(Graphics graphics)
	{
		this.hero.paintSkills(graphics);
	}

	private void openItems()
	{
		this.hero.openTab(-2);
	}

	private void handleItemKey(int key)
	{
		switch (key)
		{
		case 8192:
		{
			if (this.hero.getSelectedItem() != null)
			{
				this.selectedItem = (Consumable)this.hero.getSelectedItem();
				// The item needs effects, a non-zero amount, and getAttr(0) at least its level.
				// Otherwise the tip below is shown.
				if (this.selectedItem.getEffects().length != 0
					&& this.selectedItem.amount != 0
					&& this.hero.getPlayer().getAttr(0) >= this.selectedItem.level)
				{
					// The same bit-1 test as for skills: an item with it set is used on the hero.
					// Unlike skills, setTargetFrom is always called.
					if (((this.selectedItem.quality >> 1) & 1) == 1)
					{
						this.savedItem = this.selectedItem;
						this.savedSkill = this.selectedSkill;
						this.actionTarget = this.hero;
						this.activeFighter.setTargetFrom(this.actionTarget);
						this.focusFighter = this.actionTarget;
						this.setState(5);
						return;
					}				
					if (this.fighters.size() == 1)
					{
						this.savedItem = this.selectedItem;
						this.savedSkill = this.selectedSkill;
						
						this.actionTarget = ((BattleActor)this.fighters.elementAt(0));
						this.activeFighter.setTargetFrom(this.actionTarget);
						this.focusFighter = this.actionTarget;
						this.setState(5);
					} else
					{
						this.setState(4);
					}
					break;
				}
				showTip("对不起，你不能使用这件道具");
				tipShown = true;
			}			
			return;
		}
		case 16384:
			this.selectedItem = null;
			this.setState(1);
			break;
		default:
			this.hero.handleKey(key);
			return;
		}
		
	}

	private static void showItemCommands()
	{
		canvas.clearSoftKeys();
		
		canvas.addCommand(canvas.commands[6]);
		canvas.addCommand(canvas.commands[1]);
	}

	private void drawItems(Graphics graphics)
	{
		this.hero.drawPanel(graphics);
	}
		
	private void resetSelection()
	{
		// The target cursor starts on the first enemy.
		this.selectedIndex = 0;
	}

	private static void showTargetCommands()
	{
		canvas.clearSoftKeys();
		canvas.addCommand(canvas.commands[6]);
		canvas.addCommand(canvas.commands[1]);
	}

	private void handleTargetKey(int key)
	{
		switch (key)
		{
		case 2:
		case 4:
			// Keys 2 and 4 move toward index 0, and 32 and 64 move toward the last enemy. Both
			// directions clamp. With two enemies, the index stays within 0..1.
			this.selectedIndex -= (this.selectedIndex > 0 ? 1 : 0);
			return;
		case 32:
		case 64:
			this.selectedIndex += (this.selectedIndex < this.fighters.size() - 1 ? 1 : 0);
			break;
		case 8192:
			this.savedSkill = this.selectedSkill;
			this.savedItem = this.selectedItem;
			
			this.actionTarget = ((BattleActor)this.fighters.elementAt(this.selectedIndex));
			if (this.selectedSkill == null || !this.selectedSkill.name.equals("烈火符"))
			{
				this.activeFighter.setTargetFrom(this.actionTarget);
			}
			this.focusFighter = this.actionTarget;
			this.setState(5);
			return;
		// Backing out returns to the list the choice came from: the item list, then the skill
		// list, otherwise the command menu.
		case 16384:
			if (this.selectedItem != null)
			{
				this.setState(3);
				return;
			} else if (this.selectedSkill != null)
			{
				this.setState(2);
				return;
			} else
				this.setState(1);
			break;
		}
	
	}
	
	/**
	 * -1 means no escape was tried. tryEscape sets it in resolveTurn. executeAction treats 0 by
	 * rotating the queue and 1 by marking the actor escaped.
	 */
	public int escapeResult;
	/**
	 * The actor whose turn is running. It is null between turns and after a successful escape.
	 */
	private BattleActor activeFighter;
	/**
	 * null at resolution means an escape attempt, for the hero and for enemies alike.
	 */
	private BattleActor actionTarget;
	/**
	 * The remembered target. The repeat key uses it, and removeFighter keeps it on an enemy still
	 * in play.
	 */
	private BattleActor focusFighter;
	private void drawTargetCursor(Graphics graphics)
	{
		// Always reads row 1, the two-enemy layout. State 4 is only entered with more than one
		// enemy in play.
		graphics.drawImage(
			ResourceLoader.systemImages[22],
			BattleScene.positions[1][this.selectedIndex * 2],
			BattleScene.positions[1][this.selectedIndex * 2 + 1],
			Graphics.HCENTER | Graphics.TOP);
	}
	
	private void resolveTurn()
	{
		if (this.activeFighter == null)
		{
			return;
		}
		this.escapeResult = -1;
		// The hero's focus is cleared, so a later repeat falls back to the first enemy.
		if (this.actionTarget == null)
		{
				if (this.activeFighter.equals(this.hero))
			{
				this.focusFighter = null;
			}
			this.escapeResult = this.activeFighter.tryEscape(this.monsters);
			return;
		}
		// The item acts on the target through startAction, with the user's model as the source.
		if (this.selectedItem != null)
		{
			this.actionTarget.startAction(this.activeFighter.model, this.selectedItem);
			return;
		}
		if (this.selectedSkill != null)
		{
			if (this.activeFighter == this.hero)
			{
				// Only the first role name has weapon-dependent and per-skill poses. A skill aimed
				// at the hero keeps the current pose.
				if (this.hero.getPlayer().name.equals(RoleSprite.roleNames[0]))
				{
					if (this.selectedSkill.name.equals("烈火符"))
					{
						this.hero.setAnimState((byte) 4);
					} else if (this.selectedSkill.name.equals("螳螂拳"))
					{
						this.hero.setAnimState((byte) 5);
					} else if (this.actionTarget != this.hero)
					{
						if (hero.getPlayer().getWeaponKind() == 5)
						{
							this.hero.setAnimState((byte) 1);
						} else
						{
							this.hero.setAnimState((byte) 3);
						}
					}
				} else if (this.actionTarget != this.hero)
				{
					this.hero.setAnimState((byte) 2);
				}
			} else
			{
				this.activeFighter.setAnimState((byte) 2);
			}	
			this.actionTarget.startAction(this.activeFighter.model, this.selectedSkill);
			return;
		} else
		{
			if (this.activeFighter == this.hero)
			{
				if (this.hero.getPlayer().name.equals(RoleSprite.roleNames[0]))
				{
					if (hero.getPlayer().getWeaponKind() == 5)
					{
						this.hero.setAnimState((byte) 1);
					} else
					{
						this.hero.setAnimState((byte) 3);
					}
				} else
				{
					this.hero.setAnimState((byte) 1);
				}
			}else
			{
				this.activeFighter.setAnimState((byte) 1);
			}
			// A plain attack sets the facing here, since no selection step did it.
			this.activeFighter.setTargetFrom(this.actionTarget);
			this.actionTarget.startAction(this.activeFighter.model, null);
		}
	}

	
	private static void showEmptyMenu()
	{
		canvas.clearSoftKeys();
	}
	
	private void executeAction()
	{
		// Runs each frame in state 5 but waits until the attacker, then the target, is idle.
		if (!this.activeFighter.isIdle())
		{
			return;
		}
		this.tipShown = false;
		
		// After a failed escape the queue has already rotated and actionTarget is null, so only
		// the end check runs before the next turn.
		if (this.escapeResult == 0)
		{
			this.escapeResult = -1;
			advanceQueue();
		} else if (this.escapeResult == 1)
		{
			// A successful escape takes the actor out of the queue and the enemy list and records
			// it in escaped, so it earns no reward.
			this.markEscaped(this.activeFighter, true);
			
			this.escapeResult = -1;
			this.activeFighter = null;
			this.actionTarget = null;
			this.selectedItem = null;
			this.selectedSkill = null;
		}
		if (this.actionTarget != null)
		{
			if (!this.actionTarget.isIdle())
			{
				return;
			}
			// This restores the pose that resolveTurn set for 烈火符.
			if (this.selectedSkill != null && this.selectedSkill.name.equals("烈火符"))
			{
				if (hero.getPlayer().getWeaponKind() == 5)
				{
					this.hero.setAnimState((byte) 0);		
				} else
				{
					this.hero.setAnimState((byte) 2);
				}
			}
			// A dead target is removed before the end check, so killing the last enemy ends the
			// battle.
			if (CombatRules.isDead(this.actionTarget.model))
			{
				removeFighter(this.actionTarget);
			}
			if (isBattleFinished())
			{
				this.setState(7);
				return;
			}
			advanceQueue();
		} else
		{
			if (isBattleFinished())
			{
				this.setState(7);
				return;
			}
		}
		// After a successful escape the next actor is already at the head, because the escaper
		// left the queue, so no rotation is needed.
		this.processTurn();
	}
	
	private void drawStatusText(Graphics graphics)
	{
		// The label follows a fixed priority: skill name, then item name, then the attack label,
		// then the escape outcome.
		graphics.setColor(0xffa500);
		
		if (this.selectedSkill != null)
		{
			graphics.drawString(this.selectedSkill.name,
				120, 280, Graphics.HCENTER
				| Graphics.TOP);
			return;
		}
		if (this.selectedItem != null)
		{
			graphics.drawString(this.selectedItem.name,
				120, 280, Graphics.HCENTER
				| Graphics.TOP);
			return;
		}
		if (this.actionTarget != null)
		{
			graphics.drawString("攻击", 120,
				280, Graphics.HCENTER | Graphics.TOP);
			return;
		}
		if (this.escapeResult == 0)
		{
			graphics.drawString("逃跑失败", 120, 280,
				Graphics.HCENTER | Graphics.TOP);
			return;
		}
		if (this.escapeResult == 1)
		{
			graphics.drawString("逃跑成功", 120, 280,
				Graphics.HCENTER | Graphics.TOP);
		}
	}

	private void removeFighter(BattleActor actor)
	{
		// The hero is never in fighters, so only enemies leave that list.
		if (!(actor instanceof RoleSprite))
		{
			this.fighters.removeElement(actor);
		}
		this.turnQueue.removeElement(actor);
		// If enemies remain, focus moves to the first of them.
		if (this.fighters.size() != 0)
		{
			this.focusFighter = (BattleActor)this.fighters.elementAt(0);
		}
	}
	
	private void markEscaped(BattleActor actor, boolean hasEscaped)
	{
		if (hasEscaped)
		{
			this.escaped.addElement(actor);
			this.turnQueue.removeElement(actor);
			if (!(actor instanceof RoleSprite))
			{
				this.fighters.removeElement(actor);
			}
		}
	}
	
	/**
	 * Sides are told apart by the actor's data type: Hero counts as an ally and Monster as an
	 * enemy. Either side being empty ends the battle.
	 */
	private boolean isBattleFinished()
	{
		int enemyCount = 0;
		int allyCount = 0;
		int index = this.turnQueue.size();
		while (--index >= 0)
		{
			Fighter node;
			if ((node = ((BattleActor)this.turnQueue.elementAt(index)).model) instanceof Hero)
			{
				++allyCount;
			} else if (node instanceof Monster)
			{
				++enemyCount;
			}
		}
	
		// A queue of just [hero] gives one ally and no enemies, so the battle is finished.
		return allyCount == 0 || enemyCount == 0;
	}

	private int selectedIndex;
	private Skill selectedSkill;
	/**
	 * savedSkill and savedItem hold the last committed choice so the repeat key in handleMenuKey
	 * can replay it.
	 */
	private Skill savedSkill;
	private Consumable selectedItem;
	private Consumable savedItem;
	
	private void chooseAiAction(Monster monster)
	{
		// Rolls 0..99. Only grade 1 monsters can skip. With grade 1, a roll of 7 leaves no target,
		// so the monster attempts escape. A roll of 25 uses the first skill on the hero. A roll of
		// 50, or 25 with no skills, is a plain attack.
		int chance = MainMIDlet.nextInt(100);
		
		int skipChance = 0;
		if (monster.grade == 1)
		{
			skipChance = 10;
		}
		if (chance < skipChance)
		{
			actionTarget = null;
			return;
		}
		if (chance < 30)
		{
			if (monster.skills.size() != 0)
			{
				this.selectedSkill = (Skill)monster.skills.elementAt(0);
				this.actionTarget = hero;
				this.activeFighter.setTargetFrom(this.actionTarget);
			}
			this.actionTarget = hero;
			return;
		}
		this.actionTarget = hero;
	}

	private int experience;
	private int gold;
	private Inventory rewards;
	private void showResultMenu()
	{
		if (this.currentActor() == this.hero)
		{
			// The reward list keeps only monsters whose node did not escape. counter fills from
			// the front while index runs down, so the order is reversed. With two monsters where
			// the second fled, result holds just monsters[0].
			Monster[] result = new Monster[monsters.length - escaped.size()];
			int index = monsters.length;
			int counter = 0;
			while (--index >= 0)
			{
				if (!this.escaped.contains(this.nodes[index]))
				{		
					result[counter] = monsters[index];
					Hero.countKill(monsters[index], 1);
					++counter;
				}
			}
			Vector rewards = new Vector();		
			experience = CombatRules.calcTotalExperience(hero.getPlayer(), result);
			gold = CombatRules.sumGold(result);
			this.rewards = CombatRules.rollDrops(result);
			ItemEntry info;
			int roleIndex;
			Skill skill;		
			int dropCount = this.rewards.items.size();
			int itemCount = this.rewards.equipments.size();
			rewards.addElement("经验:" + experience + "\n");
			rewards.addElement("金钱:" + gold + "\n");
			index = dropCount;
			while (--index >= 0)
			{
				info = (ItemEntry)this.rewards.items.elementAt(index);
				rewards.addElement(info.getItem().name + " X" + info.count + "\n");
			}
			index = itemCount;
			while (--index >= 0)
			{
				info = (ItemEntry)this.rewards.equipments.elementAt(index);
				rewards.addElement(info.getItem().name + "  X" + info.count + "\n");
			}
			showPopup(rewards);
				
			roleIndex = 0;
			// The level is read before addAttr(1, experience) so the number of levels gained can
			// be reported.
			int oldLevel = canvas.heroes[roleIndex].getPlayer().getAttr(0);
			int length = Skill.byId.size();
			Enumeration enumeration = Skill.byId.elements();
			Vector skillWords = new Vector();
			int[] learnedSkills = new int[canvas.heroes[roleIndex].getPlayer().skills.size()];
			index = learnedSkills.length;
			while (--index >= 0)
			{
				learnedSkills[index] = ((Skill)canvas.heroes[roleIndex].getPlayer().skills.elementAt(index)).skillId;
			}
			final int combo = Hero.combo;
			canvas.heroes[roleIndex].getPlayer().addAttr(1, experience);
			if (oldLevel < canvas.heroes[roleIndex].getPlayer().getAttr(0))
			{
				skillWords.addElement("莫铭升了" + 
						(canvas.heroes[roleIndex].getPlayer().getAttr(0) - oldLevel)
					+ "级\n");
				index = length;
				while (--index >= 0)
				{
					// Skills above the new level are skipped. 烈火符 is reported as upgraded when it
					// is already known and combo*10+11 is within the level, so combo 1 needs level
					// 21. 螳螂拳 is never reported.
					if ((skill = (Skill)enumeration.nextElement()).getStat(0) > canvas.heroes[roleIndex].getPlayer().getAttr(0))
					{
						continue;
					}
					if (skill.name.equals("烈火符"))
					{
						if ((combo * 10 + 11) <= canvas.heroes[roleIndex].getPlayer().getAttr(0) && Hero.containsId(learnedSkills, skill))
						{
							skillWords.addElement(skill.name + "等级升级" + "\n");
						}
					}else if (skill.name.equals("螳螂拳"))
					{
						continue;
					}			
					else if (!Hero.containsId(learnedSkills, skill) && (skill.getStat(2) >> (3 - canvas.heroes[roleIndex].getPlayer().job) & 1) == 1)
					{
						skillWords.addElement("学会" + skill.name + "\n");
					}
				}
				showPopup(skillWords);
			}
			// The second hero gets the same experience and the same level-up report.
			if(hasSpecialMember())
			{
				skillWords.removeAllElements();
				roleIndex = 1;
				oldLevel = canvas.heroes[roleIndex].getPlayer().getAttr(0);
				enumeration = Skill.byId.elements();
				learnedSkills = new int[canvas.heroes[roleIndex].getPlayer().skills.size()];
				index = learnedSkills.length;
				while (--index >= 0)
				{
					learnedSkills[index] = ((Skill)canvas.heroes[roleIndex].getPlayer().skills.elementAt(index)).skillId;
				}
				canvas.heroes[roleIndex].getPlayer().addAttr(1, experience);
				if (oldLevel < canvas.heroes[roleIndex].getPlayer().getAttr(0))
				{
					skillWords.addElement("西娜升了" + 
						(canvas.heroes[roleIndex].getPlayer().getAttr(0) - oldLevel)
					+ "级\n");
					index = length;
					while (--index >= 0)
					{
						if ((skill = (Skill)enumeration.nextElement()).getStat(0) > canvas.heroes[roleIndex].getPlayer().getAttr(0))
						{
							continue;
						}
						if (skill.name.equals("烈火符"))
						{
							if ((Hero.combo * 10 + 11) <= canvas.heroes[roleIndex].getPlayer().getAttr(0) && Hero.containsId(learnedSkills, skill))
							{
								skillWords.addElement(skill.name + "等级升级" + "\n");
							}
						}else if (skill.name.equals("螳螂拳"))
						{
							continue;
						}			
						else if (!Hero.containsId(learnedSkills, skill) && (skill.getStat(2) >> (3 - canvas.heroes[roleIndex].getPlayer().job) & 1) == 1)
						{
							skillWords.addElement("学会" + skill.name + "\n");
						}
					}
					showPopup(skillWords);
				}
			}
			
			// Gold and drops go into the pool only after every message is built.
			Hero.pool.addGold(gold);
			Inventory.addRewards(Hero.pool, this.rewards);
		} else
		{
			// A hero who fled returns to the map right away. After a loss nothing changes here,
			// and drawResult shows the overlay.
			if (this.escaped.contains(this.hero))
			{
				canvas.changeMap(canvas.loadedScene.scope);
			}
		}
		// The hero's effects are cleared in every outcome.
		this.hero.getPlayer().buffs = new Vector();
	}

	private static boolean hasSpecialMember()
	{
		int index = Hero.tasks.size();
		while (--index >= 0)
		{
			// The second hero shares the rewards only while the task 外国女孩 has state 3.
			if ((((Task)Hero.tasks.elementAt(index)).name.equals("外国女孩")) && 
					((Task)Hero.tasks.elementAt(index)).state == 3)
			{
				return true;
			}
		}
		return false;
	}
	
	private static void showBattleResultCommands()
	{
		canvas.clearSoftKeys();
		canvas.addCommand(canvas.commands[1]);
	}

	private void handleResultKey(int key)
	{
		// Each key drops the front popup while more than one remains. Only the last popup accepts
		// 8192.
		if (popups.size() > 1)
		{
			popups.removeElementAt(0);
			return;
		}
		
		switch (key)
		{
		case 8192:
			
			background = null;
		
			// After a loss, confirming leaves the game for the main menu.
			if (this.currentActor() != this.hero && !this.escaped.contains(this.hero))
			{
				overlay= null;		
				canvas.exitGame();			
				MainMIDlet.free();			
				canvas.state = 1;
				canvas.initMenu();
				return;
			}
			
			// The first enemy's name is read before changeMap, then looked up in the new scene so
			// that its onBattleOver script can run.
			String eventName = this.nodes[0].name;
			
			canvas.changeMap(canvas.loadedScene.scope);
				
			BattleActor node;
			if ((node = canvas.currentScene.findNode(eventName)) != null && node.script != null)
			{
				node.script.runScript("onBattleOver", null, true);
			}
			
		default:
		}
	}
	private void drawResult(Graphics g)
	{
		// After a win the reward popups are shown. After a loss the overlay is shown with two
		// lines above and below y 160. After fleeing, nothing is drawn here.
		if (currentActor() == this.hero)
		{
			this.drawPopup(g);
		} else if (!this.escaped.contains(hero))
		{
			overlay.draw(g, 0, 0, Graphics.TOP | Graphics.LEFT);
		
			GameScreen.drawOutlinedText(g, "游戏结束," ,
					120, 160, Graphics.HCENTER | Graphics.BOTTOM,
					0xff4500, 0xffffff);
			
			GameScreen.drawOutlinedText(g, "按确定键返回主菜单," ,
					120, 160, Graphics.HCENTER | Graphics.TOP,
					0xff4500, 0xffffff);
		}
	}
	
	/**
	 * The grayscale snapshot that setState takes on entering state 7 after a loss.
	 */
	private ImageHolder overlay;
}
