/*
 * Checks three upgrade commands against a temporary Muse home. Each test writes the files an older
 * install would have, runs the command's main with MUSE_HOME pointing at that home, and then
 * compares the files with what the upgrade must leave.
 */
package com.soldetix.muse.install;

import static com.soldetix.muse.install.Host.read;
import static com.soldetix.muse.install.Host.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldetix.muse.install.upgrade.Upgrade2104_1;
import com.soldetix.muse.install.upgrade.Upgrade5204_1;
import com.soldetix.muse.install.upgrade.Upgrade5503_1;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The upgrade commands, run as "java -DMUSE_HOME=<home> UpgradeX". */
class UpgradeTest {

    @TempDir
    Path home;

    @BeforeEach
    void museHome() {
        // The upgrade mains find their files through this property, so each test's temporary
        // directory becomes the home they work on.
        System.setProperty("MUSE_HOME", home.toString());
    }

    @AfterEach
    void clear() {
        // The temporary directory is gone after each test, so the property is cleared rather than
        // left pointing at it.
        System.clearProperty("MUSE_HOME");
    }

    @Test
    void upgrade2104SwitchesTheDesignerSession() throws Exception {
        Path users = write(home.resolve("admin/Users.properties"),
                "a.designer.class=com.soldetix.muse.admin.FreemarkerAdminSession\nb.class=x\n");
        Upgrade2104_1.main(new String[0]);
        // Only the designer session class is swapped; the other line and the trailing newline must
        // come through unchanged.
        assertEquals("a.designer.class=com.soldetix.muse.admin.FreemarkerAdminIBSession\nb.class=x\n", read(users));
        assertTrue(Files.exists(home.resolve("upgrades.log")));
    }

    @Test
    void upgrade5204DeletesTheObsoleteFiles() throws Exception {
        String admin = "proxy/webcontexts/adminRWP/resources/";
        String images = "proxy/webcontexts/Applications/MuseProxyFoundation/www/static/skins/default/images/";
        // gone[2] is never written itself; it exists only as the parent directory of gone[1], so
        // the check below also proves the upgrade removes that directory.
        String[] gone = {admin + "js/musemobile.js", admin + "lib/angular/1.5.7/angular.js", admin + "lib/angular/1.5.7",
            images + "ui-icons_222222_256x240.png"};
        for (String f : new String[] {gone[0], gone[1], gone[3], admin + "js/app.js", images + "logo.png"}) {
            write(home.resolve(f), "x");
        }
        Upgrade5204_1.main(new String[0]);
        for (String f : gone) {
            assertFalse(Files.exists(home.resolve(f)), f);
        }
        // Files beside the deleted ones must survive, so the upgrade deletes those paths and not
        // whole folders.
        assertTrue(Files.exists(home.resolve(admin + "js/app.js")) && Files.exists(home.resolve(images + "logo.png")));
    }

    @Test
    void upgrade5503ReplacesTheSamlAdminPaths() throws Exception {
        Path web = write(home.resolve("proxy/webcontexts/Root/WEB-INF/web.xml"),
                "<WEB><WEB_MODULE><IDENTIFIER>Other</IDENTIFIER><PARAMETERS><ADMIN_PATHS><PATH>/keep</PATH></ADMIN_PATHS></PARAMETERS></WEB_MODULE>"
                + "<WEB_MODULE><IDENTIFIER>WebModuleSAML</IDENTIFIER><PARAMETERS><ADMIN_PATHS><PATH>/old</PATH></ADMIN_PATHS></PARAMETERS></WEB_MODULE></WEB>");
        // Kept so the backup written as web.xml.bak.1 can be compared with the file exactly as it
        // was before the upgrade.
        String before = read(web);
        Upgrade5503_1.main(new String[0]);
        String after = read(web);
        assertEquals(before, read(home.resolve("proxy/webcontexts/Root/WEB-INF/web.xml.bak.1")));
        // Only the module identified as WebModuleSAML gets new admin paths; the other module's
        // /keep path shows the rest of the XML is untouched.
        assertTrue(after.contains("<PATH>/keep</PATH>") && !after.contains("/old"), after);
        assertTrue(after.contains("<ADMIN_PATHS><PATH>/ssoRWP/saml/web(/.*)?</PATH><PATH>/ssoRWP/user.jsp.*</PATH><PATH>/ssoRWP/UserDetails.*</PATH>"
                + "<PATH>/ssoRWP2/refresh.jsp.*</PATH><PATH>/ssoRWP3/refresh.*</PATH><PATH>/ssoRWP3/keygen.*</PATH></ADMIN_PATHS>"), after);
    }
}
