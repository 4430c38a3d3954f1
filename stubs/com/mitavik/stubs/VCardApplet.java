/*
 * Stand-in for the security applet on the SIM card (a device): it answers the V盾 and CSP
 * commands that EnterpriseApi, VCardApi and CSPApi send, computing each answer with keys of its
 * own. The bank server that would turn a PIN-reset ciphertext into reset data is not part of it:
 * 1024 accepts the last random that 1017 issued. Not part of the library.
 */
package com.mitavik.stubs;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

public class VCardApplet {
    private static final String AID = "A000000151FEFE";
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final int CHUNK = 200;
    private static final String SHA1_DIGEST_INFO = "3021300906052b0e03021a05000414";
    private static final String SHA256_DIGEST_INFO = "3031300d060960864801650304020105000420";
    /** Sign switch: always on, on demand and on, on demand and off (the 1016 status bytes). */
    private static final int SIGN_ALWAYS_ON = 0, SIGN_ON = 1, SIGN_OFF = 2;

    private final SecureRandom random = new SecureRandom();
    private final Set<Integer> channels = new HashSet<>();
    private final Map<Integer, String> replies = new HashMap<>();

    private final String cardNumber;
    private final String initialPin;
    private String pin;
    private int tries = 6;
    private boolean initialPinSet = true;
    private boolean loggedIn;
    private int signState = SIGN_ALWAYS_ON;
    private String lastRandom;
    private String lastCipher;
    private Boolean resetCheck;
    private String pendingHalf;

    private final KeyPair rsa1024;
    private final KeyPair rsa2048;
    private final KeyPair sm2;
    private final byte[] cert1024;
    private final byte[] cert2048;
    private final byte[] certSm2;

    private final Container[] containers = new Container[4];
    private final Map<String, byte[]> sm4Keys = new LinkedHashMap<>();

    private static class Container {
        byte[] info;
        ByteArrayOutputStream cert = new ByteArrayOutputStream();
        int nextPacket;
        RSAPublicKey publicKey;
        RSAPrivateKey privateKey;
    }

