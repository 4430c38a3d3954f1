/*
 * Contract between an app and the card: init receives a Context, most queries and operations
 * answer with com.mitavik.api.Result, and getVCardSignState answers with com.mitavik.bakapp.Result
 * instead. The remaining methods return plain booleans or strings, and the example calls init
 * first and close last.
 */
package com.mitavik.api;

import android.app.Application;
import android.content.Context;

/**
 * V盾对外接口
 */
public interface IVCardApiInterface {

    void init(Context context);

    boolean hasVCard();

    Result hasCard();

    Result getX509();

    Result getCardNumber();

    Result getCardInfo();

    Result getSign(Application app, String signSrcData, String pass);

    Result getSign(Application app, String signSrcData, String pass, int algInfo, int hashInfo);

    Result setPin(String oldPass, String newPass1);

    String getCiphertext();

    Result resetPwd(String ciphertext);

    com.mitavik.bakapp.Result getVCardSignState();

    void close();

    void callStkFunctionSetting(Application app);

    void sendPopSTK();

    boolean isCanPopSTK();

    boolean isModPasswordOver();

    boolean isAddSignByHand();

    boolean checkChannel();

    String getErrorStateCode();
}
