/*
 * Maps flat adapter positions onto a paged grid whose column and row counts come from a two-entry
 * integer array resource. Positions run page by page, and each page holds columns × rows cells in
 * row-major order, so page, row and column all come from division and remainder by cellCount and
 * columns. A sequential index counts only columns across pages and ignores rows. offsetIndex and
 * getSpanIndices use it to step sideways across page edges, and indexInSameColumn then puts the
 * row back.
 */
package com.alrivia.launcher.recycler;

import android.content.Context;

import com.alrivia.ios.launcher.R;

public class RecyclerGridParams {

    private final int columns, rows, cellCount, resourceId;

    private RecyclerGridParams(int columns, int rows, int resourceId) {
        // Zero in either count would make every division and remainder by columns or cellCount
        // throw.
        if (columns < 1 || rows < 1) {
            throw new IllegalArgumentException("RecyclerGridParams - columns and rows must be greater than 0");
        }
        this.columns = columns;
        this.rows = rows;
        this.cellCount = columns * rows;
        this.resourceId = resourceId;
    }

    public static RecyclerGridParams fromResource(Context context, int resourceId) {
        // The array must hold at least two entries, columns first and rows second; any extra
        // entries are ignored.
        final int[] params = context.getResources().getIntArray(resourceId);
        return new RecyclerGridParams(params[0], params[1], resourceId);
    }

    public static RecyclerGridParams forLayoutKind(Context context, long kind) {
        int resourceId;
        // -1 is the main screen, -2 the bottom bar, anything else a folder
        if (kind == -1L) {
            resourceId = R.array.app_main_params;
        } else if (kind == -2L) {
            resourceId = R.array.app_bottom_params;
        } else {
            resourceId = R.array.app_folder_params;
        }
        return RecyclerGridParams.fromResource(context, resourceId);
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    public int getCellCount() {
        return cellCount;
    }

    public int getResourceId() {
        return resourceId;
    }

    public int rowInPage(int position) {
        // With 4 columns and 20 cells, position 27 is cell 7 of page 1, so its row is 1.
        return (position % cellCount) / columns;
    }

    public int toSequentialIndex(int position) {
        // The row is dropped: with 4 columns and 20 cells, position 27 (page 1, column 3) gives 4
        // × 1 + 3 = 7.
        return (columns * (position / cellCount)) + columnOf(position);
    }

    public boolean isFirstColumn(int position) {
        return columnOf(position) == 0;
    }

    public boolean isLastColumn(int position) {
        return columnOf(position) == columns - 1;
    }

    public int columnOf(int position) {
        return (position % cellCount) % columns;
    }

    public int fromSequentialIndex(int sequentialIndex) {
        // This undoes toSequentialIndex only for row 0: 7 gives page 1, column 3, which is
        // position 23.
        int page = sequentialIndex / columns;
        int column = sequentialIndex % columns;
        return (page * cellCount) + column;
    }

    public int pageOf(int position) {
        return position / cellCount;
    }

    public boolean isSamePage(int a, int b) {
        // Negative positions, such as -1, never count as being on the same page.
        return a >= 0 && b >= 0 && pageOf(a) == pageOf(b);
    }

    public int pageStartIndex(int page) {
        return page * cellCount;
    }

    public int pageEndIndex(int page) {
        return pageStartIndex(page + 1) - 1;
    }

    public int pageStartOf(int position) {
        return pageStartIndex(pageOf(position));
    }

    public int nextPageStartOf(int position) {
        return pageStartIndex(pageOf(position) + 1);
    }

    public int pageEndOf(int position) {
        return nextPageStartOf(position) - 1;
    }

    public int indexInSameColumn(int position, int row) {
        // A row outside the page would land in a neighbouring page, so it is rejected.
        if (row < 0 || row >= rows) {
            throw new IllegalArgumentException("RecyclerGridParams - getPositionInSameColumn: row out of range:" + row + ", max:" + rows);
        }
        // Keeps the page and column of position and replaces its row: with 4 columns and 20 cells,
        // position 27 and row 3 give 20 + 3 + 12 = 35.
        return ((position / cellCount) * cellCount) + ((position % cellCount) % columns) + (columns * row);
    }

    /**
     * Moves that cross the left or right edge go through the sequential index and keep the
     * original row, so they wrap onto the previous or next page. With 4 columns and 20 cells,
     * position 27 plus 2 gives 45 (page 2, row 1, column 1).
     */
    public int offsetIndex(int position, int offset) {
        if (offset == 0) {
            return position;
        }
        final int col = columnOf(position);
        // Negative offsets are checked against the left edge and positive ones against the right
        // edge.
        if (offset < 0 ? col + offset >= 0 : col + offset < columns) {
            return position + offset;
        } else {
            final int row = rowInPage(position);
            return indexInSameColumn(fromSequentialIndex(toSequentialIndex(position) + offset), row);
        }
    }

    public int[] getSpanIndices(int position, int span) {
        // The position here is a sequential index, so the block starts in row 0 of its page.
        int anchor = fromSequentialIndex(position);
        int[] spanIndices = new int[rows * span];
        int i = 0;
        while (i < spanIndices.length) {
            // Each new group of span entries moves the anchor down one row.
            if (i > 0 && i % span == 0) {
                anchor += columns;
            }
            // With 4 columns, 5 rows, sequential position 3 and span 2: anchor 3 gives 3 and 20,
            // then anchor 7 gives 7 and 24, so the second column wraps onto page 1.
            spanIndices[i] = offsetIndex(anchor, i % span);
            i++;
        }
        return spanIndices;
    }

}
