import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * keeps every actor in parallel arrays indexed by slot, with slots 0..count-1 live; loops index
 * with bytes, so count must stay at or below 127
 */
public final class ActorTracker {

    private GameCanvas canvas;

	GameView view;

	protected ActorPanel panel;

	Vector entries = new Vector();

	String selectedName = null;

	private short cameraStep;

	private byte arrowDirection;

		public int[] ids = new int[GameCanvas.maxActors];

		public String[] names = new String[GameCanvas.maxActors];

		public short[] choiceCodes = new short[GameCanvas.maxActors];

		public short[] choiceLevels = new short[GameCanvas.maxActors];

		private int[] coordX = new int[GameCanvas.maxActors];
		private byte[] coordFlags = new byte[GameCanvas.maxActors];

		private short[][] frameSetX = new short[GameCanvas.maxActors][4];
		private short[][] frameSetY = new short[GameCanvas.maxActors][4];

		private byte[] flags = new byte[GameCanvas.maxActors];
		private byte[] groupB = new byte[GameCanvas.maxActors];

		private int[] armor = new int[GameCanvas.maxActors];

		private int[][] buffIds = new int[GameCanvas.maxActors][8];
		private byte[][] buffLevels = new byte[GameCanvas.maxActors][8];

		public short[] costs = new short[GameCanvas.maxActors];
		private long[] expires = new long[GameCanvas.maxActors];

		private byte[] actionCodes = new byte[GameCanvas.maxActors];
		private byte[] damage = new byte[GameCanvas.maxActors];
		private boolean[] enabledFlags = new boolean[GameCanvas.maxActors];
		public byte[] attackTypes = new byte[GameCanvas.maxActors];
		private byte[] guildIds = new byte[GameCanvas.maxActors];
		private int[][] memberStats = new int[GameCanvas.maxActors][5];
		private int[][] memberPrevStats = new int[GameCanvas.maxActors][5];

		private byte[] attackTimer = new byte[GameCanvas.maxActors];
		private boolean[] active = new boolean[GameCanvas.maxActors];
		private byte[] kind = new byte[GameCanvas.maxActors];
		private int[] exps = new int[GameCanvas.maxActors];
		private int[] hpValues = new int[GameCanvas.maxActors];
		private int[] mpValues = new int[GameCanvas.maxActors];
		private boolean[] locked = new boolean[GameCanvas.maxActors];

		private short[] gold = new short[GameCanvas.maxActors];
		private short[] hpMax = new short[GameCanvas.maxActors];
		private byte[] grades = new byte[GameCanvas.maxActors];
		public boolean[] activeFlags = new boolean[GameCanvas.maxActors];
		private BattleEffect[] items = new BattleEffect[GameCanvas.maxActors];
		private BattleEffect[] bubbles = new BattleEffect[GameCanvas.maxActors];
		private int[][] bubble = new int[GameCanvas.maxActors][5];
		public int[] bits = new int[GameCanvas.maxActors];//各种boolean
		private byte[] ammo = new byte[GameCanvas.maxActors];

