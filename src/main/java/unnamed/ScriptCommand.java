/*
 * Runs one named script action against the shared game screen and reports when it is done through
 * the public finished flag. create maps a command name to its index in commandNames, and that
 * index picks the branch in setRunning, poll, onKey and sendOptions, so the name order must match
 * the case numbers. setRunning(true) does the action at once; some cases set finished there, while
 * the others finish later when poll sees a scene or movement state, when onKey gets input, or when
 * a scheduled TimerTask fires. For the options command, sendOptions hands the chosen optionIndex
 * back to the script's onOptions handler after onKey has set it.
 */
package unnamed;

import game.MainMIDlet;

import java.util.Enumeration;
import java.util.TimerTask;
import java.util.Vector;

/**
 * One script command. setRunning starts it, and poll, onKey or a timer task later set finished.
 */
public class ScriptCommand
{
	public ScriptRunner script;
	public boolean running, finished, autoAdvance;
	/**
	 * The position of each name is the commandType stored by create, so inserting or reordering
	 * names shifts every case number below.
	 */
	private static final String[] commandNames = {
			"say", "move", "setPos", "hide", "wait",
			"battle", "takeModule", "takeAttribute", "options", "setDire",
			"setViewPos", "moveView", "setTaskState", "message", "setCurRole",
			"setCurScene", "setSceneMonster", "setScriptVar", "gameover", "setViewElm",
			"setRoleFace", "movie"
	};
	/**
	 * Stays -1 for the no-argument constructor, and no switch case matches -1, so such a command
	 * never acts or finishes.
	 */
	private byte commandType = -1;
	private Vector args;
	/**
	 * Set by onKey to 1..4 for the button that picked a choice, and 0 until then.
	 */
	public int optionIndex;

	/**
	 * Static and shared by all commands; every constructor call reassigns it from
	 * MainMIDlet.gcanvas.
	 */
	public static GameScreen game;

	public ScriptCommand()
	{
	}

	private ScriptCommand(ScriptRunner script, byte cmdIdx, Vector args)
	{
		this.script = script;
		// Copies the runner's timeTriggered flag when the command is built; later changes to the
		// runner are not seen.
		this.autoAdvance = script.timeTriggered;
		this.game = MainMIDlet.gcanvas;
		this.args = args;
		commandType = cmdIdx;
	}

	public static ScriptCommand create(ScriptRunner script, String command, Vector args)
	{
		// Linear search from the last name; an unknown name returns null, so callers must check
		// for it.
		for (int idx = commandNames.length; --idx >= 0; )
			if (commandNames[idx].equals(command))
				return new ScriptCommand(script, (byte) idx, args);
		return null;
	}

