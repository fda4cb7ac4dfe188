/*
 * Carries an optional typed payload plus separate error, success and warning message lists from a
 * controller to a view or a JSON response. Messages come in through the constructors or the add
 * methods, which drop null or blank text, so hasErrors and hasWarnings only report real messages.
 * The longer constructors chain to the shorter ones and each adds one more message.
 * addAsFlashAttribute hands the whole object to a redirect target.
 */
package com.soldetix.muse.idm.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * JSON output leaves out empty message lists and a null content, so a bare success response has
 * only successMessages.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ResponseDto<T> implements Serializable {

  private static final long serialVersionUID = 1L;

  private static final String ATRIBUTE_NAME = "response";

  private List<String> errorMessages = new ArrayList<>();

  private List<String> successMessages = new ArrayList<>();

  private List<String> warningMessages = new ArrayList<>();

  /**
   * Java serialization skips the payload, so a deserialized copy has null content and hasContent()
   * returns false.
   */
  private transient T content;

  public ResponseDto() {}

  public ResponseDto(T content) {
    this.content = content;
  }

  public ResponseDto(String successMessage) {
    addSuccessMessage(successMessage);
  }

  public ResponseDto(String successMessage, String warningMessage) {
    this(successMessage);
    addWarningMessage(warningMessage);
  }

  /**
   * For example, ("Saved", "", "Failed") yields one success message, no warning because blank text
   * is dropped, and one error.
   */
  public ResponseDto(String successMessage, String warningMessage, String errorMessage) {
    this(successMessage, warningMessage);
    addErrorMessage(errorMessage);
  }

  public boolean hasErrors() {
    return CollectionUtils.isNotEmpty(errorMessages);
  }

  public boolean hasWarnings() {
    return CollectionUtils.isNotEmpty(warningMessages);
  }

  public void addErrorMessage(String errorMessage) {
    if(StringUtils.isNotBlank(errorMessage)) {
      errorMessages.add(errorMessage);
    }
  }

  public void addSuccessMessage(String successMessage) {
    if(StringUtils.isNotBlank(successMessage)) {
      successMessages.add(successMessage);
    }
  }

  public void addWarningMessage(String warningMessage) {
    if(StringUtils.isNotBlank(warningMessage)) {
      warningMessages.add(warningMessage);
    }
  }

  /**
   * The view reads it under the key "response" after the redirect.
   */
  public void addAsFlashAttribute(RedirectAttributes redirectAttributes) {
    redirectAttributes.addFlashAttribute(ATRIBUTE_NAME, this);
  }

  public boolean hasContent() {
    return Objects.nonNull(content);
  }

  /**
   * Null is ignored, so this method can replace the content but never clear it.
   */
  public void addContent(T content) {
    if(Objects.nonNull(content)){
      this.content = content;
    }
  }

  /**
   * Returns the backing list itself, so changes made by callers alter this response.
   */
  public List<String> getErrorMessages() {
    return errorMessages;
  }

  public List<String> getSuccessMessages() {
    return successMessages;
  }

  public List<String> getWarningMessages() {
    return warningMessages;
  }

  public T getContent() {
    return content;
  }

  @Override
  public String toString() {
    return "ResponseDto(errorMessages=" + getErrorMessages() + ", successMessages=" + getSuccessMessages() + ", warningMessages=" + getWarningMessages() + ", content=" + getContent() + ")";
  }
}
