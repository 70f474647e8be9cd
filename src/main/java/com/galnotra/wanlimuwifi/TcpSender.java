/*
 * Declares the native entry points of the tcpsender library, every one returning int, and loads
 * the library when the class initializes; the empty Load() only triggers that. ScreenRecorder uses
 * SendMuxScreen for each encoded frame and CloseScreen on release. The one Java method,
 * getLocalIpAddress, finds the device's first non-loopback IPv4 address.
 */
package com.galnotra.wanlimuwifi;

import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class TcpSender {
    /**
     * Called by ScreenRecorder.release after the encoder and projection are stopped.
     */
    public static native int CloseScreen();

    public static native int ConnectScreen();

    public static native int DownFile(int index, byte[] filename);

    public static native int DownFileCMD(int index, byte[] filename, byte[] cmd);

    public static native int ExitNetBuf();

    public static native int GetFile();

    public static native int GetFileName(int index, byte[] bname);

    public static native int GetFileNum();

    public static native int GetFileType(int index);

    public static native int GetFileVideo(byte[] packet, byte[] out);

    public static native int GetNetBuf(byte[] buf);

    public static native int GetVGA();

    public static native int GetVGAMirror();

    public static native int GetVGAReverseLine();

    public static native int GetVGAVideo();

    public static native int GetVideoHeight();

    public static native int GetVideoWidth();

    public static native int SearchDevice(byte[] ip);

    /**
     * ScreenRecorder passes the full frame length, flags 0 and an array holding exactly that
     * frame.
     */
    public static native int SendMuxScreen(int length, int flags, byte[] imgdata);

    public static native int SendScreen(int length, byte[] imgdata);

    public static native int SendScreenPoint(int x, int y, int screenWidth, int screenHeight);

    public static native int SetVGA(int vga, int video, int mirror, int reverseLine);

    public static native int SleepMS(int us);

    public static native int SwitchChn(int idx);

    public static native int TimeSync();

    public static native int getDevInfo(byte[] devinfo);

    public static native int getdevip(byte[] ip);

    public static native int getdevname(byte[] name);

    public static native int getwifiencrypt();

    public static native int getwifiinfo();

    public static native int getwifipwd(byte[] pwd);

    public static native int getwifissid(byte[] ssid);

    public static native int lockFile(String filename);

    public static native int setip(String ip);

    public static native int setwifiinfo(int mode, int encrypt, String ssid, String pwd);

    public static native int unlockFile(String filename);

    public static void Load() {
    }

    static {
        System.loadLibrary("tcpsender");
        Log.e("iMVR", "libtcpsender.so");
    }

    public static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
            // Reached when no interface has a matching address.
            return null;
        } catch (SocketException ex) {
            // A SocketException while listing interfaces is logged, and the method returns null as
            // in the no-match case.
            Log.e("WifiPreference IpAddress", ex.toString());
            return null;
        }
    }
}
