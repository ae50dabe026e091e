package tw.com.renberio.cosmosaudio;

/**
 * This is the bookcase item class that stores the information in a book.
 */

public class BookItem {

    public static boolean isTrialBook(String bookID) {
        if (bookID == null)
            return false;

        // The ID must be longer than the suffix, so an ID of exactly "_50" is not a trial book;
        // "A1_50" is.
        if ( bookID.length() > 3 && bookID.substring(bookID.length()-3).compareTo(TRIAL_BOOK_MARK)==0 )
            return true;
        else
            return false;
    }

    public BookItem() {
    }

    // copy constructor
    public BookItem(BookItem book) {
        // This is a field-by-field copy; the Strings are immutable, so sharing them is harmless.
        bookID = book.bookID;
        bookTitleName = book.bookTitleName;
        bookIconName = book.bookIconName;
        bookTypeNo = book.bookTypeNo;
        obtainedTime = book.obtainedTime;
        isContentReady = book.isContentReady;
        readingTime = book.readingTime;
        bookNumber = book.bookNumber;
        bookISBN = book.bookISBN;
        bookVersion = book.bookVersion;
        bookFileSize = book.bookFileSize;
    }


    // Book IDs ending with this suffix are trial books.
    public static final String TRIAL_BOOK_MARK = "_50";

    // ------- Instance variables --------

    String bookID;
    String bookTitleName;
    String bookIconName;
    int bookTypeNo;
    String obtainedTime;
    boolean isContentReady;
    String readingTime;
    String bookNumber;
    String bookISBN;
    String bookVersion;
    /**
     * Read from a REAL column through a float, so very large sizes may lose precision.
     */
    float bookFileSize;
}
