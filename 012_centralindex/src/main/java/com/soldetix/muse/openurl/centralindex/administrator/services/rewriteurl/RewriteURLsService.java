/*
 * Declares how a map of URL-rewriting form fields becomes a RewriteURLsDTO, and how such a DTO is
 * persisted; both methods may throw any exception.
 */
package com.soldetix.muse.openurl.centralindex.administrator.services.rewriteurl;

import com.soldetix.muse.openurl.centralindex.administrator.model.RewriteURLsDTO;

import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public interface RewriteURLsService {

    public RewriteURLsDTO getRewriteURLsDTO(Map<String, String> urlRewritingFields) throws Exception;
    public void save(RewriteURLsDTO rewriteURLsDTO) throws Exception;

}
