/*
 * Probes whether a server is reachable over TLS and records the result on the given
 * ServerInfoBean. run resolves the host, opens an SSL socket and completes a handshake through
 * connectTcp, then closes the socket at once. start runs this probe on a daemon thread.
 * disconnect, guarded by stateLock and the disconnecting flag, closes whatever socket run has
 * stored.
 */
package norvivex.dc.window.server_checker.connection_tools;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.window.server_checker.model.ServerInfoBean;
import norvivex.dc.window.server_checker.model.ServerStatus;
import norvivex.security.tls.NorvivexTls;
import norvivex.security.tls.TlsTrustException;

public class SslServerConnection implements Runnable
{
	private static final Logger logger = LoggerFactory.getLogger(SslServerConnection.class.getName());

	private final String host;
	private final int port;
	private final Object stateLock = new Object();

	private InetAddress hostAddress;

	private Socket tcpSocket;

	/**
	 * Volatile so that run's reset is seen by disconnect on another thread; disconnect sets it
	 * under stateLock, so repeated calls do nothing.
	 */
	private volatile boolean disconnecting = false;

	private final ServerInfoBean serverInfoBean;

	public SslServerConnection(ServerInfoBean serverInfoBean)
	{
		host = serverInfoBean.getHost();
		port = serverInfoBean.getPort();
		this.serverInfoBean = serverInfoBean;
	}

	@Override
	public void run()
	{

		// UnknownHostException and ConnectException are IOExceptions, so they are caught before
		// the general IOException handler; each of them reports SERVER_OFF.
		try
		{
			hostAddress = InetAddress.getByName(host);

			tcpSocket = connectTcp();
			disconnecting = false;

			tcpSocket.close();
			serverInfoBean.setStatus(ServerStatus.SERVER_ON);

		} catch (UnknownHostException e)
		{
			logger.info(String.format("Host \"%s\" unknown. %s", host, ExceptionUtils.buildStackTrace(e)));
			serverInfoBean.setStatus(ServerStatus.SERVER_OFF);

		} catch (ConnectException e)
		{
			logger.info(String.format("The host refused connection_tools. %s", ExceptionUtils.buildStackTrace(e)));
			serverInfoBean.setStatus(ServerStatus.SERVER_OFF);

		} catch (IOException e)
		{
			// A connection that fails only on certificate trust still means the
			// server is reachable - report it as on and log why.
			final TlsTrustException trust = TlsTrustException.unwrap(e);
			// A handshake rejected only because the certificate fails trust unwraps to a
			// TlsTrustException and gives SERVER_ON; any other IOException gives SERVER_OFF.
			if (trust != null)
			{
				logger.warn("Server {}:{} is up but its certificate is not trusted ({})",
						host, port, trust.getFailure());
				serverInfoBean.setStatus(ServerStatus.SERVER_ON);
				return;
			}

			logger.info(String.format("Could not connect to NORVIVEX server \"%s:%s\". %s", host, port,
					ExceptionUtils.buildStackTrace(e)));
			serverInfoBean.setStatus(ServerStatus.SERVER_OFF);

		} catch (Exception e)
		{
			// A non-IO failure leaves the status unchanged and ends the probe thread with a
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}

	public Thread start()
	{
		Thread t = new Thread(this, "Check server connection");
		// Daemon, so a probe that is still pending does not keep the JVM from exiting.
		t.setDaemon(true);
		t.start();
		return t;
	}

	public final void disconnect()
	{
		synchronized (stateLock)
		{
			if (disconnecting)
				return;

			logger.info("disconnect()");

			disconnecting = true;

			try
			{
				if (tcpSocket != null)
					tcpSocket.close();
			} catch (IOException e)
			{
				logger.error(String.format("Error disconnecting TCP socket%s", ExceptionUtils.buildStackTrace(e)));
			}
			// Wakes any thread waiting on stateLock.
			stateLock.notifyAll();
		}
	}

	/**
	 * Opens an SSL socket to the server and completes the handshake.
	 *
	 * @return opened socket
	 * @throws Exception if socket opening fails
	 */
	protected Socket connectTcp() throws Exception
	{
		SSLSocket sslSocket = NorvivexTls.createSocket(host, port);

		sslSocket.setKeepAlive(true);

		/*
		 * Ensure the older insecure protocols (e.g SSLv3, TLS 1.0) are
		 * disabled, in case the underlying JDK/JRE enables them by default.
		 */
		sslSocket.setEnabledProtocols(new String[]{"TLSv1.2"});

		// Only TLSv1.2 is enabled, so a server without it fails this handshake with an
		// IOException. It is then reported off unless the cause unwraps to a trust error.
		sslSocket.startHandshake();

		logger.info("TCP/SSL socket opened");
		return sslSocket;
	}
}
