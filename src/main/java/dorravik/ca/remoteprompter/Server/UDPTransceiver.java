/*
 * Finds another phone in the same group on the local network over UDP port 18105. A listener
 * thread binds the socket, retrying every 5 s until it succeeds, then blocks in waitForPacket for
 * each datagram. sendConnectRequestBroadcast sends the request prefix plus this phone's group name
 * to the subnet broadcast address. A phone with the same group answers the sender directly with
 * the response prefix. The response stores the sender in "remote_ip" and notifies the waiting
 * activity once. closeAllConnections clears active and closes the socket, which ends the loop.
 */
package dorravik.ca.remoteprompter.Server;

import android.net.DhcpInfo;
import android.util.Log;

import dorravik.ca.remoteprompter.App;
import dorravik.ca.remoteprompter.BaseActivity;
import dorravik.ca.remoteprompter.ST;
import dorravik.ca.remoteprompter.Store.Entity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class UDPTransceiver extends Thread {

    private final static int port = 18105;
    private static final String UDP_REQUEST = "R%x1~";
    private static final String UDP_RESPOND = "R%x2~";
    private BaseActivity callBack;
    private DatagramSocket udpSocket;

    private volatile boolean active = true;    // true from the start, so an early close is not undone

    class ListenThread extends Thread {
        public void run() {
            // After closeAllConnections closes the socket, the blocked receive throws and is
            // logged, and the loop then sees active is false and exits.
            while (active) {
                if (udpSocket == null) {
                    try {
                        synchronized (UDPTransceiver.this) {    // a close can't come between the check and the bind
                            if (active) udpSocket = new DatagramSocket(port);
                        }
                    } catch (SocketException e) {
                        // When the bind fails, udpSocket stays null, so the loop sleeps 5 s and
                        // tries again.
                        if (udpSocket != null)
                            udpSocket.close();
                        udpSocket = null;
                        e.printStackTrace();
                    }
                }

                try {
                    if (udpSocket != null) {
                        waitForPacket(udpSocket);
                    } else {
                        sleep(5000);
                    }
                } catch (IOException e) {
                    Log.e("UDPTransceiver err", e.toString());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    public UDPTransceiver() {
        new ListenThread().start();  // always create UDP receiver
    }

    /**
     * Synchronized with the bind in ListenThread, so a socket can't be created after this runs and
     * be left open.
     */
    public synchronized void closeAllConnections() {
        if (udpSocket != null)
            udpSocket.close();
        active = false;
    }

    public void sendConnectRequestBroadcast(DhcpInfo dhcp, BaseActivity callBack) {
        // The callback is kept even when nothing can be sent; waitForPacket calls it only if a
        // response arrives.
        this.callBack = callBack; // so we can confirm to activity if a response comes

        // send messages to listener
        if (dhcp == null || udpSocket == null)
            return;

        String data = UDP_REQUEST + App.ss.getEntity("group").stringValue();
        byte[] bytes = data.getBytes();

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask; // subnet broadcast address

        try {
            DatagramPacket datagram = new DatagramPacket(bytes, bytes.length, ST.ipInetAddress(broadcast), port);

            // Sending from the listening socket makes replies arrive on port 18105, where
            // waitForPacket handles them.
            udpSocket.send(datagram);

            Log.d("UDPTransceiver rx", "sendConnectRequestBroad " + ST.ipInetAddress(broadcast).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void sendConnectResponse(String otherPhoneAddress) {
        if (udpSocket == null)
            return;

        String data = UDP_RESPOND + App.ss.getEntity("group").stringValue();
        byte[] bytes = data.getBytes();

        try {
            DatagramPacket datagram = new DatagramPacket(bytes, bytes.length, InetAddress.getByName(otherPhoneAddress), port);

            udpSocket.send(datagram);

            Log.d("UDPTransceiver rx", "sendConnectResponse responding to " + otherPhoneAddress);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private boolean isOurGroup(String message) {

        String gName = App.ss.getEntity("group").stringValue();
        // Both prefixes are five characters long, so what remains is the sender's group name,
        // compared exactly.
        String otherName = message.substring(5); // strip off UDP request

        Log.d("UDPTransceiver rx", "our group [" + gName + "] their group [" + otherName + "]");

        return gName.equals(otherName);
    }

    private void waitForPacket(DatagramSocket socket) throws IOException {

        // Datagrams longer than 8000 bytes are cut to the buffer size by receive.
        byte[] lMsg = new byte[8000];
        DatagramPacket fromClient = new DatagramPacket(lMsg, lMsg.length);

        socket.receive(fromClient);

        String message = new String(lMsg, 0, fromClient.getLength());

        String remoteAddress = ST.ipTrim(fromClient.getAddress().toString()); // other phone
        String meAddress = ST.ipTrim(App.ss.getEntity("ip").stringValue()); // my ip

        // A broadcast is also delivered to its sender, so packets from this phone's own IP are
        // dropped before they are answered.
        if (remoteAddress.equals(meAddress))
            return; // we sent it, ignore that

        Log.d("UDPTransceiver rx", "[" + message + "] self [" + meAddress + "] from[" + remoteAddress + "]");

        if (message.startsWith(UDP_REQUEST)) {
            if (isOurGroup(message))
                sendConnectResponse(remoteAddress); // other phone is looking for us
        } else if (message.startsWith(UDP_RESPOND) && isOurGroup(message)) {
            Entity remoteIp = App.ss.getEntity("remote_ip");
            remoteIp.set(ST.ipTrim(fromClient.getAddress().toString()));

            if (callBack != null) {
                // lets the calling activity know we have negotiated connections
                callBack.requestConnection(false);
            }
            // Clearing the callback means only the first matching response after a broadcast
            // reaches the activity.
            callBack = null;

            Log.d("UDPTransceiver rx", "got response for connect to " + remoteIp.stringValue());
        }

    }
}
