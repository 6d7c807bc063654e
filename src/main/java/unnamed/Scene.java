/*
 * Base class for the game's screens; subclasses supply update, paint and onKey. It holds the
 * screen's actors by name and the focused actor, whose script receives forwarded keys. A static
 * table of script variables is shared by every scene under scope&name keys, and loadVars and
 * saveVars store its values as bytes. On top of this it provides overlays drawn at a fixed 240 by
 * 320 size: a bar fade, a queue of centered messages, a speech box, a tip, a queue of popups, the
 * hero HUD and a flashing hit effect. The message, speech and popup overlays have key handlers
 * that return true when they consume the key.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Scene {

    public abstract void update();

    public abstract void paint(Graphics g);

    public abstract void onKey(int m);

    /**
     * Read once when the Scene class is initialized, so a later change to MainMIDlet.gcanvas is
     * not seen here.
     */
    public static GameScreen canvas = MainMIDlet.gcanvas;

    public String scope; // scope for scene vars

    // scene metadata
    public String label;
    /**
     * findNode searches this table; the base methods here never fill it.
     */
    public Hashtable nodesByName = new Hashtable();
    public BattleActor[] nodes;
    public BattleActor focusNode;
    public TileMap layout;
    public RoleSprite hero;
    /**
     * Shared by all scenes. Keys come from scopedKey, and saveVars requires every value to be an
     * Integer.
     */
    public static Hashtable globals = new Hashtable(); // global vars

    /**
     * fadeStep runs from 0 to 6 and sets the bar height in drawFade.
     */
    private int fadeStep;
    private boolean fadingIn;
    private Vector messages = new Vector();
    private BattleActor speaker;
    private TextArea speechBox;
    public boolean tipShown = false;
    public TextArea tipBox;
    public int tipWidth = 100;
    public Vector popups = new Vector();
    /**
     * Arrays are indexed per bar: 0 shows attr 2, 1 shows attr 3, 2 shows experience. barPositions
     * holds the x and top y of the first bar; barHeights holds the 1 px dark and 2 px light stripe
     * heights.
     */
    private static final int[] barColorsLight = { 0xff5233, 0x4eb1ff, 0xfffc00 },
            barColorsDark = { 0x7d0e00, 0x0359f6, 0x4d3d00 },
            barPositions = { 50, 3 }, barHeights = { 1, 2, 2 };
    /**
     * Refilled on each drawHud call, up to 80, 70 and 60 px.
     */
    private int[] barLengths = new int[3];

    /**
     * Drops the layout and actor references held by this scene. globals and the overlays are left
     * untouched.
     */
    public final void release() {
        layout = null;
        nodesByName = null;
        nodes = null;
        focusNode = null;
    }

    public void setState(int newState) {
    }

    public final BattleActor findNode(String nodeId) {
        return (BattleActor) MainMIDlet.getValueFromHashtable(nodesByName, nodeId);
    }

    public void onShow() {
    }

    public void addNode(BattleActor node) {
    }

    public void setHero(RoleSprite role) {
    }

    public void setMonsters(String[] names) {
    }

    /**
     * Exposes the global named after the script's entity to the script as "var". Nothing is
     * bound when the variable is absent, and a failing setVariable is only logged.
     */
    public final void bindVariable(ScriptRunner runner) {
        Object v;
        if ((v = getVar(runner.entity.name)) != null) {
            try {
                runner.setVariable("var", v);
            } catch (Exception e) {
                MainMIDlet.debugCatch(e);
            }
        }
    }

    /**
     * getVar and setVar both key by the current scope, so the same name in another scope is a
     * separate entry.
     */
    public final Object getVar(String name) {
        return MainMIDlet.getValueFromHashtable(globals, scopedKey(scope, name));
    }

    public final void setVar(String name, Object val) {
        globals.put(scopedKey(scope, name), val);
    }

    // scoped key: scope&variable
    private static String scopedKey(String scope, String name) {
        // Example: scope town and name door give town&door; a null scope gives null&door.
        return scope + "&" + name;
    }

    /**
     * Adds saved entries to globals without clearing it first. Each value is one signed byte, read
     * back as an Integer.
     */
    public static void loadVars(DataInputStream dis) throws IOException {
        int size = dis.readInt();
        while (--size >= 0) {
            String k = dis.readUTF();
            byte v = dis.readByte();
            globals.put(k, new Integer(v));
        }
    }

    /**
     * Writes the entry count, then each key and the low byte of its value, so values must fit in
     * -128..127: 200 would reload as -56. A non-String key or non-Integer value throws
     * ClassCastException.
     */
    public static void saveVars(DataOutputStream dos) throws IOException {
        dos.writeInt(globals.size());
        Enumeration keys = globals.keys();
        while (keys.hasMoreElements()) {
            Object k = keys.nextElement();
            dos.writeUTF((String) k);
            byte v = ((Integer) MainMIDlet.getValueFromHashtable(globals, k)).byteValue();
            dos.writeByte(v);
        }
    }

    /**
     * Fading in grows the bars from step 0 toward 6. Fading out starts full at 6 and shrinks to 0.
     */
    public final void setFadeIn(boolean flag) {
        fadingIn = flag;
        fadeStep = flag ? 0 : 6;
    }

    /**
     * Each call draws one frame and advances one step, so a fade takes six draws. Bars at top and
     * bottom are fadeStep * 50 / 6 px tall, for example 25 px at step 3, each with a 2 px line set
     * 1 px inside.
     */
    public final void drawFade(Graphics g) {
        // A finished fade-out draws nothing, while a finished fade-in keeps drawing the full 50 px
        // bars.
        if (!fadingIn && fadeStep == 0) {
            return;
        }
        g.setColor(0);
        int a = fadeStep * 50 / 6, b = fadeStep * 50 / 6;
        g.fillRect(0, 0, 240, a);
        g.fillRect(0, 320 - b, 240, b);
        g.fillRect(0, a + 1, 240, 2);
        g.fillRect(0, 320 - 2 - (b + 1), 240, 2);
        if (fadingIn) {
            fadeStep = ++fadeStep > 6 ? 6 : fadeStep;
        } else {
            fadeStep = --fadeStep < 0 ? 0 : fadeStep;
        }
    }

    public final boolean isFadeDone() {
        if ((fadingIn && fadeStep == 6) || (!fadingIn && fadeStep == 0)) {
            return true;
        }
        return false;
    }

    /**
     * Messages are queued and only the head is drawn. The text must contain a newline, because
     * maxLineWidth only measures up to each newline.
     */
    public final void showMessage(String s) {
        TextArea message = new TextArea(s, MainMIDlet.FONT_SMALL, maxLineWidth(s), 0);
        message.setAnchor(Graphics.VCENTER | Graphics.HCENTER);
        message.setAlignMode(1);
        message.setPosition(120, 160);
        message.color = 0xfcd605;
        messages.addElement(message);
    }

    public final void drawMessage(Graphics g) {
        if (messages.size() == 0) {
            return;
        }
        TextArea message = (TextArea) messages.elementAt(0);
        // The panel pads the centered text by 8 px on each side and 5 px at top and bottom.
        GameScreen.drawPanel(g, (240 - message.width) / 2 - 8, (320 - message.contentHeight) / 2 - 5, message.width + 16,
                message.contentHeight + 10);
        message.paint(g);
    }

    /**
     * While any message is queued, the key is consumed and passed to the focused script, which is
     * expected to call dismissMessage. The message itself is not removed here.
     */
    public final boolean handleKey(int m) {
        if (messages.size() == 0) {
            return false;
        }
        if (focusNode != null && focusNode.script != null) {
            focusNode.script.advance(m);
        }
        return true;
    }

    public final void dismissMessage() {
        if (messages.size() == 0) {
            return;
        }
        messages.removeElementAt(0);
    }

    /**
     * The speech methods are synchronized because drawing and key handling both read speaker and
     * speechBox. The box shows key:msg, is 200 px wide and three small-font lines tall, and is
     * anchored bottom-center 3 px above the screen edge.
     */
    public final synchronized void showSpeech(BattleActor speaker, String msg) {
        this.speaker = speaker;
        speechBox = new TextArea(new StringBuffer().append(speaker.key).append(":").append(msg).toString(),
                MainMIDlet.FONT_SMALL, 200, 3 * MainMIDlet.FONT_SMALL_HEIGHT);
        speechBox.setAnchor(Graphics.BOTTOM | Graphics.HCENTER);
        speechBox.setPosition(120, 317);
        speechBox.color = 0xfede04;
    }

    public final synchronized void hideSpeech() {
        speaker = null;
        speechBox = null;
    }

    public final synchronized void drawSpeech(Graphics g) {
        if (speaker == null || speechBox == null) {
            return;
        }
        GameScreen.drawPanel(g, 0, 320 - 3 * MainMIDlet.FONT_SMALL_HEIGHT - 6, 240, 3 * MainMIDlet.FONT_SMALL_HEIGHT
                + 6);
        speechBox.paint(g);
        // The more-text marker bobs down 0, 2, 4 and 6 px over framenum%4.
        if (!speechBox.isAtEnd()) {
            g.drawImage(ResourceLoader.systemImages[4],
                    240 - ResourceLoader.systemImages[4].getWidth(),
                    302 + 2 * (MainMIDlet.framenum % 4), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Consumes every key while speech is shown. Until the box reaches its end, key code 8192
     * scrolls by one box height of three lines and other keys do nothing. Once at the end, keys go
     * to the focused script.
     */
    public final synchronized boolean handleSpeechKey(int m) {
        if (speaker == null || speechBox == null) {
            return false;
        }
        if (speechBox.isAtEnd()) {
            if (focusNode != null && focusNode.script != null) {
                focusNode.script.advance(m);
            }
        } else {
            switch (m) {
                case 8192:
                    if (!speechBox.isAtEnd()) {
                        speechBox.scrollBy(3 * MainMIDlet.FONT_SMALL_HEIGHT);
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Builds the tip but does not show it; the caller must set tipShown. drawTip sizes the panel
     * from tipWidth, not from the text's measured width.
     */
    public final void showTip(String s) {
        tipBox = new TextArea(s, MainMIDlet.FONT_SMALL, tipWidth, 0);
        tipBox.color = 0xfcd605;
        tipBox.setPosition(120, 160);
        tipBox.setAnchor(Graphics.VCENTER | Graphics.HCENTER);
        tipBox.setAlignMode(1);
    }

    public final void drawTip(Graphics g) {
        if (tipShown) {
            GameScreen.drawPanel(g, (240 - tipWidth) / 2 - 8, (320 - tipBox.contentHeight) / 2 - 5, tipWidth + 16,
                    tipBox.contentHeight + 10);
            tipBox.paint(g);
        }
    }

    /**
     * Only clears the flag. tipBox is kept and is redrawn if tipShown is set again.
     */
    public final void hideTip() {
        if (tipShown) {
            tipShown = false;
        }
    }

    /**
     * Appends a newline after each element, so maxLineWidth measures every element: elements a and
     * bc give "a\nbc\n". v must not be empty, since "" has no newline for maxLineWidth to find.
     */
    public final void showPopup(Vector v) {
        String s = "";
        for (int i = 0; i < v.size(); i++) {
            s = new StringBuffer().append(s).append(v.elementAt(i)).append("\n").toString();
        }
        TextArea popup = new TextArea(s, MainMIDlet.FONT_SMALL, maxLineWidth(s), 0);
        popup.setPosition(120, 160);
        popup.setAnchor(Graphics.VCENTER | Graphics.HCENTER);
        popup.setAlignMode(1);
        popup.color = 0xfcd605;
        popups.addElement(popup);
    }

    public final void drawPopup(Graphics g) {
        if (popups.size() == 0) {
            return;
        }
        TextArea popup = (TextArea) popups.elementAt(0);
        GameScreen.drawPanel(g, (240 - popup.width) / 2 - 8, (320 - popup.contentHeight) / 2 - 5, popup.width + 16,
                popup.contentHeight + 10);
        popup.paint(g);
    }

    /**
     * Any queued popup swallows every key. Only key code 8192 removes the shown popup and reveals
     * the next.
     */
    public final boolean handlePopupKey(int k) {
        if (popups.size() == 0) {
            return false;
        }
        switch (k) {
            case 8192:
                popups.removeElementAt(0);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Returns the widest line in the small font, measuring only the text before each newline:
     * "ab\ncdef\n" measures ab and cdef. Without a newline, substring(0, -1) throws
     * StringIndexOutOfBoundsException, and text after the last newline is never measured.
     */
    private static int maxLineWidth(String s) {
        int wdth = 0;
        do {
            String line = s.substring(0, s.indexOf("\n"));
            s = s.substring(s.indexOf("\n") + 1, s.length());
            if (wdth < MainMIDlet.FONT_SMALL.stringWidth(line)) {
                wdth = MainMIDlet.FONT_SMALL.stringWidth(line);
            }
        } while (s.indexOf("\n") >= 0);
        return wdth;
    }

    /**
     * Draws the job icon, three bar frames, and bars for attr 2 over attr 4, attr 3 over attr 5
     * and experience within the current level. It then draws the first two values as image digits.
     */
    public final void drawHud(Graphics g) {
        switch (hero.getPlayer().job) {
            case 1:
                g.drawImage(ResourceLoader.systemImages[13], 2, 3, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.drawImage(ResourceLoader.systemImages[14], 2, 3, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }
        int lvl = hero.getPlayer().getAttr(0);
        for (int i = 0; i < 3; i++) {
            g.drawImage(ResourceLoader.systemImages[15], barPositions[0], barPositions[1] + 13 * i, Graphics.TOP | Graphics.LEFT);
            // The right-hand frame sits 80, 70 and 60 px past the left frame's width, matching the
            // maximum bar lengths.
            g.drawImage(ResourceLoader.systemImages[15], barPositions[0] - 10 * i + 80
                    + ResourceLoader.systemImages[15].getWidth(), barPositions[1] + 13 * i, Graphics.TOP | Graphics.LEFT);
        }
        if (hero.getPlayer().getAttr(2) > 0) {
            // Example: attr 2 of 150 over attr 4 of 300 gives 40 of 80 px. Zero or less draws no
            // bar.
            barLengths[0] = hero.getPlayer().getAttr(2) * 80 / hero.getPlayer().getAttr(4);
        } else {
            barLengths[0] = 0;
        }
        barLengths[1] = hero.getPlayer().getAttr(3) * 70 / hero.getPlayer().getAttr(5);
        // Level lvl starts at 123 * (lvl - 1)^2 experience and ends at 123 * lvl^2. At level 2
        // that is 123 to 492, so attr 1 of 300 gives 177 * 60 / 369 = 28 px.
        barLengths[2] = (hero.getPlayer().getAttr(1) - 123 * (lvl - 1) * (lvl - 1)) * 60
                / (123 * lvl * lvl - 123 * (lvl - 1) * (lvl - 1));
        // Each bar is drawn as three stripes: a 1 px dark line, a 2 px light band and a 2 px dark
        // band.
        for (int i = barLengths.length; --i >= 0;) {
            g.setColor(barColorsDark[i]);
            g.fillRect(barPositions[0] + ResourceLoader.systemImages[15].getWidth(), barPositions[1] + 13 * i,
                    barLengths[i], barHeights[0]);
            g.setColor(barColorsLight[i]);
            g.fillRect(barPositions[0] + ResourceLoader.systemImages[15].getWidth(), barPositions[1] + 13 * i
                    + barHeights[0], barLengths[i], barHeights[1]);
            g.setColor(barColorsDark[i]);
            g.fillRect(barPositions[0] + ResourceLoader.systemImages[15].getWidth(), barPositions[1] + 13 * i
                    + barHeights[0] + barHeights[1], barLengths[i], barHeights[1]);
        }
        drawNumber(g, new StringBuffer().append(hero.getPlayer().getAttr(2)).append("/")
                .append(hero.getPlayer().getAttr(4)).toString(),
                barPositions[0] + ResourceLoader.systemImages[15].getWidth() + 5, 0);
        drawNumber(g, new StringBuffer().append(hero.getPlayer().getAttr(3)).append("/")
                .append(hero.getPlayer().getAttr(5)).toString(),
                barPositions[0] + ResourceLoader.systemImages[15].getWidth() + 5, 13);
    }

    /**
     * Draws s using digit images: character j of "/0123456789" uses systemImages[24 + j], so / is
     * image 24 and 7 is image 32, spaced 5 px apart. Other characters draw nothing but still take
     * up their 5 px.
     */
    private static void drawNumber(Graphics g, String s, int x, int y) {
        String numerals = "/0123456789";
        char[] n = numerals.toCharArray();
        char[] s_ = s.toCharArray();
        for (int i = 0; i < s_.length; i++) {
            for (int j = 0; j < n.length; j++) {
                if (s_[i] == n[j]) {
                    g.drawImage(ResourceLoader.systemImages[24 + j], x + 5 * i, y, Graphics.TOP | Graphics.LEFT);
                    break;
                }
            }
        }
    }

    public BattleActor target;
    public int effectTimer = 0;
    public Image effectImage;
    public int[] effectPos;
    /**
     * The n passed to setEffect picks one of these image indices: 0 gives 19, 1 gives 3, 2 gives
     * 23.
     */
    public static final int[] effectImageIds = { 19, 3, 23 };

    /**
     * time counts down by 50 per drawEffect call, so 500 lasts ten frames.
     */
    public final void setEffect(int n, int time, BattleActor node) {
        effectImage = ResourceLoader.systemImages[effectImageIds[n]];
        target = node;
        effectTimer = time;
    }

    /**
     * Clears the effect once the timer runs out. While time remains, target must be set.
     */
    public final void drawEffect(Graphics g) {
        if (effectTimer <= 0) {
            effectTimer = 0;
            effectImage = null;
            target = null;
            effectPos = null;
            return;
        }
        effectTimer -= 50;
        effectPos = target.getScreenPosition();
        // The clip is half the image wide, starting a quarter width left of the target's x and
        // reaching up from its head height. Every four frames the image shifts by half its width,
        // so the two halves of the strip alternate as animation frames.
        g.clipRect(effectPos[0] - (effectImage.getWidth() >> 2), effectPos[1] - target.stage.getHeightOffset()
                - effectImage.getHeight(), effectImage.getWidth() >> 1, effectImage.getHeight());
        if (((MainMIDlet.framenum >> 2) & 1) == 1) {
            g.drawImage(effectImage, effectPos[0] - (effectImage.getWidth() >> 2), effectPos[1]
                    - target.stage.getHeightOffset() - effectImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(effectImage, effectPos[0] - (effectImage.getWidth() >> 2) - (effectImage.getWidth() >> 1),
                    effectPos[1] - target.stage.getHeightOffset() - effectImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        // Restores the full 240 by 320 clip for the overlays drawn after this one.
        g.setClip(0, 0, 240, 320);
    }

    public final boolean isEffectDone() {
        if (effectTimer <= 0) {
            return true;
        }
        return false;
    }

}
