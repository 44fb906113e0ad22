import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;

/**
 * The item grid of the world screen (ActorTracker.groupPanel): the bag, the own stall, another
 * player's stall, the NPC shop's buy and sell lists, the item picked for an NPC function, the item
 * exchange with another player, the equipment profile and the mall. All of them share one grid of
 * slotCount slots held in parallel arrays indexed by slot. itemIds, itemIcons, itemCounts
 * (the raw count as the server sends it; Distance.decode(count, 2) reads it), itemPrices,
 * itemFlags (sparkle level) and itemLevels (badge) are the slot's data; shownIds and shownIcons are
 * what the slot shows. They are the same except on another player's stall (mode 3), where shownIds
 * hold the goods and itemIds / itemCounts only the lots picked to buy (-1 / 0 when not picked), so
 * the buy packet 6782 of ActorTracker (view kind 46) sends exactly the picked lots.
 *
 * mode: 0 bag, 1 own stall, 2 equipment profile, 3 another player's stall, 4 item exchange, 5 item
 * for an NPC function, 6 NPC shop (listKind 5 buy, 6 sell), 7 mall.
 *
 * View kinds handled here (keys in keyStateN, drawn by ActorTracker.paint through drawGrid(true),
 * drawSelectedSlot, drawMall, drawSortMenu and drawProfile):
 * 30 bag, 33 / 45 item menu (consumable / equipment), -45 drop confirm (-73 use confirm lives in
 * ActorTracker); 6 own stall, 8 price, 9 open confirm; 10 another stall, 12 buy/view menu, 51 lot,
 * 46 buy confirm (ActorTracker); 95 shop list, 96 amount, 99 sell confirm; -75 pick the item for an
 * NPC function, 48 confirm it; -76 exchange, -77 exchange menu, -78 item to offer, -79 waiting for
 * the other side (drawExchange() over the map); 14 profile; 31 bag sorting; 71 mall categories, 82 mall
 * goods, 72 amount, 83 purchase confirm, 102 item description; 114 text page (returnState).
 *
 * Packets sent (all start with the short id):
 * 2007 i8 op, i8 arg [op 7 sell / 8 buy: i8 n, n x {i8 slot, i32 itemId, i16 amount}] -- op 0 list
 * the bag page arg, op 5 buy list of shop type arg, op 6 sell list page arg;
 * 4202 through GameView.sendAction -- action 0 use, 1 equip, 2 drop; function 31 sorts the bag;
 * 4215 i8 from, i8 to -- move a bag slot;
 * 6781 i8 n, n x {i8 slot, i32 itemId, i16 rawCount, i32 price} -- open the own stall;
 * 6702 i8 category -- mall goods; 6703 i8 category, i32 itemId, i16 amount -- mall purchase;
 * 6704 i32 itemId -- item description;
 * 6803 i8 op (0 confirm), i8 n, n x {i8 slot, i32 itemId, i16 amount} -- exchange offer;
 * 6804 -- leave the exchange.
 *
 * Packets read (handlePacket; status 1 carries only the error text already read by GameView):
 * slot record = i8 slot, i32 itemId, i16 icon, i16 rawCount, i32 price, i8 flag, i8 level, UTF name.
 * 2007 UTF msg, i8 listType (0 bag, 5 buy, 6 sell), i8 itemKind, i8 n, n x slot record;
 * 4202 UTF msg, i8 n, n x slot record (the changed slots);
 * 6701 i8 n, n x UTF category; 6702 i8 currency, i8 n, n x slot record; 6703 UTF msg;
 * 6704 i8 n, n x UTF line; 6705 i32 serverTime, i32 serverTimeBase; 6708 UTF msg, UTF newName;
 * 6781 UTF msg; 6783 i32 ownerId, UTF ownerName, i8 itemKind, i8 n, n x slot record; 6784 UTF msg;
 * 6706, 6711, 6712, 6713 UTF msg.
 */
public final class GroupPanel {

    static final int slotCount = 24;
    private static final int COLUMNS = 6;
    private static final int CELL = 19;
    static final int panelWidth = COLUMNS * CELL + 10;
    /**
     * Sort orders sent with function 31 (GameView.sendAction writes sortOrders[sortIndex]).
     */
    static final int[] sortOrders = {0, 1, 2};
    private static final String[] SORT_NAMES = {"\u6309\u7c7b\u522b\u6574\u7406", "\u6309\u54c1\u8d28\u6574\u7406", "\u6309\u7b49\u7ea7\u6574\u7406"};
    private static final String[] ITEM_MENU = {"\u4f7f\u7528", "\u79fb\u4f4d", "\u4e22\u5f03", "\u67e5\u770b"};
    private static final String[] EQUIP_MENU = {"\u88c5\u5907", "\u79fb\u4f4d", "\u4e22\u5f03", "\u67e5\u770b"};
    private static final String[] EXCHANGE_MENU = {"\u653e\u5165\u7269\u54c1", "\u786e\u8ba4\u4ea4\u6362", "\u53d6\u6d88\u4ea4\u6362"};
    private static final String[] STAT_NAMES = {"\u751f\u547d", "\u6cd5\u529b", "\u7269\u653b", "\u7269\u9632", "\u9b54\u653b", "\u9b54\u9632", "\u654f\u6377", "\u5e78\u8fd0"};

    private GameCanvas game;

    int[] itemIds = new int[slotCount];
    short[] itemIcons = new short[slotCount];
    short[] itemCounts = new short[slotCount];
    int[] itemPrices = new int[slotCount];
    byte[] itemFlags = new byte[slotCount];
    byte[] itemLevels = new byte[slotCount];
    int[] shownIds = new int[slotCount];
    int[] shownIcons = new int[slotCount];
    /**
     * Raw counts of another player's stall (mode 3); itemCounts then holds the picked lots.
     */
    private short[] stock = new short[slotCount];
    /**
     * Per slot: 1 when priced for the own stall, else the amount chosen to buy, sell or offer.
     */
    private int[] amounts = new int[slotCount];
    /**
     * Item id to name, so names follow an item when ActorTracker swaps slots (packet 4215).
     */
    private Hashtable itemNames = new Hashtable();

