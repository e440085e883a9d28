// Configuration rows of four values each.
interface LevelTable {
    /**
     * Ten rows of four ints; the third column is always zero, the fourth nonzero only in rows 5, 6
     * and 9.
     */
    static final int[][] levelConfig = {
        {0, 0, 0, 0},
        {2, 5, 0, 0},
        {2, 5, 0, 0},
        {2, 5, 0, 0},
        {2, 5, 0, 0},
        {3, 5, 0, 500},
        {3, 5, 0, 500},
        {2, 0, 0, 0},
        {2, 0, 0, 0},
        {6, 5, 0, 1000}
    };
}
