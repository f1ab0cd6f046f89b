/*
 * Stand-in for the OpenVPN engine's status (not served): whether a VPN is active, and the cache dir
 * where the engine writes its log.
 */
package de.blinkt.openvpn.core;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class n {

    private static File cacheDir;
    private static boolean active;

    public static void a(File dir) {
        cacheDir = dir;
    }

    public static boolean a() {
        return active;
    }

    public static void setActive(boolean value) {
        active = value;
    }

    public static void log(String line) {
        try (FileWriter writer = new FileWriter(new File(cacheDir, "openvpn.log"), true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
