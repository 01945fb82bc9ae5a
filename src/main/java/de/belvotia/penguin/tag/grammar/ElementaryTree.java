package de.belvotia.penguin.tag.grammar;

import java.util.HashMap;
import java.util.Map;

/**
 * An elementary tree of the grammar: its type and, for each node, its label and node type.
 */
public class ElementaryTree<E> extends Tree {
    private ElementaryTreeType type;
    private Map<String, String> labels = new HashMap<String, String>();
    private Map<String, NodeType> nodeTypes = new HashMap<String, NodeType>();

    public ElementaryTree(ElementaryTreeType type)
    {
        this.type = type;
    }

    /** Adds a node below the node parent, or as the root where parent is null. */
    public void addNode(String parent, String node, String label, NodeType nodeType)
    {
        // A repeated node name is listed twice by getAllNodes, while its label and type keep the
        // last values.
        addNode(parent, node);
        labels.put(node, label);
        nodeTypes.put(node, nodeType);
    }

    public ElementaryTreeType getType()
    {
        return type;
    }

    public String getNodeLabel(String node)
    {
        // Null where the tree has no node of that name.
        return labels.get(node);
    }

    /** The type of the node, or null where the tree has no node of that name. */
    public NodeType getNodeType(String node)
    {
        return nodeTypes.get(node);
    }
}
