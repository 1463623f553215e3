package com.winlator.xenvironment;

/** One part of a running game session (a server, a launcher) that the session starts and stops. */
public abstract class EnvironmentComponent {
    /** The session this component belongs to, once it was added to one. */
    protected XEnvironment environment;

    public abstract void start();

    public abstract void stop();

    public void pause() {}

    public void resume() {}
}
