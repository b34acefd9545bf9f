/*
 * Holds the agent's server urls. Each setter returns this, so calls can be chained. Only the
 * report url has a getter, which QHStatAgent reads for each send.
 */
package com.qihoo.sdk.report;

/**
 * 上报服务器地址
 */
public final class ReportServerAddress {

    /**
     * Null until setServerURL is called.
     */
    private String serverURL;
    private String controlURL;
    private String abTestURL;
    private String adverActiveURL;

    public ReportServerAddress setServerURL(String url) {
        serverURL = url;
        return this;
    }

    public String getServerURL() {
        return serverURL;
    }

    public ReportServerAddress setControlURL(String url) {
        controlURL = url;
        return this;
    }

    public ReportServerAddress setABTestURL(String url) {
        abTestURL = url;
        return this;
    }

    public ReportServerAddress setAdverActiveURL(String url) {
        adverActiveURL = url;
        return this;
    }
}
