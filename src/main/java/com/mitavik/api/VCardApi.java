/*
 * Wraps one class-wide EnterpriseApi behind a lazily created singleton and turns its card queries,
 * certificate reads, signing, PIN change and PIN reset calls into Result objects that carry a
 * success flag, a status string and a message. Callers get the object from getInstance and call
 * init with a Context. Methods such as getX509, getSign and setPin call init themselves when bak
 * is still null, while close, the STK helpers and the other plain pass-throughs use bak directly.
 * Every signing path follows the same steps: log in with the PIN, read the remaining-tries count,
 * check the sign state, sign, fetch the matching certificate, verify locally, build a P7 package
 * and log out. The overloads that take algInfo and hashInfo choose the RSA2048 or SM2 path only
 * when bak reports SM support.
 */
package com.mitavik.api;

import android.app.Application;
import android.content.Context;

import com.mitavik.bakapp.BakException;
import com.mitavik.bakapp.EnterpriseApi;
import com.mitavik.bakapp.SMCertificate;
import com.mitavik.bakapp.utils.CertVerifySignUtils;
import com.mitavik.bakapp.utils.MakeServerPackUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.security.cert.X509Certificate;

/**
 * The only per-object state is the context and the sticky card flag; the card API itself is static
 * and shared.
 */
public class VCardApi implements IVCardApiInterface {
    /**
     * Context from the latest init call. Lazy init calls in other methods pass this value back
     * into init, so it is null if init was never called.
     */
    private Context mContext;
    /**
     * Sticky flag: nothing in this class resets it, so once a card has been seen it stays true for
     * the life of this object.
     */
    private boolean hasCard;
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static VCardApi instance;
    /**
     * Class-wide card API, set by init or setBak and read by every card operation.
     */
    private static EnterpriseApi bak;

    /**
     * The new object does not call init itself, so init or setBak must run before any method that
     * has no lazy-init fallback.
     */
    public static VCardApi getInstance() {
        if (instance == null) {
            instance = new VCardApi();
        }
        return instance;

    }

    @Override
    public void init(Context context) {
        // Kept so that the lazy init calls in later methods reuse this context.
        mContext = context;
        // bak is static and created only once. A later init only replaces mContext; the first
        // EnterpriseApi, with the context it was built with, is kept.
        if (bak == null) {
            bak = new EnterpriseApi(context);
        }
    }

    /**
     * 描述：判断是否存在V盾.
     *
     * @return true 发现V盾，false 没有发现V盾
     */
    @Override
    public boolean hasVCard() {
        // Unlike hasCard, this method never initialises; without a prior init or setBak it reports
        // that there is no card.
        if (bak == null) {
            return false;
        }
        // A positive answer is reused without asking the card again. A negative answer is not
        // cached, so each false result costs a new bak.hasCard call.
        if (hasCard) {
            return true;
        }
        boolean flag = bak.hasCard();
        if (flag) {
            hasCard = true;
            return true;
        }
        return false;
    }


    /**
     * 描述：判断是否存在V盾.
     *
     * @return Result.state = 000000 发现V盾，1001：没有发现v盾
     */
    @Override
    public Result hasCard() {
        if (bak == null) {
            this.init(mContext);
        }
        // This flag is shared with hasVCard, so a card found by either method makes both of them
        // answer true here.
        if (hasCard) {
            return new Result(true, "000000", "", "", "调用成功");
        }
        boolean flag = bak.hasCard();
        if (flag) {
            hasCard = true;
            return new Result(flag, "000000", "", "", "调用成功");
        } else {
            // The only way to get this 1001 state is bak.hasCard returning false.
            return new Result(false, "1001", "", "", "没有发现V盾");
        }
    }

