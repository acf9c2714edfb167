/*
 * Checks what both plug-ins share on the host side: run() refuses to start without a licence,
 * setParameters rejects an unknown result type, setMolecule rejects empty or R-group input, and
 * options such as single and max shape the result. Each case is built through
 * PluginTestSupport.setUp, which turns "key=value" strings into Properties and calls setParameters
 * before setMolecule, so a parameter error surfaces before the molecule is read.
 */
package beldetia.marvin.calculations;

import beldetia.license.LicenseException;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Properties;

import static beldetia.marvin.calculations.PluginTestSupport.enumerate;
import static beldetia.marvin.calculations.PluginTestSupport.setUp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The host's side of both plug-ins: licence, parameters, input checks and standardization. */
class CalculatorPluginsTest {
    @Test
    void runIsRefusedWithoutLicence() throws Exception {
        // run() is expected to throw LicenseException before any calculation, which is why the
        // other tests reach the engine directly instead of calling run().
        assertThrows(LicenseException.class, () -> setUp(new TautomerizationPlugin(), "CC(C)=O").run());
        assertThrows(LicenseException.class, () -> setUp(new ResonancePlugin(), "C=C[O-]").run());
    }

    @Test
    void unknownResultTypeIsRefused() {
        Properties params = new Properties();
        // A valid type in the same comma-separated list does not rescue it; the unknown "foo"
        // alone is expected to make setParameters throw PluginException.
        params.setProperty("type", "structure,foo");
        assertThrows(PluginException.class, () -> new TautomerizationPlugin().setParameters(params));
        assertThrows(PluginException.class, () -> new ResonancePlugin().setParameters(params));
    }

    @Test
    void emptyAndRGroupMoleculesAreRefused() {
        // setMolecule, reached through setUp, is expected to throw for an empty molecule here and
        // for one carrying an R1 label on the next line.
        assertThrows(PluginException.class, () -> setUp(new TautomerizationPlugin(), ""));
        assertThrows(PluginException.class, () -> setUp(new ResonancePlugin(), "*CC(C)=O |$R1;;;;$|"));
    }

    @Test
    void singleKeepsTheLargestFragment() throws Exception {
        // With single=true the water fragment is dropped, so only the acetone fragment's keto and
        // enol forms come back.
        assertEquals(List.of("O=C(C)C", "OC(=C)C"), enumerate(setUp(new TautomerizationPlugin(), "O.CC(C)=O", "single=true")));
        ResonancePlugin plugin = new ResonancePlugin();
        Properties params = new Properties();
        params.setProperty("single", "true");
        plugin.setParameters(params);
        // With the input marked as modified, setMolecule is expected to strip the input object
        // itself: the acetate keeps its 4 heavy atoms (5 minus the water oxygen) and the plug-in
        // holds that very object.
        plugin.setInputMoleculeModified(true);
        Molecule input = Molecule.fromSmiles("O.CC(=O)[O-]");
        plugin.setMolecule(input);
        assertEquals(4, input.getNodeCount());
        assertSame(input, PluginTestSupport.getField(plugin, "inputMolecule"));
    }

    @Test
    void nitroGroupIsChargeSeparated() throws Exception {
        // The nitro group written with a five-valent N is expected to come back charge-separated
        // from either plug-in; max=1 keeps just that one structure.
        assertEquals(List.of("O=[N+]([O-])C"), enumerate(setUp(new TautomerizationPlugin(), "CN(=O)=O", "max=1")));
        assertEquals(List.of("O=[N+]([O-])C"), enumerate(setUp(new ResonancePlugin(), "CN(=O)=O", "max=1")));
    }
}
