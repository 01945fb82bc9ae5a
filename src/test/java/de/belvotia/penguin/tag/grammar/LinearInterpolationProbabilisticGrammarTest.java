package de.belvotia.penguin.tag.grammar;

import static org.junit.Assert.assertEquals;

import de.belvotia.chorus.term.Term;
import de.belvotia.penguin.tag.codec.PCrispXmlInputCodec;
import de.belvotia.penguin.tag.derivation.DerivationTree;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

/**
 * Smoothing of the sample grammar with lambda1 0.6, lambda2 0.5 and sigma 1000, so that each
 * value is 0.6*p1 + 0.4*(0.5*p2 + 0.5*p3).
 */
public class LinearInterpolationProbabilisticGrammarTest {
    /**
     * Relative path: the tests run from the project root.
     */
    static final String SAMPLE = "src/test/resources/grammar.xml";
    static final LexiconEntry SLEEPS = new LexiconEntry("sleeps", "intrans");
    static final LexiconEntry SNORES = new LexiconEntry("snores", "intrans");
    static final LexiconEntry JOHN = new LexiconEntry("John", "np");
    static final LexiconEntry OFTEN = new LexiconEntry("often", "vpadv");
    private LinearInterpolationProbabilisticGrammar<Term> grammar;

    @Before
    public void parseSample() throws Exception
    {
        // The arguments are lambda1, lambda2 and sigma, as in the class comment.
        grammar = new LinearInterpolationProbabilisticGrammar<Term>(0.6, 0.5, 1000);
        new PCrispXmlInputCodec().parse(new File(SAMPLE), grammar);
        grammar.initBackoff();
    }

