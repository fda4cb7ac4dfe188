package com.soldetix.ice.util.data.topics;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.data.ICEDataException;
import com.soldetix.ice.util.data.tree.GenericTree;
import com.soldetix.ice.util.data.tree.GenericTreeNode;
import com.soldetix.ice.util.data.workroom.ICETopicTreeMetaData;
import com.soldetix.ice.util.data.workroom.ICEWorkroomItem;
import com.soldetix.ice.util.data.workroom.ICEWorkroomItemMetaData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A tree of topics(enabled for multiple sets of metedata RECORD IDs/SOURCE IDs)
 * </p> A general topic tree node is represented by the following XML format: <br />
 * <code>
 * &lt;TERM value=""&gt; <br />
 * &lt;/TERM&gt;
 * </code>
 */
public class ICETopicTree implements ICEWorkroomItem {

    /**
     * The name/title of the topic tree
     */
    private String name = null;

    /**
     * The id of this work room item
     */
    private String identifier = null;

    /**
     * The topic tree is temporary.
     */
    private boolean temporary = true;

    /**
     * This topic tree should be displayed on the front-end
     */
    private boolean visible = true;

    /**
     * This topic should returns records that belong only to this
     * parent result set
     * </p> a null value means that it returns records related by
     * all the result sets previously executed within the search sesion
     */
    private String parentResultset = null;

    /**
     * A flag that indicates if the workroom item has changed
     */
    private boolean modified = false;

    /**
     * Next available identifier
     */
    private static AtomicLong nextId = new AtomicLong(System.currentTimeMillis());

    /**
     * This property represents the topic tree implementation
     */
    private GenericTree<ICETopicTerm> topicsTermTree = new GenericTree<ICETopicTerm>();

    /**
     * White space separator token
     */
    private static final String WHITESPACE_SEPARATOR = " ";

    /**
     * Constructor
     */
    public ICETopicTree() {
        // Every tree starts with a root term "/" that the path-walking methods use as their
        // starting point.
        ICETopicTerm rootData = new ICETopicTerm("/");
        topicsTermTree.setRoot(new GenericTreeNode<ICETopicTerm>(rootData));
        setIdentifier(getNewID());
        setTemporary(true);
        setVisible(true);
    }

    /**
     * Clears this topic tree
     */
    public void clear() {
        name = null;
        identifier = null;
        temporary = true;
        visible = true;
        parentResultset = null;
        modified = false;
        // The root node object stays in place and only its children are removed. The identifier
        // becomes null, unlike a newly constructed tree.
        topicsTermTree.getRoot().getChildren().clear();
    }

    /**
     * Provides access to the tree implementation
     *
     * @return the underlying generic tree
     */
    GenericTree<ICETopicTerm> getTopicTreeImpl() {
        return topicsTermTree;
    }

    /**
     * Try tot find a term tree node in the current topic tree
     *
     * @param termToFind the term to look for
     * @return the tree node holding the term
     */
    public GenericTreeNode<ICETopicTerm> getTermNode(ICETopicTerm termToFind) {
        return topicsTermTree.find(termToFind);
    }

    /**
     * Adds a term into this topic tree and links it to the RECORD
     *
     * @param termPath the path of the term to add
     */
    public void addTerm(String termPath) {
        addTerm(termPath, null, null);
    }

    /**
     * Adds a term into this topic tree and links it to the RECORD
     *
     * @param termPath the path of the term to add
     * @param recordID RECORD identifier associated with this term
     * @param sourceID source identifier associated with this RECORD
     */
    public void addTerm(String termPath, String recordID, String sourceID) {
        List<String> terms = ICETopicTerm.getTermsFromPath(termPath);
        addTerm(terms, recordID, sourceID, null, null);
    }

    /**
     * Adds a term into this topic tree and links it to the RECORD
     *
     * @param terms    the list of general term nodes to add(a term may be divided into
     *                 multiple general term nodes by using the operator '/')
     * @param recordID RECORD identifier associated with this term
     * @param sourceID source identifier associated with this RECORD
     * @param score    score associated to this RECORD
     */
    public void addTerm(List<String> terms, String recordID, String sourceID, String score) {
        addTerm(terms, recordID, sourceID, score, null);
    }