    /**
     * 描述：获得V盾证书，未初始化时先调用init(mContext)进行初始化.
     *
     * @return Result 证书信息，若证书为空，则返回失败Result.state为1001
     */
    @Override
    public Result getX509() {
        if (bak == null) {
            this.init(mContext);
        }
        X509Certificate x509Certificate = null;
        // The catch below returns at once, so except is still empty whenever the null-certificate
        // branch is reached.
        String except = "";
        try {
            x509Certificate = bak.getX509();
        } catch (BakException e) {
            except = e.getMessage();
            return new Result(false, "1001", "", "", except);
        }
        if (x509Certificate != null) {
            // This four-argument Result carries the certificate object itself.
            Result result = new Result(true, "000000", "调用成功", x509Certificate);
            // 获取证书起始日期
            String beforeTime = new SimpleDateFormat("yyyy-MM-dd")
                    .format(x509Certificate.getNotBefore());
            // 获取证书截止日期
            String afterTime = new SimpleDateFormat("yyyy-MM-dd")
                    .format(x509Certificate.getNotAfter());
            result.setCertStartTime(beforeTime);
            result.setCertendTime(afterTime);
            // certTime has the form start:end. Each date is yyyy-MM-dd, ten characters, so the
            // joined string is 21 characters long; getCertTime reads this field.
            result.setCertTime(beforeTime + ":" + afterTime);
            return result;
        } else {
            return new Result(false, "1001", "", "", "获取X509为空。" + except);
        }
    }

    /**
     * 描述：按证书类型和摘要类型获得V盾证书；不支持国密时返回默认证书.
     *
     * @return Result 证书信息，若证书为空，则返回失败Result.state为1001
     */
    private Result getX509(int algInfo, int hashInfo) {
        // bak is read without a null check, so init or setBak must already have run. Without SM
        // support every algInfo/hashInfo pair gets the default certificate.
        if (!bak.issupportSM()) {
            return getX509();
        }
        // Pairs map as follows: (1,2) gives the default certificate, (1,3) RSA2048 and (2,6) SM2.
        // Any other pair also falls back to the default certificate.
        if (algInfo == 1 && hashInfo == 2) {
            return getX509();
        } else if (algInfo == 1 && hashInfo == 3) {
            return getRSAX509();
        } else if (algInfo == 2 && hashInfo == 6) {
            return getSM2Cert();
        }
        return getX509();
    }

    /**
     * 描述：获得V盾RSA2048证书，未初始化时先调用init(mContext)进行初始化.
     *
     * @return Result 证书信息，若证书为空，则返回失败Result.state为1001
     */
    private Result getRSAX509() {
        if (bak == null) {
            this.init(mContext);
        }
        X509Certificate x509Certificate = null;
        String except = "";
        try {
            x509Certificate = bak.getRSA2048X509();
        } catch (BakException e) {
            except = e.getMessage();
            return new Result(false, "1001", "", "", except);
        }
        if (x509Certificate != null) {
            Result result = new Result(true, "000000", "调用成功", x509Certificate);
            // Unlike getX509(), this path also fills in the issuer DN, the subject DN and a serial
            // number taken from the subject CN.
            result.setIssuerDN(x509Certificate.getIssuerDN().getName());
            result.setSubjectDN(x509Certificate.getSubjectDN().getName());
            // 获取证书起始日期
            String beforeTime = new SimpleDateFormat("yyyy-MM-dd")
                    .format(x509Certificate.getNotBefore());
            // 获取证书截止日期
            String afterTime = new SimpleDateFormat("yyyy-MM-dd")
                    .format(x509Certificate.getNotAfter());
            result.setCertStartTime(beforeTime);
            result.setCertendTime(afterTime);
            result.setCertTime(beforeTime + ":" + afterTime);
            // The CN must contain at least one '@'. The text between the first and the second '@'
            // becomes the serial number, so a CN of abc@123@x gives 123.
            Map<String, String> dnMap = this
                    .splitSubjectDN(x509Certificate.getSubjectDN().getName());
            String cn = dnMap.get("CN");
            String[] cns = cn.split("@");
            result.setSerialNumber(cns[1]);
            return result;
        } else {
            return new Result(false, "1001", "", "", "获取X509为空。" + except);
        }
    }