    int mode;
    int step;
    int selection;
    int selectedCount;
    int sortIndex;
    int listKind;
    int pickMode;
    int itemKind;
    int targetId = -1;
    int targetSlot;
    boolean profileOpen;
    byte returnState;
    int swapFrom = -1;
    int swapTo = -1;
    boolean swapPending;
    /**
     * Slot of the bag action waiting for its 4202 answer; null when none (GameView clears it on a
     * map change).
     */
    int[] pending;
    String[] menuOptions = EXCHANGE_MENU;
    /**
     * Rows of the text pages (kinds 71, 82, 102), one String[] of columns per row; row and column
     * are the selected cell (GameView.sendAction sends options[row][column] for functions 17/80).
     */
    String[][] options = new String[0][];
    int row;
    int column;

    private String[] categories = new String[0];
    private int category;
    String ownerName;
    private int listArg;
    private int editPrice;
    private int priceStep = 1;
    private int editAmount = 1;

    public GroupPanel(GameCanvas game) {
        this.game = game;
        clearSlots();
    }

    // ---------------------------------------------------------------- opening and closing

    /**
     * Asks for page `page` of the own bag and puts the cursor on the first slot. The answer (2007)
     * opens the view that belongs to the mode the caller sets; the caller shows the wait screen.
     * A repair pick (pickMode 1, set by the shop's repair menu) only lasts for a bag the server
     * sends by itself.
     */
    public final void loadBag(int page) {
        this.selection = 0;
        this.pickMode = 0;
        this.swapFrom = -1;
        this.swapTo = -1;
        this.listArg = page;
        requestList(0, page);
    }

    /**
     * Asks for the buy list of the NPC shop of the given type (answer 2007 list type 5).
     */
    public final void loadBuyList(byte shopType) {
        this.mode = 6;
        this.selection = 0;
        this.listArg = shopType;
        requestList(5, shopType);
    }

    /**
     * Asks for page `page` of the own items the NPC shop buys (answer 2007 list type 6).
     */
    public final void loadSellList(int page) {
        this.mode = 6;
        this.selection = 0;
        this.listArg = page;
        requestList(6, page);
    }

    /**
     * Starts the item exchange that packet 6801 (or 6800) accepted: the own bag is asked for and
     * shown as the exchange (kind -76) when it arrives.
     */
    public final void openExchange() {
        this.mode = 4;
        this.step = 0;
        this.profileOpen = false;
        this.menuOptions = EXCHANGE_MENU;
        clearAmounts();
        loadBag(0);
        game.view.finishAction(true);
    }

    /**
     * Ends the running session (stall view, exchange, slot move) without touching the view kind;
     * the callers show their own message or view. The items and the offer stay (6804 with reason
     * 2 keeps them for the waiting view); reset() clears them.
     */
    public final void close() {
        this.targetId = -1;
        this.step = 0;
        this.swapFrom = -1;
        this.swapTo = -1;
        this.swapPending = false;
        if (this.mode == 3) {
            for (int i = 0; i < slotCount; i++) {
                this.itemIds[i] = -1;
                this.itemCounts[i] = 0;
            }
            this.selectedCount = 0;
        }
    }

    /**
     * Back to an empty bag panel.
     */
    public final void reset() {
        close();
        this.mode = 0;
        this.profileOpen = false;
        this.listKind = 0;
        this.pickMode = 0;
        this.pending = null;
        this.selection = 0;
        clearSlots();
    }

    // ---------------------------------------------------------------- packets

    public final void handlePacket(int type, int status, DataInputStream in, String message) throws IOException {
        if (status == 1) {
            this.pending = null;
            this.swapPending = false;
            // A refused nickname (6708): key 7 goes back to the registration notice, whose key 7
            // opens the nickname form again.
            game.view.queueMessage(message, (byte) (type == 6708 ? 22 : 0));
            return;
        }
        switch (type) {
            case 2007: {
                String text = in.readUTF();
                int listType = in.readByte();
                this.itemKind = in.readByte();
                readSlots(in, false);
                byte next;
                if (listType == 5 || listType == 6) {
                    this.listKind = listType;
                    this.mode = 6;
                    next = 95;
                } else {
                    switch (this.mode) {
                        case 1:
                            next = 6;
                            break;
                        case 2:
                            next = 14;
                            break;
                        case 4:
                            next = -76;
                            break;
                        case 5:
                            next = -75;
                            this.selection = -1;
                            stepItem(1);
                            break;
                        default:
                            next = 30;
                            break;
                    }
                }
                show(text, next);
                break;
            }
            case 4202: {
                String text = in.readUTF();
                int n = in.readByte();
                for (int k = 0; k < n; k++) {
                    readSlot(in);
                }
                byte next = 0;
                if (this.pending != null) {
                    this.pending = null;
                    next = 30;
                }
                show(text, next);
                break;
            }
            case 6701: {
                int n = in.readByte();
                this.categories = new String[Math.max(0, n)];
                for (int k = 0; k < n; k++) {
                    this.categories[k] = in.readUTF();
                }
                this.mode = 7;
                this.category = 0;
                showCategories();
                game.view.kind = 71;
                break;
            }
            case 6702: {
                this.itemKind = in.readByte();
                readSlots(in, false);
                this.mode = 7;
                showGoods();
                game.view.kind = 82;
                break;
            }
            case 6703:
                game.view.queueMessage(in.readUTF(), (byte) 82);
                break;
            case 6704: {
                int n = in.readByte();
                String[][] lines = new String[Math.max(0, n)][];
                for (int k = 0; k < n; k++) {
                    lines[k] = new String[]{in.readUTF()};
                }
                this.options = lines;
                this.row = 0;
                this.column = 0;
                game.view.kind = 102;
                break;
            }
            case 6705:
                // The same clock sync GameMenu reads before the world.
                game.serverTime = in.readInt();
                game.serverTimeBase = in.readInt();
                break;
            case 6708: {
                String text = in.readUTF();
                game.player.name = in.readUTF();
                game.unregistered = false;                       // registered: as 1018's pendingKind 2
                game.view.queueMessage(text, (byte) 0);
                break;
            }
            case 6781:
                game.player.isStalling = true;
                game.player.iconMenu = true;
                clearAmounts();
                game.view.queueMessage(in.readUTF(), (byte) 0);
                break;
            case 6783: {
                this.targetId = in.readInt();
                this.ownerName = in.readUTF();
                this.itemKind = in.readByte();
                this.mode = 3;
                readSlots(in, true);
                game.tracker.selectedName = this.ownerName;
                this.selection = 0;
                game.view.kind = 10;
                break;
            }
            case 6784:
                game.player.isStalling = false;
                game.player.iconMenu = false;
                game.view.queueMessage(in.readUTF(), (byte) 0);
                break;
            default:
                // 6706, 6711, 6712, 6713: a result text.
                show(in.readUTF(), (byte) 0);
                break;
        }
    }

