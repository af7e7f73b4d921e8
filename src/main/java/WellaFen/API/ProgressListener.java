/*
 * Receives integer progress updates and a separate, argument-free completion callback.
 */
package WellaFen.API;

public interface ProgressListener {
    void onProgress(int pct);

    void onComplete();
}
