/**
 * Plays one procedural battle effect at a time on host.graphics. init sets facing and origin.
 * start then lays out copy points in world space from the effect id and level, and may seed
 * particles and per-id state. update runs once per frame: it draws every copy against the player
 * camera, steps particles and advances frame. Particles sit in per-copy parallel arrays that
 * spawnParticles replaces wholesale, so a burst started mid-frame affects every copy. running
 * blocks new starts until update finds all copies done, and getScreenPoints reports hit rectangles
 * relative to the origin while a run is active.
 */
public final class BattleEffect {

	/**
	 * Canvas whose graphics, player camera, cursor, effect player and effect sheet all drawing and
	 * timing here go through; set once by the constructor.
	 */
	private GameCanvas host = null;

	/**
	 * Twelve x, y offsets, each exactly 5 from the origin, stepping once around a circle. Case 13
	 * of update scales them by a radius and indexes them modulo 12, so adding one to the index
	 * moves one step along the circle.
	 */
	private static int[][] clockOffsets = { { -5, 0 }, { -4, 3 }, { -3, 4 }, { 0, 5 }, { 3, 4 }, { 4, 3 }, { 5, 0 }, { 4, -3 }, { 3, -4 }, { 0, -5 }, { -3, -4 }, { -4, -3 } };

	/**
	 * Key for the EffectTable hit queries in getScreenPoints; start stores it only when no run is
	 * in progress.
	 */
	private byte skill;

	/**
	 * At least 1 after any start call. start writes it before the running check, so a start that
	 * is turned away still changes the level of the run in progress. Level scales copy counts,
	 * burst strength and several drawing sizes.
	 */
	private byte level = 1;

	/**
	 * Direction from init, read by start, spawnParticles, getScreenPoints and update. Facings 1
	 * and 3 lay offsets along x and facings 0 and 2 along y (the facing % 2 checks); in start, 3
	 * negates x offsets and 0 negates y offsets.
	 */
	private byte facing;

	/**
	 * World x given to init; getScreenPoints reports each copy relative to it and uses it with the
	 * camera to stretch hit areas.
	 */
	private short originX;

	/**
	 * World y partner of originX, used the same way along y.
	 */
	private short originY;

	/**
	 * Nine rows of four colors. paletteIndex picks the row and the drawing code picks a column 0
	 * to 3. Cases 10 and 11 of update replace paletteIndex with 5 and 4, and drawIcon picks row 3
	 * or 5 for itself.
	 */
	private static int[][] palettes = { { 5055329, 6173555, 7029118, 7621000 }, { 4210752, 8421504, 12632256, 15790062 }, { 2228269, 4525911, 7617159, 9461408 }, { 14431798, 14439734, 14447989, 16707310 }, { 16746240, 16776996, 16777215, 16777215 }, { 2097407, 2146559, 8454143, 12648447 }, { 14474294, 16776996, 16645538, 16776176 }, { 65329, 5701238, 16777215, 170908465 }, { 45069, 58886, 10354571, 16777215 } };

	/**
	 * Animation state for host.effectPlayer for ids 0 and below; update reads effectAnim[4].
	 */
	private int[] effectAnim = null;

	/**
	 * Negated effect id passed to host.effectPlayer.setAnimation; start sets it only for ids 0 and
	 * below.
	 */
	private byte animationId = 0;

	public int[] xValues = null;

	public int[] yValues = null;

	/**
	 * Animation state of the shadow drawn under marked actors (host.shadow), shared by all of them and
	 * stepped once a frame by GameView.paint.
	 */
	public static int[] shadowAnim = new int[5];

	/**
	 * True from spawnParticles until update's particle step turns it off. It is one flag for all
	 * copies, and no copy counts as complete while it is set.
	 */
	private boolean emitting = false;

	/**
	 * Frames since the last spawnParticles call; update adds one per call. Emission ends once it
	 * reaches 8, or passes 40 for pattern 5.
	 */
	private short tick = 0;

	/**
	 * Particle world x, indexed [copy][particle]; update draws it minus the camera and moves it
	 * each frame.
	 */
	private short[][] xPos = null;

	/**
	 * Particle world y with the same shape as xPos.
	 */
	private short[][] yPos = null;

	/**
	 * Heading of each particle in degrees, fed to GameCanvas.cos and sin when it moves.
	 */
	private short[][] angles = null;

	/**
	 * Remaining life of each particle. It also works as speed: update moves a particle by its life
	 * times cos or sin over 256, so particles slow as they fade, and a life of 0 stops drawing.
	 */
	private byte[][] lives = null;

	/**
	 * Burst pattern of the current arrays; update's particle step branches on it for every copy.
	 */
	private byte particleType;

	/**
	 * World position of each copy as [copy][x or y]. Its length is the copy count and sets the
	 * first dimension of every particle array, of the complete array in update and of the bolt
	 * arrays.
	 */
	private short[][] points = null;

	/**
	 * Step counter of the run: start resets it to 0 and update adds one after each call that
	 * leaves the run going. Every drawing case in update keys its shapes on it.
	 */
	private short frame = 0;

	/**
	 * Selects the setup in start and the drawing case in update. Ids 0 and below hand drawing to
	 * host.effectPlayer; other ids with no case in update end on their first frame.
	 */
	private byte effectId = 0;

	/**
	 * Row of palettes used for drawing; set by start and overwritten by cases 10 and 11 of update.
	 */
	private byte paletteIndex = 0;

	/**
	 * True from start until update finds every copy complete; while it is true start returns
	 * without starting a new effect.
	 */
	public boolean running;

	/**
	 * Bolt sample x offsets per copy for ids 9 and 22, added to the copy's screen x when drawn;
	 * initSway fills them.
	 */
	private short[][] swayX = null;

	/**
	 * Bolt sample y per copy, already in screen coordinates: 0 at the first sample and the copy's
	 * screen y at the last.
	 */
	private short[][] swayY = null;

	/**
	 * Pieces of cases 10, 11 and 19, built on frame 0. The last column of each row is a countdown
	 * lowered once per frame; the other columns are offsets from the copy.
	 */
	private byte[][] drops;

	/**
	 * Six columns, one per line of effect 23, read through wavePhase in start and update.
	 */
	public static final byte[][] curveTable;

	/**
	 * Current rise of each of effect 23's six lines. start and update copy curveTable[3] into it,
	 * and each frame update adds the speed row, so line k sits wavePhase[k] px above the base.
	 */
	private int[] wavePhase = new int[6];

	/**
	 * Set by case 24 of update on each frame and cleared by start. While set, pattern 1 bursts
	 * start near copy 0, each copy's particles wait for their frame, and each particle is drawn
	 * once per level.
	 */
	private boolean mirrored = false;

	static {
		// rows: x offsets, line lengths, speeds, start heights
		curveTable = new byte[][] { { -12, -6, 0, 6, 10, 14 }, { 13, 21, 8, 26, 30, 16 }, { 6, 4, 8, 5, 3, 7 }, { 0, 8, 0, 0, 6, 0 } };
	}

	public BattleEffect(GameCanvas host) {
		this.host = host;
	}

	/**
	 * Keeps only facing and the origin point; the other arguments are not stored. Call it before
	 * start, since start reads facing for copy offsets and bursts.
	 */
	public final void init(byte facing, short x, short y, short param3, short param4, boolean param5, byte param6) {
		this.facing = facing;
		originX = x;
		originY = y;
	}

	/**
	 * Returns at once while a run is active, after still clearing mirrored and clamping level.
	 * Otherwise it stores skill, id and palette, resets frame, picks a copy count from the id and
	 * level, places the copies, prepares the id's state and sets running. Example: id 24 at level
	 * 2 gives 10 copies, id 9 at level 2 gives 3, id 2 at level 3 gives 2, and a positive id not
	 * listed gives one.
	 */
	public final void start(byte skill, byte effectId, int x, int y, byte paletteIndex, byte level) {
		mirrored = false;
		byte copies = 1;
		this.level = level < 1 ? (byte) 1 : level;
		if (running) {
			return;
		}
		this.skill = skill;
		this.effectId = effectId;
		this.paletteIndex = paletteIndex;
		frame = 0;
		// Ids 14 and 15 move the point 10 px left and one sprite height up; drawIcon adds half a
		// sprite width and the sprite height minus 8 back when it draws.
		if (this.effectId == 14 || this.effectId == 15) {
			x -= 10;
			y -= EffectTable.spriteHeight;
		}
		if (this.effectId == 9) {
			copies = (byte) (this.level + 1);
		} else if (this.effectId == 24) {
			copies = (byte) (5 * this.level);
		} else if (this.effectId == 22) {
			copies = this.level;
		} else if (this.effectId == 23) {
			for (int i = 0; i < 6; i++) {
				wavePhase[i] = curveTable[3][i];
			}
		} else if ((this.effectId == 2 || this.effectId == 4) && this.level > 2) {
			copies = (byte) (this.level - 1);
		}
		// Ids 0 and below override the choice above: -8 keeps one copy and the rest get one per
		// level.
		if (this.effectId <= 0) {
			if (this.effectId == -8) {
				copies = 1;
			} else {
				copies = this.level;
			}
		}
		// Copy 0 sits exactly at (x, y). Each other copy takes two random offsets in -20 to 20:
		// the first runs along the facing axis (negated for facings 3 and 0), the second across
		// it.
		short[][] pointsTemp = new short[copies][2];
		pointsTemp[0][0] = (short) x;
		pointsTemp[0][1] = (short) y;
		for (byte i = 1; i < copies; i++) {
			short offsetX = (short) GameCanvas.random(-20, 20);
			short offsetY = (short) GameCanvas.random(-20, 20);
			if (this.facing == 3 || this.facing == 1) {
				pointsTemp[i][0] = (short) (pointsTemp[0][0] + offsetX * (this.facing == 3 ? -1 : 1));
				pointsTemp[i][1] = (short) (pointsTemp[0][1] + offsetY);
			} else {
				pointsTemp[i][0] = (short) (pointsTemp[0][0] + offsetY);
				pointsTemp[i][1] = (short) (pointsTemp[0][1] + offsetX * (this.facing == 0 ? -1 : 1));
			}
			// For ids 0, -1, -2, -3, -4 and -7 the whole layout is replaced by buildPoints on each
			// pass, discarding the random offsets. The loop body only runs with at least two
			// copies, which buildPoints needs. Example: id -2 at level 2 gives (x - 10, y) and (x
			// + 10, y); at level 3 it gives (x - 12, y), (x, y) and (x + 12, y).
			switch(this.effectId) {
				case -7:
				case -1:
					pointsTemp = buildPoints(copies, x, y, 10, 10, 4);
					break;
				case -4:
				case -2:
					pointsTemp = buildPoints(copies, x, y, 10, 12, 0);
					break;
				case -3:
					pointsTemp = buildPoints(copies, x, y, 12, 16, 4);
					break;
				case 0:
					pointsTemp = buildPoints(copies, x, y, 16, 16, 12);
					break;
				default:
					break;
			}
		}
		// Particle emission stays off unless one of the bursts below turns it on.
		points = pointsTemp;
		emitting = false;
		switch(effectId) {
			case 1:
				// Strength 2 × level: at level 3 that is 75 particles, halved by pattern 6 to 37
				// per copy.
				spawnParticles((short) 0, (short) 0, (byte) 6, 0, this.level << 1);
				break;
			case 4:
				// Burst 23 px above each copy with strength level + 1: level 3 gives 50 particles
				// per copy.
				spawnParticles((short) 0, (short) -23, (byte) 2, facing, 1 + this.level);
				break;
			case 5:
				// The burst is made before the 15 px shift, so its particles keep the old
				// position. Case 5 of update subtracts the 15 again when drawing, so only
				// getScreenPoints and the frame 4 burst see the shifted points.
				if (this.level > 1) {
					spawnParticles((short) 0, (short) 0, (byte) 0, 0, 2);
				}
				if (facing % 2 == 0) {
					for (byte i = 0; i < points.length; i++) {
						points[i][0] += 15;
					}
				}
				break;
			case 9:
			case 22:
				// Copies after the first are scattered again within 15 px in x and 7 px in y of
				// copy 0, replacing the offsets chosen above.
				for (byte i = 1; i < points.length; i++) {
					points[i][0] = (short) (GameCanvas.random(-15, 15) + points[0][0]);
					points[i][1] = (short) (GameCanvas.random(-7, 7) + points[0][1]);
				}
				// One bolt sample per 20 px of screen height, kept in a byte: a 320 px screen
				// gives 16 samples. initSway reads the count from swayX[0].
				byte sampleCount = (byte) (GameCanvas.screenHeight / 20);
				swayX = new short[copies][sampleCount];
				swayY = new short[copies][sampleCount];
				for (byte i = 0; i < copies; i++) {
					initSway(i);
				}
				for (byte i = 0; i < copies; i++) {
					initSway(i);
				}
				// Id 9 also starts a pattern 1 burst; direction 0 sets its main angle to 270
				// degrees.
				if (this.effectId == 9) {
					spawnParticles((short) 0, (short) 0, (byte) 1, 0, 2);
				}
				break;
			default:
				emitting = false;
				// Ids 0 and below hand drawing to host.effectPlayer. animationId is the negated id
				// (-3 → 3), effectAnim[1] starts at -1, and update ends the copy when effectAnim[4]
				// reads 0.
				if (this.effectId <= 0) {
					animationId = (byte) (0 - this.effectId);
					effectAnim = new int[5];
					effectAnim[1] = -1;
					host.effectPlayer.setAnimation(animationId, 0, effectAnim);
				}
				break;
		}
		running = true;
	}

