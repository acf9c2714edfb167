/*
 * Exercises ResonancePlugin's options: mcontrib and symfilter through the full enumeration, and
 * the canonical form made by a separate CanonicResonant engine whose result is written into the
 * plug-in's canonicalMolecule field by reflection. The enolate and the carbanion are expected to
 * give one identical canonical structure.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.CanonicResonant;
import org.junit.jupiter.api.Test;

import java.util.List;

import static beldetia.marvin.calculations.PluginTestSupport.enumerate;
import static beldetia.marvin.calculations.PluginTestSupport.getField;
import static beldetia.marvin.calculations.PluginTestSupport.setResult;
import static beldetia.marvin.calculations.PluginTestSupport.setUp;
import static beldetia.marvin.calculations.PluginTestSupport.structures;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** ResonancePlugin's modes, through the engine calls that run() makes after the licence check. */
class ResonancePluginTest {
    @Test
    void majorContributorsAndSymmetryFiltering() throws Exception {
        // With mcontrib=false every resonance form is kept; by default only the enolate, as major
        // contributor, is expected.
        ResonancePlugin all = setUp(new ResonancePlugin(), "C=C[O-]", "mcontrib=false");
        assertEquals(List.of("[O-]C=C", "O=C[CH2-]"), enumerate(all));
        // The "structures" result joins all forms into one string, one SMILES per line.
        assertEquals("[O-]C=C\nO=C[CH2-]", all.getResultAsString("structures", 0, all.getResult("structures", 0)));
        assertEquals(List.of("[O-]C=C"), enumerate(setUp(new ResonancePlugin(), "C=C[O-]")));
        // With symmetry filtering off, acetate's two equivalent forms are counted twice; by
        // default they merge into one.
        assertEquals(List.of("O=C([O-])C", "O=C([O-])C"), enumerate(setUp(new ResonancePlugin(), "CC(=O)[O-]", "symfilter=false")));
        assertEquals(List.of("O=C([O-])C"), enumerate(setUp(new ResonancePlugin(), "CC(=O)[O-]")));
    }

    @Test
    void canonicalFormIsTheSameFromEitherStructure() throws Exception {
        ResonancePlugin enolate = canonical("C=C[O-]");
        ResonancePlugin carbanion = canonical("[CH2-]C=O");
        assertEquals(1, structures(enolate).size());
        assertEquals(structures(enolate), structures(carbanion));
    }

    private static ResonancePlugin canonical(String smiles) throws Exception {
        ResonancePlugin plugin = setUp(new ResonancePlugin(), smiles, "canonical=true");
        CanonicResonant canonic = new CanonicResonant();
        // The canonical calculation runs outside the plug-in on its stored input molecule, and the
        // result is put back so that structures() reads it as the host would.
        canonic.setMolecule((beldetia.struc.Molecule) getField(plugin, "inputMolecule"));
        canonic.calcCanonicalResonant();
        setResult(plugin, "canonicalMolecule", canonic.getCanonicResonant());
        return plugin;
    }
}
