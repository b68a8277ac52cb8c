/*
 * Loads the script into one shared ElizaMain on the first getEliza call; later calls return that
 * same instance.
 */
package org.teldafen.eliza;

public class ElizaStatic {
  private static ElizaMain eliza = new ElizaMain();
  private static boolean loaded = false;
  
  public static synchronized ElizaMain getEliza() {
    if (!loaded) {
      loadScript();
      loaded = true;
    }
    return eliza;
  }

  public static void loadScript() {
    eliza.readScript(false, "http://localhost:8088/eliza/script");
  }
}
