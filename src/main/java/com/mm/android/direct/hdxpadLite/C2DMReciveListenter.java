/*
 * Callback contract for receiving a registration id as a string.
 */
package com.mm.android.direct.hdxpadLite;

public interface C2DMReciveListenter {
    
    public void getRegisiterId(String regisiterId);
}
