/*
 * Mutable form-binding bean whose recipients are given by the ids list together with the selectAll
 * flag. Validation requires a non-blank subject and content, and uploaded attachments are
 * optional.
 */
package com.soldetix.muse.idm.dto;

import java.util.List;
import java.util.UUID;

import javax.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.web.multipart.MultipartFile;

/**
 * An e-mail sent by an administrator to the selected users (or all of them).
 */
@Getter
@Setter
@NoArgsConstructor
public class BulkEmailDto {

	private List<UUID> ids;
	private boolean selectAll;
	@NotBlank
	private String subject;
	@NotBlank
	private String content;
	private MultipartFile[] attachments;
}
