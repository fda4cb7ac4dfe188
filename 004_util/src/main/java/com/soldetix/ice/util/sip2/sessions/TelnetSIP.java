/*
 * Reaches the SIP2 server through a telnet connection. It connects, optionally performs a telnet
 * login and waits for a READY reply, then hands the telnet streams to a SIPClient that the
 * inherited request methods use. closeSession is not synchronized on the session, so another
 * thread can run it while an open call holds the session lock. The two coordinate through
 * inOutSync: closeSession sets abortSession, and the open methods check it after connecting and
 * again after creating the client. waitfor and send allow raw telnet exchanges.
 */
package com.soldetix.ice.util.sip2.sessions;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.sip2.SIPClient;
import com.soldetix.ice.util.sip2.SIPCommunicationFailureException;
import com.soldetix.ice.util.sip2.SIPConfiguration;
import com.soldetix.ice.util.sip2.SIPException;
import com.soldetix.ice.util.sip2.SIPSession;
import com.soldetix.ice.util.sip2.messages.SIPLogin;
import com.soldetix.ice.util.sip2.messages.SIPLoginResponse;
import com.soldetix.ice.util.sip2.messages.SIPSCStatus;
import com.soldetix.ice.util.telnet.TelnetWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Objects;

/**
* This class allows the user to connect to the SIP2 server using telnet instead of a direct socket
*/
public class TelnetSIP extends SIPSession {

    private TelnetWrapper telnet = null;
    private InputStream in = null;
    protected InputStreamReader isr = null;
    private OutputStream out = null;
    private SIPConfiguration configuration = null;
    /**
     * Set by closeSession and cleared at the start of each open; read and written only inside
     * inOutSync.
     */
    private boolean abortSession = false;
    /**
     * A separate lock, so closeSession does not wait for the session monitor held by an open call
     * or request that is blocked on I/O.
     */
    private Object inOutSync = new Object();
    /**
     * True only after an open call finishes with no close in between.
     */
    private boolean sessionOpened = false;
    /**
     * Null unless the eleven-argument constructor supplies it; handed to every new TelnetWrapper.
     */
    private String endOfLine;

    @Override
    public SIPConfiguration getSIPConfiguration() {

        if (configuration == null) {
            configuration = new SIPConfiguration(errorDetectionMode);
            configuration.setEncoding(encoding);
            configuration.setByteCheckSum(byteCheckSum);
        }
        return configuration;
    }

    @Override
    public synchronized void openSession() throws IOException, SIPException {

        // Clears any abort left by an earlier closeSession, so only a close that arrives during
        // this open call stops it.
        synchronized (inOutSync) {
            abortSession = false;
        }
        // A new wrapper for every open call, carrying readTimeout and endOfLine.
        telnet = new TelnetWrapper(readTimeout, endOfLine);
        String response;

        telnet.connect(host, port);

        //make sure the telnet connection is not aborted.
        synchronized (inOutSync) {
            // A close that ran during connect makes this call return normally without setting
            // streams or a client, and it clears the flag for the next open.
            if (abortSession) {
                sessionOpened = false;
                abortSession = false;
                return;
            }
            in = telnet.getInputStream();
            out = telnet.getOutputStream();
        }

        // Telnet-level login with userID and userPassword; it is separate from the SIP login
        // message sent later through login().
        telnet.login(userID, userPassword);
        telnet.setPrompt("");

        // Waits for any of the three texts; only a reply containing READY counts as success.
        response = telnet.waitfor(new String[]{"READY", "Login incorrect", "You entered an invalid login name or password."});

        // A null reply and either failure text all lead to the exception below.
        if (!Objects.isNull(response) && response.contains("READY")) {
            // Builds the reader with the session encoding; getSIPConfiguration creates the
            // configuration here if it does not exist yet.
            isr = new InputStreamReader(in, encoding);
            client = new SIPClient(getSIPConfiguration(), isr, out, readTimeout, retryNumber, log);
        } else {
            throw new SIPCommunicationFailureException("You entered an invalid login name or password.");
        }

        //make sure the telnet connection is not aborted.
        synchronized (inOutSync) {
            // Closed during login: return with sessionOpened false and abortSession still set;
            // the next open call clears it before connecting.
            if (abortSession) {
                return;
            }
            sessionOpened = true;
        }
    }

