/*
 * Robolectric test that registers a VCardApplet with ShadowSimTelephonyManager and then drives
 * VCardApi in a fixed order. It calls init with the application, asks for card presence, the card
 * number, the version strings and the certificate, signs a text, and finally calls close. Each
 * call returns a Result whose relevant getters are printed; a getter for a field that call did not
 * fill returns null.
 */
package com.mitavik.example;

import android.app.Application;

import com.mitavik.api.Result;
import com.mitavik.api.VCardApi;
import com.mitavik.stubs.ShadowSimTelephonyManager;
import com.mitavik.stubs.VCardApplet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's part: with the stand-in card in the slot, read the V盾 and sign a text into a P7 package.
 * Run it with: mvn -q test -Dtest=VCardExample
 */
@RunWith(RobolectricTestRunner.class)
public class VCardExample {

    @Test
    public void run() {
        // The applet is inserted before the API is touched, and the string given as its second
        // argument is the same one later passed to getSign as pass.
        ShadowSimTelephonyManager.insertCard(new VCardApplet("6222021234", "123456"));
        Application app = RuntimeEnvironment.getApplication();

        VCardApi api = VCardApi.getInstance();
        api.init(app);

        Result card = api.hasCard();
        System.out.println("hasCard: " + card.getState() + " " + card.getMessage());
        Result number = api.getCardNumber();
        System.out.println("card number: " + number.getData());
        Result info = api.getCardInfo();
        System.out.println("cos " + info.getCosVersion() + ", jar " + info.getJarVersion() + ", app "
                + info.getAppVersion());
        Result cert = api.getX509();
        System.out.println("certificate: " + cert.getX509Certificate().getSubjectDN() + ", valid "
                + cert.getCertStartTime() + " to " + cert.getCertendTime());
        Result sign = api.getSign(app, "pay 100.00 CNY to 6222020000000001", "123456");
        System.out.println("sign: " + sign.getState() + " " + sign.getMessage());
        System.out.println("P7 package: " + sign.getSignedPackage());
        // close comes last, after every call that uses the card.
        api.close();
    }
}
