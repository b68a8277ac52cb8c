/*
 * Each test writes the script below to a temporary file, loads it into a fresh ElizaMain and feeds
 * lines to processInput, so every expected reply follows from the script's substitutions,
 * synonyms, key ranks, goto, memory and quit rules.
 */
package org.teldafen.eliza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** ELIZA's rules, on a small script of the test's own. */
public class ElizaMainTest
{
	/**
	 * Key am has rank 2 and my has rank 1, so a line holding both answers by am; the $
	 * decomposition under my gives no reply at once but is replayed later, and the two reasmbs of
	 * * my * take turns.
	 */
	private static final String SCRIPT = String.join("\n",
			"final: Goodbye.", "quit: bye", "pre: im i am", "post: my your", "post: i you", "synon: sad unhappy",
			"key: xnone", "  decomp: *", "    reasmb: Go on.",
			"key: sorry", "  decomp: *", "    reasmb: goto xnone",
			"key: am 2", "  decomp: * i am @sad *", "    reasmb: Why are you (2)?",
			"key: my 1", "  decomp: $ * my *", "    reasmb: Earlier you said your (2).",
			"  decomp: * my *", "    reasmb: Your (2)?", "    reasmb: Why your (2)?");

	private static ElizaMain eliza() throws Exception
	{
		Path script = Files.createTempFile("eliza", ".txt");
		Files.writeString(script, SCRIPT);
		ElizaMain eliza = new ElizaMain();
		assertTrue(eliza.readScript(true, script.toString()));
		return eliza;
	}

	@Test
	public void decompositionAndReassemblyWithSubstitutions() throws Exception
	{
		ElizaMain eliza = eliza();
		// pre turns Im into i am, and unhappy fits @sad as its synonym, so (2) is unhappy.
		assertEquals("Why are you unhappy?", eliza.processInput("Im unhappy"));
		assertEquals("Why are you sad?", eliza.processInput("My cat says I am sad!"));
		// post turns my into your inside (2), which is friend hates my cat, because the leading *
		// matched nothing.
		assertEquals("Your friend hates your cat?", eliza.processInput("My friend hates my cat"));
		// This is the second use of * my *, so its second reassembly answers.
		assertEquals("Why your dog?", eliza.processInput("my dog"));
		assertEquals("Go on.", eliza.processInput("sorry"));
		assertEquals("Goodbye.", eliza.processInput("bye"));
	}

	@Test
	public void rememberedRepliesComeBackWhenNoKeyMatches() throws Exception
	{
		ElizaMain eliza = eliza();
		eliza.processInput("my dog bites");
		// The remembered reply comes back once when no key matches; after that, xnone answers.
		assertEquals("Earlier you said your dog bites.", eliza.processInput("the weather is fine"));
		assertEquals("Go on.", eliza.processInput("the weather is fine"));
	}

	@Test
	public void aScriptThatCannotBeReadIsReported()
	{
		assertFalse(new ElizaMain().readScript(true, "/no/such/script"));
	}
}
