/**
 * Simulates a chain of segments, a lead at index 0 followed by trailing ones, moving along the
 * Track polyline in 12-bit fixed point. It also tracks score, distance and the power-up effects
 * that change its physics. The constructor sizes the per-segment arrays, reads per-level tuning
 * from LevelData and calls resetRun to clear run state. advanceTime then spends the time it is
 * given in fixed steps. Each step reads input, moves the lead either along the track surface or
 * ballistically in state 1, and drags the trailing segments along a five-entry history ring before
 * updating scoring meters and trail buffers. Segments leave through dropSegment to the shared
 * sink, so sink must be set before any segment can be dropped; crash, land, activatePowerUp,
 * deactivatePowerUp and tickPowerUps change state and tuning between or during steps.
 */
public final class Racer {
    /**
     * Push, brake and drag tuning copied from the level's LevelData row; power-ups 0 and 6 change
     * some of them and deactivatePowerUp copies the row values back.
     */
    private int pedalPower;
    private int boostPower;
    private int dragCoeff;
    private int brakePower;
    /**
     * Thresholds compared against the velocity component along the surface normal on hard landings
     * and stalls; power-ups 3 and 4 push both to -10240000.
     */
    public int ceiling;
    public int floor;
    // The limits the mode set at the start, restored when power-up 3 or 4 ends.
    private int baseCeiling;
    private int baseFloor;
    /**
     * Per-segment state indexed by segment, with index 0 the lead; only the first segmentCount
     * entries are live.
     */
    public int[] xPositions;
    public int[] yPositions;
    public int[] angles;
    public int[] segmentIndices;
    public int velocityX;
    public int velocityY;
    private int normalX;
    private int normalY;
    public int speed;
    /**
     * Grows from impacts into the surface and decays by a sixteenth each step; values above 500
     * drive flip scoring and the combo meter.
     */
    private int flipMeter;
    private boolean grounded;
    public boolean airborne;
    /**
     * Counts steps spent more than 2000 off the surface; multiplied by 20 and compared with
     * step-time thresholds such as 300, 500 and 2000.
     */
    private int airSteps;
    private boolean crashFlag;
    public int segmentCount;
    private int totalSegments;
    private int elapsed;
    /**
     * Total time handed to advanceTime; steps run while it exceeds elapsed, so leftover time
     * carries over to the next call.
     */
    private int tickBudget;
    /**
     * 0 while riding, 1 after a crash (ballistic fall), 2 after land (physics frozen), 3 when the
     * track end is reached; isAirborne treats 1 and 2 alike and isDead tests 3.
     */
    public int state;
    private int stateTime;
    private int prevHeight;
    /**
     * height eases toward targetHeight by a quarter of the gap each scoring step, so score changes
     * display gradually.
     */
    public int height;
    public int targetHeight;
    private int distance;
    private int penalty;
    /**
     * Per-segment level from 0 to 2, handed to the sink when the segment is dropped.
     */
    public byte[] segmentLevels;
    private int difficulty;
    /**
     * Index of the track point eight before the last; the end-of-track checks in advanceTime
     * measure against it.
     */
    private int lastSegment;
    public int cameraX;
    public int cameraY;
    private int lastX;
    private int maxDistanceX;
    public int comboMeter;
    private boolean upHeld = false;
    private boolean downHeld = false;
    private boolean braking = false;
    public boolean pedaling = false;
    /**
     * Cleared by power-up 6 so input is ignored; restored when it ends or by a power-up 5 hard
     * landing.
     */
    private boolean upEnabled = true;
    private boolean downEnabled = true;
    public boolean boosting = false;
    private int boostTimer = 0;
    public SegmentSink sink;
    public int trackIndex;
    /**
     * Both counters fall back to 1 when stuntTimer runs out or a penalty lands.
     */
    private int landingCount = 1;
    private int stuntCount = 1;
    private boolean wasHigh = false;
    private boolean wasFast = false;
    private boolean wasBig = false;
    private int stuntTimer = 0;
    private int gravity;
    public boolean alive;
    /**
     * Score accumulated in thousandths; whole thousands move into distance at the end of
     * advanceTime.
     */
    private int _pendingScore = 0;
    /**
     * Lead position at the start of the latest advanceTime call, used by getMoveX and getMoveY.
     */
    private int startXSnap;
    private int startYSnap;
    private int historyIndex = 0;
    /**
     * Ring of five history points the trailing segments follow; column 0 is x, 1 is y, 2 is the
     * track index, 3 is the lowest y the point may fall to and 5 is its accumulated fall speed.
     */
    private int[][] history = new int[5][6];
    private static final int launchTimeSquared = FixedMath.multiply(491520, 491520);
    private static final boolean[] expiresByTime =
            new boolean[]{true, true, true, true, true, true, false, true, true, true, true, false};
    /**
     * Active flags indexed by power-up type 0 to 12; powerUpOrder lists active types in activation
     * order with -1 in empty slots, and type 2 is never entered there.
     */
    public boolean[] powerUps;
    public int[] powerUpOrder;
    private int powerUpCount;
    private int[] powerUpTimers;
    /**
     * Multiplies every score gain; set by power-up 2 and reset to 1 when it ends.
     */
    private int steerMode;
    private int scanIndex;
    /**
     * 150-entry rings of trail points for the lead; the head only advances when the angle changes,
     * so steps at the same angle overwrite the current slot.
     */
    private int[] xHistory;
    private int[] yHistory;
    private int[] angleHistory;
    private int historyHead;
    /**
     * Set to 1 by power-up 0 and cleared by land or its end; a value of 2 falls back to 0 once
     * speed drops below the 150 threshold.
     */
    public int wheelState;
    private int[] trailX = new int[3];
    private int[] trailY = new int[3];
    private int[] trailHistoryX;
    private int[] trailHistoryY;
    private int[] trailHistoryAngle;
    private int trailHead;
    private int trailActive;

    static {
        int[] trailColors = {0xFAFBB1, 0xF0F424, 0xFBCA00};
    }

