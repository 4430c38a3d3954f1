/*
 * Stand-in for the phone's SIM channel (a device): a Robolectric shadow of TelephonyManager whose
 * logical-channel calls reach the stand-in card (VCardApplet) in the slot. Not part of the library.
 */
package com.mitavik.stubs;

import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * In SDK 35 the plain forms iccOpenLogicalChannel(String), iccCloseLogicalChannel(int) and
 * iccTransmitApduLogicalChannel with seven arguments call these subscription-id forms.
 */
@Implements(TelephonyManager.class)
public class ShadowSimTelephonyManager extends ShadowTelephonyManager {
    private static VCardApplet card;

    /** Puts a card in the slot; null empties it. */
    public static void insertCard(VCardApplet newCard) {
        card = newCard;
    }

    @Resetter
    public static void reset() {
        ShadowTelephonyManager.reset();
        card = null;
    }

    @Implementation
    protected IccOpenLogicalChannelResponse iccOpenLogicalChannel(int subId, String aid, int p2) {
        int channel = card == null ? -1 : card.openChannel(aid);
        if (channel < 0) {
            return new IccOpenLogicalChannelResponse(IccOpenLogicalChannelResponse.INVALID_CHANNEL,
                    IccOpenLogicalChannelResponse.STATUS_NO_SUCH_ELEMENT, null);
        }
        // The select response is fixed at 9000, not the card's own answer as on a device.
        return new IccOpenLogicalChannelResponse(channel, IccOpenLogicalChannelResponse.STATUS_NO_ERROR,
                new byte[] {(byte) 0x90, 0x00});
    }

    @Implementation
    protected String iccTransmitApduLogicalChannel(int subId, int channel, int cla, int instruction, int p1,
                                                   int p2, int p3, String data) {
        // cla and p1 are dropped here; the real TelephonyManager sends every APDU field to the
        // card.
        return card == null ? null : card.transmit(channel, instruction, p2, p3, data);
    }

    @Implementation
    protected boolean iccCloseLogicalChannel(int subId, int channel) {
        return card != null && card.closeChannel(channel);
    }
}
