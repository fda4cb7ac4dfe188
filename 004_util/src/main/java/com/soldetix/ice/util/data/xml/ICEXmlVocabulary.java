/*
 * Keeps a vocabulary of extracted terms as an XML topic map held in one DOM document. The
 * document's root carries the vocabulary's name, id, hits and flags as attributes and holds a
 * trace section and a topicMap section. Terms and selected term sources are stored as topic
 * elements, and each edit changes the tree and a matching FastTable index together, so lookups by
 * id or by position use the index instead of walking the tree. The static dateToTopic, topicToTerm
 * and topicToSource methods convert between data objects and topics through TopicMapBuilder.
 * order() re-sorts the term topics by weight and rebuilds the alphabetic, weight, per-entity-type
 * and random association elements. Filtering and paging build new vocabularies from copies of the
 * terms, and methods that read or edit the tree lock on the document itself.
 */
package com.soldetix.ice.util.data.xml;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.data.ICEDataException;
import com.soldetix.ice.util.data.ICESingleTermExtracted;
import com.soldetix.ice.util.data.ICETermExtractedSource;
import com.soldetix.ice.util.data.vocabulary.ICEVocabulary;
import com.soldetix.ice.util.data.vocabulary.ICEVocabularyFactory;
import com.soldetix.ice.util.data.workroom.ICEVocabularyMetaData;
import com.soldetix.ice.util.data.workroom.ICEWorkroomItemMetaData;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ICEVocabulary backed by a single DOM document that is both the stored data and the monitor for
 * synchronized blocks; term and source topics live side by side under topicMap and are told apart
 * by whether they have an instanceOf child.
 */
public class ICEXmlVocabulary extends ICEVocabulary {

    /**
     * Joins record ids and source ids into the Location-Type and Source-Type occurrence strings,
     * and splits them back in topicToTerm; ids that contain a space would split into extra pieces
     * and not round-trip.
     */
    private final static String SEPARATOR = " ";

    /**
     * The whole vocabulary, and also the lock object used by the synchronized blocks, so the
     * constructors assign it before any locking method can run.
     */
    protected Document vocabulary     = null;

    /**
     * Index of term topics keyed by topic id, which is the lowercased term value; its insertion
     * order defines the positions used by getTerm(int) and the order of getAllTerms.
     */
    protected FastTable termsFastTable   = null;
    /**
     * Index of source topics keyed by record id, in insertion order, backing
     * getSelectedTermSource(int) and getSelectedTermsSourceCount.
     */
    protected FastTable sourcesFastTable = null;
    /**
     * Dirty flag: set by edits to the tree or root attributes, cleared by toString and serialize,
     * or set directly through setModified.
     */
    protected boolean   modified      = false;

    /**
     * This constructor is used by factory to create a new empty vocabulary.
     */
    ICEXmlVocabulary() {
        // Builds the skeleton VOCABULARY root with empty trace and topicMap children; the
        // attributes set below all go on that root.
        vocabulary = ICEXmlUtil.createXmlDocument();
        Element root = ICEXmlUtil.createNode(vocabulary, "VOCABULARY", null); // NOI18N
        vocabulary.appendChild(root);
        root.appendChild(ICEXmlUtil.createNode(vocabulary, "trace", null)); // NOI18N
        root.appendChild(ICEXmlUtil.createNode(vocabulary, "topicMap", null)); // NOI18N

        // Each setRootAtribute call that changes a value sets modified, so a freshly created
        // vocabulary reports isModified() as true. hits starts at 0 and afterwards follows the
        // term count through addTopicElement and removeTopicElement.
        setRootAtribute("xmlns:xlink", "http://www.w3.org/1999/xlink"); // NOI18N
        setRootAtribute("hits", "0"); // NOI18N
        setIdentifier(getNewID());
        setTemporary(true);
        setVisible(true);

        // topicMap has no children yet, so both tables come out empty here.
        initFastTables();
    }

    /**
     * This constructor is used by factory to create a new vocabulary from string.
     * @param vocabularyStr string which contains vocabulary
     */
    ICEXmlVocabulary(final String vocabularyStr) throws ICEDataException {
        // Null is rejected before parsing so the caller gets an ICEDataException rather than a
        // failure from the XML utility.
        if (vocabularyStr == null) {
            throw new ICEDataException("Null input provided.");
        }

        // Any parse or indexing failure is rethrown as ICEDataException carrying only the original
        // message; the cause itself is not attached.
        try {
            vocabulary = ICEXmlUtil.createXmlDocument(vocabularyStr, false);
            initFastTables();
        } catch (Exception e) {
            throw  new ICEDataException(e.getMessage());
        }
    }

    /**
     * This constructor is used by factory to create a new vocabulary from document.
     * @param vocabulary document which contains vocabulary
     */
    ICEXmlVocabulary(final Document vocabulary) throws ICEDataException {
        if (vocabulary == null) {
            throw new ICEDataException("Null input provided.");
        }
        this.vocabulary = ICEXmlUtil.createXmlDocument(vocabulary);
        initFastTables();
    }

    /**
     * Rebuilds both indexes from scratch by scanning the direct children of topicMap in document
     * order, which fixes the index positions used by getTerm(int) and getSelectedTermSource(int).
     * Without a document or without a topicMap both tables stay empty.
     */
    private void initFastTables() {
        termsFastTable   = new FastTable();
        sourcesFastTable = new FastTable();

        if (vocabulary == null) {
            return;
        }

        Element topicMap = getTopicMapElement();
        if (topicMap == null) {
            return;
        }

        synchronized (vocabulary) {
            NodeList list = topicMap.getChildNodes();
            int n = list.getLength();
            for (int i = 0; i < n; i++) {
                Node listNode = list.item(i);
                // Text and comment nodes are skipped, and the tag name is matched ignoring case,
                // so a TOPIC element is indexed too.
                if (listNode.getNodeType() == Node.ELEMENT_NODE && "topic".equalsIgnoreCase(listNode.getNodeName())) { // NOI18N
                    Element element = (Element) listNode;
                    String id = element.getAttribute("id"); // NOI18N
                    // The presence of instanceOf is what separates the two kinds: dateToTopic for
                    // a term adds one for a non-null entity type, while dateToTopic for a source
                    // passes none.
                    Element instanceOfElement = ICEXmlUtil.getElementByTagName(element, "instanceOf", 0); // NOI18N
                    if (instanceOfElement == null) {
                        sourcesFastTable.put(id, element);
                    } else {
                        termsFastTable.put(id, element);
                    }
                }
            }
        }
    }

    /**
     * This method is used to add a new term in vocabulary.
     * @param term The term to add.
     */
    @Override
    public void addTerm(final ICESingleTermExtracted term) {
        // Terms with a null or blank value are ignored. The topic is created inside this document,
        // which DOM requires for appendChild without importNode; a term whose id already exists
        // replaces the old topic and moves to the end of the index order.
        if (term != null && term.getValue() != null && term.getValue().trim().length() != 0) {
            synchronized (vocabulary) {
                addTopicElement(dateToTopic(vocabulary, term), termsFastTable, true);
            }
        }
    }

    /**
     * This method is used to remove an existing term from vocabulary.
     * @param termId The id of the term to remove.
     */
    @Override
    public void removeTerm(final String termId) {
        // termId must match the stored id exactly, that is, the lowercased term value; an unknown
        // id changes nothing.
        removeTopicElement(termId, termsFastTable, true);
    }

    /**
     * This method is used to remove an existing term from vocabulary.
     * @param term The term to remove.
     */
    @Override
    public void removeTerm(final ICESingleTermExtracted term) {
        if (term != null && term.getValue() != null) {
            // Lowercases the value to rebuild the id that dateToTopic assigned, so removing a term
            // with value "FFF" removes topic id "fff".
            removeTopicElement(term.getValue().toLowerCase(), termsFastTable, true);
        }
    }

    /**
     * This method is used to update an existing term from vocabulary.
     * @param term The term to be updated.
     */
    @Override
    public void updateTerm(final ICESingleTermExtracted term) {
        // Replaces an existing topic at the same tree position and index slot. A term whose id is
        // not present yet is not added, and a null term does nothing because dateToTopic returns
        // null for it.
        synchronized (vocabulary) {
            updateTopicElement(dateToTopic(vocabulary, term));
        }
    }

