package lorlerix.analysis.server;

/**
 * The service answered that vulnerability analysis is not enabled for the organisation.
 */
public class OrganizationEUANotEnabledException extends Exception {

    public OrganizationEUANotEnabledException() {
        // Takes the server's shared message constant, so every instance carries the same text.
        super(FSAgentServer.EUA_NOT_ENABLED_EXCEPTION_MESSAGE);
    }
}
