/*
 * Each test builds a fresh ScriptRunner from script text packed as a map block, runs one handler
 * and reads back its queued commands from the runner's private pendingTasks through Harness.get.
 * The game is built once and shared by all tests, so queued empties the queue after each read and
 * a test that changes a task's state sets it back. Load-time results are checked with getVariable,
 * and EncodedTextReader is tested directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The script language's rules, through a ScriptRunner built from a block read as the map loader
 * reads one, running in the game (handlers read tasks and the main script). Handlers run with
 * flag false, so their commands are queued but not started.
 */
@RunWith(InEmulator.class)
public class ScriptRunnerTest {
	/**
	 * The script checks that a whole-line comment is skipped, that a top-level assignment runs at
	 * load, and that if/else nests. It checks that return ends a handler early and that commas,
	 * parentheses and an equals sign inside quotes do not split arguments.
	 */
	private static final String SCRIPT = "// a whole-line comment\n"
			+ "greeting = \"unused\"\n"
			+ "function onOptions(choice)\n"
			+ "  if choice == 1\n"
			+ "    if RgetTaskState(\"送信\") != 0\n"
			+ "      say(\"taken\")\n"
			+ "    else\n"
			+ "      say(\"not taken, (yet), = ok\")\n"
			+ "    end\n"
			+ "  else\n"
			+ "    message(\"other\")\n"
			+ "    return\n"
			+ "    message(\"after return\")\n"
			+ "  end\n"
			+ "end\n"
			+ "function onTalk\n"
			+ "  n = Rrandom(1)\n"
			+ "  setScriptVar(\"var\", n)\n"
			+ "  say(RgetMainScriptVar(\"chiefGreeting\"))\n"
			+ "  wait(-5)\n"
			+ "  if RgetTaskState(\"no such task\")\n"
			+ "    say(\"never\")\n"
			+ "  end\n"
			+ "end\n";

	@BeforeClass
	public static void inGame() {
		// Scripts read task states and the main script's variables, so a game must exist before
		// any runner is built.
		Harness.newGame();
	}

	private static ScriptRunner load(String text) throws IOException {
		byte[] utf8 = text.getBytes("UTF-8");
		ByteArrayOutputStream block = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(block);
		// The prefix counts bytes, not characters, so for the Chinese text it is larger than
		// text.length().
		out.writeInt(utf8.length);
		out.write(utf8);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(block.toByteArray()));
		BattleActor entity = new BattleActor("tester", "tester");
		entity.script = new ScriptRunner(entity, ResourceLoader.wrapBlock(in));
		return entity.script;
	}

	/** Runs a handler and returns what it queued, as "command:arg,arg". */
	private static String queued(ScriptRunner runner, String handler, Vector args) {
		runner.runScript(handler, args, false);
		// Each task's commandType byte indexes its own commandNames array to give the command's
		// name.
		Vector tasks = (Vector) Harness.get(runner, "pendingTasks");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < tasks.size(); i++) {
			String[] names = (String[]) Harness.get(tasks.elementAt(i), "commandNames");
			sb.append(i == 0 ? "" : " ").append(names[((Byte) Harness.get(tasks.elementAt(i), "commandType")).intValue()]);
			Vector a = (Vector) Harness.get(tasks.elementAt(i), "args");
			for (int j = 0; j < a.size(); j++) {
				sb.append(j == 0 ? ":" : ",").append(a.elementAt(j));
			}
		}
		// Without this, the next run on the same runner would report the earlier run's commands
		// again.
		tasks.removeAllElements();
		return sb.toString();
	}

	private static Vector choice(int n) {
		Vector v = new Vector();
		v.addElement(new Integer(n));
		return v;
	}

	@Test
	public void branchesParametersQueriesAndReturn() throws Exception {
		ScriptRunner runner = load(SCRIPT);
		assertEquals("unused", runner.getVariable("greeting"));
		assertEquals("say:not taken, (yet), = ok", queued(runner, "onOptions", choice(1)));
		// State 1 makes RgetTaskState(...) != 0 true; it is reset to 0 afterwards for the other
		// tests.
		Task.findByName("送信").setState(1);
		assertEquals("say:taken", queued(runner, "onOptions", choice(1)));
		Task.findByName("送信").setState(0);
		assertEquals("message:other", queued(runner, "onOptions", choice(2)));
	}

	@Test
	public void commandsQueueInOrderWithQueryValuesAndUnknownTasksGiveNull() throws Exception {
		ScriptRunner runner = load(SCRIPT);
		// Rrandom(1) gave 0, which reaches both setScriptVar and n; wait keeps its negative
		// argument, and the if on an unknown task queues nothing.
		assertEquals("setScriptVar:var,0 say:欢迎来到清风村，年轻人。 wait:-5", queued(runner, "onTalk", null));
		assertEquals(new Integer(0), runner.getVariable("n"));
	}

	@Test
	public void aScriptPast64KiBWithACharacterBeyondTheBasicPlaneReadsWhole() throws Exception {
		StringBuffer comment = new StringBuffer("// ");
		// Over 70000 characters puts the byte count past 65535, beyond a two-byte length, and the
		// herb after it is a surrogate pair.
		while (comment.length() < 70000)
			comment.append("padding ");
		assertEquals("\uD83C\uDF3F", load(comment + "\nherb = \"\uD83C\uDF3F\"\n").getVariable("herb"));
	}

	@Test
	public void theTextReaderEndsWithMinusOneAndReadsShortOrOddUnicode() throws Exception {
		EncodedTextReader utf8 = new EncodedTextReader(new ByteArrayInputStream("ab".getBytes("UTF-8")), "UTF8");
		char[] c = new char[4];
		assertEquals(2, utf8.read(c, 0, 4));
		assertEquals(-1, utf8.read(c, 0, 4));
		// One byte cannot make a UTF-16 character, so no partial line comes back.
		assertNull(new EncodedTextReader(new ByteArrayInputStream(new byte[1]), "unicode").readLine());
		byte[] odd = { (byte) 0xFE, (byte) 0xFF, 0, 'a', 0 };
		assertEquals("a", new EncodedTextReader(new ByteArrayInputStream(odd), "unicode").readLine());
	}

	@Test
	public void undefinedHandlersAndBrokenBlocksDoNothing() throws Exception {
		// An undefined handler, an else outside any if and a function with no end all queue
		// nothing.
		assertEquals("", queued(load(SCRIPT), "onBattleOver", null));
		assertEquals("", queued(load("function onTalk\n  say(\"x\")\nelse\nend\n"), "onTalk", null));
		assertEquals("", queued(load("function onTalk\n  say(\"x\")\n"), "onTalk", null));
		assertNull(load("").getVariable("var"));
	}
}
