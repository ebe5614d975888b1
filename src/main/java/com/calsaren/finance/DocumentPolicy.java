/*
 * Holds stateless checks for grouping, waiting status, bitmap preview size and content type
 * detection.
 */
package com.calsaren.finance;

/** Pure rules used by document pages. */
public final class DocumentPolicy {
  private DocumentPolicy() {}

  public static boolean inGroup(int parentId, int selectedId) {
    // Ids of zero or below never count as a group, even when both are equal.
    return parentId > 0 && parentId == selectedId;
  }

  public static boolean waiting(String status) {
    // Only these two status strings count as waiting; null gives false.
    return "pending".equals(status) || "deferred".equals(status);
  }

  /** Returns bounded bitmap [width,height] without changing aspect ratio. */
  public static int[] previewSize(int width, int height, int longestEdge) {
    if (width < 1 || height < 1) throw new IllegalArgumentException("اندازه صفحه معتبر نیست.");
    // The requested edge is clamped to the range 320 to 1800.
    int target = Math.max(320, Math.min(1800, longestEdge));
    // Takes the smallest of three limits: width scaled to target, height at most 4096, and area at
    // most 3,000,000 pixels; the scale may exceed 1. Example: 1000x4000 with 2000 gives target
    // 1800 and factors 1.8, 1.024 and 0.866, so the result is 866x3464.
    double scale = Math.min(target / (double) width,
            Math.min(4096.0 / height, Math.sqrt(3_000_000.0 / ((double) width * height))));
    return new int[]{Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale))};
  }

  /** Detects the type from the leading bytes of the data. */
  public static String previewMime(byte[] data, int length) {
    // length counts the valid bytes, so both it and the array size are checked before reading.
    if (length >= 5 && data.length >= 5 && data[0] == '%' && data[1] == 'P'
            && data[2] == 'D' && data[3] == 'F' && data[4] == '-') return "application/pdf";
    if (length >= 3 && data.length >= 3 && (data[0] & 0xff) == 0xff
            && (data[1] & 0xff) == 0xd8 && (data[2] & 0xff) == 0xff) return "image/jpeg";
    if (length >= 8 && data.length >= 8 && (data[0] & 0xff) == 0x89 && data[1] == 'P'
            && data[2] == 'N' && data[3] == 'G' && data[4] == 0x0d && data[5] == 0x0a
            && data[6] == 0x1a && data[7] == 0x0a) return "image/png";
    // Returns an empty string for anything that is not PDF, JPEG or PNG.
    return "";
  }
}
