package com.mm.android.avnetsdk.module.device;

import com.mm.android.avnetsdk.module.alarmSubscibe.CGpsSubscibe;
import com.mm.android.avnetsdk.module.capturePicture.CCapture;
import com.mm.android.avnetsdk.module.playback.CPlayBack;
import com.mm.android.avnetsdk.module.realplay.CRealPlay;
import com.mm.android.avnetsdk.module.talk.CTalk;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.CSequenceOperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avnetsdk.protocolstack.SI_SystemInfoGetRequest;
import com.mm.android.avnetsdk.utilty.Event;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What a device's connections deliver to: the operates waiting for a reply, and the live views,
 * playbacks, talk, GPS subscription and snapshots registered for data. All of a device's
 * connections share one instance. It is called on the receive threads and never takes the
 * CDevice lock, because a pusher holds that lock while it waits for the reply.
 */
public class COperateData {
	private final List<COperate> m_operates = new LinkedList<COperate>();
	private final List<CRealPlay> m_realplays = new CopyOnWriteArrayList<CRealPlay>();
	private final List<CPlayBack> m_playbacks = new CopyOnWriteArrayList<CPlayBack>();
	private final List<CCapture> m_captures = new CopyOnWriteArrayList<CCapture>();
	private volatile CTalk m_talk = null;
	private volatile CGpsSubscibe m_gps = null;

	public COperateData() {
	}

	/**
	 * Keeps the operate until its reply arrives. One without a recv PDU awaits nothing and is
	 * dropped here.
	 */
	public void addOperate(COperate operate) {
		if (operate.getRecvPDU() == null) {
			return;
		}
		synchronized (m_operates) {
			m_operates.add(operate);
		}
	}

	/**
	 * Drops an operate whose wait ended without a reply, so that a late or missing reply cannot
	 * be matched to it in place of the next request of its type or sequence ID.
	 */
	public void removeOperate(COperate operate) {
		synchronized (m_operates) {
			m_operates.remove(operate);
		}
	}

	public void addRealplay(CRealPlay realplay) {
		m_realplays.add(realplay);
	}

	public void removeRealplay(CRealPlay realplay) {
		m_realplays.remove(realplay);
	}

	public void addPlayback(CPlayBack playback) {
		m_playbacks.add(playback);
	}

	public void removePlayback(CPlayBack playback) {
		m_playbacks.remove(playback);
	}

	public void setTalk(CTalk talk) {
		m_talk = talk;
	}

	public void setGps(CGpsSubscibe gps) {
		m_gps = gps;
	}

	public void addCapture(CCapture capture) {
		m_captures.add(capture);
	}

	/**
	 * The OpType that a reply command answers, or null when no COperate(OpType) waits for it.
	 * Replies of sequence operates need no entry.
	 */
	private OpType getReplyType(byte[] packet) {
		switch (packet[0] & 0xFF) {
		case ProtocolDefine.CMD_SESSION_ACK:
			return OpType.EXT_Dahua_Device_Network_ControlConnection_Passive;
		case ProtocolDefine.CMD_ALARM_SEARCH_ACK:
			return OpType.REQ_ALARM_SEARCH;
		case ProtocolDefine.CMD_SEARCH_RECORD_ACK:
			return OpType.REQ_SEARCH_RECORD;
		case ProtocolDefine.CMD_SYSINFO_ACK:
			return getSysInfoType(packet[17] & 0xFF);
		case ProtocolDefine.CMD_CHANNEL_NAME_GET_ACK:
			return OpType.REQ_CFG_GET_CHANNEL_NAME;
		case ProtocolDefine.CMD_CONFIG_GET_ACK:
			return OpType.REQ_CFG_GET_ENCODE;
		case ProtocolDefine.CMD_CONFIG_SET_ACK:
			return OpType.REQ_CFG_SET;
		case ProtocolDefine.CMD_MEDIA_ABILITY_ACK:
			return OpType.REQ_MEDIA_ABILITY;
		case ProtocolDefine.CMD_SMS_CONFIG_ACK:
			return OpType.EXT_SMS_CONFIG;
		case ProtocolDefine.CMD_USER_ACK:
			switch (packet[17]) {
			case ProtocolDefine.USER_AUTH_LIST:
				return OpType.REQ_UA_AUTH_LIST;
			case ProtocolDefine.USER_ACCOUNTS:
				return OpType.REQ_UA_USER_ACCOUNT;
			case ProtocolDefine.USER_MODIFY_PASSWORD:
				return OpType.REQ_UA_USER_MODIFYPW;
			default:
				return null;
			}
		default:
			return null;
		}
	}

