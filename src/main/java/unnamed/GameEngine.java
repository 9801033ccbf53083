/*
 * Runs the game loop and draws the frame-level overlays. run calls tick until running is cleared.
 * Each tick runs the key snapshot and Feedback.update once per painted frame, repaints
 * synchronously, then sleeps to pad the frame to about 42 ms. paint draws the game through
 * Feedback.render, then the soft-key labels, an optional frame-rate readout and a timed message.
 * Key presses and releases are folded into bit masks, and game code reads the previous-frame
 * snapshot. The class also holds a 32-slot particle pool in 10-bit fixed point, sprite drawing
 * from resource 105 with clip handling, and fixed-point math helpers.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import app.midlet.AppMain;

public final class GameEngine implements Runnable {
  /**
   * Clearing this ends the run loop, after which the MIDlet is destroyed.
   */
  public static volatile boolean running;

  /**
   * Lower bound on each tick's sleep, used when the frame has already used up its 42 ms budget.
   */
  public static long minFrameDelay = 2L;

  public static int frameCount;

  private static long shownTime;

  public static int screenWidth;

  public static int screenHeight;

  /**
   * Once setScreenSize has applied a changed size, setSizeIfUnlocked and later setScreenSize calls
   * no longer change it.
   */
  public static boolean sizeLocked;

  /**
   * Action bits queued by releaseKey, applied in the next updateKeys.
   */
  private static int releasedKeys;

  private static int keyState;

  /**
   * Snapshot of keyState taken once per tick; every query method reads this, not keyState.
   */
  private static int prevKeyState;

  public static Canvas canvas;

  public static Graphics graphics;

  public static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

  public static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

  public static final Font infoFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  public static final int boldFontHeight = ResourceManager.getFontHeight(boldFont);

  public static final int titleFontHeight = ResourceManager.getFontHeight(titleFont);

  public static final int infoFontHeight = ResourceManager.getFontHeight(infoFont);

  /**
   * Bit 0x20000 or 0x40000 for raw keys 21 and 22, swapped while keysMirrored is set.
   */
  private static int pendingKeys;

  public static byte[][] spriteTable;

  /**
   * Row in spriteTable for each soft-key label; -1 draws no label.
   */
  private static int leftSoftKey = -1;

  private static int rightSoftKey = -1;

  private static Font currentFont = infoFont;

  public static boolean softKeysVisible;

  public static boolean keysMirrored;

  public static int clipX;

  public static int clipY;

  public static int clipWidth;

  public static int clipHeight;

  /**
   * Precomputed edges of the saved clip, used by intersectClip.
   */
  public static int clipRight;

  public static int clipBottom;

  private static long frameDelta, fpsSampleTime, lastTickTime;

  /**
   * Frames left before the next frame-rate sample.
   */
  private static int fpsCounter = 16;

  private static String fpsText;

  private static String messageText;

  private static int messageTimer;

  /**
   * Debug toggles: bit 1 shows the frame rate and bit 11 suppresses drawPolygon.
   */
  private static int toggleFlags;

  // action masks that must be entered before a flag toggle key
  private static final int[] keyCodeSequence = {
    65536, 128, 32, 32};

  /**
   * Count of consecutive matched entries of keyCodeSequence.
   */
  private static int sequenceIndex;

  /**
   * Slots of 7 ints: 0-1 current position, 2-3 previous position, 4 remaining life (0 means free),
   * 5 type, 6 packed data.
   */
  private static int[][] particles;

  private static int particleCount;

  private static long now, frameStartTime, sleepMillis;

  /**
   * Set by tick after an update and cleared by paint, so if no paint happens the game is not
   * updated again.
   */
  private static boolean started;

  /**
   * Example: the size is 240x320 and 240x400 arrives; it is applied and then frozen.
   */
  public static final void setScreenSize(int newWidth, int newHeight) {
    if (newWidth != screenWidth || newHeight != screenHeight) {
      setSizeIfUnlocked(newWidth, newHeight);
      sizeLocked = true;
    }
  }

  public static final void setSizeIfUnlocked(int newWidth, int newHeight) {
    if (!sizeLocked) {
      screenWidth = newWidth;
      screenHeight = newHeight;
    }
  }

  /**
   * Pause from the MIDlet or the hidden canvas: the game's own pause logic.
   */
  public static final void pause() {
    Feedback.pauseGame();
  }

  /**
   * Must run before paint, handleKey or spawnParticle, which use the canvas and particle pool.
   */
  public static final void initialize(MIDlet midlet) {
    canvas = new GameCanvas();
    Display.getDisplay(midlet).setCurrent(canvas);
    particles = new int[32][7];
  }

  /**
   * Bits queued by releaseKey are cleared from keyState after the previous state is snapshot, so a
   * queued key stays visible in prevKeyState for exactly one frame.
   */
  private static final void updateKeys() {
    prevKeyState = keyState;
    keyState &= ~releasedKeys;
    releasedKeys = 0;
  }

  public static final void clearKeys() {
    releasedKeys = keyState = prevKeyState = 0;
  }

  /**
   * Returns the queued raw-key bits and clears them, so each press is reported once.
   */
  public static final int takePendingKeys() {
    int t = pendingKeys;
    pendingKeys = 0;
    return t;
  }

  public static final void paint(Graphics g0) {
    graphics = g0;
    graphics.setClip(0, 0, screenWidth, screenHeight);
    // Render errors are swallowed so the overlays still draw and frameCount still advances.
    try {
      Feedback.render(graphics);
    } catch (Throwable t) {
    }
    if (!softKeysVisible) {
      drawSoftKeys();
    }
    long t = System.currentTimeMillis();
    if (isFlagSet(1)) {
      if (--fpsCounter == 0) {
        fpsCounter = 16;
        // dT covers 16 frames, so s is ms per frame. 1024000/s is the frame rate in 10-bit fixed
        // point, and adding 512 before >>10 rounds it. Example: dT 640 gives s 40, 25600 + 512 =
        // 26112, and >>10 gives 25.
        int dT = (int) (t - fpsSampleTime);
        fpsSampleTime = t;
        int s;
        if ((s = dT >> 4) > 0) {
          fpsText =
            Integer.toString(((1024000 / s) + (1 << 9)) >> 10);
        }
      }
      if (fpsText != null) {
        graphics.setColor(0xFFFFFF);
        graphics.setFont(infoFont);
        graphics.drawString(fpsText, 2, 20, 20);
      }
    }
    updateTimer(t);
    if (messageTimer > 0) {
      graphics.setColor(0);
      // A black band one line tall plus 4 px, centred vertically; the message lasts 30 painted
      // frames.
      graphics.fillRect(0, (screenHeight >> 1) - 2, screenWidth, infoFontHeight
        + 4);
      graphics.setColor(0xFFFFFF);
      graphics.setFont(infoFont);
      graphics.drawString(messageText, screenWidth >> 1, screenHeight >> 1, 17);
      --messageTimer;
    }
    ++frameCount;
    started = false;
  }

  /**
   * Adds the elapsed time while the canvas is shown, skipping gaps of 672 ms or more
   */
  private static final void updateTimer(long t) {
    if (canvas.isShown()) {
      long delta;
      // abs tolerates the clock stepping back. lastTickTime still advances after a long gap, so
      // counting resumes on the next frame.
      if ((delta = Math.abs(t - lastTickTime)) < 672L) {
        shownTime += delta;
      }
      lastTickTime = t;
    }
  }

  /**
   * Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, placing labels 3 px in from the bottom
   * corners.
   */
  private static void drawSoftKeys() {
    graphics.setColor(0xFFFFFF);
    graphics.setFont(currentFont);
    if (leftSoftKey != -1) {
      byte key;
      // A negative byte 2 means a text label whose index is the big-endian short in bytes 0-1;
      // otherwise byte 2 is an image key.
      if ((key = spriteTable[leftSoftKey][2]) < 0) {
        int index = ResourceManager.readBigEndianShort(
          spriteTable[leftSoftKey], 0);
        graphics.drawString(ResourceManager.getText(index), 3, screenHeight - 1, 36);
      } else {
        graphics.drawImage(ResourceManager.getImage(key), 3, screenHeight - 1,
          36);
      }
    }
    if (rightSoftKey != -1) {
      byte key;
      if ((key = spriteTable[rightSoftKey][2]) < 0) {
        int index = ResourceManager.readBigEndianShort(
          spriteTable[rightSoftKey], 0);
        graphics.drawString(ResourceManager.getText(index), screenWidth - 3,
          screenHeight - 1, 40);
      } else {
        graphics.drawImage(ResourceManager.getImage(key), screenWidth - 3,
          screenHeight - 1, 40);
      }
    }
  }

  public static final boolean isFlagSet(int flag) {
    if ((toggleFlags & (1 << flag)) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Repaints at once and yields so the message shows before the caller continues.
   */
  private static void showMessage(String s) {
    messageText = s;
    messageTimer = 30;
    refresh();
    Thread.yield();
  }

  public static final long getShownTime() {
    return shownTime;
  }

  private static void tick() {
    if (!started) {
      try {
        updateKeys();
        Feedback.update();
      } catch (Throwable t) {
      }
      started = true;
    }
    if (started) {
      try {
        refresh();
      } catch (Throwable t) {
      }
    }
    // Sleep pads the frame to 42 ms. Example: 30 ms of work sleeps 12 ms, while 50 ms sleeps
    // minFrameDelay.
    now = System.currentTimeMillis();
    frameDelta = Math.abs(now - frameStartTime);
    sleepMillis = Math.max(minFrameDelay, 42L - frameDelta);
    try {
      Thread.sleep(sleepMillis);
    } catch (InterruptedException e) {
    }
    // Taken after the sleep, so the next frameDelta measures only update and repaint time.
    frameStartTime = System.currentTimeMillis();
  }

  public static final void refresh() {
    canvas.repaint();
    canvas.serviceRepaints();
  }

  public static final void handleKey(int key) {
    int action = keyToAction(key);
    // In debug mode, once the four actions of keyCodeSequence (pound, 2, 0, 0) are matched, the
    // next key is looked up in column 0 of resource 3's 16 rows. A match at row i above 0 toggles
    // flag i. The same key is then tested against the sequence start.
    if (Feedback.debugMode != 0) {
      if (sequenceIndex == keyCodeSequence.length) {
        for (int i = 0; i < 16; i++) {
          if (action == ResourceManager.getPixel(3, i, 0)) {
            if (i != 0) {
              toggleFlag(i);
            }
            break;
          }
        }
        sequenceIndex = 0;
      }
      if (keyCodeSequence[sequenceIndex] == action) {
        sequenceIndex++;
      } else {
        sequenceIndex = 0;
      }
    }
    if (action != 0) {
      keyState |= action;
    } else {
      // Raw keys 21 and 22 map to no action, so they are queued in pendingKeys instead of
      // keyState.
      int abs;
      if ((abs = Math.abs(key)) == 21) {
        pendingKeys |= keysMirrored ? 0x40000 : 0x20000;
      }
      if (abs == 22) {
        pendingKeys |= keysMirrored ? 0x20000 : 0x40000;
      }
    }
  }

  /**
   * The message joins the flag's name from resource 3 column 1 with text 60 when set or 61 when
   * cleared.
   */
  private static void toggleFlag(int index) {
    int bit = 1 << index;
    int labelIndex;
    if ((toggleFlags & bit) != 0) {
      toggleFlags &= ~bit;
      labelIndex = 61;
    } else {
      toggleFlags |= bit;
      labelIndex = 60;
    }
    showMessage(ResourceManager.getText(ResourceManager.getPixel(3, index, 1)) + " "
      + ResourceManager.getText(labelIndex));
    Feedback.refreshCurrent();
  }

  public static final boolean anyKeyHeld() {
    if (keyState != 0) {
      return true;
    }
    return false;
  }

  /**
   * Deferred so a press and release within one frame is still seen for a frame.
   */
  public static final void releaseKey(int key) {
    releasedKeys |= GameEngine.keyToAction(key);
  }

  public static final boolean wasKeyDown(int key) {
    if ((prevKeyState & key) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Each direction accepts a d-pad bit or a number-key bit: up 1 or key 2, right 2 or 6, down 4 or
   * 8, left 8 or 4, fire 16 or 5.
   */
  public static final boolean isUpPressed() {
    if ((0x81 & prevKeyState) != 0) {
      return true;
    }
    return false;
  }

  public static final boolean isRightPressed() {
    if ((0x802 & prevKeyState) != 0) {
      return true;
    }
    return false;
  }

  public static final boolean isDownPressed() {
    if ((0x2004 & prevKeyState) != 0) {
      return true;
    }
    return false;
  }

  public static final boolean isLeftPressed() {
    if ((0x208 & prevKeyState) != 0) {
      return true;
    }
    return false;
  }

  public static final boolean isFirePressed() {
    if ((0x410 & prevKeyState) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Clearing keyState means a held key is not reported again next frame. prevKeyState is
   * untouched, so other checks in this frame still see it.
   */
  public static final boolean consumeKey(int key) {
    if (wasKeyDown(key)) {
      keyState &= ~key;
      return true;
    }
    return false;
  }

  public static final boolean consumeUp() {
    if (isUpPressed()) {
      keyState &= ~(1 << 7 | 1);
      return true;
    }
    return false;
  }

  public static final boolean consumeDown() {
    if (isDownPressed()) {
      keyState &= ~(1 << 13 | 4);
      return true;
    }
    return false;
  }

  public static final boolean consumeFire() {
    if (isFirePressed()) {
      keyState &= ~(1 << 10 | 16);
      return true;
    }
    return false;
  }

  /**
   * Number keys map to bits 32 through 16384, star to 1<<15 and pound to 1<<16. Other keys go
   * through getGameAction to bits 1, 2, 4, 8 and 16. Any exception there yields 0.
   */
  private final static int keyToAction(int key) {
    int abs = 0;
    switch (key) {
    case Canvas.KEY_NUM0:
      return 32;
    case Canvas.KEY_NUM1:
      return 64;
    case Canvas.KEY_NUM2:
      return 128;
    case Canvas.KEY_NUM3:
      return 256;
    case Canvas.KEY_NUM4:
      return 512;
    case Canvas.KEY_NUM5:
      return 1024;
    case Canvas.KEY_NUM6:
      return 2048;
    case Canvas.KEY_NUM7:
      return 4096;
    case Canvas.KEY_NUM8:
      return 8192;
    case Canvas.KEY_NUM9:
      return 16384;
    case Canvas.KEY_POUND:
      return 65536;
    case Canvas.KEY_STAR:
      return 1 << 15;
    default:
      if ((abs = Math.abs(key)) == 21 || abs == 22) {
        return 0;
      }
      int gameAction = 0;
      try {
        gameAction = canvas.getGameAction(key);
      } catch (Exception e) {
      }
      switch (gameAction) {
      case Canvas.LEFT:
        return 8;
      case Canvas.RIGHT:
        return 2;
      case Canvas.UP:
        return 1;
      case Canvas.DOWN:
        return 4;
      case Canvas.FIRE:
        return 16;
      default:
        return 0;
      }
    }
  }

  public static final void updateScene() {
    Feedback.update();
  }

  public final void run() {
    running = true;
    // Seeding lastTickTime here lets the first shown frame count from the start.
    shownTime = lastTickTime = System.currentTimeMillis();
    while (running) {
      tick();
    }
    AppMain.instance.notifyDestroyed();
  }

  /**
   * While mirrored, the left label goes on the right and vice versa.
   */
  public static final void setSoftKeys(int l, int r) {
    leftSoftKey = keysMirrored ? r : l;
    rightSoftKey = keysMirrored ? l : r;
  }

  public static final void saveClip() {
    GameEngine.clipX = graphics.getClipX();
    GameEngine.clipY = graphics.getClipY();
    GameEngine.clipWidth = graphics.getClipWidth();
    GameEngine.clipHeight = graphics.getClipHeight();
    GameEngine.clipRight = GameEngine.clipX + GameEngine.clipWidth;
    GameEngine.clipBottom = GameEngine.clipY + GameEngine.clipHeight;
  }

  /**
   * Intersects with the clip saved by saveClip, not the current clip, so saveClip must come first.
   * The clip is set even when empty. Example: saved clip 0..240 wide, x -10 width 30 gives x 0
   * width 20.
   */
  public static final boolean intersectClip(int x, int y, int width,
    int height) {
    int right = x + width;
    int bottom = y + height;
    x = x < GameEngine.clipX ? GameEngine.clipX : x;
    y = y < GameEngine.clipY ? GameEngine.clipY : y;
    right = right > GameEngine.clipRight ? GameEngine.clipRight : right;
    bottom = bottom > GameEngine.clipBottom ? GameEngine.clipBottom : bottom;
    width = right - x;
    height = bottom - y;
    GameEngine.graphics.setClip(x, y, width, height);
    if (width > 0 && height > 0) {
      return true;
    }
    return false;
  }

  public static final void restoreClip() {
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Fills only the current clip rectangle.
   */
  public static final void fillScreen(int color) {
    graphics.setColor(color);
    graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
      graphics.getClipHeight());
  }

  /**
   * Coordinates are 10-bit fixed point.
   */
  public static final void drawPolygon(int[] x, int xi, int[] y, int yi, int count,
    int color) {
    if (!isFlagSet(11)) {
      PolygonRenderer.drawPolygon(graphics, x, xi, y, yi, count, color);
    }
  }

  public static final void drawSprite(int sprite, int x, int y, int frame) {
    drawSpriteOn(graphics, sprite, x, y, frame);
  }

  /**
   * Each of the 20 five-byte rows holds: 0 image key (negative rows are skipped), 1 frame count,
   * 2-3 anchor offset, 4 frame height written here. Offset -2 means centre, -3 right edge for x
   * and -5 bottom for y. Example: a 32x96 image with 3 frames gets height 32, and x -2 becomes 16.
   */
  public static final void initSprites() {
    byte[] spriteTable = ResourceManager.getBytes(105);
    for (int i = 0; i < 20; i++) {
      int p = i * 5;
      byte icon;
      if ((icon = spriteTable[p + 0]) >= 0) {
        byte x = spriteTable[p + 2];
        byte y = spriteTable[p + 3];
        byte frameCount = spriteTable[p + 1];
        int width = ResourceManager.getImageWidth(icon);
        int height = ResourceManager.getImageHeight(icon);
        int imageHeight = height / frameCount;
        if (x == -2) {
          x = (byte) (width >> 1);
        } else if (x == -3) {
          x = (byte) width;
        }
        if (y == -2) {
          y = (byte) (imageHeight >> 1);
        } else if (y == -5) {
          y = (byte) imageHeight;
        }
        spriteTable[p + 4] = (byte) imageHeight;
        spriteTable[p + 2] = x;
        spriteTable[p + 3] = y;
      }
    }
  }

  /**
   * Frames are stacked vertically. Frame n is drawn by shifting the image up n*height inside a
   * one-frame clip. Example: frame 2 at height 16 draws at top - 32.
   */
  public static final void drawSpriteOn(Graphics g, int sprite, int x, int y,
    int frame) {
    byte[] spriteTable = ResourceManager.getBytes(105);
    sprite *= 5;
    byte icon = spriteTable[sprite + 0];
    byte ofsX = spriteTable[sprite + 2];
    byte ofsY = spriteTable[sprite + 3];
    byte height = spriteTable[sprite + 4];
    int width = ResourceManager.getImageWidth(icon);
    int left = x - ofsX;
    int top = y - ofsY;
    Image img = ResourceManager.getImage(icon);
    // A foreign Graphics keeps its own clip, intersected then restored. The main one goes through
    // the saved-clip helpers.
    if (g != graphics) {
      int cx = g.getClipX();
      int cy = g.getClipY();
      int cw = g.getClipWidth();
      int ch = g.getClipHeight();
      g.clipRect(left, top, width, height);
      g.drawImage(img, left, top - frame * height, 20);
      g.setClip(cx, cy, cw, ch);
    } else {
      saveClip();
      if (intersectClip(left, top, width, height)) {
        g.drawImage(img, left, top - frame * height, 20);
      }
      restoreClip();
    }
  }

  public static final int getSpriteWidth(int sprite) {
    return ResourceManager.getImageWidth(ResourceManager.getPixel(105, sprite, 0));
  }

  public static final int getSpriteHeight(int sprite) {
    return ResourceManager.getPixel(105, sprite, 4);
  }

  /**
   * Layout: bits 24-31 frame count, 16-23 mask or shift, 8-15 current frame, 0-7 mode.
   */
  public static final void packParticleData(int[] particle, int mode, int frames, int frame,
    int mask) {
    particle[6] = ((frames & 255) << 24) | ((mask & 255) << 16) | ((frame & 255) << 8)
      | (mode & 255);
  }

  /**
   * Upper 16 bits hold the label's pixel width and lower 16 its text index, as read by type 4 in
   * drawParticles.
   */
  public static final void setParticleLabel(int[] particle, int index) {
    particle[6] = ResourceManager.getTextWidth(index, infoFont) << 16
      | (index & 65535);
  }

  /**
   * Takes the first slot with zero life and returns null when none is free. Setting previous equal
   * to current gives zero initial velocity. A life of 0 leaves the slot free.
   */
  public static final int[] spawnParticle(int x, int y, int type, int life) {
    int[] p = null;
    for (int i = 0; i < 32; ++i) {
      if (particles[i][4] != 0) {
        continue;
      }
      particles[i][0] = particles[i][2] = x;
      particles[i][1] = particles[i][3] = y;
      particles[i][5] = type;
      particles[i][4] = life;
      particles[i][6] = 0;
      p = particles[i];
      GameEngine.particleCount++;
      break;
    }
    return p;
  }

  /**
   * Verlet step: the new position is current plus (current - previous). Gravity of 128, i.e. 1/8
   * px, is added to y unless type bit 0x40 is set. Life drops by 1 per call.
   */
  public static final void updateParticles() {
    int i;
    int dX;
    int dY;
    int[] p;
    int[][] a = GameEngine.particles;
    for (i = 0; i < 32; i++) {
      if ((p = a[i])[4] != 0) {
        dX = p[0];
        dY = p[1];
        p[0] += dX - p[2];
        p[1] += dY - p[3];
        if ((p[5] & 0x40) == 0) {
          p[1] += (1 << 7);
        }
        p[2] = dX;
        p[3] = dY;
        p[4]--;
      }
    }
  }

  /**
   * Only life is zeroed, which frees every slot.
   */
  public static final void clearParticles() {
    int[][] a;
    (a = GameEngine.particles)[0][4] = 0;
    a[1][4] = 0;
    a[2][4] = 0;
    a[3][4] = 0;
    a[4][4] = 0;
    a[5][4] = 0;
    a[6][4] = 0;
    a[7][4] = 0;
    a[8][4] = 0;
    a[9][4] = 0;
    a[10][4] = 0;
    a[11][4] = 0;
    a[12][4] = 0;
    a[13][4] = 0;
    a[14][4] = 0;
    a[15][4] = 0;
    a[16][4] = 0;
    a[17][4] = 0;
    a[18][4] = 0;
    a[19][4] = 0;
    a[20][4] = 0;
    a[21][4] = 0;
    a[22][4] = 0;
    a[23][4] = 0;
    a[24][4] = 0;
    a[25][4] = 0;
    a[26][4] = 0;
    a[27][4] = 0;
    a[28][4] = 0;
    a[29][4] = 0;
    a[30][4] = 0;
    a[31][4] = 0;
  }

  public static final void drawParticles() {
    Graphics g = graphics;
    int i;
    int x;
    int y;
    int dX;
    int dY;
    int t;
    int h;
    int w;
    int d;
    int[] p;
    int l;
    final int ofsX = g.getTranslateX();
    final int ofsY = g.getTranslateY();
    int[][] a;
    for (i = 0, a = GameEngine.particles; i < 32; i++) {
      if (((p = a[i])[4] == 0)) {
        continue;
      }
      x = p[0] >> 10;
      y = p[1] >> 10;
      // A negative type is a colour: the particle draws as a line from its current to its previous
      // position.
      if ((t = (p[5])) < 0) {
        dX = p[2] >> 10;
        dY = p[3] >> 10;
        g.setColor(t);
        g.drawLine(x, y, dX, dY);
      } else {
        // Type 4 draws its text label centred above the point in screen space by undoing the
        // translation.
        if ((t & ~0x80) == 4) {
          d = p[6];
          l = d & 65535;
          w = (d & ~65535) >> 16;
          w >>= 1;
          x -= w;
          y -= infoFontHeight;
          x -= ofsX;
          y -= ofsY;
          g.setFont(infoFont);
          g.setColor(0x00FF00);
          g.drawString(ResourceManager.getText(l), x, y, 20);
          continue;
        }
        d = p[6];
        h = 0;
        // Mode 0: frame = life >> shift, e.g. life 40 and shift 3 give frame 5. Mode 2: a fixed
        // frame. Mode 1: advances one frame whenever (life & mask) is 0, wrapping at frame count,
        // and writes it back.
        if ((t = d & 0x3f) == 0) {
          h = p[4] >> ((d & 16711680) >> 16);
        } else if (t == 2) {
          h = (d & 65280) >> 8;
        } else if (t == 1) {
          l = (d & 16711680) >> 16;
          w = (d & ~16777215) >>> 24;
          h = (d & 65280) >> 8;
          if ((p[4] & l) == 0) {
            if (++h >= w) {
              h -= w;
            }
            packParticleData(p, t, w, h, l);
          }
        }
        // Bit 0x80 of the packed data places the sprite in screen space.
        if ((d & 0x80) != 0) {
          x -= ofsX;
          y -= ofsY;
        }
        GameEngine.drawSprite(p[5], x, y, h);
      }
    }
  }

  /**
   * Smears the top bit down and counts the ones. Example: 20 (10100) becomes 11111, giving 5 - 1 =
   * 4. Zero gives -1.
   */
  public static final int floorLog2(int value) {
    value |= value >> 1;
    value |= value >> 2;
    value |= value >> 4;
    value |= value >> 8;
    value |= value >> 16;
    return bitCount(value) - 1;
  }

  /**
   * Digit-by-digit integer square root, rounded up when the remainder exceeds the root, then
   * shifted left 5.
   */
  public static final int fixedSqrt(int sq) {
    int r, sh;
    r = 0;
    sh = 1 << 30;
    do {
      if (r + sh <= sq) {
        sq -= r + sh;
        r = (r >> 1) + sh;
      } else {
        r >>= 1;
      }
      sh >>= 2;
    } while (sh != 0);
    if (r < sq) {
      return (r + 1) << 5;
    }
    return r << 5;
  }

  public static final int invDistance(int dX, int dY) {
    long a, b;
    a = dX;
    b = dY;
    int s;
    // a and b are 10-bit fixed point, so the sum is 20-bit. Shifting by 10 leaves 10-bit, whose
    // root shifted by 5 is distance in 10-bit, and 2^20 divided by that is 1/d in 10-bit. Example:
    // 3072, 4096 gives s 25600, root 160, sq 5120 (5.0), result 204 (about 0.2).
    if ((s = (int) ((a * a + b * b) >> 10)) == 0) {
      return 1;
    }
    int sq;
    if ((sq = fixedSqrt(s)) > 0) {
      return 1048576 / sq;
    }
    // Falls back when the root is not positive.
    return approxDistance(dX, dY);
  }

  /**
   * Octagonal estimate of distance from the larger and smaller axis, returned as the same 2^20
   * reciprocal. Example: 4096, 3072 gives d 5315584, rounded to 5191, result 201.
   */
  public static final int approxDistance(int dX, int dY) {
    int dMin, dMax, d;
    if (dX < 0) {
      dX = -dX;
    }
    if (dY < 0) {
      dY = -dY;
    }
    if (dX < dY) {
      dMin = dX;
      dMax = dY;
    } else {
      dMin = dY;
      dMax = dX;
    }
    d = dMax * 1007 + dMin * 441;
    if (dMax < (dMin << 4)) {
      d -= dMax * 40;
    }
    return 1048576 / ((d + (1 << 9)) >> 10);
  }

  /**
   * The transformed output holds at most 64 points.
   */
  public static final int[] transformedX = new int[64];

  public static final int[] transformedY = new int[64];

  /**
   * Rotates each point by cos and sin in 10-bit fixed point, then offsets it by dX, dY, writing
   * from index 0. A count of 0 writes nothing.
   */
  public static final void transformPoints(int[] x, int xi, int[] y, int yi, int count,
    int dX, int dY, int cos, int sin) {
    int i, sX, cX, sY, cY, s, c;
    sX = xi;
    cX = 0;
    sY = yi;
    cY = 0;
    s = sin;
    c = cos;
    for (i = count + 1; --i != 0;) {
      int px = x[sX++];
      int py = y[sY++];
      transformedX[cX] = dX + (((px * c) - (py * s)) >> 10);
      transformedY[cY] = dY + (((px * s) + (py * c)) >> 10);
      ++cX;
      ++cY;
    }
  }

  /**
   * Parallel bit count over pairs, nibbles and bytes.
   */
  public static final int bitCount(int i) {
    i = i - ((i >>> 1) & 0x55555555);
    i = (i & 0x33333333) + ((i >>> 2) & 0x33333333);
    i = (i + (i >>> 4)) & 0x0f0f0f0f;
    i = i + (i >>> 8);
    i = i + (i >>> 16);
    return i & 0x3f;
  }

  /**
   * Example: 125430 ms splits into 2 min, 5 s, 43 cs.
   */
  public final static int toMinutes(final int ms) {
    return ms / 60000;
  }

  public final static int toSeconds(final int ms) {
    return (ms % 60000) / 1000;
  }

  public final static int toCentiseconds(final int ms) {
    return (ms % 1000) / 10;
  }

  /**
   * Vibrates only while Feedback.stateArray[4] is nonzero.
   */
  public static final void vibrate(int duration) {
    vibrateIfEnabled(duration);
  }

  private static final void vibrateIfEnabled(int duration) {
    if (Feedback.stateArray[4] != 0) {
      Vibration.vibrate(duration);
    }
  }
}
