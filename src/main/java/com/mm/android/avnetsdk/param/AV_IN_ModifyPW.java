/*
 * The three passwords of a password change: the old one, the new one and its check copy.
 */
package com.mm.android.avnetsdk.param;

public class AV_IN_ModifyPW {
	public String oldPassword;
	public String newPassword;
	public String checkPassword;
}
