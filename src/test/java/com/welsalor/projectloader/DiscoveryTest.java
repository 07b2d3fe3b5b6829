/*
 * Runs MainActivity under Robolectric against a local project server and checks what it finds.
 * Each test either lets Host.serve announce a manifest written into a temporary folder, or sends
 * an announcement by hand. It then turns the main looper with Host.idleUntil until the spinner,
 * status or error view reaches the expected state. The last test runs UDPListenerThread directly,
 * to check that a stop before it runs ends the thread and frees its port.
 */
package com.welsalor.projectloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.welsalor.lib.net.UDPListenerThread;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import projectserver.ProjectServer;

/** Finding projects: the server's announcement, the manifest download and the list. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest
{
	/**
	 * Each test gets a fresh root, and Host.serve writes Downloads/externalModules.xml into it for
	 * the server to hand out over HTTP.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void announcementListsTheManifestsProjects() throws Exception
	{
		try (ProjectServer server = Host.serve(folder.getRoot(),
				"<external name='alpha' description='Alpha' hash='a1'/><external name='beta' description='Beta' hash='b2'/>"))
		{
			MainActivity activity = Robolectric.setupActivity(MainActivity.class);
			Spinner spinner = activity.findViewById(R.id.spinnerProjects);
			// The announcement and the manifest download happen on other threads, so the test
			// idles until the list fills instead of asserting at once; after twenty seconds it
			// fails.
			Host.idleUntil(() -> spinner.getCount() == 2);

			Set<String> listed = new HashSet<>();
			for (int i = 0; i < spinner.getCount(); i++)
				listed.add(spinner.getItemAtPosition(i).toString());
			// The spinner's items print as the description attribute ("Alpha"), not the name
			// ("alpha"), and comparing sets ignores their order.
			assertEquals(Set.of("Alpha", "Beta"), listed);
			assertEquals(View.VISIBLE, spinner.getVisibility());
			assertEquals(View.GONE, activity.findViewById(R.id.txtStatus).getVisibility());
		}
	}

	@Test
	public void manifestWithoutProjectsSaysSo() throws Exception
	{
		// With no externals the manifest is just "<externalModules></externalModules>", which the
		// app must report as having no projects.
		try (ProjectServer server = Host.serve(folder.getRoot(), ""))
		{
			MainActivity activity = Robolectric.setupActivity(MainActivity.class);
			TextView status = activity.findViewById(R.id.txtStatus);
			String noProjects = activity.getString(R.string.status_no_projects);
			Host.idleUntil(() -> noProjects.contentEquals(status.getText()));
			assertEquals(View.VISIBLE, status.getVisibility());
		}
	}

	@Test
	public void unreachableManifestEndsInAnErrorAfterTheRetries() throws Exception
	{
		int closedPort;
		// Binding port 0 and closing the socket at once gives a port that nothing listens on, so
		// fetching the manifest there is refused.
		try (ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		// Built in the server's announcement format, but pointing at the closed port; the last
		// field is the manifest hash.
		byte[] message = ("CSNM-External;127.0.0.1:" + closedPort + ";0;0;c3").getBytes(StandardCharsets.UTF_8);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		TextView error = activity.findViewById(R.id.txtError);
		try (MulticastSocket socket = new MulticastSocket())
		{
			// The datagram is sent again on every step, so it still arrives if the app joins the
			// group only after setup.
			Host.idleUntil(() -> {
				socket.send(new DatagramPacket(message, message.length, InetAddress.getByName(ProjectServer.GROUP), ProjectServer.PORT));
				return error.getVisibility() == View.VISIBLE;
			});
		}
		assertEquals("Failed to download application list, will try again...", error.getText().toString());
		// Any state but VISIBLE passes, since the spinner may be gone or invisible.
		assertTrue(activity.findViewById(R.id.spinnerProjects).getVisibility() != View.VISIBLE);
	}

	@Test
	public void listenerStoppedBeforeItRunsEndsAndFreesItsPort() throws Exception
	{
		int port;
		try (DatagramSocket socket = new DatagramSocket(0))
		{
			port = socket.getLocalPort();
		}
		// The listener is stopped before its thread starts, so run() must notice the stop without
		// receiving anything.
		UDPListenerThread listener = new UDPListenerThread(NetworkInterface.getByInetAddress(ProjectServer.firstAddress()), ProjectServer.GROUP, port, null);
		listener.stop();
		Thread thread = new Thread(listener);
		thread.start();
		// The join is bounded, so a listener that never ends fails the assertion below instead of
		// hanging the test.
		thread.join(5000);

		assertFalse(thread.isAlive());
		// Binding the same port again throws if the listener still holds its socket.
		new DatagramSocket(port).close();
	}
}
