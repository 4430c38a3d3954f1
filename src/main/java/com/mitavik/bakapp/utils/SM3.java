/*
 * Computes an SM3 digest with the Bouncy Castle SM3Digest. sm3Hash turns hex text into bytes, hash
 * runs one update and one doFinal over them, and the 32-byte result comes back as hex.
 */
package com.mitavik.bakapp.utils;

import com.mitavik.bakapp.FileManager;

import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * SM3 杂凑（GB/T 32905-2016）
 */
public class SM3 {

	/**
	 * @param hexData 十六进制文本形式的数据
	 * @return 32 字节摘要的十六进制文本
	 */
	public static String sm3Hash(String hexData) {
		return FileManager.bytesToHex(hash(FileManager.hexToBytes(hexData)));
	}

	static byte[] hash(byte[] data) {
		SM3Digest digest = new SM3Digest();
		digest.update(data, 0, data.length);
		byte[] out = new byte[digest.getDigestSize()];
		digest.doFinal(out, 0);
		return out;
	}
}