    /**
     * Segment count is clamped to at least 2. Each segment's level takes min(2, quality) clamped
     * at 0, and quality drops by 2 per segment: quality 5 with 4 segments gives levels 2, 2, 1, 0.
     * difficulty keeps the quality value from before the loop. Segments are laid out 122880 apart
     * behind track point 8. The history ring is seeded so entry 4 sits at the start x and each
     * older entry is one spacing further back. Both limits take columns 4 and 5 of a LevelData row
     * shifted left by 10, with the *100/100 leaving the value unchanged. netState 4 reads row 2
     * instead of the level's row, and netState 2 replaces the floor with -10240000.
     */
    public Racer(int segments, int quality, int difficultyMultiplier) {
        int startY = Track.coordY[8];
        this.lastSegment = Track.pointCount - 8;
        this.difficulty = quality;
        this.state = 0;
        this.stateTime = 0;
        this.maxDistanceX = 122880;
        if (segments < 2) {
            segments = 2;
        }
        this.elapsed = 0;
        this.tickBudget = 0;
        this.segmentLevels = new byte[segments];
        this.xPositions = new int[segments];
        this.yPositions = new int[segments];
        this.angles = new int[segments];
        this.velocityX = 0;
        this.velocityY = 0;
        this.segmentIndices = new int[segments];
        this.normalX = 0;
        this.normalY = -4096;
        this.speed = 0;
        this.grounded = true;
        this.airborne = false;
        this.airSteps = 0;
        this.crashFlag = false;
        this.comboMeter = 0;
        for (int i = 0; i < segments; i++) {
            int mapped = Math.min(2, quality);
            quality -= 2;
            int level = Math.max(0, mapped);
            this.segmentLevels[i] = (byte) level;
            this.xPositions[i] = -i * 122880 + Track.coordX[8];
            this.yPositions[i] = startY;
            this.angles[i] = 0;
            this.segmentIndices[i] = 8;
        }
        this.lastX = this.xPositions[0];
        int historyLength = this.history.length;
        for (int i = 0; i < historyLength; i++) {
            this.history[i][0] = (i - historyLength + 1) * 122880 + Track.coordX[8];
            this.history[i][1] = startY;
            this.history[i][2] = 0;
            this.history[i][3] = startY;
            this.history[i][5] = 0;
        }
        this.historyIndex = historyLength - 1;
        this.segmentCount = segments;
        this.totalSegments = segments;
        this.updateCamera();
        this.trackIndex = GameCore.level;
        this.pedalPower = LevelData.table[this.trackIndex][0];
        this.boostPower = LevelData.table[this.trackIndex][1];
        this.dragCoeff = LevelData.table[this.trackIndex][2];
        this.brakePower = LevelData.table[this.trackIndex][3];
        if (GameLoop.netState == 4) {
            this.ceiling = (100 * (LevelData.table[2][4] << 10)) / 100;
            this.floor = (100 * (LevelData.table[2][5] << 10)) / 100;
        } else {
            this.ceiling = (100 * (LevelData.table[this.trackIndex][4] << 10)) / 100;
            if (GameLoop.netState == 2) {
                this.floor = -10240000;
            } else {
                this.floor = (100 * (LevelData.table[this.trackIndex][5] << 10)) / 100;
            }
        }
        // Saved before any power-up can change the limits so deactivatePowerUp can restore them.
        this.baseCeiling = this.ceiling;
        this.baseFloor = this.floor;
        this.resetRun();
    }

    /**
     * Resets motion, layout, history, score and power-up state using the arrays the constructor
     * already sized. It loops only over segmentCount, and it allocates the trail rings only the
     * first time.
     */
    private void resetRun() {
        int startY = Track.coordY[8];
        this.lastSegment = Track.pointCount - 8;
        this.state = 0;
        this.maxDistanceX = 122880;
        this.stateTime = 0;
        this.tickBudget = 0;
        this.elapsed = 0;
        this.velocityX = 0;
        this.velocityY = 0;
        this.normalX = 0;
        this.normalY = -4096;
        this.speed = 0;
        this.grounded = true;
        this.airborne = false;
        this.airSteps = 0;
        this.crashFlag = false;
        this.comboMeter = 0;
        int i;
        for (i = 0; i < this.segmentCount; i++) {
            this.xPositions[i] = -i * 122880 + Track.coordX[8];
            this.yPositions[i] = startY;
            this.angles[i] = 0;
            this.segmentIndices[i] = 8;
        }
        this.lastX = this.xPositions[0];
        this.updateCamera();
        // Lead index 0 lets the advance loop in advanceTime walk forward from the first track
        // point to where the lead actually sits.
        for (i = 0; i < this.segmentCount; i++) {
            this.segmentIndices[i] = 0;
        }
        int historyLength = this.history.length;
        for (i = 0; i < historyLength; i++) {
            this.history[i][0] = (i - historyLength + 1) * 122880 + Track.coordX[8];
            this.history[i][1] = startY;
            this.history[i][2] = 0;
            this.history[i][3] = startY;
            this.history[i][5] = 0;
        }
        this.historyIndex = historyLength - 1;
        this.height = 0;
        this.distance = 0;
        this._pendingScore = 0;
        // Fresh arrays each run, so no power-up from an earlier run stays active.
        this.powerUps = new boolean[13];
        this.powerUpOrder = new int[13];
        this.powerUpTimers = new int[13];
        this.powerUpCount = 0;
        for (i = 0; i < 13; i++) {
            this.powerUpOrder[i] = -1;
        }
        this.steerMode = 1;
        if (this.xHistory == null) {
            this.xHistory = new int[150];
            this.yHistory = new int[150];
            this.angleHistory = new int[150];
        }
        this.historyHead = 0;
        this.wheelState = 0;
        if (this.trailHistoryX == null) {
            this.trailHistoryX = new int[150];
            this.trailHistoryY = new int[150];
            this.trailHistoryAngle = new int[150];
        }
        this.trailHead = 0;
        this.trailActive = 1;
        this.gravity = 448;
        this.alive = true;
    }

    /**
     * Height change over the latest step, since prevHeight is captured at the start of every step.
     */
    public final int getVerticalSpeed() {
        return this.height - this.prevHeight;
    }

