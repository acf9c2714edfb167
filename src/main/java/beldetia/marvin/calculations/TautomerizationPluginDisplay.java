/*
 * Supplies the multiple-molecule display with a dialog progress monitor, titled after the display,
 * whose decide-to-popup and popup settings are both 5.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.MProgressMonitor;

import java.awt.Component;

public class TautomerizationPluginDisplay extends MultipleMoleculeDisplay {
    public MProgressMonitor getProgressMonitor(Component parent) {
        MDialogProgressMonitor pm = new MDialogProgressMonitor(parent, getTitle());
        pm.setMillisToDecideToPopup(5);
        pm.setMillisToPopup(5);
        return pm;
    }
}
