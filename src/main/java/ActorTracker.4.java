import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Form;

/**
 * Keeps per-actor state in parallel arrays and paints the game scene each frame, drawing things in
 * row order around the player.
 */
public final class ActorTracker {
   private GameCanvas canvas;
   GameView display2;
   protected GameMenu listMenu;
   protected GroupPanel battleHandler;
   protected Inventory avatar;
   private FriendManager display;
   protected ChatPanel chatPanel;
   protected FriendPanel accountHandler;
   protected ShopPanel shopPanel;
   public CursorPanel cursor2;
   private ParticleSystem effects;
   boolean active2 = true;
   Vector entries = new Vector();
   Vector entryValues = new Vector();
   String selectedName = null;
   short mode;
   int counter;
   String[] options2 = null;
   private short firstVisible = 0;
   byte flags2 = 0;
   private short cameraStep;
   byte lastCode;
   private byte arrowDirection;
   private String pendingText = null;
   private int blockTop = 0;
   private int info;
   private boolean confirmFlag;
   private short ownerLevel;
   private byte blockType;
   boolean dirty2 = false;
   private boolean dirty = false;
   private short hitCount;
   /**
    * All per-actor arrays share one index and hold GameCanvas.maxActors slots. The first count
    * slots are in use and are read from count - 1 down, so count must not exceed maxActors.
    */
   public int[] ids = new int[GameCanvas.maxActors];
   public String[] names = new String[GameCanvas.maxActors];
   public short[] choiceCodes = new short[GameCanvas.maxActors];
   public short[] choiceLevels = new short[GameCanvas.maxActors];
   private int[] coordX = new int[GameCanvas.maxActors];
   private byte[] coordFlags = new byte[GameCanvas.maxActors];
   private short[][] frameSetY = new short[GameCanvas.maxActors][4];
   private byte[] flags = new byte[GameCanvas.maxActors];
   private byte[] groupB = new byte[GameCanvas.maxActors];
   private boolean[] enabledFlags = new boolean[GameCanvas.maxActors];
   public byte[] attackTypes = new byte[GameCanvas.maxActors];
   private byte[] guildIds = new byte[GameCanvas.maxActors];
   private int[][] memberPrevStats = new int[GameCanvas.maxActors][5];
   private byte[] attackTimer = new byte[GameCanvas.maxActors];
   private int[] exps = new int[GameCanvas.maxActors];
   private int[] hpValues = new int[GameCanvas.maxActors];
   private short[] gold = new short[GameCanvas.maxActors];
   private short[] hpMax = new short[GameCanvas.maxActors];
   private byte[] grades = new byte[GameCanvas.maxActors];
   public boolean[] activeFlags = new boolean[GameCanvas.maxActors];
   private BattleEffect[] bubbles = new BattleEffect[GameCanvas.maxActors];
   public int[] bits = new int[GameCanvas.maxActors];
   private byte[] ammo = new byte[GameCanvas.maxActors];
   private boolean[] hasExtraZ = new boolean[GameCanvas.maxActors];
   public short count = 0;
   private Hashtable byNameTable = new Hashtable();
   public int[][][][][] cursorGrid = new int[3][2][9][2][5];
   boolean closing = false;
   String focusName = null;
   private short anchorX;
   private short anchorY;
   private boolean isStall;
   Vector[] groups = null;
   private byte actions;
   String currentName = null;
   private int[] colorMap = null;
   private byte animFrame;
   public Form form;
   private static String[] keyLabels = new String[]{"攻", "*", "#", "##", "0"};
   private String extraText;
   private String pendingKey;
   public int cursorColumn = 0;
   boolean canAccept;
   private boolean askingName;
   private short bannerScroll;
   boolean ready;
   byte state;