    /**
     * 描述：获得V盾sm2证书，未初始化时先调用init(mContext)进行初始化.
     *
     * @return Result 证书信息，若证书为空，则返回失败Result.state为1001
     */
    private Result getSM2Cert() {
        if (bak == null) {
            this.init(mContext);
        }
        SMCertificate x509Certificate = null;
        String except = "";
        try {
            x509Certificate = bak.getSMCertificate();
        } catch (BakException e) {
            except = e.getMessage();
            return new Result(false, "1001", "", "", except);
        } catch (Exception e) {
            except = e.getMessage();
            return new Result(false, "1001", "", "", except);
        }
        if (x509Certificate != null) {
            // The fourth argument is an empty string, not the certificate object that the RSA
            // paths attach.
            Result result = new Result(true, "000000", "调用成功", "");
            result.setIssuerDN(x509Certificate.getIssuerDN().getName());
            result.setSubjectDN(x509Certificate.getSubjectDN().getName());
            // 获取证书起始日期
            String beforeTime = new SimpleDateFormat("yyyy-MM-dd")
                    .format(x509Certificate.getNotBefore());
            // 获取证书截止日期
            String afterTime = new SimpleDateFormat("yyyy-MM-dd")
                    .format(x509Certificate.getNotAfter());
            result.setCertStartTime(beforeTime);
            result.setCertendTime(afterTime);
            result.setCertTime(beforeTime + ":" + afterTime);
            // The serial number is taken from the CN in the same way as in getRSAX509.
            Map<String, String> dnMap = this
                    .splitSubjectDN(x509Certificate.getSubjectDN().getName());
            String cn = dnMap.get("CN");
            String[] cns = cn.split("@");
            result.setSerialNumber(cns[1]);
            return result;
        } else {
            return new Result(false, "1001", "", "", "获取X509为空。" + except);
        }
    }


    /**
     * 描述：获得V盾卡号.
     *
     * @return Result 卡号，若接口返回1002或1003，则返回失败Result.state为1000
     */
    @Override
    public Result getCardNumber() {
        if (bak == null) {
            this.init(mContext);
        }
        // Errors come back inside the returned string. The values 1002 and 1003 become state 1000
        // with the code added to the end of the message; any other value is returned as the card
        // number with 000000.
        String cardNo = bak.getCardNumber();
        if ("1002".equals(cardNo) || "1003".equals(cardNo)) {
            return new Result(false, "1000", "调用失败接口异常" + cardNo, "");
        } else {
            return new Result(true, "000000", "调用成功", cardNo);
        }
    }

    /**
     * 描述：获得V盾卡信息，未初始化时先调用init(mContext)进行初始化.
     *
     * @return Result 含cos版本、应用版本及接口版本
     */
    @Override
    public Result getCardInfo() {
        if (bak == null) {
            this.init(mContext);
        }
        // Card info is split on ';'. Field 0 is the COS version and field 1 the jar version. From
        // field 2, if it has three or more '%' parts only the first is kept, and in either case
        // '.' plus bak.getBakVersion is appended. For example, c1;j2;a%b%c gives appVersion a.
        // followed by the bak version. Null or short info still returns success, with empty
        // strings.
        String cardInfo = bak.getCardInfo();
        String cosVersion = "";
        String jarVersion = "";
        String appVersion = "";
        if (cardInfo != null) {
            String[] cardInfos = cardInfo.split(";");
            if (cardInfos.length >= 3) {
                cosVersion = cardInfos[0];
                jarVersion = cardInfos[1];
                String[] appVersions = cardInfos[2].split("%");
                if (appVersions != null && appVersions.length >= 3) {
                    appVersion = appVersions[0];
                    appVersion = appVersion + "." + bak.getBakVersion();
                } else {
                    appVersion = cardInfos[2];
                    appVersion = appVersion + "." + bak.getBakVersion();
                }
            }
        }
        return new Result(true, "000000", "调用成功", cosVersion, jarVersion,
                appVersion);
    }

