/*
 * Immutable set of three integer thresholds, built only through Builder and compared by value,
 * with hashCode matching equals.
 */
package unnamed;

public class ConnectionThresholds {
    private final int poorThreshold;
    private final int moderateThreshold;
    private final int goodThreshold;

    /**
     * Private, so every instance comes from Builder, which supplies the defaults for any setter
     * not called.
     */
    private ConnectionThresholds(int poorThreshold, int moderateThreshold, int goodThreshold) {
        this.poorThreshold = poorThreshold;
        this.moderateThreshold = moderateThreshold;
        this.goodThreshold = goodThreshold;
    }

    public int getPoorThreshold() {
        return poorThreshold;
    }

    public int getModerateThreshold() {
        return moderateThreshold;
    }

    public int getGoodThreshold() {
        return goodThreshold;
    }

    /**
     * Yields thresholds 150, 550 and 2000.
     */
    public static ConnectionThresholds defaults() {
        return new Builder().build();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes means a subclass instance never equals a base instance.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ConnectionThresholds that = (ConnectionThresholds) o;

        return this.poorThreshold == that.poorThreshold &&
                this.moderateThreshold == that.moderateThreshold &&
                this.goodThreshold == that.goodThreshold;
    }

    @Override
    public int hashCode() {
        // For the defaults: 150, then 31*150+550 = 5200, then 31*5200+2000 = 163200.
        int result = poorThreshold;
        result = 31 * result + moderateThreshold;
        result = 31 * result + goodThreshold;
        return result;
    }

    /**
     * Setters return the builder for chaining; no order is enforced among the three values, so
     * poor may exceed good if set that way.
     */
    public static class Builder {
        private int poorThreshold = 150;
        private int moderateThreshold = 550;
        private int goodThreshold = 2000;

        public Builder setPoorThreshold(int value) {
            poorThreshold = value;
            return this;
        }

        public Builder setModerateThreshold(int value) {
            moderateThreshold = value;
            return this;
        }

        public Builder setGoodThreshold(int value) {
            goodThreshold = value;
            return this;
        }

        public ConnectionThresholds build() {
            return new ConnectionThresholds(poorThreshold, moderateThreshold, goodThreshold);
        }
    }
}
