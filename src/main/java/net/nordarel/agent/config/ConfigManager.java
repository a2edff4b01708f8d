/*
 * Loads the agent configuration from the file named by the CONFIG system property, with the
 * bundled reference.conf and then the JVM system properties as fallbacks, and throws
 * IllegalArgumentException if that file is absent.
 */
package net.nordarel.agent.config;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigResolveOptions;

import java.io.File;

public class ConfigManager {

  public static Config load() {
    String configFilePath = System.getProperty("CONFIG");
    File confFile = new File(configFilePath);
    if (!confFile.exists()) {
      throw new IllegalArgumentException("Configuration file " + configFilePath + " does not exist");
    }
    final Config parsedConfig = ConfigFactory.parseFile(confFile);
    final Config nsgConf = ConfigFactory.parseResources("reference.conf");
    final Config sysProps = ConfigFactory.parseProperties(System.getProperties());

    // Earlier layers win on shared keys, and unresolved substitutions are left in place instead of
    // failing.
    return parsedConfig
        .withFallback(nsgConf)
        .withFallback(sysProps)
        .resolveWith(ConfigFactory.empty(), ConfigResolveOptions.defaults().setAllowUnresolved(true));
  }

}
