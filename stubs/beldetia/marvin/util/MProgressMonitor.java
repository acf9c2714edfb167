/*
 * Stand-in for the host program's progress monitor: what a calculation reports to.
 */
package beldetia.marvin.util;

public interface MProgressMonitor {
    void setMaximum(int max);

    void setProgress(int progress);

    boolean isCanceled();
}
