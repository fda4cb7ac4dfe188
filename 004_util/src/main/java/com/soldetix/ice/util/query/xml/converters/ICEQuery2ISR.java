package com.soldetix.ice.util.query.xml.converters;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.MuseNamespaces;
import com.soldetix.ice.util.query.ICEISR;
import com.soldetix.ice.util.query.ICEISRConverter;
import com.soldetix.ice.util.query.ICEISRSettings;
import com.soldetix.ice.util.query.ICEQueryException;
import com.soldetix.ice.util.query.xml.ICEXmlISR;
import com.soldetix.ice.util.query.xml.ICEXmlISRFactory;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * It provides the basic functionality to convert from a query string to an ISR tree representation of the same string,
 * using the token based tokenizer.
 *
 */
public abstract class ICEQuery2ISR implements ICEISRConverter {

	// default values

	/** default logic operator for 2 terms appear alone */
	public static final String DEFAULT_OPERATOR = "AND";

	/** default attribute used in query if is not specified otherwise */
	public static final String DEFAULT_ATTRIBUTE = "KEYWORD";



	public static void main(String [] args) {
	}

	protected boolean operatorHasProperty(String operator, String propertyName) {
		return (("WITHIN".equals(operator) || "NEAR".equals(operator)) && "distance".equals(propertyName));
	}

	/**
	 * This methods gets the current token and creates a query structure
	 * @param document the document within we work
	 * @param parentNode the node to which we append the new nodes we create
	 * @param theAttribute the attribute element applied to keywords which have no explicit attribute,
	 * or null if there is none.
	 */
	private void query(Document document, Node parentNode, Element theAttribute) throws ICEMuseParseException {
		String theOperator;
		String propertyValue;
		Attr theProperty;
		String propertyName;
		Element theOperatorElement;
		Node subQuery;
		Node query;
		int tokenType;

		// Terms are folded left to right into a left-deep tree, so "a OR b c" becomes
		// AND(OR(a,b),c). A fragment is used so the first term can be moved under an operator
		// element later.
		query = document.createDocumentFragment();

		keyword(document, query, theAttribute);

		tokenType = this.token.getType();

		// Any token that can start a term continues the query, and two adjacent terms with no
		// operator are joined with AND. END, END_GROUP, LIMITER, UNKNOWN and PROPERTY_VALUE stop
		// the loop and are left for the caller.
		while(tokenType == ICEMuseToken.TOKEN_OPERATOR || tokenType == ICEMuseToken.TOKEN_WORD || tokenType == ICEMuseToken.TOKEN_MULTI_WORD
		|| tokenType == ICEMuseToken.TOKEN_PHRASE || tokenType == ICEMuseToken.TOKEN_START_GROUP
		|| tokenType == ICEMuseToken.TOKEN_ATTRIBUTE || tokenType == ICEMuseToken.TOKEN_UNARY|| tokenType == ICEMuseToken.TOKEN_PROPERTY_NAME) {

			theOperator = "AND";
			theProperty = null;

			if (this.token.getType() == ICEMuseToken.TOKEN_OPERATOR) {

				theOperator = this.token.getValue().toUpperCase();

				this.token = this.analex.nextToken();

				// Only WITHIN and NEAR take a distance property here. Any other property after an
				// operator stays in place and becomes a property of the following term in keyword.
				if (this.token.getType() == ICEMuseToken.TOKEN_PROPERTY_NAME) {

					propertyName = this.token.getValue();

					if (this.operatorHasProperty(theOperator, propertyName)) {
						this.token = this.analex.nextToken();

						// A property name must be followed directly by its value token; UNKNOWN
						// here means the [name="value"] form was malformed.
						if (this.token.getType() != ICEMuseToken.TOKEN_PROPERTY_VALUE) {
							throw new ICEMuseParseException("Muse parse error: unexpected token "+this.token.getValue());
						}

						propertyValue = this.token.getValue();

						theProperty = document.createAttribute(propertyName);
						theProperty.setNodeValue(propertyValue);

						this.token = this.analex.nextToken();
					}
				}
			}

			theOperatorElement = document.createElement(theOperator);

			if (theProperty!= null) {

				theOperatorElement.setAttributeNode(theProperty);
			}

			subQuery = document.createDocumentFragment();
			keyword(document, subQuery, theAttribute);

			// Appending a fragment moves its children, so the tree built so far becomes the left
			// operand and the new term the right one.
			theOperatorElement.appendChild(query);
			theOperatorElement.appendChild(subQuery);

			query = theOperatorElement;

			tokenType = this.token.getType();
		}

		parentNode.appendChild(query);
	}

