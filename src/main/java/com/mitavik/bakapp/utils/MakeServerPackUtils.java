/*
 * Builds a Base64 PKCS#7 SignedData from a text, a certificate and a signature value that was
 * computed elsewhere. The three public methods differ only in the digest and signature OIDs and in
 * where the certificate DER, issuer name and serial come from. pack assembles the tree bottom-up
 * with MakePackage, one instance per nested element. Certificate encoding errors surface as
 * IllegalArgumentException.
 */
package com.mitavik.bakapp.utils;

import com.mitavik.bakapp.FileManager;
import com.mitavik.bakapp.MakePackage;
import com.mitavik.bakapp.SMCertificate;

import java.math.BigInteger;

import javax.security.cert.CertificateEncodingException;
import javax.security.cert.X509Certificate;

/**
 * 生成标准格式 PKCS#7 SignedData（p7b）包，结果为 Base64 文本
 */
public class MakeServerPackUtils {
	/** 1.2.840.113549.1.7.2 signedData */
	private static final byte[] OID_SIGNED_DATA = { 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x07, 0x02 };
	/** 1.2.840.113549.1.7.1 data */
	private static final byte[] OID_DATA = { 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x07, 0x01 };
	/** 1.3.14.3.2.26 SHA-1 */
	private static final byte[] OID_SHA1 = { 0x2B, 0x0E, 0x03, 0x02, 0x1A };
	/** 2.16.840.1.101.3.4.2.1 SHA-256 */
	private static final byte[] OID_SHA256 = { 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01 };
	/** 1.2.840.113549.1.1.1 rsaEncryption */
	private static final byte[] OID_RSA = { 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x01 };
	/** 1.2.156.10197.1.401 SM3 */
	private static final byte[] OID_SM3 = { 0x2A, (byte) 0x81, 0x1C, (byte) 0xCF, 0x55, 0x01, (byte) 0x83, 0x11 };
	/** 1.2.156.10197.1.501 SM3withSM2 签名 */
	private static final byte[] OID_SM2_SIGN = { 0x2A, (byte) 0x81, 0x1C, (byte) 0xCF, 0x55, 0x01, (byte) 0x83, 0x75 };

	/** SHA-1 摘要、RSA 签名（RSA1024） */
	public static String makep7bPack(byte[] text, X509Certificate x509Certificate, byte[] sig) {
		return makeX509Pack(text, x509Certificate, sig, OID_SHA1);
	}

	/** SHA-256 摘要、RSA 签名（RSA2048） */
	public static String makeRSA2048p7bPack(byte[] text, X509Certificate x509Certificate, byte[] sig) {
		return makeX509Pack(text, x509Certificate, sig, OID_SHA256);
	}

	/** SM3 摘要、SM2 签名 */
	public static String makeSmp7bPack(byte[] text, SMCertificate smCertificate, byte[] sig) {
		try {
			// The SM path takes the DER, issuer and serial from SMCertificate, whose getIssuerDN
			// is an X500Principal.
			return pack(text, smCertificate.getEncoded(), smCertificate.getIssuerDN().getName(),
					smCertificate.getSerialNumber(), sig, OID_SM3, OID_SM2_SIGN);
		} catch (CertificateEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static String makeX509Pack(byte[] text, X509Certificate x509Certificate, byte[] sig, byte[] digestOid) {
		try {
			return pack(text, x509Certificate.getEncoded(), x509Certificate.getIssuerDN().getName(),
					x509Certificate.getSerialNumber(), sig, digestOid, OID_RSA);
		} catch (CertificateEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * ContentInfo { signedData, [0] SignedData { 1, {digestAlg}, {data, [0] text}, [0] cert,
	 * { SignerInfo { 1, {issuer, serial}, digestAlg, encryptionAlg, sig } } } }
	 */
	private static String pack(byte[] text, byte[] cert, String issuerDN, BigInteger serial, byte[] sig,
			byte[] digestOid, byte[] encryptionOid) {
		MakePackage signedData = new MakePackage();
		signedData.setInteger_TLV(1);

		MakePackage digestAlgorithmId = new MakePackage();
		digestAlgorithmId.setObjectIdentifier_TLV(digestOid);
		digestAlgorithmId.setNull_TLV();
		// AlgorithmIdentifier with NULL parameters, placed in a digestAlgorithms SET of one
		// element.
		digestAlgorithmId.packSEQUENCE_TLV();
		signedData.setSET_SET_OF_TLV(digestAlgorithmId.getPkcs7());

		MakePackage content = new MakePackage();
		content.setObjectIdentifier_TLV(OID_DATA);
		MakePackage contextMakePackage = new MakePackage();
		contextMakePackage.setOctetString_TLV(text);
		// The text is embedded, so the package carries its content instead of being detached.
		content.setContext_TLV(contextMakePackage.getPkcs7());
		signedData.setSEQUENCE_TLV(content.getPkcs7());

		// The certificate DER becomes the content of [0], forming a certificates set with one
		// entry.
		signedData.setContext_TLV(cert);

		MakePackage signValueMakePackage = new MakePackage();
		signValueMakePackage.setInteger_TLV(1);

		MakePackage cerInfoMakePackage = new MakePackage();
		// The issuer Name is rebuilt from the DN text, so its string types follow
		// packSEQUENCEByDN_Oid rather than the certificate's own bytes; the serial follows as an
		// INTEGER.
		cerInfoMakePackage.packSEQUENCEByDN_Oid(issuerDN);
		cerInfoMakePackage.setTlvByTv((byte) 0x02, serial.toByteArray());
		signValueMakePackage.setSEQUENCE_TLV(cerInfoMakePackage.getPkcs7());

		MakePackage sigalg = new MakePackage();
		// The SignerInfo's digestAlgorithm repeats the OID of the digestAlgorithms set.
		sigalg.setObjectIdentifier_TLV(digestOid);
		sigalg.setNull_TLV();
		signValueMakePackage.setSEQUENCE_TLV(sigalg.getPkcs7());

		MakePackage encodealgMakePackage = new MakePackage();
		encodealgMakePackage.setObjectIdentifier_TLV(encryptionOid);
		// Every AlgorithmIdentifier here, SM2 included, carries NULL parameters.
		encodealgMakePackage.setNull_TLV();
		signValueMakePackage.setSEQUENCE_TLV(encodealgMakePackage.getPkcs7());

		// The signature bytes are stored as given, and no authenticated attributes sit before
		// them, so a verifier checks sig against the content itself.
		signValueMakePackage.setOctetString_TLV(sig);
		// Wraps the five SignerInfo elements; the SET added next holds this single signer.
		signValueMakePackage.packSEQUENCE_TLV();

		signedData.setSET_SET_OF_TLV(signValueMakePackage.getPkcs7());
		// Closes SignedData, whose six elements were appended in the order the structure requires.
		signedData.packSEQUENCE_TLV();

		MakePackage retMakePackage = new MakePackage();
		retMakePackage.setObjectIdentifier_TLV(OID_SIGNED_DATA);
		// The outer ContentInfo holds SignedData inside explicit [0].
		retMakePackage.setContext_TLV(signedData.getPkcs7());
		retMakePackage.packSEQUENCE_TLV();

		// NO_WRAP Base64, so the result is a single line.
		return FileManager.encode(retMakePackage.getPkcs7());
	}
}
