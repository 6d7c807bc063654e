/*
 * Runs one map scene: the constructor parses a display name, chapter, tile map and named script
 * blocks from a stream into a table of BattleActor entries, then builds the chapter's
 * random-encounter roster. The host then calls update, paint and onKey each frame, and each of
 * them dispatches on state. setState runs the old state's exit step before the new state's entry
 * step, so soft keys and key mappings always match the mode. Walking drives triggers, NPC talk and
 * encounters. When the focus script ends, the scene returns to walking, or to trading if a
 * merchant was talked to. The menu and trade states dispatch again on subState and phase, and both
 * work through canvas.activeHero, which holds the list cursors and selections.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map scene driven by the state field: 0 runs the focus script, 1 is free walking with triggers
 * and random encounters, 2 is the in-game menu split by subState, and 3 is trading with a
 * merchant. setState is the only place that changes state.
 */
public final class GameScene extends Scene {

    /**
     * Starts at 0 after construction. State 0 has no exit step, so the first setState(1) in onShow
     * runs only the walking entry step.
     */
    private int state;

    // Monster id range per chapter, two entries each
    private static final int[] chapterBounds = {1, 3, 3, 7, 7, 14, 14, 20, 20, 25};

    /**
     * Menu page inside state 2: 0 is the five-column selector, 1 equipment, 2 items, 3 skills, 4
     * tasks, 5 the save/load tab list and 6 settings. Only setSubState changes it.
     */
    private int subState;

    /**
     * Item-type filter for each equipment row, indexed by canvas.activeHero.selectedIndex when the
     * item list is opened from the equipment popup. It has the same eight entries as slotOrder.
     */
    private static final int[] slotTypes = {1, 2, 6, 3, 5, 8, 4, 8};

    /**
     * Selector column, kept in 1..5 with wraparound. Its value is passed straight to setSubState,
     * so column n opens page n.
     */
    private int selectedIndex;

    /**
     * refreshItemActions always builds a two-entry menu from these, and actions are matched by
     * comparing against these same strings.
     */
    private static final String[] actionLabels = {"使用", "装备", "丢弃"};

    /**
     * Rebuilt on every frame of page 2 by refreshItemActions, so it follows the current pane and
     * equipMode.
     */
    private String[] menuItems;

    /**
     * Row in menuItems, clamped to 0..menuItems.length-1 by the move keys and reset to 0 each time
     * the item list opens.
     */
    private int menuIndex;

    /**
     * True while the action popup covers the item list; keys then go to the popup instead of the
     * list.
     */
    public boolean menuActive;

    /**
     * Type filter passed to openTab, where -1 means no filter. It is reused to reopen the same
     * filtered list when a removal leaves the cursor past the end.
     */
    public int pendingSlot;

    /**
     * Matched by string equality in handleEquipKey. For an empty slot, refreshEquipItems offers
     * only the second label.
     */
    private static final String[] equipLabels = {"卸下", "装备"};
    private String[] equipItems;
    private int equipIndex;

    /**
     * True while the unequip/equip popup is open. It stays true while the item list opened from
     * that popup is shown, so the list is filtered and returns to the equipment page afterwards.
     */
    public boolean equipMode;

    /**
     * Maps an equipment row (activeHero.selectedIndex) to the slot index used by getEquipmentAt
     * and unequip. For example, row 2 is slot 4, and slotTypes[2] gives that row's item type, 6.
     */
    private static final int[] slotOrder = new int[] {0, 1, 4, 3, 2, 5, 6, 7};

    /**
     * Row in tabItems. Row 1 is skipped while canvas.canContinue is false.
     */
    private int tabIndex;
    private String[] tabItems;
    /**
     * Trade phase: 0 shows the buy/sell choice and 1 the item panel of the chosen side.
     */
    private int phase;

    private static final String[] tradeLabels = {"买", "卖"};
    /**
     * 0 buys from the merchant's stock and 1 sells from the hero's pool. It selects which panel
     * phase 1 draws and sends keys to.
     */
    private int tradeIndex;

    /**
     * Set when the hero talks to an NPC whose model is a Merchant. While it is non-null,
     * walking switches to the trade state, and leaving state 3 clears it.
     */
    private BattleActor pendingTrade;