    /**
     * Shows `text` as a message that returns to `next`, or goes to `next` at once when there is no
     * text; kind 0 goes back to the map through resetState.
     */
    private void show(String text, byte next) {
        if (text != null && text.length() > 0) {
            game.view.queueMessage(text, next);
        } else if (next == 0) {
            game.view.resetState();
        } else {
            game.view.kind = next;
        }
    }

    private void readSlots(DataInputStream in, boolean stall) throws IOException {
        clearSlots();
        int n = in.readByte();
        for (int k = 0; k < n; k++) {
            int slot = readSlot(in);
            if (stall && slot >= 0) {
                this.stock[slot] = this.itemCounts[slot];
                this.itemIds[slot] = -1;
                this.itemCounts[slot] = 0;
            }
        }
    }

    /**
     * Reads one slot record into its slot and returns the slot, or -1 when it lies outside the
     * grid (the record is read all the same).
     */
    private int readSlot(DataInputStream in) throws IOException {
        int slot = in.readByte();
        int id = in.readInt();
        short icon = in.readShort();
        short count = in.readShort();
        int price = in.readInt();
        byte flag = in.readByte();
        byte level = in.readByte();
        String name = in.readUTF();
        if (slot < 0 || slot >= slotCount) {
            return -1;
        }
        this.itemIds[slot] = id;
        this.itemIcons[slot] = icon;
        this.itemCounts[slot] = count;
        this.itemPrices[slot] = price;
        this.itemFlags[slot] = flag;
        this.itemLevels[slot] = level;
        this.shownIds[slot] = id;
        this.shownIcons[slot] = icon;
        this.amounts[slot] = 0;
        if (id >= 0) {
            this.itemNames.put(new Integer(id), name);
        }
        return slot;
    }

    private void clearSlots() {
        for (int i = 0; i < slotCount; i++) {
            this.itemIds[i] = -1;
            this.itemIcons[i] = 0;
            this.itemCounts[i] = 0;
            this.itemPrices[i] = 0;
            this.itemFlags[i] = 0;
            this.itemLevels[i] = 0;
            this.shownIds[i] = -1;
            this.shownIcons[i] = 0;
            this.stock[i] = 0;
            this.amounts[i] = 0;
        }
        this.selectedCount = 0;
    }

    private void clearAmounts() {
        for (int i = 0; i < slotCount; i++) {
            this.amounts[i] = 0;
        }
        this.selectedCount = 0;
    }

    /**
     * Picked slots: the lots picked to buy on another player's stall, else the slots with an
     * amount.
     */
    private void recount() {
        this.selectedCount = 0;
        for (int i = 0; i < slotCount; i++) {
            if (this.mode == 3 ? this.itemIds[i] >= 0 : this.amounts[i] > 0) {
                this.selectedCount++;
            }
        }
    }

