package com.mm.android.avnetsdk.utilty;

/**
 * One MAC range of the loaded list: start and end are hex text, both bounds inclusive.
 */
public class MacBean {
    public String start;
    public String end;
}
