/*
 * Mutable holder for a share target's title and order; toString returns just the title, so
 * anything that prints the object shows the title.
 */
package unnamed;

public class ShareTarget {
    private String title;
    private int order;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public String toString() {
        return title;
    }
}
