/*
 * Exposes the library version, parsing every numeric part afresh from one dotted string on each
 * call.
 */
package com.lantavel.hype;

public class Version {
    private Version() {
    }

    private static String[] getValues() {
        // split takes a regular expression, so the dot is escaped to split on literal dots.
        return Version.getVersionString().split("\\.");
    }

    public static int getVersion() {
        // Combines major and minor as major*100+minor; for 2.0.55 this gives 200.
        return Version.getMajor() * 100 + Version.getMinor();
    }

    public static String getVersionString() {
        return "2.0.55";
    }

    public static int getMajor() {
        return Integer.parseInt(Version.getValues()[0]);
    }

    public static int getMinor() {
        return Integer.parseInt(Version.getValues()[1]);
    }

    public static int getPatch() {
        // A string with only major and minor parts has no patch, so 0 is returned.
        if (Version.getValues().length <= 2) {
            return 0;
        }

        // Drops any hyphen suffix in the patch part, so 55 or 55-rc both parse to 55.
        String[] values = Version.getValues()[2].split("\\-");
        return Integer.parseInt(values[0]);
    }
}
