package com.mm.android.avnetsdk.utilty;

/**
 * Hands out the sequence IDs that pair a request with its reply (header bytes 12..15). IDs run
 * from 1 to 127 and then start again, so an ID also fits the one-byte command serial of snapshot
 * data (header byte 25), which CCapture reads as a signed byte.
 */
public class SequenceHelper {
    private static int s_nLastID = 0;

    public static synchronized int getNextID() {
        s_nLastID = s_nLastID % 127 + 1;
        return s_nLastID;
    }
}
