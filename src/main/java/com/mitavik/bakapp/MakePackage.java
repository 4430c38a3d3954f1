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
	/** DN 关键字对应的属性类型 OID（已编码）及其值的字符串类型 */
	private static final Map<String, byte[]> DN_OIDS = new HashMap<String, byte[]>();
	private static final byte PRINTABLE_STRING = 0x13;
	private static final byte IA5_STRING = 0x16;
	private static final byte UTF8_STRING = 0x0C;

	static {
		DN_OIDS.put("CN", new byte[] { 0x55, 0x04, 0x03 });
		DN_OIDS.put("SERIALNUMBER", new byte[] { 0x55, 0x04, 0x05 });
		DN_OIDS.put("C", new byte[] { 0x55, 0x04, 0x06 });
		DN_OIDS.put("L", new byte[] { 0x55, 0x04, 0x07 });
		DN_OIDS.put("ST", new byte[] { 0x55, 0x04, 0x08 });
		DN_OIDS.put("STREET", new byte[] { 0x55, 0x04, 0x09 });
		DN_OIDS.put("O", new byte[] { 0x55, 0x04, 0x0A });
		DN_OIDS.put("OU", new byte[] { 0x55, 0x04, 0x0B });
		DN_OIDS.put("T", new byte[] { 0x55, 0x04, 0x0C });
		byte[] email = { 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x09, 0x01 };
		DN_OIDS.put("EMAILADDRESS", email);
		DN_OIDS.put("E", email);
	}

	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public byte[] getPkcs7() {
		return buffer.toByteArray();
	}

	/** 追加一个 tag、长度、值 */
	public void setTlvByTv(byte tag, byte[] value) {
		buffer.write(tag);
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
	 * 文本自最具体的 RDN 起书写，编码顺序与之相反。
	 */
	public void packSEQUENCEByDN_Oid(String dn) {
		String[] parts = dn.split(",");
		MakePackage rdns = new MakePackage();
		for (int i = parts.length - 1; i >= 0; i--) {
			String part = parts[i].trim();
			int eq = part.indexOf('=');
			String key = part.substring(0, eq).trim().toUpperCase();
			String value = part.substring(eq + 1).trim();
			byte[] oid = DN_OIDS.get(key);
			if (oid == null) {
				throw new IllegalArgumentException("unknown DN attribute " + key);
			}
			byte type = UTF8_STRING;
			if ("C".equals(key) || "SERIALNUMBER".equals(key)) {
				type = PRINTABLE_STRING;
			} else if (oid == DN_OIDS.get("E")) {
				type = IA5_STRING;
			}
			MakePackage attribute = new MakePackage();
			attribute.setObjectIdentifier_TLV(oid);
			attribute.setTlvByTv(type, value.getBytes(StandardCharsets.UTF_8));
			MakePackage rdn = new MakePackage();
			rdn.setSEQUENCE_TLV(attribute.getPkcs7());
			rdns.setSET_SET_OF_TLV(rdn.getPkcs7());
		}
		setSEQUENCE_TLV(rdns.getPkcs7());
	}
}
