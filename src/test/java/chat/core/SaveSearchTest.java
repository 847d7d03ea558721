/*
 * Tests saving chats into dated folders and finding them again, both through the index and by date
 * alone when indexing is off. startSaving points the save and index paths at fresh temporary
 * folders before start(). chat() makes a two-person conversation that both people quit, so it gets
 * its final save. search() and open() wrap the Search and SearchResult commands. The last test
 * builds SaveEngine directly to check that options naming a missing folder are switched off.
 */
package chat.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import chat.commands.conversation.QuitConversation;
import chat.commands.engine.Search;
import chat.commands.engine.SearchResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class SaveSearchTest extends EngineTest {

    /**
     * 200 copies of "budget" joined by spaces, so an opened file must hold the full saved text to
     * contain it.
     */
    private static final String LONG_TEXT = String.join(" ", Collections.nCopies(200, "budget"));

    private File chats;

    /**
     * The index folder is created even when indexing is off, so the option never names a missing
     * folder.
     */
    private void startSaving(boolean indexing) throws Exception {
        chats = folder.newFolder("chats");
        options.saveChats = true;
        options.saveChatsAt = chats.getPath();
        options.indexChats = indexing;
        options.indexChatsAt = folder.newFolder("index").getPath();
        start();
    }

    private static void quit(Long id, Long userId) {
        QuitConversation quit = new QuitConversation();
        quit.conversationId = id;
        quit.userId = userId;
        exec(quit);
    }

    /** A chat between ann and bob that both leave, so the monitor gives it its final save. */
    private static void chat(String title, String text) {
        Long ann = user("ann");
        Long bob = user("bob");
        Long id = conversation(title, ann, bob);
        say(id, ann, text);
        quit(id, ann);
        quit(id, bob);
    }

    private static Search search(String title, String messages, String participant, Date from, Date to) {
        Search search = new Search();
        search.searchTitle = title;
        search.searchMessages = messages;
        search.searchParticipant = participant;
        search.searchFrom = from;
        search.searchTo = to;
        return exec(search);
    }

    /**
     * Runs the result as a command. content holds the saved file text, or null when the file is
     * refused, as the ".." case below shows.
     */
    private static String open(SearchResult result) {
        return exec(result).content;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Waits for the one file saved today and returns it. */
    private File savedToday() throws Exception {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so a January chat is saved under month folder 0.
        File day = new File(chats, now.get(Calendar.YEAR) + "/" + now.get(Calendar.MONTH) + "/" + now.get(Calendar.DAY_OF_MONTH));
        // The save is not asserted at once; waitFor waits until exactly one file exists in today's
        // folder.
        waitFor(() -> day.listFiles().length == 1);
        return day.listFiles()[0];
    }

    @Test
    public void liveConversationIsSavedAndShutdownSavesItAgain() throws Exception {
        startSaving(false);
        Long ann = user("ann");
        Long bob = user("bob");
        Long id = conversation("plans", ann, bob);
        File saved = savedToday();
        // The saved file begins with the title followed by "-----".
        assertTrue(read(saved).startsWith("plans-----"));

        say(id, ann, "last words");
        // Shutdown writes the conversation again into the same file, so text said after the first
        // save appears in it.
        server.shutdown();
        server = null;
        assertTrue(read(saved).contains("last words"));
    }

    @Test
    public void indexedChatsAreFoundAndOpened() throws Exception {
        startSaving(true);
        chat("quarterly plans", LONG_TEXT);
        chat("quarterly review", "holidays");
        // Waits until both chats are searchable by their shared title word before making the exact
        // checks.
        waitFor(() -> search("quarterly", null, null, null, null).resultTotal == 2);

        Search byTitle = search("plans", null, null, null, null);
        assertEquals(1, byTitle.resultTotal);
        SearchResult found = byTitle.result.iterator().next();
        assertEquals("quarterly plans", found.title);
        assertTrue(found.fileSize >= 1);
        assertTrue(open(found).contains(LONG_TEXT));

        assertEquals("quarterly review", search(null, "holidays", null, null, null).result.iterator().next().title);
        // Participant "bob" matches both chats and the unknown "dan" matches none.
        assertEquals(2, search(null, null, "bob", null, null).resultTotal);
        assertEquals(0, search(null, null, "dan", null, null).resultTotal);
        // A range of today to today finds both chats, while the epoch date matches nothing.
        assertEquals(2, search(null, null, null, new Date(), new Date()).resultTotal);
        assertEquals(0, search(null, null, null, new Date(0), new Date(0)).resultTotal);

        Search paged = new Search();
        paged.searchTitle = "quarterly";
        // pagedStart counts from 1. Start 2 with room for 5 returns only the second of the two
        // matches, and resultTotal is the size of that page (1), not the number of matches (2).
        paged.pagedStart = 2;
        paged.pagedAmount = 5;
        SearchResult second = exec(paged).result.iterator().next();
        assertEquals(1, paged.resultTotal);
        // Start 1 with amount 1 returns the other chat, so the two pages do not overlap.
        paged.pagedStart = 1;
        paged.pagedAmount = 1;
        assertEquals(1, exec(paged).resultTotal);
        assertNotEquals(second.title, paged.result.iterator().next().title);
        // A search with no criteria, starting at 2, also returns a page of one.
        Search all = new Search();
        all.pagedStart = 2;
        assertEquals(1, exec(all).resultTotal);

        SearchResult outside = new SearchResult();
        // A path that climbs out of the chats folder with ".." is refused, and open returns null.
        outside.file = "/../index/segments_1";
        assertNull(open(outside));
    }

    @Test
    public void chatWhoseFileCannotBeWrittenIsNotIndexed() throws Exception {
        startSaving(true);
        Long ann = user("ann");
        Long bob = user("bob");
        Long id = conversation("lost", ann, bob);
        File saved = savedToday();
        // Putting a folder in place of the saved file makes the final save after both quits fail.
        assertTrue(saved.delete() && saved.mkdir());
        quit(id, ann);
        quit(id, bob);
        waitFor(() -> ServerEngine.getInstance().getConversation(id) == null);
        chat("kept", "holidays");
        waitFor(() -> search("kept", null, null, null, null).resultTotal == 1);
        // Only "kept" is in the index: the chat whose file could not be written adds no entry.
        assertEquals(1, search(null, null, null, null, null).resultTotal);
    }

    @Test
    public void withoutIndexChatsAreFoundByDate() throws Exception {
        startSaving(false);
        chat("plans", LONG_TEXT);
        List<SearchResult> found = new ArrayList<>();
        waitFor(() -> {
            // found is refilled on each try, so the checks after the wait see only the latest
            // result.
            found.clear();
            found.addAll(search(null, null, null, new Date(), new Date()).result);
            return found.size() == 1 && open(found.get(0)).contains(LONG_TEXT);
        });
        // Without an index, the title comes from the saved file and includes its "-----" marker.
        assertEquals("plans-----", found.get(0).title);
        assertTrue(found.get(0).fileSize >= 1);
        // A start date one day ahead leaves out today's file.
        Date tomorrow = new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000);
        assertEquals(0, search(null, null, null, tomorrow, null).resultTotal);
    }

    @Test
    public void startUpTurnsOffWhatHasNoFolder() throws Exception {
        // This folder is never created, so it stays missing for both checks.
        String missing = new File(folder.getRoot(), "missing").getPath();
        ServerEngine.Options noSaveFolder = new ServerEngine.Options();
        noSaveFolder.saveChats = true;
        noSaveFolder.saveChatsAt = missing;
        noSaveFolder.indexChats = true;
        noSaveFolder.indexChatsAt = folder.getRoot().getPath();
        noSaveFolder.doUnattendedRequestLog = true;
        noSaveFolder.unattendedRequestLogPath = missing;
        // The engine argument is null. Only the options object is inspected afterwards: saving and
        // the request log point at the missing folder, and all three features are switched off,
        // indexing included even though its own folder exists.
        new SaveEngine(null, noSaveFolder);
        assertFalse(noSaveFolder.saveChats);
        assertFalse(noSaveFolder.indexChats);
        assertFalse(noSaveFolder.doUnattendedRequestLog);

        ServerEngine.Options noIndexFolder = new ServerEngine.Options();
        noIndexFolder.saveChats = true;
        noIndexFolder.saveChatsAt = folder.getRoot().getPath();
        noIndexFolder.indexChats = true;
        noIndexFolder.indexChatsAt = missing;
        // With the save folder present and only the index folder missing, only indexing is
        // switched off.
        new SaveEngine(null, noIndexFolder);
        assertTrue(noIndexFolder.saveChats);
        assertFalse(noIndexFolder.indexChats);
    }
}
