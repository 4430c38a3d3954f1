/*
 * Binds the Imp proxy to a telephony class given at construction: getDefault runs first with no
 * instance, and its result becomes the object every later Imp call runs on. The public methods
 * forward one to one to the proxy, so the target class needs matching names and exact parameter
 * types.
 */
package com.mitavik.bakapp.simhelper.uicc;

import android.content.Context;

import com.mitavik.bakapp.simhelper.ref.RefProxy;

/**
 * Wraps TelephonyManager through the reflective Imp proxy and calls its plain card methods, which
 * act on the default subscription.
 */
public class TelephonyManagerImp extends RefProxy {
	public interface Imp {
		/**
		 * The returned object becomes mIns, the instance that the other Imp calls run against.
		 */
		Object getDefault();

		boolean hasIccCard();

		Object iccOpenLogicalChannel(String AID);

		boolean iccCloseLogicalChannel(int no);

		String iccTransmitApduLogicalChannel(int n, int cla, int command, int p1, int p2, int p3, String data);
	}

	private Imp mAImp = null;

	/**
	 * The plain calls name no subscription, so no slot id is resolved: it stays -1.
	 */
	private int mSim1ID = -1;

	public Imp getImp() {
		return mAImp;
	}

	public TelephonyManagerImp(Context ctx, Class<?> cls) {
		// With a null instance only a static getDefault can succeed, and mIns must be set before
		// any other Imp call.
		mAImp = (Imp) init(Imp.class, cls, null);
		mIns = mAImp.getDefault();
	}

	public Object iccOpenLogicalChannel(String AID) {
		return mAImp.iccOpenLogicalChannel(AID);
	}

	public boolean hasIccCard() {
		return mAImp.hasIccCard();
	}

	public boolean iccCloseLogicalChannel(int channel) {
		return mAImp.iccCloseLogicalChannel(channel);
	}

	public String iccTransmitApduLogicalChannel(int channel, int cla, int instruction, int p1, int p2, int p3,
			String data) {
		return mAImp.iccTransmitApduLogicalChannel(channel, cla, instruction, p1, p2, p3, data);
	}

	public int getmSim1ID() {
		return mSim1ID;
	}
}
