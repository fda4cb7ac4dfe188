package com.soldetix.muse.openurl.centralindex.utils.identifiers;

/**
 * Interface implemented by Identifier validators
 * 
 */
public interface StandardIdentifier {

    /**
     * Set a new value.
     * 
     * @param value
     *            Identifier's value
     * @return This instance
     */
    public abstract StandardIdentifier set(final CharSequence value);

    /**
     * Normalize the current list of valid characters building the short value
     * 
     * @return This instance
     */
    public abstract StandardIdentifier normalize();

    /**
     * Check whether the current value is a valid identifier.
     * 
     * @return true if the value is valid
     */
    public abstract boolean isValid();

    /**
     * Generate actual identifier in desired form as per standard calculation.
     * May re-normalize.
     * 
     * @param calc 
     *            Indicate if the check digit is calculated on output or not.
     * @return This instance
     */
    public abstract StandardIdentifier createChecksum(boolean calc);

    /**
     * Return the normalized used identifier value
     * 
     * @return The normalized value
     */
    public abstract String normalizedValue();

    /**
     * Build a value where the normalizer is reversed.
     * 
     * @return the long value once the normalized version reversed.
     */
    public abstract String format();

}