    /**
     * Reads in order a UTF name, an int chapter, the TileMap, then a short count of script blocks,
     * so the stream must follow this layout. Roles are scanned last to first and sorted by nibble
     * 1: type 1 supplies a stage sprite, type 2 a merchant, type 3 a monster model and animation.
     * Types 1 and 3 look up the same table key, so a stage role and a monster role with the same
     * name merge into one BattleActor.
     */
    public GameScene(String fileName, DataInputStream is) throws Exception {
        try {
        String displayName = is.readUTF();
        int chapter = is.readInt();
        TileMap tm = new TileMap(is);
        Hashtable actors = new Hashtable();
        int imageCount = tm.roles.size();

        while (--imageCount >= 0) {
        Actor agent = (Actor) tm.roles.elementAt(imageCount);
        switch (agent.getNibble((byte) 1)) {
        default:
        break;

        case 1:
        BattleActor n;
        if (actors.containsKey(agent.name)) {
        n = (BattleActor) MainMIDlet.getValueFromHashtable(actors, agent.name);
        } else {
            n = new BattleActor(agent.name, agent.name);
        actors.put(n.name, n);
        }
        n.stage = agent;
        break;

        case 2:
        // Merchant roles are named id-name. For "12-Trader", index is 2, findMerchant receives 12
        // and the second constructor argument is "Trader", while the first keeps the whole string.
        int index = agent.name.indexOf("-");
        BattleActor npc3 = new BattleActor(agent.name, agent.name.substring(index + 1));
        npc3.stage = agent;
        npc3.model = ResourceLoader.findMerchant(Integer.parseInt(agent.name.substring(0, index)));
        actors.put(npc3.name, npc3);
        break;

        case 3:
        BattleActor entry2 = null;
        if (actors.containsKey(agent.name)) {
        entry2 = (BattleActor) MainMIDlet.getValueFromHashtable(actors, agent.name);
        } else {
            entry2 = new BattleActor(agent.name, agent.name);
        actors.put(entry2.name, entry2);
        }
        entry2.model = ResourceLoader.findMonster(agent.name);
        entry2.animation = agent;
        break;
        }
        }
        // A block named "scene" becomes the focus script that runs in state 0. Any other name
        // attaches to the actor with that key, or creates a script-only actor when none exists.
        int scriptCount = is.readShort();
        while (--scriptCount >= 0) {
        String name = is.readUTF();
        DataInputStream is2 = ResourceLoader.wrapBlock(is);
        // A failure while building one block's ScriptRunner ends only that block. The finally step
        // still closes its stream before the next name is read.
        try {
        if (name.equals("scene")) {
        focusNode = new BattleActor(name, name);
        focusNode.script = new ScriptRunner(focusNode, is2);
        } else {
        BattleActor npc = (BattleActor) MainMIDlet.getValueFromHashtable(actors, name);
        if (npc != null) {
        npc.script = new ScriptRunner(npc, is2);
        } else {
            MainMIDlet.debugPrintln("脚本 " + name + " 无实体");
            npc = new BattleActor(name, name);
            npc.script = new ScriptRunner(npc, is2);
        actors.put(npc.key, npc);
        }
        }
        } catch (Exception ignore) {
        } finally {
        try {
        is2.close();
        MainMIDlet.free();
        } catch (Exception closeError) { }
        }
        }
        // init stores the map and the actor table before loadLevel builds the encounter roster
        // from the chapter.
        init(fileName, displayName, chapter, actors, tm);
        loadLevel(chapter);
        } catch (Exception ignore) {
        }
    }

    private void init(String fileName, String displayName, int chapter, Hashtable actors, TileMap tm)
    {
        scope = fileName;
        label = displayName;
        nodesByName = actors;
        layout = tm;
    }

    /**
     * Only chapters 1 to chapterBounds.length/2, here 1..5, get a roster. For any other chapter
     * nodes is left alone, and spawnEncounter skips rolling while it is null.
     */
    private void loadLevel(int chapter)
    {
        if(chapter >= 1 && chapter <= (chapterBounds.length >> 1))
        {
            // Chapter 2 predecrements to 1 and reads entries 2 and 3, so findMonsters gets ids 3
            // and 7.
            Monster monsters[] = ResourceLoader.findMonsters(chapterBounds[--chapter << 1], chapterBounds[(chapter << 1) + 1]);
            buildEncounters(monsters);
        }
    }

    /**
     * Replaces the encounter roster with monsters looked up by name, keeping the order of args.
     */
    public final void setMonsters(String args[])
    {
        // Each name must resolve, because buildEncounters reads a field of every entry.
        Monster monsters[] = new Monster[args.length];
        for(int i = args.length; --i >= 0;)
            monsters[i] = ResourceLoader.findMonster(args[i]);
        buildEncounters(monsters);
    }

    /**
     * Each entry's imageId picks its image, and loadMapImages
     * must return the images in the same order.
     */
    private void buildEncounters(Monster monsters[])
    {
        // Collects the image ids first so loadMapImages can load them all in one call, indexed
        // like monsters.
        int ids[] = new int[monsters.length];
        for(int i = monsters.length; --i >= 0;)
            ids[i] = monsters[i].imageId;
        nodes = new BattleActor[monsters.length];
        Image monsterImgs[] = ResourceLoader.loadMapImages(ids);
        for(int i = monsters.length; --i >= 0;)
        {
            nodes[i] = new BattleActor(monsters[i].name, monsters[i].name);
            // Each image holds two frames side by side. A 64-pixel-wide image gives w2 = 32, so
            // part 0 starts at x 0 and part 1 at x 32, both 32 wide and full height.
            short w2 = (short)(monsterImgs[i].getWidth() >> 1);
            short h2 = (short)monsterImgs[i].getHeight();
            short parts[][] = {
                {
                    0, 0, 0, w2, h2
                }, {
                    0, w2, 0, w2, h2
                }
            };

            // Two single-part frames: frame 0 places part 0 and frame 1 places part 1, each with
            // the same 0 and -10 values.
            short frames[][][] = {
                {
                    {
                        0, 0, -10
                    }
                }, {
                    {
                        1, 0, -10
                    }
                }
            };

            // The new sprite becomes the entry's animation and the Monster its model.
            // spawnEncounter later copies these entries.
            Actor spr = new Actor(monsters[i].name, frames, parts, new Image[] {monsterImgs[i]}, 134743060);
            nodes[i].animation = spr;
            nodes[i].model = monsters[i];
        }
    }

