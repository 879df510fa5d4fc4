/*
 * Holds the identity of one ad slot for reporting: a mediation position fixed at construction,
 * plus an ad type and a banner position set later through setters that return this so calls can be
 * chained. Subclasses implement report from AdReporter and read these values back through the
 * getters. Equality and hashing use all three values.
 */
package unnamed;

import ru.pelraro.mailbox.content.Advertising;

public abstract class AdIdentity implements AdReporter {

    private Advertising.Type type;
    private int bannerPosition;
    private final int mediationPosition;

    public AdIdentity(int mediationPosition) {
        this.mediationPosition = mediationPosition;
    }

    public AdIdentity setType(Advertising.Type type) {
        this.type = type;
        return this;
    }

    public Advertising.Type getType() {
        return type;
    }

    public AdIdentity setBannerPosition(int bannerPosition) {
        this.bannerPosition = bannerPosition;
        return this;
    }

    public int getBannerPosition() {
        return bannerPosition;
    }

    public int getMediationPosition() {
        return mediationPosition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means two different reporter subclasses
        // are never equal, even with identical values.
        if (o == null || getClass() != o.getClass()) return false;

        AdIdentity that = (AdIdentity) o;

        if (mediationPosition != that.mediationPosition) return false;
        if (bannerPosition != that.bannerPosition) return false;
        return type == that.type;

    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals in a 31-multiplier chain, so equal objects
        // always hash alike.
        int result = type.hashCode();
        result = 31 * result + mediationPosition;
        result = 31 * result + bannerPosition;
        return result;
    }

    @Override
    public String toString() {
        return "{" +
                "mType = " + type +
                ", med pos = " + mediationPosition +
                ", ban pos = " + bannerPosition + '}';
    }
}
