import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;

public final class ActorTracker {
	private GameCanvas canvas;
	GameView view;
	protected GroupPanel groupPanel;
	protected Inventory inventory;
	private FriendManager friendManager;
	protected ChatPanel chatPanel;
	public CursorPanel cursorPanel;
	/**
	 * Indexed by the channel number from updateChat.
	 */
	static final int[] colorPalette =
		{0xfffffe, 0x77ff77, 0x77ffff, 0xffbb55, 0xFFFF00, 0xfffffe, 0xfffffe, 0xfffffe, 0xfffffe,
		0x60ff00, 0x60ff00, 0xff0000, 0xff0000, 0xff0000, 0xff0000
	}; //聊天频道颜色
	Vector entryValues = new Vector();
	String selectedName = null;
	int counter;
	String[] lines = null;
	boolean canAccept;
	byte flagS;
	public int cursorColumn = 0;

	private short firstVisible = 0;
	private short cameraStep;
	private byte arrowDirection;

	private String pendingText = null;
	private int pendingCount = 0;		//弹窗偏移量               
	private int cursor = 0;			    //弹窗Y 坐标 缓动坐标            
	private int blockTop = 0;           //弹窗Y 坐标  真实位置             
	private int blockHeight = GameCanvas.lineHeight << 1; //弹窗高度            
	private String[] options = null;   //弹窗参数             
	private int info;                  //弹窗颜色            
	private boolean confirmFlag;			//弹窗标识			
	private short ownerLevel;
	byte sortMode;

	private byte blockType;			//频道下标
	private byte iconIndex = -1;		//头像下标
	private byte iconLine;		    //行
	private short iconWidth;		//宽
	private int lastClick = 0;
	private short anchorY;
	private int frameCount = 0;
	boolean dirty2 = false;			//申请弹窗标识
	private boolean dirty = false;

	public byte dirtyFlag = 0;			//坐标轨迹标识
	private short positionHistory[][] = new short[4][2];//坐标轨迹序列
	private int coordX[] = new int[GameCanvas.maxActors];
	private byte coordFlags[] = new byte[GameCanvas.maxActors];
	private short frameSetY[][] = new short[GameCanvas.maxActors][4];
	private byte flags[] = new byte[GameCanvas.maxActors];
	private int buffIds[][] = new int[GameCanvas.maxActors][8];
	private byte buffLevels[][] = new byte[GameCanvas.maxActors][8];
	private byte actionCodes[] = new byte[GameCanvas.maxActors];
	public boolean activeFlags[] = new boolean[GameCanvas.maxActors];
	public int bits[] = new int[GameCanvas.maxActors];
	private byte ammo[] = new byte[GameCanvas.maxActors];
	public short count = 0;
	private Hashtable byNameTable = new Hashtable();


	String currentName = null;
	private int colorMap[] = null; //过场 
	private byte animFrame; //过场效果
	private byte bannerOffset = -10; //提示
	private short bannerScroll; //提示缓动 
	boolean bannerShown; //提示标识 
	private byte cooldownCounter;


	private static byte bases[] = new byte[] {4, 4, 6, 7, 1, 1, 1, 1, 5, 8, 2, 0, 0, 0, 0, 3, 7, //效果对应图标下标
		5, 4, 0, 0, 10, 9, 0, 0, 0, 0};
	static final byte baseCount = (byte) bases.length;
	/**
	 * Holds one slide-in x per effect, so effectCount must not exceed baseCount.
	 */
	private short scratch[] = new short[baseCount]; //效果图标滑入位置


