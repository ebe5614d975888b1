/*
 * Stand-in for the finance site (not the real site): an application error. The server answers
 * it as {"ok":false,"error":message} with the given HTTP status.
 */
package site;

public final class Refusal extends Exception {
    public final int status;

    public Refusal(int status, String message) { super(message); this.status = status; }
}