	/**
	 * Every system-information type shares one reply command, whose header byte 17 names the
	 * type; the reply is of the OpType of the oldest pending query of that type.
	 */
	private OpType getSysInfoType(int nType) {
		synchronized (m_operates) {
			for (COperate op : m_operates) {
				if (op.getSendPDU() instanceof SI_SystemInfoGetRequest
						&& (((SI_SystemInfoGetRequest) op.getSendPDU()).m_nType & 0xFF) == nType) {
					return op.getOpType();
				}
			}
		}
		return null;
	}

	/**
	 * One whole packet from any of the device's connections. Data goes to the sessions of its
	 * channel (header byte 8); anything else is a reply for a pending operate.
	 */
	public void onPacket(byte[] packet) {
		int nChannel = packet[8] & 0xFF;
		int nBodyLen = packet.length - ProtocolDefine.HEADER_SIZE;
		switch (packet[0] & 0xFF) {
		case ProtocolDefine.CMD_REALPLAY_DATA:
			for (CRealPlay realplay : m_realplays) {
				// Stream type (header byte 10) must be the one the live view asked for.
				if (realplay.getChannelID() == nChannel && realplay.getRealplayInParam() != null
						&& realplay.getRealplayInParam().nSubType == packet[10]) {
					realplay.onData(packet, packet.length);
				}
			}
			break;
		case ProtocolDefine.CMD_PLAYBACK_DATA:
			for (CPlayBack playback : m_playbacks) {
				if (playback.getChannelID() == nChannel) {
					playback.onData(packet, packet.length);
				}
			}
			break;
		case ProtocolDefine.CMD_PLAYBACK_END:
			for (CPlayBack playback : m_playbacks) {
				if (playback.getChannelID() == nChannel) {
					playback.OnEvent(0, null);
				}
			}
			break;
		case ProtocolDefine.CMD_TALK_DATA:
			CTalk talk = m_talk;
			if (talk != null) {
				talk.onData(packet, ProtocolDefine.HEADER_SIZE, nBodyLen);
			}
			break;
		case ProtocolDefine.CMD_GPS_DATA:
			CGpsSubscibe gps = m_gps;
			if (gps != null) {
				gps.onData(packet, ProtocolDefine.HEADER_SIZE, nBodyLen);
			}
			break;
		case ProtocolDefine.CMD_SNAPSHOT_DATA:
			for (CCapture capture : m_captures) {
				if (capture.getChannelId() == nChannel) {
					capture.onData(packet, packet.length);
				}
			}
			break;
		default:
			onReply(packet);
			break;
		}
	}

	/**
	 * Matches by sequence ID first (header bytes 12..15), then the oldest operate of the reply's
	 * OpType. The recv PDU is filled before the event is set; its result is not checked, because
	 * some parsers return false on success. A reply nobody waits for is dropped.
	 */
	private void onReply(byte[] packet) {
		int nSequenceID = ProtocolDefine.getInt(packet, 12);
		OpType replyType = getReplyType(packet);
		COperate found = null;
		synchronized (m_operates) {
			Iterator<COperate> it = m_operates.iterator();
			while (it.hasNext()) {
				COperate op = it.next();
				boolean bMatch = (op instanceof CSequenceOperate)
						? (nSequenceID != 0 && ((CSequenceOperate) op).getSequenceID() == nSequenceID)
						: (replyType != null && op.getOpType() == replyType);
				if (bMatch) {
					it.remove();
					found = op;
					break;
				}
			}
		}
		if (found == null) {
			return;
		}
		found.getRecvPDU().Deserialize(packet);
		Event ev = found.getWaitEvent();
		synchronized (ev) {
			ev.setEvent();
			ev.notifyAll();
		}
	}

	/**
	 * The device is gone: live views, playbacks and talk hear of it, and operates still waiting
	 * wake up without their event set, so they fail at once instead of at their timeout.
	 */
	public void onDisConnect() {
		for (CRealPlay realplay : m_realplays) {
			realplay.onDisConnect();
		}
		for (CPlayBack playback : m_playbacks) {
			playback.onDisConnect();
		}
		CTalk talk = m_talk;
		if (talk != null) {
			talk.onDisConnect();
		}

		List<COperate> waiting;
		synchronized (m_operates) {
			waiting = new LinkedList<COperate>(m_operates);
			m_operates.clear();
		}
		for (COperate op : waiting) {
			Event ev = op.getWaitEvent();
			synchronized (ev) {
				ev.notifyAll();
			}
		}
	}
}
