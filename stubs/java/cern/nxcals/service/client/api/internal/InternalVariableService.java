/*
 * Stand-in: the client interface of the metadata service, which this project cannot reach here. Only the
 * members that the data access calls.
 */
package cern.nxcals.service.client.api.internal;

import cern.nxcals.common.domain.VariableData;

import java.util.Set;

public interface InternalVariableService {

    /**
     * @return the variable, or null when the system has none of that name
     */
    VariableData findBySystemNameAndVariableName(String systemName, String variableName);

    /**
     * @param pattern a LIKE pattern: '%' any characters, '_' one character, '\' escapes the next one
     * @return the matching variables, empty when none
     */
    Set<VariableData> findBySystemNameAndVariableNameLike(String systemName, String pattern);
}
