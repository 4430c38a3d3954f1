/*
 * Contract for one card transport; SIMHelper uses an instance only after isSupport is true and
 * initSIMHelper returns non-null.
 */
package com.mitavik.bakapp.simhelper;

/**
 * 与卡通信的一种链路
 */
public interface SIMHelperIntefaces {
	/** 本机是否具备此链路所需的接口 */
	boolean isSupport();

	/** 初始化链路，可用时返回自身，否则返回 null */
	SIMHelperIntefaces initSIMHelper();

	/** 向卡片发送十六进制文本形式的指令 */
	boolean writeCMDSmall(String LV);

	boolean hasCard();

	/** 上一条指令的应答 */
	String readCMD();

	void close();

	boolean hasPermissionProblem();
}
