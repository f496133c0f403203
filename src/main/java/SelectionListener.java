/**
 * Callback for press and release events, given the source screen and an id.
 */
public interface SelectionListener {
  public void onPressed(BaseScreen src, int id);
  public void onReleased(BaseScreen src, int id);
}
