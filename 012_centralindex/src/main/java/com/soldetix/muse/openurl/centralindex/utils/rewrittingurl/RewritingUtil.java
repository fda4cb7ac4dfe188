/*
 * Rewrites a field from a template rule, and checks that XPath expressions select disjoint nodes.
 * rewriteField scans the rule once with a character state machine, pushing literal text, looked-up
 * variable values, function objects and end markers onto a deposit stack. It then pops that stack,
 * gives each function the items gathered since its end marker, and pushes the result back. Finally
 * it reverses the leftover strings into the output.
 */
package com.soldetix.muse.openurl.centralindex.utils.rewrittingurl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RewritingUtil {

    //rule format:
    //  ${name}            - replaced by the value of "name" from the rewriting information
    //  #{function(...)}   - replaced by the result of the function applied to its content
    //  anything else      - copied as is
    public static synchronized String[] rewriteField(String rewritingRule, Hashtable rewritingInformation) {
        // Slot 0 gets the FIELD_NAME entry, or null if it is absent; slot 1 gets the rewritten
        // text. The method is synchronized on the class, so calls run one at a time.
        String[] result = new String[2];
        result[0] = "";
        result[1] = "";

        result[0] = (String) rewritingInformation.get("FIELD_NAME");
        
        String value = null;
        
        // The same marker object is pushed for every function end, so evaluation recognizes it by
        // its type.
        RewritingFunctionEnd endFunction = RewritingFunctionEnd.getInstance();
        
        //--------------------------------
        //  parse rewriting rule and execute functions in recursive order
        //  all interpreted entity will be push inside the stack
        //--------------------------------
        //used functions in the rewriting rule:
        //   * encodeURLParam
        //--------------------------------
        int READ_DATA = 0;
        // A POSSIBLE state means a '#', '$' or ')' was just read and the next character decides
        // what it is. An INSIDE state holds between '{' and the closing '(' or '}'.
        int POSSIBLE_FUNCTION = 1;
        int INSIDE_FUNCTION = 2;
        int POSSIBLE_FUNCTION_END = 3;
        int FUNCTION_END = 4;
        int POSSIBLE_VARIABLE = 5;
        int INSIDE_VARIABLE = 6;
        int status = READ_DATA;
        
        // READ inspects the character. STORE flushes the text from startPosition up to, but not
        // including, the current position as one entity.
        int ACTION_READ = 1;
        int ACTION_STORE = 2;
        int action = ACTION_READ;
        char currentChar = 0;
        int currentPosition = -1;
        // Start of the text not yet stored. It is moved past each '{', '(' and '}' so markers stay
        // out of stored entities.
        int startPosition = 0;

        Stack entitiesDepositStack = new Stack();

        int ENTITY_TYPE_STRING = 0;
        int ENTITY_TYPE_VARIABLE = 1;
        int ENTITY_TYPE_FUNCTION = 2;
        int entityType = ENTITY_TYPE_STRING;

        while (true) {
            currentPosition++;
            // The loop runs one step past the last index. That step forces a store, so trailing
            // text is flushed; the READ branch is skipped there.
            if (currentPosition > rewritingRule.length()) {
                break;
            }

            if (currentPosition != rewritingRule.length()) {
                currentChar = rewritingRule.charAt(currentPosition);
            } else {
                action = ACTION_STORE;
            }

            if (action == ACTION_READ) {
                if (status == READ_DATA) {
                    // A '#' or '$' stores the pending literal at once, so the marker starts a new
                    // entity. A ')' only becomes a candidate function end.
                    if (currentChar == '#') {
                        status = POSSIBLE_FUNCTION;
                        action = ACTION_STORE;
                    } else if (currentChar == '$') {
                        status = POSSIBLE_VARIABLE;
                        action = ACTION_STORE;
                    } else if (currentChar == ')') {
                        status = POSSIBLE_FUNCTION_END;
                    }
                } else if (status == POSSIBLE_FUNCTION) {
                    if (currentChar == '{') {
                        startPosition = currentPosition + 1;
                        status = INSIDE_FUNCTION;
                    } else {
                        status = READ_DATA;
                        action = ACTION_STORE;
                    }
                } else if (status == INSIDE_FUNCTION) {
                    if (currentChar == '(') {
                        entityType = ENTITY_TYPE_FUNCTION;
                        status = READ_DATA;
                        action = ACTION_STORE;
                    }
                } else if (status == POSSIBLE_FUNCTION_END) {
                    if (currentChar == '}') {
                        status = FUNCTION_END;
                        action = ACTION_STORE;
                    } else {
                        status = READ_DATA;
                        action = ACTION_STORE;
                    }
                } else if (status == POSSIBLE_VARIABLE) {
                    if (currentChar == '{') {
                        startPosition = currentPosition + 1;
                        status = INSIDE_VARIABLE;
                    } else {
                        status = READ_DATA;
                        action = ACTION_STORE;
                    }
                } else if (status == INSIDE_VARIABLE) {
                    if (currentChar == '}') {
                        entityType = ENTITY_TYPE_VARIABLE;
                        status = READ_DATA;
                        action = ACTION_STORE;
                    }
                }
            }

            if (action == ACTION_STORE) {
                action = ACTION_READ;

                // At a function end, the last argument stops before the ')', e.g. "b" in
                // "#{f(a${v}b)}". The check keeps the substring range from reversing.
                if (status == FUNCTION_END && startPosition <= (currentPosition - ")".length())) {
                    value = rewritingRule.substring(startPosition, currentPosition - ")".length());
                } else {
                    value = rewritingRule.substring(startPosition, currentPosition);
                }
                startPosition = currentPosition;

                if (value.length() > 0) {
                    if (entityType == ENTITY_TYPE_STRING) {
                        entitiesDepositStack.push(value);
                    } else if (entityType == ENTITY_TYPE_VARIABLE) {
                        // A key missing from the table pushes nothing, so its placeholder
                        // disappears from the output.
                        value = (String) rewritingInformation.get(value);
                        if (value != null) {
                            entitiesDepositStack.push(value);
                        }
                        startPosition = currentPosition + "}".length();
                    } else if (entityType == ENTITY_TYPE_FUNCTION) {
                        RewritingFunction function = RewritingFunctionFactory.createFunction(value);
                        if (function != null) {
                            entitiesDepositStack.push(function);
                        }
                        startPosition = currentPosition + "(".length();
                    } 
                }

                // The marker sits above the last argument, so evaluation pops it before the
                // arguments and before the function beneath them.
                if (status == FUNCTION_END) {
                    entitiesDepositStack.push(endFunction);
                    startPosition = currentPosition + "}".length();
                    status = READ_DATA;
                }
                entityType = ENTITY_TYPE_STRING;
            }
        }

        // Example: "p=#{encodeURLParam(${v})}" deposits p=, the function, the value and END, from
        // bottom to top. END opens the execution stack and the value joins it. The function pops
        // back to END to get its arguments, and its result, popped again, lands in resultStack
        // before p= does.
        Stack resultStack = new Stack();
        Stack functionExecutionStack = new Stack();
        Vector parameters = new Vector();
        RewritingFunction currentFunction = null;

        while (!entitiesDepositStack.isEmpty()) {
            Object currentStackElement = entitiesDepositStack.pop();

            if (currentStackElement instanceof RewritingFunction) {
                currentFunction = (RewritingFunction) currentStackElement;

                parameters.clear();
                // Popping reverses the push order again, so arguments arrive in rule order:
                // "a${v}b" gives a, value, b.
                while (!functionExecutionStack.isEmpty()) {
                    Object parameter = functionExecutionStack.pop();
                    if (parameter instanceof RewritingFunctionEnd) {
                        break;
                    } else {
                        parameters.add(parameter);
                    }
                }

                // At top level the result goes to the output. Inside an outer call, the outer END
                // is still on the execution stack, so the result becomes an outer argument.
                entitiesDepositStack.push(currentFunction.process(parameters, rewritingInformation));
            } else if (currentStackElement instanceof RewritingFunctionEnd) {
                functionExecutionStack.push(currentStackElement);
            } else {
                // Plain strings reach the output only while no function call is open.
                if (functionExecutionStack.isEmpty()) {
                    resultStack.push(currentStackElement);
                } else {
                    functionExecutionStack.push(currentStackElement);
                }
            }
        }

        StringBuffer resultBuffer = new StringBuffer();
        while (!resultStack.isEmpty()) {
            resultBuffer.append((String) resultStack.pop());
        }
        result[1] = resultBuffer.toString();

        return result;
    }

    /**
     * Check if multiple xpath expressions match any of the same nodes in the
     * document. An overlap or an evaluation failure is reported by throwing
     * an exception; otherwise false is returned.
     * 
     * @param document
     * @param xpaths 
     */
    public static boolean hasOverlappingNodes(Document document, Collection<String> xpaths)
            throws Exception {

        // Maps each selected node to the first expression that selected it.
        Map<Node, String> nodes = new HashMap<Node, String>();
        for (String xpath : xpaths) {
            try {
                // Each expression must yield a node-set over the whole document; otherwise the
                // evaluation error is rewrapped below.
                NodeList nodeList = (NodeList) XPathFactory.newInstance()
                        .newXPath().evaluate(xpath, document, XPathConstants.NODESET);

                int n = nodeList.getLength();
                for (int i = 0; i < n; i++) {
                    Node node = nodeList.item(i);
                    if (nodes.containsKey(node)) {
                        String existingXPath = nodes.get(node);
                        // This is thrown inside the try, so the catch rewraps it. Callers see the
                        // failed-to-evaluate text followed by this conflict message.
                        throw new Exception("URL rewriting - The XPath expression '"
                                + xpath + "' conflicts with '" + existingXPath
                                + "' for node " + node);
                    }
                    nodes.put(node, xpath);
                }
            } catch (Exception e) {
                throw new Exception("URL rewriting - Failed to evaluate XPath "+xpath
                + ": " + e.getMessage());
            }
        }
        // Reached only when no node is shared, including for an empty collection.
        return false;
    }

    /**
     * Rule 1's URL key is absent, so only "_empty__empty_" prints. Rule 2 shows three encoded
     * values, with a lone $ and # kept as literals.
     */
    public static void main(String[] args) {

        Hashtable rewritingInformation = new Hashtable();

        rewritingInformation.put("identifier-persistent-url", "http://gogu.com");

        rewritingInformation.put("FIELD_NAME", "identifier-persistent-url");
        rewritingInformation.put("FIELD_VALUE", "http://gogu.com");

        String rewritingRule1 = "${URL}_empty_${URL}_empty_${URL}";
        String rewritingRule2 = "http://sport.ro?qurl=#{encodeURLParam(${identifier-persistent-url})}_empty_$_empty_#_empty_#{encodeURLParam(${identifier-persistent-url})}_empty_#{encodeURLParam(${identifier-persistent-url})}";

        String[] s = rewriteField(rewritingRule1, rewritingInformation);

        System.out.println("RESULT = " + s[1]);

        s = rewriteField(rewritingRule2, rewritingInformation);

        System.out.println("RESULT = " + s[1]);

    }
}
