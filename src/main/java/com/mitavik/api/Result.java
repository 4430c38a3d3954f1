/*
 * Value object returned by the card API. Every constructor chains to the three-argument one, so
 * flag, state and message are always set, and each adds the data of one kind of call: a text, a
 * certificate, a signed package or version strings. The certificate time, DN and serial fields
 * have setters only, so they stay null until a caller sets them, and every getter returns whatever
 * was stored.
 */
package com.mitavik.api;

import javax.security.cert.X509Certificate;

/**
 * V盾接口的返回结果：flag 是否成功，state 状态码（000000 成功），message 说明，以及各接口附带的数据
 */
public class Result {
    private boolean flag;
    private String state;
    private String message;
    private String data;
    /**
     * Uses the javax.security.cert certificate type, the same one CertVerifySignUtils and
     * MakeServerPackUtils accept.
     */
    private X509Certificate x509Certificate;
    private String signSrcData;
    private String signedPackage;
    private String cosVersion;
    private String jarVersion;
    private String appVersion;
    private String certStartTime;
    private String certendTime;
    private String certTime;
    private String issuerDN;
    private String subjectDN;
    private String serialNumber;

    public Result(boolean flag, String state, String message) {
        this.flag = flag;
        this.state = state;
        this.message = message;
    }

    /**
     * A bare null as the fourth argument does not compile, since it matches both this constructor
     * and the X509Certificate one; cast it to choose.
     */
    public Result(boolean flag, String state, String message, String data) {
        this(flag, state, message);
        this.data = data;
    }

    public Result(boolean flag, String state, String message, X509Certificate x509Certificate) {
        this(flag, state, message);
        this.x509Certificate = x509Certificate;
    }

    /**
     * Unlike the other constructors, message comes last here, after the signed source text and the
     * package.
     */
    public Result(boolean flag, String state, String signSrcData, String signedPackage, String message) {
        this(flag, state, message);
        this.signSrcData = signSrcData;
        this.signedPackage = signedPackage;
    }

    /**
     * Keeps the three version strings in the order cos, jar, app, which the example prints through
     * the matching getters.
     */
    public Result(boolean flag, String state, String message, String cosVersion, String jarVersion,
                  String appVersion) {
        this(flag, state, message);
        this.cosVersion = cosVersion;
        this.jarVersion = jarVersion;
        this.appVersion = appVersion;
    }

    public boolean isFlag() {
        return flag;
    }

    public String getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    public X509Certificate getX509Certificate() {
        return x509Certificate;
    }

    public String getSignSrcData() {
        return signSrcData;
    }

    public String getSignedPackage() {
        return signedPackage;
    }

    public String getCosVersion() {
        return cosVersion;
    }

    public String getJarVersion() {
        return jarVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getCertStartTime() {
        return certStartTime;
    }

    public void setCertStartTime(String certStartTime) {
        this.certStartTime = certStartTime;
    }

    public String getCertendTime() {
        return certendTime;
    }

    public void setCertendTime(String certendTime) {
        this.certendTime = certendTime;
    }

    public String getCertTime() {
        return certTime;
    }

    public void setCertTime(String certTime) {
        this.certTime = certTime;
    }

    public String getIssuerDN() {
        return issuerDN;
    }

    public void setIssuerDN(String issuerDN) {
        this.issuerDN = issuerDN;
    }

    public String getSubjectDN() {
        return subjectDN;
    }

    public void setSubjectDN(String subjectDN) {
        this.subjectDN = subjectDN;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}
