package de.belvotia.penguin.tag.grammar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A tree of named nodes. It is not generic, so its members keep their types where a generic
 * subclass is used as a raw type.
 */
public class Tree {
    private String root;
    private List<String> nodes = new ArrayList<String>();

    /** Adds a node; a node without a parent is the root. */
    protected void addNode(String parent, String node)
    {
        // Each parentless node becomes the root, so the last one wins; parents are not kept.
        if(parent == null)
            root = node;
        nodes.add(node);
    }

    public String getRoot()
    {
        return root;
    }

    public Collection<String> getAllNodes()
    {
        // The stored list itself, in the order added, with repeated names kept.
        return nodes;
    }
}
