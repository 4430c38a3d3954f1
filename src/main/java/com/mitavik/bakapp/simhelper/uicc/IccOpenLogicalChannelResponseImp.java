/*
 * Gives typed access to a logical-channel response object whose class is reached only by
 * reflection; the proxy runs getStatus and getChannel on that very object.
 */
package com.mitavik.bakapp.simhelper.uicc;

import android.content.Context;

import com.mitavik.bakapp.simhelper.ref.RefProxy;

/**
 * Reads an android.telephony.IccOpenLogicalChannelResponse through the reflective Imp proxy.
 */
public class IccOpenLogicalChannelResponseImp extends RefProxy {
	public interface Imp {
		/** 1 is STATUS_NO_ERROR. */
		int getStatus();

		int getChannel();
	}

	private Imp mAImp = null;

	public Imp getImp() {
		return mAImp;
	}

	public IccOpenLogicalChannelResponseImp(Context ctx, Object response) {
		// A null response throws here, through getClass.
		mAImp = (Imp) init(Imp.class, response.getClass(), response);
	}
}