    /**
     * Enters walking first, then runs the scene script's onMapLoad, then visits every actor that
     * has a script. Actors whose name starts with % act as flags: when the variable of that name
     * holds Integer 1, their stage sprite is removed from the map, and they get no onTime call.
     * Every other script gets onTime.
     */
    public final void onShow()
    {
        setState(1);
        if(focusNode != null && focusNode.script != null)
            focusNode.script.runScript("onMapLoad", null, true);
        ScriptRunner script;
        for(Enumeration sprites = nodesByName.elements(); sprites.hasMoreElements();)
            if((script = ((BattleActor) sprites.nextElement()).script) != null)
                if(script.entity.name.startsWith("%"))
                {
                    Object mark = getVar(script.entity.name);
                    if(mark != null && ((Integer) mark).intValue() == 1)
                        layout.removeSprite(script.entity.stage);
                } else
                {
                    script.runScript("onTime", null, true);
                }

    }

    /**
     * Registers the actor under its key, so later lookups in nodesByName see it, and adds its
     * stage sprite to the map.
     */
    public final void addNode(BattleActor mobj)
    {
        nodesByName.put(mobj.key, mobj);
        layout.addRole(mobj.stage);
    }

    /**
     * Places the hero's sprite and makes it the camera focus. updateActors restores this focus
     * when a focus script ends.
     */
    public final void setHero(RoleSprite player)
    {
        hero = player;
        layout.placeSprite(player.stage);
        layout.focusSprite = player.stage;
    }

    /**
     * Runs the exit step of the current state, then stores and enters the new one. Calling it with
     * the current state still runs both steps: setState(1) while walking reapplies the walking key
     * map, and setState(2) inside the menu returns to the selector page.
     */
    public final void setState(int newState)
    {
        switch(state)
        {
        case 1:
            leaveWalking();
            break;

        // Leaving trade drops the merchant; otherwise walk would reopen trade on the next
        // walking frame.
        case 3:
            clearPending();
            break;
        }
        state = newState;
        switch(state)
        {
        case -1:
            break;

        default:
            break;

        case 0:
            setScriptCommands();
            break;

        case 1:
            enterWalking();
            break;

        case 2:
            enterMenu();
            break;

        case 3:
            resetTrade();
            break;
        }
    }

    /**
     * State 0 moves the camera and ticks actor scripts until the focus script ends. State 2 only
     * rebuilds popup labels for the open page. State 3 has no per-frame work and changes only on
     * keys.
     */
    public final void update()
    {
        switch(state)
        {
        default:
            break;

        case -1:
            break;

        case 0:
            layout.stepCamera();
            updateActors();
            break;

        // Order matters here. walk may leave for trade before movement and triggers are
        // checked, and encounters roll after the move.
        case 1:
            layout.stepCamera();
            walk();
            movePlayer();
            spawnEncounter();
            break;

        case 2:
            updateSub();
            break;
        }
    }

    /**
     * Each of states 0 to 3 draws the map first and its overlay on top. drawTip runs last for
     * every state, so an open tip covers everything else.
     */
    public final void paint(Graphics g)
    {
        switch(state)
        {
        default:
            break;

        case 0:
            layout.render(g);
            drawEffect(g);
            renderMap(g);
            drawSpeech(g);
            drawMessage(g);
            break;

        case 1:
            layout.render(g);
            drawHud(g);
            // While walking, the map's display name is drawn centred at x 200 near the top edge.
            GameScreen.drawOutlinedText(g, label, 200, 6, Graphics.TOP | Graphics.HCENTER, 0x4c6bff, 0xffffff);
            break;

        case 2:
            layout.render(g);
            renderSub(g);
            break;

        case 3:
            layout.render(g);
            renderTrade(g);
            break;
        }
        drawTip(g);
    }

    /**
     * An open tip claims the next key: that key only hides the tip and never reaches a state
     * handler.
     */
    public final void onKey(int key)
    {
        if(tipShown)
        {
            hideTip();
            return;
        }
        switch(state)
        {
        default:
            break;

        case 0:
            handleScriptKey(key);
            break;

        case 1:
            handleWalkKey(key);
            break;

        case 2:
            handleSubKey(key);
            break;

        case 3:
            handleTradeKey(key);
            break;
        }
    }

    private void renderMap(Graphics g)
    {
        drawFade(g);
    }

    private void updateActors()
    {
        BattleActor mobj;
        // The for update clause runs after the body, so reset is called on each entity just
        // fetched. Every entity is reset once per frame, and its script ticked (focusNode is ticked below).
        for(Enumeration sprites = nodesByName.elements(); sprites.hasMoreElements(); mobj.reset())
            if((mobj = (BattleActor) sprites.nextElement()) != focusNode) mobj.runScript();

        // When the focus script is no longer active, the scene leaves state 0. It goes to trading
        // if talking set pendingTrade, otherwise back to walking with the camera on the hero.
        if(focusNode != null && focusNode.script != null)
            if(focusNode.script.active)
            {
                focusNode.script.update();
            } else
            {
                focusNode = null;
                if(pendingTrade != null)
                    setState(3);
                else
                {
                    layout.focusSprite = hero.stage;
                    setState(1);
                }
            }
    }

    /**
     * Offers the key to the popup, then handleKey, then the speech box. The first handler that
     * returns true consumes the key.
     */
    private void handleScriptKey(int key)
    {
        if(handlePopupKey(key))
            return;
        if(handleKey(key))
            return;
        if(handleSpeechKey(key))
            return;
    }

    /**
     * During a script, commands[1] is the only soft key.
     */
    private static void setScriptCommands()
    {
        canvas.clearSoftKeys();
        canvas.addCommand(canvas.commands[1]);
    }

