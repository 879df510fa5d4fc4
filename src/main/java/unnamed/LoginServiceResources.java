package unnamed;

/**
 * The service resources a login screen receives in a message extra (LoginActivity).
 */
public interface LoginServiceResources {
}
