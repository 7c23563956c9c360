/*
 * Turns a WebVTT stream into a CaptionFile for searching. parse checks the signature and skips the
 * header, then gathers non-blank lines into blocks. Each block goes to addCue at every blank line
 * and once more at the end. addCue converts the cue start with toMillis and joins, strips and
 * unescapes the text; a block it cannot use adds nothing.
 */
package subtitles;

import app.captions.Caption;
import captions.CaptionFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WebVTT parser for caption search: each cue becomes a Caption with its start in ms and its text
 * lines joined by a space, markup removed.
 */
public final class SubtitleParser {
    private static final Pattern TIMING = Pattern.compile("^(\\S+)\\s+-->\\s+(\\S+)");
    private static final Pattern TIME = Pattern.compile("^(?:(\\d+):)?([0-5]\\d):([0-5]\\d)\\.(\\d{3})$");

    public SubtitleParser() {
    }

    /**
     * Reads and closes the stream. Blocks are separated by blank lines; a block without a valid
     * timing line (NOTE, STYLE, REGION or a malformed cue) is skipped. Not WebVTT: IOException.
     */
    public CaptionFile parse(InputStream inputStream) throws IOException {
        List<Caption> captions = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line = reader.readLine();
            // A leading byte order mark is removed before the signature check, so a file saved
            // with one still parses.
            if (line == null || !line.replace("\uFEFF", "").startsWith("WEBVTT")) {
                throw new IOException("not a WebVTT file");
            }
            // the header block ends at the first blank line
            while (line != null && !line.trim().isEmpty()) {
                line = reader.readLine();
            }
            List<String> block = new ArrayList<>();
            // The loop starts on the blank line that closed the header, so its first addCue sees
            // an empty block and adds nothing.
            while (line != null) {
                if (line.trim().isEmpty()) {
                    addCue(block, captions);
                    block.clear();
                } else {
                    block.add(line);
                }
                line = reader.readLine();
            }
            addCue(block, captions);
        }
        return new CaptionFile(captions);
    }

    private static void addCue(List<String> block, List<Caption> captions) {
        // the timing line comes first, or second after a cue identifier
        for (int i = 0; i < Math.min(2, block.size()); i++) {
            Matcher m = TIMING.matcher(block.get(i));
            if (m.find()) {
                long start = toMillis(m.group(1));
                // Both ends must parse even though only the start is kept; a cue with no text
                // lines still yields a caption with empty text.
                if (start < 0 || toMillis(m.group(2)) < 0) return;
                StringBuilder text = new StringBuilder();
                for (String s : block.subList(i + 1, block.size())) {
                    if (text.length() > 0) text.append(' ');
                    text.append(s.trim());
                }
                // Tags are removed before unescaping, so an escaped "&lt;b&gt;" survives as the
                // text "<b>".
                captions.add(new Caption(start, unescape(text.toString().replaceAll("<[^>]*>", ""))));
                return;
            }
        }
    }

    /** [hh:]mm:ss.ttt in ms, -1 when malformed. */
    private static long toMillis(String time) {
        Matcher m = TIME.matcher(time);
        if (!m.matches()) return -1;
        long hours = m.group(1) != null ? Long.parseLong(m.group(1)) : 0;
        // Example: "01:02.500" has no hour group, giving (0 * 60 + 1) * 60 + 2 = 62 seconds, so
        // 62000 + 500 = 62500 ms.
        return ((hours * 60 + Long.parseLong(m.group(2))) * 60 + Long.parseLong(m.group(3))) * 1000
                + Long.parseLong(m.group(4));
    }

    private static String unescape(String text) {
        // &amp; goes last, so "&amp;lt;" becomes "&lt;" and is not unescaped twice.
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ").replace("&amp;", "&");
    }
}