	/**
	 * Rebuilds the jagged vertical bolt of copy. It runs from screen y 0 down to the copy's
	 * screen y. Middle samples drift up to 10 px sideways and move 0 to 30 px further down than
	 * the previous one, clamped at the bottom. Both ends jitter by up to 8 px. The sample count
	 * comes from swayX[0] for every copy.
	 */
	private void initSway(byte copy) {
		byte numPoints = (byte) swayX[0].length;
		swayX[copy][0] = (short) (GameCanvas.random(-8, 8));
		swayX[copy][numPoints - 1] = (short) (GameCanvas.random(-8, 8));
		swayY[copy][0] = 0;
		// The bottom end uses the current camera, so bolts rebuilt each frame by update follow
		// camera motion.
		swayY[copy][numPoints - 1] = (short) (points[copy][1] - host.player.cameraY);
		for (byte i = 1; i < numPoints - 1; i++) {
			swayX[copy][i] = (short) (GameCanvas.random(-10, 10));
			swayY[copy][i] = (short) (GameCanvas.random(swayY[copy][i - 1], swayY[copy][i - 1] + 30));
			if (swayY[copy][i] > swayY[copy][numPoints - 1]) {
				swayY[copy][i] = swayY[copy][numPoints - 1];
			}
		}
	}

	/**
	 * Fixed layouts for ids 0 and below. With count 2, two points sit pairOffset px either side of
	 * (x, y). Otherwise a triangle: outer points outerOffset px out and outerDrop px lower, the
	 * middle one outerDrop px higher. count must be at least 2; entries past the third stay at (0, 0). For
	 * example, (3, 100, 50, 10, 12, 0) gives (88, 50), (100, 50), (112, 50).
	 */
	private static short[][] buildPoints(byte count, int x, int y, int pairOffset, int outerOffset, int outerDrop) {
		short[][] pointArray = new short[count][2];
		if (count == 2) {
			pointArray[0][0] = (short) (x - pairOffset);
			pointArray[0][1] = (short) y;
			pointArray[1][0] = (short) (x + pairOffset);
			pointArray[1][1] = (short) y;
		} else {
			pointArray[0][0] = (short) (x - outerOffset);
			pointArray[0][1] = (short) (y + outerDrop);
			pointArray[1][0] = (short) x;
			pointArray[1][1] = (short) (y - outerDrop);
			pointArray[2][0] = (short) (x + outerOffset);
			pointArray[2][1] = (short) (y + outerDrop);
		}
		return pointArray;
	}

	/**
	 * Replaces every particle array with a fresh burst for each copy in points, so particles still
	 * alive from an earlier call vanish. pattern (0 to 4, 6, 7) picks the burst's shape. offsetX
	 * and offsetY move the burst from each copy's point. direction is used by pattern 1, and
	 * strength scales the count. Turns emission on and restarts tick.
	 */
	private void spawnParticles(short offsetX, short offsetY, byte pattern, int direction, int strength) {
		// The count is strength × 25 / 2 truncated: 2 gives 25, 3 gives 37, 6 gives 75. It lives in
		// a byte, so it must stay within 127 after the changes below. That means strength at most
		// 10, or at most 5 for pattern 4, which doubles it.
		byte particleCount = (byte) (strength * 25 / 2);
		if (pattern == 4) {
			particleCount <<= 1;
		} else if (pattern == 5) {
			// Pattern 5 ignores strength and uses one particle per 10 px of screen height.
			particleCount = (byte) (GameCanvas.screenHeight / 10);
		} else if (pattern == 6) {
			particleCount /= 2;
		}
		particleType = pattern;
		// All four arrays take the shape [copies][count] and replace the previous ones; update
		// walks xPos[j].length for each copy, so they must keep the same shape.
		xPos = new short[points.length][particleCount];
		yPos = new short[points.length][particleCount];
		lives = new byte[points.length][particleCount];
		angles = new short[points.length][particleCount];
		for (byte i = 0; i < points.length; i++) {
			for (byte j = 0; j < particleCount; j++) {
				int angle;
				switch(pattern) {
					case 0:
						// Pattern 0 splits the burst: the first half starts 5 to 15 px left of the
						// point and the second half 5 to 15 px right, each half with its own angle
						// range, and all with y reduced by up to 25.
						if (j < particleCount / 2) {
							xPos[i][j] = (short) (points[i][0] + offsetX + GameCanvas.random(-15, -5));
							angles[i][j] = (short) GameCanvas.random(280, 330);
						} else {
							xPos[i][j] = (short) (points[i][0] + offsetX + GameCanvas.random(5, 15));
							angles[i][j] = (short) GameCanvas.random(210, 260);
						}
						yPos[i][j] = (short) (points[i][1] + offsetY + GameCanvas.random(-25, 0));
						lives[i][j] = (byte) (4 + GameCanvas.random(0, 12));
						break;
					case 1:
						int baseAngle = 0;
						// direction sets the main angle: 0 → 270, 1 → 360, 2 → 90, 3 → 180, anything
						// else → 0. Each particle leaves within 20 degrees of it.
						switch(direction) {
							case 0:
								baseAngle = 270;
								break;
							case 1:
								baseAngle = 360;
								break;
							case 2:
								baseAngle = 90;
								break;
							case 3:
								baseAngle = 180;
								break;
							default:
								break;
						}
						angle = GameCanvas.random(baseAngle - 20, baseAngle + 20);
						angles[i][j] = (short) angle;
						// With mirrored set, every copy's particles start within 10 px in x and 6
						// px in y of copy 0 instead of at their own point; case 24 relies on this.
						xPos[i][j] = mirrored ? (short) (points[0][0] + GameCanvas.random(0, 10) + offsetX) : (short) (points[i][0] + offsetX);
						yPos[i][j] = mirrored ? (short) (points[0][1] + GameCanvas.random(0, 6) + offsetY) : (short) (points[i][1] + offsetY);
						// particles close to the main direction live a little longer
						if (Math.abs(baseAngle - angle) < 12) {
							lives[i][j] = (byte) GameCanvas.random(5, 16);
						} else {
							lives[i][j] = (byte) GameCanvas.random(4, 16);
						}
						break;
					case 2:
						xPos[i][j] = (short) (points[i][0] + offsetX);
						angles[i][j] = (short) GameCanvas.random(0, 360);
						yPos[i][j] = (short) (points[i][1] + offsetY - 10);
						lives[i][j] = (byte) (4 + GameCanvas.random(0, 12));
						break;
					case 3:
						xPos[i][j] = (short) (points[i][0] + offsetX);
						if (facing == 2) {
							angles[i][j] = (short) GameCanvas.random(20, 160);
						} else if (facing == 0) {
							angles[i][j] = (short) GameCanvas.random(200, 340);
						} else if (facing == 3) {
							angles[i][j] = (short) GameCanvas.random(120, 250);
						} else {
							angles[i][j] = (short) GameCanvas.random(-70, 70);
						}
						yPos[i][j] = (short) (points[i][1] + offsetY - 10 + GameCanvas.random(-5, 5));
						lives[i][j] = (byte) (4 + GameCanvas.random(0, 12));
						break;
					case 4:
						lives[i][j] = (byte) (4 + GameCanvas.random(0, 12));
						// Pattern 4 places particles on a ring 50 to 80 px from the point and aims
						// each 180 degrees from its ring angle, so all head back toward the
						// center.
						short r = (short) GameCanvas.random(0, 360);
						short d = (short) GameCanvas.random(50, 80);
						xPos[i][j] = (short) (points[i][0] + offsetX + ((d * GameCanvas.cos(r)) / 256));
						yPos[i][j] = (short) (points[i][1] + offsetY + ((d * GameCanvas.sin(r)) / 256));
						angles[i][j] = (short) (r + 180);
						break;
					case 6:
						xPos[i][j] = (short) (points[i][0] + offsetX + GameCanvas.random(-15, 15));
						// Pattern 6 aims every particle at 270 degrees with lives of only 3 to 7,
						// giving short sparkles; update lowers these lives only every second tick.
						angles[i][j] = 270;
						yPos[i][j] = (short) (points[i][1] + offsetY + GameCanvas.random(-8, 0));
						lives[i][j] = (byte) GameCanvas.random(3, 7);
						break;
					case 7:
						xPos[i][j] = (short) (points[i][0] + offsetX);
						angles[i][j] = (short) GameCanvas.random(0, 360);
						yPos[i][j] = (short) (points[i][1] + offsetY - 10);
						// Pattern 7 lives 20 to 30; update moves it at half its life and takes 3
						// from its life each frame.
						lives[i][j] = (byte) (20 + GameCanvas.random(0, 10));
						break;
					default:
						break;
				}
			}
		}
		// Restarting tick gives the new burst its full 8 ticks of emission.
		tick = 0;
		emitting = true;
	}