    /**
     * @param cardNumber digits, at most 16
     * @param pin        the initial PIN, hex bytes as the callers send it
     */
    public VCardApplet(String cardNumber, String pin) {
        this.cardNumber = cardNumber;
        this.initialPin = pin.toLowerCase(Locale.US);
        this.pin = initialPin;
        try {
            KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
            rsa.initialize(1024, random);
            rsa1024 = rsa.generateKeyPair();
            rsa.initialize(2048, random);
            rsa2048 = rsa.generateKeyPair();
            KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", BC);
            ec.initialize(new ECGenParameterSpec("sm2p256v1"), random);
            sm2 = ec.generateKeyPair();
            cert1024 = certificate(rsa1024, "SHA1WithRSA", "RSA1024");
            cert2048 = certificate(rsa2048, "SHA256WithRSA", "RSA2048");
            certSm2 = certificate(sm2, "SM3WithSM2", "SM2");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] certificate(KeyPair keys, String algorithm, String unit) throws Exception {
        // Built C, O, OU, CN, so that a DN's name reads CN first.
        X500Name name = new X500Name("C=CN,O=Example Bank,OU=" + unit + ",CN=Zhang San@" + cardNumber);
        Date now = new Date();
        return new JcaX509v3CertificateBuilder(name, new BigInteger(64, random), new Date(now.getTime() - 86400000L),
                new Date(now.getTime() + 5L * 365 * 86400000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder(algorithm).setProvider(BC).build(keys.getPrivate())).getEncoded();
    }

    public byte[] getCertificate1024() {
        return cert1024.clone();
    }

    public byte[] getCertificate2048() {
        return cert2048.clone();
    }

    public byte[] getCertificateSm2() {
        return certSm2.clone();
    }

    // ---- the channel --------------------------------------------------------------------------

    int openChannel(String aid) {
        if (!AID.equalsIgnoreCase(aid)) {
            return -1;
        }
        for (int channel = 1; channel < 20; channel++) {
            if (channels.add(channel)) {
                return channel;
            }
        }
        return -1;
    }

    boolean closeChannel(int channel) {
        replies.remove(channel);
        return channels.remove(channel);
    }

    /** INS DC (P2 42) carries FEFEF8 01 01 LL payload; INS B2 reads back FEFEF8 01 01 LL reply. */
    String transmit(int channel, int instruction, int p2, int p3, String data) {
        if (!channels.contains(channel)) {
            return "6881";
        }
        if (instruction == 0xDC && p2 == 0x42) {
            String frame = data == null ? "" : data.toLowerCase(Locale.US);
            if (frame.length() != p3 * 2 || frame.length() < 12 || !frame.startsWith("fefef80101")
                    || Integer.parseInt(frame.substring(10, 12), 16) * 2 != frame.length() - 12) {
                return "6700";
            }
            String command = frame.substring(12);
            try {
                replies.put(channel, process(command));
            } catch (RuntimeException e) {
                replies.put(channel, command.substring(0, Math.min(4, command.length())) + "0d0102");
            }
            return "9000";
        }
        if (instruction == 0xB2) {
            String reply = replies.get(channel);
            if (reply == null) {
                return "6A82";
            }
            return ("FEFEF80101" + hex(reply.length() / 2) + reply + "9000").toUpperCase(Locale.US);
        }
        return "6D00";
    }

    // ---- the commands -------------------------------------------------------------------------

    private String process(String command) {
        if (command.length() < 4) {
            return "6d00";
        }
        String code = command.substring(0, 4);
        String body = command.substring(4);
        byte[] p = bytes(body);
        switch (code) {
            case "1002":
                lastRandom = hex(randomBytes(8));
                return "100202" + "08" + paddedCardNumber() + lastRandom;
            case "1022":
                return body.isEmpty() ? "102202" + "08" + paddedCardNumber() : deleteSm4Key(p);
            case "1007":
                return "1007" + "01" + hex("COS1.2;JAR2.0;mitavik4.1".getBytes()) + "25" + "20261201" + "25"
                        + "0001";
            case "100c":
                if (p.length == 2 || p.length == 4 || p.length == 23) {
                    Container container = container(p[0]);
                    byte[] cert = container == null ? new byte[0] : container.cert.toByteArray();
                    return certificateChunk(code, cert, Arrays.copyOfRange(p, 1, p.length));
                }
                return certificateChunk(code, cert1024, p);
            case "102c":
                return certificateChunk(code, cert2048, p);
            case "104c":
                return certificateChunk(code, certSm2, p);
            case "1023":
            case "1003":
                return code + "0d01" + login(p);
            case "1004":
                loggedIn = false;
                return "10040d0101";
            case "1026":
                // 0N 0T LL data is a container's private key; 20 bytes otherwise are a SHA-1 digest.
                if (p.length == 20 && !(container(p[0]) != null && (p[1] == 1 || p[1] == 2) && p[2] == 17)) {
                    return signDigest(code, SHA1_DIGEST_INFO, body, rsa1024.getPrivate());
                }
                return privateKeyOperation(p);
            case "1006":
                if (!loggedIn) {
                    return "10060d0104";
                }
                String signature = sign(rsa2048.getPrivate(), SHA256_DIGEST_INFO + body);
                pendingHalf = signature.substring(signature.length() / 2);
                return "10060d0101" + signature.substring(0, signature.length() / 2);
            case "1038":
                if (body.isEmpty()) {
                    String half = pendingHalf;
                    pendingHalf = null;
                    return half == null ? "10380d0100" : "1038" + half;
                }
                return generateKeyPair(p);
            case "1046":
                return loggedIn ? "10460d0101" + sm2Sign(new BigInteger(1, p)) : "10460d0104";
            case "1016":
                if ("00".equals(body)) {
                    signState = SIGN_OFF;
                    return "10160d0103";
                }
                return "10160d01" + hex(signState);
            case "1011":
                if ("01".equals(body)) {
                    signState = SIGN_ON;
                }
                // The menu has something to switch only when signing is on demand.
                return "10110d01" + (signState == SIGN_ALWAYS_ON ? "00" : "01");
            case "1017":
                lastCipher = hex(randomBytes(16));
                return "1017" + lastCipher;
            case "1024":
                return "10240d01" + resetPin(body);
            case "1014":
                return "10140d01" + resetVerification(p);
            case "1032":
                if (body.isEmpty()) {
                    return "10320d01" + (initialPinSet ? "00" : "01");
                }
                return createContainer(p);
            case "1020":
            case "1010":
                return code + "1e01" + changePin(p);
            case "1021":
                return "10210d0101";
            case "1008":
                return "1008" + hex("FW1.2".getBytes());
            case "1033":
                return deleteContainer(p);
            case "1034":
                return writeContainerInfo(p);
            case "1035":
                Container info = container(p[0]);
                return info == null || info.info == null ? "10350d0100" : "1035" + hex(info.info);
            case "1036":
                return clearCertificate(p);
            case "1037":
                return importCertificatePacket(p);
            case "1039":
                Container keys = container(p[0]);
                if (keys == null || keys.publicKey == null) {
                    return "10390d0100";
                }
                return "1039" + hex(BigIntegers.asUnsignedByteArray(128, keys.publicKey.getModulus()))
                        + hex(keys.publicKey.getPublicExponent().toByteArray());
            case "103a":
                return importPublicKey(p);
            case "103b":
                return importPrivateKey(p);
            case "1025":
                return publicKeyOperation(p);
            case "103c":
                return listSm4Keys();
            case "103d":
                return createSm4Key(p);
            case "103e":
                byte[] key = sm4Keys.get(name(p, 0));
                return key == null ? "103e0d0100" : "103e" + hex(key);
            case "103f":
                if (p.length < 18 || name(p, 16) == null) {
                    return "103f0d0100";
                }
                sm4Keys.put(name(p, 16), Arrays.copyOf(p, 16));
                return "103f0d0101";
            default:
                return code + "0d0102";
        }
    }

    // ---- V盾 -----------------------------------------------------------------------------------

    private String paddedCardNumber() {
        StringBuilder sb = new StringBuilder(cardNumber);
        while (sb.length() < 16) {
            sb.append('f');
        }
        return sb.toString();
    }

    /** First request: II, then 0100 or 14 and the SHA-1 of the caller's cached copy. */
    private String certificateChunk(String code, byte[] cert, byte[] request) {
        if (cert.length == 0) {
            return code + "0d0104";
        }
        if (request.length == 22 && request[1] == 20
                && Arrays.equals(Arrays.copyOfRange(request, 2, 22), digest("SHA-1", cert))) {
            return code + "0d0105";
        }
        int start = (request[0] & 0xff) * CHUNK;
        if (start >= cert.length) {
            return code + "0f03efefef";
        }
        return code + hex(Arrays.copyOfRange(cert, start, Math.min(cert.length, start + CHUNK)));
    }

    /** The status byte: 01 accepted, 3N with N wrong tries in a row. */
    private String login(byte[] p) {
        loggedIn = false;
        if (tries == 0) {
            return "36";
        }
        String given = p.length == 0 ? "" : hex(Arrays.copyOfRange(p, 1, Math.min(p.length, 1 + (p[0] & 0xff))));
        if (!given.equals(pin)) {
            tries--;
            return hex(0x30 + 6 - tries);
        }
        tries = 6;
        loggedIn = true;
        return "01";
    }

    /** 1C LL old 1D LL new. */
    private String changePin(byte[] p) {
        int oldLength = p[1] & 0xff;
        String status = login(Arrays.copyOfRange(p, 1, 2 + oldLength));
        loggedIn = false;
        if (!"01".equals(status)) {
            return status;
        }
        byte[] newPin = Arrays.copyOfRange(p, 4 + oldLength, 4 + oldLength + (p[3 + oldLength] & 0xff));
        if (tooSimple(newPin)) {
            return "02";
        }
        pin = hex(newPin);
        initialPinSet = false;
        return "01";
    }

    private static boolean tooSimple(byte[] newPin) {
        for (byte b : newPin) {
            if (b != newPin[0]) {
                return false;
            }
        }
        return true;
    }

    private String resetPin(String data) {
        if (lastCipher == null) {
            return "02";
        }
        if (!lastCipher.equals(data)) {
            return "00";
        }
        lastCipher = null;
        pin = initialPin;
        tries = 6;
        initialPinSet = true;
        return "01";
    }

    /** 01 and the random that 1002 gave; then 02 and the signature: 01 passed, 00 failed, 02 illegal. */
    private String resetVerification(byte[] p) {
        if (p.length > 0 && p[0] == 1) {
            resetCheck = lastRandom != null && lastRandom.equals(hex(Arrays.copyOfRange(p, 1, p.length)));
            return resetCheck ? "01" : "00";
        }
        if (p.length > 1 && p[0] == 2 && resetCheck != null) {
            boolean passed = resetCheck;
            resetCheck = null;
            return passed ? "01" : "00";
        }
        return "02";
    }

    private String signDigest(String code, String digestInfo, String digest, PrivateKey key) {
        return loggedIn ? code + "0d0101" + sign(key, digestInfo + digest) : code + "0d0104";
    }

    /** PKCS#1 v1.5 block type 1: the signature of a DigestInfo, or the private-key half of 1026 02. */
    private static String sign(Key key, String data) {
        return hex(rsa(Cipher.ENCRYPT_MODE, key, bytes(data)));
    }

    /** SM2 signature (r, s) of e with the card's key. */
    private String sm2Sign(BigInteger e) {
        ECParameterSpec spec = ((BCECPrivateKey) sm2.getPrivate()).getParameters();
        BigInteger n = spec.getN();
        BigInteger d = ((BCECPrivateKey) sm2.getPrivate()).getD();
        while (true) {
            BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
            BigInteger x1 = spec.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
            BigInteger r = e.add(x1).mod(n);
            if (r.signum() == 0 || r.add(k).equals(n)) {
                continue;
            }
            BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
            if (s.signum() != 0) {
                return hex(BigIntegers.asUnsignedByteArray(32, r)) + hex(BigIntegers.asUnsignedByteArray(32, s));
            }
        }
    }

    // ---- CSP -------------------------------------------------------------------------------------

    private Container container(byte number) {
        return number >= 1 && number <= 4 ? containers[number - 1] : null;
    }

    private String createContainer(byte[] p) {
        if (p.length != 2 || p[0] < 1 || p[0] > 4 || (p[1] != 1 && p[1] != 2) || containers[p[0] - 1] != null) {
            return "10320d0100";
        }
        containers[p[0] - 1] = new Container();
        return "10320d0101";
    }

    private String deleteContainer(byte[] p) {
        if (container(p[0]) == null) {
            return "10330d0100";
        }
        containers[p[0] - 1] = null;
        return "10330d0101";
    }

    private String writeContainerInfo(byte[] p) {
        Container container = container(p[0]);
        if (container == null || p.length < 2) {
            return "10340d0100";
        }
        container.info = Arrays.copyOfRange(p, 1, p.length);
        return "10340d0101";
    }

    private String clearCertificate(byte[] p) {
        Container container = container(p[0]);
        if (container == null) {
            return "10360d0100";
        }
        container.cert.reset();
        container.nextPacket = 0;
        return "10360d0101";
    }

    /** 0N II and up to 128 bytes; packet 0 starts the certificate anew, the others must follow in order. */
    private String importCertificatePacket(byte[] p) {
        Container container = container(p[0]);
        if (container == null || p.length < 3 || p.length > 2 + 128) {
            return "10370d0100";
        }
        int packet = p[1] & 0xff;
        if (packet == 0) {
            container.cert.reset();
        } else if (packet != container.nextPacket) {
            return "10370d0100";
        }
        container.cert.write(p, 2, p.length - 2);
        container.nextPacket = packet + 1;
        return "10370d0101";
    }

    private String generateKeyPair(byte[] p) {
        Container container = container(p[0]);
        if (container == null) {
            return "10380d0100";
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024, random);
            KeyPair keys = generator.generateKeyPair();
            container.publicKey = (RSAPublicKey) keys.getPublic();
            container.privateKey = (RSAPrivateKey) keys.getPrivate();
            return "10380d0101";
        } catch (Exception e) {
            return "10380d0100";
        }
    }

    /** The modulus (128 bytes) and then the public exponent, as 1039 gives them. */
    private String importPublicKey(byte[] p) {
        Container container = container(p[0]);
        if (container == null || p.length <= 1 + 128) {
            return "103a0d0100";
        }
        try {
            container.publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                    new BigInteger(1, Arrays.copyOfRange(p, 1, 129)), new BigInteger(1, Arrays.copyOfRange(p, 129, p.length))));
            container.privateKey = null;
            return "103a0d0101";
        } catch (Exception e) {
            return "103a0d0100";
        }
    }

    /** The private exponent (128 bytes), for the modulus of the public key imported before. */
    private String importPrivateKey(byte[] p) {
        Container container = container(p[0]);
        if (container == null || container.publicKey == null || p.length != 1 + 128) {
            return "103b0d0100";
        }
        try {
            container.privateKey = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(
                    container.publicKey.getModulus(), new BigInteger(1, Arrays.copyOfRange(p, 1, p.length))));
            return "103b0d0101";
        } catch (Exception e) {
            return "103b0d0100";
        }
    }

    /** 0N 0T LL data: T 1 encrypts, T 2 gives back what a signature signed. */
    private String publicKeyOperation(byte[] p) {
        Container container = container(p[0]);
        return keyOperation("1025", container == null ? null : container.publicKey, Cipher.ENCRYPT_MODE, p);
    }

    /** 0N 0T LL data: T 1 decrypts, T 2 signs; the PIN must have been given. */
    private String privateKeyOperation(byte[] p) {
        Container container = container(p[0]);
        return keyOperation("1026", !loggedIn || container == null ? null : container.privateKey,
                Cipher.DECRYPT_MODE, p);
    }

    /** Type 1 runs the cipher in typeOneMode, type 2 in the other mode. */
    private static String keyOperation(String code, Key key, int typeOneMode, byte[] p) {
        if (key == null || p.length < 3 || p.length != 3 + (p[2] & 0xff) || (p[1] != 1 && p[1] != 2)) {
            return code + "0d0100";
        }
        int otherMode = typeOneMode == Cipher.ENCRYPT_MODE ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;
        byte[] result = rsa(p[1] == 1 ? typeOneMode : otherMode, key, Arrays.copyOfRange(p, 3, p.length));
        return result == null ? code + "0d0100" : code + hex(result);
    }

    private static byte[] rsa(int mode, Key key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    /** f5 LL name, a name of 1 to 8 bytes. */
    private static String name(byte[] p, int offset) {
        if (p.length < offset + 2 || (p[offset] & 0xff) != 0xf5) {
            return null;
        }
        int length = p[offset + 1] & 0xff;
        if (length < 1 || length > 8 || p.length != offset + 2 + length) {
            return null;
        }
        return hex(Arrays.copyOfRange(p, offset + 2, offset + 2 + length));
    }

    private String listSm4Keys() {
        if (sm4Keys.isEmpty()) {
            return "103c0d0100";
        }
        StringBuilder sb = new StringBuilder("103c");
        for (String name : sm4Keys.keySet()) {
            sb.append("f5").append(hex(name.length() / 2)).append(name);
        }
        return sb.toString();
    }

    private String createSm4Key(byte[] p) {
        String name = name(p, 0);
        if (name == null || sm4Keys.containsKey(name)) {
            return "103d0d0100";
        }
        sm4Keys.put(name, randomBytes(16));
        return "103d0d0101";
    }

    private String deleteSm4Key(byte[] p) {
        String name = name(p, 0);
        return name != null && sm4Keys.remove(name) != null ? "10220d0101" : "10220d0100";
    }

    // ---- hex ----------------------------------------------------------------------------------

    private byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(int value) {
        return String.format(Locale.US, "%02x", value & 0xff);
    }

    private static String hex(byte[] bytes) {
        return Hex.toHexString(bytes);
    }

    private static byte[] bytes(String hex) {
        return Hex.decode(hex);
    }
}
