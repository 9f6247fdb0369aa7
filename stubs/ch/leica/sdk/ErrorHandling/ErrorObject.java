// Stand-in for the Leica DISTO SDK (ch.leica.sdk), which no registry serves: only the members
// that this app calls.
package ch.leica.sdk.ErrorHandling;

public class ErrorObject {
    private final String errorMessage;

    public ErrorObject(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
