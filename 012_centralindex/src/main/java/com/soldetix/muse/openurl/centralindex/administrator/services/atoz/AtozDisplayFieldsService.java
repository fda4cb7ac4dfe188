/*
 * Contract for reading, saving and deleting an A-to-Z display field, which pairs a field name with
 * a Mongo JSON path and an i18n label.
 */
package com.soldetix.muse.openurl.centralindex.administrator.services.atoz;

import com.soldetix.muse.openurl.centralindex.administrator.model.DisplayFieldsDTO;

import org.springframework.stereotype.Service;

@Service
public interface AtozDisplayFieldsService {

    DisplayFieldsDTO getField(String fieldName);

    void save(DisplayFieldsDTO displayFieldsDTO) throws Exception;

    void delete(String fieldName) throws Exception;

}