    /**
     * 描述：数据进行签名.
     * <p>
     * 涉及调用状态：
     * 000000：加签成功，返回原数据与p7包
     * 1001：密码错误，提示剩余次数
     * 1002：密码连续6次错误，卡片已锁定
     * 1003：签名登录失败，请重试
     * 1005/1006/1007/1008/2001：证书、签名、打包、登出、登录或签名功能未开启等异常
     *
     * @return Result
     */
    @Override
    public Result getSign(Application app, String signSrcData, String pass) {
        if (bak == null) {
            this.init(mContext);
        }

        byte[] signature_ = null;
        X509Certificate hcert = null;
        String signedPackage = "";
        boolean signVcard = false;
        com.mitavik.bakapp.Result resultBak = null;
        String msg = "";
        // pass must be non-null; toString on a String returns that same string.
        String pass1 = pass.toString();
        // Any exception from loginUser becomes 1008 with troubleshooting text. No logout follows,
        // because no session was opened.
        try {
            resultBak = bak.loginUser(pass1);
        } catch (Exception e) {
            msg = "1.如刚重启开机，请稍候再试\n2.请检查主卡槽 （或卡槽1 ）是否贴有V盾 \n3.请检查是否有安全软件限制了示例银行APP的权限或权限未开启！";
            return new Result(false, "1008", "", "", msg);
        }

        // The tries count picks the branch. 6 is treated as a good login; 5 down to 1 mean a wrong
        // PIN with that many tries left; 0 means a locked card. Any other value, including null,
        // leads to the generic 1003.
        String timesLeft = resultBak.getTimes();
        if ("6".equals(timesLeft)) {
            // Sign state 2002 is treated as signing switched off on the card; the session is
            // closed through logoutWith and 2001 is returned.
            com.mitavik.bakapp.Result resultTemp = bak.getVCardSignState();
            if ("2002".equals(resultTemp.getState())) {
                msg = "您已开启手动激活V盾签名功能，请按确定进入V盾设置菜单，打开V盾数字签名再使用，如无法进入V盾设置菜单，则说明您的手机不支持该功能。";
                return logoutWith(new Result(false, "2001", "", "", msg));
            }
            try {
                // The signRSA1024 output is checked later by verifySignData against the public key
                // from getX509.
                signature_ = bak.signRSA1024(signSrcData);
            } catch (Exception e) {
                return logoutWith(new Result(false, "1006", "", "", "签名异常"));
            }
            try {
                hcert = bak.getX509();
            } catch (Exception e) {
                return logoutWith(new Result(false, "1005", "", "", "V盾证书异常"));
            }

            // The signature is checked locally before packaging, so one that does not match the
            // card certificate never reaches the P7 pack.
            signVcard = this.verifySignData(signSrcData,
                    signature_, hcert);
            if (!signVcard) {
                return logoutWith(new Result(false, "1005", "", "", "v盾签名失败[10010]"));
            }
            try {
                // The pack is built from the source bytes in the platform default charset, the
                // same encoding verifySignData uses.
                signedPackage = MakeServerPackUtils.makep7bPack(signSrcData.getBytes(),
                        hcert, signature_);
            } catch (Exception e) {
                return logoutWith(new Result(false, "1006", "", "", "生成P7异常"));
            }
            // The success path logs out directly instead of through logoutWith, so a logout
            // failure here turns a finished signature into a 1007 failure.
            try {
                bak.logoutUser();
            } catch (BakException e) {
                return new Result(false, "1007", "", "", "登出异常");
            }
            // On success the Result carries the original data and the signed package.
            return new Result(true, "000000", signSrcData, signedPackage, "加签成功！");
        } else {
            // The wrong-PIN and locked branches return without calling logoutUser.
            if ("5".equals(timesLeft)) {
                return new Result(false, "1001", "", "", "密码错误，您还可以输入5次。");
            } else if ("4".equals(timesLeft)) {
                return new Result(false, "1001", "", "", "密码错误，您还可以输入4次。");
            } else if ("3".equals(timesLeft)) {
                return new Result(false, "1001", "", "", "密码错误，您还可以输入3次。");
            } else if ("2".equals(timesLeft)) {
                return new Result(false, "1001", "", "", "密码错误，您还可以输入2次。");
            } else if ("1".equals(timesLeft)) {
                return new Result(false, "1001", "", "", "密码错误，您还可以输入1次。");
            } else if ("0".equals(timesLeft)) {
                return new Result(false, "1002", "", "", "您已连续6次输入错误的V盾密码，卡片已锁定，"
                        + "请到银行柜台办理“V盾密码重置”业务解除锁定");
            } else {
                return new Result(false, "1003", "", "", "签名登陆失败,请重试");
            }
        }
    }

