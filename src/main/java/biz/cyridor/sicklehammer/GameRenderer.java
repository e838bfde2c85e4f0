/*
 * Draws every screen of the game onto a MIDP Graphics: the menu, the isometric map with its units,
 * items, effects and fog, the screens handed to MenuScreen, and the game-over screen. paint
 * dispatches on state.state. For the map states it redraws the terrain only when the map is marked
 * dirty, into an offscreen buffer when useBuffer is set, then blits that buffer and draws objects,
 * fog, status panels, soft keys and the cursor on top. The on-screen tile offsets and their screen
 * positions are computed once into a cache that the terrain, object and fog passes share; each
 * pass adds the halved map scroll to reach real map cells. The static screen size must be set
 * before construction, and loadResources must run before painting, because the draw methods use
 * the sheets and images it fills.
 */
package biz.cyridor.sicklehammer;

import Main.MainMidlet;
import Main.Logger;

import biz.cyridor.sicklehammer.model.Piece;
import biz.cyridor.sicklehammer.model.GameMap;
import biz.cyridor.sicklehammer.model.GameState;
import biz.cyridor.sicklehammer.model.Point;
import biz.cyridor.sicklehammer.model.Unit;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static fields carry the screen size, feature switches and message-box geometry used by the
 * static helpers. Instance fields hold the loaded sprites, scratch points and the visible-tile
 * cache.
 */
public final class GameRenderer {
    /**
     * Scratch output for tileToScreen, reused by drawCursor on every frame instead of allocating a
     * new Point.
     */
    private Point cursorScreen;
    public static int letterWidth;
    public static boolean showMenuLogo;
    public static boolean useResultImages;
    public Graphics bufferGraphics;
    public Image buffer;
    public static boolean featureEnabled;
    public static boolean useBuffer;
    public static boolean fogEnabled;
    public static boolean showMemory;
    /**
     * True until the first terrain or fog pass builds the tile cache. Nothing in this class sets
     * it back to true, so the cache is built once per renderer.
     */
    private boolean cacheDirty;
    public GameState state;
    public GameCanvas canvas;
    /**
     * Set by the constructor from screenWidth. Together with tilesDown it bounds the grid of
     * offsets that the cache scans.
     */
    public static int tilesAcross;
    public static int tilesDown;
    public static int screenHeight;
    public static boolean featureActive;
    private GameMap map;
    /**
     * Offsets of the tiles whose diamond lands on screen, relative to the scrolled origin. Entries
     * 0 to tileCount-1 are filled and are paired index by index with tileScreens.
     */
    private Point[] tileOffsets;
    /**
     * Output list passed to collectItems, reused for one tile at a time in drawObjects.
     */
    private Vector tileItems;
    private Point cursorTile;
    /**
     * Scratch input for tileToScreen while the cache is built.
     */
    private Point scratchTile;
    public static boolean usePointerSprite;
    /**
     * Screen position of each cached offset at zero scroll. The passes copy it out, so the cached
     * points are never changed.
     */
    private Point[] tileScreens;
    public MenuScreen screen;
    public static int messageLineHeight;
    public static int messageWidth;
    public static int messageHeight;
    /**
     * Top-left corner of the box drawn by drawMessageBox; the size and line height come from the
     * static block.
     */
    public static int messageX = 20;
    public static int messageY = 100;
    private int tileCount;
    public SpriteSheet arrows;
    public Image background;
    public Image windowBackground;
    public SpriteSheet pointer;
    public SpriteSheet pointerTile;
    public SpriteSheet faces;
    public SpriteSheet fenceBreak;
    public SpriteSheet shootAnim;
    public SpriteSheet explosion;
    /**
     * Index 0 holds Items.png, 1 holds MapItems.png and 2 holds Weapon.png, as loadResources
     * assigns them.
     */
    public SpriteSheet[] itemSprites;
    public static Image secondLogo;
    public static Image firstLogo;
    public Image menuLogo = null;
    public SpriteSheet dayNight;
    public SpriteSheet unitBottom;
    public SpriteSheet markers;
    public SpriteSheet technics;
    /**
     * Asphalt, dirt and grass arrays share a layout: index 0 is the base sheet, 1 to 4 are
     * overlays chosen by overlay layer, and 5 is the top sheet. Slots 1 to 5 of asphalt and dirt
     * point at the grass sheets.
     */
    public SpriteSheet[] asphaltTiles;
    public SpriteSheet[] dirtTiles;
    public Image fogImage;
    public SpriteSheet[] grassTiles;
    /**
     * Index 0 is floors, 1 walls, 2 the grass decor sheet and 3 roofs, all used for terrain 3.
     */
    public SpriteSheet[] buildingTiles;
    public Image nightImage;
    public SpriteSheet unitTop;
    public SpriteSheet windows;
    public static int screenWidth;

    public GameRenderer(GameCanvas gameCanvas) {
        this.tileItems = new Vector(20);
        this.cursorScreen = new Point(0, 0);
        this.cursorTile = new Point(0, 0);
        this.scratchTile = new Point(0, 0);
        this.tileOffsets = new Point[400];
        this.tileScreens = new Point[400];
        this.cacheDirty = true;
        this.canvas = gameCanvas;
        // Tile counts are one more than fit on screen. With a 176x208 screen this gives 176*2/32+1
        // = 12 across and 208/16+1 = 14 down.
        tilesAcross = screenWidth * 2 / 32 + 1;
        tilesDown = screenHeight / 16 + 1;
        // Captured once here. The draw passes read scroll, size, cursor and pointer through this
        // map reference.
        state = this.canvas.gameState;
        map = state.map;
        itemSprites = new SpriteSheet[3];
        asphaltTiles = new SpriteSheet[6];
        grassTiles = new SpriteSheet[6];
        buildingTiles = new SpriteSheet[4];
        dirtTiles = new SpriteSheet[6];
    }

    // isometric tile coordinates to screen coordinates
    public static void tileToScreen(final Point tile, final Point screen) {
        // Coordinates use a quarter-scaled diamond of 32x16, centred horizontally and raised by a
        // quarter of the screen height. With a 176x208 screen, tile (2,0) gives x = 2*8 + 88 = 104
        // and y = 2*4 - 52 = -44.
        screen.x = (tile.x - tile.y) * 32 / 4 + screenWidth / 2;
        screen.y = (tile.y + tile.x) * 16 / 4 - screenHeight / 4;
    }

