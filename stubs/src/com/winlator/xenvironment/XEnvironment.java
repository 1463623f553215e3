// Stand-in for the container engine's running session (the X server, Wine and the processes it
// starts), which can't run here. It keeps what the app asks of a session: its X server and the
// components it starts together and stops in reverse order.
package com.winlator.xenvironment;

import com.winlator.xserver.XServer;

import java.util.ArrayList;
import java.util.List;

public class XEnvironment {
    public final XServer xServer = new XServer();
    private final List<EnvironmentComponent> components = new ArrayList<>();

    public void addComponent(EnvironmentComponent component) {
        component.environment = this;
        components.add(component);
    }

    /** The session's component of [componentClass]; null without one. */
    public <T extends EnvironmentComponent> T getComponent(Class<T> componentClass) {
        for (EnvironmentComponent component : components) if (componentClass.isInstance(component)) return componentClass.cast(component);
        return null;
    }

    public void startEnvironmentComponents() {
        for (EnvironmentComponent component : components) component.start();
    }

    public void stopEnvironmentComponents() {
        for (int i = components.size() - 1; i >= 0; i--) components.get(i).stop();
    }
}
