/*
 * Reads text from files on disk or from classpath resources and returns it as one string, with
 * each line ended by a newline. The directory methods loop over a listing and call the single file
 * readers for each entry, so their output is the files joined in the order the listing gives.
 * Directory scans are not recursive on disk, but the resource pattern also matches nested resource
 * paths.
 */
package org.obvibex.railtrackr.pc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.NotDirectoryException;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.reflections.Reflections;
import org.reflections.scanners.Scanners;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;

class IOTools {
    static String readFileFromFilesystem(String path) throws FileNotFoundException, NotDirectoryException {
        File file = new File(path);
        return readFileFromFilesystem(file);
    }

    private static String readFileFromFilesystem(File file) throws FileNotFoundException, NotDirectoryException {
            final StringBuilder output = new StringBuilder();

            // Scanner throws FileNotFoundException when the file is missing or can't be opened.
            Scanner scanner = new Scanner(file);

            while (scanner.hasNextLine()) {
                // Rejoining lines with "\n" turns CRLF line ends into LF and adds a final newline;
                // an empty file yields an empty string.
                output.append(scanner.nextLine()).append("\n");
            }
            scanner.close();

            return output.toString();
    }

    static String concatFilesFromFilesystem(String path) throws FileNotFoundException, NotDirectoryException {
        final StringBuilder output = new StringBuilder();

        final File folder = new File(path);

        if (!folder.exists()) {
            throw new FileNotFoundException(path);
        }

        if (!folder.isDirectory()) {
            throw new NotDirectoryException(path);
        }

        // listFiles gives no guaranteed order, so the order of the joined files may vary across
        // filesystems.
        final File[] fileList = folder.listFiles();

        if (fileList == null) {
            throw new FileNotFoundException("Failed to open directory");
        }

        for (final File f : fileList) {
            // Subdirectories and other non-file entries are skipped, so nested files are not read.
            if (f.isFile()) {
                /* Read file */
                output.append(readFileFromFilesystem(f));
            }
        }
        return output.toString();
    }

    static String readFileFromResource(String resourceName) {
        final StringBuilder result = new StringBuilder();
        final ClassLoader loader = IOTools.class.getClassLoader();
        // getResourceAsStream returns null for a missing resource, and the Scanner constructor
        // then throws NullPointerException.
        final InputStream resource = loader.getResourceAsStream(resourceName);
        final Scanner scanner = new Scanner(resource);

        while (scanner.hasNextLine()) {
            final String line = scanner.nextLine();
            result.append(line).append("\n");
        }
        scanner.close();
        return result.toString();
    }

    static String concatFilesFromResourceDirectory(String path) {
        final StringBuilder output = new StringBuilder();

        Reflections reflections = new Reflections(new ConfigurationBuilder()
                .addUrls(ClasspathHelper.forPackage("org.obvibex.railtrackr"))
                .setScanners(Scanners.Resources));
        // The path is used as a regex, so any metacharacters in it act as a pattern; the trailing
        // ".*" also matches resources in deeper subdirectories.
        Pattern pattern = Pattern.compile(path + "/.*");
        Set<String> resourceList = reflections.getResources(".*");
        for (String file : resourceList) {
            Matcher matcher = pattern.matcher(file);
            if (matcher.matches()) {
                output.append(readFileFromResource(file));
                // The extra newline keeps the last line of one resource apart from the first line
                // of the next, adding a blank line between them.
                output.append('\n');
            }
        }

        return output.toString();
    }

}
