/*
 * Stand-in for the host program's progress dialog: a Swing ProgressMonitor that is an MProgressMonitor.
 */
package beldetia.marvin.swing;

import beldetia.marvin.util.MProgressMonitor;

import javax.swing.ProgressMonitor;
import java.awt.Component;

public class MDialogProgressMonitor extends ProgressMonitor implements MProgressMonitor {
    public MDialogProgressMonitor(Component parent, String title) {
        super(parent, title, null, 0, 100);
    }
}
