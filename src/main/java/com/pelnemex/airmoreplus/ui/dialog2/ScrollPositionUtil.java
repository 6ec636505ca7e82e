/*
 * Computes where a list should be positioned so the item at checkPosition is visible, given the
 * visible range from startIndex up to but not including endIndex and the first item's pixel
 * offset. It returns a Pair of position and offset, and the offset is nonzero only when the
 * current scroll is kept.
 */
package com.pelnemex.airmoreplus.ui.dialog2;

import android.util.Pair;

public class ScrollPositionUtil {
    private static String TAG = "UiUtil";

    public static Pair computeScrollPosition(int startIndex, int endIndex, int firstOffset, int itemWidth, int itemCount, int checkPosition) {
        int visibleCount = endIndex - startIndex;
        int limitCheckPosition = itemCount - visibleCount;
        int resultPosition;
        int resultOffset = 0;
        // A negative endIndex means there is no visible range, so the target itself is used with
        // zero offset.
        if (endIndex >= 0) {
            // When every item fits in the window, the current position and offset are kept.
            if (itemCount > visibleCount) {
                if (checkPosition < 0) {
                    resultPosition = 0;
                } else if (checkPosition < startIndex) {
                    resultPosition = checkPosition;
                } else if (checkPosition >= startIndex && checkPosition < endIndex) {
                    // Already visible: keep the current scroll, except that a negative offset is
                    // reset to 0 when the target is the first visible item.
                    resultPosition = startIndex;
                    resultOffset = firstOffset;
                    if (checkPosition == resultPosition && firstOffset < 0) {
                        resultOffset = 0;
                    }
                } else if (checkPosition >= endIndex) {
                    // Target at or past the end: it becomes the last visible item. Example: start
                    // 3, end 7, 20 items, check 7 gives 7 - 4 + 1 = 4, or 5 when the first offset
                    // exceeds half an item width.
                    if (checkPosition == endIndex && Math.abs(firstOffset) > itemWidth / 2) {
                        resultPosition = checkPosition - visibleCount + 2;
                    } else {
                        resultPosition = checkPosition - visibleCount + 1;
                    }
                    if (resultPosition > limitCheckPosition) {
                        resultPosition = itemCount - 1;
                    }
                } else {
                    resultPosition = startIndex;
                    resultOffset = firstOffset;
                }
            } else {
                resultPosition = startIndex;
                resultOffset = firstOffset;
            }
        } else {
            resultPosition = checkPosition;
        }
        return new Pair<>(resultPosition, resultOffset);
    }
}
