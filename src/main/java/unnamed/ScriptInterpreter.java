/*
 * Runs the event scripts line by line, straight from a TextBuffer, without building a syntax tree.
 * prepare must run after source is set and before run or invoke, because it records each
 * function's header line and fills match, which exec uses to jump over untaken branches and
 * function bodies. Parsing keeps its place in the shared text, pos and line fields, so keyword,
 * word, take and expression all move one cursor. invoke saves and restores that cursor around a
 * nested call.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Line interpreter for the event scripts (/main.spt and the script blocks of the .scns maps).
 * One statement per line, keywords in lower case:
 *   // comment                   a whole line
 *   name = EXPR                  assignment
 *   function onOptions(choice)   function with parameters; its body runs to the matching end
 *   if EXPR [OP EXPR]            OP is == != < > <= >= ; a bare EXPR is true when not null and not 0
 *   else
 *   end                          closes a function or an if
 *   return [EXPR]
 *   name(EXPR, ...)              call: a script function first, else owner.callExternal
 *   EXPR := -?digits | "text" | name | name(EXPR, ...)
 * Strings have no escapes and end at the next '"'. Blocks nest; there are no operators besides
 * the one comparison of an if. All variables share one table; an unset one reads as null, and
 * null is unequal to every number. Errors are thrown as Exception("line n: ...").
 */
public final class ScriptInterpreter
{
	/**
	 * Compared with equals, so only the Integer 0 counts as false, and the string "0" is true.
	 */
	private static final Integer ZERO = new Integer(0);

	private ScriptEngine owner;
	TextBuffer source;
	/**
	 * One table serves all scripts and calls. A function's parameters are written here too and
	 * stay set after it returns.
	 */
	private Hashtable variables = new Hashtable();
	private Hashtable functions = new Hashtable(); // name -> Integer, the line of its header
	/**
	 * Example: "if x" at 0, "else" at 2 and "end" at 4 give match[0] = 2 and match[2] = 4.
	 */
	private int[] match; // if -> its else or end, else -> its end, function -> its end

	// The line being parsed. invoke saves and restores them, because a call inside an expression
	// runs other lines.
	private String text;
	private int pos;
	private int line;

	ScriptInterpreter(ScriptEngine owner)
	{
		this.owner = owner;
	}

	/**
	 * Indexes the functions and pairs every if, else and function with its end.
	 */
	public void prepare()
		throws Exception
	{
		int n = source.lineCount();
		match = new int[n];
		functions = new Hashtable();
		// A stack of open block lines. An else replaces its if on top, so the following end is
		// paired with the else.
		int[] open = new int[n];
		int depth = 0;
		// The loop uses the line field, so error() reports the line being scanned.
		for (line = 0; line < n; line++) {
			String word = keyword(line);
			if (word.equals("function")) {
				String name = word();
				if (name.length() == 0) throw error("function name expected");
				parameters();
				functions.put(name, new Integer(line));
				open[depth++] = line;
			} else if (word.equals("if")) {
				open[depth++] = line;
			} else if (word.equals("else")) {
				// Reloading the top line with keyword also moves text and pos, which does no harm
				// because nothing more of this line is read.
				if (depth == 0 || !keyword(open[depth - 1]).equals("if")) throw error("else without if");
				match[open[depth - 1]] = line;
				open[depth - 1] = line;
			} else if (word.equals("end")) {
				if (depth == 0) throw error("end without if or function");
				match[open[--depth]] = line;
			}
		}
		if (depth > 0) {
			// Points the error at the innermost unclosed block's opening line.
			line = open[depth - 1];
			throw error("no matching end");
		}
	}

	public Object run(int from, int to)
		throws Exception
	{
		return exec(from, to);
	}

	/**
	 * Runs a script function; an unknown name does nothing and gives null. Missing values leave
	 * their parameters unset.
	 */
	public Object invoke(String name, Vector values)
		throws Exception
	{
		Integer header = (Integer) functions.get(name);
		if (header == null) return null;
		String savedText = text;
		int savedPos = pos, savedLine = line;
		try {
			int at = header.intValue();
			// Re-parses the header to get the parameter names: keyword skips "function" and word
			// skips the name.
			keyword(at);
			word();
			Vector names = parameters();
			// Example: f(a, b) called with one value sets a and removes any earlier b from the
			// shared table.
			for (int i = 0; i < names.size(); i++)
				setVariable((String) names.elementAt(i),
					values != null && i < values.size() ? values.elementAt(i) : null);
			// The body runs from the line after the header to the line before its end, so a body
			// without return yields null.
			return exec(at + 1, match[at] - 1);
		} finally {
			text = savedText;
			pos = savedPos;
			line = savedLine;
		}
	}

	public void setVariable(String name, Object value)
	{
		// Storing null removes the key, because Hashtable takes no null values, and reading the
		// name then gives null again.
		if (value == null) variables.remove(name);
		else variables.put(name, value);
	}

	public Object getVariable(String name)
	{
		return variables.get(name);
	}

	/**
	 * Runs lines from..to, skipping function bodies, and stops at a return with its value.
	 */
	private Object exec(int from, int to)
		throws Exception
	{
		try {
			// line advances inside the loop. A nested invoke restores it, so this loop resumes
			// where it was.
			for (line = from; line <= to; ) {
				String word = keyword(line);
				if (word.equals("function") || word.equals("else")) {
					// A function body is not run in place; an else is reached only after the if
					// branch ran.
					line = match[line] + 1;
				} else if (word.equals("if")) {
					// Example: with if at 0, else at 2 and end at 4, a false condition resumes at
					// 3. A true one runs 1, then the else at 2 jumps to 5.
					line = condition() ? line + 1 : match[line] + 1;
				} else if (word.equals("return")) {
					Object value = null;
					skipSpaces();
					if (pos < text.length()) value = expression();
					endOfLine();
					return value;
				} else {
					// Blank lines, comments and end lines are passed over. Every other line is a
					// statement.
					if (text.length() > 0 && !text.startsWith("//") && !word.equals("end")) statement(word);
					line++;
				}
			}
		} catch (RuntimeException e) {
			// Runtime failures raised while a line runs are rethrown as the line-numbered
			// Exception. Checked exceptions pass through unchanged.
			throw error(e.toString());
		}
		return null;
	}

