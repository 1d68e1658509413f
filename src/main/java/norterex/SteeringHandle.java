package norterex;

/** Ends a binding made by {@link SteeringBinder#bindSteering}. */
@FunctionalInterface
public interface SteeringHandle extends AutoCloseable {
	@Override
	void close();
}
