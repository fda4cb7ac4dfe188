/*
 * Holds the application's name, version and build date. Values are set only through the Lombok
 * builder on the package-private constructor and are exposed through getters alone.
 */
package com.soldetix.muse.idm.dto;

import java.io.Serializable;

import lombok.Builder;

public class ApplicationInfoDto implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final String MODEL_ATTRIBUTE_NAME = "applicationInfo";

    private String name;
    private String version;
    private String buildDate;

    @Builder
    ApplicationInfoDto(String name, String version, String buildDate) {
        this.name = name;
        this.version = version;
        this.buildDate = buildDate;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getBuildDate() {
        return buildDate;
    }

}
