/*
 * Runs the event scripts of one battle actor: the ScriptEngine base interprets the script text,
 * and every external call it makes comes back through callExternal. callExternal answers
 * R-prefixed queries at once and turns every other call into a ScriptCommand queued on
 * pendingTasks. runScript picks a script function to run; calls made under onTime are queued
 * directly, and all others are gathered in deferredTasks and then put at the head of the queue.
 * update (polling) or advance (key input) drives the head command, and processQueue starts the
 * commands that follow it.
 */
package unnamed;

import game.MainMIDlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * 事件脚本的执行器，按队列依次执行脚本指令<BR>
 */
public final class ScriptRunner extends ScriptEngine {

	private Vector pendingTasks = new Vector(); // 待执行的指令队列
	private Vector deferredTasks; // 暂时延期的指令，执行完脚本函数后插到队列前面
	/**
	 * Only setActive writes this here, and setting it true starts processQueue at once.
	 */
	public boolean active;

	public BattleActor entity; // 脚本所属的实体

	public boolean timeTriggered; // “onTime”方法不应该延迟。

	/**
	 * entity is set only after this(source) has read and executed the whole stream, so code run
	 * during execute sees entity as null.
	 */
	public ScriptRunner(BattleActor entity, InputStream source) throws IOException {
		this(source);
		this.entity = entity;
	}