    /**
     * A pending merchant takes priority over movement: the scene switches to trade and skips this
     * frame's move and scripts. Otherwise keyState is matched exactly against 2, 4, 32 and 64,
     * giving direction bytes 0, 2, 3 and 1, so any combined value moves nothing. After that, every
     * actor's script ticks and the actor is reset.
     */
    private void walk()
    {
        if(pendingTrade != null)
        {
            setState(3);
            return;
        }
        switch(GameBase.keyState)
        {
        case 2:
            layout.moveRole(hero.stage, (byte)0);
            break;

        case 4:
            layout.moveRole(hero.stage, (byte)2);
            break;

        case 32:
            layout.moveRole(hero.stage, (byte)3);
            break;

        case 64:
            layout.moveRole(hero.stage, (byte)1);
            break;
        }
        BattleActor mobj;
        for(Enumeration sprites = nodesByName.elements(); sprites.hasMoreElements(); mobj.reset())
            (mobj = (BattleActor) sprites.nextElement()).runScript();

    }

    /**
     * Key 8192 is the only key handled while walking, and it opens the menu.
     */
    private void handleWalkKey(int key)
    {
        switch(key)
        {
        default:
            break;

        case 8192:
            setState(2);
            break;
        }
    }

    /**
     * Walking shows commands[2] and rebuilds the key map with initKeyMap, without the extra
     * mapping that leaveWalking registers for the other states.
     */
    private static void enterWalking()
    {
        canvas.clearSoftKeys();
        canvas.addCommand(canvas.commands[2]);
        canvas.initKeyMap();
    }

    /**
     * On leaving walking, codes 0x800000 and 256 are registered against 8192, so the script, menu
     * and trade handlers receive them as 8192.
     */
    private static void leaveWalking()
    {
        canvas.initKeyMap();
        canvas.mapKey(new int[] {
            0x800000, 256
        }, 8192);
    }

    /**
     * Rolls only while the hero is moving and a roster exists. If nextInt(n) returns 0..n-1,
     * nextInt(100) < 3 is a 3-in-100 chance per frame, and nextInt(2) + 1 gives one or two
     * enemies. Each enemy is a copy of a randomly picked roster entry, so the same monster can
     * appear twice.
     */
    private void spawnEncounter()
    {
        if(nodes != null && hero.stage.moving == 1 && MainMIDlet.nextInt(100) < 3)
        {
            BattleActor enemies[] = new BattleActor[MainMIDlet.nextInt(2) + 1];
            for(int i = enemies.length; --i >= 0;)
                enemies[i] = nodes[MainMIDlet.nextInt(nodes.length)].copy();

            canvas.startBattle(enemies);
        }
    }

    /**
     * Examines the tile in front of the hero. A trigger marker there takes priority and ends the
     * method whether or not it fires, so an NPC standing on a trigger tile is not talked to. With
     * no marker, an inactive named sprite with a matching node is talked to.
     */
    private void movePlayer()
    {
        int col = TileMap.tileColumn(hero.stage.aheadX, hero.stage.aheadY);
        int row = TileMap.tileRow(hero.stage.aheadX, hero.stage.aheadY);
        GameObject otherSpr = layout.spriteAt(col, row, 0);
        // Nothing happens when the tile ahead is the hero's own tile or lies outside mapWidth by
        // mapHeight, for example col -1 at the left edge.
        if(hero.stage.isAt(col, row, 0) || col < 0 || col >= layout.mapWidth || row < 0 || row >= layout.mapHeight)
            return;
        MapMarker mark = layout.findTriggerAt(col, row);
        if(mark != null)
        {
            BattleActor npc;
            // hidden 1 runs the named node's onStep, hidden 0 can also change map, and any other
            // value ignores the marker.
            switch(mark.hidden)
            {
            default:
                return;

            case 1:
                npc = findNode(mark.label);
                if(npc != null)
                {
                    npc.script.runScript("onStep", null, true);
                    hero.stage.syncToCurrent();
                }
                break;

            case 0:
                // A label such as "cave#2" changes map: "cave" is passed to changeMap, and 2 is
                // stored in canvas.spawnIndex before that call. Byte.parseByte throws on a suffix
                // that is not a number from -128 to 127.
                int idx = mark.label.indexOf('#');
                if(idx >= 0)
                {
                    String to = mark.label.substring(0, idx);
                    canvas.spawnIndex = Byte.parseByte(mark.label.substring(idx + 1));
                    canvas.changeMap(to);
                    return;
                }
                // A hidden-0 marker with an empty label does nothing.
                if(!"".equals(mark.label))
                {
                    npc = findNode(mark.label);
                    if(npc != null)
                    {
                        npc.script.runScript("onStep", null, true);
                        hero.stage.syncToCurrent();
                    }
                }
                break;
            }
            return;
        }
        BattleActor npc;
        // The sprite must be inactive and named, and its name must resolve to a node. otherSpr is
        // looked up before the bounds check but used only here.
        if(otherSpr != null && !otherSpr.active && otherSpr.name != null && (npc = findNode(otherSpr.name)) != null)
        {
            hero.stage.syncToCurrent();
            // Talking to a merchant also stores it as pendingTrade, so trade opens on the next
            // walk call or, if a script took over, when updateActors sees that script end.
            if(npc.model instanceof Merchant)
            {
                pendingTrade = npc;
                pendingTrade.talk();
            } else
            {
                npc.talk();
            }
        }
    }

    private void enterMenu()
    {
        setSubState(0);
    }