	/**
	 * Parses a single term (keyword, attribute term, group or negated term) and appends its nodes to the parent node.
	 * @param document the document within we work
	 * @param parentNode the node to which we append the new nodes we create
	 * @param theAttribute the attribute element applied to keywords which have no explicit attribute,
	 * or null if there is none.
	 */
	private void keyword(Document document, Node parentNode, Element theAttribute) throws ICEMuseParseException {
		Element theAttributeElement;
		Attr theProperty;
		String propertyName;
		String propertyValue;
		int tokenType;
		String operatorValue;
		Node operatorNode;
		String tokenValue;
		String truncationType;

		tokenType = this.token.getType();

		if (tokenType == ICEMuseToken.TOKEN_WORD || tokenType == ICEMuseToken.TOKEN_MULTI_WORD
			|| tokenType == ICEMuseToken.TOKEN_PHRASE || tokenType == ICEMuseToken.TOKEN_PROPERTY_NAME ) {

			theAttributeElement = document.createElement(this.getDefaultAttribute());

			//has properties - the attribute
			if (tokenType == ICEMuseToken.TOKEN_PROPERTY_NAME) {

				// Properties written before a term are set on a fresh default-attribute element.
				// An attribute inherited from an enclosing group is not applied in this case.
				while (tokenType == ICEMuseToken.TOKEN_PROPERTY_NAME) {

					propertyName = this.token.getValue();
					this.token = this.analex.nextToken();
					tokenType = this.token.getType();

					if (tokenType != ICEMuseToken.TOKEN_PROPERTY_VALUE) {

						throw new ICEMuseParseException("Muse parse error: unexpected token "+this.token.getValue());
					}

					propertyValue = this.token.getValue();

					theProperty = document.createAttribute(propertyName);
					theProperty.setNodeValue(propertyValue);

					theAttributeElement.setAttributeNode(theProperty);

					this.token = this.analex.nextToken();

					tokenType = this.token.getType();
				}
			//attribute is cloned
			} else if (theAttribute != null) {

				// The attribute inherited from ":attr (...)" is cloned shallowly, so its
				// properties reach each term of the group but its child nodes do not.
				theAttributeElement = (Element)theAttribute.cloneNode(false) ;
			}

			if (tokenType != ICEMuseToken.TOKEN_WORD && tokenType != ICEMuseToken.TOKEN_MULTI_WORD
			&& tokenType != ICEMuseToken.TOKEN_PHRASE) {

				throw new ICEMuseParseException("Muse parse error: unexpected token "+this.token.getValue());
			}

			// Phrase and multiword terms get a structure property, which overwrites a structure
			// given explicitly as a property.
			if (tokenType == ICEMuseToken.TOKEN_PHRASE) {
				theProperty = document.createAttribute("structure");
				theProperty.setNodeValue("phrase");
				theAttributeElement.setAttributeNode(theProperty);
			} else if (tokenType == ICEMuseToken.TOKEN_MULTI_WORD) {

				theProperty = document.createAttribute("structure");
				theProperty.setNodeValue("multiword");
				theAttributeElement.setAttributeNode(theProperty);
			}

			tokenValue = this.token.getValue();

			// Wildcards are read only outside phrases and outside the limiters section. Left,
			// right and leftright truncation strip the wildcard, regexp keeps it: "comput*" gives
			// truncation="right" with the text "comput".
			if (tokenType != ICEMuseToken.TOKEN_PHRASE && !this.isInLimiterSection) {
				truncationType = TruncationType.getTruncationType(tokenValue);
				if(truncationType != null) {
					theProperty = document.createAttribute("truncation");
					theProperty.setNodeValue(truncationType);
					theAttributeElement.setAttributeNode(theProperty);

					//in the case of truncation types
					if(TruncationType.isNotRegexp(truncationType)) {
						tokenValue = TruncationType.removeWildCards(tokenValue);
					}
				}
			}

			Node keywordValue = document.createTextNode(tokenValue);
			theAttributeElement.appendChild(keywordValue);

			parentNode.appendChild(theAttributeElement);

			// negated terms are not added to the ranking
			if (!this.ranking_not) {
				// The raw token value goes into ranking, wildcards included, each term followed by
				// a space; "cat dog" gives "cat dog ".
				this.ranking = this.ranking + this.token.getValue() + " ";
			}

			this.token = this.analex.nextToken();

		} else if (tokenType == ICEMuseToken.TOKEN_ATTRIBUTE) {

			// The attribute token's value becomes the element name.
			theAttributeElement = document.createElement(this.token.getValue());

			this.token = this.analex.nextToken();

			tokenType = this.token.getType();

			while (tokenType == ICEMuseToken.TOKEN_PROPERTY_NAME) {

				propertyName = this.token.getValue();
				this.token = this.analex.nextToken();
				tokenType = this.token.getType();

				if (tokenType != ICEMuseToken.TOKEN_PROPERTY_VALUE) {

					throw new ICEMuseParseException("Muse parse error: unexpected token "+this.token.getValue());
				}

				propertyValue = this.token.getValue();

				theProperty = document.createAttribute(propertyName);
				theProperty.setNodeValue(propertyValue);

				theAttributeElement.setAttributeNode(theProperty);

				this.token = this.analex.nextToken();

				tokenType = this.token.getType();
			}

			if (tokenType != ICEMuseToken.TOKEN_WORD && tokenType != ICEMuseToken.TOKEN_MULTI_WORD
			&& tokenType != ICEMuseToken.TOKEN_PHRASE) {

				// the attribute applies to a whole group
				if (tokenType != ICEMuseToken.TOKEN_START_GROUP) {

					throw new ICEMuseParseException("Muse parse error: unexpected token "+this.token.getValue());
				}

				// An attribute before a group applies to every bare term inside it. The closing
				// END_GROUP is consumed by the nextToken call after this if/else.
				this.token = this.analex.nextToken();

				this.query(document, parentNode, theAttributeElement);

				if (this.token.getType() != ICEMuseToken.TOKEN_END_GROUP) {

					throw new ICEMuseParseException("Muse parse error: unexpected token "+this.token.getValue());
				}
			} else {

				if (tokenType == ICEMuseToken.TOKEN_PHRASE) {
					theProperty = document.createAttribute("structure");
					theProperty.setNodeValue("phrase");
					theAttributeElement.setAttributeNode(theProperty);
				} else if (tokenType == ICEMuseToken.TOKEN_MULTI_WORD) {

					theProperty = document.createAttribute("structure");
					theProperty.setNodeValue("multiword");
					theAttributeElement.setAttributeNode(theProperty);
				}

				tokenValue = this.token.getValue();

				if (tokenType != ICEMuseToken.TOKEN_PHRASE && !this.isInLimiterSection) {
					truncationType = TruncationType.getTruncationType(tokenValue);
					if(truncationType != null) {
						theProperty = document.createAttribute("truncation");
						theProperty.setValue(truncationType);
						theAttributeElement.setAttributeNode(theProperty);

						//in the case of truncation types
						if(TruncationType.isNotRegexp(truncationType)) {
							tokenValue = TruncationType.removeWildCards(tokenValue);
						}
					}
				}

				// In the limiters section the raw token value becomes the text.
				if (this.isInLimiterSection) {
					this.getISRForTokenInLimitersSection(this.token, theAttributeElement, document);
				} else {
					Node keywordValue = document.createTextNode(tokenValue);
					theAttributeElement.appendChild(keywordValue);
				}

				if (theAttributeElement != null) {
					parentNode.appendChild(theAttributeElement);
				}
			}

			// Consumes either the term or the ')' of an attribute group. Terms with an explicit
			// attribute are never added to ranking.
			this.token = this.analex.nextToken();

		} else if (tokenType == ICEMuseToken.TOKEN_START_GROUP) {
			// a group surrounded by () is parsed as a sub query
			this.token = this.analex.nextToken();

			this.query(document, parentNode, theAttribute);

			if (this.token.getType() != ICEMuseToken.TOKEN_END_GROUP) {

				throw new ICEMuseParseException("Muse parse error: unexpected token "+this.token.getValue());
			}

			this.token = this.analex.nextToken();

		} else if (tokenType == ICEMuseToken.TOKEN_UNARY) {

			operatorValue = this.token.getValue().toUpperCase();

			operatorNode = document.createElement(operatorValue);

			this.token = this.analex.nextToken();

			//if we have a unary operator, the rest of the term should not be ranked
			this.ranking_not = !this.ranking_not;

			// The unary operator takes exactly one term, so "NOT a b" becomes AND(NOT(a), b).
			this.keyword(document, operatorNode, theAttribute);

			this.ranking_not = !this.ranking_not;

			parentNode.appendChild(operatorNode);

		} else {

			throw new ICEMuseParseException("Muse parse error: unexpected token "+this.token.getValue());
		}
	}