    /**
     * Drops the 12 fraction bits of the fixed-point height.
     */
    public final int getHeight() {
        return this.height >> 12;
    }

    public final int getDistance() {
        return this.distance;
    }

    /**
     * totalSegments is reset to segmentCount at the start of each advanceTime, so this counts
     * segments lost during the latest call.
     */
    public final int getSegmentsPassed() {
        return this.totalSegments - this.segmentCount;
    }

    private void raiseTarget(int amount) {
        this.targetHeight += amount * 100 / 100;
    }

    /**
     * Does nothing once dead, and clamps a negative amount so distance stops at zero: distance 5
     * with amount -8 adds -5.
     */
    public final void addDistance(int amount) {
        if (this.isDead()) {
            return;
        }
        if (this.distance + amount < 0) {
            amount = -this.distance;
        }
        this.distance += amount;
    }

    /**
     * Dead counts at once; states 1 and 2 count only after more than 75 steps, since stateTime
     * counts 20-unit steps against 1500.
     */
    public final boolean isCrashed() {
        if (this.isDead()) {
            return true;
        }
        return this.state != 0 && this.state != 4 && this.stateTime * 20 > 1500;
    }

    public final void snapHeight() {
        this.height = this.targetHeight;
    }

    public final boolean isDead() {
        return this.state == 3;
    }

    public final boolean isAirborne() {
        return this.state == 1 || this.state == 2;
    }

    /**
     * In states 1 and 2 the camera stays where the crash or landing happened.
     */
    private final void updateCamera() {
        if (!this.isAirborne()) {
            this.cameraX = this.xPositions[0];
            this.cameraY = this.yPositions[0];
        }
    }

