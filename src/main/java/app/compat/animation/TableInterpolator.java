package app.compat.animation;

import android.view.animation.Interpolator;

/**
 * Interpolator that linearly interpolates between evenly spaced values
 * of a lookup table.
 */
abstract class TableInterpolator implements Interpolator {
  private final float[] values;
  private final float step;

  /**
   * Needs at least two values. Step is the spacing between table points, e.g. 5 values give 0.25.
   */
  public TableInterpolator(float[] values) {
    this.values = values;
    this.step = 1f / (values.length - 1);
  }

  @Override
  public float getInterpolation(float input) {
    // The ends return exactly 1 and 0, whatever the table holds at its last and first entries.
    if (input >= 1.0f) {
      return 1.0f;
    }
    if (input <= 0f) {
      return 0f;
    }
    // Capping at length - 2 keeps position + 1 in bounds. With 5 values, input 0.6 gives position
    // 2 and weight 0.4, i.e. 40% of the way from values[2] to values[3].
    int position = Math.min((int) (input * (values.length - 1)), values.length - 2);
    float quantized = position * step;
    float difference = input - quantized;
    float weight = difference / step;        
    return values[position] + weight * (values[position + 1] - values[position]);
  }
}
