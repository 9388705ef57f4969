/*
 * Input of an account operation; accountTpe is an E_AccountType, whose only constant is
 * MODIFY_PASSWORD.
 */
package com.mm.android.avnetsdk.param;

public class AV_IN_OperateAccount {
	public E_AccountType accountTpe;
	public Object value;
}
