/*
 * Defines the numeric codes the SDK uses, as public constants only, with no methods or state. They
 * cover channel types, special-protocol flags, search and config sub-commands, config type IDs,
 * alarm types and system-info types. Several groups reuse the same numbers: 3, 5, 6, 7 and 15
 * appear as both search and config sub-commands, and 100 appears as both a search code and an
 * offset config code. A value on its own therefore does not name its group; the command it goes
 * with does. The SP_ and system-info codes are declared as byte, all others as int.
 */
package com.mm.android.avnetsdk.param;

public class Afkinc {
	/**
	 * Channel types run from 1 to 23 with no gaps. The prefix changes from AFK_ to AFX_ at 19, but
	 * the numbers continue in sequence.
	 */
	public static final int AFK_CHANNEL_TYPE_MEDIA = 1;
	public static final int AFK_CHANNEL_TYPE_SEARCH = 2;
	public static final int AFK_CHANNEL_TYPE_DOWNLOAD = 3;
	public static final int AFK_CHANNEL_TYPE_UPGRADE = 4;
	public static final int AFK_CHANNEL_TYPE_PREVIEW = 5;
	public static final int AFK_CHANNEL_TYPE_ALARM = 6;
	public static final int AFK_CHANNEL_TYPE_CONTROL = 7;
	public static final int AFK_CHANNEL_TYPE_CONFIG = 8;
	public static final int AFK_CHANNEL_TYPE_STATISC = 9;
	public static final int AFK_CHANNEL_TYPE_TRANS = 10;
	public static final int AFK_CHANNEL_TYPE_TALK = 11;
	public static final int AFK_CHANNEL_TYPE_USER = 12;
	public static final int AFK_CHANNEL_TYPE_DECODE = 13;
	public static final int AFK_CHANNEL_TYPE_RENDER = 14;
	public static final int AFK_CHANNEL_TYPE_USERMSG = 15;
	public static final int AFK_CHANNEL_TYPE_DDNS = 16;
	public static final int AFK_CHANNEL_TYPE_CAPTURE = 17;
	public static final int AFK_CHANNEL_TYPE_GPS = 18;
	public static final int AFX_CHANNEL_TYPE_REQUEST = 19;
	public static final int AFX_CHANNEL_TYPE_JSONCONFIG = 20;
	
	public static final int AFX_CHANNEL_TYPE_IVS_REALPIC = 21;
	public static final int AFX_CHANNEL_TYPE_NEWCONFIG = 22;
	public static final int AFX_CHANNEL_TYPE_IVS_SEARCHPIC = 23;
	// ******************************************************************************************
	// 上面定义的值不允许修改,对应平台通道ID
	// ******************************************************************************************
	public static final byte SP_USER_REUSABLE = 1;					// 请参看SPECIAL_PROTOCOL_USER部分(用户投票用，resuable变换时用)
	/**
	 * The special-protocol flags are bytes, and the list jumps from 4 to 8.
	 */
	public static final byte SP_NEW_CHANNAME = 2;					// 二次通道名称
	public static final byte SP_NEW_RECORDPROTOCOL = 3;				// 记录仪协议
	public static final byte SP_NEW_LOGPROTOCOL = 4;					// 日志处理协议
	public static final byte SP_NEW_MULTIDDNSPRO = 8;				//新的多DDNS处理协议
	
