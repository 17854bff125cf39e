package unnamed;

public interface ResultListener {

  /**
   * Implementations receive the OptionPane and an int indicator.
   */
  void onResult(OptionPane alert, int indicator);

}
