/*
 * Backs a profile edit form. It is seeded from a User's full name and affiliation plus a map of
 * extra attributes, and it takes the optional current, new and confirmation passwords through
 * setters. As a PasswordUpdateDto, it exposes the new password and its confirmation to code
 * written against that interface.
 */
package com.soldetix.muse.idm.dto;

import com.soldetix.muse.idm.entity.User;

import java.io.Serializable;
import java.util.Map;

import javax.validation.constraints.NotBlank;

public class ProfileUpdateDto implements PasswordUpdateDto, Serializable {

  private static final long serialVersionUID = 1L;

  public static final String MODEL_ATTRIBUTE_NAME = "updateProfileDto";

  /**
   * The password fields start null and carry no constraints here, so a submission that leaves them
   * empty still passes these annotations.
   */
  private String currentPassword = null;
  private String newPassword = null;
  private String confirmPassword = null;

  @NotBlank
  private String fullName = null;
  private String affiliation = null;

  private Map<String, String> attributes;

  /**
   * The only constructor needs a User, so there is no no-arg constructor. The attributes map is
   * stored by reference, not copied, so changes made through either reference are visible to both.
   */
  public ProfileUpdateDto(User user, Map<String, String> attributes) {
    this.attributes = attributes;

    this.fullName = user.getFullname();
    this.affiliation = user.getAffiliation();
  }

  public String getCurrentPassword() {
    return currentPassword;
  }

  @Override
  public String getNewPassword() {
    return newPassword;
  }

  @Override
  public String getConfirmPassword() {
    return confirmPassword;
  }

  public String getFullName() {
    return fullName;
  }

  public String getAffiliation() {
    return affiliation;
  }

  public Map<String, String> getAttributes() {
    return attributes;
  }

  public void setCurrentPassword(String currentPassword) {
    this.currentPassword = currentPassword;
  }

  public void setNewPassword(String newPassword) {
    this.newPassword = newPassword;
  }

  public void setConfirmPassword(String confirmPassword) {
    this.confirmPassword = confirmPassword;
  }

  public void setFullName(String fullName) {
    this.fullName = fullName;
  }

  public void setAffiliation(String affiliation) {
    this.affiliation = affiliation;
  }

  public void setAttributes(Map<String, String> attributes) {
    this.attributes = attributes;
  }
}
