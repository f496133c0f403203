/**
 * Callback pair invoked with a Scene and a key code, one for a key press and one for its release.
 */
public interface GameCallback {
    void onPressed(Scene scene, int keyCode);
    void onReleased(Scene scene, int keyCode);
}
