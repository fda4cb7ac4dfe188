package com.soldetix.muse.proxy.core.protocol.http;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ipmap.IPMapSocketFactory;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.AccessControlException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class HttpSocketFactory
{

	public static String localhost = InetAddress.getLoopbackAddress().getHostName();
	public static String _127_0_0_1 = InetAddress.getLoopbackAddress().getHostAddress();

	/**
	 * Method that create a new socket bind with the local address provided and connect with the
	 * remote address provided
	 * @param host remote address
	 * @param port remote port
	 * @param source local address
	 * @return socket
	 * @throws Exception
	 */
	public static Socket createAndConnectToSocket(String host, int port, InetAddress source) throws Exception
	{

		int targetConnectTimeout = MuseProxyServerUtils.getTargetConnectTimeout();
		// A null or loopback source skips binding, so the system chooses the local address and the
		// IP map is never consulted.
		if (source == null || source.isLoopbackAddress())
		{
			Socket socket = new Socket();
			// With a null host the socket comes back unconnected.
			SocketAddress sAddress = host != null ? new InetSocketAddress(host, port) : null;
			if (sAddress != null)
			{
				socket.connect(sAddress, targetConnectTimeout);
			}
			return socket;
		}
		else
		{
			return IPMapSocketFactory.getSocket(source, host, port, targetConnectTimeout);
		}
	}

	/**
	 * Creates an SSL socket factory that validates server certificates with the platform's default
	 * trust managers, optionally using a client key store.
	 * @param host
	 * @param port
	 * @param source
	 * @return
	 * @throws Exception
	 */
	public static SSLSocketFactory createDecryptedSSLSocketFactory(String host, int port, InetAddress source, String sslClientProtocol , String clientKeyStore , String clientKeyStorePwd) throws Exception
	{
		SSLSocketFactory sslSocketFactory = null;

		SSLContext context = null;

		if( sslClientProtocol != null ){
			context = SSLContext.getInstance( sslClientProtocol );
		}
		else{
			context = SSLContext.getInstance( "TLS" );
		}		

		// An empty JKS store that stays unloaded when no client key store path is given.
		KeyStore ks = KeyStore.getInstance( "JKS" );

		boolean keystoreFileReadEnabled = false;
		if( clientKeyStore != null ){
			keystoreFileReadEnabled = true;
			try( InputStream keystoreInputStream = new BufferedInputStream(new FileInputStream(clientKeyStore)) ){

				if( clientKeyStorePwd == null ){
					clientKeyStorePwd = "";
				}

				ks.load( keystoreInputStream, clientKeyStorePwd.toCharArray() );

			}catch( AccessControlException e ){

				keystoreFileReadEnabled = false;

			}			
		}

		// Key managers are only installed when the key store was actually read, so a denied read
		// leaves the context without a client certificate.
		if( keystoreFileReadEnabled ){

			KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
			kmf.init( ks, clientKeyStorePwd.toCharArray() );

			context.init( kmf.getKeyManagers(), null, null );
		} 
		else{

			context.init( null, null, null );
		}

		sslSocketFactory = context.getSocketFactory();

		return sslSocketFactory;
	}

	/**
	 * Method that create a new SSL socket bind with the local address provided and connect with the
	 * remote address provided using the SSL Socket Factory created
	 * @param host remote address
	 * @param port remote port
	 * @param source local address
	 * @return SSLSocket
	 * @throws Exception
	 */
	public static Socket createAndConnectToDecryptedSSLSocket(String host, int port, InetAddress source, String[] sslClientEnabledProtocols , String sslCientProtocol , String clientKeyStore , String clientKeyStorePwd ) throws Exception
	{

		SSLSocketFactory sslSocketFactory = createDecryptedSSLSocketFactory(host, port, source , sslCientProtocol , clientKeyStore , clientKeyStorePwd);

		SSLSocket socket = null;

		boolean sniWorkaround = false;

		// if the handshake fails with an unrecognized_name alert, retry once without the SNI host name
		for (int i = 0; i < 2; i++)
		{
			Socket tmpSocket = new Socket();
			if (source != null && !source.isLoopbackAddress())
			{
				// Port 0 lets the system pick the local port; a null or loopback source is left
				// unbound.
				tmpSocket.bind(new InetSocketAddress(source, 0));
			}
			tmpSocket.connect(new InetSocketAddress(host, port), MuseProxyServerUtils.getTargetConnectTimeout());

			if (sniWorkaround)
			{
				// On the retry an empty string is passed as the host name instead of the target
				// host.
				socket = (SSLSocket) sslSocketFactory.createSocket(tmpSocket, "", port, true);
			}
			else
			{
				// The final true closes the underlying TCP socket whenever the SSL socket is
				// closed.
				socket = (SSLSocket) sslSocketFactory.createSocket(tmpSocket, host, port, true);
			}
			// The certificate must be issued for the host; with the SNI workaround the socket takes
			// the host name from tmpSocket.
			SSLParameters sslParameters = socket.getSSLParameters();
			sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
			socket.setSSLParameters(sslParameters);

			// Protocols, client mode and the read timeout must be set before startHandshake, since
			// they govern the handshake itself.
			if (sslClientEnabledProtocols != null)
				socket.setEnabledProtocols(sslClientEnabledProtocols);

			socket.setUseClientMode(true);
			socket.setWantClientAuth(false);
			socket.setKeepAlive(true);

			socket.setSoTimeout(MuseProxyServerUtils.getTargetReadTimeout());

			try
			{
				socket.startHandshake();
				break;// no exception so we break the FOR loop
			}
			catch (IOException ex)
			{
				// Closing the failed SSL socket also closes tmpSocket.
				try { socket.close(); } catch (IOException closeEx) { }
				// The exact message text, including the double space, is what triggers the retry;
				// only the first attempt may retry, so any second failure is rethrown.
				if (i == 0 && "handshake alert:  unrecognized_name".equals(ex.getMessage()))
				{
					sniWorkaround = true;
					MuseProxy.log(4, "HttpSocketFactory", "Applying SNI Extension workaround for host: " + host + ":" + port + ".");
				}
				else
				{
					throw ex;
				}
			}
		}

		return socket;
	}

	public static void main(String args[])
	{
		String host = "[fe80::862b:2bff:fe5b:6dbe]";
		int port = 80;
		try
		{
			InetAddress source = InetAddress.getByName("fe80:0:0:0:9902:e9ac:92b:7e32%eth3");
			Socket socket = new Socket();
			SocketAddress localAddress = new InetSocketAddress(source, 0);
			if (localAddress != null)
			{
				socket.bind(localAddress);
			}

			SocketAddress sAddress = host != null ? new InetSocketAddress(host, port) : null;
			if (sAddress != null)
			{
				socket.connect(sAddress, 60000);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