    /**
     * This method is used to retrieve a term at some index from vocabulary.
     * @param index The index of the term.
     * @return A ICESingleTermExtracted at a given index, null otherwise.
     */
    @Override
	public ICESingleTermExtracted getTerm(final int index) {
        synchronized (vocabulary) {
            // An index outside the table yields a null element, which topicToTerm turns into a
            // null result.
            return topicToTerm(getTopicElement(index, termsFastTable));
        }
    }

    /**
     * This method is used to retrieve a term by term id from vocabulary.
     * @param id The term id.
     * @return A ICESingleTermExtracted by a given id, null otherwise.
     */
    @Override
	public ICESingleTermExtracted getTerm(final String id) {
        synchronized (vocabulary) {
            // The id is the lowercased term value, as assigned by dateToTopic.
            return topicToTerm(getTopicElement(id, termsFastTable));
        }
    }

    /**
     * This method is used to retrieve all terms from vocabulary.
     * @return A array of ICESingleTermExtracted if the vocabulary has terms,
     *         an empty array otherwise.
     */
    @Override
	public ICESingleTermExtracted[] getAllTerms() {
        synchronized (vocabulary) {
            // Terms are new objects built from the topics, in index order; after order() that
            // order is descending weight with ties broken by ascending id.
            Element[] termElements = getTopicElements(termsFastTable);
            Vector<ICESingleTermExtracted> terms = new Vector<ICESingleTermExtracted>();
            if (termElements != null) {
                for (int i = 0; i < termElements.length; i++) {
                    terms.add(topicToTerm(termElements[i]));
                }
            }
            return terms.toArray(new ICESingleTermExtracted[terms.size()]);
        }
    }

    /**
     * This method is used to get the number of terms in this vocabulary.
     * @return number of terms as int.
     */
    @Override
	public int getTermsCount() {
        synchronized (vocabulary) {
            return getTopicElementNumber(termsFastTable);
        }
    }

    @Override
	public void addSelectedTermSource(final ICETermExtractedSource source) {
        // A source needs a non-null record id, used as the topic id, and a non-blank key, stored
        // as baseNameString. hits counts terms only, so it is not updated for sources.
        if (source != null && source.getRecordID() != null && source.getKey().trim().length() != 0) {
            synchronized (vocabulary) {
                addTopicElement(dateToTopic(vocabulary, source), sourcesFastTable, false);
            }
        }
    }

    @Override
	public void removeSelectedTermSource(final ICETermExtractedSource source) {
        if (source != null && source.getRecordID() != null) {
            // Only the record id is used to find the topic; the key of the passed source plays no
            // part.
            removeTopicElement(source.getRecordID(), sourcesFastTable, false);
        }
    }

    @Override
	public int getSelectedTermsSourceCount() {
        synchronized (vocabulary) {
            return sourcesFastTable.size();
        }
    }

    @Override
	public ICETermExtractedSource getSelectedTermSource(final int index) {
        synchronized (vocabulary) {
            // Positions follow the insertion order of sources; an index out of range gives null.
            return topicToSource(getTopicElement(index, sourcesFastTable));
        }
    }

