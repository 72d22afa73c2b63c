/*
 * Runs the library as a caller would: builds a Spring context over com.cyririx with the instance
 * folder from the first argument, then writes and reads one setting. It then stores an encrypted
 * datasource, prints its connection string and prints the site path. It needs exactly that one
 * argument. The property source and the extra bean go in before scan and refresh, since refresh
 * creates the beans.
 */
package example;

import com.cyririx.SystemConfiguration;
import com.cyririx.SystemPaths;
import com.cyririx.datasource.DatasourceConfiguration;
import com.cyririx.encryption.ResourceConfigurationEncoder;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * A caller's part and no more: a Spring context over com.cyririx with the instancePath property
 * (the folder given as argument) and an "UglySystemPaths" bean.
 */
public final class Example {

    private Example() {}

    public static void main(final String[] args) throws Exception {
        final String instancePath = args[0];
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // Added first, so this instancePath outranks any other property source.
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("caller", Map.of("instancePath", instancePath)));
            context.registerBean("UglySystemPaths", SystemPaths.class, () -> new SystemPaths() {
                public String sitePath() {
                    return instancePath + "/site";
                }

                public String codePath() {
                    return instancePath + "/code";
                }
            });
            context.scan("com.cyririx");
            context.refresh();

            final SystemConfiguration configuration = context.getBean("SystemConfiguration", SystemConfiguration.class);
            // Written as "greeting" and read back as "GREETING", showing that keys are looked up
            // regardless of case.
            configuration.set("example", "greeting", "hello");
            System.out.println("example.greeting = " + configuration.get("example", "GREETING"));

            final Map<String, String> datasource = new HashMap<>();
            Map.of("type", "mysql", "host", "localhost", "port", "3306", "databaseName", "app", "username", "app", "password", "secret")
                    .forEach((key, value) -> datasource.put(key, ResourceConfigurationEncoder.encryptAndEncode(key, value)));
            configuration.set("datasource", datasource);
            System.out.println("datasource = " + context.getBean("DatasourceConfiguration", DatasourceConfiguration.class).getConnectionString());

            // Looks up the bean named SystemPaths, not the UglySystemPaths bean registered above.
            System.out.println("site path = " + context.getBean("SystemPaths", SystemPaths.class).sitePath());
        }
    }
}
