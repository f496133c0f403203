/**
 * Callback pair invoked with a Scene and an item index, one for selection and one for change.
 */
public interface GameCallback {
    void onSelect(Scene scene, int item);
    void onChange(Scene scene, int item);
}
