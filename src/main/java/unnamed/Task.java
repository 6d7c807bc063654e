/*
 * Loads every quest from one stream into two static tables, one keyed by name and one by id, so
 * scripts and save games reach the same Task object. Progress lives on that object: setState,
 * setTarget and apply change it in place, and reset clears every task reachable by id.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Quest definitions from /mtsk, looked up by name (scripts) or by id (save games). Each task is a
 * single shared object that also carries its progress.
 * Layout: count byte, then per task an id byte, name, title, description, kind byte and value short.
 */
public final class Task
{
  private static Hashtable byName = new Hashtable();
  private static Hashtable byId = new Hashtable();

  public byte type;          // the task id
  public String name;        // the key used by scripts
  public String title;
  public String description;
  public int kind;           // 1 Consumable id, 2 Gear id, 3 monster id
  public int value;          // the id of that target
  public int state;          // 0 not taken, 1 taken, 3 done, 4 counting kills
  public Target target;      // kill count, null until the first kill

  public static void loadAll(DataInputStream dis)
    throws Exception
  {
    // The count is a signed byte, so a value above 127 reads as negative and no task loads.
    int count = dis.readByte();
    for (int i = 0; i < count; i++) {
      Task task = new Task(dis);
      // A later task with the same name or id replaces the earlier entry in that table.
      byName.put(task.name, task);
      // The byte id is widened into an Integer key, which matches the Integer that create builds
      // from its byte.
      byId.put(new Integer(task.type), task);
    }
  }

  public static Task findByName(String name)
  {
    return (Task)MainMIDlet.getValueFromHashtable(byName, name);
  }

  /**
   * Looks up the shared task for an id and makes no new Task.
   */
  public static Task create(byte id)
  {
    return (Task)MainMIDlet.getValueFromHashtable(byId, new Integer(id));
  }

  public static void reset()
  {
    for (Enumeration e = byId.elements(); e.hasMoreElements(); ) {
      Task task = (Task)e.nextElement();
      task.state = 0;
      task.target = null;
    }
  }

  /**
   * A failed read is only logged, like the other tables.
   */
  private Task(DataInputStream dis)
  {
    try {
      type = dis.readByte();
      name = dis.readUTF();
      title = dis.readUTF();
      description = dis.readUTF();
      kind = dis.readByte();
      value = dis.readShort();
    }
    catch (Exception ex) {
      MainMIDlet.debugCatch(ex);
    }
  }

  public void setState(int s)
  {
    state = s;
  }

  public void setTarget(Fighter owner, int amount)
  {
    target = new Target(owner, amount);
  }

  public void apply(Monster monster, int n)
  {
    // On the first call the target is created with the monster as owner and a count of 0, then
    // incremented, so calling apply(m, 1) twice leaves amount 2. Every call sets state to 4,
    // whatever it was before.
    if (target == null) target = new Target(monster, 0);
    target.amount += n;
    state = 4;
  }

  public static final class Target
  {
    public Fighter owner;
    public int amount;

    public Target(Fighter owner, int amount)
    {
      this.owner = owner;
      this.amount = amount;
    }

    public Fighter getOwner()
    {
      return owner;
    }
  }
}