		private byte[] barValue = new byte[GameCanvas.maxActors];
		private short[] effectIds = new short[GameCanvas.maxActors];
		private boolean[] hasExtraZ = new boolean[GameCanvas.maxActors];
		private short[] extraX = new short[GameCanvas.maxActors];
		private short[] deaths = new short[GameCanvas.maxActors];
		public short count = 0;
		private Hashtable byIdTable = new Hashtable();
		public int[][][][][] cursorGrid = new int[3][2][9][2][5];
		boolean closing = false;
		String focusName = null;
		Vector[] groups =null;
		private int balance;
		private void updateEntity(short index) {

			// step toward the current waypoint unless the actor is fixed in place
			if ((byte) (costs[index] & 7) != 1) {


				// snap to the waypoint once within one step of 6, so the stepping below never
				// overshoots; e.g. x 100 toward 110 steps to 106, then snaps to 110
				if (Math.abs(frameSetX[index][coordFlags[index]] - choiceCodes[index]) <= 6) {
				choiceCodes[index] = frameSetX[index][coordFlags[index]];
			}
			if (Math.abs(frameSetY[index][coordFlags[index]] - choiceLevels[index]) <= 6) {
				choiceLevels[index] = frameSetY[index][coordFlags[index]];
			}
				// x and y step independently, so a diagonal move covers 6 on each axis per update
				if (frameSetX[index][coordFlags[index]] > choiceCodes[index]) {
					choiceCodes[index] += 6;

				} else if (frameSetX[index][coordFlags[index]] < choiceCodes[index]) {
					choiceCodes[index] -= 6;

			}
				if (frameSetY[index][coordFlags[index]] > choiceLevels[index]) {
					choiceLevels[index] += 6;

				} else if (frameSetY[index][coordFlags[index]] < choiceLevels[index]) {
					choiceLevels[index] -= 6;


				}



			// only when both axes match does the actor move on to the next of its four waypoints;
			// index 3 is the last, and the actor stays there
			if (choiceCodes[index] == frameSetX[index][coordFlags[index]]
					&& choiceLevels[index] == frameSetY[index][coordFlags[index]]) {
				if (coordFlags[index] < 3) {
					// guildIds 2 refreshes the sprite on arrival, then drops to 1 so the refresh
					// happens once
					if (guildIds[index] == 2) {
						refreshSprite(index);
						guildIds[index] = 1;
					}
					coordFlags[index] += 1;
				}
			}
		}

		// only draw actors that are inside the visible area
		if ((choiceCodes[index] < this.canvas.scene.cameraX + GameCanvas.screenWidth)&& (choiceCodes[index] + EffectTable.spriteWidth > this.canvas.scene.cameraX)
			&& (choiceLevels[index] < this.canvas.scene.cameraY + GameCanvas.screenHeight)&& (choiceLevels[index] + EffectTable.spriteHeight > this.canvas.scene.cameraY)) {
			if (this.canvas.overlayMode == 0) {
				byte frame = 0;
                if ((choiceCodes[index] == frameSetX[index][coordFlags[index]])
                        && (choiceLevels[index] == frameSetY[index][coordFlags[index]])) {
					if (1 == (byte) (costs[index] & 7)) {
						frame = 8;
					} else {
						// the idle pose comes from the last moving direction, so attackTypes must
						// stay within 0..3
						frame = new byte[]{6, 5, 7, 4}[attackTypes[index]];
					}
				} else {
					if (frameSetX[index][coordFlags[index]] > choiceCodes[index]) {
						frame = 1;
					} else if (frameSetX[index][coordFlags[index]] < choiceCodes[index]) {
						frame = 3;
					}
					// vertical is tested after horizontal, so on a diagonal it wins; frame 0 when
					// y falls, 1 when x rises, 2 when y rises, 3 when x falls
					if (frameSetY[index][coordFlags[index]] > choiceLevels[index]) {
						frame = 2;
					} else if (frameSetY[index][coordFlags[index]] < choiceLevels[index]) {
						frame = 0;
					}
					// remembered so the next idle frame faces the way the actor last moved
					attackTypes[index] = frame;
				}
				// cursorGrid is indexed [groupB][flags][frame], so groupB must be 0..2, flags 0..1
				// and frame at most 8
				drawEntity(index, attackTypes[index],
                        cursorGrid[groupB[index]][flags[index]][frame][0], false,
						cursorGrid[groupB[index]][flags[index]][frame][1]);
			}
			if (hasFlag8(costs[index])) {
                if ((choiceCodes[index] == frameSetX[index][coordFlags[index]])
                        && (choiceLevels[index] == frameSetY[index][coordFlags[index]])) {
					this.view.addMarker(choiceCodes[index], choiceLevels[index]);
				}
			}
			// every slot starts with an int[5] bubble; it is drawn only while element 1 is 62 or
			// 65, and 65 shifts it 10 px left
			if ((this.bubble[index] != null) && ((this.bubble[index][1] == 62)
                    || (this.bubble[index][1] == 65))) {
				int offsetX = 0;
				if (this.bubble[index][1] == 65) {
					offsetX = -10;
				}
				this.canvas.animators[2].draw(choiceCodes[index] + 5 + offsetX
                        - this.canvas.scene.cameraX, choiceLevels[index]
                        + EffectTable.spriteHeight / 3 - this.canvas.scene.cameraY,
                        this.canvas.animationImages[2], this.bubble[index], 0, null, 0, 0, 0,
						null, 0, true);
				this.canvas.animators[2].advance(this.bubble[index]);
				// element 4 reaching 0 after advance ends the bubble
				if (this.bubble[index][4] == 0) {
					this.bubble[index] = null;
				}
			}
		}
	}

