/*
 * Stand-in for the host program's molecule table: a titled grid of molecules with their labels,
 * set up by callbacks; the select button puts the chosen molecule into the viewer.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;

public class MolsFrame extends JPanel implements CallbackIface {
    private static final int CELL = 150;
    private String title = "";
    private String selectText = "Select";
    private MolPanel molPanel;
    private int visibleRows = 1;
    private int cols = 1;
    private Molecule[] mols = new Molecule[0];
    private String[] labels = new String[0];

    public MolsFrame(MolPanel parent) {
        super(new BorderLayout());
        this.molPanel = parent;
    }

    public void callback(String name, Object arg) {
        switch (name) {
            case "setTitle" -> title = (String) arg;
            case "setSelectButton" -> selectText = (String) arg;
            case "setMolPanel" -> molPanel = (MolPanel) arg;
            case "setSourceCell" -> { } // the viewer here has one cell only
            case "setVisibleRows" -> visibleRows = (Integer) arg;
            case "setCols" -> cols = (Integer) arg;
            case "setMols" -> mols = (Molecule[]) arg;
            case "setLabels" -> labels = (String[]) arg;
            case "build" -> build();
            default -> throw new IllegalArgumentException("Unknown callback: " + name);
        }
    }

    private void build() {
        removeAll();
        setBorder(BorderFactory.createTitledBorder(title));
        JPanel grid = new JPanel(new GridLayout(0, cols));
        ButtonGroup group = new ButtonGroup();
        JToggleButton[] cells = new JToggleButton[mols.length];
        for (int i = 0; i < mols.length; i++) {
            cells[i] = new JToggleButton(labels[i], new ImageIcon(MolPanel.depict(mols[i], CELL, CELL)));
            cells[i].setVerticalTextPosition(SwingConstants.BOTTOM);
            cells[i].setHorizontalTextPosition(SwingConstants.CENTER);
            group.add(cells[i]);
            grid.add(cells[i]);
        }
        JScrollPane scroll = new JScrollPane(grid);
        scroll.setPreferredSize(new Dimension(cols * (CELL + 30) + 30, visibleRows * (CELL + 50) + 30));
        JButton select = new JButton(selectText);
        select.addActionListener(e -> {
            for (int i = 0; i < cells.length; i++) {
                if (cells[i].isSelected()) {
                    molPanel.setMol(mols[i]);
                }
            }
        });
        add(scroll, BorderLayout.CENTER);
        add(select, BorderLayout.SOUTH);
        revalidate();
    }
}
