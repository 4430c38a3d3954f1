/*
 * Front for card I/O that owns at most one chosen transport, held in mHelper. Every public call
 * goes through getHelper. While nothing has been chosen, getHelper builds all three candidates and
 * takes the first whose isSupport is true and whose initSIMHelper returns non-null. It logs the
 * innermost cause of any candidate that throws, and when none qualifies the calls return false or
 * null.
 */
package com.mitavik.bakapp.simhelper;

import android.content.Context;

import com.mitavik.bakapp.simhelper.ref.RefUtil;
import com.mitavik.bakapp.simhelper.uicc.SIMHelperSuperUICC;
import com.mitavik.bakapp.simhelper.uicc.SIMHelperUICC;
import com.mitavik.bakapp.simhelper.uicc.SIMHelperUICCOPPO;
import com.mitavik.bakapp.utils.MitavikLog;

/**
 * 选择与卡通信的链路：依次尝试 SIMHelperUICC、SIMHelperUICCOPPO、SIMHelperSuperUICC，保留第一个可用的；
 * 尚无可用链路时，下一次调用再试
 */
public class SIMHelper {
	private Context mContext;
	private SIMHelperIntefaces mHelper = null;

	public SIMHelper(Context context) {
		mContext = context;
		// Chosen eagerly here, but a failure is not fatal because later calls retry.
		getHelper();
	}

	private SIMHelperIntefaces getHelper() {
		if (mHelper == null) {
			SIMHelperIntefaces[] helpers = { new SIMHelperUICC(this, mContext), new SIMHelperUICCOPPO(this, mContext),
					new SIMHelperSuperUICC(this, mContext) };
			for (SIMHelperIntefaces helper : helpers) {
				try {
					if (helper.isSupport() && helper.initSIMHelper() != null) {
						mHelper = helper;
						break;
					}
				} catch (Exception e) {
					appendDebug(helper.getClass().getSimpleName() + " " + RefUtil.getExceptionCause(e));
				}
			}
		}
		return mHelper;
	}

	public boolean writeCMDSmall(String LV) {
		SIMHelperIntefaces helper = getHelper();
		return helper != null && helper.writeCMDSmall(LV);
	}

	public String readCMD() {
		SIMHelperIntefaces helper = getHelper();
		return helper == null ? null : helper.readCMD();
	}

	public boolean hasCard() {
		SIMHelperIntefaces helper = getHelper();
		return helper != null && helper.hasCard();
	}

	public void close() {
		// mHelper is kept after close, so later calls reuse that helper instead of choosing again.
		if (mHelper != null) {
			mHelper.close();
		}
	}

	public boolean hasPermissionProblem() {
		SIMHelperIntefaces helper = getHelper();
		return helper != null && helper.hasPermissionProblem();
	}

	public void appendDebug(String msg) {
		MitavikLog.d(msg);
	}

	public void setChannelType(String type) {
		MitavikLog.d("channel type: " + type);
	}

	/**
	 * 最近一次应答末尾的状态字，如 9000；尚无应答时为 null
	 */
	public String getErrorStateCode() {
		String ret = readCMD();
		if (ret == null || ret.length() < 4) {
			return null;
		}
		// Takes the last four hex digits of the reply, so "ABCD1234" gives "1234". It reads
		// through readCMD, so it may also trigger a new choice of transport.
		return ret.substring(ret.length() - 4);
	}

	/** 本机是否提供 Open Mobile API */
	public boolean getOMASupport() {
		return RefUtil.tryClass("android.se.omapi.SEService") != null;
	}
}
