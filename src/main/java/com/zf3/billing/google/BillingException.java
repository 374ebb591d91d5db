/*
 * Checked exception that carries a BillingResult; its message comes from that result, and the
 * constructors taking a code and message build the result first, optionally with a cause.
 */
package com.zf3.billing.google;

public class BillingException extends java.lang.Exception {
  BillingResult result;

  public BillingException(BillingResult result) {
    this(result, null);
  }

  public BillingException(int responseCode, String message) {
    this(new BillingResult(responseCode, message));
  }

  public BillingException(BillingResult result, Exception cause) {
    super(result.getMessage(), cause);
    this.result = result;
  }

  public BillingException(int responseCode, String message, Exception cause) {
    this(new BillingResult(responseCode, message), cause);
  }

  public BillingResult getResult() {
    return result;
  }
}