    /**
     * FrameCounter.ticks and SegmentSink.count are zeroed here and incremented per step, so they
     * report how many steps this call ran.
     */
    public final void advanceTime(int dt) {
        this.tickBudget += dt;
        this.totalSegments = this.segmentCount;
        this.startXSnap = this.xPositions[0];
        this.startYSnap = this.yPositions[0];
        FrameCounter.ticks = 0;
        SegmentSink.count = 0;
        // Simulation advances in fixed 20 ms steps until the accumulated time is consumed.
        while (this.tickBudget > this.elapsed) {
            PlayerStats.update();
            this.upHeld = this.upEnabled && PlayerStats.isUp();
            this.downHeld = this.downEnabled && PlayerStats.isDown();
            // braking still holds the previous step's value, since it is cleared and set again
            // further down; boostTimer keeps boosting on for 15 steps after a hard landing.
            this.boosting = (this.braking && this.speed > 4096) || this.boostTimer > 0;
            FrameCounter.ticks++;
            SegmentSink.count++;
            this.stateTime++;
            this.prevHeight = this.height;
            // State 1 is a free fall: gravity, drag of dragCoeff/1024 of the velocity, every
            // segment moving together and spinning one degree per step.
            if (this.state == 1) {
                this.velocityY += this.gravity;
                this.velocityX -= this.dragCoeff * this.velocityX >> 10;
                this.velocityY -= this.dragCoeff * this.velocityY >> 10;
                this.updateSpeedMeter();
                for (int i = 0; i < this.segmentCount; i++) {
                    this.xPositions[i] += this.velocityX;
                    this.yPositions[i] += this.velocityY;
                    this.angles[i] = this.angles[i] + 1;
                    while (this.angles[i] > 360) {
                        this.angles[i] -= 360;
                    }
                }
            } else if (this.state != 2) {
                int seg;
                // Advance the lead segment along the track and recompute the surface normal.
                while (true) {
                    seg = this.segmentIndices[0] + 1;
                    // Marks a landable track point the first time the lead reaches it, leaving
                    // already-marked points alone.
                    if (Track.auxA[0][seg] == 0 && Track.isLandable(seg)) {
                        Track.auxA[0][seg] = LevelData.reachedValue;
                    }
                    // Track point minus lead, quartered so the 12-bit products below stay within
                    // int range.
                    int px = Track.coordX[seg] - this.xPositions[0] >> 2;
                    int py = Track.coordY[seg] - this.yPositions[0] >> 2;
                    int proj;
                    if (this.airborne && this.normalY < 0) {
                        proj = px;
                    } else {
                        // Projects onto the tangent (-normalY, normalX); a negative result means
                        // the lead has passed the next point, so the index advances and the normal
                        // is rebuilt from the new segment's direction as (dy, -dx) over its
                        // length.
                        proj = -(px * this.normalY >> 12) + (py * this.normalX >> 12);
                    }
                    if (proj >= 0) {
                        break;
                    }
                    this.segmentIndices[0]++;
                    int segIndex = this.segmentIndices[0];
                    int dx = Track.coordX[segIndex + 1] - Track.coordX[segIndex];
                    int dy = Track.coordY[segIndex + 1] - Track.coordY[segIndex];
                    int len = FixedMath.hypot(dx, dy);
                    this.normalX = FixedMath.divide(dy, len);
                    this.normalY = FixedMath.divide(-dx, len);
                }
                int gravityForce = this.gravity;
                // With power-up 3 there is no gravity on surfaces whose normal points toward +y,
                // so the lead can cling beneath them.
                if (this.powerUps[3] && this.normalY > 0) {
                    gravityForce = 0;
                }
                this.velocityY += gravityForce;
                int seg2 = this.segmentIndices[0];
                int px0 = this.xPositions[0] - Track.coordX[seg2] >> 4;
                int py0 = this.yPositions[0] - Track.coordY[seg2] >> 4;
                // Signed distance of the lead from the current segment's line along the normal,
                // taken at a sixteenth of scale; zero or below means on or into the surface.
                int elevation = (px0 * this.normalX >> 12) + (py0 * this.normalY >> 12);
                this.grounded = this.powerUps[3] || elevation <= 0;
                if (!this.grounded) {
                    if (elevation > 2000) {
                        this.airSteps++;
                    }
                    // Kills a lead that has been off the surface for more than 15 steps over a
                    // surface facing left or toward +y, or one that has fallen past the segment's
                    // start point.
                    if (this.normalX <= 0 && (this.normalY >= 0 || (this.normalY < 0 && this.yPositions[0] > Track.coordY[seg2])) && this.airSteps * 20 > 300) {
                        this.alive = false;
                        this.crash(true);
                    }
                } else {
                    if (this.state != 1 && Track.isHazard(seg2)) {
                        this.alive = false;
                        this.crash(true);
                        this.grounded = false;
                    } else if (this.segmentCount > 1) {
                        // Drops trailing segments from the tail forward while each one's track
                        // point is both hazard and landable, stopping at the first that is not.
                        for (int k = this.segmentCount - 1; k > 0; k--) {
                            if (!Track.isHazard(this.segmentIndices[k]) || !Track.isLandable(this.segmentIndices[k])) {
                                break;
                            }
                            this.removeSegment(k, true);
                        }
                    }
                    // A landing after more than 25 air steps counts as hard. It arms the crashFlag
                    // check below and 15 steps of boost, restores input and halves gravity under
                    // power-up 5, and ends power-up 6.
                    if (this.airSteps * 20 > 500) {
                        this.crashFlag = true;
                        this.boostTimer = 300;
                        if (this.powerUps[5]) {
                            this.upEnabled = true;
                            this.downEnabled = true;
                            this.gravity = 224;
                        }
                        if (this.powerUps[6]) {
                            this.deactivatePowerUp(6);
                        }
                    }
                    this.airSteps = 0;
                }
                this.braking = false;
                this.pedaling = false;
                this.airborne = elevation > 1200 || this.powerUps[6];
                if (!this.airborne) {
                    int velocity = 0;
                    if (this.upHeld) {
                        // Up uses pedalPower when the normal leans strongly left (normalX below
                        // -1500) and boostPower otherwise; down only brakes on surfaces facing -y.
                        velocity = this.normalX < -1500 ? this.pedalPower : this.boostPower;
                        this.pedaling = true;
                    } else if (this.downHeld && this.normalY < 0) {
                        velocity = -this.brakePower;
                        this.braking = true;
                    }
                    // The expression is the velocity along the tangent; zero or less on an
                    // upward-facing surface means the lead has stalled. While power-ups 3 or 4
                    // hold ceiling at -10240000, speed must exceed 10240000 for the stall to end
                    // the run.
                    if (-this.normalY * this.velocityX + this.normalX * this.velocityY <= 0 && this.normalY < 0) {
                        if (Track.isHazard(seg2)) {
                            this.alive = false;
                            this.crash(false);
                        } else {
                            if (this.speed > -this.ceiling) {
                                while (this.segmentCount > 0) {
                                    this.segmentCount--;
                                    this.dropSegment(this.segmentCount, true);
                                }
                                this.land();
                            }
                            this.velocityX = 0;
                            this.velocityY = 0;
                            this.speed = 0;
                            if (velocity > 0) {
                                this.velocityX -= velocity * this.normalY >> 6;
                                this.velocityY += velocity * this.normalX >> 6;
                                this.updateSpeedMeter();
                            }
                        }
                    } else {
                        // Adds the push along the tangent scaled by 64: on flat ground with normal
                        // (0, -4096), a push of 10 adds 10*4096>>6 = 640 to velocityX.
                        this.velocityX -= velocity * this.normalY >> 6;
                        this.velocityY += velocity * this.normalX >> 6;
                        this.updateSpeedMeter();
                        // Stops the lead when it is slower than 2048 and not pushing, either on a
                        // surface with normalX of 0 or while braking.
                        if ((this.speed < 2048 && velocity <= 0 && this.normalX == 0) || (this.speed < 2048 && velocity <= 0 && this.braking)) {
                            this.velocityX = 0;
                            this.velocityY = 0;
                            this.speed = 0;
                        }
                    }
                    // On the track the lead angle moves a quarter of the way to the next point's
                    // heading; in the air it moves a sixteenth of the way toward the velocity
                    // direction.
                    this.angles[0] = lerpAngle(Track.headings[this.segmentIndices[0] + 1], this.angles[0], 1024);
                } else {
                    this.angles[0] = lerpAngle(steerAngle(this.velocityX, this.velocityY, this.angles[0]), this.angles[0], 256);
                }
                int dx = 0;
                int dy = 0;
                if (this.grounded) {
                    // Velocity component along the normal; negative means moving into the surface.
                    // On a hard landing, below floor ends the run and below ceiling costs one tail
                    // segment and a penalty, with floor checked first.
                    int surface = (this.velocityX * this.normalX >> 12) + (this.velocityY * this.normalY >> 12);
                    if (this.crashFlag) {
                        if (surface < this.floor) {
                            while (this.segmentCount > 0) {
                                this.segmentCount--;
                                this.dropSegment(this.segmentCount, true);
                            }
                            this.land();
                        } else if (surface < this.ceiling && this.segmentCount > 1) {
                            this.penalty = 200 << 12;
                            this.segmentCount--;
                            this.dropSegment(this.segmentCount, true);
                        }
                        this.crashFlag = false;
                    }
                    this.flipMeter -= surface < 0 ? surface >> 4 : 0;
                    // Correction that brings the normal component to 640. It is added after this
                    // step's move, so it takes effect next step: surface -2000 gives a bump of
                    // -2640.
                    int bump = surface - 640;
                    dx = -(bump * this.normalX >> 12);
                    dy = -(bump * this.normalY >> 12);
                }
                // Decays by a sixteenth each step: 1600 becomes 1500.
                this.flipMeter -= this.flipMeter >> 4;
                // Drag is skipped only while power-up 5 is active and the lead is off the surface.
                if (!this.powerUps[5] || this.grounded) {
                    this.velocityX -= this.dragCoeff * this.velocityX >> 10;
                    this.velocityY -= this.dragCoeff * this.velocityY >> 10;
                }
                this.updateSpeedMeter();
                this.xPositions[0] += this.velocityX;
                this.yPositions[0] += this.velocityY;
                this.velocityX += dx;
                this.velocityY += dy;
                if (this.powerUps[3] && this.normalY < 0 && this.velocityX < 0) {
                    this.velocityX = -this.velocityX;
                }
                // Snap the lead segment back onto the track surface.
                if (this.grounded) {
                    int seg1 = this.segmentIndices[0];
                    int px1 = this.xPositions[0] - Track.coordX[seg1];
                    int py1 = this.yPositions[0] - Track.coordY[seg1];
                    // On upward-facing surfaces the lead is placed back on the segment from the
                    // previous point. A mostly horizontal segment crossed forward interpolates y
                    // from x; otherwise x comes from y, except that power-up 3 with a negative
                    // parameter pushes the lead out along the normal instead.
                    if (this.normalY < 0) {
                        int dx2 = Track.coordX[seg1] - Track.coordX[seg1 - 1];
                        int dy2 = Track.coordY[seg1] - Track.coordY[seg1 - 1];
                        int t = 0;
                        if (Math.abs(dx2) > Math.abs(dy2) && this.velocityX >= 0) {
                            if (dx2 != 0) {
                                t = FixedMath.divide(px1, dx2);
                            }
                            this.yPositions[0] = Track.coordY[seg1] + FixedMath.multiply(t, dy2);
                        } else {
                            if (dy2 != 0) {
                                t = FixedMath.divide(py1, dy2);
                            }
                            if (this.powerUps[3] && FixedMath.multiply(t, dx2) < 0) {
                                int proj = (px1 * this.normalX >> 12) + (py1 * this.normalY >> 12);
                                this.xPositions[0] -= proj * this.normalX >> 12;
                                this.yPositions[0] -= proj * this.normalY >> 12;
                            } else {
                                this.xPositions[0] = Track.coordX[seg1] + FixedMath.multiply(t, dx2);
                            }
                        }
                    } else {
                        int proj;
                        // On surfaces facing +y the lead is only pushed out when it has gone
                        // through; power-up 3 instead stops forward x motion and places it on the
                        // segment toward the previous point.
                        if ((proj = (px1 * this.normalX >> 12) + (py1 * this.normalY >> 12)) < 0) {
                            this.xPositions[0] -= proj * this.normalX >> 12;
                            this.yPositions[0] -= proj * this.normalY >> 12;
                        } else if (this.powerUps[3]) {
                            if (this.velocityX > 0) {
                                this.velocityX = 0;
                            }
                            int dx2 = Track.coordX[seg1 - 1] - Track.coordX[seg1];
                            int dy2 = Track.coordY[seg1 - 1] - Track.coordY[seg1];
                            int t = 0;
                            if (Math.abs(dx2) > Math.abs(dy2) && this.velocityX <= 0) {
                                if (dx2 != 0) {
                                    t = FixedMath.divide(px1, dx2);
                                }
                                this.yPositions[0] = Track.coordY[seg1] + FixedMath.multiply(t, dy2);
                            } else {
                                if (dy2 != 0) {
                                    t = FixedMath.divide(py1, dy2);
                                }
                                this.xPositions[0] = Track.coordX[seg1] + FixedMath.multiply(t, dx2);
                            }
                        }
                    }
                }
                // Record a new history point once the lead has travelled far enough; trailing segments follow it.
                int deltaX = this.xPositions[0] - this.history[this.historyIndex][0] >> 6;
                int deltaY = this.yPositions[0] - this.history[this.historyIndex][1] >> 6;
                int travel = FixedMath.sqrt(deltaX * deltaX + deltaY * deltaY);
                if (travel > 122880) {
                    int oldX = this.history[this.historyIndex][0] >> 12;
                    int oldY = this.history[this.historyIndex][1] >> 12;
                    this.historyIndex = (this.historyIndex + 1) % 5;
                    // Weight of the lead in the new entry as a 12-bit fraction: travel of 245760
                    // gives 122880/60 = 2048, placing the entry halfway from the old one.
                    int step = 122880 / (travel >> 12);
                    int inv = 4096 - step;
                    this.history[this.historyIndex][0] = (this.xPositions[0] >> 12) * step + oldX * inv;
                    this.history[this.historyIndex][1] = (this.yPositions[0] >> 12) * step + oldY * inv;
                    this.history[this.historyIndex][2] = this.segmentIndices[0];
                    this.history[this.historyIndex][5] = 0;
                    int groundY;
                    // In the air the fall limit is the track height under the new entry's x;
                    // segments under 64 wide give extreme limits instead of dividing by a tiny
                    // width.
                    if (this.airborne) {
                        int segIndex = this.segmentIndices[0];
                        int x = this.history[this.historyIndex][0];
                        int y0 = Track.coordY[segIndex];
                        int x0 = Track.coordX[segIndex];
                        int y1 = Track.coordY[segIndex + 1];
                        int w = Track.coordX[segIndex + 1] - x0 >> 6;
                        if (w < 64) {
                            groundY = w == 0 ? -16777216 : 16777216;
                        } else {
                            groundY = y0 + ((y1 - y0) * ((x - x0) / w) >> 6);
                        }
                    } else {
                        groundY = this.history[this.historyIndex][1];
                    }
                    this.history[this.historyIndex][3] = groundY;
                    // The fall limit never sits above the point itself.
                    if (this.history[this.historyIndex][3] < this.history[this.historyIndex][1]) {
                        this.history[this.historyIndex][3] = this.history[this.historyIndex][1];
                    }
                    travel -= 122880;
                }
                // Fraction toward the next spacing, with 122880/30 = 4096: travel 61440 gives
                // 2048, so each trailing segment sits halfway between consecutive history entries.
                int stepA = travel / 30;
                int stepB = 4096 - stepA;
                int index = this.historyIndex;
                int prevX = this.history[index][0] >> 12;
                int prevY = this.history[index][1] >> 12;
                int i;
                for (i = 1; i < this.segmentCount; i++) {
                    // Walks the ring backwards from the newest entry, wrapping from 0 to 4.
                    --index;
                    if (index < 0) {
                        index = 4;
                    }
                    int nextX = this.history[index][0] >> 12;
                    int nextY = this.history[index][1] >> 12;
                    this.xPositions[i] = nextX * stepB + prevX * stepA;
                    this.yPositions[i] = nextY * stepB + prevY * stepA;
                    this.segmentIndices[i] = this.history[index][2];
                    prevX = nextX;
                    prevY = nextY;
                }
                // Each trailing segment faces the segment ahead of it.
                for (i = 1; i < this.segmentCount; i++) {
                    this.angles[i] = steerAngle(this.xPositions[i - 1] - this.xPositions[i], this.yPositions[i - 1] - this.yPositions[i], this.angles[i]);
                }
                // History points fall under gravity, at half rate when the lead is off the
                // surface, and never past their column 3 limit; skipped while power-up 3 clings to
                // a surface facing +y.
                if (this.normalY <= 0 || !this.powerUps[3]) {
                    for (i = 0; i < this.history.length; i++) {
                        this.history[i][5] += !this.grounded ? this.gravity >> 1 : this.gravity;
                        this.history[i][1] += this.history[i][5];
                        this.history[i][1] = Math.min(this.history[i][3], this.history[i][1]);
                    }
                }
                // Scoring and best-value records run only when the game is not paused and
                // Display.state is not 52.
                if (!GameCore.isPaused() && Display.state != 52) {
                    if (this.flipMeter > PlayerStats.maxFlip) {
                        PlayerStats.maxFlip = this.flipMeter;
                    }
                    if (this.stuntTimer > 0) {
                        this.stuntTimer -= 20;
                        if (this.stuntTimer <= 0) {
                            this.landingCount = 1;
                            this.stuntCount = 1;
                        }
                    }
                    // A penalty from losing a segment blocks flip scoring until flipMeter drops to
                    // 500, resets both counters and stops targetHeight from staying negative.
                    if (this.penalty > 0) {
                        this.penalty = 0;
                        this.wasBig = true;
                        this.landingCount = 1;
                        this.stuntCount = 1;
                        if (this.targetHeight < 0) {
                            this.targetHeight = 0;
                        }
                    } else {
                        // Counts each rise to highThreshold once; it is re-armed only after speed
                        // falls to lowThreshold or below.
                        if (this.speed >= LevelData.highThreshold) {
                            if (!this.wasHigh) {
                                this.landingCount++;
                                this.stuntTimer = 5000;
                                this.wasHigh = true;
                            }
                        } else if (this.speed <= LevelData.lowThreshold) {
                            this.wasHigh = false;
                        }
                        // Counts once per flight of at least 100 air steps above speed 2048;
                        // stuntTimer then gives 250 steps before both counters reset to 1.
                        if (!this.grounded && this.airSteps * 20 >= 2000 && this.speed > 2048) {
                            if (!this.wasFast) {
                                this.stuntCount++;
                                this.stuntTimer = 5000;
                                this.wasFast = true;
                            }
                        } else {
                            this.wasFast = false;
                        }
                        // Adds flip score on every step above 500 unless a penalty came since
                        // flipMeter last dropped to 500 or below.
                        if (this.flipMeter > 500) {
                            if (!this.wasBig) {
                                this.raiseTarget((this.flipMeter * LevelData.scoreMul) * (this.difficulty * this.steerMode));
                            }
                        } else {
                            this.wasBig = false;
                        }
                        if (this.airSteps > 0) {
                            this.raiseTarget((20 * (LevelData.scoreBase << 12) / LevelData.scoreDivisor) * (this.difficulty * this.steerMode));
                        }
                    }
                    if (this.targetHeight != this.height) {
                        int diff = this.targetHeight - this.height;
                        // Moves a quarter of the gap, at least 1: target 100 from 0 gives 25, then
                        // 43.
                        int step = Math.max(1, Math.abs(diff) >> 2);
                        if (diff > 0) {
                            this.height += step;
                        } else {
                            this.height -= step;
                        }
                    }
                }
                // lastX is not updated while airborne, so the first step back on the track
                // measures the x gained across the whole flight.
                if (!this.airborne) {
                    int distanceX = this.xPositions[0] - this.lastX;
                    this.lastX = this.xPositions[0];
                    if (distanceX > this.maxDistanceX) {
                        this.maxDistanceX = distanceX;
                        int converted;
                        if ((converted = FixedMath.multiply(this.maxDistanceX, Track.distanceScale)) > PlayerStats.bestDistance) {
                            PlayerStats.bestDistance = converted;
                        }
                    }
                }
                // Climbs 1 per step while airborne or flipping hard, otherwise falls 1, and stays
                // between 0 and 20.
                this.comboMeter += (!this.airborne && this.flipMeter <= 500) ? -1 : 1;
                this.comboMeter = Math.min(this.comboMeter, 20);
                this.comboMeter = Math.max(this.comboMeter, 0);
                if (this.state == 0) {
                    // Within 6 points of lastSegment the run ends in state 3; between 6 and 12
                    // points, x speed is trimmed each step.
                    boolean isNearEdge = this.segmentIndices[0] > this.lastSegment - 6;
                    boolean isApproachingEnd = !isNearEdge && this.segmentIndices[0] > this.lastSegment - 12;
                    if (isNearEdge) {
                        this.stateTime = 0;
                        this.brakePower *= 15;
                        if (isNearEdge) {
                            this.state = 3;
                        }
                    } else if (isApproachingEnd) {
                        // Speed 20480 gives 150, so factor 100 - 3 = 97 and velocityX keeps 97
                        // percent.
                        int speedPercent = (this.speed * 30) >> 12;
                        if (speedPercent > 100) {
                            int factor = 100 - speedPercent / 40;
                            this.velocityX = (this.velocityX * factor) / 100;
                        }
                    }
                }
            }
            this.updateCamera();
            this.elapsed += 20;
            // Can go negative; boosting only checks whether it is above zero.
            this.boostTimer -= 20;
            int i;
            if (this.segmentCount > 0) {
                for (i = 0; i < this.segmentCount; i++) {
                    int sin = FixedMath.sin(this.angles[i]);
                    int cos = FixedMath.cos(this.angles[i]);
                    // Offset point behind each segment, rotated by the segment angle with 9 and 5
                    // units along the cosine and sine.
                    this.trailX[i] = this.xPositions[i] - cos * 9 - sin * 5;
                    this.trailY[i] = this.yPositions[i] + sin * 9 - cos * 5;
                }
                if ((this.speed * 30) >> 12 < 150 && this.wheelState == 2) {
                    this.wheelState = 0;
                }
                int x = this.trailX[0];
                int y = this.trailY[0];
                int angle = this.angles[0];
                if (this.angleHistory[this.historyHead] != angle) {
                    this.historyHead = (this.historyHead + 1) % 150;
                    this.angleHistory[this.historyHead] = angle;
                }
                this.xHistory[this.historyHead] = x;
                this.yHistory[this.historyHead] = y;
            }
            if (this.segmentCount > 0 && this.trailActive != 0) {
                int sin = FixedMath.sin(this.angles[0]);
                int cos = FixedMath.cos(this.angles[0]);
                int x = this.xPositions[0] - cos * 9 - sin * 5;
                int y = this.yPositions[0] + sin * 9 - cos * 5;
                int angle = this.angles[0];
                if (this.trailHistoryAngle[this.trailHead] != angle) {
                    this.trailHead = (this.trailHead + 1) % 150;
                    this.trailHistoryAngle[this.trailHead] = angle;
                }
                this.trailHistoryX[this.trailHead] = x;
                this.trailHistoryY[this.trailHead] = y;
            }
            // Counts up to six active conditions; each step adds 20 per live segment per
            // condition, doubled by power-up 9. Three segments with two conditions add 120.
            int stateBonus = (this.flipMeter * 30) >> 12;
            int activeFlags = 0;
            activeFlags += stateBonus > 1 ? 1 : 0;
            activeFlags += this.powerUps[10] ? 1 : 0;
            activeFlags += (this.powerUps[0] || this.powerUps[7]) ? 1 : 0;
            activeFlags += this.airborne ? 1 : 0;
            activeFlags += Track.isSpecial(this.segmentIndices[0]) ? 1 : 0;
            activeFlags += this.speed > LevelData.highSpeed ? 1 : 0;
            if (activeFlags > 0) {
                int multiplier = this.powerUps[9] ? 2 : 1;
                this._pendingScore += 20 * this.segmentCount * activeFlags * multiplier;
            }
        }
        // Only whole thousands move into distance and the remainder carries: 2350 adds 2 and keeps
        // 350. Exactly 1000 waits for the next call.
        if (this._pendingScore > 1000) {
            this.addDistance(this._pendingScore / 1000);
            this._pendingScore %= 1000;
        }
        if (this.powerUps[10]) {
            Effects.spawn(0, this.xPositions[0]);
        }
    }

