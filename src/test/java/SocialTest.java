import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Accounts;
import standin.Packets;
import standin.Servers;

/** Jobs 12-16 in the world: chat, friends and block list, nearby players and requests, party, guild. */
public class SocialTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        Game.enterWorld();
    }

    @AfterClass
    public static void stop() {
        Servers.stop();
    }

    /** every job starts on the plain map: back out of whatever a failed job left open */
    @Before
    public void onTheMap() throws Exception {
        Game.waitFor("the map", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                if (!(Game.current() instanceof GameCanvas)) {
                    Emu.press("SOFT1");                      // cancel, or the command menu: its first
                    if (Game.current() instanceof javax.microedition.lcdui.List) {
                        Emu.press("SELECT");
                    }
                } else if (Game.game.view.kind != 0 || Game.game.menuPanel.closing) {
                    Game.key(Game.SOFT_RIGHT);                // back, or out of picking mode
                }
                return Game.current() instanceof GameCanvas && Game.game.view.kind == 0 && !Game.game.menuPanel.closing;
            }
        });
    }

    @Test
    public void job12ChatLineReachesTheServerAndTheReplyIsInTheChatLog() throws Exception {
        menu(2, 0);                                          // 其他 -> 发言
        waitFor("the chat input", new Callable<Boolean>() {
            public Boolean call() { return Game.current() instanceof TextBox; }
        });
        Emu.type("privet");
        Emu.press("SOFT2");                                  // 发送
        DataInputStream sent = Game.sent(3002);
        assertEquals(0, sent.readByte());                    // world channel, public
        assertEquals("", sent.readUTF());
        assertEquals("privet", sent.readUTF());
        Thread.sleep(1000);                                  // the server's line comes back and is shown
        waitFor("the line shown", new Callable<Boolean>() {
            public Boolean call() { return Game.game.messageQueue.isEmpty(); }
        });
        Game.key('#');
        waitFor("the chat log", new Callable<Boolean>() {
            public Boolean call() { return Game.current() instanceof Form; }
        });
        Form log = (Form) Game.current();
        String text = "";
        for (int i = 0; i < log.size(); i++) {
            text += ((StringItem) log.get(i)).getText();
        }
        assertTrue(text, text.contains("[世界]Эхо:privet"));
        Emu.press("SOFT1");                                  // the command menu: 返回
        Emu.press("SELECT");
        waitFor("the map again", new Callable<Boolean>() {
            public Boolean call() { return Game.current() instanceof GameCanvas && Game.game.view.kind == 0; }
        });
    }

    @Test
    public void job13FriendListAndBlockListTheirOptionsChangeTheServerLists() throws Exception {
        final Accounts.Role me = me();
        other("Друг");
        other("Враг");
        me.friends.add("Друг");
        me.blocked.add("Враг");
        menu(1, 2);                                          // 社交 -> 好友: 2004(0)
        Game.waitKind(Game.game.view, 26);
        assertEquals(Arrays.asList("Друг"), Game.game.menuPanel.entries);
        Game.key(Game.FIRE);
        Game.waitKind(Game.game.view, 27);
        assertEquals(6, Game.game.menuPanel.options2.length);
        for (int i = 0; i < 5; i++) {
            Game.key(Game.DOWN);                             // the sixth option deletes: 3003(name, 0, 1)
        }
        Game.key(Game.FIRE);
        waitFor("the friend deleted", new Callable<Boolean>() {
            public Boolean call() { return me.friends.isEmpty() && Game.game.menuPanel.entries.isEmpty(); }
        });
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(Game.game.view, 0);

        menu(1, 3);                                          // 黑名单: 2004(1)
        Game.waitKind(Game.game.view, 26);
        assertEquals(Arrays.asList("Враг"), Game.game.menuPanel.entries);
        Game.key(Game.FIRE);
        Game.waitKind(Game.game.view, 27);
        Game.key(Game.FIRE);                                 // option 0 unblocks: 3003(name, 1, 1)
        waitFor("the name unblocked", new Callable<Boolean>() {
            public Boolean call() { return me.blocked.isEmpty(); }
        });
        DataInputStream sent = Game.sent(3003);
        assertEquals("Враг", sent.readUTF());
        assertEquals(1, sent.readByte());
        assertEquals(1, sent.readByte());
    }

    @Test
    public void job14PickANearbyPlayerAndAnswerTheRequestList() throws Exception {
        final Accounts.Role me = me();
        Accounts.Role near = other("Сосед");
        Accounts.Session his = Accounts.open(Accounts.find("Сосед"));
        his.role = near;
        his.inWorld = true;                                  // he is on the player's map, beside him
        waitFor("the neighbour on the map", new Callable<Boolean>() {
            public Boolean call() { return Arrays.asList(Game.game.menuPanel.names).contains("Сосед"); }
        });
        Game.key('*');                                       // picking mode: the nearest name is focused
        waitFor("the neighbour focused", new Callable<Boolean>() {
            public Boolean call() { return "Сосед".equals(Game.game.menuPanel.focusName); }
        });
        Game.key(Game.SOFT_LEFT);                            // the command menu
        Game.waitKind(Game.game.view, 24);
        Game.key(Game.SOFT_RIGHT);                           // back out of it, still picking
        Game.waitKind(Game.game.view, 0);
        Game.key(Game.SOFT_LEFT);                            // and open it again
        Game.waitKind(Game.game.view, 24);
        assertEquals(12, Game.game.menuPanel.options2.length);
        for (int i = 0; i < 4; i++) {
            Game.key(Game.DOWN);                             // 好友: 3003(name, 0, 0)
        }
        Game.key(Game.FIRE);
        Game.waitKind(Game.game.view, 98);                   // the server's answer 3003
        assertEquals("Добавлен: Сосед", Game.game.view.pendingContent);
        assertTrue(me.friends.contains("Сосед"));
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(Game.game.view, 0);
        Game.key(Game.SOFT_RIGHT);                           // leaves picking mode
        assertTrue(!Game.game.menuPanel.closing);

        me.requests.put("Сосед", 8);                         // he courts the player
        menu(1, 5);                                          // 请求列表: 3500
        Game.waitKind(Game.game.view, 26);
        assertEquals(Arrays.asList("Сосед"), Game.game.menuPanel.entries);
        Game.key(Game.FIRE);
        Game.waitKind(Game.game.view, 27);
        Game.key(Game.FIRE);                                 // 同意: 2013(name, 0) -> the row goes
        waitFor("the request answered", new Callable<Boolean>() {
            public Boolean call() {
                return me.requests.isEmpty() && Game.game.view.kind == 26 && Game.game.menuPanel.entries.isEmpty();
            }
        });
    }

    @Test
    public void job15JoinATeamSeeItsMembersAndLeave() throws Exception {
        final Accounts.Role me = me();
        Accounts.Role leader = other("Вожак");
        me.requests.put("Вожак", 1);                         // he invites the player
        menu(1, 5);
        Game.waitKind(Game.game.view, 26);
        Game.key(Game.FIRE);
        Game.waitKind(Game.game.view, 27);
        Game.key(Game.FIRE);                                 // 同意: 3503(1, name, 0) -> 3503 team, 3513
        waitFor("the team", new Callable<Boolean>() {
            public Boolean call() { return Game.game.player.inTeam && Game.game.menuPanel.chatPanel.memberNames != null; }
        });
        final ChatPanel team = Game.game.menuPanel.chatPanel;
        assertEquals(2, team.memberNames.length);
        final int at = Arrays.asList(team.memberNames).indexOf("Вожак");
        assertTrue(at >= 0 && Arrays.asList(team.memberNames).contains(me.name));
        assertTrue(!Game.game.player.partyLeader);
        push(new Packets.Msg(3505).i8(1).i32(leader.id).i32(40).i32(100).i32(50).i32(50));
        waitFor("the leader's hp", new Callable<Boolean>() {
            public Boolean call() { return team.hp[at] == 40; }
        });
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(Game.game.view, 0);

        menu(1, 0);                                          // 队伍 -> 离开队伍: 3507
        Game.waitKind(Game.game.view, 56);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        waitFor("the team left", new Callable<Boolean>() {
            public Boolean call() { return !Game.game.player.inTeam && !Game.game.player.inTransaction; }
        });
        assertEquals(leader.id, Game.sent(3507).readInt());
        assertEquals(-1, me.team);
    }

    @Test
    public void job16JoinAGuildListItsMembersAndQuit() throws Exception {
        final Accounts.Role me = me();
        Accounts.Role head = other("Глава");
        head.guildId = 77;
        head.guildName = "Орден";
        me.requests.put("Глава", 5);                         // he invites the player to his guild
        menu(1, 5);
        Game.waitKind(Game.game.view, 26);
        Game.key(Game.FIRE);
        Game.waitKind(Game.game.view, 27);
        Game.key(Game.FIRE);                                 // 同意: 3703(1, name, 0) -> 3703, 3704
        waitFor("the guild joined", new Callable<Boolean>() {
            public Boolean call() { return Game.game.player.guildId == 77 && Game.game.view.kind == 26; }
        });
        assertEquals("Орден", Game.game.player.guildName);
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(Game.game.view, 0);

        menu(1, 1);                                          // 公会 -> 公会成员: 3710
        Game.waitKind(Game.game.view, 55);
        Game.key(Game.FIRE);
        Game.waitKind(Game.game.view, 26);
        assertEquals(2, Game.game.menuPanel.entries.size());
        assertTrue(Game.game.menuPanel.entries.contains("Глава") && Game.game.menuPanel.entries.contains(me.name));
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(Game.game.view, 0);

        menu(1, 1);                                          // 强制退会 -> 是: 3709
        Game.waitKind(Game.game.view, 55);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitKind(Game.game.view, 32);
        Game.key(Game.SOFT_LEFT);
        waitFor("the guild quit", new Callable<Boolean>() {
            public Boolean call() { return Game.game.player.guildId == -1; }
        });
        assertEquals(77, Game.sent(3709).readInt());
        assertEquals(-1, me.guildId);
    }

    /** the function menu of the left soft key: a tab (0 角色, 1 社交, 2 其他), then its entry */
    private static void menu(int tab, int entry) throws Exception {
        Game.key(Game.SOFT_LEFT);
        for (int i = 0; i < tab; i++) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
        for (int i = 0; i < entry; i++) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
    }

    /** the player's character at the stand-in */
    private static Accounts.Role me() {
        return Accounts.session(NetworkClient.sessionToken).role;
    }

    /** another player's character, on an account of its own */
    private static Accounts.Role other(String name) {
        return Accounts.addRole(Accounts.create(name, "pw"), name, 0, 0);
    }

    /** a message the server sends with its next reply */
    private static void push(Packets.Msg m) {
        Accounts.Session s = Accounts.session(NetworkClient.sessionToken);
        synchronized (s) {
            s.pending.add(m);
        }
    }

    private static void waitFor(String what, Callable<Boolean> c) throws Exception {
        Game.waitFor(what, c);
    }
}
