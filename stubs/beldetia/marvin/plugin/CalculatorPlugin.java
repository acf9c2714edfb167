/*
 * Stand-in for the host program's plug-in base class: the host's side of a calculator plug-in.
 */
package beldetia.marvin.plugin;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IPseudoAtom;

import java.util.Locale;
import java.util.Properties;

public abstract class CalculatorPlugin {
    /** Handed to the licence manager with the product name. */
    protected String licenseEnvironment = "";
    private int precision = 2;

    /** What the host calls: the molecule is checked, standardized and handed to the plug-in. */
    public void setMolecule(Molecule mol) throws PluginException {
        checkMolecule(mol);
        setInputMolecule(createStandardizedMolecule(mol, true));
    }

    public void checkMolecule(Molecule mol) throws PluginException {
        if (mol == null || mol.getNodeCount() == 0) {
            throw new PluginException("The molecule is empty.");
        }
    }

    /** True when an atom is an R-group: a pseudo atom labelled R, R1, R2... */
    protected boolean isRgrouped(Molecule mol) {
        for (IAtom atom : mol.getAtomContainer().atoms()) {
            if (atom instanceof IPseudoAtom && String.valueOf(((IPseudoAtom) atom).getLabel()).matches("R\\d*")) {
                return true;
            }
        }
        return false;
    }

    protected void checkType(String type, String[] validTypes) throws PluginException {
        for (String valid : validTypes) {
            if (valid.equalsIgnoreCase(type)) {
                return;
            }
        }
        throw new PluginException("Unknown type: " + type);
    }

    /** The number of decimals that format writes; null keeps the current one (2 by default). */
    protected void setDoublePrecision(String decimals) {
        if (decimals != null) {
            precision = Integer.parseInt(decimals);
        }
    }

    protected String format(double value) {
        return String.format(Locale.ROOT, "%." + precision + "f", value);
    }

    protected MDocument getDocument(Molecule mol) {
        return new MDocument(mol);
    }

    /** A neutral pentavalent nitrogen double bonded to oxygen, as in N(=O)=O, becomes [N+][O-]. */
    protected void standardizeIonicGroups(Molecule mol) {
        for (IAtom n : mol.getAtomContainer().atoms()) {
            if (n.getAtomicNumber() != 7 || n.getFormalCharge() != 0) {
                continue;
            }
            int valence = n.getImplicitHydrogenCount();
            for (IBond bond : n.bonds()) {
                valence += bond.getOrder().numeric();
            }
            if (valence != 5) {
                continue;
            }
            for (IBond bond : n.bonds()) {
                IAtom o = bond.getOther(n);
                if (o.getAtomicNumber() == 8 && o.getFormalCharge() == 0 && bond.getOrder() == IBond.Order.DOUBLE) {
                    bond.setOrder(IBond.Order.SINGLE);
                    n.setFormalCharge(1);
                    o.setFormalCharge(-1);
                    break;
                }
            }
        }
    }

    protected abstract Molecule createStandardizedMolecule(Molecule mol, boolean doClear) throws PluginException;

    protected abstract void setInputMolecule(Molecule mol) throws PluginException;

    public abstract void setParameters(Properties params) throws PluginException;

    public abstract void setProgressMonitor(MProgressMonitor progressMonitor);

    public abstract boolean run() throws PluginException;

    public abstract Object[] getResultTypes();

    public abstract int getResultCount(Object type);

    public abstract Object getResult(Object type, int index) throws PluginException;

    public abstract String getResultAsString(Object type, int index, Object result) throws PluginException;

    public abstract PluginMDocSource getResultSource() throws PluginException;

    public abstract String getRemark();

    public abstract String getErrorMessage();
}