    /**
     * Stores the page and runs its entry step. Page 2 filters by slotTypes of the current
     * equipment row when opened from the equipment popup, and shows every item (-1) otherwise.
     */
    private void setSubState(int newState)
    {
        subState = newState;
        switch(subState)
        {
        default:
            break;

        case 0:
            resetSelection();
            setSelectCommands();
            break;

        case 1:
            resetEquipment();
            break;

        case 2:
            if(equipMode)
                openItems(slotTypes[canvas.activeHero.selectedIndex]);
            else
                openItems(-1);
            break;

        case 3:
            enterSkills();
            break;

        case 4:
            enterTasks();
            break;

        case 5:
            prepareTabs();
            break;

        case 6:
            enterSettings();
            break;
        }
    }

    /**
     * Only the equipment and item pages need per-frame work: rebuilding their popup labels so they
     * match the selected slot or pane both when drawn and when keys compare against them.
     */
    private void updateSub()
    {
        switch(subState)
        {
        default:
            break;

        case 0:
            break;

        case 1:
            refreshEquipItems();
            break;

        case 2:
            refreshItemActions();
            break;
        }
    }

    private void renderSub(Graphics g)
    {
        switch(subState)
        {
        default:
            break;

        case 0:
            renderSelector(g);
            break;

        case 1:
            renderEquip(g);
            break;

        case 2:
            renderItems(g);
            break;

        case 3:
            renderSkills(g);
            break;

        case 4:
            renderTasks(g);
            break;

        case 5:
            renderTabs(g);
            break;

        case 6:
            renderSettings(g);
            break;
        }
    }

    private void handleSubKey(int key)
    {
        switch(subState)
        {
        default:
            break;

        case 0:
            handleSelectorKey(key);
            break;

        case 1:
            handleEquipKey(key);
            break;

        case 2:
            handleItemKey(key);
            break;

        case 3:
            handleSkillKey(key);
            break;

        case 4:
            handleTaskKey(key);
            break;

        case 5:
            handleTabKey(key);
            break;

        case 6:
            handleSettingsKey(key);
            break;
        }
    }

    /**
     * The selector starts at column 1 each time the menu is entered.
     */
    private void resetSelection()
    {
        selectedIndex = 1;
    }

    private static void setSelectCommands()
    {
        canvas.clearSoftKeys();
        canvas.addCommand(canvas.commands[1]);
        canvas.addCommand(canvas.commands[6]);
    }

    private void renderSelector(Graphics g)
    {
        g.drawImage(ResourceLoader.systemImages[20], 120, 0, Graphics.TOP | Graphics.HCENTER);
        g.setColor(13409322);
        // Column n gets a 38 by 18 frame at x = 21 + 39(n-1): column 1 at x 21, column 5 at x 177.
        g.drawRect(21 + 39 * (selectedIndex - 1), 17, 38, 18);
    }

    /**
     * Key 4 steps down and key 32 steps up, wrapping between 1 and 5. Key 8192 opens page
     * selectedIndex, and 16384 returns to walking.
     */
    private void handleSelectorKey(int key)
    {
        switch(key)
        {
        default:
            break;

        case 4:
            selectedIndex = selectedIndex > 1 ? selectedIndex - 1 : 5;
            break;

        case 32:
            selectedIndex = selectedIndex < 5 ? selectedIndex + 1 : 1;
            break;

        case 8192:
            setSubState(selectedIndex);
            break;

        case 16384:
            setState(1);
            break;
        }
    }

    /**
     * Closes the popup and opens the hero's item tab with the given type filter. pendingSlot keeps
     * that filter for reopening the tab later.
     */
    private void openItems(int slot)
    {
        pendingSlot = slot;
        menuActive = false;
        menuIndex = 0;
        canvas.activeHero.openTab(slot);
        canvas.clearSoftKeys();
        canvas.addCommand(canvas.commands[6]);
        canvas.addCommand(canvas.commands[1]);
    }

    /**
     * Builds a two-entry popup. It offers the second and third labels when opened from the
     * equipment page or on the pane where inEquipPane is not 0, and the first and third labels
     * when inEquipPane is 0.
     */
    private void refreshItemActions()
    {
        if(equipMode)
        {
            menuItems = new String[actionLabels.length - 1];
            menuItems[0] = actionLabels[1];
            menuItems[1] = actionLabels[2];
        } else
        if(canvas.activeHero.inEquipPane == 0)
        {
            menuItems = new String[actionLabels.length - 1];
            menuItems[0] = actionLabels[0];
            menuItems[1] = actionLabels[2];
        } else
        {
            menuItems = new String[actionLabels.length - 1];
            menuItems[0] = actionLabels[1];
            menuItems[1] = actionLabels[2];
        }
    }

