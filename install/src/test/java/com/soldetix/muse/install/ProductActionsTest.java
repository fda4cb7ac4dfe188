/*
 * Tests the install product actions that merge entries for one product ID into configuration
 * files, patch XML, choose files and copy files. Small functions build the text of config, policy,
 * properties and XML files from a list of IDs. The same function therefore produces the build-home
 * file, the file already installed and the expected result. roundTrip runs build, install twice
 * and uninstall on an action, and compares each file after install and after uninstall. The other
 * tests set up files under a fresh Host, run one action and check the text written.
 */
package com.soldetix.muse.install;

import static com.soldetix.muse.install.Host.read;
import static com.soldetix.muse.install.Host.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.installshield.product.ProductAction;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductFeature;
import com.installshield.product.ProductTree;
import com.installshield.product.actions.Files;
import com.soldetix.muse.install.ismp.beans.AddAASUserProductAction;
import com.soldetix.muse.install.ismp.beans.AddAttributesToXMLNode;
import com.soldetix.muse.install.ismp.beans.ApplicationICEProperties;
import com.soldetix.muse.install.ismp.beans.ApplicationMuseProperties;
import com.soldetix.muse.install.ismp.beans.CopyInstalledFileProductAction;
import com.soldetix.muse.install.ismp.beans.CustomFileExistProductAction;
import com.soldetix.muse.install.ismp.beans.DoNothingProductAction;
import com.soldetix.muse.install.ismp.beans.XmlAddDependencyNodesProductAction;
import com.soldetix.muse.install.ismp.beans.XmlMergeProxyApplications;
import com.soldetix.muse.install.utils.XMLUtils;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProductActionsTest {

    /**
     * The product ID whose entries are added and removed. The "other" ID marks an entry already
     * present that must survive both install and uninstall.
     */
    static final String ID = "MuseAutoInstallUser123";

    @TempDir
    Path dir;

    /**
     * Each function turns a list of IDs into file text with one block per ID, in list order. For
     * example, {"other", ID} yields the other block followed by ID's block.
     */
    static Function<String[], String> jaasConfig = ids -> join(ids, id -> id + " {\n   com.soldetix.Login required debug=\"false\";\n};\n");
    static Function<String[], String> jaasPolicy = ids -> join(ids, id -> "grant Principal com.soldetix.Principal \"" + id + "\" {\n   permission java.io.FilePermission \"x\", \"read\";\n};\n");
    static Function<String[], String> properties = ids -> join(ids, id -> id + ".class=com.soldetix.Session\n" + id + ".home=/h\n");

    /**
     * Returns an XML generator: a declaration, the root element, then one record per ID holding
     * the ID in idElem and a fixed X child, indented two spaces per level.
     */
    static Function<String[], String> xml(String root, String record, String idElem) {
        return ids -> "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + ">\n"
                + join(ids, id -> "  <" + record + ">\n    <" + idElem + ">" + id + "</" + idElem + ">\n    <X>1</X>\n  </" + record + ">\n")
                + "</" + root + ">\n";
    }

    /**
     * Concatenates the entry for each ID in array order; an empty array gives an empty string.
     */
    static String join(String[] ids, Function<String, String> entry) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            sb.append(entry.apply(id));
        }
        return sb.toString();
    }

    /**
     * Build reads the entries of ID from the build home; install adds them (once, even when run
     * twice) to the installed files beside the entries already there; uninstall removes them only.
     */
    void roundTrip(Host host, ProductAction action, Map<String, Function<String[], String>> files) throws Exception {
        for (Map.Entry<String, Function<String[], String>> f : files.entrySet()) {
            // The build home gets both entries and the install folder only the other one. The only
            // change install can make is therefore to add ID's entries.
            write(host.home.resolve(f.getKey()), f.getValue().apply(new String[] {"other", ID}));
            write(host.install.resolve(f.getKey()), f.getValue().apply(new String[] {"other"}));
        }
        // build runs first because it reads ID's entries from the build home, and install writes
        // what build read.
        action.build(new ProductBuilderSupport());
        action.install(null);
        // The second install checks that adding is idempotent: ID's entries must still appear
        // once.
        action.install(null);
        for (Map.Entry<String, Function<String[], String>> f : files.entrySet()) {
            String installed = read(host.install.resolve(f.getKey()));
            // The installed text must equal the expected text exactly, with ID's block after the
            // existing one. The file name is the failure message.
            assertEquals(f.getValue().apply(new String[] {"other", ID}), installed, f.getKey());
            if (f.getKey().endsWith(".xml")) {
                // XML files are also parsed, so a merge that produces malformed XML fails here
                // with an exception.
                XMLUtils.parseXML(host.install.resolve(f.getKey()).toString());
            }
        }
        action.uninstall(null);
        for (String f : files.keySet()) {
            // After uninstall each file must match its pre-install text exactly, so only ID's
            // blocks were removed.
            assertEquals(files.get(f).apply(new String[] {"other"}), read(host.install.resolve(f)), f);
        }
    }

    @Test
    void addAASUserInstallsAndUninstallsTheUser() throws Exception {
        Host host = new Host(dir);
        AddAASUserProductAction action = host.add(new AddAASUserProductAction());
        // The product name is the ID whose blocks the four aas files get.
        action.setProductName(ID);
        Map<String, Function<String[], String>> files = new LinkedHashMap<>();
        files.put("aas/jaas.config", jaasConfig);
        files.put("aas/jaas.policy", jaasPolicy);
        files.put("aas/passwords.xml", xml("USERS", "USER_RECORD", "ID"));
        // hosts.xml keys USER_RULE records by ID, while passwords.xml uses USER_RECORD.
        files.put("aas/hosts.xml", xml("HOSTS", "USER_RULE", "ID"));
        roundTrip(host, action, files);
    }

    @Test
    void applicationICEPropertiesInstallsAndUninstallsTheApplication() throws Exception {
        Host host = new Host(dir);
        ApplicationICEProperties action = host.add(new ApplicationICEProperties());
        action.setId(ID);
        Map<String, Function<String[], String>> files = new LinkedHashMap<>();
        files.put("use/ice/jaas.policy", jaasPolicy);
        files.put("use/ice/jaas.config", jaasConfig);
        files.put("aas/jaas.config", jaasConfig);
        // The applications file keys its records by IDENTIFIER instead of ID.
        files.put("home/applications.xml", xml("APPLICATIONS", "APPLICATION", "IDENTIFIER"));
        files.put("use/ice/profiles/passwords.xml", xml("USERS", "USER_RECORD", "ID"));
        files.put("use/ice/profiles/hosts.xml", xml("HOSTS", "USER_RULE", "ID"));
        files.put("use/ice/profiles/authority.xml", xml("USERS", "USER_RECORD", "ID"));
        roundTrip(host, action, files);
    }

    @Test
    void applicationMusePropertiesInstallsAndUninstallsTheUser() throws Exception {
        Host host = new Host(dir);
        ApplicationMuseProperties action = host.add(new ApplicationMuseProperties());
        action.setId(ID);
        // A single properties file with a class line and a home line per ID.
        roundTrip(host, action, Map.of("web/Users.properties", properties));
    }

    @Test
    void addAttributesToXMLNodeKeepsExistingAttributes() throws Exception {
        Host host = new Host(dir);
        // Two Context nodes: one without a reloadable attribute and one where it is already true.
        Path server = write(host.install.resolve("tomcat/conf/server.xml"),
                "<Server><Service><Engine><Host><Context path=\"/a\"/><Context path=\"/b\" reloadable=\"true\"/></Host></Engine></Service></Server>");
        AddAttributesToXMLNode action = host.add(new AddAttributesToXMLNode());
        action.setXmlFilePath("/tomcat/conf/server.xml");
        action.setXpathToNodeStr("Server/Service/Engine/Host/Context");
        // Names and values are parallel arrays; the entries at the same index form one attribute.
        action.setAttributesNames(new String[] {"reloadable"});
        action.setAttributesValues(new String[] {"false"});
        action.build(new ProductBuilderSupport());
        action.install(null);
        String s = read(server);
        // The attribute is added where it is missing and left alone where it exists, so the second
        // Context stays true.
        assertTrue(s.contains("<Context path=\"/a\" reloadable=\"false\"/>"), s);
        assertTrue(s.contains("<Context path=\"/b\" reloadable=\"true\"/>"), s);
    }

    @Test
    void xmlAddDependencyNodesFillsEmptyNodesWithTheBuildValues() throws Exception {
        Host host = new Host(dir);
        // The build copy has values in both BUILD_FILE nodes, while the installed copy has task a
        // empty and task b set.
        String tasks = "<TASKS><TASK name=\"a\"><BUILD_FILE>%s</BUILD_FILE></TASK><TASK name=\"b\"><BUILD_FILE>%s</BUILD_FILE></TASK></TASKS>";
        write(host.home.resolve("center/tasks/Tasks.tsk"), String.format(tasks, "a.xml", "b.xml"));
        Path installed = write(host.install.resolve("center/tasks/Tasks.tsk"), String.format(tasks, "", "mine.xml"));
        XmlAddDependencyNodesProductAction action = host.add(new XmlAddDependencyNodesProductAction());
        action.setXmlPathAtInstall("/center/tasks/Tasks.tsk");
        action.setDependencyNodes(new String[] {"TASK[@name='a']/BUILD_FILE", "TASK[@name='b']/BUILD_FILE"});
        action.build(new ProductBuilderSupport());
        action.install(null);
        // Only the empty node takes the build value; the node that already had text keeps its own.
        assertTrue(read(installed).contains(String.format(tasks, "a.xml", "mine.xml")), read(installed));
    }

    @Test
    void xmlMergeProxyApplicationsKeepsOldDirectoriesAndApplications() throws Exception {
        Host host = new Host(dir);
        String app = "<APPLICATION><IDENTIFIER>%s</IDENTIFIER><DIRECTORY>%s</DIRECTORY></APPLICATION>";
        // The installed file has A with an old directory and OLD, which the new default lacks.
        Path file = write(host.install.resolve("proxy/applications.xml"),
                "<APPLICATIONS>" + String.format(app, "A", "/old/a") + String.format(app, "OLD", "/old/o") + "</APPLICATIONS>");
        String old = read(file);
        write(host.install.resolve("proxy/applications.xml.default"), "<APPLICATIONS>" + String.format(app, "A", "/new/a")
                + String.format(app, "NEW", "/new/n") + String.format(app, "SKIP", "/new/s") + "</APPLICATIONS>");
        XmlMergeProxyApplications action = host.add(new XmlMergeProxyApplications());
        action.setXmlPathAtInstall("/proxy/applications.xml");
        // Semicolon-separated identifiers to leave out of the merge; X matches nothing in the
        // default.
        action.setSkipNewApps("SKIP;X");
        action.install(null);
        String merged = read(file);
        // A keeps its old directory, NEW is added from the default, SKIP stays out, and OLD is
        // kept after the default's applications.
        assertTrue(merged.contains("<APPLICATIONS>" + String.format(app, "A", "/old/a") + String.format(app, "NEW", "/new/n")
                + String.format(app, "OLD", "/old/o") + "</APPLICATIONS>"), merged);
        // The original text is saved as a .bak copy, and the default file is removed once merged.
        assertEquals(old, read(host.install.resolve("proxy/applications.xml.bak")));
        assertFalse(host.install.resolve("proxy/applications.xml.default").toFile().exists());
    }

    @Test
    void xmlMergeProxyApplicationsKeepsOneCopyOfATemplateApplicationWithoutDirectory() throws Exception {
        Host host = new Host(dir);
        // Neither application has a DIRECTORY. The merge must leave one copy of A, the one from
        // the default with NAME new, not both.
        Path file = write(host.install.resolve("proxy/applications.xml"),
                "<APPLICATIONS><APPLICATION><IDENTIFIER>A</IDENTIFIER><NAME>old</NAME></APPLICATION></APPLICATIONS>");
        write(host.install.resolve("proxy/applications.xml.default"),
                "<APPLICATIONS><APPLICATION><IDENTIFIER>A</IDENTIFIER><NAME>new</NAME></APPLICATION></APPLICATIONS>");
        XmlMergeProxyApplications action = host.add(new XmlMergeProxyApplications());
        action.setXmlPathAtInstall("/proxy/applications.xml");
        action.install(null);
        String merged = read(file);
        assertTrue(merged.contains("<APPLICATIONS><APPLICATION><IDENTIFIER>A</IDENTIFIER><NAME>new</NAME></APPLICATION></APPLICATIONS>"), merged);
    }

    @Test
    void customFileExistPointsTheFilesActionAtTheFileOrDropsIt() throws Exception {
        Host host = new Host(dir);
        // Only logon.html exists, so the loop runs the action once against a present file and once
        // against a missing one.
        write(host.install.resolve("logon.html"), "x");
        for (String name : new String[] {"logon.html", "missing.html"}) {
            // Each round builds a fresh tree with one feature holding the action followed by a
            // Files action, which is the sibling the action works on.
            ProductTree tree = new ProductTree();
            ProductFeature feature = host.add(new ProductFeature());
            CustomFileExistProductAction action = host.add(new CustomFileExistProductAction());
            action.setBeanId("logon");
            Files files = new Files("placeholder");
            tree.add(null, feature);
            tree.add(feature, action);
            tree.add(feature, files);
            action.setFileName("$P(absoluteInstallLocation)/" + name);
            // build resolves the file name through the services before deciding which case
            // applies.
            action.build(new ProductBuilderSupport());
            if (name.equals("logon.html")) {
                // When the file exists, the Files action's first entry becomes the resolved path,
                // and the Files action stays next to the action.
                assertEquals(host.install.resolve(name).toString(), files.getFiles()[0].getFileName());
                assertEquals(files, tree.getNextSibling(action));
            } else {
                // When the file is missing, the feature still has two children, but the Files
                // action has been replaced by a DoNothingProductAction. Its bean ID is the
                // action's ID with a suffix added.
                assertEquals(2, tree.getChildren(feature).size());
                DoNothingProductAction nothing = (DoNothingProductAction) tree.getNextSibling(action);
                assertEquals("logon_DoNothingProductAction", nothing.getBeanId());
            }
        }
    }

    @Test
    void copyInstalledFileCopiesOnlyAtItsOperationTime() throws Exception {
        Host host = new Host(dir);
        Path from = write(host.install.resolve("conf/a.xml"), "<a/>");
        Path to = host.install.resolve("conf/a.xml.saved");
        CopyInstalledFileProductAction action = host.add(new CopyInstalledFileProductAction());
        action.setOldName("$P(absoluteInstallLocation)/conf/a.xml");
        action.setNewName("$P(absoluteInstallLocation)/conf/a.xml.saved");
        // Set to uninstall time, so install must not create the target and only uninstall makes
        // the copy.
        action.setOperationTime(CopyInstalledFileProductAction.UNINSTALL_TIME);
        action.install(null);
        assertFalse(to.toFile().exists());
        action.uninstall(null);
        // The copy has the source's exact text.
        assertEquals("<a/>", read(to));
    }
}
