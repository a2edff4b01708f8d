package net.nordarel.agent.common;

/**
 * The operating system flags (IS_OS_LINUX, IS_OS_MAC_OSX ...) of commons-lang3's SystemUtils.
 */
public class SystemUtils extends org.apache.commons.lang3.SystemUtils {
}