    /**
     * With the popup open, keys 2 and 64 move within its rows, 8192 performs the chosen label and
     * 16384 closes it. With the popup closed, 8192 opens it only over a selected item, 16384 goes
     * back one page, and other keys go to the hero's list.
     */
    private void handleItemKey(int key)
    {
        if(menuActive)
        {
            switch(key)
            {
            default:
                break;

            case 2:
                menuIndex -= menuIndex > 0 ? 1 : 0;
                break;

            case 64:
                menuIndex += menuIndex < menuItems.length - 1 ? 1 : 0;
                break;

            case 8192:
                if(menuItems[menuIndex].equals(actionLabels[0]))
                {
                    // Using an item needs all three: item level no higher than attribute 0 of the
                    // player, at least one effect, and bit 1 of quality set. Quality 2 or 3 passes
                    // the bit test; 1 or 4 fails it.
                    if(((Consumable) canvas.activeHero.getSelectedItem()).level <= hero.getPlayer().getAttr(0) && ((Consumable) canvas.activeHero.getSelectedItem()).getEffects().length != 0 && (((Consumable) canvas.activeHero.getSelectedItem()).quality >> 1 & 1) == 1)
                        Hero.useConsumable((Consumable) canvas.activeHero.getSelectedItem(), canvas.activeHero.getPlayer());
                    else
                    {
                        showTip("对不起，你无法使用这个道具");
                        tipShown = true;
                    }
                } else
                if(menuItems[menuIndex].equals(actionLabels[1]))
                {
                    if(!canvas.activeHero.getPlayer().canEquip((Gear) canvas.activeHero.getSelectedItem()))
                    {
                        showTip("对不起，这件装备目前你还无法装备");
                        tipShown = true;
                    } else
                    {
                        canvas.activeHero.getPlayer().equip((Gear) canvas.activeHero.getSelectedItem());
                    }
                } else
                if(menuItems[menuIndex].equals(actionLabels[2]))
                {
                    // Items whose isActive is false cannot be discarded and show a tip instead.
                    if(!canvas.activeHero.getSelectedItem().isActive())
                    {
                        showTip("对不起，这是任务物品无法丢弃");
                        tipShown = true;
                    } else
                    {
                        Hero.pool.discard(canvas.activeHero.getSelectedItem());
                    }
                }
                // If the cursor now equals the list size, one past the last row as after the last
                // row is removed, the tab is reopened with the same filter to bring it back into
                // range. From the equipment page, the scene returns there instead.
                if(!equipMode)
                {
                    if(canvas.activeHero.inEquipPane == 0)
                    {
                        if(canvas.activeHero.cursor == Hero.pool.items.size())
                            canvas.activeHero.openTab(pendingSlot);
                    } else
                    if(canvas.activeHero.inEquipPane == 1 && canvas.activeHero.cursor == Hero.pool.equipments.size())
                        canvas.activeHero.openTab(pendingSlot);
                } else
                {
                    setSubState(1);
                }
                menuActive = false;
                break;

            case 16384:
                menuActive = false;
                break;
            }
        } else
        {
            switch(key)
            {
            default:
                canvas.activeHero.handleKey(key);
                break;

            case 8192:
                if(canvas.activeHero.getSelectedItem() != null)
                    menuActive = true;
                break;

            case 16384:
                if(equipMode)
                    setSubState(1);
                else
                    setSubState(0);
                break;
            }
        }
    }

    private void renderItems(Graphics g)
    {
        canvas.activeHero.drawPanel(g);
        if(menuActive)
            GameScreen.drawMenu(g, menuItems, menuIndex);
    }

    /**
     * Entering the equipment page closes any popup and clears equipMode, which also ends an item
     * list that was opened from it.
     */
    private void resetEquipment()
    {
        canvas.activeHero.resetMenuMode();
        equipMode = false;
        equipIndex = 0;
        canvas.clearSoftKeys();
        canvas.addCommand(canvas.commands[6]);
        canvas.addCommand(canvas.commands[1]);
    }

    /**
     * An empty slot offers only the second label. A filled slot offers both and shares the
     * equipLabels array itself.
     */
    private void refreshEquipItems()
    {
        if(canvas.activeHero.getPlayer().getEquipmentAt(slotOrder[canvas.activeHero.selectedIndex]) == null)
        {
            equipItems = new String[equipLabels.length - 1];
            equipItems[0] = equipLabels[1];
        } else
        {
            equipItems = equipLabels;
        }
    }

    /**
     * Inside the popup, move keys and unmatched keys return early so equipMode stays set. The
     * first label and key 16384 fall through to close the popup, and the second label opens the
     * filtered item list with equipMode still true. Outside the popup, 8192 opens it only when the
     * panel's menuMode is 1; otherwise the key goes to the panel.
     */
    private void handleEquipKey(int key)
    {
        if(equipMode)
        {
            switch(key)
            {
            default:
                return;

            case 2:
                equipIndex -= equipIndex > 0 ? 1 : 0;
                return;

            case 64:
                equipIndex += equipIndex < equipItems.length - 1 ? 1 : 0;
                return;

            case 8192:
                if(equipItems[equipIndex].equals(equipLabels[0]))
                {
                    canvas.activeHero.getPlayer().unequip(slotOrder[canvas.activeHero.selectedIndex]);
                    break;
                }
                if(equipItems[equipIndex].equals(equipLabels[1]))
                {
                    setSubState(2);
                    return;
                }
                if(equipItems[equipIndex].equals(equipLabels[2]))
                    break;
                return;

            case 16384:
                break;
            }
            equipMode = false;
            equipIndex = 0;
        } else
        {
            switch(key)
            {
            default:
                canvas.activeHero.handleMenuKey(key);
                break;

            case 8192:
                if(canvas.activeHero.menuMode == 1)
                    equipMode = true;
                else
                    canvas.activeHero.handleMenuKey(key);
                break;

            case 16384:
                setSubState(0);
                break;
            }
        }
    }

    private void renderEquip(Graphics g)
    {
        canvas.activeHero.paintStats(g);
        if(equipMode)
            GameScreen.drawMenu(g, equipItems, equipIndex);
    }

    /**
     * Opens the hero's skill list without a filter (-1).
     */
    private static void enterSkills()
    {
        canvas.activeHero.openSkillList(-1);
        canvas.clearSoftKeys();
        canvas.addCommand(canvas.commands[6]);
        canvas.addCommand(canvas.commands[1]);
    }

