/*
 * Stand-in for the host program's callback interface: a named call with one argument.
 */
package beldetia.marvin.util;

public interface CallbackIface {
    void callback(String name, Object arg);
}
