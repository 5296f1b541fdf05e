package com.vmware.stellar.common;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * The key=value settings read from a properties file.
 */
public class Settings {

    private final Properties moProperties = new Properties();

    /**
     * Loads the key=value lines of the file.
     *
     * @param file
     *            - the properties file
     * @throws IOException
     *             - if the file can't be read
     */
    public void readFrom(File file) throws IOException {
        try (Reader reader = new FileReader(file)) {
            moProperties.load(reader);
        }
    }

    /**
     * @return the settings read so far
     */
    public Properties asProperties() {
        return moProperties;
    }
}
