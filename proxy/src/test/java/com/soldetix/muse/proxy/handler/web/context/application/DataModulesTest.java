/*
 * Loads the Demo application's data modules configuration through DataModulesHandlerXml and checks
 * which module map is chosen for sources and for sources groups. It then feeds the chosen maps
 * into SourcesGroupsHandlerXml to filter groups, and separately loads the user/password login
 * profile. A test that needs a variant copies a shipped profile into a temp file and edits its
 * text with String.replace, so the shipped files are only read. The load helper must run before
 * anything asks the data for its handler, because it is what attaches the handler to the data.
 */
package com.soldetix.muse.proxy.handler.web.context.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldetix.muse.proxy.application.sources.configuration.impl.SourcesGroupsHandlerXml;
import com.soldetix.muse.proxy.application.sources.model.SourcesGroupsData;
import com.soldetix.muse.proxy.authentication.ProxyLoginModuleUserPasswordDataHandlerXml;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationModuleHandlerParametersData;
import com.soldetix.muse.proxy.handler.web.context.application.conf.impl.DataModulesHandlerXml;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMap;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModulesData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The configuration readers of the applications, on the Demo application of the shipped
 * MUSE_HOME: data modules selection, sources groups filtering and the login profile.
 */
class DataModulesTest {

    /**
     * The path is relative to the working directory of the test run, so the tests expect to start
     * from a directory that sits beside 015_proxy.
     */
    private static final File DEMO = new File("../015_proxy/src/main/home/proxy/webcontexts/Applications/Demo");

    /**
     * Wires the handler in the order it needs: the parent web context and CONFIGURATION_FILE are
     * set before load() reads the file. The handler is stored on the data afterwards so callers
     * can reach its parent web context again, as the sources groups test does.
     */
    private static DataModulesData load(File configuration) throws Exception {
        DataModulesData data = new DataModulesData();
        DataModulesHandlerXml handler = new DataModulesHandlerXml(data);
        handler.setParentWebContext(new WebContextApplication("Demo", DEMO));
        handler.getConfigurationParameters().put("CONFIGURATION_FILE", configuration.getPath());
        handler.load();
        data.setDataModulesHandler(handler);
        return data;
    }

    @Test
    void dataModulesSelectTheMapOfTheIndexTypeOrTheDefaultType() throws Exception {
        Path file = Files.createTempFile("DataModules", ".xml");
        // Puts a DATA_MODULE_TYPE of OTHER and a matching map at the head of the SOURCES section;
        // the replace only takes effect if the shipped file holds the literal "<SOURCES>" tag.
        Files.writeString(file, Files.readString(new File(DEMO, "profiles/DataModules.xml").toPath())
                .replace("<SOURCES>", "<SOURCES><DATA_MODULE_TYPE>OTHER</DATA_MODULE_TYPE><DATA_MODULE_MAP><TYPE>OTHER</TYPE><CLASS>x.Other</CLASS></DATA_MODULE_MAP>"));
        DataModulesData data = load(file.toFile());
        assertEquals("x.Other", data.getSelectedSourcesMap().getClassName());
        // The sources groups section gets no override, so its map stays the default XML one, with
        // the placeholder in its path still unexpanded.
        DataModuleMap groups = data.getSelectedSourcesGroupsMap();
        assertEquals("XML", groups.getType());
        assertEquals("${WEB_CONTEXT_HOME}/profiles/SourcesGroups.xml", groups.getConfigurationParameters().get("CONFIGURATION_FILE"));

        // Rewrites the temp file itself, dropping the CLASS of the OTHER map; a selected map
        // without a class must make load throw an IOException instead of returning data.
        Files.writeString(file, Files.readString(file).replace("<CLASS>x.Other</CLASS>", ""));
        assertThrows(IOException.class, () -> load(file.toFile()));
    }

    @Test
    void sourcesGroupsFilterKeepsTheGroupAndSourceAskedForAndRejectsUnknownSources() throws Exception {
        // The handler is built from the shipped file's selected maps, so its configuration and web
        // context are exactly those the data modules chose.
        DataModulesData data = load(new File(DEMO, "profiles/DataModules.xml"));
        SourcesGroupsData groups = new SourcesGroupsData();
        SourcesGroupsHandlerXml handler = new SourcesGroupsHandlerXml(groups, data.getSelectedSourcesMap());
        handler.setConfigurationParameters(data.getSelectedSourcesGroupsMap().getConfigurationParameters());
        handler.setParentWebContext(data.getDataModulesHandler().getParentWebContext());
        // Asking for group "1" and source "Beta" narrows the result to that one group holding that
        // single source.
        handler.getActionParameters().put("SOURCES_GROUP_ID", "1");
        handler.getActionParameters().put("SOURCE_ID", "Beta");
        handler.filter();
        assertEquals(1, groups.getGroups().size());
        assertEquals("Beta", groups.getGroups().get(0).getSources().getSourcesList().get(0).getIdentifier());
        assertEquals(1, groups.getGroups().get(0).getSources().getSourcesList().size());

        Path file = Files.createTempFile("SourcesGroups", ".xml");
        // Points one group entry at a source id that no sources list defines.
        Files.writeString(file, Files.readString(new File(DEMO, "profiles/SourcesGroups.xml").toPath()).replace("<SOURCE_ID>Alpha</SOURCE_ID>", "<SOURCE_ID>Missing</SOURCE_ID>"));
        // The configuration parameters are replaced as a whole by an immutable map holding only
        // the temp file.
        handler.setConfigurationParameters(java.util.Map.of("CONFIGURATION_FILE", file.toString()));
        // Without SOURCE_ID the filter goes over every source of the group, so it meets the
        // unknown id and throws.
        handler.getActionParameters().remove("SOURCE_ID");
        assertThrows(IOException.class, handler::filter);
    }

    @Test
    void loginProfileChecksDigestAndPlainPasswords() throws Exception {
        Path file = Files.createTempFile("ProxyLoginModuleUserPassword", ".xml");
        // Appends a user whose password is stored as plain text, next to the shipped entries.
        Files.writeString(file, Files.readString(new File(DEMO, "profiles/login/ProxyLoginModuleUserPassword.xml").toPath())
                .replace("</USERS>", "<USER><NAME>plain</NAME><PASSWORD>secret</PASSWORD></USER></USERS>"));
        AuthenticationModuleHandlerParametersData parameters = new AuthenticationModuleHandlerParametersData();
        parameters.setParameter("CONFIGURATION_FILE", file.toString());
        ProxyLoginModuleUserPasswordDataHandlerXml profile = new ProxyLoginModuleUserPasswordDataHandlerXml("UserPassword", parameters);
        profile.load();
        assertEquals("userPassword", profile.getRequestParameterName(ProxyLoginModuleUserPasswordDataHandlerXml.USER_PASSWORD_PARAM));
        // The shipped demo user must still verify, and passing that other value for the same user
        // must fail.
        assertTrue(profile.checkPassword("demo", "demo"));
        assertFalse(profile.checkPassword("demo", "KpgNuZCZwPHS83n5RjNzFgBkRgW24vpfdZg5kMZpGxn="));
        assertTrue(profile.checkPassword("plain", "secret"));
        // The plain comparison is case sensitive: "Secret" differs only in its first letter.
        assertFalse(profile.checkPassword("plain", "Secret"));
        // A user absent from the profile is refused.
        assertFalse(profile.checkPassword("nobody", "demo"));
    }
}