    /**
     * Start minus current, so the value is positive when the lead moved toward smaller x during
     * the last call.
     */
    public final int getMoveX() {
        return this.startXSnap - this.xPositions[0];
    }

    public final int getMoveY() {
        return this.startYSnap - this.yPositions[0];
    }

    /**
     * Keeps the current angle for near-zero vectors. Otherwise scales the atan2 result by 360/4096
     * to degrees, adds 270 and wraps values above 360 once.
     */
    private static int steerAngle(int dx, int dy, int current) {
        int len = FixedMath.hypot(dx, dy);
        if (len < FixedMath.divide(5, 10)) {
            return current;
        }
        int angle = 270 + (360 * FixedMath.atan2(FixedMath.divide(dx, len), FixedMath.divide(dy, len), false) >> 12);
        if (angle > 360) {
            angle -= 360;
        }
        return angle;
    }

    /**
     * Blends toward target by weight/4096, first shifting one angle down by 360 when they are more
     * than 180 apart so the blend takes the short way. Current 350, target 10 and weight 1024 give
     * (-10*3072 + 10*1024)>>12 = -5, so the result can be negative.
     */
    private static int lerpAngle(int target, int current, int weight) {
        int otherWeight = 4096 - weight;
        if (Math.abs(current - target) > 180) {
            if (current > target) {
                current -= 360;
            } else {
                target -= 360;
            }
        }
        return ((current * otherWeight) + (target * weight)) >> 12;
    }

