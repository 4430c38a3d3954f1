/*
 * Implements the SM4 block cipher in plain Java, holding every 32-bit word in the low bits of a
 * long. A key schedule fills the 32 round keys of an SM4_Context; the decrypting variant stores
 * them reversed. Each 16-byte block then passes through oneRound. sm4_crypt_ecb and sm4_crypt_cbc
 * cut the input into blocks, add PKCS#7 padding before encrypting and strip it after decrypting
 * when the context asks for padding, and return null on inputs they cannot process. A context must
 * be keyed before either crypt method uses it.
 */
package com.mitavik.bakapp.utils;

import java.util.Arrays;

/**
 * SM4 分组密码（GB/T 32907-2016），ECB 与 CBC 模式，可选 PKCS#7 填充。
 * 先以 sm4_setkey_enc 或 sm4_setkey_dec 在 SM4_Context 中生成 32 个轮密钥，再调用加解密。
 */
public class SM4 {
	/**
	 * Values stored in SM4_Context.mode; the crypt methods compare against them to choose the
	 * padding step and, in CBC, the direction of chaining.
	 */
	private static final int ENCRYPT = 1;
	private static final int DECRYPT = 0;
	/**
	 * System parameters XORed into the four key words before key expansion; they are held as long
	 * so the top bit of each 32-bit word stays positive.
	 */
	private static final long[] FK = { 0xa3b1bac6L, 0x56aa3350L, 0x677d9197L, 0xb27022dcL };
	/**
	 * Substitution table read by tau; it is stored as bytes, so every lookup masks with 0xff to
	 * get back 0..255.
	 */
	private static final byte[] SBOX = toBytes(new int[] {
			0xd6, 0x90, 0xe9, 0xfe, 0xcc, 0xe1, 0x3d, 0xb7, 0x16, 0xb6, 0x14, 0xc2, 0x28, 0xfb, 0x2c, 0x05,
			0x2b, 0x67, 0x9a, 0x76, 0x2a, 0xbe, 0x04, 0xc3, 0xaa, 0x44, 0x13, 0x26, 0x49, 0x86, 0x06, 0x99,
			0x9c, 0x42, 0x50, 0xf4, 0x91, 0xef, 0x98, 0x7a, 0x33, 0x54, 0x0b, 0x43, 0xed, 0xcf, 0xac, 0x62,
			0xe4, 0xb3, 0x1c, 0xa9, 0xc9, 0x08, 0xe8, 0x95, 0x80, 0xdf, 0x94, 0xfa, 0x75, 0x8f, 0x3f, 0xa6,
			0x47, 0x07, 0xa7, 0xfc, 0xf3, 0x73, 0x17, 0xba, 0x83, 0x59, 0x3c, 0x19, 0xe6, 0x85, 0x4f, 0xa8,
			0x68, 0x6b, 0x81, 0xb2, 0x71, 0x64, 0xda, 0x8b, 0xf8, 0xeb, 0x0f, 0x4b, 0x70, 0x56, 0x9d, 0x35,
			0x1e, 0x24, 0x0e, 0x5e, 0x63, 0x58, 0xd1, 0xa2, 0x25, 0x22, 0x7c, 0x3b, 0x01, 0x21, 0x78, 0x87,
			0xd4, 0x00, 0x46, 0x57, 0x9f, 0xd3, 0x27, 0x52, 0x4c, 0x36, 0x02, 0xe7, 0xa0, 0xc4, 0xc8, 0x9e,
			0xea, 0xbf, 0x8a, 0xd2, 0x40, 0xc7, 0x38, 0xb5, 0xa3, 0xf7, 0xf2, 0xce, 0xf9, 0x61, 0x15, 0xa1,
			0xe0, 0xae, 0x5d, 0xa4, 0x9b, 0x34, 0x1a, 0x55, 0xad, 0x93, 0x32, 0x30, 0xf5, 0x8c, 0xb1, 0xe3,
			0x1d, 0xf6, 0xe2, 0x2e, 0x82, 0x66, 0xca, 0x60, 0xc0, 0x29, 0x23, 0xab, 0x0d, 0x53, 0x4e, 0x6f,
			0xd5, 0xdb, 0x37, 0x45, 0xde, 0xfd, 0x8e, 0x2f, 0x03, 0xff, 0x6a, 0x72, 0x6d, 0x6c, 0x5b, 0x51,
			0x8d, 0x1b, 0xaf, 0x92, 0xbb, 0xdd, 0xbc, 0x7f, 0x11, 0xd9, 0x5c, 0x41, 0x1f, 0x10, 0x5a, 0xd8,
			0x0a, 0xc1, 0x31, 0x88, 0xa5, 0xcd, 0x7b, 0xbd, 0x2d, 0x74, 0xd0, 0x12, 0xb8, 0xe5, 0xb4, 0xb0,
			0x89, 0x69, 0x97, 0x4a, 0x0c, 0x96, 0x77, 0x7e, 0x65, 0xb9, 0xf1, 0x09, 0xc5, 0x6e, 0xc6, 0x84,
			0x18, 0xf0, 0x7d, 0xec, 0x3a, 0xdc, 0x4d, 0x20, 0x79, 0xee, 0x5f, 0x3e, 0xd7, 0xcb, 0x39, 0x48 });

