/*
 * Wraps a Tautomerization engine, in non-resonance mode, as a calculator plugin. It returns all
 * tautomers, the dominant tautomers with their distribution, or a single canonical, generic or
 * most stable tautomer. setParameters maps string properties onto mode flags and engine settings,
 * and the input molecule is checked, standardized and handed to the engine through
 * setInputMolecule before run. run picks one mode in a fixed priority order and either stores a
 * single result molecule or leaves the engine's list to be read by index. getStructureCount,
 * getStructure, the result-type methods and the document source all branch on the same flags and
 * on the criticalError state set by run.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.Tautomerization;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.CGraph;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Performs tautomerization calculations.
 */
public class TautomerizationPlugin extends CalculatorPlugin {
    /**
     * Engine that performs every calculation; the configuration setters forward to it, and indexed
     * results are read from it.
     */
    private Tautomerization tautomerization = null;
    private Molecule inputMolecule = null;
    /**
     * canonicTautomer, mostStableTautomer and genericTautomer each hold the single result of their
     * mode once run has taken that mode.
     */
    private Molecule canonicTautomer = null;
    private boolean takeCanonicalForm = false;
    private Molecule mostStableTautomer = null;
    private boolean takeMostStableTautomer = false;
    private Molecule genericTautomer = null;
    private boolean takeGenericTautomer = false;
    /**
     * When this is set and no single-result mode is set, run computes the dominant tautomer
     * distribution, and each result is labelled and tagged with its percentage.
     */
    private boolean dominantTautomerDistribution = false;
    private boolean inputModified = false;
    private static final String NO_MULTIPLE_STRUCTURES_REMARK =
            "No multiple structures.";
    private static String[] validTypes = {"structure", "structures", "count"};
    private Object[] resultTypes = {"structure"};
    private boolean singleFragment = false;
    /**
     * Copied from the engine by run after any mode; while true, getStructure returns inputMolecule
     * for every index.
     */
    private boolean criticalError = false;
    /**
     * Property name under which each tautomer's formatted distribution is stored; defaults to
     * TAUTOMER_DISTRIBUTION.
     */
    private String distributionTag;

    public TautomerizationPlugin() {
        this.tautomerization = new Tautomerization();
        this.tautomerization.setResonantCalc(false);
    }

    public boolean isLicensed() {
        return LicenseHandler.isLicensed("Isomers Plugin Group", licenseEnvironment);
    }

    private void checkLicense() throws LicenseException {
        LicenseHandler.checkLicense("Isomers Plugin Group", licenseEnvironment);
    }

    public boolean handlesMultiFragmentMolecules() {
        return !singleFragment;
    }

    public void setProgressMonitor(MProgressMonitor progressMonitor) {
        tautomerization.setProgressMonitor(progressMonitor);
    }