    // Approximates the velocity magnitude as max + 13/32 * min.
    private final void updateSpeedMeter() {
        int low = Math.abs(this.velocityX);
        int high = Math.abs(this.velocityY);
        if (low > high) {
            int tmp = high;
            high = low;
            low = tmp;
        }
        // For velocity (3000, -4000) this gives 4000 + (39000>>5) = 5218 against a true 5000; the
        // highest value is also kept in PlayerStats.peakSpeed.
        this.speed = high + (low * 13 >> 5);
        if (this.speed > PlayerStats.peakSpeed) {
            PlayerStats.peakSpeed = this.speed;
        }
    }

    public final int getSegmentX(int index) {
        return this.xPositions[index];
    }

    public final int getSegmentY(int index) {
        return this.yPositions[index];
    }

    /**
     * Removes segments from the tail. When the last one goes, removeSegment calls crash again,
     * which finds none left and only sets state 1 and stateTime 0 again.
     */
    public final void crash(boolean immediate) {
        this.state = 1;
        this.stateTime = 0;
        while (this.segmentCount > 0) {
            this.removeSegment(this.segmentCount - 1, immediate);
        }
    }

    private void removeSegment(int index, boolean immediate) {
        // Count drops before the sink call, so the sink receives a segment that has just left the
        // live range.
        this.segmentCount--;
        this.dropSegment(index, immediate);
        if (this.segmentCount == 0) {
            this.crash(immediate);
        }
    }

