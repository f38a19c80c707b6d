package org.obvibex.railtrackr.pc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IOToolsTest {
    @Test
    void readsEveryFileOfAFolderAndTheLabelsFile(@TempDir Path dir) throws Exception {
        Path tracks = Files.createDirectory(dir.resolve("tracks"));
        Files.writeString(tracks.resolve("a"), "AREAID\r\nY1");
        Files.createDirectory(tracks.resolve("sub"));
        Files.writeString(dir.resolve("labels"), "Y1, 12, 0, 0, L");

        assertEquals("AREAID\nY1\n", IOTools.concatFilesFromFilesystem(tracks.toString()));
        assertEquals("Y1, 12, 0, 0, L\n", IOTools.readFileFromFilesystem(dir + "/labels"));
        assertThrows(FileNotFoundException.class, () -> IOTools.concatFilesFromFilesystem(dir + "/none"));
        assertThrows(NotDirectoryException.class, () -> IOTools.concatFilesFromFilesystem(dir + "/labels"));
        assertThrows(FileNotFoundException.class, () -> IOTools.readFileFromFilesystem(dir + "/none"));
    }

    @Test
    void readsTheBundledLayout() {
        String tracks = IOTools.concatFilesFromResourceDirectory("tracks");
        assertTrue(tracks.contains("COORD_OFFSET\n240,2\n"), tracks);
        assertTrue(IOTools.concatFilesFromResourceDirectory("signals").startsWith("12,Y1,0,0\n"));
        assertTrue(IOTools.concatFilesFromResourceDirectory("routes").contains("14,30,Y1,4,0\n"));
        assertTrue(IOTools.readFileFromResource("labels").startsWith("Y1, 14, 0, -1, Demo Junction\n"));
    }
}