    // screen coordinates back to isometric tile coordinates, rounded
    public static void screenToTile(final Point screen, final Point tile) {
        // Fixed-point inverse with 8 fractional bits: the sum is shifted up by 8, divided by 2048,
        // and 128 is added before the shift down to round. Its results are in the cache's offset
        // units, half those of tileToScreen. Screen (104,-44) on a 176x208 screen gives sums 0 and
        // 2048, so tile.y = 128>>8 = 0 and tile.x = (256+128)>>8 = 1. That is offset (1,0), the
        // one the cache places at that point.
        tile.y = (-64 * screen.x + 32 * screenHeight + 128 * screen.y + 32 * screenWidth << 8) / 2048 + 128 >> 8;
        tile.x = (64 * screen.x + 32 * screenHeight + 128 * screen.y - 32 * screenWidth << 8) / 2048 + 128 >> 8;
    }

    private void drawTerrain(final Graphics graphics, final GameMap gameMap) {
        Point screen = new Point();
        Point tile = new Point();
        if (cacheDirty) {
            // remember the tile offsets whose screen position is visible
            for (int column = -tilesAcross * 2; column < tilesAcross * 2; ++column) {
                for (int row = -tilesDown * 2; row < tilesDown * 2; ++row) {
                    Point offset = new Point(column, row);
                    // Offset (c, r) is placed as tile (2c, 2r). Each step in c or r therefore
                    // moves the point by one whole 32x16 diamond, 16 px across and 8 px down.
                    scratchTile.set(column * 2, row * 2);
                    tileToScreen(scratchTile, screen);
                    // The count of offsets that pass this test must stay within the 400 slots of
                    // both cache arrays.
                    if (!isOffScreen(screen)) {
                        this.tileOffsets[tileCount] = offset;
                        this.tileScreens[tileCount] = new Point(screen);
                        ++tileCount;
                    }
                }
            }
            cacheDirty = false;
        }

        // Drawing holds the Graphics monitor, so other code that synchronizes on the same object
        // cannot draw in between.
        synchronized (graphics) {
            graphics.setColor(0);
            // The buffer is cleared to black first, so cells outside the map stay black.
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);

            for (int index = 0; index < tileCount; ++index) {
                // Halving the scroll converts it to offset-grid units. A scrollX of 7 adds 3 to
                // every column index.
                tile.set(this.tileOffsets[index].x + (gameMap.scrollX >> 1), this.tileOffsets[index].y + (gameMap.scrollY >> 1));
                if (tile.isInside(gameMap.width, gameMap.height)) {
                    short tileValue = gameMap.tiles[tile.x][tile.y];
                    screen.copyFrom(this.tileScreens[index]);
                    this.drawTile(graphics, screen.x, screen.y, tileValue, 1);
                    // Buildings get only their floor here. Their walls and roofs are drawn per
                    // frame in drawObjects.
                    if (GameMap.getTerrain(tileValue) != 3) {
                        int overlayLayer;
                        // Only overlay layers 0 and 2 are baked into the terrain image. Layers 1
                        // and 3 are drawn in drawObjects on top of it.
                        if ((overlayLayer = GameMap.getOverlayLayer(tileValue)) == 0 || overlayLayer == 2) {
                            this.drawTile(graphics, screen.x, screen.y, tileValue, 2);
                        }

                        this.drawTile(graphics, screen.x, screen.y, tileValue, 3);
                    }
                }
            }
        }
    }

    public final void drawSoftKeys(final Graphics graphics, final boolean plain, final int leftX, final int bottomOffset, final int rightOffset) {
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        // A plain bar draws all three labels in one light grey. Otherwise each label gets its own
        // colour.
        graphics.setColor(plain?14540253:16737792);
        // Anchor 36 is LEFT|BOTTOM, 33 HCENTER|BOTTOM and 40 RIGHT|BOTTOM, so bottomOffset raises
        // all three baselines together.
        graphics.drawString(state.leftSoftKey, leftX, screenHeight - bottomOffset, 36);
        graphics.setColor(plain?14540253:16763955);
        graphics.drawString(state.centerSoftKey, screenWidth>>1, screenHeight - bottomOffset, 33);
        graphics.setColor(plain?14540253:13434675);
        graphics.drawString(state.rightSoftKey, screenWidth - rightOffset, screenHeight - bottomOffset, 40);
    }

    private void drawPointer(final Graphics graphics) {
        drawCursor(graphics);
        // Only cursor status 1 shows the pointer sprite, drawing the frame equal to that status.
        if (canvas.cursorStatus == 1) {
            pointer.drawFrame(graphics, canvas.cursorStatus, map.pointerPosition.x, map.pointerPosition.y, 3);
            // The damage box appears only when both values are positive.
            if (canvas.baseDamage > 0 && canvas.expectedDamage > 0) {
                graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                graphics.setColor(0);
                // A 24x24 black box sits right of the pointer and above its centre, and holds the
                // two numbers.
                graphics.fillRect(map.pointerPosition.x + pointer.frameWidth/2 + 4, map.pointerPosition.y - pointer.frameHeight/2 - 10, 24, 24);
                graphics.setColor(16719904);
                graphics.drawString(String.valueOf(canvas.baseDamage), map.pointerPosition.x + pointer.frameWidth/2 + 16, map.pointerPosition.y - pointer.frameHeight/2 - 10 + 1, 17);
                // The second number is drawn 11 px below the first inside the same box.
                graphics.drawString(String.valueOf(canvas.expectedDamage), map.pointerPosition.x + pointer.frameWidth/2 + 16, map.pointerPosition.y - pointer.frameHeight/2 + 11 - 10 + 1, 17);
            }
        }

    }

    private void drawCursor(final Graphics graphics) {
        // Cursor minus scroll goes straight to tileToScreen, without the doubling the cache
        // applies to its offsets.
        cursorTile.set(map.cursorX - map.scrollX, map.cursorY - map.scrollY);
        tileToScreen(cursorTile, cursorScreen);
        // With the sprite on, cursorFrame picks the animation frame. Without it, cursorFrame
        // widens a drawn outline.
        if (usePointerSprite) {
            pointerTile.drawFrame(graphics, GameState.cursorFrame, cursorScreen.x, cursorScreen.y, 3);
        } else {
            graphics.setColor(16711680);
            // Half sizes grow with the animation frame. With cursorFrame 1 the first diamond is
            // 17x9 and the second 18x10.
            int halfWidth = 16 + GameState.cursorFrame;
            int halfHeight = 8 + GameState.cursorFrame;
            graphics.drawLine(cursorScreen.x - halfWidth, cursorScreen.y, cursorScreen.x, cursorScreen.y - halfHeight);
            graphics.drawLine(cursorScreen.x, cursorScreen.y - halfHeight, cursorScreen.x + halfWidth, cursorScreen.y);
            graphics.drawLine(cursorScreen.x - halfWidth, cursorScreen.y, cursorScreen.x, cursorScreen.y + halfHeight);
            graphics.drawLine(cursorScreen.x, cursorScreen.y + halfHeight, cursorScreen.x + halfWidth, cursorScreen.y);
            // A second diamond one pixel larger gives a two-pixel red outline.
            ++halfWidth;
            ++halfHeight;
            graphics.drawLine(cursorScreen.x - halfWidth, cursorScreen.y, cursorScreen.x, cursorScreen.y - halfHeight);
            graphics.drawLine(cursorScreen.x, cursorScreen.y - halfHeight, cursorScreen.x + halfWidth, cursorScreen.y);
            graphics.drawLine(cursorScreen.x - halfWidth, cursorScreen.y, cursorScreen.x, cursorScreen.y + halfHeight);
            graphics.drawLine(cursorScreen.x, cursorScreen.y + halfHeight, cursorScreen.x + halfWidth, cursorScreen.y);
        }
    }

    private void drawObjects(final Graphics graphics, final GameMap gameMap, final boolean showSelected) {
        short tileValue = 0;
        Point tile = new Point();
        Point screen = new Point();

        for (int index = 0; index < tileCount; ++index) {
            // Uses the same cache and halved scroll as drawTerrain, so objects line up with the
            // buffered terrain.
            tile.set(tileOffsets[index].x + (gameMap.scrollX >> 1), tileOffsets[index].y + (gameMap.scrollY >> 1));
            if (tile.isInside(gameMap.width, gameMap.height)) {
                tileValue = state.map.tiles[tile.x][tile.y];
                screen.copyFrom(tileScreens[index]);
                // Objects are skipped only for fogged tiles in row 0 or column 0 while fog is on.
                // drawFog adds extra fog around those tiles. Interior fogged tiles still get their
                // objects, and fog is drawn over them afterwards.
                if (!fogEnabled || !GameMap.isFogged(tileValue) || tile.x != 0 && tile.y != 0) {
                    // A covered building tile with a roof shows only the roof, raised by layer 5.
                    // Its items, unit and overlays are not drawn.
                    if (GameMap.getTerrain(tileValue) == 3 && GameMap.isCovered(tileValue) && GameMap.getTopFrame(tileValue) != 0) {
                        this.drawTile(graphics, screen.x, screen.y, tileValue, 5);
                    } else {
                        int overlayLayer;
                        // Overlay layers 1 and 3 are drawn in this pass, after the terrain, so
                        // they cover the buffered ground and follow the cache order together with
                        // items and units.
                        if ((overlayLayer = GameMap.getOverlayLayer(tileValue)) != 0 && overlayLayer != 2) {
                            this.drawTile(graphics, screen.x, screen.y, tileValue, 2);
                        }

                        if (GameMap.isWalkable(tileValue)) {
                            Piece item;
                            int itemCount;
                            // collectItems fills tileItems for this tile and returns a count. A
                            // count of zero draws nothing.
                            if ((itemCount = state.map.collectItems(tileItems, tile, true, false)) > 0) {
                                // With several items only those of type 3 are drawn, then frame 2
                                // of the Items sheet marks the stack.
                                if (tileItems.size() > 1) {
                                    for (int itemIndex = 0; itemIndex < itemCount; ++itemIndex) {
                                        if ((item = (Piece)tileItems.elementAt(itemIndex)).itemType == 3) {
                                            this.drawItem(graphics, screen.x, screen.y, item);
                                        }
                                    }

                                    itemSprites[0].drawFrame(graphics, 2, screen.x, screen.y, 3);
                                } else {
                                    // A single item is drawn whatever its type; drawItem ignores
                                    // types it has no sprite for.
                                    item = (Piece)tileItems.firstElement();
                                    this.drawItem(graphics, screen.x, screen.y, item);
                                }
                            }

                            Unit unit;
                            // Units are drawn after the items, so a unit stands in front of what
                            // lies on its tile.
                            if ((unit = state.map.unitAt(tile)) != null) {
                                this.drawUnit(graphics, screen.x, screen.y, unit, showSelected, true);
                            }
                        }
                    }

                    // currentUnit must be set whenever a tile carries the reachable flag under
                    // this condition.
                    if ((GameState.mode == 0 || state.state != 6) && GameMap.isReachable(tileValue)) {
                        Unit selected = state.map.currentUnit;
                        // Each remaining step costs 2 action points, and one step is subtracted
                        // while the unit is between tiles. Example: path 5, findTargetIndex 2, standing
                        // still gives (5-2-0)*2 = 6. With 8 action points that tile gets frame 2,
                        // otherwise frame 3.
                        if ((selected.targets[0].size() - selected.findTargetIndex(tile) - (selected.position.equals(selected.probe)?0:1))*2 <= selected.moves) {
                            // Frame 2 marks a reachable tile the unit can afford this turn, and
                            // frame 3 one beyond its remaining moves.
                            markers.drawFrame(graphics, 2, screen.x, screen.y, 3);
                        } else {
                            markers.drawFrame(graphics, 3, screen.x, screen.y, 3);
                        }
                    }

                    if (state.shotActive && state.shotTile.equals(tile)) {
                        // Columns alternate between 2 and 3 every 50 timer units. A shotTimer of
                        // 120 gives 120/50 = 2, and 2%2 = 0, so column 2.
                        shootAnim.drawCell(graphics, 2 + state.shotTimer/50%2, 0, screen.x + state.shotOffset.x, screen.y - 20 + state.shotOffset.y, 3);
                    }

                    if (state.returnShotActive && state.returnShotTile.equals(tile)) {
                        // The return shot uses columns 0 and 1 of the same sheet, on the same
                        // 50-unit beat.
                        shootAnim.drawCell(graphics, state.returnShotTimer/50%2, 0, screen.x + state.returnShotOffset.x, screen.y - 20 + state.returnShotOffset.y, 3);
                    }

                    if (state.explosionActive && state.explosionTile.equals(tile)) {
                        // Cycles through columns 0 to 2 every 33 units. A timer of 70 gives 70/33
                        // = 2, so column 2.
                        explosion.drawCell(graphics, state.explosionTimer/33%3, 0, screen.x, screen.y, 3);
                    }
                }
            }
        }

    }

    private void drawFog(final Graphics graphics, final GameMap gameMap) {
        Point screen = new Point();
        Point tile = new Point();
        // Builds the same cache as drawTerrain if the fog pass runs first.
        if (cacheDirty) {
            // remember the tile offsets whose screen position is visible
            for (int column = -tilesAcross * 2; column < tilesAcross * 2; ++column) {
                for (int row = -tilesDown * 2; row < tilesDown * 2; ++row) {
                    Point offset = new Point(column, row);
                    scratchTile.set(column * 2, row * 2);
                    tileToScreen(scratchTile, screen);
                    if (!isOffScreen(screen)) {
                        this.tileOffsets[tileCount] = offset;
                        this.tileScreens[tileCount] = new Point(screen);
                        ++tileCount;
                    }
                }
            }
            cacheDirty = false;
        }

        synchronized (graphics) {
            for (int index = 0; index < tileCount; ++index) {
                tile.set(this.tileOffsets[index].x + (gameMap.scrollX >> 1), this.tileOffsets[index].y + (gameMap.scrollY >> 1));
                if (tile.isInside(gameMap.width, gameMap.height)) {
                    short tileValue = gameMap.tiles[tile.x][tile.y];
                    screen.copyFrom(this.tileScreens[index]);
                    // Fog is drawn only when the global switch is on and the tile's fog flag is
                    // set.
                    if (GameMap.isFogged(tileValue) && fogEnabled) {
                        this.drawTile(graphics, screen.x, screen.y, tileValue, 6);
                        // Row 0 and column 0 get a second fog image half a diamond further out,
                        // up-left or up-right, covering the area beyond the map edge.
                        if (tile.x == 0) {
                            this.drawTile(graphics, screen.x - 16, screen.y - 8, tileValue, 6);
                        } else if (tile.y == 0) {
                            this.drawTile(graphics, screen.x + 16, screen.y - 8, tileValue, 6);
                        }
                    }
                }
            }
        }
    }

    private void drawGameOver(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16711680);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
        Image image;
        // Outcome 1 is treated as a win. Any other value takes the loss branch.
        if (state.outcome == 1) {
            if (!useResultImages) {
                // The win text sits one line below the vertical centre, where the second line of
                // the loss text goes.
                graphics.drawString(MainMidlet.text("\u80dc\u5229"), screenWidth>>1, screenHeight/2 - graphics.getFont().getHeight()/2 + graphics.getFont().getHeight(), 17);
                return;
            }

            // The image is loaded on every game-over paint and centred. When loadImage returns
            // null, only the black screen remains.
            if ((image = MainMidlet.loadImage("win_176x208_en.png")) != null) {
                graphics.drawImage(image, screenWidth - image.getWidth() >> 1, screenHeight - image.getHeight() >> 1, 20);
            }
        } else {
            if (useResultImages) {
                if ((image = MainMidlet.loadImage("lose_176x208_en.png")) != null) {
                    graphics.drawImage(image, screenWidth - image.getWidth() >> 1, screenHeight - image.getHeight() >> 1, 20);
                }

                return;
            }

            // The two loss lines are stacked one font height apart around the centre.
            graphics.drawString(MainMidlet.text("\u6e38\u620f\u7ed3\u675f"), screenWidth>>1, screenHeight/2 - graphics.getFont().getHeight()/2, 17);
            graphics.drawString(MainMidlet.text("\u5931\u8d25"), screenWidth>>1, screenHeight/2 - graphics.getFont().getHeight()/2 + graphics.getFont().getHeight(), 17);
        }

    }

    private void drawSelectedItem(final Graphics graphics, final Piece item, final int x, final int y) {
        // A 34x18 panel frames the 32x16 cell with a 2 px margin at top-left.
        this.drawPanel(graphics, x - 2, y - 2, 34, 18);
        if (item.itemType == 2) {
            // Type 2 uses the item frame as the column of the Items sheet, and type 4 uses the
            // frame minus one on the Weapon sheet. Other types show the empty panel.
            itemSprites[0].drawCell(graphics, item.frame, 0, x, y, 20);
        } else {
            if (item.itemType != 4) {
                return;
            }

            itemSprites[2].drawCell(graphics, item.frame - 1, 0, x, y, 20);
        }

    }

    private void drawItem(final Graphics graphics, final int x, final int y, final Piece item) {
        // Type 2 draws from the Items sheet, type 3 by frame range, and type 4 from the Weapon
        // sheet at frame minus one. Other types draw nothing.
        if (item.itemType == 2) {
            itemSprites[0].drawFrame(graphics, item.frame, x, y, 3);
        } else {
            if (item.itemType == 3) {
                // Frames from 60 up index the fence-break sheet, so 62 is its frame 2.
                if (item.frame >= 60) {
                    fenceBreak.drawFrame(graphics, item.frame - 60, x, y, 3);
                } else if (item.frame >= 50) {
                    // Frames 50 to 59 are windows, offset half a diamond right and up. Frame 53 is
                    // window frame 3.
                    windows.drawFrame(graphics, item.frame - 50, x + 16, y - 16, 3);
                } else if (item.frame == 41) {
                    // Frame 41 is frame 1 of the grass Objects sheet, bottom-anchored 8 px below
                    // the tile centre.
                    grassTiles[4].drawFrame(graphics, 1, x, y + 8, 33);
                } else if (item.frame < 10) {
                    itemSprites[1].drawFrame(graphics, item.frame, x, y, 3);
                } else {
                    // Frames 10 to 29 draw nothing. From 30 up, apart from 41, the technics frame
                    // is the item frame minus 31, so 35 becomes frame 4.
                    if (item.frame < 30) {
                        return;
                    }

                    technics.drawFrame(graphics, item.frame - 31, x, y - 8, 3);
                }

                return;
            }

            if (item.itemType != 4) {
                return;
            }

            itemSprites[2].drawFrame(graphics, item.frame - 1, x, y, 3);
        }
    }

    private void drawMenu(final Graphics graphics) {
        // Width of 16 small monospace digits. Page 1 uses it to left-align items inside a
        // centred column.
        int columnWidth = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("1234567890123456");
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // While waiting, only the please-wait text is drawn over the cleared screen.
        if (state.waiting) {
            drawPleaseWait(graphics);
            return;
        }

        if (menuLogo != null) {
            // The logo is centred at the top. loadResources places titleY 5 px below it.
            graphics.drawImage(menuLogo, screenWidth - menuLogo.getWidth() >> 1, 0, 20);
        }

        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        graphics.setColor(13421772);
        graphics.drawString(state.title, screenWidth >> 1, state.titleY, 17);
        // The list starts titleSpacing below the title. On page 26 an extra waiting line in red
        // pushes it one lineHeight further down.
        int top = state.titleY + state.titleSpacing;
        if (state.awaitingResult && state.page == 26) {
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            graphics.setColor(16711680);
            graphics.drawString(MainMidlet.text("\u7b49\u5f85\u7ed3\u679c"), screenWidth >> 1, top, 17);
            top += state.lineHeight;
        }

        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(16777215);
        // Vertically centres the visible rows within listHeight. With listHeight 100, five rows of
        // 15 give (100-75)>>1 = 12 px of top margin.
        int lineY = top + (state.listHeight - (state.lastVisible - state.firstVisible) * state.lineHeight >> 1);
        // Arrow frame 4 above the list appears when earlier rows are scrolled out, and frame 5
        // below it when later rows remain.
        if (state.firstVisible > 0) {
            arrows.drawFrame(graphics, 4, screenWidth >> 1, lineY - 5, 3);
        }

        for (int index = state.firstVisible; index < state.lastVisible; ++index) {
            // Page 9 highlights every row, not just the selection.
            if (state.highlightSelection && index == state.selectedIndex || state.page == 9) {
                graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                graphics.setColor(16776960);
            } else {
                graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                graphics.setColor(13421619);
            }

            // Centres the font inside its row. A 14 px font in an 18 px row gives (14-18)>>1 = -2,
            // so the text sits 2 px below lineY.
            int textY = lineY - (graphics.getFont().getHeight() - state.lineHeight >> 1);
            if (state.page == 22) {
                graphics.drawString(state.names[index], 3, textY, 20);
                // Page 22 shows the name at the left and value/limit right-aligned with anchor 24,
                // such as 3/10.
                graphics.drawString(state.values[index] + "/" + state.limits[index], screenWidth - 3, textY, 24);
            } else if (state.page == 28) {
                graphics.drawString(state.labels[index], 3, textY, 20);
                // Page 28 pairs each label with a width x height value, such as 176x208.
                graphics.drawString(state.widths[index] + "x" + state.heights[index], screenWidth - 3, textY, 24);
            } else if (state.page == 25) {
                graphics.drawString(state.names[index], 1, textY, 20);
                // Page 25 uses three columns: name at x=1, value at x=70 and label right-aligned
                // to the screen edge.
                graphics.drawString(String.valueOf(state.values[index]), 70, textY, 20);
                graphics.drawString(state.labels[index], screenWidth, textY, 24);
            } else if (state.page == 2) {
                // Page 2 pairs each item with one of two state texts, chosen by MainMidlet.options
                // at the same index.
                graphics.drawString(state.menuItems[index], 20, textY, 20);
                // MainMidlet.options must have an entry for every row index of this menu.
                graphics.drawString(MainMidlet.text(MainMidlet.options[index] ? "\u5f00\u542f" : "\u5173\u95ed"), screenWidth - 20, textY, 24);
            } else if (state.page == 1) {
                // Page 1 left-aligns items inside a column of columnWidth centred on screen. Other
                // pages centre each item.
                graphics.drawString(state.menuItems[index], screenWidth - columnWidth >> 1, textY, 20);
            } else {
                graphics.drawString(state.menuItems[index], screenWidth >> 1, textY, 17);
            }

            lineY += state.lineHeight;
        }

        if (state.lastVisible < state.itemCount) {
            arrows.drawFrame(graphics, 5, screenWidth >> 1, lineY + 5, 3);
        }

        drawSoftKeys(graphics, false, 2, 0, 2);
    }

    public static void drawPleaseWait(final Graphics graphics) {
        // Two large red lines, the first one font height above the screen centre and the second
        // starting at it.
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE));
        graphics.setColor(16711680);
        graphics.drawString(MainMidlet.text("\u8bf7"), screenWidth >> 1, (screenHeight >> 1) - graphics.getFont().getHeight(), 17);
        graphics.drawString(MainMidlet.text("\u7b49\u5f85"), screenWidth >> 1, screenHeight >> 1, 17);
    }

    // fills the rectangle by tiling the night image
    private void drawPanel(final Graphics graphics, final int x, final int y, final int width, final int height) {
        // nightImage must be loaded; its size sets the tiling step.
        int imageWidth = nightImage.getWidth();
        int imageHeight = nightImage.getHeight();
        graphics.setClip(x, y, width, height);
        // Repeats the image from the top-left corner. A width of 34 with a 16 px image draws at
        // offsets 0, 16 and 32, and the clip trims the last copy.
        for (int offsetX = 0; offsetX < width; offsetX += imageWidth) {
            for (int offsetY = 0; offsetY < height; offsetY += imageHeight) {
                graphics.drawImage(nightImage, x + offsetX, y + offsetY, 20);
            }
        }

        // Restores a full-screen clip so later drawing is not confined to the panel.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public static void drawMessageBox(final Graphics graphics) {
        graphics.setColor(0);
        // Fills the box black, then draws a bevel one pixel outside it: light top and left edges,
        // dark bottom and right edges.
        graphics.fillRect(messageX, messageY, messageWidth, messageHeight);
        int left = messageX - 1;
        int top = messageY - 1;
        int right = messageX + messageWidth;
        int bottom = messageY + messageHeight;
        graphics.setColor(16777011);
        graphics.drawLine(left, top, right, top);
        graphics.drawLine(left, top, left, bottom);
        graphics.setColor(6710784);
        graphics.drawLine(left, bottom, right, bottom);
        graphics.drawLine(right, top, right, bottom);
        // The first line starts 90% of a line height below the box top. With a line height of 10
        // that is 9 px.
        int lineY = messageY + messageLineHeight * 90 / 100;
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(16777011);
        // Every entry of GameMap.messageLines is drawn centred, one messageLineHeight apart.
        // Nothing limits the text to messageHeight.
        for (int index = 0; index < GameMap.messageLines.length; ++index) {
            graphics.drawString(GameMap.messageLines[index], messageX + (messageWidth >> 1), lineY, 17);
            lineY += messageLineHeight;
        }
    }

    /**
     * Layer 1 draws the base, 2 the overlay, 3 the top, 5 a roof raised by 15 px and 6 fog. The
     * tile value is unpacked with GameMap's getters, and stored frames are one-based, with 0
     * meaning none.
     */
    private void drawTile(final Graphics graphics, final int x, final int y, final int tile, final int layer) {
        try {
            int topFrame = GameMap.getTopFrame(tile);
            // Layer 5 draws frame topFrame-1 of the roof sheet, raised 15 px so the roof stands
            // above its floor.
            if (layer == 5) {
                if (topFrame != 0) {
                    buildingTiles[3].drawFrame(graphics, topFrame - 1, x, y - 16 + 1, 3);
                }

                return;
            }

            // Layer 6 ignores the tile value and draws the fog image centred on the point.
            if (layer == 6) {
                if (fogEnabled) {
                    graphics.drawImage(fogImage, x, y, 3);
                }

                return;
            }

            int terrain = GameMap.getTerrain(tile);
            int baseFrame = GameMap.getBaseFrame(tile);
            int overlayLayer = GameMap.getOverlayLayer(tile);
            int overlayFrame = GameMap.getOverlayFrame(tile);
            SpriteSheet[] sheets = null;
            // Terrains 0 to 2 select a sheet array. Terrain 3 is drawn from buildingTiles in
            // place. Any other value leaves sheets null, and the exception that follows is caught
            // below, so the tile is skipped.
            switch(terrain) {
                case 0:
                    sheets = grassTiles;
                    break;
                case 1:
                    sheets = dirtTiles;
                    break;
                case 2:
                    sheets = asphaltTiles;
                    break;
                case 3:
                    switch(layer) {
                        case 1:
                            buildingTiles[0].drawFrame(graphics, baseFrame, x, y, 3);
                            return;
                        case 2:
                            if (overlayFrame != 0) {
                                // A double wall draws the wall frame twice, 8 px below and 8 px
                                // above the centre. Frames above 6 drop by 5, so overlay frame 9
                                // becomes 4 and uses wall frame 3.
                                if (GameMap.isDoubleWall(tile)) {
                                    if (overlayFrame > 6) {
                                        overlayFrame -= 5;
                                    }

                                    buildingTiles[1].drawFrame(graphics, overlayFrame - 1, x, y + 8, 33);
                                    buildingTiles[1].drawFrame(graphics, overlayFrame - 1, x, y - 8, 33);
                                } else {
                                    // A single-height overlay on a building uses the grass decor
                                    // sheet, centred on the tile.
                                    buildingTiles[2].drawFrame(graphics, overlayFrame - 1, x, y, 3);
                                }

                                return;
                            }

                            return;
                        case 3:
                            if (topFrame != 0) {
                                buildingTiles[3].drawFrame(graphics, topFrame - 1, x, y, 3);
                            }

                            return;
                        default:
                            return;
                    }
                default:
                    break;
            }

            switch(layer) {
                case 1:
                    sheets[0].drawFrame(graphics, baseFrame, x, y, 3);
                    return;
                case 2:
                    if (overlayFrame != 0) {
                        // The overlay layer picks sheet 1 to 4, bottom-anchored 8 px below the
                        // centre. Layer 2 with frame 3 draws frame 2 of sheet 3.
                        sheets[1 + overlayLayer].drawFrame(graphics, overlayFrame - 1, x, y + 8, 33);
                        return;
                    }

                    return;
                case 3:
                    if (topFrame != 0) {
                        // Slot 5 holds the top sheet, drawn centred for any non-zero top frame.
                        sheets[5].drawFrame(graphics, topFrame - 1, x, y, 3);
                    }

                    return;
                default:
                    return;
            }
        } catch (Exception ignored) {
        }

    }

    private void drawUnit(final Graphics graphics, int x, int y, final Unit unit, final boolean showSelected, final boolean onMap) {
        int legColumn = 0;
        // When showSelected is false the current unit is left out.
        if (!showSelected && unit == state.map.currentUnit) {
            return;
        }

        if (onMap) {
            // A unit between its position and its probe is shifted toward the probe by
            // moveProgress percent. For one step in x at 50%, stepX = 16 and stepY = 8, so it is
            // drawn 8 px right and 4 px down.
            if (!unit.position.equals(unit.probe)) {
                int deltaX = unit.probe.x - unit.position.x;
                int deltaY = unit.probe.y - unit.position.y;
                int stepX = (deltaX - deltaY)*32/2;
                int stepY = (deltaX + deltaY)*16/2;
                x += stepX*unit.moveProgress/100;
                y += stepY*unit.moveProgress/100;
                // Leg animation advances one column per turnDelay of progress and wraps after 4.
                // turnDelay must not be zero.
                legColumn = unit.moveProgress/GameMap.turnDelay%4;
            } else {
                // Standing units get a ground marker: frame 0 for the current unit, 1 for kind 0
                // and 4 for other kinds.
                markers.drawFrame(graphics, unit == state.map.currentUnit?0:(unit.kind != 0?4:1), x, y + 2, 3);
            }
        }

        if (unit.hp > 0) {
            int offset = -3;
            // The upper body shifts 3 px left, or 3 px right when facing 1 or 2.
            if (onMap && (unit.facing == 1 || unit.facing == 2)) {
                offset = 3;
            }

            // Sprite row: kind 0 uses its id in game mode 0, otherwise row 0. Other kinds use
            // kind+2. Off the map the unit is drawn facing column 3 with leg frame 0.
            unitTop.drawCell(graphics, onMap?unit.facing:3, unit.kind == 0?(GameState.mode == 0?unit.id:0):unit.kind + 2, x + offset, y - unitBottom.frameHeight + 4, 33);
            // The top is anchored by its bottom and the legs by their top, both at the same line,
            // so the two halves join there.
            unitBottom.drawCell(graphics, legColumn, onMap?unit.moveDirection:0, x, y - unitBottom.frameHeight + 4, 17);
        }

        if (!onMap) {
            return;
        }

        graphics.setColor(16711680);
        int healthBar;
        // The bar is 20 px at full health, and a living unit keeps at least 1 px. Example: 3 of
        // 100 gives 60/100 = 0, raised to 1. maxHp must not be zero, nor maxMoves for
        // kind 0.
        if ((healthBar = unit.hp*20/unit.maxHp) == 0 && unit.hp > 0) {
            healthBar = 1;
        }

        // A 2 px red bar starts 10 px left of the unit, 15 px above half the top sprite's height.
        graphics.fillRect(x - 10, y - unitTop.frameHeight/2 - 15, healthBar, 2);
        if (unit.kind == 0) {
            graphics.setColor(255);
            // Kind 0 units also get a blue moves bar 2 px above the health bar, 20 px wide when
            // moves equal maxMoves.
            graphics.fillRect(x - 10, y - unitTop.frameHeight/2 - 17, unit.moves*20/unit.maxMoves, 2);
        }

        if (unit.knockedBack) {
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            graphics.setColor(16711680);
            // The number rises 30 px for every 100 timer units. A timer of 50 lifts it 15 px.
            graphics.drawString(String.valueOf(unit.knockbackDistance), x, y - 10 - unit.knockbackTimer*30/100, 33);
        }
    }

    private void drawUnitInfo(final Graphics graphics, final Unit unit, final int right, final int top) {
        // Any count of zero or less is not drawn, and the panel shrinks to the icon alone.
        int remaining = unit.computeRank() - unit.age;
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        graphics.setColor(16777215);
        // The panel is right-aligned to right: a 16 px icon, the number's width and 2 px. A
        // one-digit 6 px number gives a panel 24 px wide starting at right-24.
        int left = right - 16 - (remaining > 0?graphics.getFont().stringWidth(String.valueOf(remaining)):0) - 2;
        this.drawPanel(graphics, left, top, 16 + (remaining > 0?graphics.getFont().stringWidth(String.valueOf(remaining)):0) + 2, 16);
        // The icon uses the same sprite row as drawUnit, in column 3, centred in the 16 px icon
        // area.
        unitTop.drawCell(graphics, 3, unit.kind == 0?(GameState.mode == 0?unit.id:0):unit.kind + 2, left + 8 + 1, top, 17);
        if (remaining > 0) {
            graphics.drawString(String.valueOf(remaining), left + 16 + 2, top, 20);
        }

    }

    /**
     * Loads each resource only while its field is null, so repeat calls reuse what is loaded,
     * except the buffer and the asphalt and dirt base sheets that loadTiles rebuilds. An
     * IOException skips the rest and leaves screen unset, and paint creates it later.
     */
    public final void loadResources() {
        try {
            loadTiles();
            if (itemSprites[0] == null) {
                itemSprites[0] = new SpriteSheet("Items.png", 3, 0);
            }

            if (itemSprites[1] == null) {
                itemSprites[1] = new SpriteSheet("MapItems.png", 10, 0);
            }

            if (itemSprites[2] == null) {
                itemSprites[2] = new SpriteSheet("Weapon.png", 6, 0);
            }

            // Loads the logo only when showMenuLogo is on, and moves the menu title to 5 px below
            // it.
            if (showMenuLogo && menuLogo == null) {
                menuLogo = MainMidlet.loadImage("Menu_en.png");
                state.titleY = menuLogo.getHeight() + 5;
            }

            if (windows == null) {
                windows = new SpriteSheet("window.png", 4, 0);
            }

            if (dayNight == null) {
                dayNight = new SpriteSheet("day_night.png", 2, 0);
            }

            if (fenceBreak == null) {
                fenceBreak = new SpriteSheet("Fence_break.png", 0, 6);
            }

            if (pointer == null) {
                pointer = new SpriteSheet("Pointer.png", 2, 0);
            }

            if (pointerTile == null) {
                pointerTile = new SpriteSheet("PointerTile.png", 0, 3);
            }

            if (fogImage == null) {
                fogImage = MainMidlet.loadImage("Fog.png");
            }

            if (nightImage == null) {
                nightImage = MainMidlet.loadImage("Night.png");
            }

            if (markers == null) {
                markers = new SpriteSheet("Markers.png", 0, 5);
            }

            if (technics == null) {
                technics = new SpriteSheet("Technics.png", 2, 0);
            }

            if (arrows == null) {
                arrows = new SpriteSheet("Arrows.png", 6, 0);
            }

            if (background == null) {
                background = MainMidlet.loadImage("Background_176x208.png");
            }

            if (windowBackground == null) {
                windowBackground = MainMidlet.loadImage("bgWindow.png");
            }

            if (faces == null) {
                faces = new SpriteSheet("faces.png", 3, 0);
            }

            // Replaced on every successful call, so any MenuScreen created earlier is dropped.
            screen = new MenuScreen(this);
        } catch (IOException exception) {
            Logger.log(exception);
        }

        // Runs whether loading succeeded or not, asking the VM to collect the temporary data left
        // by loading.
        Runtime.getRuntime().gc();
    }

    private static boolean isOffScreen(final Point screen) {
        // A point is off screen when its 32x16 diamond lies wholly outside, with 16 px extra
        // allowed below the bottom. With a 208 px height, y = 230 is still kept, because 222 <
        // 224.
        return screen.x + 16 <= 0 || screen.y + 8 <= 0 || screen.x - 16 >= screenWidth || screen.y - 8 >= screenHeight + 16;
    }

    public final void releaseBuffer() {
        // With the buffer null, paint skips the blit on map frames.
        buffer = null;
    }

    public final void loadTiles() {
        // Asks for a collection before the full-screen buffer is allocated.
        Runtime.getRuntime().gc();

        try {
            if (useBuffer) {
                // A new screen-sized buffer and its Graphics are created on every call while
                // useBuffer is set.
                buffer = Image.createImage(screenWidth, screenHeight);
                bufferGraphics = buffer.getGraphics();
            }

            if (grassTiles[0] == null) {
                grassTiles[0] = new SpriteSheet("Grass.png", 0, 2);
            }

            if (grassTiles[1] == null) {
                grassTiles[1] = new SpriteSheet("River.png", 0, 10);
            }

            if (grassTiles[2] == null) {
                grassTiles[2] = new SpriteSheet("Fence.png", 0, 10);
            }

            if (grassTiles[3] == null) {
                grassTiles[3] = new SpriteSheet("Road.png", 0, 10);
            }

            if (grassTiles[4] == null) {
                grassTiles[4] = new SpriteSheet("Objects.png", 6, 0);
            }

            if (grassTiles[5] == null) {
                grassTiles[5] = new SpriteSheet("Decor.png", 0, 7);
            }

            // The array is replaced on each call, so every null check below succeeds and the
            // asphalt base sheet is reloaded each time.
            asphaltTiles = new SpriteSheet[6];
            if (asphaltTiles[0] == null) {
                asphaltTiles[0] = new SpriteSheet("Asphalt.png", 0, 2);
            }

            if (asphaltTiles[1] == null) {
                // Asphalt, and dirt below, share grass sheets 1 to 5. Only their base sheet
                // differs.
                asphaltTiles[1] = grassTiles[1];
            }

            if (asphaltTiles[2] == null) {
                asphaltTiles[2] = grassTiles[2];
            }

            if (asphaltTiles[3] == null) {
                asphaltTiles[3] = grassTiles[3];
            }

            if (asphaltTiles[4] == null) {
                asphaltTiles[4] = grassTiles[4];
            }

            if (asphaltTiles[5] == null) {
                asphaltTiles[5] = grassTiles[5];
            }

            dirtTiles = new SpriteSheet[6];
            if (dirtTiles[0] == null) {
                dirtTiles[0] = new SpriteSheet("Dirt.png", 0, 2);
            }

            if (dirtTiles[1] == null) {
                dirtTiles[1] = grassTiles[1];
            }

            if (dirtTiles[2] == null) {
                dirtTiles[2] = grassTiles[2];
            }

            if (dirtTiles[3] == null) {
                dirtTiles[3] = grassTiles[3];
            }

            if (dirtTiles[4] == null) {
                dirtTiles[4] = grassTiles[4];
            }

            if (dirtTiles[5] == null) {
                dirtTiles[5] = grassTiles[5];
            }

            if (buildingTiles[0] == null) {
                buildingTiles[0] = new SpriteSheet("Floor.png", 1, 0);
            }

            if (buildingTiles[1] == null) {
                buildingTiles[1] = new SpriteSheet("Wall.png", 6, 0);
            }

            // Assigned unconditionally, so building overlays always use the current grass decor
            // sheet.
            buildingTiles[2] = grassTiles[5];
            if (buildingTiles[3] == null) {
                buildingTiles[3] = new SpriteSheet("Roof.png", 0, 2);
            }

            if (unitTop == null) {
                unitTop = new SpriteSheet("UnitTop.png", 4, 5);
            }

            if (unitBottom == null) {
                unitBottom = new SpriteSheet("UnitBottom.png", 4, 8);
            }

            if (shootAnim == null) {
                shootAnim = new SpriteSheet("ShootAnim.png", 4, 0);
            }

            if (explosion == null) {
                explosion = new SpriteSheet("Explode.png", 3, 0);
            }
        } catch (Exception ignored) {
        }

        Runtime.getRuntime().gc();
    }

    /**
     * State 0 is the menu, 1, 2 and 6 the map, 3-5 MenuScreen, and 8 game over.
     */
    public final void paint(final Graphics graphics) {
        // Map states 1, 2 and 6 draw in order: terrain if dirty, buffer, objects, fog, day-night
        // indicator, unit panels, soft-key panels, progress, soft keys, then pointer or enemy
        // text, then the message box.
        switch(state.state) {
            case 0:
                this.drawMenu(graphics);
                break;
            case 1:
            case 2:
            case 6:
                // Terrain is redrawn only while the map is flagged dirty. The flag is cleared
                // here, so later frames reuse the buffered image.
                if (state.map.dirty) {
                    if (useBuffer) {
                        this.drawTerrain(bufferGraphics, map);
                    } else {
                        this.drawTerrain(graphics, map);
                    }

                    state.map.dirty = false;
                }

                if (buffer != null) {
                    graphics.drawImage(buffer, 0, 0, 20);
                }

                // Passing true keeps the current unit in the object pass.
                this.drawObjects(graphics, map, true);
                drawFog(graphics, map);
                // The day-night sprite shows frame 1 at night, bottom-centred on the screen.
                dayNight.drawFrame(graphics, map.night?1:0, screenWidth/2, screenHeight, 33);
                if (state.map.currentUnit != null) {
                    this.drawUnitInfo(graphics, state.map.currentUnit, screenWidth, 0);
                    if (state.map.currentUnit.items.size() > 0) {
                        // selected must index a valid entry of the current unit's items; the item
                        // goes in the top-left corner.
                        this.drawSelectedItem(graphics, (Piece)state.map.currentUnit.items.elementAt(state.map.currentUnit.selected), 0, 0);
                    }
                }

                // Soft-key panels are the label width plus 4 px and the font height plus 4 px, and
                // are skipped for empty labels.
                int leftWidth = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM).stringWidth(state.leftSoftKey) + 4;
                int barHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight() + 4;
                int barTop = screenHeight - barHeight;
                if (!"".equals(state.leftSoftKey)) {
                    this.drawPanel(graphics, 0, barTop, leftWidth, barHeight);
                }

                int rightWidth = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM).stringWidth(state.rightSoftKey) + 4;
                int rightX = screenWidth - rightWidth;
                if (!"".equals(state.rightSoftKey)) {
                    this.drawPanel(graphics, rightX, barTop, rightWidth, barHeight);
                }

                // A current/total counter such as 2/5 appears in a panel at the top centre while a
                // total is set.
                if (state.map.progressTotal > 0) {
                    String progress = state.map.progressCurrent + "/" + state.map.progressTotal;
                    int progressWidth = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL).stringWidth(progress) + 4;
                    int progressHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight() + 4;
                    this.drawPanel(graphics, screenWidth - progressWidth >> 1, 0, progressWidth, progressHeight);
                    graphics.drawString(progress, screenWidth >> 1, 0, 17);
                }

                drawSoftKeys(graphics, true, 2, 0, 2);
                // State 6 shows a centred text line instead of the cursor and pointer.
                if (state.state != 6) {
                    this.drawPointer(graphics);
                } else {
                    graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    graphics.setColor(13421772);
                    graphics.drawString(MainMidlet.text("\u654c\u65b9\u56de\u5408"), screenWidth >> 1, 10, 17);
                }

                if (GameMap.messageVisible) {
                    // A message stays up for 5000 ms after messageShownAt, then the first paint
                    // after that hides it.
                    if (GameMap.messageShownAt + 5000L > System.currentTimeMillis()) {
                        drawMessageBox(graphics);
                    } else {
                        GameMap.messageVisible = false;
                    }
                }
                break;
            case 3:
            case 4:
            case 5:
                // The first paint in states 3 to 5 without a screen only creates and initialises
                // it. The screen paints from the next frame on.
                if (screen == null) {
                    screen = new MenuScreen(this);
                    screen.init();
                } else {
                    screen.paint(graphics);
                }
                break;
            case 8:
                this.drawGameOver(graphics);
                break;
            default:
                break;
        }

        // The debug overlay shows free, total and used memory down the right edge, and
        // MainMidlet.debugValue at top-left.
        if (showMemory) {
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.setColor(255, 0, 0);
            graphics.drawString(String.valueOf(Runtime.getRuntime().freeMemory()), screenWidth - 10, 10, 24);
            graphics.setColor(0, 0, 255);
            graphics.drawString(String.valueOf(Runtime.getRuntime().totalMemory()), screenWidth - 10, 20, 24);
            graphics.setColor(0, 0, 255);
            graphics.drawString(String.valueOf(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()), screenWidth - 10, 30, 24);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.setColor(255, 0, 0);
            graphics.drawString(String.valueOf(MainMidlet.debugValue), 10, 10, 20);
            graphics.setColor(0, 0, 255);
        }

    }

    static {
        // Defaults for the static switches and message-box size: fog, buffering and the pointer
        // sprite on; menu logo, result images and memory display off.
        messageWidth = 50;
        messageHeight = 50;
        messageLineHeight = 10;
        fogEnabled = true;
        featureActive = false;
        featureEnabled = true;
        useBuffer = true;
        showMemory = false;
        usePointerSprite = true;
        showMenuLogo = false;
        useResultImages = false;
    }
}
