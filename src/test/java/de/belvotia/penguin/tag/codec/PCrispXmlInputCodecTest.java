/*
 * JUnit 4 tests of the XML grammar reader. One parses the sample grammar file and checks tree
 * shape, word order and stored values. The other writes broken documents to temporary files,
 * expects each to fail with a ParserException naming the offending element and a detail, and
 * expects IOException for a file that does not exist.
 */
package de.belvotia.penguin.tag.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.belvotia.chorus.term.Term;
import de.belvotia.penguin.tag.grammar.ElementaryTree;
import de.belvotia.penguin.tag.grammar.ElementaryTreeType;
import de.belvotia.penguin.tag.grammar.LexiconEntry;
import de.belvotia.penguin.tag.grammar.NodeType;
import de.belvotia.penguin.tag.grammar.ProbabilisticGrammar;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PCrispXmlInputCodecTest {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void parseReadsTreesEntriesAndProbabilities() throws Exception
    {
        ProbabilisticGrammar<Term> grammar = new ProbabilisticGrammar<Term>();
        // The path is relative, so the test must run from the project directory.
        new PCrispXmlInputCodec().parse(new File("src/test/resources/grammar.xml"), grammar);
        ElementaryTree<Term> intrans = grammar.getTree("intrans");
        assertEquals(ElementaryTreeType.INITIAL, intrans.getType());
        assertEquals("n1", intrans.getRoot());
        // Node order is the document pre-order that addNodes produces.
        assertEquals(Arrays.asList("n1", "n2", "n3", "n4"), intrans.getAllNodes());
        assertEquals("vp", intrans.getNodeLabel("n3"));
        assertEquals(NodeType.SUBSTITUTION, intrans.getNodeType("n2"));
        assertEquals(NodeType.FOOT, grammar.getTree("vpadv").getNodeType("a2"));
        // Words come back in first-appearance order because the lexicon is a LinkedHashMap.
        assertEquals(Arrays.asList("sleeps", "snores", "eat", "John", "Mary", "often"),
                new ArrayList<String>(grammar.getAllWords()));

        LexiconEntry snores = grammar.getLexiconEntry("snores", "intrans");
        // Built fresh rather than looked up; it still matches the stored keys because LexiconEntry
        // compares by word and tree.
        LexiconEntry john = new LexiconEntry("John", "np");
        assertEquals(0.2, grammar.getInitProbability(snores), 0);
        assertEquals(0.1, grammar.getSubstChildPrior(snores), 0);
        // 0 is what both a left-out attribute and a value never set give.
        assertEquals(0, grammar.getAdjChildPrior(snores), 0);
        assertEquals(0.3, grammar.getSubstParentPrior(snores, "n2"), 0);
        assertEquals(0.1, grammar.getSubstitutionProbability(snores, "n2", john), 0);
        assertEquals(0.3, grammar.getAdjParentPrior(snores, "n3"), 0);
        assertEquals(0.4, grammar.getNoadjoinProbability(snores, "n3"), 0);
        assertEquals(0.6, grammar.getAdjunctionProbability(snores, "n3", new LexiconEntry("often", "vpadv")), 0);
        assertEquals(0.5, grammar.getNoadjGivenCatProbability("vp"), 0);
    }

    @Test
    public void parseRejectsBrokenFiles() throws Exception
    {
        // An unclosed root is a syntax error that the reader wraps.
        assertError("<grammar>", "<grammar>", "not well-formed");
        assertError("<grammar><tree type=\"initial\"/></grammar>", "<tree>", "name");
        assertError("<grammar><tree name=\"t\" type=\"initial\"><node name=\"n\" type=\"internal\"/></tree></grammar>",
                "<node>", "label");
        // "leaf" is not the lower-cased name of any NodeType constant.
        assertError("<grammar><tree name=\"t\" type=\"initial\"><node name=\"n\" label=\"s\" type=\"leaf\"/></tree></grammar>",
                "<node>", "leaf");
        // The entry names a tree that has no tree element.
        assertError("<grammar><entry word=\"w\" tree=\"t\"/></grammar>", "<entry>", "undefined tree t");
        assertError("<grammar><tree name=\"t\" type=\"initial\"/><entry word=\"w\" tree=\"t\">"
                + "<substitution node=\"n\"><child word=\"x\" tree=\"t\"/></substitution></entry></grammar>",
                "<child>", "x on t");
        // node is read before prior, so its absence is the error reported.
        assertError("<grammar><tree name=\"t\" type=\"initial\"/><entry word=\"w\" tree=\"t\">"
                + "<adjunction prior=\"0.1\"/></entry></grammar>", "<adjunction>", "node");
        assertError("<grammar><tree name=\"t\" type=\"initial\"/><entry word=\"w\" tree=\"t\" init=\"high\"/></grammar>",
                "<entry>", "high");
        assertError("<grammar><noadjoin probability=\"0.5\"/></grammar>", "<noadjoin>", "category");
        // A file that does not exist surfaces as IOException, not ParserException.
        assertThrows(IOException.class, () -> new PCrispXmlInputCodec().parse(
                new File(folder.getRoot(), "missing.xml"), new ProbabilisticGrammar<Term>()));
    }

    private void assertError(String xml, String element, String detail) throws IOException
    {
        // Each call gets its own file, so the calls in one test do not overwrite each other.
        File file = folder.newFile();
        Files.writeString(file.toPath(), xml);
        ParserException e = assertThrows(ParserException.class,
                () -> new PCrispXmlInputCodec().parse(file, new ProbabilisticGrammar<Term>()));
        // The full message is the failure text, so a mismatch shows what was actually thrown.
        assertTrue(e.getMessage(), e.getMessage().contains(element) && e.getMessage().contains(detail));
    }
}
