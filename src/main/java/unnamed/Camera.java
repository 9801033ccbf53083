/*
 * Static race-screen controller for one player kart. It loads a level's tile map, marker list and
 * ground path, turns key presses into Kart commands, detects start and finish crossings, runs the
 * race clock, paints the scrolled map with a HUD strip below it, and grades the result. All state
 * lives in static fields shared by these methods. initLayout must run before loadLevel, because it
 * creates tileMap, player, shownDigits and lastTrackX and fixes the HUD track width that
 * loadLevel's slope uses. loadLevel ends in resetState, and update and render then run once per
 * frame, with positions in fixed point with 10 fractional bits.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Camera
{
    /**
     * Counts update frames while the current kart's race runs. It is cleared when the player
     * finishes a lap and in resetState, and copied to Kart.renderFlags on each update.
     */
    private static int tick;
    public static Kart player;
    /**
     * Becomes current instead of player when flag 128 is set.
     */
    public static Kart shadow;
    public static TileMapRenderer tileMap;
    /**
     * Stack of effect ids that showEffect shows one at a time. effectTop indexes the top entry and
     * is -1 when empty. activate pushes 14, finishActor pushes 15 and queueEffects pushes stat
     * indices.
     */
    private static final byte[] effectQueue = new byte[32];
    private static int effectTop;
    /**
     * centerX, groundY, groundTop and stepSize are fixed-point values from initMapMetrics, used
     * for the spawn point and particle[3] of effect particles.
     */
    private static int centerX;
    private static int groundY;
    private static int groundTop;
    private static int stepSize;
    /**
     * Triples of (type, x, y), with x and y stored at twice the drawn scale. Type 0 entries mark
     * the start and finish lines, and drawMarkers expects the triples sorted by x.
     */
    private static short[] markers;
    /**
     * Fixed-point x of the start line, the sprite centre of the first type-0 marker; crossing it
     * starts or finishes a lap.
     */
    public static int midX;
    /**
     * Sprite centre of the second type-0 marker, used as the finish line only when flag 4 gives
     * the level separate start and finish lines.
     */
    private static int limitX;
    /**
     * Left edge that centres the HUD image; it is positive when the screen is wider than the
     * image.
     */
    private static int offsetX;
    /**
     * HUD positions set by initLayout from resource 69, with x measured from offsetX and y from
     * screenH.
     */
    private static int leftSlotX;
    private static int rightSlotX;
    private static int slotRowY;
    private static int trackMinX;
    private static int trackMaxX;
    private static int trackY;
    private static int[] slotXs;
    private static int slotIconY;
    private static int[] columnXs;
    private static int columnY;
    private static int columnGap;
    /**
     * Last drawn x of the progress icon for index 0 and 1, so that drawTrackMoved can cover the
     * old icon.
     */
    private static int[] lastTrackX;
    private static int iconX;
    private static int iconY;
    /**
     * counterDigits holds the clock's minutes, seconds and centiseconds, lastCounterDigits the
     * values last split, and digitPairs their tens and units, two entries per component.
     */
    private static final int[] counterDigits = new int[3];
    private static final int[] lastCounterDigits = new int[3];
    private static final int[] digitPairs = new int[6];
    /**
     * Set by resetState so that update does nothing until a key is held.
     */
    private static boolean skipFrame;
    /**
     * Selects the throttle icon frame; lastThrottleOn holds the frame last drawn.
     */
    private static boolean throttleOn;
    /**
     * Boost count last drawn by drawChanges; -1 forces a redraw.
     */
    private static int lastMoveCount;
    private static boolean lastThrottleOn;
    /**
     * When true, drawChanges paints the whole HUD instead of only the parts that changed.
     */
    private static boolean redrawAll;
    /**
     * Digits currently on screen, compared with digitPairs so that only changed digits are
     * redrawn.
     */
    private static int[] shownDigits;
    private static int scrollX;
    private static int scrollY;
    /**
     * Height of the play area; the HUD strip fills the rows from here to the bottom of the screen.
     */
    private static int screenH;
    private static int mapHeight;
    /**
     * Number of valid entries in pathX, pathY, normalX and normalY, including the copies appended
     * past the lap end.
     */
    private static int segmentCount;
    /**
     * x of the last point of the loaded path, the length of one lap along x.
     */
    public static int totalLength;
    public static int maxY;
    public static int halfLength;
    public static int halfMaxY;
    /**
     * The HUD progress icon reaches trackMaxX when a kart is distScale / 2 past midX. distScale is
     * totalLength, or 2 × (limitX − midX) under flag 4 so that the icon's end lands on limitX.
     */
    private static long distScale;
    /**
     * Scale from distance past midX to track pixels, with 20 fractional bits, set in loadLevel.
     */
    private static long slope;
    /**
     * Path points, plus one normal per segment i (from point i to point i + 1) that projectOnPath
     * and pathYAt use with 10 fractional bits. Each array has 256 entries holding both the points
     * and the repeated start.
     */
    public static int[] pathX;
    public static int[] pathY;
    public static int[] normalX;
    public static int[] normalY;
    /**
     * Inclusive segment range set by findSegment for projectOnPath; searchEnd below searchStart
     * means no contact is possible.
     */
    private static int searchStart;
    private static int searchEnd;
    private static int hitCount;
    /**
     * Smallest y among the path points in the search range.
     */
    public static int minPathY;
    /**
     * Level mode bits ORed with bits chosen by level type in loadLevel.
     */
    public static int flags;
    /**
     * Lap count at which flag-1 levels end; only level types 0, 4 and 5 set it, and other types
     * leave it unchanged.
     */
    public static int retryLimit;
    /**
     * levelId and levelMode identify the loaded level. initLayout sets levelId to -1, so the next
     * loadLevel with a non-negative id reloads.
     */
    private static int levelId;
    private static int levelMode;
    public static int mapId;
    /**
     * Best clock value under flag 1, where lower is better and 0 means none yet.
     */
    private static int bestLap;
    /**
     * Kart whose clock, boosts and stats drive the HUD and the outcome: player, or shadow under
     * flag 128.
     */
    private static Kart current;

    private Camera()
    {
    }

    // paint loop
    public static final void render(Graphics g)
    {
        // Restrict painting to the play area above the HUD strip.
        g.setClip(0, 0, GameEngine.screenWidth, screenH);
        // Largest scrollY that keeps the view inside the map.
        int scrollMaxY = (mapHeight - screenH) - 1;
        int[] x = current.screenX;
        int[] y = current.screenY;
        // In mode 11 the view follows the midpoint of points 4 and 8; otherwise it follows points
        // 0 and 1.
        int offA = current.mode == 11 ? 4 : 0;
        int offB = current.mode == 11 ? 8 : 1;
        // Shifting the sum of two fixed-point values right by 11 gives their average in pixels: x
        // values of 100 and 110 pixels sum to 210 << 10, which averages to 105. The followed point
        // then sits a quarter of the screen width from the left and at half the play height.
        int cx = x[offA] + x[offB];
        int cy = y[offA] + y[offB];
        scrollX = (cx >> 11) - (GameEngine.screenWidth >> 2);
        scrollY = (cy >> 11) - (screenH >> 1);
        // Only two edges are clamped: scrollX never goes below 0 and scrollY never goes past
        // scrollMaxY.
        scrollX = Math.max(0, scrollX);
        scrollY = Math.min(scrollMaxY, scrollY);
        // Under this translation the map, markers, kart and particles draw in world coordinates.
        g.translate(-scrollX, -scrollY);
        if (!GameEngine.isFlagSet(15))
        {
            tileMap.paint(g);
        } else
        {
            GameEngine.fillScreen(0);
        }
        drawMarkers(g);
        // Take two rows off the clip bottom so the kart and particles stop above the HUD strip.
        g.setClip(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() - 2);
        if (!hasFlag(128))
        {
            player.paint(g, scrollX, GameEngine.screenWidth);
        }
        GameEngine.updateParticles();
        GameEngine.drawParticles();
        // Undo the translation so the effect particle and the HUD draw in screen coordinates.
        g.translate(scrollX, scrollY);
        showEffect();
        // Widen the clip to the whole screen so the HUD strip below screenH can be painted.
        g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        if (!GameEngine.isFlagSet(-1))
        {
            // While the canvas is not shown, the HUD is fully repainted instead of patched.
            if (!GameEngine.canvas.isShown())
            {
                redrawAll = true;
            }
            drawChanges(g);
        }
    }

    /**
     * Draws sprite 5 at each marker inside the clip, scanning the x-sorted list and stopping at
     * the first marker right of the clip, with marker coordinates halved. When the clip's left
     * edge lies within one clip width of halfLength >> 10 pixels, the scan start is moved back by
     * that amount and each marker is drawn that far forward. Markers near the path start then also
     * appear past the lap end, where the path is repeated.
     */
    private static final void drawMarkers(Graphics g)
    {
        int cX = g.getClipX();
        int cWidth = g.getClipWidth();
        int endX = cX + cWidth;
        int fixX = 0;
        if (cX > ((halfLength >> 10) - cWidth))
        {
            fixX = halfLength >> 10;
            cX -= fixX;
        }
        int len = markers.length;
        for (int i = 0; i < len; i += 3)
        {
            int x = markers[i + 1] >> 1;
            // Skip markers whose sprite ends left of the clip.
            if (x < (cX - GameEngine.getSpriteWidth(5)))
            {
                continue;
            }
            if (x > endX)
            {
                return;
            }
            GameEngine.drawSprite(5, x + fixX, markers[i + 2] >> 1, 0);
        }

    }

    /**
     * Paints the whole HUD strip: background, progress icon, boost slots, throttle icon and the
     * three two-digit clock fields.
     */
    private static final void drawHud(Graphics g)
    {
        // A positive offset means the HUD image is narrower than the screen, so the strip is first
        // cleared to black.
        if (offsetX > 0)
        {
            g.setColor(0);
            g.fillRect(0, screenH, GameEngine.screenWidth, GameEngine.screenHeight - screenH);
        }
        GameEngine.drawSprite(0, offsetX, screenH, 0);
        if (!hasFlag(128))
        {
            drawTrack(player, false);
        }
        // The slot ends use frames 0 and 2; initLayout swaps their x when keys are mirrored.
        GameEngine.drawSprite(1, leftSlotX, slotRowY, 0);
        GameEngine.drawSprite(1, rightSlotX, slotRowY, 2);
        // Only the remaining boosts get frame 1 here; drawChanges later uses frame 3 for the empty
        // slots.
        int count = current.boostsLeft;
        for (int i = 0; i < count; i++)
        {
            GameEngine.drawSprite(1, slotXs[i], slotIconY, 1);
        }

        GameEngine.drawSpriteOn(g, 2, iconX, iconY, throttleOn ? 1 : 0);
        // digitPairs must be current before drawing, and updateDigits only rewrites components
        // whose value changed.
        updateDigits();
        for (int i = 0; i < 3; i++)
        {
            int idx = i << 1;
            GameEngine.drawSprite(4, columnXs[i], columnY, digitPairs[idx]);
            GameEngine.drawSprite(4, columnXs[i] + columnGap, columnY, digitPairs[idx + 1]);
        }

    }

    /**
     * Places the progress icon by distance past the start line. The kart's x plus wrapCount laps
     * of distScale, minus midX, is multiplied by slope, shifted right by 20 bits in total and
     * clamped to 0..width. Example: width 40 and distScale 200 << 10 give slope (40 << 20) / (100
     * << 10) = 409, and a kart 50 << 10 past midX gives (51200 × 409) >> 20 = 19, about half the
     * track. Frame 1 marks dual and frame 0 is used otherwise; the x is kept for drawTrackMoved.
     */
    private static final void drawTrack(Kart k, boolean dual)
    {
        long hx = (((k.screenX[2] + (k.wrapCount * distScale)) - midX) * slope) >> 10;
        int width = trackMaxX - trackMinX;
        long progress = Math.max(0L, Math.min(hx >> 10, width));
        GameEngine.drawSprite(3, trackMinX + (int)progress, trackY, dual ? 1 : 0);
        lastTrackX[dual ? 1 : 0] = trackMinX + (int)progress;
    }

    private static final void drawTrackMoved(Kart k, boolean dual)
    {
        long hx = (((k.screenX[2] + (k.wrapCount * distScale)) - midX) * slope) >> 10;
        int width = trackMaxX - trackMinX;
        int side = dual ? 1 : 0;
        long progress = Math.max(0L, Math.min(hx >> 10, width));
        // Frame 2 is drawn over the old x only when the track row lies inside the HUD strip, which
        // drawChanges does not repaint as a whole.
        if (trackY >= screenH)
        {
            GameEngine.drawSprite(3, lastTrackX[side], trackY, 2);
        }
        GameEngine.drawSprite(3, trackMinX + (int)progress, trackY, dual ? 1 : 0);
        lastTrackX[side] = trackMinX + (int)progress;
    }

    /**
     * Patches only the HUD parts that changed since the last frame, or paints it all once when
     * redrawAll is set.
     */
    private static final void drawChanges(Graphics g)
    {
        if (redrawAll)
        {
            drawHud(g);
            redrawAll = false;
            return;
        }
        // The progress icon is redrawn on every incremental pass without a change check, unless
        // flag 128 (0x80) is set.
        if ((flags & 0x80) == 0)
        {
            drawTrackMoved(player, false);
        }

        int count;
        // Slots are redrawn only when the boost count changes, with frame 1 for slots below the
        // count and frame 3 for the rest; a count of 1 draws frames 1, 3, 3.
        if ((count = current.boostsLeft) != lastMoveCount)
        {
            for (int i = 0; i < 3; i++)
            {
                GameEngine.drawSprite(1, slotXs[i], slotIconY, i >= count ? 3 : 1);
            }

            lastMoveCount = count;
        }
        if (throttleOn != lastThrottleOn)
        {
            GameEngine.drawSprite(2, iconX, iconY, throttleOn ? 1 : 0);
            lastThrottleOn = throttleOn;
        }
        updateDigits();
        // Each field has a tens digit at its column x and a units digit columnGap to the right,
        // and each is redrawn only if it differs from shownDigits.
        for (int i = 0; i < 3; i++)
        {
            int idx = i << 1;
            if (digitPairs[idx] != shownDigits[idx])
            {
                GameEngine.drawSprite(4, columnXs[i], columnY, digitPairs[idx]);
                shownDigits[idx] = digitPairs[idx];
            }
            idx++;
            if (digitPairs[idx] != shownDigits[idx])
            {
                GameEngine.drawSprite(4, columnXs[i] + columnGap, columnY, digitPairs[idx]);
                shownDigits[idx] = digitPairs[idx];
            }
        }

    }

    /**
     * Splits the current kart's clock into minutes, seconds and centiseconds, then into tens and
     * units capped at 99. For example, 47 gives 4 and 7, while 125 is capped to 99 and gives 9 and
     * 9. Unchanged components are skipped; because lastCounterDigits and digitPairs start at 0, a
     * first value of 0 keeps the digits 0, 0.
     */
    private static final void updateDigits()
    {
        counterDigits[0] = GameEngine.toMinutes(current.clock);
        counterDigits[1] = GameEngine.toSeconds(current.clock);
        counterDigits[2] = GameEngine.toCentiseconds(current.clock);
        for (int i = 0; i < 3; i++)
        {
            int val;
            if ((val = counterDigits[i]) != lastCounterDigits[i])
            {
                lastCounterDigits[i] = val;
                int clamped = val >= 99 ? 99 : val;
                int tens = clamped / 10;
                int units = clamped - (tens * 10);
                int base = i << 1;
                digitPairs[base] = tens;
                digitPairs[base + 1] = units;
            }
        }

    }

    /**
     * Queued effects are shown only after the race has started; until then they stay in the stack.
     */
    private static final void showEffect()
    {
        if (!current.raceStarted)
        {
            return;
        }
        queueEffects();
        // One effect appears every 8 frames, popped from the top so the newest comes first. Its
        // particle starts at centerX, groundY with particle[3] set to groundY plus stepSize, and
        // gets label 125 plus the id, the same text offset resolveOutcome uses for stat names.
        if ((GameEngine.frameCount & 7) == 0 && effectTop >= 0)
        {
            byte id = effectQueue[effectTop--];
            int particle[] = GameEngine.spawnParticle(centerX, groundY, 4, 20);
            particle[3] = groundY + stepSize;
            GameEngine.setParticleLabel(particle, 125 + id);
        }
    }

    /**
     * Moves pending counts from current.totals into the stack. Each unit of totals[i] pushes i,
     * adds one to frameStats[i] and is subtracted, so totals ends at zero. Example: totals[3] = 2
     * pushes 3 twice and raises frameStats[3] by 2.
     */
    private static final void queueEffects()
    {
        int effects[];
        int len = (effects = current.totals).length;
        for (int i = 0; i < len; i++)
        {
            while (effects[i] > 0)
            {
                effectQueue[++effectTop] = (byte)i;
                current.frameStats[i]++;
                effects[i]--;
            }
        }

    }

    // update loop
    public static final void update()
    {
        // resetState sets skipFrame, so the whole update waits until a key is held.
        if (GameEngine.anyKeyHeld())
        {
            skipFrame = false;
        }
        if (skipFrame)
        {
            return;
        }
        // Crossings are checked before this frame's input and movement, so they use the position
        // left by the previous update.
        updateActor(player);
        Kart.renderFlags = tick;
        if (!hasFlag(128))
        {
            // While isStable is true only keys 256, 4096 and 16384 act; otherwise seven keys map
            // to states 3 to 9. Each else-if chain consumes at most one of its keys per frame, the
            // first in the order listed.
            if (player.isStable())
            {
                if (GameEngine.consumeKey(256))
                {
                    player.setPendingState(1);
                }  else if (GameEngine.consumeKey(4096))
                {
                    player.setPendingState(2);
                }    else if (GameEngine.consumeKey(16384))
                {
                    player.setPendingState(10);
                }
            } else
            if (GameEngine.consumeKey(64))
            {
                player.setPendingState(3);
            } else
            if (GameEngine.consumeKey(256))
            {
                player.setPendingState(4);
            } else
            if (GameEngine.consumeKey(4096))
            {
                player.setPendingState(6);
            }  else if (GameEngine.consumeKey(16384))
            {
                player.setPendingState(5);
            } else
            if (GameEngine.consumeKey(32768))
            {
                player.setPendingState(9);
            } else
            if (GameEngine.consumeKey(32))
            {
                player.setPendingState(8);
            }  else if (GameEngine.consumeKey(65536))
            {
                player.setPendingState(7);
            }
            // When stateArray[6] is set, keys toggle on single presses and throttleOn persists
            // between frames. Otherwise, throttleOn is reset every frame and follows held keys.
            if (Feedback.stateArray[6] != 0)
            {
                if (GameEngine.consumeKey(128))
                {
                    // In both input modes, key 128 queues 192 and turns the throttle icon on.
                    player.queueInput(192);
                    throttleOn = true;
                }  else if (GameEngine.consumeUp() || GameEngine.consumeFire())
                {
                    player.queueInput(128);
                    throttleOn = !throttleOn;
                } else
                if (GameEngine.isDownPressed())
                {
                    player.queueInput(64);
                    throttleOn = false;
                } else
                if (throttleOn)
                {
                    player.queueInput(128);
                } else
                {
                    player.queueInput(0);
                }
            } else
            {
                throttleOn = false;
                if (GameEngine.wasKeyDown(128))
                {
                    player.queueInput(192);
                    throttleOn = true;
                } else
                if (GameEngine.isUpPressed() || GameEngine.isFirePressed())
                {
                    player.queueInput(128);
                    throttleOn = true;
                }  else if (GameEngine.isDownPressed())
                {
                    player.queueInput(64);
                } else
                {
                    player.queueInput(0);
                }
            }
            // The steering values 16 and 32 are queued after the throttle value in the same frame,
            // so both can be queued together.
            if (GameEngine.isLeftPressed())
            {
                player.queueInput(16);
            }
            if (GameEngine.isRightPressed())
            {
                player.queueInput(32);
            }
        }
        // Kart movement and the clock run only while the player is active and its race is not
        // over.
        if (!hasFlag(128) && !player.raceOver)
        {
            player.update();
            updateCounter(player);
        }
        // tick does not advance before the start or after the finish.
        if (current.raceStarted && !current.raceOver)
        {
            tick++;
        }
    }

    /**
     * Once the race has started, the clock moves by 60 per update: up under flag 1, otherwise
     * down, finishing a lap when it reaches 0. Engine flag 4 zeroes the clock, so the lap finishes
     * in the same call. This runs only while flag 128 is clear, which is when current is player.
     */
    private static final void updateCounter(Kart k)
    {
        if (k.raceStarted)
        {
            if (hasFlag(1))
            {
                k.clock += 60;
                return;
            }
            if (GameEngine.isFlagSet(4))
            {
                k.clock = 0;
            }
            if (k.clock <= 0)
            {
                finishActor(current);
            } else
            {
                k.clock -= 60;
            }
        }
    }

    /**
     * Detects line crossings from the kart's previous x, pivotX, to its current x, screenX[2].
     * Nothing happens while stepTimer is 0 or more, or after the race is over.
     */
    private static final void updateActor(Kart k)
    {
        if (k.stepTimer >= 0 || k.raceOver)
        {
            return;
        }
        // Unless flag 32 is set, engine flag 4 starts or finishes the player's lap at once.
        if (GameEngine.isFlagSet(4) && !hasFlag(32) && k == player)
        {
            if (!k.raceStarted)
            {
                activate(k);
            } else
            {
                finishActor(k);
            }
        }
        int oldX = k.pivotX;
        int newX = k.screenX[2];
        if (!hasFlag(4))
        {
            if (k.raceStarted)
            {
                // A forward crossing of midX counts a lap only if no backward crossing came before
                // it. A backward crossing sets flagged, so driving back over the line and forward
                // again does not score, and every forward crossing clears flagged.
                if (oldX <= midX && newX > midX)
                {
                    if (!k.flagged)
                    {
                        finishActor(k);
                    }
                    k.flagged = false;
                } else
                if (newX <= midX && oldX > midX)
                {
                    k.flagged = true;
                }
            } else
            if (oldX > midX && newX > midX)
            {
                // Before the start, the race begins once both positions are past midX.
                activate(k);
            }
        } else
        if (!k.raceStarted)
        {
            // With flag 4 the race starts on passing midX and ends on passing limitX.
            if (newX > midX)
            {
                activate(k);
            }
        } else
        if (newX > limitX)
        {
            finishActor(k);
        }
    }

    /**
     * Starts a run: counters are cleared, minPosX is set, raceStarted is set and stats are reset.
     * Only the current kart pushes effect 14.
     */
    private static final void activate(Kart k)
    {
        clearCounters(k);
        k.minPosX = 15360;
        k.raceStarted = true;
        k.resetStats(false);
        if (k == current)
        {
            effectQueue[++effectTop] = 14;
            if (k.lapCount == 0)
            {
                Feedback.playSoundEffect(9);
            }
        }
    }

    /**
     * Ends a lap by raising lapCount; for the player the best time is recorded and tick is
     * cleared. advanceActor then decides whether the race is over. For the current kart, a
     * finished race is graded by resolveOutcome and effect 15 is queued, while under flag 32 an
     * unfinished race starts a new run right away.
     */
    private static final void finishActor(Kart k)
    {
        k.lapCount++;
        if (k == player)
        {
            // This runs for its side effect: under flag 1 it stores the counter in bestLap when
            // it is the first value or a lower one. The return value is not used.
            recordBestLap();
            tick = 0;
        }
        // advanceActor must run before resolveOutcome, because it moves the pending totals into
        // frameStats, which resolveOutcome reads.
        k.raceOver = advanceActor(k);
        if (k == current)
        {
            if (k.raceOver)
            {
                resolveOutcome();
                effectQueue[++effectTop] = 15;
            } else
            if (hasFlag(32))
            {
                activate(k);
            }
        }
    }

    /**
     * Returns false and keeps bestLap when a best exists and the clock is not lower: with best
     * 3000, a clock of 2800 stores 2800 and a clock of 3200 keeps 3000. Without flag 1 it returns
     * true and stores nothing.
     */
    private static final boolean recordBestLap()
    {
        if (hasFlag(1))
        {
            if (bestLap != 0 && bestLap <= player.clock)
            {
                return false;
            }
            bestLap = player.clock;
        }
        return true;
    }

    private static boolean hasFlag(int flag)
    {
        return (flags & flag) != 0;
    }

    /**
     * Decides whether the race ends at this crossing, with later checks overriding earlier ones.
     * Engine flag 4 ends it for the player unless flag 32 is set. Under flag 1, lapCount is raised
     * again and the race ends once it reaches retryLimit, again unless flag 32 is set. When flags
     * is exactly 2, the race ends only when the clock has run out, replacing any earlier result;
     * any other value with bit 2 ends it at once.
     */
    private static final boolean advanceActor(Kart k)
    {
        boolean finished = false;
        if (k == player && GameEngine.isFlagSet(4) && !hasFlag(32))
        {
            finished = true;
        }
        if (hasFlag(1) && ++k.lapCount >= retryLimit && !hasFlag(32))
        {
            finished = true;
        }
        if (flags == 2)
        {
            finished = k.clock <= 0;
        } else
        if (hasFlag(2))
        {
            finished = true;
        }
        // Under flag 32 the player's clock is saved as a score on each crossing with false as the
        // last argument, whereas resolveOutcome passes true.
        if (k == player && hasFlag(32))
        {
            Feedback.setScore(levelId, k.clock, false);
        }
        // A run that continues clears wrapCount; a finished run awards stats and moves totals into
        // the effect stack and frameStats.
        if (!finished)
        {
            k.wrapCount = 0;
        } else
        {
            k.awardStats();
            queueEffects();
        }
        return finished;
    }

    /**
     * Grades a finished race as res 1 to 3 against the bronze, silver and gold thresholds, or 4
     * for a miss. It fills the result texts and sets the next pending screen: 2 under flag 128, 8
     * on a medal, 9 on a miss. The level type and the three thresholds come from resource tables
     * 113 and 114 for Feedback.selectedIndex.
     */
    private static final void resolveOutcome()
    {
        if (hasFlag(128))
        {
            Feedback.setPending(2);
            return;
        }
        int type = ResourceManager.getPixel(113, ResourceManager.getPixel(114, Feedback.selectedIndex, 0), 2);
        int bronzeTime = ResourceManager.getPixel(114, Feedback.selectedIndex, 5);
        int silverTime = ResourceManager.getPixel(114, Feedback.selectedIndex, 6);
        int goldTime = ResourceManager.getPixel(114, Feedback.selectedIndex, 7);
        // These two types have their thresholds scaled by 60 to compare with clock.
        if (type == 1 || type == 4)
        {
            bronzeTime *= 60;
            silverTime *= 60;
            goldTime *= 60;
        }
        String shownGoal = null;
        String score = null;
        String title = null;
        int value = 0;
        int res = 4;
        switch (type)
        {
        // Time levels, where a lower clock is better. Example: thresholds 30, 40 and 50 scaled by
        // 60 become 1800, 2400 and 3000, and a clock of 2200 passes 3000 and 2400 but not 1800, so
        // res is 2.
        case 1:
            score = ResourceManager.getDateText(player.clock);
            value = player.clock;
            title = ResourceManager.getText(181);
            // Under flag 16 the goal text is the description from buildDescription. A non-empty
            // description turns any result into a miss, and when the time itself missed, text 12
            // with the bronze time is placed before it.
            if (!hasFlag(16))
            {
                res = pickOutcome(player.clock, goldTime, silverTime, bronzeTime);
                shownGoal = ResourceManager.getDateText(bronzeTime);
            } else
            {
                res = pickOutcome(player.clock, goldTime, silverTime, bronzeTime);
                String extra = Feedback.buildDescription(levelId, player.frameStats, false);
                if (res == 4)
                {
                    ResourceManager.formatText(12, new String[] {
                        ResourceManager.getText(181), ResourceManager.getDateText(bronzeTime)
                    });
                    shownGoal = (new StringBuffer()).append(ResourceManager.getText(12)).append('\n').append(extra).toString();
                } else
                {
                    shownGoal = extra;
                }
                if (extra.length() > 0)
                {
                    res = 4;
                }
            }
            break;

        // Count levels: frameStats 7 to 13 are summed and a higher total is better, so the score
        // and thresholds are negated for pickOutcome. With 12 hits against gold 15, silver 10 and
        // bronze 5, -12 is <= -5 and <= -10 but not <= -15, so res is 2.
        case 2:
            int hits = 0;
            for (int i = 7; i <= 13; i++)
            {
                hits += player.frameStats[i];
            }

            score = String.valueOf(hits);
            value = -hits;
            title = ResourceManager.getText(182);
            res = pickOutcome(-hits, -goldTime, -silverTime, -bronzeTime);
            shownGoal = String.valueOf(bronzeTime);
            break;

        // Collection levels: the thresholds are frameStats indices. The score lists the name of
        // every collected entry (text 125 plus its index), or text 86 when there are none. Each
        // medal level needs one entry of its index and uses it up, starting with bronze; if the
        // bronze entry is missing, its name is shown as the goal.
        case 3:
            String list = "";
            title = ResourceManager.getText(182);
            for (int i = 0; i < 14; i++)
            {
                for (int c = 0; c < player.frameStats[i]; c++)
                {
                    list = (new StringBuffer()).append(list).append('\n').append(ResourceManager.getText(125 + i)).toString();
                }

            }

            if (list.length() == 0)
            {
                list = ResourceManager.getText(86);
            }
            score = list;
            if (player.frameStats[bronzeTime] > 0)
            {
                res = 1;
                player.frameStats[bronzeTime]--;
                if (player.frameStats[silverTime] > 0)
                {
                    res = 2;
                    player.frameStats[silverTime]--;
                    if (player.frameStats[goldTime] > 0)
                    {
                        player.frameStats[goldTime]--;
                        res = 3;
                    }
                }
            } else
            {
                shownGoal = ResourceManager.getText(bronzeTime + 125);
            }
            break;

        default:
            break;
        }
        // Engine flag 4 forces res 3.
        if (GameEngine.isFlagSet(4))
        {
            res = 3;
        }
        // The score is stored for every outcome; value is 0 for collection levels and the negated
        // total for count levels.
        Feedback.setScore(levelId, value, true);
        if (res != 4)
        {
            int text = -1;
            switch (res)
            {
            case 1:
                text = 79;
                break;

            case 2:
                text = 80;
                break;

            case 3:
                text = 81;
                break;

            default:
                break;
            }
            ResourceManager.formatSingle(8, ResourceManager.getText(text));
            ResourceManager.formatText(10, new String[] {
                title, score
            });
            // Rewards are paid only for newly reached levels, and only when unlockItem returns
            // true: 100 for the first, then 50 each for the second and third. With a prior value
            // of 1 and res 3, the reward is 0 + 50 + 50 = 100.
            int oldStars = Feedback.getStatValue(levelId);
            if (Feedback.unlockItem(levelId, res))
            {
                int reward = oldStars < 1 ? 100 : 0;
                if (res >= 2 && oldStars < 2)
                {
                    reward += 50;
                }
                if (res >= 3 && oldStars < 3)
                {
                    reward += 50;
                }
                Feedback.addReward(reward);
            }
            Feedback.setPending(8);
            return;
        } else
        {
            ResourceManager.formatSingle(9, shownGoal);
            ResourceManager.formatText(11, new String[] {
                title, score
            });
            Feedback.setPending(9);
            return;
        }
    }

    /**
     * Smaller scores are better, and each level requires the one below it. The result is 4 above
     * bronzeTime, 1 up to it, 2 up to silverTime and 3 up to goldTime; score 40 against 30, 40 and
     * 50 gives 2.
     */
    private static final int pickOutcome(int score, int goldTime, int silverTime, int bronzeTime)
    {
        int res = 4;
        if (score <= bronzeTime)
        {
            res = 1;
            if (score <= silverTime)
            {
                res = 2;
                if (score <= goldTime)
                {
                    res = 3;
                }
            }
        }
        return res;
    }

    // loads hud layout from resource 69
    public static final void initLayout()
    {
        levelId = -1;
        // Entries 0 and 1 of resource 69 are the HUD width and height: the HUD is centred and the
        // play area ends where it starts. The other entries are offsets from offsetX or screenH.
        offsetX = (GameEngine.screenWidth - ResourceManager.getUnsignedValue(69, 0)) >> 1;
        screenH = GameEngine.screenHeight - ResourceManager.getUnsignedValue(69, 1);
        leftSlotX = offsetX + ResourceManager.getUnsignedValue(69, 2);
        rightSlotX = offsetX + ResourceManager.getUnsignedValue(69, 3);
        // With mirrored keys the two slot ends trade places.
        if (GameEngine.keysMirrored)
        {
            int t = leftSlotX;
            leftSlotX = rightSlotX;
            rightSlotX = t;
        }
        slotRowY = screenH + ResourceManager.getUnsignedValue(69, 4);
        trackMinX = offsetX + ResourceManager.getUnsignedValue(69, 5);
        trackMaxX = offsetX + ResourceManager.getUnsignedValue(69, 6);
        // This entry is read signed, so the track row may lie above screenH.
        trackY = screenH + ResourceManager.getValueAt(69, 7);
        slotXs = new int[3];
        slotXs[0] = offsetX + ResourceManager.getUnsignedValue(69, 8);
        slotXs[1] = offsetX + ResourceManager.getUnsignedValue(69, 9);
        slotXs[2] = offsetX + ResourceManager.getUnsignedValue(69, 10);
        slotIconY = screenH + ResourceManager.getUnsignedValue(69, 11);
        columnXs = new int[3];
        columnXs[0] = offsetX + ResourceManager.getUnsignedValue(69, 12);
        columnXs[1] = offsetX + ResourceManager.getUnsignedValue(69, 13);
        columnXs[2] = offsetX + ResourceManager.getUnsignedValue(69, 14);
        columnY = screenH + ResourceManager.getUnsignedValue(69, 15);
        iconX = offsetX + ResourceManager.getUnsignedValue(69, 16);
        iconY = screenH + ResourceManager.getUnsignedValue(69, 17);
        // The map viewport matches the play area.
        initTileMap(GameEngine.screenWidth, screenH);
        // shownDigits and lastTrackX are created here, before resetDisplayIfNeeded or drawChanges
        // can use them.
        shownDigits = new int[digitPairs.length];
        lastTrackX = new int[2];
        initMapMetrics(69);
        // Digit spacing is the width of image 74 plus one pixel.
        columnGap = ResourceManager.getImageWidth(74) + 1;
        // The player kart is created only once and reused by later layouts.
        if (player == null)
        {
            player = new Kart(false);
            player.setupTrack();
        }
    }

    private static void initTileMap(int width, int height)
    {
        tileMap = new TileMapRenderer();
        tileMap.setViewport(0, 0, width, height);
    }

    /**
     * Fixed-point metrics for effect particles: centerX is half the screen width, groundY the top
     * of the HUD strip, groundTop that row minus entry 1 of the resource, and stepSize one
     * twentieth of groundTop plus 25600.
     */
    private static final void initMapMetrics(int resource)
    {
        centerX = ((GameEngine.screenWidth << 10) >> 1);
        groundY = screenH << 10;
        groundTop = (screenH - ResourceManager.getValueAt(resource, 1)) << 10;
        stepSize = (groundTop + 25600) / 20;
    }

    // setup level data
    public static final void loadLevel(int level, int mode, boolean doRetry)
    {
        if (doRetry)
        {
            Feedback.showLoading(151);
        }
        // Map, path and flags are rebuilt only for a new level or mode; replaying the same one
        // only resets state.
        if (level != levelId || mode != levelMode)
        {
            int type = ResourceManager.getPixel(114, level, 0);
            int stage = ResourceManager.getPixel(114, level, 1);
            ResourceManager.getPixel(114, level, 2);
            int flagSet = ResourceManager.getPixel(114, level, 3);
            levelId = level;
            levelMode = mode;
            flags = mode;
            // Bit 1 counts the clock up with a lap limit and a best time, bit 2 ends the race on a
            // crossing or when the countdown runs out, bit 4 uses separate start and finish
            // markers, 0x10 adds the description check and 0x20 repeats runs. Bit 8 is not read in
            // this class, and bit 0x80 comes only from mode.
            switch (type)
            {
            case 0:
                flags = mode | 1;
                retryLimit = 1;
                break;

            case 1:
                flags = mode | 2;
                break;

            case 2:
                flags = mode | 1;
                flags |= 4;
                break;

            case 3:
                flags = mode | 4;
                flags |= 2;
                break;

            case 4:
                flags = mode | 1;
                flags |= 8;
                retryLimit = 1;
                break;

            case 5:
                flags = mode | 1;
                flags |= 2;
                flags |= 0x10;
                retryLimit = 1;
                break;

            case 6:
                flags = mode | 1;
                flags |= 0x20;
                break;
            default:
                break;
            }
            bestLap = 0;
            // The effect stack and both line positions are cleared before the markers are scanned.
            effectTop = -1;
            limitX = 0;
            midX = 0;
            mapId = ResourceManager.getPixel(112, stage, 0);
            int tileSheet = ResourceManager.getPixel(111, mapId, 0);
            int collisionFlags = ResourceManager.getPixel(111, mapId, 1);
            int backgroundColor = ResourceManager.getPixel(111, mapId, 4);
            int baseLayer = ResourceManager.getPixel(112, stage, 1);
            int markerSet = ResourceManager.getPixel(112, stage, 4);
            int overlayLayer = ResourceManager.getPixel(112, stage, 2);
            int pathSet = ResourceManager.getPixel(112, stage, 3);
            tileMap.releaseResources();
            tileMap.loadTileSheet(tileSheet, backgroundColor);
            tileMap.loadLayer(0, baseLayer);
            tileMap.loadCollisionFlags(collisionFlags);
            tileMap.loadLayer(1, overlayLayer);
            ResourceManager.getPixel(111, mapId, 3);
            mapHeight = tileMap.getPixelHeight();
            markers = ResourceManager.getShortArray(markerSet);
            int len = markers.length;
            for (int i = 0; i < len; i += 3)
            {
                // A marker's x becomes its sprite centre in fixed point; a stored x of 200 with
                // sprite width 16 gives (100 + 8) << 10. Without flag 4 the first type-0 marker is
                // the line; with flag 4 the first is midX and the second is limitX.
                if (markers[i] == 0)
                {
                    int val = ((markers[i + 1] >> 1) + (GameEngine.getSpriteWidth(5) >> 1)) << 10;
                    if (!hasFlag(4))
                    {
                        midX = val;
                        break;
                    }
                    if (midX != 0)
                    {
                        limitX = val;
                        break;
                    }
                    midX = val;
                }
            }

            loadPath(ResourceManager.getShortArray(pathSet));
            distScale = totalLength;
            if (hasFlag(4))
            {
                distScale = (limitX - midX) << 1;
            }
            slope = ((trackMaxX - trackMinX) << 20) / (distScale >> 1);
            player.setStage(stage);
            // A non-negative catalogue entry applies fixed upgrades for the level; otherwise the
            // player's unlocked upgrades apply.
            if (flagSet >= 0)
            {
                setPlayerState(buildFlags(flagSet, mapId));
            } else
            {
                refreshPlayer(false);
            }
            // The target speed comes from column 5 of the map's row in table 111.
            int speed = ResourceManager.getPixel(111, mapId, 5);
            player.setTargetSpeed(speed);
        }
        resetState();
        // Only mode 0 records the level as the last one started.
        if (mode == 0)
        {
            Feedback.lastStartedLevel = levelId;
        }
        if (doRetry)
        {
            Feedback.hideLoading();
        }
    }

    /**
     * Upgrade bits from entry 0 of the catalogue row in table 109, with a per-map bit ORed in.
     */
    public static final int buildFlags(int catalogue, int map)
    {
        int result;
        result = ResourceManager.getPixel(109, catalogue, 0);
        result |= difficultyFlag(map);
        return result;
    }

    /**
     * Maps 1, 2 and 3 give 0x2000, 0x4000 and 0x8000; any other map gives 0x1000.
     */
    private static final int difficultyFlag(int map)
    {
        int result = 0x1000;
        if (map == 1)
        {
            result = 0x2000;
        } else
        if (map == 2)
        {
            result = 0x4000;
        } else
        if (map == 3)
        {
            result = 0x8000;
        }
        return result;
    }

    /**
     * stateArray[7] clamped below at 0, used as overlayOffset.
     */
    private static final int bonusValue()
    {
        return Math.max(0, Feedback.stateArray[7]);
    }

    /**
     * Prepares a fresh run of the loaded level. It clears throttle, effects and particles, resets
     * the player's stats, boost, wrap count and race flags, and picks current. clearCounters runs
     * after the level's flags are known, so a countdown level starts at 45000.
     */
    public static final void resetState()
    {
        throttleOn = false;
        skipFrame = !hasFlag(128);
        effectTop = -1;
        GameEngine.clearParticles();
        player.resetStats(false);
        player.initBoost();
        player.wrapCount = 0;
        current = !hasFlag(128) ? player : shadow;
        // The start x is twice midX minus Kart.trackWidth, and minPosX lies 7680 below it.
        player.startX = (midX * 2) - Kart.trackWidth;
        player.minPosX = player.startX - 7680;
        player.resetRace();
        tick = 0;
        player.raceStarted = false;
        player.raceOver = false;
        clearCounters(player);
        System.gc();
    }

    /**
     * Countdown levels (bit 2 without bit 1) start at 45000, which at 60 per update lasts 750
     * updates; all other levels start at 0.
     */
    private static final void clearCounters(Kart k)
    {
        k.clock = 0;
        k.lapCount = 0;
        if (hasFlag(2) && !hasFlag(1))
        {
            k.clock = 45000;
        }
    }

    /**
     * A state of -1 keeps the kart's current upgrades; overlayOffset is set whenever k is not
     * null.
     */
    private static final void setActorState(Kart k, int state, int bonus)
    {
        if (k != null)
        {
            if (state != -1)
            {
                k.applyUpgrades(state);
            }
            k.overlayOffset = bonus;
        }
    }

    private static void setPlayerState(int state)
    {
        setActorState(player, state, bonusValue());
    }

    /**
     * With doRetry only the bonus is refreshed and the upgrades stay; otherwise the unlocked
     * upgrades are applied again.
     */
    public static final void refreshPlayer(boolean doRetry)
    {
        if (doRetry)
        {
            player.overlayOffset = bonusValue();
            return;
        } else
        {
            refreshActor(player);
            return;
        }
    }

    private static void refreshActor(Kart k)
    {
        setActorState(k, Feedback.getUnlockFlags(), bonusValue());
    }

    public static final void resetDisplayIfNeeded(boolean flag)
    {
        if (flag)
        {
            invalidateDisplay();
        }
    }

    /**
     * Forces a full HUD repaint on the next render. drawHud leaves shownDigits and lastMoveCount
     * untouched, so their -1 values also make the following incremental pass redraw every digit
     * and the slots.
     */
    private static final void invalidateDisplay()
    {
        redrawAll = true;
        lastMoveCount = -1;
        lastTrackX[0] = lastTrackX[1] = -200;
        int len = shownDigits.length;
        for (int i = 0; i < len; i++)
        {
            shownDigits[i] = -1;
        }

    }

    /**
     * Builds the ground polyline from (x, y) pairs shifted to fixed point, with one normal per
     * segment. It then appends copies of the start shifted by totalLength, so lookups just past
     * the lap end still find segments. The arrays are created once with 256 entries, which must
     * hold both the points and the copies.
     */
    private static void loadPath(short path[])
    {
        if (pathX == null)
        {
            pathX = new int[256];
            pathY = new int[256];
            normalX = new int[256];
            normalY = new int[256];
        }
        segmentCount = path.length / 2;
        int x0;
        int y0;
        x0 = path[0] << 10;
        y0 = path[1] << 10;
        pathX[0] = x0;
        pathY[0] = y0;
        maxY = 0;
        // The input array is changed: its final y is set to the first y, so the lap ends at its
        // starting height.
        path[path.length - 1] = path[1];
        for (int i = 1; i < segmentCount; i++)
        {
            int x = path[i * 2] << 10;
            int y = path[(i * 2) + 1] << 10;
            // maxY starts at 0 and takes the largest y after the first point.
            maxY = y <= maxY ? maxY : y;
            // sqrtLen is fixedSqrt of the squared segment length shifted down by 10. The normal is
            // (−dy, dx) scaled by 0x100000 / sqrtLen and is stored at i − 1, the segment from
            // point i − 1 to point i.
            int sqrtLen = GameEngine.fixedSqrt((int)((((long)(x - x0) * (x - x0)) + ((long)(y - y0) * (y - y0))) >> 10));
            int normInv = 0x100000 / sqrtLen;
            int dx = -(normInv * (y - y0) >> 10);
            int dy = (normInv * (x - x0) >> 10);
            pathX[i] = x;
            pathY[i] = y;
            normalX[i - 1] = dx;
            normalY[i - 1] = dy;
            x0 = x;
            y0 = y;
        }

        totalLength = pathX[segmentCount - 1];
        // repeat the start of the path past its end until a screen width is covered
        int covered = 0;
        int limit = GameEngine.screenWidth << 10;
        int src = 0;
        // The last point is overwritten by the first copy, which lands in the same place when the
        // path starts at x 0, because the last y equals the first y.
        segmentCount--;
        // Copying stops after the first source point at or past one screen width; with a 240 pixel
        // screen and points at 0, 100, 200 and 300 pixels, four points are appended.
        while (covered < limit)
        {
            pathX[segmentCount] = pathX[src] + totalLength;
            pathY[segmentCount] = pathY[src];
            normalX[segmentCount] = normalX[src];
            normalY[segmentCount] = normalY[src];
            covered = pathX[src];
            src++;
            segmentCount++;
        }

        // halfLength and halfMaxY are the path's size at the halved drawing scale.
        halfLength = totalLength >> 1;
        halfMaxY = maxY >> 1;
    }

    /**
     * Prepares projectOnPath. Binary search finds the segments for x and prevX, and minPathY keeps
     * the smallest y over the points from the first segment through one past the second. The range
     * runs from x's segment to prevX's, so it is empty when x lies in a later segment. If startY
     * is smaller than every one of those y values, the range is emptied so projectOnPath returns
     * 0.
     */
    public static final void findSegment(int x, int prevX, int y, int startY)
    {
        int ix = binarySearchSegment(x, 0, segmentCount - 1);
        searchStart = ix;
        ix = binarySearchSegment(prevX, 0, segmentCount - 1);
        searchEnd = ix;
        minPathY = 0x7fffffff;
        for (int i = searchStart; i <= searchEnd + 1; i++)
        {
            int tmp;
            minPathY = (tmp = pathY[i]) >= minPathY ? minPathY : tmp;
        }

        if (startY < minPathY)
        {
            searchEnd = searchStart - 1;
        }
        hitCount = 0;
    }

    /**
     * Moves a point onto the path. pos holds the point's x and y at 0 and 1 and a reference point
     * at 2 and 3. It returns the depth measured along the closest segment's normal, scaled by
     * speedFactor / 1024, or 0 when there is no contact. On contact, pos[0..1] is replaced and vel
     * receives the segment's tangent.
     */
    public static final int projectOnPath(int pos[], int vel[], int depth, int speedFactor, boolean isWrapped)
    {
        if (searchEnd < searchStart)
        {
            return 0;
        }
        // When not wrapped, the point must reach 7680 deeper before it counts, and that margin is
        // taken off the returned depth.
        int tolerance = isWrapped ? 0 : -7680;
        int posY;
        if ((posY = pos[1]) < minPathY)
        {
            return 0;
        }
        if (posY + tolerance < minPathY)
        {
            return 0;
        }
        hitCount++;
        long bestDist = 0x7fffffffL;
        int bestIdx = -1;
        int rx = pos[0];
        int vx = pos[2];
        int vy = pos[3];
        int i = searchStart;
        int xa[] = pathX;
        int ya[] = pathY;
        int normDx[] = normalX;
        int normDy[] = normalY;
        if (searchStart == searchEnd)
        {
            bestIdx = searchStart;
        } else
        {
            // pick the segment closest to the point
            do
            {
                long ax = xa[i];
                long ay = ya[i];
                long bx = xa[i + 1];
                long by = ya[i + 1];
                long aRelX = rx - ax;
                long aRelY = posY - ay;
                long bRelX = rx - bx;
                long bRelY = posY - by;
                long nx = normDx[i];
                long ny = normDy[i];
                long dist;
                // Each segment is tested with its tangent (ny, −nx). A point before the start uses
                // the squared distance to the start, one past the end the squared distance to the
                // end, and otherwise the squared distance along the normal; with <=, ties go to
                // the later segment.
                if ((aRelX * ny + aRelY * -nx) >> 10 <= 0)
                {
                    dist = ((aRelX * aRelX) + (aRelY * aRelY)) >> 10;
                } else
                if ((bRelX * ny + bRelY * -nx) >> 10 >= 0)
                {
                    dist = ((bRelX * bRelX) + (bRelY * bRelY)) >> 10;
                } else
                {
                    long proj = (aRelX * nx + aRelY * ny) >> 10;
                    dist = (proj * proj) >> 10;
                }
                if (dist <= bestDist)
                {
                    bestDist = dist;
                    bestIdx = i;
                }
                i++;
            } while (i <= searchEnd);
        }
        if (bestIdx < 0)
        {
            return 0;
        }
        long sx = xa[bestIdx];
        long sy = ya[bestIdx];
        long relX = rx - sx;
        long relY = posY - sy;
        long snx = normDx[bestIdx];
        long sny = normDy[bestIdx];
        long proj = (relX * snx + relY * sny) >> 10;
        if ((proj += tolerance) < 0)
        {
            return 0;
        }
        // 0x400 stands for 1.0 here, so the multiply is skipped.
        if (speedFactor != 0x400)
        {
            proj = (proj * (long)speedFactor) >> 10;
        }
        // The foot is the point moved back along the normal by proj.
        int footX = (int)(rx - ((snx * proj) >> 10));
        int footY = (int)(posY - ((sny * proj) >> 10));
        // The foot then slides along the tangent toward pos[2..3] by depth / 1024 of their tangent
        // gap. A depth of 0x400 lines it up with the reference point along the segment, and 0
        // leaves it at the foot.
        int nx = (int)sny;
        int ny = -(int)snx;
        vx = ((nx * (footX - vx) + ny * (footY - vy)) >> 10);
        vx = (vx * depth) >> 10;
        rx = (nx * vx) >> 10;
        posY = (ny * vx) >> 10;
        footX -= rx;
        footY -= posY;
        pos[0] = footX;
        pos[1] = footY;
        vel[0] = nx;
        vel[1] = ny;
        return (int)proj;
    }

    /**
     * Returns the index i with pathX[i] <= charPos < pathX[i + 1] when such a segment lies in
     * range; otherwise it returns the last probe once first meets last. With points 0, 100, 200,
     * 300 and charPos 150, the first probe is 1, whose span 100 to 200 holds 150, so 1 is
     * returned.
     */
    private static final int binarySearchSegment(int charPos, int first, int last)
    {
        int xa[] = pathX;
        int needle;
        int segStart;
        int segEnd;
        do
        {
            needle = (last + first) >> 1;
            segStart = xa[needle];
            segEnd = xa[needle + 1];
            if (charPos < segStart)
            {
                last = needle;
            } else
            {
                first = needle + 1;
            }
        } while ((charPos < segStart || charPos >= segEnd) && first < last);
        return needle;
    }

    /**
     * Ground y at x on its segment, using the slope −normalX / normalY, which equals the segment's
     * dy / dx because the normal is a scaled (−dy, dx). A segment whose normalY is 0 returns its
     * start y, and when index is given, index[0] receives the segment.
     */
    public static final int pathYAt(int x, int index[])
    {
        int ni;
        int nx = -normalX[ni = binarySearchSegment(x, 0, segmentCount - 1)];
        int ny = normalY[ni];
        if (index != null)
        {
            index[0] = ni;
        }
        if (ny == 0)
        {
            return pathY[ni];
        } else
        {
            return pathY[ni] + ((nx * (x - pathX[ni])) / ny);
        }
    }

}
