package unnamed;

/**
 * Host and session source that a {@link CommandConfig.Factory} hands its commands.
 */
public interface SessionFactory extends HostProvider {
}
