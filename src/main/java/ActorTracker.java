/*
 * Keeps the other players near the local player in slot-indexed parallel arrays, which server
 * packets in handlePacket and combat updates in readUpdate fill, move and clear, and draws them
 * every frame from paint. paint works in a fixed order: map and NPCs at or above the player's row,
 * actors behind the player under the posX lock, the player, actors in front with their projectiles
 * and hit effects, then weather, chat popups, overlays and the dialog for view.kind. handleKey
 * routes each key by view.kind, either to a panel or to the list, option and confirmation logic
 * here, and many states build a request with DataOutputStream and queue it with
 * NetworkClient.enqueue. drawList, drawOptions, handleKey and several packet handlers share the
 * list fields (entries, entryValues, index, firstVisible, listCode) and the option fields
 * (menuOptions, selectedOption). recordPosition, called from updateChat, feeds the movement packet
 * that sendPath builds, and sendStatus reports the player's state flags.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * This table holds the nearby actors as parallel arrays. Slot i of every per-actor array describes
 * the same actor, and only slots 0 to count-1 are in use, up to GameCanvas.maxActors; loops index
 * with bytes, so count must stay at or below 127.
 *
 * Holds the list, menu and selection state shared by the screen panels, and dispatches key input
 * by screen state. Paints the game scene each frame, drawing things in row order around the
 * player, and draws option lists and text panels on the game canvas.
 */
public final class ActorTracker
{
	/**
	 * The canvas that owns the graphics, images, player, panels and message queue. Nearly every
	 * method reaches game state through it, so it must be set before anything else runs, which the
	 * constructor does.
	 */
	private GameCanvas game;
	/**
	 * Copied from game.view in the constructor. view.kind is the screen state that drives both
	 * handleKey and the dialog switch at the end of paint.
	 */
	GameView view;
	/**
	 * Panels created on first use by openMenu, handleKey, paint or handlePacket, then kept for
	 * reuse. Several paths call them without a null check, so the matching view.kind must only be
	 * reached after the panel exists.
	 */
	protected MenuPanel listMenu;
	protected GroupPanel groupPanel;
	protected Inventory inventory;
	private FriendManager friendManager;
	protected GuildPanel guildPanel;
	protected ChatPanel chatPanel;
	protected FriendPanel friendPanel;
	protected ShopPanel shopPanel;
	/**
	 * Not created in the constructor. handleMapKey creates it on keys 6 and 7, and openMenu codes
	 * 1, 13, 31, 32 and 52 use it without a null check.
	 */
	public CursorPanel cursorPanel;
	private ParticleSystem weather;
	/**
	 * Chooses whose profile state 14 shows and handles: the local player's when true,
	 * friendPanel's loaded profile when false. openMenu code 2 sets it back to true.
	 */
	boolean ownProfile;
	/**
	 * Popup text colour for each channel index. It is parallel to channelNames (15 entries each),
	 * and updateChat indexes it with popupChannel.
	 */
	static final int[] colorPalette = {16777214, 7864183, 7864319, 16759637, 16776960, 16777214, 16777214, 16777214, 16777214, 6356736, 6356736, 16711680, 16711680, 16711680, 16711680};
	/**
	 * Two-character channel tags. Packet 3002 wraps the channel index in brackets at the start of
	 * each line, and updateChat finds the index again by matching characters 1 and 2 of the line
	 * against this table. Their positions are the channel numbers used by chatLog and by the
	 * colour table above.
	 */
	public static final String[] channelNames = {"\u4e16\u754c", "\u516c\u4f1a", "\u961f\u4f0d", "\u7cfb\u7edf", "\u79c1\u804a", "\u558a\u8bdd", "\u533a\u57df", "\u5f85\u7528", "\u5f85\u7528", "\u4e3b\u5a5a", "\u4e3b\u5a5a", "\u65b0\u90ce", "\u65b0\u90ce", "\u65b0\u5a18", "\u65b0\u5a18"};
	/**
	 * Row labels shown by drawList. The entry at position i belongs to entryValues at position i,
	 * so code that removes a row (key 2 on list 104, packet 3006) removes it from both vectors.
	 */
	Vector entries;
	Vector entryValues;
	/**
	 * The nearby name that player list mode points at. paint refreshes it every second frame from
	 * collectNames, key 5 moves it to the next name, and key 6 opens the command menu for it.
	 */
	String focusName;
	/**
	 * Per-row value of the chosen list entry: a request type for list 29, a status value for lists
	 * 16, 28 and 104, or nearby[1] from openCommandMenu. For list 29 it picks the reply packet
	 * sent in state 27.
	 */
	short mode;
	/**
	 * Set from nearby[2] (the actor's labelIds value) when openCommandMenu opens the menu for the
	 * focused name.
	 */
	int counter;
	/**
	 * Labels for the option menus drawn in states 24 and 27. Key handlers wrap selectedOption
	 * within its length, so it must be non-null and non-empty in those states.
	 */
	String[] menuOptions;
	/**
	 * Index in entries of the first row drawn. Page moves change it in steps of pageSize, so it
	 * stays a multiple of pageSize except after advance wraps to the last entry.
	 */
	private short firstVisible;
	/**
	 * Index in entries of the highlighted row. advance and showArrow move it by one and wrap at
	 * the ends, and keys 3 and 4 jump it to the first row of a page.
	 */
	short index;
	/**
	 * Highlighted entry of whichever option menu is open. States 15, 24, 27, 86, 91 and 94 all
	 * share it, so opening a menu resets it to 0 first.
	 */
	byte selectedOption;
	// number of list rows that fit on one screen page
	private byte pageSize;
	/**
	 * Current x of the highlighted label while it scrolls. Resets use 5, or 18 for lists 28, 16
	 * and 104, the same text x that drawList uses.
	 */
	private short scrollX;
	/**
	 * Frames the highlighted label has waited before scrolling. drawList starts moving the label
	 * once this passes 10.
	 */
	private byte scrollDelay;
	/**
	 * Selects the list drawList shows and how it shows it: title, text x, page counter, row icons
	 * and how entryValues elements are cast. Also selects the state 27 action in handleKey.
	 */
	byte listCode;
	/**
	 * Direction for auto-repeat in drawList: 0 repeats advance (up), 1 repeats showArrow (down).
	 */
	private byte arrowDirection;
	/**
	 * Auto-repeat is on from the first advance or showArrow until hideArrow or a move to a
	 * view.kind other than 26. arrowTick counts the frames drawList has seen since then.
	 */
	private boolean arrowActive;
	private int arrowTick;
	/**
	 * Built once by buildPadding and reused: enough spaces to leave a 12-pixel gap where
	 * updateChat draws a chat icon.
	 */
	private String iconPadding;
	/**
	 * The popup state below belongs to the chat message updateChat is scrolling. popupLines being
	 * null means no popup is active and the next queued message may be taken.
	 */
	private int popupLeft;
	private int popupY;
	private int popupHeight;
	private int popupTop;
	private String[] popupLines;
	private int popupColor;
	private boolean hasBadge;
	/**
	 * Pixel x of the chat icon on the wrapped line numbered iconLine. iconIndex is the icon's cell
	 * in a 5-wide grid of 12-pixel cells, or -1 when the message has none.
	 */
	private short popupIconX;
	private byte iconLine;
	private byte iconIndex;
	private byte popupChannel;
	/**
	 * Loop index shared by the two actor passes in paint. It is a field, so updateEntity and
	 * advanceAnimation run while it holds the slot being drawn.
	 */
	private short drawIndex;
	private int popupLineCount;
	private int popupEndY;
	/**
	 * updateChat sets it when a system or shout line holds a request phrase. Packet 3500, the
	 * refreshed request list, clears it.
	 */
	boolean newRequests;
	/**
	 * True while the popup is a channel 5 message. Such popups scroll one pixel per frame, can
	 * grow taller than two lines and flash red.
	 */
	private boolean shouting;
	/**
	 * Pixel x for the badge icon on the popup's first line, or -1 when the sender has no badge.
	 */
	private short badgeX;
	/**
	 * Index in positionHistory that recordPosition writes next. sendPath packs the points below it
	 * and sets it back to 0.
	 */
	public byte historyCount;
	/**
	 * This is a ring of at most four positions, and historyCount is the index written next.
	 */
	private short[][] positionHistory;
	/**
	 * The per-actor arrays from here on share slot numbers. removeAt and swap move every one of
	 * them together, so a new array needs lines added in removeAt, swap, addEntity and
	 * clearActors.
	 */
	public int[] ids;
	public String[] names;
	public short[] posX;
	public short[] posY;
	/**
	 * Key into labelsById for the label drawn above the name. clearActors sets it to -1, which
	 * hides the label.
	 */
	private int[] labelIds;
	/**
	 * Which of the four waypoints (0 to 3) the actor is walking toward. It stops rising at 3, the
	 * final point.
	 */
	private byte[] waypointIndex;
	/**
	 * Four-point paths from unpackCoords, held by reference. applyEntry overwrites the values in
	 * place, and packets replace the whole array.
	 */
	private short[][] waypointsX;
	private short[][] waypointsY;
	private byte[] genders;
	private byte[] classes;
	private int[] armor;
	private int[][] equipIds;
	private byte[][] equipLevels;
	public short[] statusFlags;
	/**
	 * packedX + packedY of the last path applied. Packets 2101 and 2102 compare against it so that
	 * a repeated path does not restart the walk from waypoint 0.
	 */
	private long[] pathKeys;
	private byte[] styles;
	/**
	 * Six-bit value (0 to 63) from packets. drawEntity draws it as the width in pixels of the red
	 * fill inside the 22-pixel bar.
	 */
	private byte[] damage;
	private boolean[] enabledFlags;
	public byte[] facings;
	private byte[] actionStates;
	/**
	 * Five-int animation states driven by game.animators. Element 1 holds the animation id,
	 * element 3 the frame index, and element 4 reaches 0 when the animation has ended, which
	 * advanceAnimation checks.
	 */
	private int[][] anims;
	private int[][] layerAnims;
	private byte[] actionTypes;
	private boolean[] effectDone;
	/**
	 * Facing used while acting, taken from the update's sub type. advanceAnimation copies it into
	 * facings when the action ends.
	 */
	private byte[] actionFacings;
	private int[] hitTypes;
	private int[] skillIds;
	private int[] skillLevels;
	private boolean[] locked;
	/**
	 * Position and direction of the class 2 projectile. projectileDirs is -1 when none is flying,
	 * and paint moves a live one 18 pixels per frame.
	 */
	private short[] projectileX;
	private short[] projectileY;
	private byte[] projectileDirs;
	public boolean[] activeFlags;
	private BattleEffect[] skillEffects;
	private BattleEffect[] hitEffects;
	/**
	 * Short effect animations started by applyEntry (ids 62 and 65) and dropped by updateEntity
	 * once they finish.
	 */
	private int[][] sparkAnims;
	/**
	 * Effect bits per actor. Bits 1 to 27 pick status icons from bases, bits 10 and 16 draw a
	 * shadow, bits 12 and 13 set view markers, and bits 24 to 27 spawn effects.
	 */
	public int[] bits;
	/**
	 * Frames left for the line paint draws from this actor to the player. readUpdate sets it to
	 * 120 when this actor hits the player.
	 */
	private byte[] hitTimers;
	/**
	 * Number printed beside the health bar, and draws left for the bar. drawEntity shows the bar
	 * while barTimers is positive or status bit 0x80 is set.
	 */
	private byte[] barValue;
	private short[] barTimers;
	private boolean[] showsKills;
	private short[] kills;
	private short[] deaths;
	/**
	 * Slots 0 to count-1 are in use. addEntity appends at count, and removeAt fills the gap from
	 * the last slot, so slot order follows neither arrival nor id.
	 */
	public short count;
	/**
	 * namesById maps an actor id to its name. labelsById maps a label id to its text, and the
	 * first text stored for an id wins.
	 */
	private Hashtable namesById;
	private Hashtable labelsById;
	/**
	 * Shared walk and idle animation states indexed [class][gender][cell][layer]. paint steps them
	 * once per frame, and updateEntity draws actors from them by class, gender and frame.
	 */
	public int[][][][][] sharedAnims;
	/**
	 * True while the * key's nearby-player picker is open. handleMapKey then ignores most keys,
	 * and paint points at focusName.
	 */
	boolean playerListMode;
	byte sortMode;
	/**
	 * Name chosen from a list or the command menu. Request replies, kicks, chats and stall
	 * purchases send it.
	 */
	String selectedName;
	/**
	 * Position of the actor named focusName, recorded by collectNames, together with whether it
	 * has status bit 0x8, which paint shows as a stall tag.
	 */
	private short anchorX;
	private short anchorY;
	private boolean isStall;
	/**
	 * Three vectors from collectNames: names, statusFlags values as Short and labelIds values as
	 * Integer. Entries at the same index belong to the same actor.
	 */
	Vector[] nearby;
	private int badgeLeft;
	/**
	 * Counts label blocks drawn in the current actor pass. drawEntity draws labels only while it
	 * is below 2, and paint resets it before each pass.
	 */
	private byte actions;
	/**
	 * System texts from packets 3004 and 6787. Both add to it while holding its lock.
	 */
	Vector chatMessages;
	String currentName;
	/**
	 * 1 while state 94 shows the top shop menu, 2 while it shows the repair submenu. Key 7 on
	 * level 2 rebuilds the top menu.
	 */
	byte shopMenuLevel;
	/**
	 * One row of ARGB pixels for full-screen fades. drawRgb repeats the row on every line, so only
	 * the alpha byte changes between frames.
	 */
	private int[] colorMap;
	/**
	 * Frame counter shared by updateFade (0 to 15) and the fade-out in paint state 38 (0 to 6).
	 */
	private byte animFrame;
	/**
	 * Text form for the referral phone number, built by key 6 in state -88. onCommand reads
	 * inputField and returns the display to the canvas.
	 */
	public Form form1;
	private Command okCommand;
	private Command cancelCommand;
	private TextField inputField;
	private byte bannerOffset;
	private static String[] keyLabels = {"\u653b", "*", "#", "##", "0"};
	/**
	 * Texts from packets 1014 and 1015. An empty extraText opens the character sheet, and any
	 * other value plays the level animation and is queued as a message.
	 */
	private String extraText;
	private String sheetText;
	/**
	 * Counts updateChat calls. Every eighth call records a path point.
	 */
	public int pathTick;
	/**
	 * Set after the revive prompt is answered. While false, a dead player in state 0 sees the
	 * death hint and soft keys.
	 */
	boolean canAccept;
	/**
	 * Set from packet 1016 masks -1 and -2. askingName turns key 6 on a dead player into the state
	 * 97 revive prompt, and askingText picks action 82 over 29 when it is accepted.
	 */
	private boolean askingName;
	private boolean askingText;
	/**
	 * Pixels the banner has scrolled in from the right edge, and whether the banner is still
	 * showing. drawBanner advances and resets both.
	 */
	short bannerScroll;
	boolean bannerShown;
	/**
	 * Chooses which banner updateChat shows: the notice text in state 71 when 1, the under-attack
	 * warning outside state 0 when 0.
	 */
	byte flagS;
	/**
	 * Two counters packed in one byte: the ones digit counts pending primary cooldown animations
	 * and the tens digit pending secondary ones. updateOverlay clears each digit when its
	 * animation finishes.
	 */
	private byte cooldownCounter;
	/**
	 * Icon column in images[27] for each skill or effect bit number minus 1. It has 27 entries,
	 * and baseCount is its length.
	 */
	private static byte[] bases = {4, 4, 6, 7, 1, 1, 1, 1, 5, 8, 2, 0, 0, 0, 0, 3, 7, 5, 4, 0, 0, 10, 9, 0, 0, 0, 0};
	/**
	 * One text per effect bit, in the same order as bases.
	 */
	static final String[] statTexts = {"\u65e0\u6cd5\u79fb\u52a8", "\u79fb\u52a8\u51cf\u901f", "\u5373\u6b7b\u72b6\u6001",
			"\u4e2d\u6bd2\u51cf\u8840", "\u51cf\u5c11\u7269\u653b", "\u51cf\u5c11\u7269\u9632",
			"\u51cf\u5c11\u9b54\u653b", "\u51cf\u5c11\u9b54\u9632", "\u79fb\u52a8\u52a0\u901f",
			"\u89d2\u8272\u65e0\u654c", "\u6301\u7eed\u52a0\u8840", "\u52a0\u5f3a\u7269\u653b",
			"\u52a0\u5f3a\u7269\u9632", "\u52a0\u5f3a\u9b54\u653b", "\u52a0\u5f3a\u9b54\u9632",
			"\u9b54\u8f6c\u751f\u547d", "\u6301\u7eed\u4f24\u5bb3", "\u52a0\u5feb\u95ea\u8eb2",
			"\u5c5e\u6027\u964d\u4f4e", "\u589e\u52a0\u7269\u653b", "\u589e\u52a0\u7269\u9632",
			"\u5bd2\u971c\u62a4\u4f53", "\u706b\u7130\u76fe", "\u52a0\u5f3a\u7269\u653b", "\u52a0\u5f3a\u7269\u9632",
			"\u52a0\u66b4\u51fb\u7387", "\u8f6c\u79fb\u4f24\u5bb3"};
	/**
	 * 27, the number of bit-numbered skills and effects. It sizes the icon loops, slideX and the
	 * skill rebuild in packet 1016.
	 */
	static final byte baseCount = (byte) bases.length;
	/**
	 * Per skill slot, the x the icon is sliding in from. A newly added skill starts at
	 * screenWidth, and updateOverlay lowers the value 30 pixels per frame.
	 */
	private short[] slideX;

	public ActorTracker(GameCanvas canvas)
	{
		ownProfile = true;
		entries = new Vector();
		entryValues = new Vector();
		// Rows per list page, with each row taking lineHeight plus 4 pixels. For example, a
		// 320-pixel screen with 16-pixel lines gives 320 / 20 = 16 rows.
		pageSize = (byte) (GameCanvas.screenHeight / (GameCanvas.lineHeight + 4));
		// Default popup height: two text lines.
		popupHeight = GameCanvas.lineHeight << 1;
		iconIndex = -1;
		// Four path points of x and y, matching the four coordinates one path packet carries.
		positionHistory = new short[4][2];
		ids = new int[GameCanvas.maxActors];
		names = new String[GameCanvas.maxActors];
		posX = new short[GameCanvas.maxActors];
		posY = new short[GameCanvas.maxActors];
		labelIds = new int[GameCanvas.maxActors];
		waypointIndex = new byte[GameCanvas.maxActors];
		// Each actor gets four waypoints and eight equipment slots, the sizes that unpackCoords
		// and the equipment packets produce.
		waypointsX = new short[GameCanvas.maxActors][4];
		waypointsY = new short[GameCanvas.maxActors][4];
		genders = new byte[GameCanvas.maxActors];
		classes = new byte[GameCanvas.maxActors];
		armor = new int[GameCanvas.maxActors];
		equipIds = new int[GameCanvas.maxActors][8];
		equipLevels = new byte[GameCanvas.maxActors][8];
		statusFlags = new short[GameCanvas.maxActors];
		pathKeys = new long[GameCanvas.maxActors];
		styles = new byte[GameCanvas.maxActors];
		damage = new byte[GameCanvas.maxActors];
		enabledFlags = new boolean[GameCanvas.maxActors];
		facings = new byte[GameCanvas.maxActors];
		actionStates = new byte[GameCanvas.maxActors];
		anims = new int[GameCanvas.maxActors][5];
		layerAnims = new int[GameCanvas.maxActors][5];
		actionTypes = new byte[GameCanvas.maxActors];
		effectDone = new boolean[GameCanvas.maxActors];
		actionFacings = new byte[GameCanvas.maxActors];
		hitTypes = new int[GameCanvas.maxActors];
		skillIds = new int[GameCanvas.maxActors];
		skillLevels = new int[GameCanvas.maxActors];
		locked = new boolean[GameCanvas.maxActors];
		projectileX = new short[GameCanvas.maxActors];
		projectileY = new short[GameCanvas.maxActors];
		projectileDirs = new byte[GameCanvas.maxActors];
		activeFlags = new boolean[GameCanvas.maxActors];
		skillEffects = new BattleEffect[GameCanvas.maxActors];
		hitEffects = new BattleEffect[GameCanvas.maxActors];
		sparkAnims = new int[GameCanvas.maxActors][5];
		bits = new int[GameCanvas.maxActors];
		hitTimers = new byte[GameCanvas.maxActors];
		barValue = new byte[GameCanvas.maxActors];
		barTimers = new short[GameCanvas.maxActors];
		showsKills = new boolean[GameCanvas.maxActors];
		kills = new short[GameCanvas.maxActors];
		deaths = new short[GameCanvas.maxActors];
		namesById = new Hashtable();
		labelsById = new Hashtable();
		// Three classes by two genders by nine cells by two layers, each a five-int animation
		// state.
		sharedAnims = new int[3][2][9][2][5];
		chatMessages = new Vector();
		// colorMap is set to null here, so the check below always builds it, filled with a faint
		// black (alpha 0x33) that also matches where the state 38 fade ends.
		colorMap = null;
		bannerOffset = -10;
		// One slide offset per possible skill slot, since the skill list never holds more than
		// baseCount entries.
		slideX = new short[baseCount];
		game = canvas;
		view = game.view;
		// rowColors lives on the canvas and is filled only when missing. The first tracker built
		// sets it to the current background colour, and drawRgb later repeats it as the background
		// of popups, banners and panels.
		if (game.rowColors == null)
		{
			game.rowColors = new int[GameCanvas.screenWidth];
			for (int i = 0; i < GameCanvas.screenWidth; i++)
				game.rowColors[i] = GameCanvas.backgroundColors[game.colorIndex];

		}
		if (colorMap == null)
		{
			colorMap = new int[GameCanvas.screenWidth];
			for (int i = 0; i < GameCanvas.screenWidth; i++)
				colorMap[i] = 0x33000000;

		}
		// chatPanel is always null at this point, so every tracker gets its own ChatPanel for team
		// data.
		if (chatPanel == null)
			chatPanel = new ChatPanel(game);
	}

	/**
	 * Dispatches a menu code. Panels are created on first use and kept. Codes 5 to 9 and any
	 * unlisted code do nothing.
	 */
	final void openMenu(byte code)
	{
		// Each case either opens a panel and calls view.finishAction to close the menu, or changes
		// view.kind directly so the next paint and key go to the new screen.
		switch (code)
		{
			case 0:
				if (listMenu == null)
					listMenu = new MenuPanel(game);
				// Code 0 reuses the same MenuPanel each time and only opens it.
				listMenu.open();
				return;

			case 1:
				// cursorPanel must already exist here, because this case does not create it.
				cursorPanel.open();
				view.finishAction(true);
				return;

			case 2:
				if (groupPanel == null)
					groupPanel = new GroupPanel(game);
				// Code 2 opens the local player's profile in bag mode 2. ownProfile makes state 14
				// draw and handle the local player rather than friendPanel's profile.
				groupPanel.profileOpen = true;
				groupPanel.mode = 2;
				groupPanel.loadBag(0);
				ownProfile = true;
				view.finishAction(true);
				return;

			case 3:
				// A stalling player cannot send request 104, and the menu stays open because
				// finishAction is not reached.
				if (game.player.isStalling)
				{
					return;
				} else
				{
					sendRequest(104);
					return;
				}

			case 4:
				sendRequest(102);
				return;

			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			default:
				return;

			case 10:
				if (groupPanel == null)
					groupPanel = new GroupPanel(game);
				// Codes 10 and 11 both load bag 0 into groupPanel and differ only in its mode (0
				// or 1). Code 11 is refused while serviceState is 1 or the player is already
				// stalling.
				groupPanel.loadBag(0);
				groupPanel.mode = 0;
				view.finishAction(true);
				return;

			case 11:
				if (GameCanvas.serviceState == 1)
				{
					view.queueMessage("\u6682\u505c\u4f7f\u7528.", (byte) 0);
					return;
				}
				if (game.player.isStalling)
				{
					view.queueMessage("\u4f60\u5df2\u7ecf\u5728\u6446\u644a,\u65e0\u6cd5\u91cd\u590d\u6446\u644a\u3002", (byte) 0);
					return;
				}
				if (groupPanel == null)
					groupPanel = new GroupPanel(game);
				groupPanel.loadBag(0);
				groupPanel.mode = 1;
				view.finishAction(true);
				return;

			case 12:
				if (groupPanel != null)
					groupPanel.selection = 0;
				// State 31 shows groupPanel's sort menu. groupPanel may still be null here, but
				// paint creates it before drawing that state.
				view.kind = 31;
				return;

			case 13:
				// Opens cursorPanel with -1, as its own openAt defines.
				cursorPanel.openAt(-1);
				view.finishAction(true);
				return;

			case 20:
				sendChatMessage(null, (byte) 0);
				return;

			case 21:
				game.chatLog.open();
				return;

			case 22:
				if (friendManager == null)
					friendManager = new FriendManager(game);
				if (guildPanel == null)
					guildPanel = new GuildPanel(game);
				// Codes 22 and 23 make sure the friend objects exist and then ask the server for
				// list 0 or 1. The answer arrives as packet 2004 or 3003.
				FriendManager.sendQuery(0);
				view.finishAction(true);
				return;

			case 23:
				if (friendManager == null)
					friendManager = new FriendManager(game);
				friendManager.pendingRefresh = true;
				FriendManager.sendQuery(1);
				view.finishAction(true);
				return;

			case 30:
				// Code 30 enters player list mode the same way as the * key in handleMapKey, and
				// also sets view.kind to 0 so the map screen handles keys.
				game.player.reset();
				if (guildPanel == null)
					guildPanel = new GuildPanel(game);
				playerListMode = true;
				view.kind = 0;
				sortMode = 0;
				return;

			case 31:
				// Team and guild views open only for members. Otherwise a message is queued and
				// the state is unchanged.
				if (!game.player.inTeam)
				{
					view.queueMessage("\u4f60\u4e0d\u5728\u7ec4\u961f\u72b6\u6001.", (byte) 0);
					return;
				}
				// States 55, 56 and -87 route keys to cursorPanel.handleKey, so the mode set here
				// decides what those keys do.
				cursorPanel.mode = CursorPanel.teamMode;
				cursorPanel.selection = 0;
				view.kind = 56;
				return;

			case 32:
				if (game.player.guildId >= 0)
				{
					cursorPanel.mode = CursorPanel.guildMode;
					cursorPanel.selection = 0;
					view.kind = 55;
					return;
				} else
				{
					view.queueMessage("\u4f60\u8fd8\u672a\u52a0\u5165\u516c\u4f1a.", (byte) 0);
					return;
				}

			case 33:
				sendRequest(101);
				return;

			case 34:
				// Code 34 opens the request list: the list is reset, listCode 29 picks its titles
				// and labels, and three options are set for state 27. The request 3500 sent with
				// the player's name is answered by packet 3500, which fills entries and sets state
				// 26.
				ActorTracker self = this;
				reset();
				self.listCode = 29;
				self.menuOptions = new String[] {
					"\u540c\u610f", "\u62d2\u7edd", "\u89c2\u5bdf"
				};
				self.view.finishAction(true);
				try
				{
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					DataOutputStream out;
					(out = new DataOutputStream(buffer)).writeShort(3500);
					out.writeUTF(self.game.player.name);
					NetworkClient.enqueue(buffer.toByteArray());
					out.close();
					// break and return are equivalent here, because nothing follows the switch.
					break;
				}catch (Exception ex)
				{
					return;
				}

			case 40:
				if (game.rewardPanel == null)
					game.rewardPanel = new RewardPanel(game);
				view.kind = -36;
				return;

			case 41:
				if (groupPanel == null)
					groupPanel = new GroupPanel(game);
				groupPanel.mode = 5;
				sendRequest(128);
				return;

			case 50:
				if (game.listPanel == null)
					game.listPanel = new ListPanel(game);
				game.listPanel.open();
				return;

			case 51:
				// Code 51 travels to the town map and marks the view as loading until the map
				// arrives.
				view.targetMap = game.townMap;
				view.enterTargetMap();
				view.isLoading = true;
				return;

			case 52:
				cursorPanel.mode = CursorPanel.otherMode;
				cursorPanel.selection = 0;
				view.kind = -87;
				return;

			case 53:
				sendRequest(100);
				return;

			case 54:
				selectedOption = 0;
				// State 70 is the exit confirmation. Key 6 there sends a scene request, and key 7
				// resets the view.
				view.kind = 70;
				break;
		}
	}

