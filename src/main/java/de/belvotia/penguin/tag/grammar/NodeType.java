package de.belvotia.penguin.tag.grammar;

/**
 * The kind of a node in an elementary tree. Substitution nodes take initial trees and internal
 * nodes are adjunction sites; the foot of an auxiliary tree and the lexical anchor are neither.
 */
public enum NodeType {
    /**
     * Grammar files name these in lower case, as substitution or foot.
     */
    SUBSTITUTION, INTERNAL, FOOT, ANCHOR
}