	public void setRunning(boolean running)
	{
		// With running false nothing runs, and poll and onKey ignore the command.
		this.running = running;
		// Cleared on every call, so a command can be restarted; cases that finish instantly set it
		// back to true below.
		finished = false;
		if (running) {
			switch (commandType) {
			case  0: //say
				// Waits for onKey to get the key 8192, which hides the speech and finishes.
				game.currentScene.showSpeech(script.entity,
					(String) args.elementAt(0));
				break;
			case  1: //move
				// Finishes later, when poll sees the role's moving value return to 0.
				TileMap.setRolePos(script.entity.stage,
					((Integer) args.elementAt(0)).intValue(),
					((Integer) args.elementAt(1)).intValue(), 0);
				break;
			case  2: //setPos
				game.currentScene.layout.moveSprite(script.entity.stage,
					((Integer) args.elementAt(0)).intValue(),
					((Integer) args.elementAt(1)).intValue(), 0);
				finished = true;
				break;
			case  3: //hide
				// Argument 0 picks place (0) or remove (1); any other value changes nothing but
				// still finishes.
				switch (((Integer) args.elementAt(0)).intValue()) {
				case 0: game.currentScene.layout.placeSprite(script.entity.stage); break;
				case 1: game.currentScene.layout.removeSprite(script.entity.stage); break;
				}
				finished = true;
				break;
			case  4: //wait
				// Nothing here sets finished; the timer task sets it after the delay in argument
				// 0, on the scheduler's thread.
				GameBase.scheduler.schedule(new TimerTask() {
					private final ScriptCommand owner = ScriptCommand.this;
					public final void run() {
						owner.finished = true;
					}
				}, ((Integer) args.elementAt(0)).intValue());
				break;
			case  5: //battle
				String[] names = new String[args.size()];
				for (int i = names.length; --i >= 0; )
					names[i] = (String) args.elementAt(i);
			    BattleActor[] npcs = new BattleActor[names.length];
				for (int i = npcs.length; --i >= 0; )
					npcs[i] = game.currentScene.findNode(names[i]).copy();
				game.startBattle(npcs);
				finished = true;
				break;
			case  6: //takeModule
				int type = ((Integer) args.elementAt(0)).intValue();
				String tName = (String) args.elementAt(1);
				int quant = ((Integer) args.elementAt(2)).intValue();
				int isGet = ((Integer) args.elementAt(3)).intValue();
				// The prefix depends on isGet, where 1 means gain and any other value means loss;
				// types outside 1..4 show only the prefix.
				StringBuffer result = new StringBuffer(isGet == 1 ? "获得 " : "失去 ");
				switch (type) {
				case  1:
					result.append(tName).append("x").append(quant).append("\n");
					if (isGet == 1) Hero.pool.addItem(Consumable.findByName(tName), quant);
					else Hero.pool.removeItem(Consumable.findByName(tName), quant);
					break;
				case  2:
					result.append(tName).append("x").append(quant).append("\n");
					if (isGet == 1) Hero.pool.addItem(Gear.findByName(tName), quant);
					else Hero.pool.removeItem(Gear.findByName(tName), quant);
					break;
				case  3:
					result.append("金钱").append("x").append(quant).append("\n");
					if (isGet == 1) Hero.pool.addGold(quant);
					else Hero.pool.spendGold(quant);
					break;
				case  4:
					result.append("技能 ").append(tName).append("\n");
					if (isGet == 1) game.activeHero.getPlayer().addSkill(Skill.findByName(tName));
					else game.activeHero.getPlayer().removeSkill(Skill.findByName(tName));
					break;
				}
				// Stays running until onKey gets any key, which dismisses the message.
				game.currentScene.showMessage(result.toString());
				break;
			case  7: //takeAttribute
				int attrType = ((Integer) args.elementAt(0)).intValue();
				int value = ((Integer) args.elementAt(1)).intValue();
				// Only shows the change; onKey applies it with addAttr after the player presses a
				// key.
				game.currentScene.showMessage(Hero.ATTR_NAMES[attrType] + " " + value + "\n");
				break;
			case  8: //options
				String head = (String) args.elementAt(0);
				String[] choices = new String[args.size() - 1];
				for (int i = choices.length; --i >= 0; )
					choices[i] = (String) args.elementAt(i + 1);
				String[] directs = {"左", "右", "上", "下"};
				StringBuffer optionString = new StringBuffer(head);
				for (int i = 0, l = choices.length; i < l; ++i) {
					// Choice i is labelled with direction i, matching the order of the button
					// codes checked in onKey.
					optionString.append(" ").append(directs[i]).append(":").append(choices[i]);
				}
				game.currentScene.showSpeech(script.entity, optionString.toString());
				break;
			case  9: //setDire
				script.entity.stage.dir = (byte) ((Integer) args.elementAt(0)).intValue();
				finished = true;
				break;
			case 10: //setViewPos
				game.currentScene.layout.focusSprite = null;
				game.currentScene.layout.centerOn(((Integer) args.elementAt(0)).intValue(),
					((Integer) args.elementAt(1)).intValue());
				finished = true;
				break;
			case 11: //moveView
				game.currentScene.layout.focusSprite = null;
				// Arguments 1 and 2 give the target tile. focusCamera clears the layout's dirty
				// flag, and poll finishes once stepCamera sets it again after the offsets reach
				// the target.
				game.currentScene.layout.focusCamera(((Integer) args.elementAt(1)).intValue(),
					((Integer) args.elementAt(2)).intValue());
				break;
			case 12: //setTaskState
				String taskName = (String) args.elementAt(0);
				int stateId = ((Integer) args.elementAt(1)).intValue();
				Task task;
				if ((task = Task.findByName(taskName)) != null) {
					// The task is registered before the state changes, and only for state 1.
					if (stateId == 1) Hero.registerTask(task);
					task.setState(stateId);
				}
				finished = true;
				break;
			case 13: //message
				String msg = (String) args.elementAt(0);
				game.currentScene.showMessage(msg + "\n");
				break;
			case 14: //setCurRole
				game.selectHero(((Integer) args.elementAt(0)).intValue());
				game.currentScene.setHero(game.activeHero);
				finished = true;
				break;
			case 15: //setCurScene
				game.changeMap((String) args.elementAt(0));
				finished = true;
				break;
			case 16: //setSceneMonster
				String[] options = new String[args.size()];
				for (int i = options.length; --i >= 0; )
					options[i] = (String) args.elementAt(i);
				game.currentScene.setMonsters(options);
				finished = true;
				break;
			case 17: //setScriptVar
				String varName = (String) args.elementAt(0);
				Object value2 = args.elementAt(1);
				try {
					script.setVariable(varName, value2);
					game.currentScene.setVar(script.entity.name, value2);
				} catch (Exception e) { MainMIDlet.debugCatch(e); }
				finished = true;
				break;
			case 18: //gameover
				game.setState(5);
				finished = true;
				break;
			case 19: //setViewElm
				game.currentScene.layout.focusSprite = game.currentScene.findNode((String) args.elementAt(0)).stage;
				finished = true;
				break;
			case 20: //setRoleFace
				game.currentScene.setEffect(
					((Integer) args.elementAt(0)).intValue(),
					((Integer) args.elementAt(1)).intValue(), script.entity);
				break;
			case 21: //movie
				int stat = ((Integer) args.elementAt(0)).intValue();
				game.currentScene.setFadeIn(stat == 1);
				break;
			}
		}
	}

