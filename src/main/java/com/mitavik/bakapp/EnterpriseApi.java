/*
 * Drives a SIM-based security card over a hex command protocol. Most operations build a command
 * string that starts with a four-character command code, send it with SIMHelper.writeCMDSmall, and
 * read the answer through getRet, which strips the channel framing and returns lowercase hex. The
 * reply's prefix echoes the command code, and status replies are matched as fixed strings such as
 * the code followed by 0d0101. Signing methods keep reading, with 100 ms pauses, while the card
 * reports a waiting status. Certificates are downloaded in numbered chunks and cached in files
 * under the app files directory; the SHA1 of a cached file goes with the first request so that a
 * 0d0105 answer lets the cached bytes be reused. Failures come back in three styles depending on
 * the method (string codes such as 1002 and 1003, Result objects with codes, or BakException), and
 * getRet only reads, never sends, which is why isCanPopSTK must follow sendPopSTK.
 */
package com.mitavik.bakapp;

import android.content.Context;
import android.util.Log;

import com.mitavik.bakapp.simhelper.SIMHelper;
import com.mitavik.bakapp.utils.HashUtils;
import com.mitavik.bakapp.utils.MakeServerPackUtils;
import com.mitavik.bakapp.utils.MitavikLog;
import com.mitavik.bakapp.utils.SM2;
import com.mitavik.bakapp.utils.SM3;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.security.cert.Certificate;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

/**
 * App 提供的业务逻辑接口，主要提供与 PKI 密码锁交互的接口
 *
 */
public class EnterpriseApi {

    /**
     *  所有 API 都必须传输的 Activity appliction Context，若为空则会抛出空指针
     */
    private Context mContext = null;

    /**
     * API 提供的交易链路实体变量
     */
    private SIMHelper simHelper;

