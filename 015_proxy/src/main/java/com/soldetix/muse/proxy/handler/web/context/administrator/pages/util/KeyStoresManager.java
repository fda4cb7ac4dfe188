/*
 * Manages the proxy's JKS keystores. It creates self-signed or imported keystores in a configured
 * folder and records each new file and its password in an XML index there. It lists the index and
 * the SSL_KEYSTORE_FILE entries of the main configuration file as XML elements, and adds, edits or
 * removes those entries by ip. It can also build CSRs from stored key entries. Caller-given file
 * names are checked against the keystore folder, and both XML files are rewritten through a
 * two-stage save in the temporary folder. Passwords go out encrypted and are decrypted when they
 * come back.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages.util;

import com.soldetix.ice.util.ICEBase64;
import com.soldetix.ice.util.ICEPasswordUtil;
import com.soldetix.ice.util.ICEProperties;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.configuration.ICEConfigurationFactory;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.interfaces.DHKey;
import javax.crypto.spec.DHParameterSpec;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class KeyStoresManager {

  /**
   * Pattern for the VALIDITY from and to attributes; the trailing Z is a quoted literal, so
   * SimpleDateFormat writes it as is and does not compute it.
   */
  private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

  /**
   * Cipher name passed to ICEPasswordUtil when passwords are encrypted for the pages and decrypted
   * when they return.
   */
  private static final String ENCRYPTION_ALGORITHM = "DESede";

  private static final String RSA_ALGORITHM = "RSA";

  /**
   * Tried after RSA fails with InvalidKeySpecException when a PKCS#8 private key is rebuilt.
   */
  private static final String ELLIPTIC_CURVE_ALGORITHM = "EC";

  /**
   * Charset handed to ICEPasswordUtil on both encrypt and decrypt; the two must match or
   * decryption falls back to returning its input unchanged.
   */
  private static final String ENCRYPTION_ENCODING = "UTF-16BE";

  /**
   * Every keystore this class creates, loads or validates uses this one type, so uploaded files
   * must be JKS to pass validation.
   */
  private static final String KEYSTORE_TYPE = "JKS";

  /**
   * Index kept inside the keystore folder; each KEYSTORE child holds a FILE name relative to that
   * folder and its PASSWORD in plain text.
   */
  private static final String KEYSTORE_INDEX_FILE_NAME = "keystores.xml";

  /**
   * Quoted with Pattern.quote before use in replaceFirst, because both characters would otherwise
   * act as regex operators.
   */
  public final static String WILDCARD_PREFIX = "*.";

  /**
   * Fixed by the constructor to keystores.xml inside the keystore folder; read by the listing,
   * password lookup and delete paths and rewritten by updateIndex.
   */
  private File keyStoresFileIndex = null;

  /**
   * Root for every caller-given keystore file name; inSubTree compares candidate paths against its
   * canonical form.
   */
  private String keystoreFolderAbsolutePath = null;

  /**
   * Main proxy configuration file whose SSL_KEYSTORE_FILE children are read, added, edited and
   * removed here.
   */
  private File configurationFile = null;

  public KeyStoresManager() {
    // The KEYSTORE_DIRECTORY option is used as given; variables in it are only resolved later,
    // where getCanonicalPath and fileExist call resolveVariables.
    keystoreFolderAbsolutePath = MuseProxy.getOptions().getString("KEYSTORE_DIRECTORY");
    File keyStoresFolder = new File(keystoreFolderAbsolutePath);

    if (!keyStoresFolder.exists()) {
      // mkdir creates only the last folder level and its result is not checked, so a missing
      // parent leaves the folder absent until a later file operation fails.
      keyStoresFolder.mkdir();
    }

    this.keyStoresFileIndex = new File(keyStoresFolder, KEYSTORE_INDEX_FILE_NAME);
    this.configurationFile = new File(MuseProxy.getConfigurationFileName());
  }

  /**
   * Builds a PEM CSR for one alias. With a fileName the keystore comes from the folder and its
   * password from the index; with a null fileName the keystore comes from the configuration entry
   * that matches ip. If nothing matches, certificate and key stay null and generateCSR throws "No
   * certificate was found.".
   */
  public String getCSR(String ip, String fileName, String alias) throws Exception {
    Certificate certificate = null;
    Key key = null;
    KeyStore keyStore = null;
    if (fileName != null) {// search in keystores.xml
      // The index is the only source of passwords for files in the folder, so a file that is not
      // listed there cannot be opened here.
      String keyStorePassword = extractPassword(fileName);
      if (keyStorePassword == null) {
        // faltal error, the keystore its not referenced
        throw new Exception("Cannot find password for provided keystore: "+fileName);
      }

      File keyStoreFile = new File(keystoreFolderAbsolutePath, fileName);
      String absolutePath = keyStoreFile.getAbsolutePath();

      // A name escaping the folder or naming a missing file is not reported separately; it leaves
      // both values null and ends in the generateCSR exception.
      if (inSubTree(keystoreFolderAbsolutePath, absolutePath) && fileExist(absolutePath)) {
        keyStore = loadKeyStoreFromDisk(absolutePath, keyStorePassword);
        certificate = keyStore.getCertificate(alias);
        // Key entries are always stored with the keystore password (see importCertificate and
        // createKeyStore), so the same password unlocks the key.
        key = keyStore.getKey(alias, keyStorePassword.toCharArray());
      }
    }
    else{ // because we want the CSR for the default keystore
      //load configuration and search for default keystore
      Document configurationDocument = ICEXmlUtil.createXmlDocument(this.configurationFile, false);

      String defaultKeystoreFile=null;
      String passwordSSLKeystore=null;
      boolean found = false;
      for (Node currentNode = configurationDocument.getDocumentElement().getFirstChild(); currentNode != null;
          currentNode = currentNode.getNextSibling()) {
        if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
          String currentNodeName = currentNode.getNodeName();
          if ("SSL_KEYSTORE_FILE".equals(currentNodeName)) {
            Element currentNodeElement = (Element) currentNode;
            String foundIP = currentNodeElement.getAttribute("ip");
            
            // A null ip picks the default entry, the one without an ip attribute, which
            // getAttribute returns as an empty string. A given ip must equal the attribute text
            // exactly, with no trimming.
            if(ip == null) { // default keystore -> entry with no IP attribute
              if(foundIP.isEmpty()) { 
                found = true;
              }
            }
            else {
              if (ip.equals(foundIP)) {
                found = true;
              }
            }
            
            if(found) {
              defaultKeystoreFile=currentNodeElement.getTextContent();
              passwordSSLKeystore=currentNodeElement.getAttribute("password");              
              // The path comes from the element text as written in the configuration;
              // loadKeyStoreFromDisk resolves any variables in it before opening.
              keyStore = loadKeyStoreFromDisk(defaultKeystoreFile, passwordSSLKeystore);
              certificate = keyStore.getCertificate(alias);
              key = keyStore.getKey(alias, passwordSSLKeystore.toCharArray());
              // Only the first matching entry is used; found is never reset, so the break is what
              // ends the scan.
              break;
            }
          }
        }
      }
    }

    return generateCSR(certificate, key);
  }

  /**
   * Stores an uploaded certificate chain and private key as a new keystore under keyStoreName and
   * returns its absolute path. The PEM strings take precedence over the DER byte arrays. Both are
   * fully parsed, and every certificate is checked for current validity, before the file is
   * opened, so a bad input leaves no file and no index entry.
   */
  public String importCertificate(String keyStoreName, String keyStorePassword, String alias, String certificatePEM,
      String privateKeyPEM, byte[] certificateDERStream, byte[] privateKeyDERStream) throws Exception {
    FileOutputStream fileOutputStream = null;

    try {
      // Only checks the name: it throws if the path leaves the folder or the file already exists;
      // it creates nothing on disk.
      File keyStoreFile = createKeyStore(keyStoreName);

      Certificate[] chain = extractCertificates(certificatePEM, certificateDERStream);
      PrivateKey privateKey = extractPrivateKey(privateKeyPEM, privateKeyDERStream);

      KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
      // Loading with null initialises an empty in-memory keystore; KeyStore requires a load before
      // entries can be set.
      keyStore.load(null);

      char[] passwordChars = keyStorePassword.toCharArray();

      // The chain order from extractCertificates is kept, so the first certificate in the input
      // becomes the entry's own certificate.
      keyStore.setKeyEntry(alias, privateKey, passwordChars, chain);

      fileOutputStream = new FileOutputStream(keyStoreFile);
      keyStore.store(fileOutputStream, passwordChars);

      // The index is written only after store returned, so a failed write leaves the index
      // untouched. The file itself may remain on disk in that case.
      updateIndex(keyStoreFile.getName(), keyStorePassword);

      return keyStoreFile.getAbsolutePath();
    } finally {
      closeQuietly(fileOutputStream);
    }
  }

  /**
   * Generates a key pair and a self-signed certificate from certificateParams and saves both as a
   * new keystore. The subject doubles as issuer, the validity runs from now to notAfter, and
   * encryptionAlgorithm, keySize and certificateSignatureAlgorithm go straight to the JCA/Bouncy
   * Castle factories, so an unsupported combination throws there.
   */
  public void createKeyStore(Map<String, String> certificateParams, Date notAfter, String alias, String keyStoreName,
      String keyStorePassword, String encryptionAlgorithm, String certificateSignatureAlgorithm, int keySize)
      throws Exception {
    File keyStoreFile = createKeyStore(keyStoreName);

    FileOutputStream fileOutputStream = null;
    try {
      KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(encryptionAlgorithm);
      keyPairGenerator.initialize(keySize, new SecureRandom());
      KeyPair keyPair = keyPairGenerator.generateKeyPair();

      X500Name name = getX500Name(certificateParams);
      // The serial is the creation time in milliseconds, so two keystores created in the same
      // millisecond would share a serial.
      BigInteger serial = BigInteger.valueOf(System.currentTimeMillis());
      X509v3CertificateBuilder certGen = new JcaX509v3CertificateBuilder(name, serial, new Date(), notAfter, name,
          keyPair.getPublic());

      // CN-ORIGINAL and CN-WILDCARD are map keys separate from CN; they feed only the SAN
      // extension, not the subject name.
      String subjectAlternativeName = certificateParams.get("CN-ORIGINAL");
      String subjectAlternativeNameWildcard = certificateParams.get("CN-WILDCARD");

      addSubjectAlternativeNameExtension(certGen, subjectAlternativeName, subjectAlternativeNameWildcard);

      ContentSigner sigGen = new JcaContentSignerBuilder(certificateSignatureAlgorithm).build(keyPair.getPrivate());

      X509Certificate cert = new JcaX509CertificateConverter().getCertificate(certGen.build(sigGen));

      KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
      keyStore.load(null);

      char[] keyStorPasswordChars = keyStorePassword.toCharArray();
      // The private key gets the keystore password, which keeps later getKey calls that pass the
      // keystore password working.
      keyStore.setKeyEntry(alias, keyPair.getPrivate(), keyStorPasswordChars, new Certificate[] { cert });

      fileOutputStream = new FileOutputStream(keyStoreFile);
      keyStore.store(fileOutputStream, keyStorPasswordChars);

      updateIndex(keyStoreFile.getName(), keyStorePassword);
    } finally {
      closeQuietly(fileOutputStream);
    }
  }

  /**
   * Adds a non-critical subjectAlternativeName extension with dNSName entries. The first name is
   * always added; the wildcard is added only when it is non-blank. For a name N with wildcard *.N
   * the extension lists N then *.N, the pair isWildcard later looks for.
   */
  private void addSubjectAlternativeNameExtension(X509v3CertificateBuilder certificateBuilder,
      String subjectAlternativeName, String subjectAlternativeNameWildcard) throws CertIOException {
    List<ASN1Encodable> subjectAlternativeNames = new ArrayList<>();
    subjectAlternativeNames.add(new GeneralName(GeneralName.dNSName, subjectAlternativeName));

    if (subjectAlternativeNameWildcard != null && !subjectAlternativeNameWildcard.trim().isEmpty()) {
      subjectAlternativeNames.add(new GeneralName(GeneralName.dNSName, subjectAlternativeNameWildcard));
    }

    DERSequence subjectAlternativeNamesExtension =
        new DERSequence(subjectAlternativeNames.toArray(new ASN1Encodable[subjectAlternativeNames.size()]));
    certificateBuilder.addExtension(Extension.subjectAlternativeName, false, subjectAlternativeNamesExtension);
  }

  /**
   * Appends a KEYSTORES element (configured entries) or a KEYSTORES_FOLDER element (index entries)
   * to the document root. A failure midway keeps the children already built and adds an error
   * attribute. An element with neither attributes nor children is not appended, so an empty
   * listing adds nothing.
   */
  public void getKeyStoresInfo(Document document, boolean fromConfigurationFile) {
    Element keyStoresElement = null;
    try {
      if (fromConfigurationFile) {
        keyStoresElement = document.createElement("KEYSTORES");
        loadAssignedKeystores(document, keyStoresElement);
      } else {
        keyStoresElement = document.createElement("KEYSTORES_FOLDER");
        loadAvailableKeystores(document, keyStoresElement);
      }
    } catch (Exception e) {
      MuseProxy.log(1, this,
          "Failed to load keystore from " + this.keyStoresFileIndex.getAbsolutePath() + " : " + MuseProxyServerUtils.getStackTrace(e));
      keyStoresElement.setAttribute("error",
          "Failed to load keystore from " + this.keyStoresFileIndex.getAbsolutePath() + " : " + e.getLocalizedMessage());
    }

    if (keyStoresElement.hasAttributes() || keyStoresElement.hasChildNodes()) {
      document.getDocumentElement().appendChild(keyStoresElement);
    }
  }

  /**
   * A missing index file is not an error; the element simply stays empty.
   */
  private void loadAvailableKeystores(Document document, Element keyStoresElement) throws Exception {
    if (fileExist(this.keyStoresFileIndex.getAbsolutePath())) {
      Document indexDocument = ICEXmlUtil.createXmlDocument(this.keyStoresFileIndex, false);

      for (Node currentNode = indexDocument.getDocumentElement().getFirstChild(); currentNode != null;
          currentNode = currentNode.getNextSibling()) {
        if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
          String currentNodeName = currentNode.getNodeName();
          if ("KEYSTORE".equals(currentNodeName)) {
            // Only direct KEYSTORE children of the root are read; other elements and whitespace
            // text are skipped.
            parseKeystore(document, (Element) currentNode, keyStoresElement);
          }
        }
      }
    }
  }

  /**
   * Turns one index entry into a KEYSTORE element. Entries with a missing or blank FILE or
   * PASSWORD are dropped silently. A load or read failure is recorded as an error attribute on
   * that entry's element, so one unreadable file does not stop the others from being listed.
   */
  private void parseKeystore(Document document, Element rootElement, Element keyStoresElement) {
    String keyStoreFileName = null;
    String keyStorePassword = null;
    for (Node currentNode = rootElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
        String currentNodeName = currentNode.getNodeName();

        if ("FILE".equals(currentNodeName)) {
          keyStoreFileName = currentNode.getTextContent();
        } else if ("PASSWORD".equals(currentNodeName)) {
          keyStorePassword = currentNode.getTextContent();
        }
      }
    }

    if (keyStoreFileName == null || keyStoreFileName.trim().isEmpty() || keyStorePassword == null || keyStorePassword.trim().isEmpty()) {
      // nothing to do
      return;
    }

    Element keyStoreElement = document.createElement("KEYSTORE");

    try
    {
      // FILE holds a name relative to the keystore folder, so it is joined to the folder here.
      String absolutePath = (new File(this.keystoreFolderAbsolutePath, keyStoreFileName)).getAbsolutePath();
      appendKeyStoreAttributes(keyStoreElement, absolutePath, keyStorePassword, null);
      KeyStore keyStore = loadKeyStoreFromDisk(absolutePath, keyStorePassword);
      getKeyStoreInfo(document, keyStoreElement, keyStore, null, keyStorePassword, absolutePath);
    } catch (Exception e)
    {
      keyStoreElement.setAttribute("error", "Failed to load keystore with name " + keyStoreFileName + ": " + e.getLocalizedMessage());
      MuseProxy.log(1, this,
          "Failed to load keystore with name " + keyStoreFileName + ": " + MuseProxyServerUtils.getStackTrace(e));
    }
    keyStoresElement.appendChild(keyStoreElement);
  }

  /**
   * Reads SSL_KEYSTORE_FILE entries by 1-based selector until one returns null, with 8191 as an
   * upper bound. Each entry becomes a KEYSTORE element even when loading fails; the failure is put
   * in its error attribute.
   */
  private void loadAssignedKeystores(Document document, Element keyStoresElement) throws Exception {
    ICEConfiguration configuration = ICEConfigurationFactory.makeConfiguration();
    configuration.load(MuseProxy.getConfigurationFileName());

    for (int i = 1; i < 8192; i++) {
      // Created before the null check; when the loop breaks this element is simply never appended.
      Element loadedKeyStoreElement = document.createElement("KEYSTORE");
      String sslKS = configuration.getRawValueBySelector("SSL_KEYSTORE_FILE[" + i + "]", null);
      try {
        if (sslKS == null) {
          break;
        }

        // An entry without a password attribute is opened with "changeit"; an entry without an ip
        // attribute gets ip null and so no ip attribute in the output.
        String sslKSPwd = configuration.getRawValueBySelector("SSL_KEYSTORE_FILE[" + i + "]/@password", "changeit");
        String ip = configuration.getRawValueBySelector("SSL_KEYSTORE_FILE[" + i + "]/@ip", null);

        appendKeyStoreAttributes(loadedKeyStoreElement, sslKS, sslKSPwd, ip);

        KeyStore keyStore = loadKeyStoreFromDisk(sslKS, sslKSPwd);
        getKeyStoreInfo(document, loadedKeyStoreElement, keyStore, ip, sslKSPwd, sslKS);
      } catch (Exception e) {
        MuseProxy.log(1, this,
            "Failed to load keystore from " + sslKS + " : " + MuseProxyServerUtils.getStackTrace(e));
        loadedKeyStoreElement.setAttribute("error", "Failed to load keystore from " + sslKS + " : " + e.getLocalizedMessage());
      }

      keyStoresElement.appendChild(loadedKeyStoreElement);
    }

  }

  /**
   * Fills fileName, fullPath, password and optional ip. The password is the encrypted form, or the
   * plain text when encryption fails. The add, edit and upload methods run decryptPassword on what
   * comes back, so either form is accepted on return.
   */
  private void appendKeyStoreAttributes(Element keyStoreElement, String keyStorePath, String keyStorePassword, String ip) {
    keyStoreElement.setAttribute("fileName", (new File(keyStorePath)).getName());
    keyStoreElement.setAttribute("fullPath", revertVariables(keyStorePath));

    String encryptedPassword = null;
    try {
      encryptedPassword = encryptPassword(keyStorePassword);
    } catch (Exception e) {
      // the keyStorePassword was invalid in order to be encrypted
      encryptedPassword = keyStorePassword;
    }

    keyStoreElement.setAttribute("password", encryptedPassword);

    if (ip != null) {
      keyStoreElement.setAttribute("ip", ip);
    }
  }

  /**
   * Lists every alias. The key is read with the keystore password, so an entry whose key has a
   * different password throws, and the caller records the failure on the keystore element.
   */
  private void getKeyStoreInfo(Document document, Element keyStoreElement, KeyStore keyStore, String ip, String keyStorePassword,
                               String keyStorePath) throws Exception {
    if (keyStore != null) {
      Enumeration<String> keyStoreAliases = keyStore.aliases();

      while (keyStoreAliases.hasMoreElements()) {
        String alias = keyStoreAliases.nextElement();
        Certificate[] certificates = keyStore.getCertificateChain(alias);
        Key key = keyStore.getKey(alias, keyStorePassword.toCharArray());

        loadCertificateAndKeyDetails(document, keyStoreElement, certificates, key, alias);
      }
    }
  }

  /**
   * Aliases without a chain, such as trusted-certificate-only entries in some keystores, produce
   * no CERTIFICATES element. When the alias holds a private key, the same KEY description is
   * attached to every certificate of its chain, not just the first.
   */
  private void loadCertificateAndKeyDetails(Document document, Element keyStoreElement, Certificate[] certificates, Key key,
                                            String alias) {
    if ((certificates != null) && (certificates.length > 0)) {
      Element certificatesElement = document.createElement("CERTIFICATES");

      for (Certificate certificate : certificates) {
        Element certificateElement = getCertificateInfo(document, certificate, alias);

        if (key instanceof PrivateKey) {
          Element keyElement = getPrivateKeyInfo(document, key);
          certificateElement.appendChild(keyElement);
        }

        certificatesElement.appendChild(certificateElement);
      }

      keyStoreElement.appendChild(certificatesElement);
    }
  }

  /**
   * SIZE is written only when getPrivateKeySize found a positive size, so unknown key types show
   * just the algorithm.
   */
  private Element getPrivateKeyInfo(Document document, Key key) {
    Element keyElement = document.createElement("KEY");

    Element algorithmElement = document.createElement("ALGORITHM");
    algorithmElement.setTextContent(key.getAlgorithm());
    keyElement.appendChild(algorithmElement);

    if (key instanceof PrivateKey) {
      Element formatElement;
      int keySize = getPrivateKeySize((PrivateKey) key);
      if (keySize > 0) {
        formatElement = document.createElement("SIZE");
        formatElement.setTextContent("" + keySize);
        keyElement.appendChild(formatElement);
      }
    }
    return keyElement;
  }

  /**
   * Returns the bit length that characterises each key family: the modulus for RSA (a 2048-bit
   * modulus gives 2048), the prime p for DSA and DH, and the private value S for EC. Any other
   * type gives 0.
   */
  private int getPrivateKeySize(PrivateKey key) {
    int size = 0;
    if (key instanceof RSAKey) {
      RSAKey rsa = (RSAKey) key;
      BigInteger modulus = rsa.getModulus();
      size = modulus.bitLength();
    } else if (key instanceof DSAKey) {
      DSAKey dsa = (DSAKey) key;
      DSAParams parameters = dsa.getParams();
      size = parameters.getP().bitLength();
    } else if (key instanceof DHKey) {
      DHKey dh = (DHKey) key;
      DHParameterSpec parameters = dh.getParams();
      size = parameters.getP().bitLength();
    } else if (key instanceof ECKey) {
      ECPrivateKey ec = (ECPrivateKey) key;
      size = ec.getS().bitLength();
    }

    return size;
  }

  /**
   * Builds a CERTIFICATE element for one chain member. Only X.509 is described; other types get
   * only formatNotSupported. Failures reading SANs or writing PEM are logged and marked without
   * aborting, while other attributes come from calls that do not throw checked exceptions.
   */
  private Element getCertificateInfo(Document document, Certificate certificate, String alias) {
    Element certificateElement = document.createElement("CERTIFICATE");

    if (certificate instanceof X509Certificate) {
      boolean isSelfSigned;
      X509Certificate x509Certificate = (X509Certificate) certificate;
      certificateElement.setAttribute("alias", alias);
      certificateElement.setAttribute("format", x509Certificate.getType());
      certificateElement.setAttribute("serial", x509Certificate.getSerialNumber().toString());


      isSelfSigned = isSelfSigned(x509Certificate);
      certificateElement.setAttribute("selfSigned", String.valueOf(isSelfSigned));

      Element subjectElement = document.createElement("SUBJECT");
      subjectElement.setTextContent(getSubject(x509Certificate));
      certificateElement.appendChild(subjectElement);

      Element commonNameElement = document.createElement("COMMON_NAME");
      String commonName = getCommonName(x509Certificate);

      commonNameElement.setTextContent(commonName);
      certificateElement.appendChild(commonNameElement);

      // The common name is computed first because the wildcard check depends on it.
      boolean isWildcard = isWildcard(x509Certificate, commonName);
      certificateElement.setAttribute("isWildcard", String.valueOf(isWildcard));

      try {
        Collection<List<?>> subjectAlternativeNames = x509Certificate.getSubjectAlternativeNames();
        if (subjectAlternativeNames != null && !subjectAlternativeNames.isEmpty()) {
          Element subjectAlternativeNamesElement = document.createElement("SUBJECT_ALTERNATIVE_NAMES");

          List<String> subjects = getSubjectAlternativeNames(subjectAlternativeNames);
          // Each alternative name becomes a SUBJECT child in the order the certificate lists them.
          subjects.forEach(e -> subjectAlternativeNamesElement.appendChild(ICEXmlUtil.createElement(document, "SUBJECT", e)));

          certificateElement.appendChild(subjectAlternativeNamesElement);
        }
      } catch (Exception e) {
        MuseProxy.log(1, this,
            "Failed to get subject alternative names for certificate: " + MuseProxyServerUtils.getStackTrace(e));
      }

      Element issuerElement = document.createElement("ISSUER");
      issuerElement.setTextContent(getIssuer(x509Certificate));
      certificateElement.appendChild(issuerElement);
      Element signatureAlgorithmElement = document.createElement("SIGNATURE_ALGORITHM");
      signatureAlgorithmElement.setTextContent(x509Certificate.getSigAlgName());
      certificateElement.appendChild(signatureAlgorithmElement);

      Element pemElement = document.createElement("PEM");
      try {
        pemElement.setTextContent(getPemValue(x509Certificate));
      } catch (Exception e) {
        MuseProxy.log(1, this, "Failed to get PEM value for certificate: " + MuseProxyServerUtils.getStackTrace(e));
        pemElement.setAttribute("error", "true");
      }
      certificateElement.appendChild(pemElement);

      Date notBefore = x509Certificate.getNotBefore();
      Date notAfter = x509Certificate.getNotAfter();

      // validity
      Element validityElement = document.createElement("VALIDITY");
      // A new SimpleDateFormat per call, since the class is not thread-safe and this code keeps no
      // shared instance.
      DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
      validityElement.setAttribute("from", dateFormat.format(notBefore));
      validityElement.setAttribute("to", dateFormat.format(notAfter));
      boolean valid = false;
      try {
        // checkValidity compares against the current time; expired and not-yet-valid are reported
        // as text instead of failing the listing.
        x509Certificate.checkValidity();
        validityElement.setTextContent("Valid");
        valid = true;
      } catch (CertificateExpiredException e) {
        validityElement.setTextContent("Expired");
      } catch (CertificateNotYetValidException e) {
        validityElement.setTextContent("Not yet valid");
      }

      if (valid) {
        // expiry is whole days from now to notAfter, written only for valid certificates; see
        // getDifference for the truncation.
        long differenceDays = getDifference(new Date(), notAfter, true);
        validityElement.setAttribute("expiry", "" + differenceDays);
      }

      certificateElement.appendChild(validityElement);
    } else {
      certificateElement.setAttribute("formatNotSupported", "true");
    }
    return certificateElement;
  }

  /**
   * True only when the CN starts with "*." and the SAN list contains both the CN itself and the
   * domain without the prefix. A CN of *.N with SANs *.N and N gives true; with only *.N it gives
   * false. A CN without the prefix leaves domain equal to commonName and skips the SAN check.
   */
  private boolean isWildcard(X509Certificate certificate, String commonName) {
    boolean isWildcard = false;

    if (commonName != null) {
      String domain = commonName.replaceFirst(Pattern.quote(WILDCARD_PREFIX), "");
      if (!domain.equals(commonName)) {
        try {
          Collection<List<?>> subjectAlternativeNames = certificate.getSubjectAlternativeNames();
          if (subjectAlternativeNames != null && !subjectAlternativeNames.isEmpty()) {
            boolean foundDomain = false;
            boolean foundWildcard = false;

            List<String> subjects = getSubjectAlternativeNames(subjectAlternativeNames);

            for (String subjectName : subjects) {
              if (subjectName.equals(commonName)) {
                foundWildcard = true;
              }

              if (subjectName.equals(domain)) {
                foundDomain = true;
              }

              if (foundDomain && foundWildcard) {
                isWildcard = true;
                break;
              }
            }
          }
        } catch (Exception e) {
          MuseProxy.log(1, this, "Failed to get subject alternative names: " + MuseProxyServerUtils.getStackTrace(e));
        }
      }
    }
    return isWildcard;
  }

  /**
   * Each SAN entry from X509Certificate is a two-element list of type number and value; only the
   * value at index 1 is kept, turned into text with String.valueOf.
   */
  private List<String> getSubjectAlternativeNames(Collection<List<?>> subjectAlternativeNames) {
    return subjectAlternativeNames.stream().map(e -> String.valueOf(e.get(1))).collect(Collectors.toList());
  }

  /**
   * Uses the Bouncy Castle X500Name text. If the certificate cannot be re-encoded, it falls back
   * to the JDK RFC 2253 form, where the email OID is mapped to E so it does not appear as a bare
   * OID.
   */
  private String getIssuer(X509Certificate x509Certificate) {
    String issuerDnString = null;
    JcaX509CertificateHolder certHolder = null;

    try {
      certHolder = new JcaX509CertificateHolder(x509Certificate);
      issuerDnString = certHolder.getIssuer().toString();
    } catch (CertificateEncodingException e) {
    }

    if (issuerDnString == null) {
      Map<String, String> additionalOIDs = new HashMap<String, String>();
      additionalOIDs.put(BCStyle.E.getId(), "E");
      issuerDnString = x509Certificate.getIssuerX500Principal().getName("RFC2253", additionalOIDs);
    }

    return issuerDnString;
  }

  private String getSubject(X509Certificate x509Certificate) {
    String subjectDnString = null;
    try {
      JcaX509CertificateHolder certHolder = new JcaX509CertificateHolder(x509Certificate);
      subjectDnString = certHolder.getSubject().toString();
    } catch (CertificateEncodingException e) {
    }

    if (subjectDnString == null) {
      Map<String, String> additionalOIDs = new HashMap<String, String>();
      additionalOIDs.put(BCStyle.E.getId(), "E");
      subjectDnString = x509Certificate.getSubjectX500Principal().getName("RFC2253", additionalOIDs);
    }

    return subjectDnString;
  }

  /**
   * Takes the first CN RDN of the subject. A subject without CN makes the array index fail, and
   * that is caught, so the result is null and isWildcard returns false.
   */
  private String getCommonName(X509Certificate x509Certificate) {
    String commonName = null;
    try {
      X500Name x500name = new JcaX509CertificateHolder(x509Certificate).getSubject();
      RDN cn = x500name.getRDNs(BCStyle.CN)[0];
      commonName = IETFUtils.valueToString(cn.getFirst().getValue());
    } catch (Exception e) {
    }

    return commonName;
  }

  /**
   * Compares the issuer and subject names only; no signature is verified, so a certificate whose
   * issuer name equals its subject name counts as self-signed.
   */
  private boolean isSelfSigned(X509Certificate x509Certificate) {
    Principal issuerDN = x509Certificate.getIssuerDN();
    Principal subjectDN = x509Certificate.getSubjectDN();
    return issuerDN.equals(subjectDN);
  }

  /**
   * Closing the PEM writer also closes the StringWriter, whose content is still readable
   * afterwards, so the text is taken after the finally block.
   */
  private String getPemValue(X509Certificate xcert) throws IOException {
    StringWriter stringWriter = null;
    JcaPEMWriter jcaPemWriter = null;
    try {
      stringWriter = new StringWriter();
      jcaPemWriter = new JcaPEMWriter(stringWriter);
      jcaPemWriter.writeObject(xcert);
      jcaPemWriter.flush();

    } finally {
      closeQuietly(jcaPemWriter);
    }

    return stringWriter.toString();
  }

  /**
   * Resolves a name inside the keystore folder and rejects it if its canonical path escapes the
   * folder, for example a name starting with ../, or if a file already exists there. Callers then
   * write to the returned File themselves.
   */
  private File createKeyStore(String keyStoreFileName) throws Exception {
    File keyStoreFile = new File(keystoreFolderAbsolutePath, keyStoreFileName);
    String absolutePath = keyStoreFile.getAbsolutePath();

    if (!inSubTree(keystoreFolderAbsolutePath, absolutePath)) {
      throw new Exception("Provided keystore file name is invalid.");
    }

    if (fileExist(absolutePath)) {
      throw new Exception("The KeyStore with " + absolutePath + " path already exist on disk.");
    }

    return keyStoreFile;
  }

  /**
   * Appends a KEYSTORE entry with FILE and PASSWORD to the index, creating the index with a
   * KEYSTORES root when absent. An existing index with another root name is refused instead of
   * overwritten. Entries are only appended; this method never checks for an existing entry with
   * the same file.
   */
  private void updateIndex(String keystoreFileName, String keyStorePassword) throws Exception {
    String rootNodeName = "KEYSTORES";

    Document indexDocument = null;
    Element documentRootElement = null;
    String absolutePath = this.keyStoresFileIndex.getAbsolutePath();

    if (!fileExist(absolutePath)) {
      // create new index file
      indexDocument = ICEXmlUtil.createXmlDocument();

      if (indexDocument == null) {
        throw new Exception("Error was thrown when we try to create " + this.keyStoresFileIndex.getAbsolutePath() + " file.");
      }

      documentRootElement = indexDocument.createElement(rootNodeName);
      indexDocument.appendChild(documentRootElement);
    } else {
      // file already exist
      indexDocument = ICEXmlUtil.createXmlDocument(this.keyStoresFileIndex, false);
      documentRootElement = indexDocument.getDocumentElement();

      if (!documentRootElement.getNodeName().equals(rootNodeName)) {
        throw new Exception("Invalid " + absolutePath + " file. The root element is not \"" + rootNodeName + "\".");
      }
    }

    Element keystoreElement = indexDocument.createElement("KEYSTORE");
    documentRootElement.appendChild(keystoreElement);

    Element fileElement = indexDocument.createElement("FILE");
    fileElement.setTextContent(keystoreFileName);
    keystoreElement.appendChild(fileElement);

    Element passwordElement = indexDocument.createElement("PASSWORD");
    passwordElement.setTextContent(keyStorePassword);
    keystoreElement.appendChild(passwordElement);

    MuseProxyServerUtils.twoStageSaveToDisk(this.keyStoresFileIndex,
        new File(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY")), ICEXmlUtil.documentToString(indexDocument, false),
        indexDocument.getXmlEncoding());
  }

  /**
   * The path may contain configuration variables; resolveVariables expands them before the file is
   * opened, and the stream is always closed.
   */
  private KeyStore loadKeyStoreFromDisk(String keyStoreFullPath, String keyStorePassword) throws Exception {
    InputStream inputStream = null;
    try {
      inputStream = new FileInputStream(ICEConfiguration.resolveVariables(keyStoreFullPath));

      return loadKeyStore(inputStream, keyStorePassword);
    } finally {
      closeQuietly(inputStream);
    }
  }

  private KeyStore loadKeyStore(InputStream inputStream, String keyStorePassword) throws Exception {
    KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
    keyStore.load(inputStream, keyStorePassword.toCharArray());
    return keyStore;
  }

  /**
   * Reads a private key from the PEM text when given. For DER bytes it tries PKCS#8 as RSA, then
   * as EC on InvalidKeySpecException. If either attempt fails with any exception, the same bytes
   * are decoded with the platform charset and parsed as PEM, so a PEM file uploaded as bytes still
   * works.
   */
  private PrivateKey extractPrivateKey(String privateKeyPEM, byte[] privateKeyDERStream) throws Exception {
    PEMParser parser = null;
    PrivateKey privateKey = null;
    try {
      if (privateKeyPEM != null) {
        parser = new PEMParser(new StringReader(privateKeyPEM));
        Object returnedObject = parser.readObject();
        privateKey = objectToPrivateKey(returnedObject);
      } else {
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKeyDERStream);
        KeyFactory keyFactory = null;
        try {
          try {
            keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);
            privateKey = keyFactory.generatePrivate(keySpec);
          } catch (InvalidKeySpecException e) {
            keyFactory = KeyFactory.getInstance(ELLIPTIC_CURVE_ALGORITHM);
            privateKey = keyFactory.generatePrivate(keySpec);
          }
        } catch (Exception e) {
          // try another method (for PEM files)
          parser = new PEMParser(new StringReader(new String(privateKeyDERStream)));
          Object returnedObject = parser.readObject();
          privateKey = objectToPrivateKey(returnedObject);
        }
      }
    } finally {
      closeQuietly(parser);
    }
    return privateKey;
  }

  /**
   * Handles the two shapes PEMParser returns for unencrypted keys: PKCS#8 PrivateKeyInfo, rebuilt
   * as RSA and then EC, and a traditional PEMKeyPair, converted directly. Any other object, or
   * null, yields null.
   */
  private PrivateKey objectToPrivateKey(Object object) throws Exception {
    PrivateKey privateKey = null;
    if (object != null) {
      if (object instanceof PrivateKeyInfo) {
        PrivateKeyInfo privateKeyInfo = (PrivateKeyInfo) object;
        byte[] encoded = privateKeyInfo.getEncoded();
        KeyFactory kf = null;
        try {
          kf = KeyFactory.getInstance(RSA_ALGORITHM);
          privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (InvalidKeySpecException e) {
          kf = KeyFactory.getInstance(ELLIPTIC_CURVE_ALGORITHM);
          privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(encoded));
        }
      } else if (object instanceof PEMKeyPair) {
        PEMKeyPair pemKeyPair = (PEMKeyPair) object;
        privateKey = new JcaPEMKeyConverter().getPrivateKey(pemKeyPair.getPrivateKeyInfo());
      }
    }
    return privateKey;
  }

  /**
   * Reads one or more X.509 certificates from PEM text or DER bytes into an array in input order.
   * An empty result throws, and every certificate must be currently valid, so an expired
   * intermediate rejects the whole import.
   */
  private Certificate[] extractCertificates(String certificatePEM, byte[] certificateDERStream) throws Exception {
    InputStream inputStream = null;

    try {
      if (certificatePEM != null) {
        // getBytes uses the platform charset; PEM text is ASCII, so the choice does not change the
        // bytes for well-formed input.
        inputStream = new ByteArrayInputStream(certificatePEM.getBytes());
      } else {
        inputStream = new ByteArrayInputStream(certificateDERStream);
      }

      CertificateFactory cf = CertificateFactory.getInstance("X.509");

      Collection<?> c = cf.generateCertificates(inputStream);
      int numberOfCertificates = c.size();
      if (numberOfCertificates == 0) {
        throw new Exception("No certificate was found.");
      }

      Certificate[] chain = new Certificate[numberOfCertificates];

      Iterator<?> i = c.iterator();
      int counter = 0;
      while (i.hasNext()) {
        X509Certificate cert509 = (X509Certificate) i.next();

        // this will throw CertificateExpiredException
        // CertificateNotYetValidException
        // if the certificate is expired or not yet valid.
        cert509.checkValidity();

        chain[counter] = cert509;
        counter++;
      }

      return chain;
    } finally {
      closeQuietly(inputStream);
    }
  }

  /**
   * Builds the subject in the fixed order CN, OU, O, L, ST, C, E; every attribute except CN is
   * added only when its key is present in the map.
   */
  private X500Name getX500Name(Map<String, String> certificateParameters) {
    X500NameBuilder nameBuilder = new X500NameBuilder(BCStyle.INSTANCE);

    /*
     * orgName - CN organisationUnit - OU organisation - O city - L state - ST country - C emailAddress - E
     */

    nameBuilder.addRDN(BCStyle.CN, certificateParameters.get("CN"));

    String organizationUnit = certificateParameters.get("OU");
    if (organizationUnit != null) {
      nameBuilder.addRDN(BCStyle.OU, organizationUnit);
    }

    String organization = certificateParameters.get("O");
    if (organization != null) {
      nameBuilder.addRDN(BCStyle.O, organization);
    }

    String locality = certificateParameters.get("L");
    if (locality != null) {
      nameBuilder.addRDN(BCStyle.L, locality);
    }

    String state = certificateParameters.get("ST");
    if (state != null) {
      nameBuilder.addRDN(BCStyle.ST, state);
    }

    String country = certificateParameters.get("C");
    if (country != null) {
      nameBuilder.addRDN(BCStyle.C, country);
    }

    String email = certificateParameters.get("E");
    if (email != null) {
      nameBuilder.addRDN(BCStyle.E, email);
    }

    return nameBuilder.build();
  }

  /**
   * Builds a PKCS#10 request from an existing key entry: the certificate's subject and public key,
   * signed with the entry's private key using the certificate's own signature algorithm name. All
   * certificate extensions are copied into an extensionRequest attribute, each re-added as
   * non-critical.
   */
  private String generateCSR(Certificate certificate, Key key) throws Exception {
    if (certificate == null && key == null) {
      throw new Exception("No certificate was found.");
    }

    JcaPEMWriter jcaPEMWriter = null;
    StringWriter stringWriter = null;

    try {
      if ((certificate instanceof X509Certificate)) {
        X509Certificate cert = (X509Certificate) certificate;

        PublicKey publicKey = cert.getPublicKey();
        JcaX509CertificateHolder certificateHolder = new JcaX509CertificateHolder(cert);
        X500Name subjectX500Name = certificateHolder.getSubject();

        // The key is cast to PrivateKey, so the alias must hold a private key entry, not only a
        // certificate.
        ContentSigner contentSigner = new JcaContentSignerBuilder(cert.getSigAlgName()).build((PrivateKey) key);

        JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subjectX500Name, publicKey);

        Extensions certificateExtensions = certificateHolder.getExtensions();

        if (certificateExtensions != null) {
          ExtensionsGenerator extensionsGenerator = new ExtensionsGenerator();

          for (ASN1ObjectIdentifier asn : certificateExtensions.getExtensionOIDs()) {
            extensionsGenerator.addExtension(asn, false, certificateExtensions.getExtensionParsedValue(asn));
          }

          if (!extensionsGenerator.isEmpty()) {
            builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensionsGenerator.generate());
          }
        }

        // The cast selects the base builder's build method, which takes the ContentSigner and
        // returns the finished request.
        PKCS10CertificationRequest csr = ((PKCS10CertificationRequestBuilder) builder).build(contentSigner);

        stringWriter = new StringWriter();
        jcaPEMWriter = new JcaPEMWriter(stringWriter);
        jcaPEMWriter.writeObject(csr);
        jcaPEMWriter.flush();

        return stringWriter.toString();
      } else {
        throw new Exception("Only X.509 certificate format is supported.");
      }
    } finally {
      closeQuietly(jcaPEMWriter);
    }
  }

  /**
   * Calendar in the default time zone and locale, used only for the year comparison in
   * getDifference.
   */
  private static Calendar getCalendar(Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    return cal;
  }

  /**
   * Saves an uploaded keystore under fileName after checking it opens with the password and holds
   * at least one certificate and one key. The upload is buffered in memory so it can be read
   * twice, once to validate and once to copy. The caller's stream is closed here. Returns the new
   * file's absolute path.
   */
  public String uploadKeyStore(InputStream keyStoreInputStream, String password, String fileName) throws Exception {
    ByteArrayOutputStream byteArrayOutputStream = null;
    InputStream inputStream = null;
    InputStream inputStreamClone = null;

    File targetFile = null;
    try {
      targetFile = createKeyStore(fileName);
      // Accepts either the encrypted password form or plain text, because decryptPassword returns
      // its input when it cannot decrypt it.
      password = decryptPassword(password);

      byteArrayOutputStream = new ByteArrayOutputStream();
      byte buffer[] = new byte[16384];
      int len = 0;
      while ((len = keyStoreInputStream.read(buffer)) > -1) {
        byteArrayOutputStream.write(buffer, 0, len);
      }
      byteArrayOutputStream.flush();

      // need this to check if we can load the keystore using the provided password
      inputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());

      // Runs before the target file is opened, so a wrong password or unusable keystore leaves no
      // file and no index entry.
      validateKeystore(inputStream, password);

      inputStreamClone = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());

      copyFile(inputStreamClone, targetFile);

      updateIndex(targetFile.getName(), password);
    } finally {
      closeQuietly(byteArrayOutputStream);
      closeQuietly(inputStream);
      closeQuietly(inputStreamClone);

      closeQuietly(keyStoreInputStream);
    }

    return targetFile.getAbsolutePath();
  }

  /**
   * Loads the bytes as JKS with the password, which throws on a wrong password or another format.
   * It then requires some alias with a certificate and some alias with a key; they need not be the
   * same alias. Keys are read with the store password, so a different key password makes getKey
   * throw.
   */
  private void validateKeystore(InputStream keyStoreInputStream, String password) throws Exception {
    boolean certificateFound = false;
    boolean privateKeyFound = false;
    KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
    keyStore.load(keyStoreInputStream, password.toCharArray());

    Enumeration<String> aliases = keyStore.aliases();
    while (aliases.hasMoreElements()) {
      String alias = aliases.nextElement();

      Certificate cert = keyStore.getCertificate(alias);
      Key key = keyStore.getKey(alias, password.toCharArray());

      if (cert != null) {
        certificateFound = true;
      }

      if (key != null) {
        privateKeyFound = true;
      }

      if (certificateFound && privateKeyFound) {
        break;
      }
    }

    if (!certificateFound || !privateKeyFound) {
      throw new Exception("Uploaded keystore does" + "n't contains at least one certificate and one private key.");
    }
  }

  private void copyFile(InputStream keyStoreInputStream, File targetFile) throws IOException {
    OutputStream outputStream = null;
    BufferedOutputStream bufferedOutputStream = null;

    try {
      // 1 << 14 is 16384 bytes, the same size as the upload read buffer.
      int bufferSize = 1 << 14;
      outputStream = new FileOutputStream(targetFile);
      bufferedOutputStream = new BufferedOutputStream(outputStream, bufferSize);
      byte[] buffer = new byte[bufferSize];
      int bytesRead;

      while ((bytesRead = keyStoreInputStream.read(buffer, 0, buffer.length)) != -1) {
        bufferedOutputStream.write(buffer, 0, bytesRead);
      }

      bufferedOutputStream.flush();
    } finally {
      closeQuietly(bufferedOutputStream);
    }
  }

  /**
   * Adds an SSL_KEYSTORE_FILE entry to the configuration after checking that the ip is not used
   * yet, the file exists, and it opens with the password. The ip "*" means the default keystore
   * and is stored without an ip attribute. The stored password is the decrypted one.
   */
  public void addNewKeyStoreWithIP(String ip, String fullPath, String password) throws Exception {
    password = decryptPassword(password);
    validate(ip, fullPath, password, true);

    Document document = ICEXmlUtil.createXmlDocument(configurationFile, false);
    Element rootElement = document.getDocumentElement();

    Element sslKeystoreFileElement = document.createElement("SSL_KEYSTORE_FILE");
    sslKeystoreFileElement.setTextContent(fullPath);
    sslKeystoreFileElement.setAttribute("password", password);

    if (!ip.equals("*")) {
      sslKeystoreFileElement.setAttribute("ip", ip);
    }

    // The new element goes right after the last existing SSL_KEYSTORE_FILE. With none present,
    // here is null and insertBefore appends at the end of the root.
    NodeList nl = document.getElementsByTagName("SSL_KEYSTORE_FILE");
    int n = nl.getLength();
    Node here = null;
    if (n > 0) {
      Node last = nl.item(n - 1);
      here = last.getNextSibling();
    }

    // The text node keeps the unindented output readable: a newline and tab before the new
    // element, plus a final newline when it was appended last.
    rootElement.insertBefore(document.createTextNode("\n\t"), here);
    rootElement.insertBefore(sslKeystoreFileElement, here);

    if (here == null) {
      rootElement.insertBefore(document.createTextNode("\n"), here);
    }

    outputDocumetToFile(configurationFile, document);
  }

  /**
   * Finds the first entry whose ip equals ipToSearch, with "*" matching the entry without an ip
   * attribute. It replaces that entry's password and path, and sets a new ip unless ip is "*"; in
   * that case any existing ip attribute is left as it is. When nothing matches, nothing is written
   * and no exception is thrown.
   */
  public void editKeyStoreForIP(String ipToSearch, String ip, String fullPath, String password, boolean checkDuplicates)
      throws Exception {
    password = decryptPassword(password);
    // checkDuplicates lets callers skip the ip check when the ip is unchanged, since the entry
    // being edited would otherwise match itself.
    validate(ip, fullPath, password, checkDuplicates);

    Document document = ICEXmlUtil.createXmlDocument(configurationFile, false);
    Element rootElement = document.getDocumentElement();
    boolean found = false;
    for (Node currentNode = rootElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
        String currentNodeName = currentNode.getNodeName();
        if ("SSL_KEYSTORE_FILE".equals(currentNodeName)) {
          Element currentNodeElement = (Element) currentNode;
          String foundIP = currentNodeElement.getAttribute("ip");

          if ((ipToSearch.equals("*") && foundIP.isEmpty()) || ipToSearch.equals(foundIP)) {
            found = true;
          }

          if (found) {
            currentNodeElement.setAttribute("password", password);

            if (!ip.equals("*")) {
              currentNodeElement.setAttribute("ip", ip);
            }

            currentNodeElement.setTextContent(fullPath);
            outputDocumetToFile(configurationFile, document);

            return;
          }
        }
      }
    }
  }

  /**
   * getAttribute returns an empty string, not null, for a missing attribute, so the null test
   * never triggers; the ip text is trimmed before the exact comparison.
   */
  private boolean alreadyExist(String ip) throws Exception {
    Document document = ICEXmlUtil.createXmlDocument(configurationFile, false);
    Element rootElement = document.getDocumentElement();
    boolean found = false;
    for (Node currentNode = rootElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
        String currentNodeName = currentNode.getNodeName();

        if ("SSL_KEYSTORE_FILE".equals(currentNodeName)) {
          String foundIp = ((Element) currentNode).getAttribute("ip");

          if (foundIp != null && ip.equals(foundIp.trim())) {
            found = true;
            break;
          }
        }
      }
    }
    return found;
  }

  /**
   * Resolves configuration variables first and counts only regular files, so a folder with the
   * given name returns false.
   */
  public boolean fileExist(String fullPath) {
    File file = new File(ICEConfiguration.resolveVariables(fullPath));
    return file.exists() && file.isFile();
  }

  /**
   * Checks run in order: duplicate ip, then file presence, then a trial load that throws on a
   * wrong password or unreadable keystore. The loaded keystore is discarded.
   */
  private void validate(String ip, String fullPath, String password, boolean ipDuplicate) throws Exception {
    if (ipDuplicate && alreadyExist(ip)) {
      throw new Exception("The \"" + ip + "\" IP already exist defined in configuration file.");
    }

    if (!fileExist(fullPath)) {
      throw new Exception("The \"" + fullPath + "\" file doesn't exist on disk.");
    }

    loadKeyStoreFromDisk(fullPath, password);
  }

  /**
   * Returns the Base64 text of the password encrypted with the fixed cipher settings above. On any
   * failure it returns the plain password, so callers always get a string back.
   */
  private static String encryptPassword(String password) throws Exception {
    String encryptedPassword = null;

    try {
      encryptedPassword = ICEBase64.encode(ICEPasswordUtil.encrypt(ENCRYPTION_ALGORITHM, "CHANGE_ME_24_CHAR_SECRET", password,
          ENCRYPTION_ENCODING));
    } catch (Exception e) {
      // the keyStorePassword was invalid in order to be encrypted
      encryptedPassword = password;
    }

    return encryptedPassword;
  }

  /**
   * Reverses encryptPassword. Text that is not valid Base64 or does not decrypt is returned
   * unchanged, which is why plain-text passwords also pass through the add, edit and upload
   * methods.
   */
  private static String decryptPassword(String password) {
    String decryptedPassword = null;

    try {
      decryptedPassword = ICEPasswordUtil.decrypt(ENCRYPTION_ALGORITHM, "CHANGE_ME_24_CHAR_SECRET", ICEBase64.decode(password),
          ENCRYPTION_ENCODING);
      if (decryptedPassword.equals(password)) {
        decryptedPassword = password;
      }
    } catch (Exception e) {
      // the keyStorePassword was invalid in order to be decrypted
      decryptedPassword = password;
    }

    return decryptedPassword;
  }

  /**
   * Removes the first entry whose ip attribute equals ip exactly; an empty ip matches the default
   * entry without an attribute. It throws when no entry matches.
   */
  public void deleteSSLKeystoreFileEntry(String ip) throws Exception {
    Document document = ICEXmlUtil.createXmlDocument(configurationFile, false);
    Element rootElement = document.getDocumentElement();
    boolean found = false;
    for (Node currentNode = rootElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
        String currentNodeName = currentNode.getNodeName();

        if ("SSL_KEYSTORE_FILE".equals(currentNodeName)) {
          String foundIP = ((Element) currentNode).getAttribute("ip");

          if (ip.equals(foundIP)) {
            // The whitespace-only text node before the entry is removed with it, so repeated adds
            // and deletes do not leave blank lines in the unindented output.
            Node prev = currentNode.getPreviousSibling();
            if (prev != null && prev.getNodeType() == Node.TEXT_NODE) {
              String val = prev.getNodeValue();
              if (val != null && val.trim().isEmpty()) {
                rootElement.removeChild(prev);
              }
            }

            rootElement.removeChild(currentNode);
            outputDocumetToFile(configurationFile, document);

            found = true;
            break;
          }
        }
      }
    }

    if (!found) {
      throw new Exception("The " + ip + " IP was not found in configuration file.");
    }
  }

  /**
   * Returns the PASSWORD of the first index entry whose FILE equals fileName exactly, or null when
   * none matches.
   */
  private String extractPassword(String fileName) throws Exception {
    Document indexDocument = ICEXmlUtil.createXmlDocument(this.keyStoresFileIndex, false);
    String password = null;

    for (Node currentNode = indexDocument.getDocumentElement().getFirstChild(); currentNode != null;
        currentNode = currentNode.getNextSibling()) {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
        String currentNodeName = currentNode.getNodeName();
        if ("KEYSTORE".equals(currentNodeName)) {
          password = findPassword((Element) currentNode, fileName);
          if (password != null) {
            break;
          }
        }
      }
    }
    return password;

  }

  /**
   * A PASSWORD is taken only after a matching FILE in the same entry, so FILE must come first
   * inside KEYSTORE. The last PASSWORD after the match wins.
   */
  private String findPassword(Element rootElement, String fileName) {
    boolean found = false;
    String password = null;
    for (Node currentNode = rootElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
        String currentNodeName = currentNode.getNodeName();
        if ("FILE".equals(currentNodeName)) {
          if (fileName.equals(currentNode.getTextContent())) {
            found = true;
          }
        } else if ("PASSWORD".equals(currentNodeName)) {
          if (found) {
            password = currentNode.getTextContent();
          }
        }
      }
    }
    return password;
  }

  /**
   * Deletes a keystore from the folder. It refuses paths outside the folder, missing files and
   * files referenced by the configuration, where isReferenced throws. The index entry is removed
   * before the file, so a file missing from the index is kept and reported.
   */
  public void deleteKeyStoreFile(String fileName) throws Exception {
    File keyStoreToDelete = new File(keystoreFolderAbsolutePath, fileName);
    String absolutePath = keyStoreToDelete.getAbsolutePath();

    if (inSubTree(keystoreFolderAbsolutePath, absolutePath)) {
      if (fileExist(absolutePath)) {
        if (!isReferenced(absolutePath)) {
          if (!deleteKeystoreEntryByFileName(fileName)) {
            throw new Exception("The file with " + fileName + " name doesn't exist in keystores index file.");
          } else {
            // delete file
            keyStoreToDelete.delete();
          }
        }
      } else {
        throw new Exception("The file with " + fileName + " name not exist on keystores folder.");
      }
    } else {
      throw new Exception("The file with " + fileName + " name doesn't exist in keystores folder.");
    }
  }

  /**
   * Removes the first index entry whose FILE matches after trimming both sides, saving the index
   * at once. After removeChild the detached node has no next sibling, so the outer walk stops as
   * well.
   */
  private boolean deleteKeystoreEntryByFileName(String fileName) throws Exception {
    Document indexDocument = ICEXmlUtil.createXmlDocument(this.keyStoresFileIndex, false);
    Element documentRootElement = indexDocument.getDocumentElement();
    fileName = fileName.trim();
    boolean found = false;
    for (Node currentNode = documentRootElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
        String currentNodeName = currentNode.getNodeName();

        if ("KEYSTORE".equals(currentNodeName)) {
          Element currentNodeElement = (Element) currentNode;
          for (Node currentNodeKeystore = currentNodeElement.getFirstChild(); currentNodeKeystore != null; currentNodeKeystore = currentNodeKeystore
              .getNextSibling()) {
            if (currentNodeKeystore.getNodeType() == Node.ELEMENT_NODE) {
              String currentNodeNameKeystore = currentNodeKeystore.getNodeName();

              if ("FILE".equals(currentNodeNameKeystore)) {
                String currentFileName = currentNodeKeystore.getTextContent();
                if (currentFileName.trim().equals(fileName)) {
                  documentRootElement.removeChild((Element) currentNode);
                  MuseProxyServerUtils.twoStageSaveToDisk(this.keyStoresFileIndex,
                      new File(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY")),
                      ICEXmlUtil.documentToString(indexDocument, false), indexDocument.getXmlEncoding());

                  found = true;
                  break;
                }
              }
            }
          }
        }
      }
    }
    return found;
  }

  /**
   * Compares each configured path, with variables resolved and made absolute, to the given path.
   * It never returns true: a match throws an exception naming the ip or "default keystore", and
   * otherwise it returns false.
   */
  private boolean isReferenced(String absolutePath) throws Exception {
    Document document = ICEXmlUtil.createXmlDocument(configurationFile, false);
    Element rootElement = document.getDocumentElement();
    boolean found = false;
    String ip = null;
    for (Node currentNode = rootElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
        String currentNodeName = currentNode.getNodeName();

        if ("SSL_KEYSTORE_FILE".equals(currentNodeName)) {
          Element currentNodeElement = (Element) currentNode;
          String foundPath = new File(ICEConfiguration.resolveVariables(currentNodeElement.getTextContent())).getAbsolutePath();
          if (foundPath.equals(absolutePath.trim())) {
            ip = currentNodeElement.getAttribute("ip");
            if (ip.isEmpty()) {
              ip = "default keystore";
            }

            found = true;
            break;
          }
        }
      }
    }

    if (found) {
      throw new Exception("The following keystore " + absolutePath + " is already referenced by " + ip + " in configuration file.");
    }

    return false;
  }

  /**
   * Writes the document back without indentation, so the whitespace text nodes already in the
   * document keep the layout. Newlines are converted to the platform line separator before saving.
   * Empty output is not written, and a failed save throws.
   */
  public static void outputDocumetToFile(File xmlFile, Document document) throws Exception {
    if (document != null) {
      // normalize merges adjacent text nodes, such as the whitespace nodes inserted by
      // addNewKeyStoreWithIP, before serialising.
      document.normalize();
    }

    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.METHOD, "xml");
    transformer.setOutputProperty(OutputKeys.INDENT, "no");
    StringWriter writer = new StringWriter();
    final DOMSource source = new DOMSource(document);
    final StreamResult result = new StreamResult(writer);

    transformer.transform(source, result);

    String str = writer.getBuffer().toString();
    if (str.length() > 0) {
      String nl = System.getProperty("line.separator");

      if (nl != null && !"\n".equals(nl)) {
        str = str.replace("\n", System.getProperty("line.separator"));
      }
      boolean res = MuseProxyServerUtils.twoStageSaveToDisk(xmlFile, new File(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY")),
          str, document.getXmlEncoding());
      if (!res) {
        throw new Exception("Cannot save " + xmlFile);
      }
    }
  }

  /**
   * With days set, returns whole days between the dates, truncated: 10 days and 12 hours gives 10,
   * and a past notAfter gives a negative count. Without it, returns only the difference of
   * calendar year fields, ignoring months and days.
   */
  public long getDifference(Date notBefore, Date notAfter, boolean days) {
    Calendar expiry = getCalendar(notAfter);
    Calendar current = getCalendar(notBefore);

    long diff = 0L;

    if (days) {
      long tmp = notAfter.getTime() - notBefore.getTime();
      diff = tmp / (1000 * 60 * 60 * 24);
    } else {
      diff = expiry.get(Calendar.YEAR) - current.get(Calendar.YEAR);
    }

    return diff;
  }

  /**
   * Expands configuration variables first; getCanonicalPath then removes . and .. parts and
   * resolves links, so relative tricks cannot hide the real location.
   */
  private static String getCanonicalPath(String pathName) throws IOException {
    return new File(ICEConfiguration.resolveVariables(pathName)).getCanonicalPath();
  }

  /**
   * True when file is the root itself or lies below it. The separator is appended before the
   * prefix test, so root /a/ks accepts /a/ks/x.jks but rejects /a/ks2/x.jks, which a bare
   * startsWith would accept.
   */
  private static boolean inSubTree(String rootDirectory, String file) throws IOException {
    String root = getCanonicalPath(rootDirectory);
    String child = getCanonicalPath(file);
    // compare against the root followed by a separator so sibling folders sharing the prefix are rejected
    String rootPrefix = root.endsWith(File.separator) ? root : root + File.separator;
    return child.equals(root) || child.startsWith(rootPrefix);
  }

  /**
   * Builds a MUSE_HOME mapping from the resolved home variable and passes it to
   * ICEConfiguration.revertVariables, so listed paths are shown in variable form. Failure to build
   * the mapping is only logged, and any failure in the revert returns the path unchanged.
   */
  private String revertVariables(String path) {
    ICEProperties iceProperties = null;

    try {
      Hashtable<String, String> variables = new Hashtable<String, String>();
      variables.put("MUSE_HOME", ICEConfiguration.resolveVariables("${MUSE_HOME}"));
      iceProperties = new ICEProperties(variables);
    } catch (Exception e) {
      MuseProxy.log(1, this,
          "Failed to use the MUSE_HOME variable. [" + MuseProxyServerUtils.getStackTrace(e) + "]");
    }

    String canonicalPath = null;

    try {
      canonicalPath = ICEConfiguration.revertVariables(path, iceProperties, false, new Vector<>());
    } catch (Exception e) {
      canonicalPath = path;
    }

    return canonicalPath;
  }

  /**
   * Closes and ignores IOException so cleanup in finally blocks never hides the original
   * exception; null is accepted because streams may not have been opened yet.
   */
  private static void closeQuietly(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException ex) {
      }
    }
  }
}
