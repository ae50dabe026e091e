/*
 * Each XML case builds a handler, feeds it a string through parse, then reads the handler's
 * getters. DAO cases open a DAO on a named database file, call it step by step and close it. Unzip
 * cases build archives with the zip helper inside a TemporaryFolder and pass their paths to a new
 * BookshelfFragment.
 */
package tw.com.renberio.cosmosaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.SAXParserFactory;

import tw.com.ralvotra.utility.FileUtility;

/** The rules under the jobs: the XML the store sends, the two databases, trial books and unzipping. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
    /**
     * Gives each zip its own new subfolder, deleted after the test, so unpacked folders never
     * collide.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Runs a namespace-aware SAX reader over the string; the handler receives the events and keeps
     * what it builds, so callers read results from the handler afterwards.
     */
    private static void parse(String xml, DefaultHandler handler) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));
    }

    @Test
    public void tableOfContentsNestsSublessonsAndNumbersTracksInOrder() throws Exception {
        AudioBookXmlHandler handler = new AudioBookXmlHandler();
        // The lesson before contents sits outside it and is not counted, which is why only two
        // top-level lessons are expected.
        parse("<book><lesson><lessontitle>Outside</lessontitle><filename>x</filename></lesson>"
                + "<contents><titlename>T</titlename>"
                + "<lesson><lessontitle>A</lessontitle>"
                + "<sublesson><lessontitle>A1</lessontitle>"
                + "<sublesson><lessontitle>A1a</lessontitle><filename>t1</filename></sublesson>"
                + "<sublesson><lessontitle>A1b</lessontitle><filename>t2</filename></sublesson></sublesson>"
                + "<sublesson><lessontitle>A2</lessontitle><filename>t3</filename></sublesson></lesson>"
                + "<lesson><lessontitle>B</lessontitle><filename>t4</filename></lesson></contents></book>", handler);

        ArrayList<AudioBookLessonItem> lessons = handler.getArrayOfLessons();
        assertEquals("T", handler.getTitleName());
        assertEquals(2, lessons.size());
        AudioBookLessonItem a1 = lessons.get(0).arrayOfSubLessonItems.get(0);
        assertEquals("A1", a1.lessonTitle);
        // Depth sets the level: lessons are 0, sublessons 1, and sublessons inside those 2.
        assertEquals(1, a1.lessonLevel);
        assertEquals(2, a1.arrayOfSubLessonItems.get(1).lessonLevel);
        assertEquals("t2", a1.arrayOfSubLessonItems.get(1).lessonFilename);
        // Order numbers run across all depths over entries with a file: t1 is 1, t2 is 2, A2's t3
        // is 3 and B's t4 is 4.
        assertEquals(2, a1.arrayOfSubLessonItems.get(1).lessonOrderNo);
        assertEquals(3, lessons.get(0).arrayOfSubLessonItems.get(1).lessonOrderNo);
        assertEquals(4, lessons.get(1).lessonOrderNo);
        assertEquals(0, lessons.get(1).lessonLevel);
    }

    @Test
    public void storeXmlGivesTheBookAndThePromosInsideTheirRoot() throws Exception {
        StoreBookDataHandler book = new StoreBookDataHandler();
        // Fields are read only inside mebooks; bookType 2 becomes the type number, and the
        // non-numeric filesize "about 5" gives 0.
        parse("<mebooks><bid>AB9_50</bid><bookName>N</bookName><bookType>2</bookType><bookNumber>9</bookNumber>"
                + "<isbn>978</isbn><bookVersion>3</bookVersion><filesize>about 5</filesize></mebooks>", book);
        assertEquals("AB9_50", book.getBookItem().bookID);
        assertEquals(2, book.getBookItem().bookTypeNo);
        assertEquals("978", book.getBookItem().bookISBN);
        assertEquals(0f, book.getBookItem().bookFileSize, 0f);
        // Reused on a document with another root, the handler yields null, so a book from an
        // earlier parse is not kept.
        parse("<other><bid>X</bid></other>", book);
        assertNull(book.getBookItem());

        PromoListDataHandler promos = new PromoListDataHandler();
        // The promo outside mebooks is skipped; the one inside gets its picture name and link, and
        // bannerUrl becomes the base URL.
        parse("<list><promo><pic>out.png</pic></promo><mebooks><bannerUrl>http://h/b/</bannerUrl>"
                + "<promo><pic>p.png</pic><linkUrl>http://h/p</linkUrl></promo></mebooks></list>", promos);
        assertEquals("http://h/b/", promos.getBaseUrl());
        assertEquals(1, promos.getPromotionList().size());
        assertEquals("p.png", promos.getPromotionList().get(0).bannerName);
        assertEquals("http://h/p", promos.getPromotionList().get(0).linkUrl);
    }

    @Test
    public void onlyIdsEndingInTheMarkAreTrialBooks() {
        // An id is a trial only when something comes before the exact ending _50: a bare _50, a
        // longer _500 and null all fail.
        assertTrue(BookItem.isTrialBook("A1_50"));
        assertFalse(BookItem.isTrialBook("_50"));
        assertFalse(BookItem.isTrialBook("A1_500"));
        assertFalse(BookItem.isTrialBook(null));
    }

    @Test
    public void bookcaseKeepsOneRowPerBookAndSortsByTime() {
        // The rows added here are visible to this DAO on bookcase.sqlite: inserting AB2001 again
        // returns -1 and the count stays at two.
        BookItem older = AppTestSupport.addBook("AB2001", "Older", false);
        AppTestSupport.addBook("AB3001", "Newer", false);
        BookCaseDAO dao = new BookCaseDAO(AppTestSupport.context(), "bookcase.sqlite");
        dao.open();
        assertEquals(-1, dao.insert(older));
        assertEquals(2, dao.getBookCount());
        // Both orders put the latest first: AB3001 leads by reading time until AB2001 gets a later
        // one, and it still leads by obtained time because it was added second.
        assertEquals("AB3001", dao.getAllBooksOrderByReadingTime().get(0).bookID);
        assertTrue(dao.setBookReadingTime("AB2001", "20300101000000"));
        assertEquals("AB2001", dao.getAllBooksOrderByReadingTime().get(0).bookID);
        assertEquals("AB3001", dao.getAllBooksOrderByObtainedTime().get(0).bookID);
        // Updating an id that has no row reports false, while removing an existing one reports
        // true.
        assertFalse(dao.setBookReadyState("ZZ0000", true));
        assertTrue(dao.removeBook("AB2001"));
        assertFalse(dao.isBookExisting("AB2001"));
        dao.close();
    }

    @Test
    public void bookmarksStepThroughTrackOrderPerBook() {
        BookmarkDAO dao = new BookmarkDAO(AppTestSupport.context(), "bookmarks.sqlite");
        dao.open();
        dao.insertBookmark("B1", "t9", 9);
        dao.insertBookmark("B1", "t2", 2);
        dao.insertBookmark("B1", "t5", 5);
        dao.insertBookmark("B2", "t3", 3);
        // The first track is the lowest number bookmarked for B1, which is 2, whatever order the
        // rows went in.
        assertEquals(2, dao.getFirstTrackNo("B1"));
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("ar")); // a device that writes numbers in Arabic digits
        try {
            // Under Arabic digits the next track after 5 must still be 9, so the lookup must not
            // depend on locale number formatting.
            assertEquals(9, dao.getNextTrackNo("B1", 5));
        } finally {
            // Restored in finally so later tests run with the original default locale.
            Locale.setDefault(locale);
        }
        // With no bookmark past 9, the result is 0.
        assertEquals(0, dao.getNextTrackNo("B1", 9));
        assertTrue(dao.removBookmark("B1", "t5"));
        // With t5 removed, the step from 2 goes straight to 9.
        assertEquals(9, dao.getNextTrackNo("B1", 2));
        assertTrue(dao.clearBookmarksOfBook("B1"));
        assertEquals(0, dao.getBookmarkCountOfBook("B1"));
        // Clearing B1 leaves B2's bookmark in place.
        assertTrue(dao.isBookmarkedTrack("B2", "t3"));
        dao.close();
    }

    /**
     * Each call writes AB1.zip in a fresh folder. Names ending in / become empty directory
     * entries, and every other entry holds its own name as UTF-8 bytes, so content checks can
     * compare against the name.
     */
    private File zip(String... entryNames) throws Exception {
        File file = new File(mFolder.newFolder(), "AB1.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : entryNames) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) out.write(name.getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void unzippingFillsTheBooksFolderAndRefusesEntriesOutsideIt() throws Exception {
        File good = zip("AB1.xml", "t1.mp3", "art/", "art/c.png", "notes/n.txt");
        // The zip unpacks next to itself into a folder named after it without its extension, AB1
        // here.
        assertTrue(new BookshelfFragment().unzipZippedFile(good.getPath()));
        assertEquals("t1.mp3", new String(java.nio.file.Files.readAllBytes(new File(good.getParent(), "AB1/t1.mp3").toPath()), "UTF-8"));
        assertTrue(new File(good.getParent(), "AB1/art/c.png").isFile());
        // notes/n.txt has no directory entry of its own, yet its parent folder is still created.
        assertTrue(new File(good.getParent(), "AB1/notes/n.txt").isFile());
        // getPureFilename keeps the last segment even with a dot in the parent name, and getPath
        // of a bare name gives ".".
        assertEquals("AB1", FileUtility.getPureFilename("/d.x/AB1"));
        assertEquals(".", FileUtility.getPath("AB1.zip"));

        File evil = zip("AB1.xml", "../escaped.txt");
        // An entry that climbs out with ../ makes the unzip return false, and nothing lands beside
        // the zip.
        assertFalse(new BookshelfFragment().unzipZippedFile(evil.getPath()));
        assertFalse(new File(evil.getParent(), "escaped.txt").exists());
        // A path with no file also gives false rather than throwing.
        assertFalse(new BookshelfFragment().unzipZippedFile(new File(mFolder.getRoot(), "none.zip").getPath()));
    }
}
