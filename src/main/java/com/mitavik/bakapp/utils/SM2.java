/*
 * Shared instance over the sm2p256v1 parameters that computes the SM2 user hash Z from an ID and
 * the public key coordinates.
 */
package com.mitavik.bakapp.utils;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.util.BigIntegers;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * SM2 椭圆曲线公钥密码（GB/T 32918），曲线 sm2p256v1
 */
public class SM2 {
	private static final SM2 INSTANCE = new SM2();
	private final X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");

	public static SM2 Instance() {
		return INSTANCE;
	}

	/**
	 * Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA)
	 *
	 * @param userId 用户标识
	 * @param x      公钥 x 坐标，十六进制文本
	 * @param y      公钥 y 坐标，十六进制文本
	 */
	public byte[] sm2GetZSM(byte[] userId, String x, String y) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ENTL is the ID length in bits as two big-endian bytes, so a 16-byte ID gives 128,
		// written 00 80; from 8192 bytes up the value no longer fits.
		int entl = userId.length * 8;
		out.write(entl >> 8);
		out.write(entl);
		out.write(userId, 0, userId.length);
		write32(out, curve.getCurve().getA().toBigInteger());
		write32(out, curve.getCurve().getB().toBigInteger());
		write32(out, curve.getG().getAffineXCoord().toBigInteger());
		write32(out, curve.getG().getAffineYCoord().toBigInteger());
		write32(out, new BigInteger(x, 16));
		write32(out, new BigInteger(y, 16));
		return SM3.hash(out.toByteArray());
	}

	private static void write32(ByteArrayOutputStream out, BigInteger value) {
		// Left-pads to exactly 32 bytes, so shorter hex coordinates still line up; a value wider
		// than 32 bytes makes asUnsignedByteArray throw.
		byte[] bytes = BigIntegers.asUnsignedByteArray(32, value);
		out.write(bytes, 0, bytes.length);
	}
}
