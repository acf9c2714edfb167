package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Display for the structures calculated by a plug-in, read from its "structure" results.
 */
public class MultipleMoleculeDisplay extends CalculatorPluginDisplay {

	private int rows = 1;
	private int cols = 1;

	@Override
	public boolean isAutoLayout() {
		return false;
	}

	@Override
	public MProgressMonitor getProgressMonitor(Component parent) {
		MDialogProgressMonitor pm = new MDialogProgressMonitor(parent, getTitle());
		// A 5 ms delay shows the progress dialog almost at once, even for short calculations.
		pm.setMillisToDecideToPopup(5);
		pm.setMillisToPopup(5);
		return pm;
	}

	/**
	 *
	 * @param props The properties from the preferences,
	 *  e.g. "rows"->"2", "cols"->"2".
	 */
	@Override
	public void configure(Properties props) {
		String r = props.getProperty("rows"); //NOI18N
		// A missing value gives 1; a non-numeric value throws NumberFormatException.
		rows = r != null ? Integer.parseInt(r) : 1;
		String c = props.getProperty("cols"); //NOI18N
		cols = c != null ? Integer.parseInt(c) : 1;
	}

	@Override
	public void collectMolecules() throws PluginException {
		CalculatorPlugin plugin = getPlugin();
		// New molecules are appended to any already in the list, which is not cleared here.
		if (molecules == null)
			molecules = new ArrayList<Molecule>();
		int cnt = plugin.getResultCount("structure");
		for (int i = 0; i < cnt; i++) {
			Molecule ml = (Molecule) plugin.getResult("structure", i);
			molecules.add(ml);
		}
	}

  @Override
	public void updateDisplay() {
		refreshDisplay();
	}

	/**
	 * @return A component with embedded images of the result molecules.
	 *  If the display belongs to a MolPanel, then a MolsFrame will be
	 *  embedded, otherwise an image component.
	 */
	@Override
	public Component createComponent() throws PluginException {
		// With nothing calculated no component is made, and the caller gets null.
		if (molecules == null || molecules.isEmpty())
			return null;

		Molecule[] mols = new Molecule[molecules.size()];
		molecules.toArray(mols);

		// The larger grid dimension sets the width, e.g. rows 2, cols 3 gives 380/3 = 126, and 5
		// by 5 gives 76, raised to 100. Rows and cols must not both be 0, or the division throws.
		int imageWidth = 380 / Math.max(rows, cols);
		imageWidth = Math.max(imageWidth, 100);

		if (viewer instanceof MolPanel){
			String[] labels = new String[mols.length];
			for (int i = 0; i < labels.length; i++){
				// Labels are 1-based, so the first structure shows "1".
				labels[i] = String.valueOf(i+1);
			}
			try{
  			CallbackIface mf = (CallbackIface)MarvinModule.load("view.swing.MolsFrame", (MolPanel)viewer); //NOI18N
		  	mf.callback("setTitle", getTitle()); //NOI18N
			  mf.callback("setSelectButton", "Select"); //NOI18N
		  	mf.callback("setMolPanel", viewer); //NOI18N
		  	mf.callback("setSourceCell", new Integer(sourceCell)); //NOI18N
		  	mf.callback("setVisibleRows", new Integer(rows)); //NOI18N
		  	mf.callback("setCols", new Integer(cols)); //NOI18N
		  	mf.callback("setMols", mols); //NOI18N
            mf.callback("setLabels", labels); //NOI18N
		    // "build" comes last, after every setter callback has configured the frame.
		    mf.callback("build", null); //NOI18N
  			return (Component)mf;
      } catch (SecurityException e){
        ((MolPanel)viewer).firewallError(e, null);
			}
			// After a SecurityException the panel reports the error and no component is returned.
			return null;
		}
		return createImageComponent(mols, rows, cols, imageWidth, 0);
	}

}
