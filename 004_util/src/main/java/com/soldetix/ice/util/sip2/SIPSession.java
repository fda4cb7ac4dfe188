/*
 * Base for a SIP2 connection that keeps the connection settings and forwards each request message
 * to a SIPClient, which a subclass creates when it opens a transport. Callers set host, port,
 * credentials, timeouts and encoding, or pass them to a subclass constructor. They then call
 * openSession or openSessionWithoutAuthentication, send messages through the request methods, and
 * finally call closeSession. Every request method is synchronized on the session, so only one
 * request-response exchange runs per session at a time. Each one turns a null reply from the
 * client into a SIPCommunicationFailureException, so callers never receive null.
 */
package com.soldetix.ice.util.sip2;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.sip2.messages.SIPACSStatus;
import com.soldetix.ice.util.sip2.messages.SIPBlockPatron;
import com.soldetix.ice.util.sip2.messages.SIPCheckin;
import com.soldetix.ice.util.sip2.messages.SIPCheckinResponse;
import com.soldetix.ice.util.sip2.messages.SIPCheckout;
import com.soldetix.ice.util.sip2.messages.SIPCheckoutResponse;
import com.soldetix.ice.util.sip2.messages.SIPEndPatronSession;
import com.soldetix.ice.util.sip2.messages.SIPEndSessionResponse;
import com.soldetix.ice.util.sip2.messages.SIPFeePaid;
import com.soldetix.ice.util.sip2.messages.SIPFeePaidResponse;
import com.soldetix.ice.util.sip2.messages.SIPHold;
import com.soldetix.ice.util.sip2.messages.SIPHoldResponse;
import com.soldetix.ice.util.sip2.messages.SIPItemInformation;
import com.soldetix.ice.util.sip2.messages.SIPItemInformationResponse;
import com.soldetix.ice.util.sip2.messages.SIPItemStatusUpdate;
import com.soldetix.ice.util.sip2.messages.SIPItemStatusUpdateResponse;
import com.soldetix.ice.util.sip2.messages.SIPLogin;
import com.soldetix.ice.util.sip2.messages.SIPLoginResponse;
import com.soldetix.ice.util.sip2.messages.SIPPatronEnable;
import com.soldetix.ice.util.sip2.messages.SIPPatronEnableResponse;
import com.soldetix.ice.util.sip2.messages.SIPPatronInformation;
import com.soldetix.ice.util.sip2.messages.SIPPatronInformationResponse;
import com.soldetix.ice.util.sip2.messages.SIPPatronStatusRequest;
import com.soldetix.ice.util.sip2.messages.SIPPatronStatusResponse;
import com.soldetix.ice.util.sip2.messages.SIPRenew;
import com.soldetix.ice.util.sip2.messages.SIPRenewAll;
import com.soldetix.ice.util.sip2.messages.SIPRenewAllResponse;
import com.soldetix.ice.util.sip2.messages.SIPRenewResponse;
import com.soldetix.ice.util.sip2.messages.SIPSCStatus;

import java.io.IOException;

/**
 *  This class represents a SIP session.
 *  It allows the user to open-close sessions with SIP2 server
 *  and execute functions to send messages.
 */
public abstract class SIPSession {

    /**
     * Stays null until a subclass open method assigns it, so any request method called before that
     * dereferences null and throws NullPointerException.
     */
    protected SIPClient client = null;
    protected String host = null;
    /**
     * Stays at -1 until setPort or a subclass constructor supplies a port.
     */
    protected int port = -1;
    protected String userID = "";
    protected String userPassword = "";
    /**
     * Milliseconds handed to the transport and to SIPClient; 10 * 1000 gives a ten-second default.
     */
    protected int readTimeout = 10 * 1000;
    /**
     * Handed to SIPClient as its retry count, three unless changed.
     */
    protected int retryNumber = 3;
    /**
     * Charset name used both for the reader over the server's input and in the SIPConfiguration;
     * setEncoding ignores null, so this default survives a null argument.
     */
    protected String encoding = "Cp850";
    /**
     * Read only when the SIPConfiguration is first built, so it must be set before the first
     * getSIPConfiguration call to take effect.
     */
    protected boolean errorDetectionMode = false;
    /**
     * Like errorDetectionMode, copied into the configuration once and not re-read afterwards.
     */
    protected boolean byteCheckSum = true;

