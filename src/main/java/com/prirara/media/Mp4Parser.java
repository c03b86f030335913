/*
 * Concatenates several MP4 files into one new file using mp4parser. Each existing input becomes a
 * Movie, and its sound and video tracks are joined, kind by kind, into AppendTracks.
 * DefaultMp4Builder then writes the result into the output directory. The method returns the new
 * file's absolute path, the single input's own path, or null.
 */
package com.prirara.media;

import com.googlecode.mp4parser.BasicContainer;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class Mp4Parser {
    public static String mergeVideos(String videos[], String output) {
        File outputDir = new File(output);
        // The directory is created before the input checks, so it exists even when null is
        // returned.
        outputDir.mkdirs();

        if (videos == null || videos.length == 0) {
            return null;
        }

        // A single input is returned as it is, with no copy written.
        if (videos.length == 1) {
            return videos[0];
        }

        // Missing files leave null slots at the end of the array, which the loop below skips.
        Movie[] inMovies = new Movie[videos.length];
        try {
            int index = 0;
            for (String v : videos) {
                File file = new File(v);
                if (file.exists()) {
                    inMovies[index++] = MovieCreator.build(file.getAbsolutePath());
                }
            }

            List<Track> videoTracks = new LinkedList<Track>();
            List<Track> audioTracks = new LinkedList<Track>();

            for (Movie m : inMovies) {
                if(m == null) {
                    continue;
                }
                for (Track t : m.getTracks()) {
                    // Only "soun" and "vide" handlers are kept; tracks with any other handler are
                    // not merged.
                    if (t.getHandler().equals("soun")) {
                        audioTracks.add(t);
                    }
                    if (t.getHandler().equals("vide")) {
                        videoTracks.add(t);
                    }
                }
            }

            Movie outputMovie = new Movie();

            // Each AppendTrack joins its tracks in input order, and audio is added to the movie
            // before video.
            if (audioTracks.size() > 0) {
                outputMovie.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            }
            if (videoTracks.size() > 0) {
                outputMovie.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            }

            if (outputMovie.getTracks() == null || outputMovie.getTracks().isEmpty()) {
                return null;
            }

            BasicContainer out = (BasicContainer) new DefaultMp4Builder().build(outputMovie);

            // The file is named by the current time in milliseconds.
            String outputVideo = new Date().getTime() + ".mp4";
            File outputFile = new File(outputDir, outputVideo);
            try (FileOutputStream fos = new FileOutputStream(outputFile);
                 FileChannel fc = fos.getChannel()) {
                fc.position(0);
                out.writeContainer(fc);
            }

            return outputFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
