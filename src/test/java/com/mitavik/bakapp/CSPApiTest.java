/*
 * Drives CSPApi, the device-style interface to the emulated card, through a session that must
 * start with VCard_OpenDev; before that, reads return null and login returns 1001. The tests cover
 * the PIN retry counter shared by login and PIN change, and containers 1 to 4 of types 1 and 2
 * with their info, certificates and RSA-1024 keys. They also cover named SM4 keys used for ECB and
 * CBC with the standard's key. Each test gets a new card and a new CSPApi.
 */
package com.mitavik.bakapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mitavik.stubs.ShadowSimTelephonyManager;
import com.mitavik.stubs.VCardApplet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CSPApiTest {
    private static final String PIN = "123456";
    /**
     * Key and plaintext of the GB/T 32907 example, whose ciphertext is
     * 681EDF34D206965E86B3E94F536E4246.
     */
    private static final byte[] STANDARD = FileManager.hexToBytes("0123456789ABCDEFFEDCBA9876543210");
    private VCardApplet card;
    private CSPApi csp;

    @Before
    public void setUp() {
        card = new VCardApplet("1234567890", PIN);
        ShadowSimTelephonyManager.insertCard(card);
        csp = new CSPApi(RuntimeEnvironment.getApplication());
    }

    /**
     * Opens the device and creates a type-1 container; later calls on that container depend on
     * both steps.
     */
    private void openWithContainer(int container) {
        assertTrue(csp.VCard_OpenDev());
        assertTrue(csp.VCard_CreateContainer(container, 1));
    }

    @Test
    public void readsTheCardAndItsNumber() {
        assertTrue(csp.hasCard());
        assertEquals("1234567890", csp.getCardNum());
        // The serial number can only be read once the device is open.
        assertNull(csp.VCard_ReadSDSN());
        csp.VCard_OpenDev();
        assertEquals("1234567890", csp.VCard_ReadSDSN());
    }

    @Test
    public void opensAndClosesTheDevice() {
        assertNull(csp.VCard_GetFirmware());
        assertTrue(csp.VCard_OpenDev());
        assertTrue(csp.getDevStatus());
        assertArrayEquals("FW1.2".getBytes(), csp.VCard_GetFirmware());
        csp.VCard_CloseDev();
        assertFalse(csp.getDevStatus());
        // Closing the device makes container calls fail again.
        assertFalse(csp.VCard_CreateContainer(1, 1));
    }

    @Test
    public void logsInCountsWrongPinsAndChangesThePin() {
        assertEquals("1001", csp.VCard_Login(PIN).getState());
        csp.VCard_OpenDev();
        // There are six tries in total. One wrong login leaves 5, and a wrong old PIN in ChangePin
        // counts against the same counter, leaving 4.
        assertEquals("5", csp.VCard_Login("654321").getTimes());
        assertEquals("4", csp.VCard_ChangePin("654321", "135790").getTimes());
        // With the right old PIN, 222222 is refused with 2000, while 135790 is accepted with 0.
        assertEquals("2000", csp.VCard_ChangePin(PIN, "222222").getState());
        assertEquals("0", csp.VCard_ChangePin(PIN, "135790").getState());
        // The successful change reset the counter, so the now-wrong old PIN leaves 5, and logging
        // in with the new PIN brings it back to 6.
        assertEquals("5", csp.VCard_Login(PIN).getTimes());
        Result login = csp.VCard_Login("135790");
        assertEquals("0", login.getState());
        assertEquals("6", login.getTimes());
        assertTrue(csp.VCard_Logout());
    }

    @Test
    public void keepsContainersAndTheirInfo() {
        openWithContainer(2);
        // A container can be created only once; after deletion its info reads null.
        assertFalse(csp.VCard_CreateContainer(2, 1));
        assertTrue(csp.VCard_WriteContainerInfo(2, "key:sign".getBytes()));
        assertArrayEquals("key:sign".getBytes(), csp.VCard_ReadContainerInfo(2));
        assertTrue(csp.VCard_DeleteContainer(2));
        assertNull(csp.VCard_ReadContainerInfo(2));
        // Container numbers 0 and 5 and type 3 are refused, and info cannot be written to
        // container 4 before that container exists.
        assertFalse(csp.VCard_CreateContainer(0, 1));
        assertFalse(csp.VCard_CreateContainer(5, 1));
        assertFalse(csp.VCard_CreateContainer(1, 3));
        assertFalse(csp.VCard_WriteContainerInfo(4, "x".getBytes()));
    }

    @Test
    public void importsAndExportsACertificate() throws Exception {
        openWithContainer(3);
        byte[] cert = card.getCertificate2048();
        // The certificate is longer than 3 * 128 bytes, so the callback export below delivers it
        // across packets whose lengths are summed.
        assertTrue(cert.length > 3 * 128);
        assertTrue(csp.VCard_ImportCert(3, cert));
        assertArrayEquals(cert, csp.VCard_ExportCert(3));

        final List<Integer> packets = new ArrayList<>();
        final List<Integer> totals = new ArrayList<>();
        // The callback receives each packet's length and the running total. The last total must
        // equal the certificate length, and the packet lengths must add up to it.
        byte[] exported = csp.VCard_ExportCertCallBack(3, (packetLength, packetData, totalLength, totalData) -> {
            packets.add(packetLength);
            totals.add(totalLength);
        });
        assertArrayEquals(cert, exported);
        assertEquals(Integer.valueOf(cert.length), totals.get(totals.size() - 1));
        assertEquals(cert.length, packets.stream().mapToInt(Integer::intValue).sum());

        assertTrue(csp.VCard_ClearCert(3));
        assertNull(csp.VCard_ExportCert(3));
        // Exporting from the emptied container through the callback throws TimeoutException.
        // Returning from the catch is the pass, and falling through fails the test.
        try {
            csp.VCard_ExportCertCallBack(3, null);
        } catch (TimeoutException e) {
            return;
        }
        throw new AssertionError("an empty container exported a certificate");
    }

    @Test
    public void encryptsAndDecryptsWithAGeneratedKeyPair() {
        openWithContainer(1);
        assertNull(csp.VCard_GetPubKeyInfo(1));
        assertTrue(csp.VCard_GenerateKeyPair(1));
        // The public key reads as a 128-byte modulus followed by a 3-byte exponent, the layout
        // built by hand in the next test.
        assertEquals(128 + 3, csp.VCard_GetPubKeyInfo(1).length);
        byte[] secret = "a session key of 24 byte".getBytes();
        // Operation type 1 with the public key encrypts to one 128-byte block; the private-key
        // operation returns null until the PIN is given.
        byte[] encrypted = csp.VCard_PubKeyOperation(1, 1, secret);
        assertEquals(128, encrypted.length);
        assertNull(csp.VCard_PriKeyOperation(1, 1, encrypted));
        csp.VCard_Login(PIN);
        assertArrayEquals(secret, csp.VCard_PriKeyOperation(1, 1, encrypted));
        // A 118-byte input to the public-key operation is refused with null.
        assertNull(csp.VCard_PubKeyOperation(1, 1, new byte[118]));
    }

    @Test
    public void signsAndVerifiesWithImportedKeys() throws Exception {
        openWithContainer(1);
        // Container 4 is created with type 2 to hold the imported key pair used for signing.
        assertTrue(csp.VCard_CreateContainer(4, 2));
        assertTrue(csp.VCard_GenerateKeyPair(1));
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        java.security.interfaces.RSAPrivateKey privateKey =
                (java.security.interfaces.RSAPrivateKey) generator.generateKeyPair().getPrivate();
        // asUnsignedByteArray fixes both values at exactly 128 bytes, left-padding with zeros, as
        // the card's 131-byte layout needs.
        byte[] modulus = org.bouncycastle.util.BigIntegers.asUnsignedByteArray(128, privateKey.getModulus());
        byte[] exponent = org.bouncycastle.util.BigIntegers.asUnsignedByteArray(128, privateKey.getPrivateExponent());
        byte[] publicKey = new byte[131];
        System.arraycopy(modulus, 0, publicKey, 0, 128);
        // 01 00 01 is 65537 in three big-endian bytes, taken as the generated key's public
        // exponent.
        System.arraycopy(new byte[] {1, 0, 1}, 0, publicKey, 128, 3);
        // The private key is refused until the public key has been imported into the container.
        assertFalse(csp.VCard_ImportPriKey(4, exponent));
        assertTrue(csp.VCard_ImportPubKey(4, publicKey));
        assertArrayEquals(publicKey, csp.VCard_GetPubKeyInfo(4));
        assertTrue(csp.VCard_ImportPriKey(4, exponent));

        csp.VCard_Login(PIN);
        byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest("data".getBytes());
        // Operation type 2 signs the raw 32-byte digest with the private key, and the public-key
        // operation of the same type recovers that digest.
        byte[] signature = csp.VCard_PriKeyOperation(4, 2, digest);
        assertEquals(128, signature.length);
        assertArrayEquals(digest, csp.VCard_PubKeyOperation(4, 2, signature));
        // Container 1 holds another key: the signature does not open there.
        assertNull(csp.VCard_PubKeyOperation(1, 2, signature));
    }

    @Test
    public void managesNamedSm4Keys() {
        assertTrue(csp.VCard_OpenDev());
        // The key list is null, not empty, while no SM4 key exists.
        assertNull(csp.VCard_SM4List());
        assertTrue(csp.VCard_SM4CreateKey("pay"));
        assertFalse(csp.VCard_SM4CreateKey("pay"));
        // Names must be unique, and a seven-character name is refused where three-character names
        // are accepted.
        assertFalse(csp.VCard_SM4CreateKey("toolong"));
        assertTrue(csp.VCard_SM4ImportKey("std", STANDARD));
        assertEquals(Arrays.asList("pay", "std"), csp.VCard_SM4List());
        // A created key exports as 16 bytes; a name that holds no key exports as null.
        assertEquals(16, csp.VCard_SM4ExportKey("pay").length);
        assertArrayEquals(STANDARD, csp.VCard_SM4ExportKey("std"));
        assertNull(csp.VCard_SM4ExportKey("nine byte"));
        assertTrue(csp.VCard_DeleteKey("pay"));
        assertFalse(csp.VCard_DeleteKey("pay"));
        assertNull(csp.VCard_SM4ExportKey("pay"));
        assertEquals(Arrays.asList("std"), csp.VCard_SM4List());
    }

    @Test
    public void sm4SymmetricInEcbAndCbc() {
        assertTrue(csp.VCard_OpenDev());
        assertTrue(csp.VCard_SM4ImportKey("std", STANDARD));
        byte[] ecb = new byte[32];
        // After the data come the IV, the mode (1 for ECB, 2 for CBC), the direction (0 to
        // encrypt, 1 to decrypt) and the output buffer. The buffer holds 32 bytes, but only the
        // first 16 are compared.
        assertTrue(csp.VCard_SM4Symmetric("std", STANDARD, null, 1, 0, ecb));
        assertEquals("681EDF34D206965E86B3E94F536E4246", FileManager.bytesToHex(Arrays.copyOf(ecb, 16)));
        byte[] plain = new byte[16];
        assertTrue(csp.VCard_SM4Symmetric("std", ecb, null, 1, 1, plain));
        assertArrayEquals(STANDARD, plain);

        byte[] iv = FileManager.hexToBytes("000102030405060708090A0B0C0D0E0F");
        byte[] cbc = new byte[32];
        assertTrue(csp.VCard_SM4Symmetric("std", STANDARD, iv, 2, 0, cbc));
        // With a non-zero IV, the CBC result differs from the ECB one.
        assertFalse(Arrays.equals(ecb, cbc));
        assertTrue(csp.VCard_SM4Symmetric("std", cbc, iv, 2, 1, plain));
        assertArrayEquals(STANDARD, plain);

        // An unknown key name or a direction of 2 makes the call fail.
        assertFalse(csp.VCard_SM4Symmetric("none", STANDARD, iv, 1, 0, ecb));
        assertFalse(csp.VCard_SM4Symmetric("std", STANDARD, iv, 1, 2, ecb));
    }
}
