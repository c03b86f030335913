/*
 * Builds two short MP4 files with ffmpeg, joins them with Mp4Parser.mergeVideos, and reads the
 * result with ffprobe. Each stream must last about 0.8 s, the sum of the 0.5 s and 0.3 s inputs.
 * The video must hold 8 frames, and the returned file must lie inside the folder passed as output.
 */
package com.prirara.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Scanner;

/** Mp4Parser.mergeVideos joins MP4 files into one that lasts as long as they do together. */
public class Mp4ParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A 64x64 H.264 + AAC file of the given length, made by ffmpeg. */
    private String mp4(String name, double seconds) throws Exception {
        File f = tmp.newFile(name);
        // The inputs are a 10 fps test pattern and a sine tone. -shortest ends the file at the
        // shorter stream, and inheritIO shows ffmpeg errors in the test output.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=size=64x64:rate=10:duration=" + seconds, "-f", "lavfi", "-i", "sine=duration=" + seconds,
                "-c:v", "libx264", "-c:a", "aac", "-shortest", f.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        return f.getPath();
    }

    @Test
    public void mergedFileHoldsBothInOrder() throws Exception {
        File out = new File(tmp.getRoot(), "merged");
        String merged = Mp4Parser.mergeVideos(new String[]{mp4("a.mp4", 0.5), mp4("b.mp4", 0.3)}, out.getPath());
        assertEquals(out.getAbsoluteFile(), new File(merged).getParentFile());
        // ffprobe prints fields in its own order, so each line reads codec, duration, frames.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-show_entries",
                "stream=codec_name,nb_read_frames,duration", "-of", "csv=p=0", merged).start();
        StringBuilder streams = new StringBuilder();
        for (Scanner s = new Scanner(p.getInputStream()); s.hasNextLine(); ) {
            String[] f = s.nextLine().split(",");
            streams.append(f[0]).append(' ');
            // 0.5 + 0.3 = 0.8 s, within 0.05.
            assertEquals(0.8, Double.parseDouble(f[1]), 0.05);
            if (f[0].equals("h264")) {
                // 10 fps × 0.8 s = 8 frames.
                assertEquals("8", f[2]);
            }
        }
        assertEquals(0, p.waitFor());
        // The aac stream must come before h264 in the merged file.
        assertEquals("aac h264 ", streams.toString());
    }
}