	private ICEMuseTokenizer analex = null;
	private ICEMuseToken token = null;

	/**
	 * The string which will contain the terms of the query used for ranking
	 */
	private String ranking = null;

	/**
	 * boolean to indicate if a keyword should be in the ranking
	 */
	private boolean ranking_not = false;

	/**
	 * Whether we are in the limiters elements section of the query
	 */
	private boolean isInLimiterSection = false;


	/**
	 * Parses the query string and builds the ISR tree.
	 * @param query the query string
	 * @return the ISR tree
	 * @throws ICEQueryException if <b>query</b> has any syntax errors.
	 */
	public ICEISR toISR(String query) throws ICEQueryException {
		Document muse;
		Node museNode;
		Node expressionNode;
		Node limitersNode;
		Node rankingNode;
		Element dataElement;
		Node data;

		// The result is ISR with EXPRESSION, LIMITERS, RANKING and RAWDATA children in that order.
		// RAWDATA holds the unparsed query and the syntax name.
		muse = ICEXmlUtil.createXmlDocument();
		museNode = muse.createElement("ISR");
		muse.appendChild(museNode);

		expressionNode = muse.createElement("EXPRESSION");
		museNode.appendChild(expressionNode);

		limitersNode = muse.createElement("LIMITERS");
		museNode.appendChild(limitersNode);

		rankingNode = muse.createElement("RANKING");
		museNode.appendChild(rankingNode);

		dataElement = muse.createElement("RAWDATA");
		dataElement.setAttribute( "syntax", getSyntax());
		museNode.appendChild(dataElement);

		data = muse.createTextNode(query);
		dataElement.appendChild(data);

		// resets the query
		this.ranking = "";
		this.ranking_not = false;
		this.isInLimiterSection = false;

		this.analex = new ICEMuseTokenizer(query);
		this.token = this.analex.nextToken();

		try {
			this.query(muse, expressionNode, null);

			// "#LIMITERS" splits the input: the part before it fills EXPRESSION and the part after
			// fills LIMITERS, each parsed as a full query.
			if (this.token.getType() == ICEMuseToken.TOKEN_LIMITER) {

				this.token = this.analex.nextToken();

				this.isInLimiterSection = true;
				this.query(muse, limitersNode, null);
				this.isInLimiterSection = false;
			}

			// Anything left over, such as an unmatched ')' or an unknown token, is an error.
			if (this.token.getType() != ICEMuseToken.TOKEN_END) {
				throw new ICEMuseParseException("Muse parse error: unexpected token "+this.token.getValue());
			}
		} catch (ICEMuseParseException mpe) {
			// The position is the tokenizer's scan index, which has usually moved past the start
			// of the offending token.
			throw new ICEQueryException((mpe.getMessage()+ " (Position: "+ this.analex.getCurrentIndex()+")"));
		}

		// Add the ranking terms to the ISR.
		Node rankingTerms = muse.createTextNode(this.ranking);
		rankingNode.appendChild(rankingTerms);

		//normalize the document
		muse.getDocumentElement().normalize();

		ICEXmlISR lIsr = ICEXmlISRFactory.makeXmlISR(muse);

		// The schema is set only when ISR checking is enabled.
		if(ICEISRSettings.isCheckISR() && lIsr != null) // check only if check parameter is set to true (debug purpose)
			// and ISR it is not null
		lIsr.setISRSchema(getSyntax());

		return lIsr;
	}

	/**
	 * Unescape a string
	 * @param s the input string
	 * @return the translated string
	 */
	private static String unEscape(String s) {
		char [] txt = s.toCharArray();
		StringBuffer sb = new StringBuffer();
		boolean esc = false;
		// A backslash makes the next character literal and is itself dropped: "a\(b" becomes
		// "a(b", "a\\b" becomes "a\b". A trailing lone backslash is dropped.
		for(int i = 0; i < txt.length; i++) {
			if(!esc) {
				if(txt[i] == '\\') {
					esc = true;
				} else sb.append(txt[i]);
			} else {
				sb.append(txt[i]);
				esc = false;
			}
		}
		return sb.toString();
	}

	/**
	 * Whether a specified character is reserved.
	 * @param ch the character to be analyzed
	 * @return <b>true</b> is <b>ch</b> is a reserved character, otherwise <b>false</b>
	 */
	private boolean isReserved(char ch) {
		// Whitespace and '#' also end a word but are checked separately.
		return (ch == ')' || ch == '(' || ch == '"' || ch == '[' || ch == ':');
	}

	/** It returns the operators array */
	public abstract Map<String, String> getOperatorsList();

	/**
	 * It returns if operator are match case or not
	 * @return boolean
	 */
	public abstract boolean isOperatorMatchCase();