	/**
	 * Search sub-commands run from 0 to 17 without gaps, and the domain-name lookup stands apart
	 * at 100.
	 */
	public static final int AFK_CHANNEL_SEARCH_RECORD = 0;			// 由"ConfigTypeByIndex"函数获得的配置类型
	public static final int AFK_CHANNEL_SEARCH_LOG = 1;				// 日志查询
	public static final int AFK_CHANNEL_SEARCH_CHANNELNAME = 2;		// 通道名称
	public static final int AFK_CHANNEL_SEARCH_ALARMCTRL_IN = 3;		// 报警输入控制
	public static final int AFK_CHANNEL_SEARCH_ALARMCTRL_OUT = 4;	// 报警输出控制
	public static final int AFK_CHANNEL_SEARCH_CONFIG = 5;			// 各种配置信息
	public static final int AFK_CHANNEL_SEARCH_RECORDSTATE = 6;		// 录相状态
	public static final int AFK_CHANNEL_SEARCH_DEVTIME = 7;			// 设备时间
	public static final int AFK_CHANNEL_SEARCH_COMMPROTOCOL = 8;		// 串口原义协议
	public static final int AFK_CHANNEL_SEARCH_DCDPROTOCOL = 9;		// 解码器协议列表
	public static final int AFK_CHANNEL_SEARCH_SYSTEM_INFO = 10;		// 系统属性信息 对应(SDK_SysAttr)
	public static final int AFK_CHENNEL_SEARCH_DEVWORKSTATE = 11;	// 设备工作状态 对应(SDK_WorkState)
	public static final int AFK_CHENNEL_SEARCH_DEVSTATE = 12;		// 设备配置状态探测
	public static final int AFK_CHANNEL_SEARCH_PTZ = 13;				// 获取云台扩展协议功能,参见SDK_EXTPTZFUNCTION_INFO
	public static final int AFK_CHANNEL_SEARCH_WIRELESS_ALARMOUT = 14;//查询无限报警复位时间
	public static final int AFK_CHANNEL_SEARCH_ALARMTRRIGER_MODE = 15;	// 报警触发方式
	public static final int AFK_CHANNEL_SEARCH_TRANSCOM = 16;		//传送透明串口信息
	public static final int AFK_CHANNEL_SEARCH_TESTFUN = 17;		//查询透明串口信息
	public static final int AFK_CHANNEL_SEARCH_DDNSIP_BYNAME = 100;		//根据设备域名获取设备IP
	
//////////////////////////////////////////原64表示平台设置型的设置,0表示专用设置型的设置////////////////////////////////////////////////////////////////////////////
	public static final int AFK_CHANNEL_CONFIG_LIMIT_FLUX = 64+35;		//限制码流
	/**
	 * These entries carry no 64 offset, and each equals the search code of the same name above: 3,
	 * 5, 6, 7 and 15.
	 */
	public static final int AFK_CHANNEL_CONFIG_ALARMCTRL = 3; 		// 申请设置报警输入输出
	public static final int AFK_CHANNEL_CONFIG_CONFIG = 5;			// 录相
	public static final int AFK_CHANNEL_CONFIG_RECORDSTATE = 6;		// 录相状态
	public static final int AFK_CHANNEL_CONFIG_DEVTIME = 7;			// 设备时间
	public static final int AFK_CHANNEL_CONFIG_ALARMTRRIGER_MODE	 	= 15;	// 报警触发方式
	/**
	 * 64+36 is 100, the same number as AFK_CHANNEL_SEARCH_DDNSIP_BYNAME. Its neighbours in this
	 * group are 64+35 = 99 and 64+37 = 101, with 64+38 = 102 after them.
	 */
	public static final int AFK_CHANNEL_CONFIG_ALARMDCD_OUT = 64+36;//给硬解发送报警输出
	public static final int AFK_CHANNEL_CONFIG_CHANNEL_OSD = 64+37;//在硬解上显示字符叠加
	public static final int AFK_CHANNEL_CONFIG_FORCE_IFRAME = 64+38;//强制I帧
	
