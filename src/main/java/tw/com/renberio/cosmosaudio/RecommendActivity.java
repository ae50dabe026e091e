/*
 * Shows a list of promotion banners fetched from a server and opens a promotion's link when its
 * row is tapped. Once the views are set up, onPostCreate starts a download of the promotion XML.
 * The success callback parses it into PromoItem objects and a base URL, swaps in the new list and
 * refreshes the adapter. The adapter draws each row from a banner file cached under the app's
 * external "content" directory. When that file is absent it clears the row, downloads the banner
 * from the base URL and refreshes the list when the download completes. The list, the adapter and
 * the base URL are activity fields shared by these callbacks.
 */
package tw.com.renberio.cosmosaudio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.ralvotra.utility.FileUtility;
import tw.com.ralvotra.utility.SystemUtility;

public class RecommendActivity extends AppCompatActivity
{
    /**
     * Image root taken from the last parsed list; getView joins it with each banner name to build
     * download URLs, so it stays null until a parse succeeds.
     */
    private String                  mBaseUrl = null;
    /**
     * The adapter reads this field on every call, so replacing the reference and then calling
     * notifyDataSetChanged is enough to show a new list. It starts empty, so the list stays blank
     * until a download parses.
     */
    ArrayList<PromoItem>            mArrayOfPomotions = new ArrayList<PromoItem>();
    PromoListAdapter                mListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend);

        mListAdapter = new PromoListAdapter(this);
        ListView lvwPromotions = (ListView) findViewById(R.id.listview1);
        if (lvwPromotions != null) {
            lvwPromotions.setAdapter(mListAdapter);
            lvwPromotions.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lvwPromotions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    PromoItem promoItem = mListAdapter.getItem(position);
                    if (promoItem == null)
                        return;

                    openUrl(promoItem.linkUrl);
                }
            });
        }

        ImageButton btBack = (ImageButton) findViewById(R.id.bt_back);
        if (btBack != null) {
            btBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Started here, after onCreate has built the adapter that the download's result refreshes.
        downloadPromotionList();
    }

    private void downloadPromotionList() {
        String urlString = null;
        // The url_get_promo_list resource is a format string that receives the domain name and the
        // publisher id as its arguments.
        urlString = String.format(getString(R.string.url_get_promo_list), getString(R.string.url_domain_name), getString(R.string.publisher_id));

        GenericDownloadAsyncTask downloadFileTask = new GenericDownloadAsyncTask(this,
                new GenericDownloadAsyncTask.GenericDownloadListener()
                {
                    @Override
                    public void onGenericDownloadSuccessfully(String strXml) {
                        ArrayList<PromoItem> arrayOfPromotions = parsePromoList(strXml);
                        // An empty or failed parse leaves the list already shown in place instead
                        // of blanking it.
                        if (arrayOfPromotions != null && arrayOfPromotions.size() > 0) {
                            mArrayOfPomotions = arrayOfPromotions;
                            // Reload promotion list view.
                            if (mListAdapter != null)
                                mListAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onGenericDownloadConnectionFailure() {
                        // A failed connection is ignored, and the list keeps whatever it held.
                        return;
                    }
                },
                getString(R.string.msg_please_wait));
        downloadFileTask.execute(new String[] { urlString });
        return;
    }

    private ArrayList<PromoItem> parsePromoList(String strXml) {
        ArrayList<PromoItem> arrayOfPromotions = null;

        // Null or empty input yields null, which the caller treats like a failed parse.
        if (strXml == null || strXml.length() == 0)
            return null;

        // Any setup or parse exception is printed and yields null, and mBaseUrl then keeps its
        // earlier value because its assignment is skipped.
        try {
            XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            // Do not resolve external entities from downloaded XML.
            try {
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                // Namespace awareness makes SAX report element local names. If the reader rejects
                // any of these features, the exception is swallowed and parsing goes on with the
                // reader's defaults.
                xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
            }
            catch(Exception ignored) {
            }
            PromoListDataHandler promotionListDataHandler = new PromoListDataHandler();
            xmlReader.setContentHandler(promotionListDataHandler);
            xmlReader.parse(new InputSource(new StringReader(strXml)));

            arrayOfPromotions = promotionListDataHandler.getPromotionList();
            // Set before the caller refreshes the adapter, so rows drawn after the refresh already
            // see the new base URL.
            mBaseUrl = promotionListDataHandler.getBaseUrl();
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return arrayOfPromotions;
    }

    private void openUrl(String strUrl) {
        if (strUrl == null)
            return;

        // The link goes to whatever activity handles ACTION_VIEW for its scheme, such as a
        // browser.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
        startActivity(intent);
    }

    /**
     * Resolves both paths to canonical form, which removes "." and ".." parts and follows links,
     * and accepts the file only when it lies strictly below the base directory. The separator is
     * appended so that "/e/contentX/a.png" does not pass for base "/e/content", and a banner name
     * "../a.png" resolves to "/e/a.png" and fails. An IOException counts as outside.
     */
    private static boolean isPathInside(String strBaseDir, String strFilePath) {
        try {
            String strBase = new File(strBaseDir).getCanonicalPath();
            String strFile = new File(strFilePath).getCanonicalPath();
            String strPrefix = strBase.endsWith(File.separator) ? strBase : strBase + File.separator;
            return strFile.startsWith(strPrefix);
        }
        catch(IOException e) {
            return false;
        }
    }

    /**
     * Caches the banner view found in a row layout; it is stored as the row's tag so recycled rows
     * skip findViewById.
     */
    static class PromoCellHolder
    {
        ImageView           imageBanner;
    }

    /**
     * Reads the activity's mArrayOfPomotions field rather than a copy, so it always reflects the
     * latest assigned list.
     */
    public class PromoListAdapter extends BaseAdapter
    {
        private Context                                         mContext;

        public PromoListAdapter(Context context) {
            this.mContext = context;
        }

        @Override
        public int getCount() {
            if (mArrayOfPomotions != null)
                return mArrayOfPomotions.size();
            return 0;
        }

        @Override
        public PromoItem getItem(int position) {
            if (mArrayOfPomotions != null)
                return mArrayOfPomotions.get(position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, and clicks are resolved through position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PromoItem promoItem = getItem(position);
            if (promoItem == null)
                return null;

            PromoCellHolder promoCellHolder;
            if (convertView == null) {
                // Instantiate the list item.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_cell_promo_item1, parent, false);
                promoCellHolder = new PromoCellHolder();
                promoCellHolder.imageBanner = (ImageView) convertView.findViewById(R.id.image_banner);
                convertView.setTag(promoCellHolder);
            } else
                promoCellHolder = (PromoCellHolder) convertView.getTag();

            // Every branch below sets the image, because a recycled row would otherwise still show
            // the previous row's banner.
            if (promoCellHolder.imageBanner != null) {
                String strBasePath = FileUtility.getExternalStoragePath(mContext);
                // The banner name comes from the downloaded XML and may contain path parts, so the
                // check below rejects any result that falls outside the cache root.
                String strFilePath = String.format("%s/%s", strBasePath, promoItem.bannerName);
                if (!isPathInside(String.valueOf(strBasePath), strFilePath)) {
                    promoCellHolder.imageBanner.setImageResource(0);
                    return convertView;
                }
                // A cached file that fails to decode is shown as empty rather than keeping a
                // previous row's image.
                if (FileUtility.isFileExist(strFilePath)) {
                    Bitmap bitmapBanner = SystemUtility.loadBitmap(strFilePath);
                    if (bitmapBanner != null)
                        promoCellHolder.imageBanner.setImageBitmap(bitmapBanner);
                    else
                        promoCellHolder.imageBanner.setImageResource(0);
                } else {
                    promoCellHolder.imageBanner.setImageResource(0);

                    // A download is attempted only when a base URL has been parsed and the item
                    // has a link.
                    if (mBaseUrl != null && mBaseUrl.length() > 0 && promoItem.linkUrl != null) {
                        char chSlash = mBaseUrl.charAt(mBaseUrl.length() - 1);
                        // Exactly one slash joins the parts: a base ending in "/img" with banner
                        // "a.png" gives ".../img/a.png", and a base ending in "/img/" gives the
                        // same result without doubling the slash.
                        String strUrl = String.format("%s%s%s", mBaseUrl, (chSlash == '/') ? "" : "/", promoItem.bannerName);

                        // Download image in background.
                        DownloadIconAsyncTask downloadIconTask = new DownloadIconAsyncTask(mContext, new DownloadIconAsyncTask.DownloadIconListener() {
                            @Override
                            public void onDownloadIconComplete() {
                                // Redrawing re-runs getView for the visible rows, which load the
                                // banner if a file now exists at strFilePath.
                                notifyDataSetChanged();
                            }
                        });
                        // Passed as the source URL followed by the cache path built above.
                        downloadIconTask.execute(new String[]{strUrl, strFilePath});
                    }
                }
            }

            return convertView;
        }
    }
}
