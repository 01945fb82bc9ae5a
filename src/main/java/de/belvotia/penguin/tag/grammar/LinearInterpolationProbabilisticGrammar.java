package de.belvotia.penguin.tag.grammar;

import de.belvotia.chorus.term.Term;
import de.belvotia.penguin.tag.codec.PCrispXmlInputCodec;
import de.belvotia.penguin.tag.codec.ParserException;
import de.belvotia.penguin.tag.derivation.DerivationTree;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Computes smoothed probabilities of a treebank grammar by linearly
 * interpolating the maximum likelihood estimate of a parameter with
 * two backoff estimates.
 */
public class LinearInterpolationProbabilisticGrammar<E> extends ProbabilisticGrammar<E> {
    /**
     * Weight of the raw estimate in the interpolation. It should lie in [0,1].
     */
    private double l1;  //smoothing parameter
    /**
     * Weight of the first backoff against the category backoff. It should lie in [0,1].
     */
    private double l2;  //smoothing parameter
    /**
     * Pseudo-count weight of the raw initial probability. A larger value means less smoothing.
     */
    private int sigma;  //for initial probability smoothing
    private Map<ElementaryTree<E>, List<String> > lexicalizations;  //an inverse mapping from elementary trees to the words that anchor them
    private Map<String, List<LexiconEntry> > substCatToLexiconEntries;    //map from substitution site label to a list of entries that have such sites
    private Map<String, List<LexiconEntry> > adjCatToLexiconEntries;      //map from adjunction site label to a list of entries that have such sites
    private double noAdjChildPrior;     //prior probability of no adjunction
    /**
     * Per tree and node name: the substitution parent prior summed over all anchors of the tree.
     */
    private Map<ElementaryTree<E>, Map<String, Double> > substUnlexParentPriors;
    private Map<ElementaryTree<E>, Map<String, Double> > adjUnlexParentPriors;
    private Map<ElementaryTree<E>, Map<String, Double> > noAdjUnlexParentPriors;
    /**
     * Per tree, node name and child entry: the unlexicalized probability of the parent given the
     * child.
     */
    private Map<ElementaryTree<E>, Map<String, Map<LexiconEntry, Double> > > substUnlexParentsGivenChild;
    private Map<ElementaryTree<E>, Map<String, Map<LexiconEntry, Double> > > adjUnlexParentsGivenChild;
    /**
     * Per tree and node name: the unlexicalized probability of the parent given that nothing
     * adjoins.
     */
    private Map<ElementaryTree<E>, Map<String, Double> > noAdjUnlexParentsGivenNone;
    /**
     * Per child root category: the parent prior summed over entries with sites of that category.
     */
    private Map<String, Double> substCatParentPriors;
    private Map<String, Double> adjCatParentPriors;
    private List<LexiconEntry> initialEntries;
    private Map<String, Double>noAdjCatParentGivenNone;
    
    /**
     * Creates a new instantiation of the LinearInterpolationProbabilisticgrammar.
     *
     *@param lambda1 the weight of the unsmoothed estimate
     *@param lambda2 the weight of the first backoff estimate within the backoff part
     *@param sigma the weight of the initial probability estimate
     */
    public LinearInterpolationProbabilisticGrammar(double lambda1, double lambda2, int sigma)
    {
        this.l1 = lambda1;
        this.l2 = lambda2;
        this.sigma = sigma;
        substUnlexParentPriors = new HashMap<ElementaryTree<E>, Map<String, Double> >();
        substUnlexParentsGivenChild = new HashMap<ElementaryTree<E>, Map<String, Map<LexiconEntry, Double> > >();
        adjUnlexParentPriors = new HashMap<ElementaryTree<E>, Map<String, Double> >();
        noAdjUnlexParentPriors = new HashMap<ElementaryTree<E>, Map<String, Double> >();
        adjUnlexParentsGivenChild = new HashMap<ElementaryTree<E>, Map<String, Map<LexiconEntry, Double> > >();
        noAdjUnlexParentsGivenNone = new HashMap<ElementaryTree<E>, Map<String, Double> >();
        noAdjCatParentGivenNone = new HashMap<String, Double>();
        substCatParentPriors = new HashMap<String, Double>();
        adjCatParentPriors = new HashMap<String, Double>();        
    }
    
