/*
 * Wraps a boolean signal that the constructor, setEvent and resetEvent write under the instance's
 * lock; bSet is public for direct reads.
 */
package com.mm.android.avnetsdk.utilty;

public class Event {
    public boolean bSet = false;

    public Event(boolean bSignal) {
        synchronized (this) {
            bSet = bSignal;
        }
    }

    public void setEvent() {
        synchronized (this) {
            bSet = true;
        }
    }

    public void resetEvent() {
        synchronized (this) {
            bSet = false;
        }
    }

}