	public ScriptRunner(InputStream source) throws IOException {
		try {
			// Each line of the UTF-8 stream is pushed to the engine in order before execute runs
			// once.
			EncodedTextReader in = new EncodedTextReader(source, "UTF8");
			String words = in.readLine();
			while (words != null) {
				push(words);
				words = in.readLine();
			}
			in.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		
		// An exception from execute is printed, not rethrown, so the runner is still constructed.
		try {
			execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a runner with no script text, used only as the target of X-prefixed commands.
	 */
	private ScriptRunner(BattleActor entity) {
		this.entity = entity;
	}

	/* 根据命令创建脚本指令，X/x 开头的命令再包装一层 */
	private ScriptCommand createTask(String cmd, Vector pars) {
		ScriptCommand newTask = null;

		try {
			ScriptCommand instance = null;
			ScriptRunner runner = this;
			String command = cmd;

			// Example: cmd "Xmove" with pars ["guard", 3] finds node "guard", creates "move" with
			// pars [3], and that command targets guard's runner.
			if (cmd.startsWith("X")) {// X 开头的命令针对另一个实体执行
				GameScreen mc = MainMIDlet.gcanvas;
				BattleActor a = mc.currentScene.findNode((String) pars.elementAt(0));
				if (a == null) {
					MainMIDlet.debugPrintln("无entity " + pars.elementAt(0));
					return null;
				}
				runner = new ScriptRunner(a);
				command = cmd.substring(1);
				pars.removeElementAt(0); /* 去掉实体名参数 */
			}

		
			instance = ScriptCommand.create(runner, command, pars);
			

			// Both X and x commands are wrapped in a CommandProxy owned by this runner, but only X
			// drops its prefix and first parameter.
			if ((cmd.startsWith("X") || cmd.startsWith("x")) && instance != null) {
				instance = new CommandProxy(this, instance);
			}
		
			newTask = instance;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newTask;
	}

	/**
	 * 
	 * @param task 添加到执行队列 pendingTasks，非 onTime 时添加到延期队列 deferredTasks
	 */
	private void enqueue(ScriptCommand task) {
		// Outside onTime this uses deferredTasks, which runScript allocates before invoking.
		if (timeTriggered) {
			pendingTasks.addElement(task);
		} else {
			deferredTasks.addElement(task);
		}
	}

	private void setActive(boolean bool) {
		active = bool;
		if (active) {
			processQueue();
		}
	}

	/**
	 * Starts the head command; if it finishes at once, it is removed, its options are sent and the
	 * loop starts the next head. A run of instant commands therefore completes in one call, and
	 * the loop stops at the first command still running or when the queue is empty.
	 */
	private void processQueue() {
		ScriptCommand task = null;
		do {
			task = null;
			if (pendingTasks.size() > 0) {
				task = (ScriptCommand)pendingTasks.elementAt(0);
				task.setRunning(true);
				if (task.finished) {
					pendingTasks.removeElement(task);
					if (pendingTasks.size() == 0) {
						setActive(false);
					} else {
						// A finished non-autoAdvance command followed by an autoAdvance one clears
						// active.
						if (!task.autoAdvance && ((ScriptCommand)pendingTasks.elementAt(0)).autoAdvance) {
							setActive(false);
						}
					}
					task.sendOptions();
				}
			} else {
				setActive(false);
			}
		} while (task != null && task.finished);
	}

	/**
	 * Polls the running head command; a head that is not yet running is left alone.
	 */
	public final void update() {
		if (pendingTasks.size() > 0) {
			ScriptCommand cmd = (ScriptCommand) pendingTasks.elementAt(0);
			if (cmd != null && cmd.running) {
				cmd.poll();
				if (cmd.finished) {
					pendingTasks.removeElement(cmd);
					// Finished autoAdvance commands go back to the tail and keep cycling; others
					// get their follow-up setRunning(false).
					if (cmd.autoAdvance) {
						pendingTasks.addElement(cmd);
					} else {
						cmd.setRunning(false);
					}

					if (pendingTasks.size() == 0) {
						setActive(false);
					} else {
						if (!cmd.autoAdvance && ((ScriptCommand)pendingTasks.elementAt(0)).autoAdvance) {
							setActive(false);
						}
						// processQueue is called even when active was just cleared, so the next
						// head is still started.
						processQueue();
					}
					cmd.sendOptions();
				}
			}
		} else {
			setActive(false);
		}
	}

	/**
	 * Works like update, except the head command gets the key option through onKey instead of
	 * poll.
	 */
	public final void advance(int option) {
		if (pendingTasks.size() > 0) {
			ScriptCommand cmd = (ScriptCommand) pendingTasks.elementAt(0);
			if (cmd != null && cmd.running) {
				cmd.onKey(option);
				if (cmd.finished) {
					pendingTasks.removeElement(cmd);
					if (cmd.autoAdvance) {
						pendingTasks.addElement(cmd);
					} else {
						cmd.setRunning(false);
					}

					if (pendingTasks.size() == 0) {
						setActive(false);
					} else {
						if (!cmd.autoAdvance && ((ScriptCommand)pendingTasks.elementAt(0)).autoAdvance) {
							setActive(false);
						}
						processQueue();
					}
					cmd.sendOptions();
				}
			}
		} else {
			setActive(false);
		}
	}


	public final void runScript(String keyword, Vector pars, boolean flag) {
		try {
			GameScreen mc = MainMIDlet.gcanvas;
			mc.currentScene.bindVariable(entity.script);

			// Under onTime, commands join pendingTasks behind the existing ones; with flag false
			// they stay queued and are not started.
			if (keyword.equals("onTime")) {
				timeTriggered = true;
				invoke(keyword, pars);
				if (!flag) {
					return;
				} else {
					setActive(true);
					return;
				}
			}

			timeTriggered = false;
			deferredTasks = new Vector();
			invoke(keyword, pars);
			// 延期的指令按原顺序插到执行队列前面
			for (int i = deferredTasks.size(); --i >= 0;) {
				pendingTasks.insertElementAt(deferredTasks.elementAt(i), 0);
			}

			if (flag) {
				if (pendingTasks.size() > 0) {
					// A non-empty queue switches the scene to state 0 and focuses this entity
					// before running.
					MainMIDlet.gcanvas.currentScene.setState(0);
					MainMIDlet.gcanvas.currentScene.focusNode = entity;

				}
				setActive(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 命令入口，处理Rxxxx系列命令，<BR />
	 * 其余命令交由 ScriptCommand.create() 创建并加入队列<BR />
	 */
	public final Object callExternal(String keyword, Vector values) throws Exception {
		String arg1;
		Object obj = null;

		// print is echoed here and then, since it does not start with R, is also handed to
		// createTask like any other command.
		if (keyword.equals("print")) {
			System.out.println("print->" + values.elementAt(0));
		}
		/********** Rxxx命令 R开头 ************/
		if (keyword.startsWith("R")) {

			if (keyword.equals("RhaveModuleNum")) {
				arg1 = (String) values.elementAt(1);
				// values[0] selects the kind: 1 consumable count, 2 gear count, 3 gold, 5 kill
				// count; any other kind returns null.
				switch (((Integer) values.elementAt(0)).intValue()) {
					/**** 道具 */
					case 1:
						Consumable item = Consumable.findByName(arg1);
						// An unknown name leaves obj null, while a known item missing from
						// Hero.pool gives 0.
						if (item==null) {
							MainMIDlet.debugPrintln("无道具 " + arg1);
							break;
						}
						ItemEntry ii = Hero.pool.getEntry(item);
						if (ii == null) {
							obj = new Integer(0);
						} else {
							obj = new Integer(ii.count);
						}
						break;

					/*** 装备 */
					case 2:
						Item em = Gear.findByName(arg1);
						if (em == null) {
							MainMIDlet.debugPrintln("无装备 " + arg1);
							break;
						}
						ItemEntry eq = Hero.pool.getEntry(em);
						if (eq == null) {
							obj = new Integer(0);
						} else {
							obj = new Integer(eq.count);
						}
						break;

					case 3:
						obj = new Integer(Hero.pool.gold);
						break;

					case 5:
						obj = new Integer(Hero.killCount(arg1));
						break;
				}
			}
			/* 任务状态 */
			else if (keyword.equals("RgetTaskState")) {
				arg1 = (String) values.elementAt(0);
				// An unknown task gives null; it used to throw a NullPointerException that aborted
				// the whole handler.
				Task task = Task.findByName(arg1);
				if (task != null) obj = new Integer(task.state);

			}
			/* 随机数 */
			else if (keyword.equals("Rrandom")) {
				// values[0] is passed as the bound to MainMIDlet.nextInt.
				int i = ((Integer) values.elementAt(0)).intValue();
				i = (MainMIDlet.nextInt(i));
				obj = new Integer(i);
			}
			/* 读取本脚本的变量 */
			else if (keyword.equals("RgetScriptVar")) {
				arg1 = (String) values.elementAt(0);
				obj = getVariable(arg1);
			} else if (keyword.equals("RgetMainScriptVar")) {
				arg1 = (String) values.elementAt(0);
				// 读取主脚本的变量
				obj = MainMIDlet.gcanvas.mainScript.getVariable(arg1);
			}
		}
		else { /* 其余命令创建为脚本指令 */
			// Command calls always return null, and when createTask returns null (for example an X
			// target not found) nothing is queued.
			ScriptCommand instance = createTask(keyword, values);
			if (instance != null) {
				enqueue(instance);
			}
		}
		return obj;
	}

	
	
}
