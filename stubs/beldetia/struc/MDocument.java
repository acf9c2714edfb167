/*
 * Stand-in for the structure toolkit's document: holds one molecule.
 */
package beldetia.struc;

public class MDocument {
    private final Molecule molecule;

    public MDocument(Molecule molecule) {
        this.molecule = molecule;
    }

    public Molecule getMainMolecule() {
        return molecule;
    }
}
