import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Holds the list-menu state (rows, selection, paging, label scrolling) and a set of parallel
 * per-actor arrays. Every per-actor array is sized GameCanvas.maxActors and indexed by the same
 * actor slot, so a slot's data lives at one index across all of them.
 */
public final class ActorTracker
{
	private GameCanvas game;
	GameView display2;
	protected MenuPanel listMenu;
	protected GroupPanel battleHandler;
	protected Inventory avatar;
	private FriendManager display;
	protected GuildPanel guildPanel;
	protected ChatPanel chatPanel;
	protected FriendPanel accountHandler;
	protected ShopPanel shopPanel;
	public CursorPanel cursor2;
	private ParticleSystem effects;
	boolean active2;
	static final int[] colorPalette = {16777214, 7864183, 7864319, 16759637, 16776960, 16777214, 16777214, 16777214, 16777214, 6356736, 6356736, 16711680, 16711680, 16711680, 16711680};
	public static final String[] channelNames = {"\u4e16\u754c", "\u516c\u4f1a", "\u961f\u4f0d", "\u7cfb\u7edf", "\u79c1\u804a", "\u558a\u8bdd", "\u533a\u57df", "\u5f85\u7528", "\u5f85\u7528", "\u4e3b\u5a5a", "\u4e3b\u5a5a", "\u65b0\u90ce", "\u65b0\u90ce", "\u65b0\u5a18", "\u65b0\u5a18"};
	Vector entries;
	Vector entryValues;
	String focusName;
	short mode;
	int counter;
	String[] options2;
	private short firstVisible;
	short index;
	byte flags2;
	private byte pageSize;
	private short cameraStep;
	private byte pendingFlag;
	byte lastCode;
	private byte arrowDirection;
	private boolean arrowActive;
	private int arrowTick;
	private String pendingText;
	private int pendingCount;
	private int cursor;
	private int blockHeight;
	private int blockTop;
	private String[] options;
	private int info;
	private boolean canAccept;
	private short iconWidth;
	private byte iconLine;
	private byte iconIndex;
	private byte ownerLevel;
	private short hitCount;
	private int lastClick;
	private int frameCount;
	boolean dirty;
	private boolean dirty2;
	private short ownerLevel2;
	public byte dirtyFlag;
	private short[][] positionHistory;
	public int[] ids;
	public String[] names;
	public short[] posX;
	public short[] posY;
	private int[] coordX;
	private byte[] coordFlags;
	private short[][] frameSetX;
	private short[][] frameSetY;
	private byte[] flags;
	private byte[] groupB;
	private int[] armor;
	private int[][] buffIds;
	private byte[][] buffLevels;
	public short[] costs;
	private long[] expires;
	private byte[] actionCodes;
	private byte[] damage;
	private boolean[] enabledFlags;
	public byte[] attackTypes;
	private byte[] guildIds;
	private int[][] memberStats;
	private int[][] memberPrevStats;
	private byte[] attackTimer;
	private boolean[] active3;
	private byte[] kind;
	private int[] exps;
	private int[] hpValues;
	private int[] mpValues;
	private boolean[] locked;
	private short[] gold;
	private short[] hpMax;
	private byte[] grades;
	public boolean[] activeFlags;
	private BattleEffect[] items;
	private BattleEffect[] bubbles;
	private int[][] bubble;
	public int[] bits;
	private byte[] ammo;
	private byte[] barValue;
	private short[] effectIds;
	private boolean[] hasExtraZ;
	private short[] extraX;
	private short[] deaths;
	public short count;
	private Hashtable byNameTable;
	private Hashtable byIdTable;
	public int[][][][][] cursorGrid;
	boolean closing;
	byte sortMode;
	String selectedName;
	private short anchorX;
	private short anchorY;
	private boolean isStall;
	Vector[] groups;
	private int balance;
	private byte actions;
	Vector chatMessages;
	String currentName;
	byte subState;
	private int[] colorMap;
	private byte animFrame;
	public Form form;
	private Command okCommand;
	private Command cancelCommand;
	private TextField inputField;
	private byte bannerOffset;
	private static String[] keyLabels = {"\u653b", "*", "#", "##", "0"};
	private String extraText;
	private String pendingKey;
	public int cursorColumn;
	boolean blocked;
	private boolean askingName;
	private boolean askingText;
	private short bannerScroll;
	boolean active;
	byte flagS;
	private byte cooldownCounter;
	private static byte[] bases = {4, 4, 6, 7, 1, 1, 1, 1, 5, 8, 2, 0, 0, 0, 0, 3, 7, 5, 4, 0, 0, 10, 9, 0, 0, 0, 0};
	static final String[] statTexts = {"\u65e0\u6cd5\u79fb\u52a8", "\u79fb\u52a8\u51cf\u901f", "\u5373\u6b7b\u72b6\u6001",
			"\u4e2d\u6bd2\u51cf\u8840", "\u51cf\u5c11\u7269\u653b", "\u51cf\u5c11\u7269\u9632",
			"\u51cf\u5c11\u9b54\u653b", "\u51cf\u5c11\u9b54\u9632", "\u79fb\u52a8\u52a0\u901f",
			"\u89d2\u8272\u65e0\u654c", "\u6301\u7eed\u52a0\u8840", "\u52a0\u5f3a\u7269\u653b",
			"\u52a0\u5f3a\u7269\u9632", "\u52a0\u5f3a\u9b54\u653b", "\u52a0\u5f3a\u9b54\u9632",
			"\u9b54\u8f6c\u751f\u547d", "\u6301\u7eed\u4f24\u5bb3", "\u52a0\u5feb\u95ea\u8eb2",
			"\u5c5e\u6027\u964d\u4f4e", "\u589e\u52a0\u7269\u653b", "\u589e\u52a0\u7269\u9632",
			"\u5bd2\u971c\u62a4\u4f53", "\u706b\u7130\u76fe", "\u52a0\u5f3a\u7269\u653b", "\u52a0\u5f3a\u7269\u9632",
			"\u52a0\u66b4\u51fb\u7387", "\u8f6c\u79fb\u4f24\u5bb3"};
	static final byte baseCount = (byte) bases.length;
	private short[] scratch;

