/*
 * Checks that after setLogPath, each logged publisher call appends a timestamped line to one file
 * in the given folder.
 */
package com.prirara.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** After setLogPath, the publisher's log lines land in one file in that folder. */
@RunWith(RobolectricTestRunner.class)
public class PublisherLogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void setLogPathWritesTheLogFile() throws Exception {
        // The folder is not created here, so listFiles below returns null unless the publisher
        // creates it.
        File dir = new File(tmp.getRoot(), "sspslog");
        LivePublisher publisher = new LivePublisher();
        publisher.setLogPath(dir.getAbsolutePath() + File.separator);
        publisher.stopCamera();
        publisher.resumeCamera();

        File[] logs = dir.listFiles();
        assertEquals(1, logs.length);
        // The name is 14 digits plus .txt. The content must be exactly two CRLF lines in call
        // order, each prefixed by 14 bracketed digits.
        assertTrue(logs[0].getName().matches("\\d{14}\\.txt"));
        String text = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.matches("(?s)\\[\\d{14}]stopCamera\r\n\\[\\d{14}]resumeCamera\r\n"));
    }
}
