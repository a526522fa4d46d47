/*
 * Tests TalkProhibitedWords' masking, in which each listed word in a text is replaced by one mask
 * character per letter. The first test uses the words loaded at init, then waits for the newer
 * words file to be downloaded and checks that a fresh instance masks its words as well. The other
 * tests set the word list directly through initProhibitedStates with "#" as the mask; they check
 * the whole-word switch, choosing words by the message's language, and TalkUtils reading a stream
 * whole.
 */
package com.zalvovan.talk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalvovan.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import standin.ProhibitedWordsStandIn;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class TalkProhibitedWordsTest {

    /** The shipped file masks its words; after the refresh downloads the newer file, its words too. */
    @Test
    public void convertMasksShippedThenDownloadedWords() throws Exception {
        Activity activity = TestSession.start();
        TalkProhibitedWords prohibitedWords = new TalkProhibitedWords();
        prohibitedWords.init();
        // Each masked word keeps its length: "flerk" gives five asterisks and "Grumbo" six. A word
        // missing from the shipped list, like "blarg" here, is left unchanged.
        assertEquals("you *****, ******!", prohibitedWords.convert("you flerk, Grumbo!", "en"));
        assertEquals("blarg", prohibitedWords.convert("blarg", "en"));

        // Polls until TalkDataManager records the downloaded file's name, which marks the refresh
        // as done.
        assertTrue(StandIns.waitFor(() -> ProhibitedWordsStandIn.FILE_NAME.equals(TalkDataManager.getProhibitedFileName(activity))));
        TalkProhibitedWords restarted = new TalkProhibitedWords();
        restarted.init();
        // Only a new instance is checked, after its init has read the downloaded list, in which
        // "blarg" now appears too.
        assertEquals("***** *****", restarted.convert("blarg flerk", "en"));
    }

    /** A message in another language than the device's is masked with that language's words. */
    @Test
    public void convertUsesTheMessageLanguage() throws Exception {
        TestSession.start();
        Locale deviceLocale = Locale.getDefault();
        byte[] states = "blarg\n".getBytes(StandardCharsets.UTF_8);
        // The global list holds only "blarg" and the device locale is Korean. If "flerk" in an
        // "en" message is still masked, init and convert must have taken the English words.
        TalkProhibitedWords.initProhibitedStates(false, states, states.length, "#");
        Locale.setDefault(Locale.KOREA);
        try {
            TalkProhibitedWords prohibitedWords = new TalkProhibitedWords();
            prohibitedWords.init();
            assertEquals("you *****", prohibitedWords.convert("you flerk", "en"));
        } finally {
            Locale.setDefault(deviceLocale);
        }
    }

    /** The states are read whole from a stream that holds more than it reports available. */
    @Test
    public void statesReadWhole() {
        byte[] states = "flerk\nblarg\n".getBytes(StandardCharsets.UTF_8);
        // A SequenceInputStream's available() reports only the current part, here 6 of the 12
        // bytes. The whole array coming back shows the reader does not stop at that count.
        InputStream stream = new SequenceInputStream(new ByteArrayInputStream(states, 0, 6), new ByteArrayInputStream(states, 6, 6));
        assertArrayEquals(states, TalkUtils.getByteArrayFromInputStream(stream));
    }

    /** Whole words only where asked; substrings otherwise. */
    @Test
    public void wholeWordsOrSubstrings() {
        byte[] states = "flerk\n".getBytes(StandardCharsets.UTF_8);
        TalkProhibitedWords.initProhibitedStates(false, states, states.length, "#");
        // The whole-word switch is static, so it stays in force for later parseText calls until it
        // is set again.
        TalkProhibitedWords.setOnlyWholeWords(true);
        // With whole words only, "flerky" keeps its letters and the lone "flerk" becomes "#####".
        // Without it, the "flerk" inside "flerky" is masked too, leaving the trailing "y".
        assertEquals("flerky #####", TalkProhibitedWords.parseText("flerky flerk"));
        TalkProhibitedWords.setOnlyWholeWords(false);
        assertEquals("#####y #####", TalkProhibitedWords.parseText("flerky flerk"));
    }
}
