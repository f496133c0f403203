/**
 * Callback pair invoked with a Scene and an item index, one for selection and one for change.
 */
public interface GameCallback {
    void onEvent(Scene scene, int item);
    void onReset(Scene scene, int item);
}
