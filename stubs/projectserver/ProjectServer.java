/*
 * Stand-in for the project server on the local network. It serves a folder over HTTP and, every few
 * seconds, announces itself on the app's multicast group in the form UpmanExternalMessage.Parse reads:
 * "CSNM-External;<host:port>;0;0;<hash>", the hash being an MD5 of Downloads/externalModules.xml as it
 * is now, so that a changed manifest is fetched again.
 * Run: java -cp target/test-classes projectserver.ProjectServer <folder> [host]
 */
package projectserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ProjectServer implements Closeable
{
	public static final String GROUP = "234.67.67.67";
	public static final int PORT = 15002;

	private final File folder;
	private final HttpServer http;
	private final MulticastSocket socket;
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

	public ProjectServer(File folder, String host, long periodMillis) throws IOException
	{
		this.folder = folder;
		http = HttpServer.create(new InetSocketAddress(host, 0), 0);
		http.createContext("/", this::serve);
		http.start();
		socket = new MulticastSocket();
		socket.setNetworkInterface(NetworkInterface.getByInetAddress(firstAddress()));
		timer.scheduleAtFixedRate(this::announce, 0, periodMillis, TimeUnit.MILLISECONDS);
	}

	public String address()
	{
		return http.getAddress().getHostString() + ":" + http.getAddress().getPort();
	}

	private void serve(HttpExchange exchange) throws IOException
	{
		File file = new File(folder, exchange.getRequestURI().getPath());
		if (file.isFile())
		{
			exchange.sendResponseHeaders(200, file.length());
			try (OutputStream body = exchange.getResponseBody())
			{
				Files.copy(file.toPath(), body);
			}
		}
		else
		{
			exchange.sendResponseHeaders(404, -1);
		}
		exchange.close();
	}

	private void announce()
	{
		try
		{
			File manifest = new File(folder, "Downloads/externalModules.xml");
			byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(manifest.toPath()));
			String hash = String.format("%032x", new BigInteger(1, digest));
			byte[] message = ("CSNM-External;" + address() + ";0;0;" + hash).getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(message, message.length, InetAddress.getByName(GROUP), PORT));
		}
		catch (IOException | NoSuchAlgorithmException e)
		{
			System.err.println("ProjectServer: no announcement: " + e);
		}
	}

	/** The first non-loopback IPv4 address: the app joins its group on that address's interface. */
	public static InetAddress firstAddress() throws IOException
	{
		for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
				if (!address.isLoopbackAddress() && address instanceof Inet4Address)
					return address;
		throw new IOException("no non-loopback IPv4 interface");
	}

	@Override
	public void close()
	{
		timer.shutdownNow();
		http.stop(0);
		socket.close();
	}

	public static void main(String[] args) throws Exception
	{
		String host = args.length > 1 ? args[1] : firstAddress().getHostAddress();
		ProjectServer server = new ProjectServer(new File(args[0]), host, 3000);
		System.out.println("ProjectServer: serving " + args[0] + " at http://" + server.address());
		Thread.currentThread().join();
	}
}