    /** 
     * Small helper function used by getSmoothedSubstitutionProbability,
     * getSmoothedAdjunctionProbability and getSmoothedNoAdjunctionProbability.  Basically just gets and creates
     * an entry for unlexicalized parent prior caching.
     */
    private Map<String, Double> getUnlexParentPriorMap(ElementaryTree<E> tree,
        Map<ElementaryTree<E>, Map<String, Double> > unlexParentPriors)
    {
        // The new map is stored before it is returned, so values put into it later stay cached.
        Map<String, Double>ret = unlexParentPriors.get(tree);
        if(ret == null) {
            ret = new HashMap<String, Double>();
            unlexParentPriors.put(tree, ret);
        }
        return ret;
    }
    
    /**
     * Small helper function used by the other get<type>Probability methods.
     * A bit more complicated, is basically used for getting an entry for
     * the unlexicalized parent given child probability caching.
     */
    private Map<LexiconEntry, Double> getParentGivenChildMap(ElementaryTree<E> tree, String node,
                                    Map<ElementaryTree<E>, Map<String, Map<LexiconEntry, Double> > > unlexParentsGivenChild)
{
        // Both levels are created and stored on demand, so the returned map is always part of the
        // cache.
        Map<String, Map<LexiconEntry, Double> > nodeToChildProbs = unlexParentsGivenChild.get(tree);
        if (nodeToChildProbs == null) {
            nodeToChildProbs = new HashMap<String, Map<LexiconEntry, Double> >();
            unlexParentsGivenChild.put(tree, nodeToChildProbs);
        }
        Map<LexiconEntry, Double> ret = nodeToChildProbs.get(node);
        if (ret == null) {
            ret = new HashMap<LexiconEntry, Double>();
            nodeToChildProbs.put(node, ret);
        }
        return ret;
    }
    
    /**
     * Computes the smoothed substitution and adjunction probabilities and
     * sets the parameters into the grammar.  Initial probabilities are also
     * smoothed.
     *
     */
    public void preSmoothe()
    {
        // Must run first. It builds the anchor lists, the category indexes, the list of "s"-rooted
        // entries and noAdjChildPrior that every smoothing method reads.
        initBackoff();  //initialize data structures
       
        List<LexiconEntry>initTreeEntries = new LinkedList<LexiconEntry>();     //all init. tree entries
        List<LexiconEntry>auxTreeEntries = new LinkedList<LexiconEntry>();      //all aux. tree entries
        // Every entry whose tree is not INITIAL goes into the auxiliary list.
        for(String word : getAllWords()) {      //sort the entries into their lists
            for(LexiconEntry entry : getLexiconEntries(word)) {
                if(getTree(entry.tree).getType() == ElementaryTreeType.INITIAL)
                    initTreeEntries.add(entry);
                else
                    auxTreeEntries.add(entry);
            }
        }
        
        // Progress output only. It prints the number of initial entries to be smoothed.
        System.out.println("Initial trees..." + initTreeEntries.size());
        for(LexiconEntry parentEntry : initTreeEntries)
        {   
             ElementaryTree<E> parentTree = getTree(parentEntry.tree);

             //smooth and set the init prob.
             this.setInitProbability(parentEntry, getSmoothedInitProbability(parentEntry));
             for(String node : parentTree.getAllNodes())
             {

                 if(parentTree.getNodeType(node) == NodeType.SUBSTITUTION) {   //substitution
                     // Every initial entry is tried at every substitution site, whatever its
                     // category. So the work grows with the product of entry count, site count and
                     // entry count.
                     for(LexiconEntry childEntry : initTreeEntries)
                     {

                         //smooth and set the substitution prob.
                       setSubstitutionProbability(parentEntry, node, childEntry, 
                                    getSmoothedSubstitutionProbability(parentEntry, node, childEntry));
                     }
                 }                        

                 else if(parentTree.getNodeType(node) == NodeType.INTERNAL) {   //adjunction site
                    // Only auxiliary entries can adjoin, so the children here come from the
                    // auxiliary list.
                    for(LexiconEntry childEntry : auxTreeEntries)
                    {
                        
                        //smooth and set the adjunction prob.
                        setAdjunctionProbability(parentEntry, node, childEntry, 
                                    getSmoothedAdjunctionProbability(parentEntry, node, childEntry));
                    }
                    
                    //smooth and set the noadjoin prob.
                    setNoadjoinProbability(parentEntry, node, getSmoothedNoAdjunctionProbability(parentEntry, node));
                 }

            }
        }

        // Auxiliary entries get no initial probability. Only the initial entries above have one
        // set.
        for(LexiconEntry parentEntry : auxTreeEntries)
        {
             ElementaryTree<E> parentTree = getTree(parentEntry.tree);

             for(String node : parentTree.getAllNodes())
             {
                 if(parentTree.getNodeType(node) == NodeType.SUBSTITUTION) { //substitution node
                    for(LexiconEntry childEntry : initTreeEntries)
                    {

                        //smooth and set the substitution prob.
                        setSubstitutionProbability(parentEntry, node, childEntry,
                            getSmoothedSubstitutionProbability(parentEntry, node, childEntry)
                            );
                     }
                 }
    
                 else if(parentTree.getNodeType(node) == NodeType.INTERNAL) {  //adjunction site

                     for(LexiconEntry childEntry : auxTreeEntries)
                     {
                        
                         //smooth and set the adjunction prob.
                         setAdjunctionProbability(parentEntry, node, childEntry,
                                    getSmoothedAdjunctionProbability(parentEntry, node, childEntry));
                     }

                     //smooth and set the noadjoin prob.
                     setNoadjoinProbability(parentEntry, node, getSmoothedNoAdjunctionProbability(parentEntry, node));
                 }
                 
            }
        }

    }

