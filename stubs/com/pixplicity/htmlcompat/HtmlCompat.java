// Small replacement for the HtmlCompat library: hands on to android.text.Html (which since API 24 reads and
// writes the span background-color styles the stored highlights use). Flags are Html's FROM_HTML_*/TO_HTML_*.
package com.pixplicity.htmlcompat;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

public class HtmlCompat {
    public static Spanned fromHtml(Context context, String source, int flags) {
        return Html.fromHtml(source, flags);
    }

    public static String toHtml(Context context, Spanned text, int option) {
        return Html.toHtml(text, option);
    }
}