    /**
     * A type is entered in powerUpOrder only when it is not already active, and reactivation just
     * restarts its timer from LevelData.powerUpDurations.
     */
    public final void activatePowerUp(int type) {
        if (type != 2 && !this.powerUps[type]) {
            this.powerUpOrder[this.powerUpCount] = type;
            ++this.powerUpCount;
        }
        this.powerUps[type] = true;
        this.powerUpTimers[type] = LevelData.powerUpDurations[type];
        switch (type) {
            case 0: {
                // Power-up 0 scales the level's base push and drag by LevelData percentages rather
                // than compounding the current values.
                this.pedalPower = LevelData.table[this.trackIndex][0] * LevelData.pedalScale / 100;
                this.boostPower = LevelData.table[this.trackIndex][1] * LevelData.boostScale / 100;
                this.dragCoeff = LevelData.table[this.trackIndex][2] * LevelData.dragScale / 100;
                this.wheelState = 1;
                break;
            }
            case 2: {
                this.steerMode = LevelData.steerModeDefault;
                break;
            }
            case 3: {
                this.ceiling = -10240000;
                this.floor = -10240000;
                break;
            }
            case 4: {
                this.ceiling = -10240000;
                this.floor = -10240000;
                break;
            }
            case 5: 
            case 6: {
                if (type == 6) {
                    this.upEnabled = false;
                    this.downEnabled = false;
                    // Set before the scan, so a power-up cancelled there gets its drag back.
                    this.dragCoeff = 0;
                    // Type 6 scans from the lead's track point to the first hazard point, then to
                    // the end of that hazard run. Reaching the end of the track in either scan
                    // cancels the power-up at once.
                    int length = Track.coordX.length;
                    int startIdx = this.segmentIndices[0];
                    this.scanIndex = this.segmentIndices[0];
                    // Find the next hazard stretch and compute a launch velocity that clears it.
                    while (this.scanIndex < length) {
                        if (Track.isHazard(this.scanIndex)) break;
                        ++this.scanIndex;
                    }
                    if (this.scanIndex == length) {
                        this.deactivatePowerUp(type);
                    } else {
                        int lastGoodSegment = this.scanIndex - 1;
                        while (this.scanIndex < length) {
                            if (!Track.isHazard(this.scanIndex)) break;
                            ++this.scanIndex;
                        }
                        if (this.scanIndex == length) {
                            this.deactivatePowerUp(type);
                        } else {
                            // Height gap between the first point past the hazards and the last
                            // point before them, reduced by 1024*104 and, for type 6, by a further
                            // penaltyPercent of that amount.
                            int y = Track.getCoordY(this.scanIndex) - Track.getCoordY(lastGoodSegment) - 1024 * 104;
                            if (type == 6) {
                                y -= LevelData.penaltyPercent * (1024 * 104) / 100;
                            }
                            // Vertical launch speed that carries the racer from the last
                            // non-hazard segment to the first one after the stretch. 491520 is 120
                            // in 12-bit fixed point, and launchTimeSquared is that value squared, so the
                            // gravity term 224 × launchTimeSquared is taken off the height gap before
                            // dividing by 120.
                            this.velocityY = FixedMath.divide(y - FixedMath.multiply(224, launchTimeSquared), 491520);
                            if (type == 5) {
                                int x = Track.coordX[this.scanIndex] - Track.coordX[startIdx] + 1024 * 104;
                                this.velocityX = FixedMath.divide(x, 491520);
                            }
                        }
                    }
                }
                else {
                    // Power-up 5 halves gravity from 448 to 224.
                    this.gravity = 224;
                }
                break;
            }
        }
    }