	/**
	 * Narrows each int to a byte, keeping its low eight bits, so the table can be written with
	 * unsigned hex literals.
	 */
	private static byte[] toBytes(int[] values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	/**
	 * Reads four bytes big-endian into a 32-bit value. Only the top byte needs the long cast,
	 * because the other terms stay below 2^24 and cannot turn an int negative.
	 */
	private static long getULong(byte[] b, int i) {
		return ((long) (b[i] & 0xff) << 24) | ((b[i + 1] & 0xff) << 16) | ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
	}

	/**
	 * Writes the low 32 bits of n big-endian at offset i; each byte cast drops the bits above it.
	 */
	private static void putULong(long n, byte[] b, int i) {
		b[i] = (byte) (n >> 24);
		b[i + 1] = (byte) (n >> 16);
		b[i + 2] = (byte) (n >> 8);
		b[i + 3] = (byte) n;
	}

	/**
	 * Rotates a 32-bit word left by n, for n from 1 to 31. x must carry no bits above bit 31, and
	 * the mask clears whatever the left shift pushes past them.
	 */
	private static long rotl(long x, int n) {
		return ((x << n) | (x >>> (32 - n))) & 0xffffffffL;
	}

	/** The non-linear step τ: each byte through the S-box. */
	private static long tau(long a) {
		long b = 0;
		for (int shift = 24; shift >= 0; shift -= 8) {
			b |= (long) (SBOX[(int) (a >>> shift) & 0xff] & 0xff) << shift;
		}
		return b;
	}

	/**
	 * Round transform T: tau, then the linear mix that XORs rotations by 2, 10, 18 and 24.
	 */
	private static long roundT(long a) {
		long b = tau(a);
		return b ^ rotl(b, 2) ^ rotl(b, 10) ^ rotl(b, 18) ^ rotl(b, 24);
	}

	/**
	 * Expands a 16-byte key into 32 round keys in sk. k[0..3] are the key words XOR FK. Each
	 * k[i+4] mixes k[i] with the S-box output of the next three words and a constant, using
	 * rotations by 13 and 23.
	 */
	private static void setKey(long[] sk, byte[] key) {
		long[] k = new long[36];
		for (int i = 0; i < 4; i++) {
			k[i] = getULong(key, 4 * i) ^ FK[i];
		}
		for (int i = 0; i < 32; i++) {
			// Byte j of the round-i constant is (4i + j) * 7 mod 256. For i = 0 the bytes are
			// 0x00, 0x07, 0x0E, 0x15, so ck = 0x00070E15. For i = 9 the products 252, 259, 266,
			// 273 wrap to 0xFC, 0x03, 0x0A, 0x11.
			long ck = 0;
			for (int j = 0; j < 4; j++) {
				ck = (ck << 8) | (((4 * i + j) * 7) & 0xff);
			}
			long b = tau(k[i + 1] ^ k[i + 2] ^ k[i + 3] ^ ck);
			k[i + 4] = k[i] ^ b ^ rotl(b, 13) ^ rotl(b, 23);
			sk[i] = k[i + 4];
		}
	}

	public void sm4_setkey_enc(SM4_Context ctx, byte[] key) {
		ctx.mode = ENCRYPT;
		setKey(ctx.sk, key);
	}

	/**
	 * Uses the same schedule as encryption but reverses the 32 keys, because SM4 decrypts by
	 * running the rounds with the keys in opposite order. The 16 swaps stop at the middle so no
	 * pair is swapped back.
	 */
	public void sm4_setkey_dec(SM4_Context ctx, byte[] key) {
		ctx.mode = DECRYPT;
		setKey(ctx.sk, key);
		for (int i = 0; i < 16; i++) {
			long t = ctx.sk[i];
			ctx.sk[i] = ctx.sk[31 - i];
			ctx.sk[31 - i] = t;
		}
	}

	/**
	 * Runs the 32 rounds on one 16-byte block with x[i+4] = x[i] XOR T(x[i+1] XOR x[i+2] XOR
	 * x[i+3] XOR sk[i]). It encrypts or decrypts only according to the order of sk.
	 */
	private static byte[] oneRound(long[] sk, byte[] input) {
		long[] x = new long[36];
		for (int i = 0; i < 4; i++) {
			x[i] = getULong(input, 4 * i);
		}
		for (int i = 0; i < 32; i++) {
			x[i + 4] = x[i] ^ roundT(x[i + 1] ^ x[i + 2] ^ x[i + 3] ^ sk[i]);
		}
		byte[] output = new byte[16];
		// The output is the last four words in reverse order, x[35], x[34], x[33], x[32], which is
		// SM4's final reversal.
		for (int i = 0; i < 4; i++) {
			putULong(x[35 - i], output, 4 * i);
		}
		return output;
	}

	/** PKCS#7: pads up to a whole block when encrypting, strips the padding when decrypting. */
	private static byte[] padding(byte[] input, int mode) {
		if (mode == ENCRYPT) {
			// p is always 1..16. A 5-byte input gets eleven bytes of 0x0B, and a 16-byte input
			// gets a whole extra block of 0x10, so the last byte always states the pad length.
			int p = 16 - input.length % 16;
			byte[] ret = Arrays.copyOf(input, input.length + p);
			Arrays.fill(ret, input.length, ret.length, (byte) p);
			return ret;
		}
		// Reads the pad length from the last byte and returns null when it is 0, above 16 or
		// longer than the data.
		int p = input[input.length - 1] & 0xff;
		if (p < 1 || p > 16 || p > input.length) {
			return null;
		}
		return Arrays.copyOf(input, input.length - p);
	}

	public byte[] sm4_crypt_ecb(SM4_Context ctx, byte[] input) {
		if (input == null) {
			return null;
		}
		// Padding is applied before the length check. With padding on, any plaintext length is
		// accepted; without it, the input must already be a multiple of 16 or the call returns
		// null.
		if (ctx.isPadding && ctx.mode == ENCRYPT) {
			input = padding(input, ENCRYPT);
		}
		if (input.length % 16 != 0) {
			return null;
		}
		byte[] output = new byte[input.length];
		for (int i = 0; i < input.length; i += 16) {
			System.arraycopy(oneRound(ctx.sk, Arrays.copyOfRange(input, i, i + 16)), 0, output, i, 16);
		}
		// Strips padding after decryption; a bad last byte makes the whole call return null.
		if (ctx.isPadding && ctx.mode == DECRYPT) {
			output = padding(output, DECRYPT);
		}
		return output;
	}

	public byte[] sm4_crypt_cbc(SM4_Context ctx, byte[] iv, byte[] input) {
		// The IV must be exactly one 16-byte block.
		if (iv == null || iv.length != 16 || input == null) {
			return null;
		}
		if (ctx.isPadding && ctx.mode == ENCRYPT) {
			input = padding(input, ENCRYPT);
		}
		if (input.length % 16 != 0) {
			return null;
		}
		// The IV is cloned so the caller's array is never written; chain then always holds the
		// previous ciphertext block.
		byte[] chain = iv.clone();
		byte[] output = new byte[input.length];
		for (int i = 0; i < input.length; i += 16) {
			byte[] block = Arrays.copyOfRange(input, i, i + 16);
			byte[] out;
			// Encrypting XORs the chain into the plaintext before the block cipher and chains the
			// new ciphertext. Decrypting XORs the chain in after the cipher and chains the input
			// block, not out.
			if (ctx.mode == ENCRYPT) {
				for (int j = 0; j < 16; j++) {
					block[j] ^= chain[j];
				}
				out = oneRound(ctx.sk, block);
				chain = out;
			} else {
				out = oneRound(ctx.sk, block);
				for (int j = 0; j < 16; j++) {
					out[j] ^= chain[j];
				}
				chain = block;
			}
			System.arraycopy(out, 0, output, i, 16);
		}
		if (ctx.isPadding && ctx.mode == DECRYPT) {
			output = padding(output, DECRYPT);
		}
		return output;
	}
}
