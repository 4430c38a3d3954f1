/*
 * Checks a signature over a text against a certificate's public key, using RSA through the JCA or
 * SM2 through Bouncy Castle's SM2Signer. Both methods log any exception and return false, so false
 * covers both a mismatch and a failure such as a bad key.
 */
package com.mitavik.bakapp.utils;

import com.mitavik.bakapp.SMCertificate;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;

import java.math.BigInteger;
import java.security.Signature;

import javax.security.cert.X509Certificate;

/**
 * 用证书公钥校验 V 盾签名
 */
public class CertVerifySignUtils {

	/** SHA256withRSA */
	public static boolean verifySignRSA2048Data(String signSrcData, byte[] signBytes, X509Certificate x509) {
		try {
			Signature signature = Signature.getInstance("SHA256WithRSA");
			signature.initVerify(x509.getPublicKey());
			// The text becomes bytes in the platform default charset, so those bytes must match
			// the ones that were signed.
			signature.update(signSrcData.getBytes());
			return signature.verify(signBytes);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * SM3withSM2，默认用户标识 1234567812345678，与 EnterpriseApi.signSM 计算的 Z 值一致
	 *
	 * @param signBytes DER 编码的 (r, s)
	 */
	public static boolean verifySm2Sign(String signSrcData, byte[] signBytes, SMCertificate cert) {
		try {
			X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
			ECDomainParameters domain = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(),
					curve.getH());
			// The public point is rebuilt from SMCertificate's 64-digit hex coordinates; invalid
			// coordinates make createPoint throw, which ends in false.
			ECPublicKeyParameters key = new ECPublicKeyParameters(curve.getCurve().createPoint(
					new BigInteger(cert.getSmX(), 16), new BigInteger(cert.getSmY(), 16)), domain);
			SM2Signer signer = new SM2Signer();
			signer.init(false, key);
			byte[] data = signSrcData.getBytes();
			signer.update(data, 0, data.length);
			return signer.verifySignature(signBytes);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
