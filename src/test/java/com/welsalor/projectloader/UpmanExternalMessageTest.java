/*
 * Checks how UpmanExternalMessage.Parse reads a multicast datagram: the prefix and field count it
 * requires, and the URLs it builds from the host and an optional path.
 */
package com.welsalor.projectloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welsalor.lib.upman.UpmanExternalMessage;

import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class UpmanExternalMessageTest
{
	private static UpmanExternalMessage parse(String text)
	{
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		return UpmanExternalMessage.Parse(new DatagramPacket(data, data.length));
	}

	@Test
	public void rejectsAWrongPrefixAndTooFewFields()
	{
		// Parse gives null for a prefix other than "CSNM-External" and for a message of four
		// fields instead of five.
		assertNull(parse("CSNM-Internal;host:80;0;0;abc"));
		assertNull(parse("CSNM-External;host:80;0;abc"));
	}

	@Test
	public void readsTheOptionalPath()
	{
		UpmanExternalMessage plain = parse("CSNM-External;host:80;0;0;abc");
		// Without a sixth field the manifest is fetched from Downloads under the host's root,
		// while a sixth field, "projects", is inserted as the first path segment.
		assertEquals("http://host:80/Downloads/externalModules.xml", plain.ManifestDownloadURL);
		assertEquals("abc", plain.ManifestHash);

		UpmanExternalMessage withPath = parse("CSNM-External;host:80;0;0;abc;projects");
		assertEquals("http://host:80/projects/Downloads/externalModules.xml", withPath.ManifestDownloadURL);
		assertEquals("http://host:80/projects/Downloads", withPath.AppDownloadURL);
	}
}
