/*
 * Spring bean that exposes datasource settings by delegating each getter to an
 * InstantiableDatasourceConfiguration built over the injected SystemConfiguration bean. The
 * delegate is created on the first getter call, so the lazily injected configuration is not
 * touched before then. Each value is still read through the configuration on every call.
 */
package com.cyririx.datasource;

import com.cyririx.SystemConfiguration;
import com.cyririx.annotations.PublicApi;

import javax.annotation.Resource;

import lombok.Getter;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component("DatasourceConfiguration")
@PublicApi
public class DatasourceConfiguration {

    @Resource(name = "SystemConfiguration")
    @Lazy
    @Getter
    private SystemConfiguration config;

    private InstantiableDatasourceConfiguration wrapped;

    public String getUserName() {
        return getWrapped().getUserName();
    }

    public String getPassword() {
        return getWrapped().getPassword();
    }


    public String getConnectionString() {
        return getWrapped().getConnectionString();
    }


    public String getType() {
        return getWrapped().getType();
    }

    public String getHost() {
        return getWrapped().getHost();
    }

    public int getPort() {
        return getWrapped().getPort();
    }

    public String getDatabaseName() {
        return getWrapped().getDatabaseName();
    }

    public String getDriverClassName() {
        return getWrapped().getDriverClassName();
    }

    public String getDialect() {
        return getWrapped().getDialect();
    }

    /**
     * Created once and then reused; it holds a reference to config, so every getter still reads
     * through config each time.
     */
    private InstantiableDatasourceConfiguration getWrapped() {
        if (wrapped == null) {
            wrapped = new InstantiableDatasourceConfiguration(config);
        }
        return wrapped;
    }
}