		/**
		 * returns the first non-flag8 actor whose top-left point is on or past a screen edge, or
		 * -1 if there is none
		 */
		private byte findStrayEntity() {
			for (byte i = 0; i < count; i++) {
				// unlike the draw test this checks only the top-left corner, and touching an edge
				// counts as off screen
				if (((choiceCodes[i] <= this.canvas.scene.cameraX)
                        || (choiceCodes[i] >= this.canvas.scene.cameraX
                        + GameCanvas.screenWidth)
                        || (choiceLevels[i] <= this.canvas.scene.cameraY)
                        || (choiceLevels[i] >= this.canvas.scene.cameraY
                        + GameCanvas.screenHeight)) && !hasFlag8(costs[i])){
					return i;
			}
			}
		return -1;
	}

		// overwrites the slot with the last actor and shrinks the list
		private void removeAt(byte index) {
			// copying from count-1 reorders slots, so a slot index held elsewhere may now name a
			// different actor; needs count above 0 and index below count, and removing the last
			// slot only decrements count
			choiceCodes[index] = choiceCodes[count - 1];
			choiceLevels[index] = choiceLevels[count - 1];
			ids[index] = ids[count - 1];
			names[index] = names[count - 1];
			flags[index] = flags[count - 1];
			groupB[index] = groupB[count - 1];
			costs[index] = costs[count - 1];
			activeFlags[index] = activeFlags[count - 1];
			coordX[index] = coordX[count - 1];
			coordFlags[index] = coordFlags[count - 1];
			// array-valued fields move by reference, so the slot past count still shares them
			// until it is overwritten
			frameSetX[index] = frameSetX[count - 1];
			frameSetY[index] = frameSetY[count - 1];
			memberStats[index] = memberStats[count - 1];
			memberPrevStats[index] = memberPrevStats[count - 1];
			guildIds[index] = guildIds[count - 1];
			attackTimer[index] = attackTimer[count - 1];
			active[index] = active[count - 1];
			kind[index] = kind[count - 1];
			exps[index] = exps[count - 1];
			hpValues[index] = hpValues[count - 1];
			mpValues[index] = mpValues[count - 1];
			locked[index] = locked[count - 1];

			attackTypes[index] = attackTypes[count - 1];
			actionCodes[index] = actionCodes[count - 1];
			gold[index] = gold[count - 1];
			hpMax[index] = hpMax[count - 1];
			grades[index] = grades[count - 1];
			damage[index] = damage[count - 1];
			enabledFlags[index] = enabledFlags[count - 1];
			items[index] = items[count - 1];
			bubbles[index] = bubbles[count - 1];
			bubble[index] = bubble[count - 1];
			bits[index] = bits[count - 1];
			buffIds[index] = buffIds[count - 1];
			buffLevels[index] = buffLevels[count - 1];
			ammo[index] = ammo[count - 1];
			barValue[index] = barValue[count - 1];

			armor[index] = armor[count - 1];
			count--;

		}

