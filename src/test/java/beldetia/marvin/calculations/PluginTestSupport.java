package beldetia.marvin.calculations;

import beldetia.calculations.Tautomerization;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.struc.Molecule;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Sets plug-ins up through their own methods and reaches the engine that run() calls after the licence check. */
final class PluginTestSupport {
    private PluginTestSupport() {
    }

    static <T extends CalculatorPlugin> T setUp(T plugin, String smiles, String... params) throws Exception {
        Properties props = new Properties();
        for (String param : params) {
            String[] pair = param.split("=", 2);
            props.setProperty(pair[0], pair[1]);
        }
        plugin.setParameters(props);
        plugin.setMolecule(Molecule.fromSmiles(smiles));
        return plugin;
    }

    static Tautomerization engine(CalculatorPlugin plugin) throws Exception {
        return (Tautomerization) field(plugin, "tautomerization").get(plugin);
    }

    static void setResult(CalculatorPlugin plugin, String name, Object value) throws Exception {
        field(plugin, name).set(plugin, value);
    }

    static Object getField(CalculatorPlugin plugin, String name) throws Exception {
        return field(plugin, name).get(plugin);
    }

    private static Field field(CalculatorPlugin plugin, String name) throws Exception {
        Field field = plugin.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The plug-in's "structure" results as SMILES, the way the host prints them. */
    static List<String> structures(CalculatorPlugin plugin) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < plugin.getResultCount("structure"); i++) {
            out.add(plugin.getResultAsString("structure", i, plugin.getResult("structure", i)));
        }
        return out;
    }

    /** All tautomers or resonance structures: the engine call of run()'s last branch. */
    static List<String> enumerate(CalculatorPlugin plugin) throws Exception {
        engine(plugin).createDACouples();
        return structures(plugin);
    }
}
