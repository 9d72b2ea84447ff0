/*
 * Holds one board's grid of width × height cells with its counters, cursor and flags, and copies
 * all of it to and from data streams. reset sets up a fresh board with only the first cell filled.
 * advance then fills cells left to right along the cursor's row and moves to the next row not yet
 * done once the row is full. The stream carries no tags, so readState and writeState must keep the
 * same field order and types. Either readState or reset must run before advance, writeState or
 * sumWeights, since they allocate the arrays.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class BoardState {
    /**
     * size is the length of the flat cellValues array.
     */
    public final int width, height, size;

    public int timer;

    public int level;
    public int solved;
    public int moveCount;

    public int multiplier;
    public int score;

    // フラグなど
    public boolean flagB, flagD;
    private boolean flagE, flagF, flagG;

    public boolean stepped;

    public int cursorRow, cursorCol;
    public int targetRow, targetCol;
    public byte lastValue;

    public boolean started;
    public boolean[][] cellFilled;  // セルが埋まっているか
    public int[][] cellIds;         // 行列のidテーブル
    public int[][] cellWeights;
    public int penalty;
    public int combo;

    public boolean[] rowDone;

    /**
     * Row-major: cell (i, j) is at i * width + j, so with width 4, cell (2, 1) is index 9.
     */
    public byte[] cellValues;
    public int[][] cellCosts;

    private boolean[] bonusFlags;
    public boolean[][] cellMarked;

    public int lives;

    public int savedCounter;

    static {
        int[] gammaTable = new int[] {378000, 343000, 293000, 260000, 213000, 164000, 117000, 77000, 32000, 10000, 0};
    }

    public BoardState(int width, int height) {
        this.width = width;
        this.height = height;
        this.size = this.height * this.width;
    }

    /**
     * Each cell takes a boolean, three ints, a byte and a boolean, which is 15 bytes, plus one
     * boolean per row. A 3×3 grid therefore takes 9 * 15 + 3 = 138 bytes.
     */
    public final void readState(DataInputStream in) throws IOException {
        started = in.readBoolean();
        rowDone = new boolean[height];
        cellFilled = new boolean[height][width];
        cellCosts = new int[height][width];
        cellIds = new int[height][width];
        cellWeights = new int[height][width];
        cellValues = new byte[size];

        cellMarked = new boolean[height][width];
        int i, j;
        for (i = 0; i < height; i++) {
            rowDone[i] = in.readBoolean();
            for (j = 0; j < width; j++) {
                cellFilled[i][j] = in.readBoolean();
                cellIds[i][j] = in.readInt();
                cellWeights[i][j] = in.readInt();
                cellCosts[i][j] = in.readInt();
                cellValues[i * width + j] = in.readByte();
                cellMarked[i][j] = in.readBoolean();
            }
        }
        moveCount = in.readInt();
        // Exactly 21 bonus flags are read here and written in writeState.
        bonusFlags = new boolean[21];
        for (i = 0; i < 21; i++) {
            bonusFlags[i] = in.readBoolean();
        }
        timer = in.readInt();
        solved = in.readInt();
        lives = in.readInt();
        cursorRow = in.readInt();
        cursorCol = in.readInt();
        targetRow = in.readInt();
        targetCol = in.readInt();
        lastValue = in.readByte();
        score = in.readInt();
        penalty = in.readInt();
        level = in.readInt();
        score = in.readInt();
        multiplier = in.readInt();
        combo = in.readInt();
        savedCounter = in.readInt();
        flagF = in.readBoolean();
        flagG = in.readBoolean();
        flagB = in.readBoolean();
        flagE = in.readBoolean();
    }

    /**
     * Returns the stream it was given so calls can be chained.
     */
    public final DataOutputStream writeState(DataOutputStream out) throws IOException {
        out.writeBoolean(started);
        for (int i = 0; i < height; i++) {
            out.writeBoolean(rowDone[i]);
            for (int j = 0; j < width; j++) {
                out.writeBoolean(cellFilled[i][j]);
                out.writeInt(cellIds[i][j]);
                out.writeInt(cellWeights[i][j]);
                out.writeInt(cellCosts[i][j]);
                out.writeByte(cellValues[i * width + j]);
                out.writeBoolean(cellMarked[i][j]);
            }
        }
        out.writeInt(moveCount);
        int i;
        for (i = 0; i < 21; ++i) {
            out.writeBoolean(bonusFlags[i]);
        }
        out.writeInt(timer);
        out.writeInt(solved);
        out.writeInt(lives);
        out.writeInt(cursorRow);
        out.writeInt(cursorCol);
        out.writeInt(targetRow);
        out.writeInt(targetCol);
        out.writeByte(lastValue);
        out.writeInt(score);
        out.writeInt(penalty);
        out.writeInt(level);
        out.writeInt(score);
        out.writeInt(multiplier);
        out.writeInt(combo);
        out.writeInt(savedCounter);
        out.writeBoolean(flagF);
        out.writeBoolean(flagG);
        out.writeBoolean(flagB);
        out.writeBoolean(flagE);
        return out;
    }

    public final void reset() {
        int i, j;

        started = true;
        rowDone = new boolean[height];
        cellFilled = new boolean[height][width];
        cellIds = new int[height][width];
        cellWeights = new int[height][width];
        cellCosts = new int[height][width];
        cellValues = new byte[height * width];
        cellMarked = new boolean[height][width];
        for (i = 0; i < height; i++) {
            rowDone[i] = false;
            for (j = 0; j < width; ++j) {
                cellFilled[i][j] = false;
                cellIds[i][j] = 0;
                cellWeights[i][j] = 0;
                cellCosts[i][j] = 0;
                cellValues[i * width + j] = 0;
                cellMarked[i][j] = false;
            }
        }
        // Row 0 starts done with cell (0, 0) filled, and moveCount of 1 counts that cell.
        rowDone[0] = true;
        cellFilled[0][0] = true;
        moveCount = 1;
        bonusFlags = new boolean[21];
        for (i = 0; i < 21; ++i) {
            bonusFlags[i] = false;
        }
        timer = 0;
        solved = 0;
        lives = 0;
        cursorRow = 0;
        cursorCol = 0;
        targetRow = 0;
        targetCol = 0;
        lastValue = 1;
        score = 0;
        penalty = 0;
        level = 0;
        multiplier = 0;
        combo = 0;
        savedCounter = 0;
        flagF = true;
        flagG = true;
        flagB = false;
        flagE = false;
    }

    /**
     * Acts only when the cursor sits on the target. It fills the first empty cell in the cursor's
     * row, moves cursor and target there, and counts a move. cols counts the filled cells before
     * that cell. For a row of 3 cells [filled, filled, empty], column 2 is filled. On the next
     * call cols is 3, so the first row not yet done is marked, its column 0 is filled, and stepped
     * becomes true. If every row is already done, nothing changes and stepped stays false.
     */
    public final void advance() {
        int cols;
        stepped = false;
        if (cursorRow == targetRow && cursorCol == targetCol) {

            cols = 0;
            for (int i = 0; i < width; i++) {
                if (cellFilled[cursorRow][i]) {
                    cols++;
                } else {
                    cellFilled[cursorRow][i] = true;
                    targetCol = i;
                    cursorCol = i;
                    moveCount++;
                    break;
                }
            }
            stepped = false;

            if (cols == width) {
                for (int i = 0; i < height; i++) {
                    if (!rowDone[i]) {
                        rowDone[i] = true;
                        stepped = true;
                        targetRow = i;
                        cursorRow = i;
                        targetCol = cursorCol = 0;
                        cellFilled[cursorRow][cursorCol] = true;
                        moveCount++;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Adds every cell weight; right after reset the result is 0.
     */
    public final int sumWeights() {
        int i, j, result = 0;
        for (i = 0; i < height; i++) {
            for (j = 0; j < width; j++) {
                result += cellWeights[i][j];
            }
        }
        return result;
    }
}
