/*
 * Small replacement for the missing isomer engine's canonical resonance form: the canonical
 * structure of a Tautomerization engine in resonance mode (see there for what is not modelled).
 */
package beldetia.calculations;

import beldetia.struc.Molecule;

public class CanonicResonant {
    private final Tautomerization engine = new Tautomerization();
    private Molecule canonicResonant;

    public CanonicResonant() {
        engine.setResonantCalc(true);
    }

    public void setMolecule(Molecule molecule) {
        engine.setMolecule(molecule);
    }

    public void setParentOfCanonicalStructureConserved(boolean conserved) {
        engine.setParentOfCanonicalStructureConserved(conserved);
    }

    public void calcCanonicalResonant() {
        canonicResonant = engine.createCanonicTautomer();
    }

    public Molecule getCanonicResonant() {
        return canonicResonant;
    }
}
