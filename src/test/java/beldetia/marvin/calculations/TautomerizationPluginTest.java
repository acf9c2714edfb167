/*
 * Covers each TautomerizationPlugin mode by making the matching engine call directly and, where a
 * mode keeps a result field, setting that field by reflection: full enumeration, the protection
 * options and path length, canonical, most stable, distribution, generic and the critical-error
 * case. Results are read back through structures(), getResultAsString or the result source, so the
 * plug-in's own formatting is what gets compared.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.Tautomerization;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import java.util.List;

import static beldetia.marvin.calculations.PluginTestSupport.engine;
import static beldetia.marvin.calculations.PluginTestSupport.enumerate;
import static beldetia.marvin.calculations.PluginTestSupport.setResult;
import static beldetia.marvin.calculations.PluginTestSupport.setUp;
import static beldetia.marvin.calculations.PluginTestSupport.structures;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/** Each mode of TautomerizationPlugin, through the engine call that run() makes after the licence check. */
class TautomerizationPluginTest {
    /**
     * Number of structures the full enumeration gives for a SMILES and its parameters.
     */
    private static int count(String smiles, String... params) throws Exception {
        return enumerate(setUp(new TautomerizationPlugin(), smiles, params)).size();
    }

    @Test
    void allTautomers() throws Exception {
        TautomerizationPlugin acetone = setUp(new TautomerizationPlugin(), "CC(C)=O");
        assertEquals(List.of("O=C(C)C", "OC(=C)C"), enumerate(acetone));
        assertEquals("O=C(C)C\nOC(=C)C", acetone.getResultAsString("structures", 0, acetone.getResult("structures", 0)));
        // Pentane-2,4-dione is expected to give five tautomers, cut to the input alone with max=1.
        assertEquals(5, count("CC(=O)CC(C)=O"));
        assertEquals(1, count("CC(=O)CC(C)=O", "max=1"));
    }

    @Test
    void protectionsAndPathLength() throws Exception {
        // Each pair compares the default with one option turned off: charge, aromaticity and
        // anti-aromatic protection each block moves that the unprotected run allows, e.g. phenol 1
        // versus 3.
        assertEquals(1, count("C=C[NH3+]"));
        assertEquals(2, count("C=C[NH3+]", "protectcharge=false"));
        assertEquals(1, count("Oc1ccccc1"));
        assertEquals(3, count("Oc1ccccc1", "protectaromaticity=false"));
        assertEquals(1, count("O=C1C=CC1"));
        assertEquals(3, count("O=C1C=CC1", "excludeantiaroma=false"));
        assertEquals(3, count("CC=CC=O"));
        // Limiting paths to two bonds rules out the four-bond move from the methyl group to the
        // oxygen, leaving only the input.
        assertEquals(1, count("CC=CC=O", "pathlength=2"));
        // Protecting the labelled E double bond blocks moves through it; protecting the
        // tetrahedral centre, labelled or only possible, cuts three tautomers to two.
        assertEquals(1, count("C/C=C/C=O", "protectdoublebondstereo=true"));
        assertEquals(2, count("C[C@H](O)C(C)=O", "protectlabeledtetrahedralcenters=true"));
        assertEquals(2, count("CC(O)C(C)=O", "protectalltetrahedralcenters=true"));
        assertEquals(3, count("CC(O)C(C)=O"));
    }

    @Test
    void canonicalTautomerKeepsTheParentWhenModified() throws Exception {
        TautomerizationPlugin keto = setUp(new TautomerizationPlugin(), "CC(C)=O", "canonical=true");
        // The keto form's canonical tautomer is stored in canonicTautomer by reflection, where
        // structures() reads it.
        setResult(keto, "canonicTautomer", engine(keto).createCanonicTautomer());
        TautomerizationPlugin enol = new TautomerizationPlugin();
        // The enol plug-in is set up on methane, then given the enol as a modified input; with the
        // parent conserved, the canonical keto form is expected to be written into that very input
        // object, which getStructure(0) returns.
        enol.setInputMoleculeModified(true);
        Molecule input = Molecule.fromSmiles("C=C(C)O");
        setUp(enol, "C", "calctype=canonical").setMolecule(input);
        Tautomerization engine = engine(enol);
        engine.setParentOfCanonicalStructureConserved(true);
        setResult(enol, "canonicTautomer", engine.createCanonicTautomer());
        assertEquals(List.of("O=C(C)C"), structures(keto));
        assertEquals(structures(keto), structures(enol));
        assertSame(input, enol.getStructure(0));
    }

    @Test
    void mostStableTautomerIsTheKetoForm() throws Exception {
        TautomerizationPlugin plugin = setUp(new TautomerizationPlugin(), "C=C(C)O", "moststable=true");
        // From the enol, the most stable tautomer is expected to be acetone's keto form.
        setResult(plugin, "mostStableTautomer", engine(plugin).calcMostStableTautomer());
        assertEquals(List.of("O=C(C)C"), structures(plugin));
    }

    @Test
    void distributionLabelsAndTagsTheStructures() throws Exception {
        TautomerizationPlugin plugin = setUp(new TautomerizationPlugin(), "CC(=O)CC(C)=O",
                "calctype=distribution", "tag=SHARE", "precision=1");
        // The distribution call sorts and fills the shares; precision=1 and tag=SHARE then shape
        // each result document's label and molecule property.
        engine(plugin).calcDominantTautomerDistribution();
        double sum = 0;
        for (int i = 0; i < plugin.getStructureCount(); i++) {
            sum += plugin.getDominantTautomerDistribution(i);
        }
        // Shares are percentages and must add up to 100; the first document showing 100.0 % means
        // the most stable form takes all of it at one decimal.
        assertEquals(100, sum, 1e-9);
        PluginMDocSource source = plugin.getResultSource();
        MDocument first = source.nextDocument();
        assertEquals("Tautomer: 1  Distribution: 100.0 %", source.getDocLabel(0, first));
        // The share is stored as text under the SHARE key, and the first document's main molecule
        // is the diketo form.
        assertEquals("100.0", first.getMainMolecule().getProperties().get("SHARE"));
        assertEquals("O=C(C)CC(=O)C", first.getMainMolecule().toFormat("smiles"));
    }

    @Test
    void genericTautomerHasAnyBonds() throws Exception {
        TautomerizationPlugin plugin = setUp(new TautomerizationPlugin(), "CC(C)=O", "generic=true");
        // The generic tautomer is a query whose bonds that change between tautomers match any
        // bond, written as ~ in its SMILES.
        setResult(plugin, "genericTautomer", engine(plugin).createGenericTautomer());
        assertEquals(List.of("C~C(-C)~O"), structures(plugin));
    }

    @Test
    void criticalErrorGivesBackTheInput() throws Exception {
        // A carbon with five neighbours makes the engine set its critical-error flag; once that
        // flag is copied into criticalError, the plug-in is expected to report the message and
        // still return the unchanged input.
        TautomerizationPlugin plugin = setUp(new TautomerizationPlugin(), "C(C)(C)(C)(C)C", "moststable=true");
        Tautomerization engine = engine(plugin);
        setResult(plugin, "mostStableTautomer", engine.calcMostStableTautomer());
        setResult(plugin, "criticalError", engine.getCriticalErrorFlag());
        assertEquals("Inconsistent molecular structure.", plugin.getErrorMessage());
        assertEquals(List.of("CC(C)(C)(C)C"), structures(plugin));
    }
}
