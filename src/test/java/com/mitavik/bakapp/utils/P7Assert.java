/*
 * Decodes a Base64 CMS SignedData package and asserts three things in turn. Its encapsulated
 * content must equal the text's bytes in the platform default charset. The certificate it holds
 * for its first signer must encode to exactly the given bytes. That signer's signature must verify
 * under this certificate's key with the BouncyCastle provider.
 */
package com.mitavik.bakapp.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.util.Base64;

/** Parses a P7 package with BouncyCastle's CMS and checks its content, certificate and signature. */
public class P7Assert {

    public static void assertSignedBy(String p7Base64, String text, byte[] certificate) throws Exception {
        CMSSignedData cms = new CMSSignedData(Base64.getDecoder().decode(p7Base64));
        assertArrayEquals(text.getBytes(), (byte[]) cms.getSignedContent().getContent());
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder holder = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID())
                .iterator().next();
        assertArrayEquals(certificate, holder.getEncoded());
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider())
                .build(holder)));
    }
}