    /**
     * Keys 256 and 8192 both try the selected skill. The skill is rolled on the player itself only
     * when the player meets its requirements and effects[1] is an ItemTable with a target entry;
     * otherwise a tip is shown. Key 16384 returns to the selector.
     */
    private void handleSkillKey(int key)
    {
        switch(key)
        {
        default:
            canvas.activeHero.handleSkillKey(key);
            break;

        case 256:
        case 8192:
            if(canvas.activeHero.getSelectedSkill() == null)
                break;
            if(canvas.activeHero.getSelectedSkill() != null && canvas.activeHero.getPlayer().meetsRequirements(canvas.activeHero.getSelectedSkill()) && canvas.activeHero.getSelectedSkill().effects[1] != null && ((ItemTable) canvas.activeHero.getSelectedSkill().effects[1]).hasTargetEntry())
                canvas.activeHero.getPlayer().rollSkillEffects(canvas.activeHero.getSelectedSkill(), canvas.activeHero.getPlayer());
            else
            {
                showTip("对不起，现在你无法使用这个技能");
                tipShown = true;
            }
            break;

        case 16384:
            setSubState(0);
            break;
        }
    }

    private static void renderSkills(Graphics g)
    {
        canvas.activeHero.paintSkills(g);
    }

    private static void enterTasks()
    {
        canvas.activeHero.openTaskList();
        canvas.clearSoftKeys();
        canvas.addCommand(canvas.commands[6]);
        canvas.addCommand(canvas.commands[0]);
    }

    private void handleTaskKey(int key)
    {
        switch(key)
        {
        default:
            canvas.activeHero.handleTaskKey(key);
            break;

        case 16384:
            setSubState(0);
            break;
        }
    }

    private static void renderTasks(Graphics g)
    {
        canvas.activeHero.paintTasks(g);
    }

    /**
     * Builds the four rows from menuLabels entries 9, 10, 2 and 11 and resets menuReveal. It also
     * checks for record stores, and the result in canContinue decides whether row 1 can be
     * reached.
     */
    private void prepareTabs()
    {
        tabItems = new String[4];
        GameBase.menuReveal = 0;
        tabItems[0] = GameBase.menuLabels[9];
        tabItems[1] = GameBase.menuLabels[10];
        tabItems[2] = GameBase.menuLabels[2];
        tabItems[3] = GameBase.menuLabels[11];
        canvas.canContinue = ResourceLoader.hasRecordStores();
    }

    private void renderTabs(Graphics g)
    {
        canvas.drawMenu(g, tabItems, 120, 120, tabIndex);
    }

    /**
     * Keys are ignored until GameBase.isMenuReady accepts the rows. Without saves, moving skips
     * row 1: key 64 from row 0 lands on row 2, and key 2 from row 2 lands on row 0. Confirming row
     * 0 saves, row 1 loads and reloads canvas.mapName, row 2 opens settings and row 3 calls
     * canvas.setState(1).
     */
    private void handleTabKey(int key)
    {
        if(GameBase.isMenuReady(tabItems))
            switch(key)
            {
            default:
                break;

            case 2:
                if(tabIndex > 0)
                    tabIndex--;
                if(tabIndex == 1 && !canvas.canContinue)
                    tabIndex--;
                break;

            case 64:
                if(tabIndex < tabItems.length - 1)
                    tabIndex++;
                if(tabIndex == 1 && !canvas.canContinue)
                    tabIndex++;
                break;

            case 8192:
                switch(tabIndex)
                {
                case 0:
                    // setState(2) from inside the menu has no exit step and re-enters the selector
                    // page after a successful save.
                    if(ResourceLoader.saveGame())
                        setState(2);
                    break;

                case 1:
                    if(ResourceLoader.loadGame())
                        canvas.changeMap(canvas.mapName);
                    break;

                case 2:
                    setSubState(6);
                    break;

                case 3:
                    canvas.setState(1);
                    break;
                }
                break;

            case 16384:
                setState(2);
                break;
            }
    }

    private static void enterSettings()
    {
        GameBase.setupSettings();
    }

    private static void renderSettings(Graphics g)
    {
        canvas.drawMenu(g, GameBase.menuItems, 120, 120, GameBase.menuIndex);
    }

    /**
     * Key 16384 goes back to the tab page, which prepareTabs rebuilds. Other keys go to
     * canvas.onSettingsKey once the settings rows are ready.
     */
    private void handleSettingsKey(int key)
    {
        if(GameBase.isMenuReady(GameBase.menuItems))
            switch(key)
            {
            default:
                canvas.onSettingsKey(key);
                break;

            case 16384:
                setSubState(5);
                break;
            }
    }

    /**
     * Each entry into trade, and each return to phase 0, starts on the buy row with the choice
     * menu.
     */
    private void resetTrade()
    {
        phase = 0;
        tradeIndex = 0;
        canvas.clearSoftKeys();
        canvas.addCommand(canvas.commands[6]);
        canvas.addCommand(canvas.commands[1]);
    }

    private void clearPending()
    {
        pendingTrade = null;
    }

    /**
     * Phase 1 opens the unfiltered panel of the chosen side: the merchant's for buying, the hero's
     * for selling.
     */
    private void setTradePhase(int newPhase)
    {
        phase = newPhase;
        switch(phase)
        {
        default:
            break;

        case 0:
            resetTrade();
            break;

        case 1:
            switch(tradeIndex)
            {
            default:
                break;

            case 0:
                pendingTrade.openTab(-1);
                break;

            case 1:
                canvas.activeHero.openTab(-1);
                break;
            }
            break;
        }
    }

