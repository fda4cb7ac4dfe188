/*
 * Declares lookup, insert and update of named application settings, plus three checks on the TOTP
 * state setting.
 */
package com.soldetix.muse.idm.service;

public interface ApplicationSettingsService {
    String getSettingValue(String name);

    void addSettingValue(String name, String value);

    boolean updateSettingValue(String name, String value);

    boolean isTotpEnforced();

    boolean isTotpEnabled();

    boolean isTotpDisabled();
}
