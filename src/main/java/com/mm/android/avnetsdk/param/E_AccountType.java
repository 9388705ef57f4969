/*
 * The kinds of account operation; MODIFY_PASSWORD is the only one.
 */
package com.mm.android.avnetsdk.param;

public enum E_AccountType {
	MODIFY_PASSWORD,
}
