// Stand-in for the Leica DISTO SDK (ch.leica.sdk), which no registry serves: only the members
// that this app calls.
package ch.leica.sdk.ErrorHandling;

public class WrongDataException extends Exception {
    public WrongDataException(String message) {
        super(message);
    }
}
