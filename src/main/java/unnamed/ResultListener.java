package unnamed;

public interface ResultListener {

  /**
   * Implementations receive an Alert and an int indicator.
   */
  void onResult(Alert alert, int indicator);

}
