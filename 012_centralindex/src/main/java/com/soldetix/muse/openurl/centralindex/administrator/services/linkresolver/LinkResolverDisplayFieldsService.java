/*
 * Contract for reading a display field's mapping by name and for saving or deleting its entries in
 * the mapping properties file.
 */
package com.soldetix.muse.openurl.centralindex.administrator.services.linkresolver;

import com.soldetix.muse.openurl.centralindex.administrator.model.DisplayFieldsDTO;

import org.springframework.stereotype.Service;

@Service
public interface LinkResolverDisplayFieldsService {

    public DisplayFieldsDTO getField(String field);

    void save(DisplayFieldsDTO displayFieldsDTO) throws Exception;

    void delete(String displayFieldName) throws Exception;

}
