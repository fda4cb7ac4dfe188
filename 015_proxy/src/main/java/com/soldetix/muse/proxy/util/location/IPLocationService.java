package com.soldetix.muse.proxy.util.location;

/**
 * Interface which defines method signature for location information.
 *
 */
public interface IPLocationService {

    /**
     * Get country code for given IP address.
     *
     * @param ip the ip address.
     * @return the country which is associated with a specific IP address.
     * @throws Exception when country code cannot be identified.
     */
    String getCountryCode(String ip) throws Exception;

    /**
     * Get country name for given IP address.
     *
     * @param ip the ip address.
     * @return the country name which is associated with a specific IP address.
     * @throws Exception when country name cannot be identified.
     */
    String getCountryName(String ip) throws Exception;

    /**
     * Refresh the location database.
     *
     * @throws Exception when refresh action cannot be performed.
     */
    void refresh() throws Exception;

    /**
     * Release the resources held by the location service.
     */
    void destroy();

}
