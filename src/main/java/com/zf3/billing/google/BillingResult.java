package com.zf3.billing.google;

/**
 * The outcome of a billing operation: a response code and a message. Code 0 is success; the store's
 * own codes are kept (7 means the item is already owned), and this client's own failures are
 * negative (-1005 means the user cancelled the purchase).
 */
public class BillingResult {
  private final int responseCode;
  private final String message;

  public BillingResult(int responseCode, String message) {
    this.responseCode = responseCode;
    this.message = message;
  }

  /**
   * Only code 0 is success. Every negative client code and every other store code counts as
   * failure.
   */
  public boolean isSuccess() {
    return responseCode == 0;
  }

  public int getResponseCode() {
    return responseCode;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    // For example, "Purchase succeeded. (response: 0)".
    return message + " (response: " + responseCode + ")";
  }
}