	/**
	 * exchanges every per-slot field of two actors; array-valued fields swap references, not
	 * contents, and i equal to other leaves everything unchanged
	 */
	public final void swap(byte i, byte other) {
		short savedX = choiceCodes[i];
		short savedY = choiceLevels[i];
		int savedId = ids[i];
		String savedName = names[i];
		byte savedFlags = flags[i];
		byte savedGroup = groupB[i];
		short savedCost = costs[i];
		boolean savedActiveFlag = activeFlags[i];

		byte savedCoordFlag = coordFlags[i];
		short[] savedFramesX = frameSetX[i];
		short[] savedFramesY = frameSetY[i];
		int[] savedStats = memberStats[i];
		int[] savedPrevStats = memberPrevStats[i];
		byte savedGuild = guildIds[i];
		byte savedTimer = attackTimer[i];
		boolean savedActive = active[i];
		byte savedKind = kind[i];
		int savedExp = exps[i];
		int savedHp = hpValues[i];
		int savedMp = mpValues[i];

		byte savedAttackType = attackTypes[i];
		byte savedAction = actionCodes[i];
		short savedGold = gold[i];
		short savedHpMax = hpMax[i];
		byte savedGrade = grades[i];
		byte savedDamage = damage[i];
		boolean savedEnabled = enabledFlags[i];
		BattleEffect savedItem = items[i];
		BattleEffect savedBubbleEffect = bubbles[i];
		int[] savedBubble = bubble[i];
		int savedBits = bits[i];
		int[] savedBuffIds = buffIds[i];
		byte[] savedBuffLevels = buffLevels[i];
		byte savedAmmo = ammo[i];
		byte savedBar = barValue[i];
		int savedArmor = armor[i];
			short savedEffect = effectIds[i];
			boolean savedExtraZ = hasExtraZ[i];
			short savedExtraX = extraX[i];
			short savedDeaths = deaths[i];
			long savedExpires = expires[i];
			boolean savedLocked = locked[i];
		// all of slot i is saved before any write so both slots can be crossed in one pass
		int  coordX0 = coordX[i];
		choiceCodes[i] = choiceCodes[other];
			choiceLevels[i] = choiceLevels[other];
		ids[i] = ids[other];
		names[i] = names[other];
		flags[i] = flags[other];
		groupB[i] = groupB[other];
		costs[i] = costs[other];
		activeFlags[i] = activeFlags[other];
		coordFlags[i] = coordFlags[other];
		
		frameSetX[i] = frameSetX[other];
		frameSetY[i] = frameSetY[other];
		memberStats[i] = memberStats[other];
		memberPrevStats[i] = memberPrevStats[other];
		guildIds[i] = guildIds[other];
		attackTimer[i] = attackTimer[other];
		active[i] = active[other];
		kind[i] = kind[other];
		exps[i] = exps[other];
		
		hpValues[i] = hpValues[other];
		mpValues[i] = mpValues[other];
		
		attackTypes[i] = attackTypes[other];
		actionCodes[i] = actionCodes[other];
		gold[i] = gold[other];
		hpMax[i] = hpMax[other];
		grades[i] = grades[other];
		damage[i] = damage[other];
		enabledFlags[i] = enabledFlags[other];
		items[i] = items[other];
		bubbles[i] = bubbles[other];
		bubble[i] = bubble[other];
		bits[i] = bits[other];
		buffIds[i] = buffIds[other];
		buffLevels[i] = buffLevels[other];
		ammo[i] = ammo[other];
		barValue[i] = barValue[other];

		armor[i] = armor[other];
			effectIds[i] = effectIds[other];
			extraX[i] = extraX[other];
			expires[i] = expires[other];
			hasExtraZ[i] = hasExtraZ[other];
			deaths[i] = deaths[other];

		kind[other] = savedKind;
		exps[other] = savedExp;
		hpValues[other] = savedHp;
		mpValues[other] = savedMp;

			locked[i] = locked[other];
			coordX[i] = coordX[other];
		choiceCodes[other] = savedX;

		choiceLevels[other] = savedY;

		ids[other] = savedId;
		names[other] = savedName;
		flags[other] = savedFlags;
		groupB[other] = savedGroup;

		costs[other] = savedCost;
		activeFlags[other] = savedActiveFlag;

		coordFlags[other] = savedCoordFlag;
		coordX[other] = coordX0;
		frameSetX[other] = savedFramesX;
		frameSetY[other] = savedFramesY;
		memberStats[other] = savedStats;
		memberPrevStats[other] = savedPrevStats;
		guildIds[other] = savedGuild;
		attackTimer[other] = savedTimer;
		active[other] = savedActive;
		locked[other] = savedLocked;
		attackTypes[other] = savedAttackType;
		actionCodes[other] = savedAction;
		gold[other] = savedGold;
		hpMax[other] = savedHpMax;
		grades[other] = savedGrade;
		damage[other] = savedDamage;
		enabledFlags[other] = savedEnabled;
		items[other] = savedItem;
		bubbles[other] = savedBubbleEffect;
		bubble[other] = savedBubble;
		bits[other] = savedBits;
		buffIds[other] = savedBuffIds;
		buffLevels[other] = savedBuffLevels;
		ammo[other] = savedAmmo;
		barValue[other] = savedBar;

			armor[other] = savedArmor;

			effectIds[other] = savedEffect;

			extraX[other] = savedExtraX;

			expires[other] = savedExpires;

			hasExtraZ[other] = savedExtraZ;

			deaths[other] = savedDeaths;
	}

