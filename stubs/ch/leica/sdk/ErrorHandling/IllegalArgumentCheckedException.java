// Stand-in for the Leica DISTO SDK (ch.leica.sdk), which no registry serves: only the members
// that this app calls.
package ch.leica.sdk.ErrorHandling;

public class IllegalArgumentCheckedException extends Exception {
    public IllegalArgumentCheckedException(String message) {
        super(message);
    }
}
