/*
 * Named image size variants. Each one holds the path suffix appended to an image URL, the expected
 * width and height, and an estimated JPEG byte size.
 */
package com.garsavex.network.api;

public enum ImageFormat {

  F52x52("/52x52", 52, 52),
  F86x86("/86x86", 86, 86),
  F100x100("/100x100", 100, 100),
  F300x200("/300x200", 300, 200),
  F891x1584("/891x1584", 891, 1584),
  F400_300("/400-300", 400, 300),

  F20("/20", 20, 20),
  F40("/40", 40, 40),
  F60("/60", 60, 60),
  F80("/80", 80, 80),
  F180("/180", 180, 180),
  F240("/240", 240, 240),
  F320("/320", 320, 320),
  F600x400("/600x400", 600, 400),
  F600("/600", 600, 600),
  F120("/120", 120, 120),

  F460("/460", 460, 460),
  F640("/640", 640, 640),
  /**
   * TEMPORARY has a ".tmp" suffix and zero dimensions, so its estimated size is 0.
   */
  TEMPORARY(".tmp", 0, 0),
  MAP_THUMB("/600x600", 600, 600),
  MAP_THUMB_DOUBLE("/1200x1200", 1200, 1200),
  USER_POI_PHOTO("/2560x1440", 2560, 1440);

  private String urlPart;
  private int expectedWidth;
  private int expectedHeight;
  private long jpegImageAverageSizeBytes;

  /**
   * The estimate takes three bytes per pixel, multiplies by 0.75, truncates to int, then divides
   * by 8 in integer arithmetic. For F100x100: 100*100*3 = 30000, times 0.75 is 22500, and 22500/8
   * = 2812.
   */
  ImageFormat(final String urlPart, final int expectedWidth, final int expectedHeight) {
    this.urlPart = urlPart;
    this.expectedWidth = expectedWidth;
    this.expectedHeight = expectedHeight;
    // 75% compressed average
    this.jpegImageAverageSizeBytes =
        (int)(0.75d * (double)(expectedWidth * expectedHeight * 3)) / 8;
  }

  public String getUrlPart() {
    return urlPart;
  }

  public int getExpectedWidth() {
    return expectedWidth;
  }

  public int getExpectedHeight() {
    return expectedHeight;
  }

  public long getJpegImageAverageSizeBytes() {
    return jpegImageAverageSizeBytes;
  }
}