	public ActorTracker(GameCanvas canvas)
	{
		active2 = true;
		entries = new Vector();
		entryValues = new Vector();
		focusName = null;
		options2 = null;
		firstVisible = 0;
		index = 0;
		flags2 = 0;
		// Sets how many rows fit on one page. For example, a screen height of 320 and a line
		// height of 16 give 320 / 20 = 16 rows. The value must stay above zero because drawList
		// divides by it. It is cast to byte, so results above 127 wrap.
		pageSize = (byte) (GameCanvas.screenHeight / (GameCanvas.lineHeight + 4));
		pendingText = null;
		pendingCount = 0;
		cursor = 0;
		blockHeight = GameCanvas.lineHeight << 1;
		blockTop = 0;
		options = null;
		iconIndex = -1;
		lastClick = 0;
		frameCount = 0;
		dirty = false;
		dirty2 = false;
		dirtyFlag = 0;
		positionHistory = new short[4][2];
		ids = new int[GameCanvas.maxActors];
		names = new String[GameCanvas.maxActors];
		posX = new short[GameCanvas.maxActors];
		posY = new short[GameCanvas.maxActors];
		coordX = new int[GameCanvas.maxActors];
		coordFlags = new byte[GameCanvas.maxActors];
		frameSetX = new short[GameCanvas.maxActors][4];
		frameSetY = new short[GameCanvas.maxActors][4];
		flags = new byte[GameCanvas.maxActors];
		groupB = new byte[GameCanvas.maxActors];
		armor = new int[GameCanvas.maxActors];
		buffIds = new int[GameCanvas.maxActors][8];
		buffLevels = new byte[GameCanvas.maxActors][8];
		costs = new short[GameCanvas.maxActors];
		expires = new long[GameCanvas.maxActors];
		actionCodes = new byte[GameCanvas.maxActors];
		damage = new byte[GameCanvas.maxActors];
		enabledFlags = new boolean[GameCanvas.maxActors];
		attackTypes = new byte[GameCanvas.maxActors];
		guildIds = new byte[GameCanvas.maxActors];
		memberStats = new int[GameCanvas.maxActors][5];
		memberPrevStats = new int[GameCanvas.maxActors][5];
		attackTimer = new byte[GameCanvas.maxActors];
		active3 = new boolean[GameCanvas.maxActors];
		kind = new byte[GameCanvas.maxActors];
		exps = new int[GameCanvas.maxActors];
		hpValues = new int[GameCanvas.maxActors];
		mpValues = new int[GameCanvas.maxActors];
		locked = new boolean[GameCanvas.maxActors];
		gold = new short[GameCanvas.maxActors];
		hpMax = new short[GameCanvas.maxActors];
		grades = new byte[GameCanvas.maxActors];
		activeFlags = new boolean[GameCanvas.maxActors];
		items = new BattleEffect[GameCanvas.maxActors];
		bubbles = new BattleEffect[GameCanvas.maxActors];
		bubble = new int[GameCanvas.maxActors][5];
		bits = new int[GameCanvas.maxActors];
		ammo = new byte[GameCanvas.maxActors];
		barValue = new byte[GameCanvas.maxActors];
		effectIds = new short[GameCanvas.maxActors];
		hasExtraZ = new boolean[GameCanvas.maxActors];
		extraX = new short[GameCanvas.maxActors];
		deaths = new short[GameCanvas.maxActors];
		count = 0;
		byNameTable = new Hashtable();
		byIdTable = new Hashtable();
		cursorGrid = new int[3][2][9][2][5];
		closing = false;
		selectedName = null;
		groups = null;
		chatMessages = new Vector();
		currentName = null;
		colorMap = null;
		bannerOffset = -10;
		cursorColumn = 0;
		scratch = new short[baseCount];
		game = canvas;
		display2 = game.view;
		// rowColors lives on the shared canvas, so only the first tracker fills it and later
		// trackers reuse it.
		if (game.rowColors == null)
		{
			game.rowColors = new int[GameCanvas.screenWidth];
			for (int i = 0; i < GameCanvas.screenWidth; i++)
				game.rowColors[i] = GameCanvas.backgroundColors[game.colorIndex];

		}
		// colorMap was set to null just above, so this fill always runs in the constructor.
		if (colorMap == null)
		{
			colorMap = new int[GameCanvas.screenWidth];
			for (int i = 0; i < GameCanvas.screenWidth; i++)
				colorMap[i] = 0x33000000;

		}
		if (chatPanel == null)
			chatPanel = new ChatPanel(game);
	}

