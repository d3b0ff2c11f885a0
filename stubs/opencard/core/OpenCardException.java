/* Stand-in for the OpenCard Framework, which no registry serves: only the members that this server calls. */
package opencard.core;

public class OpenCardException extends Exception {
    public OpenCardException() {}

    public OpenCardException(String msg) {
        super(msg);
    }
}