    /**
     * Each mode flag is set by its own "true" property or by a matching calctype value (default
     * "alltautomers"), so calctype=generic alone sets the generic mode. Several modes can end up
     * set, and run then takes the first in the order canonical, generic, moststable, distribution.
     * Aromaticity, charge and anti-aromatic protection default to on, but any value other than
     * "true" turns them off. A non-integer max or pathlength (default 4) makes Integer.parseInt
     * throw.
     */
    public void setParameters(Properties params) throws PluginException {
        singleFragment = "true".equalsIgnoreCase(params.getProperty("single"));
        String tmpType = params.getProperty("type");
        if (tmpType != null) {
            // A list such as "structure,count" gives two entries; empty tokens are skipped, and
            // each token goes through checkType before it is stored.
            StringTokenizer st = new StringTokenizer(tmpType, ",");
            this.resultTypes = new Object[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {
                String resultType = st.nextToken();
                checkType(resultType, validTypes);
                this.resultTypes[i++] = resultType;
            }
        }
        setDoublePrecision(params.getProperty("precision"));
        setSymmetryFiltering(!"false".equalsIgnoreCase(params.getProperty("symfilter", "true")));
        // NaN stands for no pH. It stays NaN when considerpH is "false" or pH is absent or empty,
        // so pH=7.4 takes effect only while considerpH is anything but "false"; text that is not a
        // number makes Double.valueOf throw NumberFormatException.
        double pH = Double.NaN;
        // pH is used if considerpH!="false" and pH="double value"
        if (!"false".equalsIgnoreCase(params.getProperty("considerpH"))) {
            String tmpPH = params.getProperty("pH");
            if ((tmpPH != null) && (tmpPH.length() > 0)) {
                pH = Double.valueOf(tmpPH).doubleValue();
            }
        }
        setpH(pH);
        setMaxStructureCount(Integer.parseInt(params.getProperty("max", "1000")));
        String calcType = params.getProperty("calctype", "alltautomers");
        setTakeCanonicalForm("true".equalsIgnoreCase(params.getProperty("canonical")) ||
                calcType.equalsIgnoreCase("canonical"));
        setTakeGenericTautomer("true".equalsIgnoreCase(params.getProperty("generic")) ||
                calcType.equalsIgnoreCase("generic"));
        setTakeMostStableTautomer("true".equalsIgnoreCase(params.getProperty("moststable")) ||
                calcType.equalsIgnoreCase("moststable"));
        setTakeDominantTautomers("true".equalsIgnoreCase(params.getProperty("dominants")) ||
                calcType.equalsIgnoreCase("dominants"));
        setDominantTautomerDistributionCalculation("true".equalsIgnoreCase(params.getProperty("distribution")) ||
                calcType.equalsIgnoreCase("distribution"));
        this.distributionTag = params.getProperty("tag", "TAUTOMER_DISTRIBUTION");
        setMaximumTautomerizationPathLength(Integer.parseInt(params.getProperty("pathlength", "4")));
        setProtectAromaticity("true".equalsIgnoreCase(params.getProperty("protectaromaticity", "true")));
        setProtectCharge("true".equalsIgnoreCase(params.getProperty("protectcharge", "true")));
        setExcludeAntiAromaticCompounds("true".equalsIgnoreCase(params.getProperty("excludeantiaroma", "true")));
        setProtectDoubleBondStereo("true".equalsIgnoreCase(params.getProperty("protectdoublebondstereo", "false")));
        setProtectAllTetrahedralStereoCenters("true".equalsIgnoreCase(params.getProperty("protectalltetrahedralcenters", "false")));
        setProtectLabeledTetrahedralStereoCenters("true".equalsIgnoreCase(params.getProperty("protectlabeledtetrahedralcenters", "false")));
    }

    public void setSymmetryFiltering(boolean filtering) {
        tautomerization.setSymmetryFiltering(filtering);
    }

    public void setMaxStructureCount(int count) {
        tautomerization.setMaxSpeciesCount(count);
    }

    public void setpH(double pH) {
        tautomerization.setpH(pH);
    }

    public void setMaximumTautomerizationPathLength(int n) {
        tautomerization.setTautomerPathLengthCriteria(n);
    }

    public void setProtectAromaticity(boolean protectAromacity) {
        tautomerization.protectAromacity(protectAromacity);
    }

    /**
     * Same effect as setProtectAromaticity under a different spelling.
     */
    public void setProtectAromacity(boolean protectAromacity) {
        tautomerization.protectAromacity(protectAromacity);
    }

    public void setProtectCharge(boolean protectCharge) {
        tautomerization.protectCharge(protectCharge);
    }

    public void setExcludeAntiAromaticCompounds(boolean antiAromatic) {
        tautomerization.excludeAntiAroma(antiAromatic);
    }

    public void setProtectDoubleBondStereo(boolean prot) {
        tautomerization.setProtectDoubleBondStereo(prot);
    }

    public void setProtectAllTetrahedralStereoCenters(boolean prot) {
        tautomerization.setProtectAllTetrahedralStereoCenters(prot);
    }

    public void setProtectLabeledTetrahedralStereoCenters(boolean prot) {
        tautomerization.setProtectLabeledTetrahedralStereoCenters(prot);
    }

    /**
     * Tells createStandardizedMolecule whether the given molecule may be changed in place; run
     * also passes it on as the canonical conserved-parent flag.
     */
    public void setInputMoleculeModified(boolean modified) {
        this.inputModified = modified;
    }

    private boolean isInputMoleculeModified() {
        return inputModified;
    }

    /**
     * Besides the base checks, rejects molecules with R-groups.
     */
    public void checkMolecule(Molecule m) throws PluginException {
        super.checkMolecule(m);
        if (isRgrouped(m)) {
            throw new PluginException("Calculation is not defined for molecules " +
                    "with R-groups.");
        }
    }

    /**
     * Ignores doClear and always delegates to the one-argument form.
     */
    protected Molecule createStandardizedMolecule(Molecule m, boolean doClear) throws PluginException {
        return createStandardizedMolecule(m);
    }

    /**
     * Unless the input is flagged as modified, works on the object from cloneMoleculeWithDocument.
     * In single-fragment mode it keeps the fragment with the most nodes, the earliest on ties, so
     * fragments of 5, 12 and 12 nodes keep the second.
     */
    protected Molecule createStandardizedMolecule(Molecule m) throws PluginException {
        boolean isModified = isInputMoleculeModified();
        if (!isModified) {
            m = m.cloneMoleculeWithDocument();
        }
        if (!handlesMultiFragmentMolecules() && (m.getFragCount() > 1)) {
            CGraph[] frag = m.findFrags(m.getClass());
            CGraph biggest = frag[0];
            int biggestcount = biggest.getNodeCount();
            for (int i = 1; i < frag.length; i++) {
                if (frag[i].getNodeCount() > biggestcount) {
                    biggest = frag[i];
                    biggestcount = biggest.getNodeCount();
                }
            }
            // A modifiable input is emptied and refilled with the chosen fragment; otherwise the
            // fragment object itself is returned.
            if (isModified) {
                m.clear();
                m.fuse(biggest);
            } else {
                m = (Molecule) biggest;
            }
        }
        standardize(m);
        return m;
    }

    /**
     * Stores the molecule as the error fallback and passes it to the engine; this must happen
     * before run.
     */
    protected void setInputMolecule(Molecule m) throws PluginException {
        this.inputMolecule = m;
        tautomerization.setMolecule(m);
    }

    public void setTakeCanonicalForm(boolean takeCanonicalForm) {
        this.takeCanonicalForm = takeCanonicalForm;
    }

    public void setTakeGenericTautomer(boolean takeGenericTautomer) {
        this.takeGenericTautomer = takeGenericTautomer;
    }

    public void setTakeMostStableTautomer(boolean takeMostStableTautomer) {
        this.takeMostStableTautomer = takeMostStableTautomer;
    }

    /**
     * Unlike the other mode setters, this goes straight to the engine. run still takes its
     * all-tautomers branch unless another mode is set, and the engine's count and list then supply
     * the results.
     */
    public void setTakeDominantTautomers(boolean b) {
        tautomerization.setTakeDominantTautomers(b);
    }

    public void setDominantTautomerDistributionCalculation(boolean b) {
        this.dominantTautomerDistribution = b;
    }

    /**
     * Throws LicenseException when the isomers license check fails. It runs exactly one mode and
     * returns false when the engine flagged a critical error.
     */
    public boolean run() throws PluginException {
        checkLicense();
        if (takeCanonicalForm) {
            // The conserved-parent flag is raised only for this call and reset to false
            // afterwards, so later engine calls do not inherit it.
            tautomerization.setParentOfCanonicalStructureConserved(isInputMoleculeModified());
            canonicTautomer = tautomerization.createCanonicTautomer();
            tautomerization.setParentOfCanonicalStructureConserved(false);
            criticalError = tautomerization.getCriticalErrorFlag();
        } else if (takeGenericTautomer) {
            genericTautomer = tautomerization.createGenericTautomer();
            criticalError = tautomerization.getCriticalErrorFlag();
        } else if (takeMostStableTautomer) {
            mostStableTautomer = tautomerization.calcMostStableTautomer();
            criticalError = tautomerization.getCriticalErrorFlag();
        } else if (dominantTautomerDistribution) {
            tautomerization.calcDominantTautomerDistribution();
            criticalError = tautomerization.getCriticalErrorFlag();
        } else {
            tautomerization.createDACouples();
            criticalError = tautomerization.getCriticalErrorFlag();
        }
        return !criticalError;
    }

    /**
     * Read from the engine; it holds values only after run has taken the distribution branch.
     */
    public double getDominantTautomerDistribution(int i) {
        return tautomerization.getTauDistribution(i);
    }

    public PluginMDocSource getResultSource() throws PluginException {
        return new ResultSource(new ResultIterator(), getStructureCount());
    }

    /**
     * Labels documents with the 1-based index. In distribution mode index 2 becomes "Tautomer: 3
     * Distribution: <formatted value> %".
     */
    private class ResultSource extends PluginMDocSource {
        public ResultSource(Iterator it, int count) {
            super(it, count);
        }

        public String getDocLabel(int index, MDocument doc) {
            if (!dominantTautomerDistribution) {
                return String.valueOf(index + 1);
            }
            StringBuffer tmpSB = new StringBuffer();
            tmpSB.append("Tautomer: ");
            tmpSB.append(String.valueOf(index + 1));
            tmpSB.append("  Distribution: ");
            tmpSB.append(format(getDominantTautomerDistribution(index)));
            tmpSB.append(" %");
            return tmpSB.toString();
        }
    }

    private class ResultIterator implements Iterator {
        private int index = 0;

        public boolean hasNext() {
            return index < getStructureCount();
        }

        /**
         * The distribution property is set on the molecule using the index before it is advanced,
         * so tautomer i carries distribution i. Once exhausted, next returns null instead of
         * throwing.
         */
        public Object next() {
            if (hasNext()) {
                Molecule mol = getStructure(index);
                MDocument doc = getDocument(mol);
                if (dominantTautomerDistribution) {
                    mol.setProperty(distributionTag,
                            format(getDominantTautomerDistribution(index)));
                }
                index++;
                return doc;
            } else {
                return null;
            }
        }

        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException("Element removal is not supported.");
        }
    }

