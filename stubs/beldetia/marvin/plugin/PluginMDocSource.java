/*
 * Stand-in for the host program's source of result documents: hands them on one by one.
 */
package beldetia.marvin.plugin;

import beldetia.struc.MDocument;

import java.util.Iterator;

public class PluginMDocSource {
    private final Iterator<?> iterator;
    private final int count;

    public PluginMDocSource(Iterator<?> iterator, int count) {
        this.iterator = iterator;
        this.count = count;
    }

    public int getDocumentCount() {
        return count;
    }

    public MDocument nextDocument() {
        return (MDocument) iterator.next();
    }

    public String getDocLabel(int index, MDocument doc) {
        return String.valueOf(index + 1);
    }
}
