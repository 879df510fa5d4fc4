/*
 * A callback that receives the emoji the user picked on the keyboard.
 */
package unnamed;

public interface EmojiListener {
    void onEmojiSelected(Emoji emoji);
}
