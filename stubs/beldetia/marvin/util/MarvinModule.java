/*
 * Stand-in for the host program's module loader: creates class beldetia.marvin.<name> for a parent.
 */
package beldetia.marvin.util;

public final class MarvinModule {
    private MarvinModule() {
    }

    public static Object load(String name, Object parent) {
        try {
            return Class.forName("beldetia.marvin." + name).getConstructor(parent.getClass()).newInstance(parent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load module " + name, e);
        }
    }
}
