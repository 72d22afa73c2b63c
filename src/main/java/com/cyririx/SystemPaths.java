/*
 * Exposes the two base directory paths, site and code, as strings.
 */
package com.cyririx;

import com.cyririx.annotations.PublicApi;

@PublicApi
public interface SystemPaths {

    String sitePath();

    String codePath();
}
