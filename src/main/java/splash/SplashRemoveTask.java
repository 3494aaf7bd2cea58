/*
 * Runnable that removes the splash; showSplash posts it with a 10 s delay.
 */
package splash;

public class SplashRemoveTask implements Runnable {

  @Override
  public void run() {
    SplashManager.removeSplash();
  }
}