    /** Initialize the data structures to be used for computing the size-one lower backoffs.   */
    public void initBackoff()
    {
        lexicalizations = new HashMap<ElementaryTree<E>, List<String> >();
        substCatToLexiconEntries = new HashMap<String, List<LexiconEntry> >();
        adjCatToLexiconEntries = new HashMap<String, List<LexiconEntry> >();
        initialEntries = new ArrayList<LexiconEntry>();
        double adjChildPriorSum = 0;
        for(String word : getAllWords())
        {
            for(LexiconEntry entry : getLexiconEntries(word))
            {
                ElementaryTree tree = getTree(entry.tree);
                
                List<String> wordList = lexicalizations.get(tree);
                
                if(wordList == null)
                {
                    wordList = new ArrayList<String>();
                    lexicalizations.put(getTree(entry.tree), wordList);
                }

                // A word is added once for each entry, so the list holds every anchor of the tree.
                wordList.add(word);

                // These entries form the denominator of the smoothed initial probability. Only
                // initial trees rooted in "s" are counted.
                if(tree.getType() == ElementaryTreeType.INITIAL 
                            && tree.getNodeLabel(tree.getRoot()).equals("s"))
                    initialEntries.add(entry);

                Set<String>substCats = new HashSet<String>();
                Set<String>adjCats = new HashSet<String>();
                for(String node : tree.getAllNodes())
                {
                    if(tree.getNodeType(node) == NodeType.SUBSTITUTION)
                       substCats.add(tree.getNodeLabel(node));
                    else if(tree.getNodeType(node) == NodeType.INTERNAL)
                       adjCats.add(tree.getNodeLabel(node));
                }
                // An entry is added once per category of its sites, since each listing is summed
                // over all of its nodes of that category.
                for(String cat : substCats)
                {
                    List<LexiconEntry>entryList = substCatToLexiconEntries.get(cat);
                    if(entryList == null)
                    {
                        entryList = new ArrayList<LexiconEntry>();
                        substCatToLexiconEntries.put(cat, entryList);
                    }
                    entryList.add(entry);
                }
                for(String cat : adjCats)
                {
                    List<LexiconEntry>entryList = adjCatToLexiconEntries.get(cat);
                    if(entryList == null)
                    {
                        entryList = new ArrayList<LexiconEntry>();
                        adjCatToLexiconEntries.put(cat, entryList);
                    }
                    entryList.add(entry);
                }

                adjChildPriorSum += getAdjChildPrior(entry);
            }
        }
        // The prior mass left for "no auxiliary tree adjoins". It is the divisor and multiplier
        // for the no-adjunction backoff.
        noAdjChildPrior = 1 - adjChildPriorSum;

    }

