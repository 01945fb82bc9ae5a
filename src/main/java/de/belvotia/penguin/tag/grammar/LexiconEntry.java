package de.belvotia.penguin.tag.grammar;

import java.util.Objects;

/**
 * A word of the lexicon together with the name of the elementary tree it anchors. Two entries
 * are equal when both the word and the tree are.
 */
public class LexiconEntry {
    public final String word;
    public final String tree;

    public LexiconEntry(String word, String tree)
    {
        this.word = word;
        this.tree = tree;
    }

    /**
     * Value equality lets a newly built entry find values stored under the parsed one. A null word
     * throws NullPointerException here.
     */
    public boolean equals(Object other)
    {
        return other instanceof LexiconEntry && word.equals(((LexiconEntry) other).word)
                && tree.equals(((LexiconEntry) other).tree);
    }

    /**
     * This must agree with equals, since entries are parts of hash keys in the grammar.
     */
    public int hashCode()
    {
        return Objects.hash(word, tree);
    }
}
