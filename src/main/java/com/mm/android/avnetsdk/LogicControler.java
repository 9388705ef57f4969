package com.mm.android.avnetsdk;

/**
 * The callback set an application may hand to AV_SetLogicControler. The SDK keeps it in
 * CManager and calls nothing on it yet.
 */
public class LogicControler {
}
