/*
 * Keeps a first-in-first-out queue of up to 20 strings: save appends while there is room, and get
 * removes and returns the oldest, or null when the queue is empty.
 */
package org.teldafen.eliza;

public class Mem {
    final int memMax = 20;
    String[] memory = new String[memMax];
    int memTop = 0;
    /**
     * Saves the text; entries past 20 are dropped.
     */
    public void save(String text) {
        if (memTop < memMax) {
            memory[memTop++] = new String(text);
        }
    }
    public String get() {
        if (memTop == 0) {
            return null;
        }
        String m = memory[0];
        // Shifts the entries left by one so that index 0 holds the next oldest.
        for (int i = 0; i < memTop-1; i++) {
            memory[i] = memory[i+1];
        }
        memTop--;
        return m;
    }
}
