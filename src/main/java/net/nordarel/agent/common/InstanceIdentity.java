/*
 * Returns a server UUID that is cached in a static field after the first successful call. The
 * first call reads the UUID from a file under the given home directory. If the file does not
 * exist, it generates a time-based UUID and writes it there.
 */
package net.nordarel.agent.common;

import com.fasterxml.uuid.Generators;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Class reads or creates for you current instance identity stored in file.
 */
public class InstanceIdentity {
    private final static Logger log = Logger.getLogger(InstanceIdentity.class);

    private static UUID serverUuid = null;

    public static UUID getServerUuid(String nw2home) throws IOException {
        // After caching, the nw2home argument is ignored, so a later call with another home still
        // returns the first UUID.
        if (serverUuid != null)
            return serverUuid;
        String idFilePath = getServerUUIDFilePath(nw2home);
        Path dataDir = Paths.get(idFilePath).getParent();
        // Creates the parent directory so that the write below can succeed on a fresh home.
        Files.createDirectories(dataDir);
        try {
            String content = readFile(idFilePath);
            // Only the first line is used, trimmed. Malformed content throws from fromString and
            // leaves the cache null, so the next call reads the file again.
            serverUuid = UUID.fromString(content.trim());
            log.info("Using stored UUID " + serverUuid);
        } catch (NoSuchFileException e) {
            serverUuid = Generators.timeBasedGenerator().generate();
            writeToFile(idFilePath, serverUuid);
            log.warn("Created new UUID " + serverUuid);
        }
        return serverUuid;
    }

    private static String getServerUUIDFilePath(String nw2home) {
        return nw2home + "/" + Constants.serverIdentifierFileName;
    }

    private static void writeToFile(String idFilePath, UUID uuid) throws IOException {
        Files.write(Paths.get(idFilePath), uuid.toString().getBytes());
    }

    private static String readFile(String filePath) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(filePath));
        return lines.get( 0 );
    }
}
