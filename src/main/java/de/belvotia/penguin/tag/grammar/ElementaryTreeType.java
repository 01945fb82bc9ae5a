package de.belvotia.penguin.tag.grammar;

/** The two kinds of elementary trees: initial trees substitute, auxiliary trees adjoin. */
public enum ElementaryTreeType {
    /**
     * Grammar files name these in lower case, as initial and auxiliary.
     */
    INITIAL, AUXILIARY
}