    /**
     * 描述：按证书类型和摘要类型选择签名方式；不支持国密时使用默认签名.
     *
     * @return Result
     */
    @Override
    public Result getSign(Application app, String signSrcData, String pass, int algInfo, int hashInfo) {
        // bak is read without a null check. The algInfo/hashInfo mapping is the same as in
        // getX509(int, int), and every unmatched pair falls back to the three-argument getSign.
        if (!bak.issupportSM()) {
            return getSign(app, signSrcData, pass);
        }
        if (algInfo == 1 && hashInfo == 2) {
            return getSign(app, signSrcData, pass);
        } else if (algInfo == 1 && hashInfo == 3) {
            return getSignRSA(app, signSrcData, pass);
        } else if (algInfo == 2 && hashInfo == 6) {
            return getSignSm2(app, signSrcData, pass);
        }
        return getSign(app, signSrcData, pass);
    }

    /**
     * 描述：使用RSA2048证书对数据进行签名，返回状态同getSign.
     *
     * @return Result
     */
    private Result getSignRSA(Application app, String signSrcData, String pass) {
        if (bak == null) {
            this.init(mContext);
        }

        byte[] signature_ = null;
        X509Certificate hcert = null;
        String signedPackage = "";
        boolean signVcard = false;
        com.mitavik.bakapp.Result resultBak = null;
        String msg = "";
        String pass1 = pass.toString();
        try {
            resultBak = bak.loginUser(pass1);
        } catch (Exception e) {
            msg = "1.如刚重启开机，请稍候再试\n2.请检查主卡槽 （或卡槽1 ）是否贴有V盾 \n3.请检查是否有安全软件限制了示例银行APP的权限或权限未开启！";
            return new Result(false, "1008", "", "", msg);
        }

        String timesLeft = resultBak.getTimes();
        // Same states and order as the three-argument getSign. Only the signer (signRSA2048), the
        // certificate (getRSA2048X509), the verifier and the pack builder differ.
        if ("6".equals(timesLeft)) {
            com.mitavik.bakapp.Result resultTemp = bak.getVCardSignState();
            if ("2002".equals(resultTemp.getState())) {
                msg = "您已开启手动激活V盾签名功能，请按确定进入V盾设置菜单，打开V盾数字签名再使用，如无法进入V盾设置菜单，则说明您的手机不支持该功能。";
                return logoutWith(new Result(false, "2001", "", "", msg));
            }
            try {
                signature_ = bak.signRSA2048(signSrcData);
            } catch (Exception e) {
                return logoutWith(new Result(false, "1006", "", "", "签名异常"));
            }
            try {
                hcert = bak.getRSA2048X509();
            } catch (Exception e) {
                return logoutWith(new Result(false, "1005", "", "", "V盾证书异常"));
            }
            // Verification goes to CertVerifySignUtils, because verifySignData only handles
            // SHA1WithRSA.
            signVcard = CertVerifySignUtils.verifySignRSA2048Data(signSrcData,
                    signature_, hcert);
            if (!signVcard) {
                return logoutWith(new Result(false, "1005", "", "", "v盾签名失败[10010]"));
            }
            try {
                signedPackage = MakeServerPackUtils.makeRSA2048p7bPack(signSrcData.getBytes(),
                        hcert, signature_);
            } catch (Exception e) {
                return logoutWith(new Result(false, "1006", "", "", "生成P7异常"));
            }
            try {
                bak.logoutUser();
            } catch (BakException e) {
                // As in getSign, a logout failure after a good signature is reported as 1007.
                return new Result(false, "1007", "", "", "登出异常");
            }
            return new Result(true, "000000", signSrcData, signedPackage, "加签成功！");
        } else {
            if ("5".equals(timesLeft)) {
                return new Result(false, "1001", "", "", "密码错误，您还可以输入5次。");
            } else if ("4".equals(timesLeft)) {
                return new Result(false, "1001", "", "", "密码错误，您还可以输入4次。");
            } else if ("3".equals(timesLeft)) {
                return new Result(false, "1001", "", "", "密码错误，您还可以输入3次。");
            } else if ("2".equals(timesLeft)) {
                return new Result(false, "1001", "", "", "密码错误，您还可以输入2次。");
            } else if ("1".equals(timesLeft)) {
                return new Result(false, "1001", "", "", "密码错误，您还可以输入1次。");
            } else if ("0".equals(timesLeft)) {
                return new Result(false, "1002", "", "", "您已连续6次输入错误的V盾密码，卡片已锁定，"
                        + "请到银行柜台办理“V盾密码重置”业务解除锁定");
            } else {
                return new Result(false, "1003", "", "", "签名登陆失败,请重试");
            }
        }

    }