	/**
	 * Checks if attribute is defined for a specific query operator
	 * @param attribute the attribute to be checked
	 * @return <b>true</b> is <b>attribute</b> is a defined attribute, otherwise <b>false</b>
	 */
	public abstract boolean isAttribute(String attribute);

	/**
	 * Checks if attribute is defined as default for a specific data model
	 * @return String
	 */
	public abstract String getDefaultAttribute();

	/**
	 * Returns the binary operator the word stands for, or null if it is not one.
	 * When the operators list is not empty the word is mapped through it.
	 */
	public static String getOperator(String word, boolean operatorMatchCase, Map<String, String> operatorsList) {
		// Locale.ROOT keeps the upper-casing independent of the default locale.
		if (!operatorMatchCase) {
			word = word.toUpperCase(Locale.ROOT);
		}
		// With a configured list, only its keys count and each maps to a canonical name. A word
		// missing from the map gives null and is not an operator, even "AND".
		if (!operatorsList.isEmpty()) {
			word = operatorsList.get(word);
		}
		// Only these canonical names are accepted as binary operators, whatever the map returns.
		if ("AND".equals(word)||"OR".equals(word)||"NEAR".equals(word)||"WITHIN".equals(word)||"ANDNOT".equals(word)||"XOR".equals(word)) {
			return word;
		} else {
			return null;
		}
	}

	/**
	 * Uses the same lookup as getOperator, but accepts only "NOT".
	 */
	public static String getUnaryOperator(String word, boolean matchCase, Map<String, String> operatorsList) {
		if (!matchCase) {
			word = word.toUpperCase(Locale.ROOT);
		}
		if (!operatorsList.isEmpty()) {
			word = operatorsList.get(word);
		}
		if ("NOT".equals(word)) {
			return word;
		} else {
			return null;
		}
	}

	/**
	 * It appends the value of the token as a text node to the attribute node.
	 * @param token the current token
	 * @param attributeNode the node which contains the attribute
	 * @param document the document within we work
	 */
	public void getISRForTokenInLimitersSection(ICEMuseToken token, Node attributeNode, Document document) {
		if (token==null) {
			return;
		}
		String tokenValue = token.getValue();
		Node keywordValue = document.createTextNode(tokenValue);
		attributeNode.appendChild(keywordValue);
	}

	/**
	 * It gets the list of attributes used for building queries for the specified data model
	 *
	 * @param dataModelName - the name of the data model
	 * @return the attributes used for building queries for the specified data model
	 */
	public static Vector<String> getQueryAtributesForDataModel(String dataModelName) {
		Vector<String> attributesList = null;

		MuseNamespaces.DataModel dataModel = getDataModel(dataModelName);
		if (dataModel!=null) {
			attributesList = dataModel.getQueryAttributes();
		}
		// Never null; an unknown data model gives an empty Vector.
		if (attributesList == null) {
			attributesList = new Vector<>();
		}

		return attributesList;
	}

	/**
	 * It gets the list of query operators used for building queries for the specified data model
	 *
	 * @param dataModelName - the name of the data model
	 * @return the query operators used for building queries for the specified data model
	 */
	public static Map<String, String> getQueryOperatorsForDataModel(String dataModelName) {
		Map<String, String> operatorTagsList = null;

		MuseNamespaces.DataModel dataModel = getDataModel(dataModelName);
		if (dataModel!=null) {
			operatorTagsList = dataModel.getQueryOperators();
		}
		if (operatorTagsList == null) {
			operatorTagsList = new HashMap<>();
		}

		return operatorTagsList;
	}

	/**
	 * It gets the operators by which the query will process match case for the specified data model
	 *
	 * @param dataModelName - the name of the data model
	 * @return true if the query will process match case
	 * @return false if the query won't process match case
	 */
	public static boolean isQueryOperatorMatchCaseForDataModel(String dataModelName) {
		// An unknown data model gives false.
		boolean operatorMatchCase = false;

		MuseNamespaces.DataModel dataModel = getDataModel(dataModelName);
		if (dataModel!=null) {
			operatorMatchCase = dataModel.isQueryOperatorMatchCase();
		}

		return operatorMatchCase;
	}

	/**
	 * It gets the default attribute used for building queries for the specified data model
	 *
	 * @param dataModelName - the name of the data model
	 * @return the default attribute used for building queries for the specified data model
	 */
	public static String getDefaultQueryAttribute(String dataModelName) {
		String defaultQueryAttribute = null;

		MuseNamespaces.DataModel dataModel = getDataModel(dataModelName);
		if (dataModel!=null) {
			defaultQueryAttribute = dataModel.getDefautQueryAttribute();
		}
		// A missing or empty default falls back to DEFAULT_ATTRIBUTE.
		if (defaultQueryAttribute==null || defaultQueryAttribute.length()==0) {
			defaultQueryAttribute = ICEQuery2ISR.DEFAULT_ATTRIBUTE;
		}

		return defaultQueryAttribute;
	}

	/**
	 * It returns the DataModel object for the specified data model name
	 * @param dataModelName - the name of the data model
	 * @return the DataModel object for the specified data model
	 */
	private static MuseNamespaces.DataModel getDataModel(String dataModelName) {
		MuseNamespaces.DataModel dataModel = null;

		MuseNamespaces instance = MuseNamespaces.getInstance();
		if (instance!=null) {
			dataModel = instance.getDataModel(dataModelName);
		}

		return dataModel;
	}

	public static class ICEMuseToken {
		/*
		#LIMITERS = TOKEN_LIMITER
		[name="value"] = TOKEN_PROPERTY_NAME, TOKEN_PROPERTY_VALUE
		) = TOKEN_END_GROUP
		( = TOKEN_START_GROUP
		"foo" = TOKEN_PHRASE
		foo_1 = TOKEN_WORD
		AND = TOKEN_OPERATOR
		:contributor = TOKEN_ATTRIBUTE
		*/

		/** a start group character */
		public static final int TOKEN_START_GROUP = 1;

		/** a end group character */
		public static final int TOKEN_END_GROUP = 2;

		/** a phrase token */
		public static final int TOKEN_PHRASE = 3;

		/** a unique word token */
		public static final int TOKEN_WORD = 4;