	/**
	 * Dispatches a menu code. Panels are created on first use and kept. Codes 5 to 9 and any
	 * unlisted code do nothing. The casts to PacketHandler require display2 to be one at runtime,
	 * or they throw ClassCastException.
	 */
	final void handleCommand(byte code)
	{
		switch (code)
		{
			case 0:
				if (listMenu == null)
					listMenu = new MenuPanel(game);
				listMenu.open();
				return;

			case 1:
				cursor2.open();
				display2.finishAction(true);
				return;

			case 2:
				if (battleHandler == null)
					battleHandler = new GroupPanel(game);
				battleHandler.keepOpen = true;
				battleHandler.mode = 2;
				battleHandler.select(0);
				active2 = true;
				display2.finishAction(true);
				return;

			case 3:
				// A stalling player sends no request, and the action is not finished here.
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
				if (battleHandler == null)
					battleHandler = new GroupPanel(game);
				battleHandler.select(0);
				battleHandler.mode = 0;
				display2.finishAction(true);
				return;

			case 11:
				if (GameCanvas.serviceState == 1)
				{
					display2.queueMessage("\u6682\u505c\u4f7f\u7528.", (byte) 0);
					return;
				}
				if (game.player.isStalling)
				{
					display2.queueMessage("\u4f60\u5df2\u7ecf\u5728\u6446\u644a,\u65e0\u6cd5\u91cd\u590d\u6446\u644a\u3002", (byte) 0);
					return;
				}
				if (battleHandler == null)
					battleHandler = new GroupPanel(game);
				battleHandler.select(0);
				battleHandler.mode = 1;
				display2.finishAction(true);
				return;

			case 12:
				if (battleHandler != null)
					battleHandler.selection = 0;
				((PacketHandler) display2).kind = 31;
				return;

			case 13:
				cursor2.openAt(-1);
				display2.finishAction(true);
				return;

			case 20:
				sendChatMessage(null, (byte) 0);
				return;

			case 21:
				game.chat.open();
				return;

			case 22:
				if (display == null)
					display = new FriendManager(game);
				if (guildPanel == null)
					guildPanel = new GuildPanel(game);
				FriendManager.sendQuery(0);
				display2.finishAction(true);
				return;

			case 23:
				if (display == null)
					display = new FriendManager(game);
				display.pendingRefresh = true;
				FriendManager.sendQuery(1);
				display2.finishAction(true);
				return;

			case 30:
				game.player.resetState();
				if (guildPanel == null)
					guildPanel = new GuildPanel(game);
				closing = true;
				((PacketHandler) display2).kind = 0;
				sortMode = 0;
				return;

			case 31:
				if (!game.player.inTeam)
				{
					display2.queueMessage("\u4f60\u4e0d\u5728\u7ec4\u961f\u72b6\u6001.", (byte) 0);
					return;
				}
				cursor2.mode = CursorPanel.teamMode;
				cursor2.selection = 0;
				((PacketHandler) display2).kind = 56;
				return;

			case 32:
				if (game.player.guildId >= 0)
				{
					cursor2.mode = CursorPanel.guildMode;
					cursor2.selection = 0;
					((PacketHandler) display2).kind = 55;
					return;
				} else
				{
					display2.queueMessage("\u4f60\u8fd8\u672a\u52a0\u5165\u516c\u4f1a.", (byte) 0);
					return;
				}

			case 33:
				sendRequest(101);
				return;

			case 34:
				ActorTracker self = this;
				// reset() runs before the list switches to code 29, so the request list opens at
				// its first row with no scroll offset.
				reset();
				self.lastCode = 29;
				self.options2 = new String[] {
					"\u540c\u610f", "\u62d2\u7edd", "\u89c2\u5bdf"
				};
				self.display2.finishAction(true);
				// The packet is queued only if every write succeeds. Any exception leaves nothing
				// queued and returns silently.
				try
				{
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					DataOutputStream out;
					(out = new DataOutputStream(buffer)).writeShort(3500);
					out.writeUTF(self.game.player.name);
					NetworkClient.enqueue(buffer.toByteArray());
					out.close();
					break;
				}catch (Exception ex)
				{
					return;
				}

			case 40:
				if (game.rewardPanel == null)
					game.rewardPanel = new RewardPanel(game);
				((PacketHandler) display2).kind = -36;
				return;

			case 41:
				if (battleHandler == null)
					battleHandler = new GroupPanel(game);
				battleHandler.mode = 5;
				sendRequest(128);
				return;

			case 50:
				if (game.listPanel == null)
					game.listPanel = new ListPanel(game);
				game.listPanel.open();
				return;

			case 51:
				display2.selectedId = game.targetId;
				display2.openTarget();
				display2.isLoading = true;
				return;

			case 52:
				cursor2.mode = CursorPanel.otherMode;
				cursor2.selection = 0;
				((PacketHandler) display2).kind = -87;
				return;

			case 53:
				sendRequest(100);
				return;

			case 54:
				flags2 = 0;
				((PacketHandler) display2).kind = 70;
				break;
		}
	}

