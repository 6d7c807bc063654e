/*
 * Wraps a ScriptInterpreter whose source is this engine's TextBuffer: push replaces the text,
 * execute prepares the interpreter and runs every line, and variable access and invoke are
 * forwarded.
 */
package unnamed;

import java.util.Vector;

public class ScriptEngine
{
	private ScriptInterpreter executor;

	private TextBuffer stack;

	public ScriptEngine()
	{
		executor = new ScriptInterpreter(this);
		stack = new TextBuffer();
		this.executor.source = this.stack;
	}

	public final void push(String s)
	{
		stack.setText(s);
	}

	public final Object execute()
		throws Exception
	{
		executor.prepare();
		return this.executor.run(0,stack.lineCount()-1);
	}

	public static Object callExternalValue(String s)
		throws Exception
	{
		throw new Exception("Unrecognized External: " + s);
	}

	public static void callExternalVoid(String s)
		throws Exception
	{
		throw new Exception("Unrecognized External: " + s);
	}

	/**
	 * Not final, so a subclass can override it to serve externals; all three versions here throw.
	 */
	public Object callExternal(String external,Vector params)
		throws Exception
	{
		throw new Exception("Unrecognized External: " + external);
	}

	public final void setVariable(String name,Object value)
		throws Exception
	{
		executor.setVariable(name,value);
	}

	public final Object getVariable(String name)
		throws Exception
	{
		return executor.getVariable(name);
	}

	public final Object invoke(String name,Vector values)
		throws Exception
	{
		return executor.invoke(name,values);
	}
}
