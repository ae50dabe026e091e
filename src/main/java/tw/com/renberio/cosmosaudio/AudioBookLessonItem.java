package tw.com.renberio.cosmosaudio;

import java.util.ArrayList;

/**
 * One lesson or sub-lesson node. Sub-lessons nest to any depth through arrayOfSubLessonItems.
 */
public class AudioBookLessonItem {
    /** Temporary object that holds audio book lesson data
     * fetched from the XML meta file.
     */
    String lessonTitle;
    String lessonFilename;
    int lessonOrderNo;
    /**
     * 0 for a top-level lesson, plus one per sublesson nesting.
     */
    int lessonLevel;
    boolean isExpandedFolder;
    ArrayList<AudioBookLessonItem> arrayOfSubLessonItems;

    public AudioBookLessonItem() {
        arrayOfSubLessonItems = new ArrayList<AudioBookLessonItem>();
    }
}
