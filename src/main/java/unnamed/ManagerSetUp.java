/*
 * Set-up step whose subclass only supplies the manager instance. setUp creates it and registers it
 * under the class given at construction.
 */
package unnamed;

import ru.pelraro.Locator;
import ru.pelraro.MailApplication;

/**
 * A set-up step that creates one manager and registers it with the {@link Locator} under the
 * given type.
 */
public abstract class ManagerSetUp implements MailApplication.SetUpStep {

    private final Class<?> mManagerClass;

    public ManagerSetUp(Class<?> managerClass) {
        mManagerClass = managerClass;
    }

    public abstract Object createManager(MailApplication context);

    @Override
    public void setUp(MailApplication app) {
        // createManager runs here, once per setUp call.
        Locator.from(app).register(mManagerClass, createManager(app));
    }
}
