/*
 * Stand-in for the structure toolkit's graph class: wraps a CDK IAtomContainer.
 */
package beldetia.struc;

import org.openscience.cdk.interfaces.IAtomContainer;

public class CGraph {
    protected final IAtomContainer container;

    public CGraph(IAtomContainer container) {
        this.container = container;
    }

    public IAtomContainer getAtomContainer() {
        return container;
    }

    public int getNodeCount() {
        return container.getAtomCount();
    }
}
