/*
 * Contract for reading, saving and deleting a named A-to-Z CSS theme with its body class, base CSS
 * prefix and integration CSS.
 */
package com.soldetix.muse.openurl.centralindex.administrator.services.atoz;

import com.soldetix.muse.openurl.centralindex.administrator.model.CssThemeDTO;

import org.springframework.stereotype.Service;

@Service
public interface AtozCssThemeService {

    CssThemeDTO getTheme(String themeName);

    void save(CssThemeDTO cssThemeDTO) throws Exception;

    void delete(String themeName) throws Exception;
}