	/**
	 * Returns one {x, y, width, height} per copy relative to the init point, or null when no
	 * run is in progress. Rows are filled only when frame equals EffectTable.hitFrame(skill); on
	 * any other frame every row is all zero.
	 */
	public final short[][] getScreenPoints() {
		short[][] screenPoints = null;
		if (running) {
			screenPoints = new short[points.length][4];
			for (byte i = 0; i < points.length; i++) {
				// Copy position relative to the init origin; this becomes the base of the
				// rectangle.
				short currentX = (short) (points[i][0] - originX);
				short currentY = (short) (points[i][1] - originY);
				if (frame == EffectTable.hitFrame(skill)) {
					short offsetX = (short) EffectTable.hitOffsetX(skill);
					short offsetY = (short) EffectTable.hitOffsetY(skill);
					short width = (short) EffectTable.hitWidth(skill);
					short height = (short) EffectTable.hitHeight(skill);
					// Sizes of 120 or more mean the full screen height: a width of 150 on a 320 px
					// screen becomes 320.
					width = width >= 120 ? (short) GameCanvas.screenHeight : width;
					height = height >= 120 ? (short) GameCanvas.screenHeight : height;
					// offsets of -120 or less stretch the area up to the camera edge
					if (offsetX <= -120) {
						// Even facings stretch along y. Facing 0 puts the base width px down and
						// measures from the camera's top edge to the origin; facing 2 puts it at 0
						// and measures the other way. Odd facings do the same along x with the
						// camera's left edge.
						if (facing % 2 == 0) {
							if (facing == 0) {
								currentY = width;
								offsetX = (short) (originY - host.player.cameraY);
							} else {
								currentY = 0;
								offsetX = (short) (host.player.cameraY - originY);
							}
						} else {
							if (facing == 3) {
								currentX = width;
								offsetX = (short) (originX - host.player.cameraX);
							} else {
								currentX = 0;
								offsetX = (short) (host.player.cameraX - originX);
							}
						}
					}
					// Even facings pin x to 0 and measure from the camera x; odd facings pin y to
					// 0 and measure from the camera y.
					if (offsetY <= -120) {
						if (facing % 2 == 0) {
							currentX = 0;
							offsetY = (short) (host.player.cameraX - originX);
						} else {
							currentY = 0;
							offsetY = (short) (host.player.cameraY - originY);
						}
					}
					// Facings 1 and 3 keep width along x. Facings 0 and 2 swap width and height so
					// the area runs along y, and shift x by half the height when the two differ.
					// Example: facing 1, copy at origin + (10, 0), offsets (5, -4) and size 30 ×
					// 20 give {15, -4, 30, 20}; facing 3 gives {10 - 5 - 30, -4, 30, 20} = {-25,
					// -4, 30, 20}.
					switch(facing) {
						case 0:
							screenPoints[i][0] = (short) (currentX + offsetY + (width == height ? 0 : height / 2));
							screenPoints[i][1] = (short) (currentY - offsetX - width);
							screenPoints[i][2] = height;
							screenPoints[i][3] = width;
							break;
						case 1:
							screenPoints[i][0] = (short) (currentX + offsetX);
							screenPoints[i][1] = (short) (currentY + offsetY);
							screenPoints[i][2] = width;
							screenPoints[i][3] = height;
							break;
						case 2:
							screenPoints[i][0] = (short) (currentX + offsetY + (width == height ? 0 : height / 2));
							screenPoints[i][1] = (short) (currentY + offsetX - 20);
							screenPoints[i][2] = height;
							screenPoints[i][3] = width;
							break;
						case 3:
							screenPoints[i][0] = (short) (currentX - offsetX - width);
							screenPoints[i][1] = (short) (currentY + offsetY);
							screenPoints[i][2] = width;
							screenPoints[i][3] = height;
							break;
						default:
							break;
					}
				}
			}
		}
		return screenPoints;
	}

	/**
	 * Three filled circles sharing a center, in palette columns 0, 1 and 3; pass the diameters
	 * largest first, since each fill covers the previous one.
	 */
	private void drawDiscs(int x, int y, int largeDiameter, int mediumDiameter, int smallDiameter) {
		drawRings(x, y, largeDiameter, mediumDiameter, smallDiameter, palettes[paletteIndex][0], palettes[paletteIndex][1], palettes[paletteIndex][3]);
	}

	/**
	 * Each circle's box starts half its diameter left of and above the center, rounded down: a
	 * diameter of 9 at x = 100 starts at 96.
	 */
	private void drawRings(int x, int y, int largeDiameter, int mediumDiameter, int smallDiameter, int largeColor, int mediumColor, int smallColor) {
		int diameter = largeDiameter;
		host.graphics.setColor(largeColor);
		host.graphics.fillArc(x - (diameter / 2), y - (diameter / 2), diameter, diameter, 0, 360);
		diameter = mediumDiameter;
		host.graphics.setColor(mediumColor);
		host.graphics.fillArc(x - (diameter / 2), y - (diameter / 2), diameter, diameter, 0, 360);
		diameter = smallDiameter;
		host.graphics.setColor(smallColor);
		host.graphics.fillArc(x - (diameter / 2), y - (diameter / 2), diameter, diameter, 0, 360);
	}

	/**
	 * Acts only when this object is the player's effect: it puts host.cursor in mode 6 and aims it
	 * at the current camera position. Cases 7, 14 and 15 call it on one frame each.
	 */
	private void updateCamera() {
		if (this == host.player.effect) {
			host.cursor.mode = 6;
			host.cursor.active = true;
			host.cursor.targetX = host.player.cameraX;
			host.cursor.targetY = host.player.cameraY;
		}
	}

