/*
 * Loads a binary resource of frame indexes, per-entry codes and offsets, and two kinds of
 * sequences, then moves between states driven by key numbers and reports each key to a
 * GameListener. load parses the header and follows frameOffsets to read each loop sequence and
 * each two-entry transition. step maps a key to a state through frameIndexes and keeps a history
 * stack when recordHistory is set. getProgressPercent reports a timed transition's progress from
 * duration, elapsed and remaining.
 */
import javax.microedition.lcdui.Image;

public final class AnimationPlayer {

    byte[] data;

    private short[] frameIndexes;    // フレームインデックス表（開始位置を保持）
    short[] loopFrames;
    short[] frameOffsets;
    short[] keyFrames;
    byte[] frameCodes;

    MenuList animator;
    MenuList[] sprites;

    short[][] frameSequences;
    short[][] loopSequences;
    short[][] transitionSequences;
    byte[] frameValues;

    /**
     * Stack sized to the total entry count, with historyLength as its top.
     */
    short[] history;
    int historyLength;

    short[] stateMap;

    GameListener listener; // リスナー（参照のコピー）

    int duration;
    int startValue, endValue, remaining;
    int elapsed;

    boolean active;
    boolean reversed, timedTransition, recordHistory; // フラグ設定用

    int currentFrame, currentKey;

    /**
     * Entries share one numbering: 0 to spriteCount-1 are sprites, loops start at sequenceBase,
     * and transitions start at transitionBase.
     */
    int spriteCount, sequenceBase;
    int loopCount, transitionBase;

    public AnimationPlayer(int id, GameListener listener) {
        currentFrame = -1;
        currentKey = -1;
        load(id, listener);
    }

    private void load(int id, GameListener listener) {

        this.listener = listener;

        byte[] data = this.data = Device.loadResource(id);

        int pos = 0;

        // Layout: a count byte, one skipped byte, count big-endian shorts, one skipped byte, then
        // three count bytes. With frameCount 2, the three counts sit at bytes 7, 8 and 9.
        int frameCount = data[pos++] & 0xff;
        pos++;  // 1バイト読み飛ばす

        frameIndexes = new short[frameCount];
        for (int i = 0; i < frameCount; i++) {
            // Big-endian: the bytes 0x01 0x2C give 300.
            frameIndexes[i] = (short)(((data[pos++] & 0xff) << 8) | (data[pos++] & 0xff));
        }
        pos += 1;

        spriteCount = data[pos++] & 0xff;
        sequenceBase = spriteCount;
        loopCount = data[pos++] & 0xff;
        transitionBase = sequenceBase + loopCount;
        int transitionCount = data[pos++] & 0xff;
        int totalCount = spriteCount + loopCount + transitionCount;

        frameCodes = new byte[totalCount];
        for (int i = 0; i < totalCount; i++) {
            frameCodes[i] = data[pos++];
        }

        frameOffsets = new short[totalCount];
        for (int i = 0; i < totalCount; i++) {
            frameOffsets[i] = (short)(((data[pos++] & 0xff) << 8) | (data[pos++] & 0xff));
        }

        // Read without advancing pos; it is the last header byte used.
        currentKey = data[pos] & 0xff;


        sprites = new MenuList[spriteCount];
        frameSequences = new short[spriteCount][];
        loopSequences = new short[loopCount][];
        transitionSequences = new short[transitionCount][];
        frameValues = new byte[spriteCount];

        // index runs in the shared numbering, and the loaders subtract sequenceBase or
        // transitionBase to get back to array slots.
        int index = sequenceBase;
        for (int i = 0; i < loopCount; i++) {
            loadSequence(index++);
        }

        for (int i = 0; i < transitionCount; i++) {
            loadTransition(index++);
        }


        history = new short[spriteCount + transitionCount + loopCount];
        historyLength = 0;
        recordHistory = false;
    }

    /**
     * The initial currentFrame of -1 falls outside the range, so no frame value is saved before
     * the first frame is set.
     */
    final boolean isSpriteFrame(int i) {
        if (i >= 0 && i < spriteCount) {
            return true;
        }
        return false;
    }

