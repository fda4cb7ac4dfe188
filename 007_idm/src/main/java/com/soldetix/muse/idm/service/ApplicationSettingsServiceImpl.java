/*
 * Reads and writes named setting rows through the repository, treating a missing row as an empty
 * value. The three TOTP checks all read one setting, totpState, and compare it without regard to
 * case against a fixed word. At most one of them can be true at a time, and all three are false
 * when the row is absent or holds any other word.
 */
package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.entity.ApplicationSettings;
import com.soldetix.muse.idm.repository.ApplicationSettingsRepository;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@AllArgsConstructor
public class ApplicationSettingsServiceImpl implements ApplicationSettingsService {
    /**
     * Name of the setting whose value decides the three TOTP checks below.
     */
    public static final String TOTP_STATE_FIELD = "totpState";

    private final ApplicationSettingsRepository applicationSettingsRepository;

    @Override
    public String getSettingValue(String name) {
        ApplicationSettings settings = applicationSettingsRepository.findByName(name);

        // Default for a missing row, so the TOTP checks get false in that case instead of calling
        // equalsIgnoreCase on null.
        String value = "";
        if (settings != null) {
            value = settings.getValue();
        }

        return value;
    }

    @Override
    public void addSettingValue(String name, String value) {
        // Always builds a new entity and saves it; no lookup for an existing row with the same
        // name happens first.
        ApplicationSettings settings = new ApplicationSettings();
        settings.setName(name);
        settings.setValue(value);

        applicationSettingsRepository.save(settings);
    }

    @Override
    public boolean updateSettingValue(String name, String value) {
        ApplicationSettings settings = applicationSettingsRepository.findByName(name);

        // When no row has this name, nothing is created and false is returned; addSettingValue is
        // the way to create the row.
        if (settings != null) {
            settings.setValue(value);
            applicationSettingsRepository.save(settings);
            return true;
        }

        return false;
    }

    @Override
    public boolean isTotpEnforced() {
        // A stored value of "enforced" or "Enforced" also matches, because the comparison ignores
        // case.
        return getSettingValue(TOTP_STATE_FIELD).equalsIgnoreCase("ENFORCED") ? true : false;
    }

    @Override
    public boolean isTotpEnabled() {
        return getSettingValue(TOTP_STATE_FIELD).equalsIgnoreCase("ENABLED") ? true : false;
    }

    @Override
    public boolean isTotpDisabled() {
        return getSettingValue(TOTP_STATE_FIELD).equalsIgnoreCase("DISABLED") ? true : false;
    }
}