   /**
    * The order is: map, then entities and actors at or above the player's row, then the player,
    * then those below, then the HUD, weather and the dialog for the current kind. Changing this
    * order changes which sprites overlap.
    */
   public final void paint() {
      this.canvas.player.prepareFrame();
      this.display2.drawMap();
      this.display2.drawTargetMarkers(false);
      // The scene menu is drawn in two passes, true before the player and false after, as is
      // updateNearby.
      if(GameView.connState != 0) {
         this.display2.sceneMenu.draw(true);
      }

      this.updateNearby(true);
      if(this.display2.entities != null) {
         // hitPending is cleared before entities are handled this frame. If it is still false
         // after both passes, actionMode 6, 7 or 2 falls back to 0.
         this.display2.hitPending = false;

         for(int i = 0; i < this.display2.entities.length; ++i) {
            // Entities at or above the player's row get their first pass here, before the player
            // is drawn. Those below get it after the player, and every entity then gets a second
            // pass with true.
            if(this.display2.entities[i] != null && this.display2.entities[i].posY <= this.canvas.player.posY) {
               this.display2.handleEntityTouch(this.display2.entities[i], false);
            }
         }
      }

      // Actors standing at or above the player's row are drawn before the player, the rest after it
      synchronized(this.choiceCodes) {
         // hitCount is a field used as the loop index and counts down from count - 1. With count 0
         // it starts at -1 and goes straight to the cursor grid.
         this.hitCount = (short)(this.count - 1);

         drawBehind:
         while(true) {
            if(this.hitCount >= 0) {
               if(this.choiceLevels[this.hitCount] <= this.canvas.player.posY) {
                  // ammo counts the frames left for the line from this actor to the player. It
                  // drains every frame, even when drawMode is not 0 and nothing is drawn.
                  if(this.ammo[this.hitCount] > 0) {
                     if(this.canvas.drawMode == 0) {
                        // Both ends of the line sit half a sprite width across and 2 px above the
                        // sprite's bottom edge, in world coordinates shifted by the camera.
                        int fromX = this.choiceCodes[this.hitCount] + EffectTable.spriteWidth / 2;
                        int fromY = this.choiceLevels[this.hitCount] + EffectTable.spriteHeight - 2;
                        int toX = this.canvas.player.posX + EffectTable.spriteWidth / 2;
                        int toY = this.canvas.player.posY + EffectTable.spriteHeight - 2;
                        this.canvas.graphics.setColor(12040119);
                        this.canvas.graphics.drawLine(fromX - this.canvas.player.cameraX, fromY - this.canvas.player.cameraY, toX - this.canvas.player.cameraX, toY - this.canvas.player.cameraY);
                     }

                     --this.ammo[this.hitCount];
                  }

                  // guildIds 0 and 2 go through updateEntity and every other value through
                  // advanceAnimation. The second pass keeps the same split.
                  if(this.guildIds[this.hitCount] != 0 && this.guildIds[this.hitCount] != 2) {
                     this.advanceAnimation(this.hitCount);
                  } else {
                     this.updateEntity(this.hitCount);
                  }
               }

               this.hitCount--;
               continue;
            } else {
               // The cursor grid is indexed [row 0-2][side 0-1][cell 0-8][layer], where layer 0 is
               // the row's sprite set and layer 1 the overlay. It is drawn only at effect level 0,
               // between the actors behind and the player.
               if(this.canvas.effectLevel == 0) {
                  byte row = 0;

                  while(true) {
                     if(row >= 3) {
                        break drawBehind;
                     }

                     for(int i = 0; i < 9; ++i) {
                        // Cells 0-3 and 8 are drawn every frame. Cells 4-7 are drawn only when
                        // their index parity matches the frame's, so they flicker: frame 10 draws
                        // cells 4 and 6, frame 11 draws 5 and 7. The overlay layer below is drawn
                        // for all nine cells every frame.
                        if(i < 4 || i > 7 || GameView.frameCounter % 2 == i % 2) {
                           this.canvas.spriteSets[row].drawCell(this.cursorGrid[row][0][i][0]);
                           this.canvas.spriteSets[row].drawCell(this.cursorGrid[row][1][i][0]);
                        }

                        if(this.canvas.overlaySprites != null) {
                           this.canvas.overlaySprites.drawCell(this.cursorGrid[row][0][i][1]);
                           this.canvas.overlaySprites.drawCell(this.cursorGrid[row][1][i][1]);
                        }
                     }

                     ++row;
                  }
               }
               break;
            }
         }
      }

      this.canvas.player.draw();
      this.display2.updateEffects();
      if(GameView.connState != 0) {
         this.display2.sceneMenu.draw(false);
      }

      this.updateNearby(false);
      synchronized(this.choiceCodes) {
         this.actions = 0;

         // This pass uses the same descending order and handles actors strictly below the player's
         // row. Projectiles and bubbles are advanced for every actor.
         for(this.hitCount = (short)(this.count - 1); this.hitCount >= 0; --this.hitCount) {
            if(this.choiceLevels[this.hitCount] > this.canvas.player.posY) {
               if(this.guildIds[this.hitCount] != 0 && this.guildIds[this.hitCount] != 2) {
                  this.advanceAnimation(this.hitCount);
               } else {
                  this.updateEntity(this.hitCount);
               }
            }

            short index = this.hitCount;
            // Projectile flying from the actor in one of four directions
            if(this.canvas.effectLevel != 1 && this.groupB[index] == 2 && this.grades[index] != -1) {
               int frame = 0;
               switch(this.grades[index]) {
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

               this.canvas.drawRegion(this.gold[index] - this.canvas.player.cameraX, this.hpMax[index] - this.canvas.player.cameraY, 30, 3, 0, 0, this.canvas.images[7], frame);
               // The bound check runs after drawing, so the frame that leaves the screen is still
               // drawn. Once grades is -1 the move switch below matches nothing, so the position
               // stays just past the edge. The margins are 20 px on the right and 30 px below.
               if(this.gold[index] - this.canvas.player.cameraX < 0 || this.gold[index] - this.canvas.player.cameraX > GameCanvas.screenWidth + 20 || this.hpMax[index] - this.canvas.player.cameraY < 0 || this.hpMax[index] - this.canvas.player.cameraY > GameCanvas.screenHeight + 30) {
                  this.grades[index] = -1;
               }

               // Each frame moves the projectile 18 px. For example, one at x 100 heading in
               // direction 1 is at 118 on the next frame. gold and hpMax are shorts, so positions
               // wrap past 32767.
               switch(this.grades[index]) {
               case 0:
                  this.hpMax[index] -= 18;
                  break;
               case 1:
                  this.gold[index] += 18;
                  break;
               case 2:
                  this.hpMax[index] += 18;
                  break;
               case 3:
                  this.gold[index] -= 18;
               }
            }

            // Bubbles advance only at effect level 0. When update returns true, the slot is
            // cleared.
            if(this.canvas.effectLevel == 0 && this.bubbles[this.hitCount] != null && this.bubbles[this.hitCount].update((short)0, (short)0, false, true)) {
               this.bubbles[this.hitCount] = null;
            }
         }
      }

      if(this.display2.entities != null) {
         for(int i = 0; i < this.display2.entities.length; ++i) {
            if(this.display2.entities[i] != null) {
               if(this.display2.entities[i].posY > this.canvas.player.posY) {
                  this.display2.handleEntityTouch(this.display2.entities[i], false);
               }

               this.display2.handleEntityTouch(this.display2.entities[i], true);
            }
         }

         if(!this.display2.hitPending && (this.display2.actionMode == 6 || this.display2.actionMode == 7 || this.display2.actionMode == 2)) {
            this.display2.actionMode = 0;
         }
      }

      this.display2.drawTiles(this.canvas.images[0]);
      // Every second frame while closing, focusName is kept if groups[0] still holds it. Otherwise
      // it becomes the first name, or null when groups[0] is empty. collectNames must return an
      // array whose first Vector is non-null.
      if(this.closing && GameView.frameCounter % 2 == 0) {
         this.groups = this.collectNames();
         if(this.groups[0].isEmpty()) {
            this.focusName = null;
         } else if(this.focusName != null) {
            boolean found = false;

            for(byte n = 0; n < this.groups[0].size(); ++n) {
               String name;
               if((name = (String)this.groups[0].elementAt(n)).equals(this.focusName)) {
                  found = true;
                  break;
               }
            }

            if(!found) {
               this.focusName = (String)this.groups[0].firstElement();
            }
         } else {
            this.focusName = (String)this.groups[0].firstElement();
         }
      }

      this.display2.checkAutoTarget();
      this.canvas.drawInterface();
      this.display2.drawCoinCounter();
      this.display2.drawTargetMarkers(true);
      if(this.canvas.player.hasIcon) {
         this.display2.drawEntityIcon(this.canvas.player.posX, this.canvas.player.posY);
      }

      if(this.canvas.player.showPartyBars) {
         ChatPanel party = this.chatPanel;
         // Bars start at y 45 and step lineGap + 6. With inputMode 0 the step is 9. Otherwise
         // names are drawn too, so the start moves down one font height and the step is fontSize +
         // 6; font 12, for example, starts at 57 and steps 18. hp, maxHp, mp and maxMp must be at
         // least as long as memberNames.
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
               if(party.memberNames[member] != null && GameCanvas.inputMode != 0 && party.canvas.layoutMode != 1) {
                  party.canvas.drawLabel(party.memberNames[member], 2, barY, 36, 2);
               }

               if(member == 0 && !party.canvas.player.partyIconHidden) {
                  party.canvas.drawRegion(2, barY - 12, 12, 12, 132, 0, party.canvas.images[8], 0);
               }

               // The HP bar is drawn first and the MP bar 3 px below it, each 25 by 3.
               party.canvas.ui.drawBar(2, barY, 25, 3, GameCanvas.palette[5][1], GameCanvas.palette[4][0], party.hp[member], party.maxHp[member], true);
               party.canvas.ui.drawBar(2, barY + 3, 25, 3, GameCanvas.palette[5][1], GameCanvas.palette[3][0], party.mp[member], party.maxMp[member], true);
               barY += lineGap + 6;
            }
         }
      }

