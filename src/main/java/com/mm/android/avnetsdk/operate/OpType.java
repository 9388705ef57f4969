package com.mm.android.avnetsdk.operate;

/**
 * Kind of a pending operate. Replies to a COperate are matched by this type, so requests that
 * share a type (every config get uses REQ_CFG_GET_ENCODE) also share the matching. NULL is for
 * requests that await no typed reply.
 */
public enum OpType {
	NULL,
	REQ_SEARCH_RECORD,
	REQ_AUDIO_TALK,
	REQ_ALARM_SEARCH,
	REQ_MEDIA_ABILITY,
	REQ_CFG_GET_CHANNEL_NAME,
	REQ_CFG_GET_ENCODE,
	REQ_CFG_SET,
	REQ_SI_VIDEO_PROPERTY,
	REQ_SI_DEVICE_ATTR,
	REQ_SI_DEVICE_DISK,
	REQ_SI_DEVICE_ID,
	REQ_SI_DEVICE_VERSION,
	REQ_SI_AUDIO_TALK_FORMAT,
	REQ_SI_DEVICE_PICTURE,
	REQ_SI_DEVICE_FUN_LIST,
	REQ_SI_FRONT_CAPTURE,
	REQ_UA_AUTH_LIST,
	REQ_UA_USER_ACCOUNT,
	REQ_UA_USER_MODIFYPW,
	EXT_SMS_CONFIG,
	EXT_Dahua_Device_Network_ControlConnection_Passive,
}
