/*
 * Moves a jointed body of fixed-point points along a looping track. Queued input bits become
 * impulses, the points are integrated with gravity, relaxed against pairwise constraints, posed
 * toward keyframe animations and tested against the path through Camera. update runs these stages
 * in a fixed order each step, and the contact results (grounded wheels, impacts, airborne step
 * counts) feed the next step's drive and the mode rules. Mode 11 starts a stepTimer countdown that
 * ends in resetRace, and a negative stepTimer marks a live run. setupTrack must run before update,
 * resetRace or paint, because it allocates the point, config and buffer arrays.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Vehicle body simulated as Verlet points held together by distance, normal and angle constraints.
public final class Kart {

	public final int[] frameStats = new int[14];
	public final int[] totals = new int[14];
	public final byte[] impactFlags = new byte[10];
	private final int[] pendingEvents = new int[11];
	/**
	 * Indices of the points that animation frames pose; a frame stores one x,y short pair per
	 * entry, so it spans pointCount = 12 shorts.
	 */
	private static final int[] posedPoints = { 4, 5, 6, 7, 8, 9 };
	private static final int pointCount = posedPoints.length << 1;
	private int[] frameBuffer;
	public boolean raceStarted;
	public boolean raceOver;
	public boolean flagged;
	private int anchorX;
	private int anchorY;
	private int animPos;
	public int mode;
	private int animFrames;
	private static short[][] frameData;
	/**
	 * Groups of four: point a, point b, rest value (squared length >> 10, filled by
	 * computeConstraints) and stiffness in 1024ths. Instance-owned because applyUpgrades rewrites
	 * the weights of the 0–2 and 1–3 links per kart.
	 */
	private final int[] distanceTermsA = { 0, 1,
										 0, 1024,
										 1, 0,
										 0, 1024,
										 0, 2,
										 0, 1024,
										 1, 3,
										 0, 1024,
										 2, 1,
										 0, 512,
										 0, 3,
										 0, 512 };
	/**
	 * Extra links among points 4 to 9, solved only in mode 11; static, so the rest values written
	 * into it are shared by every Kart.
	 */
	private static final int[] distanceTermsB = { 4, 9,
												0, 1024,
												4, 6,
												0, 1024,
												4, 5,
												0, 1024,
												5, 8,
												0, 1024,
												8, 7,
												0, 1024,
												9, 5,
												0, 512,
												4, 8,
												0, 512,
												5, 7,
												0, 512,
												4, 7,
												0, 512 };
	/**
	 * Groups of five: point a, point b, normal x, normal y (filled from the setup pose) and
	 * minimum separation 7680, for the 0–2 and 1–3 pairs.
	 */
	private static final int[] normalTermsA = { 0, 2,
										 0, 0,
										 7680, 1,
										 3, 0,
										 0, 7680 };
	private static final int[] normalTermsB = new int[0];
	private static final int[] angleTermsA = new int[0];
	private static final int[] angleTermsB = { 8, 5,
										 7, 0,
										 2048, 5,
										 8, 4,
										 0, 2048, 6,
										 4, 7,
										 0, 2048 };
	/**
	 * Per point: [0],[1] current and [2],[3] previous position in world units << 10, [4],[5]
	 * impulse for the next step, [6] a mass-like factor in 1024ths read from the template.
	 */
	private int[][] points;
	public int[] screenX;
	public int[] screenY;
	public int pivotX;
	private int[] tmpPair = new int[2];
	private int[] forwardVec = new int[2];
	private int[] rightVec = new int[2];
	private boolean frontGrounded;
	private boolean rearGrounded;
	/**
	 * Positive values count steps down to resetRace, zero means no countdown, and negative means
	 * the run is live and mode requests, boosts and effects are accepted.
	 */
	public int stepTimer;
	private boolean warmingUp;
	public int startX;
	public static int halfWidth;
	public static int trackWidth;
	private int angle;
	public int[] config;
	private int forwardSpeed;
	private int grip;
	private int driftForce;
	private int maxSpeed;
	private int stableFrames;
	public int dirX;
	public int dirY;
	public int steerInput;
	public boolean steerChanged;
	private int effectId;
	private int limit;
	private int wheelPhase;
	private static int loopLength;
	public int viewLeft;
	public int viewRight;
	private int bboxMinX;
	private int bboxMaxX;
	private int bboxMinY;
	private int bboxMaxY;
	public int minPosX;
	public int boostsLeft;
	private int boostTimer;
	private int boostBonus;
	private boolean boostRequested;
	private int lastSide;
	private int sideBalance;
	public boolean sideTracking;
	private int frontOnlyFrames;
	private int rearOnlyFrames;
	private boolean silent;
	private int turnState;
	/**
	 * Bits 0–3 carry a pending mode, 16 and 32 steer, 64 and 128 drive, and 192 together request a
	 * boost.
	 */
	private int inputFlags;
	private static final int[] overlayDefs;
	private static int[] colorTable;
	private static final int[] colors;
	public static int renderFlags;
	private static boolean initialized;
	public int clock;
	public int overlayOffset;
	public int wrapCount;
	public int lapCount;

	static {
		overlayDefs = new int[] { 121, 4, 5, 115, 4, 9, 118, 4, 6, 124, 5, 8, 127, 8, 7 };
		colors = new int[] { -14736027, -5567469, -4223232, -11550976 };
	}
	public Kart(boolean silent) {
		this.silent = silent;
		if ( !initialized && ResourceManager.resourceCount > 0 ) {
			loadSprites();
		}
	}
	/**
	 * Runs at most once per class; frameData is only filled here, so animation needs resources to
	 * be present when the first Kart is built.
	 */
	private static void loadSprites() {
		initialized = true;
		frameData = new short[11][];
		frameData[0] = ResourceManager.getShortArray( 94 );
		frameData[1] = ResourceManager.getShortArray( 103 );
		frameData[2] = ResourceManager.getShortArray( 102 );
		frameData[3] = ResourceManager.getShortArray( 98 );
		frameData[4] = ResourceManager.getShortArray( 96 );
		frameData[5] = ResourceManager.getShortArray( 97 );
		frameData[6] = ResourceManager.getShortArray( 95 );
		frameData[10] = ResourceManager.getShortArray( 104 );
		frameData[7] = ResourceManager.getShortArray( 100 );
		frameData[8] = ResourceManager.getShortArray( 99 );
		frameData[9] = ResourceManager.getShortArray( 101 );
		colorTable = colors;
		// Gap between the template's points 2 and 3 in world units << 10, padded by 15 units; the
		// shift binds after the subtraction.
		trackWidth = ResourceManager.getPixel( 107, 3, 0 ) - ResourceManager.getPixel( 107, 2, 0 ) << 10;
		trackWidth += 15360;
		halfWidth = trackWidth >> 1;
		loopLength = ResourceManager.getPixel( 105, 6, 1 );
	}
	/**
	 * The template image 107 gives one row per point (x, y, mass factor), and rest values and
	 * normals are measured on this pose. Calling it again reloads config and discards
	 * applyUpgrades changes.
	 */
	public final void setupTrack() {
		config = new int[15];
		System.arraycopy( ResourceManager.getIntArray( 106 ), 0, config, 0, 15 );
		int count = ResourceManager.getImageHeight( 107 );
		points = new int[count][7];
		screenX = new int[count];
		screenY = new int[count];
		for ( int i = 0; i < count; i++ ) {
			int[] p = points[i];
			int px = ResourceManager.getPixel( 107, i, 0 );
			int py = ResourceManager.getPixel( 107, i, 1 );
			int pz = ResourceManager.getPixel( 107, i, 2 );
			p[0] = px << 10;
			p[1] = py << 10;
			p[6] = pz;
		}
		computeConstraints( distanceTermsA, normalTermsA, angleTermsA );
		computeConstraints( distanceTermsB, normalTermsB, angleTermsB );
		int[] first = points[0];
		int[] second = points[1];
		// Scale factor that updateAxes applies to the live 0→1 vector to produce dirX, dirY.
		angle = GameEngine.invDistance( second[0] - first[0], second[1] - first[1] );
		frameBuffer = new int[pointCount];
	}
	/**
	 * stepTimer = 1 makes the next drawParts count down to zero and call resetRace.
	 */
	public final void setStage(int stage) {
		int track = ResourceManager.getPixel( 112, stage, 0 );
		int effect = ResourceManager.getPixel( 111, track, 6 );
		int lim = ResourceManager.getPixel( 111, track, 7 );
		effectId = effect;
		limit = lim;
		stepTimer = 1;
	}
	public final void initBoost() {
		boostsLeft = config[12] != 0 ? 1 : 0;
		boostTimer = -1;
	}
	public final void setTargetSpeed(int speed) {
		config[3] = speed;
	}
	/**
	 * Each of 21 mask bits selects an upgrade row holding up to three (slot, value) pairs in
	 * columns 2–7; a slot of 15 or more skips that pair, and later bits win on shared slots.
	 * config[12] and config[13] start at zero, so boosts stay off unless an upgrade sets them.
	 */
	public final void applyUpgrades(int mask) {
		config[12] = 0;
		config[13] = 0;
		for ( int bit = 0; bit < 21; bit++ ) {
			if ( ( mask & 1 << bit ) != 0 ) {
				int slot;
				if ( ( slot = ResourceManager.getPixel( 108, bit, 2 ) ) < 15 ) {
					config[slot] = ResourceManager.getPixel( 108, bit, 3 );
				}
				int slot1;
				if ( ( slot1 = ResourceManager.getPixel( 108, bit, 4 ) ) < 15 ) {
					config[slot1] = ResourceManager.getPixel( 108, bit, 5 );
				}
				int slot2;
				if ( ( slot2 = ResourceManager.getPixel( 108, bit, 6 ) ) < 15 ) {
					config[slot2] = ResourceManager.getPixel( 108, bit, 7 );
				}
			}
		}
		// config[6] becomes the stiffness of the 0–2 link and config[5] that of the 1–3 link.
		distanceTermsA[11] = config[6];
		distanceTermsA[15] = config[5];
		boostBonus = config[12];
	}
	private void computeConstraints(int[] distanceTerms, int[] normalTerms, int[] angleTerms) {
		int length = distanceTerms.length;
		for ( int i = 0; i < length; i += 4 ) {
			int[] pa = points[distanceTerms[i]];
			int[] pb = points[distanceTerms[i + 1]];
			int dx = pb[0] - pa[0];
			int dy = pb[1] - pa[1];
			// Storing the squared length lets the solver avoid square roots. Example: an offset of
			// (3072, 4096) gives 26214400 >> 10 = 25600, which is 5 squared in units of 1024.
			distanceTerms[i + 2] = dx * dx + dy * dy >> 10;
		}
		int normalLength = normalTerms.length;
		for ( int i = 0; i < normalLength; i += 5 ) {
			int[] pa = points[normalTerms[i]];
			int[] pb = points[normalTerms[i + 1]];
			int dx = pb[0] - pa[0];
			int dy = pb[1] - pa[1];
			int len = GameEngine.fixedSqrt( dx * dx + dy * dy >> 10 );
			int nx = ( dy << 10 ) / len;
			int ny = -( ( dx << 10 ) / len );
			normalTerms[i + 2] = nx;
			normalTerms[i + 3] = ny;
		}
		int angleLength = angleTerms.length;
		for ( int i = 0; i < angleLength; i += 5 ) {
			int[] pa = points[angleTerms[i + 1]];
			int[] pb = points[angleTerms[i + 2]];
			angleTerms[i + 3] = GameEngine.invDistance( pb[1] - pa[1], -( pb[0] - pa[0] ) );
		}
	}
	/**
	 * Current and previous positions move together, so velocities (their difference) are
	 * unchanged.
	 */
	private void translatePoints(int dx, int dy) {
		int length = points.length;
		for ( int i = 0; i < length; i++ ) {
			int[] p = points[i];
			p[0] += dx;
			p[1] += dy;
			p[2] += dx;
			p[3] += dy;
		}
	}
	public final void queueInput(int flags) {
		inputFlags |= flags;
	}
	/**
	 * Works only in racing modes. forwardSpeed is point 2's last displacement projected on
	 * forwardVec. Driving forward with point 2 grounded sets driftForce from the headroom below
	 * config[8]. Braking sets maxSpeed to (config[3] + config[10]) * config[2] / 64, which
	 * drawParts passes to the wheel contact.
	 */
	private void updateSpeed(int dir) {
		driftForce = 0;
		if ( isRacing() ) {
			int speedCfg = config[3];
			int cap = config[10];
			int[] front = points[2];
			int dxPart = front[0] - front[2];
			int dyPart = front[1] - front[3];
			forwardSpeed = forwardVec[0] * dxPart + forwardVec[1] * dyPart >> 10;
			if ( dir > 0 && frontGrounded ) {
				int traction = config[7] + ( boostTimer > 0 ? boostBonus : 0 );
				int refSpeed = config[8];
				// Headroom in 1024ths. With config[8] = 2048 and forwardSpeed = 512, grip = 1536 *
				// 1024 / 2048 = 768. Backward motion pushes it above 1024, hence the cap.
				grip = ( refSpeed - forwardSpeed << 10 ) / refSpeed;
				grip = grip > 1024 ? 1024 : grip;
				int capped = Math.min( cap + speedCfg, 1024 );
				// Above 756 the push is the capped config sum times traction; at or below it the
				// push fades with grip, reaching zero at the reference speed.
				if ( grip > 756 ) {
					driftForce = capped * traction >> 10;
				} else {
					driftForce = grip * traction >> 10;
				}
				// Boost time elapses only while accelerating on the ground. It passes 0, which
				// ends the effect, then reaches -1, which tryActivateBoost requires before another
				// boost.
				boostTimer--;
			}
			maxSpeed = speedCfg;
			if ( dir < 0 ) {
				maxSpeed = ( speedCfg + cap ) * config[2] >> 6;
			}
		}
	}
	private boolean tryActivateBoost() {
		if ( boostTimer < 0 && boostsLeft > 0 && mode != 11 && stepTimer < 0 ) {
			boostTimer = config[13];
			boostsLeft--;
			if ( !silent ) {
				Feedback.playSoundEffect( 12 );
			}
			return true;
		}
		return false;
	}
	/**
	 * Each press moves steerInput by 256, clamped to ±1024; steerChanged suppresses the decay for
	 * this step.
	 */
	private void steer(int dir) {
		if ( isRacing() ) {
			steerInput = Math.max( -1024, Math.min( 1024, steerInput + ( dir << 8 ) ) );
			steerChanged = true;
		}
	}
	/**
	 * Rebuilds the template pose with point 0 at startX, drops it onto the path and runs nine
	 * settling steps with warmingUp set so the camera cannot wrap. Copying current to previous
	 * positions then zeroes velocities, and stepTimer goes from 0 to -1 to start the live run.
	 */
	public final void resetRace() {
		resetMode();
		resetStats( true );
		boostTimer = -1;
		// -16 clears the pending mode (bits 0 to 3) before the reset.
		inputFlags &= -16;
		int[] pointA = points[2];
		int[] pointB = points[3];
		int offsetX = startX - ( ResourceManager.getPixel( 107, 0, 0 ) << 10 );
		int count = ResourceManager.getImageHeight( 107 );
		for ( int i = 0; i < count; i++ ) {
			int[] pt;
			pt = points[i];
			pt[0] = pt[2] = ( ResourceManager.getPixel( 107, i, 0 ) << 10 ) + offsetX;
			pt[1] = pt[3] = ResourceManager.getPixel( 107, i, 1 ) << 10;
			pt[4] = 0;
			pt[5] = 0;
		}
		int ax = pointA[0];
		int bx = pointB[0];
		// Path height under each wheel point, less 512; the wheel with the smaller value becomes
		// the lead and placement is computed from it.
		int edgeA = Camera.pathYAt( ax, null ) - 512;
		int edgeB = Camera.pathYAt( bx, null ) - 512;
		int[] lead;
		int leadX;
		int leadEdge;
		int leadOffset;
		if ( edgeA <= edgeB ) {
			lead = pointA;
			leadX = ax;
			leadEdge = edgeA;
			leadOffset = ResourceManager.getPixel( 107, 2, 1 ) << 10;
		} else {
			lead = pointB;
			leadX = bx;
			leadEdge = edgeB;
			leadOffset = ResourceManager.getPixel( 107, 3, 1 ) << 10;
		}
		// After this shift the lead wheel's y equals its edge minus 512, because the template
		// offset leadOffset cancels out.
		translatePoints( 0, leadEdge - leadOffset - 512 );
		warmingUp = true;
		int iter = 10;
		// Runs nine times. Each pass pushes both wheels down by 512, pins the lead wheel's x and
		// zeroes stepTimer so drawParts cannot start resetRace again from inside this loop.
		while ( --iter > 0 ) {
			pointA[5] = 512;
			pointB[5] = 512;
			lead[0] = leadX;
			stepTimer = 0;
			update();
			solveConstraints( distanceTermsA, normalTermsA, angleTermsA );
			drawParts();
		}
		warmingUp = false;
		int length = points.length;
		for ( int i = 0; i < length; i++ ) {
			int[] p = points[i];
			p[2] = p[0];
			p[3] = p[1];
		}
		stepTimer--;
		for ( int i = 0; i < 10; i++ ) {
			impactFlags[i] = 0;
		}
	}
	private void stepPhysics() {
		int flags;
		// Both drive bits at once mean a boost request. The brake bit is dropped for this step,
		// and boostRequested latches so that holding both fires a single boost until released.
		if ( ( ( flags = inputFlags ) & 192 ) == 192 ) {
			flags &= -65;
			if ( !boostRequested ) {
				boostRequested = tryActivateBoost();
			}
		} else {
			boostRequested = false;
		}
		if ( ( flags & 15 ) != 0 ) {
			setMode( flags & 15 );
			inputFlags &= -16;
		}
		if ( ( flags & 128 ) != 0 ) {
			updateSpeed( 1 );
		} else if ( ( flags & 64 ) != 0 ) {
			updateSpeed( -1 );
		} else {
			updateSpeed( 0 );
		}
		if ( ( flags & 32 ) != 0 ) {
			steer( 1 );
		}
		if ( ( flags & 16 ) != 0 ) {
			steer( -1 );
		}
		// Unless turnState equals 2, the whole word, including drive and steer bits, is consumed
		// here, so held input must be queued again each step.
		if ( turnState != 2 ) {
			inputFlags = 0;
		}
		int baseSpeed;
		// Gravity: config[0] * 1.5 is added to every point's y velocity each step.
		int spread = ( baseSpeed = config[0] ) + ( baseSpeed >> 1 );
		int[][] pts = points;
		// Drive impulse on point 2 along forwardVec, doubled by the final shift.
		if ( frontGrounded ) {
			int[] front;
			( front = pts[2] )[4] = driftForce * forwardVec[0] >> 10 << 1;
			front[5] = driftForce * forwardVec[1] >> 10 << 1;
		}
		if ( steerInput != 0 ) {
			int[] left = pts[0];
			int[] right = pts[1];
			int lm = left[6];
			int rm = right[6];
			int hd = dirY;
			int nx = -dirX;
			// The force acts in opposite directions on points 0 and 1, along the heading's
			// perpendicular, and each share is scaled by that point's mass factor, so it turns the
			// 0–1 axis.
			int force = config[9] * steerInput / ( lm + rm );
			left[4] = ( hd * force >> 10 ) * lm >> 10 << 1;
			left[5] = ( nx * force >> 10 ) * lm >> 10 << 1;
			int neg = -force;
			right[4] = ( hd * neg >> 10 ) * rm >> 10 << 1;
			right[5] = ( nx * neg >> 10 ) * rm >> 10 << 1;
			// With no new press, steerInput decays by config[1]/1024. The +1 offsets the floor
			// rounding of >> on negatives, so -1 reaches 0 instead of sticking.
			if ( !steerChanged ) {
				steerInput = steerInput * config[1] >> 10;
				steerInput += steerInput < 0 ? 1 : 0;
			}
			steerChanged = false;
		}
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		int length = pts.length;
		int index = 0;
		while ( --length >= 0 ) {
			int[] pt = pts[index++];
			int oldX = pt[0];
			int oldY = pt[1];
			int prevX = pt[2];
			int prevY = pt[3];
			// Verlet step: next = current + (current - previous) + impulse, plus gravity on y;
			// impulses are used once and cleared.
			int nextX = oldX + ( oldX - prevX + pt[4] );
			int nextY = oldY + ( oldY - prevY + pt[5] + spread );
			pt[4] = 0;
			pt[5] = 0;
			// x is clamped to minPosX, but the bounding box below uses the unclamped value.
			pt[0] = nextX > minPosX ? nextX : minPosX;
			pt[1] = nextY;
			pt[2] = oldX;
			pt[3] = oldY;
			minX = nextX < minX ? nextX : minX;
			maxX = nextX > maxX ? nextX : maxX;
			minY = nextY < minY ? nextY : minY;
			maxY = nextY > maxY ? nextY : maxY;
		}
		bboxMinX = minX;
		bboxMinY = minY;
		bboxMaxX = maxX;
		bboxMaxY = maxY;
		int absSpeed;
		// The wheel sprite frame advances by |forwardSpeed|, capped at 1024 per step, and wraps
		// after loopLength frames.
		int wheelStep = ( absSpeed = forwardSpeed < 0 ? -forwardSpeed : forwardSpeed ) > 1024 ? 1024 : absSpeed;
		wheelPhase += wheelStep;
		if ( wheelPhase >= loopLength << 10 ) {
			wheelPhase %= loopLength << 10;
		}
	}
	/**
	 * Order matters. Constraints follow integration, posing uses the dirX, dirY refreshed during
	 * constraint solving, contact needs the posed points and the bounding box from stepPhysics,
	 * and wrap and screen sync act on final positions.
	 */
	public final void update() {
		stepPhysics();
		applyConstraints();
		animate();
		drawParts();
		updateCamera();
		syncScreenPoints();
	}
	final private void updateCamera() {
		// Once the box's left edge passes Camera.totalLength plus a screen-width margin, every
		// point moves back by totalLength and wrapCount counts the wrap.
		if ( !warmingUp && bboxMinX > Camera.totalLength + ( GameEngine.screenWidth << 9 ) ) {
			translatePoints( -Camera.totalLength, 0 );
			bboxMinX -= Camera.totalLength;
			bboxMaxX -= Camera.totalLength;
			wrapCount++;
		}
		// Pixel bounds padded by 15 units each side; >> 11 is the world-to-pixel scale that paint
		// also uses.
		viewLeft = bboxMinX - 15360 >> 11;
		viewRight = bboxMaxX + 15360 >> 11;
	}
	private void applyConstraints() {
		solveConstraints( distanceTermsA, normalTermsA, angleTermsA );
		if ( mode == 11 ) {
			solveConstraints( distanceTermsB, normalTermsB, angleTermsB );
		}
	}
	/**
	 * Screen arrays keep positions >> 1, and drawSegment shifts by a further 10 to reach pixels.
	 */
	private void syncScreenPoints() {
		int[][] pts = points;
		int[] sx = screenX;
		int[] sy = screenY;
		int i = 0;
		int length = pts.length;
		while ( --length >= 0 ) {
			sx[i] = pts[i][0] >> 1;
			sy[i] = pts[i][1] >> 1;
			i++;
		}
		pivotX = pts[2][2] >> 1;
	}
	/**
	 * Two relaxation passes, each solving distance links, refreshing the axes, then normal and
	 * angle terms, so later terms see positions already corrected by earlier ones.
	 */
	private void solveConstraints(int[] distanceTerms, int[] normalTerms, int[] angleTerms) {
		int[][] pts = points;
		int iter = 2;
		while ( --iter >= 0 ) {
			int i = 0;
			int length = distanceTerms.length;
			while ( i < length ) {
				int[] pa = pts[distanceTerms[i++]];
				int[] pb = pts[distanceTerms[i++]];
				long rest = distanceTerms[i++];
				int weight = distanceTerms[i++];
				long dx = pb[0] - pa[0];
				long dy = pb[1] - pa[1];
				// Correction factor in 1024ths, with no square root: zero at rest, negative when
				// stretched. With rest 1024 and a squared length of 3072, scale = 1048576 / 4096 -
				// 512 = -256, which pulls the pair together. Long arithmetic keeps the squares
				// from overflowing.
				long scale = ( rest << 10 ) / ( ( dx * dx + dy * dy >> 10 ) + rest ) - 512;
				int ma = pa[6];
				int mb = pb[6];
				// With unequal mass factors the correction is divided by their sum and each point
				// moves by its own factor; equal factors skip the division and use 1024 for both.
				if ( ma != mb ) {
					scale = ( scale << 10 ) / ( ma + mb );
				} else {
					ma = 1024;
					mb = 1024;
				}
				// A weight of 512 halves the correction, making that link softer.
				if ( weight != 1024 ) {
					scale = scale * weight >> 10;
				}
				long ox = dx * scale >> 10;
				long oy = dy * scale >> 10;
				pa[0] -= (int) ox * ma >> 10;
				pa[1] -= (int) oy * ma >> 10;
				pb[0] += (int) ox * mb >> 10;
				pb[1] += (int) oy * mb >> 10;
			}
			updateAxes();
			int gx = dirX;
			int gy = dirY;
			int j = 0;
			int normalLength = normalTerms.length;
			while ( j < normalLength ) {
				int[] pa = pts[normalTerms[j++]];
				int[] pb = pts[normalTerms[j++]];
				long nx = normalTerms[j++];
				long ny = normalTerms[j++];
				long rest = normalTerms[j++];
				// Rotates the stored setup normal by the current heading so the term follows the
				// body's orientation.
				long tx = nx * gx - ny * gy >> 10;
				long ty = nx * gy + ny * gx >> 10;
				long proj = ( pb[0] - pa[0] ) * tx + ( pb[1] - pa[1] ) * ty >> 10;
				// Half of the offset along the rotated normal goes to each point, removing that
				// component of the pair's separation.
				long ex = tx * proj >> 11;
				long ey = ty * proj >> 11;
				pa[0] += (int) ex;
				pa[1] += (int) ey;
				pb[0] -= (int) ex;
				pb[1] -= (int) ey;
				long perpX = -ty;
				long perpY = tx;
				long depth;
				// Along the perpendicular, a separation below rest is pushed apart, half per
				// point; larger separations are left alone.
				if ( ( depth = ( ( pb[0] - pa[0] ) * perpX + ( pb[1] - pa[1] ) * perpY >> 10 ) - rest ) < 0 ) {
					long fx = depth * perpX >> 11;
					long fy = depth * perpY >> 11;
					pa[0] += (int) fx;
					pa[1] += (int) fy;
					pb[0] -= (int) fx;
					pb[1] -= (int) fy;
				}
			}
			int k = 0;
			int angleLength = angleTerms.length;
			while ( k < angleLength ) {
				int[] pa = pts[angleTerms[k++]];
				int[] pb = pts[angleTerms[k++]];
				int[] pc = pts[angleTerms[k++]];
				int weight = angleTerms[k++];
				long rest = angleTerms[k++];
				long dx = pb[0] - pa[0];
				long dy = pb[1] - pa[1];
				// u is the perpendicular of c→b scaled by weight; err compares a's offset from b
				// along u against rest.
				long ux = ( pb[1] - pc[1] ) * weight >> 10;
				long uy = -( pb[0] - pc[0] ) * weight >> 10;
				long err;
				// One-sided: only a moves, and only when its projection falls below rest.
				if ( ( err = ( dx * ux + dy * uy >> 10 ) - rest ) < 0 ) {
					pa[0] = (int) ( pa[0] + ( err * ux >> 10 ) );
					pa[1] = (int) ( pa[1] + ( err * uy >> 10 ) );
				}
			}
		}
	}
	/**
	 * Handles contact despite the name. It ticks the stepTimer countdown, tests points against the
	 * path, sets grounding and impact flags, and applies the mode rules that can force state 11.
	 */
	private void drawParts() {
		if ( stepTimer != 0 && --stepTimer == 0 ) {
			resetRace();
		}
		int baseSpeed = config[3];
		int detail = config[4];
		Camera.findSegment( bboxMinX, bboxMaxX, bboxMinY, bboxMaxY );
		// Outside mode 11 only points 0–4 are tested against the path.
		int count = mode != 11 ? 5 : points.length;
		for ( int i = 0; i < count; i++ ) {
			int sideFlag = i != 2 && i != 3 ? 0 : 1;
			boolean special = i == 4 && mode != 11 || sideFlag != 0;
			int[] pair = tmpPair;
			if ( i == 2 ) {
				pair = forwardVec;
			} else if ( i == 3 ) {
				pair = rightVec;
			}
			// Points 2 and 3 use maxSpeed, the others config[3]. When the two differ, the value is
			// divided by 3 and doubled for point 3 moving forward or point 2 moving backward.
			// Otherwise config[11] raises it, never below config[3].
			int speed = sideFlag != 0 ? maxSpeed : baseSpeed;
			if ( sideFlag != 0 ) {
				if ( speed != baseSpeed ) {
					speed /= 3;
					if ( i == 3 && forwardSpeed > 0 ) {
						speed <<= 1;
					}
					if ( i == 2 && forwardSpeed < 0 ) {
						speed <<= 1;
					}
				} else {
					int adjusted;
					speed = ( adjusted = speed + ( ( config[11] << 1 ) + baseSpeed - 1024 ) ) < baseSpeed ? baseSpeed : adjusted;
				}
			}
			if ( i >= 5 ) {
				speed <<= 3;
			}
			int hit;
			// For points 2 and 3 the pair is forwardVec or rightVec, which updateSpeed and the
			// drive impulse read afterwards. A result above the stage limit marks an impact for
			// paint to draw.
			if ( ( hit = Camera.projectOnPath( points[i], pair, speed >> 5, detail, special ) ) > limit ) {
				impactFlags[i] = 1;
			}
			boolean contact = hit != 0;
			if ( i == 2 ) {
				frontGrounded = contact;
			}
			if ( i == 3 ) {
				rearGrounded = contact;
			}
			// Points 0, 1, 4 or 7 touching the path during a live run request state 11.
			if ( ( i == 0 || i == 1 || i == 4 || i == 7 ) && contact && stepTimer < 0 ) {
				setPendingState( 11 );
			}
		}
		// Counts consecutive steps with neither wheel grounded; while airborne, the rotation of
		// the 2→3 axis is tracked.
		stableFrames++;
		if ( frontGrounded | rearGrounded ) {
			stableFrames = 0;
		} else {
			beginSideTracking();
			updateSideTracking();
		}
		// After five or more airborne steps, modes 1, 2 and 10 end in state 11; before that, any
		// mode other than 0, 1, 2, 10 or 11 does.
		if ( !isStable() ) {
			if ( mode == 2 || mode == 1 || mode == 10 ) {
				setPendingState( 11 );
			}
		} else {
			switch ( mode ) {
			case 0:
			case 1:
			case 2:
			case 10:
			case 11:
				break;
			default:
				setPendingState( 11 );
				break;
			}
		}
		if ( mode != 11 ) {
			if ( frontGrounded && !rearGrounded ) {
				frontOnlyFrames++;
			}
			if ( !frontGrounded && rearGrounded ) {
				rearOnlyFrames++;
			}
			if ( frontGrounded && rearGrounded ) {
				awardStats();
			}
		}
	}
	/**
	 * Converts counters gathered since the last landing into totals. Full airborne rotations go to
	 * totals[5] or totals[6] by direction, and each completed animation adds to its own slot.
	 * Modes 3–9 also earn boosts, capped at three, when config[12] is positive, and a sound plays
	 * if anything was gained.
	 */
	public final void awardStats() {
		int gained = 0;
		// Example: 80 point-2-only steps give 80 / 35 = 2 units, and the remainder is dropped when
		// the counters reset below.
		if ( frontOnlyFrames >= 35 ) {
			int n = frontOnlyFrames / 35;
			totals[0] += n;
			gained = gained | ( n != 0 ? 1 : 0 );
		}
		if ( rearOnlyFrames >= 30 ) {
			int n = rearOnlyFrames / 30;
			totals[1] += n;
			gained |= n != 0 ? 1 : 0;
		}
		frontOnlyFrames = 0;
		rearOnlyFrames = 0;
		if ( sideTracking ) {
			int sideDelta;
			if ( ( sideDelta = endSideTracking() ) < 0 ) {
				totals[6] += -sideDelta;
			}
			if ( sideDelta > 0 ) {
				totals[5] += sideDelta;
			}
			gained |= sideDelta != 0 ? 1 : 0;
		}
		int bonus = 0;
		for ( int kind = 0; kind < 11; kind++ ) {
			while ( pendingEvents[kind] > 0 ) {
				switch ( kind ) {
				case 1:
					totals[3]++;
					break;
				case 2:
					totals[4]++;
					break;
				case 3:
					totals[10]++;
					bonus++;
					break;
				case 4:
					totals[7]++;
					bonus++;
					break;
				case 5:
					totals[8]++;
					bonus++;
					break;
				case 6:
					totals[9]++;
					bonus++;
					break;
				case 7:
					totals[12]++;
					bonus++;
					break;
				case 8:
					totals[11]++;
					bonus++;
					break;
				case 9:
					totals[13]++;
					bonus++;
					break;
				case 10:
					totals[2]++;
					break;
				}
				pendingEvents[kind]--;
				gained = 1;
			}
		}
		if ( config[12] > 0 ) {
			boostsLeft = Math.min( 3, boostsLeft + bonus );
		}
		if ( gained != 0 && !silent ) {
			Feedback.playSoundEffect( 11 );
		}
	}
	/**
	 * Heading from point 0 to point 1, scaled by the setupTrack factor; point 0 becomes the anchor
	 * for keyframes.
	 */
	private void updateAxes() {
		int[] origin = points[0];
		int[] tip = points[1];
		int ax = tip[0] - origin[0];
		int ay = tip[1] - origin[1];
		dirX = ax * angle >> 10;
		dirY = ay * angle >> 10;
		anchorX = origin[0];
		anchorY = origin[1];
	}
	private boolean isRacing() {
		switch ( mode ) {
		case 1:
		case 2:
		case 10:
		case 11:
			return false;
		default:
			return true;
		}
	}
	/**
	 * Stays true until the fifth consecutive airborne step; any wheel contact resets stableFrames
	 * to zero.
	 */
	public final boolean isStable() {
		if ( stableFrames < 5 ) {
			return true;
		}
		return false;
	}
	/**
	 * Ignored unless the run is live; it replaces any pending mode, so the last request in a step
	 * wins.
	 */
	public final void setPendingState(int state) {
		if ( stepTimer < 0 ) {
			inputFlags &= -16;
			inputFlags |= state;
		}
	}
	/**
	 * A running animation (mode above 0) can only be replaced by 11. Entering 11 clears counters,
	 * starts a 25-step countdown to resetRace and records the box's left edge as the restart x.
	 */
	private void setMode(int newMode) {
		if ( mode > 0 && newMode != 11 ) {
			return;
		}
		mode = newMode;
		animFrames = newMode < 11 ? frameCountOf( newMode ) : 0;
		animPos = 0;
		if ( newMode == 11 ) {
			resetStats( true );
			stepTimer = 25;
			startX = bboxMinX;
			if ( !silent ) {
				GameEngine.vibrate( 550 );
				Feedback.playSoundEffect( 10 );
			}
		}
	}
	private void resetMode() {
		mode = 0;
		animPos = 0;
		animFrames = frameCountOf( mode );
	}
	private void animate() {
		if ( mode == 0 ) {
			// Mode 0 picks its frame from steering: -1024 gives the first frame and 1024 the last.
			// With 5 frames and steerInput 0, animPos = 512 * 4 = 2048, which is frame 2.
			animPos = ( steerInput + 1024 >> 1 ) * ( animFrames - 1 );
		}
		int frame = animPos >> 10;
		if ( mode == 11 ) {
			return;
		}
		int maxFrame = animFrames - 1;
		int[] buf = frameBuffer;
		int offset = frame * pointCount;
		int end = offset + pointCount;
		int gx = dirX;
		int gy = dirY;
		int ax = anchorX;
		int ay = anchorY;
		short[] ss = frameData[mode];
		for ( int i = offset; i < end; i += 2 ) {
			int sx = ss[i] << 1;
			int sy = ss[i + 1] << 1;
			int k = i - offset;
			buf[k] = ( sx * gx - sy * gy >> 10 ) + ax;
			buf[k + 1] = ( sx * gy + sy * gx >> 10 ) + ay;
		}
		int bi = 0;
		int[] slots = posedPoints;
		int[][] pts = points;
		for ( int idx : slots ) {
			int[] pt = pts[idx];
			int px = pt[0];
			int py = pt[1];
			// Each posed point moves halfway horizontally and fully vertically toward its keyframe
			// target.
			int dx = ( buf[bi++] - px ) >> 1;
			int dy = buf[bi++] - py;
			pt[0] += dx;
			pt[1] += dy;
		}
		if ( mode == 0 || mode == 11 ) {
			return;
		}
		// Other modes advance 640/1024 of a frame per step. With 4 frames, animPos passes 3072
		// after five steps, queues a completion for that mode and returns to mode 0.
		animPos += 640;
		if ( animPos > maxFrame << 10 ) {
			pendingEvents[mode]++;
			resetMode();
		}
	}
	private static int frameCountOf(int mode) {
		return frameData[mode].length / pointCount;
	}
	/**
	 * keepStats = true preserves frameStats; totals and pending completions are always cleared.
	 */
	public final void resetStats(boolean keepStats) {
		sideTracking = false;
		frontOnlyFrames = 0;
		rearOnlyFrames = 0;
		for ( int i = 0; i < 14; i++ ) {
			if ( !keepStats ) {
				frameStats[i] = 0;
			}
			totals[i] = 0;
			if ( i < 11 ) {
				pendingEvents[i] = 0;
			}
		}
	}
	private void beginSideTracking() {
		if ( !sideTracking ) {
			sideBalance = 0;
			lastSide = quadrant();
			sideTracking = true;
		}
	}
	private void updateSideTracking() {
		if ( sideTracking ) {
			int current = quadrant();
			if ( lastSide != current ) {
				// Neighbouring quadrants add their difference. Other jumps count -1 when the index
				// rises and +1 when it falls, so 0→3 and 3→0 count as single steps across the
				// wrap.
				if ( Math.abs( current - lastSide ) == 1 ) {
					sideBalance += current - lastSide;
				} else if ( current > lastSide ) {
					sideBalance--;
				} else {
					sideBalance++;
				}
				lastSide = current;
			}
		}
	}
	private int endSideTracking() {
		if ( sideTracking ) {
			sideTracking = false;
			// Adds one to the magnitude before dividing by four quarter-turns, so 3 quarter-turns
			// count as one rotation (4 / 4) and 7 count as two.
			if ( sideBalance > 0 ) {
				sideBalance++;
			}
			if ( sideBalance < 0 ) {
				sideBalance--;
			}
			return sideBalance / 4;
		}
		return 0;
	}
	/**
	 * Numbers the 2→3 vector's quadrant so that consecutive values run around the circle: 0 and 1
	 * for y ≤ 0, then 2 and 3 for y > 0.
	 */
	final private int quadrant() {
		int[] a = points[2];
		int[] b = points[3];
		int dx = b[0] - a[0];
		int dy;
		if ( ( dy = b[1] - a[1] ) <= 0 ) {
			if ( dx >= 0 ) {
				return 0;
			}
			return 1;
		}
		if ( dx >= 0 ) {
			return 3;
		}
		return 2;
	}
	/**
	 * Returns 0 if the view overlaps the kart's padded bounds directly, 1 or 2 if it overlaps
	 * after shifting the view by the wrap width either way, and -1 otherwise; paint turns the
	 * result into an x offset.
	 */
	private int wrapSlot(int start, int end) {
		int sum = start + end;
		int wrapW = Camera.halfLength >> 10;
		int result;
		if ( ( result = start < viewRight && sum >= viewLeft ? 0 : -1 ) == -1 ) {
			if ( sum >= wrapW ) {
				result = start - wrapW < viewRight && sum - wrapW >= viewLeft ? 1 : -1;
			} else if ( start < halfWidth >> 10 ) {
				result = start + wrapW < viewRight && sum + wrapW >= viewLeft ? 2 : -1;
			}
		}
		return result;
	}
	public final void paint(Graphics g, int viewX, int viewW) {
		int side;
		if ( ( side = wrapSlot( viewX, viewW ) ) == -1 ) {
			return;
		}
		int xOffset = 0;
		if ( side == 1 ) {
			xOffset = Camera.halfLength >> 10;
		} else if ( side == 2 ) {
			xOffset = -( Camera.halfLength >> 10 );
		}
		g.translate( xOffset, 0 );
		// Drive effects need point 2 grounded and pushing: effect 2 when grip is above 756, a
		// particle at point 2 while boosted, and wheel effects while maxSpeed differs from
		// config[3] above a quarter of config[8].
		if ( frontGrounded && driftForce > 0 ) {
			if ( grip > 756 ) {
				drawEffect( 2 );
			}
			if ( !raceOver ) {
				if ( boostTimer > 0 ) {
					int[] fr = points[2];
					int cx = fr[2] >> 1;
					int cy = ( fr[3] + 7680 ) >> 1;
					int fx = ResourceManager.getPixel( 105, 8, 1 );
					int[] sprite = GameEngine.spawnParticle( cx, cy, 8, fx << 1 );
					GameEngine.packParticleData( sprite, 64, fx, 0, 1 );
				}
				if ( forwardSpeed > config[8] >> 2 && maxSpeed != config[3] ) {
					if ( frontGrounded ) {
						drawEffect( 2 );
					}
					if ( rearGrounded ) {
						drawEffect( 3 );
					}
				}
			}
		}
		for ( int i = 0; i < 10; i++ ) {
			if ( impactFlags[i] > 0 ) {
				drawEffect( i );
			}
		}
		// A config[14] value of 4 skips the 1–3 line and the wheel sprites.
		if ( config[14] != 4 ) {
			g.setColor( -4144960 );
			int[] first = points[1];
			int[] last = points[3];
			g.drawLine( first[0] >> 11, first[1] >> 11, last[0] >> 11, last[1] >> 11 );
			int phase = wheelPhase >> 10;
			int x3 = points[3][0] >> 11;
			int y3 = points[3][1] >> 11;
			int x2 = points[2][0] >> 11;
			int y2 = points[2][1] >> 11;
			GameEngine.drawSprite( 6, x3, y3, phase );
			GameEngine.drawSprite( 7, x2, y2, phase );
		}
		paintMarker( g, this, silent );
		paintOverlays( g, this, silent );
		g.translate( -xOffset, 0 );
	}
	/**
	 * Draws only while stepTimer is nonzero and bit 0 of renderFlags is set; otherwise the impact
	 * flag stays set until it can be drawn.
	 */
	private final void drawEffect(int effect) {
		if ( stepTimer != 0 && ( renderFlags & 1 ) != 0 ) {
			int size = ResourceManager.getPixel( 105, effectId, 1 );
			int[] sprite = GameEngine.spawnParticle( screenX[effect], screenY[effect] + 3840, effectId, size << 1 );
			GameEngine.packParticleData( sprite, 64, size, 0, 1 );
			impactFlags[effect] = 0;
		}
	}
	/**
	 * overlayDefs holds triples of sprite id, point a and point b; overlayOffset shifts every
	 * sprite id.
	 */
	private static void paintOverlays(Graphics g, Kart kart, boolean translucent) {
		int i = 0;
		int[] defs;
		int length = ( defs = overlayDefs ).length;
		for ( int j = 0; j < length; j += 3 ) {
			int x = defs[i++] + kart.overlayOffset;
			int a = defs[i++];
			int b = defs[i++];
			drawSegment( g, 0, 0, x, kart.screenX[a], kart.screenY[a], kart.screenX[b], kart.screenY[b], translucent );
		}
	}
	/**
	 * config[14] values 0–3 recolour sprite 130's -1 entries from colorTable; value 4 draws sprite
	 * 131 with its own colours.
	 */
	private static void paintMarker(Graphics g, Kart kart, boolean translucent) {
		int colorIdx;
		if ( ( colorIdx = kart.config[14] ) != 4 ) {
			drawSegment( g, -1, colorTable[colorIdx], 130, kart.screenX[0], kart.screenY[0], kart.screenX[1], kart.screenY[1], translucent );
		} else {
			drawSegment( g, -1, -1, 131, kart.screenX[0], kart.screenY[0], kart.screenX[1], kart.screenY[1], translucent );
		}
	}
	/**
	 * Sprite layout: [0] holds the polygon count, then each polygon has its colour, vertex count
	 * and the offsets of its x and y lists within the same array. A single polygon with a zero
	 * vertex count is drawn as a plain line.
	 */
	final private static void drawSegment(Graphics g, int matchColor, int replaceColor, int spriteId, int x1, int y1, int x2, int y2, boolean translucent) {
		int[] sprite;
		int count;
		if ( ( count = ( sprite = ResourceManager.getIntArray( spriteId ) )[0] ) == 1 && sprite[2] == 0 ) {
			g.setColor( sprite[1] );
			g.drawLine( x1 >> 10, y1 >> 10, x2 >> 10, y2 >> 10 );
			return;
		}
		int dx = x2 - x1;
		int dy = y2 - y1;
		int len = GameEngine.approxDistance( dx, dy );
		// Segment direction scaled by approxDistance, so the polygons are placed and rotated along
		// the segment from (x1, y1).
		int nx = dx * len >> 10;
		int ny = dy * len >> 10;
		for ( int i = 0; i < count; i++ ) {
			int base = 4 * i + 1;
			int c = sprite[base + 0];
			int w = sprite[base + 1];
			int xIndex = sprite[base + 2];
			int yIndex = sprite[base + 3];
			if ( c == matchColor ) {
				c = replaceColor;
			}
			// The alpha byte is forced fully opaque, and the translucent mask then lowers it while
			// the colour bits stay.
			c |= -16777216;
			if ( translucent ) {
				c &= -1593835521;
			}
			GameEngine.transformPoints( sprite, xIndex, sprite, yIndex, w, x1, y1, nx, ny );
			GameEngine.drawPolygon( GameEngine.transformedX, 0, GameEngine.transformedY, 0, w, c );
		}
	}
}