    /**
     * Each record is a 4-byte big-endian index plus a type byte, so count 2 returns pos + 10.
     * images[0] is filled only when some index is not -1 and no type is 2 or 3. Types 0 and 1 load
     * images, and any other type leaves its slot null.
     */
    static int readImages(byte[] data, int pos, int count, Image[][] images, AnimatedSprite[] animations) {
        images[0] = null;
        animations[0] = null;
        int[] assetIndices = new int[count];
        byte[] assetTypes = new byte[count];

        int anyAsset = 0;
        int anyAnimation = 0;

        for (int i = 0; i < count; i++) {
            assetIndices[i] = (((data[pos++] & 0xFF) << 24)) | (((data[pos++] & 0xFF) << 16)) | (((data[pos++] & 0xFF) << 8)) | ((data[pos++] & 0xFF) << 0);
            anyAsset |= (assetIndices[i] != -1) ? 1 : 0;
            assetTypes[i] = data[pos++];
            anyAnimation |= ((assetTypes[i] == 2) || (assetTypes[i] == 3)) ? 1 : 0;
        }

        if ((anyAsset != 0) && (anyAnimation == 0)) {
            images[0] = new Image[count];
            for (int i = 0; i < count; i++) {
                Image image = null;
                if (assetTypes[i] == 0) {
                    image = Device.getImage(assetIndices[i]);
                } else if (assetTypes[i] == 1) {
                    image = Device.getImage(assetIndices[i]);
                }
                images[0][i] = image;
            }
        }
        return pos;
    }

    final void loadSequence(int index) {
        byte[] data = this.data;
        // A count byte is followed by that many entry bytes, and 255 is stored as -1.
        int pos = frameOffsets[spriteCount + (index - sequenceBase)];
        int count = data[pos++] & 0xFF;
        short[] sequence = new short[count];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = (short)(data[pos++] & 0xFF);
            if (sequence[i] == 255) {
                sequence[i] = -1;
            }
        }

        loopSequences[index - sequenceBase] = sequence;
    }

    final void loadTransition(int index) {
        byte[] data = this.data;
        // Each transition is two bytes, and either one becomes -1 when it is 255.
        int pos = frameOffsets[spriteCount + loopCount + (index - transitionBase)];
        short[] transition = new short[2];
        transition[0] = (short)(data[pos++] & 0xFF);
        transition[1] = (short)(data[pos++] & 0xFF);
        if (transition[0] == 255) {
            transition[0] = -1;
        }
        if (transition[1] == 255) {
            transition[1] = -1;
        }
        transitionSequences[index - transitionBase] = transition;
    }


    /**
     * prevState is read before the key checks, so -3 restores currentKey to the top history entry
     * and pops it. -1 does nothing, and -2 replays the first entry of loopFrames.
     */
    final void step(int key) {
        short prevState = -1;
        if (historyLength > 0) {
            prevState = history[historyLength - 1];
        }

        if (key == -1) {
            return;
        }

        if (key == -2) {
            if ((loopFrames != null) && (loopFrames.length > 0)) {
                step(loopFrames[0]);
            }
            return;
        }

        if (key == -3) {
            active = false;
            currentKey = prevState;
            historyLength--;
            return;
        }

        if (key >= 0) {

            short state = frameIndexes[key];
            // A frameIndexes value of -1 leaves the state unchanged, but the listener is still
            // called below.
            if (state != -1) {
                active = true;
                currentKey = state;

                if (isSpriteFrame(currentFrame)) {
                    // animator must be non-null whenever currentFrame is a sprite entry.
                    frameValues[currentFrame] = (byte)animator.getSelectedIndex();
                }
                // If the new state equals the top history entry, the step counts as a return and
                // pops it instead of pushing.
                if (prevState == state) {
                    active = false;
                    historyLength--;
                }
                else if (recordHistory) {
                    history[historyLength++] = (short)(currentFrame);
                }
            }

            listener.onFrameChange(key); // Called each time
        }
    }



    /**
     * The null check makes a second release of the same index do nothing.
     */
    final void releaseSprite(int index) {
        if (sprites[index] != null) {
            sprites[index].clearAll();
            sprites[index] = null;
        }
    }


    /**
     * duration must be non-zero when timedTransition is set. For example, remaining 40, duration
     * 10 and elapsed 5 give 60 + 20 = 80 reversed and 60 * 5 / 10 = 30 forward. Forward progress
     * stops at 60 unless elapsed equals duration and ImageLoader has nothing pending, in which
     * case it reports 100. Without a timed transition, it reports 100 once
     * Display.pendingSelection is above -1 and -1 otherwise.
     */
    public final int getProgressPercent() {

        final int startPercent = 100 - remaining;
        int percent = -1; // Default value

        if (timedTransition) {
            if (reversed) {
                percent = startPercent + (remaining * elapsed / duration);
            } else {
                percent = (startPercent * elapsed) / duration;

                if ((elapsed == duration) && (ImageLoader.pendingCount() == 0)) {
                    percent = 100;
                }
            }
        } else if (Display.pendingSelection > -1) {
            percent = 100;
        }

        return percent;
    }
}