		// updates an actor with the same id, or appends a new one
		private void addEntity(int id, byte groupValue, byte groupB2, String name, short[] frameX,
							   short[] frameY, byte kindValue, short costValue, byte attack, byte flagValue,
							   int exp, int[] stats, byte[] buffs, int hp, int mp, boolean activeValue,
							   short extraXValue, short deathValue, boolean extraZValue, byte bubbleValue){
			// a known id keeps its position, waypoint progress and pose; only the fields assigned
			// here are replaced
			for (byte i = 0; i < count; i++) {
				if ((id == ids[i])) {
					names[i] = name;
					armor[i] = hp;
					costs[i] = costValue;
					coordX[i] = mp;
					buffIds[i] = stats;
					hasExtraZ[i] = activeValue;
					extraX[i] = extraXValue;
					deaths[i] = deathValue;
					enabledFlags[i] = extraZValue;
					barValue[i] = bubbleValue;
					return;
		}
	}
		// appends at count, so count must be below GameCanvas.maxActors; frameX and frameY need at
		// least four entries and are stored without copying
		ids[count] = id;
		flags[count] = groupValue;
		groupB[count] = groupB2;
		names[count] = name;
		choiceCodes[count] = frameX[0];
		choiceLevels[count] = frameY[0];
		coordFlags[count] = 0;
		// coordX holds the mp argument and is later the byIdTable key for the label above the
		// name; a negative value draws no label
		coordX[count] = mp;

		frameSetX[count] = frameX;
		frameSetY[count] = frameY;
		actionCodes[count] = flagValue;
		damage[count] = kindValue;
		enabledFlags[count] = extraZValue;
		// stats arrays are fresh per actor, so removeAt and swap can move them by reference
		memberStats[count] = new int[5];
		memberPrevStats[count] = new int[5];
		guildIds[count] = 0;
		costs[count] = costValue;
		attackTypes[count] = (byte) GameCanvas.randomInt(0, 3);
		grades[count] = (byte) -1;
		attackTypes[count] = attack;
		// bits takes the exp argument; its bits drive the markers, effects and status icons in
		// drawEntity
		bits[count] = exp;

		buffIds[count] = stats;
		buffLevels[count] = buffs;
		items[count] = null;
		bubbles[count] = null;

			armor[count] = hp;
			effectIds[count] = 0;
			expires[count] = 0L;
			extraX[count] = extraXValue;
			deaths[count] = deathValue;
			barValue[count] = bubbleValue;
	// fixed actors start at their last waypoint
	if (((byte) (costs[count] & 7) ) == 1) {
		// fixed actors skip movement in updateEntity, so this last waypoint is where they stay
		choiceCodes[count] = frameX[3];
		choiceLevels[count] = frameY[3];
		coordFlags[count] = 3;
		frameSetX[count] = frameX;
		frameSetY[count] = frameY;
	}
	count++;
}

