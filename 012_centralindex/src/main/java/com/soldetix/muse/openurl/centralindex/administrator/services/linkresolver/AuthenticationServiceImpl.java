/*
 * Writes authentication settings from an AuthenticationDTO into authentication.properties. The
 * file is loaded through the context class loader, and the fixed authentication.* and
 * administrator.* keys are overwritten with setProperty. The layout then rewrites the whole file.
 * Before storing, each of the four IP lists is turned into a string and stripped of brackets and
 * parentheses.
 */
package com.soldetix.muse.openurl.centralindex.administrator.services.linkresolver;

import com.soldetix.muse.openurl.centralindex.administrator.model.AuthenticationDTO;
import com.soldetix.muse.openurl.centralindex.externalservice.ExternalProviderFileLoader;

import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.PropertiesConfigurationLayout;
import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;

@Service
public class AuthenticationServiceImpl implements AuthenticationService {
    /**
     * Read through the class loader and also passed to loadResource to find the file written at
     * the end.
     */
    public static final String AUTHENTICATION_MAPPING = "authentication.properties";

    @Autowired
    ResourceLoader resourceLoader;

    @Override
    public void save(AuthenticationDTO authenticationDTO) throws Exception {
        ExternalProviderFileLoader externalServiceMappings = new ExternalProviderFileLoader();
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();
        InputStream in = classloader.getResourceAsStream(AUTHENTICATION_MAPPING);
        PropertiesConfiguration config = new PropertiesConfiguration();
        PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout();
        layout.load(config, new InputStreamReader(in));
        in.close();
        Resource resource = externalServiceMappings.loadResource("", AUTHENTICATION_MAPPING, this.resourceLoader);

        // A blank list leaves this value null, and that null is what setProperty receives below.
        String getIpListAllow = null;
        if(StringUtils.isNotBlank(authenticationDTO.getIpListAllow().toString())){
            getIpListAllow = ipStringCorrection(authenticationDTO.getIpListAllow().toString());
        }

        String getIpListDeny = null;
        if(StringUtils.isNotBlank(authenticationDTO.getIpListDeny().toString())){
            getIpListDeny = ipStringCorrection(authenticationDTO.getIpListDeny().toString());
        }

        // The keys are fixed, so setProperty always replaces values; unlike the other services
        // there is no branch for a new entry.
        config.setProperty("authentication.type", authenticationDTO.getType());
        config.setProperty("authentication.jwt.secretKey", authenticationDTO.getJwtSecretKey());
        config.setProperty("authentication.jwt.tokenParam", authenticationDTO.getJwtTokenParam());
        config.setProperty("authentication.ip.list-allow", getIpListAllow);
        config.setProperty("authentication.ip.list-deny", getIpListDeny);

        // The administrator lists get the same blank-to-null handling as the public IP lists.
        String adminIpListAllow = null;
        String adminIpListDeny = null;
        if(StringUtils.isNotBlank(authenticationDTO.getAdminIpAllowList().toString())){
            adminIpListAllow = ipStringCorrection(authenticationDTO.getAdminIpAllowList().toString());
        }
        if(StringUtils.isNotBlank(authenticationDTO.getAdminIpDenyList().toString())){
            adminIpListDeny = ipStringCorrection(authenticationDTO.getAdminIpDenyList().toString());
        }

        config.setProperty("administrator.username",authenticationDTO.getUsername());
        config.setProperty("administrator.password",authenticationDTO.getPassword());
        config.setProperty("administrator.ip-list-allow", adminIpListAllow);
        config.setProperty("administrator.ip-list-deny", adminIpListDeny);

        // append=false truncates the file, so any key not set above keeps only the value loaded
        // from the class-loader copy.
        layout.save(config, new FileWriter(resource.getFile(), false));
    }

    /**
     * Removes every [, ], ( and ) character and leaves commas and spaces, e.g. "(a),(b)" becomes
     * "a,b".
     */
    private String ipStringCorrection(String ipString) {
        return RegExUtils.replaceAll(ipString, "[\\[\\]\\(\\)]", "");
    }
}
