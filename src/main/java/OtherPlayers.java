import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class OtherPlayers {

    /**
     * Moves the selection up one row. It wraps from the first entry to the last and scrolls the
     * page when the selection leaves it.
     */
    public final void advance() {
        cursor = 0;

        // arrowTick is reset only when the arrow was idle, so a held key keeps counting.
        if (!arrowActive) {
            arrowTick = 0;
        }
        arrowActive = true;

        index--;
        cameraStep = 5;

        if (lastCode == 28) {
            cameraStep = 18;
        }

        pendingFlag = 0;

        // Wrap around to the last entry and show the final page
        if (index < 0) {
            index = (short) (entries.size() - 1);
            // With 10 entries and pageSize 4, index becomes 9 and firstVisible becomes 6, so the
            // last page is full. With no entries, index becomes -1 and firstVisible 0.
            firstVisible = (short) Math.max(0, index - pageSize + 1);
            return;
        }

        if (index < firstVisible) {
            // For example, with firstVisible 4, pageSize 4 and index 3, firstVisible becomes 0.
            firstVisible = (short) Math.max(0, firstVisible - pageSize);
        }
    }
    Vector entries = new Vector();
    String selectedName = null;

    Tools display2;
    private short firstVisible = 0;
    private Game game;
    protected ChatPanel chatPanel;
    protected Avatar avatar;
    short index = 0;

    /**
     * Reads one map update. Updates whose leading short differs from game.mapId are dropped before
     * anything else is read. Each case reads only its own fields in stream order and then returns,
     * so the read order in a case must match the layout of that update type. Any read failure is
     * printed and the rest of the update is dropped.
     */
    private void readUpdate(DataInputStream stream) {
        try {
            short tag;
            if ((tag = stream.readShort()) != game.mapId) {
                return;
            }
            // The header byte holds the update type in its upper bits and a sub type in the lowest two
            byte header;
            // The arithmetic shift keeps the sign, so a header with the top bit set gives a
            // negative type and falls to default. For example, header 29 gives type 7 and subType
            // 1.
            byte type = (byte) ((header = stream.readByte()) >> 2);
            byte subType = (byte) (header & 3);
            short x = Tools.scaleCoord(stream.readShort(), false);
            short y = Tools.scaleCoord(stream.readShort(), false);

            switch (type) {

                case 0:
                case 1:
                case 2:
                case 3:
                case 19: {

                    String targetName = stream.readUTF();

                    // When the update names the local player, the fields after the name are left
                    // unread and nothing is applied.
                    if (!targetName.equals(game.player.name)) {
                        int confirm = stream.readInt();
                        int power = stream.readInt();
                        byte armor = 1;
                        byte grade = 0;
                        byte weapon = 0;

                        // Only type 3 carries grade, armor and weapon. Other types keep armor 1,
                        // grade 0 and weapon 0.
                        if (type == 3) {
                            grade = (byte) stream.readInt();
                            armor = stream.readByte();
                            weapon = stream.readByte();
                        }

                        // Confirm 2 with skill type 72 is rewritten as type 2, confirm 3 and power
                        // 0 before it is applied.
                        if (confirm == 2 && GameData.skillType((byte) power) == 72) {
                            type = 2;
                            confirm = 3;
                            power = 0;
                        }

                        // The arguments land in applyEntry's power, armor and grade parameters in
                        // that order: confirm, then power, then armor.
                        applyEntry(targetName, type, subType, confirm, power, armor, x, y, (short) 0, false, false, grade == 1, weapon);
                    }

                    return;
                }

                case 4: {

                    String targetName = stream.readUTF();
                    int confirm = stream.readInt();
                    int power = stream.readInt();
                    short eligible = stream.readShort();
                    byte newValue = stream.readByte();

                    String requester = "";
                    byte armor = 1;

                    // A zero amount is replaced by 9998, so the damage display never receives 0
                    // from this path.
                    if (eligible == 0) {
                        eligible = 9998;
                    }

                    // The rest of the layout depends on the values just read. A uid follows only
                    // when newValue is 0 and eligible is not 9998. Otherwise a requester name and
                    // an armor byte follow.
                    if (newValue == 0 && eligible != 9998) {

                        long targetUid = stream.readLong();

                        if (Monsters.list != null && targetName.equals(game.player.name)) {
                            Actor[] monsters = Monsters.list;

                            for (byte i = 0; i < Monsters.list.length; i++) {

                                if (targetUid == monsters[i].uid) {

                                    monsters[i].hitTimer = 120;
                                    break;
                                }
                            }
                        }
                    } else {

                        requester = stream.readUTF();
                        armor = stream.readByte();

                        if (confirm == 2 && GameData.skillType((byte) power) == 72) {
                            confirm = 3;
                            power = 1;
                        }

                        if (targetName.equals(game.player.name)) {

                            // The requester's slot gets 120 in ammo. Only the first matching name
                            // is changed.
                            for (byte i = 0; i < count; i++) {

                                if (requester.equals(names[i])) {
                                    ammo[i] = 120;
                                    break;
                                }
                            }
                        }
                    }

                    // Updates aimed at the local player always return inside this block, so the
                    // code below only handles other players.
                    if (targetName.equals(game.player.name)) {
                        boolean showAttack = false;
                        // A reaction is shown only with a current target, and then only when
                        // newValue is nonzero or some living monster is within distance 60 of the
                        // player.
                        if (game.scene.currentTarget == null) {
                            showAttack = false;
                        } else {
                            if (newValue != 0) {
                                showAttack = true;
                            } else if (Monsters.list != null) {
                                for (byte i = 0; i < Monsters.list.length; i++) {

                                    Actor npc;

                                    if (!(npc = Monsters.list[i]).isDead() && Geometry.distance(npc, game.player) < 60) {
                                        showAttack = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (showAttack) {
                            // In state 112, or in state 9 once its action has run out, the player
                            // is not hurt. A damage number appears only for confirm 2 with skill
                            // type 0.
                            if (game.player.state == 112 || (game.player.state == 9 && game.player.actionTime >= game.player.actionLength)) {
                                if (confirm == 2 && GameData.skillType((byte) power) == 0) {
                                    Game.showDamage((short) -eligible, game.player, game.player.posX, game.player.posY, (byte) 0);
                                }
                            } else {
                                game.player.hurt(null, (byte) confirm, (byte) power, (byte) 4, (byte) 3, (byte) 62, eligible, false);
                            }
                            // The effect starts only while effectActive is false, so repeated
                            // updates do not restart a running effect.
                            if (newValue != 0 && confirm == 2 && !game.player.effectActive) {
                                game.player.effectActive = true;
                                game.player.effect.init(game.player.direction, game.player.posX, game.player.posY, (short) 0, (short) 0, false, game.player.direction);
                                game.player.effect.start((byte) power, GameData.effectType((byte) power), game.player.posX + GameData.spriteWidth / 2, game.player.posY + GameData.spriteHeight, GameData.effectSpeed((byte) power), armor);
                                return;
                            }
                        }

                        return;
                    }


                    // Other players' entries change only while viewMode is 0.
                    if (game.viewMode == 0) {

                        // The loop does not stop at the first match, so every slot with this name
                        // shows the number.
                        if (newValue == 1 && requester.equals(game.player.name)) {

                            for (byte i = 0; i < count; i++) {

                                if (targetName.equals(names[i])) {
                                    Game.showDamage((short) -eligible, null, choiceCodes[i], choiceLevels[i], (byte) 4);
                                }
                            }
                        } else {
                            // The armor byte is passed as applyEntry's weapon, and its armor
                            // argument is 0.
                            applyEntry(targetName, type, subType, confirm, power, 0, x, y, eligible, newValue != 0, newValue == 1, false, armor);
                        }
                    }

                    return;
                }

                case 6: {

                    long uid = stream.readLong();
                    byte confirm = stream.readByte();
                    byte power = stream.readByte();
                    String targetName = stream.readUTF();

                    if (Monsters.list != null) {

                        for (byte i = 0; i < Monsters.list.length; i++) {

                            // Only the first live monster with this uid that has no pending hit
                            // takes it. Later hits are dropped until hasHit is cleared.
                            if (uid == Monsters.list[i].uid && !Monsters.list[i].removed && !Monsters.list[i].hasHit) {

                                (Monsters.list[i]).hasHit = true;
                                (Monsters.list[i]).hitType = confirm;
                                (Monsters.list[i]).hitLevel = power;
                                (Monsters.list[i]).hitX = x;
                                (Monsters.list[i]).hitY = y;
                                (Monsters.list[i]).hitDir = subType;
                                (Monsters.list[i]).hitSource = targetName;
                                return;
                            }
                        }
                    }

                    return;
                }

                case 7: {

                    // The leading byte is read only to keep the stream aligned.
                    stream.readByte();
                    int confirm = stream.readInt();
                    long uid = stream.readLong();
                    byte power = stream.readByte();
                    byte armor = stream.readByte();
                    short eligible = stream.readShort();

                    if (eligible == 0) {
                        eligible = 9998;
                    }

                    // Hits not credited to this session's player are shown with 9999.
                    if (confirm != Session.playerId) {
                        eligible = 9999;
                    }

                    if (Monsters.list != null) {
                        for (byte i = 0; i < Monsters.list.length; i++) {
                            if (uid == Monsters.list[i].uid && !Monsters.list[i].removed) {

                                // Other players' hits play the hurt reaction unless the monster is
                                // in state 5. Own hits, and hits on a monster in state 5, only
                                // show the number.
                                if (confirm != Session.playerId && Monsters.list[i].state != 5) {
                                    Monsters.list[i].hurt(null, power, armor, (byte) 4, (byte) 0, (byte) 62, eligible, false);
                                    return;
                                } else {
                                    Game.showDamage((short) -eligible, Monsters.list[i], (Monsters.list[i]).posX, (Monsters.list[i]).posY, (byte) 4);
                                    return;
                                }
                            }
                        }
                    }

                    return;
                }

                case 11: {

                    long uid = stream.readLong();
                    byte confirm = stream.readByte();
                    byte power = stream.readByte();

                    for (byte i = 0; i < game.companions.length; i++) {

                        if (game.companions[i] != null && uid == game.companions[i].uid && !(game.companions[i]).removed && (game.companions[i]).visible && !(game.companions[i]).hasHit) {

                            (game.companions[i]).hasHit = true;
                            (game.companions[i]).hitType = confirm;
                            (game.companions[i]).hitLevel = power;
                            (game.companions[i]).hitX = x;
                            (game.companions[i]).hitY = y;
                            (game.companions[i]).hitDir = subType;
                            (game.companions[i]).hitSource = "";
                            break;
                        }
                    }

                    return;
                }

                case 12: {

                    byte confirm = stream.readByte();
                    int power = stream.readInt();
                    long uid = stream.readLong();
                    byte armor = stream.readByte();
                    byte grade = stream.readByte();
                    short eligible = stream.readShort();
                    if (eligible == 0) {
                        eligible = 9998;
                    }
                    // A hit counts as own only when confirm is 0 and power equals
                    // Session.playerId. Anything else is shown with 9999.
                    if (confirm != 0 || power != Session.playerId) {
                        eligible = 9999;
                    }

                    for (byte i = 0; i < game.companions.length; i++) {

                        if (game.companions[i] != null && uid == game.companions[i].uid && !(game.companions[i]).removed && (game.companions[i]).visible && !(game.companions[i]).hasHit) {
                            if (confirm == 0 && power == Session.playerId || game.companions[i].state == 5) {
                                // Companion 0 draws its number on layer 0, and the others on layer
                                // 4.
                                Game.showDamage((short) -eligible, game.companions[i], game.companions[i].posX, game.companions[i].posY, (byte) (i == 0 ? 0 : 4));
                                return;
                            }
                            game.companions[i].hurt(null, armor, grade, (byte) 4, (byte) 0, (byte) 62, eligible, false);
                            return;
                        }
                    }

                    return;
                }

                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For example, isBitSet(6, 1) is true and isBitSet(6, 0) is false.
     */
    public static boolean isBitSet(int byte1, int bit) {
        return (byte1 >> bit & 1) == 1;
    }

    /**
     * Companions are drawn in two passes split on the player's depth line (posY + depthOffset).
     * Forward draws those at or above it, and the other pass draws those below, so the player sits
     * between them. Same-team labels are drawn 27 pixels above, in the second pass only.
     */
    private void updateNearby(boolean forward) {
        for (byte i = 0; i < game.companions.length; i++) {

            if (forward) {
                if (game.companions[i] != null && game.companions[i].visible && game.companions[i].posY + game.companions[i].depthOffset <= game.player.posY + game.player.depthOffset) {

                    (game.companions[i]).update();
                    (game.companions[i]).draw();
                }
            } else if (game.companions[i] != null && game.companions[i].visible) {

                if (game.companions[i].posY + game.companions[i].depthOffset > game.player.posY + game.player.depthOffset) {

                    (game.companions[i]).update();
                    (game.companions[i]).draw();
                }

                if (game.displayMode != 1 && game.companions[i].team == game.player.team) {
                    game.drawLabel(game.companions[i].name, (game.companions[i].posX - game.player.viewX) + 1, (game.companions[i].posY - game.player.viewY) - 27, 0, game.companions[i].highlighted ? 4 : game.companions[i].team == game.player.team ? 8 : 9);
                }
            }
        }
    }

    // Builds a run of spaces at least 12 pixels wide
    private void buildPadding() {
        // The padding is built once, and later calls keep the cached string.
        if (pendingText != null) {
            return;
        }
        int stringWidth = Game.font.stringWidth(" ");
        // With a space 5 pixels wide, 12 / 5 = 2 and 2 * 5 = 10 < 12, so 3 spaces (15 pixels) are
        // used.
        byte label = (byte) (12 / stringWidth);

        if (label * stringWidth < 12) {
            label++;
        }
        pendingText = " ";
        for (byte i = 0; i < label - 1; i++) {
            pendingText = new StringBuffer().append(pendingText).append(" ").toString();
        }
    }

    String focusName = null;
    private static boolean hasFlag10(short flag) {
        if ((flag & 0x10) > 0) {
            return true;
        }
        return false;
    }

    public static boolean hasFlag20(short flag) {
        if ((flag & 0x20) > 0) {
            return true;
        }
        return false;
    }

    public static boolean hasFlag80(short flag) {
        if ((flag & 0x80) > 0) {
            return true;
        }
        return false;
    }

    private short anchorX;
    private short anchorY;

    private boolean isStall;
    private boolean containsId(int idx) {
        // With no friend list, no id matches.
        if (game.player.friendIds == null) {
            return false;
        }

        for (int i = 0; i < game.player.friendIds.length; i++) {
            if (idx == game.player.friendIds[i]) {
                return true;
            }
        }

        return false;
    }

    public static boolean hasFlag8(short flag) {
        if ((flag & 0x8) > 0) {
            return true;
        }
        return false;
    }

    public static boolean hasFlag1(short flag) {
        if ((flag & 0x1) != 1) {
            return false;
        }
        return true;
    }

    private byte cursor;

    /**
     * Finds the slot by name. Unknown names are ignored. guildIds is 2 while an entry walks to a
     * new spot, 1 while it acts in place and 0 when idle.
     */
    public final void applyEntry(String targetName, byte action, byte subType, int power, int armor, int grade, short x, short y, short eligible, boolean visible, boolean newValue, boolean line, byte weapon) {

        boolean entryFound = false;
        short targetIndex = -1;

        for (byte i = 0; i < count; i++) {

            if (names[i].equals(targetName)) {
                entryFound = true;
                targetIndex = i;
                break;
            }
        }

        if (!entryFound) {
            return;
        }

        // Action 1 only returns the entry to idle.
        if (action == 1) {
            guildIds[targetIndex] = 0;
            return;
        }

        // While an entry already acts in place, a new action 4 only shows its number. An amount of
        // magnitude 9999 is never shown.
        if (guildIds[targetIndex] == 1 && attackTimer[targetIndex] != 4 && action == 4) {
            if (Math.abs(eligible) != 9999) {
                Game.showDamage((short) -eligible, null, choiceCodes[targetIndex], choiceLevels[targetIndex], (byte) 0);
            }
            return;
        }

        if (action == 4) {
            if (Math.abs(eligible) != 9999) {
                Game.showDamage((short) -eligible, null, choiceCodes[targetIndex], choiceLevels[targetIndex], (byte) 0);
            }
            // The bubble restarts only when none is running or a different one is in slot 1.
            if (bubble[targetIndex] == null || bubble[targetIndex][1] != 62) {
                bubble[targetIndex] = new int[5];
                game.animations[2].start(62, 0, bubble[targetIndex]);
            }
        } else if (action == 19 && (bubble[targetIndex] == null || bubble[targetIndex][1] != 65)) {
            bubble[targetIndex] = new int[5];
            game.animations[2].start(65, 0, bubble[targetIndex]);
        }

        // An entry already acting in place keeps its current action for any nonzero action.
        if (action != 0 && guildIds[targetIndex] == 1) {
            return;
        }

        if (action == 4 && visible) {
            if (power == 2 && bubbles[targetIndex] == null) {
                bubbles[targetIndex] = new BattleEffect(game);
                bubbles[targetIndex].init(attackTypes[targetIndex], choiceCodes[targetIndex], choiceLevels[targetIndex], (short) 0, (short) 0, false, (byte) 0);
                bubbles[targetIndex].start((byte) hpValues[targetIndex], GameData.effectType((byte) armor), choiceCodes[targetIndex] + 10, choiceLevels[targetIndex] + GameData.spriteHeight, GameData.effectSpeed((byte) armor), weapon);
            }
        }

        // The animation state arrays are reallocated, so the new animation starts from zeroed
        // state.
        locked[targetIndex] = line;
        attackTimer[targetIndex] = action;
        kind[targetIndex] = subType;
        exps[targetIndex] = power;
        hpValues[targetIndex] = armor;
        mpValues[targetIndex] = grade;
        memberStats[targetIndex] = new int[5];
        memberPrevStats[targetIndex] = new int[5];
        byte frameId = 0;

        switch (action) {
            case 0:
                frameId = 19;
                break;
            case 3:
                // This is 0, because memberStats was reallocated just above.
                frameId = (byte) memberStats[targetIndex][1];
                break;
            case 2:
                frameId = (byte) (GameData.comboFrames[groupB[targetIndex]][0] >> 8);
                // The combo index restarts at 0. advanceAnimation steps it up to hpValues.
                mpValues[targetIndex] = 0;
                break;
            case 4:
                frameId = 1;
                break;
        }

        game.animations[groupB[targetIndex]].start(GameData.animationId(frameId, subType, flags[targetIndex]), 0, memberStats[targetIndex]);

        // A moved entry walks to its new position instead of acting at once
        if (action != 4 && (choiceCodes[targetIndex] != x || choiceLevels[targetIndex] != y)) {
            // All four waypoints get the target, and the entry is set to walking instead of
            // acting.
            for (byte i = 0; i < frameSetX[targetIndex].length; i++) {
                frameSetX[targetIndex][i] = x;
                frameSetY[targetIndex][i] = y;
            }
            coordFlags[targetIndex] = 0;
            guildIds[targetIndex] = 2;
            return;
        }

        // refreshSprite acts only for action 3.
        refreshSprite(targetIndex);
        guildIds[targetIndex] = 1;
    }

    private int arrowDirection = 0;
    private boolean arrowActive;

    private int arrowTick;
    private String pendingText = null;

    /**
     * This is the number of rows per screen. A screen 320 high with fontHeight 16 gives 320 / 20 =
     * 16 rows.
     */
    private byte pageSize = (byte) (Game.screenHeight / (Game.fontHeight + 4));

    /**
     * Empties both lookup tables and clears every slot up to Game.maxPlayers. coordX is set to -1,
     * and fresh 4-entry waypoint arrays are allocated.
     */
    public final void reset2() {
        byNameTable.clear();
        byIdTable.clear();
        count = 0;

        for (int i = 0; i < Game.maxPlayers; i++) {
            ids[i] = 0;
            names[i] = "";
            choiceCodes[i] = 0;
            choiceLevels[i] = 0;
            flags[i] = 0;
            groupB[i] = 0;
            costs[i] = 0;
            ammo[i] = 0;
            barValue[i] = 0;
            hasExtraZ[i] = false;
            effectIds[i] = 0;
            extraX[i] = 0;
            deaths[i] = 0;
            expires[i] = 0L;
            armor[i] = 0;
            locked[i] = false;
            guildIds[i] = 0;
            coordFlags[i] = 0;
            coordX[i] = -1;
            memberStats[i] = null;
            frameSetX[i] = new short[4];
            frameSetY[i] = new short[4];
            items[i] = null;
            bubbles[i] = null;
            buffIds[i] = null;
            bubble[i] = null;
            memberPrevStats[i] = null;
        }
    }

    private short extraX[] = new short[Game.maxPlayers];

    public short count = 0;
    private Hashtable byNameTable = new Hashtable();
    private Hashtable byIdTable = new Hashtable();

    private void refreshSprite(short index) {
        if (attackTimer[index] != 3) {
            return;
        }

        active[index] = false;
        byte menuId = GameData.castAnimation((byte) hpValues[index]);
        memberStats[index][1] = -1;
        game.animations[groupB[index]].start(GameData.animationId(menuId, kind[index], flags[index]), 0, memberStats[index]);

        if (items[index] == null) {
            items[index] = new BattleEffect(game);
        }

        items[index].init(kind[index], choiceCodes[index], choiceLevels[index], gold[index], hpMax[index], grades[index] != -1, grades[index]);
        byte num = GameData.effectType((byte) hpValues[index]);
        byte frames[] = GameData.effectOffset((byte) hpValues[index]);
        byte point = GameData.effectSpeed((byte) hpValues[index]);
        // The anchor is capped at 3. For example, mpValues 7 with levelStep 3 gives 1 + 6 / 3 = 3,
        // and mpValues 1 gives 1.
        byte anchor = (byte) Math.min(3, (byte) (1 + (mpValues[index] - 1) / GameData.levelStep((byte) hpValues[index])));

        short dx = 0;
        short dy = 0;

        // Rotate the effect offset to the facing direction
        switch (kind[index]) {
            // A kind outside 0..3 leaves the offset at zero.
            case 0:
                dx = (short) frames[1];
                dy = (short) -frames[0];
                break;
            case 1:
                dx = (short) frames[0];
                dy = (short) frames[1];
                break;
            case 2:
                dx = (short) frames[1];
                dy = (short) frames[0];
                break;
            case 3:
                dx = (short) -frames[0];
                dy = (short) frames[1];
                break;
        }

        items[index].start((byte) hpValues[index], num, choiceCodes[index] + 10 + dx, choiceLevels[index] + GameData.spriteHeight + dy, point, anchor);
    }

    private byte bannerOffset = -10;

    /**
     * Returns three parallel vectors holding the names, costs and coordX of entries within 60 of
     * the player. The same position in each vector is the same entry. It also records the position
     * and stall flag of focusName.
     */
    private Vector[] collectNames() {

        Vector namesUsed = new Vector();
        Vector costsUsed = new Vector();
        Vector idsUsed = new Vector();
        Vector[] alists = new Vector[3];

        alists[0] = namesUsed;
        alists[1] = costsUsed;
        alists[2] = idsUsed;

        // The lock is on choiceCodes, so position reads here are coordinated with other code that
        // holds the same lock.
        synchronized (choiceCodes) {

            for (int i = 0; i < Math.min(count, Game.maxPlayers); i++) {

                if (Tools.distance(choiceCodes[i], game.player.posX, choiceLevels[i], game.player.posY) <= 60) {

                    namesUsed.addElement(names[i]);
                    costsUsed.addElement(new Short(costs[i]));
                    idsUsed.addElement(new Integer(coordX[i]));
                }

                if (focusName != null) {

                    // When several slots share the name, the last one wins.
                    if (names[i].equals(focusName)) {
                        anchorX = choiceCodes[i];
                        anchorY = choiceLevels[i];
                        isStall = hasFlag8(costs[i]);
                    }
                }
            }

            return alists;
        }
    }

    /**
     * Advances one entry's animation and action. Nothing runs in viewMode 1.
     */
    private void advanceAnimation(short idx) {

        if (game.viewMode == 1) {
            return;
        }

        drawEntity(idx, kind[idx], memberStats[idx], true, memberPrevStats[idx]);

        if (groupB[idx] == 2) {

            short x = (short) game.animations[groupB[idx]].frames[memberStats[idx][3]][2];
            short y = (short) game.animations[groupB[idx]].frames[memberStats[idx][3]][3];

            // The hover point is updated only when the current frame carries positive x and y.
            if (x > 0 && y > 0) {

                if ((groupB[idx] == 2 && attackTimer[idx] != 3) || attackTimer[idx] == 3 && GameData.skillType((byte) hpValues[idx]) == 66 || GameData.skillType((byte) hpValues[idx]) == 65 || GameData.skillType((byte) hpValues[idx]) == 67 || GameData.skillType((byte) hpValues[idx]) == 90) {

                    grades[idx] = kind[idx];
                    int hoverX = attackTimer[idx] == 3 ? (int) GameData.weaponOffsets[0][flags[idx]][grades[idx]][0] : kind[idx] == 3 ? -GameData.weaponOffsets[0][flags[idx]][kind[idx]][0] - 20 : (kind[idx] % 2 == 0 ? 1 : 2) * GameData.weaponOffsets[0][flags[idx]][kind[idx]][0];
                    gold[idx] = (short) (choiceCodes[idx] + hoverX);
                    hpMax[idx] = (short) (choiceLevels[idx] + GameData.weaponOffsets[0][flags[idx]][grades[idx]][1]);
                } else {
                    grades[idx] = -1;
                }
            }
        }

        if (attackTimer[idx] == 3 && !active[idx]) {
            // With no effect or an unlocked entry, active becomes true at once. Otherwise the
            // effect's update decides.
            active[idx] = items[idx] == null ? true : !locked[idx] ? true : (items[idx]).update(gold[idx], hpMax[idx], grades[idx] != -1, locked[idx]);
        }

        // Action state moves on only once slot 4 of the animation state reads 0.
        if (memberStats[idx][4] == 0) {

            switch (attackTimer[idx]) {

                case 0:

                    return;

                case 2:

                    // Each combo step restarts the animation with the next frame until mpValues
                    // reaches hpValues.
                    if (mpValues[idx] < hpValues[idx]) {
                        mpValues[idx]++;
                        short current = (short) (GameData.comboFrames[groupB[idx]][mpValues[idx]] >> 8);
                        game.animations[groupB[idx]].start(GameData.animationId((byte) current, kind[idx], flags[idx]), 0, memberStats[idx]);
                        return;
                    }

                    break;

                case 3:

                    // Action 3 holds the idle pose until its effect reports active, and then drops
                    // the effect.
                    if (!active[idx]) {
                        if (memberStats[idx][1] != GameData.animationId(GameData.idleFrames[kind[idx]], kind[idx], flags[idx])) {
                            game.animations[groupB[idx]].start(GameData.animationId(GameData.idleFrames[kind[idx]], kind[idx], flags[idx]), 0, memberStats[idx]);
                        }
                        return;
                    } else {
                        items[idx] = null;
                    }

                    break;
                case 4:
                    break;
            }

            // A finished action saves the facing as attackTypes and returns the entry to idle.
            // Action 0 returns earlier and stays as it is.
            attackTypes[idx] = kind[idx];
            guildIds[idx] = 0;
        }
    }

    private short deaths[] = new short[Game.maxPlayers];
    private long[] expires = new long[Game.maxPlayers];
    Vector[] groups = null;
    public byte[] attackTypes = new byte[Game.maxPlayers];
    public String[] names = new String[Game.maxPlayers];

    public short[] choiceCodes = new short[Game.maxPlayers];
    private int[] coordX = new int[Game.maxPlayers];
    private byte[] coordFlags = new byte[Game.maxPlayers];

    private short cameraStep;

    private byte pendingFlag;

    private short[][] frameSetX = new short[Game.maxPlayers][4];
    private short[][] frameSetY = new short[Game.maxPlayers][4];

    public short[] choiceLevels = new short[Game.maxPlayers];
    public int[] ids = new int[Game.maxPlayers];

    private byte[] flags = new byte[Game.maxPlayers];
    private byte[] groupB = new byte[Game.maxPlayers];
    private int[] armor = new int[Game.maxPlayers];
    private int[][] buffIds = new int[Game.maxPlayers][8];
    public short[] costs = new short[Game.maxPlayers];
    private byte[] guildIds = new byte[Game.maxPlayers];
    private int[][] memberStats = new int[Game.maxPlayers][5];
    private int[][] memberPrevStats = new int[Game.maxPlayers][5];
    private byte[] attackTimer = new byte[Game.maxPlayers];
    private boolean[] active = new boolean[Game.maxPlayers];
    private boolean[] hasExtraZ = new boolean[Game.maxPlayers];
    private byte[] kind = new byte[Game.maxPlayers];
    private int[] exps = new int[Game.maxPlayers];
    private int[] hpValues = new int[Game.maxPlayers];
    private int[] mpValues = new int[Game.maxPlayers];
    private boolean[] locked = new boolean[Game.maxPlayers];
    private short[] gold = new short[Game.maxPlayers];
    private short[] hpMax = new short[Game.maxPlayers];
    private byte[] grades = new byte[Game.maxPlayers];
    private BattleEffect[] items = new BattleEffect[Game.maxPlayers];
    private BattleEffect bubbles[] = new BattleEffect[Game.maxPlayers];
    private int[][] bubble = new int[Game.maxPlayers][5];
    private byte[] ammo = new byte[Game.maxPlayers];

    private byte barValue[] = new byte[Game.maxPlayers];
    private short[] effectIds = new short[Game.maxPlayers];

    byte lastCode;
}
