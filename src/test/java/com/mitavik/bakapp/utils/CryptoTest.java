/*
 * Checks the cryptographic building blocks against known results: SM3 and SM4 against their
 * standards' examples, and SM2 signatures through SMCertificate and CertVerifySignUtils plus a
 * hand-made check of the verification equation. It also checks DN text encoded by MakePackage and
 * TLV lookup in hex text. Certificates are self-signed on the fly with Bouncy Castle, so no card
 * is needed.
 */
package com.mitavik.bakapp.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mitavik.bakapp.FileManager;
import com.mitavik.bakapp.MakePackage;
import com.mitavik.bakapp.SMCertificate;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;


/** The algorithms that signing and SM4 rest on. */
public class CryptoTest {
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final String STANDARD = "0123456789ABCDEFFEDCBA9876543210";

    private static byte[] certificate(KeyPair keys, String algorithm, String dn) throws Exception {
        X500Name name = new X500Name(dn);
        // The certificate is self-signed: the same name is issuer and subject, it is valid from
        // now for one day (86,400,000 ms), and the serial is fixed.
        return new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(0x8001), new Date(),
                new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder(algorithm).setProvider(BC).build(keys.getPrivate())).getEncoded();
    }

    @Test
    public void sm3MatchesTheStandardsExample() {
        // SM3 of the three bytes abc, the first example of GB/T 32905.
        assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0",
                SM3.sm3Hash(FileManager.bytesToHex("abc".getBytes())));
    }

    @Test
    public void sm4MatchesTheStandardsExampleInEcbAndCbc() {
        byte[] key = FileManager.hexToBytes(STANDARD);
        SM4 sm4 = new SM4();
        SM4_Context plain = new SM4_Context();
        // Without padding, one 16-byte block encrypts to exactly 16 bytes, and 5 bytes, not a
        // multiple of 16, give null.
        plain.isPadding = false;
        sm4.sm4_setkey_enc(plain, key);
        assertEquals("681EDF34D206965E86B3E94F536E4246", FileManager.bytesToHex(sm4.sm4_crypt_ecb(plain, key)));
        assertNull(sm4.sm4_crypt_ecb(plain, new byte[5]));

        // 17 bytes with padding on by default: 16 - 17 % 16 = 15 bytes of 0x0F make 32 bytes.
        byte[] text = "seventeen bytes!!".getBytes();
        byte[] iv = new byte[16];
        SM4_Context enc = new SM4_Context();
        sm4.sm4_setkey_enc(enc, key);
        byte[] cbc = sm4.sm4_crypt_cbc(enc, iv, text);
        byte[] ecb = sm4.sm4_crypt_ecb(enc, text);
        assertEquals(32, cbc.length);
        // With an all-zero IV the first CBC block is SM4(P1 XOR 0) = SM4(P1), equal to the first
        // ECB block. The second blocks differ because CBC chains the first ciphertext in.
        assertArrayEquals(Arrays.copyOf(ecb, 16), Arrays.copyOf(cbc, 16));
        assertFalse(Arrays.equals(ecb, cbc));
        SM4_Context dec = new SM4_Context();
        sm4.sm4_setkey_dec(dec, key);
        assertArrayEquals(text, sm4.sm4_crypt_cbc(dec, iv, cbc));
        assertArrayEquals(text, sm4.sm4_crypt_ecb(dec, ecb));
    }

    @Test
    public void sm2ZValueAndSignatureCheck() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        KeyPair keys = generator.generateKeyPair();
        SMCertificate cert = SMCertificate.getInstance(certificate(keys, "SM3WithSM2", "C=CN,CN=sm2@1"));
        assertEquals("CN=sm2@1,C=CN", cert.getSubjectDN().getName());

        Signature signer = Signature.getInstance("SM3WithSM2", BC);
        signer.initSign(keys.getPrivate());
        signer.update("message".getBytes());
        byte[] signature = signer.sign();
        assertTrue(CertVerifySignUtils.verifySm2Sign("message", signature, cert));
        assertFalse(CertVerifySignUtils.verifySm2Sign("messages", signature, cert));

        // The signature is over e = SM3(Z || M), with Z from the default user ID and the key.
        byte[] z = SM2.Instance().sm2GetZSM("1234567812345678".getBytes(), cert.getSmX(), cert.getSmY());
        BigInteger e = new BigInteger(1, FileManager.hexToBytes(
                SM3.sm3Hash(FileManager.bytesToHex(z) + FileManager.bytesToHex("message".getBytes()))));
        X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
        // decode splits the DER signature into r = rs[0] and s = rs[1].
        BigInteger[] rs = StandardDSAEncoding.INSTANCE.decode(curve.getN(), signature);
        ECPoint q = curve.getCurve().createPoint(new BigInteger(cert.getSmX(), 16), new BigInteger(cert.getSmY(), 16));
        // SM2 verification computes t = (r + s) mod n and (x1, y1) = sG + tQ, and the signature
        // holds when r = (e + x1) mod n.
        BigInteger x1 = curve.getG().multiply(rs[1]).add(q.multiply(rs[0].add(rs[1]).mod(curve.getN())))
                .normalize().getAffineXCoord().toBigInteger();
        assertEquals(rs[0], e.add(x1).mod(curve.getN()));
    }

    @Test
    public void dnTextBecomesTheCertificatesName() throws Exception {
        byte[] name = new X500Name("C=CN,ST=Beijing,O=Example Bank,CN=Li Si@0002,E=lisi@example.com").getEncoded();
        // Both texts list the RDNs in reverse of the X500Name input: one names the e-mail
        // attribute, and one gives it as its OID with a # hex value. Both must encode to the same
        // DER name, so the parser reads the RDNs from last to first.
        String[] texts = {"EMAILADDRESS=lisi@example.com, CN=Li Si@0002, O=Example Bank, ST=Beijing, C=CN",
                "1.2.840.113549.1.9.1=#16106c697369406578616d706c652e636f6d,CN=Li Si@0002,O=Example Bank,ST=Beijing,C=CN"};
        for (String text : texts) {
            MakePackage dn = new MakePackage();
            dn.packSEQUENCEByDN_Oid(text);
            assertArrayEquals(text, name, dn.getPkcs7());
        }
    }

    @Test
    public void tlvSpliteReadsTheFirstTlvOnAByteBoundary() {
        // In 01 02 f5 03 41 42 43 f5 01 44 the tag f5 sits at byte 2, its length byte is 03, and
        // the value is the next three bytes.
        TLVUtils.TLV tlv = TLVUtils.TLVSplite("0102f503414243f50144", "f5", 1);
        assertEquals(3, tlv.length);
        assertEquals("414243", tlv.value);
        // In 1f 5f f5 the first "f5" stands at an odd position: not a tag.
        assertEquals("0144", TLVUtils.TLVSplite("1f5ff5020144", "f5", 1).value);
        // Text without the tag gives null.
        assertNull(TLVUtils.TLVSplite("010203", "f5", 1));
    }
}
