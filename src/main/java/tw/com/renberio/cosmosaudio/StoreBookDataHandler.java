/*
 * SAX handler that turns a book description in XML into one BookItem. Opening the "mebooks" root
 * element creates a fresh item and marks the parser as inside it. Within that element, each known
 * child resets a text buffer, characters appends text to it, and the child's end tag copies the
 * buffer into the matching BookItem field. Names are compared by local name, ignoring case. The
 * result is read with getBookItem after parsing: it is null if no root element was seen, and with
 * several root elements only the last one survives.
 */
package tw.com.renberio.cosmosaudio;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StoreBookDataHandler extends DefaultHandler
{
    private final boolean DEBUG = false;
    private String TAG = StoreBookDataHandler.class.getSimpleName();

    /**
     * Item being filled; it is also the handler's result.
     */
    private BookItem                mCrrBookItem;
    private boolean                 mIsInBookEntry = false;
    /**
     * Text of the current tracked child element, built up across characters calls.
     */
    private String                  dataString;

    private final String kRootEntry = "mebooks";
    private final String kBookID = "bid";
    private final String kBookName = "bookName";
    private final String kBookTypeNo = "bookType";
    private final String kBookNumber = "bookNumber";
    private final String kBookISBN = "isbn";
    private final String kBookVersion = "bookVersion";
    private final String kBookFilesize = "filesize";

    public BookItem getBookItem() {
        return mCrrBookItem;
    }

    @Override
    public void startDocument() throws SAXException {
        // Clears any result from an earlier parse, so one handler can be reused.
        mCrrBookItem = null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equalsIgnoreCase(kRootEntry)) {
            mIsInBookEntry = true;
            mCrrBookItem = new BookItem();
        }
        else if (mIsInBookEntry) {
            if (localName.equalsIgnoreCase(kBookID) || localName.equalsIgnoreCase(kBookName) ||
                    localName.equalsIgnoreCase(kBookTypeNo) || localName.equalsIgnoreCase(kBookNumber) ||
                    localName.equalsIgnoreCase(kBookISBN) || localName.equalsIgnoreCase(kBookVersion) ||
                    localName.equalsIgnoreCase(kBookFilesize)) {
                // Resetting at each tracked start keeps one field's text from leaking into the
                // next.
                dataString = "";
            }
        }
        return;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equalsIgnoreCase(kRootEntry))
            mIsInBookEntry = false;
        else if (mIsInBookEntry) {
            // Untracked child tags fall through every branch and change nothing.
            if (localName.equalsIgnoreCase(kBookID))
                mCrrBookItem.bookID = dataString;
            else if (localName.equalsIgnoreCase(kBookName))
                mCrrBookItem.bookTitleName = dataString;
            else if (localName.equalsIgnoreCase(kBookTypeNo)) {
                try {
                    // A type number that is not a plain integer, for example "3a", is printed and
                    // skipped, leaving the field unchanged.
                    mCrrBookItem.bookTypeNo = Integer.parseInt(dataString);
                }
                catch(NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            else if (localName.equalsIgnoreCase(kBookNumber))
                mCrrBookItem.bookNumber = dataString;
            else if (localName.equalsIgnoreCase(kBookISBN))
                mCrrBookItem.bookISBN = dataString;
            else if (localName.equalsIgnoreCase(kBookVersion))
                mCrrBookItem.bookVersion = dataString;
            else if (localName.equalsIgnoreCase(kBookFilesize)) {
                try {
                    // The same rule applies to the file size; a value above Integer.MAX_VALUE also
                    // fails to parse and leaves the field unchanged.
                    mCrrBookItem.bookFileSize = Integer.parseInt(dataString);
                }
                catch(NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        return;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may deliver one element's text in several chunks, so each chunk is appended rather
        // than assigned.
        if (ch == null)
            dataString = "" + dataString;
        else
            dataString += new String(ch, start, length);
        return;
    }

    @Override
    public void endDocument() throws SAXException {
        return;
    }
}
