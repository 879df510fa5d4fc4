package unnamed;

/**
 * The processed outcome of one server reply, as a {@link CommandConfig.Factory} builds it.
 */
public interface NetworkResult extends ResponseProcessor {
}