		/** a binary operator token */
		public static final int TOKEN_OPERATOR = 5;

		/** a unary operator token */
		public static final int TOKEN_UNARY = 6;

		/** an attribute token */
		public static final int TOKEN_ATTRIBUTE = 7;

		/** an unknown token */
		public static final int TOKEN_UNKNOWN = 8;

		/** an end token */
		public static final int TOKEN_END = 9;

		/** a property's name token */
		public static final int TOKEN_PROPERTY_NAME = 10;

		/** a property's value token */
		public static final int TOKEN_PROPERTY_VALUE = 11;

		/** a limiter token */
		public static final int TOKEN_LIMITER = 12;

		/** a multi-word token */
		public static final int TOKEN_MULTI_WORD = 13;

		private int type = TOKEN_END;
		private String value = null;

		public ICEMuseToken() {
			this.type = TOKEN_UNKNOWN;
			this.value = "";
		}

		/**
		 * Creates a new Token of the given type and with a certain content.
		 * @param type the token's type
		 * @param value the token's content
		 */
		public ICEMuseToken(int type, String value) {
			this.type = type;
			this.value = value;
		}

		/**
		 * Creates a new Token of the given type and with a certain content.
		 * @param type the token's type
		 * @param _value the token's content
		 */
		public ICEMuseToken(int type, char _value) {
			char [] val = new char[1];
			val[0] = _value;
			this.type = type;
			this.value = new String(val);
		}

		/**
		 * Creates a new Token of the given type and with a certain content.
		 * @param type the token's type
		 * @param _value1 the first character of the token's content
		 * @param _value2 the second character of the token's content
		 */
		public ICEMuseToken(int type, char _value1, char _value2) {
			char [] val = new char[2];
			val[0] = _value1;
			val[1] = _value2;
			this.type = type;
			this.value = new String(val);
		}

		/**
		 * Returns the TOKEN'S type.
		 * @return the TOKEN'S type
		 */
		public int getType() {
			return this.type;
		}

		/**
		 * Returns the TOKEN'S value.
		 * @return the TOKEN'S value
		 */
		public String getValue() {
			return this.value;
		}

		/**
		 * Sets the current TOKEN to another TOKEN.
		 * @param other the other TOKEN
		 */
		public void set(ICEMuseToken other) {
			this.value = other.getValue();
			this.type = other.getType();
		}

		/**
		 * Returns a string representation of the TOKEN.
		 * @return a string representation of the TOKEN
		 */
		@Override
		public String toString() {
			return this.value;
		}
	}

	//Property syntax: [<name>="<value>"]
	//Simple query: <value>
	public class ICEMuseTokenizer implements Enumeration<ICEMuseToken>
	{
		/**
		 * String that will be parsed
		 */
		private String data;

		/**
		 * Represents the current index of the data
		 */
		private int index;

		/**
		 * Whether the end has been detected.
		 */
		private boolean end_detected;

		/**
		 * TOKENS saved for later use
		 */
		private Vector<ICEMuseToken> savedTokens = new Vector<>();

		/**
		 * Discards all the leading spaces of the string being parsed.
		 */
		private void skipSpaces() {
			while(this.index < this.data.length() && Character.isWhitespace(this.data.charAt(this.index))) {
				this.index++;
			}
			return;
		}

		/**
		 * Sets current ICEMuseTokenizer's parameters to the other parameters.
		 * @param other the other ICEMuseTokenizer
		 */
		public void set(ICEMuseTokenizer other) {
			this.end_detected = other.end_detected;
			this.index = other.index;
			this.data = other.data;
		}

		/**
		 * Creates a ICEMuseTokenizer with a certain string.
		 * @param data the string that will be parsed
		 */
		public ICEMuseTokenizer(String data) {
			// A trailing space is appended as a sentinel, so scanning loops that call
			// charAt(++index) stop on whitespace instead of running past the end. The input counts
			// as finished once index reaches length - 1: for "cat" the data is "cat " (length 4),
			// and TOKEN_END is returned from index 3 on.
			this.data = data + " ";
			this.index = 0;
			this.end_detected = false;
		}

		public int getCurrentIndex() {
			return this.index;
		}

		/**
		 * Resets the object in order to parse string again from the starting index.
		 */
		public void reset() {
			// Only the position and the end flag are reset; savedTokens keeps any queued tokens.
			this.index = 0;
			this.end_detected = false;
			return;
		}

		/**
		 * Reads the letters after the ':' at lIndex without moving index; the sentinel space stops
		 * the scan at the end of input.
		 */
		private boolean isLookAheadAttribute(int lIndex){
			char lCh=0;
			StringBuffer tmpBuf ;
			tmpBuf =new StringBuffer();
			lCh = this.data.charAt(++lIndex);
			while (Character.isLetter(lCh)){
				tmpBuf.append(lCh);
				lCh = this.data.charAt(++lIndex);
			}

			String attr = tmpBuf.toString();

			return isAttribute(attr);
		}

		/**
		 * Reads after the '#' up to whitespace or a reserved character and compares without case,
		 * so "#limiters" matches.
		 */
		private boolean isLookAheadLimiters(int lIndex){
			char lCh=0;
			StringBuffer tmpBuf ;
			tmpBuf =new StringBuffer();
			lCh = this.data.charAt(++lIndex);
			while (true){
				if (Character.isWhitespace(lCh) || isReserved(lCh)){
					break;
				}
				tmpBuf.append(lCh);
				lCh = this.data.charAt(++lIndex);
			}

			String value = tmpBuf.toString();

			return "LIMITERS".equals(value.toUpperCase());
		}

