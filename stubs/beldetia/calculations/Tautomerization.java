/*
 * Small replacement for the missing isomer engine, written on CDK's molecule graph. It enumerates
 * tautomers (one hydrogen moved along a path of alternating single and double bonds) or, in
 * resonance mode, resonance structures (a formal charge moved along such a path). It has no pKa
 * model, so pH changes no result, and its energies are sums of average bond enthalpies only.
 */
package beldetia.calculations;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;
import org.openscience.cdk.atomtype.CDKAtomTypeMatcher;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomType;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.QueryBond;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.stereo.Stereocenters;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class Tautomerization {
    /** Average bond enthalpies (kJ/mol), keyed by the two symbols in alphabetical order around the bond. */
    private static final Map<String, Integer> BOND_ENTHALPY = new HashMap<>();
    static {
        String[] table = ("C-C 348 C=C 614 C#C 839 C-H 413 C-N 293 C=N 615 C#N 891 C-O 358 C=O 799 C-S 259 "
                + "C=S 573 H-N 391 H-O 463 H-S 339 N-N 163 N=N 418 N-O 201 N=O 607 O-O 146").split(" ");
        for (int i = 0; i < table.length; i += 2) {
            BOND_ENTHALPY.put(table[i], Integer.valueOf(table[i + 1]));
        }
    }
    /** RT at 298.15 K, in kJ/mol. */
    private static final double RT = 8.314462618e-3 * 298.15;
    private static final SmilesGenerator ATOM_ORDER_SMILES =
            new SmilesGenerator(SmiFlavor.Generic | SmiFlavor.UseAromaticSymbols);
    /** Most stable first: the largest enthalpy sum, ties by the smallest SMILES. */
    private static final Comparator<Molecule> BY_STABILITY =
            Comparator.comparingDouble((Molecule m) -> -enthalpy(m)).thenComparing(m -> m.toFormat("smiles"));

    private Molecule molecule;
    private boolean resonantCalc;
    private boolean majorResonantCalc;
    private boolean symmetryFiltering = true;
    private boolean protectAromacity = true;
    private boolean protectCharge = true;
    private boolean excludeAntiAroma = true;
    private boolean protectDoubleBondStereo;
    private boolean protectAllTetrahedral;
    private boolean protectLabeledTetrahedral;
    private boolean takeDominantTautomers;
    private boolean parentConserved;
    private int maxSpeciesCount = 1000;
    private int pathLength = 4;
    private MProgressMonitor progressMonitor;
    private final List<Molecule> structures = new ArrayList<>();
    private double[] distribution = new double[0];
    private boolean criticalError;

    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    public void setResonantCalc(boolean resonantCalc) {
        this.resonantCalc = resonantCalc;
    }

    public void setMajorResonantCalc(boolean majorResonantCalc) {
        this.majorResonantCalc = majorResonantCalc;
    }

    public void setSymmetryFiltering(boolean symmetryFiltering) {
        this.symmetryFiltering = symmetryFiltering;
    }

    public void setMaxSpeciesCount(int maxSpeciesCount) {
        this.maxSpeciesCount = maxSpeciesCount;
    }

    /** Kept for the plug-ins; there is no pKa model here, so pH changes no result. */
    public void setpH(double pH) {
    }

    public void setTautomerPathLengthCriteria(int pathLength) {
        this.pathLength = pathLength;
    }

    public void protectAromacity(boolean protect) {
        this.protectAromacity = protect;
    }

    public void protectCharge(boolean protect) {
        this.protectCharge = protect;
    }

    public void excludeAntiAroma(boolean exclude) {
        this.excludeAntiAroma = exclude;
    }

    public void setProtectDoubleBondStereo(boolean protect) {
        this.protectDoubleBondStereo = protect;
    }

    public void setProtectAllTetrahedralStereoCenters(boolean protect) {
        this.protectAllTetrahedral = protect;
    }

    public void setProtectLabeledTetrahedralStereoCenters(boolean protect) {
        this.protectLabeledTetrahedral = protect;
    }

    public void setTakeDominantTautomers(boolean take) {
        this.takeDominantTautomers = take;
    }

    public void setParentOfCanonicalStructureConserved(boolean conserved) {
        this.parentConserved = conserved;
    }

    public void setProgressMonitor(MProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
    }

    public int getTCount() {
        return structures.size();
    }

    public Molecule getTMolecule(int index) {
        return structures.get(index);
    }

    public boolean getCriticalErrorFlag() {
        return criticalError;
    }

    /** Percent share of the structure at this index after calcDominantTautomerDistribution. */
    public double getTauDistribution(int index) {
        return distribution[index];
    }

    /**
     * All structures reachable from the input, breadth first with the input first, at most
     * maxSpeciesCount of them. An input that CDK cannot type sets the critical error flag.
     */
    public void createDACouples() {
        structures.clear();
        criticalError = !typeable(molecule.getAtomContainer());
        if (criticalError) {
            return;
        }
        IAtomContainer input = AtomContainerManipulator.suppressHydrogens(
                molecule.cloneMoleculeWithDocument().getAtomContainer());
        Set<String> keys = new HashSet<>(Set.of(key(input)));
        Deque<IAtomContainer> queue = new ArrayDeque<>(List.of(input));
        structures.add(new Molecule(input));
        if (progressMonitor != null) {
            progressMonitor.setMaximum(maxSpeciesCount);
        }
        while (!queue.isEmpty() && structures.size() < maxSpeciesCount
                && (progressMonitor == null || !progressMonitor.isCanceled())) {
            for (IAtomContainer next : steps(queue.poll())) {
                if (structures.size() < maxSpeciesCount && !(!resonantCalc && excludeAntiAroma && antiAromatic(next))
                        && keys.add(key(next))) {
                    structures.add(new Molecule(next));
                    queue.add(next);
                    if (progressMonitor != null) {
                        progressMonitor.setProgress(structures.size());
                    }
                }
            }
        }
        if (progressMonitor != null) {
            progressMonitor.setProgress(maxSpeciesCount);
        }
        if (resonantCalc && majorResonantCalc) {
            // The fewest charged atoms, then the most negative charges on N, O or S.
            Comparator<Molecule> rank = Comparator.comparingInt((Molecule m) -> count(m, a -> a.getFormalCharge() != 0))
                    .thenComparingInt(m -> -count(m, a -> a.getFormalCharge() < 0 && isNOS(a)));
            Molecule best = Collections.min(structures, rank);
            structures.removeIf(m -> rank.compare(m, best) != 0);
        }
        if (takeDominantTautomers) {
            double[] share = shares();
            for (int i = share.length - 1; i >= 0; i--) {
                if (share[i] < 1) {
                    structures.remove(i);
                }
            }
        }
    }

    /** The structure with the smallest unique SMILES; with the parent conserved, the input becomes it. */
    public Molecule createCanonicTautomer() {
        createDACouples();
        if (structures.isEmpty()) {
            return null;
        }
        Molecule canonic = Collections.min(structures, Comparator.comparing((Molecule m) -> m.toFormat("smiles")));
        if (!parentConserved) {
            return canonic;
        }
        molecule.clear();
        molecule.fuse(canonic);
        return molecule;
    }

    /** A query copy of the input whose bonds that differ among the structures match any bond. */
    public Molecule createGenericTautomer() {
        createDACouples();
        if (structures.isEmpty()) {
            return null;
        }
        IAtomContainer input = structures.get(0).getAtomContainer();
        QueryAtomContainer query = QueryAtomContainer.create(input, Expr.Type.ALIPHATIC_ELEMENT,
                Expr.Type.AROMATIC_ELEMENT, Expr.Type.SINGLE_OR_AROMATIC, Expr.Type.ALIPHATIC_ORDER);
        for (int i = 0; i < input.getBondCount(); i++) {
            for (Molecule m : structures) {
                if (m.getAtomContainer().getBond(i).getOrder() != input.getBond(i).getOrder()) {
                    ((QueryBond) query.getBond(i)).setExpression(new Expr(Expr.Type.TRUE));
                }
            }
        }
        return new Molecule(query);
    }

    public Molecule calcMostStableTautomer() {
        createDACouples();
        structures.sort(BY_STABILITY);
        return structures.isEmpty() ? null : structures.get(0);
    }

    /** Sorts the structures by their Boltzmann share at 298.15 K, largest first. */
    public void calcDominantTautomerDistribution() {
        createDACouples();
        structures.sort(BY_STABILITY);
        distribution = shares();
    }

    private double[] shares() {
        double[] energy = structures.stream().mapToDouble(Tautomerization::enthalpy).toArray();
        double top = Arrays.stream(energy).max().orElse(0);
        double[] weight = Arrays.stream(energy).map(e -> Math.exp((e - top) / RT)).toArray();
        double sum = Arrays.stream(weight).sum();
        return Arrays.stream(weight).map(w -> 100 * w / sum).toArray();
    }

    private static double enthalpy(Molecule m) {
        double sum = 0;
        for (IBond bond : m.getAtomContainer().bonds()) {
            sum += bondEnthalpy(bond.getBegin().getSymbol(), bond.getEnd().getSymbol(), bond.getOrder());
        }
        for (IAtom atom : m.getAtomContainer().atoms()) {
            sum += atom.getImplicitHydrogenCount() * bondEnthalpy(atom.getSymbol(), "H", IBond.Order.SINGLE);
        }
        return sum;
    }

    private static int bondEnthalpy(String a, String b, IBond.Order order) {
        String sign = order == IBond.Order.SINGLE ? "-" : order == IBond.Order.DOUBLE ? "=" : "#";
        return BOND_ENTHALPY.getOrDefault(a.compareTo(b) < 0 ? a + sign + b : b + sign + a, 0);
    }

    /** The structures one step away: from each donor, every path that ends on an acceptor. */
    private List<IAtomContainer> steps(IAtomContainer ac) {
        List<IAtomContainer> out = new ArrayList<>();
        for (IAtom donor : ac.atoms()) {
            if (isDonor(ac, donor)) {
                walk(ac, new ArrayList<>(List.of(donor)), new ArrayList<>(), out);
            }
        }
        return out;
    }

    /** Extends the path by a bond of the order that alternation needs; a double bond may end it. */
    private void walk(IAtomContainer ac, List<IAtom> atoms, List<IBond> bonds, List<IAtomContainer> out) {
        IAtom last = atoms.get(atoms.size() - 1);
        IBond.Order wanted = bonds.size() % 2 == 0 ? IBond.Order.SINGLE : IBond.Order.DOUBLE;
        for (IBond bond : last.bonds()) {
            IAtom next = bond.getOther(last);
            if (bond.getOrder() != wanted || atoms.contains(next) || !(resonantCalc || bondAllowed(ac, bond))) {
                continue;
            }
            atoms.add(next);
            bonds.add(bond);
            if (wanted == IBond.Order.DOUBLE && isAcceptor(ac, atoms.get(0), next)) {
                out.add(shift(ac, atoms, bonds));
            }
            if (bonds.size() < pathLength) {
                walk(ac, atoms, bonds, out);
            }
            atoms.remove(atoms.size() - 1);
            bonds.remove(bonds.size() - 1);
        }
    }

    /** A copy with the path's bond orders swapped and the H or the charge moved from its start to its end. */
    private IAtomContainer shift(IAtomContainer ac, List<IAtom> atoms, List<IBond> bonds) {
        IAtomContainer copy = new Molecule(ac).cloneMoleculeWithDocument().getAtomContainer();
        for (IBond bond : bonds) {
            IBond swapped = copy.getBond(ac.indexOf(bond));
            swapped.setOrder(swapped.getOrder() == IBond.Order.SINGLE ? IBond.Order.DOUBLE : IBond.Order.SINGLE);
        }
        IAtom donor = copy.getAtom(ac.indexOf(atoms.get(0)));
        IAtom acceptor = copy.getAtom(ac.indexOf(atoms.get(atoms.size() - 1)));
        if (resonantCalc) {
            acceptor.setFormalCharge(acceptor.getFormalCharge() + donor.getFormalCharge());
            donor.setFormalCharge(0);
        } else {
            donor.setImplicitHydrogenCount(donor.getImplicitHydrogenCount() - 1);
            acceptor.setImplicitHydrogenCount(acceptor.getImplicitHydrogenCount() + 1);
        }
        new Molecule(copy).aromatize(2);
        return copy;
    }

    private boolean isDonor(IAtomContainer ac, IAtom atom) {
        int charge = atom.getFormalCharge();
        if (resonantCalc) {
            return charge < 0 || (charge > 0 && atom.getAtomicNumber() == 6);
        }
        return isCNOS(atom) && atom.getImplicitHydrogenCount() > 0 && (!protectCharge || charge == 0)
                && ac.getMaximumBondOrder(atom) == IBond.Order.SINGLE && !stereoProtected(ac, atom);
    }

    private boolean isAcceptor(IAtomContainer ac, IAtom donor, IAtom atom) {
        return resonantCalc || (isCNOS(atom) && (isNOS(donor) || isNOS(atom))
                && (!protectCharge || atom.getFormalCharge() == 0) && !stereoProtected(ac, atom));
    }

    private boolean bondAllowed(IAtomContainer ac, IBond bond) {
        if (protectAromacity && bond.isAromatic()) {
            return false;
        }
        for (IStereoElement<?, ?> se : ac.stereoElements()) {
            if (protectDoubleBondStereo && se instanceof IDoubleBondStereochemistry
                    && ((IDoubleBondStereochemistry) se).getStereoBond().equals(bond)
                    && bond.getOrder() == IBond.Order.DOUBLE) {
                return false;
            }
        }
        return true;
    }

    /** A given tetrahedral centre, or with all of them protected, a possible one. */
    private boolean stereoProtected(IAtomContainer ac, IAtom atom) {
        for (IStereoElement<?, ?> se : ac.stereoElements()) {
            if (protectLabeledTetrahedral && se instanceof ITetrahedralChirality
                    && ((ITetrahedralChirality) se).getChiralAtom().equals(atom)) {
                return true;
            }
        }
        if (!protectAllTetrahedral) {
            return false;
        }
        Stereocenters centres = Stereocenters.of(ac);
        int index = ac.indexOf(atom);
        return centres.elementType(index) == Stereocenters.Type.Tetracoordinate && centres.isStereocenter(index);
    }

    /** True with a 4- or 8-ring in which every atom has a double bond. */
    private static boolean antiAromatic(IAtomContainer ac) {
        try {
            for (int[] path : Cycles.all(ac, 8).paths()) {
                int size = path.length - 1;
                int doubles = 0;
                for (int i = 0; i < size; i++) {
                    if (ac.getBond(ac.getAtom(path[i]), ac.getAtom(path[i + 1])).getOrder() == IBond.Order.DOUBLE) {
                        doubles++;
                    }
                }
                if ((size == 4 || size == 8) && 2 * doubles == size) {
                    return true;
                }
            }
            return false;
        } catch (CDKException e) {
            throw new IllegalStateException(e);
        }
    }

    /** False when CDK's atom typer can't type an atom, as with a five-bonded carbon. */
    private static boolean typeable(IAtomContainer ac) {
        try {
            for (IAtomType type : CDKAtomTypeMatcher.getInstance(ac.getBuilder()).findMatchingAtomTypes(ac)) {
                if (type == null || "X".equals(type.getAtomTypeName())) {
                    return false;
                }
            }
            return true;
        } catch (CDKException e) {
            return false;
        }
    }

    private String key(IAtomContainer ac) {
        if (symmetryFiltering) {
            return new Molecule(ac).toFormat("smiles");
        }
        try {
            return ATOM_ORDER_SMILES.create(ac);
        } catch (CDKException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int count(Molecule m, Predicate<IAtom> test) {
        int n = 0;
        for (IAtom atom : m.getAtomContainer().atoms()) {
            if (test.test(atom)) {
                n++;
            }
        }
        return n;
    }

    private static boolean isNOS(IAtom atom) {
        int z = atom.getAtomicNumber();
        return z == 7 || z == 8 || z == 16;
    }

    private static boolean isCNOS(IAtom atom) {
        return atom.getAtomicNumber() == 6 || isNOS(atom);
    }
}
