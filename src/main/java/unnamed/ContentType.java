/*
 * Defines fixed MIME type constants, each holding a type and a subtype that toString joins with a
 * slash, so TEXT_HTML prints as "text/html". The private constructors keep the set closed to the
 * constants declared here.
 */
package unnamed;

public final class ContentType {
    public static final ContentType MULTIPART = new ContentType("multipart");
    public static final ContentType TEXT = new ContentType("text");
    public static final ContentType IMAGE = new ContentType("image");
    public static final ContentType MULTIPART_ALTERNATIVE = new ContentType("multipart", "alternative");
    public static final ContentType MULTIPART_RELATED = new ContentType("multipart", "related");
    public static final ContentType TEXT_HTML = new ContentType("text", "html");
    public static final ContentType TEXT_PLAIN = new ContentType("text", "plain");

    private final String type;
    private final String subtype;

    private ContentType(String type, String subtype) {
        this.type = type;
        this.subtype = subtype;
    }

    private ContentType(String type) {
        this(type, "*");
    }

    @Override
    public String toString() {
        return type + "/" + subtype;
    }

    public String getSubtype() {
        return subtype;
    }
}
