package org.teldafen.eliza;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ELIZA: answers by the rules of a script. The script's lines are
 * "pre: from to" and "post: from to" word substitutions (before matching, and on the parts put
 * into a reply), "synon: word other..." synonyms (matched by @word), "quit: word" and
 * "final: text" to end, and "key: word rank" with its "decomp: pattern" and "reasmb: reply"
 * rules. A pattern's * matches any words; a reply's (n) is what the n-th * or @word matched.
 * "reasmb: goto key" uses another key's rules; a decomp starting with $ saves its reply for later
 * (see Mem), used when no key matches.
 */
public class ElizaMain {
  /**
   * Matches a reply's "(n)" placeholder; group 1 is the number n.
   */
  private static final Pattern PART = Pattern.compile("\\((\\d+)\\)");
  private final Map<String, String> pre = new HashMap<String, String>();
  private final Map<String, String> post = new HashMap<String, String>();
  private final Map<String, List<String>> synonyms = new HashMap<String, List<String>>();
  /**
   * Keeps script order; a second "key:" line with the same word replaces the first.
   */
  private final Map<String, Key> keys = new LinkedHashMap<String, Key>();
  private final List<String> quit = new ArrayList<String>();
  private String finalText = "Goodbye.";
  private final Mem mem = new Mem();

  private static class Decomp {
    String[] pattern;
    boolean save;
    List<String> reasmb = new ArrayList<String>();
    /**
     * Index of the reasmb rule to use next; the rules are used in turn and wrap to the first.
     */
    int next;
  }

  private static class Key {
    String word;
    int rank;
    List<Decomp> decomps = new ArrayList<Decomp>();
  }

