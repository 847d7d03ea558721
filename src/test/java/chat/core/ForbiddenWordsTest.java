/*
 * Checks masking of forbidden words. Two tests send a message through a started engine using a
 * words file with a # line and the word darn, one with each filter type. A third test calls both
 * filter classes directly.
 */
package chat.core;

import static org.junit.Assert.assertEquals;

import chat.core.ServerEngine.ForbiddenWordsFilterType;
import chat.core.forbiddenWords.RegexpInMsgForbiddenWordsFilter;
import chat.core.forbiddenWords.SearchInSetForbiddenWordsFilter;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ForbiddenWordsTest extends EngineTest {

    /** Sends the text through NewMessage with the words file in force and returns what the other user reads. */
    private String filtered(ForbiddenWordsFilterType type, String text) throws Exception {
        File words = folder.newFile("words.txt");
        try (FileWriter out = new FileWriter(words)) {
            // The expected outputs show the # line adds no words: is stays unmasked.
            out.write("# darn is forbidden\ndarn\n");
        }
        options.forbiddenWordsFilterType = type;
        options.forbiddenWordsPath = words.getPath();
        start();
        Long ann = user("ann");
        Long bob = user("bob");
        Long id = conversation("words", ann, bob);
        say(id, ann, text);
        return messages(id, bob).get(0).message;
    }

    @Test
    public void searchSetAndRegExpMaskMessages() throws Exception {
        options.forbiddenRegExp = "\\d{3}";
        // SEARCHSET masks Darn despite its capital, and with forbiddenRegExp set it also masks
        // 555; both come out as four asterisks.
        assertEquals("****, call ****.", filtered(ForbiddenWordsFilterType.SEARCHSET, "Darn, call 555."));
    }

    @Test
    public void regexpFilterMasksMessages() throws Exception {
        // REGEXPMSG also masks darn inside darned, so darned becomes ****ed.
        assertEquals("**** it is ****ed.", filtered(ForbiddenWordsFilterType.REGEXPMSG, "Darn, it is darned."));
    }

    @Test
    public void filterRules() {
        Set<String> words = new HashSet<>(Arrays.asList("darn"));
        SearchInSetForbiddenWordsFilter set = new SearchInSetForbiddenWordsFilter(words, "#");
        // The set filter matches whole words regardless of case between punctuation: DARN, the
        // darn in parentheses, and both halves of darn.Darn become ####. darned stays, and the
        // surrounding punctuation is kept.
        assertEquals("¡####! (####) ####.#### darned", set.filterMessage("¡DARN! (darn) darn.Darn darned"));
        // Text without a forbidden word comes back unchanged.
        assertEquals("..a..", set.filterMessage("..a.."));
        RegexpInMsgForbiddenWordsFilter regexp = new RegexpInMsgForbiddenWordsFilter(words, "#");
        // Unlike the set filter, this one also removes the ¡ and ! around DARN, and it masks
        // inside darned.
        assertEquals("#### say ####ed", regexp.filterMessage("¡DARN! say darned"));
    }
}