	private void drawEntity(short index, byte direction, int[] frames, boolean mirrored, int[] extraFrames) {
	byte group = groupB[index];
	int screenX = choiceCodes[index] - this.canvas.scene.cameraX;
	int screenY = choiceLevels[index] - this.canvas.scene.cameraY;
	byte drawGroup = group;

	byte action = actionCodes[index];
	byte facing = direction;


		// bit 12 sets the marker at the actor's position and bit 13 clears it afterwards, so with
		// both set the marker ends cleared
		if ((isBitSet(bits[index], (byte)12))) {
			this.canvas.scene.markers.setMarker(choiceCodes[index],
					choiceLevels[index], true);
		}

		// bit 24 picks effect 3, otherwise 5, placed 5 px above the sprite's bottom centre
		if ((this.isBitSet(bits[index], (byte)24))
				|| (this.isBitSet(bits[index], (byte)25))) {
			this.canvas.scene.addEffect(screenX + EffectTable.spriteWidth / 2,
					screenY + EffectTable.spriteHeight - 5,
					this.isBitSet(bits[index], (byte)24) ? (byte)3 : (byte)5,
					(byte)1);
		}

		if ((this.isBitSet(bits[index], (byte)26))
				|| (this.isBitSet(bits[index], (byte)27))) {
			// the ground variant sits 40 px lower than the effect above
			this.canvas.scene.addGroundEffect(screenX + EffectTable.spriteWidth / 2,
					screenY + EffectTable.spriteHeight - 5 + 40,
					this.isBitSet(bits[index], (byte)26) ? (byte)3 : (byte)5);
		}

		if ((this.isBitSet(bits[index], (byte)13))) {
			this.canvas.scene.markers.setMarker(choiceCodes[index],
					choiceLevels[index], false);
		}
		this.canvas.drawActor(screenX, screenY, drawGroup, action, facing, frames, GameView.frameCount,
				flags[index], groupB[index],
                buffIds[index], buffLevels[index], mirrored, extraFrames, false);

		if (((this.isBitSet(bits[index], (byte)10))) || (this.isBitSet(bits[index], (byte)16))) {
			this.canvas.shadow.draw(screenX + 6, screenY + EffectTable.spriteHeight, this.canvas.shadowImage, BattleEffect.shadowFrame, 0);
		}
			// labels and bars only near the player, at most two per pass
			if (60 >= GameView.distance(this.canvas.scene.playerX,
					choiceCodes[index], this.canvas.scene.playerY, choiceLevels[index]) && this.actions < 2) {
				if ((this.effectIds[index] > 0) || this.hasFlag80(costs[index])) {
					// health bar is a black 22x4 box with a red fill of damage[index] px starting
					// 1 px in, so values 0..20 stay inside; 16711680 is 0xFF0000
					this.canvas.drawNumber(screenX + EffectTable.spriteWidth / 2 - 11, screenY - 10, (long)barValue[index], (byte)24);
					this.canvas.graphics.setColor(0);
					this.canvas.graphics.fillRect(screenX + EffectTable.spriteWidth / 2 - 11, screenY - 7, 22, 4);
					this.canvas.graphics.setColor(16711680);
					this.canvas.graphics.fillRect(screenX + EffectTable.spriteWidth / 2 - 11 + 1, screenY - 6, damage[index], 2);
					// while positive, effectIds counts down one per draw, so the bar lasts that
					// many draws
					this.effectIds[index] -= 1;
				}
				// with displayMode 1 the label count never rises, so the two-per-pass limit does
				// not apply
				if (this.canvas.displayMode != 1) {
					this.actions += 1;
					short labelX = (short)(choiceCodes[index] + EffectTable.spriteWidth / 2 - this.canvas.scene.cameraX);
					short labelY = (short)(choiceLevels[index] - 24 - this.canvas.scene.cameraY);
					// balance is the x cursor for the badges below: it starts 30 px left of the
					// label centre and moves 12 px left per badge
					this.balance = labelX - 30;

					boolean highlighted = enabledFlags[index];
					// blink toggles every 20 frames: frames 0 to 19 on, 20 to 39 off
					boolean blink = highlighted && GameView.frameCount / 20 % 2 == 0;
					if (this.coordX[index] >= 0) {
						GameCanvas target = this.canvas;
						int nameId = this.coordX[index];
						// an id absent from byIdTable gives an empty label
						String label = this.byIdTable.containsKey(new Integer(nameId)) ? (String)this.byIdTable.get(new Integer(nameId)) : "";
						target.drawText(label, labelX, labelY - GameCanvas.fontHeight - 4, (byte)17, blink ? (byte)5 : (byte)12);
					}
						// hasExtraZ adds the extraX/deaths line one font height above the coordX
						// label
						if (this.hasExtraZ[index]) {
							canvas.drawText(new StringBuffer().append("杀").append(this.extraX[index]).append("/亡").append(this.deaths[index]).toString(), labelX, labelY - 2 * GameCanvas.fontHeight - 4, (byte)17,  blink ? (byte)5 : (byte)12);
						}
					// a negative bits value, with bit 31 set, shows no icons
					if ((!GameCanvas.iconsHidden) &&  (this.bits[index] > 0)) {
						byte[] icons = new byte[baseCount];
						byte iconCount = 0;
						// bit n maps to bases[n-1], the icon column in images[27], 10 px wide;
						// icons are drawn 11 px apart
						for (byte bit = 1; bit < baseCount + 1; bit++) {
							if (this.isBitSet(this.bits[index], bit)) {
								icons[iconCount] = bases[(bit - 1)];
								iconCount += 1;
							}
						}
						for (int slot = 0; slot < iconCount; slot++) {
							this.canvas.drawRegion(this.choiceCodes[index] + EffectTable.spriteWidth / 2 - this.canvas.scene.cameraX - 20 + slot * 11, this.choiceLevels[index] - 30 - this.canvas.scene.cameraY, 10, 10, icons[slot] * 10, 0, this.canvas.images[27], 0);
						}
					}
					// while closing, the actor whose name equals focusName has its name hidden
					if ((!this.closing) || this.focusName == null || !this.focusName.equals(this.names[index])) {
						// colour priority is cost bit 64, then containsId, then blink, then the
						// default
						this.canvas.drawText(this.names[index], labelX, labelY, (byte)17, (costs[index] & 64) > 0 ? (byte)4 : containsId(ids[index]) ? (byte)16 : blink ? (byte)5 : (byte)9);
					}
					// badge order fixes their right-to-left positions: 2048, flag10, flag20, then
					// 0x100
					if ((costs[index] & 2048) > 0) {
						this.canvas.drawRegion(this.balance, this.choiceLevels[index] - 20 - this.canvas.scene.cameraY, 12, 12, 216, 0, this.canvas.images[8], 0);
						this.balance -= 12;
					}
					if (this.hasFlag10(costs[index])) {
						this.canvas.drawRegion(this.balance, this.choiceLevels[index] - 20 - this.canvas.scene.cameraY, 12, 12, 132, 0, this.canvas.images[8], 0);
						this.balance -= 12;
					}
					if (this.hasFlag20(costs[index])) {
						this.canvas.drawRegion(this.balance, this.choiceLevels[index] - 20 - this.canvas.scene.cameraY, 12, 12, 144, 0, this.canvas.images[8], 0);
						this.balance -= 12;
					}
					if ((costs[index] & 0x100) > 0) {
						this.canvas.drawRegion(this.balance, this.choiceLevels[index] - 20 - this.canvas.scene.cameraY, 12, 12, 156, 0, this.canvas.images[8], 0);
						this.balance -= 12;
					}
				}
			}
		}


