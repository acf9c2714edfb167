/*
 * Stand-in for the host program's plug-in error.
 */
package beldetia.marvin.plugin;

public class PluginException extends Exception {
    public PluginException(String message) {
        super(message);
    }
}
