/*
 * Turns one semicolon-separated datagram into manifest and app download URLs plus the manifest
 * hash. It returns null unless the first field is the expected tag and there are at least five
 * fields.
 */
package com.welsalor.lib.upman;

import java.net.DatagramPacket;
import java.util.regex.Pattern;

public class UpmanExternalMessage
{
	public String ManifestDownloadURL;
	public String ManifestHash;
	public String AppDownloadURL;
	
	private static final Pattern messageSplitPattern = Pattern.compile(";");
	
	public static UpmanExternalMessage Parse(DatagramPacket packet)
	{
		UpmanExternalMessage message = null;
		
		String input = new String(packet.getData(), 0, packet.getLength());
		
		String[] parsedString = messageSplitPattern.split(input);
		if(parsedString.length > 4 && parsedString[0].equals("CSNM-External")) 
		{
			message = new UpmanExternalMessage();
			String downloadUrl = parsedString[1];
            if (parsedString.length > 5)
            {
                if (parsedString[5].length() > 0)
                    downloadUrl += "/" + parsedString[5];
            }
			message.ManifestDownloadURL = String.format("http://%s/Downloads/externalModules.xml", downloadUrl);
			message.ManifestHash = parsedString[4];
            message.AppDownloadURL = String.format("http://%s/Downloads", downloadUrl);
		}

		
		return message;
	}
}
