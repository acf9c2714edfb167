/*
 * Stand-in for the structure toolkit's molecule: a CDK IAtomContainer with the members that the
 * plug-ins, the engine, the displays and the runner call.
 */
package beldetia.struc;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.matchers.IQueryAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;

import java.util.Map;

public class Molecule extends CGraph {
    private static final Aromaticity AROMATICITY =
            new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6)));
    private static final SmilesGenerator UNIQUE_SMILES =
            new SmilesGenerator(SmiFlavor.Unique | SmiFlavor.UseAromaticSymbols);

    public Molecule(IAtomContainer container) {
        super(container);
    }

    /** Reads SMILES, or CXSMILES with atom labels such as R1. */
    public static Molecule fromSmiles(String smiles) throws InvalidSmilesException {
        return new Molecule(new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles));
    }

    /** Perceives aromaticity afresh (Daylight model), whatever the method number. */
    public void aromatize(int method) {
        try {
            AROMATICITY.apply(container);
        } catch (CDKException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Only "smiles": unique SMILES with aromatic symbols, or SMARTS for a query structure. */
    public String toFormat(String format) {
        if (!"smiles".equals(format)) {
            throw new IllegalArgumentException("Unsupported format: " + format);
        }
        if (container instanceof IQueryAtomContainer) {
            return Smarts.generate(container);
        }
        try {
            return UNIQUE_SMILES.create(container);
        } catch (CDKException e) {
            throw new IllegalStateException(e);
        }
    }

    public Molecule cloneMoleculeWithDocument() {
        try {
            return new Molecule(container.clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getFragCount() {
        return ConnectivityChecker.partitionIntoMolecules(container).getAtomContainerCount();
    }

    /** The connected fragments, as molecules of their own; the class is not used. */
    public Molecule[] findFrags(Class<?> cls) {
        Molecule[] frags = new Molecule[getFragCount()];
        int i = 0;
        for (IAtomContainer frag : ConnectivityChecker.partitionIntoMolecules(container).atomContainers()) {
            frags[i++] = new Molecule(frag);
        }
        return frags;
    }

    public void clear() {
        container.removeAllElements();
    }

    public void fuse(CGraph graph) {
        container.add(graph.getAtomContainer());
    }

    public void setProperty(String name, String value) {
        container.setProperty(name, value);
    }

    public Map<Object, Object> getProperties() {
        return container.getProperties();
    }
}