  /**
   * Reads a script from a file (local) or a URL; answers false when it could not be read.
   */
  public boolean readScript(boolean local, String script) {
    try (Reader r = local ? new FileReader(script, StandardCharsets.UTF_8)
        : new InputStreamReader(new URL(script).openStream(), StandardCharsets.UTF_8);
        BufferedReader in = new BufferedReader(r)) {
      Key key = null;
      Decomp decomp = null;
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        int colon = line.indexOf(':');
        // Lines without a colon, such as blank lines, are ignored.
        if (colon < 0) continue;
        String tag = line.substring(0, colon).trim();
        String rest = line.substring(colon + 1).trim();
        String[] words = rest.split("\\s+");
        if (tag.equals("pre") && words.length > 1) {
          // Takes everything after the first word, so a replacement may be several words: "pre:
          // i'm i am" maps "i'm" to "i am".
          pre.put(words[0], rest.substring(words[0].length()).trim());
        } else if (tag.equals("post") && words.length > 1) {
          post.put(words[0], rest.substring(words[0].length()).trim());
        } else if (tag.equals("synon")) {
          // The group holds the word itself too, so @word also matches word.
          synonyms.put(words[0], List.of(words));
        } else if (tag.equals("quit")) {
          quit.add(rest);
        } else if (tag.equals("final")) {
          finalText = rest;
        } else if (tag.equals("key")) {
          key = new Key();
          key.word = words[0];
          // A missing rank is 0; a rank that is not a number throws, and the catch below answers
          // false with the maps partly filled.
          key.rank = words.length > 1 ? Integer.parseInt(words[1]) : 0;
          keys.put(key.word, key);
        } else if (tag.equals("decomp") && key != null) {
          decomp = new Decomp();
          decomp.save = rest.startsWith("$");
          decomp.pattern = (decomp.save ? rest.substring(1).trim() : rest).split("\\s+");
          key.decomps.add(decomp);
        } else if (tag.equals("reasmb") && decomp != null) {
          decomp.reasmb.add(rest);
        }
      }
      return true;
    } catch (Exception e) {
      System.err.println("ELIZA could not read its script " + script + ": " + e);
      return false;
    }
  }

  /**
   * ELIZA's answer to a line: the first sentence that a key matches gives it, keys of higher rank
   * first; with none, a saved reply or the xnone key's.
   */
  public synchronized String processInput(String s) {
    for (String sentence : s.toLowerCase().replaceAll("[^a-z0-9' .,;!?]", " ").split("[.,;!?]")) {
      // Split again after substitution, because a pre replacement may hold several words.
      String[] words = substitute(sentence.trim().split("\\s+"), pre).split("\\s+");
      // Quit words are compared with the whole sentence after pre substitution.
      if (quit.contains(String.join(" ", words))) {
        return finalText;
      }
      List<Key> found = new ArrayList<Key>();
      for (String word : words) {
        Key key = keys.get(word);
        if (key != null && !found.contains(key)) found.add(key);
      }
      // Higher rank first; the sort is stable, so equal ranks keep their order of first appearance
      // in the sentence.
      found.sort((a, b) -> b.rank - a.rank);
      for (Key key : found) {
        String reply = decompose(key, words);
        if (reply != null) return reply;
      }
    }
    // Reached only when no key in any sentence gave a reply.
    String saved = mem.get();
    if (saved != null) return saved;
    Key none = keys.get("xnone");
    // xnone gets the whole lowercased line, without the punctuation split or pre substitution.
    String reply = none == null ? null : decompose(none, s.toLowerCase().trim().split("\\s+"));
    return reply != null ? reply : "Please go on.";
  }

  private String decompose(Key key, String[] words) {
    for (Decomp d : key.decomps) {
      List<String> parts = new ArrayList<String>();
      // A decomp with no reasmb rules never matches.
      if (d.reasmb.isEmpty() || !match(words, 0, d.pattern, 0, parts)) continue;
      String rule = d.reasmb.get(d.next);
      // The rule rotation advances even when a goto target gives no reply.
      d.next = (d.next + 1) % d.reasmb.size();
      if (rule.startsWith("goto ")) {
        Key other = keys.get(rule.substring(5).trim());
        // A goto's result is final, null included; later decomps of this key are not tried.
        return other == null ? null : decompose(other, words);
      }
      String reply = assemble(rule, parts);
      // A $ decomp's reply goes to memory and matching goes on with the next decomp.
      if (!d.save) return reply;
      mem.save(reply);
    }
    return null;
  }

  /** Matches words from i on against the pattern from j on; parts gets what * and @word matched. */
  private boolean match(String[] words, int i, String[] pattern, int j, List<String> parts) {
    // The pattern must consume every word; a pattern match is always a whole-sentence match.
    if (j == pattern.length) return i == words.length;
    String p = pattern[j];
    if (p.equals("*")) {
      // Tries the shortest span first, empty included, so "* i am *" on "so i am sad" gives parts
      // "so" and "sad".
      for (int end = i; end <= words.length; end++) {
        parts.add(String.join(" ", Arrays.copyOfRange(words, i, end)));
        if (match(words, end, pattern, j + 1, parts)) return true;
        // Drops the capture on backtracking, keeping parts in step with the pattern's * and @word
        // items.
        parts.remove(parts.size() - 1);
      }
      return false;
    }
    if (i == words.length) return false;
    if (p.startsWith("@")) {
      List<String> group = synonyms.getOrDefault(p.substring(1), List.of(p.substring(1)));
      if (!group.contains(words[i])) return false;
      parts.add(words[i]);
      if (match(words, i + 1, pattern, j + 1, parts)) return true;
      parts.remove(parts.size() - 1);
      return false;
    }
    return p.equals(words[i]) && match(words, i + 1, pattern, j + 1, parts);
  }

  private String assemble(String rule, List<String> parts) {
    StringBuilder sb = new StringBuilder();
    Matcher m = PART.matcher(rule);
    while (m.find()) {
      int n = Integer.parseInt(m.group(1));
      // A number outside 1..parts.size() gives an empty string; post applies to the captured
      // words, "my mother" with "post: my your" giving "your mother".
      String part = n >= 1 && n <= parts.size() ? substitute(parts.get(n - 1).split("\\s+"), post) : "";
      // Quoted so that a $ or \ in the captured text is inserted literally.
      m.appendReplacement(sb, Matcher.quoteReplacement(part));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  private static String substitute(String[] words, Map<String, String> table) {
    StringBuilder sb = new StringBuilder();
    for (String w : words) {
      // Skips the empty first word that a split of text with leading spaces gives.
      if (w.isEmpty()) continue;
      if (sb.length() > 0) sb.append(' ');
      sb.append(table.getOrDefault(w, w));
    }
    return sb.toString();
  }
}
