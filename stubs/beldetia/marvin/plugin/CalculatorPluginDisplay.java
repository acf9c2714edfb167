/*
 * Stand-in for the host program's display base class: shows the results of one plug-in.
 */
package beldetia.marvin.plugin;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.List;
import java.util.Properties;

public abstract class CalculatorPluginDisplay {
    protected List<Molecule> molecules;
    /** The host's viewer of the input molecule. */
    protected Component viewer;
    /** The viewer cell that holds the input molecule. */
    protected int sourceCell;
    private CalculatorPlugin plugin;
    private String title;
    private Component component;

    /** What the host hands over: the plug-in, the display's title, its viewer and the input's cell. */
    public void setPlugin(CalculatorPlugin plugin, String title, Component viewer, int sourceCell) {
        this.plugin = plugin;
        this.title = title;
        this.viewer = viewer;
        this.sourceCell = sourceCell;
    }

    public CalculatorPlugin getPlugin() {
        return plugin;
    }

    public String getTitle() {
        return title;
    }

    public Component getComponent() {
        return component;
    }

    public abstract boolean isAutoLayout();

    public abstract MProgressMonitor getProgressMonitor(Component parent);

    public abstract void configure(Properties props);

    public abstract void collectMolecules() throws PluginException;

    public abstract void updateDisplay();

    public abstract Component createComponent() throws PluginException;

    /** Makes a fresh component and puts it in place of the old one. */
    public void refreshDisplay() {
        Component old = component;
        try {
            component = createComponent();
        } catch (PluginException e) {
            throw new IllegalStateException(e);
        }
        Container parent = old == null ? null : old.getParent();
        if (parent != null) {
            parent.remove(old);
            if (component != null) {
                parent.add(component);
            }
            parent.revalidate();
        }
    }

    /** A grid of depictions, cols wide with rows visible; an image height of 0 makes them square. */
    protected Component createImageComponent(Molecule[] mols, int rows, int cols, int imageWidth, int imageHeight) {
        int height = imageHeight > 0 ? imageHeight : imageWidth;
        JPanel grid = new JPanel(new GridLayout(0, cols));
        for (Molecule mol : mols) {
            grid.add(new JLabel(new ImageIcon(MolPanel.depict(mol, imageWidth, height))));
        }
        JScrollPane scroll = new JScrollPane(grid);
        scroll.getViewport().setPreferredSize(new Dimension(cols * imageWidth, rows * height));
        return scroll;
    }
}
