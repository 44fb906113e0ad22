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
import standin.Servers;

/**
 * Jobs 8-11 in the world: items and NPCs on the start map, then walking to its exit into the
 * wilds (map 188), where the battle is. Each test walks to what it needs from where the one
 * before left the player; the wilds have no way back, so they come last.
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

    /** Job 10: the item at the player's feet (4004) is picked up (4005), logged (4209) and shown in the bag (2007). */
    @Test
    public void t1_anItemUnderThePlayerGoesToTheBag() throws Exception {
        walkTo(48, 100);
        Game.key(Game.FIRE);
        Game.waitFor("the pick-up in the system log", new Callable<Boolean>() {
            public Boolean call() { return game.messageQueue.toString().contains(Field.ITEM_NAME + "1"); }
        });
        Game.key(Game.SOFT_LEFT);                             // function menu, tab 角色
        Game.key(Game.FIRE);
        Game.key(Game.DOWN);                                  // 属性 状态 装备 背包
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitKind(game.view, 30);
        assertEquals(Field.ITEM_ID, game.menuPanel.battleHandler.itemIds[0]);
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

    /** Job 8: walking reaches the server as 1005; the exit of 2105 ("进入", key 6) leads to the wilds. */
    @Test
    public void t3_walkingReachesTheServerAndTheExitLeadsToTheWilds() throws Exception {
        walkTo(240, 48);                                      // feet on tile 70
        final Accounts.Role role = Accounts.session(NetworkClient.sessionToken).role;
        Game.waitFor("the position at the server", new Callable<Boolean>() {
            public Boolean call() { return role.x == game.player.posX && role.y == game.player.posY; }
        });
        toTheWilds();
        assertEquals("荒野", game.view.speechText);
    }

    /** Job 9: key 5 attacks (8301); the hit shows over the monster, its blows (1016) kill; 4013 revives. */
    @Test
    public void t4_attacksHitTheMonsterItsBlowsKillAndTheRevivePutsThePlayerBack() throws Exception {
        if (game.currentId != Field.WILDS) {
            walkTo(240, 48);
            toTheWilds();
        }
        for (int hp = game.player.getAttr((byte) 16); hp > 0; ) {
            final int after = Math.max(0, hp - Field.BLOW);
            Game.key(Game.FIRE);
            Game.waitFor("the monster's blow", new Callable<Boolean>() {
                public Boolean call() { return game.player.getAttr((byte) 16) == after; }
            });
            assertTrue("the hit over the monster", shows(-Field.HIT));
            hp = after;
        }
        assertTrue(game.player.isDead());
        Game.key(Game.SOFT_RIGHT);                            // 回城
        Game.waitFor("the revive", new Callable<Boolean>() {
            public Boolean call() { return !game.player.isDead() && game.view.kind == 0; }
        });
        assertEquals(100, Accounts.session(NetworkClient.sessionToken).role.hp);   // full again at the server
    }

    /** Job 10: a potion of the bag is used (4202: hp at the server and 1016), gear is worn, the status page (1015) shows it. */
    @Test
    public void t5_anItemIsUsedGearIsWornAndTheStatusPageShowsIt() throws Exception {
        final Accounts.Role role = Accounts.session(NetworkClient.sessionToken).role;
        role.hp = 40;                                         // hurt at the server
        int potions = java.util.Collections.frequency(role.bag, Field.ITEM_ID);
        Game.key(Game.SOFT_LEFT);                             // function menu, tab 角色, 背包
        Game.key(Game.FIRE);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitKind(game.view, 30);
        final GroupPanel bag = game.menuPanel.battleHandler;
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
            gear = GameView.classifyLevel(bag.itemIds[i]) == 0 ? i : -1;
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
        assertEquals((attack + 3) + "-" + (attack + 6), ((String[][]) values.get(game.menuPanel.listMenu))[1][0]);
        assertEquals(70, game.player.getAttr((byte) 16));
        backToMap();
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
        Game.key(Game.SOFT_LEFT);                             // 进入
        Game.waitFor("the wilds", new Callable<Boolean>() {
            public Boolean call() { return game.currentId == Field.WILDS && game.view.kind == 0; }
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
