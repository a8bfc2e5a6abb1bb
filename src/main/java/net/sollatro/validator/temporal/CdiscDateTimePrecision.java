package net.sollatro.validator.temporal;

/**
 * The finest component a {@link CdiscDateTime} holds. Each precision but NONE names the index of
 * its component in the date/time's components array.
 */
public enum CdiscDateTimePrecision {
  /**
   * NONE has no component, so its index -1 must never be used to read the components array.
   */
  NONE(-1),
  YEAR(0),
  MONTH(1),
  DAY(2),
  HOUR(3),
  MINUTE(4),
  SECOND(5),
  NANOSECOND(6);

  private final int componentIndex;

  CdiscDateTimePrecision(int componentIndex) {
    this.componentIndex = componentIndex;
  }

  public int getComponentIndex() {
    return componentIndex;
  }
}
