/*
 * Receives each datagram that UDPListenerThread takes in.
 */
package com.welsalor.lib.net;

import java.net.DatagramPacket;

public interface IUDPCallback {

	void MessageReceived(DatagramPacket p);
	
}
