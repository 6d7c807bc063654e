/*
 * Holds an effect's name and four integer settings; copy returns a new Effect carrying the same
 * values.
 */
package unnamed;

public final class Effect {
  public String name;
  public int type;
  public int flag;
  public int value;
  public int extra;

  public Effect(String name,
                int type,
                int flag,
                int value,
                int extra) {
    this.name = name;        //effect name
    this.type = type;
    this.value = value;
    this.flag = flag;
    this.extra = extra;
  }

  /**
   * The name String is shared with the copy; the int fields are copied by value.
   */
  public final Effect copy() {
    return new Effect(name, type, flag, value, extra);
  }

}