    /**
     * 描述：使用国密sm2证书对数据进行签名，返回状态同getSign.
     *
     * @return Result
     */
    private Result getSignSm2(Application app, String signSrcData, String pass) {
        if (bak == null) {
            this.init(mContext);
        }

        byte[] signature_ = null;
        SMCertificate hcert = null;
        String signedPackage = "";
        boolean signVcard = false;
        com.mitavik.bakapp.Result resultBak = null;
        String msg = "";
        String pass1 = pass.toString();
        try {
            resultBak = bak.loginUser(pass1);
        } catch (Exception e) {
            msg = "1.如刚重启开机，请稍候再试\n2.请检查主卡槽 （或卡槽1 ）是否贴有V盾 \n3.请检查是否有安全软件限制了示例银行APP的权限或权限未开启！";
            return new Result(false, "1008", "", "", msg);
        }

        String timesLeft = resultBak.getTimes();
        // Same states and order as getSign; the card API's SM calls do the signing and fetch the
        // certificate.
        if ("6".equals(timesLeft)) {
            com.mitavik.bakapp.Result resultTemp = bak.getVCardSignState();
            if ("2002".equals(resultTemp.getState())) {
                msg = "您已开启手动激活V盾签名功能，请按确定进入V盾设置菜单，打开V盾数字签名再使用，如无法进入V盾设置菜单，则说明您的手机不支持该功能。";
                return logoutWith(new Result(false, "2001", "", "", msg));
            }
            try {
                signature_ = bak.signSM(signSrcData);
            } catch (Exception e) {
                return logoutWith(new Result(false, "1006", "", "", "签名异常"));
            }
            try {
                hcert = bak.getSMCertificate();
            } catch (Exception e) {
                return logoutWith(new Result(false, "1005", "", "", "V盾证书异常"));
            }
            // The SM2 signature is checked against the SMCertificate before makeSmp7bPack packs
            // it.
            signVcard = CertVerifySignUtils.verifySm2Sign(signSrcData,
                    signature_, hcert);
            if (!signVcard) {
                return logoutWith(new Result(false, "1005", "", "", "v盾签名失败[10010]"));
            }
            try {
                signedPackage = MakeServerPackUtils.makeSmp7bPack(signSrcData.getBytes(),
                        hcert, signature_);
            } catch (Exception e) {
                return logoutWith(new Result(false, "1006", "", "", "生成P7异常"));
            }
            try {
                bak.logoutUser();
            } catch (BakException e) {
                return new Result(false, "1007", "", "", "登出异常");
            }
            // On success the Result has the same shape as getSign's: the source data and the
            // package.
            return new Result(true, "000000", signSrcData, signedPackage, "加签成功！");
        } else {
            if ("5".equals(timesLeft)) {
                return new Result(false, "1001", "", "", "密码错误，您还可以输入5次。");
            } else if ("4".equals(timesLeft)) {
                return new Result(false, "1001", "", "", "密码错误，您还可以输入4次。");
            } else if ("3".equals(timesLeft)) {
                return new Result(false, "1001", "", "", "密码错误，您还可以输入3次。");
            } else if ("2".equals(timesLeft)) {
                return new Result(false, "1001", "", "", "密码错误，您还可以输入2次。");
            } else if ("1".equals(timesLeft)) {
                return new Result(false, "1001", "", "", "密码错误，您还可以输入1次。");
            } else if ("0".equals(timesLeft)) {
                return new Result(false, "1002", "", "", "您已连续6次输入错误的V盾密码，卡片已锁定，"
                        + "请到银行柜台办理“V盾密码重置”业务解除锁定");
            } else {
                return new Result(false, "1003", "", "", "签名登陆失败,请重试");
            }
        }

    }

