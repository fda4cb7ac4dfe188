/*
 * Opens a plain TCP socket to the SIP2 server and connects its streams to a SIPClient, which the
 * inherited request methods then use. openSession connects, applies the read timeout and wraps the
 * input in a reader using the session encoding. closeSession shuts the client, the streams and the
 * socket, then clears every reference so the object can be opened again. The configuration is
 * built once on first use and reused for the client and for messages.
 */
package com.soldetix.ice.util.sip2.sessions;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.sip2.SIPClient;
import com.soldetix.ice.util.sip2.SIPConfiguration;
import com.soldetix.ice.util.sip2.SIPException;
import com.soldetix.ice.util.sip2.SIPSession;
import com.soldetix.ice.util.sip2.messages.SIPLogin;
import com.soldetix.ice.util.sip2.messages.SIPLoginResponse;
import com.soldetix.ice.util.sip2.messages.SIPPatronInformation;
import com.soldetix.ice.util.sip2.messages.SIPPatronInformationResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Implements a SIP2 open session using a TCPIP connection
 *
 */

public class TCPIPSIP extends SIPSession {

    protected Socket socket = null;
    protected InputStream in = null;
    protected InputStreamReader isr = null;
    protected OutputStream out = null;
    protected SIPConfiguration configuration = null;

    @Override
    public synchronized SIPConfiguration getSIPConfiguration() {
        if (configuration == null) {
            configuration = new SIPConfiguration(errorDetectionMode); 
            configuration.setEncoding(encoding);
            configuration.setByteCheckSum(byteCheckSum);
        }
        return configuration;
    }

    /**
     * Leaves the inherited defaults; host and port must be set through the setters before
     * openSession.
     */
    public TCPIPSIP() {
    }

    public TCPIPSIP(String host,
                  int port,
                  String userID,
                  String userPassword,
                  int readTimeout,
                  int retryNumber,
                  boolean errorDetectionMode,
                  String encoding,
                  boolean byteCheckSum, ICELog log) {
        this.host = host;
        this.port = port;
        this.userID = userID;
        this.userPassword = userPassword;
        this.readTimeout = readTimeout;
        this.retryNumber = retryNumber;
        this.errorDetectionMode = errorDetectionMode;
        // A null encoding keeps the default, matching setEncoding.
        if (encoding != null) {
            this.encoding = encoding;
        }
        this.byteCheckSum = byteCheckSum;
        this.log = log;
    }

    /**
     *  This method opens the socket and creates the SIP client on its streams.
     */
    @Override
    public synchronized void openSession() throws IOException, SIPException {

        // Connects immediately; if the host cannot be reached, an IOException propagates and
        // socket keeps its previous value.
        socket = new Socket(host, port);
        // Bounds each blocking read to readTimeout milliseconds, for example 10000 for ten
        // seconds; by Socket's contract, 0 would wait without limit.
        socket.setSoTimeout(readTimeout);
        in = socket.getInputStream();
        out = socket.getOutputStream();
        // the body of the SIP2 message is read using the configured encoding ("Cp850" by default)
        isr = new InputStreamReader(in, encoding);

        // SIPClient receives the decoding reader for input but the raw stream for output, together
        // with the timeout and the retry count.
        client = new SIPClient(getSIPConfiguration(), isr, out, readTimeout, retryNumber, log);
    }

    @Override
    public void openSessionWithoutAuthentication() throws IOException, SIPException {
        // TCP needs no transport login, so this is just openSession; SIP authentication is a
        // separate login message.
        openSession();
    }

    /**
     *  This method closes the connection with the SIP2 server
     */
    @Override
    public synchronized void closeSession() throws IOException {
        // Closes the client before its streams and socket; each step is skipped when its field is
        // null, so closing a session that was never opened does nothing.
        if (client != null) {
            client.closeSession();
        }
        if (in != null) {
            in.close();
        }
        if (out != null) {
            out.close();
        }
        if (socket != null) {
            socket.close();
        }
        // Clearing the references makes getClient return null again and lets a later openSession
        // start from scratch.
        isr = null;
        in = null;
        out = null;
        socket = null;
        client = null;
    }

    /**
     * Sample run: open, send the SIP login, stop if it fails, request patron information, print
     * its fields and two AS values, and close; any Throwable is printed.
     */
    public static void main(String[] args) {

        try {
            TCPIPSIP sip = new TCPIPSIP("sip-server.example", 6001, "sipuser", "password", 10000, 3, false, "Cp850", true, null);

            sip.openSession();

            SIPLogin lg = new SIPLogin(sip.getSIPConfiguration(), "0", "0", "sipuser", "password", "620");

            SIPLoginResponse lr = sip.login(lg);


            if (!lr.sucessfullLogin()) {
                return;
            }

            SIPPatronInformation pi = new SIPPatronInformation(sip.getSIPConfiguration(), "001", "20010726    155500", "Y         ", "107", "12", null, null, "1", "1");
            SIPPatronInformationResponse pir = sip.patronInformation(pi);
            System.out.println(pir.fieldsToString());

            // Reads the AS field by index 1 and then 2.
            String holdItems = pir.getFieldValue("AS", 1);
            System.out.println("holdItems[1]=" + holdItems);

            holdItems = pir.getFieldValue("AS", 2);
            System.out.println("holdItems[2]=" + holdItems);

            sip.closeSession();

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}