    /**
     * Phase 0 draws the buy/sell menu and two system images at x 103, placed half a small-font
     * height above and below y 160. Phase 1 draws the chosen panel and, when an item is selected,
     * a price box beneath it.
     */
    private void renderTrade(Graphics g)
    {
        switch(phase)
        {
        case 0:
            GameScreen.drawMenu(g, tradeLabels, tradeIndex);
            g.drawImage(ResourceLoader.systemImages[8], 103, 160 - (MainMIDlet.FONT_SMALL_HEIGHT >> 1), Graphics.TOP | Graphics.LEFT);
            g.drawImage(ResourceLoader.systemImages[21], 103, 160 + (MainMIDlet.FONT_SMALL_HEIGHT >> 1), Graphics.TOP | Graphics.LEFT);
            break;

        case 1:
            // Stays empty when no item is selected, and then no price box is drawn.
            String price = "";
            switch(tradeIndex)
            {
            case 0:
                pendingTrade.drawPanel(g);
                if(pendingTrade.getSelectedItem() != null)
                    price = "需要" + pendingTrade.getSelectedItem().amount + "两";
                break;

            case 1:
                canvas.activeHero.drawPanel(g);
                if(canvas.activeHero.getSelectedItem() != null)
                    if(canvas.activeHero.getSelectedItem().amount != 0)
                        price = "卖" + (canvas.activeHero.getSelectedItem().amount >> 2 <= 0 ? 1 : canvas.activeHero.getSelectedItem().amount >> 2) + "两";
                    else
                        price = "不能卖";
                break;
            }
            if(!price.equals(""))
            {
                // The box is at least 70 wide, or the text width plus 16 when that is larger. It
                // is right-aligned to x 240 just below the item panel, with the text right-aligned
                // 8 pixels inside.
                int width = MainMIDlet.FONT_SMALL.stringWidth(price) + 16 > 70 ? MainMIDlet.FONT_SMALL.stringWidth(price) + 16 : 70;
                int x = 240 - width;
                int y = BattleActor.panelY + BattleActor.panelHeight;
                int height = MainMIDlet.FONT_SMALL_HEIGHT + 10;

                GameScreen.drawPanel(g, x, y, width, height);
                g.setColor(16569861);
                g.drawString(price, 240 - 8, y + 5, Graphics.TOP | Graphics.RIGHT);
            }
            break;
        }
    }

    /**
     * In phase 0, keys 2 and 64 move between the two rows, 8192 opens the chosen side and 16384
     * leaves trade, whose exit step clears pendingTrade. In phase 1, 8192 buys or sells one unit,
     * 16384 returns to phase 0, and other keys go to the active panel.
     */
    private void handleTradeKey(int key)
    {
        switch(phase)
        {
        default:
            break;

        case 0:
            switch(key)
            {
            default:
                break;

            case 2:
                tradeIndex -= tradeIndex <= 0 ? 0 : 1;
                break;

            case 64:
                tradeIndex += tradeIndex < 1 ? 1 : 0;
                break;

            case 8192:
                setTradePhase(1);
                break;

            case 16384:
                setState(1);
                break;
            }
            break;

        case 1:
            switch(key)
            {
            default:
                switch(tradeIndex)
                {
                default:
                    break;

                case 0:
                    pendingTrade.handleKey(key);
                    break;

                case 1:
                    canvas.activeHero.handleKey(key);
                    break;
                }
                break;

            case 8192:
                switch(tradeIndex)
                {
                default:
                    break;

                case 0:
                    // Confirm does nothing on an empty stock. Checked before buy, which takes one unit.
                    if(pendingTrade.getSelectedItem() == null)
                        return;
                    // Money is checked before buying; if it is short, a tip is shown and the panel
                    // stays open.
                    if(!Hero.pool.canAfford(pendingTrade.getSelectedItem()))
                    {
                        showTip("对不起，你的钱不够");
                        tipShown = true;
                        break;
                    }
                    ((Merchant) pendingTrade.model).bag.buy(pendingTrade.getSelectedItem(), 1);
                    // If the purchase leaves the cursor one past the end of the merchant's list
                    // for the current pane, the tab is reopened to bring it back into range.
                    if(pendingTrade.inEquipPane == 0)
                    {
                        if(pendingTrade.cursor == ((Merchant) pendingTrade.model).bag.items.size())
                            pendingTrade.openTab(-1);
                    } else
                    if(pendingTrade.inEquipPane == 1 && pendingTrade.cursor == ((Merchant) pendingTrade.model).bag.equipments.size())
                        pendingTrade.openTab(-1);
                    break;

                case 1:
                    Item toSell = canvas.activeHero.getSelectedItem();
                    if(toSell == null)
                        return;
                    // Items whose isActive is false cannot be sold, the same rule that blocks
                    // discarding in the item menu.
                    if(!toSell.isActive())
                    {
                        showTip("对不起，这个物品不能卖");
                        tipShown = true;
                        break;
                    }
                    ((Merchant) pendingTrade.model).bag.sell(toSell, 1);
                    // The hero's list gets the same end-of-list cursor correction after a sale.
                    if(canvas.activeHero.inEquipPane == 0)
                    {
                        if(canvas.activeHero.cursor == Hero.pool.items.size())
                            canvas.activeHero.openTab(-1);
                    } else
                    if(canvas.activeHero.inEquipPane == 1 && canvas.activeHero.cursor == Hero.pool.equipments.size())
                        canvas.activeHero.openTab(-1);
                    break;
                }
                break;

            case 16384:
                setTradePhase(0);
                break;
            }
            break;
        }
    }
}
