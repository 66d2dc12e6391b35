package unnamed;

/**
 * Cell layouts of the app's own dot code, 149 cells in 13 rows of 11 and 12 cells. Cell types:
 * 0 empty, 1 data bit, 3 corner marker, 4 check bit, 5 fixed bit (first 1, second 0), 6 header
 * bit (the first three select the layout). Anchors give the bitmap's start row, start column, end
 * row and end column, -1 for none. All eight layouts are the same plain one.
 */
public interface CodeTables {

    byte[] LAYOUT = {
        3, 6, 5, 6, 6, 6, 6, 6, 6, 6, 3,
        0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        0, 4, 1, 1, 1, 1, 1, 1, 1, 1, 4, 0,
        3, 4, 4, 4, 4, 4, 4, 4, 5, 4, 3
    };

    byte[][] patterns = { LAYOUT, LAYOUT, LAYOUT, LAYOUT, LAYOUT, LAYOUT, LAYOUT, LAYOUT };

    byte[] NO_BITMAP = { -1, -1, -1, -1 };

    byte[][] anchors = { NO_BITMAP, NO_BITMAP, NO_BITMAP, NO_BITMAP, NO_BITMAP, NO_BITMAP, NO_BITMAP, NO_BITMAP };
}
