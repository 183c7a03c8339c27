/*
 * Holds the build's fixed app name and exposes it both statically and through the Checker
 * singleton, whose isPartnerBuild compares that name with partnerbuild.
 */
package app.util;

public final class AppConfig {

    private static final String APP_NAME = "transitcheck";

    public static final String getAppName() {
        return APP_NAME;
    }

    public static final Checker INSTANCE = new Checker();
    public static final class Checker {
        private Checker() {}

        public String getAppName() {
            return AppConfig.getAppName();
        }

        public boolean isPartnerBuild() {
            return "partnerbuild".equals(getAppName());
        }
    }

}