    /**
     * This method orders the terms by weight and builds the alphabetic,
     * weight and random order associations of the vocabulary.
     */
    @Override
	public void order() {
        synchronized (vocabulary) {
        	// add alphabetic order for terms
        	
            orderByWeight();
            Element[] elements = getTopicElements(termsFastTable);
            // getAll never returns null, so for an empty vocabulary n is 0 and every association
            // below is still written, with no members.
            if (elements != null) {
                int n = elements.length;
                String[] values = new String[n];
                int[] indexValues = new int[n];
                int[] currentIndexValues = new int[n];
                
                int [] weights = new int[n];
                int [] indexWeights = new int[n];
                int [] currentIndexWeights = new int[n];
                
                for (int i = 0; i < n; i++) {
                    // Topic ids, that is the lowercased term values, are what the alphabetic order
                    // compares and what the topicRefs point to.
                    values[i] = elements[i].getAttribute("id"); // NOI18N
                    indexValues[i] = i;
                    currentIndexValues[i] = -1;
                    
                    // weight setting 
                    
                    weights[i] = Integer.parseInt(getResourceData(elements[i], "occurrence/instanceOf/topicRef[@xlink:href=\"#Weight-Type\"]"));   // NOI18N
                    // indexWeights starts as the identity permutation of the weight-sorted
                    // elements.
                    indexWeights[i] = i;
                    currentIndexWeights[i] = -1;
                    
                }

				// reverse the weight indices
				for (int i = 0; i < n / 2; i++) {
					// Reversing the identity turns the descending-weight sequence into ascending:
					// with weights 9, 5, 5 for ids x, b, c, indexWeights becomes [2,1,0], so below
					// c and b come before x. Equal weights thereby end up in descending id order.
					int j = n - 1 - i;
					int x = indexWeights[i];
					indexWeights[i] = indexWeights[j];
					indexWeights[j] = x;
				}

                // sorting the values vector by values
                for (int i = 0; i < n - 1; i++) {
                    for (int j = i + 1; j < n; j++) {
                        if (values[indexValues[i]].compareTo(values[indexValues[j]]) > 0) {
                            int x = indexValues[i]; // swap indices
                            indexValues[i] = indexValues[j];
                            indexValues[j] = x;
                        }
                    }
                }
                // Inverts the permutation so that currentIndexValues[k] is the sorted rank of
                // element k. For ids m, a, z the sort leaves indexValues as [1,0,2] and the ranks
                // become [1,0,2].
                for (int j = 0; j < n; j++) { // sort the current index by value
                    currentIndexValues[indexValues[j]] = j;
                }
                
                // sort the currentIndex vector by weight
                for (int j = 0; j < n; j++) 
                {
                	// Same inversion for the reversed weight order, so element k gets position
                	// n-1-k.
                	currentIndexWeights[indexWeights[j]] = j;
                }

                String[] tmpValues = new String[n];
                int [] tmpWeight = new int [n];
                
                Vector<Element> members  = new Vector<Element>();
                Vector<Element> topicRefs = new Vector<Element>();
               
                // alphabetic ordering 
                for (int i = 0; i < n; i++) { // sort values by current index
                    // Scatters ids by rank: with the ranks above, tmpValues becomes a, m, z.
                    tmpValues[currentIndexValues[i]] = values[i];
                }
                
                for (int i = 0; i < n; i++) { // create members
                    // One member per term, each with a single topicRef to #id. Clearing topicRefs
                    // afterwards is harmless because createMember has already appended the element
                    // to the member.
                    topicRefs.add(ICEXmlUtil.createElement(vocabulary, "topicRef", "xlink:href", "#" + tmpValues[i])); // NOI18N
                    members.add(TopicMapBuilder.createMember(vocabulary, null, topicRefs, null, null));
                    topicRefs.clear();
                }
                Element topicMapElement = getTopicMapElement();
                if (topicMapElement != null) {
                    // An existing association with the same id is replaced where it stands, so
                    // repeated order() calls keep a single alphabeticOrder element at its
                    // position; the first call appends it at the end of topicMap.
                    Element association = ICEXmlUtil.goToSection("association[@id=\"alphabeticOrder\"]", topicMapElement); // NOI18N
                    Element newAssociation = TopicMapBuilder.createAssociation(vocabulary, "alphabeticOrder", null, null, members); // NOI18N
                    if (newAssociation != null) {
                        if (association == null) {
                            topicMapElement.appendChild(newAssociation);
                        } else {
                            topicMapElement.replaceChild(newAssociation, association);
                        }
                    }
                }

                // members is reused for the weight association, so it must be emptied here.
                members.clear(); // free memory
            //////////////////////////////////////////////////////////////////////    
                // now we will add weight order
   
        

        for (int i = 0; i < n; i++) { // sort values by current index from weights vector
             // tmpValues and tmpWeight now hold the ids and weights in ascending weight order;
             // tmpWeight drives the grouping of equal weights below.
             tmpValues[currentIndexWeights[i]] = values[i];
             tmpWeight[currentIndexWeights[i]] = weights[i];    // for sorting by weight value
        }
        
        topicRefs.clear();
        
        // weightOrderEntities holds the topicRefs of the current weight group split by entity
        // type, while membersEntities collects, across all groups, one member per group for each
        // entity type.
        Hashtable<String, Vector<Element>> weightOrderEntities = new Hashtable<String, Vector<Element>>(); // create a list of members for each entity type
        Hashtable<String, Vector<Element>> membersEntities     = new Hashtable<String, Vector<Element>>(); // create a list of members for each entity type
        for (int i = 0; i < n; i++) { // create members

            // A fresh vector per group holds the topicRefs for the overall weightOrder member of
            // that group.
            topicRefs = new Vector<Element>();

            // Reset per group, so each per-type member holds only terms of one weight.
            weightOrderEntities.clear();
            // getTerm(String) rebuilds the whole term just to read its entity type; tmpValues
            // holds topic ids, so the lookup finds the topic.
            String entityType = getTerm(tmpValues[i]).getEntityType();
            Vector<Element> entityTopicRef = weightOrderEntities.get(entityType);
            if (entityTopicRef == null)
            {
                entityTopicRef = new Vector<Element>();
                weightOrderEntities.put(entityType, entityTopicRef);
            }
            Element element = ICEXmlUtil.createElement(vocabulary, "topicRef", "xlink:href", "#" + tmpValues[i]);
            entityTopicRef.add(element);
            // A DOM node can have only one parent, so the overall member gets a deep clone while
            // the original goes to the per-type member.
            topicRefs.add((Element)element.cloneNode(true));

            int currentWeight = tmpWeight[i];
            
            // Pulls every following term with the same weight into the current group, and the
            // outer loop's i++ then starts the next group. With tmpWeight 5, 5, 9 the groups are
            // {c, b} and {x}, giving two members.
            while (i + 1 < n && tmpWeight[i + 1] == currentWeight) {    // verifies if the next element has the same weight as the current element
                i++;
                entityType    = getTerm(tmpValues[i]).getEntityType();
                entityTopicRef = weightOrderEntities.get(entityType);
                if (entityTopicRef == null)
                {
                    entityTopicRef = new Vector<Element>();
                    weightOrderEntities.put(entityType, entityTopicRef);
                }
                element = ICEXmlUtil.createElement(vocabulary, "topicRef", "xlink:href", "#" + tmpValues[i]);
                entityTopicRef.add(element);
                topicRefs.add((Element)element.cloneNode(true));
            }
            
            
            Iterator<String> iterator = weightOrderEntities.keySet().iterator();
            while (iterator.hasNext())
            {
                entityType = iterator.next();
                Vector<Element> membersEntityType = membersEntities.get(entityType);
                if (membersEntityType == null)
                {
                    membersEntityType = new Vector<Element>();
                    membersEntities.put(entityType, membersEntityType);
                }
                // One member per entity type per weight group, so association weightOrder plus a
                // type lists that type's terms grouped by equal weight in ascending weight order.
                membersEntityType.add(TopicMapBuilder.createMember(vocabulary, null, weightOrderEntities.get(entityType), null, null));
            }
            // The overall weightOrder gets one member per weight group containing every term of
            // that weight regardless of entity type.
            members.add(TopicMapBuilder.createMember(vocabulary, null, topicRefs, null, null));
            topicRefs.clear();
        }
        topicMapElement = getTopicMapElement();
        if (topicMapElement != null) {
            // Replaced in place or appended, as for the alphabetic order.
            Element association = ICEXmlUtil.goToSection("association[@id=\"weightOrder\"]", topicMapElement); // NOI18N
            Element newAssociation = TopicMapBuilder.createAssociation(vocabulary, "weightOrder", null, null, members); // NOI18N
            
            if (newAssociation != null) {
                if (association == null) {
                    topicMapElement.appendChild(newAssociation);
                } else {
                    topicMapElement.replaceChild(newAssociation, association);
                }
            }
        }

        topicMapElement = getTopicMapElement();
        if (topicMapElement != null) {
            // Writes one association per entity type present in the ordered terms, with id
            // weightOrder followed by the type, for example weightOrderPerson for type Person.
            // Hashtable iteration order is unspecified, so the order in which new per-type
            // associations are appended may vary between runs.
            Iterator<String> iterator = membersEntities.keySet().iterator(); 
            while (iterator.hasNext())
            {
                String entityType = iterator.next();
                Vector<Element> entityMembers = membersEntities.get(entityType);
                Element association = ICEXmlUtil.goToSection("association[@id=\"weightOrder" + entityType + "\"]", topicMapElement); // NOI18N
                Element newAssociation = TopicMapBuilder.createAssociation(vocabulary, "weightOrder" + entityType, null, null, entityMembers); // NOI18N
                if (newAssociation != null) {
                    if (association == null) {
                        topicMapElement.appendChild(newAssociation);
                    } else {
                        topicMapElement.replaceChild(newAssociation, association);
                    }
                }
            }
        }
       
                // members is emptied again for reuse by the random association.
                members.clear(); // free memory
             ///////////////////////////////////////////////////////////////////
                // now we will add the random association 
                int p, r;
                String x;
                
                // n random swaps of value pairs; the alphabetic and weight associations already
                // own their topicRefs, so reordering values no longer affects them, and each call
                // to order() produces a different random order.
                for (int k = 0; k < n; k++) { // shuffle values vector for random order
                    p = (int)(Math.random() * (n - 1));
                    r = (int)(Math.random() * (n - 1));
                    x = values[p];
                    values[p] = values[r];
                    values[r] = x;
                }
                
                topicRefs.clear();
                for (int i = 0; i < n; i++) { // create members
                    topicRefs.add(ICEXmlUtil.createElement(vocabulary, "topicRef", "xlink:href", "#" + values[i])); // NOI18N
                    members.add(TopicMapBuilder.createMember(vocabulary, null, topicRefs, null, null));
                    topicRefs.clear();
                }
                topicMapElement = getTopicMapElement();
                if (topicMapElement != null) {
                    // The random association is replaced or appended like the others.
                    Element association = ICEXmlUtil.goToSection("association[@id=\"random\"]", topicMapElement); // NOI18N
                    Element newAssociation = TopicMapBuilder.createAssociation(vocabulary, "random", null, null, members); // NOI18N
                    if (newAssociation != null) {
                        if (association == null) {
                            topicMapElement.appendChild(newAssociation);
                        } else {
                            topicMapElement.replaceChild(newAssociation, association);
                        }
                    }
                }

                // Marks the vocabulary dirty even when no association could be written because
                // topicMap was absent.
                modified = true;

            }
        }
    }

    /**
     * Sorts term topics by weight descending with ties by ascending id, then rewrites both the
     * topicMap children and termsFastTable in that order. Weights, ids and elements sit in three
     * parallel arrays that are swapped together so they stay aligned; weights 5, 50, 50 for ids
     * fff, aaa, bbb end up as aaa, bbb, fff.
     */
    private void orderByWeight() 
    {
    	
    	Element [] elements = getTopicElements(termsFastTable);
        // getAll never returns null, so an empty vocabulary just gives n = 0.
        int n = elements.length;
        Element [] finalElements = new Element[n];
        int [] weights = new int[n];
        String [] values = new String[n];
        int x;
        String y;
        
        for (int i = 0; i < n; i++) // take the weights and values
        {
        	weights[i] = Integer.parseInt(getResourceData(elements[i], "occurrence/instanceOf/topicRef[@xlink:href=\"#Weight-Type\"]"));
        	values[i] = elements[i].getAttribute("id"); // NOI18N
        	finalElements[i] = elements[i];
        }
        
        
        // Exchange sort: after pass i, position i holds the largest remaining weight and, among
        // equal weights, the smallest id; this takes about n squared over two comparisons.
        for (int i = 0; i < n-1; i++)   // sort them
        	for (int j = i+1; j < n; j++)
        		if (weights[i] < weights[j] || (weights[i] == weights[j] && values[i].compareTo(values[j]) > 0))
        		{
        			x = weights[i];
        			weights[i] = weights[j];
        			weights[j] = x;
        			y = values[i];
        			values[i] = values[j];
        			values[j] = y;
        			
        			// exchange the corespondent elemnts 
        			
        			Element xElement = finalElements[i];
        			finalElements[i] = finalElements[j];
        			finalElements[j] = xElement;
        			
        		}
        
        // All old term topics are detached first; source topics and associations stay, so the
        // re-added terms end up after them in the tree.
        Element topicMapElement = getTopicMapElement();
        if (topicMapElement != null) {
            for (int i = 0; i < n; i++) {
                topicMapElement.removeChild(elements[i]);
            }
        }
        
        // A new table replaces the old one so that index positions match the sorted order;
        // sourcesFastTable is left as it is.
        termsFastTable = new FastTable();
        if (topicMapElement != null) {
            for (int i = 0; i < n; i++) {
                // importNode always makes a deep copy, even for a node of the same document. The
                // copies, not the detached originals, go into the tree and the table, so Elements
                // obtained from the table before this call are no longer part of the tree.
                Element imported = (Element) vocabulary.importNode(finalElements[i], true);
                topicMapElement.appendChild(imported);
                termsFastTable.put(imported.getAttribute("id"), imported);  // in table sort them
            }
        }
        
        modified = true;
    }