    private void requestList(int op, int arg) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeShort(2007);
            out.writeByte(op);
            out.writeByte(arg);
            NetworkClient.enqueue(buffer.toByteArray());
            out.close();
        } catch (Exception e) {
        }
    }

    /**
     * Sells (op 7) or buys (op 8) every slot with an amount, then waits for the new list.
     */
    private void sendTrade(int op) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeShort(2007);
            out.writeByte(op);
            out.writeByte(this.listArg);
            out.writeByte(this.selectedCount);
            for (int i = 0; i < slotCount; i++) {
                if (this.amounts[i] > 0) {
                    out.writeByte(i);
                    out.writeInt(this.itemIds[i]);
                    out.writeShort(this.amounts[i]);
                }
            }
            NetworkClient.enqueue(buffer.toByteArray());
            out.close();
        } catch (Exception e) {
        }
        game.view.finishAction(true);
    }

    /**
     * Packet 4215; ActorTracker swaps the slots when the answer is 0.
     */
    private void sendSwap() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeShort(4215);
            out.writeByte(this.swapFrom);
            out.writeByte(this.swapTo);
            NetworkClient.enqueue(buffer.toByteArray());
            out.close();
        } catch (Exception e) {
        }
        this.swapPending = true;
        game.view.finishAction(true);
    }

    /**
     * Packet 6781: the priced slots go on the own stall, each whole stack at its price.
     */
    private void sendStall() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeShort(6781);
            out.writeByte(this.selectedCount);
            for (int i = 0; i < slotCount; i++) {
                if (this.amounts[i] > 0) {
                    out.writeByte(i);
                    out.writeInt(this.itemIds[i]);
                    out.writeShort(this.itemCounts[i]);
                    out.writeInt(this.itemPrices[i]);
                }
            }
            NetworkClient.enqueue(buffer.toByteArray());
            out.close();
        } catch (Exception e) {
        }
        game.view.finishAction(true);
    }

    /**
     * Packet 6803 op 0 with the offered slots (confirm), or 6804 (leave the exchange).
     */
    private void sendExchange(boolean confirm) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            if (confirm) {
                out.writeShort(6803);
                out.writeByte(0);
                out.writeByte(this.selectedCount);
                for (int i = 0; i < slotCount; i++) {
                    if (this.amounts[i] > 0) {
                        out.writeByte(i);
                        out.writeInt(this.itemIds[i]);
                        out.writeShort(this.amounts[i]);
                    }
                }
            } else {
                out.writeShort(6804);
            }
            NetworkClient.enqueue(buffer.toByteArray());
            out.close();
        } catch (Exception e) {
        }
    }

    /**
     * Packets 6702 (category goods), 6703 (purchase) and 6704 (description); the answer leaves the
     * wait screen.
     */
    private void sendMall(int id) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeShort(id);
            if (id == 6704) {
                out.writeInt(this.itemIds[this.selection]);
            } else {
                out.writeByte(this.category);
                if (id == 6703) {
                    out.writeInt(this.itemIds[this.selection]);
                    out.writeShort(this.editAmount);
                }
            }
            NetworkClient.enqueue(buffer.toByteArray());
            out.close();
        } catch (Exception e) {
        }
        game.view.finishAction(true);
    }

    // ---------------------------------------------------------------- key handlers

    private void moveCursor(int key) {
        switch (key) {
            case 1:
                this.selection = (this.selection - COLUMNS + slotCount) % slotCount;
                break;
            case 2:
                this.selection = (this.selection + COLUMNS) % slotCount;
                break;
            case 3:
                this.selection = (this.selection - 1 + slotCount) % slotCount;
                break;
            case 4:
                this.selection = (this.selection + 1) % slotCount;
                break;
            default:
                break;
        }
    }

    /**
     * Moves the selection to the next (dir 1) or previous (dir -1) slot holding an item; stays when
     * there is none.
     */
    private void stepItem(int dir) {
        int start = this.selection < 0 ? (dir > 0 ? slotCount - 1 : 0) : this.selection;
        for (int k = 1; k <= slotCount; k++) {
            int i = ((start + dir * k) % slotCount + slotCount) % slotCount;
            if (this.itemIds[i] >= 0) {
                this.selection = i;
                return;
            }
        }
        if (this.selection < 0) {
            this.selection = 0;
        }
    }

    private static int wrap(int value, int size) {
        if (size <= 0) {
            return 0;
        }
        return (value % size + size) % size;
    }

    /**
     * Up/down over game.tracker.selectedOption within `size` options, wrapping; true when the key moved
     * it.
     */
    private boolean moveOption(int key, int size) {
        if (key == 1) {
            game.tracker.selectedOption = (byte) wrap(game.tracker.selectedOption - 1, size);
            return true;
        }
        if (key == 2) {
            game.tracker.selectedOption = (byte) wrap(game.tracker.selectedOption + 1, size);
            return true;
        }
        return false;
    }

    /**
     * Bag (kind 30): keys 1-4 move; key 5 opens the item menu, or ends a slot move, or repairs the
     * item in pick mode 1; key 7 cancels the move, or goes back to the profile it came from, or to
     * the map.
     */
    public final void keyState30(int key) {
        // Back in the bag nothing waits for a 4202 answer (a use declined at -73 comes here).
        this.pending = null;
        if (key >= 1 && key <= 4) {
            moveCursor(key);
            return;
        }
        if (key == 5) {
            if (this.swapFrom >= 0) {
                if (this.selection == this.swapFrom) {
                    this.swapFrom = -1;
                    return;
                }
                this.swapTo = this.selection;
                sendSwap();
                return;
            }
            int id = this.itemIds[this.selection];
            if (id < 0) {
                return;
            }
            if (this.pickMode == 1) {
                this.pickMode = 0;
                game.player.sendRequest(id);
                game.view.finishAction(true);
                return;
            }
            game.tracker.selectedOption = 0;
            if (GameView.itemCategory(id) == 0) {
                game.view.menuItems = EQUIP_MENU;
                game.view.kind = 45;
            } else {
                game.view.menuItems = ITEM_MENU;
                game.view.kind = 33;
            }
            return;
        }
        if (key == 7) {
            if (this.swapFrom >= 0) {
                this.swapFrom = -1;
                return;
            }
            this.pickMode = 0;
            if (this.profileOpen) {
                this.mode = 2;
                this.selection = 0;
                game.view.kind = 14;
                return;
            }
            game.view.resetState();
        }
    }

    /**
     * Menu of a usable item (kind 33): use asks "确定使用?" (kind -73, ActorTracker), then move, drop,
     * view.
     */
    public final void keyState33(int key) {
        itemMenu(key, false);
    }

    /**
     * Menu of an equipment item (kind 45): equip at once (4202 action 1), then move, drop, view.
     */
    public final void keyState45(int key) {
        itemMenu(key, true);
    }

    private void itemMenu(int key, boolean equip) {
        if (moveOption(key, game.view.menuItems.length)) {
            return;
        }
        if (key == 7) {
            game.view.kind = 30;
            return;
        }
        if (key != 5 && key != 6) {
            return;
        }
        switch (game.tracker.selectedOption) {
            case 0:
                this.pending = new int[]{this.selection};
                if (equip) {
                    game.view.sendAction(this.itemIds[this.selection], (byte) 1, (byte) 30, (byte) 0, false);
                } else {
                    game.player.pendingItem = this.itemIds[this.selection];
                    game.player.pendingStays = false;
                    game.view.kind = -73;
                }
                break;
            case 1:
                this.swapFrom = this.selection;
                game.view.kind = 30;
                break;
            case 2:
                game.view.kind = -45;
                break;
            default:
                showInfo(game.view.kind);
                break;
        }
    }

    /**
     * "确定丢弃?" (kind -45): key 6 drops the item (4202 action 2), key 7 goes back to the bag.
     */
    public final void keyStateNeg45(int key) {
        if (key == 6) {
            this.pending = new int[]{this.selection};
            game.view.sendAction(this.itemIds[this.selection], (byte) 2, (byte) 30, (byte) 0, false);
        } else if (key == 7) {
            game.view.kind = 30;
        }
    }

    /**
     * Own stall (kind 6): key 5 prices the slot (kind 8), key 6 asks to open the stall (kind 9)
     * once a slot is priced, key 7 leaves.
     */
    public final void keyState6(int key) {
        if (key >= 1 && key <= 4) {
            moveCursor(key);
        } else if (key == 5) {
            if (this.itemIds[this.selection] >= 0) {
                this.editPrice = this.itemPrices[this.selection];
                this.priceStep = 1;
                game.view.kind = 8;
            }
        } else if (key == 6) {
            if (this.selectedCount > 0) {
                game.view.kind = 9;
            }
        } else if (key == 7) {
            clearAmounts();
            game.view.resetState();
        }
    }

    /**
     * Price of a stall slot (kind 8): keys 1/2 add or take the step, 3/4 divide or multiply the
     * step by ten; key 6 keeps the price (a price of 0 takes the slot off), key 7 drops the change.
     */
    public final void keyState8(int key) {
        switch (key) {
            case 1:
                this.editPrice += this.priceStep;
                break;
            case 2:
                this.editPrice = Math.max(0, this.editPrice - this.priceStep);
                break;
            case 3:
                this.priceStep = Math.max(1, this.priceStep / 10);
                break;
            case 4:
                if (this.priceStep < 1000000) {
                    this.priceStep *= 10;
                }
                break;
            case 6:
                this.itemPrices[this.selection] = this.editPrice;
                this.amounts[this.selection] = this.editPrice > 0 ? 1 : 0;
                recount();
                game.view.kind = 6;
                break;
            case 7:
                game.view.kind = 6;
                break;
            default:
                break;
        }
    }

    /**
     * "确定摆摊?" (kind 9): key 6 sends 6781, key 7 goes back to the stall.
     */
    public final void keyState9(int key) {
        if (key == 6) {
            sendStall();
        } else if (key == 7) {
            game.view.kind = 6;
        }
    }

    /**
     * Another player's stall (kind 10): key 5 opens the buy/view menu of a lot, key 6 asks to buy the
     * picked lots (kind 46), key 7 leaves.
     */
    public final void keyState10(int key) {
        if (key >= 1 && key <= 4) {
            moveCursor(key);
        } else if (key == 5) {
            if (this.shownIds[this.selection] >= 0) {
                game.tracker.selectedOption = 0;
                game.view.kind = 12;
            }
        } else if (key == 6) {
            if (this.selectedCount > 0) {
                game.view.kind = 46;
            }
        } else if (key == 7) {
            close();
            game.view.resetState();
        }
    }

    /**
     * "购买 / 查看" of a lot (kind 12).
     */
    public final void keyState12(int key) {
        if (moveOption(key, 2)) {
            return;
        }
        if (key == 5 || key == 6) {
            if (game.tracker.selectedOption == 0) {
                game.view.kind = 51;
            } else {
                showInfo(12);
            }
        } else if (key == 7) {
            game.view.kind = 10;
        }
    }

    /**
     * A lot of another player's stall (kind 51): key 6 picks it (the whole lot) or drops the pick.
     */
    public final void keyState51(int key) {
        if (key == 6) {
            int i = this.selection;
            if (this.itemIds[i] < 0) {
                this.itemIds[i] = this.shownIds[i];
                this.itemCounts[i] = this.stock[i];
            } else {
                this.itemIds[i] = -1;
                this.itemCounts[i] = 0;
            }
            recount();
            game.view.kind = 10;
        } else if (key == 7) {
            game.view.kind = 10;
        }
    }

    /**
     * NPC shop list (kind 95): key 5 sets the amount of a slot (kind 96), key 6 sells the chosen
     * slots after "确定卖出?" (kind 99) or buys them at once, key 7 leaves.
     */
    public final void keyState95(int key) {
        if (key >= 1 && key <= 4) {
            moveCursor(key);
        } else if (key == 5) {
            if (this.itemIds[this.selection] >= 0) {
                this.editAmount = this.amounts[this.selection] > 0 ? this.amounts[this.selection] : 1;
                game.view.kind = 96;
            }
        } else if (key == 6) {
            if (this.selectedCount > 0) {
                if (this.listKind == 6) {
                    game.view.kind = 99;
                } else {
                    sendTrade(8);
                }
            }
        } else if (key == 7) {
            clearAmounts();
            game.view.resetState();
        }
    }

    /**
     * Amount of a shop slot (kind 96): 1/2 one more or less, 3/4 ten less or more; key 6 keeps it,
     * key 7 drops the slot from the choice.
     */
    public final void keyState96(int key) {
        if (changeAmount(key, this.listKind == 6 ? Distance.decode(this.itemCounts[this.selection], 2) : 99)) {
            return;
        }
        if (key == 6) {
            this.amounts[this.selection] = this.editAmount;
            recount();
            game.view.kind = 95;
        } else if (key == 7) {
            this.amounts[this.selection] = 0;
            recount();
            game.view.kind = 95;
        }
    }

    private boolean changeAmount(int key, int max) {
        int delta;
        switch (key) {
            case 1:
                delta = 1;
                break;
            case 2:
                delta = -1;
                break;
            case 3:
                delta = -10;
                break;
            case 4:
                delta = 10;
                break;
            default:
                return false;
        }
        this.editAmount = Math.max(1, Math.min(Math.max(1, max), this.editAmount + delta));
        return true;
    }

    /**
     * "确定卖出?" (kind 99).
     */
    public final void keyState99(int key) {
        if (key == 6) {
            sendTrade(7);
        } else if (key == 7) {
            game.view.kind = 95;
        }
    }

    /**
     * Pick the item for an NPC function (kind -75, drawn over the shop panel): 1-4 step through the
     * items, 5/6 take it (kind 48), 7 back to the shop panel.
     */
    public final void keyStateNeg75(int key) {
        if (key == 1 || key == 3) {
            stepItem(-1);
        } else if (key == 2 || key == 4) {
            stepItem(1);
        } else if (key == 5 || key == 6) {
            if (this.selection >= 0 && this.itemIds[this.selection] >= 0) {
                this.targetSlot = this.selection;
                game.view.kind = 48;
            }
        } else if (key == 7) {
            game.view.kind = -74;
        }
    }

    /**
     * The function on the picked item (kind 48): 5/6 send request 105 with targetSlot, 7 pick again.
     */
    public final void keyState48(int key) {
        if (key == 5 || key == 6) {
            game.tracker.sendRequest(105);
        } else if (key == 7) {
            game.view.kind = -75;
        }
    }

    /**
     * The exchange (kinds -76, -77, -78).
     */
    public final void handleKey(int kind, int key) {
        switch (kind) {
            case -76:
                if (key == 5 || key == 6) {
                    game.tracker.selectedOption = 0;
                    game.view.kind = -77;
                } else if (key == 7) {
                    leaveExchange();
                }
                break;
            case -77:
                if (moveOption(key, this.menuOptions.length)) {
                    break;
                }
                if (key == 7) {
                    game.view.kind = -76;
                } else if (key == 5 || key == 6) {
                    switch (game.tracker.selectedOption) {
                        case 0:
                            if (this.step == 0) {
                                this.selection = -1;
                                stepItem(1);
                                game.view.kind = -78;
                            }
                            break;
                        case 1:
                            this.step = 1;
                            sendExchange(true);
                            game.view.kind = -79;
                            break;
                        default:
                            leaveExchange();
                            break;
                    }
                }
                break;
            case -78:
                if (key == 1 || key == 3) {
                    stepItem(-1);
                } else if (key == 2 || key == 4) {
                    stepItem(1);
                } else if (key == 5 || key == 6) {
                    int i = this.selection;
                    if (this.itemIds[i] >= 0) {
                        this.amounts[i] = this.amounts[i] > 0 ? 0 : Math.max(1, Distance.decode(this.itemCounts[i], 2));
                        recount();
                    }
                } else if (key == 7) {
                    game.view.kind = -77;
                }
                break;
            default:
                break;
        }
    }

    private void leaveExchange() {
        sendExchange(false);
        close();
        game.view.resetState();
    }

    /**
     * Own profile (kind 14, opened by menu code 2): keys 1-4 pick an equipment slot, 5 or 6 opens the bag
     * to change equipment (key 7 there comes back here), 7 leaves.
     */
    public final void keyState14(int key) {
        if (key >= 1 && key <= 4) {
            this.selection = wrap(this.selection + (key == 1 || key == 3 ? -1 : 1), 8);
        } else if (key == 5 || key == 6) {
            this.mode = 0;
            this.profileOpen = true;
            loadBag(0);
            game.view.finishAction(true);
        } else if (key == 7) {
            this.profileOpen = false;
            game.view.resetState();
        }
    }

    /**
     * Another player's profile (kind 14 while ActorTracker.ownProfile is false): keys 1-4 pick a
     * slot, 7 goes back to where it was opened from (FriendPanel.returnKind: 26 a list, 0 the map).
     */
    public final void keyState14Alt(int key) {
        if (key >= 1 && key <= 4) {
            this.selection = wrap(this.selection + (key == 1 || key == 3 ? -1 : 1), 8);
        } else if (key == 7) {
            game.view.kind = game.tracker.friendPanel.returnKind;
        }
    }

    /**
     * Bag sorting (kind 31, menu code 12): 5/6 send function 31 with sortOrders[sortIndex].
     */
    public final void keyState31(int key) {
        if (key == 1) {
            this.selection = wrap(this.selection - 1, sortOrders.length);
        } else if (key == 2) {
            this.selection = wrap(this.selection + 1, sortOrders.length);
        } else if (key == 5 || key == 6) {
            this.sortIndex = wrap(this.selection, sortOrders.length);
            game.view.sendAction(31, (byte) 0, (byte) 31, (byte) 0, false);
        } else if (key == 7) {
            game.view.resetState();
        }
    }

    /**
     * Mall categories (kind 71): 5/6 ask for the goods of the category.
     */
    public final void keyState71(int key) {
        if (moveRow(key)) {
            return;
        }
        if ((key == 5 || key == 6) && this.categories.length > 0) {
            this.category = this.row;
            sendMall(6702);
        } else if (key == 7) {
            game.view.resetState();
        }
    }

    /**
     * Mall goods (kind 82): 5 chooses the amount (kind 72), 6 asks for the description (kind 102),
     * 7 back to the categories.
     */
    public final void keyState82(int key) {
        if (moveRow(key)) {
            this.selection = goodsSlot(this.row);
            return;
        }
        if (key == 5 || key == 6) {
            this.selection = goodsSlot(this.row);
            if (this.selection < 0) {
                return;
            }
            if (key == 5) {
                this.editAmount = 1;
                game.view.kind = 72;
            } else {
                sendMall(6704);
            }
        } else if (key == 7) {
            this.row = this.category;
            showCategories();
            game.view.kind = 71;
        }
    }

    /**
     * Amount of a mall item (kind 72): 6 asks to confirm the purchase (kind 83).
     */
    public final void keyState72(int key) {
        if (changeAmount(key, 99)) {
            return;
        }
        if (key == 6) {
            game.view.kind = 83;
        } else if (key == 7) {
            game.view.kind = 82;
        }
    }

    /**
     * Price of the mall purchase being confirmed: unit price times the amount.
     */
    final int totalPrice() {
        return this.itemPrices[this.selection] * this.editAmount;
    }

    /**
     * Purchase confirm (kind 83): 6 buys (6703), 7 back to the amount.
     */
    public final void keyState83(int key) {
        if (key == 6) {
            sendMall(6703);
        } else if (key == 7) {
            game.view.kind = 72;
        }
    }

    /**
     * Item description (kind 102): 1/2 scroll, any other key back to the goods.
     */
    public final void keyState102(int key) {
        if (moveRow(key)) {
            return;
        }
        if (key == 5 || key == 6 || key == 7) {
            int slot = this.selection;
            showGoods();
            this.selection = slot;
            for (int r = 0; r < this.options.length; r++) {
                if (goodsSlot(r) == slot) {
                    this.row = r;
                }
            }
            game.view.kind = 82;
        }
    }

    private boolean moveRow(int key) {
        if (key == 1) {
            this.row = wrap(this.row - 1, this.options.length);
            return true;
        }
        if (key == 2) {
            this.row = wrap(this.row + 1, this.options.length);
            return true;
        }
        return false;
    }

    private void showCategories() {
        String[][] rows = new String[this.categories.length][];
        for (int r = 0; r < rows.length; r++) {
            rows[r] = new String[]{this.categories[r]};
        }
        this.options = rows;
        this.row = wrap(this.row, rows.length);
        this.column = 0;
    }

    /**
     * One row per mall item: name, then price with the currency (itemKind 0 gold, else game coins).
     */
    private void showGoods() {
        int n = 0;
        for (int i = 0; i < slotCount; i++) {
            if (this.itemIds[i] >= 0) {
                n++;
            }
        }
        String[][] rows = new String[n][];
        n = 0;
        for (int i = 0; i < slotCount; i++) {
            if (this.itemIds[i] >= 0) {
                rows[n++] = new String[]{nameOf(i), this.itemPrices[i] + (this.itemKind == 0 ? "\u91d1\u5e01" : "\u6e38\u620f\u5e01")};
            }
        }
        this.options = rows;
        this.row = 0;
        this.column = 0;
        this.selection = goodsSlot(0);
    }

    /**
     * Slot of the mall item on row `r` of the goods page, -1 when there is none.
     */
    private int goodsSlot(int r) {
        for (int i = 0; i < slotCount; i++) {
            if (this.itemIds[i] >= 0 && r-- == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The slot's details as a text page (kind 114); key 7 there returns to `kind`.
     */
    private void showInfo(int kind) {
        int i = this.selection;
        int id = this.mode == 3 ? this.shownIds[i] : this.itemIds[i];
        if (id < 0) {
            return;
        }
        if (game.tracker.cursorPanel == null) {
            game.tracker.cursorPanel = new CursorPanel(game);
        }
        game.tracker.cursorPanel.pageLines = new String[]{nameOf(i), "\u6570\u91cf: " + countOf(i), "\u4ef7\u683c: " + this.itemPrices[i], "\u7b49\u7ea7: " + this.itemLevels[i]};
        game.tracker.cursorPanel.scroll = 0;
        this.returnState = (byte) kind;
        game.view.kind = 114;
    }

    private String nameOf(int slot) {
        int id = this.mode == 3 ? this.shownIds[slot] : this.itemIds[slot];
        if (id < 0) {
            return "";
        }
        Object name = this.itemNames.get(new Integer(id));
        return name == null ? "" : (String) name;
    }

    private int countOf(int slot) {
        return Distance.decode(this.mode == 3 ? this.stock[slot] : this.itemCounts[slot], 2);
    }

    // ---------------------------------------------------------------- drawing

    /**
     * The grid panel of the current mode at the top left, title above the slots and the selected
     * item's name, count and price below; `full` first covers the screen.
     */
    public final void drawGrid(boolean full) {
        Graphics g = game.graphics;
        if (full) {
            game.drawFrame((byte) 15, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 1, true);
        }
        int lineH = GameCanvas.fontHeight + 2;
        int gridTop = lineH + 6;
        int height = gridTop + (slotCount / COLUMNS) * CELL + 2 * lineH + 8;
        game.drawFrame((byte) 15, 0, 0, panelWidth, height, true);
        g.setColor(GameCanvas.palette[2][0]);
        g.drawString(title(), panelWidth / 2, 4, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < slotCount; i++) {
            int x = 5 + (i % COLUMNS) * CELL;
            int y = gridTop + (i / COLUMNS) * CELL;
            boolean picked = this.mode == 3 ? this.itemIds[i] >= 0 : this.amounts[i] > 0;
            if (picked) {
                g.setColor(GameCanvas.palette[4][0]);
                g.fillRect(x, y, CELL - 2, CELL - 2);
            }
            g.setColor(GameCanvas.palette[3][0]);
            g.drawRect(x, y, CELL - 2, CELL - 2);
            if (this.shownIds[i] >= 0) {
                game.view.drawSpriteAt(x + 1, y + 1, this.shownIds[i], (byte) this.shownIcons[i], this.itemFlags[i], this.itemLevels[i]);
                int count = countOf(i);
                if (count > 1) {
                    game.drawNumber(x + CELL - 2, y + CELL - 9, count, Graphics.RIGHT | Graphics.TOP);
                }
            }
            if (i == this.swapFrom) {
                g.setColor(GameCanvas.palette[5][0]);
                g.drawRect(x + 1, y + 1, CELL - 4, CELL - 4);
            }
        }
        if (this.selection >= 0 && this.selection < slotCount) {
            int x = 5 + (this.selection % COLUMNS) * CELL;
            int y = gridTop + (this.selection / COLUMNS) * CELL;
            g.setColor(GameCanvas.palette[2][1]);
            g.drawRect(x - 1, y - 1, CELL, CELL);
            g.drawRect(x - 2, y - 2, CELL + 2, CELL + 2);
            int infoTop = gridTop + (slotCount / COLUMNS) * CELL + 4;
            g.setColor(GameCanvas.palette[2][0]);
            g.drawString(nameOf(this.selection), 5, infoTop, Graphics.LEFT | Graphics.TOP);
            if ((this.mode == 3 ? this.shownIds[this.selection] : this.itemIds[this.selection]) >= 0) {
                g.drawString("\u6570\u91cf " + countOf(this.selection) + "  \u4ef7\u683c " + this.itemPrices[this.selection], 5, infoTop + lineH, Graphics.LEFT | Graphics.TOP);
            }
        }
        switch (game.view.kind) {
            case 6:
                game.setSoftKeys("\u8fd4\u56de", this.selectedCount > 0 ? "\u6446\u644a" : "");
                break;
            case 10:
                game.setSoftKeys("\u8fd4\u56de", this.selectedCount > 0 ? "\u8d2d\u4e70" : "");
                break;
            case 30:
                game.setSoftKeys(this.swapFrom >= 0 ? "\u53d6\u6d88" : "\u8fd4\u56de", "");
                break;
            default:
                break;
        }
    }

    private String title() {
        switch (this.mode) {
            case 1:
                return "\u6446\u644a";
            case 3:
                return this.ownerName + "\u7684\u644a\u4f4d";
            case 4:
                return "\u4ea4\u6362\u7269\u54c1";
            case 5:
                return "\u9009\u62e9\u7269\u54c1";
            case 6:
                return this.listKind == 6 ? "\u5356\u51fa\u7269\u54c1" : "\u4e70\u5165\u7269\u54c1";
            case 7:
                return "\u5546\u57ce";
            default:
                return this.pickMode == 1 ? "\u9009\u62e9\u4fee\u7406\u88c5\u5907" : "\u80cc\u5305";
        }
    }

    /**
     * The exchange over the map (kinds -76 to -78, and -79 once confirmed): the offered items under
     * the title, or under a line that the other side has not confirmed yet.
     */
    public final void drawExchange() {
        Graphics g = game.graphics;
        int lineH = GameCanvas.fontHeight + 2;
        int lines = 1 + Math.min(this.selectedCount, 4);
        int height = lines * lineH + 8;
        int top = GameCanvas.screenHeight - height - lineH - 4;
        game.drawFrame((byte) 15, 2, top, GameCanvas.screenWidth - 4, height, true);
        g.setColor(GameCanvas.palette[2][0]);
        g.drawString(this.step == 1 ? "\u7b49\u5f85\u5bf9\u65b9\u786e\u8ba4\u4ea4\u6362..." : title(), GameCanvas.screenWidth / 2, top + 4, Graphics.HCENTER | Graphics.TOP);
        int y = top + 4 + lineH;
        int shown = 0;
        for (int i = 0; i < slotCount && shown < 4; i++) {
            if (this.amounts[i] > 0) {
                g.drawString(nameOf(i) + " x" + this.amounts[i], 8, y, Graphics.LEFT | Graphics.TOP);
                y += lineH;
                shown++;
            }
        }
    }

    /**
     * The box of the selected slot at the bottom of the screen: name, then what the current view
     * chooses (price, amount, lot, offer).
     */
    public final void drawSelectedSlot() {
        Graphics g = game.graphics;
        int i = this.selection;
        if (i < 0 || i >= slotCount) {
            return;
        }
        String[] lines;
        int kind = game.view.kind;
        String count = "\u6570\u91cf: " + countOf(i);
        String price = "\u5355\u4ef7: " + this.itemPrices[i];
        if (kind == 8) {
            lines = new String[]{nameOf(i), count, "\u552e\u4ef7: " + this.editPrice, "\u6b65\u957f: " + this.priceStep};
        } else if (kind == 51) {
            lines = new String[]{nameOf(i), count, "\u552e\u4ef7: " + this.itemPrices[i], this.itemIds[i] >= 0 ? "\u5df2\u9009\u62e9" : "\u672a\u9009\u62e9"};
        } else if (kind == 72 || kind == 96) {
            lines = new String[]{nameOf(i), price, "\u6570\u91cf: " + this.editAmount, "\u603b\u4ef7: " + this.itemPrices[i] * this.editAmount};
        } else if (kind == -78) {
            lines = new String[]{nameOf(i), count, this.amounts[i] > 0 ? "\u5df2\u653e\u5165" : "\u672a\u653e\u5165"};
        } else {
            lines = new String[]{nameOf(i), count};
        }
        int lineH = GameCanvas.fontHeight + 2;
        int height = lines.length * lineH + 8;
        int top = GameCanvas.screenHeight - height - lineH - 4;
        game.drawFrame((byte) 15, 2, top, GameCanvas.screenWidth - 4, height, true);
        int id = this.mode == 3 ? this.shownIds[i] : this.itemIds[i];
        if (id >= 0) {
            game.view.drawSpriteAt(8, top + 5, id, (byte) this.shownIcons[i], this.itemFlags[i], this.itemLevels[i]);
        }
        g.setColor(GameCanvas.palette[2][0]);
        for (int k = 0; k < lines.length; k++) {
            g.drawString(lines[k], 28, top + 4 + k * lineH, Graphics.LEFT | Graphics.TOP);
        }
        if (kind == -78 || kind == -75) {
            game.setSoftKeys("\u8fd4\u56de", "\u786e\u5b9a");
        }
    }

    /**
     * The text pages (kinds 71, 82, 102): one row per options entry, its columns side by side; the
     * selected row is marked on the category and goods pages.
     */
    public final void drawMall() {
        Graphics g = game.graphics;
        int kind = game.view.kind;
        game.drawFrame((byte) 15, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 1, true);
        String title;
        if (kind == 71) {
            title = "\u5546\u57ce";
        } else if (kind == 82) {
            title = this.category < this.categories.length ? this.categories[this.category] : "";
        } else {
            title = nameOf(Math.max(0, this.selection));
        }
        g.setColor(GameCanvas.palette[2][0]);
        g.drawString(title, GameCanvas.screenWidth / 2, 5, Graphics.HCENTER | Graphics.TOP);
        int lineH = GameCanvas.lineHeight + 2;
        int top = GameCanvas.fontHeight + 14;
        int rows = Math.max(1, (GameCanvas.screenHeight - top - lineH - 6) / lineH);
        int first = this.row >= rows ? this.row - rows + 1 : 0;
        for (int r = first; r < this.options.length && r < first + rows; r++) {
            int y = top + (r - first) * lineH;
            if (r == this.row && kind != 102) {
                g.setColor(GameCanvas.palette[2][1]);
                g.fillRect(4, y - 1, GameCanvas.screenWidth - 8, lineH);
            }
            g.setColor(GameCanvas.palette[2][0]);
            String[] cells = this.options[r];
            int colW = (GameCanvas.screenWidth - 12) / Math.max(1, cells.length);
            for (int c = 0; c < cells.length; c++) {
                g.drawString(cells[c], 6 + c * colW, y, Graphics.LEFT | Graphics.TOP);
            }
        }
        if (kind == 102) {
            game.setSoftKeys("\u8fd4\u56de", "");
        } else {
            game.setSoftKeys("\u8fd4\u56de", kind == 82 ? "\u8bf4\u660e" : "\u786e\u5b9a");
        }
    }

    /**
     * Bag sorting (kind 31).
     */
    public final void drawSortMenu() {
        Graphics g = game.graphics;
        game.drawFrame((byte) 15, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 1, true);
        g.setColor(GameCanvas.palette[2][0]);
        g.drawString("\u6574\u7406\u80cc\u5305", GameCanvas.screenWidth / 2, 5, Graphics.HCENTER | Graphics.TOP);
        int lineH = GameCanvas.lineHeight + 4;
        int top = GameCanvas.fontHeight + 16;
        int sel = wrap(this.selection, SORT_NAMES.length);
        for (int r = 0; r < SORT_NAMES.length; r++) {
            if (r == sel) {
                g.setColor(GameCanvas.palette[2][1]);
                g.fillRect(10, top + r * lineH - 2, GameCanvas.screenWidth - 20, lineH);
            }
            g.setColor(GameCanvas.palette[2][0]);
            g.drawString(SORT_NAMES[r], GameCanvas.screenWidth / 2, top + r * lineH, Graphics.HCENTER | Graphics.TOP);
        }
        game.setSoftKeys("\u8fd4\u56de", "\u786e\u5b9a");
    }

    /**
     * A character's profile (kind 14): name and level, the equipment slots (slot i drawn with
     * equipment icon i; -1 is empty) and the stats.
     */
    public final void drawProfile(String name, int level, int[] stats, int[] equip, boolean own) {
        Graphics g = game.graphics;
        game.drawFrame((byte) 15, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 1, true);
        g.setColor(GameCanvas.palette[2][0]);
        g.drawString((name == null ? "" : name) + "  Lv." + level, GameCanvas.screenWidth / 2, 5, Graphics.HCENTER | Graphics.TOP);
        int top = GameCanvas.fontHeight + 12;
        int slots = equip == null ? 0 : Math.min(8, equip.length);
        int left = (GameCanvas.screenWidth - 4 * (CELL + 4)) / 2;
        for (int s = 0; s < 8; s++) {
            int x = left + (s % 4) * (CELL + 4);
            int y = top + (s / 4) * (CELL + 4);
            g.setColor(GameCanvas.palette[3][0]);
            g.drawRect(x, y, CELL - 2, CELL - 2);
            if (s < slots && equip[s] >= 0) {
                game.view.drawSpriteAt(x + 1, y + 1, equip[s], (byte) s, (byte) 0, (byte) 0);
            }
            if (s == wrap(this.selection, 8)) {
                g.setColor(GameCanvas.palette[2][1]);
                g.drawRect(x - 1, y - 1, CELL, CELL);
            }
        }
        int lineH = GameCanvas.fontHeight + 2;
        int y = top + 2 * (CELL + 4) + 6;
        g.setColor(GameCanvas.palette[2][0]);
        int n = stats == null ? 0 : Math.min(stats.length, STAT_NAMES.length);
        for (int k = 0; k < n; k++) {
            int x = k % 2 == 0 ? 8 : GameCanvas.screenWidth / 2 + 4;
            g.drawString(STAT_NAMES[k] + ": " + stats[k], x, y + (k / 2) * lineH, Graphics.LEFT | Graphics.TOP);
        }
        game.setSoftKeys("\u8fd4\u56de", own ? "\u80cc\u5305" : "");
    }
}
