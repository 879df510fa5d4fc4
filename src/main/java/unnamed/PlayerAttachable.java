/*
 * Lets a view receive the player whose events it will subscribe to.
 */
package unnamed;

public interface PlayerAttachable {
    void attachPlayer(com.facebook.ads.internal.view.m player);
}
