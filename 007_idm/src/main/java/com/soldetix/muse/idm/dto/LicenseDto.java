/*
 * Carries license details for display under the MODEL_ATTRIBUTE_NAME attribute. It is built either
 * from the agreement text alone or from a parsed serial's properties plus its serial-number
 * object. The three-argument constructor copies the serial number, version and customer code,
 * reads several extensions by fixed key, and converts the start and end dates to UTC local dates.
 * Lombok adds accessors and an all-fields constructor.
 */
package com.soldetix.muse.idm.dto;

import com.soldetix.ice.util.serial.ICESerialNumber;
import com.soldetix.ice.util.serial.ICESerialProperties;
import com.soldetix.muse.idm.utils.DateUtils;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDate;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class LicenseDto implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    public static final String MODEL_ATTRIBUTE_NAME = "licenseDto";

    private String agreement;

    private String serialNumber;
    private String version;

    private String productName;
    private String licenseId;

    private String partnerCode;

    private LocalDate issuedDate;
    private LocalDate validFromDate;
    private LocalDate validToDate;

    private String supportFrom;
    private String supportTo;
    private String updateFrom;
    private String updateTo;

    private Map<String, String> extensions;

    public LicenseDto(final String agreement) {
        this.agreement = agreement;
    }

    /**
     * Both values and serial must be non-null, or the first call on them throws
     * NullPointerException.
     */
    public LicenseDto(final String agreement, final ICESerialProperties values, final ICESerialNumber serial) {
        this.agreement = agreement;

        this.serialNumber = values.getSerialNumber();
        this.version = serial.getVersion();

        this.productName = values.getExtension("productName");
        this.licenseId = values.getExtension("licenseID");

        this.partnerCode = serial.getCustomerCode();

        // Issued and valid-from both come from the start date, so this constructor always sets
        // them to the same value. A date that cannot be converted becomes null.
        this.issuedDate = DateUtils.toLocalDateUTC(values.getStartDate()).orElse(null);
        this.validFromDate = DateUtils.toLocalDateUTC(values.getStartDate()).orElse(null);
        this.validToDate = DateUtils.toLocalDateUTC(values.getEndDate()).orElse(null);

        this.supportFrom = values.getExtension("supportFrom");
        this.supportTo = values.getExtension("supportTo");

        this.updateFrom = values.getExtension("updateFrom");
        this.updateTo = values.getExtension("updateTo");

        // The named extensions above stay in this map too, so the same values appear both in their
        // own fields and here.
        this.extensions = values.getExtensions();
    }

}
