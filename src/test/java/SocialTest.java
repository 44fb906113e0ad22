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
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.Accounts;
import standin.Servers;

/**
 * Jobs 12-16 in the world, each between the phone and a second player (Peer) through the
 * stand-in: chat, friends and block list, nearby players and requests, party, guild. The phone
 * entered the world first, so it leads the stand-in's guild; the guild job ends it, so it comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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
                } else if (Game.game.view.kind != 0 || Game.game.tracker.playerListMode) {
                    Game.key(Game.SOFT_RIGHT);                // back, or out of picking mode
                }
                return Game.current() instanceof GameCanvas && Game.game.view.kind == 0 && !Game.game.tracker.playerListMode;
            }
        });
    }

    @Test
    public void job12AWorldLineReachesTheOtherPlayerAndHisReachesTheChatLog() throws Exception {
        Peer p = peer();
        menu(2, 0);                                          // 其他 -> 发言
        waitFor("the chat input", new Callable<Boolean>() {
            public Boolean call() { return Game.current() instanceof TextBox; }
        });
        Emu.type("privet");
        Emu.press("SOFT2");                                  // 发送: 3002 (0, "", text)
        assertEquals(Arrays.asList(0, me().name, "privet"), line(p));
        p.send(3002, Peer.body((byte) 0, "", "zdravstvuy"));
        chatLog("[世界]" + p.name + ":zdravstvuy");
    }

    @Test
    public void job13AFriendsProfileHelpAndPrivateLineReachHimAndTheListsChange() throws Exception {
        final Accounts.Role me = me();
        Peer p = peer();
        me.friends.add(p.name);
        me.blocked.add("Враг");
        menu(1, 2);                                          // 社交 -> 好友: 2004(0)
        Game.waitKind(Game.game.view, 26);
        assertEquals(Arrays.asList(p.name), Game.game.tracker.entries);
        friendOption(1);                                     // Обзор: 1006 while he is online
        Game.waitKind(Game.game.view, 14);
        assertEquals(p.name, Game.game.tracker.friendPanel.profileName);
        Game.key(Game.SOFT_RIGHT);
        friendOption(0);                                     // Приват: 3002 (4, name, text)
        waitFor("the chat input", new Callable<Boolean>() {
            public Boolean call() { return Game.current() instanceof TextBox; }
        });
        Emu.type("drug");
        Emu.press("SOFT2");
        assertEquals(Arrays.asList(4, me.name, "drug"), line(p));
        menu(1, 2);
        friendOption(4);                                     // Друзья: 3005 puts a request on his list
        request(p, "3 " + me.name);
        p.send(3006, Peer.body(me.name, (byte) 0));          // he agrees: a notice reaches the phone
        notice(p.name + " согласился");
        menu(1, 2);
        friendOption(5);                                     // Удалить: 3003(name, 0, 1)
        waitFor("the friend deleted", new Callable<Boolean>() {
            public Boolean call() { return me.friends.isEmpty() && Game.game.tracker.entries.isEmpty(); }
        });
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(Game.game.view, 0);

        menu(1, 3);                                          // 黑名单: 2004(1)
        Game.waitKind(Game.game.view, 26);
        assertEquals(Arrays.asList("Враг"), Game.game.tracker.entries);
        Game.key(Game.FIRE);
        Game.waitKind(Game.game.view, 27);
        Game.key(Game.FIRE);                                 // option 0 unblocks: 3003(name, 1, 1)
        waitFor("the name unblocked", new Callable<Boolean>() {
            public Boolean call() { return me.blocked.isEmpty(); }
        });
    }

    @Test
    public void job14InvitesToANearbyPlayerReachHisRequestListAndHisAnswersComeBack() throws Exception {
        Accounts.Role me = me();
        Peer p = peer();
        command(p.name, 5);                                  // 邀队: 3502(1, name)
        request(p, "1 " + me.name);
        p.send(3503, Peer.body((byte) 1, me.name, (byte) 1));   // he refuses
        notice(p.name + " отказался");

        command(p.name, 11);                                 // 邀会: 3702(1, name) and the 8401 prompt
        request(p, "5 " + me.name);
        assertEquals(me.name, p.await(8401).in().readUTF());
        p.send(4202, Peer.body((byte) 0, 41, (byte) 0, me.name));   // he takes it: 3704 to him, a notice to the phone
        DataInputStream joined = p.await(3704).in();
        assertEquals(0, joined.readByte());
        notice(p.name + " вступил в гильдию");
    }

    @Test
    public void job14bDuelAndCourtshipReachTheOthersRequestListAndTheAnswersComeBack() throws Exception {
        Accounts.Role me = me();
        Peer p = peer();
        command(p.name, 8);                                  // 决斗: 8401(0, name)
        request(p, "6 " + me.name);
        p.send(8402, Peer.body((byte) 0, me.name, (byte) 0));   // he accepts
        notice(p.name + " принял вызов на дуэль");
        command(p.name, 10);                                 // 求爱: 2012(name), twice while it waits
        request(p, "8 " + me.name);
        command(p.name, 10);
        notice("У " + p.name + " уже есть ваш запрос");
        p.send(2013, Peer.body(me.name, (byte) 1));          // he refuses
        notice(p.name + " отверг");

        onTheMap();                                          // out of picking mode
        p.send(8401, Peer.body((byte) 0, me.name));          // he challenges the phone: its line marks the request list
        waitFor("the request list marked", new Callable<Boolean>() {
            public Boolean call() { return Game.game.tracker.newRequests; }
        });
        answerRequest(p.name, 0);                            // 同意: 8402(0, name, 0)
        assertTrue(text(p.await(3004)).startsWith(me.name + " принял вызов"));
        p.send(2012, Peer.body(me.name));                    // he courts the phone: 拒绝, 2013(name, 1)
        answerRequest(p.name, 1);
        assertTrue(text(p.await(3004)).startsWith(me.name + " отверг"));
    }

    @Test
    public void job14cANewcomerShownWithHisKillsAndDeathsGetsTheirLine() throws Exception {
        shown(0x7F0001, "Боец", 3, 0);                       // 2103 with the 杀/亡 counts
        assertTrue(((boolean[]) AccountTest.get(Game.game.tracker, "showsKills"))[slot(0x7F0001)]);
        gone(0x7F0001);
    }

    @Test
    public void job14dTheOneWhoLeavesTakesHisKillsAndDeathsWithHim() throws Exception {
        shown(0x7F0002, "Боец", 3, 0);
        shown(0x7F0003, "Гость", -1, 0);                     // no counts
        gone(0x7F0002);                                      // the last slot moves into his
        assertEquals(0, ((short[]) AccountTest.get(Game.game.tracker, "kills"))[slot(0x7F0003)]);
        gone(0x7F0003);
    }

    @Test
    public void job14eTwoBelowThePlayerLeaveTheOneAboveHisBarAndName() throws Exception {
        shown(0x7F0004, "Нижний", -1, 10);                   // drawn after the player, labelled
        shown(0x7F0005, "Нижний2", -1, 10);
        shown(0x7F0006, "Верхний", -1, -10);                 // drawn before him
        waitFor("his bar drawn frame after frame", new Callable<Boolean>() {   // barTimers counts the draws down
            public Boolean call() throws Exception { return ((short[]) AccountTest.get(Game.game.tracker, "barTimers"))[slot(0x7F0006)] < -5; }
        });
        for (int id = 0x7F0004; id <= 0x7F0006; id++) {
            gone(id);
        }
    }

    /**
     * 2103 through the phone's message path: a character standing with his bar shown dy below the
     * player's spot (kills 0 or more: that many, 1 death)
     */
    private static void shown(int id, String name, int kills, int dy) throws Exception {
        java.util.List<Object> f = new java.util.ArrayList<Object>(Arrays.<Object>asList((short) Game.game.currentMap, 0, (byte) 0,
                (long) id | 0x81L << 47, (byte) (kills < 0 ? 0 : 0x80), (byte) 0, Game.game.player.posX << 21, Game.game.player.posY + dy << 21));
        if (kills >= 0) {
            f.addAll(Arrays.<Object>asList((short) kills, (short) 1));
        }
        f.addAll(Arrays.<Object>asList(name, (byte) 0, 0L, 0L, 0, (short) -1));
        Game.game.handleMessage((short) 2103, (byte) 0, new DataInputStream(new java.io.ByteArrayInputStream(Peer.body(f.toArray()))));
    }

    /** 2104: he has left the map */
    private static void gone(int id) throws Exception {
        Game.game.handleMessage((short) 2104, (byte) 0, new DataInputStream(new java.io.ByteArrayInputStream(Peer.body(id))));
    }

    private static int slot(int id) {
        for (int i = 0; i < Game.game.tracker.count; i++) {
            if (Game.game.tracker.ids[i] == id) {
                return i;
            }
        }
        throw new AssertionError("no slot for " + id);
    }

    private static String text(Peer.Msg m) throws Exception {
        return m.in().readUTF();
    }

    @Test
    public void job15AnInviteAcceptedMakesATeamWithRealBarsItsLinesAndItsEnd() throws Exception {
        Accounts.Role me = me();
        Peer p = peer();
        p.send(3502, Peer.body((byte) 1, me.name));          // he invites the phone
        menu(1, 5);                                          // 请求列表: 3500
        Game.waitKind(Game.game.view, 26);
        assertEquals(Arrays.asList(p.name), Game.game.tracker.entries);
        Game.key(Game.FIRE);
        Game.waitKind(Game.game.view, 27);
        Game.key(Game.FIRE);                                 // 同意: 3503(1, name, 0) -> 3503 and 3513 to both
        waitFor("the team", new Callable<Boolean>() {
            public Boolean call() { return Game.game.player.inTeam && Game.game.tracker.chatPanel.memberNames != null; }
        });
        final ChatPanel team = Game.game.tracker.chatPanel;
        assertEquals(Arrays.asList(p.name, me.name), Arrays.asList(team.memberNames));   // the leader first
        assertEquals(Accounts.roleNamed(p.name).id, p.await(3513).in().readInt());
        Accounts.roleNamed(p.name).hp = 40;                  // his hp reaches the phone with 3505
        waitFor("his hp", new Callable<Boolean>() {
            public Boolean call() { return team.hp[0] == 40; }
        });
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(Game.game.view, 0);
        int y = (GameCanvas.inputMode == 0 ? 45 : 45 + GameCanvas.fontSize) + 1;
        Thread.sleep(300);
        int at80 = Emu.screenshot().getRGB(2 + 20, y) & 0xFFFFFF;   // the bar is 40% full, not full
        assertTrue(Integer.toHexString(at80), at80 != (GameCanvas.palette[4][0] & 0xFFFFFF));
        p.send(3002, Peer.body((byte) 2, "", "komanda"));   // a team line
        chatLog("[队伍]" + p.name + ":komanda");
        Game.key('#');                                       // 切换 twice to the team's log, whose 发言 says on channel 2
        for (final String log : new String[] {"综合", "私聊", "队伍"}) {
            waitFor("the log " + log, new Callable<Boolean>() {
                public Boolean call() { return Game.current() instanceof Form && ((Form) Game.current()).getTitle().endsWith(log); }
            });
            Emu.press(log.equals("队伍") ? "SOFT1" : "SOFT2");
        }
        Emu.press("DOWN");
        Emu.press("SELECT");
        waitFor("the chat input", new Callable<Boolean>() {
            public Boolean call() { return Game.current() instanceof TextBox; }
        });
        Emu.type("da");
        Emu.press("SOFT2");
        assertEquals(Arrays.asList(2, me.name, "da"), line(p));

        menu(1, 0);                                          // 队伍 -> 离开队伍: 3507, he gets 3508
        Game.waitKind(Game.game.view, 56);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        waitFor("the team left", new Callable<Boolean>() {
            public Boolean call() { return !Game.game.player.inTeam && !Game.game.player.inTransaction; }
        });
        assertTrue(p.await(3508).in().readInt() >= 0);
        assertEquals(-1, Accounts.roleNamed(p.name).team);
    }

    @Test
    public void job16GuildJoinMembersExpelApplyToLeaveAndForcedQuit() throws Exception {
        final Accounts.Role me = me();
        Peer p = peer();
        p.send(3702, Peer.body((byte) 0, me.name));          // he asks to join the phone's guild
        answerRequest(p.name, 0);                            // 同意: 3703(0, name, 0) -> 3704 to him
        assertEquals(0, p.await(3704).in().readByte());
        menu(1, 1);                                          // 公会 -> 公会成员: 3710
        Game.waitKind(Game.game.view, 55);
        Game.key(Game.FIRE);
        Game.waitKind(Game.game.view, 26);
        assertTrue(Game.game.tracker.entries.contains(p.name) && Game.game.tracker.entries.contains(me.name));
        while (!p.name.equals(Game.game.tracker.entries.elementAt(Game.game.tracker.index))) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);                                 // his options: 私聊 观察 开除
        Game.waitKind(Game.game.view, 27);
        Game.key(Game.UP);                                   // 开除: 3716 -> 3717 to him
        Game.key(Game.FIRE);
        p.await(3717);
        assertTrue(!Game.game.tracker.entries.contains(p.name) && Accounts.roleNamed(p.name).guildId == -1);
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(Game.game.view, 0);
        p.send(3702, Peer.body((byte) 0, me.name));          // he asks to join again
        answerRequest(p.name, 0);
        assertEquals(0, p.await(3704).in().readByte());

        p.send(3706, Peer.body(me.guildId));                 // he applies to leave: the leader's list
        answerRequest(p.name, 0);                            // 同意: 3707(name, 0) -> 3708 to him
        assertEquals(0, p.await(3708).in().readByte());
        assertEquals(-1, Accounts.roleNamed(p.name).guildId);

        menu(1, 1);                                          // 强制退会 -> 是: 3709
        Game.waitKind(Game.game.view, 55);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitKind(Game.game.view, 32);
        Game.key(Game.SOFT_LEFT);
        waitFor("the guild quit", new Callable<Boolean>() {
            public Boolean call() { return Game.game.player.guildId == -1 && me.guildId == -1; }
        });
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

    /** picking mode ('*'), fire until name is focused, then option of the command menu */
    private static void command(final String name, int option) throws Exception {
        Game.key('*');
        waitFor(name + " focused", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                if (!name.equals(Game.game.tracker.focusName)) {
                    Game.key(Game.FIRE);
                }
                return name.equals(Game.game.tracker.focusName);
            }
        });
        Game.key(Game.SOFT_LEFT);
        Game.waitKind(Game.game.view, 24);
        for (int i = 0; i < option; i++) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
    }

    /** an option of the selected friend in the friend list (kind 26) */
    private static void friendOption(int option) throws Exception {
        Game.waitKind(Game.game.view, 26);
        Game.key(Game.FIRE);
        Game.waitKind(Game.game.view, 27);
        for (int i = 0; i < option; i++) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
    }

    /** the phone's request list: name's row answered (option 0 同意, 1 拒绝), and the row gone */
    private static void answerRequest(String name, int option) throws Exception {
        menu(1, 5);
        Game.waitKind(Game.game.view, 26);
        assertEquals(Arrays.asList(name), Game.game.tracker.entries);
        Game.key(Game.FIRE);
        Game.waitKind(Game.game.view, 27);
        if (option > 0) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
        waitFor("the request answered", new Callable<Boolean>() {
            public Boolean call() { return Game.game.view.kind == 26 && Game.game.tracker.entries.isEmpty(); }
        });
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(Game.game.view, 0);
    }

    /** a 3004 notice shown over the map */
    private static void notice(final String text) throws Exception {
        waitFor("the notice " + text, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                if (Game.game.view.kind == 98) {
                    Game.key(Game.SOFT_RIGHT);                // the phone's own message first
                }
                return Game.game.view.kind == 87 && Game.game.tracker.currentName.startsWith(text);
            }
        });
        Game.key(Game.SOFT_RIGHT);
        Game.waitKind(Game.game.view, 0);
    }

    /** the chat log (#) holds line; back to the map */
    private static void chatLog(final String line) throws Exception {
        waitFor("the line shown", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Game.key('#');
                Game.waitForm();
                Form log = (Form) Game.current();
                String text = "";
                for (int i = 0; i < log.size(); i++) {
                    text += ((StringItem) log.get(i)).getText();
                }
                Emu.press("SOFT1");                          // the command menu: 返回
                Emu.press("SELECT");
                waitFor("the map", new Callable<Boolean>() {
                    public Boolean call() { return Game.current() instanceof GameCanvas; }
                });
                return text.contains(line);
            }
        });
    }

    /** the next chat line that reaches the peer: channel, sender, text */
    private static java.util.List<Object> line(Peer p) throws Exception {
        DataInputStream in = p.await(3002).in();
        in.readUnsignedByte();
        return Arrays.<Object>asList((int) in.readByte(), in.readUTF(), in.readUTF());
    }

    /** waits for a row "type name" on the peer's request list (3500) */
    private static void request(final Peer p, final String row) throws Exception {
        waitFor("the request " + row, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                p.send(3500, Peer.body(p.name));
                DataInputStream in = p.await(3500).in();
                String rows = "";
                for (int n = in.readShort(); n > 0; n--) {
                    rows += in.readByte() + " " + in.readUTF() + ";";
                }
                return rows.contains(row + ";");
            }
        });
    }

    /** a second player in the world beside the phone, its welcome read */
    private static Peer peer() throws Exception {
        Peer p = new Peer(0, 0);
        p.await(3002);
        return p;
    }

    /** the player's character at the stand-in */
    private static Accounts.Role me() {
        return Accounts.session(NetworkClient.sessionToken).role;
    }

    private static void waitFor(String what, Callable<Boolean> c) throws Exception {
        Game.waitFor(what, c);
    }
}
