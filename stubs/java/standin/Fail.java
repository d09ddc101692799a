// Stand-in for the tenant cabinet server and the login router, which can't be had here.
// Thrown by a handler to answer with a status and {"detail": message}, the error shape the app reads.
package standin;

public final class Fail extends RuntimeException {
    public final int status;

    public Fail(int status, String detail) {
        super(detail);
        this.status = status;
    }
}
