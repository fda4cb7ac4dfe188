/*
 * Contract for reading a CSS theme by name and for saving or deleting that theme's entries in the
 * theme properties file.
 */
package com.soldetix.muse.openurl.centralindex.administrator.services.linkresolver;

import com.soldetix.muse.openurl.centralindex.administrator.model.CssThemeDTO;

import org.springframework.stereotype.Service;

@Service
public interface LinkResolverCssThemeService {

    public CssThemeDTO getTheme(String themeName);

    public void save(CssThemeDTO cssThemeDTO) throws Exception;

    public void delete(String theme) throws Exception;

}
