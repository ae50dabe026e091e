/*
 * Holds one promotion's banner name and link, which PromoListDataHandler fills in.
 */
package tw.com.renberio.cosmosaudio;

public class PromoItem {
    String bannerName;
    String linkUrl;
}
