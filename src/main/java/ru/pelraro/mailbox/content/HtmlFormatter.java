/*
 * Builds HTML strings by working on text with regular expressions and Android's TextUtils and Html
 * helpers, never a parsed document. The static patterns are shared by the page wrapper, the indent
 * trimmer and the src rewriter. Quoting and signature helpers put together markup for replies and
 * forwards. No method reads mParams.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.StringResolver;

/**
 * Prepares message HTML: the body shown in the web view, the quoted original of a reply or
 * forward, and the src values of inline images.
 */
public class HtmlFormatter {

    /**
     * Non-greedy and DOTALL, so each script element goes up to its own closing tag, even across
     * lines; a script with no closing tag is left in place.
     */
    private static final Pattern SCRIPT = Pattern.compile("<script[^>]*>.*?</script>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Group 1 is the space, the attribute name and the equals sign; group 2 is the quote; group 3
     * is the value up to that same quote. Unquoted src values are not matched.
     */
    private static final Pattern SRC = Pattern.compile("(\\ssrc\\s*=\\s*)([\"'])(.*?)\\2",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Matches a run of whitespace, &nbsp; entities and br tags, with or without a slash, only at
     * the very start.
     */
    private static final Pattern LEADING_INDENT = Pattern.compile("^(\\s|&nbsp;|<br\\s*/?>)+",
            Pattern.CASE_INSENSITIVE);

    private static final String HEAD = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
            + "<style>img{max-width:100%;height:auto;}table{max-width:100%;}"
            + "body{word-wrap:break-word;margin:0;}</style>";

    private final FormatterParams mParams;

    public HtmlFormatter(FormatterParams params) {
        mParams = params;
    }

    /**
     * The body as the message view shows it: scripts removed, fitted to the screen width.
     */
    public FormatResult format(String html) {
        // A null body gives an empty page; "a<script>x()</script>b" becomes a body of "ab".
        String body = html == null ? "" : SCRIPT.matcher(html).replaceAll("");
        return new FormatResult("<html><head>" + HEAD + "</head><body>" + body + "</body></html>");
    }

    /**
     * Plain text as HTML: escaped, with line breaks kept.
     */
    public String toHtml(String text) {
        if (text == null) {
            return "";
        }
        // Escaping comes first so the br tags added afterwards survive, and CRLF is folded first
        // so it gives one break: "a<b\r\nc" becomes "a&lt;b<br>c".
        return TextUtils.htmlEncode(text).replace("\r\n", "\n").replace("\n", "<br>");
    }

    /**
     * Drops the blank lines and spaces that would open the first line.
     */
    public String deleteIndentInFirstLine(String html, Locale locale) {
        // Only the leading run goes, so "&nbsp;<br/> Hi<br>" becomes "Hi<br>".
        return html == null ? "" : LEADING_INDENT.matcher(html).replaceFirst("");
    }

    /**
     * Attributes follow the map's iteration order; values are escaped but keys are written as
     * given. A null html yields an empty blockquote.
     */
    public String wrapBlockquote(String html, Map<String, String> attributes) {
        StringBuilder builder = new StringBuilder("<blockquote");
        if (attributes != null) {
            for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                builder.append(' ').append(attribute.getKey()).append("=\"")
                        .append(TextUtils.htmlEncode(attribute.getValue())).append('"');
            }
        }
        return builder.append('>').append(html == null ? "" : html).append("</blockquote>").toString();
    }

    /**
     * The reply body followed by the original message, quoted and headed by its sender.
     */
    public String addBlockquote(String body, MailMessageContent message) {
        StringBuilder builder = new StringBuilder(body == null ? "" : body);
        if (message != null) {
            builder.append("<br><br>");
            if (!TextUtils.isEmpty(message.getFrom())) {
                // The sender is escaped and followed by a colon; an empty sender leaves the quote
                // without a heading.
                builder.append(TextUtils.htmlEncode(message.getFrom())).append(":<br>");
            }
            builder.append(wrapBlockquote(message.getBodyHTML(), null));
        }
        return builder.toString();
    }

    /**
     * Sets the signature part of the body apart; the user's own signature keeps its markup, any
     * other is shown as plain text.
     */
    public String wrapSubscription(String body, boolean ownSignature) {
        if (body == null) {
            return "";
        }
        // Html.fromHtml flattens the markup to text, which is escaped again so any tags in it show
        // as text.
        String signature = ownSignature ? body : TextUtils.htmlEncode(Html.fromHtml(body).toString());
        return "<div class=\"signature\">" + signature + "</div>";
    }

    /**
     * Rewrites the src values that start with the prefix through the resolver, which gets the
     * whole value including the prefix.
     */
    public static String replaceSrc(String html, String prefix, StringResolver resolver) {
        Matcher matcher = SRC.matcher(html);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = matcher.group(3);
            // The prefix check ignores case, so a prefix of "cid:" also catches "CID:img1".
            if (value.regionMatches(true, 0, prefix, 0, prefix.length())) {
                value = resolver.resolve(value);
            }
            // quoteReplacement keeps $ and backslashes in the resolved value literal; the original
            // quote mark is put back around it.
            matcher.appendReplacement(result,
                    Matcher.quoteReplacement(matcher.group(1) + matcher.group(2) + value + matcher.group(2)));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public static class FormatterParams {
        private final Context mContext;

        public FormatterParams(Context context) {
            // Keeps the application context rather than the one passed in.
            mContext = context.getApplicationContext();
        }

        public Context getContext() {
            return mContext;
        }
    }

    public static class FormatResult {
        private final String mFormattedHtml;

        FormatResult(String formattedHtml) {
            mFormattedHtml = formattedHtml;
        }

        public String getFormattedHtml() {
            return mFormattedHtml;
        }
    }
}
