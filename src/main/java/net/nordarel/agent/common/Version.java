/*
 * Reads "build.properties" from the classpath on every call, without caching. getBuildId joins the
 * version and revision with "-".
 */
package net.nordarel.agent.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Provides version and revision information read from the "build.properties" resource.
 */
public class Version {
    private final static Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());


    private static Properties getBuildProperties(){
        Properties prop=new Properties();
        try(InputStream resourceStream = Utils.class.getClassLoader().getResourceAsStream( "build.properties")){
            prop.load(resourceStream);
        } catch (IOException e) {
            // After a read error the properties may be empty, and the getters then fall back to
            // "?", giving the build id "?-?".
            log.error("can't read resource file \"build.properties\"");
        } catch (NullPointerException e){
            prop = new Properties();
            prop.setProperty("version", "0.0.0");
            prop.setProperty("revision", "");
        }
        return prop;
    }

    public static String getVersion(){
        Properties prop=getBuildProperties();
        String version = prop.getProperty("version");
        return version != null ? version :"?";
    }

    public static String getRevision(){
        Properties prop=getBuildProperties();
        String revision = prop.getProperty("revision");
        return revision != null ? revision : "?";
    }

    public static String getBuildId(){
        return String.format("%s-%s",getVersion(),getRevision());
    }
}
