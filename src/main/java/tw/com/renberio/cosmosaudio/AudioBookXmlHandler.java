/*
 * A SAX handler that builds a tree of AudioBookLessonItem objects, and reads a title, from a
 * document whose elements are handled only inside a contents root. Flags track whether parsing is
 * inside the root, a titlename element or a lesson, and text chunks from characters are appended
 * to dataString, which is reset when a title or lesson child element starts and read when it ends.
 * A lesson element starts a new top-level item. A sublesson pushes the current item onto a stack
 * and starts a child one level deeper; its end attaches the child to the item on top of the stack,
 * and that parent becomes current again. Callers read getArrayOfLessons and getTitleName after
 * parsing finishes.
 */
package tw.com.renberio.cosmosaudio;

import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AudioBookXmlHandler extends DefaultHandler {
    private final boolean DEBUG = false;
    private String TAG = AudioBookXmlHandler.class.getSimpleName();

    // XML handler only receive incoming string so we define actual entry string here to find which entry we are at
    private static final String kRootEntry      = "contents";
    private static final String kTitleNameEntry = "titlename";
    private static final String kLessonEntry    = "lesson";
    private static final String kSubLessonEntry = "sublesson";
    private static final String kAttrLessonTitle= "lessontitle";
    private static final String kAttrFilename   = "filename";

    private boolean mIsInRootEntry = false;
    private boolean mIsTitleNameEntry = false;
    private boolean mIsInLessenEntry = false;
    /**
     * Text of the element being read; SAX may deliver one element's text in several characters
     * calls, so chunks are appended.
     */
    private String dataString;

    private ArrayList<AudioBookLessonItem> mArrayOfLessons = new ArrayList<AudioBookLessonItem>();
    private AudioBookLessonItem mCrrLesson = null;
    /**
     * Ancestors of the current sublesson, nearest on top.
     */
    private Stack<AudioBookLessonItem> mStackOfCrrLesson = new Stack<AudioBookLessonItem>();
    private int mCrrLessonLevel = 0;
    private String mTitleName = "";
    /**
     * Next order number given to a filename; reset to 1 at each contents start, so numbering runs
     * through the whole root in document order.
     */
    private int mTrackOrderNumber = 1;

    // Accessory functions
    public ArrayList<AudioBookLessonItem> getArrayOfLessons()
    {
        return mArrayOfLessons;
    }
    public String getTitleName() {return mTitleName;}

    // Override function, start of document
    @Override
    public void startDocument() throws SAXException {
        // DO NOTHING
    }

    // Override function, end of document
    @Override
    public void endDocument() throws SAXException {
        // DO NOTHING
    }

    // Override function, start of element
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
        // Root start turns on handling; elements seen outside the root return early in both start
        // and end.
        if (localName.equalsIgnoreCase(kRootEntry)) {
            mIsInRootEntry = true;
            mTrackOrderNumber = 1;
            return;
        } else if (!mIsInRootEntry) {
            return;
        }

        if (localName.equalsIgnoreCase(kTitleNameEntry)) {
            mIsTitleNameEntry = true;
            dataString = "";
            return;
        } else if (localName.equalsIgnoreCase(kLessonEntry)) {
            mIsInLessenEntry = true;
            // A lesson is level 0, its sublessons are level 1, theirs level 2, and so on.
            mCrrLessonLevel = 0;
            mCrrLesson = new AudioBookLessonItem();
            mCrrLesson.lessonLevel = mCrrLessonLevel;
        } else if (localName.equalsIgnoreCase(kSubLessonEntry)) {
            // Push current lesson to stack if it is valid
            if (mCrrLesson != null) {
                mStackOfCrrLesson.push(mCrrLesson);
            }

            // The parent stays on the stack until this sublesson ends.
            mCrrLesson = new AudioBookLessonItem();
            mCrrLessonLevel++;
            mCrrLesson.lessonLevel = mCrrLessonLevel;
        } else if (mIsInLessenEntry) {
            // Start collecting lesson data here
            dataString = "";
        }
    }

    // Override function, end of element
    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        if (localName.equalsIgnoreCase(kRootEntry)) {
            mIsInRootEntry = false;
            return;
        } else if (!mIsInRootEntry) {
            return;
        }

        // While a title is open, the next end element clears the flag, and the text is kept only
        // if that element is titlename.
        if (mIsTitleNameEntry) {
            mIsTitleNameEntry = false;
            if (localName.equalsIgnoreCase(kTitleNameEntry)) {
                mTitleName = dataString;
            }
            return;
        } else if (localName.equalsIgnoreCase(kLessonEntry)) {
            mIsInLessenEntry = false;
            // Add current lesson to list if it is valid
            if (mCrrLesson != null) {
                // Only top-level lessons go into the list; sublessons are reached through their
                // parent's arrayOfSubLessonItems.
                mArrayOfLessons.add(mCrrLesson);
                mCrrLesson = null;
            }
        } else if (localName.equalsIgnoreCase(kSubLessonEntry)) {
            if (mCrrLesson != null) {
                // Get parent lesson and add a new sub-lesson.
                AudioBookLessonItem parentLesson = mStackOfCrrLesson.peek();
                if (parentLesson != null) {
                    parentLesson.arrayOfSubLessonItems.add(mCrrLesson);
                }

                // Pop parent lesson and make it current lesson.
                mCrrLesson = mStackOfCrrLesson.pop();
            }
            mCrrLessonLevel--;
        } else if (mIsInLessenEntry) {
            if (localName.equalsIgnoreCase(kAttrLessonTitle)) {
                if (mCrrLesson != null) {
                    mCrrLesson.lessonTitle = dataString;
                }
            } else if (localName.equalsIgnoreCase(kAttrFilename)) {
                if (mCrrLesson != null) {
                    mCrrLesson.lessonFilename = dataString;
                    // Numbers follow filename order across all levels: if A's filename comes
                    // before B's, A gets 1 and B gets 2.
                    mCrrLesson.lessonOrderNo = mTrackOrderNumber++;
                }
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (ch == null) {
            dataString = "" + dataString;
        } else {
            // Appends this chunk to the text collected since the last reset.
            dataString = dataString + new String(ch, start, length);
        }
    }
}
