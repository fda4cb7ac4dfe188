/*
 * Registration form data. The PasswordUpdateDto getters must come from UserDto or its supertypes,
 * because this class declares none.
 */
package com.soldetix.muse.idm.dto;

import java.io.Serializable;

public class RegisterUserDto extends UserDto implements PasswordUpdateDto, Serializable {
  private static final long serialVersionUID = 1L;

  public static final String MODEL_ATTRIBUTE_NAME = "registerUserDto";
}
