/*
 * Drives one combatant on the battle screen and, in the same object, an inventory panel. Each
 * frame update() advances several separate counters. phase walks the sprite toward an opponent's
 * home and back. A negative moveTargetX/moveTargetY pair counts down to resolving the stored
 * action through CombatRules. shakeStep jiggles the sprite, bounceStep hops it, and textProgress
 * scrolls the floating stat lines that draw() renders. isIdle() is true only when all of these are
 * back at rest and the animation has finished. The panel half uses openTab() to bind lists from
 * the Hero pool or a Merchant bag; handleKey() then moves cursor and scroll values that
 * drawPanel() and getSelectedItem() read.
 */
package unnamed;

import game.MainMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class BattleActor {

	public int[] stats = new int[6]; //0 HP 1MP 2ATT 3ATT% 4DEF 5DEF% 6PSN
	public Actor stage;
	public Actor animation;
	public Fighter model;
	public ScriptRunner script;
	/**
	 * moveTargetX/moveTargetY have three modes, checked in this order by update(): both positive
	 * means walk toward those coordinates, -6 to -1 is a countdown before the action resolves, and
	 * 0 is at rest. The floating text counts as finished when textProgress equals textLength.
	 */
	public int posX, posY, homeX, homeY, moveTargetX, moveTargetY, textLength = 0, textProgress = 0, bounceDirection, bounceStep, shakeStep;
	/**
	 * Step of the walk toward the target and back: 0 to 7 go out, 8 and 9 pause, 10 waits for the
	 * animation, 11 to 17 come back, and 18 resets to 0.
	 */
	public int phase = 0;
	public String name, key;
	/**
	 * Floating text lines built by buildStatLines; colorIndex holds, for each line in the same
	 * order, an index into statColors.
	 */
	public Vector lines = new Vector();
	public Fighter opponent;
	public Object action;
	public int[] colorIndex = {-1, -1, -1, -1, -1, -1};
	/**
	 * Used by buildStatLines: 0 to 3 head the HP, MP, attack and defense lines (attack and defense
	 * also head the percent lines), 4 is shown alone for poison, and 5 is the dodge text.
	 */
	public static final String[] statLabels = {"生命 ", "内力 ", "攻击 ", "防御 ", "中毒", "闪避"};
	/**
	 * Indexed through colorIndex, not by line number; entry 6 colors the poison line, and entry 0
	 * also colors the dodge line.
	 */
	public static final int[] statColors = {0xFF0000, 0xFF, 0xFFFF00, 0xFFFF00, 0xDAAA00, 0xDAAA00, 0x00FF00};
	/**
	 * Read as four (x, y) pairs relative to home, one pair per shake step.
	 */
	public static final byte[] shakeOffsets = {-3, -3, 0, 0, 3, 3, 0, 0};
	/**
	 * Per-step hop distance: x is added and y subtracted while rising, and the reverse while
	 * falling.
	 */
	public static final byte[] bounceOffsets = {4, 4};

        public BattleActor(String name, String key) {
            this.name = name;
            this.key = key;
        }

	/**
	 * Shares script and stage but copies animation and model, so the model must be a Monster.
	 * Position, stats and text start fresh.
	 */
	public final BattleActor copy() {
		BattleActor newOne = new BattleActor(name,key);
		// Script and stage are the same objects in both copies, so runScript or talk on either one
		// acts on that shared state.
		newOne.script = script;
		newOne.stage = stage;
		newOne.animation = animation.copy();
		newOne.model = ((Monster)model).copy();
		return newOne;
	}

	public final void setAnimState(byte state) {
		animation.moving = 0;
		animation.dir = state;
	}

	public final void runScript() {
		if(script != null) script.update();
	}

	public final void setHomePosition(int x, int y) {
		// Also zeroes stats. After buildStatLines this is the array last passed to showStatText or
		// showStatTextOrDodge, because that method stores the reference, so the caller's array is
		// cleared too.
		posX = homeX = x;
		posY = homeY = y;
		for(int i = stats.length-1; i >= 0; i--) stats[i] = 0;
	}

	public final void reset() {
		// bounceStep is first set to -1 and then overwritten with 10. Together with shakeStep 4,
		// these are the at-rest values isIdle() expects.
		bounceDirection = bounceStep = -1;
		shakeStep = 4;
		bounceStep = 10;
		posX = homeX;
		posY = homeY;
	}

	public void update() {
		// Each step moves a tenth of the home-to-target distance, eight steps out and eight back,
		// so the sprite stops 80% of the way there. Example: home 200 and target 50 give a step of
		// 15, so posX goes from 200 to 80 and back to 200. Truncation is the same on every step,
		// so the return is exact.
		if(moveTargetX > 0 && moveTargetY > 0) {
			// move toward the target, wait, then walk back once the animation has finished
			if(phase < 8) {
				posX -= (homeX - moveTargetX) / 10;
				posY -= (homeY - moveTargetY) / 10;
				phase++;
			} else if(phase < 10) {
				phase++;
			} else if(phase == 10) {
				// The walk back starts only after the animation finishes; this frame also takes
				// the first of the eight return steps.
				if(animation.isFinished()) {
					setAnimState((byte)0);
					posX += (homeX - moveTargetX) / 10;
					posY += (homeY - moveTargetY) / 10;
					phase++;
				}
			} else if(phase < 18) {
				posX += (homeX - moveTargetX) / 10;
				posY += (homeY - moveTargetY) / 10;
				phase++;
			} else {
				// Clearing the target to 0 hands later frames to the shake and text branch below.
				phase = 0;
				moveTargetX = 0;
				moveTargetY = 0;
			}
		}
		// startAction() sets -6. Five frames count up from -6 to -1, and the action resolves on
		// the sixth frame, the one that sees -1.
		if(moveTargetX < -1 && moveTargetY < -1) {
			moveTargetX++;
			moveTargetY++;
		} else if(moveTargetX == -1 && moveTargetY == -1) {
			// A Consumable action is an item's effects. Otherwise a non-null action must be a
			// Skill, and null means a basic attack.
			if(action instanceof Consumable) {
				showStatTextOrDodge(CombatRules.applyItemEffects((Consumable)action, model));
			} else {
				if(action != null) {
					showStatTextOrDodge(CombatRules.resolveSkillAttack(opponent, (Skill)action, model));
				} else {
					showStatTextOrDodge(CombatRules.resolveBasicAttack(opponent, model));
				}
			}
			// Raises both to 0 so the result is resolved only once; the shake and text start on
			// the next frame.
			moveTargetY = ++moveTargetX;
		} else if(moveTargetX == 0 && moveTargetY == 0) {
			// shakeStep 0 to 3 places the sprite at home plus one offset pair; 4 means done.
			if(shakeStep < 4) {
				posX = homeX + shakeOffsets[shakeStep << 1];
				posY = homeY + shakeOffsets[(shakeStep << 1) + 1];
				shakeStep++;
			}
			// Text only scrolls at rest, so a walk or countdown in progress holds it back.
			if(textProgress < textLength) textProgress++;
		}
		// Direction 0 rises for five steps by (4, -4) and falls for five, ending where it began.
		// Direction 1 keeps rising for all ten steps, 40 right and 40 up in total.
		if(bounceStep < 10) {
			if(bounceDirection == 0) {
				if(bounceStep < 5) {
					posX += bounceOffsets[0];
					posY -= bounceOffsets[1];
				} else {
					posX -= bounceOffsets[0];
					posY += bounceOffsets[1];
				}
				bounceStep++;
			} else if(bounceDirection == 1) {
				posX += bounceOffsets[0];
				posY -= bounceOffsets[1];
				bounceStep++;
			}
		}
	}

	public void draw(Graphics canvas) {
			try {
				animation.render(canvas, posX, posY);
				// Bar color and width come from model attributes 2 and 4. The bar is 40 pixels
				// wide when they are equal and sits centered over the sprite; attributes 30 and
				// 120 give 40*30/120 = 10 pixels.
				canvas.setColor(MainMIDlet.getDemitintColor(0xF08080, 0xFF0000, model.getAttr(2), model.getAttr(4)));
				canvas.fillRect(posX - 20, posY - animation.getHeightOffset() - 6, 40 * model.getAttr(2) / model.getAttr(4), 4);
				if(moveTargetX == 0 && moveTargetY == 0) {
					if(textProgress < textLength) {
						int i = lines.size();
						while(--i >= 0) {
							if(textProgress > i*5 - 1 && textProgress < i*5 + 15) {
								canvas.setColor(statColors[colorIndex[i]]);
								canvas.drawString(lines.elementAt(i).toString(), homeX - 5, homeY - (textProgress - i*5)*3,
														Graphics.TOP|Graphics.HCENTER);
							}
						}
					}
				}
			} catch (Exception ex) {
				// Any exception while drawing is passed to debugCatch, so draw() itself does not
				// throw.
				MainMIDlet.debugCatch(ex);
			}
	}

	/**
	 * Gives update() positive coordinates, which starts the walk toward that opponent's home.
	 */
	public final void setTargetFrom(BattleActor opponent) {
			moveTargetX = opponent.homeX;
			moveTargetY = opponent.homeY;
	}

	/**
	 * The scan runs from the last index down, so the highest-index nonzero entry decides: a
	 * negative value starts the text and the shake, a positive one starts the text only. Example:
	 * {-10,0,0,0,0,0,1} meets 1 at index 6 first and does not shake. If no nonzero entry is found,
	 * the text is marked as already finished.
	 */
	public final void showStatText(int[] stats) {
		buildStatLines(stats);
		if(lines.size() == 0) {
			textProgress = 0;
			textLength = 0;
			return;
		}
		// Makes the window end when the last line's 15 frames are over; three lines give 2*5+15 =
		// 25.
		textLength = (lines.size()-1)*5 + 15;
		for(int i = stats.length-1; i >= 0; i--) {
			if(stats[i] < 0) {
				textProgress = shakeStep = 0;
				return;
			}
			if(stats[i] > 0) {
				textProgress = 0;
				return;
			}
		}
		textProgress = textLength;
	}

	/**
	 * Rebuilds lines and colorIndex in stat order, skips zeros and keeps the caller's array as
	 * this.stats. The array needs at least seven entries, since index 6 is read. Entries 3 and 5
	 * reuse the attack and defense labels with a % suffix, and poison shows its label with no
	 * number.
	 */
	private void buildStatLines(int[] stats) {
		lines.removeAllElements();
		this.stats = stats;
		int lnum = 0;
		if(this.stats[0] != 0) {
			lines.addElement(statLabels[0] + this.stats[0]);
			colorIndex[lnum++] = 0;
		}
		if(this.stats[1] != 0) {
			lines.addElement(statLabels[1] + this.stats[1]);
			colorIndex[lnum++] = 1;
		}
		if(this.stats[2] != 0) {
			lines.addElement(statLabels[2] + this.stats[2]);
			colorIndex[lnum++] = 2;
		}
		if(this.stats[3] != 0) {
			lines.addElement(statLabels[2] + this.stats[3] + "%");
			colorIndex[lnum++] = 3;
		}
		if(this.stats[4] != 0) {
			lines.addElement(statLabels[3] + this.stats[4]);
			colorIndex[lnum++] = 4;
		}
		if(this.stats[5] != 0) {
			lines.addElement(statLabels[3] + this.stats[5] + "%");
			colorIndex[lnum++] = 5;
		}
		if(this.stats[6] != 0) {
			lines.addElement(statLabels[4]);
			colorIndex[lnum] = 6;
		}
	}

	/**
	 * Works like showStatText, except that an empty result shows the dodge label for 15 frames in
	 * color 0 instead of nothing, with no shake.
	 */
	public final void showStatTextOrDodge(int[] stats) {
		buildStatLines(stats);
		// no stat changed: show the dodge text
		if(lines.size() == 0) {
			colorIndex[0] = 0;
			lines.addElement(statLabels[5]);
			textProgress = 0;
			textLength = 15;
			return;
		}
		textLength = (lines.size()-1)*5 + 15;
		for(int i = stats.length-1; i >= 0; i--) {
			if(stats[i] < 0) {
				textProgress = shakeStep = 0;
				return;
			}
			if(stats[i] > 0) {
				textProgress = 0;
				return;
			}
		}
		textProgress = textLength;
	}

	/**
	 * Stores what the countdown in update() will resolve; the resulting stat array is then shown
	 * over this actor.
	 */
	public final void startAction(Fighter fighter, Object action) {
		opponent = fighter;
		this.action = action;
		moveTargetX = moveTargetY = -6;
	}

	public final boolean isIdle() {
		if(phase == 0 && shakeStep == 4 && bounceStep == 10 && textProgress == textLength && moveTargetX == 0 && moveTargetY == 0
			&& animation.isFinished()) return true;
		return false;
	}

	/**
	 * Starts a ten-step bounce and returns the chosen direction, which update() also reads from
	 * bounceDirection: 1 drifts away without returning, 0 hops and comes back.
	 */
	public int tryEscape(Monster[] monsters) {
		bounceStep = 0;
		boolean flag = false;
		for(int i = monsters.length-1; i >= 0; i--) {
			if(monsters[i].grade == 0) flag = true;
		}
		bounceDirection = MainMIDlet.nextInt(10);
		// Direction 1 is picked only when no monster has grade 0 and the roll is below 2; otherwise
		// it is 0.
		bounceDirection = bounceDirection < 2 && flag != true ? 1 : 0;
		return bounceDirection;
	}

	/**
	 * A 120-pixel detail area, five rows of small text and 8 pixels of margin; a font height of 16
	 * gives 208.
	 */
	public final static int panelHeight = 120 + 5*MainMIDlet.FONT_SMALL_HEIGHT + 8;
	/**
	 * Centers the panel in a 320-pixel height (240*4/3) and lifts it 12 pixels; a 208-pixel panel
	 * gives (320-208)/2-12 = 44.
	 */
	public final static int panelY = (240*4/3 - panelHeight)/2 - 12;

    /**
     * Adds the current scene's tile map offset to the stage actor's screen coordinates and returns
     * them as {x, y}.
     */
    public final int[] getScreenPosition() {
		TileMap cmap = MainMIDlet.gcanvas.currentScene.layout;
        return new int[]{cmap.offsetX + stage.screenX, cmap.offsetY + stage.screenY};
    }
	
    /**
     * bagItems is bound to itemList.items itself, so the panel shows inventory changes without
     * reopening the tab.
     */
    private Vector bagItems = new Vector();
    private Vector equipItems = new Vector();
    private Inventory itemList;
    /**
     * -2 is a bag grid, -1 shows bag and equipment side by side, and any other value goes to
     * itemsFor and is shown as a grid from equipItems.
     */
    private int tab;
    /**
     * In -1 mode this is the pane holding the cursor; in grid modes it is the cursor cell's
     * column, 0 for left and 1 for right.
     */
    public int inEquipPane;
    /**
     * An index into the active list, not a screen row.
     */
    public int cursor;
    /**
     * Counts rows of two entries in grid modes, including the default grid over equipItems;
     * equipScroll is used only in -1 mode.
     */
    private int bagScroll;
    private int equipScroll;

    /**
     * Resets cursor and scroll, then binds the lists for tab p. With -1 and an empty bag, the
     * cursor starts in the equipment pane. If both lists end up empty, a tip is shown and tipShown
     * is set.
     */
    public final void openTab(int p) {
		inEquipPane = 0;
		cursor = 0;
		bagScroll = 0;
		equipScroll = 0;
		equipItems = null;
		bagItems = null;
		itemList = null;
		// If the model is neither Hero nor Merchant, this returns with all lists null and tab
		// unchanged.
		if(model instanceof Hero) itemList = Hero.pool;
		else if(model instanceof Merchant) itemList = ((Merchant)model).bag;
		else return;
        tab = p;
        cursor = 0;
        inEquipPane = 0;
        switch(p) {
            case -2:
                bagItems = itemList.items;
				equipItems = null;
				break;
            case -1:
                bagItems = itemList.items;
                equipItems = itemList.equipments;
				if(bagItems.size() == 0) inEquipPane = 1;
                break;
            default:
                equipItems = itemList.itemsFor(p);
                break;
        }
        if((bagItems == null || bagItems.isEmpty()) && (equipItems == null || equipItems.isEmpty())) {
            MainMIDlet.gcanvas.currentScene.showTip("您的物品栏为空");
			MainMIDlet.gcanvas.currentScene.tipShown = true;
        }
    }

    /**
     * Draws the frame and the selected item's detail in the top 120 pixels, then the lists below.
     * The cursor entry is drawn only when bit 1 of framenum is set, so it blinks two frames on and
     * two off.
     */
    public final void drawPanel(Graphics canvas) {
        GameScreen.drawFrame(canvas, 0, panelY, 240, panelHeight);
        GameScreen.drawBorderBar(canvas, 240, panelHeight - 120, 0, panelY + 120);
        canvas.setColor(0xFF0);
        if(getSelectedItem() != null) getSelectedItem().draw(canvas, 0, panelY);
        switch(tab) {
            case -2:
				if(bagItems.size() == 0) return;
				// Ten cells, five rows of two; cell i maps to entry i + bagScroll*2, with even i
				// in the left column and odd i in the right.
				for(int i = 0; i < 10; i++) {
					if(i + bagScroll*2 < bagItems.size()) {
						if(i + bagScroll*2 == cursor) {
							if((MainMIDlet.framenum&2) == 2) {
								canvas.drawString(((ItemEntry)bagItems.elementAt(i + bagScroll*2)).getItem().name, 5 + 240*inEquipPane/2,
													panelY+120+MainMIDlet.FONT_SMALL_HEIGHT*(i/2)+4, Graphics.TOP | Graphics.LEFT);
								canvas.drawString("x" + ((ItemEntry)bagItems.elementAt(i + bagScroll*2)).count, 120 + ((i&1) == 0 ? 0
																:-7) + 120*inEquipPane,
													panelY+120+MainMIDlet.FONT_SMALL_HEIGHT*(i/2)+4,
													Graphics.TOP | Graphics.RIGHT);
							}
						} else if((i&1) == 0) {
							canvas.drawString(((ItemEntry)bagItems.elementAt(i + bagScroll*2)).getItem().name, 5,
												panelY+120+MainMIDlet.FONT_SMALL_HEIGHT*(i/2)+4, Graphics.TOP | Graphics.LEFT);
							canvas.drawString("x" + ((ItemEntry)bagItems.elementAt(i + bagScroll*2)).count, 120, panelY+120+MainMIDlet.FONT_SMALL_HEIGHT*(i/2)+4,
												Graphics.TOP | Graphics.RIGHT);
						} else {
							canvas.drawString(((ItemEntry)bagItems.elementAt(i + bagScroll*2)).getItem().name, 5+120,
												panelY+120+MainMIDlet.FONT_SMALL_HEIGHT*(i/2)+4, Graphics.TOP | Graphics.LEFT);
							canvas.drawString("x" + ((ItemEntry)bagItems.elementAt(i + bagScroll*2)).count, 120+113, panelY+120+MainMIDlet.FONT_SMALL_HEIGHT*(i/2)+4,
												Graphics.TOP | Graphics.RIGHT);
						}
					}
				}
				return;
			case -1:
				canvas.setColor(0xDA, 0xAA, 0x00);
				if(bagItems.size() != 0) {
					// Each pane shows up to five rows from its own scroll offset, and a count of 0
					// is left out.
					int i = 5 < bagItems.size() ? 5 : bagItems.size();
					for(int k = 0; k < i && k + bagScroll < bagItems.size(); k++) {
						if(inEquipPane == 0 && k + bagScroll == cursor) {
							if((MainMIDlet.framenum&2) == 2) {
								canvas.drawString(((ItemEntry)bagItems.elementAt(k + bagScroll)).getItem().name, 5,
													panelY+120+MainMIDlet.FONT_SMALL_HEIGHT*k+4, Graphics.TOP | Graphics.LEFT);
								if(((ItemEntry)bagItems.elementAt(k + bagScroll)).count != 0) {
										canvas.drawString("x" + ((ItemEntry)bagItems.elementAt(k + bagScroll)).count, 120,
																			panelY+120+MainMIDlet.FONT_SMALL_HEIGHT*k+4, Graphics.TOP | Graphics.RIGHT);
								}
							}
						} else {
							canvas.drawString(((ItemEntry)bagItems.elementAt(k + bagScroll)).getItem().name, 5,
												panelY+120+MainMIDlet.FONT_SMALL_HEIGHT*k+4, Graphics.TOP | Graphics.LEFT);
							if(((ItemEntry)bagItems.elementAt(k + bagScroll)).count != 0) {
								canvas.drawString("x" + ((ItemEntry)bagItems.elementAt(k + bagScroll)).count, 120, panelY+120+MainMIDlet.FONT_SMALL_HEIGHT*k+4,
																Graphics.TOP | Graphics.RIGHT);
							}
						}
					}
				}
				if(equipItems.size() != 0) {
					int i = 5 < equipItems.size() ? 5 : equipItems.size();
					for(int k = 0; k < i && k + equipScroll < equipItems.size(); k++) {
						if(inEquipPane == 1 && k + equipScroll == cursor) {
							if((MainMIDlet.framenum&2) == 2) {
								canvas.drawString(((ItemEntry)equipItems.elementAt(k + equipScroll)).getItem().name, 125,
													panelY+120+MainMIDlet.FONT_SMALL_HEIGHT*k+4, Graphics.TOP | Graphics.LEFT);
								if(((ItemEntry)equipItems.elementAt(k + equipScroll)).count != 0) {
										canvas.drawString("x" + ((ItemEntry)equipItems.elementAt(k + equipScroll)).count, 233, panelY+120+MainMIDlet.FONT_SMALL_HEIGHT*k+4,
																Graphics.TOP | Graphics.RIGHT);
								}
							}
						} else {
							canvas.drawString(((ItemEntry)equipItems.elementAt(k + equipScroll)).getItem().name, 125,
												panelY+120+MainMIDlet.FONT_SMALL_HEIGHT*k+4, Graphics.TOP | Graphics.LEFT);
							if(((ItemEntry)equipItems.elementAt(k + equipScroll)).count != 0) {
								canvas.drawString("x" + ((ItemEntry)equipItems.elementAt(k + equipScroll)).count, 233, panelY+120+MainMIDlet.FONT_SMALL_HEIGHT*k+4,
																Graphics.TOP | Graphics.RIGHT);
							}
						}
					}
				}
				// A gold box below the panel, as wide as the text plus 16 but at least 70 pixels.
				GameScreen.drawPanel(canvas, 0, panelY + panelHeight, MainMIDlet.FONT_SMALL.stringWidth(Hero.pool.gold + "两") + 16 < 70 ?
										70 : MainMIDlet.FONT_SMALL.stringWidth(Hero.pool.gold + "两") + 16, MainMIDlet.FONT_SMALL_HEIGHT + 10);
				canvas.setColor(0xFCD605);
				canvas.drawString(Hero.pool.gold + "两", 12, panelY + panelHeight + 2, Graphics.TOP | Graphics.LEFT);
				return;
			default:
				if(equipItems.size() == 0) return;
				// The same two-column grid as tab -2, drawn over equipItems.
				for(int i = 0; i < 10; i++) {
					if(i + bagScroll*2 < equipItems.size()) {
						if(i + bagScroll*2 == cursor) {
							if((MainMIDlet.framenum&2) == 2) {
								canvas.drawString(((ItemEntry)equipItems.elementAt(i + bagScroll*2)).getItem().name, 5 + 240*inEquipPane/2,
													panelY+120+MainMIDlet.FONT_SMALL_HEIGHT*(i/2)+4, Graphics.TOP | Graphics.LEFT);
								canvas.drawString("x" + ((ItemEntry)equipItems.elementAt(i + bagScroll*2)).count, 120 + 240*inEquipPane/2,
													panelY+120+MainMIDlet.FONT_SMALL_HEIGHT*(i/2)+4, Graphics.TOP | Graphics.RIGHT);
							}
						} else if((i&1) == 0) {
							canvas.drawString(((ItemEntry)equipItems.elementAt(i + bagScroll*2)).getItem().name, 5,
												panelY+120+MainMIDlet.FONT_SMALL_HEIGHT*(i/2)+4, Graphics.TOP | Graphics.LEFT);
							canvas.drawString("x" + ((ItemEntry)equipItems.elementAt(i + bagScroll*2)).count, 120, panelY+120+MainMIDlet.FONT_SMALL_HEIGHT*(i/2)+4,
												Graphics.TOP | Graphics.RIGHT);
						} else {
							canvas.drawString(((ItemEntry)equipItems.elementAt(i + bagScroll*2)).getItem().name, 5+120,
												panelY+120+MainMIDlet.FONT_SMALL_HEIGHT*(i/2)+4, Graphics.TOP | Graphics.LEFT);
							canvas.drawString("x" + ((ItemEntry)equipItems.elementAt(i + bagScroll*2)).count, 120+113, panelY+120+MainMIDlet.FONT_SMALL_HEIGHT*(i/2)+4,
												Graphics.TOP | Graphics.RIGHT);
						}
					}
				}
				return;
        }
    }

    /**
     * Moves the cursor, column or pane and the scroll for the current tab; keys other than the
     * four directions change nothing.
     */
    public final void handleKey(int i) {
		switch(tab) {
			case -2:
				switch(i) {
					case GameCanvas.UP_PRESSED:
						// Up moves one row (two entries) unless the cursor is in the first row,
						// and scrolls up so the cursor row stays visible.
						cursor -= cursor > 1 ? 2 : 0;
						bagScroll = bagScroll < cursor / 2 ? bagScroll : cursor / 2;
						return;
					case GameCanvas.DOWN_PRESSED:
						int size;
						// With an odd count the last entry sits alone in the left column. From the
						// right cell above it, Down moves onto it and resets the column; for
						// example, size 5 takes cursor 3 to 4 in column 0.
						if(((size = bagItems.size())&1) == 1) {
							if(size - cursor > 2) {
								cursor += 2;
							} else if(size - cursor > 1) {
								inEquipPane = 0;
								cursor++;
							} else
								cursor += 0;
							// Scrolls one row once the cursor reaches the eleventh entry and more
							// than ten entries lie from the top visible row on.
							if(cursor - 10 >= 0 && size - bagScroll*2 - 10 > 0) bagScroll++;
							return;
						}
						// With an even count, Down moves only while a full row remains below;
						// otherwise the cursor stays.
						if(size - cursor > 2) {
							cursor += 2;
						}
						if(cursor - 10 >= 0 && size - bagScroll*2 - 10 > 0) bagScroll++;
						return;
					case GameCanvas.LEFT_PRESSED:
						if(inEquipPane == 1) {
							cursor -= cursor > 0 ? 1 : 0;
							inEquipPane = 0;
							return;
						}
						return;
					case GameCanvas.RIGHT_PRESSED:
						// Right needs an entry after the cursor, so a lone last entry cannot move
						// right.
						if(inEquipPane == 0 && cursor < bagItems.size() - 1) {
							cursor++;
							inEquipPane = 1;
							return;
						}
				}
				return;
			case -1:
				switch(i) {
					case GameCanvas.UP_PRESSED:
						// In -1 mode, Up and Down move one entry within the current pane, and the
						// scroll follows so the cursor stays in the five-row window. Example: Down
						// to cursor 5 with bagScroll 0 sets bagScroll to 1, showing entries 1 to
						// 5.
						cursor -= cursor > 0 ? 1 : 0;
						if(inEquipPane == 0) bagScroll = bagScroll < cursor ? bagScroll : cursor;
						else equipScroll = equipScroll < cursor ? equipScroll : cursor;
						return;
					case GameCanvas.DOWN_PRESSED:
						if(inEquipPane == 0) {
							cursor += cursor < bagItems.size() - 1 ? 1 : 0;
							bagScroll = bagScroll > cursor - 5 ? bagScroll : cursor - 5 + 1;
						} else {
							cursor += cursor < equipItems.size() - 1 ? 1 : 0;
							equipScroll = equipScroll > cursor - 5 ? equipScroll : cursor - 5 + 1;
						}
						return;
					case GameCanvas.RIGHT_PRESSED:
						// Switching panes keeps the same screen row: the row is cursor minus
						// bagScroll, it must be below the equipment list size, and the new cursor
						// is that row plus equipScroll.
						if(inEquipPane == 0 && cursor - bagScroll < equipItems.size()) {
							cursor = cursor - bagScroll + equipScroll;
							inEquipPane = 1;
						}
						return;
					case GameCanvas.LEFT_PRESSED:
						if(inEquipPane == 1 && cursor - equipScroll < bagItems.size()) {
							cursor = cursor - equipScroll + bagScroll;
							inEquipPane = 0;
						}
						return;
				}
			// A key not handled in -1 mode falls through to here, where it matches no case either.
			default:
				switch(i) {
					case GameCanvas.UP_PRESSED:
						cursor -= cursor > 1 ? 2 : 0;
						bagScroll = bagScroll < cursor / 2 ? bagScroll : cursor / 2;
						return;
					case GameCanvas.DOWN_PRESSED:
						int size;
						if(((size = equipItems.size())&1) == 1) {
							if(size - cursor > 2) {
								cursor += 2;
							} else if(size - cursor > 1) {
								inEquipPane = 0;
								cursor++;
							} else cursor += 0;
							if(cursor - 10 >= 0 && size - bagScroll*2 - 10 > 0) bagScroll++;
							return;
						}
						if(size - cursor > 2) {
							cursor += 2;
						}
						if(cursor - 10 >= 0 && size - bagScroll*2 - 10 > 0) bagScroll++;
						return;
					case GameCanvas.LEFT_PRESSED:
						if(inEquipPane == 1) {
							cursor -= cursor > 0 ? 1 : 0;
							inEquipPane = 0;
							return;
						}
						return;
					case GameCanvas.RIGHT_PRESSED:
						if(inEquipPane == 0 && cursor < equipItems.size() - 1) {
							cursor++;
							inEquipPane = 1;
							return;
						}
				}return;
		}
    }

    /**
     * Returns the item at cursor in the list that the tab and pane select, or null when that list
     * is empty.
     */
    public final Item getSelectedItem() {
        Item object = null;
        switch(tab) {
            case -1:
                if(inEquipPane == 0) object = bagItems.size() != 0 ? ((ItemEntry)bagItems.elementAt(cursor)).getItem() : null;
                else object = equipItems.size() != 0 ? ((ItemEntry)equipItems.elementAt(cursor)).getItem() : null;
                break;
            case -2:
                object = bagItems.size() != 0 ? ((ItemEntry)bagItems.elementAt(cursor)).getItem() : null;
                break;
            default:
                object = equipItems.size() != 0 ? ((ItemEntry)equipItems.elementAt(cursor)).getItem() : null;
                break;
        }
        return object;
    }

	/**
	 * Syncs the stage actor before the script's onTalk handler runs; without a script it does
	 * nothing.
	 */
	public final void talk() {
		if(script != null) {
			stage.syncToCurrent();
			script.runScript("onTalk", null, true);
		}
	}
}
