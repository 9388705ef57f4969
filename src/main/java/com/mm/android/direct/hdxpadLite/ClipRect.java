/*
 * Plain pair of int values, start and end, set by the constructor.
 */
package com.mm.android.direct.hdxpadLite;

class ClipRect {
    public ClipRect(int nStart, int nEnd) {
        start = nStart;
        end = nEnd;

    }

    int start;
    int end;
}
