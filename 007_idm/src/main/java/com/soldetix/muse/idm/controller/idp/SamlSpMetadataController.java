/*
 * Streams a SAML service provider metadata file from the classpath directory saml/metadata/ as an
 * XML attachment. The requested name is joined to that prefix and normalized. The request is
 * rejected with 400 unless the result stays inside the directory, and read failures also give 400.
 */
package com.soldetix.muse.idm.controller.idp;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;

@Controller
public class SamlSpMetadataController {

    private static final Logger log = LogManager.getLogger(SamlSpMetadataController.class);

    private static final String SAML_METADATA_DIRECTORY = "saml/metadata/";

    /**
     * The :.+ pattern keeps everything after the last dot, so a name like sp.xml reaches the
     * method whole instead of having its extension treated as a suffix.
     */
    @GetMapping("/saml/sp/metadata/{metadataFileName:.+}")
    public void getSPMetadata(@PathVariable String metadataFileName, HttpServletResponse response)
            throws IOException {
        log.info("Loading [{}] metadata file from [{}] directory.", metadataFileName, SAML_METADATA_DIRECTORY);
        // cleanPath folds ".." segments, so saml/metadata/../x.xml becomes saml/x.xml, which fails
        // the prefix check. An empty file name leaves only the prefix and fails the length check,
        // and any ".." left after folding is rejected.
        String metadataResourcePath = StringUtils.cleanPath(SAML_METADATA_DIRECTORY + metadataFileName);
        if (!metadataResourcePath.startsWith(SAML_METADATA_DIRECTORY)
                || metadataResourcePath.length() == SAML_METADATA_DIRECTORY.length()
                || metadataResourcePath.contains("..")) {
            log.error("The [{}] metadata file is not located in the [{}] directory.", metadataFileName,
                    SAML_METADATA_DIRECTORY);
            response.setStatus(HttpStatus.BAD_REQUEST.value());
            return;
        }
        // A missing resource makes getInputStream throw an IOException, which the catch below
        // answers with 400.
        try (InputStream metadataFileInputStream = new BufferedInputStream(
                new ClassPathResource(metadataResourcePath).getInputStream())) {

            IOUtils.copy(metadataFileInputStream, response.getOutputStream());
            response.addHeader("Content-Disposition", "attachment; filename=" + metadataFileName);
            response.setContentType("application/xml");
            response.flushBuffer();
        } catch (IOException e) {
            log.error("Failed to load the [{}] metadata file from disk.", metadataFileName, e);
            response.setStatus(HttpStatus.BAD_REQUEST.value());
        }
    }
}
