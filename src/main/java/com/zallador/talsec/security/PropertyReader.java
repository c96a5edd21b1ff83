/*
 * Resolves a name in two stages: read first treats it as a path and returns the whole file as
 * UTF-8 text, and only when no readable regular file exists does it fall back to getProperty.
 * getProperty calls android.os.SystemProperties.get through reflection. Both paths turn every
 * failure into null, so callers need to test only for null.
 */
package com.zallador.talsec.security;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads what the checks look up: a file's text where the name is a readable file, else a system property.
 */
public final class PropertyReader {

    private PropertyReader() {
    }

    /** The text of the file, or the system property of that name; null where there is nothing. */
    public static String read(String name) {
        File file = new File(name);
        if (file.isFile() && file.canRead()) {
            try {
                return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            } catch (IOException e) {
                return null;
            }
        }
        return getProperty(name);
    }

    /** The system property, or null where it is unset or can't be read. */
    public static String getProperty(String name) {
        try {
            // Any failure to find the class or method, or any exception from the invoked call,
            // lands in the catch below.
            Object value = Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, name);
            // An empty value is treated the same as an unset property.
            return value == null || value.toString().isEmpty() ? null : value.toString();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