      this.canvas.player.drawOverlay(this.canvas);
      if(this.closing && this.focusName != null) {
         boolean stall = this.isStall;
         // The marker sits 2 px higher for three frames, then back for three.
         this.canvas.drawMarker(this.anchorX + 10 - this.canvas.player.cameraX - 5, this.anchorY - this.canvas.player.cameraY - 25 - 15 + (GameView.frameCounter / 3 % 2 == 0?-2:0), 2);
         this.drawBubble(this.anchorX + 10 - this.canvas.player.cameraX, this.anchorY - 25 - this.canvas.player.cameraY, this.canvas.wrapText(this.focusName + (stall?"[摆摊中]":""), 60, false), this.focusName.length() * GameCanvas.fontSize, (byte)0);
      }

      this.display2.drawStatusIcons();
      if(this.display2.isBarVisible((byte)0)) {
         this.display2.drawRightBar();
      }

      if(this.canvas.player.statusCount > 0) {
         this.display2.drawLeftBar();
      }

      if((this.canvas.player.moveState == 1 || this.canvas.player.moveState == 0) && GameView.frameCounter % 3 == 0) {
         this.display2.findNearestSpot();
      }

      // Weather particles
      if(this.canvas.weatherMode == 0) {
         if(this.effects == null) {
            this.effects = new ParticleSystem(this.canvas);
         }

         ParticleSystem weather;
         // This runs only when particles already exist and weatherType is nonzero. effects is
         // created on the first frame with weatherMode 0.
         if((weather = this.effects).particles != null && weather.weatherType != 0) {
            switch(weather.weatherType) {
            case 1:
               if(weather.particles == null) {
                  weather.init();
               }

               for(int row = 0; row < weather.particles.length; ++row) {
                  for(int col = 0; col < weather.particles[row].length; ++col) {
                     // A zero period is replaced before the modulo below. speed must be at least
                     // 2, or speed / 2 is still 0 and the modulo throws ArithmeticException.
                     if(weather.particles[row][col][2] == 0) {
                        weather.particles[row][col][2] = weather.speed / 2;
                     }

                     int sway;
                     // sway = |period - 2 * (life % period)| is a triangle wave from period down
                     // to 0 and back. For example, period 8 and life 13 give |8 - 10| = 2. At the
                     // bottom of the wave the period may be re-rolled between speed / 2 and speed.
                     if((sway = Math.abs(weather.particles[row][col][2] - (weather.particles[row][col][4] % weather.particles[row][col][2] << 1))) == 0 && GameCanvas.random(0, 3) == 0) {
                        weather.particles[row][col][2] = GameCanvas.random(weather.speed / 2, weather.speed);
                     }

                     --weather.particles[row][col][4];
                     // Each frame the particle falls gravity + size px, plus up to 1 more.
                     weather.particles[row][col][1] += GameCanvas.random(weather.gravity + weather.particles[row][col][3], weather.gravity + 1 + weather.particles[row][col][3]);
                     if(weather.particles[row][col][4] <= 0) {
                        weather.respawn(row, col, true);
                     }

                     // Adding ten screen widths keeps the sum non-negative for camera offsets up
                     // to ten screens, so % wraps the particle onto the screen. For example, width
                     // 240, x 100 and camera 400 give (100 - 400 + 2400) % 240 = 180. Beyond that
                     // range, abs mirrors the position instead of wrapping it.
                     int screenX = Math.abs((weather.particles[row][col][0] + sway - weather.canvas.player.cameraX + GameCanvas.screenWidth * 10) % GameCanvas.screenWidth);
                     int screenY = Math.abs(weather.particles[row][col][1] - weather.canvas.player.cameraY + GameCanvas.screenHeight * 10) % GameCanvas.screenHeight;
                     byte size = (byte)weather.particles[row][col][3];
                     weather.canvas.graphics.setColor(14542306);
                     weather.canvas.graphics.fillRect(screenX - 1, screenY - 1, 2, 2);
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
                     --weather.particles[row][col][3];
                     // Field [3] counts down. Every sixth frame the drop respawns, and it first
                     // draws a splash if it was marked.
                     if(weather.particles[row][col][3] % 6 == 0) {
                        if(weather.particles[row][col][2] == 1) {
                           weather.particles[row][col][2] = 0;
                           weather.drawSplash(Math.abs((weather.particles[row][col][0] - weather.canvas.player.cameraX + GameCanvas.screenWidth * 10) % GameCanvas.screenWidth), Math.abs(weather.particles[row][col][1] - weather.canvas.player.cameraY + GameCanvas.screenHeight * 10) % GameCanvas.screenHeight, 20 + weather.intensity);
                        }

                        weather.respawn(row, col, false);
                     }

                     weather.particles[row][col][1] += weather.speed;
                     weather.particles[row][col][0] -= weather.speed / 3;
                     int kind;
                     // On the frame where the counter is 1 mod 6, kind is intensity or intensity +
                     // 10 at random. A kind with a tens digit of 1 marks the drop to splash. For
                     // example, intensity 2 gives 2 or 12, and only 12 marks it. An intensity of
                     // 10-19 marks the drop on every frame.
                     if((kind = weather.particles[row][col][3] % 6 == 1?GameCanvas.random(0, 1) * 10 + weather.intensity:(int)weather.intensity) / 10 == 1) {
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
                     --weather.particles[row][col][2];
                     weather.particles[row][col][1] += weather.speed;
                     weather.particles[row][col][0] -= weather.speed << 1;
                     if(weather.particles[row][col][2] <= 0) {
                        weather.respawn(row, col, true);
                     }

                     // In this weather type, x and y are screen coordinates with no camera offset.
                     // A particle is drawn only strictly inside the screen width and between 20 px
                     // above the top and the bottom edge.
                     if(weather.particles[row][col][0] < GameCanvas.screenWidth && weather.particles[row][col][0] > 0 && weather.particles[row][col][1] > -20 && weather.particles[row][col][1] < GameCanvas.screenHeight) {
                        int x = weather.particles[row][col][0];
                        int y = weather.particles[row][col][1];
                        weather.drawFlake(x, y);
                        // Intensity 1 adds a copy half a screen height lower. Intensity 2 also
                        // adds one shifted half a screen height both right and down.
                        switch(weather.intensity) {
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

      this.canvas.ui.update();
      this.updateOverlay();
      // Dialog and soft keys for the current state
      dialog:
      switch(((PacketHandler)this.display2).kind) {
      case -89:
         this.showMessage("是否继续进行{好友推荐}?", "是", "否");
         return;
      case -88:
         this.canvas.showText(this.canvas.ui.recommendText, GameView.subState, true);
         this.canvas.setSoftKeys("否", "是");
         return;
      case -87:
      case 1:
      case 2:
      case 55:
      case 56:
         this.cursor2.open(false, CursorPanel.mainPage);
         if(GameCanvas.inputMode != 0) {
            this.canvas.setSoftKeys("返回", "");
            return;
         }
         break;
      case -86:
         this.canvas.showText(this.display2.pendingContent, GameView.subState, true);
         this.canvas.setSoftKeys("取消", "确定");
         return;
      case -84:
         this.canvas.showText(this.display2.pendingContent, GameView.subState, true);
         this.canvas.setSoftKeys("确定", "");
         return;
      case -83:
      case -81:
         if(((PacketHandler)this.display2).kind == -83) {
            this.battleHandler.refresh(true);
         }

         this.canvas.showText(((PacketHandler)this.display2).kind == -81?this.canvas.specialOfferText:this.canvas.offerText, GameView.subState, true);
         this.canvas.setSoftKeys("返回", "购买");
         return;
      case -78:
      case -77:
      case -76:
         this.canvas.tradeView.cart.refresh();
         if(((PacketHandler)this.display2).kind == -78) {
            this.battleHandler.drawItems();
            return;
         }

         if(((PacketHandler)this.display2).kind == -77) {
            this.canvas.tradeView.drawMenu(1, GameCanvas.screenHeight - GameCanvas.fontSize * this.battleHandler.menuOptions.length - 8, this.flags2, this.battleHandler.menuOptions);
            return;
         }
         break;
      case -75:
      case -74:
      case 48:
         this.shopPanel.draw();
         if(((PacketHandler)this.display2).kind == -75) {
            this.battleHandler.drawItems();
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
         if(this.battleHandler == null) {
            this.battleHandler = new GroupPanel(this.canvas);
         }

         this.battleHandler.refresh(true);
         // Kinds 33 and 45 show the menu, -45 asks to discard, and 30 only refreshes.
         if(((PacketHandler)this.display2).kind != 33 && ((PacketHandler)this.display2).kind != 45) {
            if(((PacketHandler)this.display2).kind == -45) {
               this.showMessage("确定丢弃?", "是", "否");
               return;
            }
            break;
         }

         this.drawOptions(GroupPanel.panelWidth - 46, 5, this.flags2, this.display2.menuItems);
         return;
      case 3:
         this.cursor2.drawInfo();
         this.canvas.setSoftKeys("返回", "");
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
         this.battleHandler.refresh(true);
         // Kinds 6 and 10 only refresh. The labeled breaks leave the outer switch.
         switch(((PacketHandler)this.display2).kind) {
         case 8:
         case 51:
         case 72:
         case 96:
            this.battleHandler.drawItems();
            this.canvas.setSoftKeys("取消", "确定");
            break;
         case 9:
            this.showMessage("确定摆摊?", "是", "否");
            break dialog;
         case 12:
            this.drawOptions((GameCanvas.screenWidth - 50) / 2, (GameCanvas.screenHeight - 70) / 2 + 20, this.flags2, new String[]{"购买", "查看"});
            break dialog;
         case 46:
            this.showMessage("确定购买?", "是", "否");
            break dialog;
         case 95:
            this.canvas.setSoftKeys("返回", this.battleHandler.selectedCount > 0?"确定":"");
            break dialog;
         case 99:
            this.showMessage("确定卖出?", "是", "否");
            break dialog;
         }

         return;
      case 7:
      case 11:
      case 15:
         this.avatar.draw();
         return;
      case 13:
         this.listMenu.draw(this.canvas.menuTitles, this.canvas.menuEntries);
         return;
      case 14:
         if(this.battleHandler == null) {
            this.battleHandler = new GroupPanel(this.canvas);
         }

         if(this.active2) {
            this.battleHandler.showProfile(this.canvas.player.profileName, this.canvas.player.profileLevel, this.canvas.player.profileStats, this.canvas.player.profileEquip, true);
            return;
         }

         this.battleHandler.showProfile(this.accountHandler.profileName, this.accountHandler.profileLevel, this.accountHandler.profileStats, this.accountHandler.profileEquip, false);
         return;
      case 18:
         this.cursor2.open(true, CursorPanel.returnPage);
         this.canvas.setSoftKeys("", "返回");
         return;
      case 19:
         this.canvas.graphics.setColor(16777215);
         this.canvas.graphics.fillRect(0, GameCanvas.screenHeight / 2, GameCanvas.screenWidth, 20);
         this.canvas.graphics.setColor(0);
         // Anchor 17 is HCENTER | TOP in MIDP Graphics, so the text is centered horizontally just
         // below mid-screen.
         this.canvas.graphics.drawString("任务失败", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 1, 17);
         return;
      case 20:
         this.canvas.overlayView.draw();
         break;
      case 22:
         this.canvas.showText(this.display2.pendingText, GameView.subState, true);
         this.canvas.setSoftKeys("关闭", "");
         return;
      case 23:
         ++this.display2.pageIndex;
         // pageIndex counts loading frames. After 200 frames without loading done, the state is
         // reset.
         if(this.display2.pageIndex > 200 && !this.canvas.loadDone) {
            this.display2.resetState();
         }

         this.canvas.drawLoading(this.canvas.loadingText, this.canvas.loadingProgress);
         return;
      case 24:
         // The menu sits above the bottom with room for at most six rows plus 16 px. options2 must
         // be non-null here.
         this.drawOptions(3, GameCanvas.screenHeight - ((this.options2.length > 6?6:this.options2.length) * GameCanvas.fontSize + 16), this.flags2, this.options2);
         this.canvas.setSoftKeys("返回", "");
         return;
      case 26:
         this.drawList(this.entries);
         if(this.lastCode == -74) {
            this.canvas.setSoftKeys(this.shopPanel.softKeys[1], this.shopPanel.softKeys[2]);
            return;
         }

         this.canvas.setSoftKeys("返回", "");
         return;
      case 27:
         this.drawList(this.entries);
         this.drawOptions(GameCanvas.screenWidth - 56, 0, this.flags2, this.options2);
         this.canvas.setSoftKeys("返回", "");
         return;
      case 31:
         if(this.battleHandler == null) {
            this.battleHandler = new GroupPanel(this.canvas);
         }

         this.battleHandler.drawDetails();
         return;
      case 32:
         if(this.canvas.player.guildLeaveFree) {
            this.showMessage("确定强制退出公会?", "是", "否");
            return;
         }

         // fee = 4 × attribute 14 squared, so 10 gives 400. This is int arithmetic and overflows
         // once the attribute passes 23170.
         int fee = 4 * this.canvas.player.getAttribute((byte)14) * this.canvas.player.getAttribute((byte)14);
         this.showMessage("确定强制退出公会(扣除退会费" + fee + ")?", "是", "否");
         return;
      case 38:
         // The fade draws on six calls; on the seventh call animFrame passes 6 and kind is cleared
         // without drawing. Each draw subtracts 0x22000000 from the first screenWidth entries, a
         // total of 0xCC000000 after six draws. colorMap starts null and must hold at least
         // screenWidth entries before this state.
         ++this.animFrame;
         if(this.animFrame > 6) {
            ((PacketHandler)this.display2).kind = 0;
            return;
         }

         for(int i = 0; i < GameCanvas.screenWidth; ++i) {
            this.colorMap[i] -= 570425344;
         }

         this.drawShade(this.colorMap, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         return;
      case 40:
      case 43:
         this.canvas.showText(this.display2.pendingKey, GameView.subState, true);
         this.canvas.setSoftKeys("关闭", ((PacketHandler)this.display2).kind == 40?"完成任务":"");
         return;
      case 42:
         this.canvas.showText(this.display2.pendingKey, GameView.subState, true);
         // A targetId below 10 leaves no close key, only accept.
         this.canvas.setSoftKeys(this.display2.targetId < 10?"":"关闭", "接受任务");
         return;
      case 47:
         this.canvas.showText(this.canvas.ui.infoText, GameView.subState, true);
         if(this.canvas.ui.infoLinks == 0) {
            this.canvas.setSoftKeys("返回", "");
            return;
         }

         this.canvas.setSoftKeys("返回", "查看");
         return;
      case 70:
         this.showMessage("确定退出游戏?", "是", "否");
         return;
      case 71:
      case 82:
      case 102:
         this.battleHandler.drawTrade();
         return;
      case 80:
      case 114:
         this.cursor2.draw();
         return;
      case 83:
         if(this.canvas.tradeView.cart.currencyType == 0) {
            this.showMessage("共需金币" + this.canvas.tradeView.cart.totalPrice() + ",确定购买?", "是", "否");
            return;
         }

         // For the non-gold currency, a seller adds a tax of a tenth of the price, truncated, with
         // a minimum of 1: 95 gives 9 and 5 gives 1. Without a seller there is no tax, and the
         // "含税款" part is left out.
         int price = (int)this.canvas.tradeView.cart.totalPrice();
         int tax = 0;
         if(this.canvas.tradeView.cart.seller != null) {
            tax = Math.max(1, price / 10);
         }

         this.showMessage("共需游戏币" + (price + tax) + (tax != 0?"(含税款" + tax + ")":"") + ",确定购买?", "是", "否");
         return;
      case 86:
         this.canvas.optionList.reload();
         this.drawOptions(2, (GameCanvas.fontSize << 1) + 2, this.flags2, this.canvas.optionList.items);
         this.canvas.setSoftKeys("返回", "");
         return;
      case 87:
         this.canvas.showText(this.currentName, GameView.subState, true);
         this.canvas.setSoftKeys("关闭", "");
         return;
      case 88:
         this.canvas.optionList.draw();
         return;
      case 89:
         this.canvas.optionList.draw();
         this.drawOptions(20, this.canvas.optionList.bottom + 15, this.flags2, this.canvas.optionList.items);
         return;
      case 91:
         this.canvas.optionList.reload();
         return;
      case 93:
         this.showMessage(this.display2.statusText, "是", "否");
         return;
      case 94:
         this.showMessage("商店买卖?", "", "返回");
         // The menu is centered on the length of the first item, so menuItems must not be empty.
         this.drawOptions((GameCanvas.screenWidth - this.display2.menuItems[0].length() * GameCanvas.fontSize) / 2, (GameCanvas.screenHeight - 40) / 2, this.flags2, this.display2.menuItems);
         return;
      case 97:
         if(this.askingName) {
            this.showMessage("是否使用[复生卷轴]原地复生?", "是", "否");
            return;
         }
         break;
      case 98:
         this.canvas.showText(this.display2.pendingContent, GameView.subState, true);
         this.canvas.setSoftKeys("关闭", "");
         return;
      case 110:
         this.canvas.graphics.drawImage(this.display2.portrait, 3, 3, 0);
         this.canvas.drawFrame((byte)15, 0, 0, this.display2.portrait.getWidth() + 6, this.display2.portrait.getHeight() + 6, false);
         this.canvas.setSoftKeys("返回", "");
         return;
      case 115:
         this.canvas.spriteSets[2].drawAt(this.canvas.player.posX - this.canvas.player.cameraX, this.canvas.player.posY + 15 - this.canvas.player.cameraY, this.canvas.spriteIds[2], this.canvas.currentAnim, 0, null, 0, 0, 2, null, 0, true);
         this.canvas.spriteSets[2].advance(this.canvas.currentAnim);
         // Once the animation finishes, currentAnim is cleared and animState[1] is set to -1
         // before setState, then the state is reset.
         if(this.canvas.spriteSets[2].isFinished(this.canvas.currentAnim)) {
            this.canvas.currentAnim = null;
            this.canvas.animState[1] = -1;
            this.canvas.spriteSets[2].setState(64, 0, this.canvas.animState);
            this.display2.resetState();
            return;
         }
         break;
      }

   }

}
