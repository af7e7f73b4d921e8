/*
 * Compile-time constants naming the package and marking a release build with debugging off.
 */
package app.buildinfo;

public final class BuildInfo {

    public static final String packageName = "com.example.sdk";
    public static final boolean debugEnabled = false;

    public static final String buildType = "release";
}
