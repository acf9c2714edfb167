package beldetia.marvin.calculations;

import beldetia.calculations.Tautomerization;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.ProgressObserver;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Superclass for plugins with multiple calculated structures.
 */
public abstract class MultiformPlugin extends CalculatorPlugin {

  protected Tautomerization tautomerizer = null;
  private static final String noStructuresMessage = "No multiple structures."; //NOI18N
  private static String[] typeNames = {"structure", "structures", "count"}; //NOI18N
  private Object[] types = {"structure"}; //NOI18N
  private boolean single = false;

  @Override
  public boolean matchesKey(final String variant) {
    return "abS2j34T".equals(variant); //NOI18N
  }

  /**
   * Returns true, if this instance of the plugin is used for
   * "all tautomers" calculation.
   */
  @Override
  public boolean isMultiple() {
    // Multiple mode is the default; only an explicit "single" of "true" turns it off.
    return !single;
  }

  public MultiformPlugin() {
    tautomerizer = new Tautomerization();
  }

  public void setProgressObserver(ProgressObserver observer) {
    tautomerizer.setProgressObserver(observer);
  }

  /**
   * Name and value pairs:
   * <table>
   *   <tr><th>Name</th><th>possible values</th><th>default</th></tr>
   *   <tr><td>single</td><td>true/false</td><td>false</td></tr>
   *   <tr><td>type</td><td>structure/ structures/ count</td><td>structure</td></tr>
   *   <tr><td>symfilter</td><td>true/false</td><td>true</td></tr>
   *   <tr><td>considerpH</td><td>true/false</td><td>true</td></tr>
   *   <tr><td>pH</td><td>number</td><td></td></tr>
   * </table>
   * @param props The properties from the preferences.
   * @throws PluginException Thrown, if the type property value
   *  is different from the known types: structure/structures/count.
   */
  @Override
  public void configure(Properties props) throws PluginException {
  	// Any value other than "true" in any case, including a missing one, leaves multiple mode on.
  	single = "true".equalsIgnoreCase(props.getProperty("single")); //NOI18N
  	//types
  	String val = props.getProperty("type"); //NOI18N
  	// Without a "type" property the previous types are kept. An empty value gives zero tokens and
  	// so an empty types array.
  	if (val != null) {
  		StringTokenizer st = new StringTokenizer(val, ","); //NOI18N
  		types = new Object[st.countTokens()];
  		int ti = 0;
  		while (st.hasMoreTokens()) {
        String t = st.nextToken();
        // Each token is checked against typeNames before it is stored, so unknown names throw
        // PluginException here.
        checkType(t, typeNames);
  			types[ti++] = t;
  		}
  	}
    // The symmetry filter stays on unless the property is exactly "false", ignoring case.
    boolean doSymFilter = !"false".equalsIgnoreCase(props.getProperty("symfilter")); //NOI18N
    setSymmetryFilter(doSymFilter);
    // NaN is what reaches setPh when considerpH is "false" or pH is missing or empty.
    double pH = Double.NaN;
    boolean considerPh = !"false".equalsIgnoreCase(props.getProperty("considerpH")); //NOI18N
    if (considerPh) {
      String pHstr = props.getProperty("pH"); //NOI18N
      if ((pHstr != null) && (pHstr.length() > 0)) {
        // A non-numeric pH throws NumberFormatException, not PluginException.
        pH = Double.valueOf(pHstr).doubleValue();
      }
    }
    setPh(pH);
  }

  /**
   * Sets symmetry filter.
   */
  public void setSymmetryFilter(boolean symFilter) {
    tautomerizer.setSymmetryFilter(symFilter);
  }

  /**
   * Sets pH.
   */
  public void setPh(double pH) {
    tautomerizer.setpH(pH);
  }

  /**
   * @throws PluginException If the input molecule contains R-groups.
   */
  @Override
  public void checkMolecule(final Molecule mol) throws PluginException {
    super.checkMolecule(mol);
    if (CalculatorPlugin.hasRgroups(mol)) {
      throw new PluginException("Calculation is not defined for molecules with R-groups."); //NOI18N
    }
  }

  /**
   * Passes the input molecule to the tautomerizer.
   */
  protected void calculate(Molecule mol) throws PluginException {
    tautomerizer.setMolecule(mol);
  }

  @Override
  public boolean run() throws PluginException {
    prepareRun();
    tautomerizer.calculate();
    return true;
  }

  /**
   * @return The number of calculated structures.
   */
  public int getCount() {
    return tautomerizer.getStructureCount();
  }

  public Molecule getMolecule(int n) {
    return tautomerizer.getStructure(n);
  }

  public Molecule[] getMolecules() {
    // The array is sized from the count at call time, so call this only after run().
    Molecule ret[] = new Molecule[getCount()];
    for (int i = 0; i < ret.length; i++) {
      ret[i] = tautomerizer.getStructure(i);
    }
    return ret;
  }

  @Override
  public Object[] getTypes() {
    return types;
  }

  @Override
  public int getArity(Object type) {
    return 2;
  }

  @Override
  public int countOf(Object type) {
    // Only "structure" yields one value per structure; every other type yields a single value.
    return type.toString().equalsIgnoreCase("structure") ? getCount() : 1; //NOI18N
  }

  @Override
  public Object getValue(Object type, int n) throws PluginException {
    String t = type.toString();
    if (t.equalsIgnoreCase("structure")) //NOI18N
      return getMolecule(n);
    if (t.equalsIgnoreCase("structures")) //NOI18N
      return getMolecules();
    if (t.equalsIgnoreCase("count")) //NOI18N
      return new Integer(getCount());
    throw new PluginException("Unknown type: " + type); //NOI18N
  }

  @Override
  public String formatResult(Object type, int n, Object value) throws PluginException {
    if (value instanceof Molecule)
      return ((Molecule) value).toFormat("smiles"); //NOI18N
    if (value instanceof Molecule[]) {
      Molecule mols[] = (Molecule[]) value;
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < mols.length; i++) {
        if (i > 0)
          sb.append('\n');
  	     sb.append(mols[i].toFormat("smiles")); //NOI18N
      }
      return new String(sb);
    }
    if (value instanceof Integer)
      return value.toString();
    throw new PluginException("Result should be a molecule or integer object\n" + "instead of: " + value); //NOI18N
  }

  @Override
  public String getErrorMessage() {
    // Null means no error; zero structures is reported as a failure.
    return getCount() == 0 ? noStructuresMessage : null;
  }

  /**
   * Prepares molecule for calculation.
   */
  @Override
  public void prepareMolecule(Molecule mol) {
    mol.aromatize(1);
    CalculatorPlugin.prepareStructure(mol);
  }

}