    public int getStructureCount() {
        // The three single-result modes always report one structure; all-tautomers, dominants and
        // distribution use the engine's count.
        return !takeCanonicalForm && !takeGenericTautomer && !takeMostStableTautomer
                ? tautomerization.getTCount()
                : 1;
    }

    /**
     * The checks follow run's priority, so the stored molecule matches the mode run computed.
     * index is used only in the list modes.
     */
    public Molecule getStructure(int index) {
        Molecule mol = null;
        if (criticalError) {
            mol = inputMolecule;
        } else if (takeCanonicalForm) {
            mol = canonicTautomer;
        } else if (takeGenericTautomer) {
            mol = genericTautomer;
        } else if (takeMostStableTautomer) {
            mol = mostStableTautomer;
        } else {
            mol = tautomerization.getTMolecule(index);
        }
        return mol;
    }

    public Molecule[] getStructures() {
        Molecule[] molecules = new Molecule[getStructureCount()];
        for (int i = 0; i < molecules.length; i++) {
            molecules[i] = getStructure(i);
        }
        return molecules;
    }

    // -------- Interface to calculator plugins.
    public Object[] getResultTypes() {
        // Set in setParameters; defaults to {"structure"}.
        return resultTypes;
    }

    public int getResultDomain(Object type) {
        return 2;
    }

