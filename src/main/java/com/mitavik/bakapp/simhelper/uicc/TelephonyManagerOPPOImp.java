package com.mitavik.bakapp.simhelper.uicc;

import android.content.Context;

import com.mitavik.bakapp.simhelper.ref.RefProxy;
import com.mitavik.bakapp.simhelper.ref.RefUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Wraps a telephony class chosen by the caller through the reflective Imp proxy, and routes the
 * card calls below through the subscription id that getSubId resolves.
 */
public class TelephonyManagerOPPOImp extends RefProxy {
	public interface Imp {
		/**
		 * 获取当前使用的SIM卡对应的SIM子网ID
		 *
		 * @return
		 */
		int getSubId();

		/**
		 * 获取IMEI
		 *
		 * @return
		 */
		String getDeviceId();

		/**
		 * The returned object becomes mIns, the instance that the other Imp calls run against.
		 */
		Object getDefault();

		void setSimPowerState(int carry);

		/**
		 * 获取安装的sim卡数
		 *
		 * @return
		 */
		int getSimCount();

		/**
		 * 获取默认数据卡对应的子网ID
		 *
		 * @return
		 */
		int getDefaultDataSubscriptionId();

		/**
		 * 判断是否有SIM卡
		 *
		 * @return
		 */
		boolean hasIccCard();

		/**
		 * 判断是否有SIM卡
		 *
		 * @param subid
		 *            sim卡对应的子网ID
		 * @return
		 */
		boolean hasIccCard(int subid);

		/**
		 * 打开sim卡访问
		 *
		 * @param AID
		 *            传参，可以全空字符串,不能为null
		 * @param flag
		 * @return
		 */
		Object iccOpenLogicalChannel(String AID, int flag);

		/**
		 * 获取是否具有卡访问权限
		 *
		 * @param packagename
		 *            包名
		 * @return
		 */
		int checkCarrierPrivilegesForPackage(String packagename);

		/**
		 * 打开sim卡访问
		 *
		 * @param n
		 *            sim卡对应的子网ID
		 * @param AID
		 *            传参，可以全空字符串不能为null
		 * @return
		 */
		Object iccOpenLogicalChannel(int n, String AID);

		/**
		 * 打开sim卡访问
		 *
		 * @param AID
		 *            传参，可以全空字符串不能为null
		 * @param flag
		 * @return
		 */
		Object iccOpenLogicalChannel(int n, String AID, int flag);

		/**
		 * 获取是否具有卡访问权限
		 *
		 * @return
		 */
		boolean hasCarrierPrivileges();

		/**
		 * * 打开sim卡访问
		 *
		 * @param AID
		 *            传参，可以全空字符串
		 * @return
		 */
		Object iccOpenLogicalChannel(String AID);

		/**
		 * 关闭sim卡访问
		 *
		 * @param no
		 *            传入OpenChannel时获得的编号
		 * @return
		 */
		boolean iccCloseLogicalChannel(int no);

		/**
		 * 使用用iccOpenLogicalChannel打开卡访问，向卡发送命令的函数
		 *
		 * @param n
		 *            iccOpenLogicalChannel获得的return,为对应的channelID
		 * @param cla
		 *            [0x00,0xff]
		 * @param command
		 *            [0x00,0xff]
		 * @param p1
		 *            [0x00,0xff]
		 * @param p2
		 *            [0x00,0xff]
		 * @param p3
		 *            [0x00,0xff]
		 * @param data
		 *            不得为null
		 * @return 返回字符串，自己解析byte[]
		 */
		String iccTransmitApduLogicalChannel(int n, int cla, int command, int p1, int p2, int p3, String data);

		/**
		 * 关闭指定子网ID下的sim卡访问
		 *
		 * @param n
		 *            sim卡对应的子网ID
		 * @param no
		 *            传入OpenChannel时获得的编号
		 * @return
		 */
		boolean iccCloseLogicalChannel(int n, int no);

		String iccTransmitApduLogicalChannel(int n, int no, int cla, int command, int p1, int p2, int p3, String data);
	}

	/**
	 * Proxy created by init; every wrapper method below uses it.
	 */
	private Imp mAImp = null;

	public Imp getImp() {
		return mAImp;
	}

	public TelephonyManagerOPPOImp(Context ctx, Class<?> cls) {
		mAImp = (Imp) init(Imp.class, cls, null);
		mIns = mAImp.getDefault();

		// mSim1ID becomes 0 only when cls has getDefaultSim and its iccOpenLogicalChannel takes
		// exactly (int, String); otherwise it stays -1.
		if (RefUtil.classHasMethod(cls, "getDefaultSim")) {
			Method medIccOpenLc = RefUtil.classGetMethod(cls, "iccOpenLogicalChannel");
			Class<?>[] cls2 = medIccOpenLc.getParameterTypes();
			if (null != cls2) {
				if (2 == cls2.length) {
					if (int.class.equals(cls2[0]) && String.class.equals(cls2[1])) {
						mSim1ID = 0;
					}
				}
			}
		}
	}

	/**
	 * Field initializers run before the constructor body, so this -1 cannot overwrite the 0 set
	 * above.
	 */
	private int mSim1ID = -1;

	/**
	 * The flag is always 4, and the channel opens on the subscription chosen at call time.
	 */
	public Object iccOpenLogicalChannel(String AID) {
		return mAImp.iccOpenLogicalChannel(getSubId(), AID, 4);
	}

	public boolean hasIccCard() {
		return mAImp.hasIccCard(getSubId());
	}

	/**
	 * The channel number must have come from an open on the same subscription that getSubId
	 * returns now.
	 */
	public boolean iccCloseLogicalChannel(int channel) {
		return mAImp.iccCloseLogicalChannel(getSubId(), channel);
	}

	public String iccTransmitApduLogicalChannel(int channel, int cla, int instruction, int p1, int p2, int p3,
			String data) {
		return mAImp.iccTransmitApduLogicalChannel(getSubId(), channel, cla, instruction, p1, p2, p3, data);
	}

	public int getmSim1ID() {
		return mSim1ID;
	}

	/**
	 * The argument goes straight through as the subscription id, with no getSubId lookup.
	 */
	public boolean hasIccCard(int slot) {
		return mAImp.hasIccCard(slot);
	}

	/**
	 * The default SMS subscription takes priority. The Imp value is kept only if any reflection
	 * step fails. A null result would throw NullPointerException on unboxing, and that is not
	 * caught.
	 */
	public int getSubId() {
		int id = mAImp.getSubId();
		try {
			Class<?> clspro = Class.forName("android.telephony.SubscriptionManager");
			Method method = clspro.getMethod("getDefaultSmsSubscriptionId");
			id = (int) method.invoke(clspro);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return id;

	}
}
