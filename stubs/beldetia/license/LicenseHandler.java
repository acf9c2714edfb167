/*
 * Stand-in for the licence manager. No licence is ever granted here: isLicensed is false and
 * checkLicense refuses, whatever the product and environment.
 */
package beldetia.license;

public final class LicenseHandler {
    private LicenseHandler() {
    }

    public static boolean isLicensed(String product, String environment) {
        return false;
    }

    public static void checkLicense(String product, String environment) throws LicenseException {
        throw new LicenseException("No licence for " + product + ".");
    }
}
