/*
 * Wraps a BillingResult in a checked exception: every constructor funnels into the (BillingResult,
 * Exception) one, which takes the exception message from the result and keeps the result for
 * getResult.
 */
package billing;

@SuppressWarnings("WeakerAccess")
public class BillingException extends Exception {
    public BillingException(BillingResult result) {
        this(result, null);
    }

    public BillingException(int response, String message) {
        this(new BillingResult(response, message));
    }

    public BillingException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);

    }

    @SuppressWarnings("WeakerAccess")
    public BillingException(BillingResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }

    public BillingResult getResult() {
        return result;
    }

    BillingResult result;
}