	/**
	 * Config type IDs are not declared in numeric order; for example, CAPTURE 4 follows PTZ 5.
	 * Below 47, the unused values are 9, 17, 21 to 28, 31 to 33, 43 and 45.
	 */
	public static final int CONFIG_TYPE_GENERAL = 0;
	public static final int CONFIG_TYPE_SERIAL_COMM = 1;
	public static final int CONFIG_TYPE_NET = 2;
	public static final int CONFIG_TYPE_RECORD = 3;
	public static final int CONFIG_TYPE_PTZ = 5;
	public static final int CONFIG_TYPE_CAPTURE = 4;
	public static final int CONFIG_TYPE_DETECT = 6;
	public static final int CONFIG_TYPE_ALARM = 7;
	public static final int CONFIG_TYPE_DISPLAY = 8;
	public static final int CONFIG_TYPE_TITLE = 10;
	public static final int CONFIG_TYPE_MAIL = 11;
	public static final int CONFIG_TYPE_PREVIEW = 12;
	public static final int CONFIG_TYPE_PPPOE = 13;
	public static final int CONFIG_TYPE_DDNS = 14;
	public static final int CONFIG_TYPE_SNIFFER = 15;
	public static final int CONFIG_TYPE_DSPCAP = 16;
	public static final int CONFIG_TYPE_NTP = 19;
	public static final int CONFIG_TYPE_LIMIT_BR = 20;
	/**
	 * At 140, this value sits far above its neighbours in the list.
	 */
	public static final int CONFIG_TYPE_MULTI_DDNS = 140;
	/**
	 * 0x12 is 18, which fills the slot between DSPCAP 16 and NTP 19.
	 */
	public static final int CONFIG_TYPE_AUTO_MT = 0x12;			//自动维护配置
	public static final int CONFIG_TYPE_WATERMAKE = 29;
	public static final int CONFIG_TYPE_VIDEO_MATRIX = 30;
	public static final int CONFIG_TYPE_COVER = 34;
	public static final int CONFIG_TYPE_DHCP = 35;
	public static final int CONFIG_TYPE_WEB_URL = 36;
	public static final int CONFIG_TYPE_FTP_PRO = 37;
	/**
	 * 0x39 is 57, and SYSLOG_RS below is 0x3A, or 58, so these are adjacent values written in hex.
	 */
	public static final int CONFIG_TYPE_FTP_PRO_EX = 0x39;
	public static final int CONFIG_TYPE_CAMERA = 38;
	public static final int CONFIG_TYPE_ETHERNET = 39;
	public static final int CONFIG_TYPE_DNS = 40;
	public static final int CONFIG_TYPE_STORSTATION = 41;
	public static final int CONFIG_TYPE_DOWNLOAD_STRATEGY = 42;
	public static final int CONFIG_TYPE_VIDEO_OSD = 44;
	public static final int CONFIG_TYPE_MACHINE = 46;
	public static final int CONFIG_TYPE_SYSLOG_RS = 0x3A;			//系统日志配置 只读
	/**
	 * Values 123 to 126 are declared out of order: TIMESHEET 125 comes before EVENT 124.
	 */
	public static final int CONFIG_TYPE_RECORD_NEW = 123;
	public static final int CONFIG_TYPE_TIMESHEET = 125;//录像时间表配置
	public static final int CONFIG_TYPE_EVENT = 124;//事件配置
	public static final int CONFIG_TYPE_COLOR = 126;//颜色配置
	public static final int CONFIG_TYPE_CAPTURE_127 = 127;		//抓图配置
	public static final int CONFIG_TYPE_CAPTURE_128 = 128;		//强制抓图配置
	public static final int CONFIG_TYPE_AUDIO_CAPTURE = 129;	//语音对讲
	public static final int CONFIG_TYPE_WLAN = 131;				//无线网卡配置
	public static final int CONFIG_TYPE_TRANSFER_STRATEGY = 133;//系统传输策略配置
	public static final int CONFIG_TYPE_BACKUP_VIDEO_FORMAT = 136;//备份录像格式配置

	/**
	 * 报警输入
	 */
	public static final int CONFIG_TYPE_ALARM_BEGIN = 242;
	/**
	 * Alarm types lie between BEGIN 242 and END 263. NETBROKEN 252 is declared later but falls
	 * inside that span, while CENTER_UP 120 falls outside it.
	 */
	public static final int CONFIG_TYPE_ALARM_LOCALALM = 243;
	public static final int CONFIG_TYPE_ALARM_NETALM = 244;
	public static final int CONFIG_TYPE_ALARM_DECODER = 245; //解码器报警输入
	public static final int CONFIG_TYPE_ALARM_MOTION = 246;
	public static final int CONFIG_TYPE_ALARM_BLIND = 247;
	public static final int CONFIG_TYPE_ALARM_LOSS = 248;
	public static final int CONFIG_TYPE_ALARM_NODISK = 249;
	public static final int CONFIG_TYPE_ALARM_DISKERR = 250;
	public static final int CONFIG_TYPE_ALARM_DISKFULL = 251;
	public static final int CONFIG_TYPE_ALARM_ENCODER = 253;//音视频编码器报警
	public static final int CONFIG_TYPE_ALARM_WIRELESS = 254;//无线报警
	public static final int CONFIG_TYPE_ALARM_AUDIODETECT = 255;
	public static final int CONFIG_TYPE_ALARM_DISKNUM = 256;
	public static final int CONFIG_TYPE_ALARM_PANORAMA = 257;
	public static final int CONFIG_TYPE_ALARM_LOSTFOCUS = 258;
	public static final int CONFIG_TYPE_ALARM_IPCOLLISION = 259;
	public static final int CONFIG_TYPE_ALARM_STATIC = 260;
	public static final int CONFIG_TYPE_ALARM_MACCOLLISION = 261;
	public static final int CONFIG_TYPE_ALARM_OPERATION_OVERTIME = 262;//超时操作
	public static final int CONFIG_TYPE_ALARM_CENTER_UP = 120;//中心配置更新
	public static final int CONFIG_TYPE_ALARM_NETBROKEN = 252;//网络中断
	/**
	 * 263 is one more than OPERATION_OVERTIME 262, the highest alarm type in the group.
	 */
	public static final int CONFIG_TYPE_ALARM_END = 263;
	