    /**
     * Adds a term into this topic tree and links it to the RECORD
     *
     * @param terms    the list of general term nodes to add(a term may be divided into
     *                 multiple general term nodes by using the operator '/')
     * @param recordID RECORD identifier associated with this term
     * @param sourceID source identifier associated with this RECORD
     * @param score    score associated to this RECORD
     * @param records  map with record ids and according to them source ids
     */
    public void addTerm(List<String> terms, String recordID, String sourceID, String score, Map<String, String> records) {
        // Walks the path from the root and reuses the first child whose value exactly equals each
        // term, creating missing nodes along the way. An empty term list puts the records and
        // score on the root itself.
        GenericTreeNode<ICETopicTerm> rootNode = topicsTermTree.getRoot();
        for (String currentTerm : terms) {
            GenericTreeNode<ICETopicTerm> foundNode = null;
            List<GenericTreeNode<ICETopicTerm>> childrens = rootNode.getChildren();
            for (GenericTreeNode<ICETopicTerm> child : childrens) {
                if (child.getData().getValue().equals(currentTerm)) {
                    foundNode = child;
                    break;
                }
            }

            if (foundNode != null) {
                rootNode = foundNode;
            } else {
                ICETopicTerm newTerm = new ICETopicTerm(currentTerm);
                GenericTreeNode<ICETopicTerm> newChidNode = new GenericTreeNode<ICETopicTerm>(newTerm);
                rootNode.addChild(newChidNode);
                rootNode = newChidNode;
            }
        }
        // A single record is linked only when both ids are non-null; otherwise the records map is
        // used. If both are null, no records are changed. A non-null score overwrites any earlier
        // score on the node.
        if (recordID != null && sourceID != null) {
            rootNode.getData().addRecord(recordID, sourceID);
        } else if (records != null) {
            rootNode.getData().setRecords(records);
        }
        if (score != null) {
            rootNode.getData().setScore(score);
        }
    }

    /**
     * Go to the subnode given with <b>termPath</b> parameter
     *
     * @param termPath the path of the term node
     * @return the subnode for the given path, or null if there is none
     */
    public GenericTreeNode<ICETopicTerm> gotoTermNode(String termPath) {
        // "/" is mapped to the root up front. A path that yields no terms would skip the loop and
        // return null.
        if ("/".equals(termPath)) {
            return topicsTermTree.getRoot();
        }
        List<String> terms = ICETopicTerm.getTermsFromPath(termPath);
        GenericTreeNode<ICETopicTerm> foundNode = null;
        GenericTreeNode<ICETopicTerm> rootNode = topicsTermTree.getRoot();
        for (String currentTerm : terms) {
            foundNode = null;
            List<GenericTreeNode<ICETopicTerm>> childrens = rootNode.getChildren();
            for (GenericTreeNode<ICETopicTerm> child : childrens) {
                if (child.getData().getValue().equals(currentTerm)) {
                    foundNode = child;
                    break;
                }
            }
            // Stops at the first missing term and returns null; it never returns a partial match.
            if (foundNode == null) {
                return foundNode;
            }
            rootNode = foundNode;
        }
        return foundNode;
    }

    /**
     * Gets all the record identifiers connected with the general term tree nodes belonging to the subtree identified by
     * the <b>termPath</b> parameter
     *
     * @param termPath the path of the term node
     * @return a list of record identifiers and according to them source identifiers
     */
    public Map<String, String> getSubTreeRecords(String termPath) {
        GenericTreeNode<ICETopicTerm> rootNode = gotoTermNode(termPath);
        return getSubTreeRecords(rootNode);
    }

    /**
     * Gets all the RECORD identifiers connected with the general term tree nodes belonging to the subtree identified by
     * <code>root</code> node
     *
     * @param root a general term tree node that represents the current subtree
     * @return a list of RECORD identifiers and according to them source identifiers
     */
    public Map<String, String> getSubTreeRecords(GenericTreeNode<ICETopicTerm> root) {
        // A null root gives an empty map. Records from children are merged after the node's own,
        // so for a duplicate record id the child's source id is the one kept.
        Map<String, String> recordIDs = new TreeMap<String, String>();
        if (root != null) {
            recordIDs.putAll(root.getData().getRecords());
            List<GenericTreeNode<ICETopicTerm>> childrens = root.getChildren();
            for (GenericTreeNode<ICETopicTerm> child : childrens) {
                Map<String, String> childRecordIDs = getSubTreeRecords(child);
                recordIDs.putAll(childRecordIDs);
            }
        }
        return recordIDs;
    }

