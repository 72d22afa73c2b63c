/*
 * Spring bean named SystemPaths that forwards both path lookups to the bean named UglySystemPaths.
 */
package com.cyririx.SystemPathsAdapter;

import com.cyririx.SystemPaths;

import javax.annotation.Resource;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component("SystemPaths")
public class SystemPathsAdapter implements SystemPaths {

    @Resource(name = "UglySystemPaths")
    @Lazy
    private SystemPaths systemPaths;

    @Override
    public String sitePath() {

        return systemPaths.sitePath();
    }

    @Override
    public String codePath() {

        return systemPaths.codePath();
    }
}
