/*
 * Builds a track from a binary resource. loadSegment reads delta-encoded control nodes and joins
 * each pair with a cubic Hermite curve, which subdivide refines adaptively. It pads the curve with
 * straight lead-in and run-out points and flattens everything into the shared static arrays
 * coordX, coordY, headings, turnRates and pointFlags. It also splits the points into runs at
 * cornerIndices, records the first and last hazard points, queues effect entries with Effects, and
 * calls markSparsePoints to mark spaced-out points. All state is static, so loadSegment must run
 * before the accessors, isHazard or resetState are used, and releaseArrays drops the per-point
 * arrays afterwards.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

// Track -- handles track loading and geometry

public final class Track {

    /** Track dimension flag -- true for 3D. */
    private static boolean threeDimensional = true;

    /**
     * (381 << 12) / 25 is 62423 under integer division, so this is FixedMath.divide of ONE by
     * roughly 15.24 in 12-bit fraction form.
     */
    public static final int distanceScale = FixedMath.divide(FixedMath.ONE, (381 << 12) / 25);

    /** Number of points in the track. */
    public static int pointCount = 0;

    /** Track point X coordinates. */
    public static int[] coordX;

    /** Track point Y coordinates. */
    public static int[] coordY;

    /** Per-point flag bytes. */
    public static byte[][] pointFlags;

    /** Auxiliary per-point data. */
    public static int[][] auxA;
    /**
     * Like auxA, this has one row of pointCount entries; loadSegment allocates it and resetState
     * zeroes it.
     */
    public static int[][] auxB;
    public static int[][] auxC;

    /** Per-point heading angles. */
    static int[] headings;

    /** Per-point turn rates (3D only). */
    static short[] turnRates;

    /** Indices where the horizontal direction changes or a screen-width run ends. */
    private static int[] cornerIndices;

    /** Vertical extent of the track. */
    public static int minY;
    /**
     * minY and maxY both start at 0 in loadSegment and are taken over the negated coordY values,
     * so the range always includes 0.
     */
    public static int maxY;

    /**
     * With frame count 0 the entry is trackIndex / 30, so trackIndex must be below 120. Frame
     * count 1 always uses entry 3.
     */
    private static int[] TYPE_CODES = { 0x10001, 0x10002, -1, 0x10003 };

    /**
     * Index of the first point whose flag byte has bit 8 set, or -1 when no point has it;
     * lastFlagged holds the last such index.
     */
    public static int firstFlagged;
    public static int lastFlagged;

    /** Inter-point spacing in fixed-point. */
    private static final int SPACING = 30 << 12;

    /**
     * Sized for 10000 points whatever pointCount is; markSparsePoints sets an entry when the
     * distance walked since the previous mark passes 40 whole units.
     */
    private static boolean[] markedPoints;

    //////////////////////////////////////////////////////////////////////

    public static final void loadSegment(int trackIndex) {
        DataInputStream input = null;

        try {
            if (Display.frameCount == 0)
                input = Device.openStream(TYPE_CODES[trackIndex / 30]);
            else if (Display.frameCount == 1)
                input = Device.openStream(TYPE_CODES[3]);

            // Slot of the track inside its resource, one of 30; for trackIndex 47 the slot is 17.
            int slotIndex = trackIndex % 30;
            int flag;
            short nodeCount, entryCount;
            int[][] nodes;
            int[][] tangents;
            int[] nodeFlags;

            int cornerCount, last, length, now, progress, segNum, at;

            final DataInputStream dataInput = input;
            // Clears the effect queue counters before any new effect entries are added further
            // down.
            Effects.activeCount = 0;
            Effects.queuedCount = 0;
            Effects.headIndex = 0;
            Effects.tailIndex = 0;
            Effects.tickCounter = 0;
            System.gc();

            // Skips one leading byte, then slotIndex four-byte entries of an offset table; the int
            // read next is the distance from just after that entry to the track data. For slot 2
            // it skips 8 bytes, reads bytes 9 to 12 and skips by their value.
            dataInput.read();
            dataInput.skip(slotIndex << 2);
            dataInput.skip(dataInput.readInt());

            // Number of encoded nodes; node 0 is the implicit origin, so the arrays get nodeCount
            // + 1 rows.
            nodeCount = dataInput.readShort();

            // Read track nodes as deltas from the previous node.

            int pointDims = 2;
            if (threeDimensional) pointDims = 3;
            nodes = new int[nodeCount + 1][pointDims];
            tangents = new int[nodeCount + 1][pointDims];
            nodeFlags = new int[nodeCount + 1];

            // First spline point is at the origin.
            nodes[0][0] = 0;
            nodes[0][1] = 0;
            if (threeDimensional) nodes[0][2] = 0;

            tangents[0][0] = 0;
            tangents[0][1] = 0;
            if (threeDimensional) tangents[0][2] = 0;

            for (int i = 1; i < nodeCount + 1; ++i) {

                // Release spent objects every hundred iterations.
                if (i % 100 == 0) System.gc();

                // Each node record is a flag byte followed by two or three signed delta bytes; the
                // flag is cast to byte, so values from 128 up become negative.
                flag = dataInput.read();
                progress = 0;
                flag = (byte)flag;
                nodeFlags[i] = flag;
                int deltaX, deltaY, deltaZ;
                // Deltas are multiplied by 3 and shifted into 12-bit fixed point, so a byte of -5
                // becomes -15 units, -61440 raw.
                deltaX = dataInput.readByte();
                deltaX *= 3;
                deltaX = deltaX << 12;
                deltaY = dataInput.readByte();
                deltaY *= 3;
                deltaY = deltaY << 12;
                deltaZ = 0;
                if (threeDimensional) {
                    deltaZ = dataInput.readByte();
                    deltaZ *= 3;
                    deltaZ = deltaZ << 12;
                }
                // Summing the deltas gives absolute positions relative to the origin node.
                nodes[i][0] = nodes[(i - 1)][0] + deltaX;
                nodes[i][1] = nodes[(i - 1)][1] + deltaY;
                if (threeDimensional)
                    nodes[i][2] = nodes[(i - 1)][2] + deltaZ;
            }

            Vector pointQueue = new Vector();
            Vector flagQueue = new Vector();
            int[] segmentCounts = new int[nodeCount];
            int xMax = 0;

            // Nine evenly spaced lead-in points before the first node.
            for (int i = 0; i < 9; ++i) {
                int[] coordPair;
                if (threeDimensional)
                    coordPair = new int[] { xMax, 0, 0 };
                else
                    coordPair = new int[] { xMax, 0 };
                pointQueue.addElement(coordPair);
                flagQueue.addElement(new Integer(0));
                // After nine points xMax is 9 * SPACING, 270 units, one spacing past the last
                // lead-in point at 240.
                xMax += SPACING;
            }
            for (int i = 0; i < nodeCount + 1; i++) {
                // Shifting every node right by xMax makes the curve start where the lead-in ends;
                // only x moves, while y and z stay relative to the origin.
                nodes[i][0] += xMax;
            }

            int[] bufA, bufB;
            if (threeDimensional) {
                bufB = new int[] { 0, 0, 0 };
            } else {
                bufB = new int[] { 0, 0 };
            }

            // -1 means no hazard point has been seen yet; the point loop below fills these.
            firstFlagged = -1;
            lastFlagged = -1;

            for (int i = 1; i < nodeCount + 1; ++i) {
                if (i % 100 == 0) {
                    System.gc();
                }

                int[] nodeA = nodes[i - 1];
                int[] nodeB = nodes[i];
                // bufA takes the previous node's tangent and bufB gets a fresh array. Each segment
                // therefore starts with the end tangent of the segment before it, and node 0's
                // tangent is the zero vector.
                bufA = bufB;
                if (threeDimensional)
                    bufB = new int[] { 0, 0, 0 };
                else
                    bufB = new int[] { 0, 0 };
                // For interior nodes the tangent points from node i-1 to node i+1. Its horizontal
                // part is scaled by the shorter adjacent segment over that chord, so its length is
                // about that shorter segment's length. The last node gets a zero tangent.
                if (i < nodeCount) {

                    // Tangent along the neighbouring nodes, scaled by the shorter adjacent segment.
                    int x1 = (nodes[i + 1][0] - nodes[i - 1][0]);
                    int y1 = (nodes[i + 1][1] - nodes[i - 1][1]);

                    int mainDist, as, bs;
                    if (threeDimensional) {
                        mainDist = FixedMath.hypot3(x1, y1,
                            (nodes[i + 1][2] - nodes[i - 1][2]));
                    } else {
                        mainDist = FixedMath.approxMagnitude(x1, y1);
                    }

                    as = (nodes[i][0] - nodes[i - 1][0]);
                    bs = (nodes[i][1] - nodes[i - 1][1]);
                    if (threeDimensional) {
                        bs = FixedMath.approxMagnitude3(as, bs,
                            (nodes[i][2] - nodes[i - 1][2]));
                    } else {
                        bs = FixedMath.approxMagnitude(as, bs);
                    }

                    as = (nodes[i + 1][0] - nodes[i][0]);
                    int cs = (nodes[i + 1][1] - nodes[i][1]);
                    if (threeDimensional) {
                        cs = FixedMath.approxMagnitude3(as, cs,
                            (nodes[i + 1][2] - nodes[i][2]));
                    } else {
                        cs = FixedMath.approxMagnitude(as, cs);
                    }

                    int magnitude = 0;
                    magnitude = (bs < cs) ? bs : cs;
                    // magnitude is min(bs, cs) / mainDist; segments of 30 and 60 units around a
                    // 90-unit chord give one third.
                    magnitude = FixedMath.divide(magnitude, mainDist);

                    // The vertical component is scaled by this fixed FixedMath.divide(5, 10)
                    // factor instead of by magnitude.
                    int verticalScale = FixedMath.divide(5, 10);
                    bufB[0] = FixedMath.multiply((nodes[i + 1][0] - nodes[i - 1][0]), magnitude);
                    bufB[1] = FixedMath.multiply((nodes[i + 1][1] - nodes[i - 1][1]), magnitude);
                    if (threeDimensional)
                        bufB[2] = FixedMath.multiply((nodes[i + 1][2] - nodes[i - 1][2]), verticalScale);
                } else {
                    bufB[0] = 0;
                    bufB[1] = 0;
                    if (threeDimensional)
                        bufB[2] = 0;
                }
                // subdivide returns the points from nodeA to nodeB inclusive. nodeB is left out
                // here because the next segment starts with it, and every point takes node i's
                // flag.
                int[][] subdivision = subdivide(nodeA, nodeB, bufA, bufB);
                for (int j = 0; j < subdivision.length - 1; ++j) {
                    pointQueue.addElement(subdivision[j]);
                    flagQueue.addElement(new Integer(nodeFlags[i]));
                }
                // Records how many points segment i-1 put in the queue; the entry loop below sums
                // these to turn a segment number into a point index.
                segmentCounts[i - 1] = subdivision.length - 1;
            }

            // The run-out continues from the last queued point, the final subdivision point before
            // the last node, at that point's height.
            int[] lastPoint = (int[])pointQueue.lastElement();
            int yEnd = lastPoint[1];
            int xEnd = lastPoint[0];
            xEnd += SPACING;

            // Trailing run-out points after the last node.
            for (int i = 0; i < 24; i++) {
                int[] point;
                if (threeDimensional)
                    point = new int[] { xEnd, yEnd, 0 };
                else
                    point = new int[] { xEnd, yEnd };
                pointQueue.addElement(point);
                flagQueue.addElement(new Integer(0));
                xEnd += SPACING;
            }

            Enumeration nodeEnum = pointQueue.elements();
            pointCount = pointQueue.size();
            Enumeration flagsEnum = flagQueue.elements();

            final int pointCount_F = pointCount;
            int modeFlag = 0;
            int pointNum = 0;

            // Drop the previous track's arrays before allocating new ones.
            coordX = null;
            coordY = null;
            coordX = new int[pointCount_F];
            coordY = new int[pointCount_F];
            headings = null;
            headings = new int[pointCount_F];

            if (threeDimensional) {
                turnRates = null;
                turnRates = new short[pointCount_F];
            }

            // Each per-point table has a single row, indexed [0][point].
            pointFlags = new byte[1][pointCount_F];
            auxA = new int[1][pointCount_F];
            auxB = new int[1][pointCount_F];
            auxC = new int[1][pointCount_F];
            int[] zCoords = null;

            if (threeDimensional) {
                zCoords = new int[pointCount];
            }

            Vector cornerList = new Vector(50);
            int segmentStart = 0;
            maxY = 0;
            minY = 0;
            maxY = 0;

            while (nodeEnum.hasMoreElements()) {

                // Release spent objects every hundred iterations.
                if (pointNum % 100 == 0) {
                    System.gc();
                }

                int[] coords = (int[])nodeEnum.nextElement();
                int x = coords[0];
                // Y is negated when stored, so minY and maxY describe the flipped values.
                int y = -coords[1];
                coordX[pointNum] = x;
                coordY[pointNum] = y;

                if (coordY[pointNum] > maxY)
                    maxY = coordY[pointNum];

                // segmentMax is the screen width in 12-bit fixed point. With a 240-pixel screen, a
                // rightward run gets a new corner once x is more than 240 units past segmentStart.
                int segmentMax = Display.getScreenWidth() << 12;
                // modeFlag 0 means x has been increasing and 1 means decreasing; a step against
                // the current direction flips the mode and records a corner here. The pointNum !=
                // 0 test keeps index -1 from being read, and in mode 1 pointNum is already above
                // 0.
                if ((modeFlag == 0 && pointNum != 0 && coordX[(pointNum - 1)] > coordX[pointNum])
                    || (modeFlag != 0 && coordX[(pointNum - 1)] < coordX[pointNum])) {
                    modeFlag = (modeFlag == 0) ? 1 : 0;
                    cornerList.addElement(new Integer(pointNum));
                    segmentStart = coordX[pointNum];
                } else if ((modeFlag == 0 && (coordX[pointNum] - segmentStart) > segmentMax)
                    || (modeFlag != 0 && (coordX[pointNum] - segmentStart) < -segmentMax)) {
                    // A run longer than a screen width in the current direction is also cut, so no
                    // run between corners spans much more than one screen.
                    cornerList.addElement(new Integer(pointNum));
                    segmentStart = coordX[pointNum];
                }
                if (coordY[pointNum] < minY) {
                    minY = coordY[pointNum];
                }
                if (coordY[pointNum] > maxY) {
                    maxY = coordY[pointNum];
                }
                // Flags are consumed in the same order as points, one Integer per point.
                pointFlags[0][pointNum] = ((Integer)flagsEnum.nextElement()).byteValue();
                // isHazard reads the flag stored on the line above, so that flag must be written
                // first.
                if (isHazard(pointNum)) {
                    if (firstFlagged == -1)
                        firstFlagged = pointNum;
                    lastFlagged = pointNum;
                }
                // Point 0 has no predecessor, so headings[0] and turnRates[0] stay 0.
                if (pointNum > 0) {
                    int deltaX = (x - coordX[(pointNum - 1)]);
                    int deltaY = (y - coordY[(pointNum - 1)]);
                    if (threeDimensional) {
                        zCoords[pointNum] = coords[2];
                        // turnRates keeps the raw atan2 result with its 12 fraction bits dropped
                        // and no degree conversion.
                        turnRates[pointNum] = (short)(FixedMath.atan2(deltaX, deltaY, true) >> 12);
                    }
                    int heading = FixedMath.atan2(deltaX, deltaY, true);
                    // The atan2 value is scaled by 360, shifted down 12 bits and offset by -90; an
                    // atan2 result of 1024 gives 90 - 90 = 0.
                    heading = (360 * heading);
                    heading = (heading >> 12) - 90;
                    headings[pointNum] = heading;
                }
                ++pointNum;
            }
            // pointCount closes the final run, so cornerIndices always ends with the point count
            // and every entry serves as an exclusive run end.
            cornerList.addElement(new Integer(pointNum));
            cornerCount = cornerList.size();
            cornerIndices = new int[cornerCount];
            for (int i = 0; i != cornerCount; ++i) {
                cornerIndices[i] = ((Integer)cornerList.elementAt(i))
                    .intValue();
            }

            // Each following entry record is a segment number, a position byte and a type byte,
            // plus one extra byte only for types 9 to 20.
            entryCount = dataInput.readShort();
            Vector entryFlags = new Vector(30);
            Vector entryPositions = new Vector(30);

            // Effects.reset runs after the counters were zeroed above and before any addEffect
            // call.
            Effects.reset();

            for (int i = 0; i < entryCount; ++i) {

                // Release spent objects every hundred iterations.
                if (i % 100 == 0)
                    System.gc();

                // at starts at 8, the last of the nine lead-in points (indices 0 to 8), so segment
                // 0 begins at index 9.
                at = 8;
                segNum = dataInput.readShort();
                now = dataInput.read();
                cornerCount = dataInput.read();

                // Adds the point counts of all earlier segments.
                for (int j = 0; j < segNum; j++)
                    at += segmentCounts[j];
                // length is one point's share of the segment and last is now / 256, both through
                // FixedMath.divide. The loop adds one for each step of length below last, rounding
                // up: with length 512 and last 2048 it runs for j = 0, 512, 1024 and 1536, so at
                // grows by 4. A now of 0 adds nothing.
                length = 4096;
                length = FixedMath.divide(length, (segmentCounts[segNum]) << 12);
                last = 256;
                last = FixedMath.divide(now << 12, last << 12);
                for (int j = 0; j < last; j = j + length)
                    at++;

                // Only type codes 9 to 20 produce effects. 0x10 maps to 9 and 0x11 to 0x0e before
                // effectID = code - 9, and then codes 0x0e and 0x0d swap to effects 4 and 5. So
                // 0x11 ends as effect 4 and 0x0c as effect 3.
                if (cornerCount >= 0x09 && cornerCount <= 0x14) {
                    switch (cornerCount) {
                        case 0x10:
                            cornerCount = 0x09;
                            break;
                        case 0x11:
                            cornerCount = 0x0e;
                            break;
                    }

                    int effectID = cornerCount - 0x9;

                    // This extra byte is read only for codes in range, so records with other codes
                    // are one byte shorter.
                    byte effectPrev = dataInput.readByte();

                    if (cornerCount == 0x0e) {
                        effectID = 4;
                    } else if (cornerCount == 0x0d) {
                        effectID = 5;
                    }

                    // Codes 0x0a and 0x0b (effects 1 and 2) are skipped when GameLoop.netState is
                    // 2 and GameLoop.linkStatus is 0; every other accepted code is always added.
                    if ((cornerCount != 0x0a && cornerCount != 0x0b)
                        || GameLoop.netState != 2
                        || GameLoop.linkStatus != 0) {
                        Effects.getInstance().addEffect(at, effectID, effectPrev);
                    }

                    if (cornerCount == 0x0f) {
                        entryFlags.addElement(new Integer(4));
                        entryPositions.addElement(new Integer(at));
                    }
                }
            }
            // markSparsePoints needs cornerIndices and the coordinates, so it runs after both are
            // complete.
            markSparsePoints();
            System.gc();
            input.close();
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Marks points in markedPoints at intervals of about 40 units of x-plus-y distance. Because
     * currX is always either <= or > prevX, every run except the last only sets inSegment and
     * moves segStart. prevEnd stays 0, so with at least two runs the last pass walks from point 1
     * to the end. With a single run the else branch is taken and nothing is marked.
     */
    private static void markSparsePoints() {
        int segmentPixels = 0;
        markedPoints = new boolean[10000];

        int prevEnd = 0;
        int currX = 0;
        int currY = 0;
        int prevX = 0;
        int prevY = 0;
        boolean inSegment = false;
        int segStart = 0;
        int segEnd = cornerIndices.length;
        for (int i = 0; i != segEnd; i++) {
            int endIndex = cornerIndices[i];

            currX = coordX[segStart] >> 12;
            prevX = coordX[(endIndex - 1)] >> 12;
            if (i != segEnd - 1 && (currX <= prevX || currX > prevX)) {
                inSegment = true;
                segStart = endIndex;
            } else if (inSegment) {
                inSegment = false;
                prevX = coordX[prevEnd];
                prevY = coordY[prevEnd];
                int j = prevEnd + 1;

                while (j < endIndex) {

                    currX = prevX;
                    currY = prevY;
                    prevX = coordX[j];
                    prevY = coordY[j];

                    // Distances are whole units, with fraction bits dropped, in x plus y; the
                    // counter carries over between runs.
                    segmentPixels += Math.abs((prevX - currX) >> 12)
                        + Math.abs((prevY - currY) >> 12);

                    // Steps of 30 units along x reach 60 on the second step, so every second point
                    // is marked and the count restarts at 0.
                    if (segmentPixels > 40) {
                        markedPoints[j] = true;
                        segmentPixels = 0;
                    }
                    ++j;
                }
                prevEnd = endIndex;
            } else {
                prevEnd = endIndex;
                segStart = endIndex;
            }
        }
    }

    /**
     * Evaluates the cubic Hermite curve from P0 to P1, with start and end tangents P0d and P1d, at
     * parameter t, where 4096 is 1. At t = 0 the result is P0, and at t = 4096 the coefficient
     * sums cancel to P1. It writes P0.length components into value, which must be at least that
     * long.
     */
    private static void interpolate(int t, int[] P0, int[] P1, int[] P0d,
        int[] P1d, int[] value) {

        // Cubic Hermite interpolation

        final int t2 = FixedMath.multiply(t, t);
        final int t3 = FixedMath.multiply(t2, t);

        for (int i = 0; i < P0.length; ++i) {
            // Power-basis coefficients: a = 2P0 - 2P1 + P0d + P1d and b = -3P0 + 3P1 - 2P0d - P1d,
            // with c = P0d and d = P0.
            final int P_T3 = 2 * P0[i] - 2 * P1[i] + P0d[i] + P1d[i];
            final int P_T2 = -3 * P0[i] + 3 * P1[i] - 2 * P0d[i] - P1d[i];
            final int P_T = P0d[i];
            final int P = P0[i];

            value[i] = (FixedMath.multiply(P_T3, t3) + FixedMath.multiply(
                P_T2, t2)
                + FixedMath.multiply(P_T, t)) + P;
        }
    }

    /**
     * Returns points along the Hermite segment from P0 to P1 inclusive, adding midpoints in
     * parameter until no chord needs splitting. A chord is split when it is longer than 40 units.
     * It is also split when its direction differs by more than 5 degrees from the previous chord
     * (for the first chord, from the start tangent) and it is longer than 5 units. Each pass
     * inserts null slots that the next pass fills.
     */
    private static final int[][] subdivide(int[] P0, int[] P1, int[] P0d,
        int[] P1d) {
        final int segmentThreshold = 40 << 12;

        // 20480 is 5 << 12, the 5-unit minimum for angle-based splits.
        final int aMagnitude = 20480;
        final int angleThreshold = 5;

        // The null middle slot makes the first pass evaluate the midpoint t = 2048.
        int[][] array = new int[][] { P0, null, P1 };

        int currAngle = 0;
        int currAngleV = 0;
        int[] tvals = new int[] { 0, -1, 4096 }; // Curve parameter of each point.
        int t = 0;
        int magnitude = 0;
        int previousAngle;
        int previousAngleV = 0;
        int i;

        if (threeDimensional)
            magnitude = FixedMath.hypot3(P0d[0], P0d[1], P0d[2]);
        else
            magnitude = FixedMath.hypot(P0d[0], P0d[1]);
        // A zero start tangent, as at node 0 and at the last node, leaves the reference angles at
        // 0.
        if (magnitude > 0) {
            int coeff = FixedMath.divide(P0d[0], magnitude);
            currAngle = FixedMath.atan2(coeff,
                FixedMath.divide(P0d[1], magnitude), false);
            currAngle = (360 * currAngle);
            currAngle = (currAngle >> 12) - 90;
            if (threeDimensional) {
                currAngleV = FixedMath.atan2(coeff, FixedMath.divide(
                    P0d[2], magnitude), false);
                currAngleV = (360 * currAngleV);
                currAngleV = (currAngleV >> 12) - 90;
            }
        } else {
            currAngle = 0;
            if (threeDimensional)
                currAngleV = 0;
        }

        boolean done;

        do {
            done = true;
            Vector pointsToAdd = new Vector(array.length >> 1);

            int previousAngle_F = currAngle;
            int previousAngleV_F = currAngleV;
            for (i = 1; i < array.length; ++i) {
                if (array[i] == null) {
                    // A new point takes the mean parameter of its neighbours; between 0 and 2048
                    // that is 1024.
                    t = (tvals[(i - 1)] + tvals[(i + 1)]) >> 1;
                    // Always three components, even in 2D; interpolate fills only as many as P0
                    // has.
                    int[] point = new int[3];
                    interpolate(t, P0, P1, P0d, P1d, point);
                    array[i] = point;
                    tvals[i] = t;
                }

                int magnitudeX = (array[i][0] - array[(i - 1)][0]);
                int magnitudeY = (array[i][1] - array[(i - 1)][1]);
                int magnitudeZ = 0;
                if (threeDimensional) {
                    magnitudeZ = (array[i][2] - array[(i - 1)][2]);
                    magnitude = FixedMath.hypot3(magnitudeX, magnitudeY,
                        magnitudeZ);
                } else {
                    magnitude = FixedMath.hypot(magnitudeX, magnitudeY);
                }

                int coeff = FixedMath.divide(magnitudeX, magnitude);
                previousAngle = FixedMath.atan2(coeff,
                    FixedMath.divide(magnitudeY, magnitude), false);
                previousAngle = (360 * previousAngle);
                previousAngle = (previousAngle >> 12) - 90;

                previousAngleV = 0;
                if (threeDimensional) {
                    previousAngleV = FixedMath.atan2(coeff,
                        FixedMath.divide(magnitudeZ, magnitude), false);
                    previousAngleV = (360 * previousAngleV);
                    previousAngleV = (previousAngleV >> 12) - 90;
                }
                // && binds tighter than ||, so long chords always split, while angle changes split
                // only chords over aMagnitude.
                if (magnitude > segmentThreshold
                    || ((Math.abs(previousAngle - previousAngle_F) > angleThreshold) || (threeDimensional && (Math
                    .abs(previousAngleV - previousAngleV_F) > angleThreshold)))
                    && magnitude > aMagnitude) {
                    pointsToAdd.addElement(new Integer(i));
                }
                // Each chord's angle becomes the reference for the next chord in the same pass.
                previousAngle_F = previousAngle;
                if (threeDimensional)
                    previousAngleV_F = previousAngleV;
            }
            if (pointsToAdd.size() > 0) {
                done = false;
                // One null slot is inserted in front of every marked index, between that point and
                // its predecessor; with marks {2} in a 3-point array the result is [a0, a1, null,
                // a2].
                int[][] newArr = new int[array.length + pointsToAdd.size()][];
                int[] newArr_t = new int[newArr.length];
                Enumeration e = pointsToAdd.elements();
                int offset = 0;
                int advancedOffset = ((Integer)e.nextElement()).intValue();
                for (i = 0; i < array.length; ++i) {
                    if (i == advancedOffset) {
                        if (e.hasMoreElements()) {
                            advancedOffset = ((Integer)e.nextElement())
                                .intValue();
                        } else {
                            advancedOffset = -1;
                        }
                        ++offset;
                    }
                    newArr[i + offset] = array[i];
                    // tvals of the new null slots stay 0 until the next pass sets them.
                    newArr_t[i + offset] = tvals[i];
                }
                array = newArr;
                tvals = newArr_t;
            }
        } while (!done);

        return array;
    }

    /**
     * Tests bit 1 of the point's flag byte.
     */
    public static boolean isSpecial(int pointIndex) {
        if ((pointFlags[0][pointIndex] & 1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Tests bit 8 of the flag byte; loadSegment uses it to set firstFlagged and lastFlagged.
     */
    public static boolean isHazard(int pointIndex) {
        if ((pointFlags[0][pointIndex] & 8) != 0) {
            return true;
        }
        return false;
    }

    /**
     * This tests the same bit 8 as isHazard.
     */
    public static boolean isLandable(int pointIndex) {
        if ((pointFlags[0][pointIndex] & 8) != 0) {
            return true;
        }
        return false;
    }

    /**
     * markedPoints and pointCount are left as they are, so pointCount still describes the dropped
     * arrays until the next load.
     */
    public static void releaseArrays() {
        coordX = null;
        coordY = null;
        pointFlags = null;
        headings = null;
        cornerIndices = null;
        if (threeDimensional)
            turnRates = null;
        auxA = null;
        auxB = null;
        auxC = null;
    }

    /**
     * Points with bit 8 get their flag byte set to exactly 8, clearing any other bits such as bit
     * 1; other points keep their flags. The aux rows are zeroed for every point below pointCount.
     */
    public static void resetState() {
        for (int i = 0; i < pointCount; ++i) {
            if (isHazard(i)) {
                // The j loops run once, since every table has one row.
                for (int j = 0; j < 1; ++j)
                    pointFlags[0][i] = 8;
            }
            for (int j = 0; j < 1; ++j) {
                auxA[j][i] = 0;
                auxB[j][i] = 0;
                auxC[j][i] = 0;
            }
        }
    }

    /**
     * Returns the raw 12-bit fixed-point x; pointIndex must be below pointCount.
     */
    public static int getCoordX(int pointIndex) {
        return coordX[pointIndex];
    }

    /**
     * Returns the negated y stored by loadSegment.
     */
    public static int getCoordY(int pointIndex) {
        return coordY[pointIndex];
    }
}
