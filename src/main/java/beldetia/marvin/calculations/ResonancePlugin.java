/*
 * Wraps a Tautomerization engine, switched to resonance mode in the constructor, as a calculator
 * plugin that yields either the resonance structures of a molecule or one canonical resonant form.
 * Callers set parameters, then the input molecule is checked and standardized, optionally cut down
 * to its largest fragment. It is handed to the engine through setInputMolecule, and then run
 * computes either the canonical form or the full set. Results are read back by index through
 * getStructure, the result-type methods or the document iterator. All of these branch on the
 * takeCanonicalForm and criticalError state left by run.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.CanonicResonant;
import beldetia.calculations.Tautomerization;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.CGraph;
import beldetia.struc.Molecule;

import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

public class ResonancePlugin extends CalculatorPlugin {
    /**
     * Engine that generates the structures; the configuration setters forward to it, and run and
     * getStructure read from it.
     */
    private Tautomerization tautomerization = null;
    /**
     * Filled by run only in canonical mode, and returned for every index in that mode.
     */
    private Molecule canonicalMolecule = null;
    private boolean takeCanonicalForm = false;
    private boolean inputModified = false;
    /**
     * Kept so getStructure can return the input itself when run has recorded a critical error.
     */
    private Molecule inputMolecule = null;
    private static final String NO_MULTIPLE_STRUCTURES_REMARK =
            "No multiple structures.";
    private static String[] validTypes = {"structure", "structures", "count"};
    /**
     * Result types requested through the "type" parameter; stays {"structure"} when that parameter
     * is absent.
     */
    private Object[] resultTypes = {"structure"};
    private boolean singleFragment = false;
    /**
     * Copied from the engine's flag by run; while true, getStructure returns inputMolecule for any
     * index and getErrorMessage reports an inconsistent structure.
     */
    private boolean criticalError = false;

    public ResonancePlugin() {
        this.tautomerization = new Tautomerization();
        this.tautomerization.setResonantCalc(true);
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
     * The defaults run opposite ways: symfilter and mcontrib stay on unless given as "false",
     * while single and canonical are on only when given as "true", in any case. "max" defaults to
     * 1000, and a non-integer value makes Integer.parseInt throw NumberFormatException.
     */
    public void setParameters(Properties params) throws PluginException {
        singleFragment = "true".equalsIgnoreCase(params.getProperty("single"));
        String tmpType = params.getProperty("type");
        if (tmpType != null) {
            // A list such as "structure,count" gives two entries; empty tokens between commas are
            // skipped, and each token goes through checkType against validTypes before it is
            // stored.
            StringTokenizer st = new StringTokenizer(tmpType, ",");
            resultTypes = new Object[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {
                String resultType = st.nextToken();
                checkType(resultType, validTypes);
                resultTypes[i++] = resultType;
            }
        }
        setSymmetryFiltering(!"false".equalsIgnoreCase(params.getProperty("symfilter", "true")));
        setMaxStructureCount(Integer.parseInt(params.getProperty("max", "1000")));
        setTakeCanonicalForm("true".equalsIgnoreCase(params.getProperty("canonical")));
        setTakeMajorContributors(!"false".equalsIgnoreCase(params.getProperty("mcontrib")));
    }

    public void setSymmetryFiltering(boolean filtering) {
        tautomerization.setSymmetryFiltering(filtering);
    }

    public void setMaxStructureCount(int count) {
        tautomerization.setMaxSpeciesCount(count);
    }

    public void setpH(double pH) {
        // does nothing
    }

    public void setInputMoleculeModified(boolean modified) {
        this.inputModified = modified;
    }

    private boolean isInputMoleculeModified() {
        return inputModified;
    }

    /**
     * Besides the base checks, rejects molecules with R-groups, for which the calculation is not
     * defined.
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
     * Unless the input is flagged as modified, works on the object returned by
     * cloneMoleculeWithDocument rather than on the caller's molecule. In single-fragment mode, a
     * multi-fragment molecule is reduced to its fragment with the most nodes. Ties keep the
     * earlier fragment because the comparison is strict, so fragments of 5, 12 and 12 nodes keep
     * the second one.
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
            // A modifiable input is emptied and refilled with the chosen fragment, so the same
            // object comes back; otherwise the fragment object itself becomes the result.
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
     * Stores the molecule as the error fallback and passes it to the engine; this has to happen
     * before run.
     */
    protected void setInputMolecule(Molecule m) throws PluginException {
        this.inputMolecule = m;
        tautomerization.setMolecule(m);
    }

    public void setTakeCanonicalForm(boolean takeCanonicalForm) {
        this.takeCanonicalForm = takeCanonicalForm;
    }

    public void setTakeMajorContributors(boolean b) {
        tautomerization.setMajorResonantCalc(b);
    }

    /**
     * Throws LicenseException when the isomers license check fails. In canonical mode it builds
     * one canonical resonant structure; otherwise it asks the engine to enumerate structures.
     * Returns false when a critical error was recorded.
     */
    public boolean run() throws PluginException {
        checkLicense();
        if (takeCanonicalForm) {
            canonicalMolecule = calcCanonicResonant(inputMolecule,
                    isInputMoleculeModified());
        } else {
            tautomerization.createDACouples();
            criticalError = tautomerization.getCriticalErrorFlag();
        }
        return !criticalError;
    }

    /**
     * The conserved-parent flag follows whether the input was flagged as modified.
     */
    private Molecule calcCanonicResonant(Molecule m, boolean inputModified) {
        CanonicResonant canonObj = new CanonicResonant();
        canonObj.setMolecule(m);
        canonObj.setParentOfCanonicalStructureConserved(inputModified);
        canonObj.calcCanonicalResonant();
        return canonObj.getCanonicResonant();
    }
    
    public PluginMDocSource getResultSource() throws PluginException {
        return new PluginMDocSource(new ResultIterator(), getStructureCount());
    }
    
    /**
     * Walks indices from 0 up to getStructureCount, wrapping each structure in a document; once
     * exhausted, next returns null rather than throwing.
     */
    private class ResultIterator implements Iterator {
        private int index = 0;
        
        public boolean hasNext() {
            return index<getStructureCount();
        }
        
        public Object next() {
            return hasNext() ? getDocument(getStructure(index++)) : null;
        }

        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException("Element removal is not supported.");
        }
    }

    public int getStructureCount() {
        // Canonical mode always reports one structure; otherwise the engine's count decides.
        return takeCanonicalForm ? 1 : tautomerization.getTCount();
    }

    public Molecule getStructure(int index) {
        Molecule mol = null;
        if (criticalError) {
            mol = inputMolecule;
        } else if (takeCanonicalForm) {
            mol = canonicalMolecule;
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

    public Object[] getResultTypes() {
        return resultTypes;
    }

    /**
     * The same domain value is returned for every result type.
     */
    public int getResultDomain(Object type) {
        return 2;
    }

    /**
     * Only "structure" yields one result per structure; "structures" and "count" each yield a
     * single result.
     */
    public int getResultCount(Object type) {
        return type.toString().equalsIgnoreCase("structure")
                ? getStructureCount() : 1;
    }

    /**
     * Type names match case-insensitively; "structures" returns the whole array as one result and
     * "count" boxes the structure count.
     */
    public Object getResult(Object type, int index) throws PluginException {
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

    /**
     * A molecule becomes SMILES. An array becomes SMILES strings joined by newlines with none at
     * the end, so three molecules give three lines. An Integer prints as decimal text.
     */
    public String getResultAsString(Object type, int index, Object result) throws PluginException {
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

    /**
     * Returns null whenever at least one structure exists.
     */
    public String getRemark() {
        return getStructureCount() == 0 ? NO_MULTIPLE_STRUCTURES_REMARK : null;
    }

    public String getErrorMessage() {
        return criticalError
                ? "Inconsistent molecular structure."
                : "";
    }

    /**
     * Aromatizes before standardizing ionic groups; TautomerizationPlugin applies the same two
     * steps in the reverse order.
     */
    public void standardize(Molecule mol) {
        mol.aromatize(2);
        standardizeIonicGroups(mol);
    }

    public boolean isMultiThreadedRunEnabled() {
        return false;
    }
}