    /**
     * Serializes the content of this topic tree into an output stream
     *
     * @param out the output stream used to serialize the topic tree
     * @throws IOException if an I/O exception has occurred
     **/
    @Override
    public void serialize(OutputStream out) throws IOException {
        serialize(out, true);
    }

    /**
     * Transforms the current object into a string representation
     *
     * @return the string representation of the current ICEWorkroomItem object
     */
    @Override
    public String toString() {
        // Turning the tree into a string also resets the modified flag, so calling this for
        // logging or debugging marks the item as unmodified.
        modified = false;
        return ICEXmlUtil.documentToString(toXml(), false);
    }

    /**
     * Transforms the current topic tree object into an xml <code>Document</code> object with record ids included
     * for navigation
     *
     * @return a xml <code>Document</code> object that contains all the information of the current topic tree
     */
    @Override
    public Document toXml() {
        return toXml(true);
    }

    /**
     * Transforms the current topic tree object into an xml <code>Document</code> object
     *
     * @param appendRecordIds TRUE if serialized topic tree should contain record ids for navigation or FALSE otherwise
     * @return a xml <code>Document</code> object that contains all the information of the current topic tree
     */
    public Document toXml(boolean appendRecordIds) {
        Document doc = ICEXmlUtil.createXmlDocument();
        Element root = doc.createElement("TOPIC-TREE");
        if (identifier != null) {
            root.setAttribute("id", identifier);
        }
        if (name != null) {
            root.setAttribute("name", name);
        }
        // hits is taken from the underlying tree's node count, the same figure reported in the
        // metadata.
        root.setAttribute("hits", "" + getTopicTreeImpl().getNumberOfNodes());
        if (parentResultset != null) {
            root.setAttribute("parentResultset", parentResultset);
        }
        root.setAttribute("temporary", "" + temporary);
        root.setAttribute("visible", "" + visible);
        doc.appendChild(root);

        root.appendChild(serialize(doc, topicsTermTree.getRoot(), appendRecordIds, new TreeMap<String, String>()));

        return doc;
    }