		/**
		 * Extracts the next TOKEN in the parsed string from the current index.
		 * @return the next TOKEN
		 */
		private ICEMuseToken getToken() {
			StringBuffer buffer;
			int index_start_word = -1;
			int index_end_word = -1;
			char ch;
			int index_saving_point;
			boolean still_word = false;
			boolean treat_colon = true;
			boolean single_word = true;

			String word = null;
			String token_value = null;
			String new_word = null;

			final int STATE_NEXT_CHARACTER_NORMAL = 0;
			final int STATE_CURRENT_CHARACTER_IS_ESCAPE = 1;
			final int STATE_LAST_CHARACTER=-1;

			int state;

			// Tokens queued by an earlier call come out first, in order. These are an operator
			// that ended a multiword, or the token that follows a property name.
			if (this.savedTokens.size() > 0) {
				ICEMuseToken ct = this.savedTokens.get(0);
				this.savedTokens.remove(0);
				return ct;
			}

			this.skipSpaces();

			// the end of expression
			if (this.index >= this.data.length() - 1) {
				return new ICEMuseToken(ICEMuseToken.TOKEN_END, "End of input.");
			}

			ICEMuseToken new_token_to_return = null;
			ch = this.data.charAt(this.index);

			switch (ch) {
				case '"':
					//phrase
					buffer = new StringBuffer();

					state = STATE_NEXT_CHARACTER_NORMAL;

					// A backslash makes the next character literal, so a quote can appear inside
					// the phrase; the sentinel space is the last character this loop can read.
					while (state != STATE_LAST_CHARACTER && (this.index < this.data.length() - 1)) {
						// Advance by one character.
						ch = this.data.charAt(++this.index);

						if (state == STATE_NEXT_CHARACTER_NORMAL) {
							// backslash encountered
							if (ch == '\\') {
								state = STATE_CURRENT_CHARACTER_IS_ESCAPE;
							}
							// the ending quote for phrase
							else if (ch == '"') {
								state = STATE_LAST_CHARACTER;
							} else {
								buffer.append(ch);
							}
						} else {
							state = STATE_NEXT_CHARACTER_NORMAL;
							buffer.append(ch);
						}
					}

					// the quote was not matched
					if (ch != '"') {
						return new ICEMuseToken(ICEMuseToken.TOKEN_UNKNOWN, '"' + buffer.toString());
					}

					// skips the character '"'
					ch = this.data.charAt(++this.index);

					return new ICEMuseToken(ICEMuseToken.TOKEN_PHRASE, buffer.toString());

				case '#':
					/* limiters of query are only particular words */
					index_saving_point = this.index;
					buffer = new StringBuffer();

					// reads a word, including the '#'
					while (!Character.isWhitespace(ch) && !isReserved(ch)) {
						buffer.append(ch);
						ch = this.data.charAt(++this.index);
					}

					token_value = buffer.toString();

					if("#LIMITERS".equals(token_value.toUpperCase())) {
						// a valid LIMITER
						return new ICEMuseToken(ICEMuseToken.TOKEN_LIMITER, "#LIMITERS");
					}

					// reset state and reparse as usual WORD
					this.index = index_saving_point;
					ch = this.data.charAt(this.index);
					// treat_colon is cleared so the fall-through skips the ':' attribute check,
					// and the '#' word is rescanned from its start by the default branch.
					treat_colon = false;

				// There is no break above and none at the end of this case. A '#' or ':' that does
				// not start a limiter or an attribute falls through into the default word
				// scanning.
				case ':':
					/* attributes are only particular words */
					if (treat_colon) {
						buffer = new StringBuffer();
						index_saving_point = this.index;

						// reads a word
						ch = this.data.charAt(++this.index);

						while(Character.isLetter(ch)) {
							buffer.append(ch);
							ch = this.data.charAt(++this.index);
						}

						token_value = buffer.toString();

						if(isAttribute(token_value)) {
							// a valid ATTRIBUTE
							return new ICEMuseToken(ICEMuseToken.TOKEN_ATTRIBUTE, token_value);
						}

						// reset state and reparse as usual WORD
						this.index = index_saving_point;
						// Rewinds to the ':' and falls through, so an unknown ":name" is scanned
						// as an ordinary word; ":foo" stays the word ":foo" when foo is not an
						// attribute.
						ch = this.data.charAt(this.index);
					}

				default:
					// Parsing word until whitespace or a reserved character is detected.
					buffer = new StringBuffer();

					while(true) {

						// still_word means the current reserved ':' or '#' has been judged part of
						// the word. The next pass appends it through the else branch and clears
						// the flag.
						if(!still_word && (Character.isWhitespace(ch) || ch == '#' || isReserved(ch))) {
							still_word = false;

							// a ':' not followed by an attribute or a '#' not starting the limiters section is part of the word
							if (ch == ':') {
								// A ':' ends the word only when the letters after it name an
								// attribute, so "a:b" is one word unless b is an attribute. The
								// lookahead reads ahead without moving index.
								if (!this.isLookAheadAttribute(this.index)) {
									still_word = true;
								}
							} else if (ch == '#' && !this.isLookAheadLimiters(this.index)) {
								still_word = true;
							}

							if (!still_word) {
								token_value = buffer.toString();

								// The first word is tested for an operator before any multiword
								// grouping, so a lone "AND" becomes TOKEN_OPERATOR rather than a
								// word.
								if((new_word = ICEQuery2ISR.getOperator(token_value, ICEQuery2ISR.this.isOperatorMatchCase(), ICEQuery2ISR.this.getOperatorsList())) != null ) {
									new_token_to_return = new ICEMuseToken(ICEMuseToken.TOKEN_OPERATOR, new_word);
									break;
								}

								if((new_word = ICEQuery2ISR.getUnaryOperator(token_value, ICEQuery2ISR.this.isOperatorMatchCase(), ICEQuery2ISR.this.getOperatorsList())) != null) {
									new_token_to_return = new ICEMuseToken(ICEMuseToken.TOKEN_UNARY, new_word);
									break;
								}

								single_word = true;

								// it may be a multi word, parse the following words until something reserved is detected.
								if(Character.isWhitespace(ch)) {

									// skipping the whitespace character
									this.skipSpaces();

									// Following words are joined with single spaces into one
									// TOKEN_MULTI_WORD until a reserved character, a limiter or an
									// operator ends it. "red apple AND pie" yields MULTI_WORD "red
									// apple", OPERATOR "AND", then WORD "pie".
									multiword:
									while(this.index < this.data.length()) {
										ch = this.data.charAt(this.index);

										buffer.append(' ');
										index_start_word = buffer.length();
										index_end_word = index_start_word;
										still_word = false;

										while(true) {
											if(!still_word && (Character.isWhitespace(ch) || isReserved(ch) || ch == '#')) {
												still_word = false;

												if (ch == ':') {
													if (!this.isLookAheadAttribute(this.index)) {
														still_word = true;
													}
												} else if (ch == '#' && !this.isLookAheadLimiters(this.index)) {
													still_word = true;
												}

												if (!still_word) {
													//word is empty, it was something that was reserved, stop parsing
													if(index_end_word == index_start_word) {
														break multiword;
													}

													word = buffer.substring(index_start_word, index_end_word).trim();

													String new_multi_word = null;

													// an operator ends the multiword and is returned by the next call
													if((new_multi_word = ICEQuery2ISR.getOperator(word, ICEQuery2ISR.this.isOperatorMatchCase(), ICEQuery2ISR.this.getOperatorsList())) != null ) {
														// The operator word has already been consumed from
														// the input. It is cut from the buffer and queued,
														// and the next getToken call returns it before
														// scanning again.
														buffer.delete(index_start_word, buffer.length());

														this.savedTokens.add(new ICEMuseToken(ICEMuseToken.TOKEN_OPERATOR, new_multi_word));
														buffer.delete(index_start_word, buffer.length());
														break multiword;
													}

													if((new_multi_word = ICEQuery2ISR.getUnaryOperator(word, ICEQuery2ISR.this.isOperatorMatchCase(), ICEQuery2ISR.this.getOperatorsList())) != null) {
														buffer.delete(index_start_word, buffer.length());

														this.savedTokens.add(new ICEMuseToken(ICEMuseToken.TOKEN_UNARY, new_multi_word));
														break multiword;
													}

													// The token becomes a multiword only once a second
													// word has been accepted.
													single_word = false;

													// continue with the next word of the multiword
													if(!isReserved(ch) && ch != '#') {
														if(Character.isWhitespace(ch)) {
															this.skipSpaces();
														}
														break;
													}

													break multiword;
												}
											} else {
												still_word = false;
												// Something must be added to the whole multiword we are parsing
												buffer.append(ch);
												index_end_word++;

												ch = this.data.charAt(++this.index);

												// A backslash copies the following character too, so
												// an escaped reserved character such as "\(" does
												// not end the word. unEscape removes the backslash
												// later.
												if(this.index < this.data.length() - 1 && this.data.charAt(this.index - 1) == '\\') {
													buffer.append(ch);
													ch = this.data.charAt(++this.index);
												}
											}
										}
									}
								}

								// word is single or not
								token_value = buffer.toString().trim();

								if(single_word) {
									new_token_to_return = new ICEMuseToken(ICEMuseToken.TOKEN_WORD, ICEQuery2ISR.unEscape(token_value));
								} else {
									new_token_to_return = new ICEMuseToken(ICEMuseToken.TOKEN_MULTI_WORD, ICEQuery2ISR.unEscape(token_value));
								}

								break;
							}
						} else {
							still_word = false;
							// it is regular character and it is not reserved
							buffer.append(ch);
							ch = this.data.charAt(++this.index);

							if(this.index < this.data.length() - 1 && this.data.charAt(this.index - 1) == '\\') {
								buffer.append(ch);
								ch = this.data.charAt(++this.index);
							}
						}
					}

					break;

				case '(':
					// a starting group
					new_token_to_return = new ICEMuseToken(ICEMuseToken.TOKEN_START_GROUP, ch);

					this.index++;

					break;

				case ')':
					// a ending group
					new_token_to_return = new ICEMuseToken(ICEMuseToken.TOKEN_END_GROUP, ch);

					this.index++;

					break;

				case '[':
					/* properties are given as [name="value"] */
					StringBuffer bufferName;
					StringBuffer bufferValue;
					ICEMuseToken t;

					// Running off the end anywhere inside a property is caught below and reported
					// as TOKEN_END.
					try {
						bufferName = new StringBuffer();

						this.index++;

						this.skipSpaces();

						ch = this.data.charAt(this.index);

						// Property names may hold only letters and digits; any other character
						// before whitespace or '=' gives TOKEN_UNKNOWN.
						while( (!(Character.isWhitespace(ch)) ) && (ch != '=')) {
							bufferName.append(ch);

							// there is a wrong character if it is not a letter or a digit
							if(!Character.isLetterOrDigit(ch)) {
								return new ICEMuseToken(ICEMuseToken.TOKEN_UNKNOWN, bufferName.toString());
							}

							// reads next character
							ch = this.data.charAt(++this.index);
						}

						this.skipSpaces();

						// END reached
						if (this.index >= this.data.length() - 1) {
							return new ICEMuseToken(ICEMuseToken.TOKEN_END, "End of input.");
						}

						// reads next character
						ch = this.data.charAt(this.index++);

						// there is a wrong character if last character read before equal is not '='
						if(ch != '=') {
							return new ICEMuseToken(ICEMuseToken.TOKEN_UNKNOWN, bufferName.toString());
						}

						this.skipSpaces();

						// reads current character
						ch = this.data.charAt(this.index);

						// there is a wrong character if it is not a quote
						if(ch != '"') {
							return new ICEMuseToken(ICEMuseToken.TOKEN_UNKNOWN, ch);
						}

						bufferValue = new StringBuffer();

						// the parsing avoids quotes if they are preceeded by a backslash
						state = STATE_NEXT_CHARACTER_NORMAL;

						while ((state != STATE_LAST_CHARACTER) && (this.index < this.data.length() - 1)) {

							// Advance by one character.
							ch = this.data.charAt(++this.index);

							if (state == STATE_NEXT_CHARACTER_NORMAL) {
								// backslash encountered
								if (ch == '\\') {
									state = STATE_CURRENT_CHARACTER_IS_ESCAPE;

								// the ending quote for the value
								} else if (ch == '"') {
									state = STATE_LAST_CHARACTER;

								} else {
									bufferValue.append(ch);
								}

							} else {
								state = STATE_NEXT_CHARACTER_NORMAL;

								bufferValue.append(ch);
							}
						}

						// Steps past the closing quote of the value. The token queued next is
						// PROPERTY_VALUE only when ']' follows; otherwise it is TOKEN_UNKNOWN or
						// TOKEN_END.
						this.index++;

						// END reached
						if (this.index >= this.data.length() - 1) {
							this.savedTokens.add(new ICEMuseToken(ICEMuseToken.TOKEN_END, "End of input."));
						} else {
							this.skipSpaces();

							// reads last character before whitespace or reserved character
							ch = this.data.charAt(index++);

							// there is a wrong character if it is not a ']'
							if(ch != ']') {
								this.savedTokens.add(new ICEMuseToken(ICEMuseToken.TOKEN_UNKNOWN, ch));
							} else {
								this.savedTokens.add(new ICEMuseToken(ICEMuseToken.TOKEN_PROPERTY_VALUE, bufferValue.toString()));
							}
						}

						// The name is returned now, and the value or error token queued above
						// follows on the next call.
						t = new ICEMuseToken(ICEMuseToken.TOKEN_PROPERTY_NAME, bufferName.toString());

						return t;

					} catch( java.lang.StringIndexOutOfBoundsException e) {
						return new ICEMuseToken(ICEMuseToken.TOKEN_END, "End of input.");
					}
			}
			// new TOKEN to return
			return new_token_to_return;
		}

