/*
 * Wraps a parsed Bouncy Castle certificate behind the javax.security.cert.Certificate API:
 * getInstance parses the DER once and the getters read fields of that structure. verify and
 * getPublicKey use the Bouncy Castle provider held in BC. getSmX and getSmY give the raw public
 * point coordinates that CertVerifySignUtils turns back into an SM2 key.
 */
package com.mitavik.bakapp;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

import javax.security.auth.x500.X500Principal;
import javax.security.cert.Certificate;
import javax.security.cert.CertificateEncodingException;
import javax.security.cert.CertificateException;

/**
 * 国密 SM2 X.509 证书（公钥在曲线 sm2p256v1 上，SM3withSM2 签发）
 */
public class SMCertificate extends Certificate {
	/**
	 * Passed straight to the getInstance calls, so it need not be registered with Security.
	 */
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();
	private final org.bouncycastle.asn1.x509.Certificate cert;

	private SMCertificate(org.bouncycastle.asn1.x509.Certificate cert) {
		this.cert = cert;
	}

	public static SMCertificate getInstance(byte[] encoded) throws CertificateException {
		try {
			return new SMCertificate(org.bouncycastle.asn1.x509.Certificate.getInstance(encoded));
		} catch (RuntimeException e) {
			// Malformed input makes the parser throw unchecked exceptions; they are turned into
			// the checked CertificateException that callers of getInstance handle.
			throw new CertificateException("SM2 证书解析失败：" + e.getMessage());
		}
	}

	public Principal getIssuerDN() {
		// The Bouncy Castle name is re-encoded to DER and handed to X500Principal, so getName
		// gives that class's formatting.
		return principal(cert.getIssuer().toASN1Primitive());
	}

	public Principal getSubjectDN() {
		return principal(cert.getSubject().toASN1Primitive());
	}

	private static Principal principal(org.bouncycastle.asn1.ASN1Primitive name) {
		try {
			return new X500Principal(name.getEncoded());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public BigInteger getSerialNumber() {
		return cert.getSerialNumber().getValue();
	}

	public Date getNotBefore() {
		return cert.getStartDate().getDate();
	}

	public Date getNotAfter() {
		return cert.getEndDate().getDate();
	}

	/** 公钥 x 坐标，64 位十六进制文本 */
	public String getSmX() {
		return coordinate(1);
	}

	/** 公钥 y 坐标，64 位十六进制文本 */
	public String getSmY() {
		return coordinate(33);
	}

	/**
	 * Offset 1 skips the leading 04 and 33 is 1 plus 32, so x is bytes 1 to 32 and y is bytes 33
	 * to 64 of the 65-byte point; a shorter key makes arraycopy throw.
	 */
	private String coordinate(int offset) {
		// The key is the uncompressed point 04 || x || y, 32 bytes each.
		byte[] point = cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
		byte[] value = new byte[32];
		System.arraycopy(point, offset, value, 0, 32);
		return FileManager.bytesToHex(value);
	}

	@Override
	public byte[] getEncoded() throws CertificateEncodingException {
		try {
			return cert.getEncoded();
		} catch (IOException e) {
			throw new CertificateEncodingException(e.getMessage());
		}
	}

	@Override
	public void verify(PublicKey key) throws CertificateException {
		verify(key, null);
	}

	@Override
	public void verify(PublicKey key, String sigProvider) throws CertificateException {
		try {
			Signature signature = Signature.getInstance("SM3withSM2", BC);
			signature.initVerify(key);
			// The signature covers only the DER of the to-be-signed part, checked with SM3withSM2
			// against the certificate's signature bits.
			signature.update(cert.getTBSCertificate().getEncoded());
			if (!signature.verify(cert.getSignature().getBytes())) {
				throw new CertificateException("证书签名验证失败");
			}
		} catch (CertificateException e) {
			// Rethrown as is, so the generic catch below does not rewrap the mismatch message.
			throw e;
		} catch (Exception e) {
			throw new CertificateException(e.getMessage());
		}
	}

	@Override
	public PublicKey getPublicKey() {
		try {
			SubjectPublicKeyInfo info = cert.getSubjectPublicKeyInfo();
			// The key is rebuilt from the SubjectPublicKeyInfo encoding as an EC key, and any
			// failure becomes IllegalStateException.
			return KeyFactory.getInstance("EC", BC).generatePublic(new X509EncodedKeySpec(info.getEncoded()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return "SMCertificate[subject=" + getSubjectDN().getName() + ", issuer=" + getIssuerDN().getName()
				+ ", serial=" + getSerialNumber().toString(16) + "]";
	}
}
