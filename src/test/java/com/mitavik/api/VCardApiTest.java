/*
 * Exercises VCardApi under Robolectric against an emulated card inserted through
 * ShadowSimTelephonyManager, with a fresh card of number 1234567890 and PIN 123456 for every test.
 * Tests cover card detection, reading the number, versions and certificates, and signing into
 * PKCS#7 packages for the type pairs (1, 2), (1, 3) and (2, 6). They also cover PIN retry
 * counting, locking, change and reset, and the sign switch toggled from the SIM menu. The static
 * getBak() session is read directly to confirm that failed signatures leave the card logged out.
 */
package com.mitavik.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.mitavik.bakapp.BakException;
import com.mitavik.bakapp.utils.P7Assert;
import com.mitavik.stubs.ShadowSimTelephonyManager;
import com.mitavik.stubs.VCardApplet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class VCardApiTest {
    private static final String PIN = "123456";
    private VCardApplet card;
    private VCardApi api;
    private Application app;

    @Before
    public void setUp() {
        // The card goes into the slot before init so the API finds it; setBak(null) clears the
        // static session a previous test may have left behind.
        card = new VCardApplet("1234567890", PIN);
        ShadowSimTelephonyManager.insertCard(card);
        app = RuntimeEnvironment.getApplication();
        VCardApi.setBak(null);
        api = new VCardApi();
        api.init(app);
    }

    /**
     * Formats a certificate's validity as yyyy-MM-dd:yyyy-MM-dd in the default time zone, the text
     * the API is expected to return.
     */
    private static String dates(byte[] der) throws Exception {
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(cert.getNotBefore()) + ":" + format.format(cert.getNotAfter());
    }

    /** The card takes no signature once the session is logged out. */
    private static void assertLoggedOut() {
        try {
            // 1005 is the code the session raises for signing while logged out.
            VCardApi.getBak().signRSA1024("data");
            fail("the card stayed logged in");
        } catch (BakException e) {
            assertEquals(1005, e.getCode());
        }
    }

    @Test
    public void detectsTheCard() {
        assertTrue(api.hasVCard());
        assertEquals("000000", api.hasCard().getState());
    }

    @Test
    public void noCardGives1001() {
        ShadowSimTelephonyManager.insertCard(null);
        assertFalse(api.hasVCard());
        assertEquals("1001", api.hasCard().getState());
    }

    @Test
    public void readsTheCardNumber() {
        Result result = api.getCardNumber();
        assertEquals("000000", result.getState());
        assertEquals("1234567890", result.getData());
    }

    @Test
    public void readsTheCardInfo() {
        Result result = api.getCardInfo();
        assertEquals("COS1.2", result.getCosVersion());
        assertEquals("JAR2.0", result.getJarVersion());
        assertEquals("mitavik4.1.1.0", result.getAppVersion());
    }

    @Test
    public void readsTheCertificatesAndTheirDates() throws Exception {
        Result result = api.getX509();
        assertEquals("000000", result.getState());
        assertArrayEquals(card.getCertificate1024(), result.getX509Certificate().getEncoded());
        assertEquals(dates(card.getCertificate1024()), result.getCertTime());
        // The pairs (1, 2), (1, 3) and (2, 6) select the card's 1024-bit RSA, 2048-bit RSA and SM2
        // certificates.
        assertEquals(dates(card.getCertificate1024()), api.getCertTime(1, 2));
        assertEquals(dates(card.getCertificate2048()), api.getCertTime(1, 3));
        assertEquals(dates(card.getCertificateSm2()), api.getCertTime(2, 6));
        // The RSA-2048 certificate does not take the default one's place.
        assertArrayEquals(card.getCertificate1024(), api.getX509().getX509Certificate().getEncoded());
    }

    @Test
    public void signsIntoAP7Package() throws Exception {
        Result result = api.getSign(app, "pay 100.00 to 6222", PIN);
        assertEquals(result.getMessage(), "000000", result.getState());
        P7Assert.assertSignedBy(result.getSignedPackage(), "pay 100.00 to 6222", card.getCertificate1024());
    }

    @Test
    public void signsWithRsa2048AndSm2() throws Exception {
        Result rsa = api.getSign(app, "transfer", PIN, 1, 3);
        assertEquals(rsa.getMessage(), "000000", rsa.getState());
        P7Assert.assertSignedBy(rsa.getSignedPackage(), "transfer", card.getCertificate2048());
        Result sm2 = api.getSign(app, "transfer", PIN, 2, 6);
        assertEquals(sm2.getMessage(), "000000", sm2.getState());
        P7Assert.assertSignedBy(sm2.getSignedPackage(), "transfer", card.getCertificateSm2());
        // The default signature still goes with the default certificate afterwards.
        assertEquals("000000", api.getSign(app, "transfer", PIN).getState());
    }

    @Test
    public void aFailedSignatureAfterTheLoginLogsOut() {
        int[][] types = {{1, 2}, {1, 3}, {2, 6}};
        for (int[] type : types) {
            // Empty data fails with 1006 after the PIN was accepted, for every certificate type,
            // and each failure logs out.
            assertEquals("1006", api.getSign(app, "", PIN, type[0], type[1]).getState());
            assertLoggedOut();
        }
    }

    @Test
    public void wrongPinCountsDownThenLocks() {
        // The first wrong PIN returns 1001 with a message naming five tries left. Five more wrong
        // PINs, six in all, lock the card, after which even the right PIN gets 1002 and a PIN
        // change gets 1009.
        Result wrong = api.getSign(app, "data", "654321");
        assertEquals("1001", wrong.getState());
        assertTrue(wrong.getMessage().contains("5"));
        for (int i = 0; i < 5; i++) {
            api.getSign(app, "data", "654321");
        }
        assertEquals("1002", api.getSign(app, "data", PIN).getState());
        assertEquals("1009", api.setPin(PIN, "135790").getState());
    }

    @Test
    public void signSwitchedOffGives2001UntilTheSimMenuSwitchesItOn() {
        // 2000 means signing is on. After closeVSignFunction the state reads 2002, and every
        // signature attempt returns 2001 and logs out again.
        assertEquals("2000", api.getVCardSignState().getState());
        VCardApi.getBak().closeVSignFunction();
        assertEquals("2002", api.getVCardSignState().getState());
        assertEquals("2001", api.getSign(app, "data", PIN).getState());
        assertEquals("2001", api.getSign(app, "data", PIN, 1, 3).getState());
        assertLoggedOut();
        assertEquals("2001", api.getSign(app, "data", PIN, 2, 6).getState());
        assertLoggedOut();
        // sendPopSTK makes the SIM menu available, and callStkFunctionSetting switches signing
        // back on: the state then reads 2001, not 2000, yet signing succeeds.
        api.sendPopSTK();
        assertTrue(api.isCanPopSTK());
        api.callStkFunctionSetting(app);
        assertEquals("2001", api.getVCardSignState().getState());
        assertEquals("000000", api.getSign(app, "data", PIN).getState());
    }

    @Test
    public void changesThePin() {
        // isModPasswordOver is true while the initial PIN is unchanged and false after a
        // successful change; 111111 as a new PIN is refused with 1007.
        assertTrue(api.isModPasswordOver());
        assertEquals("1007", api.setPin(PIN, "111111").getState());
        // A wrong old PIN gives 1008 with five tries left in the message.
        Result wrong = api.setPin("654321", "135790");
        assertEquals("1008", wrong.getState());
        assertTrue(wrong.getMessage().contains("5"));
        assertEquals("000000", api.setPin(PIN, "135790").getState());
        assertFalse(api.isModPasswordOver());
        // After the change the old PIN is wrong (1001), and only the new one signs.
        assertEquals("1001", api.getSign(app, "data", PIN).getState());
        assertEquals("000000", api.getSign(app, "data", "135790").getState());
    }

    @Test
    public void resetsThePin() {
        assertEquals("000000", api.setPin(PIN, "135790").getState());
        // A wrong reset value returns 1001. The 32-character value from getCiphertext restores the
        // initial PIN and turns isModPasswordOver true again.
        assertEquals("1001", api.resetPwd("00112233").getState());
        String ciphertext = api.getCiphertext();
        assertEquals(32, ciphertext.length());
        assertEquals("000000", api.resetPwd(ciphertext).getState());
        assertTrue(api.isModPasswordOver());
        assertEquals("000000", api.getSign(app, "data", PIN).getState());
    }

    @Test
    public void reportsHandSignSupportAndTheChannel() {
        assertTrue(api.isAddSignByHand());
        assertTrue(api.checkChannel());
        assertEquals("9000", api.getErrorStateCode());
        // checkChannel stays true even after close.
        api.close();
        assertTrue(api.checkChannel());
    }
}
