/*
 * Works out once, at class load, the time the running classes were built. It reads the
 * last-modified time from the URL connection of this class's own resource, and derives both
 * strings from that one value, so they always agree.
 */
package com.t4l.debug;

import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Identifies the build that is running. The build is dated by the time its classes were
 * compiled (the modification time of this class's own class file, in a folder or in a jar),
 * and numbered by that date: a build made on 15 May 2015 at 14:30 is number "20150515.1430".
 */
public class BuildInfo {
    /** The time the running classes were built, or the current time if it can't be found. */
    public static final Date buildTime = findBuildTime();

    /** The build's number, made from its time: "yyyyMMdd.HHmm". */
    public static final String buildNumber = new SimpleDateFormat("yyyyMMdd.HHmm").format(buildTime);

    /** The build's date, for example "2015-05-15". */
    public static final String buildDate = new SimpleDateFormat("yyyy-MM-dd").format(buildTime);

    /**
     * Static fields initialize in textual order, so buildTime is set before the two formats read
     * it; both formats use the default time zone.
     */
    private static Date findBuildTime() {
        try {
            URL url = BuildInfo.class.getResource("BuildInfo.class");
            if (url != null) {
                URLConnection connection = url.openConnection();
                // getLastModified returns 0 when the time is unknown, and the check below turns
                // that into the current-time fallback.
                long time = connection.getLastModified();
                connection.getInputStream().close();
                if (time > 0)
                    return new Date(time);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Date();
    }
}