	/**
	 * Completes the waiting commands that depend on game state: move, moveView, setRoleFace and
	 * movie; the others ignore it.
	 */
	public void poll()
	{
		if (!running) return;
		switch (commandType) {
		case 1:
			if (script.entity.stage.moving == 0) finished = true;
			break;
		case 11:
			if (game.currentScene.layout.dirty) finished = true;
			break;
		case 20:
			if (game.currentScene.isEffectDone()) finished = true;
			break;
		case 21:
			if (game.currentScene.isFadeDone()) finished = true;
			break;
		}
	}

	/**
	 * For takeModule, takeAttribute and message any key finishes the command; say needs the key
	 * 8192, and options needs one of four buttons.
	 */
	public void onKey(int inp)
	{
		if (!running) return;
		switch (commandType) {
		case  0: //say
			switch (inp) {
			case 8192:
				game.currentScene.hideSpeech();
				finished = true;
				break;
			}
			break;
		case  6: //takeModule
			game.currentScene.dismissMessage();
			finished = true;
			break;
		case  7: //takeAttribute
			game.currentScene.dismissMessage();
			int oldLevel = game.activeHero.getPlayer().getAttr(0);
			int maxCombo = Hero.combo;
			StringBuffer strSkillList = new StringBuffer("");
			strSkillList.append(game.activeHero.key + "升级了\n");
			// The list is built before addAttr, so the +1 in the test looks one value of attribute
			// 0 ahead of the old value.
			Enumeration enu = Skill.byId.elements();
			Skill tSkill;
			for (int i = 0, count = Skill.byId.size(); i < count; i++) {
				tSkill = (Skill) enu.nextElement();
				// The shift is applied before the mask: with side 1, bit 2 of stat 2 must be set,
				// since (stat >> 2) & 1 is tested.
				if (tSkill.getStat(0) <= game.activeHero.getPlayer().getAttr(0) + 1 &&
					(tSkill.getStat(2) >> 3 - game.activeHero.getPlayer().side & 0x01) == 1)
					if (tSkill.name.equals("烈火符")) {
						// This one skill is listed only when it is already known and attribute 0
						// is at least maxCombo*10+11; with combo 2 that needs 31.
						if (maxCombo * 10 + 11 <= game.activeHero.getPlayer().getAttr(0) &&
							game.activeHero.getPlayer().skills.contains(tSkill)){
							strSkillList.append(tSkill.name + "等级升级" + "\n");
						}
					} else if (!game.activeHero.getPlayer().skills.contains(tSkill)) {
						strSkillList.append("学会" + tSkill.name + "\n");
					}
			}
			int attrType = ((Integer) args.elementAt(0)).intValue();
			int value = ((Integer) args.elementAt(1)).intValue();
			game.activeHero.getPlayer().addAttr(attrType, value);
			// The tip is shown only when addAttr raised attribute 0; otherwise the built list is
			// thrown away.
			if (oldLevel < game.activeHero.getPlayer().getAttr(0)) {
				game.currentScene.showTip(strSkillList.toString());
				game.currentScene.tipShown = true;
			}
			finished = true;
			break;
		case  8: //options
			String[] choices = new String[args.size() - 1];
			for (int i = choices.length; --i >= 0; )
				choices[i] = (String) args.elementAt(i + 1);
			// 左、右、上、下
			int[] buttons = {4, 32, 2, 64};
			for (int key = buttons.length; --key >= 0; ) {
				if (inp == buttons[key]) {
					// Adds 1 so the index matches the 1-based choice order shown by setRunning;
					// other keys leave the command running.
					optionIndex = key + 1;
					game.currentScene.hideSpeech();
					finished = true;
				}
			}
			break;
		case 13: //message
			game.currentScene.dismissMessage();
			finished = true;
			break;
		}
	}

	public final void sendOptions()
	{
		Vector args;
		switch (commandType) {
		case 8: //options
			(args = new Vector()).addElement(new Integer(optionIndex));
			// Has an effect only for options commands and passes a one-element argument vector
			// holding optionIndex.
			script.runScript("onOptions", args, true);
			break;
		}
	}
}
