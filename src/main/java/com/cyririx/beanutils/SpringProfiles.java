package com.cyririx.beanutils;

/**
 * Class Constants that are Spring Profiles.
 */
public final class SpringProfiles {

    /**
     * Spring profile used for testing.
     */
    public static final String MC_TEST_PROFILE = "mc_test_profile";

    /**
     * Holds constants only; the private constructor prevents instances.
     */
    private SpringProfiles() {}
}