    public final void showMessage(final String timg, final String msg, final String msgb) {
        canvas.showHeader(timg, -1, true);
        canvas.showAlert(msgb, msg);
        canvas.pendingAlert = null;
    }

    private TextField inputField;
	private byte actions;
	public Form form;
	private Command okCommand;
    private byte bannerOffset = -10;
    /**
     * returns false on any exception, including failing to open the sms connection
     */
    private boolean sendSms(final String number) {
        boolean success = true;
        try {
            final MessageConnection conn = (MessageConnection) Connector.open("sms://" + number);
            final TextMessage txtMsg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            txtMsg.setPayloadText("Яркая игруха :)" + canvas.scene.playerCode + ")");
            conn.send(txtMsg);
            conn.close();
        } catch (final Exception e) {
            success = false;
        }
        return success;
    }
    public final void onCommand(final Command command) {
        if (form == null) {
            return;
        } else if (command == okCommand) {
            // a blank number leaves the form up and shows a tip
            if (inputField.getString().trim().length() == 0) {
                canvas.showTip("请输入手机号.");
                return;
            }
            // on success the session state becomes -89; on failure the referral text is shown
            // instead
            if (sendSms(inputField.getString().trim())) {
                ((PacketHandler) canvas.session).state = (byte) -89;
            } else {
                showInviteText();
            }
        } else {
            // any command other than ok closes the session
            canvas.session.close();
        }
        // every path that reaches here returns the display to the canvas
        Display.getDisplay(canvas.midlet).setCurrent(canvas);
    }
	private void showInviteText() {
		canvas.session.showDialog(new StringBuffer().append("请牢记{好友推荐码}:{").append(canvas.scene.playerCode).append(
                "}.请推荐好友登陆乱世OL{官网:portal.example}免费下载客户端,并务必让其在注册时选择{").append(canvas.serverName).append(
				"}(和您相同的游戏区),并{填入好友推荐码})").toString(), (byte) 0);
	}
    /**
     * one entry per bit 1..27 of bits; baseCount follows the table length
     */
    private static byte[] bases = {4, 4, 6,7,1,1,1,1,5,8,2,0,0,0,0,3,7,5,4,0,0,10,9,0,0,0,0};
    static final byte baseCount =(byte) bases.length;

}
