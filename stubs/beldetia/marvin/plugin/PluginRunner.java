/*
 * Stand-in for the host program, its part in running one plug-in and no more:
 *   PluginRunner [--display] <plug-in class> <SMILES> [name=value ...]
 * sets the parameters and the molecule, runs the plug-in and prints its results. With --display
 * it also opens a window with the input in a viewer and the plug-in's display below it.
 */
package beldetia.marvin.plugin;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import org.openscience.cdk.exception.InvalidSmilesException;

import javax.swing.JFrame;
import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

public final class PluginRunner {
    private PluginRunner() {
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        boolean display = args.length > 0 && args[0].equals("--display");
        int first = display ? 1 : 0;
        if (args.length < first + 2) {
            System.err.println("Usage: PluginRunner [--display] <plug-in class> <SMILES> [name=value ...]");
            System.exit(2);
        }
        Properties params = new Properties();
        for (int i = first + 2; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            params.setProperty(pair[0], pair.length > 1 ? pair[1] : "");
        }
        CalculatorPlugin plugin = (CalculatorPlugin) Class.forName(args[first]).getConstructor().newInstance();
        try {
            Molecule mol = Molecule.fromSmiles(args[first + 1]);
            plugin.setParameters(params);
            plugin.setMolecule(mol);
            CalculatorPluginDisplay pluginDisplay = null;
            JFrame frame = null;
            if (display) {
                MolPanel viewer = new MolPanel();
                viewer.setMol(mol);
                frame = new JFrame(plugin.getClass().getSimpleName());
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.add(viewer, BorderLayout.NORTH);
                frame.pack();
                frame.setVisible(true);
                pluginDisplay = (CalculatorPluginDisplay) Class.forName(args[first] + "Display")
                        .getConstructor().newInstance();
                pluginDisplay.setPlugin(plugin, plugin.getClass().getSimpleName(), viewer, 0);
                pluginDisplay.configure(params);
                plugin.setProgressMonitor(pluginDisplay.getProgressMonitor(frame));
            }
            boolean ok = plugin.run();
            for (Object type : plugin.getResultTypes()) {
                for (int i = 0; i < plugin.getResultCount(type); i++) {
                    System.out.println(type + ": " + plugin.getResultAsString(type, i, plugin.getResult(type, i)));
                }
            }
            String note = ok ? plugin.getRemark() : plugin.getErrorMessage();
            if (note != null && !note.isEmpty()) {
                System.out.println(note);
            }
            PluginMDocSource source = plugin.getResultSource();
            for (int i = 0; i < source.getDocumentCount(); i++) {
                MDocument doc = source.nextDocument();
                Molecule result = doc.getMainMolecule();
                Map<Object, Object> properties = new HashMap<>(result.getProperties());
                properties.values().removeIf(Objects::isNull);
                System.out.println(source.getDocLabel(i, doc) + "\t" + result.toFormat("smiles")
                        + (properties.isEmpty() ? "" : "\t" + properties));
            }
            if (display) {
                pluginDisplay.collectMolecules();
                pluginDisplay.updateDisplay();
                if (pluginDisplay.getComponent() != null) {
                    frame.add(pluginDisplay.getComponent(), BorderLayout.CENTER);
                }
                frame.pack();
            }
        } catch (InvalidSmilesException e) {
            System.out.println("Invalid SMILES: " + e.getMessage().lines().findFirst().orElse(""));
            System.exit(1);
        } catch (PluginException e) {
            System.out.println(plugin.getClass().getSimpleName() + ": " + e.getMessage());
            System.exit(1);
        }
    }
}
