/*
 * Feeds SubtitleParser WebVTT text as a UTF-8 stream and checks the captions it returns. The
 * header, the NOTE block and cue settings are skipped, a cue with unparsable timing is dropped,
 * voice tags and entities are removed, and the lines of one cue join with a space. Input without
 * the WEBVTT header is refused with IOException.
 */
package subtitles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.captions.Caption;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class SubtitleParserTest {

    private static List<Caption> parse(String vtt) throws IOException {
        return new SubtitleParser().parse(new ByteArrayInputStream(vtt.getBytes(StandardCharsets.UTF_8)))
                .getCaptions();
    }

    @Test
    public void readsTwoCuesAndSkipsTheMalformedBlock() throws IOException {
        List<Caption> captions = parse("WEBVTT - sample\nKind: captions\n\n"
                + "NOTE written by hand\n\n"
                + "intro\n00:01.250 --> 00:04.000 align:start\n<v Ann>Hello &amp; welcome</v>\nto the show\n\n"
                + "00:05.000 --> later\nbroken timing\n\n"
                + "01:02:03.500 --> 01:02:05.000\nSecond cue\n");

        assertEquals(2, captions.size());
        // 00:01.250 is mm:ss.fff, so 1250 ms; 01:02:03.500 is 3600000 + 120000 + 3000 + 500 =
        // 3723500 ms.
        assertEquals(1250, captions.get(0).getStartTime());
        assertEquals("Hello & welcome to the show", captions.get(0).getText());
        assertEquals(3723500, captions.get(1).getStartTime());
        assertEquals("Second cue", captions.get(1).getText());
    }

    @Test
    public void rejectsAFileThatIsNotWebVtt() {
        // SRT-style input, with a cue number and comma millisecond separators, has no WEBVTT
        // header.
        assertThrows(IOException.class, () -> parse("1\n00:00:01,000 --> 00:00:02,000\nSRT text\n"));
    }
}
