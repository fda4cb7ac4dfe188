package com.soldetix.muse.proxy.util.limits;

/**
 * Immutable holder for one usage event: the application, source and user it belongs to, plus its
 * request and byte counts. Both counts are int, so one event carries at most Integer.MAX_VALUE
 * bytes.
 */
public class UsageLimitsRequestEvent {

    private String applicationID;
    private String sourceID;
    private String userName;
    private int transferredRequest;
    private int transferredBytes;

    public UsageLimitsRequestEvent(String applicationID, String sourceID, String userName, int transferredRequest, int transferredBytes) {
        this.applicationID = applicationID;
        this.sourceID = sourceID;
        this.userName = userName;
        this.transferredRequest = transferredRequest;
        this.transferredBytes = transferredBytes;
    }

    /**
     * @return the application identificator as {@link String}.
     */
    public String getApplicationID() {
        return applicationID;
    }

    /**
     * @return the source identificator as {@link String}.
     */
    public String getSourceID() {
        return sourceID;
    }

    /**
     * @return the user name as {@link String}.
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @return the number of requests.
     */
    public int getTransferredRequest() {
        return transferredRequest;
    }

    /**
     * @return the number of bytes.
     */
    public int getTransferredBytes() {
        return transferredBytes;
    }

}