    /**
     * Logs the card out before a failure that comes after a successful login is handed back.
     */
    private Result logoutWith(Result result) {
        // A failing logout is only printed. The original failure Result is still returned, so the
        // caller sees the signing error and not the logout error.
        try {
            bak.logoutUser();
        } catch (BakException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 描述：修改V盾密码.
     *
     * @param oldPass 原始密码，newPass1 新密码
     * @return Result
     * 涉及调用状态：
     * 000000：修改成功
     * 1007：调用修改密码错误 -- 密码过于简单
     * 1008：调用修改密码错误 -- 密码错误，提示剩余次数
     * 1009：调用修改密码错误 -- 密码连续6次错误卡片已锁定，或修改失败
     */
    @Override
    public Result setPin(String oldPass, String newPass1) {
        if (bak == null) {
            this.init(mContext);
        }

        // Order matters here: state 2000 is checked before the tries count, so a count of 6 that
        // comes with state 2000 still gives 1007.
        com.mitavik.bakapp.Result restbak = bak.setPin(oldPass, newPass1);
        String timesLeft = restbak.getTimes();
        if ("2000".equals(restbak.getState())) {
            return new Result(false, "1007", "V盾密码过于简单，请重新设定。");
        }
        // A full count of 6 after the call is taken as success. 5 to 1 give 1008 with the tries
        // left, 0 gives a locked-card 1009, and any other value gives a generic 1009.
        if ("6".equals(timesLeft)) {
            return new Result(true, "000000", "V盾密码修改成功。");
        }
        if ("5".equals(timesLeft)) {
            return new Result(false, "1008", "密码错误，您还可以输入5次。");
        } else if ("4".equals(timesLeft)) {
            return new Result(false, "1008", "密码错误，您还可以输入4次。");
        } else if ("3".equals(timesLeft)) {
            return new Result(false, "1008", "密码错误，您还可以输入3次。");
        } else if ("2".equals(timesLeft)) {
            return new Result(false, "1008", "密码错误，您还可以输入2次。");
        } else if ("1".equals(timesLeft)) {
            return new Result(false, "1008", "密码错误，您还可以输入1次。");
        } else if ("0".equals(timesLeft)) {
            return new Result(false, "1009", "您已连续6次输入错误的V盾密码，卡片已锁定，"
                    + "请到银行柜台办理“V盾密码重置”业务解除锁定。");
        } else {
            return new Result(false, "1009", "V盾密码修改失败,请重试。");
        }
    }

    @Override
    public String getCiphertext() {
        if (bak == null) {
            this.init(mContext);
        }
        String str = "";

        // A null result or the codes 1002 and 1003 all give an empty string, so callers check for
        // empty, not null.
        String cipher = bak.getCiphertext();
        if (cipher == null || "1002".equals(cipher) || "1003".equals(cipher)) {
            return str;
        } else {
            str = cipher;
        }
        return str;
    }

    @Override
    public Result resetPwd(String ciphertext) {
        if (bak == null) {
            this.init(mContext);
        }
        // A null answer and any state other than 000000 both map to 1001; in the second case the
        // card API's own message is passed through.
        com.mitavik.bakapp.Result out = bak.resetPwd(ciphertext);
        if (out == null) {
            return new Result(false, "1001", "调用获取密文失败。");
        } else {
            if (!("000000".equals(out.getState()))) {
                return new Result(false, "1001", out.getMessage());
            } else {
                return new Result(true, "000000", "重置成功！");
            }
        }
    }

    @Override
    public com.mitavik.bakapp.Result getVCardSignState() {
        if (bak == null) {
            this.init(mContext);
        }
        return bak.getVCardSignState();
    }

    @Override
    public void close() {
        // bak is not cleared and hasCard is not reset, so later calls keep using the same
        // EnterpriseApi object.
        bak.close();
    }

    @Override
    public void callStkFunctionSetting(Application app) {
        // This and the pass-through methods below use bak without lazy init, so init or setBak
        // must have run first; app is not passed on.
        bak.callStkFunctionSetting();
    }

    @Override
    public void sendPopSTK() {
        bak.sendPopSTK();
    }

    @Override
    public boolean isCanPopSTK() {
        return bak.isCanPopSTK();
    }

    @Override
    public boolean isModPasswordOver() {
        // Returns bak.isInitPassword as it is.
        return bak.isInitPassword();
    }

    @Override
    public boolean isAddSignByHand() {
        return bak.isAddSignByHand();
    }

    @Override
    public boolean checkChannel() {
        return bak.checkChannel();
    }

    @Override
    public String getErrorStateCode() {
        return bak.getErrorStateCode();
    }

    /**
     * 描述：v盾签名进行校验.
     *
     * @return 校验是否通过
     */
    public boolean verifySignData(String signSrcData, byte[] signBytes,
                                  X509Certificate x509) {
        // Verifies with the JCA SHA1WithRSA algorithm against the certificate's public key. A
        // missing algorithm, an unusable key or a malformed signature is printed and reported as
        // false, never thrown.
        boolean flag = false;
        try {
            Signature mySig = Signature.getInstance("SHA1WithRSA");
            mySig.initVerify(x509.getPublicKey());
            // The data is encoded in the platform default charset and must match the bytes that
            // were signed.
            mySig.update(signSrcData.getBytes());
            flag = mySig.verify(signBytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        }
        return flag;
    }

    // 拆分DN.
    private Map<String, String> splitSubjectDN(String subjectDN) {
        // Splits on every ',' and then on '='. Spaces are not trimmed, so CN=a@1, O=x gives the
        // keys CN and ' O'. Text after a second '=' is dropped, and a repeated key overwrites the
        // earlier value.
        Map<String, String> dnMap = new HashMap<String, String>();
        String[] subjectDNs = subjectDN.split(",");
        for (int i = 0; i < subjectDNs.length; i++) {
            String[] s = subjectDNs[i].split("=");
            dnMap.put(s[0], s[1]);
        }
        return dnMap;
    }

    public String getCertTime(int algInfo, int hashInfo) {
        // Returns start:end for the certificate chosen by algInfo and hashInfo. Failure Results on
        // these paths never call setCertTime.
        return getX509(algInfo, hashInfo).getCertTime();
    }

    public static EnterpriseApi getBak() {
        // Null until init or setBak has run.
        return bak;
    }

    /**
     * Replaces the EnterpriseApi shared by all callers. init keeps a non-null one rather than
     * creating its own.
     */
    public static void setBak(EnterpriseApi bak) {
        // hasCard is left unchanged, so an earlier true answer still holds with the new API.
        VCardApi.bak = bak;
    }


}
