/**
 * Holds two tables of four rows by fifteen ints, read as rowsA[row][column]. Both arrays are
 * public and static, and final fixes only the outer reference, so callers can read entries and
 * could also overwrite them.
 */
public final class Tables {
    public static final int[][] rowsA = {{37, 47, 47, 47, 47, 30, 25, 25, 25, 23, 55, 64, 74, 57, 57},
                                  {42, 46, 48, 47, 47, 29, 24, 25, 25, 23, 57, 65, 73, 57, 55},
                                  {38, 48, 48, 47, 48, 25, 24, 22, 21, 26, 61, 69, 76, 53, 56},
                                  {35, 47, 47, 47, 47, 21, 21, 18, 18, 18, 67, 73, 78, 60, 57}};

    public static final int[][] rowsB = {{30,  6,  7,  6,  7, 36, 36, 36, 37, 36, 37, 36, 35, 35, 36},
                                  {27,  2,  2,  2,  2, 34, 34, 34, 34, 35, 34, 34, 34, 34, 34},
                                  {25,  3,  3,  3,  4, 33, 32, 33, 33, 33, 32, 34, 34, 34, 34},
                                  {25,  2,  0,  0,  1, 32, 32, 33, 32, 34, 33, 34, 33, 34, 34}};
}
