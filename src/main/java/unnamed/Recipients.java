/*
 * Holds the to, cc and bcc address lists together, keeping the given list references as passed;
 * the NotNull annotations mark all three as required.
 */
package unnamed;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class Recipients {
    @NotNull
    private final List<ParsedAddress> to;
    @NotNull
    private final List<ParsedAddress> cc;
    @NotNull
    private final List<ParsedAddress> bcc;

    public Recipients(@NotNull List<ParsedAddress> to, @NotNull List<ParsedAddress> cc, @NotNull List<ParsedAddress> bcc) {
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
    }

    @NotNull
    public List<ParsedAddress> getTo() {
        return to;
    }

    @NotNull
    public List<ParsedAddress> getCc() {
        return cc;
    }

    @NotNull
    public List<ParsedAddress> getBcc() {
        return bcc;
    }
}
