/*
 * Drives a TautomerizationPluginDisplay the way a host would: setPlugin, configure with rows and
 * cols, collectMolecules, then createComponent, after the engine has filled the plug-in's
 * structures. Without a viewer the component is an image grid; with a MolPanel it is a frame whose
 * toggle buttons carry the labels. The last case checks that a monitor reporting cancellation
 * stops the enumeration after the input.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.MProgressMonitor;
import org.junit.jupiter.api.Test;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static beldetia.marvin.calculations.PluginTestSupport.engine;
import static beldetia.marvin.calculations.PluginTestSupport.setUp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The plug-ins' displays, headless, behind the licence check. */
class MultipleMoleculeDisplayTest {
    /**
     * Pentane-2,4-dione is expected to give five tautomers, so every display built here has five
     * molecules to lay out.
     */
    private static TautomerizationPluginDisplay display(Component viewer, String rows, String cols) throws Exception {
        TautomerizationPlugin plugin = setUp(new TautomerizationPlugin(), "CC(=O)CC(C)=O");
        // collectMolecules only reads results already stored in the plug-in, so the engine has to
        // run first; run() would stop at the licence check.
        engine(plugin).createDACouples();
        TautomerizationPluginDisplay display = new TautomerizationPluginDisplay();
        display.setPlugin(plugin, "Tautomers", viewer, 0);
        Properties props = new Properties();
        props.setProperty("rows", rows);
        props.setProperty("cols", cols);
        // configure must come before createComponent, since rows and cols set the image width and
        // the grid shape.
        display.configure(props);
        display.collectMolecules();
        return display;
    }

    @Test
    void imageGridHasOneImageAStructure() throws Exception {
        // A null viewer takes the image path; with rows 2 and cols 3 each image is 126 pixels
        // wide, above the 100 floor.
        JScrollPane grid = (JScrollPane) display(null, "2", "3").createComponent();
        JPanel images = (JPanel) grid.getViewport().getView();
        assertEquals(5, images.getComponentCount());
        assertEquals(3, ((GridLayout) images.getLayout()).getColumns());
        // The viewport shows the configured two rows of 126-pixel cells, so its preferred height
        // is expected to be 252.
        assertEquals(126 * 2, grid.getViewport().getPreferredSize().height);
    }

    @Test
    void molPanelViewerGetsALabelledMolsFrame() throws Exception {
        List<String> labels = new ArrayList<>();
        // A MolPanel viewer makes createComponent load the MolsFrame module instead of drawing
        // images.
        collectLabels((Container) display(new MolPanel(), "1", "2").createComponent(), labels);
        assertEquals(List.of("1", "2", "3", "4", "5"), labels);
    }

    private static void collectLabels(Container container, List<String> labels) {
        for (Component child : container.getComponents()) {
            if (child instanceof JToggleButton) {
                labels.add(((JToggleButton) child).getText());
            } else if (child instanceof Container) {
                collectLabels((Container) child, labels);
            }
        }
    }

    @Test
    void nonNumericRowsAreRefused() {
        // configure parses rows with Integer.parseInt, so "two" fails inside display() before any
        // component is made.
        assertThrows(NumberFormatException.class, () -> display(null, "two", "1"));
    }

    @Test
    void engineStopsWhenCancelled() throws Exception {
        TautomerizationPlugin plugin = setUp(new TautomerizationPlugin(), "CC(=O)CC(C)=O");
        // The monitor reports cancellation from the start, so only the input structure, added
        // before the enumeration loop first checks cancellation, is expected to remain.
        plugin.setProgressMonitor(new MProgressMonitor() {
            public void setMaximum(int max) {
            }

            public void setProgress(int progress) {
            }

            public boolean isCanceled() {
                return true;
            }
        });
        engine(plugin).createDACouples();
        assertEquals(1, plugin.getStructureCount());
    }
}
