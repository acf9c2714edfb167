/*
 * Stand-in for the host program's viewer panel: shows one molecule as a CDK depiction.
 */
package beldetia.marvin.common.swing;

import beldetia.struc.Molecule;
import org.openscience.cdk.depict.DepictionGenerator;
import org.openscience.cdk.exception.CDKException;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.image.BufferedImage;

public class MolPanel extends JPanel {
    private final JLabel view = new JLabel();

    public MolPanel() {
        super(new BorderLayout());
        add(view);
    }

    public static BufferedImage depict(Molecule mol, int width, int height) {
        try {
            return new DepictionGenerator().withSize(width, height).withFillToFit()
                    .depict(mol.getAtomContainer()).toImg();
        } catch (CDKException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setMol(Molecule mol) {
        view.setText(null);
        view.setIcon(new ImageIcon(depict(mol, 300, 300)));
    }

    /** Reports an error that kept a module from being loaded, in place of the molecule. */
    public void firewallError(Throwable error, String message) {
        view.setIcon(null);
        view.setText("Error: " + (message != null ? message : error.getMessage()));
    }
}