    /**
     * Clears the flag and undoes the tuning change for the type; type 2 is skipped in the order
     * list because it is never entered there.
     */
    private void deactivatePowerUp(int type) {
        if (type != 2) {
            int i;
            // Clears every entry of the type, then moves the entries after the gap one slot left
            // and sets the last to -1.
            for (i = 0; i < 13; ++i) {
                if (this.powerUpOrder[i] != type) continue;
                this.powerUpOrder[i] = -1;
                --this.powerUpCount;
            }
            for (i = 0; i < 12; ++i) {
                if (this.powerUpOrder[i] != -1) continue;
                this.powerUpOrder[i] = this.powerUpOrder[i + 1];
                this.powerUpOrder[i + 1] = -1;
            }
            this.powerUpOrder[12] = -1;
        }
        this.powerUps[type] = false;
        switch (type) {
            case 0: {
                this.pedalPower = LevelData.table[this.trackIndex][0];
                this.boostPower = LevelData.table[this.trackIndex][1];
                this.dragCoeff = LevelData.table[this.trackIndex][2];
                this.wheelState = 0;
                break;
            }
            case 2: {
                this.steerMode = 1;
                break;
            }
            case 3: {
                // Leaving power-up 3 snaps the lead to its segment's track point and restores the
                // limits the run started with.
                this.xPositions[0] = Track.coordX[this.segmentIndices[0]];
                this.yPositions[0] = Track.coordY[this.segmentIndices[0]];
                this.ceiling = this.baseCeiling;
                this.floor = this.baseFloor;
                break;
            }
            case 4: {
                this.ceiling = this.baseCeiling;
                this.floor = this.baseFloor;
                break;
            }
            case 5: 
            case 6: {
                if (type == 5) {
                    // Back to the gravity the run started with.
                    this.gravity = 448;
                } else {
                    this.upEnabled = true;
                    this.downEnabled = true;
                    // Drag returns to the level row value, undoing the zero set on activation.
                    this.dragCoeff = LevelData.table[this.trackIndex][2];
                }
                break;
            }
        }
    }

    /**
     * Subtracts dt from each timed active power-up and ends it once its timer reaches zero or
     * below.
     */
    public final void tickPowerUps(int dt) {
        for (int i = 0; i < 13; ++i) {
            // Types whose expiresByTime flag is false (6 and 11) never expire here; they end only
            // through deactivatePowerUp.
            if (!this.powerUps[i] || !expiresByTime[i]) continue;
            this.powerUpTimers[i] -= dt;
            if (this.powerUpTimers[i] > 0) continue;
            this.deactivatePowerUp(i);
        }
    }

    /**
     * State 2 freezes the physics; isCrashed reports true after 75 more steps.
     */
    public final void land() {
        this.airSteps = 0;
        this.stateTime = 0;
        this.wheelState = 0;
        this.state = 2;
    }

    /**
     * Hands the segment's position, track index, level, the immediate flag and its index to sink,
     * which must be set before any drop.
     */
    private void dropSegment(int index, boolean immediate) {
        sink.accept(this.xPositions[index], this.yPositions[index], this.segmentIndices[index], this.segmentLevels[index], immediate, index);
    }
}
