import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.Accounts;
import standin.Field;
import standin.GameSocket;
import standin.Servers;

/**
 * Jobs 8-11 in the world: items and NPCs on the start map, then walking to its exit into the
 * wilds and back, the battle there and the quest handed in. Each test walks to what it needs from
 * where the one before left the player.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    private static GameCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        game = Game.start();
        Game.enterWorld();
    }

    @AfterClass
    public static void stop() {
        Servers.stop();
    }

    /** The socket: 130 messages queued before one frame (a frame carries at most 127) all reach the server. */
    @Test
    public void t0_moreMessagesThanAFrameCarriesAllReachTheServer() throws Exception {
        synchronized (game.network) {                         // the socket thread waits on it between frames
            Thread.sleep(500);
            for (int i = 0; i < 130; i++) {
                game.network.sendMessage("line " + i);
            }
        }
        Game.waitFor("130 lines at the server", new Callable<Boolean>() {
            public Boolean call() {
                int lines = 0;
                synchronized (GameSocket.RECEIVED) {
                    for (byte[] m : GameSocket.RECEIVED) {
                        lines += ((m[0] << 8) | (m[1] & 255)) == 9550 ? 1 : 0;
                    }
                }
                return lines == 130;
            }
        });
    }

    /** Job 10: the item at the player's feet (4004) is picked up (4005), logged (4209) and shown in the bag (2007). */
    @Test
    public void t1_anItemUnderThePlayerGoesToTheBag() throws Exception {
        walkTo(48, 100);
        Game.key(Game.FIRE);
        Game.waitFor("the pick-up in the system log", new Callable<Boolean>() {
            public Boolean call() throws Exception { return logged(Field.ITEM_NAME + "1"); }
        });
        Game.key(Game.SOFT_LEFT);                             // function menu, tab 角色
        Game.key(Game.FIRE);
        Game.key(Game.DOWN);                                  // 属性 状态 装备 背包
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitKind(game.view, 30);
        assertEquals(Field.ITEM_ID, game.tracker.groupPanel.itemIds[0]);
        backToMap();
    }

    /** Job 11: a talking NPC's "call" script goes out as 8302; a quest giver's quest is accepted with 5441. */
    @Test
    public void t2_anNpcRunsItsScriptAndAQuestIsAccepted() throws Exception {
        walkTo(160, 200);                                     // 村长 (map 1, entity 1)
        Game.key(Game.FIRE);
        assertEquals("callChief", Game.sent(8302).readUTF());
        Game.waitKind(game.view, 0);
        walkTo(240, 200);                                     // 卫兵 gives quest 12
        Game.key(Game.FIRE);
        Game.waitKind(game.view, 42);
        Game.key(Game.SOFT_LEFT);                             // 接受任务
        Game.waitKind(game.view, 98);
        assertEquals("Задание 12 принято.", game.view.pendingContent);
        backToMap();
    }

    /**
     * Job 8: walking reaches the server as 1005 and another player as 2101; the exit of 2105
     * ("进入", key 6) leads to the wilds and theirs back: the server keeps the map the client enters
     * (8301 action 1), the player left behind sees the phone go (2104) and come back (2103).
     */
    @Test
    public void t3_walkingReachesTheServerAndTheExitsLeadBothWays() throws Exception {
        Peer peer = new Peer(0, 0);
        peer.await(2103);
        walkTo(240, 48);                                      // feet on tile 70
        final Accounts.Role role = Accounts.session(NetworkClient.sessionToken).role;
        Game.waitFor("the position at the server", new Callable<Boolean>() {
            public Boolean call() { return role.x == game.player.posX && role.y == game.player.posY; }
        });
        peer.await(2101);
        toTheWilds();
        assertEquals("荒野", game.view.speechText);
        assertEquals(role.id, peer.await(2104).in().readInt());
        walkTo(48, 52);                                       // feet on tile 62
        enter(GameSocket.startMap);
        assertEquals(GameSocket.startMap, role.map);
        peer.await(2103);
        peer.close();
    }

    /** Job 8: a portal the server opens (2010, here the operator's) shows its text, and the map its portal. */
    @Test
    public void t3a_aPortalTheServerOpensShowsItsText() throws Exception {
        MenuTest.operator("portal", "text", "Портал открыт.", "map", "" + GameSocket.startMap, "to", "" + Field.TOWN, "tile", "42");
        Game.waitKind(game.view, 98);
        assertEquals("Портал открыт.", game.view.pendingContent);
        assertEquals(GameSocket.startMap, Portals.activeId);
        backToMap();
    }

    /** Job 9: key 1 casts the skill of 1011's first shortcut (8301 action 3), key 5 attacks; the wolf falls for experience (4207) and a drop (4209). */
    @Test
    public void t4_aSkillAndAttacksSlayAWolfForExperienceAndADrop() throws Exception {
        toTheWilds();
        walkTo(Field.WOLF_X[0], Field.WOLF_Y[0] - 40);
        final int mp = game.player.getAttr((byte) 24);
        Game.key(49);
        Game.waitFor("the skill's hit, its mana spent", new Callable<Boolean>() {   // attack 10 + magic 5 + 5 a level - defence 2
            public Boolean call() throws Exception { return shows(-18) && game.player.getAttr((byte) 24) == mp - Field.SKILL_MANA; }
        });
        slay();
        assertEquals(Field.WOLF_EXP, game.player.getAttr((byte) 4));
        assertTrue(logged(Field.DROP_NAME + "1"));
        assertTrue(game.player.getAttr((byte) 16) > 0);
    }

    /** Job 11: the quest of t2 met (two wolves slain), its giver turns finisher (5443) and takes it back (5442). */
    @Test
    public void t5_theQuestIsHandedInOnceTheWolvesAreSlain() throws Exception {
        walkTo(Field.WOLF_X[1], Field.WOLF_Y[1] - 40);
        slay();
        walkTo(48, 52);
        enter(GameSocket.startMap);
        assertEquals(3, game.view.entities[1].type);         // 卫兵, quest finisher
        walkTo(240, 200);
        Game.key(Game.FIRE);
        Game.waitKind(game.view, 40);
        Game.key(Game.SOFT_LEFT);                             // 完成任务
        Game.waitFor("the giver thanks", new Callable<Boolean>() {
            public Boolean call() { return game.view.entities[1].type == 0; }
        });
        assertEquals(Field.QUEST_DONE, Accounts.session(NetworkClient.sessionToken).role.quest);
        backToMap();
    }

    /** Jobs 8, 9: a wolf's blow kills a wounded player; 回城 (4013) revives him in the town (map 30), whose exit leads to the village. */
    @Test
    public void t6_aSlainPlayerIsRevivedInTheTownWithAWayToTheVillage() throws Exception {
        final Accounts.Role role = Accounts.session(NetworkClient.sessionToken).role;
        toTheWilds();
        walkTo(Field.WOLF_X[2], Field.WOLF_Y[2] - 40);
        role.hp = 1;                                          // badly wounded
        Game.key(Game.FIRE);
        Game.waitFor("the wolf's blow", new Callable<Boolean>() {
            public Boolean call() { return game.player.isDead(); }
        });
        Game.key(Game.SOFT_RIGHT);                            // 回城
        Game.waitFor("the town", new Callable<Boolean>() {
            public Boolean call() { return !game.player.isDead() && game.view.kind == 0 && role.map == Field.TOWN; }
        });
        assertEquals(100, role.hp);                           // full again at the server
        walkTo(240, 48);
        enter(GameSocket.startMap);
    }

    /** Attacks (key 5) until a wolf falls and its experience shows (kind 98). */
    private static void slay() throws Exception {
        Game.waitFor("the wolf falls", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                if (game.view.kind == 98) {
                    return true;
                }
                Game.key(Game.FIRE);
                return false;
            }
        });
        backToMap();
    }

    /** Job 10: a potion of the bag is used (4202: hp at the server and 1016), gear is worn, the status page (1015) shows it. */
    @Test
    public void t7_anItemIsUsedGearIsWornAndTheStatusPageShowsIt() throws Exception {
        final Accounts.Role role = Accounts.session(NetworkClient.sessionToken).role;
        role.hp = 40;                                         // hurt at the server
        int potions = java.util.Collections.frequency(role.bag, Field.ITEM_ID);
        menu(3);                                              // function menu, tab 角色, 背包
        Game.waitKind(game.view, 30);
        final GroupPanel bag = game.tracker.groupPanel;
        toSlot(bag, indexOf(bag, Field.ITEM_ID));
        Game.key(Game.FIRE);                                  // 使用, "确定使用?", key 6
        Game.key(Game.FIRE);
        Game.key(Game.SOFT_LEFT);
        Game.waitFor("the potion's hit points", new Callable<Boolean>() {
            public Boolean call() { return game.player.getAttr((byte) 16) == 70 && game.view.kind == 98; }
        });
        assertEquals(70, role.hp);
        assertEquals(potions - 1, java.util.Collections.frequency(role.bag, Field.ITEM_ID));
        Game.key(Game.SOFT_RIGHT);                            // the message goes back to the bag
        Game.waitKind(game.view, 30);
        int gear = -1;
        for (int i = 0; gear < 0 && i < GroupPanel.slotCount; i++) {
            gear = GameView.itemCategory(bag.itemIds[i]) == 0 ? i : -1;
        }
        final int sword = bag.itemIds[gear];                  // the first gear of a new character: 木剑, attack +3-6
        toSlot(bag, gear);
        Game.key(Game.FIRE);                                  // 装备
        Game.key(Game.FIRE);
        Game.waitFor("the sword worn", new Callable<Boolean>() {
            public Boolean call() { return role.equipment[0] == sword && game.view.kind == 98; }
        });
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(game.view, 30);
        assertEquals(-1, indexOf(bag, sword));
        Game.key(Game.SOFT_RIGHT);
        Game.key(Game.SOFT_LEFT);                             // 角色, 属性
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        Game.waitKind(game.view, 13);
        java.lang.reflect.Field values = MenuPanel.class.getDeclaredField("values");
        values.setAccessible(true);
        int attack = game.player.getAttr((byte) 28);
        assertEquals((attack - 3) + "-" + attack, ((String[][]) values.get(game.tracker.listMenu))[1][0]);
        assertEquals(70, game.player.getAttr((byte) 16));
        backToMap();
    }

    /** Job 10: the own 装备 page shows the eight stats another player sees of him through 1006, the sword of t7 included. */
    @Test
    public void t8_theOwnEquipmentPageShowsWhatAnotherPlayerSees() throws Exception {
        menu(2);
        Game.waitKind(game.view, 14);
        Peer other = new Peer(0, 0);
        other.send(1006, Peer.body(game.player.name));
        java.io.DataInputStream seen = other.await(1006).in();
        other.close();
        assertEquals(0, seen.readByte());
        seen.readUTF();
        seen.readShort();
        int[] stats = new int[seen.readByte()];
        for (int i = 0; i < stats.length; i++) {
            stats[i] = seen.readInt();
        }
        assertEquals(java.util.Arrays.toString(stats), java.util.Arrays.toString(game.player.profileStats));
        Game.key(Game.SOFT_LEFT);                             // 背包, as fire opens it
        Game.waitKind(game.view, 30);
        backToMap();
    }

    /** Jobs 10, 11: 角色 → 状态 (2008 type 0) shows the character's state, 任务 (2008 type 1, id -1) the quest of t5 handed in. */
    @Test
    public void t9_theStatePageAndTheQuestOverviewAreShown() throws Exception {
        menu(1);
        Game.waitKind(game.view, 3);
        assertTrue(page().contains("Монеты" + Accounts.session(NetworkClient.sessionToken).role.coins));
        backToMap();
        menu(5);
        Game.waitKind(game.view, 3);
        assertTrue(page().contains("Сданные:" + Field.QUEST_TITLE.replace(" ", "")));
        backToMap();
    }

    /** The function menu's tab 角色 (属性 状态 装备 背包 技能 任务), its entry. */
    private static void menu(int entry) throws Exception {
        Game.key(Game.SOFT_LEFT);
        Game.key(Game.FIRE);
        for (int i = 0; i < entry; i++) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
    }

    /** The text page's lines, spaces left out (wrapping may drop them). */
    private static String page() {
        StringBuilder text = new StringBuilder();
        for (String line : game.tracker.cursorPanel.pageLines) {
            text.append(line.replace(" ", ""));
        }
        return text.toString();
    }

    /** Jobs 10, 8: the bag sorted (4202 function 31) and a slot moved (4215) stay so at the server; the menu's 回城 leads to the town. */
    @Test
    public void t8_theBagIsSortedASlotMovedAndTheMenusHomeLeadsToTheTown() throws Exception {
        final Accounts.Role role = Accounts.session(NetworkClient.sessionToken).role;
        menu(4);                                              // function menu, tab 角色, 整理
        Game.waitKind(game.view, 31);
        Game.key(Game.DOWN);                                  // 按品质整理: the dearest first
        Game.key(Game.FIRE);
        Game.waitKind(game.view, 98);
        backToMap();
        menu(3);                                              // 背包
        Game.waitKind(game.view, 30);
        final GroupPanel bag = game.tracker.groupPanel;
        assertTrue(bag.itemPrices[0] >= bag.itemPrices[1] && bag.itemPrices[1] >= bag.itemPrices[2]);
        final int first = bag.itemIds[0];
        Game.key(Game.FIRE);                                  // 移位 to slot 5
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        toSlot(bag, 5);
        Game.key(Game.FIRE);
        Game.waitFor("the item in slot 5", new Callable<Boolean>() {
            public Boolean call() { return bag.itemIds[5] == first && role.layout.get(5) == first; }
        });
        backToMap();
        Game.key(Game.SOFT_RIGHT);                            // main menu, 回城
        for (int i = 0; i < 7; i++) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
        Game.waitFor("the town", new Callable<Boolean>() {
            public Boolean call() { return game.currentMap == Field.TOWN && game.view.kind == 0 && role.map == Field.TOWN; }
        });
    }

    private static int indexOf(GroupPanel bag, int id) {
        for (int i = 0; i < GroupPanel.slotCount; i++) {
            if (bag.itemIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /** Moves the bag's cursor right to the slot. */
    private static void toSlot(GroupPanel bag, int slot) throws Exception {
        assertTrue("the item in the bag", slot >= 0);
        while (bag.selection != slot) {
            Game.key(Game.RIGHT);
        }
    }

    private static void toTheWilds() throws Exception {
        if (game.currentMap != Field.WILDS) {
            walkTo(240, 48);
            enter(Field.WILDS);
        }
    }

    /** "进入" (key 6) on an exit, until the server has the map the client entered. */
    private static void enter(final int map) throws Exception {
        final Accounts.Role role = Accounts.session(NetworkClient.sessionToken).role;
        Game.key(Game.SOFT_LEFT);
        Game.waitFor("map " + map, new Callable<Boolean>() {
            public Boolean call() { return game.currentMap == map && game.view.kind == 0 && role.map == map; }
        });
    }

    /** Holds an arrow key as a user does until the player stands at x, then one until y. */
    private static void walkTo(final int x, final int y) throws Exception {
        final EffectTable player = game.player;
        hold(player.posX < x ? Game.RIGHT : Game.LEFT, new Callable<Boolean>() {
            public Boolean call() { return Math.abs(player.posX - x) < 4; }
        });
        hold(player.posY < y ? Game.DOWN : Game.UP, new Callable<Boolean>() {
            public Boolean call() { return Math.abs(player.posY - y) < 4; }
        });
    }

    private static void hold(int key, Callable<Boolean> there) throws Exception {
        if (!there.call()) {
            Emu.displayAccess().keyPressed(key);
            try {
                Game.waitFor("the player walking", there);
            } finally {
                Emu.displayAccess().keyReleased(key);
                Emu.sync();
            }
        }
    }

    private static void backToMap() throws Exception {
        for (int i = 0; i < 4 && game.view.kind != 0; i++) {
            Game.key(Game.SOFT_RIGHT);
        }
        assertEquals(0, game.view.kind);
    }

    /** Whether a line with this text waits in the chat queue or shows in the chat popup. */
    private static boolean logged(String text) throws Exception {
        java.lang.reflect.Field shown = ActorTracker.class.getDeclaredField("popupLines");
        shown.setAccessible(true);
        return (game.messageQueue.toString() + java.util.Arrays.toString((String[]) shown.get(game.tracker))).contains(text);
    }

    /** Whether a number with this value rises over an actor (GameCanvas.showSkillEffect). */
    private static boolean shows(int value) throws Exception {
        java.lang.reflect.Field values = GameCanvas.class.getDeclaredField("popValues");
        java.lang.reflect.Field count = GameCanvas.class.getDeclaredField("popCount");
        values.setAccessible(true);
        count.setAccessible(true);
        short[] shown = (short[]) values.get(null);
        for (int i = 0; i < count.getInt(null); i++) {
            if (shown[i] == value) {
                return true;
            }
        }
        return false;
    }
}