    /**
     * Get the probability of a substitution operation and smooth it.
     *
     *@param parent the lexicon entry which does the substitution
     *@param node the name of the substitution node where the substitution will take place
     *@param child the lexicon entry which is being substituted
     */
    public double getSmoothedSubstitutionProbability(LexiconEntry parent, String node, LexiconEntry child)
    {
        boolean cachedUnlexParentPrior = false;
        boolean cachedUnlexParentGivenChild = false;
          
        //compute smoothed estimate "0" (i.e. raw, unsmoothed probability)
        double p1 = getSubstitutionProbability(parent, node, child);
        double p2 = 0;
        double p3 = 0;
        
        //compute 1st-level backoff
        ElementaryTree<E> parentTree = getTree(parent.tree);
        double unlexparentprior;
        Map<String, Double>treeUnlexParentPriors = getUnlexParentPriorMap(parentTree, substUnlexParentPriors);
        if(treeUnlexParentPriors.containsKey(node))
        {
             unlexparentprior = treeUnlexParentPriors.get(node);
             cachedUnlexParentPrior = true;
        }
        else
             unlexparentprior = 0.0d;

        double unlexparentgivenchild;
        Map<LexiconEntry, Double>unlexParentChildProbs = getParentGivenChildMap(parentTree, node, substUnlexParentsGivenChild);
        if(unlexParentChildProbs.containsKey(child))
        {
             unlexparentgivenchild = unlexParentChildProbs.get(child);
             cachedUnlexParentGivenChild = true;
        }
        else
        {
             unlexparentgivenchild = 0.0d;
        }
        
        
        //do this only if there is something that still needs to be computed
        boolean stillNeedsComputing = !cachedUnlexParentPrior
                    || !cachedUnlexParentGivenChild;
        // The unlexicalized prior is cached per (tree, node) and the parent-given-child value per
        // (tree, node, child). So only the first lexicon entry of a tree pays for the loop over
        // all its anchors. That first call reads the raw probabilities before preSmoothe
        // overwrites any of them for this tree.
        if(stillNeedsComputing)
        {

            // This map is filled by initBackoff, which must have run before any smoothing call.
            // Otherwise the map is null here.
            List<String> lexicalizations = this.lexicalizations.get(getTree(parent.tree));
            for(String lex : lexicalizations)
            {
                LexiconEntry tempParentEntry = getLexiconEntry(lex, parent.tree);
                
                //only do this calculation if the prior hasn't been computed yet.
                if(!cachedUnlexParentPrior)
                    unlexparentprior += getSubstParentPrior(tempParentEntry, node);
                
                //only do this calculation if the prob. hasn't been computed yet
                if(!cachedUnlexParentGivenChild)
                {
                    double childgivenparent = getSubstitutionProbability(tempParentEntry, node, child);

                    // Bayes' rule per anchor: P(child|parent)*P(parent)/P(child) is
                    // P(parent|child). Summing it over every word that anchors the tree gives the
                    // unlexicalized parent-given-child value.
                    unlexparentgivenchild += (childgivenparent
                            * getSubstParentPrior(tempParentEntry, node))
                            / getSubstChildPrior(child);
                 }
            }

         }
         
         //cache values
         if(!cachedUnlexParentPrior)
             treeUnlexParentPriors.put(node, unlexparentprior);
         if(!cachedUnlexParentGivenChild)
             unlexParentChildProbs.put(child, unlexparentgivenchild);
         
         // Inverting Bayes again turns this into P(child | unlexicalized parent), a prior-weighted
         // average of the anchors' raw probabilities. Two anchors with priors 0.1 and 0.3, child
         // probabilities 0.5 and 0.1, and child prior 0.2 give a sum of 0.4, an unlexicalized
         // prior of 0.4, and p2 = 0.4*0.2/0.4 = 0.2.
         if(unlexparentprior > 0)   //don't bother with this computation if the divisor is 0
            p2 = (unlexparentgivenchild * getSubstChildPrior(child)) / unlexparentprior;

         //compute 2nd-level backoff
         ElementaryTree<E> childTree = getTree(child.tree);
         // The second backoff uses only the root category of the child. It ignores which parent
         // tree or anchor is involved.
         String cat = childTree.getNodeLabel(childTree.getRoot());
         double catparentprior;
         if(substCatParentPriors.containsKey(cat))
            catparentprior = substCatParentPriors.get(cat);
         else
         {
             catparentprior = 0;
             // The category may have no substitution sites anywhere, in which case the prior stays
             // 0.
             if(substCatToLexiconEntries.containsKey(cat)) {
                 for(LexiconEntry entry : substCatToLexiconEntries.get(cat))
                 {
                     ElementaryTree tree = getTree(entry.tree);
                     for(String treeNode : tree.getAllNodes())
                     {
                         if(tree.getNodeLabel(treeNode).equals(cat))
                             catparentprior += getSubstParentPrior(entry, treeNode);
                     }
                 }
             }
             // Cached per category, since the sum does not depend on parent, node or child.
             substCatParentPriors.put(cat, catparentprior);
          }
         
         // Stays 0 when no entry has a site of this category. The third estimate then adds
         // nothing.
         if(catparentprior > 0) 
            p3 = getSubstChildPrior(child) / catparentprior;
         
         // The result is l1*p1 + (1-l1)*(l2*p2 + (1-l2)*p3). It stays a weighted average of the
         // three estimates only while l1 and l2 lie in [0,1]. For example, with l1=0.6, l2=0.5,
         // p1=0.5, p2=0.2 and p3=0.1: 0.3 + 0.4*(0.1 + 0.05) = 0.36.
         return l1*p1 + (1-l1)*(l2*p2 + (1 - l2)*p3);
    }