    public int getResultCount(Object type) {
        // Only "structure" yields one result per structure; "structures" and "count" each yield
        // one.
        return type.toString().equalsIgnoreCase("structure")
                ? getStructureCount() : 1;
    }

    public Object getResult(Object type, int index) throws PluginException {
        // Type names match case-insensitively; "structures" returns the whole array as one result.
        String t = type.toString();
        if (t.equalsIgnoreCase("structure")) {
            return getStructure(index);
        } else if (t.equalsIgnoreCase("structures")) {
            return getStructures();
        } else if (t.equalsIgnoreCase("count")) {
            return new Integer(getStructureCount());
        } else {
            throw new PluginException("Unknown type: " + type);
        }
    }

    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        // SMILES for a molecule; for an array, SMILES joined by newlines with none trailing; an
        // Integer prints as decimal text.
        if (result instanceof Molecule) {
            return ((Molecule) result).toFormat("smiles");
        } else if (result instanceof Molecule[]) {
            Molecule[] molecules = (Molecule[]) result;
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < molecules.length; i++) {
                if (i > 0) {
                    sb.append('\n');
                }
                sb.append(molecules[i].toFormat("smiles"));
            }
            return new String(sb);
        } else if (result instanceof Integer) {
            return result.toString();
        } else {
            throw new PluginException("Result should be a molecule or integer object" +
                    "\ninstead of: " + result);
        }
    }

    public String getRemark() {
        // Returns null whenever at least one structure exists.
        return getStructureCount() == 0 ? NO_MULTIPLE_STRUCTURES_REMARK : null;
    }

    public String getErrorMessage() {
        return criticalError
                ? "Inconsistent molecular structure."
                : "";
    }

    //-------- Standardizing the molecule ---------

    public void standardize(Molecule mol) {
        // Standardizes ionic groups before aromatizing, the reverse of ResonancePlugin's order.
        standardizeIonicGroups(mol);
        mol.aromatize(2);

    }

    public boolean isMultiThreadedRunEnabled() {
        return false;
    }
}