		/**
		 * Whether parsing is not yet over or there are more TOKENS left to be parsed.
		 * @return whether parsing has not yet ended
		 */
		public boolean hasMoreTokens() {
			return !end_detected;
		}

		/**
		 * Returns the next parsed TOKEN unless the parsing has ended.
		 * @return the next TOKEN parsed
		 */
		public ICEMuseToken nextToken() throws NoSuchElementException {
			// After TOKEN_END has been returned once, every later call throws
			// NoSuchElementException.
			ICEMuseToken next_token = null;
			// end was already detected
			if (this.end_detected) {
				// the parsing has already ended
				throw new NoSuchElementException();
			}
			// gets current token
			next_token = this.getToken();

			// the last TOKEN of type TOKEN_END was generated
			if (next_token.getType() == ICEMuseToken.TOKEN_END) {
				this.end_detected = true;
			}

			return next_token;
		}

		/* (non-Javadoc)
		 * @see java.util.Enumeration#hasMoreElements()
		 */
		@Override
		public boolean hasMoreElements() {
			return hasMoreTokens();
		}

		/* (non-Javadoc)
		 * @see java.util.Enumeration#nextElement()
		 */
		@Override
		public ICEMuseToken nextElement() throws NoSuchElementException {
			return nextToken();
		}
	}

