/*
 * Service types that a RequiredServiceType annotation can demand, each paired with the name that a
 * configured value is compared against.
 */
package com.cyririx.annotations;

import lombok.Getter;

/**
 * Enumeration of types for use in available annotations.
 *
 * @see RequiredServiceType
 */
@PublicApi
public enum ServiceType {

    PRESENTATION("Presentation"),
    APPLICATION("Application"),
    LICENSE("License"),
    DATASTORAGE("Datastorage"),
    DBINSPECT("Dbinspect"),
    /**
     * The configured type must be EnterpriseManagement, in any case; the text EMS itself never
     * matches.
     */
    EMS("EnterpriseManagement"),
    MOBILE("Mobile"),
    PUBLISHING("Publishing"),
    REVERSEPROXY("ReverseProxy"),
    ANALYTICS("Analytics");


    @Getter
    private String typeName;


    ServiceType(String typeName) {

        this.typeName = typeName;
    }
}
