/*
 * Writes a Filters.xml into a JUnit temporary folder, loads it through the XML loader of a Filters
 * object, and inspects the filter definitions that result. Loading twice into the same Filters
 * shows that a failed load, whether from bad content or a missing file, leaves the earlier
 * definitions in place.
 */
package com.soldetix.muse.proxy.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FiltersConfigurationLoaderXmlTest {

    @TempDir
    File dir;

    /**
     * Wraps the fragment in ICE-CONFIG and FILTERS elements, overwrites Filters.xml, points this
     * Filters' loader at it and loads. Passing the same Filters again tests a reload.
     */
    private Filters load(Filters filters, String filtersXml) throws Exception {
        File file = new File(dir, "Filters.xml");
        Files.writeString(file.toPath(), "<ICE-CONFIG><FILTERS>" + filtersXml + "</FILTERS></ICE-CONFIG>", StandardCharsets.UTF_8);
        FiltersConfigurationLoaderXml loader = filters.getFiltersConfiguration().getFiltersConfigurationLoaderXml();
        loader.setConfigurationFilePath(file.getPath());
        loader.load();
        return filters;
    }

    @Test
    void filtersAreEnabledUnlessMarkedOtherwise() throws Exception {
        // A filter without an enabled attribute reads as enabled, and one with no configuration
        // file gets a null file name.
        List<FilterDefinition> definitions = load(new Filters(null),
                "<FILTER><NAME>A</NAME><CLASS>x.A</CLASS></FILTER><FILTER enabled=\"false\"><NAME>B</NAME><CLASS>x.B</CLASS></FILTER>")
                .getFilterDefinitions();
        assertEquals(2, definitions.size());
        assertTrue(definitions.get(0).isEnabled());
        assertFalse(definitions.get(1).isEnabled());
        assertEquals(null, definitions.get(0).getConfigurationFileName());
    }

    @Test
    void invalidFileKeepsPreviousFilters() throws Exception {
        Filters filters = load(new Filters(null), "<FILTER><NAME>A</NAME><CLASS>x.A</CLASS></FILTER>");
        // A FILTER with no CLASS makes load throw, and the definition from the earlier load stays.
        assertThrows(Exception.class, () -> load(filters, "<FILTER><NAME>B</NAME></FILTER>"));
        assertEquals("x.A", filters.getFilterDefinitions().get(0).getClassName());
        // Pointing at a file that does not exist also throws and leaves the list unchanged.
        filters.getFiltersConfiguration().getFiltersConfigurationLoaderXml().setConfigurationFilePath(new File(dir, "none.xml").getPath());
        assertThrows(Exception.class, () -> filters.getFiltersConfiguration().getFiltersConfigurationLoaderXml().load());
        assertEquals(1, filters.getFilterDefinitions().size());
    }
}