    /**
     * 构造方法
     *
     * @param m Activity appliction Context
     */
    public EnterpriseApi(Context m) {
        // The Context is kept for the app files directory that the certificate caches use. If
        // SIMHelper construction throws, the exception is printed and simHelper stays null.
        // getErrorStateCode, getOMASupport and close check for that case, while the command
        // methods call simHelper directly.
        try {
            this.mContext = m;
            simHelper = new SIMHelper(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取 SIMHelper 实体变量的方法
     *
     */
    public SIMHelper getSimHelper() {
        return simHelper;
    }

    /**
     * 根据证书类型和算法种类选择 V 盾的签名方法
     * @return 签名数据
     * @throws BakException            抛出签名异常
     */
    public byte[] sign(String data, int certType, int hashType) throws BakException {
        // The (certType, hashType) pairs map as follows: (1,2) to RSA 1024 over a SHA1 digest,
        // (1,3) to RSA 2048 over SHA256, and (2,6) to SM2 over SM3. Every other pair, for example
        // (2,2), falls back to RSA 1024. getCertificate and makep7bPack use the same table, so a
        // signature and the certificate packed with it stay matched.
        if (certType == 1 && hashType == 2) {
            return signRSA1024(data);
        } else if (certType == 1 && hashType == 3) {
            return signRSA2048(data);
        } else if (certType == 2 && hashType == 6) {
            return signSM(data);
        } else {
            return signRSA1024(data);
        }
    }

    /**
     * 判断链路是否存在的方法
     *
     * @return 返回判断结果
     */
    public boolean checkChannel() {
        // Two card round trips: card info first, then card number. The channel counts as present
        // only when the info request succeeds and the card number is neither 1002 (send failed)
        // nor 1003 (bad or missing reply), the error strings that getCardNumber returns in place
        // of a number.
        String cardinfo = getCardInfo();
        if (cardinfo == null) {
            return false;
        } else {
            String cardnum = getCardNumber();
            if (cardnum == null) {
                return false;
            } else if ("1002".equals(cardnum)) {
                return false;
            } else if ("1003".equals(cardnum)) {
                return false;
            }

        }
        return true;
    }

    public String getErrorStateCode() {
        // 1000 is returned when the constructor left simHelper null; otherwise the state code
        // comes from SIMHelper.
        if (simHelper != null) {
            return simHelper.getErrorStateCode();
        } else {
            return "1000";
        }

    }


    /**
     * 验证服务器发送证书的有效性，验证成功时返回，验证失败抛出异常
     *
     * @param x509Hex 需要验证的证书
     * @throws BakException            抛出验证证书异常
     */
    @SuppressWarnings("deprecation")
    private void certVerify(String x509Hex) throws BakException {
        // 获取公钥
        PublicKey publicKey = null;
        PublicKey publicKeytest = null;
        // Two embedded public keys in hex DER form, read below as X.509 SubjectPublicKeyInfo
        // encodings. The certificate passes if either key verifies its signature, and the second
        // key is tried only after the first fails.
        String pubkeyHand = "30820122300d06092a864886f70d01010105000382010f003082010a0282010100c254fa6fce9c51a6e6083da7d237a42b33120bfce361e7f1a9168a860e9d5b0c3882676d441c52ef5faa25066c7888c663fe31969944ed671d357d38de44849d37064fffc01e767065257928f9a243ed19b2253590be5803f3b75c0213696d1e6cfc557bf15935cf98ecf48efe8ea89bd6e054b56c9e819c1fe7565e6d86bfa7aa4485e0da0a16e4f66c6cdee5da28185e71d994ec40ee0e6b953a89d1c51e5b76cc6730463fc3b19a414a723031313d49aaebcb2deaa68f571b46e8c06f7231dcf29f128d06d5e501ffba7040871979433f25091b9d3022d3556e2681983b195830c9308f293ed0bf1f438c2e9c383424e68f21b8db72999008e3647dcec1d90203010001";

        String pubkeyHandtest = "30820122300d06092a864886f70d01010105000382010f003082010a02820101008186d2ed05257901b7162f2c658b4c2616a122a46c1b4bd26a09b12e1fb7163e4575b27b893b004c9941ec7611e925d34203569a2054987b2fc511d8343219c43e90e9da5177c6e42aa09bf669a57c2d2970962871dd39d56ebe2dcdd7d2702a893f6947c8ffe63e49bdcec9c78ff5a4a6041fea737b7f1576852c49ada331d64d3c1e18bfd6178984c74facf62ca95f1e4d33777ce4f8ec6fd655a79e3cfc0a742ce543e238751168887d4e7b4f5388e6657c84f891829f6cb9d6608fa0623603ed635175b1e934688ef89b61f00e4c9daa1b5f9e8ad274557f778ae9e7b67175b4b94b2b5d6a346677ee3c86730ceadfc6b75e6ff972f517a9c50b9ee128790203010001";

        X509Certificate x509 = null;
        // Every failure here, from a null input to a bad signature, surfaces as BakException code
        // 1003, so callers can tell the cases apart only by message. Success is signalled by
        // returning normally.
        if (x509Hex == null) {
            throw new BakException("验证证书为空", 1003);
        }
        try {
            x509 = X509Certificate.getInstance(FileManager.hexToBytes(x509Hex));
        } catch (CertificateException e1) {
            e1.printStackTrace();
            throw new BakException("证书不完整", 1003);
        }

        try {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(FileManager.hexToBytes(pubkeyHand));
            X509EncodedKeySpec keySpectest = new X509EncodedKeySpec(FileManager.hexToBytes(pubkeyHandtest));
            // RSA非对称加密算法
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // 取公钥匙对象
            publicKey = keyFactory.generatePublic(keySpec);
            publicKeytest = keyFactory.generatePublic(keySpectest);
        } catch (Exception e) {
            e.printStackTrace();
            throw new BakException("公钥生成失败", 1003);
        }
        try {
            // A failure against the first key is swallowed and the second key is tried; the method
            // throws only when both fail.
            x509.verify(publicKey);
        } catch (Exception e) {
            try {
                x509.verify(publicKeytest);
            } catch (Exception e1) {
                throw new BakException("证书验证失败", 1003);
            }
        }
    }

    /**
     * 获取 V 盾的密文信息方法
     *
     * @return 返回密文信息，”1002”：发送失败，“1003”：接收失败
     */
    public String getCiphertext() {

        // Command 1017 takes no arguments. On success the return value is the reply with the
        // echoed 1017 removed. The strings 1002 and 1003 share the return value as error codes, so
        // a caller must compare against them before using the text.
        String sendString = "1017";
        String retstring = null;
        if (!simHelper.writeCMDSmall(sendString)) {
            return "1002";
        } else {
            retstring = "";
            try {
                retstring = getRet();
            } catch (Exception e) {
                return "1003";
            }
            if (retstring.startsWith(sendString)) {
                // Example: a reply of 1017a1b2 returns a1b2, while a bare 1017 leaves an empty
                // string and is reported as 1003.
                retstring = retstring.substring(4);
                if (retstring == null || "".equals(retstring)) {
                    return "1003";
                }
                return retstring;

            } else {
                return "1003";
            }
        }

    }

    /**
     * V 盾重置密码的方法
     *
     */
    public Result resetPwd(String encryptedData) {
        // This default Result, code 1001, is also what comes back when the reply has the 1024
        // prefix but its remaining payload is empty or none of the three known status strings.
        Result result = new Result("1001", "异常", "");
        String sendString = "";
        String retstring = null;
        if (encryptedData == null || encryptedData.length() == 0) {
            result = new Result("1001", "encryptedData 为空！", "");
            return result;
        }
        // encryptedData is appended as given, so it must already be the hex text the card expects.
        sendString = "1024" + encryptedData;

        if (!simHelper.writeCMDSmall(sendString)) {
            result = new Result("1002", "rom发送失败", "");
            return result;
        } else {
            retstring = "";
            try {
                retstring = getRet();
            } catch (Exception e) {
                result = new Result("1003", "接收失败", "");
                return result;
            }
            if (retstring != null) {
                // The four-character echo is dropped before comparing. 0d0101 maps to 000000
                // (reset done), 0d0100 maps to 1004, and 0d0102 maps to 1005.
                if (retstring.startsWith("1024")) {
                    retstring = retstring.toLowerCase();
                    retstring = retstring.substring(4);
                    if (retstring != null && !"".equals(retstring)) {
                        if ("0d0101".equals(retstring)) {
                            result = new Result("000000", "重置成功！", "");
                            return result;
                        } else if ("0d0100".equals(retstring)) {
                            result = new Result("1004", "V盾不允许重置！", "");
                            return result;
                        } else if ("0d0102".equals(retstring)) {
                            result = new Result("1005", "非法指令！", "");
                            return result;
                        }
                    } else {
                        return result;
                    }
                } else {
                    result = new Result("1001", "getRet获取返回失败！", "");
                    return result;
                }
            } else {
                return result;
            }
        }
        return result;
    }

    /**
     * 获取 SIMHelper 的 OMA 支持状态
     *
     * @return SIMHelper 为空时返回 false
     */
    public boolean getOMASupport() {
        if (simHelper != null) {
            return simHelper.getOMASupport();
        } else {
            return false;
        }

    }

    /**
     * 解析返回值的方法
     *
     * @return 返回值
     * @throws Exception 链路异常
     */
    private String getRet() throws Exception {
        // Every command method reads its reply here. The raw read is lowercased, so all later
        // prefix tests must use lowercase hex. The read must contain the marker fefef8, and the
        // payload is taken from 10 characters after the marker's first position, which skips the
        // marker and four more characters. The next two characters give the payload length.
        String bakString = simHelper.readCMD();
        if (bakString == null) throw new Exception("ret null.");
        bakString = bakString.toLowerCase();

        if (!bakString.contains("fefef8")) {
            throw new Exception("mitavik card channel error." + bakString);
        }

        if (bakString.indexOf("fefef8") >= 0) {
            bakString = bakString.substring(bakString.indexOf("fefef8") + 10);
            String lenString = bakString.substring(0, 2);
            // The length is a byte count, so it spans twice as many hex characters: a length field
            // of 05 keeps the 10 characters after it. A length of zero keeps the whole remainder,
            // length field included.
            int lenInt = FileManager.hexToInt(lenString, 0);
            if (lenInt != 0) {
                bakString = bakString.substring(2, 2 + 2 * lenInt);
            }
        }
        MitavikLog.d("getRet()" + bakString);
        return bakString;
    }

    /**
     * In-memory copy of the RSA 1024 certificate. Once it is set, getX509 returns it without
     * touching the card or the file again for the life of this object.
     */
    private X509Certificate mX509Cer = null;
    /**
     * Set by getSMCertificate on each successful read. getSMCertificate still queries the card
     * every time instead of returning this copy early.
     */
    private SMCertificate signSmCert;
    /**
     * 读 V 盾缓存证书的方法
     *
     * @param x509PathFile 存放证书的目录
     * @return 证书正文
     */
    private byte[] readX509FromFile(File x509PathFile) {

        // Reads the whole file in one call into a buffer sized from the file length. Any
        // IOException, including a missing file, yields null, which callers treat as having no
        // cached certificate.
        try {
            RandomAccessFile randomAccessFile = new RandomAccessFile(x509PathFile, "r");
            byte[] x509Byte = new byte[(int) randomAccessFile.length()];
            randomAccessFile.read(x509Byte);
            return x509Byte;
        } catch (IOException e1) {

            return null;
        }

    }

    /**
     * 写 V 盾缓存证书的方法
     *
     * @param x509PathFile 存放证书的目录
     * @param buffer 证书正文
     */
    private void writeX509ToFile(File x509PathFile, byte[] buffer) {

        // The rw mode creates the file if it is absent and writes from the start. Write errors are
        // ignored, so a failed cache write only costs a full download on a later call.
        try {
            RandomAccessFile randomAccessFile = new RandomAccessFile(x509PathFile, "rw");
            randomAccessFile.write(buffer);

        } catch (IOException e1) {
            return;
        }

    }

    /**
     * 根据证书类型和算法种类获取 V 盾证书的方法
     *
     * @throws BakException            抛出证书异常
     */
    public Certificate getCertificate(int certType, int hashType) throws BakException {
        // Same mapping as sign. For the SM pair a CertificateException becomes a null return,
        // while a BakException from the card still propagates.
        if (certType == 1 && hashType == 2) {
            return getX509();
        } else if (certType == 1 && hashType == 3) {
            return getRSA2048X509();
        } else if (certType == 2 && hashType == 6) {
            try {
                return getSMCertificate();
            } catch (CertificateException e) {
                return null;
            }
        }
        return getX509();
    }

    /**
     * 获取 V 盾缓存中 X509 证书的方法
     *
     * @throws BakException            抛出证书异常
     */
    public X509Certificate getX509() throws BakException {
        // Lookup order: memory first, then the pgpTmpData file in the app files directory, then
        // the card.
        if (mX509Cer != null) {
            return mX509Cer;
        }
        String readAppendData = "0100";
        File x509PathFile = null;

        String x509PathString = mContext.getFilesDir().getAbsolutePath() + "/pgpTmpData";
        x509PathFile = new File(x509PathString);
        byte[] x509Byte = readX509FromFile(x509PathFile);

        // When a cached file is readable, the first request carries its SHA1 digest, as a length
        // byte for its 20 bytes plus the digest hex, instead of the default 0100. That lets the
        // card answer 0d0105, which reuses the cached bytes.
        if (x509PathFile.exists() && x509Byte != null) {

            try {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
                messageDigest.update(x509Byte);
                byte[] xSign = messageDigest.digest();
                if (xSign != null) {
                    readAppendData = FileManager.IntToByteOneHex(xSign.length) + FileManager.bytesToHex(xSign);
                }
            } catch (Exception e) {
            }
        }

        int readCount = 0;
        String retDataString = "";
        while (true) {
            String retstring = "";
            // Each request is 100c plus a one-byte hex chunk counter starting at 00. The digest or
            // default suffix goes only with the first request, because readAppendData is emptied
            // right after sending.
            String sendString = "100c" + FileManager.IntToByteOneHex(readCount) + readAppendData;
            if (!simHelper.writeCMDSmall(sendString)) {
                throw new BakException("发送失败", 1003);
            }
            readAppendData = "";
            try {
                retstring = getRet();
            } catch (Exception e) {
                throw new BakException("接收失败", 1003);
            }
            // Exact matches are needed because data chunks are also prefixed with 100c. 0d0104
            // means no permission (1005), 0d0105 rebuilds the certificate from the file bytes read
            // above, and 0f03efefef ends the transfer.
            if (retstring.equals("100c0d0104")) {
                throw new BakException("无权限", 1005);
            }
            if (retstring.equals("100c0d0105")) {

                try {

                    mX509Cer = X509Certificate.getInstance(x509Byte);
                    return mX509Cer;

                } catch (CertificateException e) {
                    throw new BakException("证书异常", 1003);
                }
            }
            if (retstring.equals("100c0f03efefef")) {
                try {
                    // The assembled hex is parsed and its re-encoded form is written back to
                    // pgpTmpData, so the next digest is taken over exactly these bytes.
                    mX509Cer = X509Certificate.getInstance(FileManager.hexToBytes(retDataString));
                    writeX509ToFile(x509PathFile, mX509Cer.getEncoded());
                    return mX509Cer;
                } catch (CertificateException e1) {

                    throw new BakException("证书异常", 1003);
                }
            }
            // Any other reply is treated as a data chunk: the four-character echo is dropped and
            // the rest appended. Example: chunks 100caabb and 100cccdd followed by the end reply
            // give the hex aabbccdd.
            retDataString += retstring.substring(4);
            readCount += 1;

        }
    }

    /**
     * 获取 V 盾卡号的方法
     *
     * @return 卡号
     */
    public String getCardNumber() {
        // Returns the card number on success, 1002 when sending fails, and 1003 when the reply
        // cannot be read or lacks the 102202 prefix. hasCard and checkChannel depend on these two
        // strings.
        String sendString = "1022";
        String retstring = null;
        if (simHelper.writeCMDSmall(sendString)) {
            try {
                retstring = getRet();
            } catch (Exception e) {
                return "1003";
            }
            if (retstring.startsWith("1022" + "02")) {
                // The number is the 16 hex characters after the first 8. Every f is then removed,
                // not only trailing padding: 1234567890123fff gives 1234567890123.
                retstring = retstring.substring(8, 8 + 16);
                if (retstring == null || "".equals(retstring)) {
                    return "1003";
                } else {
                    retstring = retstring.replaceAll("f", "");
                    retstring = retstring.replaceAll("F", "");
                }
            } else {
                retstring = "1003";
            }
        } else {
            retstring = "1002";
        }
        return retstring;
    }

    /**
     * 获取 V 盾随机数和 V 盾卡号的方法
     *
     * @return V盾卡号和 V 盾随机数的拼装值
     */
    public String getRandomAndCardNum() {
        // Command 1002 returns the card number and a random value in one reply. The number sits in
        // 16 characters after an 8-character header, as in the 1022 reply, and the random value is
        // all remaining characters.
        String sendString = "1002";
        String retstring = null;
        if (simHelper.writeCMDSmall(sendString)) {
            try {
                retstring = getRet();
            } catch (Exception e) {
                return "1003";
            }
            if (retstring.startsWith("1002" + "02")) {
                String cardNum = retstring.substring(8, 8 + 16);
                if (cardNum != null && !"".equals(cardNum)) {
                    cardNum = cardNum.replaceAll("f", "");
                    cardNum = cardNum.replaceAll("F", "");
                }
                // The random part may be empty and the result is still returned; only an empty
                // card number after f stripping gives 1004. Example: 10020208 followed by
                // 12345678ffffffff and a1b2 gives 12345678;a1b2.
                String random = retstring.substring(8 + 16);
                if (random == null || cardNum == null || "".equals(cardNum)) {
                    retstring = "1004";
                } else {
                    return cardNum + ";" + random;
                }

            } else {
                retstring = "1003";
            }
        } else {
            retstring = "1002";
        }
        return retstring;
    }

    /**
     * V 盾登录的方法
     *
     * @param psw V 盾密码
     * @return Result 返回实体
     */
    public Result loginUser(String psw) {

        Result result = new Result("1001", "loginUser 异常", "");
        if (psw == null || psw.length() == 0) {
            result = new Result("1001", "密码为空", "");
            return result;
        }
        try {
            // psw is sent as hex text, so its byte count is half its length: a six-character psw
            // such as 313233 gets a length byte of 03. With an odd length the count rounds down
            // and no longer matches the data sent.
            String sendString = "1023" + FileManager.IntToByteOneHex(psw.length() / 2) + psw;
            if (!simHelper.writeCMDSmall(sendString)) {
                result = new Result("1002", "发送失败", "");
                return result;
            }
        } catch (Exception e1) {
            result = new Result("1002", "发送异常", "");
            return result;
        }
        String retstring = "";
        try {
            retstring = getRet();
        } catch (Exception e) {
            result = new Result("1003", "接收异常", "");
            return result;
        }
        // Status byte after 10230d01: 36 down to 31 give code 1000 with 0 up to 5 in the third
        // field, 01 gives code 0 with 6, and 00 gives 1001. A reply shorter than 10 characters
        // returns the default 1001 Result.
        if (retstring.startsWith("10230d01")) {
            if (retstring.length() >= 10) {
                String num = retstring.substring(8, 10);
                if ("36".equals(num)) {
                    result = new Result("1000", "登录失败", "0");
                    return result;
                } else if ("35".equals(num)) {
                    result = new Result("1000", "登录失败", "1");
                    return result;
                } else if ("34".equals(num)) {
                    result = new Result("1000", "登录失败", "2");
                    return result;
                } else if ("33".equals(num)) {
                    result = new Result("1000", "登录失败", "3");
                    return result;
                } else if ("32".equals(num)) {
                    result = new Result("1000", "登录失败", "4");
                    return result;
                } else if ("31".equals(num)) {
                    result = new Result("1000", "登录失败", "5");
                    return result;
                } else if ("01".equals(num)) {
                    result = new Result("0", "登录成功", "6");
                    return result;
                } else if ("00".equals(num)) {
                    result = new Result("1001", "key密码错误！", "");
                    return result;
                } else {
                    result = new Result("1001", "10230d01 异常：" + retstring, "");
                    return result;
                }
            } else {
                return result;
            }
        } else {
            // Any reply without the 10230d01 prefix is reported as 1004.
            result = new Result("1004", "登录失败", "");
            return result;
        }

    }


    /**
     * V 盾登出的方法
     *
     * @throws BakException            发送异常
     */
    public void logoutUser() throws BakException {
        // Only the send is checked; no reply is read here.
        if (!simHelper.writeCMDSmall("1004")) {
            throw new BakException("发送失败", 1002);
        }

    }

    /**
     * STK弹出SIM卡菜单
     *
     * @throws BakException            发送异常
     */
    public void getSTK() throws BakException {
        // Like logoutUser, this sends command 1011 and reads nothing back.
        if (!simHelper.writeCMDSmall("1011")) {
            throw new BakException("发送失败", 1002);
        }
    }

    /**
     * 根据算法、摘要、证书生成签名p7b包
     *
     * @param text
     *            : 明文字节流
     * @param certificate
     *            : 对应证书
     * @param signature
     *            : 签名
     * @param certType
     *            : 算法类型
     * @param hashType
     *            : 摘要类型
     * @return 签名数据
     */
    public static String  makep7bPack(
            byte[] text, Certificate certificate, byte[] signature, int certType, int hashType) {

        // Static, so it needs no card channel. certificate is cast to the class the chosen packer
        // expects, so an SMCertificate passed with an RSA pair, or the reverse, throws
        // ClassCastException.
        if (certType == 1 && hashType == 2) {

            return MakeServerPackUtils.makep7bPack(text, (X509Certificate)certificate, signature);

        } else if (certType == 1 && hashType == 3) {

            //rsa2048
            return MakeServerPackUtils.makeRSA2048p7bPack(text, (X509Certificate)certificate, signature);

        } else if (certType == 2 && hashType == 6) {

            return MakeServerPackUtils.makeSmp7bPack(text, (SMCertificate) certificate, signature);
        }
        // Unknown pairs use the RSA 1024 packer, matching the fallback in sign and getCertificate.
        return MakeServerPackUtils.makep7bPack(text, (X509Certificate)certificate, signature);
    }

    /**
     * 判断是否插上 V 盾的方法
     *
     * @return ture 已插上 V 盾或者已经启动 V 盾卡片模式；false：未插上 V 盾或者未启动 V 盾卡片模式
     */
    public boolean hasCard() {
        boolean bHasVCard = false;
        try {
            // If SIMHelper reports no card, a card-number query decides: any answer other than
            // 1002 or 1003 counts as a card. Exceptions from either step are swallowed and leave
            // the value as it stood.
            bHasVCard = simHelper.hasCard();
            if (!bHasVCard) {
                String cardNumber = getCardNumber();
                if (!"1003".equals(cardNumber) && !"1002".equals(cardNumber))
                    bHasVCard = true;
            }
        } catch (Exception e) {
        }
        return bHasVCard;
    }


    /**
     * 查看V盾是否具有权限类问题
     */
    public boolean hasPermissionProblem() {
        return simHelper.hasPermissionProblem();
    }

    /**
     * 判断 V 盾是否仍为初始密码的方法
     *
     * @return true，V 盾返回 10320d0100；false，其他返回或通信失败
     */
    public boolean isInitPassword() {
        boolean result = false;
        String sendString = "1032";
        String retstring = null;
        boolean b;
        try {
            // Send failures and exceptions both give false, so false does not distinguish a
            // changed password from a broken channel.
            b = simHelper.writeCMDSmall(sendString);
            if (!b) {
                return result;
            }
        } catch (Exception e1) {
            MitavikLog.d(e1.getMessage());
            return result;
        }

        try {
            retstring = getRet();
        } catch (Exception e) {
            MitavikLog.d(e.getMessage());
            return result;
        }

        if (retstring == null) {
            return result;
        } else {
            // True only for a reply beginning 10320d0100; every other status gives false.
            if (retstring.startsWith("10320D0100") || retstring.startsWith("10320d0100")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 修改 V 盾密码的方法
     *
     * @param pswold 旧 V 盾密码
     * @param psw    新 V 盾密码
     * @return result 返回实体
     */
    public Result setPin(String pswold, String psw) {
        Result result = new Result("1001", "异常", "");
        String sendString = "";
        String retstring = null;
        if (psw == null) {
            result = new Result("1001", "新密码为空", "");
            return result;
        } else if (pswold == null) {
            result = new Result("1001", "旧密码为空", "");
            return result;
        } else if (psw.length() == 0) {
            result = new Result("1001", "新密码为空", "");
            return result;
        } else if (pswold.length() == 0) {
            result = new Result("1001", "旧密码为空", "");
            return result;
        }

        // Layout: 1020, tag 1C, the old length byte, the old hex, tag 1D, the new length byte,
        // then the new hex, with each length half its hex length. Example: old 313233 and new
        // 343536 give 10201C033132331D03343536.
        sendString = "1020" + "1C" + FileManager.IntToByteOneHex(pswold.length() / 2) + pswold + "1D" + FileManager.IntToByteOneHex(psw.length() / 2)
                + psw;

        if (!simHelper.writeCMDSmall(sendString)) {
            result = new Result("1002", "发送失败", "");
            return result;
        } else {
            retstring = "";
            try {
                retstring = getRet();
            } catch (Exception e) {
                result = new Result("1003", "接收失败", "");
                return result;
            }
            retstring = retstring.toLowerCase();
            // Same status table as loginUser under the prefix 10201e01, plus one more case: 02
            // gives code 2000. Unknown status bytes and replies shorter than 10 characters return
            // the default 1001 Result, not 1004.
            if (retstring.startsWith("10201e01")) {

                if (retstring.length() >= 10) {
                    String num = retstring.substring(8, 10);
                    if ("36".equals(num)) {
                        result = new Result("1000", "登录失败", "0");
                        return result;
                    } else if ("35".equals(num)) {
                        result = new Result("1000", "登录失败", "1");
                        return result;
                    } else if ("34".equals(num)) {
                        result = new Result("1000", "登录失败", "2");
                        return result;
                    } else if ("33".equals(num)) {
                        result = new Result("1000", "登录失败", "3");
                        return result;
                    } else if ("32".equals(num)) {
                        result = new Result("1000", "登录失败", "4");
                        return result;
                    } else if ("31".equals(num)) {
                        result = new Result("1000", "登录失败", "5");
                        return result;
                    } else if ("01".equals(num)) {
                        result = new Result("0", "登录成功", "6");
                        return result;
                    } else if ("02".equals(num)) {
                        result = new Result("2000", "密码过于简单", "6");
                        return result;
                    } else {
                        return result;
                    }
                } else {
                    return result;
                }
            } else {
                result = new Result("1004", "登录失败", "");
                return result;
            }
        }
    }


    /**
     * 密码重置前向 V 盾发送随机数和签名结果进行验签的方法
     */
    public Result passRestSignVerification(String rom, String signResult) {

        Result result = new Result("1001", "异常", "");
        String sendString = "";
        String retstring = null;
        if (rom == null || rom.length() == 0) {
            result = new Result("1001", "随机数为空！", "");
            return result;
        } else if (signResult == null || signResult.length() == 0) {
            result = new Result("1001", "新密码为空", "");
            return result;
        }

        // Two commands go out back to back, 101401 with the random value and then 101402 with the
        // signature result. Only one reply is read, after the second send.
        sendString = "1014" + "01" + rom;
        if (!simHelper.writeCMDSmall(sendString)) {
            result = new Result("1002", "rom发送失败", "");
            return result;
        }

        sendString = "1014" + "02" + signResult;
        if (!simHelper.writeCMDSmall(sendString)) {
            result = new Result("1002", "signResult发送失败", "");
            return result;
        } else {
            retstring = "";
            try {
                retstring = getRet();
            } catch (Exception e) {
                result = new Result("1003", "接收失败", "");
                return result;
            }
            if (retstring != null) {
                if (retstring.startsWith("1014")) {
                    retstring = retstring.toLowerCase();
                    // The first 8 characters are dropped, which is the 1014 echo and four more
                    // characters. The remainder must be exactly 00, 01 or 02, and that string
                    // becomes the Result code itself; anything else falls through to the default
                    // 1001 Result.
                    retstring = retstring.substring(8);
                    if (retstring != null && !"".equals(retstring)) {
                        if ("00".equals(retstring)) {
                            result = new Result("00", "验签失败，不允许APP执行密码重置操作。", "");
                            return result;
                        } else if ("01".equals(retstring)) {
                            result = new Result("01", "验签成功，允许APP执行密码重置操作。", "");
                            return result;
                        } else if ("02".equals(retstring)) {
                            result = new Result("02", "未法数据指令。", "");
                            return result;
                        }
                    } else {
                        return result;
                    }
                } else {
                    result = new Result("1001", "getRet获取返回失败！", "");
                    return result;
                }
            } else {
                return result;
            }

        }
        return result;
    }


    /**
     * 获取 V 盾卡片信息的方法
     *
     * @return 卡片信息，发送或接收失败时返回 null
     */
    public String getCardInfo() {
        // Returns null rather than an error-code string on any failure, which is what
        // checkChannel, isAddSignByHand and issupportSM test for.
        String sendString = "1007";
        String retstring = null;
        if (!simHelper.writeCMDSmall(sendString)) {
            return null;
        } else {
            try {
                retstring = getRet();
            } catch (Exception e) {
                return null;
            }
            if (retstring.startsWith("1007")) {
                // The first 6 characters, the 1007 echo and one byte after it, are dropped before
                // splitting.
                retstring = retstring.substring(6);
                // Splits on the byte 25 ("%"), found only where a byte starts: each one is marked
                // with a "%", which hex text does not hold. Pieces after the third are discarded.
                String[] tempArray = retstring.replaceAll("\\G((?:..)*?)25", "$1%").split("%");
                StringBuffer sb = new StringBuffer();
                if (tempArray != null && tempArray.length >= 3) {
                    // Only the first piece is decoded to text; pieces two and three stay hex. Hex
                    // text holds no ';', so the ';'-separated fields that isAddSignByHand and
                    // issupportSM read come from the decoded first piece, or from the whole
                    // decoded payload when there are fewer than three pieces.
                    sb.append(Toolkit.hexStr2Str(tempArray[0]));
                    sb.append("%");
                    sb.append(tempArray[1]);
                    sb.append("%");
                    sb.append(tempArray[2]);
                } else {
                    sb.append(Toolkit.hexStr2Str(retstring));
                }
                return sb.toString();

            } else {
                return null;
            }
        }

    }

    /**
     * 获取 V 盾签名设置
     * retstring == 10160d0100V盾签名一直开启
     * retstring == 10160d0101V盾按需开启，同时V盾签名功能已打开
     * retstring == 10160d0102V盾按需开启，同时V盾签名功能已关闭
     */
    public Result getVCardSignState() {
        // Replies are matched whole, not by prefix: 10160d0100, 10160d0101 and 10160d0102 map to
        // codes 2000, 2001 and 2002. A failed send, a read error or any other reply returns code
        // 1001; for a read error the exception message is appended when present.
        Result result = new Result("1001", "getVCardSignState 异常", "");
        String sendString = "1016";
        String retstring = null;
        if (!simHelper.writeCMDSmall(sendString)) {
            return result;
        }

        retstring = "";
        try {
            retstring = getRet();
        } catch (Exception e) {
            if (e.getMessage() != null) {
                result = new Result("1001", "getVCardSignState 异常" + e.getMessage(), "");
            }
            return result;
        }

        if (retstring == null) {
            return result;
        }

        if (retstring.startsWith("1016")) {

            retstring = retstring.toLowerCase();
            if ("10160d0100".equals(retstring)) {
                result = new Result("2000", "V盾签名一直开启，V盾签名将一直在线有效", "");
                return result;
            }

            if ("10160d0101".equals(retstring)) {
                result = new Result("2001", "V盾按需开启，同时V盾签名功能已打开", "");
                return result;
            }

            if ("10160d0102".equals(retstring)) {
                result = new Result("2002", "V盾按需开启，同时V盾签名功能已关闭", "");
                return result;
            }
        }
        return result;
    }

    /**
     * 设置V盾都不打开
     */
    public boolean closeVSignFunction() {
        // Command 1016 with argument byte 00. Success is reported only for the exact reply
        // 10160d0103; every other outcome is false.
        String sendString = "101600";
        String retstring;
        if (!simHelper.writeCMDSmall(sendString)) {
            return false;
        }

        retstring = "";
        try {
            retstring = getRet();
        } catch (Exception e) {
            return false;
        }

        if (retstring == null) {
            return false;
        }

        if (retstring.startsWith("1016")) {
            retstring = retstring.toLowerCase();
            if ("10160d0103".equals(retstring)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 设置 STK 菜单栏目
     */
    public void callStkOnlineAlwaysSetting() {
        try {
            // Reads one reply and discards it. Both the send result and read errors are ignored.
            simHelper.writeCMDSmall("101100");
            try {
                getRet();
            } catch (Exception e1) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开 STK 菜单栏目
     */
    public void callStkFunctionSetting() {
        try {
            // Sends 101101 without checking the result or reading a reply.
            simHelper.writeCMDSmall("101101");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 内置 1024 RSA签名的方法
     *
     * @param data 需要签名的数据
     * @return 签名数据
     * @throws BakException 签名异常
     */
    public byte[] signRSA1024(String data) throws BakException {
        // Null and empty input are both rejected with code 1002 before any card traffic.
        if (data == null) {
            throw new BakException("输入错误", 1002);
        }
        if (data.length() == 0) {
            throw new BakException("输入错误", 1002);
        }

        // The hex digest from DecriptTest.SHA1 is sent under command 1026, not the data itself.
        String hexTemp = DecriptTest.SHA1(data);

        // 发送数据

        String sendString = "1026" + hexTemp;
        if (!simHelper.writeCMDSmall(sendString)) {
            throw new BakException("发送失败", 1003);
        }

        String retString = "";
        // 获取结果
        while (true) {
            // Reads again without resending. 0d0101 returns the bytes after the 10-character
            // status, 0d0103 waits 100 ms and reads again, 0d0100 is a cancel (1004), 0d0104 is no
            // permission (1005), and anything else is 1003. There is no retry limit: the loop ends
            // only on a non-waiting reply or a read error.
            try {
                retString = getRet();
            } catch (Exception e) {
                throw new BakException("返回错误", 1003);
            }

            // 如果操作成功
            if (retString.startsWith("10260d0101")) {

                return FileManager.hexToBytes(retString.substring(10));
            }
            // 如果处于等待状态
            else if (retString.startsWith("10260d0103"))

            {

                try {
                    // An interrupt during the wait is swallowed and reading continues.
                    Thread.sleep(100);

                } catch (InterruptedException e) {
                }

            }
            // 如果操作被取消
            else if (retString.startsWith("10260d0100")) {
                throw new BakException("取消", 1004);
            }

            // 如果命令未授权
            else if (retString.startsWith("10260d0104")) {
                throw new BakException("无权限", 1005);
            }

            else {
                throw new BakException("返回错误", 1003);
            }

        }

    }

    /**
     * 根据 V 盾接口版本号判断的方法，版本号不低于 3.1 时返回 true
     *
     * @return true，接口版本号不低于 3.1；false，版本号低于 3.1 或无法获取
     */
    public boolean isAddSignByHand() {
        boolean flag = false;
        String tempString = "";
        String interfaceVersionStr = "";
        String string = null;
        try {
            // getCardInfo signals failure by returning null, so the null check below is the usual
            // failure path.
            string = getCardInfo();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if (string != null) {
            // Needs at least three ";"-separated fields. The third field is cut at its first "%"
            // and "mitavik" is removed, and the rest must parse as a float.
            String[] tempArray = string.split(";");
            if (tempArray != null && tempArray.length >= 3) {
                tempString = tempArray[2];
                String[] temp2 = tempString.split("%");
                if (temp2 != null && temp2.length >= 3) {
                    interfaceVersionStr = temp2[0];
                } else {
                    interfaceVersionStr = tempArray[2];
                }
                String[] temp = interfaceVersionStr.split("%");
                interfaceVersionStr = temp[0];
                interfaceVersionStr = interfaceVersionStr.replaceAll("mitavik", "");

                float banbenhao = 0.0f;
                try {
                    // A parse failure leaves 0.0, which gives false. Example: a third field of
                    // mitavik3.1%… yields 3.1, which equals 3.1f and passes the inclusive test;
                    // 3.0 does not.
                    banbenhao = Float.parseFloat(interfaceVersionStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (banbenhao >= 3.1f) {
                    flag = true;
                }

            }
        }

        return flag;
    }

    /**
     * 发送 POP 的方法
     */
    public void sendPopSTK() {
        // The reply is left unread here; isCanPopSTK reads it without sending anything.
        String sendString = "101100";
        Log.d("qgy", "发送" + sendString);
        try {
            simHelper.writeCMDSmall(sendString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断是否授权过 Pop 弹窗的方法
     *
     * @return true，授权过 POP 弹窗；false，未授权过 POP 弹窗
     */
    public boolean isCanPopSTK() {
        // Sends nothing: it reads the next reply on the channel, so it must follow sendPopSTK.
        // Only 10110d0101 gives true; 10110d0100, other replies and read errors give false.
        String retstring = "";
        try {
            retstring = getRet();
        } catch (Exception e) {
            return false;
        }
        if (retstring != null) {
            if (retstring.startsWith("1011")) {
                retstring = retstring.toLowerCase();
                if ("10110d0100".equals(retstring)) {
                    return false;
                } else if ("10110d0101".equals(retstring)) {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        return false;
    }


    /**
     * V 盾完成业务操作后，调用此方法关闭 V 盾。
     */
    public void close() {
        if (simHelper != null) {
            // Does nothing when the constructor left simHelper null.
            simHelper.close();
        }
    }

    /**
     * 内置 2048 RSA签名的方法
     *
     * @param data 需要签名的数据
     * @return 签名数据
     * @throws BakException 签名异常
     */
    public byte[] signRSA2048(String data) throws BakException {
        if (data == null) {
            throw new BakException("输入错误", 1002);
        }
        if (data.length() == 0) {
            throw new BakException("输入错误", 1002);
        }
        // The SHA256 hex digest is sent under command 1006. The signature then arrives in two
        // halves, the second requested with command 1038.
        String hexTemp = HashUtils.SHA256(data);

        // 发送数据

        String sendString = "1006" + hexTemp;

        if (!simHelper.writeCMDSmall(sendString)) {
            throw new BakException("发送失败", 1003);
        }

        String retString = "";
        // 获取结果
        while (true) {
            try {
                retString = getRet();
            } catch (Exception e) {
                throw new BakException("返回错误", 1003);
            }

            // 如果操作成功，再读取签名数据的后半部分
            if (retString.startsWith("10060d0101")) {
                // The first half is the text after the 10-character success status. 1038 is sent
                // once and then read repeatedly, with the same waiting, cancel and permission
                // codes as 1006.
                retString = retString.substring(10);
                String ret = "";
                sendString = "1038";
                if (!simHelper.writeCMDSmall(sendString)) {
                    throw new BakException("发送失败", 1003);
                }
                // 获取结果
                while (true) {
                    try {
                        ret = getRet();
                    } catch (Exception e) {
                        throw new BakException("返回错误", 1003);
                    }

                    // 如果操作成功
                    if (ret.startsWith("1038") && ret.length() > 128) {
                        // Only a reply longer than the 10-character status replies tested below
                        // carries the second half.
                        retString += ret.substring(4);

                        // Both halves are joined as hex before conversion; the second half is
                        // everything after the 1038 echo.
                        return FileManager.hexToBytes(retString);
                    }
                    // 如果处于等待状态
                    else if (ret.startsWith("10380d0103"))

                    {

                        try {
                            Thread.sleep(100);

                        } catch (InterruptedException e) {
                        }

                    }
                    // 如果操作被取消
                    else if (ret.startsWith("10380d0100")) {
                        throw new BakException("取消", 1004);
                    }

                    // 如果命令未授权
                    else if (ret.startsWith("10380d0104")) {
                        throw new BakException("无权限", 1005);
                    }

                    else {
                        throw new BakException("返回错误", 1003);
                    }

                }
            }
            // 如果处于等待状态
            else if (retString.startsWith("10060d0103"))

            {

                // Waiting on 1006 sleeps 100 ms and reads again without resending.
                try {
                    Thread.sleep(100);

                } catch (InterruptedException e) {
                }

            }
            // 如果操作被取消
            else if (retString.startsWith("10060d0100")) {
                throw new BakException("取消", 1004);
            }

            // 如果命令未授权
            else if (retString.startsWith("10060d0104")) {
                throw new BakException("无权限", 1005);
            }

            else {
                throw new BakException("返回错误", 1003);
            }

        }

    }

    /**
     * 获取 SM 国密算法证书的方法
     *
     * @return 证书
     * @throws BakException            抛出签名异常
     * @throws CertificateException    抛出证书异常
     */
    public SMCertificate getSMCertificate() throws BakException, CertificateException {
        // Uses the same chunked download as getX509, with command 104c and the SmCertData file.
        // There is no in-memory shortcut, so every call talks to the card.
        String readAppendData = "0100";
        File x509PathFile = null;

        String x509PathString = mContext.getFilesDir().getAbsolutePath() + "/SmCertData";
        x509PathFile = new File(x509PathString);
        byte[] x509Byte = readX509FromFile(x509PathFile);

        if (x509PathFile.exists() && x509Byte != null) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
                messageDigest.update(x509Byte);
                byte[] xSign = messageDigest.digest();
                if (xSign != null) {
                    readAppendData = FileManager.IntToByteOneHex(xSign.length) + FileManager.bytesToHex(xSign);
                }
            } catch (Exception e) {

            }

        }

        int readCount = 0;
        String retDataString = "";
        while (true) {
            String retstring = "";
            String sendString = "104c" + FileManager.IntToByteOneHex(readCount) + readAppendData;

            if (!simHelper.writeCMDSmall(sendString)) {
                throw new BakException("发送失败", 1003);
            }
            readAppendData = "";
            try {
                retstring = getRet();
            } catch (Exception e) {
                throw new BakException("接收失败", 1003);
            }
            if (retstring.equals("104c0d0104")) {
                throw new BakException("无权限", 1005);
            }
            // On 0d0105 the cached bytes are parsed and written back unchanged. On the end reply
            // the raw assembled bytes, not a re-encoding, are written, so the next digest covers
            // exactly what the card sent.
            if (retstring.equals("104c0d0105")) {

                try {
                    signSmCert = SMCertificate.getInstance(x509Byte);
                    writeX509ToFile(x509PathFile, x509Byte);
                    return signSmCert;
                } catch (Exception e) {
                    throw new BakException("证书异常", 1003);
                }
            }
            if (retstring.equals("104c0f03efefef")) {
                x509Byte = FileManager.hexToBytes(retDataString);
                try {
                    signSmCert = SMCertificate.getInstance(x509Byte);
                    writeX509ToFile(x509PathFile, x509Byte);
                    return signSmCert;
                } catch (Exception e) {
                    throw new BakException("证书异常", 1003);
                }
            }
            // Chunks accumulate as in getX509: the four-character 104c echo is dropped, the rest
            // appended, and the counter advanced.
            retDataString += retstring.substring(4);
            readCount++;
        }
    }

    /**
     * 内置 SM 国密算法签名的方法
     *
     * @param data 需要签名的数据
     * @throws BakException            抛出签名异常
     * @return 签名数据
     */
    public byte[] signSM(String data) throws BakException {
        if (data == null) {
            throw new BakException("输入错误", 1002);
        }
        if (data.length() == 0) {
            throw new BakException("输入错误", 1002);
        }

        // data is converted with the platform default charset, so the hashed bytes depend on it.
        String hexdata = FileManager.bytesToHex(data.getBytes());
        /**************************************
         SM2 先计算Z(拼接摘要算法)
         *************************************/
        String smX = "";
        String smY = "";
        String userID = "";
        try {
            // Each signature first fetches the SM certificate, a full card exchange, to get the
            // public key coordinates for Z.
            SMCertificate smCertificate = getSMCertificate();

            smX = smCertificate.getSmX();
            smY = smCertificate.getSmY();
            // A fixed user ID is hashed into Z together with the key coordinates. Z is then
            // prefixed to the message hex, and the SM3 hash of that concatenation is what the card
            // receives under command 1046.
            userID = "31323334353637383132333435363738";
            byte[] zValue = SM2.Instance().sm2GetZSM(FileManager.hexToBytes(userID), smX, smY);
            hexdata = FileManager.bytesToHex(zValue) + hexdata;

        } catch (CertificateException e) {
            // Both certificate failure kinds are reported as code 1002 with the same message.
            throw new BakException("获取证书公钥失败", 1002);
        } catch (BakException ex) {
            throw new BakException("获取证书公钥失败", 1002);
        }

        String hexTemp = SM3.sm3Hash(hexdata);

        // 发送数据

        String sendString = "1046" + hexTemp;
        Log.d("qgy", sendString);
        if (!simHelper.writeCMDSmall(sendString)) {
            throw new BakException("发送失败", 1003);
        }

        String retString = "";
        // 获取结果
        while (true) {
            try {
                retString = getRet();
                Log.d("qgy", retString);
            } catch (Exception e) {
                throw new BakException("返回错误", 1003);
            }

            // 如果操作成功，将 R、S 拼装为 DER 编码的签名
            if (retString.startsWith("10460d0101")) {
                String temp = retString.substring(10);
                // A success must carry exactly 128 hex characters (64 bytes): the first 32 bytes
                // are R and the last 32 are S.
                if (temp.length() != 128) {
                    throw new BakException("返回错误,签名数据异常", 1003);
                }
                byte[] smRS = FileManager.hexToBytes(temp);
                byte[] smR = new byte[32];
                byte[] smS = new byte[32];
                System.arraycopy(smRS, 0, smR, 0, 32);
                System.arraycopy(smRS, 32, smS, 0, 32);
                String ret = "";


                // A DER INTEGER is minimal and positive: leading 00 bytes are dropped, and a 00
                // byte is prepended where the top bit is set, so each value takes 1 to 33 bytes.
                byte[] derR = new BigInteger(1, smR).toByteArray();
                // Example: an R whose first byte is 80 becomes 33 bytes with a leading 00, written
                // as 02, a length byte for 33, then those bytes. An R starting 00 7f shrinks to 31
                // bytes.
                byte[] derS = new BigInteger(1, smS).toByteArray();
                ret += "02" + FileManager.IntToByteOneHex(derR.length) + FileManager.bytesToHex(derR);
                ret += "02" + FileManager.IntToByteOneHex(derS.length) + FileManager.bytesToHex(derS);

                // This is the total byte count of the two INTEGERs, at most 70. It must stay below
                // 128 for a one-byte DER length.
                int allLength = ret.length() / 2;
                // Wraps both INTEGERs in a DER SEQUENCE (tag 30).
                ret = "30" + FileManager.IntToByteOneHex(allLength) + ret;
                return FileManager.hexToBytes(ret);

            }
            // 如果处于等待状态
            else if (retString.startsWith("10460d0103"))

            {

                try {
                    Thread.sleep(100);

                } catch (InterruptedException e) {
                }

            }
            // 如果操作被取消
            else if (retString.startsWith("10460d0100")) {
                throw new BakException("取消", 1004);
            }

            // 如果命令未授权
            else if (retString.startsWith("10460d0104")) {
                throw new BakException("无权限", 1005);
            }

            else {
                throw new BakException("返回错误", 1003);
            }

        }

    }

    /**
     * 获取 V 盾版本号的方法
     */
    public String getBakVersion() {
        // A fixed string returned without contacting the card.
        return "1.0";
    }

    /**
     * 获取 V 盾缓存中 RSA2048证书的方法
     *
     * @throws BakException            抛出证书异常
     */
    public X509Certificate getRSA2048X509() throws BakException {

        // Same chunked download as getX509, with command 102c and the file RSA2048CertData, but
        // nothing is kept in memory, so each call goes to the card.
        String readAppendData = "0100";
        File x509PathFile = null;

        String x509PathString = mContext.getFilesDir().getAbsolutePath() + "/RSA2048CertData";
        x509PathFile = new File(x509PathString);
        byte[] x509Byte = readX509FromFile(x509PathFile);

        if (x509PathFile.exists() && x509Byte != null) {

            try {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
                messageDigest.update(x509Byte);
                byte[] xSign = messageDigest.digest();
                if (xSign != null) {
                    readAppendData = FileManager.IntToByteOneHex(xSign.length) + FileManager.bytesToHex(xSign);
                }
            } catch (Exception e) {
            }
        }

        int readCount = 0;
        String retDataString = "";
        while (true) {
            String retstring = "";
            String sendString = "102c" + FileManager.IntToByteOneHex(readCount) + readAppendData;
            if (!simHelper.writeCMDSmall(sendString)) {
                throw new BakException("发送失败", 1003);
            }
            readAppendData = "";
            try {
                retstring = getRet();
            } catch (Exception e) {
                throw new BakException("接收失败", 1003);
            }
            if (retstring.equals("102c0d0104")) {
                throw new BakException("无权限", 1005);
            }
            // 0d0105 parses the file bytes read above without rewriting them. The end reply parses
            // the assembled hex and stores its re-encoded form.
            if (retstring.equals("102c0d0105")) {

                try {

                    return X509Certificate.getInstance(x509Byte);

                } catch (CertificateException e) {
                    throw new BakException("证书异常", 1003);
                }
            }
            if (retstring.equals("102c0f03efefef")) {
                try {
                    X509Certificate cert = X509Certificate.getInstance(FileManager.hexToBytes(retDataString));
                    writeX509ToFile(x509PathFile, cert.getEncoded());
                    return cert;
                } catch (CertificateException e1) {

                    throw new BakException("证书异常", 1003);
                }
            }
            retDataString += retstring.substring(4);
            readCount += 1;

        }

    }


    /**
     * 根据 V 盾版本号判断是否支持国密算法，版本号不低于 4.0 时返回 true
     */
    public boolean issupportSM() {
        boolean issupportSm = false;
        // Like isAddSignByHand, this reads the third ';' field of getCardInfo, here with an
        // inclusive threshold of 4. A null info, fewer than three fields or an unparsable number
        // leave false. Example: mitavik3.9%… gives 3.9 and false, while mitavik4.0%… gives true.
        String version = getCardInfo();
        if (version != null) {
            String[] value = version.split(";");
            if (value.length >= 3) {
                String micnet = value[2];
                // Unlike isAddSignByHand, this requires the field to start with "mitavik". It
                // reads exactly the next 3 characters, for example "4.1" from "mitavik4.1%…". A
                // shorter field throws out of this method.
                if (micnet.startsWith("mitavik")) {
                    micnet = micnet.replaceAll("mitavik", "");
                    String temp = micnet.substring(0, 3);
                    float f = 0;
                    try {
                        f = Float.parseFloat(temp);
                        if (f >= 4) {
                            issupportSm = true;
                        } else {
                            issupportSm = false;
                        }
                    } catch (Exception e) {

                    }

                }
            }
        }
        return issupportSm;
    }

}
