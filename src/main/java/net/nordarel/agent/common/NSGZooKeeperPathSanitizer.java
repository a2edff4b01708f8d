/*
 * Turns a name into one usable as a ZooKeeper path node. It replaces '/', control characters and
 * the listed high Unicode ranges with '_', then spaces. It maps the names "zookeeper", "." and
 * ".." to "_".
 */
package net.nordarel.agent.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Класс, предназначенный для замены символов на безопасные имена
 *
 */
public class NSGZooKeeperPathSanitizer {

    private final static Pattern pattern = Pattern.compile("[/\\x00-\\x1F\\x7F-\\x9F\\uD800-\\uF8FF\\uFFF0-\\uFFFF]");

    public static String sanitize(String name) {
        String sanitized = name;
        while(true) {
            Matcher matcher = pattern.matcher(sanitized);
            if (!matcher.find())
                break;
            sanitized = matcher.replaceAll("_");
        }
        if (sanitized.equals("zookeeper"))
            sanitized = "_";
        // Example: "rack/1 a" becomes "rack_1_a".
        if (sanitized.contains(" "))
            sanitized = sanitized.replace(" ", "_");
        if (sanitized.equals("."))
            sanitized = "_";
        if (sanitized.equals(".."))
            sanitized = "_";
        return sanitized;
    }

}
