/*
 * Reads an XML grammar file into a ProbabilisticGrammar in four passes over the root's direct
 * children. The passes take, in turn, tree elements with their nested nodes, entry elements
 * registered in the lexicon, the same entry elements again for their probabilities, priors and
 * sites, and last the per-category no-adjunction values. The order is needed: an entry is rejected
 * unless its tree came from the first pass, and a child names entries that the second pass
 * registered. Helpers read required attributes, optional numbers and enum types, and raise
 * ParserException naming the element's tag.
 */
package de.belvotia.penguin.tag.codec;

import de.belvotia.chorus.term.Term;
import de.belvotia.penguin.tag.grammar.ElementaryTree;
import de.belvotia.penguin.tag.grammar.ElementaryTreeType;
import de.belvotia.penguin.tag.grammar.LexiconEntry;
import de.belvotia.penguin.tag.grammar.NodeType;
import de.belvotia.penguin.tag.grammar.ProbabilisticGrammar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads a probabilistic grammar from an XML file: its elementary trees, its lexicon entries with
 * their probabilities and priors, and the no-adjunction probability of each category.
 */
public class PCrispXmlInputCodec {
    /**
     * Values go into the given grammar as they are read, so after a ParserException it keeps what
     * earlier passes added. A file that cannot be opened surfaces as IOException from the DOM
     * parser.
     */
    public void parse(File file, ProbabilisticGrammar<Term> grammar) throws ParserException, IOException
    {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        } catch(ParserConfigurationException | SAXException e) {
            throw new ParserException("<grammar> in " + file + " is not well-formed: " + e.getMessage());
        }

        for(Element treeElement : children(root, "tree"))
        {
            String name = attribute(treeElement, "name");
            ElementaryTree<Term> tree = new ElementaryTree<Term>(type(treeElement, ElementaryTreeType.class));
            // Top-level node elements get a null parent and so become the tree's root; addNodes
            // then walks the nested ones.
            addNodes(treeElement, null, tree);
            grammar.addTree(name, tree);
        }

        // All entries are known before any probability is read, so a child may name an entry
        // that comes later in the file.
        for(Element entryElement : children(root, "entry"))
        {
            LexiconEntry entry = new LexiconEntry(attribute(entryElement, "word"), attribute(entryElement, "tree"));
            // Since every tree was added in the first pass, a tree element may follow its entries
            // in the file; only a name with no tree element at all fails.
            if(grammar.getTree(entry.tree) == null)
                throw new ParserException("<entry> names the undefined tree " + entry.tree);
            grammar.addLexiconEntry(entry);
        }

        for(Element entryElement : children(root, "entry"))
        {
            LexiconEntry entry = entry(entryElement, grammar);
            // A left-out attribute stores 0, the same value the grammar returns for one never set.
            grammar.setInitProbability(entry, number(entryElement, "init"));
            grammar.setSubstChildPrior(entry, number(entryElement, "substchildprior"));
            grammar.setAdjChildPrior(entry, number(entryElement, "adjchildprior"));
            for(Element site : children(entryElement, "substitution"))
            {
                String node = attribute(site, "node");
                grammar.setSubstParentPrior(entry, node, number(site, "prior"));
                // Each child must name a registered entry by word and tree; for example word x on
                // tree t with no such entry raises "<child> names the undefined entry x on t".
                for(Element child : children(site, "child"))
                    grammar.setSubstitutionProbability(entry, node, entry(child, grammar), number(child, "probability"));
            }
            for(Element site : children(entryElement, "adjunction"))
            {
                // node is read before any number, so an adjunction element without node fails on
                // that even when it has a prior.
                String node = attribute(site, "node");
                grammar.setAdjParentPrior(entry, node, number(site, "prior"));
                grammar.setNoadjoinProbability(entry, node, number(site, "noadjoin"));
                for(Element child : children(site, "child"))
                    grammar.setAdjunctionProbability(entry, node, entry(child, grammar), number(child, "probability"));
            }
        }

        for(Element noadjoin : children(root, "noadjoin"))
            grammar.setNoadjGivenCatProbability(attribute(noadjoin, "category"), number(noadjoin, "probability"));
    }

    /** Adds the node elements below element to the tree, below the node parent. */
    private static void addNodes(Element element, String parent, ElementaryTree<Term> tree) throws ParserException
    {
        // Recursing before moving to the next sibling adds nodes in document pre-order, so the
        // tree's node list follows the order of node elements in the file.
        for(Element nodeElement : children(element, "node"))
        {
            String name = attribute(nodeElement, "name");
            tree.addNode(parent, name, attribute(nodeElement, "label"), type(nodeElement, NodeType.class));
            addNodes(nodeElement, name, tree);
        }
    }

    /**
     * Only direct children count, in document order; text, comments and deeper elements are
     * skipped, so child elements are found per site, not across the whole entry.
     */
    private static List<Element> children(Element element, String tag)
    {
        List<Element> ret = new ArrayList<Element>();
        for(Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if(child instanceof Element && ((Element) child).getTagName().equals(tag))
                ret.add((Element) child);
        }
        return ret;
    }

    private static String attribute(Element element, String name) throws ParserException
    {
        // DOM getAttribute gives an empty string for an absent attribute, so presence is checked
        // first to report it as missing.
        if(!element.hasAttribute(name))
            throw new ParserException("<" + element.getTagName() + "> has no " + name);
        return element.getAttribute(name);
    }

    /** The number in the attribute, or 0 where it is left out. */
    private static double number(Element element, String name) throws ParserException
    {
        // Absent is 0, but a present value that does not parse, an empty one included, is an
        // error.
        if(!element.hasAttribute(name))
            return 0;
        try {
            return Double.parseDouble(element.getAttribute(name));
        } catch(NumberFormatException e) {
            throw new ParserException("<" + element.getTagName() + "> has the " + name
                    + " \"" + element.getAttribute(name) + "\", which is not a number");
        }
    }

    /** The constant of the enum whose name, in lower case, is the element's type. */
    private static <T extends Enum<T> > T type(Element element, Class<T> types) throws ParserException
    {
        String word = attribute(element, "type");
        for(T type : types.getEnumConstants())
        {
            // Case-sensitive against the lower-cased constant: "initial" matches INITIAL,
            // "Initial" does not; Locale.ROOT keeps lower-casing independent of the default
            // locale.
            if(type.name().toLowerCase(Locale.ROOT).equals(word))
                return type;
        }
        throw new ParserException("<" + element.getTagName() + "> has the unknown type " + word);
    }

    /** The defined lexicon entry that the element names with its word and tree. */
    private static LexiconEntry entry(Element element, ProbabilisticGrammar<Term> grammar) throws ParserException
    {
        String word = attribute(element, "word");
        String tree = attribute(element, "tree");
        LexiconEntry entry = grammar.getLexiconEntry(word, tree);
        // getLexiconEntry gives null both for an unknown word and for a known word on another
        // tree, and both get this message.
        if(entry == null)
            throw new ParserException("<" + element.getTagName() + "> names the undefined entry " + word + " on " + tree);
        return entry;
    }
}
