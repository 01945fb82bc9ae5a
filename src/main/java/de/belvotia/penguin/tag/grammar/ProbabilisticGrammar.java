/*
 * Holds a grammar in three maps: trees by name, the lexicon nested by word then tree name, and one
 * map for every number. Each getter and setter pair builds the same key, a kind string followed by
 * its arguments, through get and set. Lookups therefore rest on List and LexiconEntry equality,
 * not identity, so a freshly built entry with the same word and tree finds the stored values. A
 * key never set reads as 0.
 */
package de.belvotia.penguin.tag.grammar;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A probabilistic tree-adjoining grammar: elementary trees by name, a lexicon of the entries that
 * anchor them, and the probabilities and priors of those entries. A value never set is 0.
 */
public class ProbabilisticGrammar<E> {
    /**
     * Adding a tree under a name already present replaces the earlier tree.
     */
    private Map<String, ElementaryTree<E> > trees = new HashMap<String, ElementaryTree<E> >();
    /**
     * Per word, in the order the words were added, and tree name: the lexicon entry.
     */
    private Map<String, Map<String, LexiconEntry> > lexicon = new LinkedHashMap<String, Map<String, LexiconEntry> >();
    /**
     * Every probability and prior, keyed by its kind followed by its arguments.
     */
    private Map<List<Object>, Double> values = new HashMap<List<Object>, Double>();

    private double get(Object... key)
    {
        // Arrays.asList gives a list whose equals and hashCode go element by element, so ("init",
        // entry) built twice is the same key.
        Double value = values.get(Arrays.asList(key));
        // A getter cannot tell a value never set from a stored zero.
        return value == null ? 0 : value;
    }

    private void set(double value, Object... key)
    {
        // Setting again overwrites; the kind string keeps same-shaped keys apart, for example
        // substParentPrior and adjParentPrior both take (entry, node).
        values.put(Arrays.asList(key), value);
    }

    public void addTree(String name, ElementaryTree<E> tree)
    {
        trees.put(name, tree);
    }

    public ElementaryTree<E> getTree(String name)
    {
        return trees.get(name);
    }

    public void addLexiconEntry(LexiconEntry entry)
    {
        Map<String, LexiconEntry> entries = lexicon.get(entry.word);
        if(entries == null) {
            entries = new LinkedHashMap<String, LexiconEntry>();
            lexicon.put(entry.word, entries);
        }
        // Re-adding the same word and tree replaces the entry but keeps its place, as
        // LinkedHashMap keeps the order of first insertion.
        entries.put(entry.tree, entry);
    }

    public Collection<String> getAllWords()
    {
        // A live view of the words in the order they were first added.
        return lexicon.keySet();
    }

    public Collection<LexiconEntry> getLexiconEntries(String word)
    {
        // The word must be in the lexicon; for an unknown one lexicon.get gives null and the call
        // fails with a NullPointerException.
        return lexicon.get(word).values();
    }

    /** The entry of the word on the named tree, or null where the lexicon has none. */
    public LexiconEntry getLexiconEntry(String word, String tree)
    {
        Map<String, LexiconEntry> entries = lexicon.get(word);
        return entries == null ? null : entries.get(tree);
    }

    public double getInitProbability(LexiconEntry entry)
    {
        return get("init", entry);
    }

    public void setInitProbability(LexiconEntry entry, double probability)
    {
        set(probability, "init", entry);
    }

    public double getSubstitutionProbability(LexiconEntry parent, String node, LexiconEntry child)
    {
        // The site sits between parent and child in the key, so one child at two sites of the same
        // parent keeps two separate values.
        return get("substitution", parent, node, child);
    }

    public void setSubstitutionProbability(LexiconEntry parent, String node, LexiconEntry child, double probability)
    {
        set(probability, "substitution", parent, node, child);
    }

    public double getAdjunctionProbability(LexiconEntry parent, String node, LexiconEntry child)
    {
        return get("adjunction", parent, node, child);
    }

    public void setAdjunctionProbability(LexiconEntry parent, String node, LexiconEntry child, double probability)
    {
        set(probability, "adjunction", parent, node, child);
    }

    public double getNoadjoinProbability(LexiconEntry parent, String node)
    {
        // Keyed by entry and site, apart from the per-category value under noadjGivenCat.
        return get("noadjoin", parent, node);
    }

    public void setNoadjoinProbability(LexiconEntry parent, String node, double probability)
    {
        set(probability, "noadjoin", parent, node);
    }

    public double getSubstParentPrior(LexiconEntry entry, String node)
    {
        return get("substParentPrior", entry, node);
    }

    public void setSubstParentPrior(LexiconEntry entry, String node, double prior)
    {
        set(prior, "substParentPrior", entry, node);
    }

    public double getSubstChildPrior(LexiconEntry entry)
    {
        return get("substChildPrior", entry);
    }

    public void setSubstChildPrior(LexiconEntry entry, double prior)
    {
        set(prior, "substChildPrior", entry);
    }

    public double getAdjParentPrior(LexiconEntry entry, String node)
    {
        return get("adjParentPrior", entry, node);
    }

    public void setAdjParentPrior(LexiconEntry entry, String node, double prior)
    {
        set(prior, "adjParentPrior", entry, node);
    }

    public double getAdjChildPrior(LexiconEntry entry)
    {
        return get("adjChildPrior", entry);
    }

    public void setAdjChildPrior(LexiconEntry entry, double prior)
    {
        set(prior, "adjChildPrior", entry);
    }

    /** The probability that nothing adjoins at a node of the category. */
    public double getNoadjGivenCatProbability(String category)
    {
        return get("noadjGivenCat", category);
    }

    public void setNoadjGivenCatProbability(String category, double probability)
    {
        set(probability, "noadjGivenCat", category);
    }
}
