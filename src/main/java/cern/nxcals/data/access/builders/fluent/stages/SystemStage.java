package cern.nxcals.data.access.builders.fluent.stages;

/**
 * Interface used for setting system as a part of consistent fluent query creation api
 */
public interface SystemStage<T> {

    /**
     * Will set required systemName query parameter
     *
     * @param systemName name of the system
     */
    StartTimeStage<T> system(String systemName);
}
