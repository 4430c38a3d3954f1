/*
 * Tests EnterpriseApi on an emulated card: PIN login and its retry counter, and signing with the
 * three certificate types, packed as PKCS#7 through makep7bPack. It also tests the card number
 * with a fresh random, the random check before a reset, the SIM-menu sign switch, and what answers
 * when no card is present.
 */
package com.mitavik.bakapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitavik.bakapp.utils.P7Assert;
import com.mitavik.stubs.ShadowSimTelephonyManager;
import com.mitavik.stubs.VCardApplet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EnterpriseApiTest {
    private static final String PIN = "123456";
    private VCardApplet card;
    private EnterpriseApi api;

    @Before
    public void setUp() {
        card = new VCardApplet("1234567890", PIN);
        ShadowSimTelephonyManager.insertCard(card);
        api = new EnterpriseApi(RuntimeEnvironment.getApplication());
    }

    @Test
    public void signsAndPacksByType() throws Exception {
        int[][] types = {{1, 2}, {1, 3}, {2, 6}};
        byte[][] certificates = {card.getCertificate1024(), card.getCertificate2048(), card.getCertificateSm2()};
        assertTrue(api.issupportSM());
        // A successful login reports the full six tries.
        assertEquals("6", api.loginUser(PIN).getTimes());
        for (int i = 0; i < types.length; i++) {
            byte[] signature = api.sign("order 42", types[i][0], types[i][1]);
            javax.security.cert.Certificate certificate = api.getCertificate(types[i][0], types[i][1]);
            assertArrayEquals(certificates[i], certificate.getEncoded());
            // makep7bPack takes the signed data, certificate, raw signature and type pair, and the
            // package must verify against the card's certificate of that type.
            String p7 = EnterpriseApi.makep7bPack("order 42".getBytes(), certificate, signature, types[i][0],
                    types[i][1]);
            P7Assert.assertSignedBy(p7, "order 42", certificates[i]);
        }
        // Logging out makes the next signature raise BakException 1005.
        api.logoutUser();
        try {
            api.sign("order 42", 1, 2);
            fail("signed without the PIN");
        } catch (BakException e) {
            assertEquals(1005, e.getCode());
        }
    }

    @Test
    public void loginRejectsAnEmptyOrWrongPin() {
        // An empty PIN is rejected with 1001 without using a try, so a wrong PIN then leaves 5 and
        // a correct one restores 6.
        assertEquals("1001", api.loginUser("").getState());
        Result wrong = api.loginUser("654321");
        assertEquals("1000", wrong.getState());
        assertEquals("5", wrong.getTimes());
        assertEquals("6", api.loginUser(PIN).getTimes());
        assertEquals("6", api.loginUser(PIN).getTimes());
    }

    @Test
    public void givesARandomWithTheCardNumber() {
        // The answer is the card number and a 16-character random joined by ';', and the random
        // changes on each call.
        String[] first = api.getRandomAndCardNum().split(";");
        String[] second = api.getRandomAndCardNum().split(";");
        assertEquals("1234567890", first[0]);
        assertEquals(16, first[1].length());
        assertNotEquals(first[1], second[1]);
    }

    @Test
    public void verifiesTheRandomBeforeAReset() {
        String random = api.getRandomAndCardNum().split(";")[1];
        // The unchanged random with this signature value gives 01, while changing its first two
        // characters gives 00; an empty signature returns 1001.
        assertEquals("01", api.passRestSignVerification(random, "5349474e").getState());
        assertEquals("00", api.passRestSignVerification("00" + random.substring(2), "5349474e").getState());
        assertEquals("1001", api.passRestSignVerification(random, "").getState());
    }

    @Test
    public void popsTheSimMenuOnlyWhenSigningIsOnDemand() throws Exception {
        // With signing on, the SIM menu cannot be popped; after closeVSignFunction and
        // callStkOnlineAlwaysSetting it can, and the state reads 2002.
        api.getSTK();
        assertFalse(api.isCanPopSTK());
        assertTrue(api.closeVSignFunction());
        api.callStkOnlineAlwaysSetting();
        assertTrue(api.isCanPopSTK());
        assertEquals("2002", api.getVCardSignState().getState());
    }

    @Test
    public void reportsPermissionsAndOma() {
        assertFalse(api.hasPermissionProblem());
        assertTrue(api.getOMASupport());
    }

    @Test
    public void withoutACardNothingAnswers() {
        // An API built with no card answers 1002 for the number and for login, and hasCard finds
        // the card once it is inserted later.
        ShadowSimTelephonyManager.insertCard(null);
        EnterpriseApi none = new EnterpriseApi(RuntimeEnvironment.getApplication());
        assertFalse(none.hasCard());
        assertEquals("1002", none.getCardNumber());
        assertEquals("1002", none.loginUser(PIN).getState());
        // The channel is found once the card is in the slot.
        ShadowSimTelephonyManager.insertCard(card);
        assertTrue(none.hasCard());
    }
}
