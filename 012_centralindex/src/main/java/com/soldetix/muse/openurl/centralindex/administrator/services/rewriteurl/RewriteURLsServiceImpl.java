/*
 * Builds a RewriteURLsDTO from a field map and writes a DTO's values back to the
 * linkresolver-url-rewritting.properties file. Saving reads the classpath copy of that file
 * through a PropertiesConfigurationLayout, which keeps its comments and blank lines. It then
 * overwrites the seven url.rewritting.* keys and saves the whole file to the file behind the
 * Resource returned by ExternalProviderFileLoader.loadResource. Loading and saving share no state,
 * so save writes whatever the DTO holds, including values that getRewriteURLsDTO never sets.
 */
package com.soldetix.muse.openurl.centralindex.administrator.services.rewriteurl;

import com.soldetix.muse.openurl.centralindex.administrator.model.RewriteURLsDTO;
import com.soldetix.muse.openurl.centralindex.externalservice.ExternalProviderFileLoader;

import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.PropertiesConfigurationLayout;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;

@Service
public class RewriteURLsServiceImpl implements RewriteURLsService {

    /**
     * One file name serves both as the classpath resource that is read and as the name passed to
     * loadResource for the file that is written.
     */
    public static final String LINKRESOLVER_URL_REWRITTING = "linkresolver-url-rewritting.properties";

    @Autowired
    ResourceLoader resourceLoader;

    @Override
    public RewriteURLsDTO getRewriteURLsDTO(Map<String, String> urlRewritingFields) throws Exception {
        RewriteURLsDTO rewriteURLsDTO = new RewriteURLsDTO();

        // Keys match ignoring case, so "Identifier-PDF-URL" sets identifierPdfUrl and keys that
        // match none of the five are skipped. A field whose key is absent keeps the DTO's default.
        // If two keys differ only in case, the one iterated later wins. A null map, or a null key,
        // throws NullPointerException.
        for (Map.Entry<String, String> entry : urlRewritingFields.entrySet()) {
            if (entry.getKey().equalsIgnoreCase("identifier-abstract-url")) {
                rewriteURLsDTO.setIdentifierAbstractURL(entry.getValue());
            }
            if (entry.getKey().equalsIgnoreCase("identifier-pdf-url")) {
                rewriteURLsDTO.setIdentifierPdfUrl(entry.getValue());
            }
            if (entry.getKey().equalsIgnoreCase("identifier-doi-url")) {
                rewriteURLsDTO.setIdentifierDoiURL(entry.getValue());
            }
            if (entry.getKey().equalsIgnoreCase("identifier-persistent-url")) {
                rewriteURLsDTO.setIdentifierPersistentURL(entry.getValue());
            }
            if (entry.getKey().equalsIgnoreCase("identifier-url")) {
                rewriteURLsDTO.setIdentifierURL(entry.getValue());
            }
        }

        return rewriteURLsDTO;
    }

    @Override
    public void save(RewriteURLsDTO rewriteURLsDTO) throws Exception {

        ExternalProviderFileLoader externalServiceMappings = new ExternalProviderFileLoader();
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();

        // If the file is not on the classpath this is null, and the reader built on the next lines
        // fails with a NullPointerException.
        InputStream in = classloader.getResourceAsStream(LINKRESOLVER_URL_REWRITTING);

        PropertiesConfiguration config = new PropertiesConfiguration();
        PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout();
        // Loading through the layout records comments and line order as well as values, so the
        // save at the end writes them back around the updated keys.
        layout.load(config, new InputStreamReader(in));
        in.close();

        final org.springframework.core.io.Resource resource = externalServiceMappings.loadResource("", LINKRESOLVER_URL_REWRITTING, resourceLoader);

        // toString is called on the flag, so the DTO must carry a non-null urlRewritingActive
        // before save. getRewriteURLsDTO never sets this flag.
        config.setProperty("url.rewritting.active", rewriteURLsDTO.getUrlRewritingActive().toString());
        config.setProperty("url.rewritting.proxy-prefix", rewriteURLsDTO.getProxyPrefix());

        config.setProperty("url.rewritting.field.identifier-url", rewriteURLsDTO.getIdentifierURL());
        config.setProperty("url.rewritting.field.identifier-persistent-url", rewriteURLsDTO.getIdentifierPersistentURL());
        config.setProperty("url.rewritting.field.identifier-doi-url", rewriteURLsDTO.getIdentifierDoiURL());
        config.setProperty("url.rewritting.field.identifier-abstract-url", rewriteURLsDTO.getIdentifierAbstractURL());
        config.setProperty("url.rewritting.field.identifier-pdf-url", rewriteURLsDTO.getIdentifierPdfUrl());

        // Passing false to FileWriter truncates the target, so the file ends up as the classpath
        // copy plus these changes. resource.getFile() throws if the resource cannot be resolved to
        // a file on disk.
        layout.save(config, new FileWriter(resource.getFile(), false));
    }

}