    /**
     * Get the probability of an adjunction operation and smooth it.
     *
     *@param parent the lexicon entry which does the adjunction
     *@param node the name of the adjunction node where the adjunction will take place
     *@param child the lexicon entry which is being adjoined
     * (this must be a 'beta' tree)
     */
    public double getSmoothedAdjunctionProbability(LexiconEntry parent, String node,
            LexiconEntry child)
    {
        boolean cachedUnlexParentPrior = false;
        boolean cachedUnlexParentGivenChild = false;
          
        //compute smoothed estimate "0" (i.e. raw, unsmoothed probability)
        double p1 = getAdjunctionProbability(parent, node, child);
        double p2 = 0;
        double p3 = 0;
        
        //compute 1st-level backoff
        ElementaryTree<E> parentTree = getTree(parent.tree);
        double unlexparentprior;
        Map<String, Double>treeUnlexParentPriors = getUnlexParentPriorMap(parentTree, adjUnlexParentPriors);
        if(treeUnlexParentPriors.containsKey(node))
        {
             unlexparentprior = treeUnlexParentPriors.get(node);
             cachedUnlexParentPrior = true;
        }
        else
             unlexparentprior = 0.0d;

        double unlexparentgivenchild;
        Map<LexiconEntry, Double>unlexParentChildProbs = getParentGivenChildMap(parentTree, node, adjUnlexParentsGivenChild);
        if(unlexParentChildProbs.containsKey(child))
        {
             unlexparentgivenchild = unlexParentChildProbs.get(child);
             cachedUnlexParentGivenChild = true;
        }
        else
        {
             unlexparentgivenchild = 0.0d;
        }
        
        
        //do this only if there is something that still needs to be computed
        boolean stillNeedsComputing = !cachedUnlexParentPrior
                    || !cachedUnlexParentGivenChild;
        if(stillNeedsComputing)
        {

            List<String> lexicalizations = this.lexicalizations.get(getTree(parent.tree));
            for(String lex : lexicalizations)
            {
                LexiconEntry tempParentEntry = getLexiconEntry(lex, parent.tree);
                
                //only do this calculation if the prior hasn't been computed yet.
                if(!cachedUnlexParentPrior)
                    unlexparentprior += getAdjParentPrior(tempParentEntry, node);
                
                //only do this calculation if the prob. hasn't been computed yet
                if(!cachedUnlexParentGivenChild)
                {
                    double childgivenparent = getAdjunctionProbability(tempParentEntry, node, child);

                    unlexparentgivenchild += (childgivenparent
                            * getAdjParentPrior(tempParentEntry, node))
                            / getAdjChildPrior(child);
                 }
            }

         }

         //cache values
         if(!cachedUnlexParentPrior)
             treeUnlexParentPriors.put(node, unlexparentprior);
         if(!cachedUnlexParentGivenChild)
             unlexParentChildProbs.put(child, unlexparentgivenchild);
         
         if(unlexparentprior > 0)   //don't bother with this computation if the divisor is 0
            p2 = (unlexparentgivenchild * getAdjChildPrior(child)) / unlexparentprior;

         //compute 2nd-level backoff
         ElementaryTree<E> childTree = getTree(child.tree);
         String cat = childTree.getNodeLabel(childTree.getRoot());
         double catparentprior;
         if(adjCatParentPriors.containsKey(cat))
            catparentprior = adjCatParentPriors.get(cat);
         else
         {
             catparentprior = 0;
             if(adjCatToLexiconEntries.containsKey(cat)) {
                 for(LexiconEntry entry : adjCatToLexiconEntries.get(cat))
                 {
                     ElementaryTree tree = getTree(entry.tree);
                     for(String treeNode : tree.getAllNodes())
                     {
                         if(tree.getNodeLabel(treeNode).equals(cat))
                             catparentprior += getAdjParentPrior(entry, treeNode);
                     }
                 }
             }
             adjCatParentPriors.put(cat, catparentprior);
          }

         if(catparentprior > 0)
            p3 = getAdjChildPrior(child) / catparentprior;

         return l1*p1 + (1-l1)*(l2*p2 + (1 - l2)*p3);
    }

