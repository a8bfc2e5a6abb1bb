/*
 * Contract for an engine that is prepared with an entity and returns a boolean from validate.
 */
package net.sollatro.validator.engine;

public interface ValidationEngine {
    public void prepare(EngineEntity entity);

    public boolean validate();
}
