package com.mm.android.avnetsdk.protocolstack.classstruct;

public class RecordEnable {
    public int isSupportNewA5Query;      // 1 = supports the new A5 record query
}