	private void statement(String word)
		throws Exception
	{
		// keyword already consumed the first word, so an assignment is that word followed by '='.
		if (word.length() > 0 && take('=')) {
			Object value = expression();
			endOfLine();
			setVariable(word, value);
		} else {
			// Not an assignment: rewinds and parses the whole line as one expression, such as a
			// call, and discards its value.
			pos = 0;
			expression();
			endOfLine();
		}
	}

	private boolean condition()
		throws Exception
	{
		Object left = expression();
		skipSpaces();
		if (pos >= text.length()) return left != null && !ZERO.equals(left);
		// Collects a run of comparison characters, so "a =< b" gives "=<", which is rejected.
		int start = pos;
		while (pos < text.length() && "=!<>".indexOf(text.charAt(pos)) >= 0) pos++;
		String op = text.substring(start, pos);
		// Padding with spaces lets only whole operators match, so a single "=" is not found inside
		// " == ".
		if (op.length() == 0 || " == != < > <= >= ".indexOf(" " + op + " ") < 0) throw error("bad operator '" + op + "'");
		Object right = expression();
		endOfLine();

		int c; // -1, 0 or 1; 2 for unequal values that have no order
		if (left instanceof Integer && right instanceof Integer) {
			int a = ((Integer) left).intValue(), b = ((Integer) right).intValue();
			c = a < b ? -1 : a > b ? 1 : 0;
		} else {
			// Non-integers are only equal or unequal. null with null or "a" with "a" gives 0,
			// while "a" with "b" or null with 0 gives 2, so every ordered comparison of them is
			// false.
			c = (left == null ? right == null : left.equals(right)) ? 0 : 2;
		}
		if (op.equals("==")) return c == 0;
		if (op.equals("!=")) return c != 0;
		if (c == 2) return false;
		if (op.equals("<")) return c < 0;
		if (op.equals(">")) return c > 0;
		if (op.equals("<=")) return c <= 0;
		return c >= 0;
	}

	private Object expression()
		throws Exception
	{
		skipSpaces();
		if (pos >= text.length()) throw error("value expected");
		char c = text.charAt(pos);
		if (c == '"') {
			int close = text.indexOf('"', pos + 1);
			if (close < 0) throw error("missing closing quote");
			String s = text.substring(pos + 1, close);
			pos = close + 1;
			return s;
		}
		if (c == '-' || (c >= '0' && c <= '9')) {
			// A lone '-', or more digits than an int holds, makes parseInt fail, which is reported
			// as "bad number".
			int start = pos++;
			while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') pos++;
			try {
				return new Integer(Integer.parseInt(text.substring(start, pos)));
			} catch (NumberFormatException e) {
				throw error("bad number");
			}
		}
		String name = word();
		if (name.length() == 0) throw error("unexpected '" + c + "'");
		if (!take('(')) return getVariable(name);
		Vector args = new Vector(); // a fresh Vector per call: commands keep their arguments
		if (!take(')')) {
			do args.addElement(expression()); while (take(','));
			if (!take(')')) throw error("',' or ')' expected");
		}
		// A script function of the same name hides an external command.
		if (functions.containsKey(name)) return invoke(name, args);
		return owner.callExternal(name, args);
	}

	/**
	 * Reads "(a, b)" after a function name; the parentheses may be left out when there are none.
	 */
	private Vector parameters()
		throws Exception
	{
		Vector names = new Vector();
		// "function f" and "function f()" both give no parameters, and endOfLine then rejects
		// anything left on the line.
		if (take('(') && !take(')')) {
			do {
				String name = word();
				if (name.length() == 0) throw error("parameter name expected");
				names.addElement(name);
			} while (take(','));
			if (!take(')')) throw error("',' or ')' expected");
		}
		endOfLine();
		return names;
	}

	/**
	 * Loads line i for parsing and reads its first word ("" for a blank line or a comment).
	 */
	private String keyword(int i)
	{
		// Trimming lets lines be indented. A line starting "//" yields "" because '/' is not a
		// word character.
		text = source.lineAt(i).trim();
		pos = 0;
		return word();
	}

	private String word()
	{
		skipSpaces();
		int start = pos;
		while (pos < text.length()) {
			char c = text.charAt(pos);
			// Only ASCII letters, digits and '_' form a word, so names with any other character
			// cannot be read.
			if (!(c == '_' || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))) break;
			pos++;
		}
		return text.substring(start, pos);
	}

	private boolean take(char c)
	{
		skipSpaces();
		if (pos < text.length() && text.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	/**
	 * Every character at or below ' ', control characters included, counts as a space.
	 */
	private void skipSpaces()
	{
		while (pos < text.length() && text.charAt(pos) <= ' ') pos++;
	}

	private void endOfLine()
		throws Exception
	{
		skipSpaces();
		if (pos < text.length()) throw error("unexpected '" + text.substring(pos) + "'");
	}

	private Exception error(String message)
	{
		// Adds 1 because line is a 0-based index.
		return new Exception("line " + (line + 1) + ": " + message);
	}
}
