/*
 * A SAX handler that turns a promotions XML document into a list of PromoItem and a base banner
 * URL. Elements are only considered inside the root element. Each promo element starts a new item,
 * which is added to the list when the element closes, and its pic and linkUrl children fill that
 * item from the text collected in dataString. A bannerUrl element inside the root but outside any
 * promo sets the base URL. Callers parse with this handler and then read getBaseUrl and
 * getPromotionList.
 */
package tw.com.renberio.cosmosaudio;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PromoListDataHandler extends DefaultHandler {
    private final boolean DEBUG = false;

    private String TAG = PromoListDataHandler.class.getSimpleName();

    private String dataString;
    private String mBaseUrl;

    private ArrayList<PromoItem> mArrayOfPromotions = new ArrayList<PromoItem>();
    private PromoItem mCrrPromoItem;

    private boolean mIsInRootEntry = false;
    private boolean mIsInPromoEntry = false;

    private final String kRootEntry = "mebooks";        //root mark
    private final String kBaseUrlEntry = "bannerUrl";

    private final String kPromoEntry = "promo";
    private final String kPromoBanner = "pic";
    private final String kPromoUrl = "linkUrl";

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public ArrayList<PromoItem> getPromotionList() {
        // Returns the handler's own list, which the next parse clears at startDocument.
        return mArrayOfPromotions;
    }
    // Event Handlers
    @Override
    public void startDocument() throws SAXException {
        // Clears the list so that reusing the handler for another parse does not keep items from
        // the previous one.
        mArrayOfPromotions.clear();
    }
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        // Names are matched on localName, ignoring case, so PROMO matches promo as well.
        if (localName.equalsIgnoreCase(kRootEntry)) {
            mIsInRootEntry = true;
        } else if (mIsInRootEntry) {
            if (localName.equalsIgnoreCase(kPromoEntry)) {
                mIsInPromoEntry = true;
                mCrrPromoItem = new PromoItem();

            } else if (mIsInPromoEntry) {
                if (localName.equalsIgnoreCase(kPromoBanner)
                        || localName.equalsIgnoreCase(kPromoUrl)) {
                    // Resets the text buffer so that characters collects only this element's text.
                    dataString = "";
                }
            } else if (localName.equalsIgnoreCase(kBaseUrlEntry)) {
                dataString = "";
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equalsIgnoreCase(kRootEntry)) {
            mIsInRootEntry = false;
        } else if (mIsInRootEntry) {
            if (localName.equalsIgnoreCase(kPromoEntry)) {
                mIsInPromoEntry = false;
                // Adds the item only if a promo start created one, then clears the reference so
                // that stray child elements outside a promo change nothing.
                if (null != mCrrPromoItem) {
                    mArrayOfPromotions.add(mCrrPromoItem);
                    mCrrPromoItem = null;
                }
            } else if (mIsInPromoEntry){
                if (localName.equalsIgnoreCase(kPromoBanner)) {
                    if (null != mCrrPromoItem) {
                        mCrrPromoItem.bannerName = dataString;
                    }
                } else if (localName.equalsIgnoreCase(kPromoUrl)) {
                    if (null != mCrrPromoItem) {
                        mCrrPromoItem.linkUrl = dataString;
                    }
                }
            } else if (localName.equalsIgnoreCase(kBaseUrlEntry)) {
                mBaseUrl = dataString;
            }
        }
    }

    @Override
    public void characters(char ch[], int start, int length) {
        if(null == ch){
            dataString = dataString+"";
        }else{
            dataString = dataString+new String(ch, start, length);
        }

    }
    @Override
    public void endDocument()throws SAXException {
    }
}
