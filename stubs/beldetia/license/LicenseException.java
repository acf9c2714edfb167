/*
 * Stand-in for the licence manager's refusal.
 */
package beldetia.license;

import beldetia.marvin.plugin.PluginException;

public class LicenseException extends PluginException {
    public LicenseException(String message) {
        super(message);
    }
}