    /**
     * Serializes the content of this topic tree into an output stream
     *
     * @param out             the output stream used to serialize the topic tree
     * @param appendRecordIds TRUE if serialized topic tree should contain record ids for navigation or FALSE otherwise
     * @throws IOException if an I/O exception has occurred
     **/
    public void serialize(OutputStream out, boolean appendRecordIds) throws IOException {
        Document doc = toXml(appendRecordIds);
        // A TransformerException is rethrown as an IOException carrying only its message, so
        // callers deal with I/O failures alone.
        try {
            ICEXmlUtil.serialize(doc, out);
        } catch (TransformerException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Serializes a general tree node into a xml element.
     *
     * @param doc             xml DOM document
     * @param rootNode        the general tree node to serialize
     * @param appendRecordIds TRUE if serialized topic tree should contain record ids for navigation or FALSE otherwise
     * @param allRecordIds    container for all record ids that appear on the nodes from the subtree
     * @return an xml element containing the serialized representation of the general tree node
     */
    private Element serialize(Document doc, GenericTreeNode<ICETopicTerm> rootNode, boolean appendRecordIds, Map<String, String> allRecordIds) {
        Element xmlElement = doc.createElement("TERM");
        xmlElement.setAttribute("value", rootNode.getData().getValue());
        String score = rootNode.getData().getScore();
        if (score != null && !score.isEmpty()) {
            xmlElement.setAttribute("score", score);
        }
        Map<String, String> records = rootNode.getData().getRecords();
        // Records and sources are written as two space-separated lists kept in the same order, so
        // position i in one matches position i in the other. An id that contains a space would
        // shift every later pair when the lists are read back.
        if (appendRecordIds && !records.isEmpty()) {
            StringBuilder recordsBuilder = new StringBuilder();
            StringBuilder sourcesBuilder = new StringBuilder();
            boolean wasAddedFirst = false;
            for (Map.Entry<String, String> entry : records.entrySet()) {
                String recordId = entry.getKey();
                String sourceId = entry.getValue();
                if (wasAddedFirst) {
                    recordsBuilder.append(WHITESPACE_SEPARATOR).append(recordId);
                    sourcesBuilder.append(WHITESPACE_SEPARATOR).append(sourceId);
                } else {
                    recordsBuilder.append(recordId);
                    sourcesBuilder.append(sourceId);
                    wasAddedFirst = true;
                }
            }
            xmlElement.setAttribute("records", recordsBuilder.toString());
            xmlElement.setAttribute("sources", sourcesBuilder.toString());
        }
        List<GenericTreeNode<ICETopicTerm>> childrens = rootNode.getChildren();
        for (GenericTreeNode<ICETopicTerm> child : childrens) {
            // Each child gets a fresh map that collects only its own subtree. That map is then
            // merged upward, so every level's count covers everything beneath it.
            Map<String, String> childRecordIds = new TreeMap<String, String>();
            Element childXMLNode = serialize(doc, child, appendRecordIds, childRecordIds);
            xmlElement.appendChild(childXMLNode);
            allRecordIds.putAll(childRecordIds);
        }
        // The node's own records go in after its children's, so for a record id found in both, the
        // node's own source id is the one kept.
        allRecordIds.putAll(rootNode.getData().getRecords());
        // The count is the number of distinct record ids in this node's subtree, merged by record
        // id. In the sample tree built in main, /a/b/e/f holds records 4, 5 and 6 and /a/b/e/g
        // holds record 6, so the TERM for e gets count 3, not 4. Counts are written even when
        // appendRecordIds is false.
        xmlElement.setAttribute("count", Integer.toString(allRecordIds.size()));
        return xmlElement;
    }

    /**
     * Deserializes this topic tree from an input stream
     *
     * @param in an input stream where this tree is located
     * @return the xml document representing the serialized topic term tree
     * @throws ICEDataException if this tree cannot be deserialized
     */
    public Document deserialize(InputStream in) throws ICEDataException {
        Document doc = null;
        try {
            doc = ICEXmlUtil.createXmlDocument(in, false);
        } catch (IOException e) {
            throw new ICEDataException("Error loading document: " + e.getMessage());
        } catch (SAXException e) {
            throw new ICEDataException("Error loading document: " + e.getMessage());
        }
        return deserialize(doc);
    }

    /**
     * Deserializes this topic tree from a string
     *
     * @param content the string containing the serialized topic term tree
     * @return the xml document representing the serialized topic term tree
     * @throws ICEDataException if this tree cannot be deserialized
     */
    public Document deserialize(String content) throws ICEDataException {
        Document doc = null;
        try {
            doc = ICEXmlUtil.createXmlDocument(content, false);
        } catch (IOException e) {
            throw new ICEDataException("Error loading document: " + e.getMessage());
        } catch (SAXException e) {
            throw new ICEDataException("Error loading document: " + e.getMessage());
        }
        return deserialize(doc);
    }

    /**
     * Deserializes this topic tree from an xml document
     *
     * @param doc the xml document representing the serialized topic term tree
     * @return the xml document representing the serialized topic term tree
     * @throws ICEDataException if this tree cannot be deserialized
     */
    public Document deserialize(Document doc) throws ICEDataException {
        Element root = doc.getDocumentElement();
        if (!root.getNodeName().equals("TOPIC-TREE")) {
            throw new ICEDataException("Invalid ICETopicsTree element. The root element must be TOPIC-TREE.");
        }

        Element rootTerm = ICEXmlUtil.getChild(root, "TERM");
        if (!rootTerm.getNodeName().equals("TERM")) {
            throw new ICEDataException("Invalid ICETopicsTree term root element. The term root element must be TERM.");
        }

        // Both root checks run before clear(), so a document with the wrong root leaves the
        // current tree as it was. After clear() the identifier is null and stays null if the
        // document has no id attribute; no new id is generated.
        clear();

        // Get the id of the serialized topic Tree
        String identifierSttr = root.getAttribute("id");
        if (identifierSttr.length() > 0) {
            identifier = identifierSttr;
        }

        // Get the name of the serialized topic Tree
        String nameStr = root.getAttribute("name");
        if (nameStr.length() > 0) {
            name = nameStr;
        }

        // Get the parentResultset of the serialized topic Tree
        String parentResultsetStr = root.getAttribute("parentResultset");
        if (parentResultsetStr.length() > 0) {
            parentResultset = parentResultsetStr;
        }

        // Get the temporary status of the serialized topic Tree
        String temporaryStr = root.getAttribute("temporary");
        if (temporaryStr.length() > 0) {
            // Boolean.valueOf gives true only for "true" in any letter case; any other non-empty
            // value sets the flag to false.
            temporary = Boolean.valueOf(temporaryStr);
        }

        // Get the visibility status of the serialized topic Tree
        String visibleStr = root.getAttribute("visible");
        if (visibleStr.length() > 0) {
            visible = Boolean.valueOf(visibleStr);
        }

        GenericTreeNode<ICETopicTerm> termNode = deserialize(rootTerm);
        // The whole root is replaced by the deserialized TERM element, so the root value is
        // whatever the document holds, not necessarily "/".
        getTopicTreeImpl().setRoot(termNode);

        return doc;
    }

    /**
     * Deserializes a topic tree node and all it's children
     *
     * @param nodeElement an xml element containing a topic term tree node
     * @return the topic tree node deserialized
     */
    private GenericTreeNode<ICETopicTerm> deserialize(Element nodeElement) {

        String termValue = nodeElement.getAttribute("value");
        String recordsIds = nodeElement.getAttribute("records");
        String sourceIds = nodeElement.getAttribute("sources");
        String score = nodeElement.getAttribute("score");

        ICETopicTerm termData = new ICETopicTerm(termValue);
        // A missing attribute comes back from DOM as an empty string, not null. An absent score,
        // records or sources attribute therefore leaves the term without that data.
        if (score != null && !score.isEmpty()) {
            termData.setScore(score);
        }
        if (recordsIds != null && !recordsIds.isEmpty() && sourceIds != null && !sourceIds.isEmpty()) {
            String[] recordIdsArray = recordsIds.split(WHITESPACE_SEPARATOR);
            String[] sourceIdsArray = sourceIds.split(WHITESPACE_SEPARATOR);
            int recordIdsSize = recordIdsArray.length;
            // Pairs are only restored when both lists have the same length; otherwise the node
            // keeps no records at all. Empty tokens from repeated spaces still count as entries.
            if (recordIdsSize == sourceIdsArray.length) {
                for (int i = 0; i < recordIdsSize; i++) {
                    termData.addRecord(recordIdsArray[i], sourceIdsArray[i]);
                }
            }
        }

        GenericTreeNode<ICETopicTerm> rootTermNode = new GenericTreeNode<ICETopicTerm>(termData);
        NodeList childNodeList = nodeElement.getChildNodes();
        int nChilds = childNodeList.getLength();
        for (int i = 0; i < nChilds; i++) {
            Node childNode = childNodeList.item(i);
            // Only child elements named TERM become child nodes; whitespace text and any other
            // elements are skipped.
            if ((childNode.getNodeType() == Node.ELEMENT_NODE) && (childNode.getNodeName().equals("TERM"))) {
                GenericTreeNode<ICETopicTerm> childTermNode = deserialize((Element) childNode);
                rootTermNode.addChild(childTermNode);
            }
        }
        return rootTermNode;
    }

    /**
     * Loads this topic tree from a file
     *
     * @param fileName the full path of the file containing the topic tree
     * @throws IOException           if the file is not found or an I/O error has occurred
     * @throws FileNotFoundException if the file is not found
     * @throws ICEDataException      if this tree cannot be deserialized
     */
    public void load(String fileName) throws IOException, FileNotFoundException, ICEDataException {
        // The stream is closed even when parsing or validation fails. A parse error happens before
        // clear(), so the tree keeps its old content in that case.
        try (InputStream in = new FileInputStream(fileName)) {
            deserialize(in);
        }
    }

    /**
     * Saves this topic tree in a file
     *
     * @param fileName the full path of the file where this topic tree should be saved
     * @throws IOException           if the file is not found or an I/O error has occurred
     * @throws FileNotFoundException if the file is not found
     * @throws ICEDataException      if this tree cannot be serialized
     */
    public void save(String fileName) throws IOException, FileNotFoundException, ICEDataException {
        try (OutputStream out = new FileOutputStream(fileName)) {
            // Record ids are always written so that load can restore the links between records and
            // terms.
            serialize(out, true);
        }
    }

    public static void main(String[] args) throws IOException, ICEDataException {

        try {
            File file = new File("D:\\WORK\\TopicTree_Example_Multilevel1.xml");
            Document document = ICEXmlUtil.createXmlDocument(file, false);
            ICETopicTree iceTopicTree = new ICETopicTree();
            iceTopicTree.deserialize(document);
            long start = System.currentTimeMillis();
            ICETopicTree tmp = iceTopicTree.filterTermsBySourceIdentifiers(
                    new HashSet<String>(Arrays.asList("TestEBSCOEIT_0003", "ABEKTMBH", "PUBMED", "EmeraldZ")));
            System.out.println((System.currentTimeMillis() - start));
            tmp.serialize(System.out);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String fileName = "topicsTree.xml";
        ICETopicTree t = new ICETopicTree();
        t.setName("forTest");
        t.addTerm("/a/b/c", "1", "source1");
        // Path /a already exists after the first call, so record 2 goes on the existing node a and
        // no new node is created.
        t.addTerm("/a", "2", "source2");
        t.addTerm("/a/d", "3", "source3");
        t.addTerm("/a/b/e/f", "4", "source4");
        t.addTerm("/a/b/e/f", "5", "source3");
        // Adding record 6 again on the same path merges into the existing node f instead of
        // creating a sibling.
        t.addTerm("/a/b/e/f", "6", "source3");
        t.addTerm("/a/b/e/g", "6", "source3");


        System.out.println(t.getTopicTreeImpl());
        t.serialize(System.out, true);

        String termPath = "/";
        System.out.println("Parent = " + ICETopicTerm.getParentTermPath(termPath));
        System.out.println("Parent = " + new File(termPath).getParent());
        System.out.println("Term = " + ICETopicTerm.getTermFromPath(termPath));
        System.out.println("Term = " + new File(termPath).getName());
        System.out.println("Subtree = " + t.gotoTermNode("/e"));

        t.save(fileName);
        t.load(fileName);
        t.serialize(System.out, true);
        ICETopicTree newTree = new ICETopicTree();
        newTree.deserialize(t.toString());
        System.out.println("t.getSubTreeRecords(/)=" + t.getSubTreeRecords("/"));
    }

    /**
     * Provides the filtration of an existing topic term tree using the source identifiers filter.
     * The current topic tree was not modified.
     *
     * @param targetIDFilter the source identifiers filter
     * @return the new topic term tree with filtered terms
     * @throws IllegalArgumentException if the filter is null
     */
    public ICETopicTree filterTermsBySourceIdentifiers(Set<String> targetIDFilter) throws IllegalArgumentException {
        if (targetIDFilter == null) {
            throw new IllegalArgumentException("Target id filter must be not null.");
        }
        // The result is a separate tree with its own newly generated identifier and default flags;
        // name and parentResultset are not copied.
        ICETopicTree filteredTopicTree = new ICETopicTree();
        List<String> termHierarchyList = new ArrayList<String>();
        // An empty filter keeps no records, so the result is a new tree with only its root, and it
        // skips the walk entirely.
        if (!targetIDFilter.isEmpty()) {
            filter(targetIDFilter, topicsTermTree.getRoot(), filteredTopicTree, termHierarchyList);
        }
        return filteredTopicTree;
    }

    /**
     * Recursive method that provide the filtering the terms of current topic term tree using targets filter.
     * The filtered terms will be added to the <code>filteredTopicTree</code>. Only the records whose source
     * identifier is contained in <code>targetIDFilter</code> are kept and linked to the built topic term tree hierarchy.
     *
     * @param targetIDFilter    the source identifiers filter
     * @param genericTreeNode   current generics tree node that is processed
     * @param filteredTopicTree the result set
     * @param termHierarchyList the list storing information about hierarchy
     */
    private void filter(Set<String> targetIDFilter, GenericTreeNode<ICETopicTerm> genericTreeNode,
                        ICETopicTree filteredTopicTree, List<String> termHierarchyList) {
        List<GenericTreeNode<ICETopicTerm>> childrens = genericTreeNode.getChildren();
        for (GenericTreeNode<ICETopicTerm> currentGenericTreeNode : childrens) {
            ICETopicTerm currentTerm = currentGenericTreeNode.getData();
            String termValue = currentTerm.getValue();
            // Works on a copy so the records of this tree are never changed by filtering.
            Map<String, String> records = new HashMap<String, String>(currentTerm.getRecords());
            List<String> recordIdentifiersToRemove = new ArrayList<String>();
            for (Map.Entry<String, String> entry : records.entrySet()) {
                String sourceId = entry.getValue();
                if (!targetIDFilter.contains(sourceId)) {
                    recordIdentifiersToRemove.add(entry.getKey());
                }
            }
            for (String recordId : recordIdentifiersToRemove) {
                records.remove(recordId);
            }
            // A term is added to the filtered tree only if at least one of its records survives.
            // An ancestor with no surviving records still shows up as an empty intermediate node
            // when a descendant is added beneath it.
            if (!records.isEmpty()) {
                termHierarchyList.add(termValue);
                // Each added term gets its own freshly copied map, so no record map is shared
                // between the two trees.
                filteredTopicTree.addTerm(termHierarchyList, null, null, currentTerm.getScore(), records);
                // termHierarchyList acts as a path stack. Every add is paired with a remove, so
                // after each call the list holds exactly the path to the parent again.
                termHierarchyList.remove(termHierarchyList.size() - 1);
            }
            // Children are visited even when this term kept no records, because deeper terms may
            // still match the filter.
            if (currentGenericTreeNode.hasChildren()) {
                termHierarchyList.add(termValue);
                filter(targetIDFilter, currentGenericTreeNode, filteredTopicTree, termHierarchyList);
                termHierarchyList.remove(termHierarchyList.size() - 1);
            }
        }
    }

    /**
     * Sets the name/title of this topic tree
     *
     * @param name the name/title of this topic tree
     */
    @Override
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the name/title of this topic tree
     *
     * @return the name/title of this topic tree
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Determines if this topic tree was obtained from a topics navigation
     * or persisted in a project
     *
     * @return TRUE if this topic tree represents a work room item that belongs to a session search or
     * FALSE if it also belongs to a project.
     */
    @Override
    public boolean isTemporary() {
        return temporary;
    }

    /**
     * Configures the temporary status of this topic tree
     *
     * @param temporary TRUE if this topic tree represents a work room item that belongs to a session search or
     *                  FALSE if it also belongs to a project.
     */
    @Override
    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }

    /**
     * Returns TRUE if the workroom item is modified and needs to be saved
     *
     * @return TRUE if the workroom item is modified and needs to be saved
     */
    @Override
    public boolean isModified() {
        return modified;
    }

    /**
     * Indicates if this workroom item has changed
     *
     * @param modified TRUE if this workroom item has changed
     */
    @Override
    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * Returns the query associated with this workroom item.
     * </p> null is returned if this workroom item does not have a
     * query associated
     *
     * @return returns the query associated with this workroom item
     */
    @Override
    public String getQuery() {
        return null;
    }

    /**
     * Returns the topic tree meta data
     * information about this workroom item.
     *
     * @return ICETopicTreeMetaData object
     */
    @Override
    public ICEWorkroomItemMetaData getMetaData() {
        // A new metadata object is built on every call from the current state, so later changes to
        // the tree are not reflected in one already returned.
        return new ICETopicTreeMetaData(getIdentifier(), isVisible(), getName(),
                isTemporary(), getTopicTreeImpl().getNumberOfNodes());
    }

    /**
     * Determines if this topic should appear within navigation options
     * on the front-end
     *
     * @return TRUE if this topic should appear within navigation options
     * on the front-end
     */
    @Override
    public boolean isVisible() {
        return visible;
    }

    /**
     * Configures the visibility status of this topic on the front-end
     *
     * @param visible TRUE if this topic should appear within navigation options
     *                on the front-end
     */
    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Returns the identifier of this topic tree. Usually the identifier
     * is represented by the timestamp at creation.
     *
     * @return the identifier of this topic tree
     */
    @Override
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Sets an identifier to this topic tree
     *
     * @param id the identifier of this topic tree
     */
    public void setIdentifier(String id) {
        this.identifier = id;
    }

    /**
     * Provides the next possible identifier
     *
     * @return the next possible identifier
     */
    public static String getNewID() {
        // Ids are the core prefix followed by the counter value.
        return ICECore.getPrefixID() + Long.toString(nextId.incrementAndGet());
    }

    public void setParentResultSet(String parentResultset) {
        this.parentResultset = parentResultset;
    }

}