	/**
	 * Draws one frame of every copy and returns true once the run is over. For each copy it turns
	 * the point into screen space with the player camera, runs the effect's case, which draws and
	 * decides whether its own animation is done, and then steps the particles. A case that calls
	 * spawnParticles replaces the particle arrays of every copy, including copies already stepped
	 * this frame. Only pause gates the effect player's drawing.
	 */
	public final boolean update(short param1, short param2, boolean param3, boolean pause) {
		// Rebuilt on every call, so completion is decided afresh each frame; a later copy that
		// restarts emission keeps the run going.
		boolean[] complete = new boolean[points.length];
		for (byte j = 0; j < points.length; j++) {
			short baseX = (short) (points[j][0] - host.player.cameraX);
			short baseY = (short) (points[j][1] - host.player.cameraY);
			// Facing 3 draws every shape 5 px further left; particles are not shifted.
			short currentX = (short) (baseX - (facing == 3 ? 5 : 0));
			short currentY = baseY;
			boolean particlesComplete = false;
			// Each case draws for copy j and sets particlesComplete when its own animation is
			// over; break effects in case 7 skips that case's shared tail.
			effects: switch(effectId) {
				// Only level 3 draws rings; other levels show only the burst from start. Rings add
				// one per frame for frames 0 to 3, then for frames 4 to 7 count down from 4 while
				// rising 10 px a frame: frame 5 draws 3 rings lifted 10 px. Colors alternate
				// between palette columns 0 and 3. Done from frame 8.
				case 1: {
					short drawY = (short) (baseY - 12);
					if (frame < 8) {
						if (level == 3) {
							int rings = frame;
							if (frame > 3) {
								rings = 4 - frame % 4;
								drawY -= frame % 4 * 10;
							}
							for (int k = 0; k < rings; k++) {
								host.graphics.setColor(palettes[paletteIndex][k % 2 * 3]);
								host.graphics.drawArc(currentX - 17, drawY - 7 - k * 10, 34, 14, 0, 360);
							}
						}
						break;
					}
					particlesComplete = true;
					break;
				}
				// A column of discs descends 5 px per frame for frames 0 to 5, with a burst at
				// frame 4. Frames 6 and 7 draw a growing disc 30 px lower, and the effect is done
				// from 8. Every size is multiplied by scale (1 or 2) and halved, so level 1 draws
				// at half size.
				case 2: {
					short drawY = (short) (baseY - 50);
					int scale = level == 1 ? 1 : 2;
					int discY = drawY;
					boolean done;
					switch(frame) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 5: {
							if (frame == 4) {
								spawnParticles((short) 0, (short) -15, (byte) 2, facing, level == 1 ? 2 : level);
							}
							int headY = discY + 5 * frame;
							for (byte b = 5; b >= 0; b--) {
								// Six trailing discs above the head, 6 px apart and shrinking by 3
								// per step, each jittered by up to 4 px; b = 0 at level 2 gives
								// diameters 18, 13 and 12.
								drawDiscs(currentX + GameCanvas.random(-4, 4), headY - b * 6 + GameCanvas.random(-4, 4), (18 - b * 3) * scale / 2, (18 - b * 3 - 5) * scale / 2, (18 - b * 3 - 6) * scale / 2);
							}
							drawDiscs(currentX, headY, scale * 18 / 2, scale * 14 / 2, scale * 10 / 2);
							done = false;
							break;
						}
						case 6:
						case 7:
							discY += 30;
							// Frames 6 and 7 grow with frame: frame 7 at level 2 gives diameters
							// 21, 14 and 7.
							drawDiscs(currentX, discY, frame * 3 * scale / 2, (frame << 1) * scale / 2, frame * scale / 2);
							done = false;
							break;
						default:
							done = true;
							break;
					}
					particlesComplete = done;
					break;
				}
				// Frames 0 to 2 add filled ellipses outward with half sizes 5, 9 and 16, frames 3
				// to 5 draw rings with half sizes 20 and 24, and the case is done from frame 6.
				case 3: {
					short drawY = baseY;
					switch(frame) {
						case 0:
							drawFillEllipse(currentX, drawY, 5, 5, palettes[paletteIndex][2]);
							break;
						case 1:
							drawFillEllipse(currentX, drawY, 9, 9, palettes[paletteIndex][1]);
							drawFillEllipse(currentX, drawY, 5, 5, palettes[paletteIndex][2]);
							break;
						case 2:
							drawFillEllipse(currentX, drawY, 16, 16, palettes[paletteIndex][0]);
							drawFillEllipse(currentX, drawY, 9, 9, palettes[paletteIndex][1]);
							drawFillEllipse(currentX, drawY, 5, 5, palettes[paletteIndex][2]);
							break;
						case 3:
							host.graphics.setColor(palettes[paletteIndex][2]);
							drawArcOutline(currentX, drawY, 20, 20, 0, 360, false);
							break;
						case 4:
							host.graphics.setColor(palettes[paletteIndex][2]);
							drawArcOutline(currentX, drawY, 20, 20, 0, 360, false);
							host.graphics.setColor(palettes[paletteIndex][1]);
							drawArcOutline(currentX, drawY, 24, 24, 0, 360, false);
							break;
						case 5:
							host.graphics.setColor(palettes[paletteIndex][1]);
							drawArcOutline(currentX, drawY, 24, 24, 0, 360, false);
							break;
						default:
							particlesComplete = true;
							break;
					}
					break;
				}
				case 4: {
					short drawY = (short) (baseY - 8);
					if (frame > 1 && frame < 5) {
						// The disc shrinks as frame rises: largest diameter 40, 30 and 20 on
						// frames 2 to 4.
						drawDiscs(currentX, (short) (drawY - 12), (6 - frame) * 10, (6 - frame) * 7, (6 - frame) * 5);
					}
					if (frame > 0 && frame < 4) {
						// Three bars from the screen top narrow each frame: frame 1 gives widths
						// 9, 5 and 3, and frame 3 gives 6, 2 and 0. Each stops 15 px above its own
						// y, so the narrowest one reaches lowest.
						int barWidth = 10 - frame - frame / 3;
						host.graphics.setColor(palettes[paletteIndex][0]);
						fillVerticalBar(currentX, (short) (drawY - 10), barWidth);
						barWidth = 6 - frame - frame / 3;
						host.graphics.setColor(palettes[paletteIndex][frame == 1 ? 1 : 2]);
						fillVerticalBar(currentX, (short) (drawY - 5), barWidth);
						barWidth = 4 - frame - frame / 3;
						host.graphics.setColor(palettes[paletteIndex][3]);
						fillVerticalBar(currentX, drawY, barWidth);
						host.graphics.setColor(palettes[paletteIndex][3]);
						if (level > 1) {
							for (int k = 0; k < 5; k++) {
								// Above level 1, five small arcs 20 px apart start 120 px above
								// and drift down 1 px per frame.
								drawArcOutline(currentX, drawY - 120 + k * 20 + frame, 10, 4, 75, -330, true);
							}
						}
					}
					// Frames 4 and 5 leave only a 2 px line; the case is done from frame 6.
					if (frame > 3 && frame < 6) {
						host.graphics.setColor(palettes[paletteIndex][2]);
						fillVerticalBar(currentX, drawY, 2);
					}
					if (frame > 5) {
						particlesComplete = true;
					}
					break;
				}
				case 5: {
					// Undoes start's 15 px shift for even facings. Levels 1 to 3 draw one to three
					// stacks on the same frame, and the last stack's result decides completion.
					short drawX = (short) (currentX - (facing % 2 == 0 ? 15 : 0));
					if (level > 1 && frame == 4) {
						spawnParticles((short) 0, (short) 0, (byte) 0, 0, 2);
					}
					if (level == 1) {
						particlesComplete = drawStack(drawX, currentY);
						break;
					}
					if (level == 2) {
						drawStack(drawX - 8, currentY);
						particlesComplete = drawStack(drawX + 8, currentY);
						break;
					}
					if (level == 3) {
						drawStack(drawX - 15, currentY);
						drawStack(drawX + 15, currentY);
						particlesComplete = drawStack(drawX, currentY);
					}
					break;
				}
				case 6: {
					// Every disc is centered a sprite height above drawY. Frames 0 and 1 grow
					// three discs (30, 24 and 18 on frame 1), frame 2 draws the largest, frames 3
					// and 4 shrink and frame 5 leaves a 4 px dot; done from frame 6.
					short drawY = (short) (baseY + 20);
					switch(frame) {
						case 0:
						case 1: {
							host.graphics.setColor(palettes[paletteIndex][0]);
							int diameter = 10 + 20 * frame;
							host.graphics.fillArc(currentX - diameter / 2, drawY - EffectTable.spriteHeight - diameter / 2, diameter, diameter, 0, 360);
							host.graphics.setColor(palettes[paletteIndex][1]);
							diameter = 8 + 16 * frame;
							host.graphics.fillArc(currentX - diameter / 2, drawY - EffectTable.spriteHeight - diameter / 2, diameter, diameter, 0, 360);
							host.graphics.setColor(palettes[paletteIndex][2]);
							diameter = 4 + 14 * frame;
							host.graphics.fillArc(currentX - diameter / 2, drawY - EffectTable.spriteHeight - diameter / 2, diameter, diameter, 0, 360);
							break;
						}
						case 2:
							host.graphics.setColor(palettes[paletteIndex][0]);
							host.graphics.fillArc(currentX - 50 / 2, drawY - EffectTable.spriteHeight - 50 / 2, 50, 50, 0, 360);
							host.graphics.setColor(palettes[paletteIndex][1]);
							host.graphics.fillArc(currentX - 40 / 2, drawY - EffectTable.spriteHeight - 40 / 2, 40, 40, 0, 360);
							host.graphics.setColor(palettes[paletteIndex][3]);
							host.graphics.fillArc(currentX - 30 / 2, drawY - EffectTable.spriteHeight - 30 / 2, 30, 30, 0, 360);
							break;
						case 3:
						case 4: {
							host.graphics.setColor(palettes[paletteIndex][frame - 2]);
							// Frame 3 draws 20 px in column 1 and 14 px in column 3; frame 4 draws
							// 10 px in column 2 and 6 px in column 3.
							int diameter = 20 / (frame - 2);
							host.graphics.fillArc(currentX - diameter / 2, drawY - EffectTable.spriteHeight - diameter / 2, diameter, diameter, 0, 360);
							host.graphics.setColor(palettes[paletteIndex][3]);
							diameter = 14 - 8 * (frame - 3);
							host.graphics.fillArc(currentX - diameter / 2, drawY - EffectTable.spriteHeight - diameter / 2, diameter, diameter, 0, 360);
							break;
						}
						case 5:
							host.graphics.setColor(palettes[paletteIndex][3]);
							host.graphics.fillArc(currentX - 2, drawY - EffectTable.spriteHeight - 2, 4, 4, 0, 360);
							break;
						default:
							particlesComplete = true;
							break;
					}
					break;
				}
				case 7: {
					short drawY = baseY;
					// lineY rises 1 px per frame. Frames 0 to 2 draw only above level 2, frame 3
					// points the cursor at the camera, frame 4 draws its own lines and skips the
					// tail with break effects, and frames 5 to 7 fall through to the tail below.
					// Done from frame 8.
					int lineY = baseY - frame;
					switch(frame) {
						case 0:
							if (level > 2) {
								drawFillEllipse(currentX, drawY, 18, 6, palettes[paletteIndex][3]);
							}
							break effects;
						case 1:
							if (level > 2) {
								drawFillEllipse(currentX, drawY, 24, 10, palettes[paletteIndex][2]);
							}
							break effects;
						case 2:
							if (level > 2) {
								drawFillEllipse(currentX, drawY, 30, 12, palettes[paletteIndex][1]);
							}
							break effects;
						case 3:
							updateCamera();
							host.graphics.setColor(palettes[paletteIndex][0]);
							drawArcOutline(currentX, drawY, 26, 6, 0, 360, false);
							host.graphics.setColor(palettes[paletteIndex][1]);
							drawArcOutline(currentX, drawY, 32, 9, 0, 360, false);
							break effects;
						case 4:
							host.graphics.setColor(palettes[paletteIndex][1]);
							drawArcOutline(currentX, drawY, 30, 8, 0, 360, false);
							host.graphics.setColor(palettes[paletteIndex][2]);
							drawArcOutline(currentX, drawY, 36, 11, 0, 360, false);
							host.graphics.setColor(palettes[paletteIndex][2]);
							for (int k = 0; k < 4; k++) {
								int dx = GameCanvas.random(-20, 20);
								int dy = GameCanvas.random(-60, -20);
								host.graphics.drawLine(currentX + dx, lineY + dy, currentX + dx, lineY + dy + GameCanvas.random(10, 20));
							}
							break effects;
						case 5:
							host.graphics.setColor(palettes[paletteIndex][3]);
							drawArcOutline(currentX, drawY, 35, 13, 0, 360, false);
							break;
						case 6:
						case 7:
							break;
						default:
							particlesComplete = true;
							break effects;
					}
					// The tail runs on frames 5 to 7, and above level 1 each of those frames
					// replaces the previous burst and resets tick.
					if (level > 1) {
						spawnParticles((short) 0, (short) 0, (byte) 0, 0, 2);
					}
					host.graphics.setColor(palettes[paletteIndex][2]);
					for (int k = 0; k < 4; k++) {
						int dx = GameCanvas.random(-20, 20);
						int dy = GameCanvas.random(-60, -20);
						host.graphics.drawLine(currentX + dx, lineY + dy, currentX + dx, lineY + dy + GameCanvas.random(10, 20));
					}
					break;
				}
				case 9:
					// Runs for frames 0 to 10 and is done from frame 11. Bursts come on frames 0
					// and 6; every copy's pass calls spawnParticles, and each call replaces the
					// last, so one burst remains.
					if (frame <= 10) {
						if (frame % 6 == 0) {
							spawnParticles((short) 0, (short) 0, (byte) 1, 0, 2);
						}
						if (j == 0) {
							for (byte k = 0; k < 4; k++) {
								host.graphics.setColor(palettes[paletteIndex][(k + frame) % 4]);
								// Ring k has width (64 - k²) × 2 / 3 and height (20 - k²) × 2 / 3,
								// and bobs by twice (k + frame) % 4. Example: k = 2 on frame 0
								// draws 40 × 10, starting 20 px left of and 9 px above the copy.
								host.graphics.drawArc(currentX - (64 - k * k) / 3, baseY - (20 - k * k) / 3 - ((k + frame) % 4 << 1), (64 - k * k << 1) / 3, (20 - k * k << 1) / 3, 0, 360);
							}
						}
						host.graphics.setColor(palettes[paletteIndex][0]);
						host.graphics.fillArc(currentX - 6, baseY - 3, 12, 6, 0, 360);
						host.graphics.setColor(palettes[paletteIndex][2]);
						host.graphics.fillArc(currentX - 4, baseY - 2, 8, 4, 0, 360);
						// Bolt y values are already screen coordinates, so only x adds the copy's
						// screen x. Each segment is three lines wide with the middle one in column
						// 3, and initSway then builds a new bolt for the next frame.
						for (byte k = 1; k < swayX[j].length; k++) {
							for (byte idx = 0; idx < 3; idx++) {
								if (idx == 1) {
									host.graphics.setColor(palettes[paletteIndex][3]);
								} else {
									host.graphics.setColor(palettes[paletteIndex][0]);
								}
								host.graphics.drawLine(currentX + swayX[j][k - 1] + idx, swayY[j][k - 1], currentX + swayX[j][k] + idx, swayY[j][k]);
							}
						}
						initSway(j);
						break;
					}
					particlesComplete = true;
					break;
				case 10: {
					short drawX = (short) (currentX - 10);
					short drawY = (short) (baseY - 95);
					boolean done;
					switch(frame) {
						case 0:
							// Frame 0 forces palette row 5, fires a pattern 4 burst 125 px above
							// and creates level + 2 drops. Each drop gets an x offset within 6 ×
							// (level + 2) px and a countdown of 10 + 2k plus GameCanvas.random(0,
							// 1), so later drops start later.
							paletteIndex = 5;
							spawnParticles((short) 4, (short) -125, (byte) 4, facing, 2);
							drops = new byte[level + 2][2];
							for (int k = 0; k < drops.length; k++) {
								drops[k][0] = (byte) GameCanvas.random(-6 * (level + 2), 6 * (level + 2));
								drops[k][1] = (byte) (10 + k * 2 + GameCanvas.random(0, 1));
							}
							done = false;
							break;
						default: {
							boolean allDone = true;
							for (int k = 0; k < drops.length; k++) {
								// A drop is drawn while its countdown is 5 to 9, moving down 24 px
								// per frame from 20 px above drawY. Example: a countdown of 12
								// appears on frame 3 at 9, reaches 5 on frame 7 at 96 px lower,
								// splashes with a pattern 6 burst at 4 on frame 8, and stops
								// holding the case open at 0 on frame 12.
								drops[k][1]--;
								if (drops[k][1] > 4 && drops[k][1] < 10) {
									int x = drawX + drops[k][0];
									int y = drawY - 20 + (9 - drops[k][1]) * 24;
									int topLeftColor = palettes[paletteIndex][2];
									int topRightColor = palettes[paletteIndex][1];
									int bottomRightColor = palettes[paletteIndex][0];
									int bottomLeftColor = palettes[paletteIndex][1];
									int edgeColor = palettes[paletteIndex][2];
									// faceted shape: left, top, right, bottom corners around a center point
									if (topRightColor == -1) {
										host.graphics.setColor(topLeftColor);
										host.graphics.fillTriangle(x, y + 11, x + 4, y, x + 10, y + 11);
										host.graphics.fillTriangle(x, y + 11, x + 5, y + 40, x + 10, y + 11);
									} else {
										host.graphics.setColor(topLeftColor);
										host.graphics.fillTriangle(x, y + 11, x + 4, y, x + 5, y + 13);
										host.graphics.setColor(topRightColor);
										host.graphics.fillTriangle(x + 10, y + 11, x + 4, y, x + 5, y + 13);
										host.graphics.setColor(bottomRightColor);
										host.graphics.fillTriangle(x + 10, y + 11, x + 5, y + 40, x + 5, y + 13);
										host.graphics.setColor(bottomLeftColor);
										host.graphics.fillTriangle(x, y + 11, x + 5, y + 40, x + 5, y + 13);
									}
									// Outlines all four facets in palette column 2.
									drawTriangleOutline(x, y + 11, x + 4, y, x + 5, y + 13, edgeColor);
									drawTriangleOutline(x + 10, y + 11, x + 4, y, x + 5, y + 13, edgeColor);
									drawTriangleOutline(x + 10, y + 11, x + 5, y + 40, x + 5, y + 13, edgeColor);
									drawTriangleOutline(x, y + 11, x + 5, y + 40, x + 5, y + 13, edgeColor);
								}
								if (drops[k][1] == 4) {
									spawnParticles((short) drops[k][0], (short) GameCanvas.random(0, 18), (byte) 6, 0, 2);
								}
								if (allDone && drops[k][1] > 0) {
									allDone = false;
								}
							}
							done = allDone;
							break;
						}
					}
					particlesComplete = done;
					break;
				}
				case 11: {
					short drawY = (short) (baseY - 45);
					boolean done;
					switch(frame) {
						case 0:
							// Frame 0 forces palette row 4 and creates level + 2 pieces with x and
							// y jitter and a countdown in the third column, timed like case 10's
							// drops.
							paletteIndex = 4;
							drops = new byte[level + 2][3];
							for (int k = 0; k < drops.length; k++) {
								drops[k][0] = (byte) GameCanvas.random(-8 * (level + 2), 8 * (level + 2));
								drops[k][1] = (byte) GameCanvas.random(-4 * (level + 2), 4 * (level + 2));
								drops[k][2] = (byte) (10 + k * 2 + GameCanvas.random(0, 1));
							}
							done = false;
							break;
						default: {
							boolean allDone = true;
							for (int k = 0; k < drops.length; k++) {
								drops[k][2]--;
								if (drops[k][2] > 4 && drops[k][2] < 10) {
									int x = currentX + drops[k][0];
									// Pieces move up 24 px per frame while their countdown is 5 to
									// 9, drawn as a tapered shape with two random specks below it;
									// the case is done when every countdown is 0 or less.
									int y = drawY - (9 - drops[k][2]) * 24 + drops[k][1];
									host.graphics.setColor(palettes[paletteIndex][0]);
									host.graphics.fillTriangle(x, y + 52, x + 4, y + 22, x - 4, y + 22);
									host.graphics.fillArc(x - 5, y + 10, 9, 22, 0, 360);
									for (int i = 0; i < 2; i++) {
										host.graphics.fillRect(x + GameCanvas.random(-5, 5), y + GameCanvas.random(52, 60), GameCanvas.random(1, 3), GameCanvas.random(1, 3));
									}
									host.graphics.setColor(palettes[paletteIndex][2]);
									host.graphics.fillTriangle(x, y + 40, x + 1, y + 24, x - 2, y + 24);
									host.graphics.fillArc(x - 3, y + 12, 5, 20, 0, 360);
								}
								if (allDone && drops[k][2] > 0) {
									allDone = false;
								}
							}
							done = allDone;
							break;
						}
					}
					particlesComplete = done;
					break;
				}
				case 12: {
					// Frames 0 to 3 move discs in from 80 px away, 20 px per frame and sized by
					// frame, so frame 0 draws them with zero size. Level 1 brings them from above
					// and from both lower diagonals, level 2 from the four diagonals, and level 3
					// from all eight directions.
					short drawY = (short) (baseY - (facing % 2 == 0 ? 20 : 19));
					switch(frame) {
						case 0:
						case 1:
						case 2:
						case 3:
							if (level != 2) {
								drawDiscs(currentX, drawY + frame * 20 - 80, frame << 2, frame << 1, frame);
							}
							if (level == 3) {
								drawDiscs(currentX, drawY - frame * 20 + 80, frame << 2, frame << 1, frame);
								drawDiscs(currentX - frame * 20 + 80, drawY, frame << 2, frame << 1, frame);
								drawDiscs(currentX + frame * 20 - 80, drawY, frame << 2, frame << 1, frame);
							}
							if (level != 1) {
								drawDiscs(currentX - frame * 20 + 80, drawY + frame * 20 - 80, frame << 2, frame << 1, frame);
								drawDiscs(currentX + frame * 20 - 80, drawY + frame * 20 - 80, frame << 2, frame << 1, frame);
							}
							drawDiscs(currentX - frame * 20 + 80, drawY - frame * 20 + 80, frame << 2, frame << 1, frame);
							drawDiscs(currentX + frame * 20 - 80, drawY - frame * 20 + 80, frame << 2, frame << 1, frame);
							if (frame == 2) {
								spawnParticles((short) 0, (short) -10, (byte) 2, facing, 2);
							}
							break;
						case 4:
						case 5:
						case 6:
							// Frames 4 to 6 draw one shrinking disc at the copy (largest 40, 30
							// and 20); done from frame 7. The burst comes at frame 2.
							drawDiscs(currentX, drawY, (8 - frame) * 10, (8 - frame) * 7, (8 - frame) * 5);
							break;
						default:
							particlesComplete = true;
							break;
					}
					break;
				}
				case 13: {
					short drawY = (short) (baseY - 20);
					// Draws on frames 0 to 11. The radius starts at 5, plus 1 at level 3, and
					// drops by 1 every two frames. arms is 2 at level 1 and 3 otherwise, spaced 12
					// / arms steps apart, each with three ring sets one step behind each other,
					// and the index moves one step per frame. Example: level 1, frame 0, arm 1,
					// idx 0 gives index 8, so the offset is (3, -4) × 5 = (15, -20).
					if ((frame / 2) < 6) {
						int radius = 5 - (frame / 2) + (level / 3);
						int arms = level == 1 ? 2 : 3;
						for (int k = 0; k < arms; k++) {
							for (int idx = 0; idx < 3; idx++) {
								drawRings(currentX + clockOffsets[(frame + 2 - idx + k * (12 / arms)) % 12][0] * radius, drawY + clockOffsets[(frame + 2 - idx + k * (12 / arms)) % 12][1] * radius, 10 - idx * 3 + ((level / 3) << 1), 8 - idx * 2 + (level / 3), 4 - idx + (level / 3), palettes[paletteIndex][1], palettes[paletteIndex][2], palettes[paletteIndex][3]);
							}
						}
					}
					// A pattern 6 burst comes at frame 11; done from frame 14.
					if (frame == 11) {
						spawnParticles((short) 0, (short) -16, (byte) 6, 0, 2);
					}
					if (frame > 13) {
						particlesComplete = true;
					}
					break;
				}
				case 14:
					// drawIcon takes world coordinates and subtracts the camera itself. Its result
					// follows GameView.frameCounter, not frame, so how long this case lasts
					// depends on that shared counter.
					if (frame == 1) {
						updateCamera();
					}
					particlesComplete = drawIcon(points[j][0], points[j][1], true);
					break;
				case 15:
					if (frame == 1) {
						updateCamera();
					}
					particlesComplete = drawIcon(points[j][0], points[j][1], false);
					break;
				case 16: {
					// Frames 0 and 1 draw level leaves from each side, frames 2 and 3 draw level
					// wing pairs, and frame 4 draws nothing; the case reports done only on frame
					// 5. Leaves and wings use fixed colors, not the palette.
					short drawX = (short) (currentX + 15);
					short drawY = currentY;
					boolean done;
					switch(frame) {
						case 0:
						case 1:
							for (int k = 0; k < level; k++) {
								drawLeaf(drawX - 40 + frame * 12 - k * 7, drawY - 35 + frame * 12 - k * 10, false);
							}
							for (int k = 0; k < level; k++) {
								drawLeaf(drawX - frame * 12 - 20 + k * 7, drawY - 50 + frame * 12 - k * 10, true);
							}
							done = false;
							break;
						case 2:
						case 3:
							for (int k = 0; k < level; k++) {
								drawWing(drawX + frame * 12 - 33 + k * 7, drawY + frame * 12 - 35 + k * 10, true);
								drawWing(drawX - frame * 12 - 13 - k * 7, drawY + frame * 12 - 48 + k * 10, false);
							}
							done = false;
							break;
						case 5:
							done = true;
							break;
						default:
							done = false;
							break;
					}
					particlesComplete = done;
					break;
				}
				case 17: {
					short drawY = (short) (currentY - 10);
					boolean done;
					switch(frame) {
						case 0:
							// Per level, one mark goes to the left, one below and one to the
							// right. Frames 0 and 3 use line shapes 0 to 2; frames 1 and 2 use
							// filled shapes 3 to 5 and move outward, 3 px and then 12 px. The case
							// reports done only on frame 5.
							for (int k = 0; k < level; k++) {
								drawArrow(currentX - EffectTable.spriteWidth / 2 - k * 5, drawY, 0);
								drawArrow(currentX, drawY + 10 + k * 3, 1);
								drawArrow(currentX + EffectTable.spriteWidth / 2 + k * 5, drawY, 2);
							}
							done = false;
							break;
						case 1:
							for (int k = 0; k < level; k++) {
								drawArrow(currentX - EffectTable.spriteWidth / 2 - frame * 3 - k * 6, drawY, 3);
								drawArrow(currentX, drawY + 10 + (frame << 1) + (k << 2), 4);
								drawArrow(currentX + EffectTable.spriteWidth / 2 + frame * 3 + k * 6, drawY, 5);
							}
							done = false;
							break;
						case 2:
							for (int k = 0; k < level; k++) {
								drawArrow(currentX - EffectTable.spriteWidth / 2 - frame * 6 - k * 6, drawY, 3);
								drawArrow(currentX, drawY + 10 + (frame << 2) + (k << 2), 4);
								drawArrow(currentX + EffectTable.spriteWidth / 2 + frame * 6 + k * 6, drawY, 5);
							}
							done = false;
							break;
						case 3:
							for (int k = 0; k < level; k++) {
								drawArrow(currentX - EffectTable.spriteWidth / 2 - frame * 6 - k * 6, drawY, 0);
								drawArrow(currentX, drawY + 10 + (frame << 2) + (k << 2), 1);
								drawArrow(currentX + EffectTable.spriteWidth / 2 + frame * 6 + k * 6, drawY, 2);
							}
							done = false;
							break;
						case 5:
							done = true;
							break;
						default:
							done = false;
							break;
					}
					particlesComplete = done;
					break;
				}
				case 18: {
					short drawY = (short) (baseY - 12);
					// Like level 3 of case 1 but at every level, with frame 0 only firing a
					// pattern 6 burst of strength 6, 37 particles after halving, so rings start on
					// frame 1.
					if (frame == 0) {
						spawnParticles((short) 0, (short) 0, (byte) 6, 0, 6);
						break;
					}
					if (frame < 8) {
						int rings = frame;
						if (frame > 3) {
							rings = 4 - frame % 4;
							drawY -= frame % 4 * 10;
						}
						for (int k = 0; k < rings; k++) {
							host.graphics.setColor(palettes[paletteIndex][k % 2 * 3]);
							host.graphics.drawArc(currentX - 17, drawY - 7 - k * 10, 34, 14, 0, 360);
						}
						break;
					}
					particlesComplete = true;
					break;
				}
				case 19: {
					short drawY = (short) (currentY - 95);
					boolean done;
					switch(frame) {
						case 0:
							// Built and timed like case 10's drops, but each drop is drawn in the
							// current palette as two stacked arrows of shape 6, 6 px apart, with
							// the same pattern 6 splash at countdown 4.
							drops = new byte[level + 2][2];
							for (int k = 0; k < drops.length; k++) {
								drops[k][0] = (byte) GameCanvas.random(-6 * (level + 2), 6 * (level + 2));
								drops[k][1] = (byte) (10 + k * 2 + GameCanvas.random(0, 1));
							}
							done = false;
							break;
						default: {
							boolean allDone = true;
							for (int k = 0; k < drops.length; k++) {
								drops[k][1]--;
								if (drops[k][1] > 4 && drops[k][1] < 10) {
									drawArrow(currentX + drops[k][0], drawY - 20 + (9 - drops[k][1]) * 24, 6);
									drawArrow(currentX + drops[k][0], drawY - 20 + (9 - drops[k][1]) * 24 - 6, 6);
								}
								if (drops[k][1] == 4) {
									spawnParticles((short) drops[k][0], (short) GameCanvas.random(0, 18), (byte) 6, 0, 2);
								}
								if (allDone && drops[k][1] > 0) {
									allDone = false;
								}
							}
							done = allDone;
							break;
						}
					}
					particlesComplete = done;
					break;
				}
				case 20: {
					short drawY = currentY;
					switch(level) {
						case 1:
							switch(frame) {
								case 4:
									drawHalfDisc(currentX, drawY, 24, 12, 8, palettes[paletteIndex][0]);
									drawHalfDisc(currentX, drawY, 20, 8, 6, palettes[paletteIndex][3]);
									break;
								case 5:
								case 6:
									drawHalfDisc(currentX, drawY, 18, 12, 8, palettes[paletteIndex][0]);
									break;
								case 7:
									drawHalfDisc(currentX, drawY, 40, 16, 10, palettes[paletteIndex][0]);
									drawHalfDisc(currentX, drawY, 30, 10, 8, palettes[paletteIndex][3]);
									break;
								case 8:
									drawHalfDisc(currentX, drawY, 60, 8, 8, palettes[paletteIndex][0]);
									drawHalfDisc(currentX, drawY, 50, 4, 4, palettes[paletteIndex][3]);
									break;
								case 9:
									host.graphics.setColor(palettes[paletteIndex][0]);
									host.graphics.fillRect(currentX - 20, drawY, 40, 2);
									spawnParticles((short) 0, (short) 5, (byte) 0, 0, 2);
									break;
								default:
									break;
							}
							break;
						case 2:
							switch(frame) {
								case 4:
									drawHalfDisc(currentX, drawY, 40, 30, 16, palettes[paletteIndex][0]);
									drawHalfDisc(currentX, drawY, 30, 20, 10, palettes[paletteIndex][3]);
									break;
								case 5:
								case 6:
									drawHalfDisc(currentX, drawY, 20, 15, 8, palettes[paletteIndex][0]);
									break;
								case 7:
									drawHalfDisc(currentX, drawY, 60, 20, 16, palettes[paletteIndex][0]);
									drawHalfDisc(currentX, drawY, 50, 12, 8, palettes[paletteIndex][3]);
									break;
								case 8:
									drawHalfDisc(currentX, drawY, 80, 8, 8, palettes[paletteIndex][0]);
									drawHalfDisc(currentX, drawY, 60, 4, 4, palettes[paletteIndex][3]);
									break;
								case 9:
									host.graphics.setColor(palettes[paletteIndex][0]);
									host.graphics.fillRect(currentX - 25, drawY, 50, 2);
									spawnParticles((short) 0, (short) 5, (byte) 0, 0, 2);
									break;
								default:
									break;
							}
							break;
						case 3:
							switch(frame) {
								case 4:
									drawHalfDisc(currentX, drawY, 60, 45, 20, palettes[paletteIndex][0]);
									drawHalfDisc(currentX, drawY, 50, 40, 15, palettes[paletteIndex][3]);
									break;
								case 5:
								case 6:
									drawHalfDisc(currentX, drawY, 20, 15, 8, palettes[paletteIndex][0]);
									break;
								case 7:
									drawHalfDisc(currentX, drawY, 70, 24, 18, palettes[paletteIndex][0]);
									drawHalfDisc(currentX, drawY, 54, 14, 10, palettes[paletteIndex][3]);
									break;
								case 8:
									drawHalfDisc(currentX, drawY, 100, 8, 8, palettes[paletteIndex][0]);
									drawHalfDisc(currentX, drawY, 70, 4, 4, palettes[paletteIndex][3]);
									break;
								case 9:
									host.graphics.setColor(palettes[paletteIndex][0]);
									host.graphics.fillRect(currentX - 35, drawY, 70, 2);
									spawnParticles((short) 0, (short) 5, (byte) 0, 0, 2);
									break;
								default:
									break;
							}
							break;
						default:
							break;
					}
					// falling flame before the impact
					if (frame < 4) {
						// The tip falls 40 px a frame from 120 px above and reaches drawY on frame
						// 3; level sets the flame's size. Done from frame 14.
						switch(level) {
							case 1: {
								int tipY = drawY - 120 + frame * 40;
								host.graphics.setColor(palettes[paletteIndex][0]);
								host.graphics.fillTriangle(currentX, tipY - 30, currentX + 5, tipY, currentX - 5, tipY);
								host.graphics.fillArc(currentX - 5, tipY - 10, 10, 20, 180, 360);
								for (int i = 0; i < 2; i++) {
									host.graphics.fillRect(currentX + GameCanvas.random(-5, 5), tipY + 15 - GameCanvas.random(52, 60), GameCanvas.random(1, 3), GameCanvas.random(1, 3));
								}
								host.graphics.setColor(palettes[paletteIndex][2]);
								host.graphics.fillTriangle(currentX, tipY - 18, currentX + 2, tipY, currentX - 2, tipY);
								host.graphics.fillArc(currentX - 2, tipY - 8, 4, 16, 180, 360);
								break;
							}
							case 2: {
								int tipY = drawY - 120 + frame * 40;
								host.graphics.setColor(palettes[paletteIndex][0]);
								host.graphics.fillTriangle(currentX, tipY - 36, currentX + 6, tipY, currentX - 6, tipY);
								host.graphics.fillArc(currentX - 6, tipY - 12, 12, 24, 180, 360);
								for (int i = 0; i < 2; i++) {
									host.graphics.fillRect(currentX + GameCanvas.random(-5, 5), tipY + 15 - GameCanvas.random(52, 60), GameCanvas.random(1, 3), GameCanvas.random(1, 3));
								}
								host.graphics.setColor(palettes[paletteIndex][2]);
								host.graphics.fillTriangle(currentX, tipY - 22, currentX + 4, tipY, currentX - 4, tipY);
								host.graphics.fillArc(currentX - 4, tipY - 10, 8, 20, 180, 360);
								break;
							}
							case 3: {
								int tipY = drawY - 120 + frame * 40;
								host.graphics.setColor(palettes[paletteIndex][0]);
								host.graphics.fillTriangle(currentX, tipY - 40, currentX + 8, tipY, currentX - 8, tipY);
								host.graphics.fillArc(currentX - 8, tipY - 15, 16, 30, 180, 360);
								for (int i = 0; i < 2; i++) {
									host.graphics.fillRect(currentX + GameCanvas.random(-5, 5), tipY + 15 - GameCanvas.random(52, 60), GameCanvas.random(1, 3), GameCanvas.random(1, 3));
								}
								host.graphics.setColor(palettes[paletteIndex][2]);
								host.graphics.fillTriangle(currentX, tipY - 22, currentX + 4, tipY, currentX - 4, tipY);
								host.graphics.fillArc(currentX - 4, tipY - 10, 8, 20, 180, 360);
								break;
							}
							default:
								break;
						}
					}
					particlesComplete = frame > 13;
					break;
				}
				case 21: {
					int drawY = currentY - 5;
					int color = palettes[paletteIndex][1];
					// darkenColor gives palette column 1 with each channel divided by 12, as one
					// packed step. The loops below subtract it twelve times, from the first arc
					// drawn to the last, and twelve steps of a channel / 12 never exceed the
					// channel, so no channel borrows from the next. Example: a channel of 200
					// steps by 16 and ends at 8.
					int darkenedColor = darkenColor(0, palettes[paletteIndex][1], 12);
					// A level above 1 draws the outer ring and any level but 2 the inner one, so
					// level 3 draws both. Each ring is twelve 30-degree arcs that turn 30 degrees
					// a frame, with a 10-degree mark in column 2 at the front; done from frame 17.
					if (level > 1) {
						for (int k = 11 + frame; k >= frame; k--) {
							color -= darkenedColor;
							host.graphics.setColor(color);
							drawArcOutline(currentX, drawY, 25, 11, k * 30, 30, true);
						}
						host.graphics.setColor(palettes[paletteIndex][2]);
						drawArcOutline(currentX, drawY, 25, 11, 30 * frame, 10, true);
					}
					if (level != 2) {
						int innerColor = palettes[paletteIndex][1];
						for (int k = 11 + frame; k >= frame; k--) {
							innerColor -= darkenedColor;
							host.graphics.setColor(innerColor);
							drawArcOutline(currentX, drawY, 15, 6, k * 30, 30, true);
						}
						host.graphics.setColor(palettes[paletteIndex][2]);
						drawArcOutline(currentX, drawY, 15, 6, 30 * frame, 10, true);
					}
					particlesComplete = frame > 16;
					break;
				}
				case 22:
					// Frames 0 to 2 grow half discs at copy 0 only. Frames 3 to 5 draw every
					// copy's bolt, with an extra column 2 line beside each outer stroke, and
					// rebuild it. Frame 6 fires one burst from copy 0 and draws a straight
					// three-color line from y = 30 down to the copy at the bolt's second sample x.
					// Done from frame 7.
					switch(frame) {
						case 0:
							if (j == 0) {
								drawHalfDisc(currentX, currentY, 26, 32, 4, palettes[paletteIndex][0]);
							}
							break;
						case 1:
							if (j == 0) {
								drawHalfDisc(currentX, currentY, 40, 40, 4, palettes[paletteIndex][0]);
								drawHalfDisc(currentX, currentY, 36, 32, 3, palettes[paletteIndex][2]);
								drawHalfDisc(currentX, currentY, 30, 28, 3, palettes[paletteIndex][3]);
							}
							break;
						case 2:
							if (j == 0) {
								drawHalfDisc(currentX, currentY, 50, 50, 4, palettes[paletteIndex][0]);
								drawHalfDisc(currentX, currentY, 46, 42, 3, palettes[paletteIndex][2]);
								drawHalfDisc(currentX, currentY, 40, 38, 3, palettes[paletteIndex][3]);
							}
							break;
						case 3:
						case 4:
						case 5:
							for (byte k = 1; k < swayX[j].length; k++) {
								for (byte idx = 0; idx < 3; idx++) {
									if (idx == 1) {
										host.graphics.setColor(palettes[paletteIndex][3]);
									} else {
										host.graphics.setColor(palettes[paletteIndex][0]);
									}
									host.graphics.drawLine(currentX + swayX[j][k - 1] + idx, swayY[j][k - 1], currentX + swayX[j][k] + idx, swayY[j][k]);
									if (idx != 1) {
										host.graphics.setColor(palettes[paletteIndex][2]);
										host.graphics.drawLine(currentX + swayX[j][k - 1] + idx + 1, swayY[j][k - 1], currentX + swayX[j][k] + idx + 1, swayY[j][k]);
									}
								}
							}
							initSway(j);
							break;
						case 6:
							if (j == 0) {
								spawnParticles((short) 0, (short) 0, (byte) 0, 0, 2);
							}
							host.graphics.setColor(palettes[paletteIndex][0]);
							host.graphics.drawLine(currentX + swayX[j][1], 30, currentX + swayX[j][1], currentY);
							host.graphics.setColor(palettes[paletteIndex][2]);
							host.graphics.drawLine(currentX + swayX[j][1] + 1, 30, currentX + swayX[j][1] + 1, currentY);
							host.graphics.setColor(palettes[paletteIndex][3]);
							host.graphics.drawLine(currentX + swayX[j][1] + 2, 30, currentX + swayX[j][1] + 2, currentY);
							break;
						default:
							break;
					}
					if (frame > 6) {
						particlesComplete = true;
					}
					break;
				case 23: {
					short drawY = (short) (currentY + 40);
					boolean done;
					// Draws on frames 0 to 20 and is done from frame 21.
					if (frame > 20) {
						done = true;
					} else {
						// Clips to a 30 × 60 box from 100 to 40 px above drawY, so lines show only
						// inside it; the full-screen clip is restored after drawing.
						host.graphics.setClip(currentX - 15, drawY - 100, 30, 60);
						if (wavePhase[4] > 100) {
							for (int k = 0; k < 6; k++) {
								wavePhase[k] = curveTable[3][k];
							}
						}
						host.graphics.setColor(palettes[paletteIndex][0]);
						for (int k = 0; k < curveTable[0].length; k++) {
							wavePhase[k] += curveTable[2][k];
							host.graphics.drawLine(currentX + curveTable[0][k], drawY - wavePhase[k], currentX + curveTable[0][k], drawY - wavePhase[k] - curveTable[1][k]);
						}
						host.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
						done = false;
					}
					particlesComplete = done;
					break;
				}
				case 24: {
					// Set on every copy's pass, so the particle step below staggers copies from
					// frame 0. Frame 0 fires a pattern 1 burst 15 px left of and 12 px above copy
					// 0 with strength level (12 particles at level 1, 37 at level 3), and every
					// copy's pass replaces it; done from frame 11.
					mirrored = true;
					boolean done;
					if (frame > 10) {
						done = true;
					} else {
						if (frame == 0) {
							spawnParticles((short) -15, (short) -12, (byte) 1, 0, level);
						}
						done = false;
					}
					particlesComplete = done;
					break;
				}
				// For ids 0 and below, release runs once per frame from the first copy, and
				// effectAnim[4] reaching 0 ends the copy. Any other id with no case ends at once.
				default:
					if (effectId <= 0) {
						if (pause) {
							// Draws at the copy's screen point with host.effectSheet; the last
							// argument is 2 when the player faces 3, else 0.
							host.effectPlayer.draw(currentX, baseY, host.effectSheet, effectAnim, host.player.facing == 3 ? 2 : 0);
						}
						if (j == 0) {
							// Advancing only for copy 0 keeps the shared effectAnim at one step
							// per frame however many copies there are.
							host.effectPlayer.advance(effectAnim);
						}
						if (effectAnim[4] == 0) {
							particlesComplete = true;
						}
						break;
					}
					particlesComplete = true;
					break;
			}
			boolean particlesIdle;
			// emitting is shared, so once an earlier copy switches it off this frame, later copies
			// skip their particle step and count as idle.
			if (!emitting) {
				particlesIdle = true;
			} else {
				for (byte k = 0; k < xPos[j].length; k++) {
					switch(particleType) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
							// mirrored particles of a copy wait until that copy's frame is reached
							if (mirrored && frame <= j) {
								break;
							}
							if (lives[j][k] > 0) {
								// Size is half the life, at least 1, or half plus 2 and at least 2
								// when mirrored: a life of 10 gives 5, or 7 mirrored, drawn as
								// discs of that size minus 0, 2 and 4.
								short size = (short) Math.max(mirrored ? 2 : 1, mirrored ? lives[j][k] / 2 + 2 : lives[j][k] / 2);
								if (mirrored) {
									// one disc per level, 10 px apart, the last 10 px right as at level 1
									for (int copy = 0; copy < level; copy++) {
										drawDiscs(xPos[j][k] - host.player.cameraX + copy * 10 - 10 * (level - 2), yPos[j][k] - host.player.cameraY, size, size - 2, size - 4);
									}
								} else {
									drawDiscs(xPos[j][k] - host.player.cameraX, yPos[j][k] - host.player.cameraY, size, size - 2, size - 4);
								}
								// Moves by the life before lowering it, then takes 2 a frame, so a
								// particle with life 16 moves 8 times.
								xPos[j][k] += lives[j][k] * GameCanvas.cos(angles[j][k]) / 256;
								yPos[j][k] += lives[j][k] * GameCanvas.sin(angles[j][k]) / 256;
								lives[j][k] -= 2;
								if (lives[j][k] < 0) {
									lives[j][k] = 0;
								}
							}
							// Emission ends once tick has reached 8 and the last particle of this
							// copy is stepped, whatever lives remain.
							if (tick >= 8 && k == xPos[j].length - 1) {
								emitting = false;
							}
							break;
						case 5: {
							// Pattern 5 never lowers lives; it draws each particle as a flat
							// ellipse, 20 px wide above life 25 and 10 px otherwise, until tick
							// passes 40.
							host.graphics.setColor(palettes[paletteIndex][0]);
							int width;
							if (lives[j][k] > 25) {
								width = 20;
							} else {
								width = 10;
							}
							host.graphics.fillArc(xPos[j][k] - host.player.cameraX, yPos[j][k] - host.player.cameraY, width, width / 3, 0, 360);
							xPos[j][k] += lives[j][k] * GameCanvas.cos(angles[j][k]) / 256;
							yPos[j][k] += lives[j][k] * GameCanvas.sin(angles[j][k]) / 256;
							if (tick > 40) {
								emitting = false;
							}
							break;
						}
						case 6:
							if (lives[j][k] > 0) {
								// Lives of 2 or more add a plus or cross sparkle, in column 1
								// above 3 and column 0 otherwise; every live particle also gets a
								// center dot of 4, 3 or 2 px by life. Lives fall only on even
								// ticks, so a life of 7 lasts about 14 ticks unless emission ends
								// first at tick 8.
								if (lives[j][k] >= 2) {
									if (lives[j][k] > 3) {
										host.graphics.setColor(palettes[paletteIndex][1]);
									} else {
										host.graphics.setColor(palettes[paletteIndex][0]);
									}
									int x1;
									int y1;
									int x2;
									int y2;
									int x3;
									int y3;
									int x4;
									int y4;
									// sparkle alternates between a plus and a cross
									if ((tick + k) % 2 == 0) {
										x1 = xPos[j][k];
										y1 = yPos[j][k] - 2;
										x2 = xPos[j][k];
										y2 = yPos[j][k] + 3;
										x3 = xPos[j][k] - 2;
										y3 = yPos[j][k];
										x4 = xPos[j][k] + 3;
										y4 = yPos[j][k];
									} else {
										x1 = xPos[j][k] - 2;
										y1 = yPos[j][k] - 2;
										x2 = xPos[j][k] + 3;
										y2 = yPos[j][k] + 3;
										x3 = xPos[j][k] + 2;
										y3 = yPos[j][k] - 2;
										x4 = xPos[j][k] - 3;
										y4 = yPos[j][k] + 3;
									}
									host.graphics.drawLine(x1 - host.player.cameraX, y1 - host.player.cameraY, x2 - host.player.cameraX, y2 - host.player.cameraY);
									host.graphics.drawLine(x3 - host.player.cameraX, y3 - host.player.cameraY, x4 - host.player.cameraX, y4 - host.player.cameraY);
								}
								host.graphics.setColor(palettes[paletteIndex][2]);
								int size = 4;
								if (lives[j][k] < 2) {
									size = 2;
								} else if (lives[j][k] < 4) {
									size = 3;
								}
								host.graphics.fillArc(xPos[j][k] - size / 2 - host.player.cameraX, yPos[j][k] - size / 2 - host.player.cameraY, size, size, 0, 360);
								xPos[j][k] += lives[j][k] * GameCanvas.cos(angles[j][k]) / 256;
								yPos[j][k] += lives[j][k] * GameCanvas.sin(angles[j][k]) / 256;
								if (tick % 2 == 0) {
									lives[j][k]--;
								}
								if (lives[j][k] < 0) {
									lives[j][k] = 0;
								}
							}
							if (tick >= 8 && k == xPos[j].length - 1) {
								emitting = false;
							}
							break;
						case 7:
							if (lives[j][k] > 0) {
								short size = (short) Math.max(1, lives[j][k] / 2);
								drawDiscs(xPos[j][k] - host.player.cameraX, yPos[j][k] - host.player.cameraY, size, size - 2, size - 4);
								// Moves at half its life and loses 3 a frame: a life of 30 lasts
								// 10 frames, but emission still ends at tick 8.
								xPos[j][k] += lives[j][k] / 2 * GameCanvas.cos(angles[j][k]) / 256;
								yPos[j][k] += lives[j][k] / 2 * GameCanvas.sin(angles[j][k]) / 256;
								lives[j][k] -= 3;
								if (lives[j][k] < 0) {
									lives[j][k] = 0;
								}
							}
							if (tick >= 8 && k == xPos[j].length - 1) {
								emitting = false;
							}
							break;
						default:
							break;
					}
				}
				// A copy with emission on is never idle, even when all its lives are 0.
				particlesIdle = false;
			}
			if (particlesIdle && particlesComplete) {
				complete[j] = true;
			}
		}
		tick++;
		// running stays true while any copy still draws or still has live particles. start
		// ignores new runs until this clears.
		running = false;
		// The run ends only when every copy completed in this same call.
		for (byte k = 0; k < complete.length; k++) {
			if (!complete[k]) {
				running = true;
			}
		}
		if (!running) {
			return true;
		}
		// frame is not advanced on the call that ends the run.
		frame++;
		return false;
	}

	/**
	 * Animates from the shared frame counter, not frame. Of every 14 values of k, 0 to 6 draw and
	 * 7 to 13 return false at once. expanding uses palette 3 and plays steps 0 → 6; otherwise
	 * palette 5 plays steps 7 → 1. Returns true only for a step of 6 or more: k = 6 with expanding
	 * set, k = 0 or 1 without it.
	 */
	public final boolean drawIcon(short x, short y, boolean expanding) {
		byte paletteIndex = (byte) (expanding ? 3 : 5);
		int i = x - host.player.cameraX + (EffectTable.spriteWidth / 2);
		int j = y - host.player.cameraY + EffectTable.spriteHeight - 8;
		int k = GameView.frameCounter % 14;
		if (k > 6) {
			return false;
		}
		// Without expanding, k = 0 gives step 7 and k = 1 gives step 6; both draw nothing.
		int step = expanding ? k : 7 - k;
		switch(step) {
			case 0:
				host.graphics.setColor(palettes[paletteIndex][3]);
				drawArcOutline(i, j, 8, 4, 0, 360, false);
				break;
			case 1:
				host.graphics.setColor(palettes[paletteIndex][0]);
				drawArcOutline(i, j, 12, 4, 0, 360, false);
				break;
			case 2:
				host.graphics.setColor(palettes[paletteIndex][0]);
				drawArcOutline(i, j, 16, 4, 0, 360, false);
				host.graphics.setColor(palettes[paletteIndex][1]);
				drawArcOutline(i, j, 23, 7, 0, 360, false);
				break;
			case 3:
				host.graphics.setColor(palettes[paletteIndex][1]);
				drawArcOutline(i, j, 23, 7, 0, 360, false);
				break;
			case 4:
				host.graphics.setColor(palettes[paletteIndex][1]);
				drawArcOutline(i, j, 23, 7, 0, 360, false);
			// Step 4 has no break, so it also draws step 5's outer ring in column 2.
			case 5:
				host.graphics.setColor(palettes[paletteIndex][2]);
				drawArcOutline(i, j, 28, 12, 0, 360, false);
				break;
			default:
				break;
		}
		if (step >= 6) {
			return true;
		}
		return false;
	}

	/**
	 * Draws the three edges of a triangle in color; case 10 uses it to outline its facets.
	 */
	private void drawTriangleOutline(int pt1X, int pt1Y, int pt2X, int pt2Y, int pt3X, int pt3Y, int color) {
		host.graphics.setColor(color);
		host.graphics.drawLine(pt1X, pt1Y, pt2X, pt2Y);
		host.graphics.drawLine(pt2X, pt2Y, pt3X, pt3Y);
		host.graphics.drawLine(pt3X, pt3Y, pt1X, pt1Y);
	}

	/**
	 * width and height are radii: the box is twice each, centered on (x, y). innerOutline adds an
	 * arc 1 px inside for a 2 px line. Example: width 20 at x = 100 boxes 80 to 120, and the inner
	 * arc 81 to 119.
	 */
	public final void drawArcOutline(int x, int y, int width, int height, int startAngle, int arcAngle, boolean innerOutline) {
		host.graphics.drawArc(x - width, y - height, width << 1, height << 1, startAngle, arcAngle);
		if (innerOutline) {
			host.graphics.drawArc(x - width + 1, y + 1 - height, width - 1 << 1, height - 1 << 1, startAngle, arcAngle);
		}
	}

	/**
	 * Takes half sizes like drawArcOutline: half sizes 5 and 5 fill a 10 px circle around (x, y).
	 */
	private void drawFillEllipse(int x, int y, int halfWidth, int halfHeight, int color) {
		host.graphics.setColor(color);
		host.graphics.fillArc(x - halfWidth, y - halfHeight, halfWidth << 1, halfHeight << 1, 0, 360);
	}

	/**
	 * Fills a width-wide column from the screen top down to 15 px above baseY. Width 9 starts at
	 * centerX - 4.
	 */
	private void fillVerticalBar(int centerX, int baseY, int width) {
		host.graphics.fillRect(centerX + -width / 2, 0, width, baseY - 15);
	}

	/**
	 * One column for case 5, driven by frame; returns true from frame 6 on. Each tall ellipse in
	 * frames 1 to 3 has its center its half height above centerY, so all stand on centerY: frame
	 * 2's column 1 core spans centerY - 76 to centerY. Frames 1 and 2 divide by frame, which is at
	 * least 1 there.
	 */
	private boolean drawStack(int centerX, int centerY) {
		switch(frame) {
			case 0:
				drawFillEllipse(centerX, centerY, 5, 5, palettes[paletteIndex][3]);
				break;
			case 1:
			case 2:
				drawFillEllipse(centerX, centerY - frame, 12 + frame, 5 + frame, palettes[paletteIndex][3]);
				drawFillEllipse(centerX, centerY - 27 - 8 * frame, 12 - 3 * frame, 27 + 8 * frame, palettes[paletteIndex][0]);
				drawFillEllipse(centerX, centerY - 22 - 8 * frame, 6 / frame, 22 + 8 * frame, palettes[paletteIndex][1]);
				drawFillEllipse(centerX, centerY - 15 - 8 * frame, 4 / frame, 15 + 8 * frame, palettes[paletteIndex][2]);
				break;
			case 3:
				drawFillEllipse(centerX, centerY - 54, 3, 54, palettes[paletteIndex][1]);
				break;
			case 4:
				drawFillEllipse(centerX - 5, centerY - 52, 1, 18, palettes[paletteIndex][2]);
				drawFillEllipse(centerX, centerY - 45, 1, 15, palettes[paletteIndex][2]);
				drawFillEllipse(centerX, centerY - 66, 1, 20, palettes[paletteIndex][2]);
				break;
			case 5:
				drawFillEllipse(centerX - 5, centerY - 32, 1, 27, palettes[paletteIndex][3]);
				drawFillEllipse(centerX, centerY - 60, 1, 10, palettes[paletteIndex][3]);
				break;
			default:
				return true;
		}
		return false;
	}

	/**
	 * Returns color with red, green and blue each divided by 12 and rounded down; param1 and
	 * param3 are not read. Example: channels 120, 60 and 24 give 10, 5 and 2.
	 */
	public static int darkenColor(int param1, int color, int param3) {
		int red = (color >> 16 & 0xFF) / 12;
		int green = (color >> 8 & 0xFF) / 12;
		int blue = (color & 0xFF) / 12;
		color = blue | green << 8 | red << 16;
		return color;
	}

	/**
	 * Fills the top half of a width × upperHeight ellipse plus a full width × lowerHeight ellipse,
	 * both centered on (centerX, centerY); a small lowerHeight gives a dome on a thin base.
	 */
	private void drawHalfDisc(int centerX, int centerY, int width, int upperHeight, int lowerHeight, int color) {
		host.graphics.setColor(color);
		host.graphics.fillArc(centerX - width / 2, centerY - upperHeight / 2, width, upperHeight, 0, 180);
		host.graphics.fillArc(centerX - width / 2, centerY - lowerHeight / 2, width, lowerHeight, 180, 360);
	}

	/**
	 * Thirty-pixel shape at (x, y) in fixed fill and edge colors; flipped picks the mirrored
	 * corner layout.
	 */
	private void drawLeaf(int x, int y, boolean flipped) {
		if (flipped) {
			drawQuad(x + 14, y + 1, x + 30, y + 0, x + 10, y + 16, x + 0, y + 30, 16777215, 12105912);
		} else {
			drawQuad(x + 0, y + 0, x + 15, y + 1, x + 20, y + 15, x + 30, y + 30, 16777215, 12105912);
		}
	}

	/**
	 * Smaller 15 × 22 shape in the same fixed colors as drawLeaf; flipped picks the mirrored
	 * corner layout.
	 */
	private void drawWing(int x, int y, boolean flipped) {
		host.graphics.setColor(16777215);
		if (flipped) {
			drawQuad(x + 3, y + 0, x + 0, y + 7, x + 7, y + 12, x + 15, y + 22, 16777215, 12105912);
		} else {
			drawQuad(x + 11, y + 0, x + 15, y + 6, x + 8, y + 12, x + 0, y + 22, 16777215, 12105912);
		}
	}

	/**
	 * Fills the two triangles that share the edge from (x4, y4) to (x3, y3) in fillColor. Then
	 * only the edges from the first two corners to (x4, y4) are outlined, in edgeColor.
	 */
	private void drawQuad(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int fillColor, int edgeColor) {
		host.graphics.setColor(fillColor);
		host.graphics.fillTriangle(x1, y1, x4, y4, x3, y3);
		host.graphics.fillTriangle(x2, y2, x4, y4, x3, y3);
		host.graphics.setColor(edgeColor);
		host.graphics.drawLine(x1, y1, x4, y4);
		host.graphics.drawLine(x2, y2, x4, y4);
	}

	/**
	 * Shapes 0 to 2 are two-line chevrons pointing left, down and right in column 0. Shapes 3 to 5
	 * are filled darts pointing left, down and right, and 6 is a larger downward dart; darts fill
	 * with column 1 and edge with column 0. Other values draw nothing.
	 */
	private void drawArrow(int x, int y, int shape) {
		switch(shape) {
			case 6:
				drawQuad(x - 12, y - 3, x + 12, y - 3, x, y + 20, x, y + 26, palettes[paletteIndex][1], palettes[paletteIndex][0]);
				break;
			case 5:
				drawQuad(x, y - 8, x, y + 8, x + 10, y, x + 17, y, palettes[paletteIndex][1], palettes[paletteIndex][0]);
				break;
			case 4:
				drawQuad(x - 12, y, x + 12, y, x, y + 6, x, y + 10, palettes[paletteIndex][1], palettes[paletteIndex][0]);
				break;
			case 3:
				drawQuad(x, y - 8, x, y + 8, x - 10, y, x - 17, y, palettes[paletteIndex][1], palettes[paletteIndex][0]);
				break;
			case 2:
				host.graphics.setColor(palettes[paletteIndex][0]);
				host.graphics.drawLine(x + 7, y, x, y - 5);
				host.graphics.drawLine(x + 7, y, x, y + 5);
				break;
			case 1:
				host.graphics.setColor(palettes[paletteIndex][0]);
				host.graphics.drawLine(x, y + 4, x - 8, y);
				host.graphics.drawLine(x, y + 4, x + 8, y);
				break;
			case 0:
				host.graphics.setColor(palettes[paletteIndex][0]);
				host.graphics.drawLine(x - 7, y, x, y - 5);
				host.graphics.drawLine(x - 7, y, x, y + 5);
				break;
			default:
				break;
		}
	}
}