	/**
	 * These values, 241, 210, 200, 153 and 152, are declared in descending order and all sit below
	 * ALARM_BEGIN 242.
	 */
	public static final int CONFIG_TYPE_AUTO_REGISTER = 241;//自动注册
	public static final int CONFIG_TYPE_DSP_MASK	=	210; /* DSP 能力集中用的码分能力掩码(16进制表示) */
	public static final int CONFIG_TYPE_OEM_INFO		=	200; /* OEM厂商信息 */
	public static final int CONFIG_TYPE_NETCARD		=	153; /* 网络网卡*/
	public static final int CONFIG_TYPE_SERIAL_COMM_EX 	=	152; //扩展串口
	//其它配置信息
	public static final int CONFIG_TYPE_INTERVIDEO = 190;/*互联视讯能力集*/
	/**
	 * WLAN_DEVICE 135 and WIRELESS_ADDR 134 fill gaps among 131, 133 and 136 above; 132 is still
	 * unused.
	 */
	public static final int CONFIG_TYPE_WLAN_DEVICE = 135;/* 无线设备 */
	public static final int CONFIG_TYPE_WIRELESS_ADDR		=	134;
	public static final int CONFIG_TYPE_RTSP = 137;//RTSP相关配置
	
	
	/**************************
	 * 硬盘录像机报警
	 **************************/
	public static final int DH_ALARMINPUT = 1;		//本地报警输入
	/**
	 * The alarm codes in this group are 1, 2, 3, 5 and 7, skipping 4 and 6.
	 */
	public static final int DH_ALARMOUTPUT = 2;		//本地报警输出
	public static final int DH_DECODER_ALARMOUT = 3;	//网络报警输出，即解码器的报警输出
	public static final int DH_WIRELESS_ALARMOUT = 5;	//无线遥控报警复位
	public static final int DH_ALARM_TRIGGER_MODE = 7;	//报警触发方式
	
	//硬盘录像机系统信息类型
	public static final byte	SYSTEM_INFO_DEV_ATTR		=	1;//设备属性
	/**
	 * System-info codes are bytes written partly in decimal and partly in hex: 0x04 is 4, 0x19 is
	 * 25, 0x20 is 32 and 0x1A is 26.
	 */
	public static final byte	SYSTEM_INFO_DISK_STATE	=	2;//磁盘状态 
	public static final byte	SYSINFO_AUDIO_TALK_PROPERTY	=	10;// 语音对讲属性参考协议文档
	public static final byte	SYSINFO_DEVICE_ID	=	7;// 设备ID
	public static final byte	SYSINFO_DEVICE_VERSION	=	8;// 设备版本信息,参见SDK_SoftWareVersion
	
	public static final byte	SYSINFO_VIDEO_PROPERTY	=	0x04;//视频属性
	public static final byte	SYSINFO_PICTURE			=	0x19;//多画面叠加
	/**
	 * FRONT_CAPTURE (32) is declared before SYSINF_DEVICE_FUN_LIST (26) even though its value is
	 * higher.
	 */
	public static final byte	SYSINFO_FRONT_CAPTURE	=	0x20;//command,硬件抓图使能,返回32位
	public static final byte	SYSINF_DEVICE_FUN_LIST	=	0x1A;//功能列表

	
}