    @Test
    public void mainPreSmoothesTheGrammarFile() throws Exception
    {
        // main prints to System.out; the finally restores it even when main throws, and carriage
        // returns are stripped below so the check holds with any line separator.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            LinearInterpolationProbabilisticGrammar.main(new String[] { SAMPLE });
        } finally {
            System.setOut(out);
        }
        // sleeps, snores, eat, John and Mary are on initial trees; often is not.
        assertEquals("Initial trees...5\ndone\n", printed.toString().replace("\r", ""));
    }

    /**
     * Expected values rounded to six places are checked to 1e-6, exact ones to 1e-9.
     */
    @Test
    public void substitutionIsSmoothedWithTheTreeAndCategoryBackoffs()
    {
        // p1 = 0.5. p2 = (0.5*0.1 + 0.1*0.3) / (0.1 + 0.3) = 0.2 over the anchors sleeps and
        // snores. p3 = 0.2 / (0.1 + 0.3 + 0.2) = 1/3 over all np sites.
        // 0.3 + 0.4*(0.1 + 1/6) = 0.406667
        assertEquals(0.406667, grammar.getSmoothedSubstitutionProbability(SLEEPS, "n2", JOHN), 1e-6);
    }

    @Test
    public void adjunctionIsSmoothedWithTheTreeAndCategoryBackoffs()
    {
        // p1 = 0.2. p2 = (0.2*0.1 + 0.6*0.3) / (0.1 + 0.3) = 0.5. p3 = 0.4 / (0.1 + 0.3 + 0.2)
        // = 2/3 over all vp adjunction sites. 0.12 + 0.4*(0.25 + 1/3) = 0.353333
        assertEquals(0.353333, grammar.getSmoothedAdjunctionProbability(SLEEPS, "n3", OFTEN), 1e-6);
    }

    @Test
    public void noAdjunctionIsSmoothedWithTheTreeAndCategoryBackoffs()
    {
        // p1 = 0.8. p2 = (0.8*0.1 + 0.4*0.3) / (0.1 + 0.3) = 0.5. p3 = 0.5 for vp.
        // 0.48 + 0.4*(0.25 + 0.25) = 0.68
        assertEquals(0.68, grammar.getSmoothedNoAdjunctionProbability(SLEEPS, "n3"), 1e-9);
    }

    @Test
    public void initProbabilityIsSmoothedOverTheSRootedEntries()
    {
        // sleeps, snores and eat are rooted in s: (1000*0.6 + 1) / (1000 + 3)
        assertEquals(601.0 / 1003, grammar.getSmoothedInitProbability(SLEEPS), 1e-9);
        // np trees cannot start a derivation.
        assertEquals(0, grammar.getSmoothedInitProbability(JOHN), 0);
    }

    @Test
    public void preSmootheStoresValuesSmoothedFromTheRawOnes()
    {
        // preSmoothe overwrites the stored values, so the plain getters return smoothed ones from
        // here on.
        grammar.preSmoothe();
        assertEquals(601.0 / 1003, grammar.getInitProbability(SLEEPS), 1e-9);
        // snores comes after sleeps, whose values are smoothed by then; its backoffs still come
        // from the raw values. Substitution: 0.06 + 0.4*(0.1 + 1/6) = 0.166667.
        assertEquals(0.166667, grammar.getSubstitutionProbability(SNORES, "n2", JOHN), 1e-6);
        // No adjunction: 0.24 + 0.4*(0.25 + 0.25) = 0.44. From sleeps's smoothed 0.68 in place of
        // its raw 0.8, p2 would be 0.47 and the value 0.434.
        assertEquals(0.44, grammar.getNoadjoinProbability(SNORES, "n3"), 1e-9);
    }

    @Test
    public void categoryBackoffsCountEachSiteOnce()
    {
        // lambda1 = lambda2 = 0 leaves only the category backoff p3.
        LinearInterpolationProbabilisticGrammar<Term> own = new LinearInterpolationProbabilisticGrammar<Term>(0, 0, 1);
        // Two np substitution sites and two vp internal nodes, to show that each counts once in
        // the category backoff.
        ElementaryTree<Term> ditrans = new ElementaryTree<Term>(ElementaryTreeType.INITIAL);
        ditrans.addNode(null, "t1", "s", NodeType.INTERNAL);
        ditrans.addNode("t1", "t2", "np", NodeType.SUBSTITUTION);
        ditrans.addNode("t1", "t3", "vp", NodeType.INTERNAL);
        ditrans.addNode("t3", "t4", "vp", NodeType.INTERNAL);
        ditrans.addNode("t4", "t5", "v", NodeType.ANCHOR);
        ditrans.addNode("t4", "t6", "np", NodeType.SUBSTITUTION);
        own.addTree("ditrans", ditrans);
        ElementaryTree<Term> np = new ElementaryTree<Term>(ElementaryTreeType.INITIAL);
        np.addNode(null, "k1", "np", NodeType.ANCHOR);
        own.addTree("np", np);
        // Borrows the sample's vpadv tree so that OFTEN's tree exists in this grammar.
        own.addTree("vpadv", grammar.getTree("vpadv"));
        LexiconEntry gives = new LexiconEntry("gives", "ditrans");
        own.addLexiconEntry(gives);
        own.addLexiconEntry(JOHN);
        own.addLexiconEntry(OFTEN);
        own.setSubstParentPrior(gives, "t2", 0.1);
        own.setSubstParentPrior(gives, "t6", 0.3);
        own.setAdjParentPrior(gives, "t3", 0.1);
        own.setAdjParentPrior(gives, "t4", 0.3);
        own.setSubstChildPrior(JOHN, 0.2);
        own.setAdjChildPrior(OFTEN, 0.4);
        own.initBackoff();
        // The two np sites and the two vp nodes of gives each count once: 0.2 / (0.1 + 0.3) and
        // 0.4 / (0.1 + 0.3).
        assertEquals(0.5, own.getSmoothedSubstitutionProbability(gives, "t2", JOHN), 1e-9);
        // Counting each site twice would halve both values, to 0.25 and 0.5.
        assertEquals(1, own.getSmoothedAdjunctionProbability(gives, "t3", OFTEN), 1e-9);
    }

    @Test
    public void treeProbabilityMultipliesInitAndAttachments()
    {
        // The root is attached at no site, so its parent and site are null.
        DerivationTree derivation = new DerivationTree();
        // New entries equal to the parsed ones, so their values are found.
        derivation.addNode(null, null, "d1", new LexiconEntry("sleeps", "intrans"));
        derivation.addNode("d1", "n2", "d2", new LexiconEntry("John", "np"));
        derivation.addNode("d1", "n3", "d3", new LexiconEntry("often", "vpadv"));
        // init 601/1003, substitution of John at n2 0.406667 and adjunction of often at n3
        // 0.353333, as above: 0.599202 * 0.406667 * 0.353333 = 0.086099
        assertEquals(0.086099, grammar.computeTreeProbability(derivation), 1e-6);
    }
}
