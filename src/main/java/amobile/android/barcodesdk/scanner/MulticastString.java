package amobile.android.barcodesdk.scanner;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Sends scan data as UDP datagrams to one multicast group. One process-wide socket and Wi-Fi
 * multicast lock exist; the first sGetInstance creates them and sReleaseInstance frees them.
 */
public class MulticastString {
/*
    The multicast address range is from 224.0.0.0 to 239.255.255.255.
    The range 224.0.0.0 - 224.0.0.255 is reserved for routing protocols and other low-level topology discovery or
    maintenance protocols.
    Routers are not supposed to forward packets with these addresses, regardless of their TTL.
*/
    private static volatile MulticastString sInstance = null;

    private static MulticastSocket sSocket = null;
    private static WifiManager.MulticastLock sLock;
    private static String sAddress = "232.0.0.1";
    private static int sPort = 8226;
    /**
     * Appended to every message; the default 0 adds a NUL character.
     */
    private static char sPostAction = 0;

    private Context mContext = null;

    private MulticastString(Context context) {
        mContext = context;
    }

    private static void sDisableMulticast() {
        if (sSocket != null) {
            try {
                InetAddress group = InetAddress.getByName(sAddress);
                sSocket.leaveGroup(group);
                sSocket.close();
                sSocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (sLock != null) {
            sLock.release();
            sLock = null;
        }
    }

    /**
     * Android Wi-Fi filters incoming multicast unless a MulticastLock is held, so the lock is
     * taken before the group is joined. A null context leaves sSocket null, and Send then returns
     * false.
     */
    private static void sEnableMulticast(Context context) {
        if (context == null)
            return;

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        sLock = wm.createMulticastLock("MulticastString-Lock");
        sLock.acquire();
        InetAddress inetGroup = null;
        boolean bHasError = false;

        try {
            inetGroup = InetAddress.getByName(sAddress);
            sSocket = new MulticastSocket(sPort);
            // This timeout bounds receive calls only; sending is unaffected.
            sSocket.setSoTimeout(10 * 1000);    // 10 sec
            sSocket.joinGroup(inetGroup);

        } catch (UnknownHostException e) {
            e.printStackTrace();
            bHasError = true;
        } catch (IOException e) {
            e.printStackTrace();
            bHasError = true;
        }

        if (bHasError) {
            if (sSocket != null) {
                try {
                    sSocket.leaveGroup(inetGroup);
                    sSocket.close();
                    sSocket = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                sLock.release();
                sLock = null;
            }
        }
    }

    /**
     * Only the first call's context is used. Set address and port before that first call, because
     * the socket binds sPort and joins sAddress here.
     */
    public static MulticastString sGetInstance(Context context) {
        if (sInstance == null) {
            synchronized (MulticastString.class) {
                if (sInstance == null) {
                    sInstance = new MulticastString(context);
                    sEnableMulticast(context);
                }
            }
        }
        return sInstance;
    }

    public static void sReleaseInstance() {
        if (sInstance != null) {
            synchronized (MulticastString.class) {
                if (sInstance != null) {
                    sDisableMulticast();
                    sInstance = null;
                }
            }
        }
    }

    public static void sSetIpAddress(String address) {
        sAddress = address;
    }

    public static void sSetPort(int port) {
        sPort = port;
    }

    public static void sSetPostAction(char postAction) {
        sPostAction = postAction;
    }

    /**
     * Returns false when no socket exists or the send throws. Text is encoded with the platform
     * default charset, so "123" with post action '\r' is 4 bytes. Each send reads the current
     * sAddress and sPort.
     */
    public boolean Send(String data) {
        if (sSocket == null)
            return false;

        String message = data + sPostAction;

        try {
            InetAddress group = InetAddress.getByName(sAddress);
            byte[] buf = message.getBytes();
            DatagramPacket packet = new DatagramPacket(buf, buf.length, group, sPort);
            sSocket.send(packet);

        } catch (SocketException e) {
            e.printStackTrace();
            return false;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
