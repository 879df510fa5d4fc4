/*
 * Flattens a message's MIME structure into a list of nodes, each holding its part, its parent and
 * an index path from the root. findParts filters that list by content type in tree order.
 * getBodyContent uses these filters and the parent links to choose the text body and collect
 * inline HTML parts into a BodyContent. Contents are read through PartNode.getContent, which first
 * rewrites two nonstandard encoding names on IMAP body parts.
 */
package unnamed;

import android.text.TextUtils;

import com.sun.mail.imap.IMAPBodyPart;
import com.sun.mail.imap.protocol.BODYSTRUCTURE;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

public class PartTree {
    private List<PartNode> parts = new LinkedList<>();

    public PartTree(Message message) throws IOException, MessagingException {
        // The root gets index path [0], its second child gets [0, 1], and that child's first child
        // gets [0, 1, 0].
        addPart(message, Collections.singletonList(0), null);
    }

    private void addPart(Part part, List<Integer> indexPath, PartNode parent) throws MessagingException, IOException {
        PartNode node = new PartNode(parent, indexPath, part);
        // The node is appended before its children are visited, so the list is in pre-order and a
        // parent always precedes its descendants.
        parts.add(node);
        if (part.isMimeType(ContentType.MULTIPART.toString())) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                List<Integer> childPath = new ArrayList<>(indexPath.size() + 1);
                childPath.addAll(indexPath);
                childPath.add(i);
                addPart(multipart.getBodyPart(i), childPath, node);
            }
        }
    }

    public List<PartNode> getParts() {
        // Returns the internal list itself, so a caller's changes alter this tree.
        return parts;
    }

    public List<PartNode> findParts(ContentType type) throws MessagingException {
        List<PartNode> result = new LinkedList<>();
        for (PartNode part : parts) {
            if (part.matchesType(type)) {
                result.add(part);
            }
        }
        return result;
    }

    public BodyContent getBodyContent() throws MessagingException, IOException {
        BodyContent content = new BodyContent();
        boolean hasAlternative = !findParts(ContentType.MULTIPART_ALTERNATIVE).isEmpty();
        // setBodyPart overwrites per kind, so a later match replaces an earlier one. In an
        // alternative part holding text/plain then text/html, the first becomes the plain body and
        // the second the HTML body, while a second HTML part in scope would replace the first.
        for (PartNode node : findParts(ContentType.TEXT)) {
            // when alternatives exist, only text parts inside them count as the body
            if ((!hasAlternative || node.hasAncestorOfType(ContentType.MULTIPART_ALTERNATIVE)) && !node.hasFileName() && !node.isAttachment()) {
                content.setBodyPart(node);
                continue;
            }
            // Reached only for text parts rejected as body. An HTML part with inline disposition
            // and a file name is kept as an inline part, and every other rejected text part is
            // dropped.
            if (node.matchesType(ContentType.TEXT_HTML) && node.isInline() && node.hasFileName()) {
                content.addInlinePart(node);
            }
        }
        return content;
    }

    public static class PartNode {
        private final List<Integer> indexPath;
        private final PartNode parent;
        private final Part part;

        public PartNode(PartNode parent, List<Integer> indexPath, Part part) {
            this.parent = parent;
            this.indexPath = indexPath;
            this.part = part;
        }

        public List<Integer> getIndexPath() {
            return indexPath;
        }

        protected Object getContent() throws MessagingException, IOException {
            if (part instanceof IMAPBodyPart) {
                fixEncoding((IMAPBodyPart) part);
            }
            return part.getContent();
        }

        public boolean matchesType(ContentType type) throws MessagingException {
            return part.isMimeType(type.toString());
        }

        /**
         * Starts at the parent, so the node's own type never counts.
         */
        public boolean hasAncestorOfType(ContentType type) throws MessagingException {
            PartNode node = parent;
            while (node != null) {
                if (node.matchesType(type)) {
                    return true;
                }
                node = node.parent;
            }
            return false;
        }

        public boolean isInline() throws MessagingException {
            return "inline".equalsIgnoreCase(part.getDisposition());
        }

        public boolean isAttachment() throws MessagingException {
            return Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition());
        }

        public boolean hasFileName() throws MessagingException {
            return !TextUtils.isEmpty(part.getFileName());
        }

        /**
         * The switch is case-sensitive, so only the exact values 7-bit and 8-bit are rewritten, to
         * 7bit and 8bit. Any other encoding is left as it is.
         */
        private void fixEncoding(IMAPBodyPart part) throws MessagingException {
            String encoding = part.getEncoding();
            if (!TextUtils.isEmpty(encoding)) {
                switch (encoding) {
                    case "7-bit":
                        setEncoding(part, "7bit");
                        break;
                    case "8-bit":
                        setEncoding(part, "8bit");
                        break;
                }
            }
        }

        // overwrites the encoding in the part's private body structure
        private void setEncoding(IMAPBodyPart part, String encoding) {
            // If reflection cannot find or open the field, the exception is swallowed and the part
            // keeps its original encoding.
            try {
                Field field = IMAPBodyPart.class.getDeclaredField("bs");
                field.setAccessible(true);
                BODYSTRUCTURE bs = (BODYSTRUCTURE) field.get(part);
                bs.encoding = encoding;
            } catch (NoSuchFieldException | IllegalAccessException ignored) {
            }
        }

        public String getFileName() throws MessagingException {
            return part.getFileName();
        }

        public long getSize() throws MessagingException {
            return part.getSize();
        }

        public String getContentType() throws MessagingException {
            return part.getContentType();
        }

        public boolean hasContentId() throws MessagingException {
            return !TextUtils.isEmpty(getContentId());
        }

        public String getContentId() throws MessagingException {
            // Only IMAP body parts give a content id here. The root message and any other Part
            // type give null, so hasContentId is false for them.
            if (part instanceof IMAPBodyPart) {
                return ((IMAPBodyPart) part).getContentID();
            }
            return null;
        }

        @Override
        public String toString() {
            String contentType;
            try {
                contentType = getContentType();
            } catch (MessagingException e) {
                contentType = "no-content-type";
            }
            // Prints the index path joined by colons plus the type, e.g. 0:1 text/plain, with a
            // placeholder when the content type cannot be read.
            return TextUtils.join(":", getIndexPath()) + " " + contentType;
        }
    }


    public static class BodyContent {
        private String plainBody;
        private String htmlBody;
        private final List<String> inlineParts = new ArrayList<>();

        public String getBodyHtml() {
            // Inline parts follow the primary text, all separated by <p/>. Primary A with inline
            // parts B and C gives A<p/>B<p/>C.
            return inlineParts.isEmpty() ? getPrimaryText() : getPrimaryText() + "<p/>" + TextUtils.join("<p/>", inlineParts);
        }

        private String getPrimaryText() {
            // Prefers a non-empty HTML body, trimmed. Otherwise the plain text is HTML-escaped and
            // its line breaks become <br/>, so a<b, a newline and c become a&lt;b<br/>c.
            return TextUtils.isEmpty(htmlBody) ? convertNewlines(TextUtils.htmlEncode(getPlainText())) : htmlBody.trim();
        }

        public String getPlainText() {
            return TextUtils.isEmpty(plainBody) ? "" : plainBody.trim();
        }

        public void addInlinePart(PartNode partNode) throws IOException, MessagingException {
            inlineParts.add((String) partNode.getContent());
        }

        public void setBodyPart(PartNode partNode) throws MessagingException, IOException {
            if (partNode.matchesType(ContentType.TEXT_HTML)) {
                htmlBody = (String) partNode.getContent();
            } else {
                plainBody = (String) partNode.getContent();
            }
        }

        private String convertNewlines(String text) {
            // The CR LF pair is tried first in the alternation, so one Windows line break yields a
            // single <br/>, not two.
            return text.replaceAll("(\r\n)|\n|\r", "<br/>");
        }

        /**
         * Only the HTML and plain bodies are compared, and inline parts are ignored. hashCode uses
         * the same two fields so the two stay consistent.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            BodyContent that = (BodyContent) o;

            if (htmlBody != null ? !htmlBody.equals(that.htmlBody) : that.htmlBody != null) return false;
            if (plainBody != null ? !plainBody.equals(that.plainBody) : that.plainBody != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = htmlBody != null ? htmlBody.hashCode() : 0;
            result = 31 * result + (plainBody != null ? plainBody.hashCode() : 0);
            return result;
        }
    }
}