    /**
     * May be null, as both sample main methods pass null; it is handed unchanged to SIPClient.
     */
    protected ICELog log;

    /**
     * Implementations create the transport and assign client; request methods depend on that
     * having happened.
     */
    public abstract void openSession() throws IOException, SIPException;
    
    public abstract void openSessionWithoutAuthentication() throws IOException, SIPException;
    
    public abstract void closeSession() throws IOException;

    /**
     * Subclasses build the configuration lazily from errorDetectionMode, encoding and
     * byteCheckSum, then reuse it for SIPClient and for message constructors.
     */
    public abstract SIPConfiguration getSIPConfiguration();

    public SIPClient getClient() {
        return client;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getEncoding() {
        return encoding;
    }

    /**
     * If a not-null string is set as encoding, than the connection will use that value,
     * otherwise the current encoding is kept
     *
     * @param encoding The encoding value to be used
     */
    public void setEncoding(String encoding) {
        if (encoding != null) {
            this.encoding = encoding;
        }
    }

    public boolean isByteCheckSum() {
        return byteCheckSum;
    }

    public void setByteCheckSum(boolean byteCheckSum) {
        this.byteCheckSum = byteCheckSum;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public int getRetryNumber() {
        return retryNumber;
    }

    public void setRetryNumber(int retryNumber) {
        this.retryNumber = retryNumber;
    }

    public boolean getErrorDetectionMode() {
        return errorDetectionMode;
    }

    /**
     * Only setter for errorDetectionMode; it affects the configuration only if called before that
     * configuration is first built.
     */
    public void serErrorDetectionMode(boolean errorDetectionMode) {
        this.errorDetectionMode = errorDetectionMode;
    }

    public ICELog getLog() {
        return log;
    }

    public void setLog(ICELog log) {
        this.log = log;
    }

    /**
     * Same shape as every request method below: the send, the read and any retries happen inside
     * SIPClient, and this layer only rejects a null result.
     */
    public synchronized SIPItemInformationResponse itemInformation(SIPItemInformation request) throws SIPException, IOException, InterruptedException {
        SIPItemInformationResponse response = getClient().itemInformation(request);
        if (response == null) {
            throw new SIPCommunicationFailureException("SIP Item Information Response not received from server.");
        }
        return response;
    }

    /**
     * Returns a SIPACSStatus rather than a type named after the request; the null check is the
     * same as in the other methods.
     */
    public synchronized SIPACSStatus SCStatus(SIPSCStatus request) throws IOException, InterruptedException, SIPException {
        SIPACSStatus response = getClient().SCStatus(request);
        if (response == null) {
            throw new SIPCommunicationFailureException("SIP ACS Status not received from server.");
        }
        return response;
    }

    public synchronized SIPPatronStatusResponse patronStatus(SIPPatronStatusRequest request) throws IOException, InterruptedException, SIPException {
        SIPPatronStatusResponse response = getClient().patronStatus(request);
        if (response == null) {
            throw new SIPCommunicationFailureException("SIP Patron Status Response not received from server.");
        }
        return response;
    }

    public synchronized SIPCheckoutResponse checkout(SIPCheckout request) throws IOException, InterruptedException, SIPException {
        SIPCheckoutResponse response = getClient().checkout(request);
        if (response == null) {
            throw new SIPCommunicationFailureException("SIP Checkout Response not received from server.");
        }
        return response;
    }

    public synchronized SIPCheckinResponse checkin(SIPCheckin request) throws IOException, InterruptedException, SIPException {
        SIPCheckinResponse response = getClient().checkin(request);
        if (response == null) {
            throw new SIPCommunicationFailureException("SIP Checkin Response not received from server.");
        }
        return response;
    }

    /**
     * Returns the same response type as patronStatus, so callers read the block result through a
     * SIPPatronStatusResponse.
     */
    public synchronized SIPPatronStatusResponse blockPatron(SIPBlockPatron request) throws IOException, InterruptedException, SIPException {
        SIPPatronStatusResponse response = getClient().blockPatron(request);
        if (response == null) {
            throw new SIPCommunicationFailureException("SIP Patron Status Response for Block Patron not received from server.");
        }
        return response;
    }

    /**
     * Sends the SIP login message over an already open transport; it does not open or authenticate
     * the transport itself.
     */
    public synchronized SIPLoginResponse login(SIPLogin request) throws IOException, InterruptedException, SIPException {
        SIPLoginResponse response = getClient().login(request);
        if (response == null) {
            throw new SIPCommunicationFailureException("SIP Login Response not received from server.");
        }
        return response;
    }

   public synchronized SIPPatronInformationResponse patronInformation(SIPPatronInformation request) throws IOException, InterruptedException, SIPException {
      SIPPatronInformationResponse response = getClient().patronInformation(request);
      if (response == null) {
            throw new SIPCommunicationFailureException("SIP Patron Information Response not received from server.");
      }
      return response;
   }

   /**
    * Ends only the patron session inside SIP; the connection stays open until closeSession.
    */
   public synchronized SIPEndSessionResponse endPatronSession(SIPEndPatronSession request) throws IOException, InterruptedException, SIPException {
      SIPEndSessionResponse response = getClient().endPatronSession(request);
      if (response == null) {
            throw new SIPCommunicationFailureException("SIP End Session Response not received from server.");
      }
      return response;
   }

   public synchronized SIPFeePaidResponse feePaid(SIPFeePaid request) throws IOException, InterruptedException, SIPException {
      SIPFeePaidResponse response = getClient().feePaid(request);
      if (response == null) {
            throw new SIPCommunicationFailureException("SIP Fee Paid Response not received from server.");
      }
      return response;
   }

   public synchronized SIPItemStatusUpdateResponse itemStatusUpdate(SIPItemStatusUpdate request) throws IOException, InterruptedException, SIPException {
      SIPItemStatusUpdateResponse response = getClient().itemStatusUpdate(request);
      if (response == null) {
            throw new SIPCommunicationFailureException("SIP Item Status Update Response not received from server.");
      }
      return response;
   }

   public synchronized SIPPatronEnableResponse patronEnable(SIPPatronEnable request) throws IOException, InterruptedException, SIPException {
      SIPPatronEnableResponse response = getClient().patronEnable(request);
      if (response == null) {
            throw new SIPCommunicationFailureException("SIP Patron Enable Response not received from server.");
      }
      return response;
   }

   public synchronized SIPHoldResponse hold(SIPHold request) throws IOException, InterruptedException, SIPException {
      SIPHoldResponse response = getClient().hold(request);
      if (response == null) {
            throw new SIPCommunicationFailureException("SIP Hold Response not received from server.");
      }
      return response;
   }

   public synchronized SIPRenewResponse renew(SIPRenew request) throws IOException, InterruptedException, SIPException {
      SIPRenewResponse response = getClient().renew(request);
      if (response == null) {
            throw new SIPCommunicationFailureException("SIP Renew Response not received from server.");
      }
      return response;
   }
   
   /**
    * Last request method; like the others it holds the session lock for the whole exchange,
    * blocking concurrent requests on this session.
    */
   public synchronized SIPRenewAllResponse renewAll(SIPRenewAll request) throws IOException, InterruptedException, SIPException {
      SIPRenewAllResponse response = getClient().renewAll(request);
      if (response == null) {
            throw new SIPCommunicationFailureException("SIP Renew All Response not received from server.");
      }
      return response;
   }


}