	public class ICEMuseParseException extends Exception {

		/**
		 * Generated serial version UID.
		 */
		private static final long serialVersionUID = 6387540054405654180L;

		public ICEMuseParseException(String text) {
			super(text);
		}
	}

	public static class TruncationType {
		public static final String REGEXP = "regexp";
		public static final String LEFT = "left";
		public static final String RIGHT = "right";
		public static final String LEFTRIGHT = "leftright";

		/**
		 * null and regexp both give false, so regexp values keep their wildcards.
		 */
		public static boolean isNotRegexp(String truncation) {
			boolean result = false;

			if((truncation != null) && (truncation.equals(LEFT) || truncation.equals(RIGHT) || truncation.equals(LEFTRIGHT))) {
				result = true;
			}

			return result;
		}

		/**
		 * Strips at most one wildcard from each end: "*ab*" becomes "ab", "**ab" becomes "*ab".
		 */
		public static String removeWildCards(String value) {
			if(value == null) return null;
			if(value.length() == 0) return value;

			int start = 0;
			int end = value.length();

			char ch = value.charAt(start);

			if(ch == '*' || ch == '?') {
				start++;
			}

			ch = value.charAt(end - 1);

			if(ch == '*' || ch == '?') {
				end--;
			}

			return value.substring(start, end);
		}

		/**
		 * Classifies the wildcards '*' and '?'. "*" gives regexp, "ab*" right, "*ab" left, "*ab*"
		 * leftright; a wildcard between the ends, as in "a*b" or "***", gives regexp; no wildcard
		 * gives null.
		 */
		public static String getTruncationType(String source) {
			if (source == null || source.equals("")) return null;

			String truncationType = null;

			int indexWildCardStar = -1;
			int indexWildCardQuestionMark = -1;

			boolean left = false;
			boolean right = false;

			switch (source.length()) {
				case 1:
					char ch = source.charAt(0);

					if(ch == '*' || ch == '?') {
						truncationType = "regexp";
					}

					break;
				// Two-character values are decided only by their ends: "a*" gives right, "*a"
				// left, "**" regexp.
				case 2:
					// handled below
					break;

				default:
					// Only the inner characters are checked here; the first and last are handled
					// below.
					String insideSource = source.substring(1, source.length() - 1);
					indexWildCardStar = insideSource.indexOf('*');
					indexWildCardQuestionMark = insideSource.indexOf('?');

					if(indexWildCardStar != -1 || indexWildCardQuestionMark != -1) {
						truncationType = "regexp";
					}

					break;
			}

			if(truncationType == null) {
				char leftChar = source.charAt(0); // always exists (length > 0 given)
				char rightChar = source.charAt(source.length() - 1); // always exists (length > 0 given)

				if(leftChar == '*' || leftChar == '?') {
					left = true;
				}

				if(rightChar == '*' || rightChar == '?') {
					right = true;
				}

				if(left && right) {
					// a case in which left and right are wildcards >> can be be of this surrounding characters or an actual regexp case
					if(source.length() == 2) {
						// "**" or "??"
						truncationType = "regexp";
					} else {
						// a real left right truncation operator
						truncationType = "leftright";
					}
				} else if(left) {
					// a case in which left is a wildcard
					if(source.length() == 1) {
						// "*" or "?"
					} else {
						// a real left truncation operator
						truncationType = "left";
					}
				} else if(right) {
					// a real right truncation operator
					truncationType = "right";
				}
			}

			return truncationType;
		}
	}
}