    @Override
    public synchronized void openSessionWithoutAuthentication() throws IOException, SIPException {

        // Same sequence as openSession without the telnet login and the READY wait, so SIP
        // messages go over the connection right after connecting.
        synchronized (inOutSync) {
            abortSession = false;
        }
        telnet = new TelnetWrapper(readTimeout, endOfLine);

        telnet.connect(host, port);

        //make sure the telnet connection is not aborted.
        synchronized (inOutSync) {
            if (abortSession) {
                sessionOpened = false;
                abortSession = false;
                return;
            }
            in = telnet.getInputStream();
            out = telnet.getOutputStream();
        }

        isr = new InputStreamReader(in, encoding);
        client = new SIPClient(getSIPConfiguration(), isr, out, readTimeout, retryNumber, log);

        //make sure the telnet connection is not aborted.
        synchronized (inOutSync) {
            if (abortSession) {
                return;
            }
            sessionOpened = true;
        }
    }

    /**
     * Raw telnet exchange under the session lock; telnet is null before the first open call, so
     * calling this earlier throws NullPointerException.
     */
    public synchronized String waitfor(String... match) throws IOException {
        return telnet.waitfor(match);
    }

    public synchronized String send(String toSend) throws IOException {
        return telnet.send(toSend);
    }

    /**
     * Closes the streams inside inOutSync, so an open call in progress sees abortSession at its
     * next check; the client is closed afterwards, outside the lock. The fields are not cleared,
     * and the next open replaces them.
     */
    @Override
    public void closeSession() throws IOException {
        synchronized (inOutSync) {
            if (Objects.nonNull(in)) {
                in.close();
            }
            if (Objects.nonNull(out)) {
                out.close();
            }
            
            // The flag also stays set after a completed close; the next open clears it before
            // connecting.
            abortSession = true;
            sessionOpened = false;
        }
        
        if (Objects.nonNull(client)) {
        	client.closeSession();
        }        
    }

    /**
     * endOfLine stays null, as with the ten-argument constructor.
     */
    public TelnetSIP() {
    }

    public TelnetSIP(String host,
                     int port,
                     String userID,
                     String userPassword,
                     int readTimeout,
                     int retryNumber,
                     boolean errorDetectionMode,
                     String encoding,
                     boolean byteCheckSum, 
                     ICELog log) {
        this.host = host;
        this.port = port;
        this.userID = userID;
        this.userPassword = userPassword;
        this.readTimeout = readTimeout;
        this.retryNumber = retryNumber;
        this.errorDetectionMode = errorDetectionMode;
        if (Objects.nonNull(encoding)) {
            this.encoding = encoding;
        }
        this.byteCheckSum = byteCheckSum;
        this.log = log;
    }
    
    /**
     * @param endOfLine end of line character(s) will be used when sending commands using the connection to identify the end of the commands
     */
    public TelnetSIP(String host,
            int port,
            String userID,
            String userPassword,
            int readTimeout,
            int retryNumber,
            boolean errorDetectionMode,
            String encoding,
            boolean byteCheckSum,
            String endOfLine,
            ICELog log) {
    	// Delegates the shared settings, then sets endOfLine, which each open call passes to
    	// TelnetWrapper.
    	this(host, port, userID, userPassword, readTimeout, retryNumber, errorDetectionMode, encoding, byteCheckSum, log);
        this.endOfLine = endOfLine;
    }

    /**
     * Sample run over telnet with readTimeout 0: open, send the SIP login, send an SC status
     * request, close; SIPException details are printed separately from other errors.
     */
    public static void main(String[] args) {

        try {
            TelnetSIP sip = new TelnetSIP("telnet-sip.example", 23, "sipuser", "password", 0, 3, false, "Cp850", true, null);
            sip.openSession();

            SIPLogin lg = new SIPLogin(sip.getSIPConfiguration(), "0", "0", "sipuser", "password", "Branch");

            SIPLoginResponse lr = sip.login(lg);

            if (!lr.sucessfullLogin()) {
                return;
            }

            SIPSCStatus scs = new SIPSCStatus(sip.getSIPConfiguration(), "0", "222", "2.00");
            sip.SCStatus(scs);

            sip.closeSession();

        } catch (SIPException ex) {
            ex.printStackTrace();
            System.out.println("\n "+ex.getMessage());
            System.out.println("\n "+ex.getDetailedMessage());
            System.out.println("\n "+ex.getErrorCode());
        } catch (Throwable ex) {
            ex.printStackTrace();
            System.out.println("\n "+ex.getMessage());
        }

    }
}