    /**
     * This method is used to return a string representation of this vocabulary.
     * @return string representation of this vocabulary.
     */
    @Override
	public String toString() {
        // Clears modified and then serializes; toXml normalizes the document first.
        modified = false;
        return ICEXmlUtil.documentToString(toXml(), false);
    }

    @Override
	public Document toXml() {
        synchronized (vocabulary) {
            // normalizeDocument merges adjacent text nodes and drops empty ones before the live
            // document is handed out. Callers receive the field itself, so their edits change this
            // vocabulary without updating the indexes or the modified flag.
            vocabulary.normalizeDocument();
            return vocabulary;
        }
    }

    @Override
	public void serialize(OutputStream out) throws Exception {
        // modified is cleared only after ICEXmlUtil.serialize returns, so a write that throws
        // leaves it set.
        ICEXmlUtil.serialize(toXml(), out);
        modified = false;
    }

    @Override
	public void setName(final String name) {
        // setRootAtribute already sets modified when the name changes; this assignment marks the
        // vocabulary dirty even when the name is the same.
        setRootAtribute("name", name); // NOI18N
        modified = true;
    }

    @Override
	public String getName() {
        return getRootAtribute("name"); // NOI18N
    }

    @Override
	public boolean isTemporary() {
        // A missing attribute gives null, which Boolean.parseBoolean reads as false.
        return Boolean.parseBoolean(getRootAtribute("temporary")); // NOI18N
    }

    @Override
	public void setTemporary(final boolean temporary) {
        setRootAtribute("temporary", Boolean.toString(temporary)); // NOI18N
    }

    @Override
	public boolean isModified() {
        return modified;
    }

    @Override
	public void setModified(final boolean modified) {
        this.modified = modified;
    }

    /**
     * This method is used to get the query that generated this workroom item,
     * if applicable.
     * @return generating query or null if not applicable.
     */
    @Override
	public String getQuery() {
        return null;
    }

    /**
     * This method returns meta data about this vocabulary.
     * @return meta data about this vocabulary.
     */
    @Override
	public ICEWorkroomItemMetaData getMetaData() {
        // The id, flags, name and term count are read at call time.
        return new ICEVocabularyMetaData(getIdentifier(), isVisible(), getName(), isTemporary(), getTermsCount());
    }

    @Override
	public boolean isVisible() {
        return Boolean.parseBoolean(getRootAtribute("visible")); // NOI18N
    }

    @Override
	public void setVisible(final boolean visible) {
        setRootAtribute("visible", Boolean.toString(visible)); // NOI18N
    }

    @Override
	public String getIdentifier() {
        // Set from getNewID for vocabularies created empty; null when a loaded document's root has
        // no id attribute.
        return getRootAtribute("id"); // NOI18N
    }

    @Override
	public String getParentResultSet() {
        return getRootAtribute("parentResultSet"); // NOI18N
    }

    @Override
	public void setParentResultSet(final String parentResultset) {
        setRootAtribute("parentResultSet", parentResultset); // NOI18N
    }

    @Override
	public void setIdentifier(final String identifier) {
        setRootAtribute("id", identifier); // NOI18N
    }



    /**
     * Writes an attribute on the root element and sets modified only when the stored value
     * changes; setting hits to "3" when it is already "3" leaves modified as it was. A null value
     * removes the attribute and sets modified even if it was absent. A null name or a document
     * without a root element is ignored.
     */
    private void setRootAtribute(final String attr, final String value) {
        if (vocabulary != null) {
            synchronized (vocabulary) {
                Element root = vocabulary.getDocumentElement();

                if (root != null && attr != null) {
                    if (value != null) {
                        if (!root.hasAttribute(attr) || (root.hasAttribute(attr) && !equals(root.getAttribute(attr), value))) {
                            root.setAttribute(attr, value);
                            modified = true;
                        }
                    } else {
                        root.removeAttribute(attr);
                        modified = true;
                    }
                }
            }
        }
    }

