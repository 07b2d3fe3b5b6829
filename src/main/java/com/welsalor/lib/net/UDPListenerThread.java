/*
 * Listens on a multicast group on its own thread and hands each received packet to a callback. run
 * joins the group with a one-second receive timeout, so the loop re-checks the volatile stop flag
 * about once a second. stop only sets that flag, and the socket is closed when run returns.
 */
package com.welsalor.lib.net;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;

public class UDPListenerThread  implements Runnable {

	private static final String TAG = "UDPTest";

	private String mGroup;
	private NetworkInterface mInterface;
	private MulticastSocket mSocket;
	private volatile Boolean mKeepRunning = true;
	private Integer mPort;
	private volatile Integer mCount;
	private IUDPCallback  mHandler;

	public UDPListenerThread(NetworkInterface iface, String group, Integer port,
			IUDPCallback handler) {

		mInterface = iface;
		mGroup = group;
		mPort = port;
		mHandler = handler;
		mCount = 0;
	}

	public void stop() {
		mKeepRunning = false;
	}

	public Integer getCount() {
		return mCount;
	}

	@Override
	public void run() {
		int buffSize = 8192;
		byte[] buffer = new byte[buffSize];

		// One packet and buffer are reused for every receive, so a handler must copy any data it
		// keeps before returning.
		DatagramPacket p = new DatagramPacket(buffer, buffer.length);

		try {
			mSocket = new MulticastSocket(mPort);
			mSocket.setReuseAddress(true);
			mSocket.setNetworkInterface(mInterface);
			mSocket.joinGroup(InetAddress.getByName(mGroup));
			mSocket.setSoTimeout(1000);
		} catch (IOException ex) {
			Log.e(TAG, "IO exception joining multicast group " + mGroup, ex);
			// When setup fails the loop never runs, and a socket created before the failure is
			// still closed below.
			mKeepRunning = false;
		}

		while (Boolean.TRUE.equals(mKeepRunning)) {
			try {
				mSocket.receive(p);
				mCount++;
                if (mHandler!=null) {
                    mHandler.MessageReceived(p);
                }

			} catch (SocketTimeoutException ex) {
				/*
				 * This happens every second, so do nothing
				 */
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (mSocket != null) {
			mSocket.close();
		}
	}
}
