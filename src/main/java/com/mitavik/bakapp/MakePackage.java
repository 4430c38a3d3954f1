/*
 * Builds DER bytes in a growing buffer: each set call appends one tag-length-value element after
 * the ones before it, packSEQUENCE_TLV wraps everything so far as one SEQUENCE, and getPkcs7
 * copies the bytes out. Nesting is done by filling a separate instance and passing its getPkcs7
 * result as the value of an outer element. Element order is therefore the order of the calls.
 */
package com.mitavik.bakapp;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * DER 编码的拼包工具：每个 set…_TLV 追加一个元素，每个 pack…_TLV 把已有的全部内容包进一层，getPkcs7 取出结果
 */
public class MakePackage {
	/** DN 关键字对应的属性类型 OID */
	private static final Map<String, String> DN_OIDS = new HashMap<String, String>();
	private static final byte PRINTABLE_STRING = 0x13;
	private static final byte IA5_STRING = 0x16;
	private static final byte UTF8_STRING = 0x0C;

	static {
		DN_OIDS.put("CN", "2.5.4.3");
		DN_OIDS.put("SERIALNUMBER", "2.5.4.5");
		DN_OIDS.put("C", "2.5.4.6");
		DN_OIDS.put("L", "2.5.4.7");
		DN_OIDS.put("ST", "2.5.4.8");
		DN_OIDS.put("STREET", "2.5.4.9");
		DN_OIDS.put("O", "2.5.4.10");
		DN_OIDS.put("OU", "2.5.4.11");
		DN_OIDS.put("T", "2.5.4.12");
		DN_OIDS.put("EMAILADDRESS", "1.2.840.113549.1.9.1");
		DN_OIDS.put("E", "1.2.840.113549.1.9.1");
	}

	/**
	 * Replaced, not cleared, by packSEQUENCE_TLV; arrays already taken with getPkcs7 are copies
	 * and keep their contents.
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public byte[] getPkcs7() {
		return buffer.toByteArray();
	}

	/** 追加一个 tag、长度、值 */
	public void setTlvByTv(byte tag, byte[] value) {
		buffer.write(tag);
		// Lengths up to 127 use the short form. Longer ones use the long form with BigInteger's
		// leading 00 sign byte skipped, so 200 gives 81 C8 and 300 gives 82 01 2C.
		if (value.length < 0x80) {
			buffer.write(value.length);
		} else {
			byte[] len = BigInteger.valueOf(value.length).toByteArray();
			int start = len[0] == 0 ? 1 : 0;
			buffer.write(0x80 | (len.length - start));
			buffer.write(len, start, len.length - start);
		}
		buffer.write(value, 0, value.length);
	}

	public void setInteger_TLV(int value) {
		setTlvByTv((byte) 0x02, BigInteger.valueOf(value).toByteArray());
	}

	public void setObjectIdentifier_TLV(byte[] oid) {
		setTlvByTv((byte) 0x06, oid);
	}

	public void setNull_TLV() {
		setTlvByTv((byte) 0x05, new byte[0]);
	}

	public void setOctetString_TLV(byte[] value) {
		setTlvByTv((byte) 0x04, value);
	}

	/** [0]，带构造位 */
	public void setContext_TLV(byte[] value) {
		setTlvByTv((byte) 0xA0, value);
	}

	public void setSEQUENCE_TLV(byte[] value) {
		setTlvByTv((byte) 0x30, value);
	}

	public void setSET_SET_OF_TLV(byte[] value) {
		setTlvByTv((byte) 0x31, value);
	}

	/** 把已有内容包成一个 SEQUENCE */
	public void packSEQUENCE_TLV() {
		byte[] content = getPkcs7();
		buffer = new ByteArrayOutputStream();
		setSEQUENCE_TLV(content);
	}

	/**
	 * 追加由 DN 文本（如 "CN=name@0001, O=bank, C=CN"）得到的 X.500 Name。
	 * 文本自最具体的 RDN 起书写，编码顺序与之相反；属性可写作关键字或 OID，值可写作 # 加 DER 的十六进制。
	 */
	public void packSEQUENCEByDN_Oid(String dn) {
		String[] parts = dn.split(",");
		MakePackage rdns = new MakePackage();
		// Walking the parts from last to first gives the reversed order, so "CN=a, O=b, C=CN" is
		// encoded C, O, CN; a part without '=' makes substring throw.
		for (int i = parts.length - 1; i >= 0; i--) {
			String part = parts[i].trim();
			int eq = part.indexOf('=');
			String key = part.substring(0, eq).trim().toUpperCase();
			String value = part.substring(eq + 1).trim();
			// Unknown keys are taken as OIDs with an "OID." prefix removed. The key was
			// upper-cased first, so "oid.2.5.4.3" works as well.
			String oid = DN_OIDS.containsKey(key) ? DN_OIDS.get(key) : key.replaceFirst("^OID\\.", "");
			MakePackage attribute = new MakePackage();
			attribute.setObjectIdentifier_TLV(encodeOid(oid));
			if (value.startsWith("#")) {
				byte[] der = FileManager.hexToBytes(value.substring(1));
				attribute.buffer.write(der, 0, der.length);
			} else {
				byte type = UTF8_STRING;
				if ("C".equals(key) || "SERIALNUMBER".equals(key)) {
					type = PRINTABLE_STRING;
				} else if (oid.equals(DN_OIDS.get("E"))) {
					type = IA5_STRING;
				}
				attribute.setTlvByTv(type, value.getBytes(StandardCharsets.UTF_8));
			}
			MakePackage rdn = new MakePackage();
			rdn.setSEQUENCE_TLV(attribute.getPkcs7());
			rdns.setSET_SET_OF_TLV(rdn.getPkcs7());
		}
		setSEQUENCE_TLV(rdns.getPkcs7());
	}

	/** 点分 OID 的 DER 内容，如 2.5.4.3 得到 55 04 03 */
	private static byte[] encodeOid(String dotted) {
		String[] arcs = dotted.split("\\.");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 1; i < arcs.length; i++) {
			long arc = i == 1 ? Long.parseLong(arcs[0]) * 40 + Long.parseLong(arcs[1]) : Long.parseLong(arcs[i]);
			// The first two arcs share one value, the first times 40 plus the second. For 840 the
			// top set bit is 9, which rounds down to 7, so 86 is written and then 840 & 0x7F gives
			// 48; OR-ing in 1 keeps arc 0 as a single 00 byte.
			int shift = 63 - Long.numberOfLeadingZeros(arc | 1);
			for (shift -= shift % 7; shift > 0; shift -= 7) {
				out.write((int) (0x80 | (arc >> shift) & 0x7f));
			}
			out.write((int) (arc & 0x7f));
		}
		return out.toByteArray();
	}
}