    /**
     * Returns null, not an empty string, when the attribute is absent, so isTemporary and
     * isVisible read missing flags as false.
     */
    private String getRootAtribute(final String attr) {
        if (vocabulary != null) {
            synchronized (vocabulary) {
                Element root = vocabulary.getDocumentElement();

                if (root != null && attr != null) {
                    if (root.hasAttribute(attr)) {
                        return root.getAttribute(attr);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Inserts or replaces a topic in both the tree and the given table. An entry with the same id
     * is first removed from both, so the id appears once in the table's order and the new topic
     * moves to the end. The topic must belong to this document. With updateHits the root hits
     * attribute is set to the table size, for example "3" after the third distinct term.
     */
    private void addTopicElement(final Element topic, final FastTable topicTable, final boolean updateHits) {
        if (topic == null) {
            return;
        }

        // DOM getAttribute returns an empty string, not null, when id is missing, so such a topic
        // is stored under the empty key.
        String topicId = topic.getAttribute("id"); // NOI18N

        if (topicId != null) {
            Element element = (Element) topicTable.get(topicId);
            if (vocabulary != null) {
                synchronized (vocabulary) {
                    Element topicMap = getTopicMapElement();
                    if (topicMap != null) {
                        if (element != null) {
                            topicTable.remove(topicId);
                            topicMap.removeChild(element);
                        }
                        topicMap.appendChild(topic);
                        topicTable.put(topicId, topic);
                        if (updateHits) {
                            setRootAtribute("hits", "" + topicTable.size()); // NOI18N
                        }
                        modified = true;
                    }
                }
            }
        }
    }

    private void removeTopicElement(final String topicId, final FastTable topicTable, final boolean updateHits) {
        if (topicId != null) {
            // The table entry is removed first; only a topic that was indexed is detached from the
            // tree, so an unknown id changes nothing and leaves modified unset.
            Element element = (Element) topicTable.remove(topicId);
            if (element != null) {
                if (vocabulary != null) {
                    synchronized (vocabulary) {
                        Element topicMap = getTopicMapElement();
                        if (topicMap != null) {
                            topicMap.removeChild(element);
                            if (updateHits) {
                                setRootAtribute("hits", "" + topicTable.size());
                            }
                            modified = true;
                        }
                    }
                }
            }
        }
    }

    private int getTopicElementNumber(final FastTable topicTable) {
        return topicTable.size();
    }

    private Element getTopicElement(final String id, final FastTable topicTable) {
        return (Element) topicTable.get(id);
    }

    private Element getTopicElement(final int index, final FastTable topicTable) {
        return (Element) topicTable.get(index);
    }

    /**
     * The array is in table order and is never null.
     */
    private Element[] getTopicElements(final FastTable topicTable) {
        return topicTable.getAll();
    }

    /**
     * Swaps the indexed element for the new topic at the same tree position and keeps its index
     * slot. Only termsFastTable is consulted, so source topics cannot be updated this way, and ids
     * not in the table are ignored.
     */
    private void updateTopicElement(final Element topic) {
        if (topic == null) {
            return;
        }

        String topicId = topic.getAttribute("id");
        if (topicId != null) {
            Element element = (Element) termsFastTable.get(topicId);
            if (element != null) {
                if (vocabulary != null) {
                    synchronized (vocabulary) {
                        termsFastTable.update(topicId, topic);
                        Element topicMaps = getTopicMapElement();
                        if (topicMaps != null) {
                            topicMaps.replaceChild(topic, element);
                            modified = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Null-safe equality, used to skip rewriting a root attribute whose value has not changed.
     */
    protected boolean equals(final Object o1, final Object o2) {
        if (o1 == o2) {
            return true;
        }
        if (o1 != null) {
            return o1.equals(o2);
        }
        return false;
    }

    /*
     * ICETermExtracted to topic conversion. Begin.
     */
    public static Element dateToTopic(Document doc, final ICESingleTermExtracted term) {
        // Builds a term topic whose id is the lowercased value, whose instanceOf names the entity
        // type, whose baseName holds the value plus one variant per variant string, and whose
        // occurrences carry count, weight, timestamp, each resource list type and the joined
        // locations and sources. A null doc creates a separate document, and the result then
        // belongs to that document, not to any vocabulary.
        if (term == null) {
            return null;
        }
        if (doc == null) {
            doc = ICEXmlUtil.createXmlDocument();
        }

        Vector<Element> ocurences  = new Vector<Element>();
        Vector<Element> variants   = new Vector<Element>();

        // getVariants is iterated without a null check, so the term must return a set, possibly
        // empty.
        HashSet<String> variantsTerm = term.getVariants();
        Iterator<String> iterator = variantsTerm.iterator();
        while (iterator.hasNext()) {
            Element variantName = ICEXmlUtil.createElement(doc, "variantName", null); // NOI18N
            variantName.appendChild(ICEXmlUtil.createElement(doc, "resourceData", iterator.next()));
           // variant name data is stored as string in resource data
            variants.add(TopicMapBuilder.createVariant(doc, "otherVariant", variantName)); // NOI18N
        }

        // Variant elements become children of the baseName, after baseNameString.
        Element baseNameElement = TopicMapBuilder.createBaseNameElement(doc, term.getValue(), variants);

        // A null entity type makes createInstanceOf return null, and the topic then gets no
        // instanceOf.
        Element instanceOfElementEntity = TopicMapBuilder.createInstanceOf(doc, term.getEntityType());

        Element instanceOfElementCount = TopicMapBuilder.createInstanceOf(doc, "Count-Type"); // NOI18N
        // Numbers are stored as decimal strings through string concatenation and parsed back by
        // topicToTerm.
        ocurences.add(TopicMapBuilder.createOccurrence(doc, instanceOfElementCount, term.getCount() + ""));

        Element instanceOfElementWeight = TopicMapBuilder.createInstanceOf(doc, "Weight-Type"); // NOI18N
        ocurences.add(TopicMapBuilder.createOccurrence(doc, instanceOfElementWeight, term.getWeight() + ""));

        Element instanceOfElementTime = TopicMapBuilder.createInstanceOf(doc, "Time-Type"); // NOI18N
        ocurences.add(TopicMapBuilder.createOccurrence(doc, instanceOfElementTime, term.getTimeStamp() + ""));

        HashSet<String> resourceLists = term.getResourceListTypes();
        if (resourceLists != null && resourceLists.size() != 0) {
            Iterator<String> listIterator = resourceLists.iterator();
            while (listIterator.hasNext()) {
                String resourceList = listIterator.next();
                // Null or blank list types are skipped; each remaining one becomes its own
                // Resource-List occurrence.
                if ((resourceList != null) && (resourceList.trim().length() > 0)) {
                    Element resourceListElement = TopicMapBuilder.createInstanceOf(doc, "Resource-List"); // NOI18N
                    ocurences.add(TopicMapBuilder.createOccurrence(doc, resourceListElement, resourceList));
                }
            }
        }
        Map<String, String> recordLocations = term.getRecordLocations();

        // Without a locations map neither Location-Type nor Source-Type is written; an empty map
        // writes both with empty text.
        if (recordLocations != null) {
        	// retrieve the location array and the source identifier array
            StringBuilder locationsBuilder = new StringBuilder();
            StringBuilder sourcesBuilder = new StringBuilder();

            boolean wasAddedFirst = false;
            // Keys and values are appended in one pass over the same entries, so the nth location
            // pairs with the nth source: {record1=source1, record2=source2} gives "record1
            // record2" and "source1 source2", in the map's iteration order.
            for (Map.Entry<String, String> entry: recordLocations.entrySet()) {
            	String recordID = entry.getKey();
            	String sourceId = entry.getValue();

            	if (wasAddedFirst) {
                    locationsBuilder.append(SEPARATOR);
                    sourcesBuilder.append(SEPARATOR);
            	} else {
            		wasAddedFirst = true;
            	}

            	locationsBuilder.append(recordID);
            	sourcesBuilder.append(sourceId);
            }

            Element instanceOfElementLocation = TopicMapBuilder.createInstanceOf(doc, "Location-Type");
            ocurences.add(TopicMapBuilder.createOccurrence(doc, instanceOfElementLocation, locationsBuilder.toString()));

            // source of the location
            Element instanceOfElementSource = TopicMapBuilder.createInstanceOf(doc, "Source-Type"); // NOI18N
            ocurences.add(TopicMapBuilder.createOccurrence(doc, instanceOfElementSource, sourcesBuilder.toString()));
        }

        // Lowercasing makes ids case-insensitive: values "FFF" and "fff" map to the same topic and
        // replace each other.
        String termString = term.getValue().toLowerCase();
        return TopicMapBuilder.createTopic(doc, termString, baseNameElement, instanceOfElementEntity, ocurences);
    }

    public static Element dateToTopic(Document doc, final ICETermExtractedSource source) {
        // A source topic carries only its record id and a baseName with the key, with no
        // instanceOf and no occurrences; that missing instanceOf is how initFastTables tells it
        // from a term.
        if (source == null) {
            return null;
        }
        if (doc == null) {
            doc = ICEXmlUtil.createXmlDocument();
        }

        Element baseNameElement = TopicMapBuilder.createBaseNameElement(doc, source.getKey(), null);

        return TopicMapBuilder.createTopic(doc, source.getRecordID(), baseNameElement, null, null);
    }

    /*
     * ICETermExtracted to topic conversion. End.
     */

    /*
     * topic to ICETermExtracted conversion. Begin.
     */

    public static ICESingleTermExtracted topicToTerm(final Element topic) {
        // Inverse of dateToTopic. Count, weight and timestamp are parsed without a guard, so a
        // topic missing any of them throws NumberFormatException. The value comes from
        // baseNameString rather than from the lowercased id, so its original case survives.
        if (topic != null) {
            ICESingleTermExtracted term = new ICESingleTermExtracted();
            term.setEntityType(getEntityType(topic));
            term.setValue(ICEXmlUtil.getNodeValue(ICEXmlUtil.goToSection("baseName/baseNameString", topic))); // NOI18N
            term.setCount(Integer.parseInt(getResourceData(topic, "occurrence/instanceOf/topicRef[@xlink:href=\"#Count-Type\"]"))); // NOI18N
            term.setWeight(Integer.parseInt(getResourceData(topic, "occurrence/instanceOf/topicRef[@xlink:href=\"#Weight-Type\"]"))); // NOI18N
            term.setTimeStamp(Long.parseLong(getResourceData(topic, "occurrence/instanceOf/topicRef[@xlink:href=\"#Time-Type\"]"))); // NOI18N

            // Reads Resource-List occurrences by a growing position predicate until a lookup
            // returns null or blank text; the set is given to the term only when it is not empty.
            HashSet<String> resourceListSet = new HashSet<String>();
            int j = 0;
            String resourceList = getResourceData(topic, "occurrence/instanceOf/topicRef[@xlink:href=\"#Resource-List\"][" + j + "]");
            while ((resourceList != null) && (resourceList.trim().length() > 0)) {
                resourceListSet.add(resourceList);
                j++;
                resourceList = getResourceData(topic, "occurrence/instanceOf/topicRef[@xlink:href=\"#Resource-List\"][" + j + "]");
            }
            if (resourceListSet.size() > 0) {
                term.setResourceListTypes(resourceListSet);
            }

            // Any failure while reading variants is swallowed; variants added before the failure
            // stay on the term.
            try {
                Element[] variants = ICEXmlUtil.getXPathNodes("baseName/variant/variantName/resourceData", topic); // NOI18N
                if (variants != null) {
                    for (int i = 0; i < variants.length; i++) {
                        String variant = ICEXmlUtil.getNodeValue(variants[i]);
                        if (variant != null) {
                            term.addVariant(variant);
                        }
                    }
                }
            } catch (Exception exc) { // just in case
            }

            String locationsString = getResourceData(topic, "occurrence/instanceOf/topicRef[@xlink:href=\"#Location-Type\"]"); // NOI18N
            String sourceIdentifiersString = getResourceData(topic, "occurrence/instanceOf/topicRef[@xlink:href=\"#Source-Type\"]"); // NOI18N

            // populate ICESingleTermExtracted with references

            if (locationsString != null && sourceIdentifiersString != null) {
	            String[] locationsArray = locationsString.split(SEPARATOR);
	            String[] sourcesArray = sourceIdentifiersString.split(SEPARATOR);

	            int locationsArrayLength = locationsArray.length;
	            if (locationsArrayLength == sourcesArray.length) {
		            for (int i = 0; i < locationsArrayLength; i++) {
		                term.addRecordLocation(locationsArray[i], sourcesArray[i]);
		            }
	            }
            }

            return term;
        }

        return null;
    }

    public static ICETermExtractedSource topicToSource(final Element topic) {
        if (topic == null) {
            return null;
        }

        // getAttribute gives an empty string for a missing id, so in practice only a missing
        // baseNameString makes this return null.
        String recordId = topic.getAttribute("id");
        String key = ICEXmlUtil.getNodeValue(ICEXmlUtil.goToSection("baseName/baseNameString", topic)); // NOI18N
        if (recordId != null && key != null) {
            return new ICETermExtractedSource(recordId, key);
        }
        return null;
    }

    /*
     * topic to ICETermExtracted conversion. End.
     */

    private static String getEntityType(final Element topic) {
        // The entity type is the href of the instanceOf/topicRef that goToSection finds, without
        // its leading #.
        return getXlinkHref(topic, "instanceOf/topicRef"); // NOI18N
    }

    /**
     * Reads xlink:href at the path and strips one leading #, so "#Person" becomes "Person"; a null
     * path reads the attribute from the topic itself.
     */
    private static String getXlinkHref(final Element topic, final String path) {
        if (topic == null) {
            return null;
        }

        Element element = topic;

        if (path != null) {
            element = ICEXmlUtil.goToSection(path, topic);
        }

        String value = element.getAttribute("xlink:href"); // NOI18N
        if (value != null && value.length() > 0 && value.charAt(0) == '#') {
            value = value.substring(1);
        }

        return value;
    }

    /**
     * The path points at the topicRef inside an occurrence's instanceOf; two steps up reach the
     * occurrence, whose resourceData text is returned. Any failure, such as a path that matches
     * nothing, returns null instead of throwing, and callers treat null as missing.
     */
    private static String getResourceData(final Element topic, final String path) {
        try {
            if (topic == null) {
                return null;
            }

            Element element = topic;

            if (path != null) {
                element = ICEXmlUtil.goToSection(path, topic);
            }

            return ICEXmlUtil.getNodeValue(ICEXmlUtil.getElementByTagName((Element) (element.getParentNode().getParentNode()), "resourceData", 0));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Static factories for topic-map elements inside a given document. Each returns null when the
     * document is null, and the child elements passed in are appended, which moves them under the
     * new element.
     */
    public static class TopicMapBuilder {
    	/**
    	 * Creates a topic Element
    	 * @param document to create the topic element in
    	 * @param id of the topic
    	 * @param baseName element that contains the term value and variants
    	 * @param instanceOf element that tell where the topic element is an instance of
    	 * @param ocurrences occurrence elements to append to the topic
    	 * @return the topic element
    	 */
        public static Element createTopic(final Document document,
                                          final String id,
                                          final Element baseName,
                                          final Element instanceOf,
                                          final Vector<Element> ocurrences) {
            if (document == null) {
                return null;
            }

            // Children are appended as instanceOf, baseName, then the occurrences, skipping null
            // entries.
            Element element = ICEXmlUtil.createElement(document, "topic", "id", id);

            if (instanceOf != null) {
                element.appendChild(instanceOf);
            }

            if (baseName != null) {
                element.appendChild(baseName);
            }

            if (ocurrences != null) {
                for (int i = 0; i < ocurrences.size(); i++) {
                    Element ocurrence = (Element) ocurrences.elementAt(i);
                    if (ocurrence != null) {
                        element.appendChild(ocurrence);
                    }
                }
            }

            return element;
        }

        public static Element createOccurrence(final Document document, final Element instanceOf, final String resourceRef) {
            if (document == null) {
                return null;
            }
            // An occurrence holds its instanceOf followed by a resourceData node with the text.
            Element element = ICEXmlUtil.createElement(document, "occurrence", null, null);
            if (instanceOf != null) {
                element.appendChild(instanceOf);
            }
            if (resourceRef != null) {
                element.appendChild(ICEXmlUtil.createNode(document, "resourceData", resourceRef)); // NOI18N
            }
            return element;
        }

        public static Element createBaseNameElement(final Document document, final String baseName, final Vector<Element> variants) {
            if (document == null) {
                return null;
            }

            Element baseNameElement = ICEXmlUtil.createElement(document, "baseName", null, null);
            // The base name text goes into baseNameString, and the variants are appended after it.
            baseNameElement.appendChild(ICEXmlUtil.createNode(document, "baseNameString", baseName));

            if (variants != null) {
                for (int i = 0; i < variants.size(); i++) {
                    baseNameElement.appendChild((Element) variants.elementAt(i));
                }
            }

            return baseNameElement;
        }

        public static Element createInstanceOf(final Document document, final String instanceOf) {
            if (document == null) {
                return null;
            }

            // Produces an instanceOf element wrapping a topicRef to #name, or null when the name
            // is null.
            Element element = null;

            if (instanceOf != null) {
                element = ICEXmlUtil.createElement(document, "instanceOf", null, null);
                element.appendChild(ICEXmlUtil.createElement(document, "topicRef", "xlink:href", "#" + instanceOf));
            }

            return element;
        }

        public static Element createAssociation(final Document document,
                                                final String id,
                                                final Element instanceOf,
                                                final Element scope,
                                                final Vector<Element> members) {
            if (document == null) {
                return null;
            }

            // An association holds instanceOf and scope when given, then its members; order()
            // passes only members.
            Element element = ICEXmlUtil.createElement(document, "association", "id", id);

            if (instanceOf != null) {
                element.appendChild(instanceOf);
            }

            if (scope != null) {
                element.appendChild(scope);
            }

            if (members != null) {
                for (int i = 0; i < members.size(); i++) {
                    Element member = (Element) members.elementAt(i);
                    if (member != null) {
                        element.appendChild(member);
                    }
                }
            }

            return element;
        }

        public static Element createMember(final Document document,
                                           final Element roleSpec,
                                           final Vector<Element> topicRefs,
                                           final Vector<Element> resourceRefs,
                                           final Vector<Element> subjectIndicatorRefs) {
            if (document == null) {
                return null;
            }

            // Appends roleSpec, topicRefs, resourceRefs and subjectIndicatorRefs in that order,
            // skipping nulls; order() passes only topicRefs.
            Element element = ICEXmlUtil.createElement(document, "member", null);

            if (roleSpec != null) {
                element.appendChild(roleSpec);
            }
            if (topicRefs != null) {
                for (int i = 0; i < topicRefs.size(); i++) {
                    Element topicRef = (Element) topicRefs.elementAt(i);
                    if (topicRef != null) {
                        element.appendChild(topicRef);
                    }
                }
            }
            if (resourceRefs != null) {
                for (int i = 0; i < resourceRefs.size(); i++) {
                    Element resourceRef = (Element) resourceRefs.elementAt(i);
                    if (resourceRef != null) {
                        element.appendChild(resourceRef);
                    }
                }
            }
            if (subjectIndicatorRefs != null) {
                for (int i = 0; i < subjectIndicatorRefs.size(); i++) {
                    Element subjectIndicatorRef = (Element) subjectIndicatorRefs.elementAt(i);
                    if (subjectIndicatorRef != null) {
                        element.appendChild(subjectIndicatorRef);
                    }
                }
            }
            return element;
        }

        //<variant>
        //    <parameters><topicRef xlink:href="#otherVariant" /></parameters> - variant type
        //    <variantName><resourceData>tour</resourceData></variantName> - name of the variant
        //</variant>

        public static Element createVariant(final Document document, final String parameters, final Element variantName) {
            if (document == null) {
                return null;
            }

            // Produces a variant whose parameters hold a topicRef to #parameters, followed by the
            // variantName element.
            Element element = ICEXmlUtil.createElement(document, "variant", null, null);

            Element parametersElement = ICEXmlUtil.createElement(document, "parameters", null, null);
            Element topicRef = ICEXmlUtil.createElement(document, "topicRef", "xlink:href", "#" + parameters);
            parametersElement.appendChild(topicRef);
            element.appendChild(parametersElement);

            if (variantName != null) {
                element.appendChild(variantName);
            }

            return element;
        }
    }

    /**
     * Ordered index from id to element: map gives lookup by id and order gives lookup by position.
     * put does not check for an existing key, so callers remove first to keep order free of
     * duplicates; remove drops the first occurrence of the key from order.
     */
    private static class FastTable {
        LinkedHashMap<String, Element> map = new LinkedHashMap<String, Element>();
        Vector<String> order = new Vector<String>();

        int size() {
            return map.size();
        }

        void put(final String key, final Element topic) {
            order.add(key);
            map.put(key, topic);
        }

        Element get(final String key) {
            return (Element) map.get(key);
        }

        Element remove(final String key) {
            order.remove(key);
            return (Element)map.remove(key);
        }

        /**
         * Replaces the element while keeping its slot in order; an unknown key is ignored. The
         * LinkedHashMap moves the key to its end, but positions are read only from order.
         */
        void update(final String key, final Element topic) {
            if (order.contains(key)) {
                map.remove(key);
                map.put(key, topic);
            }
        }

        /**
         * Positions are zero-based; outside 0 to size()-1 the result is null.
         */
        Element get(final int index) {
            if (index >= 0 && index < size()) {
                return get((String)order.elementAt(index));
            } else {
                return null;
            }
        }

        /**
         * Elements in order sequence; the array is never null and is empty for an empty table.
         */
        Element[] getAll() {
            Vector<Element> topics = new Vector<Element>();
            for (int i = 0; i < order.size(); i++) {
                topics.add((Element)map.get(order.elementAt(i)));
            }
            return topics.toArray(new Element[order.size()]);
        }
    }

    private Element getTopicMapElement() {
        synchronized (vocabulary) {
            // The topicMap is looked up below the root on each call; callers treat a null result
            // as no topicMap and skip their edit.
            return ICEXmlUtil.goToSection("topicMap", vocabulary.getDocumentElement()); // NOI18N
        }
    }

    @Override
	public String[] getTraceAttributes() {
        // Describes each element child of trace as a path step: the tag name followed by one
        // [@name="value"] predicate per attribute, so a source element with type db becomes
        // source[@type="db"]. These strings are the form that removeTraceAttribute,
        // getTraceAttributeTermIDs and addTraceAttributeTerm take; the order of predicates follows
        // the NamedNodeMap.
        synchronized (vocabulary) {
            Vector<String> vector = new Vector<String>();
            Element trace = ICEXmlUtil.goToSection("trace", vocabulary.getDocumentElement()); // NOI18N
            if (trace != null) {
                NodeList list = trace.getChildNodes();
                int n = list.getLength();

                for (int i = 0; i < n; i++) {
                    if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        StringBuilder stringBuilder = new StringBuilder(list.item(i).getNodeName());

                        NamedNodeMap attrs = list.item(i).getAttributes();
                        int attrsN = attrs.getLength();
                        for (int j = 0; j < attrsN; j++) {
                            stringBuilder.append("[@").append(attrs.item(j).getNodeName()).append("=\"").append(attrs.item(j).getNodeValue()).append("\"]");
                        }

                        vector.add(stringBuilder.toString());
                    }
                }
            }
            return vector.toArray(new String[vector.size()]);
        }
    }

    @Override
	public void removeTraceAttribute(final String attribute) {
        synchronized (vocabulary) {
            Element trace = ICEXmlUtil.goToSection("trace", vocabulary.getDocumentElement()); // NOI18N

            if (trace == null) {
                return;
            }

            // attribute is a path relative to trace, such as a string from getTraceAttributes;
            // nothing happens if it matches nothing.
            Element attr = ICEXmlUtil.goToSection(attribute, trace);
            if (attr != null) {
                trace.removeChild(attr);
                modified = true;
            }
        }
    }

    @Override
	public String[] getTraceAttributeTermIDs(final String attribute) {
        synchronized (vocabulary) {
            Vector<String> vector = new Vector<String>();

            // A null or blank attribute, or a path that matches nothing, gives an empty array
            // rather than null.
            if (attribute == null || attribute.trim().length() <= 0) {
                return vector.toArray(new String[vector.size()]);
            }

            Element attr = ICEXmlUtil.goToSection("trace/" + attribute, vocabulary.getDocumentElement()); // NOI18N
            if (attr == null) {
                return vector.toArray(new String[vector.size()]);
            }

            NodeList list = attr.getChildNodes();
            int n = list.getLength();
            for (int i = 0; i < n; i++) {
                Node node = list.item(i);

                // Only direct child elements named term count, and those with a blank id are
                // skipped.
                if (node.getNodeType() != Node.ELEMENT_NODE || !"term".equals(node.getNodeName())) { // NOI18N
                    continue;
                }

                Element term = (Element) node;
                String id = term.getAttribute("id"); // NOI18N
                if (id != null && id.trim().length() > 0) {
                    vector.add(id);
                }
            }

            return vector.toArray(new String[vector.size()]);
        }
    }

    @Override
	public String getTraceAttributeTerm(final String attribute, final String id) {
        synchronized (vocabulary) {
            if (attribute == null || attribute.trim().length() <= 0 || id == null || id.trim().length() <= 0) {
                return null;
            }

            // Looks up the term by id under the attribute path and returns its text, or null when
            // there is none.
            Element term = ICEXmlUtil.goToSection("trace/" + attribute + "/term[@id=\"" + id + "\"]", vocabulary.getDocumentElement()); // NOI18N
            if (term != null) {
                return ICEXmlUtil.getNodeValue(term);
            }

            return null;
        }
    }

    @Override
	public void removeTraceAttributeTerm(final String attribute, final String id) {
        synchronized (vocabulary) {
            if (attribute == null || attribute.trim().length() <= 0 || id == null || id.trim().length() <= 0) {
                return;
            }

            Element term = ICEXmlUtil.goToSection("trace/" + attribute + "/term[@id=\"" + id + "\"]", vocabulary.getDocumentElement()); // NOI18N
            if (term != null) {
                // Only the matched term is removed; the attribute element stays even when it
                // becomes empty.
                Element attr = (Element)term.getParentNode();
                attr.removeChild(term);
                modified = true;
            }
        }
    }

    @Override
	public void addTraceAttributeTerm(String attribute, final String id, final String value) {
        synchronized (vocabulary) {
            if (attribute == null || attribute.trim().length() <= 0 ||
                id == null || id.trim().length() <= 0 || value == null ||
                value.trim().length() <= 0) {
                return;
            }

            Element trace = ICEXmlUtil.goToSection("trace", vocabulary.getDocumentElement()); // NOI18N
            if (trace != null) {
                // The attribute element is created only when the path finds nothing. Its tag is
                // the part before the first [ and the predicates become real attributes through
                // setFields, so source[@type="db"] creates a source element with type set to db.
                Element attr = ICEXmlUtil.goToSection(attribute, trace);
                if (attr == null) {
                	String attrAttributes = "";
                	int indexBracket = attribute.indexOf("[");
                	if (indexBracket != -1) {
                		attrAttributes = attribute.substring(indexBracket);
                		attribute = attribute.substring(0, indexBracket);
                	}

                    attr = vocabulary.createElement(attribute);
                    
                    setFields(attr, attrAttributes);

                    trace.appendChild(attr);
                }

                // A new term is appended on each call; an existing term with the same id is not
                // replaced.
                Element term = ICEXmlUtil.createElement(vocabulary, "term", value); // NOI18N
                term.setAttribute("id", id); // NOI18N
                attr.appendChild(term);
                modified = true;
            }
        }
    }

    /**
     * Sets the fields in the attributes string to the element.
     * @param element - the element to change attributes
     * @param attributes - a string of attributes in  format [@ attributeName = "attributeValue"] [@ attributeName = "attributeValue" ] ...
     */
    private void setFields(final Element element, String attributes) {
    	// Splits on [ ] ' " @ = and reads the tokens as alternating name and value pairs:
    	// [@type="db"][@lang="en"] yields type=db and lang=en. A trailing name without a value
    	// stops parsing, and any exception, such as an invalid attribute name, is swallowed,
    	// keeping the attributes set so far.
    	try {
    		attributes = attributes.trim();
    		StringTokenizer str = new StringTokenizer(attributes, "[]'\"@=");

    		while (str.hasMoreTokens()) {
    			String attrName = str.nextToken();

    			if (!str.hasMoreTokens()) {
    				// unbalanced tokens
    				return;
    			}

    			String value = str.nextToken();
    			element.setAttribute(attrName, value);
    		}

    	} catch (Exception ex) {
    	}
    }

    /* (non-Javadoc)
     * @see com.soldetix.ice.util.data.vocabulary.ICEVocabulary#filterTermsBySourceIdentifiers(java.util.Set)
     */
    @Override
	public ICEVocabulary filterTermsBySourceIdentifiers(final Set<String> sourceIds)
    	throws IllegalArgumentException {
    	// A null set is rejected; an empty set returns a new, empty vocabulary.
    	if (sourceIds == null) {
    		throw new IllegalArgumentException("Source id's must be not null");
    	}

    	// create a new vocabulary and add the necessary terms
    	ICEVocabulary filteredVocabulary = new ICEXmlVocabulary();

    	if (!sourceIds.isEmpty()) {
	    	// we only have data matching the filter
    		synchronized(vocabulary) {
		    	// get all terms
		    	ICESingleTermExtracted [] allTerms = getAllTerms();

		    	// The terms are new objects from topicToTerm, so changing their locations does not
		    	// touch this vocabulary.
		    	for (int i = 0; i < allTerms.length; ++i) {
		    		// get the term
		    		ICESingleTermExtracted term = allTerms[i];

		    		// get the locations from the term
			    	Map<String, String> locations = new HashMap<String, String>(term.getRecordLocations());

		    		if ((locations != null) && (!locations.isEmpty())) {
		    			// Ids to drop are gathered first and removed after the loop, because
		    			// removing from a HashMap while iterating its entrySet would throw
		    			// ConcurrentModificationException.
		    			List<String> recordsIdsToRemove = new ArrayList<String>();

			    		// remove the locations that are not from our source
			    		for (Map.Entry<String, String> entry: locations.entrySet()) {
			    			// get the source id
		    				String sourceID = entry.getValue();

		    				if (!sourceIds.contains(sourceID)) {
		    					// remove from locations, since this location consists of a link to a document that does not match the filter
		    					recordsIdsToRemove.add(entry.getKey());
		    				}
		    			}

		    			for (String recordId: recordsIdsToRemove) {
		    				locations.remove(recordId);
		    			}

		    			// A term survives only if at least one location points at an allowed
		    			// source: {r1=s1, r2=s2} filtered by {s2} keeps the term with {r2=s2},
		    			// while filtering by {s3} drops it. Terms without any locations are
		    			// dropped as well.
		    			if (!locations.isEmpty()) {
			    			// update term
			    			term.setRecordLocations(locations);

			    			// now the term can be added to our new vocabulary
			    			filteredVocabulary.addTerm(term);
		    			}
		    		}
		    	}

		    	// order the new vocabulary after adding terms
		    	filteredVocabulary.order();
    		}
    	}

    	return filteredVocabulary;
    }

    /* (non-Javadoc)
     * @see com.soldetix.ice.util.data.vocabulary.ICEVocabulary#paginate(int, int)
     */
    @Override
	public ICEVocabulary paginate(int start, int perPage) {
		ICEVocabulary pageVocabulary = null;

		// start is one-based and raised to 1 when lower; perPage of 0 or -1 from the first page
		// returns this vocabulary itself, not a copy.
		if (start < 1) {
			start = 1;
		}

		if (start == 1 && (perPage == -1 || perPage == 0)) {
			// return a reference to this vocabulary
			pageVocabulary = this;
		} else {
			// create a new vocabulary
    		synchronized(vocabulary) {
				int termsCount = getTermsCount();

				// Any other non-positive perPage means all remaining terms.
				if (perPage <= 0) {
					perPage = termsCount;
				}

				// With 10 terms, start 3 and perPage 4 give end 6 and copy terms 3 to 6; start 9
				// and perPage 5 clamp end to 10. A start past the count leaves end below start, so
				// the page is empty.
				int end = start + perPage - 1;

				if (end > termsCount) {
					end = termsCount;
				}

				// A range covering every term also returns this vocabulary.
				if (start == 1 && end == termsCount) {
					// return a reference to this vocabulary
					pageVocabulary = this;
				} else {
					// new selection, include the terms from start to end
					pageVocabulary = new ICEXmlVocabulary();
					ICESingleTermExtracted [] newSelectionTerms = getAllTerms();

					// Positions follow termsFastTable order, which after order() is descending
					// weight; each copied term is added to the new vocabulary, which gets its own
					// id, and the page is ordered afresh.
					for (int i = start; i <= end; ++i) {
						pageVocabulary.addTerm(newSelectionTerms[i - 1]);
					}

					pageVocabulary.order();
				}
    		}
		}

		return pageVocabulary;
	}

	/**
     * Small demonstration of building, ordering and reloading a vocabulary.
     *
     * @param args an <code>String[]</code> value
     * @exception Exception if an error occurs
     */
    public static void main(final String[] args) throws Exception {
        // Builds a vocabulary of three terms, updates one in place, orders it and prints the XML,
        // then adds two sources and removes the first by index (77777), so the printed source
        // count is 1, and finally reparses the printed text through the factory.
        ICEVocabularyFactory factory = new ICEXmlVocabularyFactory();

        ICEVocabulary vocabulary = factory.createEmptyVocabulary();


        ICESingleTermExtracted term = new ICESingleTermExtracted("FFF", 10, 5);

        term.addVariant("test");
        term.addVariant("test1");

        Map<String, String> loc = new HashMap<String, String>();

        loc.put("record1", "source1");
        loc.put("record2", "source2");

        // record1 with source1 and record2 with source2 end up in the space-joined Location-Type
        // and Source-Type occurrences.
        term.setRecordLocations(loc);

        ICESingleTermExtracted term1 = new ICESingleTermExtracted("AAA", 1000, 50); // NOI18N
        ICESingleTermExtracted term2 = new ICESingleTermExtracted("BBB", 1, 50); // NOI18N

        vocabulary.addTerm(term);
        vocabulary.addTerm(term1);
        vocabulary.addTerm(term2);
        System.out.println(vocabulary.getTermsCount());
        term.setCount(1000);
        // updateTerm finds the existing topic by the lowercased id fff and replaces it without
        // changing its position.
        vocabulary.updateTerm(term);
        vocabulary.order();
        System.out.println(vocabulary.toString());
        vocabulary.addSelectedTermSource(new ICETermExtractedSource("77777", "KKKKKKKKK")); // NOI18N
        ICETermExtractedSource source = new ICETermExtractedSource("99999999", "JJJJJJJJJ"); // NOI18N
        vocabulary.addSelectedTermSource(source);
        source = vocabulary.getSelectedTermSource(0);
        vocabulary.removeSelectedTermSource(source);
        System.out.println(vocabulary.getSelectedTermsSourceCount());

        ICEVocabulary newVocabulary = factory.createVocabulary(vocabulary.toString());
        System.out.println(newVocabulary.toString());
    }
}