	public final void updateChat() {
		ActorTracker self = this;

		String message;
		boolean empty = false;
		synchronized (self.canvas.messageQueue) {
			empty = self.canvas.messageQueue.isEmpty();
		}
		// Only one queued message is taken, and only once the previous popup has scrolled away and
		// cleared options.
		if (self.options == null && !empty) {
			synchronized (self.canvas.messageQueue) {
				message = (String) self.canvas.messageQueue.elementAt(0);
				self.canvas.messageQueue.removeElementAt(0);
				byte channel;
				if (message == null) {
					channel = -1;
				} else if (message.length() != 0) {
					int channelCount = channelNames.length;
					// The channel tag is the two characters after the first one; a tag not in
					// channelNames gives -1.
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
				self.blockType = channel;
				// Channel 5 makes the popup grow to fit every line, scroll 1px per frame and blink
				// red.
				if (self.blockType == 5) {
					self.dirty = true;
				} else {
					self.dirty = false;
				}

				String nameM;
				if ((nameM = parseTitle(message)).length() > 0) { //解析名称
					self.confirmFlag = parseFlag(message);
					if (self.confirmFlag) {
						// The four spaces added after the name leave room for the 12px badge,
						// which is drawn at this x (the width of "[channel]name").
						self.ownerLevel = (short) Font.getFont(0, 0, 8).stringWidth(
							"[" + channelNames[self.blockType] + "]" + nameM);
					} else {
						self.ownerLevel = -1;
					}
					self.info = colorPalette[self.blockType];  //Color
					String content;
					if ((content = message.substring(message.indexOf(":") + 1)).length() > 1) { //解析内容
						try {
							String prefix;
							int slashIndex = content.indexOf("/");
							self.iconIndex = -1;
							// A "/" plus one character is an icon key. It is replaced by padding,
							// and the prefix is wrapped to find the line and x where the icon is
							// drawn.
							if (slashIndex >= 0 &&
								-1 != (self.iconIndex = self.view.parseSlotKey(
								content.substring(slashIndex, slashIndex + 2)))) {
								self.buildPadding();
								prefix = content.substring(0, slashIndex);
								content = prefix + self.pendingText +
									content.substring(slashIndex + 2, content.length());
								String[] wrapped =
									self.canvas.wrapText(
									"[" + channelNames[self.blockType] + "]" + nameM +
									(self.confirmFlag ? "    " : "") + ":" + prefix,
									GameCanvas.screenWidth, false); //计算长度
								self.iconLine = (byte) (wrapped.length - 1);
								self.iconWidth = (short) (GameCanvas.font.
									stringWidth(wrapped[wrapped.length - 1]) + 1);
							} else {
								self.iconIndex = -1;
							}
						} catch (Exception e) {
						}
					} else {
						self.iconIndex = -1;
					}
					message = "[" + channelNames[self.blockType] + "]" + nameM +
						(self.confirmFlag ? "    " : "") + ":" + content;
					// Log 0 gets every channel except 3. Channel 5 goes to all five logs.
					if (self.blockType != 3 || self.blockType == 5) {
						self.canvas.chatLog.addMessage(0, message, self.blockType, self.iconIndex,
							self.ownerLevel);
					}

					if (self.blockType == 4 || self.blockType == 5) {
						self.canvas.chatLog.addMessage(1, message, self.blockType, self.iconIndex,
							self.ownerLevel);
					}

					if (self.blockType == 2 || self.blockType == 5 ) {
						self.canvas.chatLog.addMessage(2, message, self.blockType, self.iconIndex,
							self.ownerLevel);
					}

					if (self.blockType == 1 || self.blockType == 5 ) {
						self.canvas.chatLog.addMessage(3, message, self.blockType, self.iconIndex,
							self.ownerLevel);
					}

					// Channel 3 and 5 messages with any of these request phrases raise dirty2.
					if (self.blockType == 3 || self.blockType == 5) {
						if (message.indexOf("申请加入") != -1) {
							self.dirty2 = true;
						} else if (message.indexOf("邀请你加入") != -1) {
							self.dirty2 = true;
						} else if (message.indexOf("申请你的保护") != -1) {
							self.dirty2 = true;
						} else if (message.indexOf("请求加入公会") != -1) {
							self.dirty2 = true;
						} else if (message.indexOf("邀请加入公会") != -1) {
							self.dirty2 = true;
						} else if (message.indexOf("发出决斗请求") != -1) {
							self.dirty2 = true;
						} else if (message.indexOf("请求退出你的公会") != -1) {
							self.dirty2 = true;
						} else if (message.indexOf("请求交换物品") != -1) {
							self.dirty2 = true;
						} else if (message.indexOf("向你求爱，请在菜单->社会->请求列表中处理") != -1) {
							self.dirty2 = true;
						} 

						self.canvas.chatLog.addMessage(4, message, self.blockType, self.iconIndex,
							self.ownerLevel);
					}

				}

			}

			self.options =
				self.canvas.wrapText(message, GameCanvas.screenWidth, self.blockType == 3);
			if (self.dirty && self.options.length > 2) {
				self.blockHeight = GameCanvas.lineHeight * self.options.length;
			} else {
				self.blockHeight = GameCanvas.lineHeight << 1; //h
			}
			self.blockTop = GameCanvas.screenHeight - self.blockHeight; //top
			self.cursor = GameCanvas.screenHeight; //底部

			self.pendingCount = 1; //left
			// frameCount is the end point: the popup starts at the bottom of the screen and moves
			// up until cursor has passed blockTop by the height of all lines.
			self.lastClick = self.options.length; //行数
			self.frameCount =
				self.blockTop - self.lastClick * GameCanvas.lineHeight; //最大位置
		} else if (self.options != null) {
			if (((self.canvas.overlayMode != 1 && ((GameScreen) self.view).kind == 0) ? true : false)) {
				self.drawRgb(self.canvas.shadeBuffer, 0, self.blockTop, GameCanvas.screenWidth,
					self.blockHeight);
				self.canvas.graphics.setColor(self.info); //color

				self.canvas.graphics.setClip(0, self.blockTop, GameCanvas.screenWidth, self.blockHeight);

				int drawTop = self.cursor;
				// The text is never drawn lower than 2px below the top of the block, so it sits
				// still while cursor moves up through the block.
				if (drawTop > self.blockTop + 2) {
					drawTop = self.blockTop + 2; //top
				}
				if (self.dirty) {
					// With GS/4 % 3 the text is red for two of every three periods and the channel
					// colour for the third.
					if (GameView.GS/4 % 3 != 0) {
						self.canvas.graphics.setColor(0xff0000); //color
					}
				}
				for (int line = 0; line < self.lastClick; ++line) {
					self.canvas.graphics.drawString(self.options[line], self.pendingCount,
						drawTop + line * (GameCanvas.lineHeight + 1), 20);
					if (line == self.iconLine && self.iconIndex >= 0) {
						if (!GameCanvas.lowGraphics) {
							self.canvas.drawRegion(self.iconWidth,
								drawTop + line * (GameCanvas.lineHeight + 1) +
								(GameCanvas.lineHeight - 12) / 2, 12, 12,
								(self.iconIndex % 5) * 12, (self.iconIndex / 5) * 12,
								self.canvas.images[13], 0);
						}
					}
					if (line == 0 && self.confirmFlag) {
						self.canvas.drawRegion(self.ownerLevel, drawTop + 2, 12, 12, 216,
							0, self.canvas.images[8], 0);
					}
				}
				self.canvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			}
			if (self.cursor >= self.frameCount) { //最大位置
				self.cursor -= self.dirty ? (byte) 1 : self.canvas.scrollSpeed;
			} else {
				self.options = null;
			}
		}
		if (((GameScreen) self.view).kind == 0) {
			self.bannerShown = false;
		}
		if (self.flagS == 1 && ((GameScreen) self.view).kind == 71 && self.canvas.hud.notice.state == 1) {
			if (self.bannerShown) {
				if (self.canvas.hud.notice.text != null) {
					self.drawBanner(self.canvas.hud.notice.text, GameCanvas.colorTable[4][0]);
				}
			}
		} else if (self.flagS == 0 && !self.canvas.player.isDead() && ((GameScreen) self.view).kind != 0) {
			if (self.bannerShown) {
				self.drawBanner(
					"你正处于被攻击状态" + (GameView.connState != 0 ? ",请在安全区域内进行相关操作." : ".") +
					"", GameCanvas.colorTable[4][0]);
			}

		}

		// The position is recorded every 8th frame. dirtyFlag only counts up once it is above 0.
		if (self.cursorColumn % 8 == 0) {
			if (self.dirtyFlag > 0) {
				self.dirtyFlag++;
			}
			self.recordPosition(); //位置轨迹
		}
		self.cursorColumn++;


		if (!self.canAccept && self.canvas.player.isDead() && ((GameScreen) self.view).kind != 97
			&& ((GameScreen) self.view).kind == 0) { //死亡
			String hint;
			if (GameView.connState == 2 &&
				GameView.viewMode == 1) {
				hint = "重伤倒地,请等待队友救援;如放弃副本并返回安全区域,请按左软键.";
			} else {
				hint = "重伤倒地,按左软键返回安全区域.";
			}

			self.drawCenteredPanel(-1000, GameCanvas.screenHeight / 2,
				self.canvas.wrapText(hint, GameCanvas.screenWidth - 10, true), GameCanvas.screenWidth, (byte) 0);

			self.canvas.setSoftKeys("回城", "原地");

		}
	}

	//客户端心跳
	public final void sendHeartbeat() {
		try {
			ByteArrayOutputStream buffer;
			DataOutputStream out = new DataOutputStream(
				buffer = new ByteArrayOutputStream());
			out.writeShort(3505);
			out.writeInt(this.canvas.player.playerId);


			NetworkClient.enqueue(buffer.toByteArray());
			out.close();
		} catch (Exception e) {

		}
	}

	/**
	 * Reverses the packing in sendPath: bits 21 and up hold the first value, then three 7-bit
	 * deltas at shifts 14, 7 and 0. In each delta, bit 6 is the sign and bits 0-5 the size, and
	 * each point adds its delta to the one before.
	 */
	private static short[] unpackCoords(int packed) {
		short[] coords;
		(coords = new short[4])[0] = GameView.echoShort((short)(packed >> 21), false);

		for (byte index = 1; index < 4; ++index) {
			byte shift = (byte)(14 - 7 * (index - 1));
			coords[index] = (short)(coords[index - 1] + GameView.echoShort((short)((packed >> shift & 63) * ((packed >> shift & 64) > 0 ? -1 : 1)), false));
		}

		return coords;
	}

	//位置轨迹
	public final void sendPath() {
		// Nothing is sent in view kinds 4 and 5, and dirtyFlag is kept, so the path keeps growing.
		if (((GameScreen) this.view).kind != 5 &&
			((GameScreen) this.view).kind != 4) {
			int packedX = 0;
			int packedY = 0;
			packedX = packedX | (GameView.echoShort(positionHistory[0][0], true)) << 21;
			packedY |= GameView.echoShort(positionHistory[0][1], true) << 21;
			// Only the dirtyFlag-1 points recorded since the last send are packed; unused 7-bit
			// fields stay zero and decode as no movement.
			for (byte index = 1; index < dirtyFlag; ++index) {
				// Point 1 goes to shift 14, point 2 to 7 and point 3 to 0. A delta of -5 packs as
				// (64|5)=69, so at point 2 it is 69<<7.
				byte shift = (byte) (14 - 7 * (index - 1));
				int deltaX = positionHistory[index][0] - positionHistory[index - 1][0]; //x
				// Steps are capped at 63, so a jump larger than that between two recorded points
				// reaches the server as 63.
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

				// When fastResponseCount is above 19, 255 is sent in place of moveState.
				out.writeByte((NetworkClient.fastResponseCount > 19 ?
					255 : this.canvas.player.moveState));
				NetworkClient.enqueue(buffer.toByteArray());
				out.close();
			} catch (Exception e) {
			}

			// Clearing this makes the next recordPosition call start a new path.
			this.dirtyFlag = 0;
		}
	}

	//状态
	public final void sendStatus(boolean reset) {
		if (((GameScreen) this.view).kind != 5 &&
			((GameScreen) this.view).kind != 4) {
			try {
				ByteArrayOutputStream buffer;
				DataOutputStream out = new DataOutputStream(
					buffer = new ByteArrayOutputStream());
				out.writeShort(2002);
				short statusBits = 0;
				// A reset packet is the opcode and a single byte 1, with no status fields.
				if (reset) {
					out.writeByte(1);
				} else {
					out.writeByte(0);
					// Status bits: 1 dead, 8 specialState, 16 escorting with a live cart, 32
					// hasCart with cartHp of at least 0, and 128 when visibility is 0.
					if (this.canvas.player.isDead()) {
						statusBits = 1;
					}

					if (this.canvas.player.specialState) {
						statusBits |= 8;
					}

					if (this.canvas.player.escorting && this.canvas.player.cartAlive) {
						statusBits |= 16;
					}

					if (this.canvas.player.hasCart && this.canvas.player.cartHp >= 0) {
						statusBits |= 32;
					}

					if (this.canvas.visibility == 0) {
						statusBits |= 128;
					}
									
					out.writeShort(statusBits);
					// In view mode 0 with connState 2, 1 is sent in place of primaryStatus; any
					// other view mode sends 0.
					if (GameView.viewMode == 0) {
						if (GameView.connState == 2) {
							out.writeByte(1);
						} else {
							out.writeByte(this.canvas.primaryStatus);
						}
					} else {
						out.writeByte(0);
					}
					out.writeByte(this.canvas.secondaryStatus);
					out.writeByte(this.canvas.tertiaryStatus);

				}

				NetworkClient.enqueue(buffer.toByteArray());


				out.close();
			} catch (Exception e) {
			}
		}
	}

	//滚动
	public final void drawBanner(String text, int color) {
		// The banner moves 5px per call. text.length()*(lineHeight+5) is used as the scroll
		// length; once it is passed, a banner with bannerShown set is cleared and this call draws
		// nothing.
		this.bannerScroll += 5;
		if (this.bannerScroll > text.length() * (GameCanvas.lineHeight + 5)) {
			this.bannerScroll = 0;
			this.bannerOffset = 0;
			if (this.bannerShown) {
				this.bannerShown = false;
				return;
			}
		}

		this.drawRgb(this.canvas.shadeBuffer, 0, GameCanvas.screenHeight - 20,
			GameCanvas.screenWidth, 18);
		this.canvas.graphics.setColor(0);
		this.canvas.graphics.drawRect(0, GameCanvas.screenHeight - 20,
			GameCanvas.screenWidth, 18);
		this.canvas.graphics.setColor(color);
		this.canvas.graphics.drawString(text, GameCanvas.screenWidth - this.bannerScroll,
			GameCanvas.screenHeight - 19, 20);
	}

	//过场
	public final void updateFade() {
		++this.animFrame;
		// At frame 16 the fade ends: colorMap is reset for the next fade, values 20 and 26 are
		// copied into 16 and 24, and the view switches to kind 38.
		if (this.animFrame > 15) {
			this.animFrame = 0;

			for (int index = 0; index < GameCanvas.screenWidth; ++index) {
				this.colorMap[index] = 0xff000000;
			}
			this.canvas.player.setValue((byte) 16, this.canvas.player.getValue((byte) 20));
			this.canvas.player.setValue((byte) 24, this.canvas.player.getValue((byte) 26));
			this.canvas.player.refreshTiles();
			this.canvas.player.refreshUnits();
			this.canvas.player.followMode = 2;
			((GameScreen) this.view).kind = 38;
		} else {
			for (int index = 0; index < GameCanvas.screenWidth; ++index) {
				// Adds 0x11 to the alpha byte. From 0xff000000 the first add wraps alpha to 0x10,
				// and 14 more adds reach 0xFE on frame 15.
				this.colorMap[index] += 285212672; //渐变
			}
			this.drawRgb(this.colorMap, 0, 0, GameCanvas.screenWidth,
				GameCanvas.screenHeight);
		}
	}

	private void drawDamage() { //战斗效果
		if (!this.canvas.player.isDead() && this.canvas.player.effectCount > 0) {
			byte slot = 0;

			for (int index = 0; index < this.canvas.player.effectCount; ++index) {
				// Each effect icon slides left 30px per frame until it reaches its slot. Ten slots
				// fit in a row, 12px apart starting at x 10, and rows are 12px apart; slot 13 sits
				// at x 46, row 1.
				if (this.scratch[index] > 0) {
					this.scratch[index] -= 30;
				}

				int iconX;
				if (this.scratch[index] > 12 * (slot % 10) + 10) {
					iconX = this.scratch[index];
				} else {
					iconX = 12 * (slot % 10) + 10;
				}

				if (!GameCanvas.lowGraphics) {
					// Effect ids start at 1, so id-1 indexes bases. Ids outside the table draw
					// nothing.
					if (this.canvas.player.effectIds[index] - 1 >= 0 &&
						this.canvas.player.effectIds[index] - 1 < bases.length) {
						this.canvas.drawRegion(iconX, 39 + (slot / 10) * 12, 10, 10,
							bases[(byte) (this.canvas.player.effectIds[index] - 1)] * 10, 0,
							this.canvas.images[27], 0);
					}
				} else {
					int offset = 8;
					// In low graphics, effect ids from 9 to baseCount, except 17 and 19, get a
					// yellow triangle pointing up; all others get a blue triangle pointing down.
					if (this.canvas.player.effectIds[index] > 8 &&
						this.canvas.player.effectIds[index] <= baseCount &&
						this.canvas.player.effectIds[index] != 17 &&
						this.canvas.player.effectIds[index] != 19) {
						this.canvas.graphics.setColor(16776960); //yellow
					} else {
						offset = 0;
						this.canvas.graphics.setColor(255); //蓝色
					}

					this.canvas.graphics.fillTriangle(iconX, 37 + (slot / 10) * 12 + 8 - offset, iconX - 5,
						offset + 37 + (slot / 10) * 12, iconX + 5,
						offset + 37 + (slot / 10) * 12);
				}

				++slot;
			}

			int markerX = this.canvas.player.posX - this.canvas.player.cameraX + 12; //left - left* + 12
			int markerY = this.canvas.player.posY - this.canvas.player.cameraY + (EffectTable.iconOffset + 3);
			// The ones digit of cooldownCounter runs the primary marker and the tens digit the
			// secondary one. When a marker's frame [4] reaches 0, its digit is cleared, so 23
			// becomes 20 and then 0.
			if (this.cooldownCounter % 10 > 0) {
				this.canvas.effectPlayer.draw(markerX, markerY, this.canvas.effectSheet, this.canvas.player.markers.primary, 0);
				this.canvas.effectPlayer.advance(this.canvas.player.markers.primary);
				if (this.canvas.player.markers.primary[4] == 0) {
					this.cooldownCounter = (byte) (this.cooldownCounter / 10 * 10);
				}
			}

			if (this.cooldownCounter / 10 > 0) {
				int secondX = this.canvas.player.posX - this.canvas.player.cameraX + 3; //left - left* + 3
				int secondY = this.canvas.player.posY - this.canvas.player.cameraY - -10;
				this.canvas.effectPlayer.draw(secondX, secondY, this.canvas.effectSheet, this.canvas.player.markers.secondary, 0);
				this.canvas.effectPlayer.advance(this.canvas.player.markers.secondary);
				if (this.canvas.player.markers.secondary[4] == 0) {
					this.cooldownCounter %= 10;
				}
			}
		}
	}




}
