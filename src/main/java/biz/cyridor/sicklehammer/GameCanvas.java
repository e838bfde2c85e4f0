/*
 * Drives the game as a full-screen MIDP canvas: the constructor reads screen and key settings,
 * sizes the message box, loads two splash logos, makes itself the current display and schedules
 * run through callSerially. run() paces frames to at least 100 ms apart, replays a held key, asks
 * for a purchase at one event, then repaints and schedules itself again, so paint runs once per
 * frame. paint shows the two-stage splash, builds GameState and GameRenderer lazily in initGame,
 * and then, holding GameState.lock, advances AI moves, camera pans, cursor prediction, tutorials,
 * HUD drawing and trigger checks. keyPressed turns key codes into action numbers and dispatches on
 * gameState.state: 0 menu pages, 1 and 2 the map, 3 the unit list, 4 and 5 inventory and ground
 * items, 6 the computer's turn, 8 the end screen. The static animating flag and showHint block
 * most input and AI stepping while a pan, AI action or hint is running.
 */
package biz.cyridor.sicklehammer;

import Main.Logger;
import Main.MainMidlet;

import biz.cyridor.sicklehammer.model.Piece;
import biz.cyridor.sicklehammer.model.GameMap;
import biz.cyridor.sicklehammer.model.GameState;
import biz.cyridor.sicklehammer.model.Point;
import biz.cyridor.sicklehammer.model.Unit;
import biz.cyridor.util.ArrayDataInputStream;
import biz.cyridor.util.ArrayDataOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Set only by initGame; keyPressed and keyReleased do nothing until it is true, so no input
    * reaches a null gameState.
    */
   public boolean initialized;
   /**
    * Key codes of the two soft keys, parsed from text resources in the constructor; mapKeyToAction
    * turns them into actions 10 and 11. A value stays 0 when its parse throws.
    */
   private static int leftSoftKey = 0;
   private static int rightSoftKey = 0;
   /**
    * Last key code handled by keyPressed; run() passes it back into keyPressed to repeat a held
    * key.
    */
   private int lastKey;
   private MIDlet midlet;
   /**
    * Time the previous frame started, used by run() to hold frames at least 100 ms apart.
    */
   private long lastFrameTime;
   /**
    * AI action step machine used by stepMove and updateUnitMovement: 3 means the last action is
    * done, 5 waits before facing a target, 2 waits moveDelay before using an item, 0 waits for
    * queued steps to drain, and 1 is moving.
    */
   public int moveState;
   /**
    * Counts HUD frames; beginPlayerTurn resets it to 0, and AI stepping waits until it is above 1
    * (above 2 for chained steps) so the first frames of the turn get drawn.
    */
   private int frameCount;
   /**
    * True while the computer's turn is shown step by step; the right soft key or # in state 6
    * clears it, and later actions then run at once with a wait message.
    */
   public boolean autoMove;
   public long lastMoveTime;
   /**
    * Pause in ms between an AI unit facing its target and using its item.
    */
   public long moveDelay;
   /**
    * Null until initGame runs, so paint and keyPressed test it or initialized before use.
    */
   public GameState gameState;
   public GameRenderer hud;
   /**
    * Set when the second logo is drawn; the next paint then calls initGame.
    */
   public boolean logoShown;
   private long splashStartTime;
   /**
    * While true the HUD is not painted; the splash timer in paint clears it 2 s after the second
    * logo.
    */
   public boolean splashActive;
   public MainMidlet mainApp;
   /**
    * Static and shared: set by startCameraPan and cleared when the pan ends, when the AI turn
    * ends, on loads and on a new game; keyPressed ignores map keys while it is set.
    */
   public static boolean animating = false;
   /**
    * Pan endpoints: cameraStart and cameraTarget are the cursor start and its delta, cameraBase
    * and cameraOffset the scroll start and its delta, all interpolated by stepCameraPan.
    */
   private Point cameraStart;
   private Point cameraTarget;
   private Point cameraBase;
   private Point cameraOffset;
   /**
    * Pan progress in percent, 0 to 100 in steps of 20, so a pan takes five frames.
    */
   private int animProgress;
   private boolean cameraAnimating;
   /**
    * The last four digits typed in the menu, oldest first, read by handleCheatKey.
    */
   private int[] keyHistory;
   private boolean keyHeld;
   /**
    * Time the held key went down; repeat starts only after 500 ms.
    */
   private long keyDownTime;
   /**
    * holdFrames counts painted frames while a key is held; lastHoldFrame trails it by one so run()
    * can see that a frame has passed.
    */
   private int holdFrames;
   private int lastHoldFrame;
   /**
    * Time of the last handled key; keys within 100 ms of it are dropped.
    */
   public long lastKeyTime;
   /**
    * While set, AI steps, trigger checks and fire on the map are held back; paint clears it 3 s
    * after hintStartTime.
    */
   public static boolean showHint;
   public static long hintStartTime;
   public int logoStage = 0;
   /**
    * Cursor prediction filled by updateCursor: cursorStatus 1 marks a usable cell, and both damage
    * fields are -1 when no prediction applies.
    */
   public int cursorStatus;
   public int baseDamage;
   public int expectedDamage;
   /**
    * When map.eventId equals this and the app is not purchased, run() requests purchase 1 on every
    * frame.
    */
   public static int stopPosition = 155;

   public GameCanvas(MainMidlet app) {
      // Any parse failure jumps to the empty catch, so the settings after it keep their earlier
      // values.
      try {
         leftSoftKey = Integer.parseInt(MainMidlet.text("-7"));
         rightSoftKey = Integer.parseInt(MainMidlet.text("-6"));
         GameRenderer.screenWidth = Integer.parseInt(MainMidlet.text("128"));
         GameRenderer.screenHeight = Integer.parseInt(MainMidlet.text("128"));
         GameRenderer.showMenuLogo = MainMidlet.text("true").toLowerCase().equals("true");
         GameRenderer.useResultImages = MainMidlet.text("true").toLowerCase().equals("true");
      } catch (Exception e) {
      }

      // Delay in ms that stepMove waits before an AI unit uses its item.
      this.moveDelay = 500L;
      // Four digit slots, one per character of the string, for the cheat key history.
      this.keyHistory = new int["1977".length()];
      this.setFullScreenMode(true);
      this.mainApp = app;
      // Slot tables must exist before paint or the menus read them.
      GameState.initSlots();
      this.splashStartTime = System.currentTimeMillis();
      this.splashActive = true;
      this.logoShown = false;
      this.initialized = false;
      this.cursorStatus = 0;
      // Line spacing is 90% of the small monospace font's height, and the message box is 4.1
      // lines tall. For example, height 20 gives spacing 18, messageHeight 18*410/100 =
      // 73, and on a 128-pixel screen messageY = 128-73-10 = 45.
      GameRenderer.messageLineHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() * 90 / 100;
      // The message box is inset 10 pixels on each side, so its width is screenWidth - 20, 108 on
      // a 128-pixel screen.
      GameRenderer.messageX = 10;
      GameRenderer.messageHeight = GameRenderer.messageLineHeight * 410 / 100;
      GameRenderer.messageY = GameRenderer.screenHeight - GameRenderer.messageHeight - 10;
      GameRenderer.messageWidth = GameRenderer.screenWidth - GameRenderer.messageX * 2;
      // Width of a W in the small monospace font, a fixed per-letter width for laying out message
      // text.
      GameRenderer.letterWidth = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("W");
      this.midlet = app;
      MainMidlet.display = Display.getDisplay(app);
      // Both logos are loaded here and dropped in paint once shown, so their memory is freed
      // before initGame loads game resources.
      GameRenderer.secondLogo = MainMidlet.loadImage("HSLogo176x208_en.png");
      GameRenderer.firstLogo = MainMidlet.loadImage("logoMET.png");
      // Showing the canvas and then scheduling run starts the frame loop; run reschedules itself
      // each time.
      MainMidlet.display.setCurrent(this);
      this.lastFrameTime = System.currentTimeMillis();
      MainMidlet.display.callSerially(this);
   }

   protected final void paint(Graphics g) {
      // The game is built on the first paint after the second logo has been drawn, so loading
      // happens while that logo is on screen.
      if(this.logoShown && !this.initialized) {
         this.initGame();
      }

      // Two-stage splash. Stage 0 draws firstLogo centred on white. Once 2 s have passed,
      // logoStage becomes 1, and the next paint draws secondLogo centred on black, restarts the
      // timer, drops both images and sets logoShown. Heavy setup in initGame then runs on the
      // following paint, while the second logo is showing.
      if(!this.logoShown && GameRenderer.secondLogo != null) {
         g.setColor(16777215);
         g.fillRect(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
         if(this.logoStage == 0) {
            g.drawImage(GameRenderer.firstLogo, GameRenderer.screenWidth - GameRenderer.firstLogo.getWidth() >> 1, GameRenderer.screenHeight - GameRenderer.firstLogo.getHeight() >> 1, 20);
            this.splashActive = true;
         } else {
            g.setColor(0);
            g.fillRect(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
            g.drawImage(GameRenderer.secondLogo, GameRenderer.screenWidth - GameRenderer.secondLogo.getWidth() >> 1, GameRenderer.screenHeight - GameRenderer.secondLogo.getHeight() >> 1, 20);
            this.splashStartTime = System.currentTimeMillis();
            this.splashActive = true;
            GameRenderer.secondLogo = null;
            GameRenderer.firstLogo = null;
            this.logoShown = true;
         }
      }

      // The same 2 s timer drives both stages: in stage 0 it only moves on to stage 1; in stage 1,
      // 2 s after the second logo was drawn, the splash ends and the menu is opened if the game
      // exists.
      if(this.splashActive && this.splashStartTime + 2000L < System.currentTimeMillis()) {
         if(this.logoStage == 0) {
            ++this.logoStage;
         } else {
            this.splashActive = false;
            if(this.gameState != null) {
               this.gameState.showMenu(false);
            }
         }
      }

      if(this.gameState != null) {
         // Game logic and drawing both run under GameState.lock, so other code holding that lock
         // cannot see a frame half updated.
         synchronized(GameState.lock) {
            // The computer's turn advances one step per frame only in state 6 in mode 0, with no
            // hint up, and once at least two HUD frames have passed since the turn began.
            if(this.gameState.state == 6 && GameState.mode == 0 && !showHint && this.frameCount > 1) {
               this.updateUnitMovement();
            }

            this.gameState.update();
            // States 1 and 2 are the map views: a running pan advances one step and the cursor
            // prediction is refreshed each frame.
            if(this.gameState.state == 1 || this.gameState.state == 2) {
               if(this.cameraAnimating) {
                  this.stepCameraPan();
               }

               this.updateCursor();
            }

            // Tutorials are checked only while nothing animates, the map runs, tutorials are on
            // and the menu is not open. Tutorial 5 fires when the current unit has fewer than 2
            // moves left; otherwise tutorial 3 or 8 is tried, whichever comes first unshown.
            if(!animating && this.gameState.map.running && MainMidlet.options[MainMidlet.tutorialOption] && this.gameState.state != 0) {
               if(!GameState.tutorialShown[5] && this.gameState.map.currentUnit.moves < 2) {
                  this.gameState.showTutorial((byte)5);
               } else {
                  int index;
                  Unit unit;
                  if(!GameState.tutorialShown[3]) {
                     // Range is compared squared to skip a square root; range 3 gives 9, so a live
                     // kind-1 unit at squared distance 9 counts and one at 10 does not.
                     int rangeSquared = this.gameState.map.currentUnit.range * this.gameState.map.currentUnit.range;

                     for(index = 0; index < this.gameState.map.units.length; ++index) {
                        unit = this.gameState.map.units[index];
                        if(unit.kind == 1 && this.gameState.map.currentUnit.position.distanceSquared(unit.position) <= rangeSquared && unit.hp > 0) {
                           this.gameState.showTutorial((byte)3);
                           break;
                        }
                     }
                  } else if(!GameState.tutorialShown[8]) {
                     for(index = 0; index < this.gameState.map.units.length; ++index) {
                        unit = this.gameState.map.units[index];
                        // Tutorial 8 needs a dead kind-1 unit on the very cell of the current
                        // unit.
                        if(unit.kind == 1 && unit.hp <= 0 && this.gameState.map.currentUnit.position.equals(unit.position)) {
                           this.gameState.showTutorial((byte)8);
                           break;
                        }
                     }
                  }
               }
            }
         }
      }

      if(!this.splashActive && this.hud != null) {
         synchronized(GameState.lock) {
            this.hud.paint(g);
            ++this.frameCount;
            // Triggers are checked after the HUD is drawn in the map and AI states, so the frame
            // that meets a condition is still shown first.
            if((this.gameState.state == 1 || this.gameState.state == 2 || this.gameState.state == 6) && !showHint) {
               this.checkTriggers();
            }

            // With autoMove off in mode 0, actions run without animation and a wait message is
            // drawn on top.
            if(this.gameState.state == 6 && GameState.mode == 0 && !this.autoMove) {
               GameRenderer.drawPleaseWait(g);
            }
         }
      }

      // lastHoldFrame is set before the increment, so after each painted frame holdFrames is one
      // ahead, which run() needs to repeat the key.
      if(this.keyHeld) {
         this.lastHoldFrame = this.holdFrames;
         ++this.holdFrames;
      }

      if(showHint && hintStartTime + 3000L < System.currentTimeMillis()) {
         showHint = false;
      }

      // Colour 16776960 is yellow; anchor 33 is HCENTER|BOTTOM, so the text sits centred on the
      // bottom edge in the unit list, where key 0 requests purchase 0.
      g.setColor(16776960);
      if(this.gameState != null && this.gameState.state == 3) {
         g.drawString("按0键恢复血量", this.getWidth() / 2, this.getHeight(), 33);
      }

   }

   public final void hideNotify() {
      try {
         // Music pauses while the canvas is hidden; any exception, such as from a missing player,
         // is ignored.
         MainMidlet.player.stop();
      } catch (Exception e) {
      }

   }

   public final void showNotify() {
      try {
         MainMidlet.player.start();
      } catch (Exception e) {
      }

   }

   public final void run() {
      long now = System.currentTimeMillis();
      // Sleeps out the rest of a 100 ms frame; if 30 ms have passed since the last frame, it
      // sleeps 70 ms, and after 100 ms or more it does not sleep.
      if(now - this.lastFrameTime < 100L) {
         try {
            Thread.sleep(100L - (now - this.lastFrameTime));
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      this.lastFrameTime = System.currentTimeMillis();
      // a key held down long enough repeats
      if(this.keyHeld && this.holdFrames > 3 && this.keyDownTime + 500L < System.currentTimeMillis() && this.holdFrames - this.lastHoldFrame > 0) {
         this.keyPressed(this.lastKey);
      }

      // Checked every frame, so the request repeats for as long as the map sits at that event
      // unpurchased.
      if(!this.mainApp.purchased && this.gameState != null && this.gameState.map != null && this.gameState.map.eventId == stopPosition) {
         this.mainApp.requestPurchase(1);
      }

      // callSerially runs after pending repaints are serviced, so each run follows the paint it
      // requested and the loop never stacks frames.
      this.repaint();
      MainMidlet.display.callSerially(this);
   }

   private void initGame() {
      // Options and slots are loaded before GameState is built, so its constructor and the menu
      // see them.
      MainMidlet.loadOptions();
      MainMidlet.loadSlots();
      MainMidlet.playMusic("Menu.midi");
      this.gameState = new GameState(this);
      // Starts in state 0, the menu; the map is reached only through menu pages.
      this.gameState.setState(0);
      this.hud = new GameRenderer(this);
      this.hud.loadResources();
      // initialized is set only after the renderer has loaded its resources, so no key is handled
      // against a half-built HUD.
      this.initialized = true;
      // The pointer starts at screen centre, 64,64 on a 128-pixel screen.
      this.gameState.map.pointerPosition = new Point(GameRenderer.screenWidth / 2, GameRenderer.screenHeight / 2);
   }

   private boolean isOutOfView() {
      int width = GameRenderer.screenWidth;
      int height = GameRenderer.screenHeight;
      // The cursor is taken relative to the scroll origin, then turned into screen pixels by
      // tileToScreen.
      Point cursor = new Point(this.gameState.map.cursorX - this.gameState.map.scrollX, this.gameState.map.cursorY - this.gameState.map.scrollY);
      Point screen = new Point();
      GameRenderer.tileToScreen(cursor, screen);
      // A pixel on the edge counts as out, so x equal to 0 or to the width already triggers a
      // scroll.
      return screen.x <= 0 || screen.y <= 0 || screen.x >= width || screen.y >= height;
   }

   public final void keyPressed(int keyCode) {
      // Checked before initialized, so key 0 in the unit list always reaches the purchase request;
      // the action it maps to, 12, is then ignored in state 3.
      if(this.gameState != null && this.gameState.state == 3 && keyCode == KEY_NUM0) {
         this.mainApp.requestPurchase(0);
      }

      if(this.initialized) {
         this.lastKey = keyCode;
         int action = this.mapKeyToAction(this.lastKey);
         // With a path shown and waiting, fire on the map only confirms it and does nothing else.
         if(this.gameState.map.pathUnit != null && action == 9 && (this.gameState.state == 1 || this.gameState.state == 2)) {
            this.gameState.map.pathConfirmed = true;
         } else if(this.gameState.state == 0 || this.gameState.state == 8 || !animating || this.gameState.state == 6 && GameState.mode == 0) {
            // A pending full redraw is turned into a map dirty flag on the next key.
            if(GameMap.fullRedraw) {
               GameMap.fullRedraw = false;
               this.gameState.map.dirty = true;
            }

            // Hold timing starts only in the map states, so key repeat only scrolls the cursor.
            if(!this.keyHeld && (this.gameState.state == 1 || this.gameState.state == 2)) {
               this.holdFrames = 0;
               this.keyDownTime = System.currentTimeMillis();
               this.keyHeld = true;
            }

            // Only digits 1, 3, 7 and 9 feed the cheat history, and only in the menu; they are
            // still handled as normal menu keys after.
            if(this.gameState.state == 0) {
               if(this.lastKey == KEY_NUM1) {
                  this.handleCheatKey(1);
               } else if(this.lastKey == KEY_NUM7) {
                  this.handleCheatKey(7);
               } else if(this.lastKey == KEY_NUM3) {
                  this.handleCheatKey(3);
               } else if(this.lastKey == KEY_NUM9) {
                  this.handleCheatKey(9);
               }
            }

            // Repeats from run() come one frame, at least 100 ms, apart, so they pass this check
            // while bounces inside 100 ms do not.
            if(this.lastKeyTime + 100L <= System.currentTimeMillis()) {
               this.lastKeyTime = System.currentTimeMillis();

               try {
                  // On the end screen any key returns to the menu in mode 0; in other modes keys
                  // are ignored there.
                  if(this.gameState.state == 8) {
                     if(GameState.mode == 0) {
                        this.gameState.showMenu(false);
                     }

                     return;
                  }

                  // The left soft key or * opens the in-game menu from the map.
                  if((action == 10 || action == 13) && (this.gameState.state == 1 || this.gameState.state == 2)) {
                     this.gameState.showMenu(true);
                     return;
                  }

                  // States 3 to 5 show a text panel that up and down scroll before any other
                  // handling.
                  if(this.gameState.state == 3 || this.gameState.state == 4 || this.gameState.state == 5) {
                     if(action == 1) {
                        this.hud.screen.scrollUp();
                        return;
                     }

                     if(action == 2) {
                        this.hud.screen.scrollDown();
                        return;
                     }

                     // From inventory or ground items, the right soft key or # switches to the
                     // unit list, starting at the current unit's index, or at 0 if it is not among
                     // the player's units.
                     if(this.gameState.state != 3 && (action == 14 || action == 11)) {
                        this.gameState.selectedUnitIndex = 0;

                        for(int index = 0; index < this.gameState.map.playerUnits.size(); ++index) {
                           if(this.gameState.map.currentUnit.id == ((Unit)this.gameState.map.playerUnits.elementAt(index)).id) {
                              this.gameState.selectedUnitIndex = index;
                              break;
                           }
                        }

                        MainMidlet.playSound("PointerSelect.midi", 1, false);
                        this.gameState.setState(3);
                        if(MainMidlet.options[MainMidlet.tutorialOption]) {
                           this.gameState.map.showMessage(MainMidlet.texts(MainMidlet.unitListText), null, false);
                        }

                        this.hud.screen.refresh();
                        return;
                     }
                  }

                  switch(this.gameState.state) {
                  case 0:
                     if(action == 1) {
                        // Page 9, the confirm dialog, ignores up and down.
                        if(this.gameState.page != 9) {
                           this.gameState.moveUp();
                        }

                        return;
                     }

                     if(action == 2) {
                        if(this.gameState.page != 9) {
                           this.gameState.moveDown();
                        }

                        return;
                     }

                     if(action == 9) {
                        MainMidlet.playSound("PointerSelect.midi", 1, true);
                        // Pages from 21 up ignore select and back.
                        if(this.gameState.page < 21) {
                           this.onSoftKey(true);
                        }

                        return;
                     }

                     if(action == 14 || action == 11) {
                        MainMidlet.playSound("PointerSelect.midi", 1, true);
                        if(this.gameState.page < 21) {
                           this.onSoftKey(true);
                        }

                        return;
                     }

                     // Only the left soft key and * remain; they clear the cheat history and act
                     // as back.
                     if(action != 13 && action != 10) {
                        return;
                     }

                     for(int index = 0; index < this.keyHistory.length; ++index) {
                        this.keyHistory[index] = 0;
                     }

                     MainMidlet.playSound("PointerSelect.midi", 1, true);
                     if(this.gameState.page < 21) {
                        this.onSoftKey(false);
                     }
                     break;
                  case 1:
                  case 2:
                     // The code is mapped again; the result matches action.
                     switch(this.mapKeyToAction(keyCode)) {
                     case 9:
                        if(!showHint) {
                           this.handleTapSelect();
                        }

                        return;
                     // The right soft key cycles to the next player unit and wraps; with 3 units,
                     // index 2 goes to 0. The index starts from the current unit's position in the
                     // list.
                     case 11:
                        int unitIndex;
                        for(unitIndex = 0; unitIndex < this.gameState.map.playerUnits.size(); ++unitIndex) {
                           if(((Unit)this.gameState.map.playerUnits.elementAt(unitIndex)).id == this.gameState.map.currentUnit.id) {
                              this.gameState.selectedUnitIndex = unitIndex;
                              break;
                           }
                        }

                        if(this.gameState.selectedUnitIndex < this.gameState.map.playerUnits.size() - 1) {
                           ++this.gameState.selectedUnitIndex;
                        } else {
                           this.gameState.selectedUnitIndex = 0;
                        }

                        this.gameState.selectedUnit = (Unit)this.gameState.map.playerUnits.elementAt(this.gameState.selectedUnitIndex);
                        this.gameState.map.selectUnit(this.gameState.selectedUnit);
                        // Selection is clamped before the pan in case the unit list has shrunk.
                        this.clampSelection();
                        this.gameState.map.clearHighlights();
                        // The pan aims at map.currentUnit after selectUnit, and sets animating,
                        // which blocks map keys until it ends.
                        this.startCameraPan(this.gameState.map.currentUnit.position);
                        if(MainMidlet.options[MainMidlet.tutorialOption] && !GameState.tutorialShown[1]) {
                           this.gameState.showTutorial((byte)1);
                           return;
                        }

                        return;
                     case 12:
                        MainMidlet.playSound("PointerMove.midi", 1, false);
                        // Key 0 ends the player's turn and hands over to the AI phase.
                        this.beginPlayerTurn();
                        return;
                     case 14:
                        MainMidlet.playSound("Fire.midi", 1, false);
                        // The scroll is saved so closing the inventory with the right soft key or
                        // # can restore the view.
                        this.savePosition();
                        this.gameState.selectedUnit = this.gameState.map.currentUnit;
                        this.gameState.setState(4);
                        if(MainMidlet.options[MainMidlet.tutorialOption]) {
                           this.gameState.map.showMessage(new String[]{MainMidlet.text("5 -使用"), MainMidlet.text("1 -地面道具"), MainMidlet.text("0 -丢弃道具")}, null, false);
                        }

                        // The HUD's buffer is released before the text panel is shown.
                        this.hud.releaseBuffer();
                        this.hud.screen.refresh();
                        return;
                     default:
                        // Any other action scrolls the cursor; unknown keys give -1, which
                        // scrollByKey ignores.
                        this.scrollByKey(this.mapKeyToAction(this.lastKey));
                        return;
                     }
                  case 3:
                     // With no player units the list is empty and every key is ignored.
                     if(!this.clampSelection()) {
                        return;
                     }

                     switch(this.mapKeyToAction(keyCode)) {
                     case 3:
                        // Left and right step through the list without wrapping, with a sound only
                        // when the index moves.
                        if(this.gameState.selectedUnitIndex > 0) {
                           --this.gameState.selectedUnitIndex;
                           MainMidlet.playSound("PointerMove.midi", 1, false);
                        }

                        this.gameState.selectedUnit = (Unit)this.gameState.map.playerUnits.elementAt(this.gameState.selectedUnitIndex);
                        this.gameState.map.selectUnit(this.gameState.selectedUnit);
                        this.hud.screen.refresh();
                        this.gameState.setState(3);
                        return;
                     case 4:
                        if(this.gameState.selectedUnitIndex < this.gameState.map.playerUnits.size() - 1) {
                           ++this.gameState.selectedUnitIndex;
                           MainMidlet.playSound("PointerMove.midi", 1, false);
                           this.gameState.selectedUnit = (Unit)this.gameState.map.playerUnits.elementAt(this.gameState.selectedUnitIndex);
                           this.gameState.map.selectUnit(this.gameState.selectedUnit);
                        }

                        this.clampSelection();
                        this.hud.screen.refresh();
                        this.gameState.setState(3);
                        return;
                     case 5:
                        // Growth (key 3) and level up (key 1) are allowed only while the unit's
                        // age is below its computed rank.
                        if(this.gameState.selectedUnit.age < this.gameState.selectedUnit.computeRank()) {
                           this.gameState.selectedUnit.grow();
                           MainMidlet.playSound("PointerSelect.midi", 1, false);
                        }

                        this.hud.screen.refresh();
                        return;
                     case 6:
                        if(this.gameState.selectedUnit.age < this.gameState.selectedUnit.computeRank()) {
                           this.gameState.selectedUnit.levelUp();
                           MainMidlet.playSound("PointerSelect.midi", 1, false);
                        }

                        this.hud.screen.refresh();
                        return;
                     case 7:
                     case 8:
                     case 12:
                     default:
                        return;
                     // Fire, the left soft key or * closes the list and pans to the current unit.
                     case 9:
                     case 10:
                     case 13:
                        MainMidlet.playSound("PointerSelect.midi", 1, false);
                        this.startCameraPan(this.gameState.map.currentUnit.position);
                        this.hud.loadTiles();
                        this.gameState.map.clearHighlights();
                        this.updateCursor();
                        this.gameState.setState(1);
                        return;
                     // The right soft key or # closes the list and restores the saved view instead
                     // of panning.
                     case 11:
                     case 14:
                        MainMidlet.playSound("PointerSelect.midi", 1, false);
                        this.restorePosition();
                        this.hud.loadTiles();
                        this.gameState.map.clearHighlights();
                        this.updateCursor();
                        this.gameState.setState(1);
                        return;
                     }
                  case 4:
                  case 5:
                     // Using an inventory item: itemType 2 with usage 1 applies its amount, and
                     // usage 2 drops it; both keep the list open. Any other item closes the panel
                     // and enters state 2 with the saved view restored.
                     if(action == 9 && this.gameState.state == 4) {
                        // selectedUnit was set to currentUnit when state 4 was entered, so both
                        // name the same unit's items here.
                        if(this.gameState.map.currentUnit.items.size() > 0) {
                           MainMidlet.playSound("PointerSelect.midi", 1, false);
                           Piece item = (Piece)this.gameState.selectedUnit.items.elementAt(this.gameState.selectedUnit.selected);
                           if(item.itemType == 2) {
                              if(item.usage == 1) {
                                 this.gameState.selectedUnit.heal(item.amount);
                                 this.hud.screen.refresh();
                                 return;
                              }

                              if(item.usage == 2) {
                                 if(this.gameState.map.currentUnit.items.size() > 0) {
                                    this.gameState.map.currentUnit.dropItem(this.gameState.map);
                                 }

                                 this.hud.screen.refresh();
                                 return;
                              }
                           }

                           this.restorePosition();
                           this.hud.loadTiles();
                           this.gameState.setState(2);
                           if(!MainMidlet.options[MainMidlet.tutorialOption] || GameState.tutorialShown[4]) {
                              return;
                           }

                           this.gameState.showTutorial((byte)4);
                           return;
                        }

                        return;
                     }

                     // In ground items, select or the left soft key picks up the highlighted item,
                     // rebuilds the ground list at the unit's cell and moves to its first entry,
                     // or to null if it is empty.
                     if((action == 10 || action == 13 || action == 9) && this.gameState.state == 5) {
                        MainMidlet.playSound("PointerSelect.midi", 1, false);
                        if(this.gameState.selectedItem != null) {
                           this.gameState.map.currentUnit.addItem(this.gameState.map, this.gameState.selectedItem);
                           this.gameState.map.collectItems(this.gameState.groundItems, this.gameState.map.currentUnit.position, true, true);
                           this.gameState.selectedItemIndex = 0;
                           Piece nextItem;
                           if(this.gameState.groundItems.size() == 0) {
                              nextItem = null;
                           } else {
                              nextItem = (Piece)this.gameState.groundItems.elementAt(this.gameState.selectedItemIndex);
                           }

                           this.gameState.selectedItem = nextItem;
                        }

                        this.gameState.setState(5);
                        this.hud.screen.refresh();
                        return;
                     }

                     // Key 1 swaps between inventory and ground items; the ground list is rebuilt
                     // each time it is entered.
                     if(action == 6) {
                        MainMidlet.playSound("PointerSelect.midi", 1, false);
                        if(this.gameState.state == 4) {
                           this.gameState.map.collectItems(this.gameState.groundItems, this.gameState.map.currentUnit.position, true, true);
                           this.gameState.selectedItemIndex = 0;
                           Piece firstItem;
                           if(this.gameState.groundItems.size() == 0) {
                              firstItem = null;
                           } else {
                              firstItem = (Piece)this.gameState.groundItems.elementAt(this.gameState.selectedItemIndex);
                           }

                           this.gameState.selectedItem = firstItem;
                           this.gameState.setState(5);
                           if(MainMidlet.options[MainMidlet.tutorialOption]) {
                              this.gameState.map.showMessage(new String[]{MainMidlet.text("5 -捡起"), MainMidlet.text("1 -清单")}, null, false);
                           }
                        } else {
                           this.gameState.setState(4);
                           if(MainMidlet.options[MainMidlet.tutorialOption]) {
                              this.gameState.map.showMessage(new String[]{MainMidlet.text("5 -使用"), MainMidlet.text("1 -地面道具"), MainMidlet.text("0 -丢弃道具")}, null, false);
                           }
                        }

                        this.hud.screen.refresh();
                        return;
                     }

                     // Left moves the highlight in whichever list is open, stopping at the first
                     // entry.
                     if(action == 3) {
                        if(this.gameState.state == 4) {
                           if(this.gameState.map.currentUnit.selected > 0) {
                              --this.gameState.map.currentUnit.selected;
                              MainMidlet.playSound("PointerMove.midi", 1, false);
                              this.hud.screen.refresh();
                           }

                           return;
                        }

                        if(this.gameState.selectedItemIndex > 0) {
                           --this.gameState.selectedItemIndex;
                           this.gameState.selectedItem = (Piece)this.gameState.groundItems.elementAt(this.gameState.selectedItemIndex);
                           MainMidlet.playSound("PointerMove.midi", 1, false);
                           this.hud.screen.refresh();
                        }

                        return;
                     }

                     // Right moves the highlight, stopping at the last entry of the open list.
                     if(action == 4) {
                        if(this.gameState.state == 4) {
                           if(this.gameState.map.currentUnit.selected < this.gameState.map.currentUnit.items.size() - 1) {
                              ++this.gameState.map.currentUnit.selected;
                              MainMidlet.playSound("PointerMove.midi", 1, false);
                              this.hud.screen.refresh();
                           }

                           return;
                        }

                        if(this.gameState.selectedItemIndex < this.gameState.groundItems.size() - 1) {
                           ++this.gameState.selectedItemIndex;
                           this.gameState.selectedItem = (Piece)this.gameState.groundItems.elementAt(this.gameState.selectedItemIndex);
                           MainMidlet.playSound("PointerMove.midi", 1, false);
                           this.hud.screen.refresh();
                        }

                        return;
                     }

                     if(this.gameState.state != 4) {
                        return;
                     }

                     // In the inventory, the left soft key, * or key 0 drops the selected item,
                     // when there is one.
                     if(action != 10 && action != 13 && action != 12) {
                        return;
                     }

                     MainMidlet.playSound("PointerSelect.midi", 1, false);
                     if(this.gameState.map.currentUnit.items.size() > 0) {
                        this.gameState.map.currentUnit.dropItem(this.gameState.map);
                     }

                     this.gameState.setState(4);
                     this.hud.screen.refresh();
                     return;
                  case 6:
                     switch(this.mapKeyToAction(keyCode)) {
                     // During the computer's turn in mode 0, the right soft key or # turns off
                     // step-by-step display; all other keys do nothing.
                     case 11:
                     case 14:
                        if(GameState.mode == 0) {
                           this.autoMove = false;
                        }

                        return;
                     case 12:
                        if(GameState.mode == 0) {
                           return;
                        }

                        if(GameState.mode == 1) {
                           return;
                        }
                     default:
                        return;
                     }
                  default:
                     return;
                  }
               } catch (Exception e) {
               }
            }
         }
      }
   }

   public final void keyReleased(int keyCode) {
      if(this.initialized) {
         // Releasing any key ends the repeat in run().
         this.keyHeld = false;
      }
   }

   private void handleTapSelect() {
      MainMidlet.playSound("PointerSelect.midi", 1, false);
      int cursorX = this.gameState.map.cursorX;
      int cursorY = this.gameState.map.cursorY;
      // The cursor moves in half-cell steps and only even x and y are cells; cursor (6,4) is cell
      // (3,2), while (5,4) does nothing past the sound.
      if(((cursorX | cursorY) & 1) == 0) {
         Point cell = new Point(cursorX >> 1, cursorY >> 1);
         Unit target = this.gameState.map.unitAt(cell);
         Piece weapon = null;
         // The selected item counts as a weapon only when its itemType is 4.
         if(this.gameState.map.currentUnit.items.size() > 0) {
            weapon = (Piece)this.gameState.map.currentUnit.items.elementAt(this.gameState.map.currentUnit.selected);
            if(weapon.itemType != 4) {
               weapon = null;
            }
         }

         // A usage-0 weapon is used on the cell at once when it holds no unit, a dead one, or a
         // unit not of kind 0.
         if(weapon != null && weapon.usage == 0 && (target == null || target.hp <= 0 || target.kind != 0)) {
            this.moveUnitTo(this.gameState.map.currentUnit, cell);
         } else if(target != null && target.hp > 0) {
            if(target.kind == 0 && target.hp > 0) {
               // Firing on the current unit opens its inventory; on another living own unit it
               // selects that unit.
               if(target == this.gameState.map.currentUnit) {
                  this.savePosition();
                  this.gameState.selectedUnit = this.gameState.map.currentUnit;
                  this.gameState.setState(4);
                  if(MainMidlet.options[MainMidlet.tutorialOption]) {
                     this.gameState.map.showMessage(new String[]{MainMidlet.text("5 -使用"), MainMidlet.text("1 -地面道具"), MainMidlet.text("0 -丢弃道具")}, null, false);
                  }

                  this.hud.releaseBuffer();
                  this.hud.screen.refresh();
               } else {
                  this.gameState.map.selectUnit(target);
                  if(MainMidlet.options[MainMidlet.tutorialOption] && !GameState.tutorialShown[1]) {
                     this.gameState.showTutorial((byte)1);
                  }
               }
            } else if(target.kind != 0 && this.gameState.map.currentUnit.items.size() > 0 && ((Piece)this.gameState.map.currentUnit.items.elementAt(this.gameState.map.currentUnit.selected)).itemType == 4) {
               // A type-4 item is used on a living non-own unit only if canReach allows it from
               // the current unit's cell; otherwise an out-of-range message points at the target.
               if(this.gameState.map.canReach(this.gameState.map.currentUnit.position.x, this.gameState.map.currentUnit.position.y, cell.x, cell.y)) {
                  this.moveUnitTo(this.gameState.map.currentUnit, cell);
               } else {
                  this.gameState.map.showMessage(MainMidlet.texts(MainMidlet.outOfRangeText), target.position, true);
               }
            }
         } else {
            // A cell already on the planned path cuts the steps before it, moves the unit and
            // marks the path as waiting, so the next fire confirms it through keyPressed.
            int pathIndex = this.gameState.map.currentUnit.findTargetIndex(cell);
            if(pathIndex != -1) {
               for(int step = 0; step < pathIndex; ++step) {
                  this.gameState.map.currentUnit.targets[0].removeElementAt(0);
               }

               this.gameState.map.updatePathDisplay();
               this.gameState.map.currentUnit.stepAlongPath(0, false, true);
               this.gameState.map.pathUnit = this.gameState.map.currentUnit;
               this.gameState.map.pathConfirmed = false;
            } else {
               // Otherwise a new path is searched and built; when building fails the path list is
               // emptied so no stale route is shown.
               this.gameState.map.findPath(this.gameState.map.currentUnit.position.x, this.gameState.map.currentUnit.position.y, -1, cell.x, cell.y);
               if(!this.gameState.map.buildPath(this.gameState.map.currentUnit, cell, 0)) {
                  this.gameState.map.currentUnit.targets[0].removeAllElements();
               }

               this.gameState.map.updatePathDisplay();
               if(MainMidlet.options[MainMidlet.tutorialOption] && !GameState.tutorialShown[2]) {
                  this.gameState.showTutorial((byte)2);
                  return;
               }
            }
         }
      }

   }

   /**
    * Advances an AI action by one step per call and returns true only when the action is done,
    * leaving moveState at 3; false means call again next frame.
    */
   private boolean stepMove(Unit unit, Point target, int command) {
      if(this.moveState == 0 && !this.gameState.map.hasQueuedStep()) {
         this.moveState = 3;
         return true;
      } else if(this.moveState == 2 && this.lastMoveTime + this.moveDelay < System.currentTimeMillis()) {
         if(this.gameState.map.isAnimating()) {
            return false;
         } else {
            unit.selected = command;
            if(!unit.useItemAt(target, this.gameState.map)) {
               this.moveState = 3;
               return true;
            } else {
               this.moveState = 0;
               this.lastMoveTime = System.currentTimeMillis();
               return false;
            }
         }
      } else if(this.moveState == 5) {
         // For a move, state 5 starts the unit's turn at once and goes to state 1; for other
         // commands it waits 500 ms, faces the target, and goes to state 2.
         if(command == unit.moveCommand) {
            if(GameState.mode == 1) {
               this.gameState.map.pathUnit = null;
            }

            this.gameState.map.startUnitTurn(unit);
            this.moveState = 1;
            return false;
         } else if(this.lastMoveTime + 500L < System.currentTimeMillis()) {
            unit.faceTo(target);
            this.lastMoveTime = System.currentTimeMillis();
            this.moveState = 2;
            return false;
         } else {
            return false;
         }
      } else if(this.moveState != 1) {
         return false;
      } else {
         // In mode 0 the move runs over later calls while startUnitTurn returns true, and ends
         // when it returns false.
         if(GameState.mode == 0 && !this.gameState.map.startUnitTurn(unit)) {
            this.moveState = 3;
            return true;
         } else {
            // In mode 1 the whole path is found, built and walked in one call; each step is
            // finished and the map refreshed, with the step shown only if its tile is not fogged.
            if(GameState.mode == 1) {
               this.gameState.map.findPath(unit.position.x, unit.position.y, -1, target.x, target.y);
               this.gameState.map.buildPath(unit, target, 0);

               while(unit.stepAlongPath(0, true, false)) {
                  this.gameState.map.finishStep(unit, !GameMap.isFogged(this.gameState.map.tiles[unit.position.x][unit.position.y]));
                  this.gameState.map.refresh(true);
               }

               this.gameState.map.updatePathDisplay();
               animating = false;
               return true;
            }

            return false;
         }
      }
   }

   /**
    * confirm is true for select keys and false for back keys. Cases that act return at once; the
    * rest set page and title and fall through to openPage.
    */
   private void onSoftKey(boolean confirm) {
      int page;
      String title;
      switch(this.gameState.page) {
      case -1:
         // Page -1 is the main menu: the selected label is compared with each resource text and
         // the matching page or the exit dialog is opened.
         String item = this.gameState.menuItems[this.gameState.selectedIndex];
         if(confirm) {
            if(item.equals(MainMidlet.text("开始游戏"))) {
               this.gameState.openPage(18, null);
               return;
            }

            if(item.equals(MainMidlet.text("读取存档"))) {
               this.gameState.openPage(12, null);
               return;
            }

            if(item.equals(MainMidlet.text("保存进度"))) {
               this.gameState.openPage(11, null);
               return;
            }

            if(item.equals(MainMidlet.text("游戏选项"))) {
               this.gameState.openPage(2, null);
               return;
            }

            if(item.equals(MainMidlet.text("游戏帮助"))) {
               this.gameState.openPage(13, null);
               return;
            }

            if(item.equals(MainMidlet.text("重玩本回合"))) {
               return;
            }

            if(item.equals(MainMidlet.text("退出游戏"))) {
               this.gameState.openDialog(10, this.gameState.page, MainMidlet.texts(MainMidlet.exitConfirmText));
            }

            return;
         }

         // Back on the main menu returns to the state the menu was opened from, only while a game
         // is in progress, reloading tiles for the map states.
         if(this.gameState.inGame) {
            MainMidlet.stopMusic();
            if(this.gameState.previousState == 1 || this.gameState.previousState == 2) {
               this.hud.loadTiles();
            }

            this.gameState.setState(this.gameState.previousState);
         }

         return;
      case 1:
         page = this.gameState.parentPage;
         title = MainMidlet.text("说明");
         break;
      case 2:
         if(confirm) {
            // Select toggles the highlighted option, so selectedIndex doubles as an index into
            // MainMidlet.options.
            MainMidlet.options[this.gameState.selectedIndex] = !MainMidlet.options[this.gameState.selectedIndex];
            if(this.gameState.selectedIndex == MainMidlet.musicOption) {
               if(MainMidlet.options[MainMidlet.musicOption]) {
                  MainMidlet.playMusic("Menu.midi");
               } else {
                  MainMidlet.stopMusic();
               }
            }

            // Turning tutorials on again clears every shown flag so each tutorial can appear once
            // more.
            if(this.gameState.selectedIndex == MainMidlet.tutorialOption && MainMidlet.options[MainMidlet.tutorialOption]) {
               for(int index = 0; index < GameState.tutorialShown.length; ++index) {
                  GameState.tutorialShown[index] = false;
               }
            }

            MainMidlet.saveOptions();
            return;
         }

         page = -1;
         title = null;
         break;
      case 3:
         page = this.gameState.parentPage;
         title = MainMidlet.text("关于");
         break;
      case 9:
         if(confirm) {
            // Page 9 is a confirm dialog: confirmPage 10 quits the app, any other value opens that
            // page; back goes to cancelPage.
            if(this.gameState.confirmPage != 10) {
               this.gameState.openPage(this.gameState.confirmPage, null);
               return;
            }

            this.midlet.notifyDestroyed();
            return;
         }

         page = this.gameState.cancelPage;
         title = null;
         break;
      case 10:
         return;
      case 11:
      case 12:
         if(confirm) {
            if(this.gameState.page == 12) {
               // The row is mapped through slotIds; an empty slot is not loaded.
               if(!GameState.slotEmpty[this.gameState.selectedIndex]) {
                  this.loadGame(GameState.slotIds[this.gameState.selectedIndex]);
               }

               return;
            }

            // Saving needs a running map; the slot gets a new name and turn count 0, and the row
            // label is updated to that name.
            if(this.gameState.map.running) {
               GameState.slotNames[GameState.slotIds[this.gameState.selectedIndex]] = MainMidlet.newSlotName();
               GameState.slotTurns[GameState.slotIds[this.gameState.selectedIndex]] = 0;
               this.saveGame(GameState.slotIds[this.gameState.selectedIndex]);
               this.gameState.menuItems[this.gameState.selectedIndex] = GameState.slotNames[GameState.slotIds[this.gameState.selectedIndex]];
            }

            return;
         }

         page = -1;
         title = null;
         break;
      case 13:
         if(confirm) {
            // Help rows open pages 3, 1 and 14 for rows 0, 1 and 2; other rows do nothing.
            if(this.gameState.selectedIndex == 1) {
               this.gameState.openPage(1, null);
            } else if(this.gameState.selectedIndex == 0) {
               this.gameState.openPage(3, null);
            } else if(this.gameState.selectedIndex == 2) {
               this.gameState.openPage(14, null);
            }

            return;
         }

         page = -1;
         title = null;
         break;
      case 14:
         page = this.gameState.parentPage;
         title = MainMidlet.text("简报");
         break;
      case 15:
         // Leaving page 15 moves the map on to its next event before the state is chosen.
         this.gameState.map.eventId = this.gameState.map.nextEventId;
         if(GameState.mode == 1) {
            // In mode 1 play starts with the player (state 1) or the computer (state 6) as
            // playerFirst says.
            if(this.gameState.playerFirst) {
               this.gameState.setState(1);
            } else {
               this.gameState.setState(6);
            }

            return;
         }

         // In mode 0 a stopped map goes to the end screen, state 8; a running one back to the map.
         if(!this.gameState.map.running) {
            this.gameState.setState(8);
         } else {
            this.gameState.setState(1);
         }

         return;
      case 16:
         page = -1;
         title = null;
         break;
      case 17:
         // Back on a tutorial page turns tutorials off for good and saves the options.
         if(!confirm) {
            MainMidlet.options[MainMidlet.tutorialOption] = false;
            MainMidlet.saveOptions();
         }

         this.gameState.setState(this.gameState.tutorialReturnState);
         // The map states redraw themselves; other states need the text panel refreshed.
         if(this.gameState.state != 1 && this.gameState.state != 2) {
            this.hud.screen.refresh();
         }

         return;
      case 18:
         // Labels are compared in lower case; a label matching none of the three leaves difficulty
         // as it was.
         String choice = this.gameState.menuItems[this.gameState.selectedIndex].toLowerCase();
         if(confirm) {
            if(choice.equals(MainMidlet.text("简单").toLowerCase())) {
               GameState.difficulty = 0;
            } else if(choice.equals(MainMidlet.text("普通").toLowerCase())) {
               GameState.difficulty = 1;
            } else if(choice.equals(MainMidlet.text("困难").toLowerCase())) {
               GameState.difficulty = 2;
            }

            // The new game is set up before page 15 opens, so the first event page belongs to
            // level 0.
            this.startNewGame();
            page = 15;
            title = null;
            break;
         }

         page = -1;
         title = null;
         break;
      case 19:
         page = -1;
         title = null;
         break;
      default:
         return;
      }

      this.gameState.openPage(page, title);
   }

   /**
    * The item at selected is used on the target. Tutorial 7 is shown once any kind-1 unit has
    * exactly 0 hp.
    */
   private void moveUnitTo(Unit unit, Point target) {
      // The turn is made on map.currentUnit, while the item is used by unit; callers pass the
      // current unit as unit.
      this.gameState.map.currentUnit.faceTo(target);
      unit.useItemAt(target, this.gameState.map);
      if(MainMidlet.options[MainMidlet.tutorialOption] && !GameState.tutorialShown[7]) {
         Unit[] units = this.gameState.map.units;
         int index = 0;

         while(true) {
            // Reaching the end of the units without a match returns without the tutorial.
            if(index >= units.length) {
               return;
            }

            Unit other = units[index];
            if(other.kind == 1 && other.hp == 0) {
               break;
            }

            ++index;
         }

         this.gameState.showTutorial((byte)7);
      }

   }

   private void centerCamera() {
      // Writes the cursor's screen position, relative to the scroll origin, into
      // map.pointerPosition.
      Point cursor = new Point(this.gameState.map.cursorX - this.gameState.map.scrollX, this.gameState.map.cursorY - this.gameState.map.scrollY);
      GameRenderer.tileToScreen(cursor, this.gameState.map.pointerPosition);
   }

   // the last four digits typed in the main menu are checked against cheat codes
   private void handleCheatKey(int digit) {
      // Codes work only while a map is running and not in mode 1.
      if(this.gameState.map.running && GameState.mode != 1) {
         int previous = 0;
         // Shifts the history left one slot while building a number from the last three digits;
         // with history 0,1,3,1 and a 7 typed, previous is 131, the history becomes 1,3,1,7 and
         // code is 1317.
         for(int index = 0; index < this.keyHistory.length - 1; ++index) {
            previous = previous * 10 + this.keyHistory[index + 1];
            this.keyHistory[index] = this.keyHistory[index + 1];
         }

         this.keyHistory[this.keyHistory.length - 1] = digit;
         int code = previous * 10 + this.keyHistory[this.keyHistory.length - 1];
         // Each match clears the history, so the digits of one code cannot start the next.
         if(code == 1317) {
            this.clearKeyHistory();
            GameRenderer.fogEnabled = !GameRenderer.fogEnabled;
         } else if(code == 1719) {
            try {
               this.clearKeyHistory();
               for(int index = 0; index < this.gameState.map.playerUnits.size(); ++index) {
                  Unit unit = (Unit)this.gameState.map.playerUnits.elementAt(index);
                  // Player units get 200 moves now and as their maximum.
                  unit.maxMoves = 200;
                  unit.moves = 200;
               }
            } catch (Exception e) {
            }
         } else if(code == 1311) {
            try {
               this.clearKeyHistory();
               this.gameState.map.currentUnit.maxMoves = 6;
               this.gameState.map.currentUnit.moves = 6;
            } catch (Exception e) {
            }
         } else if(code == 1331) {
            try {
               this.clearKeyHistory();
               // Stored slots are cleared and the in-memory slot tables rebuilt to match.
               MainMidlet.clearSlots();
               GameState.initSlots();
            } catch (Exception e) {
            }
         } else if(code == 1971) {
            this.clearKeyHistory();
            GameRenderer.showMemory = !GameRenderer.showMemory;
         } else if(code == 1973) {
            this.clearKeyHistory();
            GameRenderer.featureActive = !GameRenderer.featureActive;
         } else if(code == 1977) {
            this.clearKeyHistory();
            GameRenderer.useBuffer = !GameRenderer.useBuffer;
            // Turning the buffer on allocates a screen-sized offscreen image and its Graphics for
            // the HUD.
            if(GameRenderer.useBuffer) {
               this.hud.buffer = Image.createImage(GameRenderer.screenWidth, GameRenderer.screenHeight);
               this.hud.bufferGraphics = this.hud.buffer.getGraphics();
            }
         } else if(code == 9177) {
            this.clearKeyHistory();
            GameRenderer.usePointerSprite = !GameRenderer.usePointerSprite;
         } else if(code == 3111) {
            // Codes 3111 to 3191 load levels 0 to 12, carrying the player's units over.
            this.clearKeyHistory();
            this.loadLevel(0);
         } else if(code == 3113) {
            this.clearKeyHistory();
            this.loadLevel(1);
         } else if(code == 3117) {
            this.clearKeyHistory();
            this.loadLevel(2);
         } else if(code == 3119) {
            this.clearKeyHistory();
            this.loadLevel(3);
         } else if(code == 3131) {
            this.clearKeyHistory();
            this.loadLevel(4);
         } else if(code == 3133) {
            this.clearKeyHistory();
            this.loadLevel(5);
         } else if(code == 3137) {
            this.clearKeyHistory();
            this.loadLevel(6);
         } else if(code == 3139) {
            this.clearKeyHistory();
            this.loadLevel(7);
         } else if(code == 3171) {
            this.clearKeyHistory();
            this.loadLevel(8);
         } else if(code == 3173) {
            this.clearKeyHistory();
            this.loadLevel(9);
         } else if(code == 3177) {
            this.clearKeyHistory();
            this.loadLevel(10);
         } else if(code == 3179) {
            this.clearKeyHistory();
            this.loadLevel(11);
         } else if(code == 3191) {
            this.clearKeyHistory();
            this.loadLevel(12);
         } else if(code == 9133) {
            this.clearKeyHistory();
            for(int index = 0; index < this.gameState.map.playerUnits.size(); ++index) {
               Unit unit = (Unit)this.gameState.map.playerUnits.elementAt(index);
               // Every player unit's score is set to 50000.
               unit.score = 50000;
            }
         } else if(code == 9137) {
            this.clearKeyHistory();
            this.pruneHiddenItems();
         }
      }
   }

   /**
    * Moves the cursor by dx,dy in half-cell units, kept within 0 to 2*size-2; when one axis runs
    * off, that axis is pinned to its limit and the other is pulled back by the overflow times its
    * own sign.
    */
   private void scrollCamera(int dx, int dy) {
      Point next = new Point(this.gameState.map.cursorX + dx, this.gameState.map.cursorY + dy);
      int signX = dx < 0?-1:(dx == 0?0:1);
      int signY = dy < 0?-1:(dy == 0?0:1);
      // A map 10 cells wide gives maxX 18, the last even cursor value, which is the last cell.
      int maxX = this.gameState.map.width * 2 - 2;
      int maxY = this.gameState.map.height * 2 - 2;
      // Cursor (18,6) moved by (2,-2) gives next.x 20, so x stays 18 and y becomes 6-2+2 = 6: a
      // diagonal step into the right edge leaves the cursor where it was. Only the first edge
      // matched in this order is handled.
      if(next.x > maxX) {
         this.gameState.map.cursorX = maxX;
         this.gameState.map.cursorY += dy;
         this.gameState.map.cursorY -= (next.x - maxX) * signY;
      } else if(next.y > maxY) {
         this.gameState.map.cursorX += dx;
         this.gameState.map.cursorX -= (next.y - maxY) * signX;
         this.gameState.map.cursorY = maxY;
      } else if(next.x < 0) {
         this.gameState.map.cursorX = 0;
         this.gameState.map.cursorY += dy;
         this.gameState.map.cursorY -= (0 - next.x) * signY;
      } else if(next.y < 0) {
         this.gameState.map.cursorX += dx;
         this.gameState.map.cursorX -= (0 - next.y) * signX;
         this.gameState.map.cursorY = 0;
      } else {
         this.gameState.map.cursorX = next.x;
         this.gameState.map.cursorY = next.y;
      }

   }

   /**
    * The order matters. No lives left in mode 0 ends the map lost, with event 217. Otherwise the first
    * trigger with an event whose condition holds sets eventId. Kind 2 defers its page, and in mode
    * 0 it stops the map with outcome 2 before any level triggers run. Every kind-1 trigger whose
    * condition holds is then applied.
    */
   private void checkTriggers() {
      boolean deferred = false;
      // Checked first, so running out of lives ends the map even if a trigger also holds.
      if(this.gameState.map.lives <= 0 && GameState.mode == 0) {
         this.gameState.map.eventId = 217;
         this.gameState.openPage(15, null);
         this.gameState.map.running = false;
         this.gameState.outcome = 2;
      } else {
         int index = 0;

         while(index < this.gameState.map.triggers.length) {
            // eventId -1 marks a trigger with no event; the first trigger with an event whose
            // condition holds wins and the scan stops.
            if(this.gameState.map.triggers[index].eventId == -1 || !this.gameState.map.checkCondition(this.gameState.map.triggers[index], false)) {
               ++index;
               continue;
            }

            this.gameState.map.eventId = this.gameState.map.triggers[index].eventId;
            // A kind-2 trigger's page opens below, only in mode 0, where it also stops the map; in
            // other modes it sets eventId and opens no page.
            if(this.gameState.map.triggers[index].kind == 2) {
               deferred = true;
            } else {
               this.gameState.openPage(15, null);
            }
            break;
         }

         if(deferred && GameState.mode == 0) {
            this.gameState.openPage(15, null);
            this.gameState.map.running = false;
            this.gameState.outcome = 2;
            return;
         }

         // Every kind-1 trigger whose condition holds is applied in one pass, so several level
         // loads can happen in one frame.
         for(int trigger = 0; trigger < this.gameState.map.triggers.length; ++trigger) {
            if(this.gameState.map.triggers[trigger].kind == 1 && this.gameState.map.checkCondition(this.gameState.map.triggers[trigger], false)) {
               // targetLevel -1 means no level change; 127 ends the map won with outcome 1; any
               // other value loads that level and drops any waiting path.
               if(this.gameState.map.triggers[trigger].targetLevel != -1 && this.gameState.map.triggers[trigger].targetLevel != 127) {
                  this.loadLevel(this.gameState.map.triggers[trigger].targetLevel);
                  this.gameState.map.pathUnit = null;
               } else if(this.gameState.map.triggers[trigger].targetLevel == 127) {
                  this.gameState.map.running = false;
                  this.gameState.outcome = 1;
                  if(GameState.mode == 1) {
                     // In mode 1 the state is set directly to the end screen, without setState or
                     // an event page.
                     this.gameState.state = 8;
                  } else {
                     this.gameState.map.eventId = 186;
                     this.gameState.openPage(15, null);
                  }
               }
            }
         }
      }

   }

   private void updateTurnIndicator() {
      // Counts one turn per call; each call comes from beginPlayerTurn.
      this.gameState.map.turnCount++;
      // Day and night swap every 15 turns in mode 0 and every 30 in mode 1; in mode 0 turn 15
      // swaps once and turn 30 swaps back.
      int period = GameState.mode == 0?15:30;
      if(this.gameState.map.turnCount % period == 0) {
         this.gameState.map.night = !this.gameState.map.night;
         String[] lines;
         if(this.gameState.map.night) {
            lines = MainMidlet.nightText;
         } else {
            lines = MainMidlet.dayText;
         }

         this.gameState.map.showMessage(MainMidlet.texts(lines), null, false);
      }

   }

   private void clearKeyHistory() {
      for(int index = 0; index < this.keyHistory.length; ++index) {
         this.keyHistory[index] = 0;
      }

   }

   /**
    * Runs the AI phase. moveState 3 means the previous action is done, so the next one is picked
    * from activeUnit's plan, where plan[0][step] is the command and plan[1][step] indexes nearestTargets.
    * A null target ends the AI phase and returns to state 1.
    */
   private void updateUnitMovement() {
      boolean stepped = false;
      if(this.moveState == 3) {
         // When the map says the turn is over, control returns to the player in state 1 with the
         // saved view restored.
         if(!this.gameState.map.isTurnFinished()) {
            if(this.gameState.map.activeUnit != null) {
               // With autoMove on, a unit on a tile in view (not fogged) gets the map centered on
               // it and its action goes through the timed stepMove states (moveState 5). Otherwise
               // (in fog) the action is executed at once by updateMovingUnit.
               if(this.autoMove && !GameMap.isFogged(this.gameState.map.tiles[this.gameState.map.activeUnit.position.x][this.gameState.map.activeUnit.position.y])) {
                  this.gameState.map.centerOn(this.gameState.map.activeUnit.position, false);
               }

               if(!this.autoMove || GameMap.isFogged(this.gameState.map.tiles[this.gameState.map.activeUnit.position.x][this.gameState.map.activeUnit.position.y])) {
                  this.gameState.map.clearHighlights();
                  this.restorePosition();
                  stepped = true;
               } else if(this.autoMove) {
                  this.moveState = 5;
                  this.lastMoveTime = System.currentTimeMillis();
               }

               // updateMovingUnit acts at once only in the fog or autoMove-off case; for a visible
               // move it also starts the unit along its path, which stepMove then follows.
               this.updateMovingUnit();
            }
         } else {
            this.gameState.setState(1);
            this.gameState.map.clearHighlights();
            this.restorePosition();
            this.updateCursor();
            animating = false;
         }
      } else if(this.gameState.map.activeUnit != null) {
         // Moves need no target, so stepMove gets null for them.
         if(this.gameState.map.activeUnit.plan[0][this.gameState.map.activeUnit.planStep] == this.gameState.map.activeUnit.moveCommand) {
            if(this.stepMove(this.gameState.map.activeUnit, null, this.gameState.map.activeUnit.plan[0][this.gameState.map.activeUnit.planStep]) && GameState.mode == 0) {
               ++this.gameState.map.activeUnit.planStep;
            }
         } else if(this.gameState.map.activeUnit.nearestTargets[this.gameState.map.activeUnit.plan[1][this.gameState.map.activeUnit.planStep]] != null) {
            if(this.stepMove(this.gameState.map.activeUnit, this.gameState.map.activeUnit.nearestTargets[this.gameState.map.activeUnit.plan[1][this.gameState.map.activeUnit.planStep]].position, this.gameState.map.activeUnit.plan[0][this.gameState.map.activeUnit.planStep]) && GameState.mode == 0) {
               ++this.gameState.map.activeUnit.planStep;
            }
         } else {
            this.gameState.setState(1);
            this.gameState.map.clearHighlights();
            this.restorePosition();
            this.updateCursor();
            animating = false;
         }
      }

      // Triggers are checked after every step; an action done at once chains straight into the
      // next in the same frame while the map runs, state 6 holds and more than two frames have
      // passed.
      if(!showHint) {
         this.checkTriggers();
         if(stepped && this.gameState.map.running && this.gameState.state == 6 && this.frameCount > 2) {
            this.updateUnitMovement();
         }
      }

   }

   /**
    * For units with id 0, 1 or 2, removes usage-2 items and resets selected to 0 so it stays
    * within the shortened list.
    */
   private void pruneHiddenItems() {
      for(int index = 0; index < this.gameState.map.units.length; ++index) {
         Unit unit = this.gameState.map.units[index];
         // A new Vector is built and assigned, so any other holder of the old Vector keeps its
         // items.
         if(unit.id == 0 || unit.id == 1 || unit.id == 2) {
            Vector kept = new Vector();

            for(int itemIndex = 0; itemIndex < unit.items.size(); ++itemIndex) {
               Piece item = (Piece)unit.items.elementAt(itemIndex);
               if(item.usage != 2) {
                  kept.addElement(item);
               }
            }

            unit.items = kept;
            unit.selected = 0;
         }
      }

   }

   private void beginPlayerTurn() {
      // Any waiting path is dropped before state 6 begins.
      this.gameState.map.pathUnit = null;
      this.gameState.setState(6);
      if(GameState.mode == 0) {
         // In mode 0 the AI phase is set up: moveState 3 lets updateUnitMovement pick the first
         // action, the scroll is saved for restorePosition at the end, and frameCount 0 holds
         // stepping back two frames.
         GameState.slotTurns[0] = 0;
         this.updateTurnIndicator();
         this.lastMoveTime = System.currentTimeMillis();
         this.moveState = 3;
         this.savePosition();
         this.autoMove = true;
         this.gameState.map.startAiTurn();
         this.frameCount = 0;
         if(MainMidlet.options[MainMidlet.tutorialOption] && !GameState.tutorialShown[6]) {
            this.gameState.showTutorial((byte)6);
         }
      } else if(GameState.mode == 1) {
         this.updateTurnIndicator();
         this.savePosition();
         this.gameState.map.startAutoTurn();
      }

   }

   // maps a key code to the game's internal action number
   private int mapKeyToAction(int keyCode) {
      // The soft keys are tested first, since their codes are read from resources and may fall
      // outside the game-action set.
      if(keyCode == leftSoftKey) {
         return 10;
      } else if(keyCode == rightSoftKey) {
         return 11;
      } else {
         try {
            // Directions and fire come from getGameAction, which can throw on a code the device
            // does not know; the catch falls back to the keypad table.
            switch(this.getGameAction(keyCode)) {
            case UP:
               return 1;
            case LEFT:
               return 3;
            case RIGHT:
               return 4;
            case DOWN:
               return 2;
            case FIRE:
               return 9;
            }
         } catch (Exception e) {
         }

         // Keypad fallback: 2, 4, 6 and 8 and 5 match the directions and fire, while 1, 3, 7, 9,
         // 0, * and # get actions of their own; anything else is -1.
         switch(keyCode) {
         case KEY_POUND:
            return 14;
         case KEY_STAR:
            return 13;
         case KEY_NUM0:
            return 12;
         case KEY_NUM1:
            return 6;
         case KEY_NUM2:
            return 1;
         case KEY_NUM3:
            return 5;
         case KEY_NUM4:
            return 3;
         case KEY_NUM5:
            return 9;
         case KEY_NUM6:
            return 4;
         case KEY_NUM7:
            return 8;
         case KEY_NUM8:
            return 2;
         case KEY_NUM9:
            return 7;
         default:
            return -1;
         }
      }
   }

   /**
    * Snapshots the kind-0 units before setupLevel replaces map.units, then restores progress onto
    * the new units with the same id. The fields are assigned, so the new unit shares the old item
    * Vector and strength values. Units the new level lacks are dropped, and new units with no match
    * keep the level's values.
    */
   private void loadLevel(int level) {
      Vector previousUnits = new Vector();

      int index;
      for(index = 0; index < this.gameState.map.units.length; ++index) {
         // Only kind-0 units are snapshotted, so nothing from other kinds carries over.
         if(this.gameState.map.units[index].kind == 0) {
            previousUnits.addElement(this.gameState.map.units[index]);
         }
      }

      this.gameState.map.setupLevel(this.gameState.map.levelData(level), false, null);

      // carry the player's units over into the new level
      for(index = 0; index < this.gameState.map.units.length; ++index) {
         if(this.gameState.map.units[index].kind == 0) {
            for(int previous = 0; previous < previousUnits.size(); ++previous) {
               Unit old = (Unit)previousUnits.elementAt(previous);
               // Each old unit is matched by id; stats are recalculated from the copied values and
               // the unit is reset for a new turn.
               if(old.id == this.gameState.map.units[index].id) {
                  this.gameState.map.units[index].score = old.score;
                  this.gameState.map.units[index].age = old.age;
                  this.gameState.map.units[index].items = old.items;
                  this.gameState.map.units[index].level = old.level;
                  this.gameState.map.units[index].strength = old.strength;
                  this.gameState.map.units[index].recalcStats();
                  this.gameState.map.units[index].resetForTurn();
               }
            }
         }
      }

      // After the units are restored, the level state is reset and its event page opened with
      // animating cleared, so map input works once the page closes.
      this.gameState.map.resetLevelState();
      this.gameState.openPage(15, null);
      animating = false;
      // Pruning runs after the carry-over, so items brought from the last level are filtered as
      // well.
      this.pruneHiddenItems();
      if(this.gameState.map.playerUnits.size() > 0) {
         // The view centres on the first player unit, if the level has any.
         this.gameState.map.centerOn(((Unit)this.gameState.map.playerUnits.firstElement()).position, true);
      }

   }

   public final void hideNotifyUnused() {
   }

   private void loadGame(int slot) {
      // A null result means nothing to load, and the game stays as it was.
      byte[] data = MainMidlet.readSlot(slot);
      if(data != null) {
         ArrayDataInputStream reader = new ArrayDataInputStream(new ByteArrayInputStream(data));
         // The map is read before the game state, the same order saveGame writes them.
         this.gameState.map.read(reader);
         this.gameState.read(reader);
         this.gameState.setState(1);
         MainMidlet.stopMusic();
         animating = false;
      }

   }

   private void restorePosition() {
      // Puts back the scroll kept by savePosition and marks the map for redraw.
      this.gameState.map.scrollX = this.gameState.map.savedScrollX;
      this.gameState.map.scrollY = this.gameState.map.savedScrollY;
      this.gameState.map.dirty = true;
   }

   private void updateMovingUnit() {
      try {
         // Moves start the unit along its path; only when not shown (autoMove off or fogged tile)
         // is the step finished here and the plan advanced.
         if(this.gameState.map.activeUnit.plan[0][this.gameState.map.activeUnit.planStep] == this.gameState.map.activeUnit.moveCommand) {
            this.gameState.map.activeUnit.stepAlongPath(this.gameState.map.activeUnit.moveRange, true, false);
            if(!this.autoMove || GameMap.isFogged(this.gameState.map.tiles[this.gameState.map.activeUnit.position.x][this.gameState.map.activeUnit.position.y])) {
               this.gameState.map.finishStep(this.gameState.map.activeUnit, false);
               this.moveState = 3;
               ++this.gameState.map.activeUnit.planStep;
            }

            return;
         }

         // A non-move action is done at once only when not shown; otherwise stepMove performs it
         // over the next frames.
         if(!this.autoMove || GameMap.isFogged(this.gameState.map.tiles[this.gameState.map.activeUnit.position.x][this.gameState.map.activeUnit.position.y])) {
            this.gameState.map.activeUnit.selected = this.gameState.map.activeUnit.plan[0][this.gameState.map.activeUnit.planStep];
            this.gameState.map.activeUnit.useItemAt(this.gameState.map.activeUnit.nearestTargets[this.gameState.map.activeUnit.plan[1][this.gameState.map.activeUnit.planStep]].position, this.gameState.map);
            this.moveState = 3;
            ++this.gameState.map.activeUnit.planStep;
            return;
         }
      } catch (Exception e) {
         // Errors here, such as a plan step past the end, are logged and leave moveState
         // unchanged.
         Logger.log(e);
      }

   }

   private void saveGame(int slot) {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      ArrayDataOutputStream writer = new ArrayDataOutputStream(stream);
      // The map is written before the game state, the order loadGame reads them.
      this.gameState.map.write(writer);
      this.gameState.write(writer);
      MainMidlet.writeSlot(slot, stream.toByteArray());
   }

   private void savePosition() {
      // Saved before the inventory opens and before the AI turn, so restorePosition can return to
      // this view.
      this.gameState.map.savedScrollX = this.gameState.map.scrollX;
      this.gameState.map.savedScrollY = this.gameState.map.scrollY;
   }

   private void scrollByKey(int direction) {
      int oldScrollX = this.gameState.map.scrollX;
      int oldScrollY = this.gameState.map.scrollY;
      // move the cursor; once it leaves the screen the view scrolls with it
      if(direction == 1) {
         this.scrollCamera(-2, -2);
         if(this.isOutOfView()) {
            this.gameState.map.scrollX -= 4;
            this.gameState.map.scrollY -= 4;
            this.scrollCamera(-2, -2);
         }
      } else if(direction == 3) {
         this.scrollCamera(-2, 2);
         if(this.isOutOfView()) {
            this.gameState.map.scrollX -= 4;
            this.gameState.map.scrollY += 4;
            this.scrollCamera(-2, 2);
         }
      } else if(direction == 4) {
         this.scrollCamera(2, -2);
         if(this.isOutOfView()) {
            this.gameState.map.scrollX += 4;
            this.gameState.map.scrollY -= 4;
            this.scrollCamera(2, -2);
         }
      } else if(direction == 2) {
         this.scrollCamera(2, 2);
         if(this.isOutOfView()) {
            this.gameState.map.scrollY += 4;
            this.gameState.map.scrollX += 4;
            this.scrollCamera(2, 2);
         }
      } else if(direction == 5) {
         this.scrollCamera(0, -2);
         if(this.isOutOfView()) {
            this.gameState.map.scrollY -= 4;
            this.scrollCamera(0, -2);
         }
      } else if(direction == 6) {
         this.scrollCamera(-2, 0);
         if(this.isOutOfView()) {
            this.gameState.map.scrollX -= 4;
            this.scrollCamera(-2, 0);
         }
      } else if(direction == 7) {
         this.scrollCamera(2, 0);
         if(this.isOutOfView()) {
            this.gameState.map.scrollX += 4;
            this.scrollCamera(2, 0);
         }
      } else if(direction == 8) {
         this.scrollCamera(0, 2);
         if(this.isOutOfView()) {
            this.gameState.map.scrollY += 4;
            this.scrollCamera(0, 2);
         }
      }

      // The map is marked dirty only when the scroll actually changed, so plain cursor moves do
      // not force a full redraw.
      if(oldScrollX != this.gameState.map.scrollX || oldScrollY != this.gameState.map.scrollY) {
         this.gameState.map.dirty = true;
      }

      this.updateCursor();
   }

   private void startCameraPan(Point target) {
      // The target cell is doubled into cursor units and taken relative to the current scroll.
      Point offset = new Point(target.x * 2 - this.gameState.map.scrollX, target.y * 2 - this.gameState.map.scrollY);
      Point center = new Point();
      center.set(GameRenderer.screenWidth / 2, GameRenderer.screenHeight / 2);
      GameRenderer.screenToTile(center, offset);
      this.cameraBase = new Point(this.gameState.map.scrollX, this.gameState.map.scrollY);
      // cameraOffset is the scroll change that brings the target to screen centre, going by
      // screenToTile's result in offset.
      this.cameraOffset = new Point((target.x << 1) - offset.x * 2 - this.cameraBase.x, (target.y << 1) - offset.y * 2 - this.cameraBase.y);
      this.cameraStart = new Point(this.gameState.map.cursorX, this.gameState.map.cursorY);
      // Cursor delta in half-cell units; cursor (4,4) and target cell (5,3) give (10-4, 6-4) =
      // (6,2).
      this.cameraTarget = new Point(target.x * 2 - this.cameraStart.x, target.y * 2 - this.cameraStart.y);
      this.cameraAnimating = true;
      // Setting animating blocks map keys until stepCameraPan finishes.
      animating = true;
      this.animProgress = 0;
      this.gameState.map.dirty = true;
   }

   public final void startNewGame() {
      // Tutorial flags are cleared and saved, and a garbage collection is asked for before level 0
      // is built.
      MainMidlet.stopMusic();

      for(int index = 0; index < GameState.tutorialShown.length; ++index) {
         GameState.tutorialShown[index] = false;
      }

      MainMidlet.saveOptions();
      Runtime.getRuntime().gc();
      GameState.mode = 0;
      // Level 0 is set up in mode 0, and the current unit becomes the selected unit.
      this.gameState.map.setupLevel(this.gameState.map.levelData(0), false, null);
      this.gameState.selectedUnit = this.gameState.map.currentUnit;
      this.gameState.playerFirst = true;
      this.gameState.map.pointerPosition = new Point(GameRenderer.screenWidth / 2, GameRenderer.screenHeight / 2);
      if(this.gameState.map.playerUnits.size() > 0) {
         this.gameState.map.centerOn(((Unit)this.gameState.map.playerUnits.firstElement()).position, true);
      }

      // The view is centred on the first player unit first, then the pointer is placed over the
      // cursor.
      this.centerCamera();
      this.gameState.finished = false;
      animating = false;
      // A new game starts with 10 lives; checkTriggers ends the map in mode 0 when they reach 0.
      this.gameState.map.lives = 10;
   }

   /**
    * Returns false only when there are no player units; otherwise true, after pulling an index
    * past the end back to the last unit and selecting it.
    */
   private boolean clampSelection() {
      if(this.gameState.map.playerUnits.size() > 0) {
         if(this.gameState.selectedUnitIndex > this.gameState.map.playerUnits.size() - 1) {
            this.gameState.selectedUnitIndex = this.gameState.map.playerUnits.size() - 1;
            this.gameState.selectedUnit = (Unit)this.gameState.map.playerUnits.elementAt(this.gameState.selectedUnitIndex);
            this.gameState.map.selectUnit(this.gameState.selectedUnit);
            return true;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   private void stepCameraPan() {
      // Each frame adds 20%, so frames 1 to 4 place scroll and cursor at 20, 40, 60 and 80% and
      // frame 5 ends the pan; an offset of 10 gives 2, 4, 6, 8. Integer division truncates toward
      // zero.
      this.animProgress += 20;
      if(this.animProgress >= 100) {
         this.animProgress = 100;
         this.cameraAnimating = false;
         animating = false;
         // The last frame centres on the current unit instead of using the interpolated values,
         // and clears animating.
         this.gameState.map.centerOn(this.gameState.map.currentUnit.position, true);
      } else {
         this.gameState.map.scrollX = this.cameraBase.x + this.cameraOffset.x * this.animProgress / 100;
         this.gameState.map.scrollY = this.cameraBase.y + this.cameraOffset.y * this.animProgress / 100;
         this.gameState.map.cursorX = this.cameraStart.x + this.cameraTarget.x * this.animProgress / 100;
         this.gameState.map.cursorY = this.cameraStart.y + this.cameraTarget.y * this.animProgress / 100;
      }

      this.gameState.map.dirty = true;
   }

   /**
    * Cursor info resets to "no prediction" (-1) each call and is filled in only on cell positions
    * inside the current item's range. Damage uses the whole-number distance and is capped by
    * damageAgainst, with the night flag passed as 1 or 0.
    */
   private void updateCursor() {
      int cursorX = this.gameState.map.cursorX;
      int cursorY = this.gameState.map.cursorY;
      this.cursorStatus = 0;
      this.expectedDamage = -1;
      this.baseDamage = -1;
      // Only even cursor positions are cells; on odd positions the prediction stays cleared and
      // the pointer is not moved.
      if(((cursorX | cursorY) & 1) == 0) {
         Point cell = new Point(cursorX >> 1, cursorY >> 1);
         if(this.gameState.map.currentUnit.items.size() > 0 && this.gameState.map.currentUnit.canUseSelected(cell)) {
            Piece item = (Piece)this.gameState.map.currentUnit.items.elementAt(this.gameState.map.currentUnit.selected);
            Unit target = this.gameState.map.unitAt(cell);
            // A usage-0 item marks the cell usable when it is empty or holds a dead unit not of
            // kind 0.
            if(item.usage == 0 && (target == null || target.hp <= 0 && target.kind != 0)) {
               this.cursorStatus = 1;
            }

            // Damage is predicted for a non-own unit when canReach allows it or the item is usage
            // 0; the expected value is the distance damage, capped by damageAgainst.
            if(target != null && target.kind != 0 && (this.gameState.map.canReach(this.gameState.map.currentUnit.position.x, this.gameState.map.currentUnit.position.y, cell.x, cell.y) || item.usage == 0)) {
               this.baseDamage = item.damageAt(Point.isqrt(cell.distanceSquared(this.gameState.map.currentUnit.position)));
               this.expectedDamage = Math.min(this.baseDamage, item.damageAgainst(this.gameState.map.currentUnit.strength, target.strength, this.gameState.map.night?1:0));
               this.cursorStatus = 1;
            }
         }

         // The pointer follows the cursor only when it sits on a cell.
         this.centerCamera();
      }
   }
}
