/*
 * Boots the identity application without an external server. main prepares the working directory
 * and blocks on the embedded server. start builds a root web context whose only startup hook is
 * Spring's container initializer, handed the chosen WebApplicationInitializer. Other callers can
 * use start with port 0 and an initializer of their own.
 */
package com.soldetix.muse.idm;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ErrorPage;
import org.springframework.web.SpringServletContainerInitializer;
import org.springframework.web.WebApplicationInitializer;

/**
 * Serves the web application in an embedded Tomcat, which calls its {@link IdmWebApplicationInitializer}
 * as any servlet container would. Usage: {@code IdmLauncher [port]} (default 8080); settings are
 * read from {@code idm.properties} and may be overridden with {@code -Dkey=value}.
 */
public final class IdmLauncher {

    public static void main(String[] args) throws Exception {
        // A non-numeric argument throws NumberFormatException before anything starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        // the failed-login counters are kept in tmp/ of the working directory
        Files.createDirectories(Path.of("tmp"));
        start(port, IdmWebApplicationInitializer.class).getServer().await();
    }

    /**
     * Starts the container on the port (0 = any free port) with the given application start.
     */
    public static Tomcat start(int port, Class<? extends WebApplicationInitializer> initializer) throws Exception {
        File base = Files.createTempDirectory("idm-tomcat").toFile();
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(base.getAbsolutePath());
        tomcat.setPort(port);
        // Calling getConnector creates the default HTTP connector on the set port; without it
        // Tomcat would start with no connector.
        tomcat.getConnector();
        Context context = tomcat.addContext("", base.getAbsolutePath());
        context.addServletContainerInitializer(new SpringServletContainerInitializer(), Set.of(initializer));
        // An error page with neither a status code nor an exception type is the default for every
        // error, so all errors dispatch to /errors.
        ErrorPage errorPage = new ErrorPage();
        errorPage.setLocation("/errors");
        context.addErrorPage(errorPage);
        tomcat.start();
        return tomcat;
    }

    private IdmLauncher() {
        throw new IllegalStateException();
    }
}
