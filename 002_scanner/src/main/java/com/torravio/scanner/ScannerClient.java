/*
 * Fetches a scanned image from a scanner's HTTP server and returns the raw response bytes,
 * optionally reaching the server through an SSH gateway. The gateway host, user, SSH port and
 * local forward port come from the "tunnel" resource bundle when the class loads. The constructor
 * hands JSch a private key copied from the classpath. Each gateway scan opens its own session and
 * port forward, sends a POST to the forwarded local port, and disconnects in the finally block.
 */
package com.torravio.scanner;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.ResourceBundle;

import net.sf.json.JSONObject;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScannerClient
{
	private static final Logger log = LoggerFactory.getLogger(ScannerClient.class);

	private final String server;

	private final int port;

	private final boolean useGateway;

	private final JSch jsch;

	/**
	 * The bundle and the keys, each prefixed with the class name, are read during class
	 * initialization, so a missing key or a non-numeric port stops the class from loading.
	 */
	private static final ResourceBundle RB = ResourceBundle.getBundle("tunnel");

	private static final String gateway = RB.getString(ScannerClient.class.getName() + ".GATEWAY");

	private static final int gatewayPort = Integer.parseInt(RB.getString(ScannerClient.class.getName() + ".GATEWAY_PORT"));

	private static final String username = RB.getString(ScannerClient.class.getName() + ".USERNAME");

	private static final int sshPort = Integer.parseInt(RB.getString(ScannerClient.class.getName()
			+ ".GATEWAY_SSH_PORT"));

	public ScannerClient()
	{
		this("localhost", 8080);
	}

	public ScannerClient(String server, int port)
	{
		this(server, port, false);
	}

	public ScannerClient(String server, int port, boolean useGateway)
	{
		this.server = server;
		this.port = port;
		this.useGateway = useGateway;

		// Key loading failures are only logged, so the client is still built, just without an
		// identity.
		this.jsch = new JSch();
		try
		{
			// Readable by the owner alone, and deleted once JSch has read the key.
			File file = Files.createTempFile("id_rsa", "").toFile();
			try (InputStream in = ScannerClient.class.getResourceAsStream("id_rsa");
					OutputStream out = new FileOutputStream(file))
			{
				IOUtils.copy(in, out);
				// JSch reads the key file here, which is why the finally block can delete it
				// immediately.
				this.jsch.addIdentity(file.getAbsolutePath());
			} finally
			{
				file.delete();
			}
		} catch (JSchException e)
		{
			log.error("", e);
		} catch (IOException e)
		{
			log.error("", e);
		}
	}

	public byte[] scan(String ext, ScanningJob scanningJob) throws HttpException
	{
		return scan("default", ext, scanningJob);
	}

	public byte[] scan(String device, String ext, ScanningJob scanningJob) throws HttpException
	{
		// Local copies let a tunnel redirect this one request while the fields keep the real
		// target for later calls.
		String server = this.server;
		int port = this.port;
		Session session = null;
		if (useGateway) {
			try
			{
				session = jsch.getSession(username, gateway, sshPort);
				
				Properties config = new Properties();
	    	    config.put("StrictHostKeyChecking", "no");
	    	    session.setConfig(config);
	    	    	
				session.connect();
				// Tunnel the request to the scanner server through the SSH gateway
				session.setPortForwardingL(gatewayPort, server, port);

				port = gatewayPort;
				server = "localhost";
			} catch (JSchException e)
			{
				log.error("", e);
				// A JSch failure surfaces as an unchecked exception, not as an HttpException.
				throw new RuntimeException(e);
			}
		}

		try
		{

			PostMethod post = new PostMethod("http://" + server + ":" + port + "/scan/" + device + "/img." + ext);

			if (scanningJob != null)
			{
				// A null job sends the POST with no form parameters.
				post.addParameter("json", JSONObject.fromObject(scanningJob).toString());
			}

			HttpClient client = new HttpClient();
			int responseCode = client.executeMethod(post);
			if (responseCode == HttpStatus.SC_OK)
			{
				// The body is read fully before the connection is released.
				byte[] res = IOUtils.toByteArray(post.getResponseBodyAsStream());
				post.releaseConnection();
				return res;
			} else
			{
				post.releaseConnection();
				throw new HttpException("No se pudo conectar con el servidor");
			}

		} catch (IOException e)
		{
			// In commons-httpclient, HttpException extends IOException, so the non-200 exception
			// above is also caught here and wrapped.
			throw new HttpException("Error al abrir la conexion", e);
		} finally
		{
			if (useGateway)
			{
				session.disconnect();
			}
		}
	}

	/**
	 * Answers every prompt with yes and every secret with an empty string.
	 */
	private class UserInfoImpl implements UserInfo
	{

		public UserInfoImpl()
		{
		}

		public String getPassphrase()
		{
			return "";
		}

		public String getPassword()
		{
			return "";
		}

		public boolean promptPassword(String message)
		{
			return true;
		}

		public boolean promptPassphrase(String message)
		{
			return true;
		}

		public boolean promptYesNo(String message)
		{
			return true;
		}

		public void showMessage(String message)
		{
		}

	}

	public static void main(String[] args)
	{
		ScanningJob sj = new ScanningJob();
		sj.setScannerType(ScannerType.NORMAL);
		try
		{
			// Tunnels to port 1089 on the gateway's localhost and discards the image bytes.
			new ScannerClient("localhost", 1089, true).scan("jpg", sj);
		} catch (HttpException e)
		{
			log.error("", e);
		}
	}
}