    /**
     * Get the NO-adjunction probability and smooth it.
     *
     *@param parent the lexicon entry which does the adjunction
     *@param node the name of the adjunction node where the adjunction will take place
     */
    public double getSmoothedNoAdjunctionProbability(LexiconEntry parent, String node)
    {
        boolean cachedUnlexParentPrior = false;
        boolean cachedUnlexParentGivenChild = false;
          
        //compute smoothed estimate "0" (i.e. raw, unsmoothed probability)
        double p1 = getNoadjoinProbability(parent, node);
        double p2 = 0;
        double p3 = 0;
        
        //compute 1st-level backoff
        ElementaryTree<E> parentTree = getTree(parent.tree);
        double unlexparentprior;
        Map<String, Double>treeUnlexParentPriors = getUnlexParentPriorMap(parentTree, noAdjUnlexParentPriors);
        if(treeUnlexParentPriors.containsKey(node))
        {
             unlexparentprior = treeUnlexParentPriors.get(node);
             cachedUnlexParentPrior = true;
        }
        else
             unlexparentprior = 0.0d;

        double unlexparentgivenchild;
        Map<String, Double>nodeGivenNoneProbs = getUnlexParentPriorMap(parentTree, noAdjUnlexParentsGivenNone);
        if(nodeGivenNoneProbs.containsKey(node))
        {
             unlexparentgivenchild = nodeGivenNoneProbs.get(node);
             cachedUnlexParentGivenChild = true;
        }
        else
        {
             unlexparentgivenchild = 0.0d;
        }
        
        
        //do this only if there is something that still needs to be computed
        boolean stillNeedsComputing = !cachedUnlexParentPrior
                    || !cachedUnlexParentGivenChild;
        if(stillNeedsComputing)
        {

            List<String> lexicalizations = this.lexicalizations.get(getTree(parent.tree));
            for(String lex : lexicalizations)
            {
                LexiconEntry tempParentEntry = getLexiconEntry(lex, parent.tree);
                double parentPrior = getAdjParentPrior(tempParentEntry, node);

                //only do this calculation if the prior hasn't been computed yet.
                if(!cachedUnlexParentPrior)
                    unlexparentprior += parentPrior;

                //only do this calculation if the prob. hasn't been computed yet
                if(!cachedUnlexParentGivenChild)
                {
                    double parentProb = getNoadjoinProbability(tempParentEntry, node);

                    // The same Bayes inversion as for substitution, with the "no adjunction" event
                    // in place of a child tree and noAdjChildPrior as its prior.
                    unlexparentgivenchild += (parentProb
                            * parentPrior)
                            / noAdjChildPrior;
                 }
            }

         }

         //cache values
         if(!cachedUnlexParentPrior)
             treeUnlexParentPriors.put(node, unlexparentprior);
         if(!cachedUnlexParentGivenChild)
             nodeGivenNoneProbs.put(node, unlexparentgivenchild);
         
         if(unlexparentprior > 0)   //don't bother with this computation if the divisor is 0
            p2 = (unlexparentgivenchild * noAdjChildPrior) / unlexparentprior;

         //compute 2nd-level backoff
         String cat = parentTree.getNodeLabel(node);
         // The second backoff for no-adjunction depends only on the label of the node, not on the
         // tree or its anchor.
         p3 = getNoadjGivenCatProbability(cat);
         
         return l1*p1 + (1-l1)*(l2*p2 + (1 - l2)*p3);
    }

