/*
 * Talks to an applet on the SIM card over a logical channel opened by AID through a reflective
 * TelephonyManager wrapper, exchanging small hex-string commands. isSupport gates use on API level
 * 21 and on iccCloseLogicalChannel being present, and initSIMHelper builds the wrapper and proves
 * a channel can be opened and closed. writeCMDSmall then sends one framed command and stores one
 * reply in mRet, which readCMD and hasCard read back. A successful command leaves the channel
 * open, so mChannelID carries it into the next call until close resets it to -1.
 */
package com.mitavik.bakapp.simhelper.uicc;

import android.content.Context;
import android.telephony.IccOpenLogicalChannelResponse;

import com.mitavik.bakapp.FileManager;
import com.mitavik.bakapp.simhelper.SIMHelper;
import com.mitavik.bakapp.simhelper.SIMHelperIntefaces;
import com.mitavik.bakapp.simhelper.ref.RefUtil;

import java.util.Locale;

public class SIMHelperSuperUICC implements SIMHelperIntefaces {
	private String DEBUGTAG = "simdebug";
	private Context mContext = null;
	private SIMHelper mSimHelper = null;
	private TelephonyManagerImp mTelephonyManagerImp = null;
	private int mChannelID = -1;
	/**
	 * Upper-cased reply of the last command whose read step returned data; a later failed command
	 * does not clear it, so readCMD can return an older reply.
	 */
	private String mRet = null;
	private final String AID = "A000000151FEFE";
	public SIMHelperSuperUICC(SIMHelper simHelper, Context context) {
		mContext = context;
		mSimHelper = simHelper;
	}

	@Override
	public boolean isSupport() {
		// API level check
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			mSimHelper.appendDebug("UICC Build.VERSION.SDK_INT  < 21");
			return false;
		}

		Class<?> clas = RefUtil.tryClass("android.telephony.TelephonyManager");
		if (clas == null) {
			mSimHelper.appendDebug("UICC TelephonyManager not fount.");
			return false;
		}

		if (!RefUtil.classHasMethod(clas, "iccCloseLogicalChannel")) {
			mSimHelper.appendDebug("UICC iccCloseLogicalChannel not found.");
			return false;
		}
		return true;
	}

	/**
	 * Returns null if the test channel cannot be opened, reports a bad status, or anything throws;
	 * callers treat null as unusable.
	 */
	@Override
	public SIMHelperIntefaces initSIMHelper() {
		UiccControllerImp uiccControllerImp = new UiccControllerImp(mContext);
		uiccControllerImp.getImp().getUiccCards();

		mTelephonyManagerImp = new TelephonyManagerImp(mContext, RefUtil.tryClass("android.telephony.TelephonyManager"));

		try {

			// test open close channel
			Object object = mTelephonyManagerImp.iccOpenLogicalChannel(AID);
			if (object == null) {
				RefUtil.d("channel open error.");
				return null;
			}
			IccOpenLogicalChannelResponseImp iccOpenLogicalChannelResponse = new IccOpenLogicalChannelResponseImp(
					mContext, object);
			// Any other status returns before mChannelID is set.
			if (iccOpenLogicalChannelResponse.getImp().getStatus() != IccOpenLogicalChannelResponse.STATUS_NO_ERROR) {
				RefUtil.d("channel statu != STATUS_NO_ERROR");
				return null;
			}
			mChannelID = iccOpenLogicalChannelResponse.getImp().getChannel();
			mSimHelper.appendDebug("cid:" + mChannelID + ",simid:" + mTelephonyManagerImp.getmSim1ID());
			close();
		} catch (Exception e) {
			RefUtil.printfException(e);
			return null;
		}

		return this;
	}

	/**
	 * LV is a hex string framed as a fixed header, a length byte from IntToByteOneHex and LV
	 * itself; for "1002" the length is 4 / 2 = 2. A null LV throws before the try and reaches the
	 * caller.
	 */
	@Override
	public boolean writeCMDSmall(String LV) {
		if (mTelephonyManagerImp == null) {
			RefUtil.d("mTelephonyManagerImp == null");
			return false;
		}
		int len = LV.length() / 2;
		LV = "FEFEF80101" + FileManager.IntToByteOneHex(len) + LV;

		try {
			if (mChannelID == -1) {
				Object object = mTelephonyManagerImp.iccOpenLogicalChannel(AID);
				if (object == null) {
					RefUtil.d("channel open error.");
					return false;
				}
				IccOpenLogicalChannelResponseImp iccOpenLogicalChannelResponse = new IccOpenLogicalChannelResponseImp(
						mContext, object);
				if (iccOpenLogicalChannelResponse.getImp().getStatus() != IccOpenLogicalChannelResponse.STATUS_NO_ERROR) {
					RefUtil.d("channel statu != STATUS_NO_ERROR");
					return false;
				}
				mChannelID = iccOpenLogicalChannelResponse.getImp().getChannel();
			}

			String ret = mTelephonyManagerImp.iccTransmitApduLogicalChannel(mChannelID, 0, 0xDC, 0, 0x42, LV.length() / 2,
					LV);
			if (ret == null) {
				return false;
			}
			// Second exchange sends no data and asks for up to 0xFF bytes; only a non-null reply
			// is success, and on success the channel stays open for reuse.
			ret = mTelephonyManagerImp.iccTransmitApduLogicalChannel(mChannelID, 0, 0xB2, 0, 0, 0xFF, null);
			if (ret != null) {
				this.mRet = ret.toUpperCase(Locale.US);
				return true;
			}
			close();
		} catch (Exception e) {
			RefUtil.printfException(e);
			mSimHelper.appendDebug("writeCMDSmall " + e.getMessage());
		}
		return false;
	}

	/**
	 * Fails early only when the wrapper exists and reports no ICC card; otherwise the "1002" probe
	 * must return a reply containing both "FEFEF" and "1002", anywhere and not necessarily
	 * adjacent.
	 */
	@Override
	public boolean hasCard() {
		try {
			if (mTelephonyManagerImp != null && !mTelephonyManagerImp.hasIccCard()) {
				mSimHelper.appendDebug("telemanager hasIccCard false");
				return false;
			}
		} catch (Exception e) {
			mSimHelper.appendDebug("hasCard " + e.getMessage());
			return false;
		}
		boolean ret = writeCMDSmall("1002");
		if (!ret) {
			return false;
		}

		if (mRet != null && mRet.contains("FEFEF") && mRet.contains("1002")) {
			return true;
		} else {
			mSimHelper.appendDebug("hasCard " + mRet);
			return false;
		}
	}

	@Override
	public String readCMD() {
		return mRet;
	}

	@Override
	public void close() {
		try {
			// Errors are swallowed, and if the close call throws, mChannelID keeps its value, so
			// the next writeCMDSmall reuses that ID instead of opening a new channel.
			if (mTelephonyManagerImp != null && mChannelID != -1) {
				mTelephonyManagerImp.iccCloseLogicalChannel(mChannelID);
				mChannelID = -1;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean hasPermissionProblem() {
		return false;
	}

}
