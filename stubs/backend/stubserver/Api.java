// Stand-in for the app's backend (for runs and tests): one endpoint, computing a reply from a request.
package stubserver;

@FunctionalInterface
public interface Api {
    Reply handle(Exchange ex) throws Exception;
}
