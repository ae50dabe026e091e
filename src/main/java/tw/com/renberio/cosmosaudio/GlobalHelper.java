/*
 * Static helpers shared across the app: modal OK dialogs and centered toasts, dp/px conversion,
 * package queries, timestamp strings in a fixed yyyyMMddHHmmss layout, regex-based markup
 * stripping, the wlan0 hardware address, and a tokenizer that splits dictionary-style text into
 * words and numbers. The minimum-date helpers build their value from getMinYearString, so that
 * method and getMinYearInt have to agree. extractEnglishWords depends on the private isMyAlphabet
 * and isMyDigit tests to decide where each token starts and ends.
 */
package tw.com.renberio.cosmosaudio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.widget.Toast;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class GlobalHelper {
    /**
     * Shows a modal dialog whose only way out is the OK button, since setCancelable(false) ignores
     * the back key; message is a string resource id.
     */
    public static void showMessage(Context context, int message) {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
        dlgBuilder.setMessage(message);
        dlgBuilder.setCancelable(false);
        dlgBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int which) {
                dialog.dismiss();
            }
        });
        AlertDialog iPhoneAlert = dlgBuilder.create();
        iPhoneAlert.show();
    }

    public static void showMessageString(Context context, String message) {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
        dlgBuilder.setMessage(message);
        dlgBuilder.setCancelable(false);
        dlgBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int which) {
                dialog.dismiss();
            }
        });
        AlertDialog iPhoneAlert = dlgBuilder.create();
        iPhoneAlert.show();
    }

    /**
     * Same modal OK dialog as the two-argument overload, with a title added above the message.
     */
    public static void showMessageString(Context context, String message, String title) {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
        dlgBuilder.setTitle(title);
        dlgBuilder.setMessage(message);
        dlgBuilder.setCancelable(false);
        dlgBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int which) {
                dialog.dismiss();
            }
        });
        AlertDialog iPhoneAlert = dlgBuilder.create();
        iPhoneAlert.show();
    }

    public static void showToastMessage(Context context, int message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Multiplies by the display density, e.g. 10dp on a density-2.0 screen gives 20px;
     * convertPxToDp divides by the same factor.
     */
    public static float convertDpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return dp * density;
    }

    public static float convertPxToDp(Context context, float px) {
        float density = context.getResources().getDisplayMetrics().density;
        return px / density;
    }

    /**
     * Returns the versionName from the package manager, or null if the lookup throws
     * NameNotFoundException.
     */
    public static String getAppVersion(Context context) {
        String appVersion = null;
        PackageManager packageManager = context.getPackageManager();
        String packageNameString = context.getPackageName();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageNameString, 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    /**
     * Passes on whatever the package manager reports, which can be null when no installer is
     * recorded.
     */
    public static String getAppInstallerPackageName(Context context) {
        String installer = null;
        PackageManager packageManager = context.getPackageManager();
        String packageNameString = context.getPackageName();
        installer = packageManager.getInstallerPackageName(packageNameString);
        return installer;
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Fourteen digits in year, month, day, 24-hour, minute, second order; Calendar months count
     * from 0, hence the +1.
     */
    public static String getNowDateTime() {
        Calendar calendar = Calendar.getInstance();
        return String.format(Locale.getDefault(), "%04d%02d%02d%02d%02d%02d",
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    }

    public static String getMinDateTime() {
        return getMinDateHourMin(0, 0);
    }

    /**
     * Builds the earliest timestamp in the same layout on the first day of the first month of
     * getMinYearString, e.g. hour 9, min 5 gives "00010101090500".
     */
    public static String getMinDateHourMin(int hour, int min) {
        String hourString = String.format(Locale.getDefault(), "%02d", hour);
        String minString = String.format(Locale.getDefault(), "%02d", min);
        return GlobalHelper.getMinYearString() + "0101" + hourString + minString + "00";
    }

    public static String stripBracketContent(String text) {
        // Removes every <...> tag but keeps the text between tags, e.g. "a<b>c</b>" becomes "ac".
        return text.replaceAll("<([^>]+)>", "");
    }

    public static String stripPhoneticContent(String text) {
        // Replaces each phonetic element, tags and contents, with one space; it has to run before
        // stripBracketContent, which would otherwise remove only the tags and leave the phonetic
        // text in place.
        return text.replaceAll("<phonetic>([^<]*)</phonetic>", " ");
    }

    public static String stripBraceContent(String text) {
        // Removes parenthesized text with ASCII or full-width parentheses, mixed freely; the lazy
        // match stops at the first closer, so "a(b)c(d)" becomes "ac".
        return text.replaceAll("[(\uFF08](.*?)[)\uFF09]", "");
    }

    public static String stripSquareBracketContent(String text) {
        // Unlike stripBraceContent, replaces each [...] group with a space rather than deleting
        // it, so neighbouring words stay apart.
        return text.replaceAll("[\\[](.*?)[\\]]", " ");
    }

    public static String getWifiMacAddress() {
        try {
            // Only the interface named wlan0 (any case) is used; if none exists the loop ends and
            // the method returns an empty string.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }

                byte[] mac = intf.getHardwareAddress();
                if (mac == null) {
                    return "";
                }

                StringBuilder buf = new StringBuilder();
                int len = mac.length;
                for (int idx=0; idx < len; idx++) {
                    // Formats each byte as two uppercase hex digits plus a colon; for a Byte
                    // argument the formatter treats negatives as unsigned, so -1 prints FF. Six
                    // bytes give 18 characters, 17 once the trailing colon is removed.
                    buf.append(String.format("%02X:", mac[idx]));
                }
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                return buf.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Splits text into letter runs and digit runs, skipping everything else, and returns null for
     * null or empty input. With removeExample set, the placeholders V, Ving, V-ing, N and adj
     * (exact case) are dropped and sb, sb's, sth, sth's (any case) become somebody, somebody's,
     * something, something's. For example "sb's V 1,000 cats" gives somebody's, 1,000 and cats.
     */
    public static ArrayList<String> extractEnglishWords(String text, final boolean removeExample) {
        if (null == text || 0 == text.length()) {
            return null;
        }

        ArrayList<String> wordArrayList = new ArrayList<>();
        int begPos;
        int endPos;
        boolean reachEnd = false;
        begPos = 0;
        while (begPos < text.length()) {
            char ch = text.charAt(begPos);
            if (isMyAlphabet(ch)) {
                endPos = begPos;
                // Extends the run while characters stay letters; reachEnd records that the run hit
                // the end of the text, so the outer loop stops right after the word is stored.
                while (isMyAlphabet(ch)) {
                    endPos++;
                    if (endPos >= text.length()) {
                        reachEnd = true;
                        break;
                    }
                    ch = text.charAt(endPos);
                }
                String word = text.substring(begPos, endPos);
                // The nested tests act as a chain: a word is kept as is unless removeExample is
                // set and it matches a placeholder or one of the sb/sth forms.
                if (!removeExample || !(0 == word.compareTo("V") || 0 == word.compareTo("Ving") || 0 == word.compareTo("V-ing") || 0 == word.compareTo("N") || 0 == word.compareTo("adj"))) {
                    if (!removeExample || 0 != word.compareToIgnoreCase("sb")) {
                        if (!removeExample || 0 != word.compareToIgnoreCase("sb's")) {
                            if (!removeExample || 0 != word.compareToIgnoreCase("sth")) {
                                if (!removeExample || 0 != word.compareToIgnoreCase("sth's")) {
                                    wordArrayList.add(word);
                                }
                                else {
                                    wordArrayList.add("something's");
                                }
                            }
                            else {
                                wordArrayList.add("something");
                            }
                        }
                        else {
                            wordArrayList.add("somebody's");
                        }
                    }
                    else {
                        wordArrayList.add("somebody");
                    }
                }
                // endPos is the first character after the run. The begPos++ below moves onto it,
                // so "ab1" yields "ab" and "1".
                begPos = endPos - 1;
                if (reachEnd) {
                    break;
                }
            }
            else if (isMyDigit(ch)) {
                endPos = begPos;
                // Commas belong to a number run, so "1,000" stays one token, but a trailing comma
                // is kept too, as in "3," from "3, 4".
                while (isMyDigit(ch) || ',' == ch) {
                    endPos++;
                    if (endPos >= text.length()) {
                        reachEnd = true;
                        break;
                    }
                    ch = text.charAt(endPos);
                }
                wordArrayList.add(text.substring(begPos, endPos));
                // As above, the character after the number is looked at next, so "1st" keeps "st".
                begPos = endPos - 1;
                if (reachEnd) {
                    break;
                }
            }
            else {
                begPos++;
                continue;
            }
            begPos++;
        }
        return wordArrayList;
    }

    public static String formulateWebText(final String text, int fontPercent) {
        // Percent signs are doubled because this string goes through String.format; fontPercent
        // 120 yields body{font-size:120%;...}.
        String styleStr = String.format("<style type=\"text/css\">body{font-size:%d%%;line-height:150%%;background-color:transparent;}img{max-width:100%%;}</style>", fontPercent);
        // Only CRLF pairs become <br>; a lone \n or \r passes through unchanged.
        final String lineBreak = text.replace("\r\n", "<br>");
        return String.format("<html><head>%s</head><body>", styleStr) + lineBreak + "</body></html>";
    }

    /**
     * Must match getMinYearString, which gives the same year zero-padded to four digits.
     */
    public static int getMinYearInt() {
        return 1;
    }

    public static String getMinYearString() {
        return "0001";
    }

    private static boolean isMyAlphabet(char ch) {
        // ASCII letters, apostrophe and hyphen count as word characters, so "don't" and
        // "well-known" stay single words; every char from 0x80 to 0xFF is also accepted, which
        // covers Latin-1 accented letters.
        return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || '\'' == ch || '-' == ch || (ch >= 0x80 && ch < 0x100);
    }

    private static boolean isMyDigit(char ch) {
        // ASCII digits only; other Unicode digits fall into the skipped class.
        return (ch >= '0' && ch <= '9');
    }
}