    /**
     * Smooth the treebank grammar's initial probability estimate for a given tree.
     */
    public double getSmoothedInitProbability(LexiconEntry entry)
    {
        ElementaryTree tree = getTree(entry.tree);
        // Only trees whose root is labelled "s" can start a derivation. Every other entry gets 0
        // whatever its raw initial probability.
        if(tree.getNodeLabel(tree.getRoot()).equals("s"))
            return (sigma*getInitProbability(entry) + 1) / (sigma + this.initialEntries.size());
        else
            return 0.0d;
    }
    
    /**
     * The tree probability is the smoothed initial probability of the root entry times one
     * smoothed factor per attachment. It is 0 whenever the root tree is not labelled "s".
     */
    public double computeTreeProbability(DerivationTree dtree)
    {
        Collection<String> nodes = dtree.getAllNodes();
        double ret = getSmoothedInitProbability(dtree.getLexAt(dtree.getRoot()));
        for(String parent : nodes)
        {
            LexiconEntry parentEntry = dtree.getLexAt(parent);
            Map<String, List<String> > children = dtree.getChildren(parent);

            if(children != null && !children.isEmpty())
            {
                for(String node : children.keySet())
                {
                    List<String> hereChildren = children.get(node);
                    for(String child : hereChildren)
                    {
                        LexiconEntry childEntry = dtree.getLexAt(child);
                        // The type of the child tree decides the operation: auxiliary children
                        // count as adjunction, all others as substitution.
                        ret *= getTree(childEntry.tree).getType() == ElementaryTreeType.AUXILIARY ? 
                             getSmoothedAdjunctionProbability(parentEntry, node, childEntry)
                             : getSmoothedSubstitutionProbability(parentEntry, node, childEntry);
                    }
                }
            }
            else if(getTree(parentEntry.tree).getNodeType(parent) == NodeType.INTERNAL)
            {

                 ret *= getSmoothedNoAdjunctionProbability(parentEntry, parent);

            }
        }
        
        return ret;
    }
    
     public static void main(String[] args) throws ParserException, IOException
     {
         PCrispXmlInputCodec codec = new PCrispXmlInputCodec();
         // With lambda2 = 1, the category backoff gets weight 0, so the result is 0.6 times the
         // raw estimate plus 0.4 times the first backoff.
         LinearInterpolationProbabilisticGrammar<Term> grammar = new LinearInterpolationProbabilisticGrammar<Term>(0.6,1,1000);
         codec.parse(new File(args[0]), grammar);
         
         grammar.preSmoothe();
         System.out.println("done");
     }
    
}
