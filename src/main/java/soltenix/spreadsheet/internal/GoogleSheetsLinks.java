/*
 * Turns a Google Sheets link or a bare spreadsheet ID into the ID, and an ID into its edit link.
 */
package soltenix.spreadsheet.internal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GoogleSheetsLinks {
    private static final Pattern LINK = Pattern.compile(
            "https?://docs\\.google\\.com/spreadsheets/d/([A-Za-z0-9_-]+)(?:[/?#].*)?");
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]+");

    private GoogleSheetsLinks() {
    }

    public static String spreadsheetId(String urlOrId) {
        String text = urlOrId == null ? "" : urlOrId.trim();
        Matcher link = LINK.matcher(text);
        if (link.matches()) {
            return link.group(1);
        }
        if (!ID.matcher(text).matches()) {
            throw new IllegalArgumentException(
                    "spreadsheet must be a Google Sheets link or spreadsheet ID: " + urlOrId);
        }
        return text;
    }

    public static String editLink(String spreadsheetId) {
        return "https://docs.google.com/spreadsheets/d/" + spreadsheetId + "/edit";
    }
}