	/**
	 * Packet layout: short 2009, int -1, two bytes of -1, then int request. Request 105 also
	 * appends battleHandler.targetSlot, so battleHandler must exist for that code.
	 */
	public final void sendRequest(int request)
	{
		try
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out;
			(out = new DataOutputStream(buffer)).writeShort(2009);
			out.writeInt(-1);
			out.writeByte(-1);
			out.writeByte(-1);
			out.writeInt(request);
			if (request == 105)
				out.writeShort(battleHandler.targetSlot);
			NetworkClient.enqueue(buffer.toByteArray());
			out.close();
		} catch (Exception ex)
		{
		}
		// Runs even when building the packet failed, so the menu action always closes.
		display2.finishAction(true);
	}

	public final void sendChatMessage(String target, byte channel)
	{
		// A message addressed to the player's own name is refused before the chat composer opens.
		if (target != null && target.equals(game.player.name))
		{
			game.view.queueMessage("\u4e0d\u80fd\u5411\u81ea\u5df1\u53d1\u51fa\u6d88\u606f.", channel);
			return;
		}
		// Chat mode 5 is replaced with 0 before composing.
		if (game.chat.mode == 5)
			game.chat.mode = 0;
		game.chat.compose(target, channel);
	}

	// Takes the text from index 4 up to one character before the first ':'
	private static String extractSender(String line)
	{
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
	private static boolean isSenderFlagged(String line)
	{
		if (line != null && line.length() != 0)
		{
			try
			{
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
		firstVisible = 0;
		index = 0;
		flags2 = 0;
		// The scroll start of 5 matches the default text x in drawList.
		cameraStep = 5;
		pendingFlag = 0;
	}

	public final void drawList(Vector rows)
	{
		// Lists 28, 16 and 104 shift their text to x 18 to leave room for the status icon drawn at
		// x 2 or 3.
		int textX = 5;
		if (lastCode == 28 || lastCode == 16 || lastCode == 104)
			textX = 18;
		short panelWidth = (short) (GameCanvas.screenWidth - textX - 4);
		game.drawPanel((byte) 15, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 1, true);
		String title = null;
		switch (lastCode)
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
				// Pages are rounded up. For example, 25 entries with a page size of 10 give 3
				// pages, and index 12 is shown as page 2.
				int pageCount = entries.size() / pageSize;
				if (entries.size() % pageSize > 0)
					pageCount++;
				int curPage = index / pageSize + 1;
				if (pageCount > 0)
				{
					game.drawNumber(26, 15, (long) curPage, 24);
					game.drawRegion(26, 15, 5, 7, 50, 0, game.images[5], 0);
					game.drawNumber(33, 15, (long) pageCount, 20);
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
					game.drawNumber(26, 15, (long) curPage, 24);
					game.drawRegion(26, 15, 5, 7, 50, 0, game.images[5], 0);
					game.drawNumber(33, 15, (long) pageCount, 20);
				}
				game.drawNumber(GameCanvas.screenWidth - 5, 15, (long) game.view.listCount, 24);
				game.drawRegion((GameCanvas.screenWidth - 5) - 21, 15, 5, 7, 50, 0, game.images[5], 0);
				game.drawNumber((GameCanvas.screenWidth - 5) - 21, 15, (long) game.view.listTotal, 24);
				break;
			}
		}
		game.graphics.setColor(GameCanvas.colors[2][0]);
		game.graphics.drawString(title, GameCanvas.screenWidth / 2, 5, 17);
		game.drawPanel((byte) 15, 0, 0, GameCanvas.screenWidth, 30, false);
		// An empty list still draws the frame and title but no rows or arrows.
		if (rows.isEmpty())
			return;
		if (((PacketHandler) display2).kind == 26)
		{
			// Auto-stepping starts only after 12 frames of arrowActive, then steps on every other
			// frame. Direction 0 goes through advance() and any other direction through
			// showArrow(). Leaving handler kind 26 cancels it.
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
		// Stops at the page end or the last row. entryValues must line up with rows: it holds
		// Short for lists 28, 16 and 104 and Byte for list 29. Any other type throws
		// ClassCastException.
		for (int row = 0; row < pageSize && firstVisible + row < rows.size(); row++)
		{
			String label = (String) rows.elementAt(firstVisible + row);
			if (lastCode == 28 || lastCode == 16 || lastCode == 104)
			{
				itemState = ((Short)entryValues.elementAt(firstVisible + row));
			} else
			if (lastCode == 29)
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
					label = (new StringBuffer()).append("[").append(label).append("] \u9080\u8bf7\u4f60\u52a0\u5165\u516c\u4f1a").toString();
				else
				if (6 == ((Byte)entryValues.elementAt(firstVisible + row)))
					label = (new StringBuffer()).append("[").append(label).append("] \u8bf7\u6c42\u4e0e\u4f60\u51b3\u6597").toString();
				else
				if (7 == ((Byte)entryValues.elementAt(firstVisible + row)))
					label = (new StringBuffer()).append("[").append(label).append("] \u8bf7\u6c42\u4e0e\u4f60\u4ea4\u6362\u7269\u54c1").toString();
				else
				if (8 == ((Byte)entryValues.elementAt(firstVisible + row)))
					label = (new StringBuffer()).append("[").append(label).append("] \u8bf7\u6c42\u4e0e\u4f60\u6210\u4e3a\u60c5\u4fa3").toString();
			if (row == index - firstVisible)
			{
				game.graphics.setColor(GameCanvas.colors[2][1]);
				game.graphics.fillRect(textX - 2, 35 + row * GameCanvas.lineHeight - 2, panelWidth + 2, GameCanvas.lineHeight + 2);
				game.graphics.setColor(GameCanvas.colors[2][0]);
				switch (lastCode)
				{
					case 16:
						if (isMarked(itemState))
						{
							game.graphics.setColor(GameCanvas.colors[0][0]);
						}
						if (hasFlag10(itemState))
						{
							game.drawRegion(3, 35 + row * GameCanvas.lineHeight, 12, 12, 132, 0, game.images[8], 0);
						}
						break;

					case 28:
						// For list 28, the friend arrays in display are indexed by the same row
						// position, so they must be at least as long as rows.
						if (display.friendExtraList[firstVisible + row] == 1)
						{
							game.graphics.setColor(65358);
						}
						if (itemState == 1)
						{
							game.graphics.setColor(16768256);
							if (!GameCanvas.simpleMode)
								if (display.friendStateList[firstVisible + row] == 1)
								{
									game.drawRegion(3, 35 + row * GameCanvas.lineHeight, 12, 12, 216, 0, game.images[8], 0);
								} else
								{
									game.drawRegion(3, 35 + row * GameCanvas.lineHeight, 20, 20, (1 - display.menuIcons[firstVisible + row]) * 20, 0, game.images[29], 0);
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
				// Labels wider than the panel scroll left after a short delay and wrap around
				if (GameCanvas.font.stringWidth(label) > (int) panelWidth)
				{
					if (pendingFlag > 10)
						cameraStep -= 3;
					else
						pendingFlag++;
					if ((int) cameraStep + GameCanvas.font.stringWidth(label) < 0)
					{
						cameraStep = (short) (GameCanvas.screenWidth - 5);
					}
					game.graphics.setClip(textX, (35 + row * GameCanvas.lineHeight) - 1, panelWidth, GameCanvas.lineHeight + 1);
					game.graphics.drawString(label, cameraStep, 35 + row * GameCanvas.lineHeight, 0);
					game.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				} else
				{
					game.graphics.drawString(label, textX, 35 + row * GameCanvas.lineHeight, 0);
				}
			} else
			{
				game.graphics.setColor(GameCanvas.colors[2][0]);
				switch (lastCode)
				{
					case 16:
						if (isMarked(itemState))
						{
							game.graphics.setColor(GameCanvas.colors[0][0]);
						}
						if (hasFlag10(itemState))
						{
							game.drawRegion(3, 35 + row * GameCanvas.lineHeight, 12, 12, 132, 0, game.images[8], 0);
						}
						break;

					case 28:
						if (display.friendExtraList[firstVisible + row] == 1)
						{
							game.graphics.setColor(65358);
						}
						if (itemState == 1)
						{
							game.graphics.setColor(16768256);
							if (!GameCanvas.simpleMode)
								if (display.friendStateList[firstVisible + row] == 1)
								{
									game.drawRegion(3, 35 + row * GameCanvas.lineHeight, 12, 12, 216, 0, game.images[8], 0);
								} else
								{
									game.drawRegion(3, 35 + row * GameCanvas.lineHeight, 20, 20, (1 - display.menuIcons[firstVisible + row]) * 20, 0, game.images[29], 0);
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
				// Unselected rows never scroll; long labels are cut off by the clip.
				game.graphics.setClip(textX, (35 + row * GameCanvas.lineHeight) - 1, panelWidth, GameCanvas.lineHeight + 1);
				game.graphics.drawString(label, textX, 35 + row * GameCanvas.lineHeight, 0);
				game.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			}
		}

		if (firstVisible > 0)
		{
			// The up arrow shows only when rows are hidden above, and the down arrow only when
			// more than a page remains below. Both bob by one pixel on a six-frame cycle.
			game.drawArrow(GameCanvas.screenWidth - 16, 35 + (GameView.frameCounter % 6 != 0 ? 1 : -1), 0);
		}
		if (firstVisible < rows.size() - pageSize)
		{
			game.drawArrow(GameCanvas.screenWidth - 16, (GameCanvas.screenHeight - 23) + (GameView.frameCounter % 6 != 0 ? -1 : 1), 2);
		}
	}

	public final void hideArrow()
	{
		arrowActive = false;
	}

	/**
	 * Moves the selection down one row and restarts label scrolling for the new row.
	 */
	public final void showArrow()
	{
		// arrowTick resets only when stepping newly starts, so the 12-frame delay in drawList
		// applies once per hold.
		if (!arrowActive)
		{
			arrowTick = 0;
		}
		arrowDirection = 1;
		arrowActive = true;
		cameraStep = 5;
		if (lastCode == 28)
		{
			cameraStep = 18;
		}
		pendingFlag = 0;
		index++;
		// Stepping past the last entry wraps to the top through reset().
		if (index > (entries.size() - 1))
		{
			reset();
			return;
		}
		// Paging jumps a whole page at a time, so the selection lands on the first row of the next
		// page.
		if (firstVisible + pageSize - 1 < index)
			firstVisible += pageSize;
	}
}
