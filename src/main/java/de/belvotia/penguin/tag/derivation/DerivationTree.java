package de.belvotia.penguin.tag.derivation;

import de.belvotia.penguin.tag.grammar.LexiconEntry;
import de.belvotia.penguin.tag.grammar.Tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A derivation tree: each node stands for a lexicon entry, and each child is attached at a site,
 * the name of a node in the parent's elementary tree.
 */
public class DerivationTree extends Tree {
    private Map<String, LexiconEntry> entries = new HashMap<String, LexiconEntry>();
    /**
     * Per node, its sites in the order first used, each with its children in the order added.
     */
    private Map<String, Map<String, List<String> > > children = new HashMap<String, Map<String, List<String> > >();

    /**
     * Adds a node for the entry below the node parent, attached at site, or as the root where
     * parent is null.
     */
    public void addNode(String parent, String site, String node, LexiconEntry entry)
    {
        // The parent must already be added: an unknown parent throws NullPointerException after
        // the node itself is recorded.
        addNode(parent, node);
        entries.put(node, entry);
        // Adding a node name again gives it a fresh empty map, dropping its attachments.
        children.put(node, new LinkedHashMap<String, List<String> >());
        if(parent != null) {
            Map<String, List<String> > parentChildren = children.get(parent);
            List<String> siteChildren = parentChildren.get(site);
            if(siteChildren == null) {
                siteChildren = new ArrayList<String>();
                parentChildren.put(site, siteChildren);
            }
            siteChildren.add(node);
        }
    }

    public LexiconEntry getLexAt(String node)
    {
        return entries.get(node);
    }

    /** Maps each site of the node to the nodes attached there. */
    public Map<String, List<String> > getChildren(String node)
    {
        // Null for an unknown node; the stored map itself is returned.
        return children.get(node);
    }
}
