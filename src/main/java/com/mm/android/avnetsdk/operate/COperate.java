package com.mm.android.avnetsdk.operate;

import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.utilty.Event;

/**
 * One request pushed to a device, with the PDU its reply is parsed into. The receive thread
 * finds the pending operate by its OpType, fills the recv PDU, then sets and notifies the wait
 * event. An operate without a recv PDU awaits nothing and is not kept pending.
 */
public class COperate {
	private OpType m_opType = OpType.NULL;
	private IPDU m_sendPDU = null;
	private IPDU m_recvPDU = null;
	private Event m_waitEvent = new Event(false);

	public COperate() {
	}

	public COperate(OpType opType) {
		m_opType = opType;
	}

	public OpType getOpType() {
		return m_opType;
	}

	public void setSendPDU(IPDU sendPDU) {
		m_sendPDU = sendPDU;
	}

	public void setRecvPDU(IPDU recvPDU) {
		m_recvPDU = recvPDU;
	}

	public void setSRPDU(IPDU sendPDU, IPDU recvPDU) {
		m_sendPDU = sendPDU;
		m_recvPDU = recvPDU;
	}

	public IPDU getSendPDU() {
		return m_sendPDU;
	}

	public IPDU getRecvPDU() {
		return m_recvPDU;
	}

	public Event getWaitEvent() {
		return m_waitEvent;
	}
}
