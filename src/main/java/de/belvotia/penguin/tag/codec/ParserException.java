package de.belvotia.penguin.tag.codec;

/** A grammar file that cannot be read into a grammar. */
public class ParserException extends Exception {
    /**
     * Takes only a message; no cause is kept with it.
     */
    public ParserException(String message)
    {
        super(message);
    }
}
