/*
 * Adds every SearchDto.DateRelation constant to the model as dateRelations, for any controller
 * that implements this interface.
 */
package com.soldetix.muse.idm.controller.common;

import com.soldetix.muse.idm.dto.SearchDto;

import org.springframework.web.bind.annotation.ModelAttribute;

public interface AbstractController {

    @ModelAttribute("dateRelations")
    default SearchDto.DateRelation[] dateRelations() {
        return SearchDto.DateRelation.values();
    }

}
