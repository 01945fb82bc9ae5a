// Stand-in for the term type of the separate term library, which is not to be had here. The
// grammar takes it only as its type argument and calls no member of it.
package de.belvotia.chorus.term;

public interface Term {
}