	/**
	 * Packet layout: short 2009, int -1, two bytes of -1, then int request. Request 105 also
	 * appends groupPanel.targetSlot, so groupPanel must exist for that code.
	 */
	public final void sendRequest(int request)
	{
		try
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out;
			(out = new DataOutputStream(buffer)).writeShort(2009);
			// The -1 int and the two -1 bytes are fixed filler in this request layout, and the
			// request code follows them.
			out.writeInt(-1);
			out.writeByte(-1);
			out.writeByte(-1);
			out.writeInt(request);
			if (request == 105)
				out.writeShort(groupPanel.targetSlot);
			NetworkClient.enqueue(buffer.toByteArray());
			out.close();
		} catch (Exception ex)
		{
		}
		// finishAction runs whether or not the packet was queued, so the menu closes even when
		// writing failed.
		view.finishAction(true);
	}

	public final void sendChatMessage(String target, byte channel)
	{
		// A message addressed to the player's own name is refused with a message on the same
		// channel, and no compose window opens.
		if (target != null && target.equals(game.player.name))
		{
			game.view.queueMessage("\u4e0d\u80fd\u5411\u81ea\u5df1\u53d1\u51fa\u6d88\u606f.", channel);
			return;
		}
		// Public channel 5 is switched back to 0 before composing.
		if (game.chatLog.publicChannel == 5)
			game.chatLog.publicChannel = 0;
		game.chatLog.compose(target, channel);
	}

	// Takes the text from index 4 up to one character before the first ':'
	private static String parseSender(String line)
	{
		// For example, "[AB]xyz1:hi" has ':' at index 8, so substring(4, 7) gives "xyz". Index 4
		// skips a two-character tag in brackets, and the -1 drops the badge digit. Lines without
		// ':' or too short make substring throw, which also returns "".
		if (line == null)
			return "";
		if (line.length() == 0)
			return "";
		String sender;
		try
		{
			sender = line.substring(4, line.indexOf(":") - 1);
		} catch (Exception ex)
		{
			sender = "";
		}
		return sender;
	}

	// True when the character right before the first ':' is '1'
	private static boolean parseBadge(String line)
	{
		if (line != null && line.length() != 0)
		{
			try
			{
				// Reads the badge digit that packet 3002 puts between the sender and ':'.
				// "[AB]xyz1:hi" gives true and "[AB]xyz0:hi" gives false. A missing ':' makes
				// substring throw and returns false.
				if (!line.substring(line.indexOf(":") - 1, line.indexOf(":")).equals("1"))
					return false;
				return true;
			} catch (Exception ex)
			{
				return false;
			}
		}
		return false;
	}

	public final void reset()
	{
		// Returns the list to its first row and page, with the label scroll at text x 5 and its
		// delay restarted.
		firstVisible = 0;
		index = 0;
		selectedOption = 0;
		scrollX = 5;
		scrollDelay = 0;
	}

	public final void drawList(Vector rows)
	{
		int textX = 5;
		// Lists 28, 16 and 104 start text at x 18 so that a row icon fits to the left. panelWidth
		// is what remains up to 4 pixels from the right edge.
		if (listCode == 28 || listCode == 16 || listCode == 104)
			textX = 18;
		short panelWidth = (short) (GameCanvas.screenWidth - textX - 4);
		// The first frame call fills the whole screen, and the second (false) draws only the
		// 30-pixel title bar outline after the title.
		game.drawFrame((byte) 15, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 1, true);
		String title = null;
		switch (listCode)
		{
			case -74:
				title = shopPanel.title;
				break;

			case -36:
				title = "\u5151\u6362\u91d1\u5e01";
				break;

			case -17:
				title = "\u961f\u4f0d\u6210\u5458";
				break;

			case 16:
				title = "\u9644\u8fd1\u73a9\u5bb6";
				break;

			case 28:
			{
				title = "\u597d\u53cb\u5217\u8868";
				// Page count is the ceiling of size / pageSize. For example, 33 entries at 16 rows
				// per page give 2 + 1 = 3 pages, and index 20 is on page 20 / 16 + 1 = 2. The
				// counter reads "2/3", split by a separator cut from images[5].
				int pageCount = entries.size() / pageSize;
				if (entries.size() % pageSize > 0)
					pageCount++;
				int curPage = index / pageSize + 1;
				if (pageCount > 0)
				{
					game.drawNumber(26, 15, (long) curPage, Graphics.RIGHT | Graphics.TOP);
					game.drawRegion(26, 15, 5, 7, 50, 0, game.images[5], 0);
					game.drawNumber(33, 15, (long) pageCount, Graphics.TOP | Graphics.LEFT);
				}
				break;
			}

			case 29:
				title = "\u8bf7\u6c42\u5217\u8868";
				break;

			case 90:
				title = "\u5c4f\u853d\u5217\u8868";
				break;

			case 104:
			{
				title = "\u516c\u4f1a\u6210\u5458";
				int pageCount = entries.size() / pageSize;
				if (entries.size() % pageSize > 0)
					pageCount++;
				int curPage = index / pageSize + 1;
				if (pageCount > 0)
				{
					game.drawNumber(26, 15, (long) curPage, Graphics.RIGHT | Graphics.TOP);
					game.drawRegion(26, 15, 5, 7, 50, 0, game.images[5], 0);
					game.drawNumber(33, 15, (long) pageCount, Graphics.TOP | Graphics.LEFT);
				}
				// The guild list also shows listCount and listTotal from the view at the right of
				// the title bar.
				game.drawNumber(GameCanvas.screenWidth - 5, 15, (long) game.view.listCount, Graphics.RIGHT | Graphics.TOP);
				game.drawRegion((GameCanvas.screenWidth - 5) - 21, 15, 5, 7, 50, 0, game.images[5], 0);
				game.drawNumber((GameCanvas.screenWidth - 5) - 21, 15, (long) game.view.listTotal, Graphics.RIGHT | Graphics.TOP);
				break;
			}
		}
		game.graphics.setColor(GameCanvas.palette[2][0]);
		game.graphics.drawString(title, GameCanvas.screenWidth / 2, 5, Graphics.HCENTER | Graphics.TOP);
		game.drawFrame((byte) 15, 0, 0, GameCanvas.screenWidth, 30, false);
		// An empty list shows only its frame and title. Auto-repeat and arrows are skipped as
		// well.
		if (rows.isEmpty())
			return;
		if (view.kind == 26)
		{
			// Auto-repeat works only while the list is active (state 26). After 12 frames of
			// holding it steps every second frame, in the direction the last move set.
			if (arrowActive && ++arrowTick > 12 && GameView.frameCounter % 2 == 0)
				if (arrowDirection == 0)
					advance();
				else
					showArrow();
		} else
		{
			arrowActive = false;
		}
		short itemState = 0;
		// Draws at most pageSize rows from firstVisible, and fewer on the last page.
		for (int row = 0; row < pageSize && firstVisible + row < rows.size(); row++)
		{
			String label = (String) rows.elementAt(firstVisible + row);
			if (listCode == 28 || listCode == 16 || listCode == 104)
			{
				// Java unboxes the Short here. A Byte element in a 28, 16 or 104 list would fail
				// this cast.
				itemState = ((Short)entryValues.elementAt(firstVisible + row));
			} else
			if (listCode == 29)
				if (0 == ((Byte)entryValues.elementAt(firstVisible + row)))
				{
					label += " \u8bf7\u6c42\u52a0\u5165\u4f60\u7684\u961f\u4f0d";
				} else
				if (2 == ((Byte)entryValues.elementAt(firstVisible + row)))
				{
					label += " \u7533\u8bf7\u9000\u51fa\u516c\u4f1a";
				} else
				if (1 == ((Byte)entryValues.elementAt(firstVisible + row)))
				{
					label += " \u9080\u8bf7\u4f60\u52a0\u5165\u961f\u4f0d";
				} else
				if (3 == ((Byte)entryValues.elementAt(firstVisible + row)))
				{
					label += " \u8bf7\u6c42\u4fdd\u62a4";
				} else
				if (4 == ((Byte)entryValues.elementAt(firstVisible + row)))
				{
					label += " \u8bf7\u6c42\u52a0\u5165\u4f60\u7684\u516c\u4f1a";
				} else
				if (5 == ((Byte)entryValues.elementAt(firstVisible + row)))
					label = "[" + label + "] \u9080\u8bf7\u4f60\u52a0\u5165\u516c\u4f1a";
				else
				if (6 == ((Byte)entryValues.elementAt(firstVisible + row)))
					label = "[" + label + "] \u8bf7\u6c42\u4e0e\u4f60\u51b3\u6597";
				else
				if (7 == ((Byte)entryValues.elementAt(firstVisible + row)))
					label = "[" + label + "] \u8bf7\u6c42\u4e0e\u4f60\u4ea4\u6362\u7269\u54c1";
				else
				if (8 == ((Byte)entryValues.elementAt(firstVisible + row)))
					label = "[" + label + "] \u8bf7\u6c42\u4e0e\u4f60\u6210\u4e3a\u60c5\u4fa3";
			// The highlighted row is index's position within the page, so the background bar is
			// drawn only on the page that holds index.
			if (row == index - firstVisible)
			{
				game.graphics.setColor(GameCanvas.palette[2][1]);
				// The highlight starts 2 pixels left of the text and 2 above the row, and is 2
				// pixels larger than panelWidth and lineHeight.
				game.graphics.fillRect(textX - 2, 35 + row * GameCanvas.lineHeight - 2, panelWidth + 2, GameCanvas.lineHeight + 2);
				game.graphics.setColor(GameCanvas.palette[2][0]);
				switch (listCode)
				{
					case 16:
						// In the nearby list, marked players get palette[0][0] text, and status
						// bit 0x10 draws a 12-pixel badge in the icon column.
						if (isMarked(itemState))
						{
							game.graphics.setColor(GameCanvas.palette[0][0]);
						}
						if (hasFlag10(itemState))
						{
							game.drawRegion(3, 35 + row * GameCanvas.lineHeight, 12, 12, 132, 0, game.images[8], 0);
						}
						break;

					case 28:
						// For list 28, the friend arrays in friendManager are indexed by the same row
						// position, so they must be at least as long as rows.
						if (friendManager.friendExtraList[firstVisible + row] == 1)
						{
							// Friend rows are drawn green-tinted when their extra flag is 1, and
							// gold when itemState is 1. That check runs second, so it wins.
							game.graphics.setColor(65358);
						}
						if (itemState == 1)
						{
							game.graphics.setColor(16768256);
							if (!GameCanvas.lowGraphics)
								if (friendManager.friendStateList[firstVisible + row] == 1)
								{
									game.drawRegion(3, 35 + row * GameCanvas.lineHeight, 12, 12, 216, 0, game.images[8], 0);
								} else
								{
									// The 20-pixel icon from images[29] is chosen by
									// friendIconList: value 1 selects x 0 and value 0 selects x
									// 20.
									game.drawRegion(3, 35 + row * GameCanvas.lineHeight, 20, 20, (1 - friendManager.friendIconList[firstVisible + row]) * 20, 0, game.images[29], 0);
								}
						}
						break;

					case 104:
						if (itemState == 1)
						{
							game.graphics.setColor(16768256);
						}
						// In the guild list only the first row of the first page gets the badge at
						// icon offset 144.
						if (firstVisible == 0 && row == 0)
						{
							game.drawRegion(2, 35 + row * GameCanvas.lineHeight, 12, 12, 144, 0, game.images[8], 0);
						}
						break;
				}
				// Labels wider than the panel scroll left after a short delay and wrap around
				if (GameCanvas.font.stringWidth(label) > (int) panelWidth)
				{
					// The label waits 11 frames and then moves 3 pixels left per frame.
					if (scrollDelay > 10)
						scrollX -= 3;
					else
						scrollDelay++;
					// Once the label's right end has passed x 0, it restarts at screenWidth - 5
					// and crosses the panel again.
					if ((int) scrollX + GameCanvas.font.stringWidth(label) < 0)
					{
						scrollX = (short) (GameCanvas.screenWidth - 5);
					}
					// Clipped to the row so that scrolled text does not spill onto other rows or
					// the icon column. The full-screen clip is restored right after.
					game.graphics.setClip(textX, (35 + row * GameCanvas.lineHeight) - 1, panelWidth, GameCanvas.lineHeight + 1);
					game.graphics.drawString(label, scrollX, 35 + row * GameCanvas.lineHeight, 0);
					game.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				} else
				{
					game.graphics.drawString(label, textX, 35 + row * GameCanvas.lineHeight, 0);
				}
			} else
			{
				// Other rows never scroll. They are drawn at textX and clipped to the panel, so
				// long labels are cut off.
				game.graphics.setColor(GameCanvas.palette[2][0]);
				switch (listCode)
				{
					case 16:
						if (isMarked(itemState))
						{
							game.graphics.setColor(GameCanvas.palette[0][0]);
						}
						if (hasFlag10(itemState))
						{
							game.drawRegion(3, 35 + row * GameCanvas.lineHeight, 12, 12, 132, 0, game.images[8], 0);
						}
						break;

					case 28:
						if (friendManager.friendExtraList[firstVisible + row] == 1)
						{
							game.graphics.setColor(65358);
						}
						if (itemState == 1)
						{
							game.graphics.setColor(16768256);
							if (!GameCanvas.lowGraphics)
								if (friendManager.friendStateList[firstVisible + row] == 1)
								{
									game.drawRegion(3, 35 + row * GameCanvas.lineHeight, 12, 12, 216, 0, game.images[8], 0);
								} else
								{
									game.drawRegion(3, 35 + row * GameCanvas.lineHeight, 20, 20, (1 - friendManager.friendIconList[firstVisible + row]) * 20, 0, game.images[29], 0);
								}
						}
						break;

					case 104:
						if (itemState == 1)
						{
							game.graphics.setColor(16768256);
						}
						if (firstVisible == 0 && row == 0)
						{
							game.drawRegion(2, 35 + row * GameCanvas.lineHeight, 12, 12, 144, 0, game.images[8], 0);
						}
						break;
				}
				game.graphics.setClip(textX, (35 + row * GameCanvas.lineHeight) - 1, panelWidth, GameCanvas.lineHeight + 1);
				game.graphics.drawString(label, textX, 35 + row * GameCanvas.lineHeight, 0);
				game.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			}
		}

		if (firstVisible > 0)
		{
			// Up arrow when rows exist above the page, down arrow when more rows follow. Both bob
			// 1 pixel depending on frameCounter % 6.
			game.drawArrow(GameCanvas.screenWidth - 16, 35 + (GameView.frameCounter % 6 != 0 ? 1 : -1), 0);
		}
		if (firstVisible < rows.size() - pageSize)
		{
			game.drawArrow(GameCanvas.screenWidth - 16, (GameCanvas.screenHeight - 23) + (GameView.frameCounter % 6 != 0 ? -1 : 1), 2);
		}
	}

	public final void hideArrow()
	{
		// Stops auto-repeat. The next advance or showArrow then restarts arrowTick from 0.
		arrowActive = false;
	}

	public final void showArrow()
	{
		// arrowTick restarts only when repeat was off, so a held key keeps its repeat timing.
		if (!arrowActive)
		{
			arrowTick = 0;
		}
		arrowDirection = 1;
		arrowActive = true;
		scrollX = 5;
		if (listCode == 28 || listCode == 16 || listCode == 104)
		{
			scrollX = 18;
		}
		scrollDelay = 0;
		// Moves the selection down one row. Past the last entry, reset returns to row 0 and page
		// 0. With an empty list index becomes 1, which is above -1, so reset runs as well.
		index++;
		if (index > (entries.size() - 1))
		{
			reset();
			return;
		}
		// Crossing the bottom of the page advances firstVisible a whole page. For example, with 5
		// rows per page and firstVisible 0, moving from index 4 to 5 gives 0 + 5 - 1 = 4 < 5, so
		// firstVisible becomes 5.
		if (firstVisible + pageSize - 1 < index)
			firstVisible += pageSize;
	}

		/**
		 * Moves one actor one step along its path and then draws it if it is on screen. Fixed
		 * actors (low three status bits equal to 1) do not move. The method relies on
		 * waypointIndex staying within 0 to 3 and on classes, genders and facings fitting
		 * sharedAnims.
		 */
		private void updateEntity(short index) {

			// step toward the current waypoint unless the actor is fixed in place
			if ((byte) (statusFlags[index] & 7) != 1) {


				// Snapping within 6 pixels comes before the 6-pixel step, so the step never
				// overshoots. For example, toward x 100 from 95 the actor snaps to 100, while from
				// 80 it steps to 86.
				if (Math.abs(waypointsX[index][waypointIndex[index]] - posX[index]) <= 6) {
				posX[index] = waypointsX[index][waypointIndex[index]];
			}
			if (Math.abs(waypointsY[index][waypointIndex[index]] - posY[index]) <= 6) {
				posY[index] = waypointsY[index][waypointIndex[index]];
			}
				// Each axis moves independently by 6 pixels, so a diagonal path moves both x and y
				// by 6 in one frame.
				if (waypointsX[index][waypointIndex[index]] > posX[index]) {
					posX[index] += 6;

				} else if (waypointsX[index][waypointIndex[index]] < posX[index]) {
					posX[index] -= 6;

			}
				if (waypointsY[index][waypointIndex[index]] > posY[index]) {
					posY[index] += 6;

				} else if (waypointsY[index][waypointIndex[index]] < posY[index]) {
					posY[index] -= 6;


				}



			// Arrival advances to the next of the four waypoints. At waypoint 3 the index stays,
			// and the actor rests there.
			if (posX[index] == waypointsX[index][waypointIndex[index]]
					&& posY[index] == waypointsY[index][waypointIndex[index]]) {
				// An actor reaches waypoint 3 only by standing on its earlier points in order.
				// applyEntry sets all four to one point, so that path finishes one step at a time.
				if (waypointIndex[index] < 3) {
					// actionStates 2 refreshes the sprite on arrival, then drops to 1 so the refresh
					// happens once
					if (actionStates[index] == 2) {
						refreshSprite(index);
						actionStates[index] = 1;
					}
					waypointIndex[index] += 1;
				}
			}
		}

		// only draw actors that are inside the visible area
		if ((posX[index] < this.game.player.cameraX + GameCanvas.screenWidth)&& (posX[index] + EffectTable.spriteWidth > this.game.player.cameraX)
			&& (posY[index] < this.game.player.cameraY + GameCanvas.screenHeight)&& (posY[index] + EffectTable.spriteHeight > this.game.player.cameraY)) {
			// The body is drawn only when overlayMode is 0. The stall spot and spark below are
			// drawn in any overlay mode.
			if (this.game.overlayMode == 0) {
				byte frame = 0;
                // At rest, a fixed actor uses cell 8 and others use idle cells 4 to 7 by facing. A
                // walking actor uses cells 0 to 3.
                if ((posX[index] == waypointsX[index][waypointIndex[index]])
                        && (posY[index] == waypointsY[index][waypointIndex[index]])) {
					if (1 == (byte) (statusFlags[index] & 7)) {
						frame = 8;
					} else {
						// the idle pose comes from the last moving direction, so facings must
						// stay within 0..3
						frame = new byte[]{6, 5, 7, 4}[facings[index]];
					}
				} else {
					// Direction cells: moving right gives 1, left 3, down 2 and up 0. The vertical
					// test runs second, so a diagonal move shows the vertical cell. The chosen
					// cell is stored in facings for the idle pose.
					if (waypointsX[index][waypointIndex[index]] > posX[index]) {
						frame = 1;
					} else if (waypointsX[index][waypointIndex[index]] < posX[index]) {
						frame = 3;
					}
					if (waypointsY[index][waypointIndex[index]] > posY[index]) {
						frame = 2;
					} else if (waypointsY[index][waypointIndex[index]] < posY[index]) {
						frame = 0;
					}
					facings[index] = frame;
				}
				// sharedAnims is indexed [classes][genders][frame], so classes must be 0..2, genders 0..1
				// and frame at most 8
				drawEntity(index, facings[index],
                        sharedAnims[classes[index]][genders[index]][frame][0], false,
						sharedAnims[classes[index]][genders[index]][frame][1]);
			}
			// Actors with status bit 0x8 get a view spot drawn under them, but only while they
			// stand on their waypoint.
			if (hasFlag8(statusFlags[index])) {
                if ((posX[index] == waypointsX[index][waypointIndex[index]])
                        && (posY[index] == waypointsY[index][waypointIndex[index]])) {
					this.view.drawSpot(posX[index], posY[index]);
				}
			}
			// every slot starts with an int[5] spark state; it is drawn only while element 1 is 62 or
			// 65, and 65 shifts it 10 px left
			if ((this.sparkAnims[index] != null) && ((this.sparkAnims[index][1] == 62)
                    || (this.sparkAnims[index][1] == 65))) {
				int offsetX = 0;
				if (this.sparkAnims[index][1] == 65) {
					offsetX = -10;
				}
				// The spark is drawn near the actor's head on screen. Type 65 is drawn 10 pixels
				// further left.
				this.game.animators[2].draw(posX[index] + 5 + offsetX
                        - this.game.player.cameraX, posY[index]
                        + EffectTable.spriteHeight / 3 - this.game.player.cameraY,
                        this.game.animationImages[2], this.sparkAnims[index], 0, null, 0, 0, 0,
						null, 0, true);
				this.game.animators[2].advance(this.sparkAnims[index]);
				// element 4 reaching 0 after advance ends the spark
				if (this.sparkAnims[index][4] == 0) {
					this.sparkAnims[index] = null;
				}
			}
		}
	}

		/**
		 * Returns the first slot whose actor stands on or outside the camera rectangle and has
		 * status bit 0x8 clear, or -1 when every actor is on screen or flagged. Packet 2102 uses
		 * it to make room when the table is full.
		 */
		private byte findEvictableSlot() {
			for (byte i = 0; i < count; i++) {
				if (((posX[i] <= this.game.player.cameraX)
                        || (posX[i] >= this.game.player.cameraX
                        + GameCanvas.screenWidth)
                        || (posY[i] <= this.game.player.cameraY)
                        || (posY[i] >= this.game.player.cameraY
                        + GameCanvas.screenHeight)) && !hasFlag8(statusFlags[i])){
					return i;
			}
			}
		return -1;
	}

		// overwrites the slot with the last actor and shrinks the list
		private void removeAt(byte index) {
			// Moves the last slot's values into the removed slot, so order is not kept. Removing
			// the last slot only shrinks count. Array-valued entries are shared by reference until
			// the old last slot is overwritten.
			posX[index] = posX[count - 1];
			posY[index] = posY[count - 1];
			ids[index] = ids[count - 1];
			names[index] = names[count - 1];
			genders[index] = genders[count - 1];
			classes[index] = classes[count - 1];
			statusFlags[index] = statusFlags[count - 1];
			activeFlags[index] = activeFlags[count - 1];
			labelIds[index] = labelIds[count - 1];
			waypointIndex[index] = waypointIndex[count - 1];
			waypointsX[index] = waypointsX[count - 1];
			waypointsY[index] = waypointsY[count - 1];
			anims[index] = anims[count - 1];
			layerAnims[index] = layerAnims[count - 1];
			actionStates[index] = actionStates[count - 1];
			actionTypes[index] = actionTypes[count - 1];
			effectDone[index] = effectDone[count - 1];
			actionFacings[index] = actionFacings[count - 1];
			hitTypes[index] = hitTypes[count - 1];
			skillIds[index] = skillIds[count - 1];
			skillLevels[index] = skillLevels[count - 1];
			locked[index] = locked[count - 1];

			facings[index] = facings[count - 1];
			styles[index] = styles[count - 1];
			projectileX[index] = projectileX[count - 1];
			projectileY[index] = projectileY[count - 1];
			projectileDirs[index] = projectileDirs[count - 1];
			damage[index] = damage[count - 1];
			enabledFlags[index] = enabledFlags[count - 1];
			skillEffects[index] = skillEffects[count - 1];
			hitEffects[index] = hitEffects[count - 1];
			sparkAnims[index] = sparkAnims[count - 1];
			bits[index] = bits[count - 1];
			equipIds[index] = equipIds[count - 1];
			equipLevels[index] = equipLevels[count - 1];
			hitTimers[index] = hitTimers[count - 1];
			barValue[index] = barValue[count - 1];

			armor[index] = armor[count - 1];
			barTimers[index] = barTimers[count - 1];
			showsKills[index] = showsKills[count - 1];
			kills[index] = kills[count - 1];
			deaths[index] = deaths[count - 1];
			pathKeys[index] = pathKeys[count - 1];
			// The old last slot keeps its values, but count no longer covers it. namesById is left
			// alone, so the id can be added again later.
			count--;

		}

	/**
	 * Exchanges two actors' per-slot values, including array references, so each animation or path
	 * array follows its actor. Both indices must be below count for the result to stay in use.
	 */
	public final void swap(byte i, byte other) {
		// Slot i's values are saved to locals first, then other's values are copied into i, and
		// finally the saved values go to other. Reversing the steps would lose slot i's data.
		short savedX = posX[i];
		short savedY = posY[i];
		int savedId = ids[i];
		String savedName = names[i];
		byte savedGender = genders[i];
		byte savedClass = classes[i];
		short savedStatus = statusFlags[i];
		boolean savedActiveFlag = activeFlags[i];

		byte savedWaypoint = waypointIndex[i];
		short[] savedWaypointsX = waypointsX[i];
		short[] savedWaypointsY = waypointsY[i];
		int[] savedAnims = anims[i];
		int[] savedLayerAnims = layerAnims[i];
		byte savedActionState = actionStates[i];
		byte savedActionType = actionTypes[i];
		boolean savedEffectDone = effectDone[i];
		byte savedActionFacing = actionFacings[i];
		int savedHitType = hitTypes[i];
		int savedSkillId = skillIds[i];
		int savedSkillLevel = skillLevels[i];

		byte savedFacing = facings[i];
		byte savedStyle = styles[i];
		short savedProjectileX = projectileX[i];
		short savedProjectileY = projectileY[i];
		byte savedProjectileDir = projectileDirs[i];
		byte savedDamage = damage[i];
		boolean savedEnabled = enabledFlags[i];
		BattleEffect savedSkillEffect = skillEffects[i];
		BattleEffect savedHitEffect = hitEffects[i];
		int[] savedSparkAnim = sparkAnims[i];
		int savedBits = bits[i];
		int[] savedEquipIds = equipIds[i];
		byte[] savedEquipLevels = equipLevels[i];
		byte savedHitTimer = hitTimers[i];
		byte savedBar = barValue[i];
		int savedArmor = armor[i];
			short savedBarTimer = barTimers[i];
			boolean savedShowsKills = showsKills[i];
			short savedKills = kills[i];
			short savedDeaths = deaths[i];
			long savedPathKey = pathKeys[i];
			boolean savedLocked = locked[i];
		int  savedLabelId = labelIds[i];
		posX[i] = posX[other];
			posY[i] = posY[other];
		ids[i] = ids[other];
		names[i] = names[other];
		genders[i] = genders[other];
		classes[i] = classes[other];
		statusFlags[i] = statusFlags[other];
		activeFlags[i] = activeFlags[other];
		waypointIndex[i] = waypointIndex[other];
		
		waypointsX[i] = waypointsX[other];
		waypointsY[i] = waypointsY[other];
		anims[i] = anims[other];
		layerAnims[i] = layerAnims[other];
		actionStates[i] = actionStates[other];
		actionTypes[i] = actionTypes[other];
		effectDone[i] = effectDone[other];
		actionFacings[i] = actionFacings[other];
		hitTypes[i] = hitTypes[other];
		
		skillIds[i] = skillIds[other];
		skillLevels[i] = skillLevels[other];
		
		facings[i] = facings[other];
		styles[i] = styles[other];
		projectileX[i] = projectileX[other];
		projectileY[i] = projectileY[other];
		projectileDirs[i] = projectileDirs[other];
		damage[i] = damage[other];
		enabledFlags[i] = enabledFlags[other];
		skillEffects[i] = skillEffects[other];
		hitEffects[i] = hitEffects[other];
		sparkAnims[i] = sparkAnims[other];
		bits[i] = bits[other];
		equipIds[i] = equipIds[other];
		equipLevels[i] = equipLevels[other];
		hitTimers[i] = hitTimers[other];
		barValue[i] = barValue[other];

		armor[i] = armor[other];
			barTimers[i] = barTimers[other];
			kills[i] = kills[other];
			pathKeys[i] = pathKeys[other];
			showsKills[i] = showsKills[other];
			deaths[i] = deaths[other];

		// These four lines restore slot i's values into other. Their position among the copies
		// into i does not matter, because those fields were already copied.
		actionFacings[other] = savedActionFacing;
		hitTypes[other] = savedHitType;
		skillIds[other] = savedSkillId;
		skillLevels[other] = savedSkillLevel;

			locked[i] = locked[other];
			labelIds[i] = labelIds[other];
		posX[other] = savedX;

		posY[other] = savedY;

		ids[other] = savedId;
		names[other] = savedName;
		genders[other] = savedGender;
		classes[other] = savedClass;

		statusFlags[other] = savedStatus;
		activeFlags[other] = savedActiveFlag;

		waypointIndex[other] = savedWaypoint;
		labelIds[other] = savedLabelId;
		waypointsX[other] = savedWaypointsX;
		waypointsY[other] = savedWaypointsY;
		anims[other] = savedAnims;
		layerAnims[other] = savedLayerAnims;
		actionStates[other] = savedActionState;
		actionTypes[other] = savedActionType;
		effectDone[other] = savedEffectDone;
		locked[other] = savedLocked;
		facings[other] = savedFacing;
		styles[other] = savedStyle;
		projectileX[other] = savedProjectileX;
		projectileY[other] = savedProjectileY;
		projectileDirs[other] = savedProjectileDir;
		damage[other] = savedDamage;
		enabledFlags[other] = savedEnabled;
		skillEffects[other] = savedSkillEffect;
		hitEffects[other] = savedHitEffect;
		sparkAnims[other] = savedSparkAnim;
		bits[other] = savedBits;
		equipIds[other] = savedEquipIds;
		equipLevels[other] = savedEquipLevels;
		hitTimers[other] = savedHitTimer;
		barValue[other] = savedBar;

			armor[other] = savedArmor;

			barTimers[other] = savedBarTimer;

			kills[other] = savedKills;

			pathKeys[other] = savedPathKey;

			showsKills[other] = savedShowsKills;

			deaths[other] = savedDeaths;
	}

		// updates an actor with the same id, or appends a new one
		private void addEntity(int id, byte genderValue, byte classValue, String name, short[] frameX,
							   short[] frameY, byte kindValue, short statusValue, byte facingValue, byte styleValue,
							   int exp, int[] equipValue, byte[] equipLevelValue, int hp, int labelId, boolean showsKillsValue,
							   short killsValue, short deathValue, boolean enabledValue, byte bubbleValue){
			// A repeated id refreshes only names, armor, statusFlags, labelIds, equipIds, kill
			// data, enabledFlags and barValue. Position, path, class, gender, equipLevels and
			// facing keep their current values.
			for (byte i = 0; i < count; i++) {
				if ((id == ids[i])) {
					names[i] = name;
					armor[i] = hp;
					statusFlags[i] = statusValue;
					labelIds[i] = labelId;
					equipIds[i] = equipValue;
					showsKills[i] = showsKillsValue;
					kills[i] = killsValue;
					deaths[i] = deathValue;
					enabledFlags[i] = enabledValue;
					barValue[i] = bubbleValue;
					return;
		}
	}
		// The new actor goes at slot count. Callers check that count is below
		// GameCanvas.maxActors, because nothing here does.
		ids[count] = id;
		genders[count] = genderValue;
		classes[count] = classValue;
		names[count] = name;
		// A moving actor starts on its first waypoint and walks the rest through updateEntity.
		posX[count] = frameX[0];
		posY[count] = frameY[0];
		waypointIndex[count] = 0;
		// labelIds holds the labelId argument, the labelsById key for the label above the
		// name; a negative value draws no label
		labelIds[count] = labelId;

		// The path arrays are kept by reference, not copied, so later in-place writes by
		// applyEntry change this actor's path.
		waypointsX[count] = frameX;
		waypointsY[count] = frameY;
		styles[count] = styleValue;
		damage[count] = kindValue;
		enabledFlags[count] = enabledValue;
		// Fresh animation states with no spark or effects. actionStates 0 means idle, so
		// updateEntity handles the actor until an action arrives.
		anims[count] = new int[5];
		layerAnims[count] = new int[5];
		actionStates[count] = 0;
		statusFlags[count] = statusValue;
		facings[count] = (byte) GameCanvas.random(0, 3);
		// -1 means no projectile is flying.
		projectileDirs[count] = (byte) -1;
		facings[count] = facingValue;
		// The exp argument holds the effect bits that drawEntity reads (bits array).
		bits[count] = exp;

		equipIds[count] = equipValue;
		equipLevels[count] = equipLevelValue;
		skillEffects[count] = null;
		hitEffects[count] = null;

			armor[count] = hp;
			barTimers[count] = 0;
			pathKeys[count] = 0L;
			showsKills[count] = showsKillsValue;
			kills[count] = killsValue;
			deaths[count] = deathValue;
			barValue[count] = bubbleValue;
	// fixed actors start at their last waypoint
	if (((byte) (statusFlags[count] & 7) ) == 1) {
		// A fixed actor starts on its final point with waypointIndex 3, so updateEntity sees it as
		// already arrived.
		posX[count] = frameX[3];
		posY[count] = frameY[3];
		waypointIndex[count] = 3;
		waypointsX[count] = frameX;
		waypointsY[count] = frameY;
	}
	// count rises only after every field is written.
	count++;
}

	private void drawEntity(short index, byte direction, int[] frames, boolean mirrored, int[] extraFrames) {
	// Screen position is world position minus the camera, and drawRegion and drawActor take screen
	// coordinates.
	byte group = classes[index];
	int screenX = posX[index] - this.game.player.cameraX;
	int screenY = posY[index] - this.game.player.cameraY;
	byte drawGroup = group;

	byte action = styles[index];
	byte facing = direction;


		// Bit 12 sets the view marker at the actor with true, and bit 13 sets it with false. Bit
		// 13 is checked later, so it wins when both are set.
		if ((isBitSet(bits[index], (byte)12))) {
			this.view.setMarker(posX[index],
					posY[index], true);
		}

		// bit 24 picks effect 3, otherwise 5, at the actor
		if ((this.isBitSet(bits[index], (byte)24))
				|| (this.isBitSet(bits[index], (byte)25))) {
			this.view.spawnEffect(this.isBitSet(bits[index], (byte)24) ? (byte)3 : (byte)5,
					null, posX[index], posY[index]);
		}

		if ((this.isBitSet(bits[index], (byte)26))
				|| (this.isBitSet(bits[index], (byte)27))) {
			// Bits 26 and 27 pick the same two effects as bits 24 and 25, spawned 40 pixels lower.
			this.view.spawnEffect(this.isBitSet(bits[index], (byte)26) ? (byte)3 : (byte)5,
					null, posX[index], (short) (posY[index] + 40));
		}

		if ((this.isBitSet(bits[index], (byte)13))) {
			this.view.setMarker(posX[index],
					posY[index], false);
		}
		// Draws the body with its equipment layers. mirrored and extraFrames come from the caller:
		// updateEntity passes the shared walk layers, and advanceAnimation passes the actor's own
		// action layers.
		this.game.drawActor(screenX, screenY, drawGroup, action, facing, frames, GameView.frameCounter,
				genders[index], classes[index],
                equipIds[index], equipLevels[index], mirrored, extraFrames, false);

		// Bits 10 and 16 draw a shadow animation under the actor's feet.
		if (((this.isBitSet(bits[index], (byte)10))) || (this.isBitSet(bits[index], (byte)16))) {
			this.game.shadow.draw(screenX + 6, screenY + EffectTable.spriteHeight, this.game.shadowImage, BattleEffect.shadowAnim, 0);
		}
			// labels and bars only near the player, at most two per pass
			if (60 >= GameView.distance(this.game.player.posX,
					posX[index], this.game.player.posY, posY[index]) && this.actions < 2) {
				// The bar is 22 pixels wide on a black background, with the number right-aligned
				// just left of it. For example, damage 40 draws a red fill wider than the 20-pixel
				// inner area, because no cap is applied here.
				if ((this.barTimers[index] > 0) || this.hasFlag80(statusFlags[index])) {
					this.game.drawNumber(screenX + EffectTable.spriteWidth / 2 - 11, screenY - 10, (long)barValue[index], Graphics.RIGHT | Graphics.TOP);
					this.game.graphics.setColor(0);
					this.game.graphics.fillRect(screenX + EffectTable.spriteWidth / 2 - 11, screenY - 7, 22, 4);
					this.game.graphics.setColor(16711680);
					this.game.graphics.fillRect(screenX + EffectTable.spriteWidth / 2 - 11 + 1, screenY - 6, damage[index], 2);
					// while positive, barTimers counts down one per draw, so the bar lasts that
					// many draws
					this.barTimers[index] -= 1;
				}
				// displayMode 1 hides every name, label, icon and badge. Only the bar above can
				// still show.
				if (this.game.displayMode != 1) {
					// Each label block counts toward the limit of two per pass.
					this.actions += 1;
					short labelX = (short)(posX[index] + EffectTable.spriteWidth / 2 - this.game.player.cameraX);
					short labelY = (short)(posY[index] - 24 - this.game.player.cameraY);
					// badgeLeft is the x cursor for the badges below: it starts 30 px left of the
					// label centre and moves 12 px left per badge
					this.badgeLeft = labelX - 30;

					boolean highlighted = enabledFlags[index];
					// Enabled actors blink between colour 5 and the default colour. frameCounter /
					// 20 % 2 gives 20 frames of each.
					boolean blink = highlighted && GameView.frameCounter / 20 % 2 == 0;
					if (this.labelIds[index] >= 0) {
						GameCanvas target = this.game;
						int nameId = this.labelIds[index];
						// an id absent from labelsById gives an empty label
						String label = this.labelsById.containsKey(new Integer(nameId)) ? (String)this.labelsById.get(new Integer(nameId)) : "";
						// The label sits one font height plus 4 pixels above the name line. For
						// example, with fontHeight 12, a name at labelY 50 has its label at 34.
						target.drawLabel(label, labelX, labelY - GameCanvas.fontHeight - 4, Graphics.HCENTER | Graphics.TOP, blink ? (byte)5 : (byte)12);
					}
						// showsKills adds the kills/deaths line one font height above the labelIds
						// label
						if (this.showsKills[index]) {
							game.drawLabel("杀" + this.kills[index] + "/亡" + this.deaths[index], labelX, labelY - 2 * GameCanvas.fontHeight - 4, Graphics.HCENTER | Graphics.TOP,  blink ? (byte)5 : (byte)12);
						}
					// One icon per set bit from 1 to 27, in bit order. For example, bits value 10
					// has bits 1 and 3 set, which gives icons bases[0] = 4 and bases[2] = 6 from
					// images[27]. The icons are 11 pixels apart, starting 20 pixels left of the
					// actor's centre and 30 above its top.
					if ((!GameCanvas.iconsHidden) &&  (this.bits[index] > 0)) {
						byte[] icons = new byte[baseCount];
						byte iconCount = 0;
						for (byte bit = 1; bit < baseCount + 1; bit++) {
							if (this.isBitSet(this.bits[index], bit)) {
								icons[iconCount] = bases[(bit - 1)];
								iconCount += 1;
							}
						}
						for (int slot = 0; slot < iconCount; slot++) {
							this.game.drawRegion(this.posX[index] + EffectTable.spriteWidth / 2 - this.game.player.cameraX - 20 + slot * 11, this.posY[index] - 30 - this.game.player.cameraY, 10, 10, icons[slot] * 10, 0, this.game.images[27], 0);
						}
					}
					// in player list mode, the actor whose name equals focusName has its name hidden
					if ((!this.playerListMode) || this.focusName == null || !this.focusName.equals(this.names[index])) {
						// colour priority is status bit 64, then isFriend, then blink, then the
						// default
						this.game.drawLabel(this.names[index], labelX, labelY, Graphics.HCENTER | Graphics.TOP, (statusFlags[index] & 64) > 0 ? (byte)4 : isFriend(ids[index]) ? (byte)16 : blink ? (byte)5 : (byte)9);
					}
					// Status bits 2048, 0x10, 0x20 and 0x100 each add a 12-pixel badge. Each badge
					// moves badgeLeft 12 pixels further left, so badges line up leftward in that
					// order.
					if ((statusFlags[index] & 2048) > 0) {
						this.game.drawRegion(this.badgeLeft, this.posY[index] - 20 - this.game.player.cameraY, 12, 12, 216, 0, this.game.images[8], 0);
						this.badgeLeft -= 12;
					}
					if (this.hasFlag10(statusFlags[index])) {
						this.game.drawRegion(this.badgeLeft, this.posY[index] - 20 - this.game.player.cameraY, 12, 12, 132, 0, this.game.images[8], 0);
						this.badgeLeft -= 12;
					}
					if (this.hasFlag20(statusFlags[index])) {
						this.game.drawRegion(this.badgeLeft, this.posY[index] - 20 - this.game.player.cameraY, 12, 12, 144, 0, this.game.images[8], 0);
						this.badgeLeft -= 12;
					}
					if ((statusFlags[index] & 0x100) > 0) {
						this.game.drawRegion(this.badgeLeft, this.posY[index] - 20 - this.game.player.cameraY, 12, 12, 156, 0, this.game.images[8], 0);
						this.badgeLeft -= 12;
					}
				}
			}
		}

    public final void showMessage(final String question, final String yesLabel, final String noLabel) {
        // Draws the question in a box with the default position (-1), passes noLabel first and
        // yesLabel second to setSoftKeys, and clears game.pendingAlert.
        game.drawTextBox(question, -1, true);
        game.setSoftKeys(noLabel, yesLabel);
        game.pendingAlert = null;
    }

    private boolean sendSms(final String number) {
        // Returns false if opening, composing, sending or closing throws. Then the connection is
        // closed if it was opened.
        boolean success = true;
        MessageConnection conn = null;
        try {
            conn = (MessageConnection) Connector.open("sms://" + number);
            final TextMessage txtMsg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            txtMsg.setPayloadText("Яркая игруха :)" + game.player.playerId + ")");
            conn.send(txtMsg);
            conn.close();
        } catch (final Exception e) {
            success = false;
            // a message that failed after the open still closes its connection
            if (conn != null) {
                try {
                    conn.close();
                } catch (final Exception ignored) {
                }
            }
        }
        return success;
    }

    public final void onCommand(final Command command) {
        // Commands count only while the referral form exists. Otherwise the call does nothing and
        // the display stays as it is.
        if (form1 == null) {
            return;
        } else if (command == okCommand) {
            // An empty (trimmed) number shows a message and returns before the display switch, so
            // the form stays open.
            if (inputField.getString().trim().length() == 0) {
                game.showMessage("请输入手机号.");
                return;
            }
            // A sent message returns to the referral prompt in state -89. A failure queues the
            // referral text instead.
            if (sendSms(inputField.getString().trim())) {
                game.view.kind = (byte) -89;
            } else {
                showInviteText();
            }
        } else {
            game.view.resetState();
        }
        // Any OK or cancel that gets this far puts the game canvas back on the display.
        Display.getDisplay(game.midlet).setCurrent(game);
    }

	private void showInviteText() {
		game.view.queueMessage(inviteText(), (byte) 0);
	}

	private String inviteText() {
		// Builds the referral text from the player's id and the saved server name. handleKey state
		// -88 shows it in the text box, and showInviteText queues it.
		return "请牢记{好友推荐码}:{" + game.player.playerId +
                "}.请推荐好友登陆乱世OL{官网:portal.example}免费下载客户端,并务必让其在注册时选择{" + game.savedServer +
				"}(和您相同的游戏区),并{填入好友推荐码})";
	}

    /**
     * Routes one key to the handler for the current screen state of view; game.notifyKey sees
     * every key first. Nothing follows the outer switch, so break dispatch and return both just
     * end the call. In most states key 1 steps a selection back, key 2 steps it forward, and key 7
     * leaves the screen.
     */
    public final void handleKey(int key) {
        // The canvas sees every key first, before the current screen state acts on it.
        this.game.notifyKey(key);
        dispatch: switch (this.view.kind) {
            // -89 is the referral confirmation. Key 6 moves to state -88 with its text scrolled to
            // the top, and key 7 closes it.
            case -89:
                if (key == 6) {
                    GameView.subState = 0;
                    this.game.view.kind = -88;
                    return;
                }
                if (key == 7) {
                    this.game.view.resetState();
                    return;
                }
                break;
            case -88:
                if (key == 1) {
                    if (--GameView.subState < 0) {
                        GameView.subState = 0;
                        return;
                    }
                    break;
                }
                if (key != 2 && key != 5) {
                    if (key == 6) {
                        // Key 6 opens a form with a 12-digit numeric field and OK and cancel
                        // commands. The view is the command listener, and the display switches
                        // from the canvas to the form.
                        this.form1 = new Form("\u73a9\u5bb6\u63a8\u8350");
                        this.okCommand = new Command("\u786e\u5b9a", Command.OK, 0);
                        this.cancelCommand = new Command("\u53d6\u6d88", Command.ITEM, 1);
                        this.form1.addCommand(this.okCommand);
                        this.form1.addCommand(this.cancelCommand);
                        this.inputField = new TextField("\u624b\u673a\u53f7:", "", 12, TextField.NUMERIC);
                        this.form1.append(this.inputField);
                        this.form1.append("\u8bf7\u8f93\u5165\u597d\u53cb\u624b\u673a\u53f7\u7801,\u5bf9\u65b9\u5c06\u514d\u8d39\u83b7\u5f97\u60a8\u7684\u597d\u53cb\u63a8\u8350\u7801.(\u53d1\u9001\u77ed\u4fe1\u4e0d\u4f1a\u6536\u53d6\u989d\u5916\u8d39\u7528)");
                        this.form1.setCommandListener(this.game.view);
                        Display.getDisplay(this.game.midlet).setCurrent(this.form1);
                        return;
                    }
                    // Key 7 leaves the referral screen by queuing the referral text as a message,
                    // without resetting the view.
                    if (key == 7) {
                        this.showInviteText();
                        return;
                    }
                    break;
                }
                GameView.subState++;
                return;
            case -87:
            case 55:
            case 56:
                // These three states share cursorPanel's handler, which gets the state so it can
                // tell them apart.
                this.cursorPanel.handleKey(this.game.view.kind, key);
                return;
            // Text box states: keys 1, 2 and 5 scroll, and keys 6 and 7 act by state. break
            // dispatch and the later return both end the call.
            case -86:
            case -84:
            case 43:
            case 87:
            case 97:
            case 98:
            case 113:
                switch (key) {
                    case 1:
                        if (--GameView.subState < 0) {
                            GameView.subState = 0;
                            break dispatch;
                        }
                        break;
                    case 2:
                    case 5:
                        GameView.subState++;
                        break dispatch;
                    case 6:
                        // Accepting the revive prompt sends action 82 or 29, depending on
                        // askingText. canAccept then hides the death hint, and sendStatus(true)
                        // sends a reset status.
                        if (this.view.kind == 97 && this.askingName) {
                            this.askingName = false;
                            if (this.askingText) {
                                this.view.sendAction(82, (byte) 0, (byte) 82, (byte) 0, false);
                            } else {
                                this.view.sendAction(29, (byte) 0, (byte) 29, (byte) 0, false);
                            }
                            this.canAccept = true;
                            this.sendStatus(true);
                            break dispatch;
                        }
                        if (this.view.kind == -86) {
                            // The amount comes from the selected choice string and must parse as a
                            // short. A parse failure is outside the try and propagates to the
                            // caller.
                            short s = Short.parseShort(this.game.rewardPanel.amountChoice.getString(this.game.rewardPanel.amountChoice.getSelectedIndex()));
                            try {
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                // Request 8103 carries, in order: account name, amount, user id,
                                // user key, the byte 101, the client tag and the trimmed message.
                                dataOutputStream.writeShort(8103);
                                dataOutputStream.writeUTF(this.game.accountName);
                                dataOutputStream.writeShort(s);
                                dataOutputStream.writeUTF(NetworkClient.userId);
                                dataOutputStream.writeUTF(NetworkClient.userKey);
                                dataOutputStream.writeByte(101);
                                dataOutputStream.writeUTF(GameCanvas.clientTag);
                                dataOutputStream.writeUTF(this.game.rewardPanel.messageField.getString().trim());
                                NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                                dataOutputStream.close();
                            } catch (Exception exception) {}
                            this.view.finishAction(true);
                            // Back to the canvas. rewardPanel is dropped so that the next use
                            // builds a new one.
                            Display.getDisplay(this.game.midlet).setCurrent(this.game);
                            this.game.rewardPanel = null;
                        }
                        break;
                    case 7:
                        // In state 98, key 7 goes to a screen chosen by msgType: -85 opens
                        // registration, -82 opens the reward panel in state -36, and any other
                        // value becomes view.kind itself.
                        if (this.view.kind == 98) {
                            if (this.view.msgType == -85) {
                                if (this.game.registerScreen == null) {
                                    this.game.registerScreen = new RegisterScreen(this.game);
                                }
                                this.game.registerScreen.showRegister(false, GameMenu.registerLogin);
                                break dispatch;
                            }
                            if (this.view.msgType == -82) {
                                if (this.game.rewardPanel == null) {
                                    this.game.rewardPanel = new RewardPanel(this.game);
                                }
                                this.view.kind = -36;
                                break dispatch;
                            }
                            this.view.kind = this.view.msgType;
                            break dispatch;
                        }
                        if (this.view.kind == -84) {
                            this.view.enterTargetMap();
                            this.view.isLoading = true;
                            break dispatch;
                        }
                        if (this.view.kind == -86) {
                            this.view.resetState();
                            this.game.rewardPanel = null;
                            break dispatch;
                        }
                        if (this.view.kind == 97) {
                            this.askingName = false;
                            // Declining the name prompt drops the player's pending request before
                            // returning to town.
                            this.game.player.clearPendingRequest();
                            this.view.returnToTown();
                            break dispatch;
                        }
                        if (this.view.kind == 113) {
                            // Key 7 on state 113 sets quitRequested for the canvas to act on.
                            this.game.quitRequested = true;
                            break dispatch;
                        }
                        this.view.resetState();
                        break dispatch;
                    default:
                        break;
                }
                return;
            // Two purchase prompts: -81 answers an offer and -83 an invite. Key 6 sends the
            // purchase and closes the prompt, and key 7 declines it.
            case -83:
            case -81:
                switch (key) {
                    case 1:
                        if (--GameView.subState < 0) {
                            GameView.subState = 0;
                            break dispatch;
                        }
                        break;
                    case 2:
                    case 5:
                        GameView.subState++;
                        break dispatch;
                    case 6:
                        if (this.view.kind == -81) {
                            try {
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                dataOutputStream.writeShort(1023);
                                // Request 1023 sends requestKey and requestValue through
                                // Distance.decode with 4, in that order.
                                dataOutputStream.writeInt(Distance.decode(this.game.requestKey, 4));
                                dataOutputStream.writeInt(Distance.decode(this.game.requestValue, 4));
                                NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                                dataOutputStream.close();
                            } catch (Exception exception) {}
                            this.game.offerPrompt = null;
                            this.game.view.finishAction(true);
                            break dispatch;
                        }
                        if (this.view.kind == -83) {
                            try {
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                dataOutputStream.writeShort(4216);
                                dataOutputStream.writeInt(this.game.inviteId);
                                NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                                dataOutputStream.close();
                            } catch (Exception exception) {}
                            this.game.view.finishAction(true);
                            this.game.invitePrompt = null;
                            break dispatch;
                        }
                        break;
                    case 7:
                        if (this.view.kind == -81) {
                            this.game.offerPrompt = null;
                            this.view.resetState();
                            break dispatch;
                        }
                        if (this.view.kind == -83) {
                            this.game.invitePrompt = null;
                            // Declining the invite returns to the bag in state 30 rather than
                            // resetting the view.
                            this.view.kind = 30;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case -78:
            case -77:
            case -76:
                this.groupPanel.handleKey(this.view.kind, key);
                return;
            case -75:
                this.groupPanel.keyStateNeg75(key);
                return;
            case -74:
                this.shopPanel.handleKey(key);
                return;
            case -73:
                if (key == 6) {
                    // Confirms the pending item use. The stays flag picks the third and fourth
                    // sendAction arguments, and both pending fields are cleared whether the player
                    // confirms or cancels.
                    this.game.view.sendAction(this.game.player.pendingItem, (byte) 0, (byte) 30, this.game.player.pendingStays ? (byte) 0 : (byte) 30, this.game.player.pendingStays);
                    this.game.player.pendingItem = 0;
                    this.game.player.pendingStays = false;
                    this.view.finishAction(true);
                    return;
                }
                if (key == 7) {
                    this.game.player.pendingItem = 0;
                    this.game.player.pendingStays = false;
                    this.view.kind = 30;
                    return;
                }
                break;
            case -45:
                this.groupPanel.keyStateNeg45(key);
                return;
            case -39:
            case -38:
            case -37:
            case -36:
                this.game.rewardPanel.handleKey(key);
                return;
            case 0:
                this.handleMapKey(key);
                return;
            case 1:
                this.cursorPanel.keyState1(key);
                return;
            case 2:
                // State 2 ends with break, which like return ends the call, since nothing follows
                // the outer switch.
                this.cursorPanel.keyState2(key);
                break;
            case 3:
                this.cursorPanel.keyState3(key);
                return;
            case 6:
                this.groupPanel.keyState6(key);
                return;
            case 7:
            case 11:
                this.inventory.handleKey(this.view.kind, key);
                return;
            case 8:
                this.groupPanel.keyState8(key);
                return;
            case 9:
                this.groupPanel.keyState9(key);
                return;
            case 10:
                this.groupPanel.keyState10(key);
                return;
            case 12:
                this.groupPanel.keyState12(key);
                return;
            case 13:
                this.listMenu.handleKey(key);
                return;
            case 14:
                // Profile state 14 handles the local player or a friend's profile, following
                // ownProfile.
                if (this.ownProfile) {
                    this.groupPanel.keyState14(key);
                    return;
                }
                this.groupPanel.keyState14Alt(key);
                return;
            case 15:
                {
                    Inventory inventory = this.inventory;
                    switch (key) {
                        case 1:
                            // selectedOption cycles through slots 0 to 3 in both directions and wraps at
                            // the ends. Moving does not change the state.
                            inventory.game.tracker.selectedOption--;
                            if (inventory.game.tracker.selectedOption < 0) {
                                inventory.game.tracker.selectedOption = 3;
                                break dispatch;
                            }
                            return;
                        case 2:
                            inventory.game.tracker.selectedOption++;
                            if (inventory.game.tracker.selectedOption > 3) {
                                inventory.game.tracker.selectedOption = 0;
                                break dispatch;
                            }
                            return;
                        case 5:
                            // Key 5 applies the selected slot only when the inventory is ready,
                            // and then returns to inventory state 7. Key 7 also returns to state
                            // 7.
                            if (inventory.isReady()) {
                                inventory.applySlot(inventory.game.tracker.selectedOption);
                                break;
                            }
                            return;
                        case 7:
                            break;
                        default:
                            return;
                    }
                    inventory.game.view.kind = 7;
                    return;
                }
            case 18:
                this.cursorPanel.keyState18(key);
                return;
            case 19:
                // Keys are ignored until GameView.frameCounter reaches 10.
                if (GameView.frameCounter < 10) {
                    return;
                }
                // On the failure screen only key 5 acts. It sets attribute 16 to 1, clears the
                // player's activity flags and returns to town.
                if (key == 5) {
                    this.game.player.setAttr((byte) 16, 1);
                    this.game.player.active = false;
                    this.game.player.waiting = false;
                    this.game.player.step = 0;
                    this.view.returnToTown();
                    return;
                }
                break;
            case 20:
                this.game.settingsPanel.handleKey(key);
                return;
            case 22:
                switch (key) {
                    case 1:
                        if (--GameView.subState < 0) {
                            GameView.subState = 0;
                            break dispatch;
                        }
                        break;
                    case 2:
                    case 5:
                        GameView.subState++;
                        break dispatch;
                    case 7:
                        // Closing a notice whose pendingKind is 1 opens the nickname input instead
                        // of resetting.
                        if (this.view.pendingKind == 1) {
                            this.game.registerScreen.showNickInput((short) 0);
                            break dispatch;
                        }
                        this.view.resetState();
                        break;
                    default:
                        break;
                }
                return;
            case 24:
                switch (key) {
                    case 1:
                        this.selectedOption--;
                        if (this.selectedOption < 0) {
                            // selectedOption wraps within menuOptions, so menuOptions must be non-null and
                            // non-empty in this state.
                            this.selectedOption = (byte) (this.menuOptions.length - 1);
                            break dispatch;
                        }
                        break;
                    case 2:
                        this.selectedOption++;
                        if (this.selectedOption > this.menuOptions.length - 1) {
                            this.selectedOption = 0;
                        }
                        break;
                    case 5:
                    case 6:
                        // Keys 5 and 6 both confirm the command menu opened for a nearby player
                        // through guildPanel.
                        this.guildPanel.confirmSelection();
                        break dispatch;
                    case 7:
                        this.view.resetState();
                        break dispatch;
                    default:
                        break;
                }
                return;
            case 26:
                switch (key) {
                    case 1:
                        // Key 1 moves up (advance), and key 2 moves down (showArrow). Both also
                        // start auto-repeat in drawList.
                        this.advance();
                        break dispatch;
                    case 2:
                        this.showArrow();
                        break dispatch;
                    case 3:
                        // jump to the previous page, wrapping to the last one
                        if (this.entries.size() != 0 && (this.listCode == 28 || this.listCode == 104)) {
                            if (!this.arrowActive) {
                                this.arrowTick = 0;
                            }
                            // scrollX is 18, the text x of lists 28 and 104. arrowTick restarts
                            // only when no arrow is already active.
                            this.scrollX = 5;
                            if (this.listCode == 28 || this.listCode == 104) {
                                this.scrollX = 18;
                            }
                            // Previous page, wrapping to the last. For example, 33 entries at 16
                            // rows per page give 3 pages. From index 20 (page 1) the list goes to
                            // page 0, and from index 5 (page 0) it wraps to page 2, so
                            // firstVisible and index become 32.
                            int pages = this.entries.size() / this.pageSize;
                            if (this.entries.size() % this.pageSize > 0) {
                                pages++;
                            }
                            int page;
                            if ((page = this.index / this.pageSize) - 1 < 0) {
                                page = pages - 1;
                            } else {
                                page--;
                            }
                            this.firstVisible = (short) (page * this.pageSize);
                            this.index = this.firstVisible;
                        }
                        break dispatch;
                    case 4:
                        // jump to the next page, wrapping to the first one
                        if (this.entries.size() != 0 && (this.listCode == 28 || this.listCode == 104)) {
                            if (!this.arrowActive) {
                                this.arrowTick = 0;
                            }
                            this.scrollX = 5;
                            if (this.listCode == 28 || this.listCode == 104) {
                                this.scrollX = 18;
                            }
                            int pages = this.entries.size() / this.pageSize;
                            if (this.entries.size() % this.pageSize > 0) {
                                pages++;
                            }
                            int page = this.index / this.pageSize;
                            // Next page, wrapping to page 0. For example, from page 2 of 3, (2 +
                            // 1) % 3 gives page 0. The entries.size() check above keeps pages at 1
                            // or more.
                            this.firstVisible = (short) ((page + 1) % pages * this.pageSize);
                            this.index = this.firstVisible;
                        }
                        break dispatch;
                    case 5:
                        // The shop list (-74) passes keys 5, 6 and 7 to shopPanel.
                        if (this.listCode == -74) {
                            this.shopPanel.handleKey(5);
                            return;
                        }
                        // An empty list ignores select. selectedOption is reset so the option menu in
                        // state 27 starts at its first entry.
                        if (this.entries.isEmpty()) {
                            return;
                        }
                        this.selectedOption = 0;
                        // Remembers the chosen name and its value before state 27 opens the option
                        // menu over the list.
                        this.selectedName = (String) this.entries.elementAt(this.index);
                        if (this.listCode == 28 || this.listCode == 16 || this.listCode == 104) {
                            // The element type in entryValues depends on listCode: Short for 28,
                            // 16 and 104, Byte for 29. A value of the other type makes these casts
                            // throw. For any other listCode, mode keeps its previous value.
                            this.mode = (Short) this.entryValues.elementAt(this.index);
                        }
                        if (this.listCode == 29) {
                            this.mode = (short) ((Byte) this.entryValues.elementAt(this.index)).byteValue();
                        }
                        this.view.kind = 27;
                        break dispatch;
                    case 6:
                        if (this.listCode == -74) {
                            this.shopPanel.handleKey(6);
                            return;
                        }
                        break;
                    case 7:
                        this.menuOptions = null;
                        // Back clears both lists and menuOptions before handing the key to the shop
                        // or resetting, so the next open starts empty.
                        this.entries.removeAllElements();
                        this.entryValues.removeAllElements();
                        if (this.listCode == -74) {
                            this.shopPanel.handleKey(7);
                            break dispatch;
                        }
                        this.view.resetState();
                        break;
                    default:
                        break;
                }
                return;
            case 27:
                optionKeys: switch (key) {
                    case 1:
                        // The wrap uses menuOptions length, so menuOptions must hold at least one entry
                        // here.
                        if (--this.selectedOption < 0) {
                            this.selectedOption = (byte) (this.menuOptions.length - 1);
                            break dispatch;
                        }
                        break;
                    case 2:
                        if (++this.selectedOption > this.menuOptions.length - 1) {
                            this.selectedOption = 0;
                            break dispatch;
                        }
                        break;
                    case 5:
                        switch (this.listCode) {
                            // In the shop list's option menu, option 0 passes select to the shop,
                            // and any other option just returns to the list.
                            case -74:
                                this.view.kind = 26;
                                if (this.selectedOption == 0) {
                                    this.shopPanel.handleKey(5);
                                    break;
                                }
                                break dispatch;
                            case -17:
                                this.cursorPanel.applyOption(this.selectedOption);
                                break;
                            case 16:
                                this.guildPanel.confirmSelection();
                                break;
                            case 28:
                                this.friendManager.handleMenuSelect();
                                break;
                            case 29:
                                // Options 0 and 1 answer the request with selectedOption as the
                                // reply byte. The packet depends on the request type: 0 and 1 send
                                // 3503 with the type, 2 sends 3707, 3 sends 3006, 4 and 5 send
                                // 3703 with 0 or 1, 6 sends 8402, 7 sends 6801 and 8 sends 2013.
                                switch (this.selectedOption) {
                                    case 0:
                                    case 1:
                                        if (this.mode == 0) {
                                            try {
                                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                                dataOutputStream.writeShort(3503);
                                                dataOutputStream.writeByte(this.mode);
                                                dataOutputStream.writeUTF(this.selectedName);
                                                dataOutputStream.writeByte(this.selectedOption);
                                                NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                                                dataOutputStream.close();
                                            } catch (Exception exception) {}
                                        } else if (this.mode == 2) {
                                            try {
                                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                                dataOutputStream.writeShort(3707);
                                                dataOutputStream.writeUTF(this.selectedName);
                                                dataOutputStream.writeByte(this.selectedOption);
                                                NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                                                dataOutputStream.close();
                                            } catch (Exception exception) {}
                                        } else if (this.mode == 1) {
                                            try {
                                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                                dataOutputStream.writeShort(3503);
                                                dataOutputStream.writeByte(this.mode);
                                                dataOutputStream.writeUTF(this.selectedName);
                                                dataOutputStream.writeByte(this.selectedOption);
                                                NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                                                dataOutputStream.close();
                                            } catch (Exception exception) {}
                                        } else if (this.mode == 3) {
                                            try {
                                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                                dataOutputStream.writeShort(3006);
                                                dataOutputStream.writeUTF(this.selectedName);
                                                dataOutputStream.writeByte(this.selectedOption);
                                                NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                                                dataOutputStream.close();
                                            } catch (Exception exception) {}
                                        } else if (this.mode == 4) {
                                            try {
                                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                                dataOutputStream.writeShort(3703);
                                                dataOutputStream.writeByte(0);
                                                dataOutputStream.writeUTF(this.selectedName);
                                                dataOutputStream.writeByte(this.selectedOption);
                                                NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                                                dataOutputStream.close();
                                            } catch (Exception exception) {}
                                        } else if (this.mode == 5) {
                                            try {
                                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                                dataOutputStream.writeShort(3703);
                                                dataOutputStream.writeByte(1);
                                                dataOutputStream.writeUTF(this.selectedName);
                                                dataOutputStream.writeByte(this.selectedOption);
                                                NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                                                dataOutputStream.close();
                                            } catch (Exception exception) {}
                                        } else if (this.mode == 6) {
                                            try {
                                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                                dataOutputStream.writeShort(8402);
                                                dataOutputStream.writeByte(0);
                                                dataOutputStream.writeUTF(this.selectedName);
                                                dataOutputStream.writeByte(this.selectedOption);
                                                NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                                                dataOutputStream.close();
                                            } catch (Exception exception) {}
                                        } else if (this.mode == 7) {
                                            try {
                                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                                dataOutputStream.writeShort(6801);
                                                dataOutputStream.writeUTF(this.selectedName);
                                                dataOutputStream.writeByte(this.selectedOption);
                                                NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                                                dataOutputStream.close();
                                            } catch (Exception exception) {}
                                        } else if (this.mode == 8) {
                                            try {
                                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                                dataOutputStream.writeShort(2013);
                                                dataOutputStream.writeUTF(this.selectedName);
                                                dataOutputStream.writeByte(this.selectedOption);
                                                NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                                                dataOutputStream.close();
                                            } catch (Exception exception) {}
                                        }
                                        // The view closes even when mode matched none of the cases
                                        // and nothing was sent.
                                        this.view.finishAction(true);
                                        break optionKeys;
                                    case 2:
                                        // Option 2 opens the requester's profile unless the
                                        // request type is 5.
                                        if (this.mode != 5) {
                                            if (this.friendPanel == null) {
                                                this.friendPanel = new FriendPanel(this.game);
                                            }
                                            this.friendPanel.showFor(this.selectedName, (byte) 26);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break dispatch;
                            case 90:
                                {
                                    FriendManager friends;
                                    // Option 0 takes the selected name off the blocked list (1) and
                                    // closes the view; option 1 returns to list state 26.
                                    switch ((friends = this.friendManager).game.tracker.selectedOption) {
                                        case 0:
                                            FriendManager.sendRemove(friends.game.tracker.selectedName, 1);
                                            friends.game.view.resetState();
                                            break dispatch;
                                        case 1:
                                            friends.game.view.kind = 26;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                            case 104:
                                switch (this.selectedOption) {
                                    case 0:
                                        // Guild member options: 0 chats and 1 shows the profile,
                                        // both only when the member's value is not 0. Option 2
                                        // removes the member and is allowed only for the guild
                                        // leader and never on the leader's own name.
                                        if (this.mode != 0) {
                                            this.sendChatMessage(this.selectedName, (byte) 26);
                                            break dispatch;
                                        }
                                        break;
                                    case 1:
                                        if (this.mode != 0) {
                                            if (this.friendPanel == null) {
                                                this.friendPanel = new FriendPanel(this.game);
                                            }
                                            this.friendPanel.showFor(this.selectedName, (byte) 26);
                                            break dispatch;
                                        }
                                        break;
                                    case 2:
                                        if (!this.game.player.guildLeader) {
                                            this.view.queueMessage("\u516c\u4f1a\u957f\u624d\u6709\u6743\u8e22\u4eba.", (byte) 26);
                                            break;
                                        }
                                        if (!this.selectedName.equals(this.game.player.name)) {
                                            try {
                                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                                // Request 3716 sends the guild id and the name. The
                                                // row then leaves both vectors locally, without
                                                // waiting for an answer.
                                                dataOutputStream.writeShort(3716);
                                                dataOutputStream.writeInt(this.game.player.guildId);
                                                dataOutputStream.writeUTF(this.selectedName);
                                                NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                                                dataOutputStream.close();
                                            } catch (Exception exception) {}
                                            // removeElement drops the first row equal to the name,
                                            // and entryValues drops the row at index. The two stay
                                            // aligned only while names in the list are unique.
                                            this.entries.removeElement(this.selectedName);
                                            this.entryValues.removeElementAt(this.index);
                                            this.reset();
                                            this.game.view.kind = 26;
                                            break;
                                        }
                                        break dispatch;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break dispatch;
                        }
                        break;
                    case 7:
                        this.game.view.kind = 26;
                        break;
                    default:
                        break;
                }
                return;
            case 30:
                this.groupPanel.keyState30(key);
                return;
            case 31:
                this.groupPanel.keyState31(key);
                return;
            case 32:
                switch (key) {
                    case 6:
                        {
                            // leaving fee grows with the square of attribute 14
                            int fee = 4 * this.game.player.getAttr((byte) 14) * this.game.player.getAttr((byte) 14);
                            if (!this.game.player.guildLeader && this.game.player.getAttr((byte) 0) < fee) {
                                this.game.view.queueMessage("\u5f3a\u5236\u9000\u4f1a\u5931\u8d25.\u9700\u8981"
                                        + fee + "\u9000\u4f1a\u8d39.", (byte) 0);
                                return;
                            }
                            try {
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                // Request 3709 sends the guild id and the fee the client computed.
                                dataOutputStream.writeShort(3709);
                                dataOutputStream.writeInt(this.game.player.guildId);
                                dataOutputStream.writeInt(fee);
                                NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                                dataOutputStream.close();
                            } catch (Exception exception) {}
                            this.game.view.finishAction(true);
                            break dispatch;
                        }
                    case 7:
                        this.game.view.resetState();
                        break;
                    default:
                        break;
                }
                return;
            case 33:
                this.groupPanel.keyState33(key);
                return;
            case 36:
                // Key 6 starts a fade: every pixel of the fade row gets alpha 0x11 over black, and
                // updateFade raises the alpha by 0x11 per frame.
                if (key == 6) {
                    // Every colorMap entry up to GameCanvas.screenWidth is set to the same value,
                    // and the animation restarts from frame 0 before state 37. colorMap must
                    // already hold at least paletteSize entries.
                    for (int i = 0; i < GameCanvas.screenWidth; i++) {
                        this.colorMap[i] = 285212672;
                    }
                    this.animFrame = 0;
                    this.view.kind = 37;
                    return;
                }
                if (key == 7) {
                    // Key 7 resets the player before leaving, not only the view.
                    this.game.player.reset();
                    this.game.view.resetState();
                    return;
                }
                break;
            case 40:
                switch (key) {
                    case 1:
                        if (--GameView.subState < 0) {
                            GameView.subState = 0;
                            break dispatch;
                        }
                        break;
                    case 2:
                    case 5:
                        GameView.subState++;
                        break dispatch;
                    case 6:
                        try {
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                            // Requests 5442 (finish quest) and 5441 (accept quest) both send only
                            // the quest key from the view.
                            dataOutputStream.writeShort(5442);
                            dataOutputStream.writeShort(this.view.pendingKey);
                            NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                            dataOutputStream.close();
                        } catch (Exception exception) {}
                        this.view.finishAction(true);
                        break dispatch;
                    case 7:
                        this.view.resetState();
                        break;
                    default:
                        break;
                }
                return;
            case 41:
                if (key == 6) {
                    // Key 6 on state 41 goes to the menu screen when the view timed out, and
                    // otherwise asks for the scene again.
                    if (this.view.timedOut) {
                        this.game.switchScreen(this.view, this.game.menuScreen);
                        return;
                    }
                    this.view.sendSceneRequest();
                    return;
                }
                break;
            case 42:
                switch (key) {
                    case 1:
                        if (--GameView.subState < 0) {
                            GameView.subState = 0;
                            break dispatch;
                        }
                        break;
                    case 2:
                    case 5:
                        GameView.subState++;
                        break dispatch;
                    case 6:
                        try {
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                            dataOutputStream.writeShort(5441);
                            dataOutputStream.writeShort(this.view.pendingKey);
                            NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                            dataOutputStream.close();
                        } catch (Exception exception) {}
                        this.view.finishAction(true);
                        break dispatch;
                    case 7:
                        // Key 7 only backs out when pendingKey (the quest) is above 9; for lower ids it is
                        // ignored.
                        if (this.view.pendingKey > 9) {
                            this.view.resetState();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 45:
                this.groupPanel.keyState45(key);
                return;
            case 46:
                if (key == 6) {
                    try {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                        dataOutputStream.writeShort(6782);
                        dataOutputStream.writeUTF(this.selectedName);
                        dataOutputStream.writeByte(this.groupPanel.itemKind);
                        // Request 6782 lists the seller name, the item kind, then the id and count
                        // of each slot whose decoded count is above 0. The server learns how many
                        // entries there are from the packet's length.
                        for (byte i = 0; i < GroupPanel.slotCount; i++) {
                            if (Distance.decode(this.groupPanel.itemCounts[i], 2) > 0) {
                                dataOutputStream.writeInt(this.groupPanel.itemIds[i]);
                                dataOutputStream.writeShort(this.groupPanel.itemCounts[i]);
                            }
                        }
                        NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
                        dataOutputStream.close();
                    } catch (Exception exception) {}
                    this.view.finishAction(true);
                    return;
                }
                if (key == 7) {
                    this.view.kind = 10;
                    return;
                }
                break;
            case 47:
                switch (key) {
                    case 1:
                        if (--GameView.subState < 0) {
                            GameView.subState = 0;
                            break dispatch;
                        }
                        break;
                    case 2:
                    case 5:
                        GameView.subState++;
                        break dispatch;
                    case 6:
                        try {
                            // With pendingFlag 0 there is nothing to open, so key 6 does nothing
                            // and the titles stay set.
                            if (this.view.pendingFlag == 0) {
                                return;
                            }
                            // platformRequest asks the device to open the subtitle. When it
                            // returns true the scene is requested again, and otherwise the view
                            // goes to state 0 and handles key 6 there.
                            if (((MIDlet) this.game.midlet).platformRequest(this.view.pendingSubtitle)) {
                                this.view.sendSceneRequest();
                            } else {
                                this.view.kind = 0;
                                this.view.keyPressed(6);
                            }
                        } catch (Exception exception) {}
                        this.view.pendingTitle = null;
                        this.view.pendingSubtitle = null;
                        break dispatch;
                    case 7:
                        this.view.pendingTitle = null;
                        this.view.pendingSubtitle = null;
                        this.view.resetState();
                        break;
                    default:
                        break;
                }
                return;
            case 48:
                this.groupPanel.keyState48(key);
                return;
            case 51:
                this.groupPanel.keyState51(key);
                return;
            case 70:
                if (key == 6) {
                    this.view.sendSceneRequest();
                    return;
                }
                if (key == 7) {
                    this.game.view.resetState();
                    return;
                }
                break;
            case 71:
                this.groupPanel.keyState71(key);
                return;
            case 72:
                this.groupPanel.keyState72(key);
                return;
            case 80:
                if (key == 1) {
                    // Scrolling clamps at 0 but has no upper bound here. Key 7 drops the pages and
                    // returns to inventory state 7.
                    this.cursorPanel.scroll--;
                    if (this.cursorPanel.scroll < 0) {
                        this.cursorPanel.scroll = 0;
                    }
                }
                if (key == 2) {
                    this.cursorPanel.scroll++;
                }
                if (key == 7) {
                    this.cursorPanel.pageLines = null;
                    this.view.kind = 7;
                    return;
                }
                break;
            case 82:
                this.groupPanel.keyState82(key);
                return;
            case 83:
                this.groupPanel.keyState83(key);
                return;
            case 86:
            case 89:
                this.game.tradePanel.keyState86(key);
                return;
            case 88:
                this.game.tradePanel.keyState88(key);
                return;
            case 91:
                switch (key) {
                    case 1:
                        // selection is clamped at 0 and can grow without limit here. Key 5 opens
                        // state 86 with selectedOption at 0, and key 7 goes to state 88.
                        this.game.tradePanel.selection--;
                        if (this.game.tradePanel.selection < 0) {
                            this.game.tradePanel.selection = 0;
                            break dispatch;
                        }
                        break;
                    case 2:
                        this.game.tradePanel.selection++;
                        break;
                    case 5:
                        this.selectedOption = 0;
                        this.view.kind = 86;
                        break dispatch;
                    case 7:
                        this.view.kind = 88;
                        break dispatch;
                    default:
                        break;
                }
                return;
            case 93:
                switch (this.view.messageMode) {
                    case 0:
                        if (key == 6) {
                            // Mode 0 sends the absolute value of the pending request id and
                            // closes. Key 7 falls through to resetState.
                            this.game.player.sendRequest(Math.abs(this.game.player.pendingRequestId));
                            this.view.finishAction(true);
                            break dispatch;
                        }
                        if (key == 7) {
                            break;
                        }
                        return;
                    case 1:
                        if (key == 6) {
                            if (this.groupPanel == null) {
                                this.groupPanel = new GroupPanel(this.game);
                            }
                            // Mode 1 accepts with action 41, or refuses the invitation on key 7.
                            // Any key in mode 1 ends at resetState.
                            this.view.sendAction(41, (byte) 0, (byte) 41, (byte) 0, true);
                            break;
                        }
                        if (key == 7) {
                            GuildPanel.refuseInvitation(0, this.game.tracker.selectedName);
                        }
                        break;
                    default:
                        return;
                }
                this.view.resetState();
                return;
            case 94:
                switch (key) {
                    case 1:
                        this.selectedOption--;
                        if (this.selectedOption < 0) {
                            // selectedOption wraps within view.menuItems, so the menu must not be
                            // empty in this state.
                            this.selectedOption = (byte) (this.view.menuItems.length - 1);
                            break dispatch;
                        }
                        break;
                    case 2:
                        this.selectedOption++;
                        if (this.selectedOption > this.view.menuItems.length - 1) {
                            this.selectedOption = 0;
                            break dispatch;
                        }
                        break;
                    case 5:
                    case 6:
                        if (this.groupPanel == null) {
                            this.groupPanel = new GroupPanel(this.game);
                        }
                        switch (this.selectedOption) {
                            case 0:
                                // shopMenuLevel 1 marks the top menu and 2 the repair submenu built
                                // below. The same option index means a different action in each.
                                if (this.shopMenuLevel == 1) {
                                    this.groupPanel.listKind = 5;
                                    this.groupPanel.loadBuyList((byte) 1);
                                } else {
                                    // Option 0 opens the buy list on the top menu, and sends
                                    // repair request -1 on the repair menu.
                                    this.game.player.sendRequest(-1);
                                }
                                this.view.finishAction(true);
                                break;
                            case 1:
                                if (this.shopMenuLevel == 1) {
                                    this.selectedOption = 0;
                                    this.groupPanel.listKind = 6;
                                    this.groupPanel.loadSellList(0);
                                    this.view.finishAction(true);
                                    break;
                                }
                                // On the repair menu, option 1 picks a single item:
                                // sendStatusByte(2) asks for the bag, and pickMode 1 tells
                                // groupPanel the answer is a pick.
                                this.sendStatusByte((byte) 2);
                                this.groupPanel.pickMode = 1;
                                break;
                            case 2:
                                if (this.shopMenuLevel == 1) {
                                    this.selectedOption = 0;
                                    this.view.menuItems = new String[]{"\u4fee\u7406\u5168\u8eab\u88c5\u5907",
                                            "\u4fee\u7406\u5355\u4ef6\u88c5\u5907",
                                            "\u4fee\u7406\u80cc\u5305\u88c5\u5907"};
                                    this.shopMenuLevel = 2;
                                    break;
                                }
                                // Option 2 on the repair menu sends repair request -2 and closes.
                                this.game.player.sendRequest(-2);
                                this.view.finishAction(true);
                                return;
                            default:
                                return;
                        }
                        break dispatch;
                    case 7:
                        // Key 7 on the repair menu rebuilds the top menu with the selection on
                        // option 2, the entry that opened the repair menu. On the top menu it
                        // closes.
                        if (this.shopMenuLevel == 1) {
                            this.view.resetState();
                            break dispatch;
                        }
                        this.view.menuItems = new String[]{"\u4e70\u5165\u7269\u54c1", "\u5356\u51fa\u7269\u54c1",
                                "\u4fee\u7406\u88c5\u5907"};
                        this.shopMenuLevel = 1;
                        this.selectedOption = 2;
                        break dispatch;
                    default:
                        break;
                }
                return;
            case 95:
                this.groupPanel.keyState95(key);
                return;
            case 96:
                this.groupPanel.keyState96(key);
                return;
            case 99:
                this.groupPanel.keyState99(key);
                return;
            case 102:
                this.groupPanel.keyState102(key);
                return;
            case 110:
                // The portrait (2006) is asked for from the menus (code 50, ListPanel): back to the map.
                if (key == 7) {
                    this.view.resetState();
                    return;
                }
                break;
            case 114:
                if (key == 1) {
                    this.cursorPanel.scroll--;
                    if (this.cursorPanel.scroll < 0) {
                        this.cursorPanel.scroll = 0;
                    }
                }
                if (key == 2) {
                    this.cursorPanel.scroll++;
                }
                if (key == 7) {
                    this.cursorPanel.pageLines = null;
                    // State 114 returns to the groupPanel state that opened it, rather than to a
                    // fixed state.
                    this.view.kind = this.groupPanel.returnState;
                    return;
                }
                break;
            case 116:
                this.game.tradePanel.keyState116(key);
                return;
            default:
                break;
        }
    }

   public final void paint() {
      // The player prepares the frame before any drawing, then the map and the ground items below
      // actors are drawn.
      this.game.player.prepareFrame();
      this.view.drawMap();
      this.view.drawGroundItems(false);
      // On hostile maps the world draws its back layer here and its front layer after the player.
      if(GameView.mapHostile != 0) {
         this.view.world.draw(true);
      }

      // NPCs at or above the player's depth are drawn before any actor.
      this.updateNearby(true);
      if(this.view.entities != null) {
         // hitPending is cleared here. If no touch sets it again during the frame, action modes 6,
         // 7 and 2 return to 0 after the second pass.
         this.view.hitPending = false;

         for(int i = 0; i < this.view.entities.length; ++i) {
            // Entities at or above the player's row are touched before the actors are drawn.
            if(this.view.entities[i] != null && this.view.entities[i].y <= this.game.player.posY) {
               this.view.handleEntityTouch(this.view.entities[i], false);
            }
         }
      }

      // Actors standing at or above the player's row are drawn before the player, the rest after it
      synchronized(this.posX) {
         // actions counts label blocks per pass, so each pass allows two.
         this.actions = 0;

         // drawIndex is a field used as the loop index and counts down from count - 1. With count 0
         // it starts at -1 and goes straight to the shared animation states.
         this.drawIndex = (short)(this.count - 1);

         drawBehind:
         while(true) {
            if(this.drawIndex >= 0) {
               // First pass: only actors on or above the player's row are updated and drawn here.
               // The rest wait for the pass after the player.
               if(this.posY[this.drawIndex] <= this.game.player.posY) {
                  // hitTimers counts the frames left for the line from this actor to the player. It
                  // drains every frame, even when drawMode is not 0 and nothing is drawn.
                  if(this.hitTimers[this.drawIndex] > 0) {
                     // The hit line is drawn only in drawMode 0, from the actor's feet to the
                     // player's feet in screen coordinates.
                     if(this.game.drawMode == 0) {
                        int fromX = this.posX[this.drawIndex] + EffectTable.spriteWidth / 2;
                        int fromY = this.posY[this.drawIndex] + EffectTable.spriteHeight - 2;
                        int toX = this.game.player.posX + EffectTable.spriteWidth / 2;
                        int toY = this.game.player.posY + EffectTable.spriteHeight - 2;
                        this.game.graphics.setColor(12040119);
                        this.game.graphics.drawLine(fromX - this.game.player.cameraX, fromY - this.game.player.cameraY, toX - this.game.player.cameraX, toY - this.game.player.cameraY);
                     }

                     --this.hitTimers[this.drawIndex];
                  }

                  // actionStates 0 and 2 go through updateEntity and every other value through
                  // advanceAnimation. The second pass keeps the same split.
                  if(this.actionStates[this.drawIndex] != 0 && this.actionStates[this.drawIndex] != 2) {
                     this.advanceAnimation(this.drawIndex);
                  } else {
                     this.updateEntity(this.drawIndex);
                  }
               }

               this.drawIndex--;
               continue;
            } else {
               // sharedAnims is indexed [class 0-2][gender 0-1][cell 0-8][layer], where layer 0 is
               // the row's sprite set and layer 1 the overlay. It is drawn only at effect level 0,
               // between the actors behind and the player.
               if(this.game.effectLevel == 0) {
                  byte row = 0;

                  while(true) {
                     if(row >= 3) {
                        break drawBehind;
                     }

                     for(int i = 0; i < 9; ++i) {
                        // Cells 0 to 3 and 8 step every frame, and cells 4 to 7 step on alternate
                        // frames, matched by parity. For example, on frame 10 cells 4 and 6 step,
                        // and on frame 11 cells 5 and 7.
                        if(i < 4 || i > 7 || GameView.frameCounter % 2 == i % 2) {
                           this.game.animators[row].stepShared(this.sharedAnims[row][0][i][0]);
                           this.game.animators[row].stepShared(this.sharedAnims[row][1][i][0]);
                        }

                        if(this.game.overlaySprites != null) {
                           this.game.overlaySprites.stepShared(this.sharedAnims[row][0][i][1]);
                           this.game.overlaySprites.stepShared(this.sharedAnims[row][1][i][1]);
                        }
                     }

                     ++row;
                  }
               }
               // At effect levels other than 0 the shared states are not stepped, and the loop
               // ends.
               break;
            }
         }
      }

      // The player is drawn between the passes, so actors behind are covered and actors in front
      // cover the player.
      this.game.player.draw();
      this.view.updateEffects();
      if(GameView.mapHostile != 0) {
         this.view.world.draw(false);
      }

      this.updateNearby(false);
      synchronized(this.posX) {
         this.actions = 0;

         // This pass uses the same descending order and handles actors strictly below the player's
         // row. Projectiles and hit effects are advanced for every actor.
         for(this.drawIndex = (short)(this.count - 1); this.drawIndex >= 0; --this.drawIndex) {
            // Second pass: actors strictly below the player's row are updated and drawn. The
            // projectile and hit effect code below runs for every slot.
            if(this.posY[this.drawIndex] > this.game.player.posY) {
               if(this.actionStates[this.drawIndex] != 0 && this.actionStates[this.drawIndex] != 2) {
                  this.advanceAnimation(this.drawIndex);
               } else {
                  this.updateEntity(this.drawIndex);
               }
            }

            short index = this.drawIndex;
            // Projectile flying from the actor in one of four directions
            if(this.game.effectLevel != 1 && this.classes[index] == 2 && this.projectileDirs[index] != -1) {
               int frame = 0;
               // Each direction picks a frame of the 30-by-3 strip in images[7]: 0 uses frame 6, 1
               // frame 0, 2 frame 5 and 3 frame 3.
               switch(this.projectileDirs[index]) {
               case 0:
                  frame = 6;
                  break;
               case 1:
                  frame = 0;
                  break;
               case 2:
                  frame = 5;
                  break;
               case 3:
                  frame = 3;
               }

               this.game.drawRegion(this.projectileX[index] - this.game.player.cameraX, this.projectileY[index] - this.game.player.cameraY, 30, 3, 0, 0, this.game.images[7], frame);
               // The bound check runs after drawing, so the frame that leaves the screen is still
               // drawn. Once projectileDirs is -1 the move switch below matches nothing, so the position
               // stays just past the edge. The margins are 20 px on the right and 30 px below.
               if(this.projectileX[index] - this.game.player.cameraX < 0 || this.projectileX[index] - this.game.player.cameraX > GameCanvas.screenWidth + 20 || this.projectileY[index] - this.game.player.cameraY < 0 || this.projectileY[index] - this.game.player.cameraY > GameCanvas.screenHeight + 30) {
                  this.projectileDirs[index] = -1;
               }

               // Each frame moves the projectile 18 px. For example, one at x 100 heading in
               // direction 1 is at 118 on the next frame. projectileX and projectileY are shorts, so positions
               // wrap past 32767.
               switch(this.projectileDirs[index]) {
               case 0:
                  this.projectileY[index] -= 18;
                  break;
               case 1:
                  this.projectileX[index] += 18;
                  break;
               case 2:
                  this.projectileY[index] += 18;
                  break;
               case 3:
                  this.projectileX[index] -= 18;
               }
            }

            // Hit effects advance only at effect level 0. When update returns true, the slot is
            // cleared.
            if(this.game.effectLevel == 0 && this.hitEffects[this.drawIndex] != null && this.hitEffects[this.drawIndex].update((short)0, (short)0, false, true)) {
               this.hitEffects[this.drawIndex] = null;
            }
         }
      }

      // Entities below the player's row get their first touch after the second pass, and then
      // every entity gets the second touch (true).
      if(this.view.entities != null) {
         for(int i = 0; i < this.view.entities.length; ++i) {
            if(this.view.entities[i] != null) {
               if(this.view.entities[i].y > this.game.player.posY) {
                  this.view.handleEntityTouch(this.view.entities[i], false);
               }

               this.view.handleEntityTouch(this.view.entities[i], true);
            }
         }

         // A deferred action mode 6, 7 or 2 that no touch marked this frame goes back to 0.
         if(!this.view.hitPending && (this.view.actionMode == 6 || this.view.actionMode == 7 || this.view.actionMode == 2)) {
            this.view.actionMode = 0;
         }
      }

      // Foreground tiles are drawn over actors and the player.
      this.view.drawTiles(this.game.images[0]);
      // Every second frame in player list mode, focusName is kept if nearby[0] still holds it. Otherwise
      // it becomes the first name, or null when nearby[0] is empty. collectNames must return an
      // array whose first Vector is non-null.
      if(this.playerListMode && GameView.frameCounter % 2 == 0) {
         // nearby is rebuilt here every second frame, and key 5 and openCommandMenu read it
         // between rebuilds.
         this.nearby = this.collectNames();
         if(this.nearby[0].isEmpty()) {
            this.focusName = null;
         } else if(this.focusName != null) {
            boolean found = false;

            for(byte n = 0; n < this.nearby[0].size(); ++n) {
               // The focused name is kept while it is still within range. Otherwise focus moves to
               // the first nearby name.
               String name;
               if((name = (String)this.nearby[0].elementAt(n)).equals(this.focusName)) {
                  found = true;
                  break;
               }
            }

            if(!found) {
               this.focusName = (String)this.nearby[0].firstElement();
            }
         } else {
            this.focusName = (String)this.nearby[0].firstElement();
         }
      }

      // Interface layers are drawn after the scene: spot prompt, the canvas interface, target
      // level and the ground items drawn on top.
      this.view.drawSpotPrompt();
      this.game.drawInterface();
      this.view.drawTargetLevel();
      this.view.drawGroundItems(true);
      if(this.game.player.hasIcon) {
         this.view.drawEntityIcon(this.game.player.posX, this.game.player.posY);
      }

      if(this.game.player.inTeam) {
         ChatPanel party = this.chatPanel;
         // Party rows start at y 45. With inputMode 0 they are 9 pixels apart. Otherwise they are
         // fontSize + 6 apart and start one font size lower: for example, fontSize 12 puts rows at
         // 57, 75 and 93.
         short barY = 45;
         short lineGap;
         if(GameCanvas.inputMode == 0) {
            lineGap = 3;
         } else {
            lineGap = (short)GameCanvas.fontSize;
            barY = (short)(45 + GameCanvas.fontSize);
         }

         if(party.memberNames != null) {
            for(byte member = 0; member < party.memberNames.length; ++member) {
               // Member names are drawn only when inputMode is not 0 and layoutMode is not 1.
               // Member 0 gets a badge unless partyIconHidden.
               if(party.memberNames[member] != null && GameCanvas.inputMode != 0 && party.canvas.layoutMode != 1) {
                  party.canvas.drawLabel(party.memberNames[member], 2, barY, Graphics.LEFT | Graphics.BOTTOM, 2);
               }

               if(member == 0 && !party.canvas.player.partyIconHidden) {
                  party.canvas.drawRegion(2, barY - 12, 12, 12, 132, 0, party.canvas.images[8], 0);
               }

               // Two 25-by-3 bars per member, the first from maxHp and hp and the second from
               // maxMp and mp.
               party.canvas.view.drawProgressBar(2, barY, 25, 3, GameCanvas.palette[5][1], GameCanvas.palette[4][0], party.maxHp[member], party.hp[member], true);
               party.canvas.view.drawProgressBar(2, barY + 3, 25, 3, GameCanvas.palette[5][1], GameCanvas.palette[3][0], party.maxMp[member], party.mp[member], true);
               barY += lineGap + 6;
            }
         }
      }

      this.game.player.drawOverlay(this.game);
      if(this.playerListMode && this.focusName != null) {
         boolean stall = this.isStall;
         // The arrow above the focused actor bobs 2 pixels every 3 frames. The name panel below it
         // is focusName's length × fontSize wide, with a stall tag when the actor has status bit
         // 0x8.
         this.game.drawArrow(this.anchorX + 10 - this.game.player.cameraX - 5, this.anchorY - this.game.player.cameraY - 25 - 15 + (GameView.frameCounter / 3 % 2 == 0?-2:0), 2);
         this.drawCenteredPanel(this.anchorX + 10 - this.game.player.cameraX, this.anchorY - 25 - this.game.player.cameraY, this.game.wrapText(this.focusName + (stall?"[摆摊中]":""), 60, false), this.focusName.length() * GameCanvas.fontSize, (byte)0);
      }

      this.view.drawStatusIcons();
      // The right bar is drawn when view flag 0 is set, and the left bar while the player has
      // statuses.
      if(this.view.isFlagSet((byte)0)) {
         this.view.drawRightBar();
      }

      if(this.game.player.statusCount > 0) {
         this.view.drawLeftBar();
      }

      // Every third frame, while moveState is 0 or 1, the view looks for the nearest spot.
      if((this.game.player.moveState == 1 || this.game.player.moveState == 0) && GameView.frameCounter % 3 == 0) {
         this.view.findNearestSpot();
      }

      // Weather particles
      if(this.game.weatherMode == 0) {
         if(this.weather == null) {
            this.weather = new ParticleSystem(this.game);
         }

         ParticleSystem weather;
         // This runs only when particles already exist and weatherType is nonzero. weather is
         // created on the first frame with weatherMode 0.
         if((weather = this.weather).particles != null && weather.weatherType != 0) {
            switch(weather.weatherType) {
            case 1:
               if(weather.particles == null) {
                  weather.init();
               }

               // In type 1, element 2 is a sway period, element 4 a countdown and element 3 a
               // size. The sway |p2 − 2 × (life % p2)| rises and falls between 0 and p2. When it
               // hits 0 there is a one-in-four chance of a new period.
               for(int row = 0; row < weather.particles.length; ++row) {
                  for(int col = 0; col < weather.particles[row].length; ++col) {
                     if(weather.particles[row][col][2] == 0) {
                        weather.particles[row][col][2] = weather.speed / 2;
                     }

                     int sway;
                     if((sway = Math.abs(weather.particles[row][col][2] - (weather.particles[row][col][4] % weather.particles[row][col][2] << 1))) == 0 && GameCanvas.random(0, 3) == 0) {
                        weather.particles[row][col][2] = GameCanvas.random(weather.speed / 2, weather.speed);
                     }

                     --weather.particles[row][col][4];
                     // Each frame a particle falls by gravity plus its size, or one pixel more. A
                     // particle whose countdown ends is respawned.
                     weather.particles[row][col][1] += GameCanvas.random(weather.gravity + weather.particles[row][col][3], weather.gravity + 1 + weather.particles[row][col][3]);
                     if(weather.particles[row][col][4] <= 0) {
                        weather.respawn(row, col, true);
                     }

                     // Adding ten screens before the modulo keeps the value positive for camera
                     // offsets up to ten screens. The particle then wraps around the screen.
                     int screenX = Math.abs((weather.particles[row][col][0] + sway - weather.canvas.player.cameraX + GameCanvas.screenWidth * 10) % GameCanvas.screenWidth);
                     int screenY = Math.abs(weather.particles[row][col][1] - weather.canvas.player.cameraY + GameCanvas.screenHeight * 10) % GameCanvas.screenHeight;
                     byte size = (byte)weather.particles[row][col][3];
                     weather.canvas.graphics.setColor(14542306);
                     weather.canvas.graphics.fillRect(screenX - 1, screenY - 1, 2, 2);
                     // Size 1 particles get a larger 3-pixel square and a small cross.
                     if(size == 1) {
                        weather.canvas.graphics.setColor(14542306);
                        weather.canvas.graphics.fillRect(screenX - 1, screenY - 1, 3, 3);
                        weather.canvas.graphics.drawLine(screenX, screenY - 2, screenX, screenY);
                        weather.canvas.graphics.drawLine(screenX - 2, screenY, screenX + 2, screenY);
                     }
                  }
               }
               break;
            case 2:
               if(weather.particles == null) {
                  weather.init();
               }

               for(int row = 0; row < weather.particles.length; ++row) {
                  for(int col = 0; col < weather.particles[row].length; ++col) {
                     // In type 2, element 3 counts down. Every sixth tick the particle respawns,
                     // and when element 2 was 1 it first leaves a splash where it was.
                     --weather.particles[row][col][3];
                     if(weather.particles[row][col][3] % 6 == 0) {
                        if(weather.particles[row][col][2] == 1) {
                           weather.particles[row][col][2] = 0;
                           weather.drawSplash(Math.abs((weather.particles[row][col][0] - weather.canvas.player.cameraX + GameCanvas.screenWidth * 10) % GameCanvas.screenWidth), Math.abs(weather.particles[row][col][1] - weather.canvas.player.cameraY + GameCanvas.screenHeight * 10) % GameCanvas.screenHeight, 20 + weather.level);
                        }

                        weather.respawn(row, col, false);
                     }

                     // Each frame the particle moves down by speed and left by a third of speed.
                     weather.particles[row][col][1] += weather.speed;
                     weather.particles[row][col][0] -= weather.speed / 3;
                     int kind;
                     // kind is the level, except on the tick right after a respawn (count % 6 ==
                     // 1), where a random 0 or 10 is added. A kind of 10 to 19 marks the particle
                     // to splash on its next respawn.
                     if((kind = weather.particles[row][col][3] % 6 == 1?GameCanvas.random(0, 1) * 10 + weather.level:(int)weather.level) / 10 == 1) {
                        weather.particles[row][col][2] = 1;
                     }

                     weather.drawDrop(Math.abs((weather.particles[row][col][0] - weather.canvas.player.cameraX + GameCanvas.screenWidth * 10) % GameCanvas.screenWidth), Math.abs(weather.particles[row][col][1] - weather.canvas.player.cameraY + GameCanvas.screenHeight * 10) % GameCanvas.screenHeight, (byte)kind);
                  }
               }
               break;
            case 3:
               if(weather.particles == null) {
                  weather.init();
               }

               for(int row = 0; row < weather.particles.length; ++row) {
                  for(int col = 0; col < weather.particles[row].length; ++col) {
                     // In type 3, element 2 is a lifetime. The particle moves down by speed and
                     // left by twice speed in screen coordinates and is drawn only inside the
                     // screen.
                     --weather.particles[row][col][2];
                     weather.particles[row][col][1] += weather.speed;
                     weather.particles[row][col][0] -= weather.speed << 1;
                     if(weather.particles[row][col][2] <= 0) {
                        weather.respawn(row, col, true);
                     }

                     if(weather.particles[row][col][0] < GameCanvas.screenWidth && weather.particles[row][col][0] > 0 && weather.particles[row][col][1] > -20 && weather.particles[row][col][1] < GameCanvas.screenHeight) {
                        int x = weather.particles[row][col][0];
                        int y = weather.particles[row][col][1];
                        weather.drawFlake(x, y);
                        // Level 1 draws a second flake half a screen lower, and level 2 adds a
                        // third one half a screen right of that.
                        switch(weather.level) {
                        case 1:
                           weather.drawFlake(x, y + GameCanvas.screenHeight / 2);
                           break;
                        case 2:
                           weather.drawFlake(x, y + GameCanvas.screenHeight / 2);
                           weather.drawFlake(x + GameCanvas.screenHeight / 2, y + GameCanvas.screenHeight / 2);
                        }
                     }
                  }
               }
            }
         }
      }

      // Skill icons and cooldown animations are drawn after the weather and before the dialog.
      this.updateOverlay();
      // Dialog and soft keys for the current state
      dialog:
      switch(this.view.kind) {
      case -89:
         // State -89 asks whether to continue the referral, and state -88 shows the referral text
         // with both soft keys.
         this.showMessage("是否继续进行{好友推荐}?", "是", "否");
         return;
      case -88:
         this.game.drawTextBox(this.inviteText(), GameView.subState, true);
         this.game.setSoftKeys("否", "是");
         return;
      case -87:
      case 1:
      case 2:
      case 55:
      case 56:
         this.cursorPanel.drawMenu(false, CursorPanel.mainPage);
         // Cursor menu states show a back key only when inputMode is not 0.
         if(GameCanvas.inputMode != 0) {
            this.game.setSoftKeys("返回", "");
            return;
         }
         break;
      case -86:
         this.game.drawTextBox(this.view.pendingContent, GameView.subState, true);
         this.game.setSoftKeys("取消", "确定");
         return;
      case -84:
         this.game.drawTextBox(this.view.pendingContent, GameView.subState, true);
         this.game.setSoftKeys("确定", "");
         return;
      case -83:
      case -81:
         // The -83 invite also redraws the bag grid behind its text. Both prompts share the same
         // soft keys.
         if(this.view.kind == -83) {
            this.groupPanel.drawGrid(true);
         }

         this.game.drawTextBox(this.view.kind == -81?this.game.offerPrompt:this.game.invitePrompt, GameView.subState, true);
         this.game.setSoftKeys("返回", "购买");
         return;
      case -78:
      case -77:
      case -76:
         this.groupPanel.drawExchange();
         if(this.view.kind == -78) {
            this.groupPanel.drawSelectedSlot();
            return;
         }

         if(this.view.kind == -77) {
            // State -77 puts groupPanel's options just above the bottom, sized to their count.
            this.drawOptions(1, GameCanvas.screenHeight - GameCanvas.fontSize * this.groupPanel.menuOptions.length - 8, this.selectedOption, this.groupPanel.menuOptions);
            return;
         }
         break;
      case -75:
      case -74:
      case 48:
         this.shopPanel.draw();
         if(this.view.kind == -75) {
            this.groupPanel.drawSelectedSlot();
            return;
         }
         break;
      case -73:
         this.showMessage("确定使用?", "确定", "取消");
         return;
      case -45:
      case 30:
      case 33:
      case 45:
         // Bag states can be reached before groupPanel exists, so it is created before drawing.
         if(this.groupPanel == null) {
            this.groupPanel = new GroupPanel(this.game);
         }

         this.groupPanel.drawGrid(true);
         if(this.view.kind != 33 && this.view.kind != 45) {
            if(this.view.kind == -45) {
               this.showMessage("确定丢弃?", "是", "否");
               return;
            }
            break;
         }

         // States 33 and 45 draw view.menuItems at the right of the grid. State -45 asks for a
         // drop confirmation.
         this.drawOptions(GroupPanel.panelWidth - 46, 5, this.selectedOption, this.view.menuItems);
         return;
      case 3:
         this.cursorPanel.drawInfo();
         this.game.setSoftKeys("返回", "");
         return;
      case 6:
      case 8:
      case 9:
      case 10:
      case 12:
      case 46:
      case 51:
      case 72:
      case 95:
      case 96:
      case 99:
         this.groupPanel.drawGrid(true);
         switch(this.view.kind) {
         case 8:
         case 51:
         case 72:
         case 96:
            this.groupPanel.drawSelectedSlot();
            this.game.setSoftKeys("取消", "确定");
            break;
         case 9:
            this.showMessage("确定摆摊?", "是", "否");
            break dialog;
         case 12:
            // State 12 has a fixed two-option menu near the centre, drawn over the grid.
            this.drawOptions((GameCanvas.screenWidth - 50) / 2, (GameCanvas.screenHeight - 70) / 2 + 20, this.selectedOption, new String[]{"购买", "查看"});
            break dialog;
         case 46:
            this.showMessage("确定购买?", "是", "否");
            break dialog;
         case 95:
            // State 95 shows its confirm key only after at least one item is counted.
            this.game.setSoftKeys("返回", this.groupPanel.selectedCount > 0?"确定":"");
            break dialog;
         case 99:
            this.showMessage("确定卖出?", "是", "否");
            break dialog;
         }

         return;
      case 7:
      case 11:
      case 15:
         this.inventory.draw();
         return;
      case 13:
         this.listMenu.draw(this.game.menuTitles, this.game.menuEntries);
         return;
      case 14:
         if(this.groupPanel == null) {
            this.groupPanel = new GroupPanel(this.game);
         }

         if(this.ownProfile) {
            this.groupPanel.drawProfile(this.game.player.name, this.game.player.level, this.game.player.profileStats, this.game.player.equipIds, true);
            return;
         }

         // A friend's profile is drawn from friendPanel's loaded data, so friendPanel must exist
         // whenever ownProfile is false.
         this.groupPanel.drawProfile(this.friendPanel.profileName, this.friendPanel.profileLevel, this.friendPanel.profileStats, this.friendPanel.profileEquip, false);
         return;
      case 18:
         this.cursorPanel.drawMenu(true, CursorPanel.returnPage);
         this.game.setSoftKeys("", "返回");
         return;
      case 19:
         this.game.graphics.setColor(16777215);
         this.game.graphics.fillRect(0, GameCanvas.screenHeight / 2, GameCanvas.screenWidth, 20);
         this.game.graphics.setColor(0);
         this.game.graphics.drawString("任务失败", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 1, Graphics.HCENTER | Graphics.TOP);
         return;
      case 20:
         this.game.settingsPanel.draw();
         break;
      case 22:
         this.game.drawTextBox(this.view.noticeText, GameView.subState, true);
         this.game.setSoftKeys("关闭", "");
         return;
      case 23:
         // loadingTicks counts up once per drawn frame.
         ++this.view.loadingTicks;
         // loadingTicks counts loading frames. After 200 frames without loading done, the state is
         // reset.
         if(this.view.loadingTicks > 200 && !this.game.loadDone) {
            this.view.resetState();
         }

         this.game.drawLoading(this.game.loadingText, this.game.loadingProgress);
         return;
      case 24:
         // The menu sits above the bottom with room for at most six rows plus 16 px. menuOptions must
         // be non-null here.
         this.drawOptions(3, GameCanvas.screenHeight - ((this.menuOptions.length > 6?6:this.menuOptions.length) * GameCanvas.fontSize + 16), this.selectedOption, this.menuOptions);
         this.game.setSoftKeys("返回", "");
         return;
      case 26:
         this.drawList(this.entries);
         if(this.listCode == -74) {
            // The shop list uses shopPanel's soft keys 1 and 2 in place of the default back key.
            this.game.setSoftKeys(this.shopPanel.softKeys[1], this.shopPanel.softKeys[2]);
            return;
         }

         this.game.setSoftKeys("返回", "");
         return;
      case 27:
         this.drawList(this.entries);
         // State 27 draws the list and then the option menu at the top right over it.
         this.drawOptions(GameCanvas.screenWidth - 56, 0, this.selectedOption, this.menuOptions);
         this.game.setSoftKeys("返回", "");
         return;
      case 31:
         if(this.groupPanel == null) {
            this.groupPanel = new GroupPanel(this.game);
         }

         this.groupPanel.drawSortMenu();
         return;
      case 32:
         if(this.game.player.guildLeaveFree) {
            this.showMessage("确定强制退出公会?", "是", "否");
            return;
         }

         // Same fee formula as key 6 in state 32, so the prompt shows the amount that key will
         // send.
         int fee = 4 * this.game.player.getAttr((byte)14) * this.game.player.getAttr((byte)14);
         this.showMessage("确定强制退出公会(扣除退会费" + fee + ")?", "是", "否");
         return;
      case 38:
         // Fade-out after updateFade: the alpha drops by 0x22 per frame, from 0xFF to 0xDD, 0xBB,
         // 0x99, 0x77, 0x55 and 0x33. On frame 7 the view returns to state 0.
         ++this.animFrame;
         if(this.animFrame > 6) {
            this.view.kind = 0;
            return;
         }

         for(int i = 0; i < GameCanvas.screenWidth; ++i) {
            this.colorMap[i] -= 570425344;
         }

         this.drawRgb(this.colorMap, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         return;
      case 40:
      case 43:
         this.game.drawTextBox(this.view.targetName, GameView.subState, true);
         this.game.setSoftKeys("关闭", this.view.kind == 40?"完成任务":"");
         return;
      case 42:
         this.game.drawTextBox(this.view.targetName, GameView.subState, true);
         // A pendingKey (quest) below 10 leaves no close key, only accept.
         this.game.setSoftKeys(this.view.pendingKey < 10?"":"关闭", "接受任务");
         return;
      case 47:
         this.game.drawTextBox(this.view.pendingTitle, GameView.subState, true);
         if(this.view.pendingFlag == 0) {
            this.game.setSoftKeys("返回", "");
            return;
         }

         this.game.setSoftKeys("返回", "查看");
         return;
      case 70:
         this.showMessage("确定退出游戏?", "是", "否");
         return;
      case 71:
      case 82:
      case 102:
         this.groupPanel.drawMall();
         return;
      case 80:
      case 114:
         this.cursorPanel.draw();
         return;
      case 83:
         if(this.groupPanel.itemKind == 0) {
            this.showMessage("共需金币" + this.groupPanel.totalPrice() + ",确定购买?", "是", "否");
            return;
         }

         // Kind 0 items cost gold at the listed total. Others add a 10 percent tax of at least 1
         // when bought from an owner. For example, price 25 pays 27 and price 5 pays 6.
         int price = (int)this.groupPanel.totalPrice();
         int tax = 0;
         if(this.groupPanel.ownerName != null) {
            tax = Math.max(1, price / 10);
         }

         this.showMessage("共需游戏币" + (price + tax) + (tax != 0?"(含税款" + tax + ")":"") + ",确定购买?", "是", "否");
         return;
      case 86:
         this.game.tradePanel.drawList();
         // State 86 puts the trade options two font lines from the top, over the trade list.
         this.drawOptions(2, (GameCanvas.fontSize << 1) + 2, this.selectedOption, this.game.tradePanel.items);
         this.game.setSoftKeys("返回", "");
         return;
      case 87:
         this.game.drawTextBox(this.currentName, GameView.subState, true);
         this.game.setSoftKeys("关闭", "");
         return;
      case 88:
         this.game.tradePanel.draw();
         return;
      case 89:
         this.game.tradePanel.draw();
         this.drawOptions(20, this.game.tradePanel.bottom + 15, this.selectedOption, this.game.tradePanel.items);
         return;
      case 91:
         this.game.tradePanel.drawList();
         return;
      case 93:
         this.showMessage(this.view.statusText, "是", "否");
         return;
      case 94:
         this.showMessage("商店买卖?", "", "返回");
         // The shop menu is centred by the first item's length × fontSize, with the question drawn
         // behind it.
         this.drawOptions((GameCanvas.screenWidth - this.view.menuItems[0].length() * GameCanvas.fontSize) / 2, (GameCanvas.screenHeight - 40) / 2, this.selectedOption, this.view.menuItems);
         return;
      case 97:
         if(this.askingName) {
            this.showMessage("是否使用[复生卷轴]原地复生?", "是", "否");
            return;
         }
         break;
      case 98:
         this.game.drawTextBox(this.view.pendingContent, GameView.subState, true);
         this.game.setSoftKeys("关闭", "");
         return;
      case 110:
         // The portrait sits at (3, 3) inside a frame 6 pixels larger than the image.
         this.game.graphics.drawImage(this.view.portrait, 3, 3, 0);
         this.game.drawFrame((byte)15, 0, 0, this.view.portrait.getWidth() + 6, this.view.portrait.getHeight() + 6, false);
         this.game.setSoftKeys("返回", "");
         return;
      case 115:
         // State 115 plays the current animation at the player's feet until it finishes.
         this.game.animators[2].draw(this.game.player.posX - this.game.player.cameraX, this.game.player.posY + 15 - this.game.player.cameraY, this.game.animationImages[2], this.game.currentAnim, 0, null, 0, 0, 2, null, 0, true);
         this.game.animators[2].advance(this.game.currentAnim);
         // Once the animation finishes, currentAnim is cleared and ringAnim[1] is set to -1
         // before the ring's animation is set again, then the view's state is reset.
         if(this.game.animators[2].isFinished(this.game.currentAnim)) {
            this.game.currentAnim = null;
            this.game.ringAnim[1] = -1;
            this.game.animators[2].setAnimation(64, 0, this.game.ringAnim);
            this.view.resetState();
            return;
         }
         break;
      }

   }

	public final void updateChat() {
		ActorTracker self = this;

		String message;
		boolean empty = false;
		// The queue is shared with the packet reader, so emptiness is checked under its lock and
		// the message is taken under the lock again.
		synchronized (self.game.messageQueue) {
			empty = self.game.messageQueue.isEmpty();
		}
		// Only one queued message is taken, and only once the previous popup has scrolled away and
		// cleared popupLines.
		if (self.popupLines == null && !empty) {
			synchronized (self.game.messageQueue) {
				message = (String) self.game.messageQueue.elementAt(0);
				self.game.messageQueue.removeElementAt(0);
				byte channel;
				if (message == null) {
					channel = -1;
				} else if (message.length() != 0) {
					int channelCount = channelNames.length;
					// Characters 1 and 2 of a queued line hold the channel tag, as packet 3002
					// builds it. A line with no match gives channel -1.
					String tag = message.substring(1, 3);
					byte found = -1;
					for (int index = 0; index < channelCount; index++) {
						if (tag.equals(channelNames[index])) {
							found = (byte) index;
							break;
						}
					}
					channel = found;
				} else {
					channel = -1;
				}
				self.popupChannel = channel;
				// Channel 5 messages are shown as shouts.
				if (self.popupChannel == 5) {
					self.shouting = true;
				} else {
					self.shouting = false;
				}

				String sender;
				// A line is parsed only when a sender is found. Otherwise message stays as queued,
				// and no chat log tab receives it.
				if ((sender = parseSender(message)).length() > 0) { //解析名称
					self.hasBadge = parseBadge(message);
					if (self.hasBadge) {
						// The badge goes right after "[tag]sender" as measured in the small system
						// font.
						self.badgeX = (short) Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(
							"[" + channelNames[self.popupChannel] + "]" + sender);
					} else {
						self.badgeX = -1;
					}
					self.popupColor = colorPalette[self.popupChannel];  //Color
					String content;
					// The text after the first ':' is parsed further only when it is longer than
					// one character.
					if ((content = message.substring(message.indexOf(":") + 1)).length() > 1) { //解析内容
						try {
							String prefix;
							// An icon code is '/' plus one character. When parseIconKey knows it,
							// the code is replaced by spaces wide enough for a 12-pixel icon. For
							// example, "ab/Xcd" becomes "ab" + padding + "cd".
							int slashIndex = content.indexOf("/");
							self.iconIndex = -1;
							if (slashIndex >= 0 &&
								-1 != (self.iconIndex = self.view.parseIconKey(
								content.substring(slashIndex, slashIndex + 2)))) {
								self.buildPadding();
								prefix = content.substring(0, slashIndex);
								content = prefix + self.iconPadding +
									content.substring(slashIndex + 2, content.length());
								// Wrapping the prefix the same way as the full line shows which
								// line the icon falls on and how far along it the icon starts.
								String[] wrapped =
									self.game.wrapText(
									"[" + channelNames[self.popupChannel] + "]" + sender +
									(self.hasBadge ? "    " : "") + ":" + prefix,
									GameCanvas.screenWidth, false); //计算长度
								self.iconLine = (byte) (wrapped.length - 1);
								self.popupIconX = (short) (GameCanvas.font.
									stringWidth(wrapped[wrapped.length - 1]) + 1);
							} else {
								self.iconIndex = -1;
							}
						} catch (Exception e) {
						}
					} else {
						self.iconIndex = -1;
					}
					// The badge, when present, takes four spaces after the sender, and the badge
					// icon is drawn over them.
					message = "[" + channelNames[self.popupChannel] + "]" + sender +
						(self.hasBadge ? "    " : "") + ":" + content;
					// Chat log tabs: tab 0 gets every channel except 3, tab 1 gets channels 4 and
					// 5, tab 2 channels 2 and 5, tab 3 channels 1 and 5, and tab 4 channels 3 and
					// 5.
					if (self.popupChannel != 3 || self.popupChannel == 5) {
						self.game.chatLog.addMessage(0, message, self.popupChannel, self.iconIndex,
							self.badgeX);
					}

					if (self.popupChannel == 4 || self.popupChannel == 5) {
						self.game.chatLog.addMessage(1, message, self.popupChannel, self.iconIndex,
							self.badgeX);
					}

					if (self.popupChannel == 2 || self.popupChannel == 5 ) {
						self.game.chatLog.addMessage(2, message, self.popupChannel, self.iconIndex,
							self.badgeX);
					}

					if (self.popupChannel == 1 || self.popupChannel == 5 ) {
						self.game.chatLog.addMessage(3, message, self.popupChannel, self.iconIndex,
							self.badgeX);
					}

					// Channel 3 and 5 messages with any of these request phrases raise newRequests.
					if (self.popupChannel == 3 || self.popupChannel == 5) {
						if (message.indexOf("申请加入") != -1) {
							self.newRequests = true;
						} else if (message.indexOf("邀请你加入") != -1) {
							self.newRequests = true;
						} else if (message.indexOf("申请你的保护") != -1) {
							self.newRequests = true;
						} else if (message.indexOf("请求加入公会") != -1) {
							self.newRequests = true;
						} else if (message.indexOf("邀请加入公会") != -1) {
							self.newRequests = true;
						} else if (message.indexOf("发出决斗请求") != -1) {
							self.newRequests = true;
						} else if (message.indexOf("请求退出你的公会") != -1) {
							self.newRequests = true;
						} else if (message.indexOf("请求交换物品") != -1) {
							self.newRequests = true;
						} else if (message.indexOf("向你求爱，请在菜单->社会->请求列表中处理") != -1) {
							self.newRequests = true;
						} 

						self.game.chatLog.addMessage(4, message, self.popupChannel, self.iconIndex,
							self.badgeX);
					}

				}

			}

			// Lines are wrapped to the screen width. Channel 3 passes true as wrapText's third
			// argument.
			self.popupLines =
				self.game.wrapText(message, GameCanvas.screenWidth, self.popupChannel == 3);
			// A shout longer than two lines gets a block tall enough for every line. Other popups
			// keep the two-line height.
			if (self.shouting && self.popupLines.length > 2) {
				self.popupHeight = GameCanvas.lineHeight * self.popupLines.length;
			} else {
				self.popupHeight = GameCanvas.lineHeight << 1; //h
			}
			self.popupTop = GameCanvas.screenHeight - self.popupHeight; //top
			self.popupY = GameCanvas.screenHeight; //底部

			self.popupLeft = 1; //left
			// popupEndY is the end point: the popup starts at the bottom of the screen and moves
			// up until popupY has passed popupTop by the height of all lines.
			self.popupLineCount = self.popupLines.length; //行数
			// For example, on a 320-pixel screen with 16-pixel lines and 2 lines: popupTop 288,
			// popupY starts at 320 and popupEndY is 256. popupY then drops by scrollSpeed each
			// frame until it passes 256.
			self.popupEndY =
				self.popupTop - self.popupLineCount * GameCanvas.lineHeight; //最大位置
		} else if (self.popupLines != null) {
			// The popup is drawn only on the map screen with overlayMode not 1, but it keeps
			// scrolling in every state.
			if (((self.game.overlayMode != 1 && self.view.kind == 0) ? true : false)) {
				self.drawRgb(self.game.rowColors, 0, self.popupTop, GameCanvas.screenWidth,
					self.popupHeight);
				self.game.graphics.setColor(self.popupColor); //color

				self.game.graphics.setClip(0, self.popupTop, GameCanvas.screenWidth, self.popupHeight);

				int drawTop = self.popupY;
				// The text is never drawn lower than 2px below the top of the block, so it sits
				// still while popupY moves up through the block.
				if (drawTop > self.popupTop + 2) {
					drawTop = self.popupTop + 2; //top
				}
				if (self.shouting) {
					// A shout is red for two out of every three groups of four frames, 8 frames in
					// 12.
					if (GameView.frameCounter/4 % 3 != 0) {
						self.game.graphics.setColor(0xff0000); //color
					}
				}
				for (int line = 0; line < self.popupLineCount; ++line) {
					self.game.graphics.drawString(self.popupLines[line], self.popupLeft,
						drawTop + line * (GameCanvas.lineHeight + 1), Graphics.TOP | Graphics.LEFT);
					if (line == self.iconLine && self.iconIndex >= 0) {
						if (!GameCanvas.lowGraphics) {
							// The icon cell is cut from a grid 5 icons wide. For example,
							// iconIndex 7 is column 2, row 1, so the source is at (24, 12) in
							// images[13].
							self.game.drawRegion(self.popupIconX,
								drawTop + line * (GameCanvas.lineHeight + 1) +
								(GameCanvas.lineHeight - 12) / 2, 12, 12,
								(self.iconIndex % 5) * 12, (self.iconIndex / 5) * 12,
								self.game.images[13], 0);
						}
					}
					if (line == 0 && self.hasBadge) {
						self.game.drawRegion(self.badgeX, drawTop + 2, 12, 12, 216,
							0, self.game.images[8], 0);
					}
				}
				self.game.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			}
			// The popup moves up until it passes popupEndY. Then popupLines is cleared, and the
			// next update may take a new message.
			if (self.popupY >= self.popupEndY) { //最大位置
				self.popupY -= self.shouting ? (byte) 1 : self.game.scrollSpeed;
			} else {
				self.popupLines = null;
			}
		}
		// Returning to the map screen clears the banner.
		if (self.view.kind == 0) {
			self.bannerShown = false;
		}
		if (self.flagS == 1 && self.view.kind == 71 && self.game.notice.state == 1) {
			if (self.bannerShown) {
				if (self.game.notice.text != null) {
					self.drawBanner(self.game.notice.text, GameCanvas.palette[4][0]);
				}
			}
		} else if (self.flagS == 0 && !self.game.player.isDead() && self.view.kind != 0) {
			if (self.bannerShown) {
				// Outside the map screen, a living player with flagS 0 sees the under-attack
				// banner while bannerShown stays set. Hostile maps add a hint to the text.
				self.drawBanner(
					"你正处于被攻击状态" + (GameView.mapHostile != 0 ? ",请在安全区域内进行相关操作." : ".") +
					"", GameCanvas.palette[4][0]);
			}

		}

		// The position is recorded every 8th frame. historyCount only counts up once it is above 0.
		if (self.pathTick % 8 == 0) {
			if (self.historyCount > 0) {
				self.historyCount++;
			}
			self.recordPosition(); //位置轨迹
		}
		// pathTick counts updateChat calls, so path points are recorded every eighth call.
		self.pathTick++;


		if (!self.canAccept && self.game.player.isDead() && self.view.kind != 97
			&& self.view.kind == 0) { //死亡
			String hint;
			// A dead player on the map screen sees a centred hint, with different text on map type
			// 2 in view mode 1, and the two soft keys for town or revive.
			if (GameView.mapHostile == 2 &&
				GameView.viewMode == 1) {
				hint = "重伤倒地,请等待队友救援;如放弃副本并返回安全区域,请按左软键.";
			} else {
				hint = "重伤倒地,按左软键返回安全区域.";
			}

			self.drawCenteredPanel(-1000, GameCanvas.screenHeight / 2,
				self.game.wrapText(hint, GameCanvas.screenWidth - 10, true), GameCanvas.screenWidth, (byte) 0);

			self.game.setSoftKeys("回城", "原地");

		}
	}

	//客户端心跳
	public final void sendHeartbeat() {
		// Heartbeat packet 3505 carries only the player id.
		try {
			ByteArrayOutputStream buffer;
			DataOutputStream out = new DataOutputStream(
				buffer = new ByteArrayOutputStream());
			out.writeShort(3505);
			out.writeInt(this.game.player.playerId);


			NetworkClient.enqueue(buffer.toByteArray());
			out.close();
		} catch (Exception e) {

		}
	}

	private static short[] unpackCoords(int packed) {
		short[] coords;
		(coords = new short[4])[0] = GameView.echoShort((short)(packed >> 21), false);

		for (byte index = 1; index < 4; ++index) {
			// The other three coordinates are 7-bit deltas at shifts 14, 7 and 0: 6 bits of size
			// and bit 6 as the sign. For example, fields 5, 67 and 0 give raw deltas +5, -3 and 0,
			// each passed through echoShort and added to the previous coordinate.
			byte shift = (byte)(14 - 7 * (index - 1));
			coords[index] = (short)(coords[index - 1] + GameView.echoShort((short)((packed >> shift & 63) * ((packed >> shift & 64) > 0 ? -1 : 1)), false));
		}

		return coords;
	}

	//位置轨迹
	public final void sendPath() {
		// Nothing is sent in view kinds 4 and 5, and historyCount is kept, so the path keeps growing.
		if (this.view.kind != 5 &&
			this.view.kind != 4) {
			// Packs the recorded points into two ints in the layout unpackCoords reads: the first
			// point in the top 11 bits, then one 7-bit delta per later point.
			int packedX = 0;
			int packedY = 0;
			packedX = packedX | (GameView.echoShort(positionHistory[0][0], true)) << 21;
			packedY |= GameView.echoShort(positionHistory[0][1], true) << 21;
			// Only the historyCount-1 points recorded since the last send are packed; unused 7-bit
			// fields stay zero and decode as no movement.
			for (byte index = 1; index < historyCount; ++index) {
				byte shift = (byte) (14 - 7 * (index - 1));
				int deltaX = positionHistory[index][0] - positionHistory[index - 1][0]; //x
				packedX |= (((deltaX = GameView.echoShort((short)deltaX, true)) < 0
					? 64 : 0) | Math.min(63, Math.abs(deltaX))) << shift;
				int deltaY = positionHistory[index][1] - positionHistory[index - 1][1]; //y
				packedY |= (((deltaY = GameView.echoShort((short)deltaY, true)) < 0
					? 64 : 0) | Math.min(63, Math.abs(deltaY))) << shift;
			}
			try {
				ByteArrayOutputStream buffer;
				DataOutputStream out = new DataOutputStream(
					buffer = new ByteArrayOutputStream());
				out.writeShort(1005);
				out.writeInt(packedX);
				out.writeInt(packedY);

				// The trailing byte is 255 when NetworkClient has counted more than 19 fast
				// responses, and otherwise the player's moveState.
				out.writeByte((NetworkClient.fastResponseCount > 19 ?
					255 : this.game.player.moveState));
				NetworkClient.enqueue(buffer.toByteArray());
				out.close();
			} catch (Exception e) {
			}

			this.historyCount = 0;
		}
	}

	//状态
	public final void sendStatus(boolean reset) {
		if (this.view.kind != 5 &&
			this.view.kind != 4) {
			try {
				ByteArrayOutputStream buffer;
				DataOutputStream out = new DataOutputStream(
					buffer = new ByteArrayOutputStream());
				out.writeShort(2002);
				short statusBits = 0;
				// A reset status is just the byte 1. A full status is the byte 0 followed by the
				// flag short and three status bytes.
				if (reset) {
					out.writeByte(1);
				} else {
					out.writeByte(0);
					if (this.game.player.isDead()) {
						// Status bits: 1 dead, 8 player state 8, 16 escort with its cart alive, 32
						// owns a cart with hp of 0 or more, and 128 visibility 0.
						statusBits = 1;
					}

					if (this.game.player.state == 8) {
						statusBits |= 8;
					}

					if (this.game.player.escorting && this.game.player.cartAlive) {
						statusBits |= 16;
					}

					if (this.game.player.hasCart && this.game.player.cartHp >= 0) {
						statusBits |= 32;
					}

					if (this.game.visibility == 0) {
						statusBits |= 128;
					}
									
					out.writeShort(statusBits);
					// In view mode 0 with mapHostile 2, 1 is sent in place of primaryStatus; any
					// other view mode sends 0.
					if (GameView.viewMode == 0) {
						if (GameView.mapHostile == 2) {
							out.writeByte(1);
						} else {
							out.writeByte(this.game.primaryStatus);
						}
					} else {
						out.writeByte(0);
					}
					out.writeByte(this.game.secondaryStatus);
					out.writeByte(this.game.tertiaryStatus);

				}

				NetworkClient.enqueue(buffer.toByteArray());


				out.close();
			} catch (Exception e) {
			}
		}
	}

	//滚动
	public final void drawBanner(String text, int color) {
		// The banner text enters from the right edge and moves 5 pixels left per call.
		this.bannerScroll += 5;
		// The cycle ends when the scroll passes length × (lineHeight + 5). For example, 10
		// characters at lineHeight 16 give 210, so after 42 calls. The scroll then restarts, and a
		// showing banner is hidden without drawing that frame.
		if (this.bannerScroll > text.length() * (GameCanvas.lineHeight + 5)) {
			this.bannerScroll = 0;
			this.bannerOffset = 0;
			if (this.bannerShown) {
				this.bannerShown = false;
				return;
			}
		}

		// The banner is an 18-pixel strip 20 pixels above the bottom, using the background colour
		// row with a black outline.
		this.drawRgb(this.game.rowColors, 0, GameCanvas.screenHeight - 20,
			GameCanvas.screenWidth, 18);
		this.game.graphics.setColor(0);
		this.game.graphics.drawRect(0, GameCanvas.screenHeight - 20,
			GameCanvas.screenWidth, 18);
		this.game.graphics.setColor(color);
		this.game.graphics.drawString(text, GameCanvas.screenWidth - this.bannerScroll,
			GameCanvas.screenHeight - 19, Graphics.TOP | Graphics.LEFT);
	}

	//过场
	public final void updateFade() {
		// Sixteen frames of fade-in: each of the first 15 frames raises the alpha by 0x11 and
		// draws. Frame 16 sets the row to opaque black and restores the player.
		++this.animFrame;
		if (this.animFrame > 15) {
			this.animFrame = 0;

			for (int index = 0; index < GameCanvas.screenWidth; ++index) {
				this.colorMap[index] = 0xff000000;
			}
			// Attribute 16 is copied from 20 and 24 from 26, and the player is marked for redraw
			// and reset. State 38 then fades the screen back out.
			this.game.player.setAttr((byte) 16, this.game.player.getAttr((byte) 20));
			this.game.player.setAttr((byte) 24, this.game.player.getAttr((byte) 26));
			this.game.player.needsRedraw = true;
			this.game.player.reset();
			this.game.player.moveState = 2;
			this.view.kind = 38;
		} else {
			for (int index = 0; index < GameCanvas.screenWidth; ++index) {
				this.colorMap[index] += 285212672; //渐变
			}
			this.drawRgb(this.colorMap, 0, 0, GameCanvas.screenWidth,
				GameCanvas.screenHeight);
		}
	}

	private void updateOverlay() { //战斗效果
		if (!this.game.player.isDead() && this.game.player.skillCount > 0) {
			byte slot = 0;

			// Skill icons sit in rows of 10, 12 pixels apart, starting at x 10 and y 39. For
			// example, slot 12 rests at x 34 on the second row, y 51.
			for (int index = 0; index < this.game.player.skillCount; ++index) {
				// A new icon slides in from the right 30 pixels per frame, and max() stops it at
				// its resting x.
				if (this.slideX[index] > 0) {
					this.slideX[index] -= 30;
				}

				int iconX;
				if (this.slideX[index] > 12 * (slot % 10) + 10) {
					iconX = this.slideX[index];
				} else {
					iconX = 12 * (slot % 10) + 10;
				}

				if (!GameCanvas.lowGraphics) {
					// Only skills 1 to 27 have an icon column in bases, so other ids draw nothing.
					if (this.game.player.skills[index] - 1 >= 0 &&
						this.game.player.skills[index] - 1 < bases.length) {
						this.game.drawRegion(iconX, 39 + (slot / 10) * 12, 10, 10,
							bases[(byte) (this.game.player.skills[index] - 1)] * 10, 0,
							this.game.images[27], 0);
					}
				} else {
					int offset = 8;
					// In low graphics mode, skills 9 to 27 other than 17 and 19 draw a yellow
					// triangle pointing up. All others draw a blue triangle pointing down.
					if (this.game.player.skills[index] > 8 &&
						this.game.player.skills[index] <= baseCount &&
						this.game.player.skills[index] != 17 &&
						this.game.player.skills[index] != 19) {
						this.game.graphics.setColor(16776960); //yellow
					} else {
						offset = 0;
						this.game.graphics.setColor(255); //蓝色
					}

					this.game.graphics.fillTriangle(iconX, 37 + (slot / 10) * 12 + 8 - offset, iconX - 5,
						offset + 37 + (slot / 10) * 12, iconX + 5,
						offset + 37 + (slot / 10) * 12);
				}

				++slot;
			}

			int markerX = this.game.player.posX - this.game.player.cameraX + 12; //left - left* + 12
			int markerY = this.game.player.posY - this.game.player.cameraY + (EffectTable.iconOffset + 3);
			// While the ones digit of cooldownCounter is nonzero, the primary cooldown animation
			// plays near the player. When it finishes the digit is cleared: for example, 12
			// becomes 10.
			if (this.cooldownCounter % 10 > 0) {
				this.game.effectPlayer.draw(markerX, markerY, this.game.effectSheet, this.game.player.cooldowns.primary, 0);
				this.game.effectPlayer.advance(this.game.player.cooldowns.primary);
				if (this.game.player.cooldowns.primary[4] == 0) {
					this.cooldownCounter = (byte) (this.cooldownCounter / 10 * 10);
				}
			}

			// The tens digit drives the secondary animation. When it finishes, % 10 keeps only the
			// ones digit, so 12 becomes 2.
			if (this.cooldownCounter / 10 > 0) {
				int secondX = this.game.player.posX - this.game.player.cameraX + 3; //left - left* + 3
				int secondY = this.game.player.posY - this.game.player.cameraY - -10;
				this.game.effectPlayer.draw(secondX, secondY, this.game.effectSheet, this.game.player.cooldowns.secondary, 0);
				this.game.effectPlayer.advance(this.game.player.cooldowns.secondary);
				if (this.game.player.cooldowns.secondary[4] == 0) {
					this.cooldownCounter %= 10;
				}
			}
		}
	}

    /**
     * Main gameplay key handler: icon menu confirmation, movement,
     * attack, the player list mode and the number key shortcuts.
     */
    private void handleMapKey(int key) {
        // ── Icon menu: 查看 / 撤摊 ──
        if (!playerListMode && game.player.iconMenu) {
            // The icon menu takes navigation keys first. A key it consumes ends here.
            if (game.handleMenuKey(new String[]{"查看", "撤摊"}, key)) {
                return;
            }
            // Key 5 confirms the selected icon menu entry
            if (game.menuState == 1 && key == 5) {
                if (guildPanel == null) {
                    guildPanel = new GuildPanel(game);
                }
                guildPanel.fromIconMenu = false;
                switch (game.menuIndex) {
                    case 0:
                        guildPanel.open(game.player.target);
                        break;
                    case 1:
                        try {
                            ByteArrayOutputStream bo = new ByteArrayOutputStream();
                            DataOutputStream dos = new DataOutputStream(bo);
                            dos.writeShort(6784);
                            dos.writeInt(game.view.targetMap);
                            NetworkClient.enqueue(bo.toByteArray());
                            dos.close();
                        } catch (Exception ex) {}
                        view.finishAction(true);
                        break;
                }
            }
        }

        // ── In player list mode only keys 1-7 and * are handled ──
        if (playerListMode && key != 1 && key != 2 && key != 3 && key != 4 && key != 5 && key != 6
                && key != 7 && key != 42) {
            return;
        }
        // A pending prompt is dismissed by any key. Only keys 1 to 4 then send position type 2
        // toward the prompt target and continue as a move.
        if (game.gameState == 0 && game.player.promptPending) {
            game.player.promptPending = false;
            game.player.promptShown = false;
            if (key != 1 && key != 2 && key != 3 && key != 4) {
                return;
            }
            game.view.sendPosition((byte) 2, 3, game.player.promptTarget, -1, -1L);
            game.player.reset();
        } else {
            // Without a prompt, a locked player or one in state 5 or 112 ignores every key.
            if (game.player.locked) {
                return;
            }
            if (game.player.state == 5) {
                return;
            }
            if (game.player.state == 112) {
                return;
            }
        }
        // A moving player is reset before the new key takes effect.
        if (game.player.moving) {
            game.player.reset();
        }
        switch (key) {
            // Keys 1-4 move the player
            case 1:
                // Keys 1 to 4 map to move codes 0, 2, 3 and 1.
                game.player.move((byte) 0);
                break;
            case 2:
                game.player.move((byte) 2);
                break;
            case 3:
                game.player.move((byte) 3);
                break;
            case 4:
                game.player.move((byte) 1);
                break;
            case 5:
                if (!playerListMode) {
                    if (!game.player.iconMenu && !game.player.isDead()) {
                        // An action mode above 0, other than 4, runs the deferred action on key 5
                        // in place of an attack.
                        if (view.actionMode > 0 && view.actionMode != 4) {
                            view.handleDeferredAction();
                            break;
                        }
                        game.player.attack();
                        break;
                    } else {
                        break;
                    }
                } else if (focusName != null && nearby != null) {
                    // Move the focus to the next name in the list
                    byte idx = 0;
                    for (byte i = 0; i < nearby[0].size(); i++) {
                        String name = (String) nearby[0].elementAt(i);
                        if (name.equals(focusName)) {
                            idx = i;
                            break;
                        }
                    }
                    // The next name wraps to the first. A focus that is no longer listed leaves
                    // idx at 0, so focus moves to the second name.
                    focusName = (String) nearby[0].elementAt((idx + 1) % nearby[0].size());
                }
                break;
            case 6:
                // Key 6 first runs a deferred action in mode 4. Otherwise it opens the command
                // menu in player list mode, offers revive when dead, or opens the cursor menu in
                // state 1.
                if (view.actionMode == 4) {
                    view.handleDeferredAction();
                } else if (playerListMode) {
                    // Open the command menu for the focused name
                    openCommandMenu();
                } else if (game.player.state == 112) {
                } else if (game.player.isDead()) {
                    // A dead player with askingName set gets the revive prompt (state 97).
                    // Otherwise a message says what revive needs.
                    if (askingName) {
                        view.kind = 97;
                    } else {
                        view.queueMessage(
                                "原地复生需购买{复生卷轴}后才能使用.({主菜单(左功能键)}->{商城}->{特殊道具}).",
                                (byte) 0);
                    }
                } else {
                    if (cursorPanel == null) {
                        cursorPanel = new CursorPanel(game);
                    }
                    game.player.reset();
                    cursorPanel.index = 0;
                    cursorPanel.offset = 0;
                    view.kind = 1;
                }
                break;
            case 7:
                // Key 7 leaves player list mode, returns a dead player to town, or opens the menu
                // in state 18.
                if (playerListMode) {
                    menuOptions = null;
                    playerListMode = false; // Leave player list mode
                } else if (game.player.iconMenu) {
                } else if (game.player.isDead()) {
                    // Dead player: revive and report the value to the server
                    int revive = GameCanvas.random(1, game.player.getAttr((byte) 14));
                    // The revive value is random from 1 to attribute 14. It is stored in attribute
                    // 4 and sent as request 4013 before the player revives and returns to town.
                    game.player.setAttr((byte) 4, revive);
                    try {
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(bo);
                        dos.writeShort(4013);
                        dos.writeInt(revive);
                        NetworkClient.enqueue(bo.toByteArray());
                        dos.close();
                    } catch (Exception ex) {}
                    game.player.revive();
                    view.returnToTown();
                } else {
                    if (cursorPanel == null) {
                        cursorPanel = new CursorPanel(game);
                    }
                    game.player.reset();
                    cursorPanel.index = 0;
                    view.kind = 18;
                }
                break;
            case 35: // #
                // The # key opens the chat log through openMenu code 21.
                openMenu((byte) 21);
                break;
            case 42: // * — enter player list mode
                if (!playerListMode) {
                    game.player.reset();
                    if (guildPanel == null) {
                        guildPanel = new GuildPanel(game);
                    }
                    playerListMode = true;
                    sortMode = 0;
                }
                break;
            case 49: // 1
            case 51: // 3
            case 55: // 7
            case 57: // 9
                // Keys 1, 3, 7 and 9 arrive as character codes and go to the player's shortcut
                // handler.
                game.player.handleShortcut(key);
                break;
            case 48: // 0
                // Key 0 opens registration for an unregistered player. Otherwise, for a living
                // player, it flips the shortcut page and sets pageSwitchTicks to 4.
                if (game.unregistered) {
                    if (game.registerScreen == null) {
                        game.registerScreen = new RegisterScreen(game);
                    }
                    game.registerScreen.showRegister(false, "");
                } else if (game.player.isDead()) {
                } else {
                    view.pageSwitchTicks = 4;
                    // The shortcut page toggles between offsets 0 and 4. Any nonzero value goes back to 0.
                    game.tabOffset = (game.tabOffset == 0) ? 4 : 0;
                }
                break;
        }
    }

    /**
     * Opens the command menu for the focused name in player list mode.
     */
    private void openCommandMenu() {
        // Does nothing when focusName is not in nearby[0], so the screen stays in player list
        // mode.
        if (focusName == null || nearby == null) return;
        for (byte j = 0; j < nearby[0].size(); j++) {
            String name = (String) nearby[0].elementAt(j);
            if (name.equals(focusName)) {
                // The command menu has 12 options, so drawOptions lays it out in two columns.
                menuOptions = new String[]{
                        "观察", "交易", "交换", "私聊", "好友",
                        "邀队", "入队", "入会", "决斗", "拜师",
                        "求爱", "邀会"
                };
                selectedName = name;
                // nearby holds parallel vectors: names in 0, Short values in 1 and Integer values
                // in 2 at the same index. Other element types fail the cast.
                counter = (Integer) nearby[2].elementAt(j);
                mode = (Short) nearby[1].elementAt(j);
                selectedOption = 0;
                // State 24 shows the menu, and keys 5 and 6 confirm through guildPanel.
                game.view.kind = 24;
                return;
            }
        }
    }

    /**
     * Draws an option list in up to two columns of six rows and highlights
     * the selected entry.
     * @param x  X position
     * @param y  Y position
     * @param selected Currently selected index
     * @param items String[] of option labels
     */
    public final void drawOptions(int x, int y, byte selected, String[] items) {
        int maxW = 0;
        // Up to six rows go in the first column, and any rest in a second. For example, 12 items
        // give rows 6, cols 2 and extra 6, while 8 items give extra 2.
        int rows = items.length <= 6 ? items.length : 6;
        int cols = items.length > 6 ? 2 : 1;
        byte extra = 0;
        if (items.length > 6) {
            extra = (byte) (items.length - 6);
        }
        // Measure widest item
        for (int i = 0; i < items.length; i++) {
            if (GameCanvas.font.stringWidth(items[i]) > maxW) {
                maxW = GameCanvas.font.stringWidth(items[i]);
            }
        }

        // startX stays at least 10 and leaves room for the widest item: three widths for two
        // columns, one for one column.
        int startX = Math.max(Math.min(x, GameCanvas.screenWidth - maxW * (cols > 1 ? 3 : 1) - 15), 10);
        // startY is pulled up so that every row fits 10 pixels above the bottom.
        int startY = Math.min(y, GameCanvas.screenHeight - rows * GameCanvas.lineHeight - 10);
        int itemH = GameCanvas.lineHeight + 2;

        // Draw panel background
        if (cols > 1) {
            // The second column's frame is only as tall as its extra rows.
            game.drawFrame((byte) 15,
                    startX + maxW + 11, startY,
                    maxW + 14, extra * itemH + 6, true);
        }
        game.drawFrame((byte) 15,
                startX - 8, startY,
                maxW + 22, rows * itemH + 6, true);

        // Draw items
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < (i == 0 ? rows : extra); j++) {
                int row = j;
                int colX = startX - 5;
                int bgW = maxW + 16;
                // A selection in the second column is highlighted during the first-column pass, at
                // the second column's x. There, j + rows equals the selection for the matching
                // row.
                if (selected >= rows) {
                    row += rows;
                    colX += maxW + 12;
                    bgW -= 8;
                    colX += 7;
                }
                // Highlight selected item
                if (selected == row + i * rows) {
                    game.graphics.setColor(GameCanvas.palette[2][1]);
                    game.graphics.fillRect(colX, startY + 3 + j * itemH, bgW, itemH);
                }
                // Draw text
                game.graphics.setColor(GameCanvas.palette[2][0]);
                // Each item is centred in its column: at startX + maxW / 2 + 3 in the first, and
                // maxW + 15 further right in the second.
                int textX = i > 0 ? startX + maxW + 15 + maxW / 2 + 3
                        : startX + maxW / 2 + 3;
                game.graphics.drawString(items[j + i * rows], textX, startY + j * itemH + 4, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Draws a text panel over an RGB background; the first line is centered.
     * @param cx        Center X (-1000 = screen center)
     * @param y         Top Y of text area
     * @param lines     String[] of lines to draw
     * @param maxW      Maximum panel width
     * @param alignLeft Non-zero to left-align every line after the first
     */
    public final void drawCenteredPanel(int cx, int y, String[] lines, int maxW, byte alignLeft) {
        int longest = 0;
        // Width uses the longest line's character count × lineHeight, capped by maxW and the
        // screen. For example, three lines with a longest of 5 characters and lineHeight 16 give
        // width 80 and height 54.
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].length() > longest) longest = lines[i].length();
        }
        int w = longest * GameCanvas.lineHeight < maxW ? longest * GameCanvas.lineHeight : maxW;
        if (w > GameCanvas.screenWidth) w = GameCanvas.screenWidth;

        // -1000 centres the panel on the screen. Any other cx centres it on cx.
        int x = (cx == -1000) ? (GameCanvas.screenWidth - w) / 2 : cx - w / 2;
        int h = lines.length * 18;

        // Background
        drawRgb(game.rowColors, x, y - 1, w, h);
        game.graphics.setColor(0);
        game.graphics.drawRect(x, y - 1, w, h);

        // Text
        game.graphics.setColor(GameCanvas.palette[5][0]);
        for (int i = 0; i < lines.length; i++) {
            int textX = (cx == -1000) ? GameCanvas.screenWidth / 2 : x + w / 2;
            // The first line is always centred, and later lines are centred or left-aligned 5
            // pixels in, depending on alignLeft.
            if (i == 0 || alignLeft == 0) {
                game.graphics.drawString(lines[i], textX, y + i * 18, Graphics.HCENTER | Graphics.TOP);
            } else {
                game.graphics.drawString(lines[i], x + 5, y + i * 18, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws raw RGB pixels with alpha at the given position and size.
     */
    public final void drawRgb(int[] rgb, int x, int y, int w, int h) {
        // A scan length of 0 repeats the first w values of rgb on every row, so the array needs
        // only w entries. The true flag keeps the alpha channel. The host's drawRGB does not clip
        // (pixels off the screen throw), so the box is cut to the screen first.
        if (x < 0) {
            // Cutting from the left or top also shortens the width or height, so the visible part
            // stays where it was.
            w += x;
            x = 0;
        }
        if (y < 0) {
            h += y;
            y = 0;
        }
        w = Math.min(w, GameCanvas.screenWidth - x);
        h = Math.min(h, GameCanvas.screenHeight - y);
        if (w > 0 && h > 0) {
            game.graphics.drawRGB(rgb, 0, 0, x, y, w, h, true);
        }
    }

    /**
     * Each case reads its own fields from the stream in wire order. An exception from any case is
     * printed and ends the packet.
     */
    public final void handlePacket(int packetType, int status, DataInputStream stream, String message) {
        try {
            switch (packetType) {
                case 1006:
                    // Packet 1006: a 0 byte loads a profile into friendPanel, and any other byte
                    // reports that the player is offline.
                    if (stream.readByte() == 0) {
                        if (this.groupPanel == null) {
                            this.groupPanel = new GroupPanel(this.game);
                        }
                        this.friendPanel.load(stream);
                    } else {
                        this.view.queueMessage("\u64cd\u4f5c\u5931\u8d25.\u8be5\u73a9\u5bb6\u5df2\u4e0b\u7ebf", (byte) 0);
                    }
                    break;
                case 1014:
                case 1015:
                    // Packets 1014 and 1015 carry the character's stats: a text, 50 stat bytes and
                    // a sheet text. Status 1 carries only the error message.
                    this.view.refreshPending = false;
                    if (status == 1) {
                        this.view.queueMessage(message, (byte) 0);
                    } else {
                        this.game.player.resetStats();
                        this.extraText = stream.readUTF();
                        byte[] buf = new byte[50];
                        stream.readFully(buf);
                        this.game.player.loadStats(buf);
                        this.sheetText = stream.readUTF();
                        // An empty extra text means a sheet request: experience, next level, four
                        // ranges (base value plus a minimum and a maximum) and four values follow,
                        // and listMenu shows them.
                        if (this.extraText.equals("")) {
                            int i;
                            if (this.listMenu == null) {
                                this.listMenu = new MenuPanel(this.game);
                            }
                            int exp = stream.readInt();
                            int nextExp = stream.readInt();
                            // Each range adds the packet's offsets to the player's base stat. For
                            // example, base 30 with offsets 2 and 8 gives 32 to 38.
                            int[] baseStats = new int[]{this.game.player.baseAttack(), this.game.player.baseDefense(), this.game.player.baseMagic(), this.game.player.baseSpeed()};
                            int[][] ranges = new int[4][2];
                            for (i = 0; i < 4; ++i) {
                                ranges[i][0] = baseStats[i] + stream.readInt();
                                ranges[i][1] = baseStats[i] + stream.readInt();
                            }
                            int[] values = new int[4];
                            for (i = 0; i < 4; ++i) {
                                values[i] = stream.readInt();
                            }
                            this.listMenu.open(true, this.game.player.name, this.game.player.getAttr((byte) 14), this.game.player.profession, this.game.player.gender, this.game.player.faction, this.game.player.getAttr((byte) 0), exp, nextExp, ranges, values, this.game.player.getAttr((byte) 16), this.game.player.getAttr((byte) 24), this.game.player.getAttr((byte) 20), this.game.player.getAttr((byte) 26), this.sheetText);
                        } else {
                            // Otherwise this is a level-up or login: 1014 also carries a login
                            // stamp, animation 65 plays in state 115, and the text is queued.
                            if (packetType == 1014) {
                                this.game.player.loginStamp = stream.readInt();
                            }
                            this.game.currentAnim = new int[5];
                            this.game.animators[2].setAnimation(65, 0, this.game.currentAnim);
                            this.view.kind = 115;
                            if (this.extraText.length() > 0) {
                                this.game.view.queueMessage(this.extraText, (byte) 0);
                            }
                            // On a new login, a player below level 6 by attribute 14 only gets the
                            // guest message. Others open registration and make sure the menu
                            // screen exists.
                            if (packetType == 1014 && this.game.newLogin) {
                                if (this.game.player.getAttr((byte) 14) < 6) {
                                    this.game.view.queueMessage("\u6e38\u5ba2\u65e0\u6cd5\u4fdd\u5b58\u89d2\u8272\u7684\u6570\u636e!\u8bf7\u60a8\u5728\u6f2b\u6e38\u72b6\u6001\u4e0b\u4f7f\u7528\u6570\u5b57\u952e-0\u8fdb\u884c\u6ce8\u518c,\u6ce8\u518c\u540e\u60a8\u53ef\u4ee5\u4eab\u53d7\u5b8c\u5168\u7684\u670d\u52a1.", (byte) 0);
                                    return;
                                }
                                if (this.game.registerScreen == null) {
                                    this.game.registerScreen = new RegisterScreen(this.game);
                                }
                                this.game.registerScreen.showRegister(false, "");
                                if (this.game.menuScreen == null) {
                                    this.game.menuScreen = new GameMenu();
                                }
                            }
                        }
                    }
                    break;
                case 1016: {
                    int oldMask = this.game.player.skillMask;
                    // A mask of -1 or -2 asks for a revive prompt (with askingText set for -2) and
                    // clears the skill mask. Any other value becomes the mask.
                    int mask = stream.readInt();
                    if (mask == -1) {
                        this.askingName = true;
                        this.askingText = false;
                        this.game.player.skillMask = 0;
                    } else if (mask == -2) {
                        this.askingName = true;
                        this.askingText = true;
                        this.game.player.skillMask = 0;
                    } else {
                        this.askingName = false;
                        this.game.player.skillMask = mask;
                    }
                    short s = stream.readShort();
                    this.game.player.setAttr((byte) 16, s);
                    this.game.player.setAttr((byte) 24, stream.readShort());
                    // State bits: 1 PvP, 2 special state (enter, or leave when state is 8), 4
                    // silenced, 8 hides the title (-1), and 16 sets forcePosition.
                    byte stateBits = stream.readByte();
                    if ((stateBits & 1) > 0) {
                        this.game.player.pvpEnabled = true;
                    } else {
                        this.game.player.pvpEnabled = false;
                    }
                    if ((stateBits & 2) > 0) {
                        this.game.player.enterSpecialState();
                    } else if (this.game.player.state == 8) {
                        this.game.player.leaveSpecialState();
                    }
                    if ((stateBits & 4) > 0) {
                        this.game.player.silenced = true;
                    } else {
                        this.game.player.silenced = false;
                    }
                    if ((stateBits & 8) > 0) {
                        this.game.player.titleIndex = -1;
                    } else {
                        this.game.player.titleIndex = 0;
                    }
                    if ((stateBits & 16) > 0) {
                        this.game.forcePosition = true;
                    } else {
                        this.game.forcePosition = false;
                    }
                    // The skill list is rebuilt only when the mask changed. The first loop drops
                    // skills missing from the mask, pulls the next entry over each gap, and copies
                    // the kept ones into keptSkills.
                    if (oldMask != this.game.player.skillMask) {
                        // rebuild the skill list so that it holds exactly the skills of the new mask
                        byte[] keptSkills = new byte[baseCount];
                        this.game.player.skillCount = 0;
                        for (byte i2 = 0; i2 < baseCount; ++i2) {
                            if (this.game.player.skills[i2] <= 0) continue;
                            if (!isBitSet(this.game.player.skillMask, this.game.player.skills[i2])) {
                                this.game.player.skills[i2] = 0;
                                this.game.player.skillCount--;
                                if (i2 < baseCount - 1 && this.game.player.skills[i2 + 1] > 0) {
                                    this.game.player.skills[i2] = this.game.player.skills[i2 + 1];
                                    this.game.player.skills[i2 + 1] = 0;
                                    --i2;
                                    continue;
                                }
                            }
                            if (!isBitSet(this.game.player.skillMask, this.game.player.skills[i2])) continue;
                            if (this.game.player.skillCount < 0) {
                                this.game.player.skillCount = 0;
                            }
                            keptSkills[this.game.player.skillCount] = this.game.player.skills[i2];
                            this.game.player.skillCount++;
                        }
                        // Skill ids 1 to baseCount that are set in the mask but missing from
                        // keptSkills are appended at skillCount. Each new slot's slideX entry starts
                        // at screenWidth.
                        byte skillId = 1;
                        while (skillId < baseCount + 1) {
                            int i = 0;
                            while (i < this.game.player.skillCount) {
                                if (skillId == keptSkills[i]) break;
                                ++i;
                            }
                            if (i >= this.game.player.skillCount && isBitSet(this.game.player.skillMask, skillId)) {
                                if (this.game.player.skillCount < 0) {
                                    this.game.player.skillCount = 0;
                                }
                                this.game.player.skills[this.game.player.skillCount] = skillId;
                                this.slideX[this.game.player.skillCount] = GameCanvas.screenWidth;
                                // Of the new skills, only ids 1 to 9 and 19 start a cooldown
                                // animation. Skill 9 adds to the ones digit (primary), and ids 1
                                // to 8 and 19 add 10 (secondary).
                                if (skillId != 17 && skillId != 11 && skillId != 10 && skillId != 12 && skillId != 13 && skillId != 18 && skillId != 16 && skillId != 20 && skillId != 21 && skillId != 14 && skillId != 15 && skillId != 22 && skillId != 23 && skillId != 24 && skillId != 25 && skillId != 26 && skillId != 27) {
                                    if (skillId > 8 && skillId < 18) {
                                        this.cooldownCounter++;
                                        if (this.game.player.cooldowns.primary == null) {
                                            this.game.player.cooldowns.primary = new int[5];
                                        }
                                        this.game.player.cooldowns.primary[4] = -1;
                                        this.game.effectPlayer.setAnimation(8, 0, this.game.player.cooldowns.primary);
                                    } else {
                                        this.cooldownCounter += 10;
                                        if (this.game.player.cooldowns.secondary == null) {
                                            this.game.player.cooldowns.secondary = new int[5];
                                        }
                                        this.game.player.cooldowns.secondary[4] = -1;
                                        this.game.effectPlayer.setAnimation(7, 0, this.game.player.cooldowns.secondary);
                                    }
                                }
                                this.game.player.skillCount++;
                            }
                            ++skillId;
                        }
                    }
                    // These trailing fields follow the mask data and are read whether or not the
                    // skill list changed.
                    this.game.player.rank = stream.readByte();
                    this.game.player.grade = stream.readByte();
                    this.game.player.titleId = stream.readByte();
                    this.game.player.reputation = stream.readShort();
                    this.game.player.merit = stream.readShort();
                    break;
                }
                case 1021: {
                    byte weatherCode = stream.readByte();
                    if (this.weather == null) {
                        this.weather = new ParticleSystem(this.game);
                    }
                    ParticleSystem effect = this.weather;
                    // The tens digit is the weather type and the ones digit the level. For
                    // example, 21 gives type 2, level 1: an 80-by-80 area with 16 particles.
                    effect.weatherType = (byte) (weatherCode / 10);
                    effect.level = (byte) (weatherCode % 10);
                    switch (effect.weatherType) {
                        case 1: {
                            effect.flakeSize = 5;
                            switch (effect.level) {
                                case 0: {
                                    effect.width = 60;
                                    effect.height = 60;
                                    effect.count = 50;
                                    effect.speed = 2;
                                    break;
                                }
                                case 1: {
                                    effect.width = 45;
                                    effect.height = 45;
                                    effect.count = 40;
                                    effect.speed = 2;
                                    break;
                                }
                                case 2: {
                                    effect.width = 35;
                                    effect.height = 30;
                                    effect.count = 30;
                                    effect.speed = 3;
                                }
                            }
                            effect.flakePixels = null;
                            effect.start();
                            break;
                        }
                        case 2: {
                            effect.flakeSize = 4;
                            switch (effect.level) {
                                case 0: {
                                    effect.width = 100;
                                    effect.height = 100;
                                    effect.count = 14;
                                    break;
                                }
                                case 1: {
                                    effect.width = 80;
                                    effect.height = 80;
                                    effect.count = 16;
                                    break;
                                }
                                case 2: {
                                    effect.width = 60;
                                    effect.height = 60;
                                    effect.count = 18;
                                }
                            }
                            effect.flakePixels = null;
                            effect.start();
                            break;
                        }
                        case 3: {
                            effect.flakeSize = 3;
                            // Type 3 uses the level as its speed and the screen height as its area
                            // height, with narrower areas and more particles at higher levels.
                            effect.speed = effect.level;
                            effect.height = GameCanvas.screenHeight;
                            switch (effect.level) {
                                case 0: {
                                    effect.width = GameCanvas.screenWidth;
                                    effect.count = 20;
                                    break;
                                }
                                case 1: {
                                    effect.width = GameCanvas.screenWidth * 3 / 5;
                                    effect.count = 22;
                                    break;
                                }
                                case 2: {
                                    effect.width = (GameCanvas.screenWidth << 1) / 5;
                                    effect.count = 24;
                                }
                            }
                            effect.flakePixels = null;
                            effect.start();
                        }
                    }
                    break;
                }
                case 1022: {
                    int[] equipment = new int[8];
                    // Packet 1022 is eight equipment bytes, each widened to int.
                    for (byte b = 0; b < equipment.length; ++b) {
                        equipment[b] = stream.readByte();
                    }
                    this.game.player.setEquipment(equipment);
                    break;
                }
                case 2004: {
                    if (this.friendManager == null) {
                        this.friendManager = new FriendManager(this.game);
                    }
                    this.friendManager.handleFriendPacket(message, status, stream);
                    break;
                }
                case 2006: {
                    this.view.refreshPending = false;
                    // Packet 2006 carries the portrait image that state 110 draws.
                    this.view.readPortrait(stream);
                    break;
                }
                case 6701:
                case 6702:
                case 6703:
                case 6704:
                case 6705:
                case 6706:
                case 6708:
                case 6711:
                case 6712:
                case 6713:
                case 6781:
                case 6783:
                case 6784:
                case 4202:
                // Bag, stall, shop and trade packets go to groupPanel, which is created if needed.
                case 2007: {
                    if (this.groupPanel == null) {
                        this.groupPanel = new GroupPanel(this.game);
                    }
                    this.groupPanel.handlePacket(packetType, status, stream, message);
                    break;
                }
                case 2008: {
                    this.view.refreshPending = false;
                    this.cursorPanel.load(stream);
                    break;
                }
                case 2009: {
                    this.game.view.refreshPending = false;
                    if (this.shopPanel == null) {
                        this.shopPanel = new ShopPanel(this.game);
                    }
                    // A shop that loads restores its earlier selection. A failed load resets the
                    // view.
                    if (this.shopPanel.load(stream)) {
                        if (this.shopPanel.selected != -1) {
                            this.shopPanel.select(this.shopPanel.selected);
                        }
                        break;
                    }
                    this.view.resetState();
                    break;
                }
                case 2011: {
                    this.view.refreshPending = false;
                    if (this.inventory == null) {
                        this.inventory = new Inventory(this.game);
                    }
                    this.inventory.load(stream);
                    break;
                }
                case 2101: {
                    // Packet 2101 moves known actors. It is ignored while the view cannot move,
                    // and an empty update in map mode 1 empties the table.
                    if (!this.view.canMove()) break;
                    byte records = stream.readByte();
                    if (records <= 0) {
                        if (this.game.mapMode == 1) {
                            this.count = 0;
                        }
                        break;
                    }
                    for (byte i = 0; i < records; ++i) {
                        int idWord = stream.readInt();
                        short stateHigh = (short) stream.readByte();
                        int actorId = idWord & 0xFFFFFF;
                        // the state spans the top byte of the id word and one extra byte
                        short state = (short) (stateHigh << 8 | idWord >>> 24);
                        byte facingAndDamage = stream.readByte();
                        // The top two bits of facingAndDamage are the attack type (0 to 3) and the low six bits
                        // are the damage value (0 to 63). For example, 0xC5 gives type 3 and
                        // damage 5. The mask after the arithmetic shift removes the sign bits.
                        byte facing = (byte) (facingAndDamage >> 6 & 3);
                        byte damageValue = (byte) (facingAndDamage & 0x3F);
                        int packedX = stream.readInt();
                        int packedY = stream.readInt();
                        short[] xs = unpackCoords(packedX);
                        short[] ys = unpackCoords(packedY);
                        // The local player's record is skipped only after all its fields are read,
                        // so the next record starts at the right place.
                        if (actorId == NetworkClient.playerId) continue;
                        // A stall the player is browsing (states 10, 46 or 51) closes when its
                        // owner's record no longer has status bit 0x8.
                        if (this.groupPanel != null && actorId == this.groupPanel.targetId && !hasFlag8(state) && (this.view.kind == 10 || this.view.kind == 46 || this.view.kind == 51)) {
                            this.groupPanel.close();
                            this.game.view.resetState();
                        }
                        for (byte j = 0; j < this.count; ++j) {
                            if (actorId != this.ids[j]) continue;
                            this.damage[j] = damageValue;
                            // A fixed actor jumps to its last point. A new path is stored with
                            // waypointIndex 3, so updateEntity treats it as arrived.
                            if ((byte) (state & 7) == 1) {
                                this.posX[j] = xs[3];
                                this.posY[j] = ys[3];
                                if (this.pathKeys[j] != packedX + packedY) {
                                    this.pathKeys[j] = packedX + packedY;
                                    this.waypointIndex[j] = 3;
                                    this.waypointsX[j] = xs;
                                    this.waypointsY[j] = ys;
                                }
                            } else {
                                // While actionStates is 2, the stored frame set is kept, whatever
                                // coordinates arrive.
                                if (this.actionStates[j] != 2 && this.pathKeys[j] != packedX + packedY) {
                                    this.pathKeys[j] = packedX + packedY;
                                    this.waypointsX[j] = xs;
                                    this.waypointsY[j] = ys;
                                    this.waypointIndex[j] = 0;
                                }
                                // A moving actor standing on its current waypoint takes the facing
                                // from the packet.
                                if (this.posX[j] == this.waypointsX[j][this.waypointIndex[j]] && this.posY[j] == this.waypointsY[j][this.waypointIndex[j]]) {
                                    this.facings[j] = facing;
                                }
                            }
                            this.statusFlags[j] = state;
                            this.damage[j] = damageValue;
                        }
                    }
                    break;
                }
                case 2102: {
                    if (!this.view.canMove()) break;
                    byte records = stream.readByte();
                    if (records <= 0) break;
                    for (byte i = 0; i < records; ++i) {
                        int effectBits = stream.readInt();
                        byte damageValue = stream.readByte();
                        long packed = stream.readLong();
                        // Packed layout: bits 0 to 23 are the id, bit 44 the gender, bits 45 and
                        // 46 the class, and bits 47 to 58 the state.
                        int actorId = (int) (packed & 0xFFFFFFL);
                        byte gender = (byte) (int) (packed >> 44 & 1L);
                        byte actorClass = (byte) (int) (packed >> 45 & 3L);
                        short state = (short) (int) (packed >> 47 & 0xFFFL);
                        byte flagsByte = stream.readByte();
                        byte b16 = stream.readByte();
                        // Bits 0 and 1 of flagsByte are the attack type, and bit 7 says whether two
                        // extra shorts follow the coordinates. The reads below must keep this wire
                        // order.
                        byte facing = (byte) (flagsByte & 3);
                        boolean flag = (flagsByte >> 7 & 1) > 0;
                        int packedX = stream.readInt();
                        int packedY = stream.readInt();
                        short[] xs = unpackCoords(packedX);
                        short[] ys = unpackCoords(packedY);
                        short s5 = 0;
                        short s6 = 0;
                        if (flag) {
                            s5 = stream.readShort();
                            s6 = stream.readShort();
                        }
                        byte style = stream.readByte();
                        int[] equip = new int[8];
                        for (byte k = 0; k < equip.length; ++k) {
                            equip[k] = stream.readByte();
                        }
                        byte[] equipLevels = new byte[8];
                        for (byte k = 0; k < equipLevels.length; ++k) {
                            equipLevels[k] = stream.readByte();
                        }
                        int n21 = stream.readInt();
                        short labelId = stream.readShort();
                        boolean enabled = false;
                        // A negative labelId means neither the name string nor the enabled byte was
                        // sent. A value of 0 or more means both follow, in that order.
                        if (labelId >= 0) {
                            this.rememberLabel(labelId, stream.readUTF());
                            if (stream.readByte() == 1) {
                                enabled = true;
                            }
                        }
                        // The local player's own record carries a forced target position in the
                        // two shorts that are kills and deaths for other actors.
                        if (actorId != NetworkClient.playerId) {
                            boolean found = false;
                            for (byte j = 0; j < this.count; ++j) {
                                if (actorId != this.ids[j]) continue;
                                found = true;
                                this.genders[j] = gender;
                                this.classes[j] = actorClass;
                                this.equipIds[j] = equip;
                                this.equipLevels[j] = equipLevels;
                                this.styles[j] = style;
                                this.bits[j] = effectBits;
                                this.statusFlags[j] = state;
                                this.armor[j] = n21;
                                this.damage[j] = damageValue;
                                this.enabledFlags[j] = enabled;
                                this.labelIds[j] = labelId;
                                this.showsKills[j] = flag;
                                this.kills[j] = s5;
                                this.deaths[j] = s6;
                                if ((byte) (state & 7) == 1) {
                                    this.posX[j] = xs[3];
                                    this.posY[j] = ys[3];
                                    if (this.pathKeys[j] != packedX + packedY) {
                                        this.pathKeys[j] = packedX + packedY;
                                        this.waypointIndex[j] = 3;
                                        this.waypointsX[j] = xs;
                                        this.waypointsY[j] = ys;
                                    }
                                } else {
                                    if (this.actionStates[j] != 2 && this.pathKeys[j] != packedX + packedY) {
                                        this.pathKeys[j] = packedX + packedY;
                                        this.waypointIndex[j] = 0;
                                        this.waypointsX[j] = xs;
                                        this.waypointsY[j] = ys;
                                    }
                                    if (this.posX[j] == this.waypointsX[j][this.waypointIndex[j]] && this.posY[j] == this.waypointsY[j][this.waypointIndex[j]]) {
                                        this.facings[j] = facing;
                                    }
                                }
                                break;
                            }
                            String name;
                            // An unseen actor is added only when its name is already in
                            // namesById. Only packet 2103 fills that table, so a 2102 record for
                            // an actor never announced there is ignored.
                            if (!found && (name = (String) this.namesById.get(new Integer(actorId))) != null) {
                                // When the table is full, a newcomer at most 15 pixels outside the
                                // view replaces the first off-screen, unflagged actor. Others are
                                // skipped.
                                if (this.count >= GameCanvas.maxActors) {
                                    // when full, an actor near the visible area replaces an evictable one
                                    byte slot;
                                    if (xs[0] > this.game.player.cameraX - 15 && xs[0] < this.game.player.cameraX + GameCanvas.screenWidth && ys[0] > this.game.player.cameraY - 15 && ys[0] < this.game.player.cameraY + GameCanvas.screenHeight && (slot = this.findEvictableSlot()) != -1) {
                                        this.removeAt(slot);
                                        this.addEntity(actorId, gender, actorClass, name, xs, ys, damageValue, state, facing, style, effectBits, equip, equipLevels, n21, labelId, flag, s5, s6, enabled, b16);
                                    }
                                    continue;
                                }
                                this.addEntity(actorId, gender, actorClass, name, xs, ys, damageValue, state, facing, style, effectBits, equip, equipLevels, n21, labelId, flag, s5, s6, enabled, b16);
                            }
                        } else {
                            this.game.forcePosition = true;
                            this.game.player.targetX = s5;
                            this.game.player.targetY = s6;
                        }
                    }
                    break;
                }
                case 2103: {
                    // Packet 2103 announces an actor on the current map and remembers its name. A
                    // 2103 for another map is ignored.
                    if (stream.readShort() != this.game.currentMap) break;
                    int effectBits = stream.readInt();
                    byte damageValue = stream.readByte();
                    long packed = stream.readLong();
                    int actorId = (int) (packed & 0xFFFFFFL);
                    byte gender = (byte) (int) (packed >> 44 & 1L);
                    byte actorClass = (byte) (int) (packed >> 45 & 3L);
                    short state = (short) (int) (packed >> 47 & 0xFFFL);
                    byte flagsByte = stream.readByte();
                    byte b15 = stream.readByte();
                    byte facing = (byte) (flagsByte & 3);
                    boolean flag = (flagsByte >> 7 & 1) > 0;
                    int packedX = stream.readInt();
                    int packedY = stream.readInt();
                    short[] xs = unpackCoords(packedX);
                    short[] ys = unpackCoords(packedY);
                    short s5 = 0;
                    short s6 = 0;
                    if (flag) {
                        s5 = stream.readShort();
                        s6 = stream.readShort();
                    }
                    // The local player's record stops after the coordinates: it sets the forced
                    // target and reads nothing more.
                    if (actorId == NetworkClient.playerId) {
                        this.game.forcePosition = true;
                        this.game.player.targetX = s5;
                        this.game.player.targetY = s6;
                        break;
                    }
                    String name = stream.readUTF();
                    // The first name seen for an id is kept, and later names are ignored.
                    if (this.namesById.get(new Integer(actorId)) == null) {
                        this.namesById.put(new Integer(actorId), name);
                    }
                    byte style = stream.readByte();
                    int[] equip = new int[8];
                    for (byte k = 0; k < equip.length; ++k) {
                        equip[k] = stream.readByte();
                    }
                    byte[] equipLevels = new byte[8];
                    for (byte k = 0; k < equipLevels.length; ++k) {
                        equipLevels[k] = stream.readByte();
                    }
                    int n17 = stream.readInt();
                    short labelId = stream.readShort();
                    boolean enabled = false;
                    if (labelId >= 0) {
                        this.rememberLabel(labelId, stream.readUTF());
                        if (stream.readByte() == 1) {
                            enabled = true;
                        }
                    }
                    // When the table is full, the actor is not added, but its name stays in
                    // namesById.
                    if (this.count >= GameCanvas.maxActors) break;
                    this.addEntity(actorId, gender, actorClass, name, xs, ys, damageValue, state, facing, style, effectBits, equip, equipLevels, n17, labelId, flag, s5, s6, enabled, b15);
                    break;
                }
                case 2104: {
                    // Packet 2104 removes the actor with that id and forgets its name, so a 2102
                    // record cannot add it back until another 2103 arrives.
                    int n = stream.readInt();
                    for (byte i = 0; i < this.count; ++i) {
                        if (n != this.ids[i]) continue;
                        this.removeAt(i);
                        this.namesById.remove(new Integer(n));
                        break;
                    }
                    break;
                }
                case 2106: {
                    if (this.view.world == null) break;
                    if (World.monsters == null) break;
                    byte total = stream.readByte();
                    // Packet 2106 is a snapshot of monsters. seen marks each slot the snapshot
                    // covers, and the rest are flagged removed at the end.
                    boolean[] seen = new boolean[World.monsters.length];
                    for (byte i = 0; i < total; ++i) {
                        long uid = stream.readLong();
                        byte hasDetail = stream.readByte();
                        int hp = 0;
                        short destX = 0;
                        short destY = 0;
                        byte conditions = 0;
                        byte type = 0;
                        if (hasDetail == 1) {
                            hp = stream.readInt();
                            destX = stream.readShort();
                            destY = stream.readShort();
                            conditions = stream.readByte();
                            type = stream.readByte();
                        }
                        boolean found = false;
                        for (byte i2 = 0; i2 < World.monsters.length; ++i2) {
                            if (World.monsters[i2] == null || uid != World.monsters[i2].uid) continue;
                            if (hasDetail == 1) {
                                Npc npc = World.monsters[i2];
                                npc.setAttr((byte) 16, hp);
                                // Destinations go through echoShort, like every coordinate read in
                                // this class.
                                npc.destX = GameView.echoShort(destX, false);
                                npc.destY = GameView.echoShort(destY, false);
                                // Bits 0 to 7 of conditions map, in order, to stunned, frozen, poisoned,
                                // silenced, slowed, shielded, hasted and blinded.
                                npc.stunned = (conditions & 1) == 1;
                                npc.frozen = (conditions >> 1 & 1) == 1;
                                npc.poisoned = (conditions >> 2 & 1) == 1;
                                npc.silenced = (conditions >> 3 & 1) == 1;
                                npc.slowed = (conditions >> 4 & 1) == 1;
                                npc.shielded = (conditions >> 5 & 1) == 1;
                                npc.hasted = (conditions >> 6 & 1) == 1;
                                npc.blinded = (conditions >> 7 & 1) == 1;
                            }
                            seen[i2] = true;
                            found = true;
                            break;
                        }
                        if (found) continue;
                        for (byte i3 = 0; i3 < World.monsters.length; ++i3) {
                            // A monster missing from the table reuses the first slot that is dead
                            // or removed, but only when the record has detail. Records without
                            // detail add nothing.
                            if (World.monsters[i3] == null || World.monsters[i3].alive && !World.monsters[i3].removed || hasDetail != 1) continue;
                            World.monsters[i3].spawn(uid, type, destX, destY);
                            World.monsters[i3].setAttr((byte) 16, hp);
                            World.monsters[i3].stunned = (conditions & 1) == 1;
                            World.monsters[i3].frozen = (conditions >> 1 & 1) == 1;
                            World.monsters[i3].poisoned = (conditions >> 2 & 1) == 1;
                            World.monsters[i3].silenced = (conditions >> 3 & 1) == 1;
                            World.monsters[i3].slowed = (conditions >> 4 & 1) == 1;
                            World.monsters[i3].shielded = (conditions >> 5 & 1) == 1;
                            World.monsters[i3].hasted = (conditions >> 6 & 1) == 1;
                            World.monsters[i3].blinded = (conditions >> 7 & 1) == 1;
                            // The new monster takes this one slot and is part of the snapshot.
                            seen[i3] = true;
                            break;
                        }
                    }
                    // Every non-null monster not marked in seen is flagged removed.
                    for (byte i4 = 0; i4 < World.monsters.length; ++i4) {
                        if (World.monsters[i4] == null || seen[i4]) continue;
                        World.monsters[i4].removed = true;
                    }
                    break;
                }
                case 2107: {
                    if (World.monsters == null) break;
                    // Packet 2107 spawns a monster in the first dead or removed slot. Elite
                    // monsters read their extra fields only after a slot is found.
                    long uid = stream.readLong();
                    byte type = stream.readByte();
                    short x = GameView.echoShort(stream.readShort(), false);
                    short y = GameView.echoShort(stream.readShort(), false);
                    byte elite = stream.readByte();
                    for (byte i = 0; i < World.monsters.length; ++i) {
                        Npc npc = World.monsters[i];
                        if (npc == null || npc.alive && !npc.removed) continue;
                        npc.spawn(uid, type, x, y);
                        if (elite == 1) {
                            npc.modelId = stream.readShort();
                            npc.name = "\u7cbe\u82f1" + stream.readUTF();
                            npc.setAttr((byte) 14, stream.readByte());
                            npc.setAttr((byte) 20, stream.readInt());
                            npc.setAttr((byte) 16, npc.getAttr((byte) 20));
                            npc.camp = stream.readByte();
                            npc.style = stream.readByte();
                            stream.readByte();
                            // rangeX and rangeY are zeroed and then read again, and the bytes
                            // around them are read and dropped to keep the stream aligned.
                            npc.rangeX = 0;
                            npc.rangeY = 0;
                            npc.rangeX = (short) stream.readByte();
                            npc.rangeY = (short) stream.readByte();
                            stream.readByte();
                            stream.readByte();
                        }
                        break;
                    }
                    break;
                }
                case 2108: {
                    if (World.monsters == null) break;
                    long uid = stream.readLong();
                    // Packet 2108 flags the monster with that uid as removed.
                    for (byte b = 0; b < World.monsters.length; ++b) {
                        if (World.monsters[b] == null || uid != World.monsters[b].uid) continue;
                        World.monsters[b].removed = true;
                        break;
                    }
                    break;
                }
                case 2109: {
                    stream.readShort();
                    // Packet 2109 adds or updates an NPC. The leading short is read and not used.
                    int ownerSession = stream.readInt();
                    long uid = stream.readLong();
                    String name = stream.readUTF();
                    byte level = stream.readByte();
                    int hp = stream.readInt();
                    int maxHp = stream.readInt();
                    byte npcType = stream.readByte();
                    byte camp = stream.readByte();
                    byte style = stream.readByte();
                    short x = GameView.echoShort(stream.readShort(), false);
                    short y = GameView.echoShort(stream.readShort(), false);
                    byte rangeX = stream.readByte();
                    byte rangeY = stream.readByte();
                    stream.readByte();
                    stream.readByte();
                    boolean found = false;
                    // An existing NPC is found by uid and updated in place. Only a positive hp
                    // sets it alive, and nothing here clears alive.
                    for (byte i = 0; i < this.game.npcs.length; ++i) {
                        if (this.game.npcs[i] == null || this.game.npcs[i].uid != uid) continue;
                        this.game.npcs[i].name = name;
                        this.game.npcs[i].setAttr((byte) 14, level);
                        this.game.npcs[i].setAttr((byte) 16, hp);
                        this.game.npcs[i].setAttr((byte) 20, maxHp);
                        this.game.npcs[i].npcType = npcType;
                        this.game.npcs[i].camp = camp;
                        this.game.npcs[i].style = style;
                        this.game.npcs[i].x = x;
                        this.game.npcs[i].y = y;
                        if (hp > 0) {
                            this.game.npcs[i].alive = true;
                        }
                        found = true;
                        break;
                    }
                    if (found) break;
                    // A new NPC goes into the first empty, dead or removed slot, and empty slots
                    // get a fresh Npc first.
                    for (byte i = 0; i < this.game.npcs.length; ++i) {
                        if (this.game.npcs[i] == null) {
                            this.game.npcs[i] = new Npc(this.game);
                        }
                        if (this.game.npcs[i].alive && !this.game.npcs[i].removed) continue;
                        this.game.npcs[i].init(ownerSession, uid, name, level, npcType, hp, maxHp, x, y, rangeX, rangeY, camp, style);
                        break;
                    }
                    break;
                }
                case 2110: {
                    // Packet 2110 moves a live NPC on the current map, except while the view is in
                    // state 4 or 5. The uid is read as an int and widened.
                    if (this.game.currentMap != stream.readShort()) break;
                    if (this.view.kind == 5) break;
                    if (this.view.kind == 4) break;
                    long uid = stream.readInt();
                    for (byte i = 0; i < this.game.npcs.length; ++i) {
                        if (this.game.npcs[i] == null || uid != this.game.npcs[i].uid || !this.game.npcs[i].alive) continue;
                        Npc npc = this.game.npcs[i];
                        npc.destX = GameView.echoShort(stream.readShort(), false);
                        npc.destY = GameView.echoShort(stream.readShort(), false);
                        // An NPC 50 or more from the player is marked out of range.
                        if (Distance.between(this.game.player, npc) >= 50) {
                            npc.outOfRange = true;
                            break;
                        }
                        npc.outOfRange = false;
                        break;
                    }
                    break;
                }
                case 2111: {
                    if (this.game.currentMap != stream.readShort()) break;
                    long uid = stream.readLong();
                    byte b = stream.readByte();
                    // Packet 2111 flags the NPC removed and clears its uid. Byte 1 also makes it
                    // dead and hidden.
                    for (byte i = 0; i < this.game.npcs.length; ++i) {
                        if (this.game.npcs[i] == null || uid != this.game.npcs[i].uid) continue;
                        this.game.npcs[i].removed = true;
                        this.game.npcs[i].uid = -1L;
                        if (b != 1) break;
                        this.game.npcs[i].alive = false;
                        this.game.npcs[i].visible = false;
                        break;
                    }
                    break;
                }
                case 3002: {
                    // Packet 3002 carries up to 255 chat records: channel, sender, text and badge
                    // byte.
                    int total = stream.readUnsignedByte();
                    for (int k = 0; k < total; ++k) {
                        byte channel = stream.readByte();
                        String sender = stream.readUTF();
                        String text = stream.readUTF();
                        byte badge = stream.readByte();
                        // A message from the local player's own name is skipped. Messages after
                        // it in the packet are still shown.
                        if (sender.equals(this.game.player.name)) continue;
                        // Channels outside the table are dropped before the blocked-name check.
                        if (channel < 0 || channel >= channelNames.length) continue;
                        boolean blocked = false;
                        if (this.friendManager == null) {
                            this.friendManager = new FriendManager(this.game);
                        }
                        // Senders listed in friendManager.blockedNames are filtered out.
                        for (byte i = 0; i < this.friendManager.blockedCount; ++i) {
                            if (!sender.equals(this.friendManager.blockedNames[i])) continue;
                            blocked = true;
                            break;
                        }
                        if (blocked) continue;
                        if (channel == 4) {
                            this.view.hasNewMessage = true;
                        }
                        // The line has the form "[channel]" + sender + badge + ":" + text. For
                        // example, channel "X", sender "abc", 1 and "hi" give "[X]abc1:hi".
                        String line = "[" + channelNames[channel] + "]" + sender + badge + ":" + text;
                        Vector vector = this.game.messageQueue;
                        // All changes to messageQueue in this method are made while holding its lock.
                        synchronized (vector) {
                            // Public channels 0, 9, 11 and 13 are appended while the queue holds
                            // fewer than 20, and dropped otherwise. Other channels jump to
                            // position 1 once the queue holds more than 2, so they show next. For
                            // example, in a queue of 5, a private line becomes second.
                            if (channel == 0 || channel == 9 || channel == 11 || channel == 13) {
                                if (this.game.messageQueue.size() < 20) {
                                    this.game.messageQueue.addElement(line);
                                }
                            } else if (this.game.messageQueue.size() > 2) {
                                this.game.messageQueue.insertElementAt(line, 1);
                            } else {
                                this.game.messageQueue.addElement(line);
                            }
                        }
                    }
                    break;
                }
                case 3003: {
                    if (this.friendManager == null) {
                        this.friendManager = new FriendManager(this.game);
                    }
                    // Packet 3003 changes a friend list and then asks for list 1 again.
                    this.friendManager.handleListChange(message, status, stream);
                    FriendManager.sendQuery(1);
                    break;
                }
                case 3004: {
                    String text = stream.readUTF();
                    Vector vector = this.chatMessages;
                    synchronized (vector) {
                        // Packet 3004 is a system text. It goes to chatMessages and chat tab 4
                        // with the system channel tag, and the view resets.
                        this.chatMessages.addElement(text);
                    }
                    this.game.chatLog.addMessage(4, "[" + channelNames[3] + "]" + "\u7cfb\u7edf:" + text, (byte) 3, (byte) -1, (short) -1);
                    this.view.resetState();
                    break;
                }
                case 3006: {
                    byte result = stream.readByte();
                    // Packet 3006 answers a request reply: the chosen name's row leaves both
                    // vectors. Result 0 returns to the list, and any other result shows a failure
                    // message.
                    for (byte i = 0; i < this.entries.size(); ++i) {
                        if (!((String) this.entries.elementAt(i)).equals(this.selectedName)) continue;
                        this.entries.removeElementAt(i);
                        this.entryValues.removeElementAt(i);
                        break;
                    }
                    this.reset();
                    if (result == 0) {
                        this.view.kind = 26;
                        break;
                    }
                    this.view.queueMessage("\u64cd\u4f5c\u5931\u8d25!", (byte) 26);
                    break;
                }
                case 3500: {
                    if (status == 1) {
                        this.view.queueMessage(message, (byte) 0);
                        break;
                    }
                    // Packet 3500 fills the request list: a type byte then a name for each entry.
                    // The list shows in state 26, and newRequests is cleared.
                    short total = stream.readShort();
                    this.entries.removeAllElements();
                    this.entryValues.removeAllElements();
                    for (byte i = 0; i < total; ++i) {
                        this.entryValues.addElement(new Byte(stream.readByte()));
                        this.entries.addElement(stream.readUTF());
                    }
                    this.newRequests = false;
                    this.view.kind = 26;
                    break;
                }
                case 3503: {
                    this.chatPanel.readTeam(stream);
                    break;
                }
                case 3505: {
                    // Transaction packets 3505 and 3508 are ignored unless the player is in a
                    // transaction. 3508 must also match the transaction id.
                    if (!this.game.player.inTransaction) break;
                    this.chatPanel.readUpdate(stream);
                    break;
                }
                case 3507: {
                    // Packet 3507 ends the transaction without a message.
                    this.game.player.transactionId = -1;
                    this.game.player.inTransaction = false;
                    this.game.player.transactionReady = false;
                    this.chatPanel.memberIds = null;
                    break;
                }
                case 3508: {
                    if (!this.game.player.inTransaction) break;
                    if (stream.readInt() != this.game.player.transactionId) break;
                    String string = stream.readUTF();
                    this.game.player.transactionId = -1;
                    this.game.player.inTransaction = false;
                    this.game.player.transactionReady = false;
                    this.chatPanel.memberIds = null;
                    this.view.queueMessage(string, (byte) 0);
                    break;
                }
                case 4111: {
                    this.view.targetMap = stream.readShort();
                    this.view.enterTargetMap();
                    break;
                }
                case 4203: {
                    byte result = stream.readByte();
                    // Packet 4203: result 0 shows a text. Result 10 shows a purchase invite in
                    // state -83 with its id.
                    if (result == 0) {
                        this.view.queueMessage(stream.readUTF(), (byte) 30);
                        break;
                    }
                    if (result != 10) break;
                    this.view.refreshPending = false;
                    GameView.subState = 0;
                    this.game.invitePrompt = stream.readUTF();
                    this.game.inviteId = stream.readInt();
                    this.view.kind = -83;
                    break;
                }
                case 4204: {
                    // Packet 4204 always holds eight skill slots. Type 0 carries a level, type 1
                    // carries an item type, count and level, and other types carry nothing more.
                    for (byte slot = 0; slot < 8; ++slot) {
                        short id = stream.readShort();
                        byte slotType = stream.readByte();
                        byte itemType = 0;
                        byte itemCount = 0;
                        byte skillLevel = 0;
                        if (slotType == 0) {
                            skillLevel = stream.readByte();
                        } else if (slotType == 1) {
                            itemType = stream.readByte();
                            itemCount = stream.readByte();
                            skillLevel = stream.readByte();
                        }
                        this.game.player.setSkillSlot(slot, id, slotType, skillLevel, itemType, itemCount, false);
                    }
                    break;
                }
                case 4206: {
                    if (stream.readByte() != 0) break;
                    this.view.queueMessage(stream.readUTF(), (byte) 14);
                    break;
                }
                case 4215: {
                    // Packet 4215 answers a bag move. Only a pending move is handled, and success
                    // exchanges the two slots' data and returns to the bag.
                    if (!this.groupPanel.swapPending) break;
                    this.groupPanel.swapPending = false;
                    if (stream.readByte() == 0) {
                        // swap the two selected entries
                        int savedId = this.groupPanel.itemIds[this.groupPanel.swapFrom];
                        short savedIcon = this.groupPanel.itemIcons[this.groupPanel.swapFrom];
                        short savedCount = this.groupPanel.itemCounts[this.groupPanel.swapFrom];
                        int savedPrice = this.groupPanel.itemPrices[this.groupPanel.swapFrom];
                        byte savedFlag = this.groupPanel.itemFlags[this.groupPanel.swapFrom];
                        byte savedLevel = this.groupPanel.itemLevels[this.groupPanel.swapFrom];
                        this.groupPanel.itemIds[this.groupPanel.swapFrom] = this.groupPanel.itemIds[this.groupPanel.swapTo];
                        this.groupPanel.itemIcons[this.groupPanel.swapFrom] = this.groupPanel.itemIcons[this.groupPanel.swapTo];
                        this.groupPanel.itemCounts[this.groupPanel.swapFrom] = this.groupPanel.itemCounts[this.groupPanel.swapTo];
                        this.groupPanel.itemPrices[this.groupPanel.swapFrom] = this.groupPanel.itemPrices[this.groupPanel.swapTo];
                        this.groupPanel.shownIds[this.groupPanel.swapFrom] = this.groupPanel.shownIds[this.groupPanel.swapTo];
                        this.groupPanel.shownIcons[this.groupPanel.swapFrom] = this.groupPanel.shownIcons[this.groupPanel.swapTo];
                        this.groupPanel.itemFlags[this.groupPanel.swapFrom] = this.groupPanel.itemFlags[this.groupPanel.swapTo];
                        this.groupPanel.itemLevels[this.groupPanel.swapFrom] = this.groupPanel.itemLevels[this.groupPanel.swapTo];
                        this.groupPanel.itemIds[this.groupPanel.swapTo] = savedId;
                        this.groupPanel.itemIcons[this.groupPanel.swapTo] = savedIcon;
                        this.groupPanel.itemCounts[this.groupPanel.swapTo] = savedCount;
                        this.groupPanel.itemPrices[this.groupPanel.swapTo] = savedPrice;
                        this.groupPanel.shownIds[this.groupPanel.swapTo] = savedId;
                        this.groupPanel.shownIcons[this.groupPanel.swapTo] = savedIcon;
                        this.groupPanel.itemFlags[this.groupPanel.swapTo] = savedFlag;
                        this.groupPanel.itemLevels[this.groupPanel.swapTo] = savedLevel;
                        this.view.kind = 30;
                    } else {
                        this.view.queueMessage("\u79fb\u4f4d\u5931\u8d25.", (byte) 30);
                    }
                    this.groupPanel.swapFrom = -1;
                    this.groupPanel.swapTo = -1;
                    break;
                }
                case 6787: {
                    Vector vector = this.chatMessages;
                    synchronized (vector) {
                        String string = stream.readUTF();
                        // Packet 6787 carries a text and a gold value that goes through
                        // Distance.decode with 4 into attribute 0. The break inside the lock
                        // leaves the switch.
                        int n14 = Distance.decode(stream.readInt(), 4);
                        this.game.player.setAttr((byte) 0, n14);
                        this.chatMessages.addElement(string);
                        break;
                    }
                }
                case 6800: {
                    byte result = stream.readByte();
                    // Packet 6800: result 0 shows a text. Result 2 either resets the view (byte 1)
                    // or opens the exchange with a new sign-up id.
                    if (result == 0) {
                        this.view.queueMessage(stream.readUTF(), (byte) 0);
                        break;
                    }
                    if (result != 2) break;
                    if (stream.readByte() == 1) {
                        this.view.resetState();
                        break;
                    }
                    this.game.signedUp = false;
                    this.game.signUpId = stream.readInt();
                    if (this.groupPanel == null) {
                        this.groupPanel = new GroupPanel(this.game);
                    }
                    this.groupPanel.openExchange();
                    break;
                }
                case 6803: {
                    // Packet 6803: the first byte picks join (0), leave (1), roster (2) or clear
                    // (3), and the second byte is the outcome for join and leave.
                    byte n = stream.readByte();
                    byte b = stream.readByte();
                    if (n == 0) {
                        switch (b) {
                            case 0: {
                                this.view.queueMessage(stream.readUTF(), (byte) -76);
                                break;
                            }
                            case 1: {
                                this.view.queueMessage(stream.readUTF(), (byte) -76);
                                this.game.signedUp = true;
                                this.game.roster.mode = this.game.roster.joinMode;
                                this.game.view.kind = -76;
                            }
                        }
                        break;
                    }
                    if (n == 1) {
                        switch (b) {
                            case 0: {
                                this.view.queueMessage(stream.readUTF(), (byte) -76);
                                break;
                            }
                            case 1: {
                                this.game.signedUp = false;
                                this.game.roster.mode = this.game.roster.leaveMode;
                                this.game.view.kind = -76;
                            }
                        }
                        break;
                    }
                    if (n == 2) {
                        stream.readInt();
                        byte rosterCount = stream.readByte();
                        // The roster count is capped by the shortest roster array. For example, 30
                        // entries sent against 20-slot arrays keep 20.
                        int rosterLimit = Math.min(this.game.roster.types.length, this.game.roster.ids.length);
                        rosterLimit = Math.min(rosterLimit, Math.min(this.game.roster.names.length, this.game.roster.titles.length));
                        rosterLimit = Math.min(rosterLimit, Math.min(this.game.roster.levels.length, this.game.roster.jobs.length));
                        rosterLimit = Math.min(rosterLimit, Math.min(this.game.roster.ranks.length, this.game.roster.states.length));
                        rosterLimit = Math.min(rosterLimit, Math.min(this.game.roster.scores.length, this.game.roster.values.length));
                        this.game.roster.count = (byte) Math.max(0, Math.min(rosterCount, rosterLimit));
                        for (byte i = 0; i < this.game.roster.count; ++i) {
                            this.game.roster.types[i] = stream.readByte();
                            this.game.roster.ids[i] = stream.readInt();
                            this.game.roster.names[i] = stream.readUTF();
                            this.game.roster.titles[i] = stream.readUTF();
                            this.game.roster.levels[i] = stream.readByte();
                            this.game.roster.jobs[i] = stream.readByte();
                            this.game.roster.ranks[i] = stream.readByte();
                            this.game.roster.states[i] = stream.readByte();
                            this.game.roster.scores[i] = stream.readShort();
                            this.game.roster.values[i] = stream.readInt();
                        }
                        break;
                    }
                    if (n != 3) break;
                    stream.readInt();
                    if (this.groupPanel == null) {
                        this.groupPanel = new GroupPanel(this.game);
                    }
                    this.game.roster.count = 0;
                    break;
                }
                case 6804: {
                    byte reason = stream.readByte();
                    String text = stream.readUTF();
                    // Packet 6804 closes groupPanel if it exists. Reason 2 keeps its state and
                    // routes the message to state -79, and other reasons reset it.
                    if (this.groupPanel != null) {
                        this.groupPanel.close();
                        if (reason != 2) {
                            this.groupPanel.reset();
                        }
                        this.view.queueMessage(text, reason == 2 ? (byte) -79 : (byte) 0);
                    }
                    break;
                }
                case 8301: {
                    // Packet 8301 is a combat update, read by readUpdate.
                    this.readUpdate(stream);
                    break;
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void rememberLabel(int id, String name) {
        if (!this.labelsById.containsKey(new Integer(id))) {
            this.labelsById.put(new Integer(id), name);
        }
    }

    /**
     * Once historyCount reaches 4, entries 1 to 3 shift down and the newest position goes into slot
     * 3. historyCount itself is not advanced here.
     */
    private void recordPosition() {
        if (this.historyCount >= 4) {
            for (byte i = 1; i < 4; ++i) {
                this.positionHistory[i - 1][0] = this.positionHistory[i][0];
                this.positionHistory[i - 1][1] = this.positionHistory[i][1];
            }
            this.historyCount = 3;
        }
        // Negative positions are stored as 0.
        this.positionHistory[this.historyCount][0] = (short) Math.max(0, this.game.player.posX);
        this.positionHistory[this.historyCount][1] = (short) Math.max(0, this.game.player.posY);
    }

    public final void advance() {
        // Moves the selection up one row and sets repeat direction 0, restarting arrowTick only
        // when repeat was off.
        arrowDirection = 0;

        if (!arrowActive) {
            arrowTick = 0;
        }
        arrowActive = true;

        index--;
        scrollX = 5;

        if (listCode == 28 || listCode == 16 || listCode == 104) {
            scrollX = 18;
        }

        scrollDelay = 0;

        // Wrap around to the last entry and show the final page
        if (index < 0) {
            // Going up from row 0 wraps to the last entry, with the last page ending at it. For
            // example, 12 entries at 5 rows per page give index 11 and firstVisible 7.
            index = (short) (entries.size() - 1);
            firstVisible = (short) Math.max(0, index - pageSize + 1);
            return;
        }

        if (index < firstVisible) {
            // Going above the page moves back a whole page, not below 0.
            firstVisible = (short) Math.max(0, firstVisible - pageSize);
        }
    }

    /**
     * Reads one map update. Updates whose leading short differs from game.currentMap are dropped before
     * anything else is read. Each case reads only its own fields in stream order and then returns,
     * so the read order in a case must match the layout of that update type. Any read failure is
     * printed and the rest of the update is dropped.
     */
    private void readUpdate(DataInputStream stream) {
        try {
            short tag;
            if ((tag = stream.readShort()) != game.currentMap) {
                return;
            }
            // The header byte holds the update type in its upper bits and a sub type in the lowest two
            byte header;
            // The header holds the type in its upper six bits and the sub type in the low two
            // bits. For example, 0x13 gives type 4, sub type 3.
            byte type = (byte) ((header = stream.readByte()) >> 2);
            byte subType = (byte) (header & 3);
            short x = GameView.echoShort(stream.readShort(), false);
            short y = GameView.echoShort(stream.readShort(), false);

            switch (type) {

                case 0:
                case 1:
                case 2:
                case 3:
                case 19: {

                    String targetName = stream.readUTF();

                    // Updates naming the local player are skipped without reading the rest.
                    // Nothing else follows in the update, so this leaves nothing unread.
                    if (!targetName.equals(game.player.name)) {
                        int hitType = stream.readInt();
                        int skillId = stream.readInt();
                        byte skillLevel = 1;
                        byte grade = 0;
                        byte weapon = 0;

                        // Only type 3 carries grade, skillLevel and weapon. Other types keep skillLevel 1,
                        // grade 0 and weapon 0.
                        if (type == 3) {
                            grade = (byte) stream.readInt();
                            skillLevel = stream.readByte();
                            weapon = stream.readByte();
                        }

                        // Hit type 2 with skill type 72 is rewritten as type 2, hitType 3 and skillId
                        // 0 before it is applied.
                        if (hitType == 2 && EffectTable.skillType((byte) skillId) == 72) {
                            type = 2;
                            hitType = 3;
                            skillId = 0;
                        }

                        // The arguments land in applyEntry's hitType, skillId and skillLevel parameters in
                        // that order: hitType, then skillId, then skillLevel.
                        applyEntry(targetName, type, subType, hitType, skillId, skillLevel, x, y, (short) 0, false, false, grade == 1, weapon);
                    }

                    return;
                }

                case 4: {

                    String targetName = stream.readUTF();
                    int hitType = stream.readInt();
                    int skillId = stream.readInt();
                    short amount = stream.readShort();
                    byte newValue = stream.readByte();

                    String requester = "";
                    byte armor = 1;

                    // Amount 0 becomes 9998. applyEntry and showSkillEffect hide amounts of ±9999,
                    // which marks hits by other players.
                    if (amount == 0) {
                        amount = 9998;
                    }

                    // The rest of the layout depends on the values just read. A uid follows only
                    // when newValue is 0 and amount is not 9998. Otherwise a requester name and
                    // an armor byte follow.
                    if (newValue == 0 && amount != 9998) {

                        long targetUid = stream.readLong();

                        if (World.monsters != null && targetName.equals(game.player.name)) {
                            Npc[] monsters = World.monsters;

                            for (byte i = 0; i < World.monsters.length; i++) {

                                // Hits on the local player by a monster give that monster a
                                // 120-frame hit timer.
                                if (targetUid == monsters[i].uid) {

                                    monsters[i].hitTimer = 120;
                                    break;
                                }
                            }
                        }
                    } else {

                        requester = stream.readUTF();
                        armor = stream.readByte();

                        if (hitType == 2 && EffectTable.skillType((byte) skillId) == 72) {
                            hitType = 3;
                            skillId = 1;
                        }

                        if (targetName.equals(game.player.name)) {

                            // The requester's slot gets 120 in hitTimers. Only the first matching name
                            // is changed.
                            for (byte i = 0; i < count; i++) {

                                if (requester.equals(names[i])) {
                                    hitTimers[i] = 120;
                                    break;
                                }
                            }
                        }
                    }

                    // For a hit on the local player, the hit is shown only when a target exists,
                    // and then only when newValue is set or a live monster is within 60.
                    if (targetName.equals(game.player.name)) {
                        boolean showAttack = false;
                        if (game.player.target == null) {
                            showAttack = false;
                        } else {
                            if (newValue != 0) {
                                showAttack = true;
                            } else if (World.monsters != null) {
                                for (byte i = 0; i < World.monsters.length; i++) {

                                    Npc npc;

                                    if (!(npc = World.monsters[i]).isDead() && Distance.between(npc, game.player) < 60) {
                                        showAttack = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (showAttack) {
                            // In state 112, or in state 9 once its action has run out, the player
                            // is not hurt. A damage number appears only for hitType 2 with skill
                            // type 0.
                            if (game.player.state == 112 || (game.player.state == 9 && game.player.actionTime >= game.player.actionLength)) {
                                if (hitType == 2 && EffectTable.skillType((byte) skillId) == 0) {
                                    GameCanvas.showSkillEffect((short) -amount, game.player, game.player.posX, game.player.posY, (byte) 0);
                                }
                            } else {
                                // Otherwise the player is hurt by amount with the given hit type
                                // and skill, and in some cases an effect also starts at the
                                // player's feet.
                                game.player.hurt(null, (byte) hitType, (byte) skillId, (byte) 4, (byte) 3, (byte) 62, amount, false);
                            }
                            if (newValue != 0 && hitType == 2 && !game.player.effectActive) {
                                game.player.effectActive = true;
                                game.player.effect.init(game.player.facing, game.player.posX, game.player.posY, (short) 0, (short) 0, false, game.player.facing);
                                game.player.effect.start((byte) skillId, EffectTable.effectType((byte) skillId), game.player.posX + EffectTable.spriteWidth / 2, game.player.posY + EffectTable.spriteHeight, EffectTable.effectPalette((byte) skillId), armor);
                                return;
                            }
                        }

                        return;
                    }


                    // In view mode 0 a hit on another actor is shown: as a number when the local
                    // player caused it with newValue 1, and through applyEntry otherwise.
                    if (GameView.viewMode == 0) {

                        if (newValue == 1 && requester.equals(game.player.name)) {

                            for (byte i = 0; i < count; i++) {

                                if (targetName.equals(names[i])) {
                                    GameCanvas.showSkillEffect((short) -amount, null, posX[i], posY[i], (byte) 4);
                                }
                            }
                        } else {
                            // The armor byte is passed as applyEntry's weapon, and its skillId
                            // argument is 0.
                            applyEntry(targetName, type, subType, hitType, skillId, 0, x, y, amount, newValue != 0, newValue == 1, false, armor);
                        }
                    }

                    return;
                }

                case 6: {

                    // Type 6 stores a hit on the first matching monster that is not removed and
                    // has no pending hit, with this update's position and sub type as direction.
                    long uid = stream.readLong();
                    byte hitType = stream.readByte();
                    byte skillId = stream.readByte();
                    String casterName = stream.readUTF();

                    if (World.monsters != null) {

                        for (byte i = 0; i < World.monsters.length; i++) {

                            if (uid == World.monsters[i].uid && !World.monsters[i].removed && !World.monsters[i].hasHit) {

                                (World.monsters[i]).hasHit = true;
                                (World.monsters[i]).hitType = hitType;
                                (World.monsters[i]).hitLevel = skillId;
                                (World.monsters[i]).hitX = x;
                                (World.monsters[i]).hitY = y;
                                (World.monsters[i]).hitDir = subType;
                                (World.monsters[i]).hitSource = casterName;
                                return;
                            }
                        }
                    }

                    return;
                }

                case 7: {

                    stream.readByte();
                    int attackerId = stream.readInt();
                    long uid = stream.readLong();
                    byte hitType = stream.readByte();
                    byte skillId = stream.readByte();
                    short amount = stream.readShort();

                    if (amount == 0) {
                        amount = 9998;
                    }

                    // Type 7: hits from other attackers use 9999. A monster not in state 5 is then
                    // hurt, and own hits only show a number.
                    if (attackerId != NetworkClient.playerId) {
                        amount = 9999;
                    }

                    if (World.monsters != null) {
                        for (byte i = 0; i < World.monsters.length; i++) {
                            if (uid == World.monsters[i].uid && !World.monsters[i].removed) {

                                if (attackerId != NetworkClient.playerId && World.monsters[i].state != 5) {
                                    World.monsters[i].hurt(null, hitType, skillId, (byte) 4, (byte) 0, (byte) 62, amount, false);
                                    return;
                                } else {
                                    GameCanvas.showSkillEffect((short) -amount, World.monsters[i], (World.monsters[i]).posX, (World.monsters[i]).posY, (byte) 4);
                                    return;
                                }
                            }
                        }
                    }

                    return;
                }

                case 11: {

                    // Type 11 stores a hit on a visible NPC, like type 6, with an empty source
                    // name.
                    long uid = stream.readLong();
                    byte hitType = stream.readByte();
                    byte skillId = stream.readByte();

                    for (byte i = 0; i < game.npcs.length; i++) {

                        if (game.npcs[i] != null && uid == game.npcs[i].uid && !(game.npcs[i]).removed && (game.npcs[i]).visible && !(game.npcs[i]).hasHit) {

                            (game.npcs[i]).hasHit = true;
                            (game.npcs[i]).hitType = hitType;
                            (game.npcs[i]).hitLevel = skillId;
                            (game.npcs[i]).hitX = x;
                            (game.npcs[i]).hitY = y;
                            (game.npcs[i]).hitDir = subType;
                            (game.npcs[i]).hitSource = "";
                            break;
                        }
                    }

                    return;
                }

                case 12: {

                    byte confirm = stream.readByte();
                    int attackerId = stream.readInt();
                    long uid = stream.readLong();
                    byte hitType = stream.readByte();
                    byte skillId = stream.readByte();
                    short amount = stream.readShort();
                    if (amount == 0) {
                        amount = 9998;
                    }
                    // A hit counts as own only when confirm is 0 and attackerId equals
                    // NetworkClient.playerId. Anything else is shown with 9999.
                    if (confirm != 0 || attackerId != NetworkClient.playerId) {
                        amount = 9999;
                    }

                    for (byte i = 0; i < game.npcs.length; i++) {

                        if (game.npcs[i] != null && uid == game.npcs[i].uid && !(game.npcs[i]).removed && (game.npcs[i]).visible && !(game.npcs[i]).hasHit) {
                            if (confirm == 0 && attackerId == NetworkClient.playerId || game.npcs[i].state == 5) {
                                GameCanvas.showSkillEffect((short) -amount, game.npcs[i], game.npcs[i].posX, game.npcs[i].posY, (byte) (i == 0 ? 0 : 4));
                                return;
                            }
                            game.npcs[i].hurt(null, hitType, skillId, (byte) 4, (byte) 0, (byte) 62, amount, false);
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

    public static boolean isBitSet(int value, int bit) {
        // For example, value 10 (binary 1010) has bits 1 and 3 set.
        return (value >> bit & 1) == 1;
    }

    private void updateNearby(boolean forward) {
        for (byte i = 0; i < game.npcs.length; i++) {

            if (forward) {
                // Depth compares posY plus depthOffset, so tall NPCs can sort differently from
                // their feet. The forward pass draws those at or above the player, the second pass
                // the rest.
                if (game.npcs[i] != null && game.npcs[i].visible && game.npcs[i].posY + game.npcs[i].depthOffset <= game.player.posY + game.player.depthOffset) {

                    (game.npcs[i]).update();
                    (game.npcs[i]).draw();
                }
            } else if (game.npcs[i] != null && game.npcs[i].visible) {

                if (game.npcs[i].posY + game.npcs[i].depthOffset > game.player.posY + game.player.depthOffset) {

                    (game.npcs[i]).update();
                    (game.npcs[i]).draw();
                }

                // The second pass also labels NPCs of the player's faction 27 pixels above them,
                // unless displayMode is 1.
                if (game.displayMode != 1 && game.npcs[i].camp == game.player.faction) {
                    game.drawLabel(game.npcs[i].name, (game.npcs[i].posX - game.player.cameraX) + 1, (game.npcs[i].posY - game.player.cameraY) - 27, 0, game.npcs[i].highlighted ? 4 : game.npcs[i].camp == game.player.faction ? 8 : 9);
                }
            }
        }
    }

    // Builds a run of spaces at least 12 pixels wide
    private void buildPadding() {
        if (iconPadding != null) {
            return;
        }
        // The count is 12 divided by a space's width, rounded up. For example, 3-pixel spaces give
        // 4 spaces, and 5-pixel spaces give 3 (15 pixels).
        int stringWidth = GameCanvas.font.stringWidth(" ");
        byte label = (byte) (12 / stringWidth);

        if (label * stringWidth < 12) {
            label++;
        }
        iconPadding = " ";
        for (byte i = 0; i < label - 1; i++) {
            iconPadding = iconPadding + " ";
        }
    }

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

    private boolean isFriend(int id) {
        // Linear search of the player's friend ids. With no list, nobody counts as a friend.
        if (game.player.friendIds == null) {
            return false;
        }

        for (int i = 0; i < game.player.friendIds.length; i++) {
            if (id == game.player.friendIds[i]) {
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

    /**
     * Finds the slot by name. Unknown names are ignored. actionStates is 2 while an entry walks to a
     * new spot, 1 while it acts in place and 0 when idle.
     */
    public final void applyEntry(String targetName, byte action, byte subType, int hitType, int skillId, int skillLevel, short x, short y, short amount, boolean visible, boolean newValue, boolean line, byte weapon) {

        boolean entryFound = false;
        short targetIndex = -1;

        for (byte i = 0; i < count; i++) {

            // The first slot with the name is used.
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
            actionStates[targetIndex] = 0;
            return;
        }

        // An entry already acting on something other than action 4 only shows the damage number
        // for a new action 4.
        if (actionStates[targetIndex] == 1 && actionTypes[targetIndex] != 4 && action == 4) {
            if (Math.abs(amount) != 9999) {
                GameCanvas.showSkillEffect((short) -amount, null, posX[targetIndex], posY[targetIndex], (byte) 0);
            }
            return;
        }

        if (action == 4) {
            if (Math.abs(amount) != 9999) {
                GameCanvas.showSkillEffect((short) -amount, null, posX[targetIndex], posY[targetIndex], (byte) 0);
            }
            // The spark restarts only when none is running or a different one is in slot 1.
            if (sparkAnims[targetIndex] == null || sparkAnims[targetIndex][1] != 62) {
                sparkAnims[targetIndex] = new int[5];
                game.animators[2].setAnimation(62, 0, sparkAnims[targetIndex]);
            }
        } else if (action == 19 && (sparkAnims[targetIndex] == null || sparkAnims[targetIndex][1] != 65)) {
            sparkAnims[targetIndex] = new int[5];
            game.animators[2].setAnimation(65, 0, sparkAnims[targetIndex]);
        }

        // While an entry is acting, only action 0 may replace the current action. The spark and
        // number above still happen.
        if (action != 0 && actionStates[targetIndex] == 1) {
            return;
        }

        // A visible skill hit (hitType 2) starts a hit effect once. Another one waits until paint
        // clears the slot.
        if (action == 4 && visible) {
            if (hitType == 2 && hitEffects[targetIndex] == null) {
                hitEffects[targetIndex] = new BattleEffect(game);
                hitEffects[targetIndex].init(facings[targetIndex], posX[targetIndex], posY[targetIndex], (short) 0, (short) 0, false, (byte) 0);
                hitEffects[targetIndex].start((byte) skillId, EffectTable.effectType((byte) skillId), posX[targetIndex] + 10, posY[targetIndex] + EffectTable.spriteHeight, EffectTable.effectPalette((byte) skillId), weapon);
            }
        }

        // The action's data is stored before the animation is chosen, so refreshSprite and
        // advanceAnimation read the new values.
        locked[targetIndex] = line;
        actionTypes[targetIndex] = action;
        actionFacings[targetIndex] = subType;
        hitTypes[targetIndex] = hitType;
        skillIds[targetIndex] = skillId;
        skillLevels[targetIndex] = skillLevel;
        anims[targetIndex] = new int[5];
        layerAnims[targetIndex] = new int[5];
        byte frameId = 0;

        switch (action) {
            case 0:
                frameId = 19;
                break;
            case 3:
                // This is 0, because anims was reallocated just above.
                frameId = (byte) anims[targetIndex][1];
                break;
            case 2:
                // Action 2 is a combo: it starts at comboFrames entry 0, and advanceAnimation
                // steps through further entries.
                frameId = (byte) (EffectTable.comboFrames[classes[targetIndex]][0] >> 8);
                // The combo index restarts at 0. advanceAnimation steps it up to skillIds.
                skillLevels[targetIndex] = 0;
                break;
            case 4:
                frameId = 1;
                break;
        }

        // The animation id combines the frame, the sub type as direction and the gender.
        game.animators[classes[targetIndex]].setAnimation(EffectTable.animationId(frameId, subType, genders[targetIndex]), 0, anims[targetIndex]);

        // A moved entry walks to its new position instead of acting at once
        if (action != 4 && (posX[targetIndex] != x || posY[targetIndex] != y)) {
            // All four waypoints go to the target point, so updateEntity walks there and runs
            // refreshSprite once it arrives.
            for (byte i = 0; i < waypointsX[targetIndex].length; i++) {
                waypointsX[targetIndex][i] = x;
                waypointsY[targetIndex][i] = y;
            }
            waypointIndex[targetIndex] = 0;
            actionStates[targetIndex] = 2;
            return;
        }

        // An entry already in place acts at once and is marked as acting.
        refreshSprite(targetIndex);
        actionStates[targetIndex] = 1;
    }

    /**
     * Empties both lookup tables and clears every slot up to GameCanvas.maxActors. labelIds is set to -1,
     * and fresh 4-entry waypoint arrays are allocated.
     */
    public final void clearActors() {
        // Both name tables are emptied, so actors must be announced by 2103 again before 2102 can
        // add them.
        namesById.clear();
        labelsById.clear();
        count = 0;

        for (int i = 0; i < GameCanvas.maxActors; i++) {
            ids[i] = 0;
            names[i] = "";
            posX[i] = 0;
            posY[i] = 0;
            genders[i] = 0;
            classes[i] = 0;
            statusFlags[i] = 0;
            hitTimers[i] = 0;
            barValue[i] = 0;
            showsKills[i] = false;
            barTimers[i] = 0;
            kills[i] = 0;
            deaths[i] = 0;
            pathKeys[i] = 0L;
            armor[i] = 0;
            locked[i] = false;
            actionStates[i] = 0;
            waypointIndex[i] = 0;
            labelIds[i] = -1;
            anims[i] = null;
            waypointsX[i] = new short[4];
            waypointsY[i] = new short[4];
            skillEffects[i] = null;
            hitEffects[i] = null;
            equipIds[i] = null;
            sparkAnims[i] = null;
            layerAnims[i] = null;
        }
    }

    private void refreshSprite(short index) {
        // Only skill casts (action 3) start a cast animation and skill effect. Other actions leave
        // the sprite as applyEntry set it.
        if (actionTypes[index] != 3) {
            return;
        }

        effectDone[index] = false;
        byte menuId = EffectTable.castAnimation((byte) skillIds[index]);
        // Element 1 is set to -1 before the cast animation is set, so the state does not hold the
        // previous id.
        anims[index][1] = -1;
        game.animators[classes[index]].setAnimation(EffectTable.animationId(menuId, actionFacings[index], genders[index]), 0, anims[index]);

        if (skillEffects[index] == null) {
            skillEffects[index] = new BattleEffect(game);
        }

        // The effect starts from the actor's position and, when a projectile is flying, from the
        // projectile.
        skillEffects[index].init(actionFacings[index], posX[index], posY[index], projectileX[index], projectileY[index], projectileDirs[index] != -1, projectileDirs[index]);
        byte num = EffectTable.effectType((byte) skillIds[index]);
        byte frames[] = EffectTable.effectOffset((byte) skillIds[index]);
        byte point = EffectTable.effectPalette((byte) skillIds[index]);
        // The anchor is capped at 3. For example, skillLevels 7 with levelStep 3 gives 1 + 6 / 3 = 3,
        // and skillLevels 1 gives 1.
        byte anchor = (byte) Math.min(3, (byte) (1 + (skillLevels[index] - 1) / EffectTable.levelStep((byte) skillIds[index])));

        short dx = 0;
        short dy = 0;

        // Rotate the effect offset to the facing direction
        switch (actionFacings[index]) {
            // A facing outside 0..3 leaves the offset at zero.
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

        skillEffects[index].start((byte) skillIds[index], num, posX[index] + 10 + dx, posY[index] + EffectTable.spriteHeight + dy, point, anchor);
    }

    /**
     * Returns three parallel vectors holding the names, statusFlags and labelIds of entries within 60 of
     * the player. The same position in each vector is the same entry. It also records the position
     * and stall flag of focusName.
     */
    private Vector[] collectNames() {

        Vector namesUsed = new Vector();
        Vector statusUsed = new Vector();
        Vector idsUsed = new Vector();
        Vector[] alists = new Vector[3];

        alists[0] = namesUsed;
        alists[1] = statusUsed;
        alists[2] = idsUsed;

        // The lock is on posX, so position reads here are coordinated with other code that
        // holds the same lock.
        synchronized (posX) {

            // Only entries within 60 of the player are listed, but every entry is checked for
            // focusName's position.
            for (int i = 0; i < Math.min(count, GameCanvas.maxActors); i++) {

                if (GameView.distance(posX[i], game.player.posX, posY[i], game.player.posY) <= 60) {

                    namesUsed.addElement(names[i]);
                    statusUsed.addElement(new Short(statusFlags[i]));
                    idsUsed.addElement(new Integer(labelIds[i]));
                }

                if (focusName != null) {

                    if (names[i].equals(focusName)) {
                        anchorX = posX[i];
                        anchorY = posY[i];
                        isStall = hasFlag8(statusFlags[i]);
                    }
                }
            }

            return alists;
        }
    }

    private void advanceAnimation(short idx) {

        // In view mode 1 acting entries are neither drawn nor advanced.
        if (GameView.viewMode == 1) {
            return;
        }

        // Acting entries are drawn with their own action layers and the mirrored flag set.
        drawEntity(idx, actionFacings[idx], anims[idx], true, layerAnims[idx]);

        if (classes[idx] == 2) {

            // Frame fields 2 and 3 hold the weapon point. A positive point marks the frame that
            // releases the projectile.
            short x = (short) game.animators[classes[idx]].frames[anims[idx][3]][2];
            short y = (short) game.animators[classes[idx]].frames[anims[idx][3]][3];

            if (x > 0 && y > 0) {

                if ((classes[idx] == 2 && actionTypes[idx] != 3) || actionTypes[idx] == 3 && EffectTable.skillType((byte) skillIds[idx]) == 66 || EffectTable.skillType((byte) skillIds[idx]) == 65 || EffectTable.skillType((byte) skillIds[idx]) == 67 || EffectTable.skillType((byte) skillIds[idx]) == 90) {

                    projectileDirs[idx] = actionFacings[idx];
                    // The projectile starts at the weapon offset for the gender and direction.
                    // Casts use the offset directly, facing 3 mirrors it and moves 20 pixels
                    // further left, and facings 1 and 3 otherwise double it.
                    int hoverX = actionTypes[idx] == 3 ? (int) EffectTable.weaponOffsets[0][genders[idx]][projectileDirs[idx]][0] : actionFacings[idx] == 3 ? -EffectTable.weaponOffsets[0][genders[idx]][actionFacings[idx]][0] - 20 : (actionFacings[idx] % 2 == 0 ? 1 : 2) * EffectTable.weaponOffsets[0][genders[idx]][actionFacings[idx]][0];
                    projectileX[idx] = (short) (posX[idx] + hoverX);
                    projectileY[idx] = (short) (posY[idx] + EffectTable.weaponOffsets[0][genders[idx]][projectileDirs[idx]][1]);
                } else {
                    projectileDirs[idx] = -1;
                }
            }
        }

        if (actionTypes[idx] == 3 && !effectDone[idx]) {
            // With no effect or an unlocked entry, effectDone becomes true at once. Otherwise the
            // effect's update decides.
            effectDone[idx] = skillEffects[idx] == null ? true : !locked[idx] ? true : (skillEffects[idx]).update(projectileX[idx], projectileY[idx], projectileDirs[idx] != -1, locked[idx]);
        }

        // Element 4 reaching 0 means the current animation ended. Action 0 keeps its last frame,
        // and the others either continue or finish below.
        if (anims[idx][4] == 0) {

            switch (actionTypes[idx]) {

                case 0:

                    return;

                case 2:

                    // Each combo step restarts the animation with the next frame until skillLevels
                    // reaches skillIds.
                    if (skillLevels[idx] < skillIds[idx]) {
                        skillLevels[idx]++;
                        short current = (short) (EffectTable.comboFrames[classes[idx]][skillLevels[idx]] >> 8);
                        game.animators[classes[idx]].setAnimation(EffectTable.animationId((byte) current, actionFacings[idx], genders[idx]), 0, anims[idx]);
                        return;
                    }

                    break;

                case 3:

                    // Action 3 holds the idle pose until its effect reports done, and then drops
                    // the effect.
                    if (!effectDone[idx]) {
                        // The idle animation is set only when it is not already playing, so it
                        // does not restart every frame.
                        if (anims[idx][1] != EffectTable.animationId(EffectTable.idleFrames[actionFacings[idx]], actionFacings[idx], genders[idx])) {
                            game.animators[classes[idx]].setAnimation(EffectTable.animationId(EffectTable.idleFrames[actionFacings[idx]], actionFacings[idx], genders[idx]), 0, anims[idx]);
                        }
                        return;
                    } else {
                        skillEffects[idx] = null;
                    }

                    break;
                case 4:
                    break;
            }

            // A finished action keeps its facing in facings and returns the entry to idle.
            // Action 0 returns earlier and stays as it is.
            facings[idx] = actionFacings[idx];
            actionStates[idx] = 0;
        }
    }

	// True when status bit 0x40 is set. It is the bit that gives an actor's name its first colour in
	// drawEntity, and drawList marks the same rows of the nearby-player list (16) with it.
	private static boolean isMarked(short flag)
	{
		if ((flag & 0x40) > 0)
			return true;
		return false;
	}

	/**
	 * Packet 2002 with a bare status byte where sendStatus writes its reset byte (1) or its status
	 * fields (0). As in sendStatus, nothing is sent in view kinds 4 and 5, and any exception leaves
	 * nothing queued. The shop's repair submenu (kind 94) sends 2 for a single-item repair and leaves
	 * the action open: the bag the server answers with (2007) is the pick (GroupPanel.pickMode 1).
	 */
	public final void sendStatusByte(byte status)
	{
		// Nothing is sent in states 4 and 5. Any exception leaves nothing queued.
		if (view.kind != 5 && view.kind != 4)
		{
			try
			{
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				DataOutputStream out;
				(out = new DataOutputStream(buffer)).writeShort(2002);
				out.writeByte(status);
				NetworkClient.enqueue(buffer.toByteArray());
				out.close();
			} catch (Exception ex)
			{
			}
		}
	}
}
